/*
 * Runs Confluence with the app through ConfluenceStandIn once per JVM on a free local port, and
 * lets tests act as a named user over HTTP: REST calls with JSON, page saves through the editor
 * form, and direct reads of beans and of the search index. get must be called first; it keeps the
 * single instance that every test class shares, so data saved by one test stays visible to later
 * ones. setUp, license and the two await methods build on call, and awaitPageStatus also compares
 * with indexField so it returns only once a background check has fully finished.
 */
package com.k15t.scroll.acrolinx;

import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.joda.time.DateTime;

import standin.ConfluenceStandIn;

/**
 * The Confluence stand-in with the app, started once for all tests on a free port, and a user's HTTP calls to it.
 */
public final class StandInHost {

    /**
     * REST base path of the connector, appended to baseUrl by the callers.
     */
    public static final String REST = "/rest/acrolinx-connector/1.0";

    /**
     * Created on the first call of get and kept for the rest of the JVM.
     */
    private static StandInHost instance;

    public final ConfluenceStandIn confluence;

    private final String baseUrl;

    /**
     * One client reused for every request.
     */
    private final HttpClient client = HttpClient.newHttpClient();

    private StandInHost(ConfluenceStandIn confluence, String baseUrl) {
        this.confluence = confluence;
        this.baseUrl = baseUrl;
    }

    /**
     * synchronized so that concurrent first calls start only one server.
     */
    public static synchronized StandInHost get() throws Exception {
        if (instance == null) {
            int port;
            // Binding port 0 lets the system pick a free port; the socket is closed again so that
            // ConfluenceStandIn can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ConfluenceStandIn confluence = new ConfluenceStandIn(port);
            confluence.start();
            instance = new StandInHost(confluence, "http://127.0.0.1:" + port + "/confluence");
        }
        return instance;
    }

    public Answer call(String user, String method, String path, String json) throws Exception {
        // Every request carries basic auth and a JSON content type; a null json sends an empty
        // body, as GET and DELETE calls do.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", basic(user))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }

    private static String basic(String user) {
        // The user name with the fixed password "x", Base64-encoded into a Basic authorization
        // header.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves a page through the editor as the user and answers its id.
     */
    public long savePage(String user, String form) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/pages/editpage.action"))
                .header("Authorization", basic(user))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        // The editor answers the page id as text; it is trimmed before parsing, and any other body
        // throws NumberFormatException.
        return Long.parseLong(client.send(request, HttpResponse.BodyHandlers.ofString()).body().trim());
    }

    /**
     * Takes names and values in pairs and joins them as name=value with & between them; only the
     * values are URL-encoded, e.g. form("title", "A b") gives "title=A+b". An odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    public static String form(String... namesAndValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * Configures the Acrolinx connection for acrolinx-users and the administrators, enables the space for Acrolinx and installs a valid
     * license (or none).
     */
    public void setUp(String spaceKey, boolean licensed) throws Exception {
        // Allowed groups are sent as one comma separated string.
        call("admin", "PUT", REST + "/config/global",
                "{\"serverUrl\":\"http://acrolinx.example\",\"ssoPassword\":\"standin-sso-secret\",\"groups\":\"acrolinx-users,confluence-administrators\"}");
        // Saving the space config with an empty profile list also clears any guidance profiles an
        // earlier test stored for the space.
        call("alice", "PUT", REST + "/config/space/" + spaceKey, "{\"enabledInSpace\":true,\"guidanceProfiles\":[]}");
        // A licensed host gets a license expiring one year ahead with no error; otherwise the
        // license is removed.
        license(licensed ? new PluginLicense(DateTime.now().plusYears(1), null) : null);
    }

    public void license(PluginLicense license) {
        confluence.getBean(PluginLicenseManager.class).setLicense(license);
    }

    /**
     * Waits until the page is no longer being checked and the search index holds its new score, and answers its status.
     */
    public JsonElement awaitPageStatus(long pageId, String language) throws Exception {
        // At most 200 polls 50 ms apart, roughly ten seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            Answer answer = call("alice", "GET", REST + "/score/page/" + pageId + (language == null ? "" : "?language=" + language), null);
            // A non-200 answer is returned at once as parsed JSON so the caller can inspect it.
            if (answer.status != 200) {
                return answer.json();
            }
            JsonObject status = answer.json().getAsJsonObject();
            if (!status.get("isUpdating").getAsBoolean()) {
                // An outdated page is expected in the index with the text "outdated" instead of a
                // number, so that is what the field must match.
                String score = status.get("isOutdated").getAsBoolean() ? "outdated" : status.get("score").getAsString();
                // Without a language the field is com.k15t.scroll.acrolinx.score; with "de" it
                // becomes com.k15t.scroll.acrolinx.score.de.
                if (score.equals(indexField(pageId, "com.k15t.scroll.acrolinx.score" + (language == null ? "" : "." + language)))) {
                    return status;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Page " + pageId + " is still being checked");
    }

    /**
     * Waits until the background task is no longer running and answers its last status.
     */
    public Answer awaitTask(String user, String taskPath) throws Exception {
        // Polls while the task answers 202, up to 200 more calls 50 ms apart, and returns the last
        // answer even if it is still 202.
        Answer task = call(user, "GET", taskPath, null);
        for (int i = 0; i < 200 && task.status == 202; i++) {
            Thread.sleep(50);
            task = call(user, "GET", taskPath, null);
        }
        return task;
    }

    public String indexField(long pageId, String field) throws Exception {
        // Finds the page by its index handle, "com.atlassian.confluence.pages.Page-" followed by
        // the id; get(0) fails if the page is not indexed, and the index test expects null for an
        // absent field.
        return confluence.getBean(SearchManager.class).search(ContentSearch.builder()
                .query(new TermQuery("handle", "com.atlassian.confluence.pages.Page-" + pageId)).limit(1).build())
                .getAll().get(0).getField(field);
    }

    /**
     * Status code and raw body of one HTTP answer; json parses the body on each call.
     */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JsonElement json() {
            return JsonParser.parseString(body);
        }
    }
}

/*
 * Exercises the connector's REST endpoints and its reaction to page saves over real HTTP against
 * the shared StandInHost: page and space scores, asynchronous space checks, space configuration
 * and license refusal. Checks run in the background, so most tests save pages through the editor
 * form and then poll with awaitPageStatus or awaitTask before asserting. The users have fixed
 * roles: admin and alice may use Acrolinx, and alice administers the spaces. bob's edits are not
 * checked, and bob is refused the space scores, other users' tasks and space configuration.
 * Expected scores start at 100 and drop 10 for each doubled word, e.g. "It it is done done" gives
 * 80.
 */
package com.k15t.scroll.acrolinx;

import com.atlassian.cache.Cache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.k15t.scroll.acrolinx.services.client.impl.AcrolinxAccessTokenCacheManager;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.k15t.scroll.acrolinx.StandInHost.REST;
import static com.k15t.scroll.acrolinx.StandInHost.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The REST jobs and the page events, through the Confluence stand-in over HTTP; the checks run through the
 * Acrolinx stand-in ("is is" costs 10 points).
 */
class RestJobsTest {

    /**
     * Shared by every test; StandInHost.get starts Confluence only on its first call, so pages and
     * settings saved by one test remain for the next.
     */
    private static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = StandInHost.get();
    }

    /**
     * Searches the "pages" array of a space score answer by pageId rather than by position, since
     * earlier tests leave more pages in the same space; null means the page is not listed for this
     * user.
     */
    private static JsonObject pageIn(JsonElement scores, long pageId) {
        for (JsonElement page : scores.getAsJsonObject().getAsJsonArray("pages")) {
            if (page.getAsJsonObject().get("pageId").getAsLong() == pageId) {
                return page.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    void spaceScoresListVisiblePagesAndCountRestrictedOnes() throws Exception {
        // Runs before each check so a license removal or a wrong integration config left by an
        // earlier test does not carry over.
        host.setUp("DOC", true);
        // One doubled "is" gives 100 - 10 = 90; the second page is restricted to alice through its
        // viewers field.
        long open = host.savePage("alice", form("spaceKey", "DOC", "title", "Open", "content", "<p>This is is a test.</p>"));
        long secret = host.savePage("alice", form("spaceKey", "DOC", "title", "Secret", "content", "<p>Hidden.</p>", "viewers", "alice"));
        // Both checks must have finished and reached the index before the space list is read, or
        // the scores could still be absent.
        host.awaitPageStatus(open, null);
        host.awaitPageStatus(secret, null);

        JsonElement forAdmin = host.call("admin", "GET", REST + "/score/space/DOC", null).json();
        JsonObject openPage = pageIn(forAdmin, open);
        assertEquals(90, openPage.get("score").getAsInt());
        assertEquals("green", openPage.get("documentStatus").getAsString());
        assertTrue(openPage.get("reportUri").getAsString().startsWith("/confluence/plugins/servlet/com.k15t.confluence.acrolinx/proxy/output/"));
        // admin may not view Secret, so it is left out of the list and counted in restrictedPages
        // instead.
        assertNull(pageIn(forAdmin, secret));
        assertTrue(forAdmin.getAsJsonObject().get("restrictedPages").getAsInt() >= 1);

        JsonElement forAlice = host.call("alice", "GET", REST + "/score/space/DOC", null).json();
        // alice may view her own restricted page; "Hidden." has no doubled word, hence 100.
        assertEquals(100, pageIn(forAlice, secret).get("score").getAsInt());
        assertEquals(403, host.call("bob", "GET", REST + "/score/space/DOC", null).status);
    }

    @Test
    void pageStatusIsCheckedThenOutdatedAfterAnEditOfANonAcrolinxUser() throws Exception {
        host.setUp("DOC", true);
        long pageId = host.savePage("alice", form("spaceKey", "DOC", "title", "Status", "content", "<p>All is well.</p>"));
        JsonObject checked = host.awaitPageStatus(pageId, null).getAsJsonObject();
        assertTrue(checked.get("isChecked").getAsBoolean());
        assertEquals(100, checked.get("score").getAsInt());
        assertEquals("green", checked.get("documentStatus").getAsString());

        // The edit is by bob, so it is not checked; the page is reported outdated and loses its
        // report link instead of keeping the old one.
        host.savePage("bob", form("pageId", String.valueOf(pageId), "content", "<p>All is is well.</p>"));
        JsonObject outdated = host.awaitPageStatus(pageId, null).getAsJsonObject();
        assertTrue(outdated.get("isOutdated").getAsBoolean());
        assertTrue(outdated.get("reportUri").isJsonNull());
    }

    @Test
    void spaceCheckOfOutdatedPagesRunsAsTaskOfItsUser() throws Exception {
        host.setUp("DOC", true);
        long pageId = host.savePage("alice", form("spaceKey", "DOC", "title", "Task", "content", "<p>One.</p>"));
        host.awaitPageStatus(pageId, null);
        // bob's edit leaves the page outdated; "Two two." is one repetition, so the later check
        // should score 90.
        host.savePage("bob", form("pageId", String.valueOf(pageId), "content", "<p>Two two.</p>"));

        // updateOutdatedOnly=true restricts the check to outdated pages; the 201 answer carries
        // the id of the started task.
        StandInHost.Answer started = host.call("alice", "POST", REST + "/score/space/DOC?updateOutdatedOnly=true", null);
        assertEquals(201, started.status);
        String taskPath = REST + "/async-tasks/" + started.json().getAsJsonObject().get("id").getAsString();
        // Only the user who started a task may read it.
        assertEquals(403, host.call("bob", "GET", taskPath, null).status);
        // Polls while the task answers 202; a finished task answers 201 with its result.
        StandInHost.Answer task = host.awaitTask("alice", taskPath);
        assertEquals(201, task.status);
        // updatedPages may list other outdated pages of DOC from earlier tests, so the loop only
        // asks whether any entry is this page with score 90.
        boolean updated = false;
        for (JsonElement result : task.json().getAsJsonObject().getAsJsonObject("result").getAsJsonArray("updatedPages")) {
            updated |= result.getAsJsonObject().get("pageId").getAsLong() == pageId && result.getAsJsonObject().get("score").getAsInt() == 90;
        }
        assertTrue(updated);
        // The finished task can be deleted by its owner; an unknown task id answers 404.
        assertEquals(200, host.call("alice", "DELETE", taskPath, null).status);
        assertEquals(404, host.call("alice", "GET", REST + "/async-tasks/unknown", null).status);
    }

    @Test
    void singlePageCheckAnswersTheNewScore() throws Exception {
        host.setUp("DOC", true);
        // Saved by bob, so not checked on save; two doubled words give 100 - 2 * 10 = 80.
        long pageId = host.savePage("bob", form("spaceKey", "DOC", "title", "Single", "content", "<p>It it is done done.</p>"));
        // A single page check runs within the request and answers 200 with the new score.
        StandInHost.Answer answer = host.call("alice", "POST", REST + "/score/page/" + pageId, null);
        assertEquals(200, answer.status);
        JsonObject result = answer.json().getAsJsonObject().getAsJsonArray("updatedPages").get(0).getAsJsonObject();
        assertEquals(80, result.get("score").getAsInt());
        // The status endpoint reports the same score once the search index has caught up.
        assertEquals(80, host.awaitPageStatus(pageId, null).getAsJsonObject().get("score").getAsInt());
        // Page id 1 names no page, so the check answers 404.
        assertEquals(404, host.call("alice", "POST", REST + "/score/page/1", null).status);
    }

    @Test
    void translatedSpaceIsCheckedPerLanguage() throws Exception {
        // In INTL each language has its own score, so the page is awaited for de and for fr
        // separately.
        host.setUp("INTL", true);
        long pageId = host.savePage("alice", form("spaceKey", "INTL", "title", "Gruss", "content", "<p>Hallo Welt.</p>"));
        assertEquals(100, host.awaitPageStatus(pageId, "de").getAsJsonObject().get("score").getAsInt());
        assertEquals(100, host.awaitPageStatus(pageId, "fr").getAsJsonObject().get("score").getAsInt());
        // The space list takes the language as a query parameter and then lists the fr scores.
        assertEquals(100, pageIn(host.call("alice", "GET", REST + "/score/space/INTL?language=fr", null).json(), pageId).get("score").getAsInt());
    }

    @Test
    void indexHoldsScoreFieldsOfEnabledSpacesOnly() throws Exception {
        host.setUp("INTL", true);
        long pageId = host.savePage("alice", form("spaceKey", "INTL", "title", "Indexed", "content", "<p>Fine.</p>"));
        host.awaitPageStatus(pageId, "de");
        // After the de check the index holds score and document status under field names ending in
        // the language key.
        assertEquals("100", host.indexField(pageId, "com.k15t.scroll.acrolinx.score.de"));
        assertEquals("green", host.indexField(pageId, "com.k15t.scroll.acrolinx.document-status.de"));

        // Disabling Acrolinx for INTL and saving the page again must drop the score field from the
        // index.
        host.call("alice", "PUT", REST + "/config/space/INTL", "{\"enabledInSpace\":false,\"guidanceProfiles\":[]}");
        host.savePage("alice", form("pageId", String.valueOf(pageId), "content", "<p>Changed.</p>"));
        assertNull(host.indexField(pageId, "com.k15t.scroll.acrolinx.score.de"));
    }

    @Test
    void staleAccessTokenIsReplacedOnAuthenticationError() throws Exception {
        host.setUp("DOC", true);
        long pageId = host.savePage("bob", form("spaceKey", "DOC", "title", "Token", "content", "<p>Fresh.</p>"));
        // The access token cache is keyed by user name.
        Cache<String, String> tokens = host.confluence.getBean(AcrolinxAccessTokenCacheManager.class).getAccessTokenCache();
        tokens.remove("alice");
        // The entry was removed just before, so get stores the supplied "stale-token" as alice's
        // token.
        tokens.get("alice", () -> "stale-token");
        // The check still succeeds, so the stale token must have been replaced after the
        // authentication error; the next assertion confirms the cache no longer holds it.
        assertEquals(200, host.call("alice", "POST", REST + "/score/page/" + pageId, null).status);
        assertNotEquals("stale-token", tokens.get("alice", () -> "none"));
    }

    @Test
    void failingChecksFailTheTaskAndMarkEditedPagesOutdated() throws Exception {
        host.setUp("DOC", true);
        long pageId = host.savePage("alice", form("spaceKey", "DOC", "title", "Failing", "content", "<p>First.</p>"));
        host.awaitPageStatus(pageId, null);
        // A wrong SSO password together with dropping alice's cached token forces the next check
        // to sign in again, which then fails.
        host.confluence.getBean(ConfigurationManager.class)
                .saveConfig(new IntegrationConfig("http://acrolinx.example", "wrong", List.of("acrolinx-users")));
        host.confluence.getBean(AcrolinxAccessTokenCacheManager.class).getAccessTokenCache().remove("alice");

        // The failing check on save leaves the page marked outdated instead of keeping the score
        // from its first check.
        host.savePage("alice", form("pageId", String.valueOf(pageId), "content", "<p>Second.</p>"));
        assertTrue(host.awaitPageStatus(pageId, null).getAsJsonObject().get("isOutdated").getAsBoolean());

        // Starts a check of the whole space and builds the task path from the id in its answer.
        String taskPath = REST + "/async-tasks/" + host.call("alice", "POST", REST + "/score/space/DOC", null).json().getAsJsonObject().get("id").getAsString();
        StandInHost.Answer task = host.awaitTask("alice", taskPath);
        // The failed task ends with 500, and its message names the SSO sign in; the body is
        // printed if the assertion fails.
        assertEquals(500, task.status);
        assertTrue(task.json().getAsJsonObject().getAsJsonObject("failureMessage").get("message").getAsString().contains("SSO sign in"), task.body);
    }

    @Test
    void spaceConfigurationIsForSpaceAdminsOnly() throws Exception {
        // No setUp here: the test only needs INTL and alice's space admin rights.
        String config = "{\"enabledInSpace\":true,\"guidanceProfiles\":[{\"language\":\"de\",\"guidanceProfileId\":\"de-standard\"}]}";
        assertEquals(200, host.call("alice", "PUT", REST + "/config/space/INTL", config).status);
        JsonObject saved = host.call("alice", "GET", REST + "/config/space/INTL", null).json().getAsJsonObject();
        assertEquals("de-standard", saved.getAsJsonArray("guidanceProfiles").get(0).getAsJsonObject().get("guidanceProfileId").getAsString());
        // A PUT without guidanceProfiles clears the stored profiles, as the following size of 0
        // shows.
        assertEquals(200, host.call("alice", "PUT", REST + "/config/space/INTL", "{\"enabledInSpace\":true}").status);
        assertEquals(0, host.call("alice", "GET", REST + "/config/space/INTL", null).json().getAsJsonObject().getAsJsonArray("guidanceProfiles").size());
        // bob is refused because he does not administer INTL; an unknown space key answers 404.
        assertEquals(403, host.call("bob", "GET", REST + "/config/space/INTL", null).status);
        assertEquals(404, host.call("alice", "GET", REST + "/config/space/NONE", null).status);
    }

    @Test
    void unlicensedHostRefusesChecksAndMarksEditedPagesOutdated() throws Exception {
        host.setUp("DOC", true);
        long pageId = host.savePage("alice", form("spaceKey", "DOC", "title", "Licensed", "content", "<p>Good.</p>"));
        host.awaitPageStatus(pageId, null);
        // Removes the license after the first check, so the later save cannot be checked.
        host.license(null);
        host.savePage("alice", form("pageId", String.valueOf(pageId), "content", "<p>Better.</p>"));

        // Each row is a method and a path: reading the status, checking the page and checking the
        // space must all answer 403 with "No license".
        for (String[] call : new String[][] {{"GET", "/score/page/" + pageId}, {"POST", "/score/page/" + pageId}, {"POST", "/score/space/DOC"}}) {
            StandInHost.Answer answer = host.call("alice", call[0], REST + call[1], null);
            assertEquals(403, answer.status);
            assertTrue(answer.body.contains("No license"), answer.body);
        }
        // A license without expiry date or error makes the host licensed again; the page edited
        // while unlicensed is then reported outdated.
        host.license(new com.atlassian.upm.api.license.entity.PluginLicense(null, null));
        assertTrue(host.awaitPageStatus(pageId, null).getAsJsonObject().get("isOutdated").getAsBoolean());
    }
}

/*
 * Answers sign-in, capability and check calls inside the process, from
 * acrolinx-platform.properties, instead of sending them to an Acrolinx server as the SDK's
 * endpoint does. Issued access tokens are kept in a static set shared by all instances, so a token
 * signed in through one endpoint is accepted by another.
 */
package com.acrolinx.client.sdk;

import com.acrolinx.client.sdk.check.CheckRequest;
import com.acrolinx.client.sdk.check.CheckResult;
import com.acrolinx.client.sdk.check.Quality;
import com.acrolinx.client.sdk.exceptions.AcrolinxException;
import com.acrolinx.client.sdk.exceptions.AcrolinxServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;

/**
 * Stand-in for the Acrolinx SDK's endpoint and, in place of an Acrolinx Platform server, the platform itself,
 * answering in-process. It is set up by {@code acrolinx-platform.properties}: the generic token (SSO password)
 * it accepts and its guidance profiles ({@code profile.<id>=<display name>,<language tag>}). SSO sign-in with
 * that token issues an access token; any other token, and any access token it did not issue, is refused as an
 * "auth" error. A check scores the text of the content: 100, less 10 for each sentence of over 25 words and each
 * word written twice in a row, not below 0; green from 80, yellow from 50, red below.
 */
public class AcrolinxEndpoint {

    private static final Properties platform = loadPlatformSetUp();
    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    private final URI proxyUrl;

    /**
     * The Acrolinx URL, client signature, version and locale are ignored, unlike the SDK, which
     * sends its requests to the server at the Acrolinx URL; only the proxy URL is kept, as the
     * base of scorecard links.
     */
    public AcrolinxEndpoint(URI acrolinxUrl, URI proxyUrl, String clientSignature, String clientVersion, String clientLocale) {
        this.proxyUrl = proxyUrl;
    }

    private static Properties loadPlatformSetUp() {
        Properties properties = new Properties();
        try (InputStream in = AcrolinxEndpoint.class.getResourceAsStream("/acrolinx-platform.properties")) {
            properties.load(in);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("The stand-in platform needs acrolinx-platform.properties", e);
        }
        return properties;
    }

    public SignInSuccess signInWithSSO(String genericToken, String username) throws AcrolinxException {
        if (!platform.getProperty("genericToken").equals(genericToken) || username == null) {
            throw new AcrolinxServiceException("auth", "SSO sign-in refused: wrong generic token or no user");
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        return new SignInSuccess(new AccessToken(token));
    }

    public Capabilities getCapabilities(AccessToken accessToken) throws AcrolinxException {
        assertIssued(accessToken);
        List<GuidanceProfile> profiles = new ArrayList<>();
        for (String name : new TreeSet<>(platform.stringPropertyNames())) {
            if (name.startsWith("profile.")) {
                String[] nameAndLanguage = platform.getProperty(name).split(",");
                profiles.add(new GuidanceProfile(name.substring("profile.".length()), nameAndLanguage[0].trim(),
                        new Language(nameAndLanguage[1].trim())));
            }
        }
        return new Capabilities(new CheckingCapabilities(profiles));
    }

    public CheckResult check(AccessToken accessToken, CheckRequest checkRequest) throws AcrolinxException {
        assertIssued(accessToken);
        String text = Jsoup.parse(checkRequest.getContent()).text();
        int findings = 0;
        for (String sentence : text.split("[.!?]+")) {
            String[] words = sentence.trim().toLowerCase().split("[^\\p{L}\\p{N}']+");
            if (words.length > 25) {
                findings++;
            }
            for (int i = 1; i < words.length; i++) {
                if (!words[i].isEmpty() && words[i].equals(words[i - 1])) {
                    findings++;
                }
            }
        }
        int score = Math.max(0, 100 - 10 * findings);
        Quality.Status status = score >= 80 ? Quality.Status.green : score >= 50 ? Quality.Status.yellow : Quality.Status.red;
        String scorecard = proxyUrl + "/output/" + UUID.randomUUID() + "/scorecard.html";
        return new CheckResult(new Quality(score, status), scorecard);
    }

    private static void assertIssued(AccessToken accessToken) throws AcrolinxServiceException {
        if (accessToken == null || !issuedTokens.contains(accessToken.getAccessTokenAsString())) {
            throw new AcrolinxServiceException("auth", "Unknown access token");
        }
    }

    public static class SignInSuccess {
        private final AccessToken accessToken;

        SignInSuccess(AccessToken accessToken) {
            this.accessToken = accessToken;
        }

        public AccessToken getAccessToken() {
            return accessToken;
        }
    }

    public static class Capabilities {
        private final CheckingCapabilities checkingCapabilities;

        Capabilities(CheckingCapabilities checkingCapabilities) {
            this.checkingCapabilities = checkingCapabilities;
        }

        public CheckingCapabilities getCheckingCapabilities() {
            return checkingCapabilities;
        }
    }

    public static class CheckingCapabilities {
        private final List<GuidanceProfile> guidanceProfiles;

        CheckingCapabilities(List<GuidanceProfile> guidanceProfiles) {
            this.guidanceProfiles = guidanceProfiles;
        }

        public List<GuidanceProfile> getGuidanceProfiles() {
            return guidanceProfiles;
        }
    }

    public static class GuidanceProfile {
        private final String id;
        private final String displayName;
        private final Language language;

        GuidanceProfile(String id, String displayName, Language language) {
            this.id = id;
            this.displayName = displayName;
            this.language = language;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Language getLanguage() {
            return language;
        }
    }

    public static class Language {
        private final String id;

        Language(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

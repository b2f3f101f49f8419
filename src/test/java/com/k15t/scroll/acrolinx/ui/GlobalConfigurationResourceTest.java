/*
 * Drives the global configuration REST endpoints through StandInHost, each call naming a user,
 * method, path and JSON body, and checks the status codes and JSON answers. All tests share one
 * host, fetched once in start, so configuration saved by one test may still be present in the
 * next. The guidance test calls setUp before it reads anything.
 */
package com.k15t.scroll.acrolinx.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.k15t.scroll.acrolinx.StandInHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.k15t.scroll.acrolinx.StandInHost.REST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 7, the global configuration, over HTTP: its refusals, the connection test and the guidance profiles.
 */
class GlobalConfigurationResourceTest {

    private static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = StandInHost.get();
    }

    @Test
    void savesOnlyAConfigurationWhoseConnectionTestSucceeds() throws Exception {
        String good = "{\"serverUrl\":\"http://acrolinx.example\",\"ssoPassword\":\"standin-sso-secret\",\"groups\":\"acrolinx-users, editors\"}";
        assertEquals(200, host.call("admin", "PUT", REST + "/config/global", good).status);

        // This URL and password fail the connection test, so the save is refused with 400.
        StandInHost.Answer wrong = host.call("admin", "PUT", REST + "/config/global",
                "{\"serverUrl\":\"http://other.example\",\"ssoPassword\":\"wrong\",\"groups\":\"\"}");
        assertEquals(400, wrong.status);
        JsonObject error = wrong.json().getAsJsonObject().getAsJsonArray("generalErrors").get(0).getAsJsonObject();
        assertEquals("scroll.acrolinx.ui.config.error.connection", error.get("key").getAsString());
        // The first error parameter carries the text of the connection failure, here an SSO
        // sign-in refusal.
        assertTrue(error.getAsJsonArray("params").get(0).getAsString().contains("SSO sign-in refused"));

        // Reading back shows that the refused PUT changed nothing, and that "acrolinx-users,
        // editors" was stored as "acrolinx-users,editors", with the space after the comma gone.
        JsonObject saved = host.call("admin", "GET", REST + "/config/global", null).json().getAsJsonObject();
        assertEquals("http://acrolinx.example", saved.get("serverUrl").getAsString());
        assertEquals("acrolinx-users,editors", saved.get("groups").getAsString());
    }

    @Test
    void refusesBlankFieldsAndNonAdministrators() throws Exception {
        // A whitespace-only serverUrl and a missing ssoPassword each give a field error, listed as
        // serverUrl first, then ssoPassword.
        StandInHost.Answer blank = host.call("admin", "PUT", REST + "/config/global", "{\"serverUrl\":\" \",\"groups\":\"x\"}");
        assertEquals(400, blank.status);
        JsonArray fieldErrors = blank.json().getAsJsonObject().getAsJsonArray("fieldErrors");
        assertEquals("serverUrl", fieldErrors.get(0).getAsJsonObject().get("fieldName").getAsString());
        assertEquals("ssoPassword", fieldErrors.get(1).getAsJsonObject().get("fieldName").getAsString());
        assertEquals("scroll.acrolinx.ui.config.error.ssoPassword.empty",
                fieldErrors.get(1).getAsJsonObject().getAsJsonObject("error").get("key").getAsString());

        // alice is not an administrator, so reading the configuration and writing guidance
        // profiles both give 403.
        assertEquals(403, host.call("alice", "GET", REST + "/config/global", null).status);
        assertEquals(403, host.call("alice", "PUT", REST + "/config/guidance-profiles", "[]").status);
    }

    @Test
    void defaultGuidanceProfilesAreChosenFromTheServersProfiles() throws Exception {
        host.setUp("DOC", false);
        // Three profiles are expected from the server, the first with language de.
        JsonArray available = host.call("admin", "GET", REST + "/config/guidance-profiles/available", null).json().getAsJsonArray();
        assertEquals(3, available.size());
        assertEquals("de", available.get(0).getAsJsonObject().get("language").getAsString());

        // The fr entry has an empty guidanceProfileId and is not kept, so reading back gives only
        // the default entry.
        String profiles = "[{\"language\":\"default\",\"guidanceProfileId\":\"en-standard\"},{\"language\":\"fr\",\"guidanceProfileId\":\"\"}]";
        assertEquals(200, host.call("admin", "PUT", REST + "/config/guidance-profiles", profiles).status);
        JsonArray saved = host.call("admin", "GET", REST + "/config/guidance-profiles", null).json().getAsJsonArray();
        assertEquals(1, saved.size());
        assertEquals("en-standard", saved.get(0).getAsJsonObject().get("guidanceProfileId").getAsString());
    }
}

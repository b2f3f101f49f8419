/*
 * Requests each screen as a named user through the shared StandInHost and checks the returned HTML
 * for markers that show the feature on or off, along with the status codes for refused users and
 * wrong methods. The host is fetched once in start. Tests that depend on space or license state
 * call setUp or license themselves first.
 */
package com.k15t.scroll.acrolinx.ui;

import com.k15t.scroll.acrolinx.StandInHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.k15t.scroll.acrolinx.StandInHost.REST;
import static com.k15t.scroll.acrolinx.StandInHost.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The screens (editor panel, space tools, global configuration app, getting started) through the Confluence
 * stand-in over HTTP: what a user who may see them gets, and what one who may not gets.
 */
class ScreensTest {

    private static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = StandInHost.get();
    }

    @Test
    void editorPanelCarriesTheAcrolinxMetaTagsInEnabledSpacesOnly() throws Exception {
        host.setUp("DOC", false);
        // savePage returns the new page's id, which the edit URL needs.
        long enabled = host.savePage("alice", form("spaceKey", "DOC", "title", "Editor", "content", "<p>Text.</p>"));
        String editor = host.call("alice", "GET", "/pages/editpage.action?pageId=" + enabled, null).body;
        assertTrue(editor.contains("<meta name=\"ajs-k15t-acrolinx-is-enabled-in-space\" content=\"true\">"), editor);
        // With false as setUp's second argument, the is-licensed tag reads false.
        assertTrue(editor.contains("<meta name=\"ajs-k15t-acrolinx-is-licensed\" content=\"false\">"), editor);

        // Turning Acrolinx off for INTL means its editor carries no ajs-k15t-acrolinx tag at all.
        host.call("alice", "PUT", REST + "/config/space/INTL", "{\"enabledInSpace\":false,\"guidanceProfiles\":[]}");
        long disabled = host.savePage("alice", form("spaceKey", "INTL", "title", "Editor", "content", "<p>Text.</p>"));
        assertFalse(host.call("alice", "GET", "/pages/editpage.action?pageId=" + disabled, null).body.contains("ajs-k15t-acrolinx"));
    }

    @Test
    void spaceToolsShowTheSettingsToAcrolinxUsersOnly() throws Exception {
        host.setUp("DOC", false);
        // alice may see the settings, so the page holds the tab web item and a form bound to space
        // DOC.
        String settings = host.call("alice", "GET", "/spaces/acrolinx-settings.action?key=DOC", null).body;
        assertTrue(settings.contains("id=\"alx-space-settings-tab-web-item\""), settings);
        assertTrue(settings.contains("<form id=\"acrolinx-space-settings\" data-space-key=\"DOC\">"), settings);

        String refused = host.call("bob", "GET", "/spaces/acrolinx-settings.action?key=DOC", null).body;
        assertTrue(refused.contains("id=\"not-permitted\""), refused);
        assertFalse(refused.contains("alx-space-settings-tab-web-item"), refused);
        // The settings action answers only GET; a POST gives 405.
        assertEquals(405, host.call("alice", "POST", "/spaces/acrolinx-settings.action?key=DOC", null).status);
    }

    @Test
    void globalConfigurationAppIsServedToAdministratorsOnly() throws Exception {
        // Without a license the app still loads, but it shows the missing-license message and a
        // link to the add-on's page in the plugin manager.
        host.license(null);
        StandInHost.Answer app = host.call("admin", "GET", "/plugins/servlet/acrolinx-globalconfig/", null);
        assertEquals(200, app.status);
        assertTrue(app.body.contains("data-translations-enabled=\"true\""), app.body);
        assertTrue(app.body.contains("<span data-i18n=\"scroll.acrolinx.ui.license.missing\">"), app.body);
        assertTrue(app.body.contains("href=\"/confluence/plugins/servlet/upm#manage/com.k15t.scroll.scroll-acrolinx\""), app.body);
        // The translations are served as a script that sets window.i18n to a map from key to text.
        String messages = host.call("admin", "GET", "/plugins/servlet/acrolinx-globalconfig/i18n.js", null).body;
        assertTrue(messages.startsWith("window.i18n = {") && messages.contains("\"scroll.acrolinx.ui.config.saved\":\"Saved.\""), messages);

        // Non-administrators get a 302 redirect, and so does the app path without its trailing
        // slash, even for admin.
        assertEquals(302, host.call("alice", "GET", "/plugins/servlet/acrolinx-globalconfig/", null).status);
        assertEquals(302, host.call("admin", "GET", "/plugins/servlet/acrolinx-globalconfig", null).status);
    }

    @Test
    void gettingStartedShowsTheStateOfConfigurationAndLicense() throws Exception {
        // setUp with true marks both the server URL and license steps done; removing the license
        // flips only the license step to "to do".
        host.setUp("DOC", true);
        String page = host.call("admin", "GET", "/admin/acrolinx/getting-started.action", null).body;
        assertTrue(page.contains("<li id=\"step-server-url\">Acrolinx server URL: done"), page);
        assertTrue(page.contains("<li id=\"step-license\">License: done"), page);
        host.license(null);
        page = host.call("admin", "GET", "/admin/acrolinx/getting-started.action", null).body;
        assertTrue(page.contains("<li id=\"step-license\">License: to do"), page);
        // bob gets 403 here rather than a redirect.
        assertEquals(403, host.call("bob", "GET", "/admin/acrolinx/getting-started.action", null).status);
    }
}

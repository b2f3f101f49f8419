/*
 * REST endpoints under /config for administrators. They read and save the Acrolinx connection
 * settings, list the guidance profiles the server offers, and read and save the per-language
 * default profile map. Each handler runs through RestExecutionHelper and calls
 * assertConfluenceAdmin first, whose SecurityException becomes a 403; all but the profile listing
 * run inside a transaction. Settings and profile map are stored through ConfigurationManager, and
 * each save replaces the stored value as a whole.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.sal.api.user.UserManager;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClientFactory;
import com.k15t.scroll.acrolinx.services.client.ConnectionTestFailedException;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.config.IntegrationConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbFieldErrors;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGlobalConfig;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbGuidanceProfile;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbLanguageGuidanceProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * Resources to read or write the global configuration: the connection to the Acrolinx server and the default
 * guidance profile per language. Requires Confluence administrator permissions.
 */
@Component
@Path("/config")
public class GlobalConfigurationResource {

    private final ConfigurationManager configurationManager;
    private final AcrolinxClientFactory acrolinxClientFactory;
    private final UserManager userManager;
    private final RestExecutionHelper restExecutionHelper;

    public GlobalConfigurationResource(ConfigurationManager configurationManager,
                                       AcrolinxClientFactory acrolinxClientFactory,
                                       UserManager userManager,
                                       RestExecutionHelper restExecutionHelper) {
        this.configurationManager = configurationManager;
        this.acrolinxClientFactory = acrolinxClientFactory;
        this.userManager = userManager;
        this.restExecutionHelper = restExecutionHelper;
    }

    @GET
    @Path("/global")
    @Produces({APPLICATION_JSON})
    public Response getGlobalConfig() {
        return restExecutionHelper.executeInTransaction(() -> {
            assertConfluenceAdmin();
            IntegrationConfig config = configurationManager.getConfig();
            // Groups go out as one comma-separated string, the form saveGlobalConfig splits again.
            // With nothing stored, ConfigurationManager gives null URL and password and no groups,
            // so the groups string is empty.
            JaxbGlobalConfig result = new JaxbGlobalConfig(config.getServerUrl(), config.getSsoPassword(),
                    String.join(",", config.getGroups()));
            // An Expires date at the epoch makes the response already stale, so browsers and
            // proxies do not reuse a cached copy.
            return Response.ok(result).expires(new Date(0)).build();
        });
    }

    /**
     * Saves the connection to the Acrolinx server once its URL and SSO password are given and a connection test
     * with them succeeds; otherwise answers 400 with the {@link JaxbFieldErrors}.
     */
    @PUT
    @Path("/global")
    @Consumes({APPLICATION_JSON})
    @Produces({APPLICATION_JSON})
    public Response saveGlobalConfig(JaxbGlobalConfig jaxbGlobalConfig) {
        return restExecutionHelper.executeInTransaction(() -> {
            // The admin check comes before any validation or connection test, so a non-admin gets
            // 403 without touching the server.
            assertConfluenceAdmin();
            // Both field errors are collected before returning, so the form can flag URL and
            // password together.
            List<JaxbFieldErrors.JaxbFieldError> fieldErrors = new ArrayList<>();
            if (StringUtils.isBlank(jaxbGlobalConfig.getServerUrl())) {
                fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("serverUrl",
                        new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.error.serverUrl.empty")));
            }
            if (StringUtils.isBlank(jaxbGlobalConfig.getSsoPassword())) {
                fieldErrors.add(new JaxbFieldErrors.JaxbFieldError("ssoPassword",
                        new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.error.ssoPassword.empty")));
            }
            if (!fieldErrors.isEmpty()) {
                return badRequest(new JaxbFieldErrors(Collections.emptyList(), fieldErrors));
            }

            // Adjacent commas give no empty token, and blanks are removed after trimming. Example:
            // " a, ,b " splits into " a", " ", "b ", which trim to "a", "", "b" and filter to [a,
            // b]. Null groups become "" and then an empty list.
            List<String> groups = Arrays.stream(StringUtils.split(StringUtils.defaultString(jaxbGlobalConfig.getGroups()), ','))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            // Only the URL is trimmed; the password is kept exactly as sent.
            IntegrationConfig config = new IntegrationConfig(jaxbGlobalConfig.getServerUrl().trim(),
                    jaxbGlobalConfig.getSsoPassword(), groups);
            try {
                // The test uses the unsaved config, so a URL or password that fails it is never
                // stored.
                acrolinxClientFactory.createClientForConnectionTest(config).testConnection();
            } catch (ConnectionTestFailedException | IllegalArgumentException e) {
                JaxbFieldErrors.JaxbI18nError error =
                        new JaxbFieldErrors.JaxbI18nError("scroll.acrolinx.ui.config.error.connection", e.getMessage());
                return badRequest(new JaxbFieldErrors(Collections.singletonList(error), Collections.emptyList()));
            }
            configurationManager.saveConfig(config);
            return Response.ok().build();
        });
    }

    /**
     * Lists the guidance profiles the configured Acrolinx server offers.
     */
    @GET
    @Path("/guidance-profiles/available")
    @Produces({APPLICATION_JSON})
    public Response getAvailableGuidanceProfiles() {
        // Uses execute rather than executeInTransaction, so no transaction wraps the call to the
        // Acrolinx server; a failure there becomes a 500 with the exception's message.
        return restExecutionHelper.execute(() -> {
            assertConfluenceAdmin();
            List<JaxbGuidanceProfile> result = acrolinxClientFactory.createClient().getAvailableGuidanceProfiles().stream()
                    .map(JaxbGuidanceProfile::new)
                    .collect(Collectors.toList());
            return Response.ok(result).expires(new Date(0)).build();
        });
    }

    /**
     * Loads the default guidance profile per language; the language "default" holds the default profile.
     */
    @GET
    @Path("/guidance-profiles")
    @Produces({APPLICATION_JSON})
    public Response getLanguageGuidanceProfiles() {
        return restExecutionHelper.executeInTransaction(() -> {
            assertConfluenceAdmin();
            // Entries come in HashMap order, so the list has no fixed order, and the "default"
            // language appears as an ordinary entry.
            List<JaxbLanguageGuidanceProfile> result = configurationManager.getLanguageDefaultGuidanceProfiles().entrySet().stream()
                    .map(it -> new JaxbLanguageGuidanceProfile(it.getKey(), it.getValue()))
                    .collect(Collectors.toList());
            return Response.ok(result).expires(new Date(0)).build();
        });
    }

    @PUT
    @Path("/guidance-profiles")
    @Consumes({APPLICATION_JSON})
    @Produces({APPLICATION_JSON})
    public Response saveLanguageGuidanceProfiles(List<JaxbLanguageGuidanceProfile> profiles) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertConfluenceAdmin();
            Map<String, String> guidanceProfileIds = new HashMap<>();
            // Entries with a blank id are dropped, and the whole stored map is replaced, so
            // languages left blank or missing lose their default. A null list throws in the loop
            // and becomes a 500.
            for (JaxbLanguageGuidanceProfile it : profiles) {
                if (StringUtils.isNotBlank(it.guidanceProfileId)) {
                    // For a repeated language, the last non-blank id wins.
                    guidanceProfileIds.put(it.language, it.guidanceProfileId);
                }
            }
            configurationManager.saveLanguageDefaultGuidanceProfiles(guidanceProfileIds);
            return Response.ok().build();
        });
    }

    private Response badRequest(JaxbFieldErrors errors) {
        return Response.status(Response.Status.BAD_REQUEST).entity(errors).build();
    }

    /**
     * RestExecutionHelper turns the SecurityException thrown here into a 403 carrying this
     * message.
     */
    private void assertConfluenceAdmin() throws SecurityException {
        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            throw new SecurityException("Only Confluence administrators can read or write the global configuration.");
        }
    }
}

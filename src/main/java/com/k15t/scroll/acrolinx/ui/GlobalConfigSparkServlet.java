/*
 * Servlet for the global configuration app, built on a base servlet whose constructor takes the
 * login, user, template, locale, application-property and Spring context services. For each
 * request it builds a new template context holding the license management URL, whether a license
 * is installed and whether the plugin named by SCROLL_TRANSLATIONS_PLUGIN_KEY is enabled. It takes
 * the message bundle path from a servlet init parameter and turns on development mode when a
 * system property is set.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.spark.base.MessageBundleProvider;
import com.k15t.spark.base.util.NgTranslateMessageBundleProvider;
import com.k15t.spark.confluence.ConfluenceAppServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class GlobalConfigSparkServlet extends ConfluenceAppServlet {

    protected static final String SCROLL_TRANSLATIONS_PLUGIN_KEY = "com.k15t.scroll.scroll-translations";

    @Autowired
    private AlxLicenseManager alxLicenseManager;

    @Autowired
    private PluginAccessor pluginAccessor;


    public GlobalConfigSparkServlet(LoginUriProvider loginUriProvider, UserManager userManager,
                                    TemplateRenderer templateRenderer, LocaleResolver localeResolver,
                                    ApplicationProperties applicationProperties,
                                    ApplicationContext applicationContext) {
        super(loginUriProvider, userManager, templateRenderer, localeResolver, applicationProperties, applicationContext);
    }


    @Override
    protected Map<String, Object> getVelocityContext(HttpServletRequest request) {
        Map<String, Object> context = new HashMap<>();

        // hasLicense reports installation only, so an installed but invalid license still gives
        // true.
        context.put("licenseManagementUrl", getLicenseManagementUrl());
        context.put("hasLicense", hasLicense());
        context.put("translationsEnabled", pluginAccessor.isPluginEnabled(SCROLL_TRANSLATIONS_PLUGIN_KEY));

        return context;
    }


    protected String getLicenseManagementUrl() {
        return alxLicenseManager.getLicenseManagementUrl().toASCIIString();
    }


    protected boolean hasLicense() {
        return alxLicenseManager.isLicenseInstalled();
    }


    @Override
    protected MessageBundleProvider initMessageBundleProvider() {
        // Without the ng-translate-message-bundle init parameter the method returns null;
        // otherwise the bundle at that path is wrapped in JsVariableMessageBundleProvider.
        String bundlePath = this.getServletConfig().getInitParameter("ng-translate-message-bundle");
        return bundlePath != null
                ? new JsVariableMessageBundleProvider(new NgTranslateMessageBundleProvider(bundlePath))
                : null;
    }


    @Override
    protected boolean isDevMode() {
        // Dev mode stays off when spark.dev.dir is unset or blank; any non-blank value turns it
        // on.
        return StringUtils.isNotBlank(System.getProperty("spark.dev.dir"));
    }
}

/*
 * Declares one private field per host service the plugin consumes, each marked @ComponentImport so
 * the spring scanner exposes that service as an injectable bean. The class has no methods or logic
 * of its own, so only the field types and their annotations matter. Components elsewhere in the
 * plugin autowire these types directly, so removing a field here can leave such a component
 * without a bean to inject. Adding a field is how a further host service becomes available for
 * injection.
 */
package com.k15t.scroll.acrolinx.services;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * This is a dummy class that contains all imported services for this plugin.
 * <p>Its fields carry the {@code @ComponentImport} annotation, which is picked up at class scanning.
 */
public class ComponentImporter {

    @ComponentImport
    private BandanaManager bandanaManager;

    @ComponentImport
    private BootstrapManager bootstrapManager;

    /**
     * AcrolinxAccessTokenCacheManager autowires this CacheManager to build the shared access token
     * cache.
     */
    @ComponentImport
    private CacheManager cacheManager;

    @ComponentImport
    private ConfluenceIndexer confluenceIndexer;

    @ComponentImport
    private ContentPropertyManager contentPropertyManager;

    @ComponentImport
    private EventPublisher eventPublisher;

    @ComponentImport
    private FormatConverter formatConverter;

    @ComponentImport
    private PageManager pageManager;

    @ComponentImport
    private PermissionManager permissionManager;

    @ComponentImport
    private PluginAccessor pluginAccessor;

    @ComponentImport
    private SettingsManager settingsManager;

    @ComponentImport
    private SpaceManager spaceManager;

    @ComponentImport
    private UserAccessor userAccessor;

    @ComponentImport
    private SynchronizationManager synchronizationManager;

    @ComponentImport
    private SearchManager searchManager;

    /**
     * DefaultAcrolinxClientFactory autowires this to read the absolute base url when it builds the
     * proxy url.
     */
    @ComponentImport
    private ApplicationProperties applicationProperties;

    @ComponentImport
    private I18nResolver i18nResolver;

    @ComponentImport
    private LocaleResolver localeResolver;

    @ComponentImport
    private LoginUriProvider loginUriProvider;

    @ComponentImport
    private TransactionTemplate transactionTemplate;

    @ComponentImport
    private TemplateRenderer templateRenderer;

    @ComponentImport
    private UserManager userManager;

}

/*
 * After Spring injects its dependencies, creates one cache for access tokens and hands it to
 * client factories. The cache name is the plugin key followed by ".token-cache". Entries expire 29
 * days after they are written, the cache can be flushed, and it is remote with synchronous
 * replication by copy.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.k15t.scroll.acrolinx.services.info.ScrollProductInfoProvider;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AcrolinxAccessTokenCacheManager implements InitializingBean {

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private CacheManager cacheManager;

    private Cache<String, String> accessTokenCache;

    public void afterPropertiesSet() {
        init();
    }

    public void init() {
        final CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterWrite(29L, TimeUnit.DAYS)
                .flushable()
                .remote()
                .replicateViaCopy()
                .replicateSynchronously()
                .build();
        String cacheName = scrollProductInfoProvider.getPluginKey() + ".token-cache";
        // No loader is attached, so values enter the cache only through the supplier that callers
        // pass to get.
        this.accessTokenCache = cacheManager.getCache(cacheName, null, cacheSettings);
    }

    /**
     * Returns null until init has run.
     */
    public Cache<String, String> getAccessTokenCache() {
        return accessTokenCache;
    }

}

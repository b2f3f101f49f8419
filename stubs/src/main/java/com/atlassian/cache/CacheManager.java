/*
 * The loader and every setting but expire-after-write are ignored here; atlassian-cache uses them.
 */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.CacheBuilder;

/**
 * Stand-in for atlassian-cache's cache manager: one in-memory cache per name, expiring values as its settings say.
 */
public class CacheManager {

    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, cacheName -> {
            CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
            if (settings.getExpireAfterWrite() != null) {
                builder.expireAfterWrite(settings.getExpireAfterWrite(), TimeUnit.MILLISECONDS);
            }
            return new Cache<K, V>(builder.build());
        });
    }
}

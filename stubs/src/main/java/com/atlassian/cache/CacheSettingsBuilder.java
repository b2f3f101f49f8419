package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for atlassian-cache's settings builder. The host runs as a single node, so the cluster settings
 * (remote, replication) have nothing to change.
 */
public class CacheSettingsBuilder {

    private Long expireAfterWriteMillis;

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterWriteMillis = timeUnit.toMillis(expireAfter);
        return this;
    }

    /**
     * This stub ignores the call, while atlassian-cache records the cache as flushable.
     */
    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateSynchronously() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis);
    }
}

package com.atlassian.cache;

/**
 * Stand-in for atlassian-cache's settings; of them, the host's caches keep the time after which a value expires.
 */
public class CacheSettings {

    private final Long expireAfterWriteMillis;

    CacheSettings(Long expireAfterWriteMillis) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }
}

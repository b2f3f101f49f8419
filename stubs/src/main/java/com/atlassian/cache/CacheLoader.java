package com.atlassian.cache;

/**
 * Stand-in for atlassian-cache's loader of missing values.
 */
public interface CacheLoader<K, V> {
    V load(K key);
}

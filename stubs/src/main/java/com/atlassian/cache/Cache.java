package com.atlassian.cache;

import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import com.google.common.util.concurrent.UncheckedExecutionException;

/**
 * Stand-in for atlassian-cache's cache, kept in a Guava cache.
 */
public class Cache<K, V> {

    private final com.google.common.cache.Cache<K, V> values;

    Cache(com.google.common.cache.Cache<K, V> values) {
        this.values = values;
    }

    public V get(K key, Supplier<? extends V> valueSupplier) {
        try {
            return values.get(key, valueSupplier::get);
        } catch (ExecutionException | UncheckedExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    public void remove(K key) {
        values.invalidate(key);
    }
}

package com.atlassian.sal.api.transaction;

/**
 * Stand-in for SAL's transaction template. The host's stores are in memory and apply each change at once, so
 * the work simply runs.
 */
public class TransactionTemplate {

    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}

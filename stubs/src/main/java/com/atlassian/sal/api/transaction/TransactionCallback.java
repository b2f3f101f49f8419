package com.atlassian.sal.api.transaction;

/**
 * Stand-in for SAL's unit of work run in a transaction.
 */
public interface TransactionCallback<T> {
    T doInTransaction();
}

/*
 * Lifecycle states an asynchronous task can be in, from scheduled to finished.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public enum AsyncTaskState {
    SCHEDULED,
    STARTED,
    CANCELLED,
    COMPLETED,
    FAILED;
}

/*
 * Callback that receives a task together with the state it moves into.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public interface AsyncTaskLifecycleListener {
    void transition(AsyncTaskState asyncTaskState, AsyncTask task);
}

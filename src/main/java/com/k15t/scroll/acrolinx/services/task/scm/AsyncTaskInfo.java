/*
 * Adds timing, cluster node, progress, status message and lifecycle state to the asynchronous task
 * view.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public interface AsyncTaskInfo<Result> extends AsyncTask<Result> {

    Long getCompletionTimestamp();

    Long getStartTimestamp();

    int getClusterNode();

    int getProgress();

    String getStatusMessage();

    AsyncTaskState getTaskState();

}

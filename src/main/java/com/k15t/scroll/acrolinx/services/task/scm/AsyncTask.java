/*
 * Contract for a task run asynchronously: its wrapped SyncTask, id, user, result or failure, and
 * cancellation.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public interface AsyncTask<Result> extends Task {

    SyncTask getTask();

    String getId();

    Throwable getFailureCause();

    String getUserName();

    boolean cancel();

    boolean isFinished();

    Result getResult();

    boolean hasFailed();

}

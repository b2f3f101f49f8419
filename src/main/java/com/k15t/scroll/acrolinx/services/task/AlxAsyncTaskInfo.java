/*
 * Status view of one asynchronous task as the task manager and the REST layer see it. Identity,
 * progress, result, failure and cancellation are passed through to the wrapped task. The lifecycle
 * state and the start and completion times are kept here in atomic fields, so the thread that runs
 * the task can set them while request threads read them.
 */
package com.k15t.scroll.acrolinx.services.task;

import com.k15t.scroll.acrolinx.services.task.scm.AsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskInfo;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskState;
import com.k15t.scroll.acrolinx.services.task.scm.SyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.TaskProgressMonitor;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class AlxAsyncTaskInfo<Result> implements AsyncTaskInfo<Result> {

    private final AsyncTask<Result> asyncTask;

    /**
     * Zero means the time has not been recorded yet; the manager sets both times when the task
     * starts and when it reaches a terminal state.
     */
    private final AtomicLong startTimestamp = new AtomicLong(0);
    private final AtomicLong completionTimestamp = new AtomicLong(0);
    /**
     * Each task starts as SCHEDULED; later states are written only through setTaskState.
     */
    private final AtomicReference<AsyncTaskState> taskState = new AtomicReference<>(AsyncTaskState.SCHEDULED);

    public AlxAsyncTaskInfo(AsyncTask<Result> asyncTask) {
        this.asyncTask = asyncTask;
    }

    @Override
    public Long getCompletionTimestamp() {
        return completionTimestamp.get();
    }

    public void setCompletionTimestamp(long timestamp) {
        this.completionTimestamp.set(timestamp);
    }

    @Override
    public Long getStartTimestamp() {
        return startTimestamp.get();
    }

    public void setStartTimestamp(long timestamp) {
        this.startTimestamp.set(timestamp);
    }

    @Override
    public int getClusterNode() {
        return -1;
    }

    @Override
    public String getId() {
        return asyncTask.getId();
    }

    @Override
    public String getName() {
        return asyncTask.getName();
    }

    @Override
    public String getUserName() {
        return asyncTask.getUserName();
    }

    @Override
    public int getProgress() {
        return asyncTask.getProgressMonitor().getProgress();
    }

    @Override
    public String getStatusMessage() {
        return asyncTask.getProgressMonitor().getStatusMessage();
    }


    @Override
    public AsyncTaskState getTaskState() {
        return taskState.get();
    }

    public void setTaskState(AsyncTaskState state) {
        taskState.set(state);
    }

    @Override
    public boolean isFinished() {
        // Only FAILED and COMPLETED count as finished here, so a task in state CANCELLED reports
        // false.
        return taskState.get() == AsyncTaskState.FAILED || taskState.get() == AsyncTaskState.COMPLETED;
    }

    @Override
    public boolean hasFailed() {
        // Failure is read from the wrapped task, not from taskState, so it does not depend on when
        // the manager records the FAILED state.
        return asyncTask.hasFailed();
    }

    @Override
    public Throwable getFailureCause() {
        return asyncTask.getFailureCause();
    }

    @Override
    public TaskProgressMonitor getProgressMonitor() {
        return asyncTask.getProgressMonitor();
    }

    @Override
    public SyncTask getTask() {
        return asyncTask.getTask();
    }

    @Override
    public Result getResult() {
        return asyncTask.getResult();
    }

    @Override
    public boolean cancel() {
        // With no wrapped task this throws instead of returning false, so callers cannot take the
        // result as a refused cancel.
        if (asyncTask == null) {
            throw new UnsupportedOperationException(
                    "You can only cancel a task on the node on which you have started it.");
        } else {
            return asyncTask.cancel();
        }
    }

    @Override
    public URI getResourceLocation() {
        return asyncTask.getResourceLocation();
    }
}

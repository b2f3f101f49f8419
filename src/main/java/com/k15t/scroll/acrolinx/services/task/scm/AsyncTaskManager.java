/*
 * Submits a SyncTask with the originating request and an execution context, returning tracking
 * info, and looks tasks up by id.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import javax.servlet.http.HttpServletRequest;

public interface AsyncTaskManager {

    <Result, TaskExecutionContext> AsyncTaskInfo<Result> submitTask(SyncTask<Result, TaskExecutionContext> task,
        HttpServletRequest request, TaskExecutionContext taskExecutionContext);

    AsyncTaskInfo getTask(String taskId);

}

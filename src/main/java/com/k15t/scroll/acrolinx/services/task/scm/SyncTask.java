/*
 * Contract for a unit of work that computes a result from a context and may stop early by throwing
 * ExecutionInterruptedException.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public interface SyncTask<Result, TaskExecutionContext> extends Task {

    Result execute(TaskExecutionContext context) throws ExecutionInterruptedException;
}

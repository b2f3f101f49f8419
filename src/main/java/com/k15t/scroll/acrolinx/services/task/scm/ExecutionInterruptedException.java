package com.k15t.scroll.acrolinx.services.task.scm;

/**
 * Must be thrown by the task if it was detected that execution has been cancelled.
 */
public class ExecutionInterruptedException extends RuntimeException {
}

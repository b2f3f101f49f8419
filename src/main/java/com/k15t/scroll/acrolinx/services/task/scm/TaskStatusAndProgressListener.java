/*
 * Callback that receives a task's current status text and its progress each time either is
 * updated.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

public interface TaskStatusAndProgressListener {
    void statusAndProgressUpdated(String status, int progress);
}

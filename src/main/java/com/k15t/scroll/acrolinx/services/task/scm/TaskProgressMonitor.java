/*
 * Contract for reporting a task's progress: leveled messages and a status text, each given as text
 * plus parameters, work done against total work, and a listener told of updates.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import java.util.List;

public interface TaskProgressMonitor {
    void error(String message, String... params);

    void warn(String message, String... params);

    void info(String message, String... params);

    void setStatusMessage(String message, String... params);

    String getStatusMessage();

    void setTotalWork(long totalWork);

    long getTotalWork();

    void addWorkDone(long additionalWorkDone);

    long getWorkDone();

    int getProgress();

    List<StatusMessage> listStatusMessages();

    void setStatusAndProgressListener(TaskStatusAndProgressListener listener);
}

/*
 * Tracks a task's progress as work done against total work, together with a current status text
 * and a set of error, warning and info messages, all resolved through I18nResolver. Changes to
 * progress or status text are pushed to a listener, which defaults to one that ignores them.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultTaskProgressMonitor implements TaskProgressMonitor {

    private final I18nResolver i18nResolver;
    private TaskStatusAndProgressListener listener;
    protected String message;
    protected long totalWork;
    protected long workDone;
    /**
     * Held in a synchronized set and read through listStatusMessages, which returns a copy; as a
     * Set, messages that StatusMessage.equals treats as equal are kept once.
     */
    protected Set<StatusMessage> statusMessages;

    public DefaultTaskProgressMonitor(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        this.listener = new NullAsyncTaskStatusAndProgressListener();
        this.statusMessages = Collections.synchronizedSet(new HashSet<>());
    }

    @Override
    public void error(String message, String... params) {
        synchronized(this.statusMessages) {
            this.statusMessages.add(new StatusMessage(StatusMessage.Severity.Error, this.i18nResolver.getText(message, params)));
        }
    }

    @Override
    public void warn(String message, String... params) {
        synchronized(this.statusMessages) {
            this.statusMessages.add(new StatusMessage(StatusMessage.Severity.Warning, this.i18nResolver.getText(message, params)));
        }
    }

    @Override
    public void info(String message, String... params) {
        synchronized(this.statusMessages) {
            this.statusMessages.add(new StatusMessage(StatusMessage.Severity.Info, this.i18nResolver.getText(message, params)));
        }
    }

    public long getTotalWork() {
        return this.totalWork;
    }

    public void setTotalWork(long totalWork) {
        this.totalWork = totalWork;
    }

    /**
     * Caps the total at totalWork: with totalWork 10 and workDone 8, adding 5 leaves workDone at
     * 10. The listener is notified with the current status text on every call.
     */
    public void addWorkDone(long additionalWorkDone) {
        if (this.workDone + additionalWorkDone <= this.totalWork) {
            this.workDone += additionalWorkDone;
        } else {
            this.workDone = this.totalWork;
        }

        this.listener.statusAndProgressUpdated(this.message, this.getProgress());
    }

    public long getWorkDone() {
        return this.workDone;
    }

    public void setStatusMessage(String message, String... params) {
        this.message = this.i18nResolver.getText(message, params);
        this.listener.statusAndProgressUpdated(this.message, this.getProgress());
    }

    /**
     * Truncates to a whole percent: 3 of 8 gives 37.5, reported as 37. With totalWork zero or
     * negative it reports 0 rather than dividing by zero.
     */
    public int getProgress() {
        if (this.totalWork <= 0L) {
            return 0;
        } else {
            return (int)Math.floor((float)(this.workDone) / (float)this.totalWork * 100.0D);
        }
    }

    public String getStatusMessage() {
        return this.message;
    }

    public List<StatusMessage> listStatusMessages() {
        return new ArrayList<>(this.statusMessages);
    }

    /**
     * A null listener is replaced by the no-op one, so addWorkDone and setStatusMessage can call
     * the listener without a null check.
     */
    public void setStatusAndProgressListener(TaskStatusAndProgressListener listener) {
        if (listener == null) {
            listener = new NullAsyncTaskStatusAndProgressListener();
        }

        this.listener = listener;
    }

    private class NullAsyncTaskStatusAndProgressListener implements TaskStatusAndProgressListener {

        @Override
        public void statusAndProgressUpdated(String status, int progress) {
            // ignore calls
        }
    }
}

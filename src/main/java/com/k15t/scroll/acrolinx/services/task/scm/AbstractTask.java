/*
 * Base class for SyncTask implementations that stores a task name and a progress monitor and
 * leaves execute to subclasses. The second constructor builds a DefaultTaskProgressMonitor from an
 * I18nResolver in place of a supplied monitor.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.sal.api.message.I18nResolver;

import java.net.URI;

public abstract class AbstractTask<Result, TaskExecutionContext> implements SyncTask<Result, TaskExecutionContext> {
    protected String name;

    protected TaskProgressMonitor monitor;

    public AbstractTask(String name, TaskProgressMonitor monitor) {
        this.name = name;
        this.monitor = monitor;
    }

    public AbstractTask(String name, I18nResolver i18nResolver) {
        this(name, new DefaultTaskProgressMonitor(i18nResolver));
    }

    @Override
    public abstract Result execute(TaskExecutionContext context) throws ExecutionInterruptedException;

    @Override
    public TaskProgressMonitor getProgressMonitor() {
        return monitor;
    }

    @Override
    public URI getResourceLocation() {
        // No resource location is reported unless a subclass overrides this.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }
}

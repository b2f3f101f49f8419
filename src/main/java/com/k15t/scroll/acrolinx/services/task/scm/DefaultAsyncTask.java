/*
 * Wraps a SyncTask so it can run on another thread through a FutureTask, carrying over the
 * submitting thread's user, a copy of its HTTP request, its request cache and its logging context.
 * The constructor captures that state and reports SCHEDULED to the lifecycle listener. When an
 * executor runs the FutureTask, call() installs the captured state as thread locals, reports
 * STARTED, runs the task and clears the thread locals on every exit. The FutureTask's done() hook
 * then reports CANCELLED, COMPLETED or FAILED, and the status methods read the same future,
 * reporting a result or failure only once it is done and not cancelled.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.util.logging.LoggingContext;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.security.auth.trustedapps.UIDGenerator;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class DefaultAsyncTask<Result, TaskExecutionContext> implements AsyncTask<Result>,
                                                                       Callable<Result> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final Method setRequest =
        ReflectionUtils.findMethod(ServletContextThreadLocal.class, "setRequest", HttpServletRequest.class);

    private final SyncTask<Result, TaskExecutionContext> task;
    private final TaskExecutionContext context;
    private final String id;
    private final HttpServletRequest request;
    private final Map<?, ?> requestCache;
    /**
     * Initialised in the constructing thread before the constructor body runs, so it holds that
     * thread's logging context, not the executor thread's.
     */
    private final Map<String, Object> loggingContext = LoggingContextUtil.getContext();
    private final AsyncTaskLifecycleListener asyncTaskLifecycleListener;
    /**
     * Uses this object as its Callable; getFuture() exposes it so it can be handed to an executor,
     * which is what actually starts call().
     */
    private Future<Result> future;
    private ConfluenceUser user;

    static {
        if (setRequest == null) {
            throw new IllegalStateException("Could not find the 'setRequest' method on ServletContextThreadLocal.class");
        } else {
            ReflectionUtils.makeAccessible(setRequest);
        }
    }

    public DefaultAsyncTask(ConfluenceUser user,
                            SyncTask<Result, TaskExecutionContext> task,
                            TaskExecutionContext context, HttpServletRequest originalRequest,
                            AsyncTaskLifecycleListener asyncTaskLifecycleListener
    ) {
        id = this.generateId();
        this.context = context;
        this.user = user;
        this.task = task;
        // A null request stays null, and a request that is already a ClonedHttpServletRequest is
        // reused instead of being wrapped again.
        this.request = originalRequest == null ?
                null :
                (originalRequest instanceof ClonedHttpServletRequest ?
                        originalRequest :
                        new ClonedHttpServletRequest(originalRequest));
        // A new map, so entries later added to or removed from the submitting thread's request
        // cache do not change what the task sees.
        this.requestCache = new HashMap(RequestCacheThreadLocal.getRequestCache());
        // done() runs once the future finishes by any route; it reads the listener through the
        // outer instance, which is assigned below, before the constructor returns and the future
        // can be run, and passes log=true so failures are logged from this hook.
        this.future = new FutureTask<Result>(this) {
            protected void done() {
                DefaultAsyncTask.this.asyncTaskLifecycleListener.transition(
                        this.isCancelled() ? AsyncTaskState.CANCELLED : (DefaultAsyncTask.this.getFutureThrowable(true) ==
                                null ? AsyncTaskState.COMPLETED : AsyncTaskState.FAILED), DefaultAsyncTask.this);
            }
        };
        this.asyncTaskLifecycleListener = asyncTaskLifecycleListener;
        // SCHEDULED is reported on construction, before the future has been handed to any
        // executor.
        this.asyncTaskLifecycleListener.transition(AsyncTaskState.SCHEDULED, this);
    }

    /**
     * Keeps only the last 32 characters of a longer UID: a 40-character UID becomes substring(8),
     * while shorter or null ones are returned unchanged.
     */
    private String generateId() {
        String id = UIDGenerator.generateUID();
        if(StringUtils.length(id) > 32) {
            id = id.substring(id.length() - 32);
        }

        return id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public SyncTask getTask() {
        return task;
    }

    @Override
    public boolean hasFailed() {
        // Testing isDone first keeps getFutureThrowable from blocking in future.get(), and a
        // cancelled future is excluded because get() would throw CancellationException.
        return this.future.isDone() && !this.future.isCancelled() && this.getFutureThrowable(false) != null;
    }

    @Override
    public Throwable getFailureCause() {
        return this.future.isDone() && !this.future.isCancelled() ? this.getFutureThrowable(false) : null;
    }

    private Result getFutureResult() throws ExecutionException {
        try {
            return this.future.get();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the exception the task threw, or null when it returned normally; on an unfinished
     * future it blocks until done, so callers test isDone first.
     */
    private Throwable getFutureThrowable(boolean log) {
        try {
            getFutureResult();
        } catch (ExecutionException e) {
            if (log) {
                this.logger.error(
                        "Error when executing task " + this.getName() + " (" + this.getId() + ") initiated by user " +
                                this.getUserName(), e.getCause());
            }

            return e.getCause();
        }

        return null;
    }

    @Override
    public boolean isFinished() {
        return this.future.isDone() && !this.future.isCancelled();
    }

    @Override
    public Result getResult() {
        // A failed run also yields null, so null alone does not tell a failure from a null result;
        // hasFailed does.
        if (this.future.isDone() && !this.future.isCancelled()) {
            try {
                return getFutureResult();
            } catch (ExecutionException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getUserName() {
        return this.user == null ? null : this.user.getName();
    }

    public ConfluenceUser getUser() {
        return this.user;
    }

    @Override
    public boolean cancel() {
        // Returns false for a finished or already cancelled task; otherwise cancel(true) also
        // interrupts the thread running call(), and done() then reports CANCELLED.
        return !this.future.isDone() && !this.future.isCancelled() && this.future.cancel(true);
    }

    @Override
    public String getName() {
        return task.getName();
    }

    @Override
    public URI getResourceLocation() {
        return task.getResourceLocation();
    }

    @Override
    public TaskProgressMonitor getProgressMonitor() {
        return task.getProgressMonitor();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof DefaultAsyncTask)) {
            return false;
        } else {
            DefaultAsyncTask that = (DefaultAsyncTask)o;
            return this.id.equals(that.id);
        }
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public Result call() throws Exception {
        this.setupThreadLocals();
        // Thread locals are installed before STARTED is reported, so the listener runs with the
        // task's user and request in place.
        this.asyncTaskLifecycleListener.transition(AsyncTaskState.STARTED, this);
        Result result;
        try {
            result = this.task.execute(this.context);
        } catch (ExecutionInterruptedException e) {
            return null;
        } finally {
            // Runs on every exit, so a pooled executor thread does not keep this task's user,
            // request, cache or logging context.
            this.cleanupThreadLocals();
        }

        return result;
    }

    /**
     * The cast is needed because the field is typed as Future; it holds the FutureTask created in
     * the constructor.
     */
    public FutureTask<Result> getFuture() {
        return (FutureTask)this.future;
    }

    private void setupThreadLocals() {
        ThreadUtil.setupThreadLocals(getUser(), request, requestCache);
        LoggingContextUtil.addToContext(loggingContext);
    }

    /**
     * Clears the whole LoggingContext, not only the keys copied in by setupThreadLocals.
     */
    private void cleanupThreadLocals() {
        ThreadUtil.cleanupThreadLocals();
        LoggingContext.clearAll();
    }
}

/*
 * Runs submitted tasks on a fixed thread pool and keeps their status objects where REST requests
 * can look them up. A submitted task is registered in currentTasks before it is queued, and the
 * manager passes itself to each task as its lifecycle listener. transition then records state
 * changes and, on any terminal state, moves the status from currentTasks into finishedTasks, which
 * drops entries a fixed time after they are added. getTask checks the live map first and then the
 * cache, and destroy stops the pool when the bean is disposed.
 */
package com.k15t.scroll.acrolinx.services.task;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.MapMaker;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskInfo;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskLifecycleListener;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskState;
import com.k15t.scroll.acrolinx.services.task.scm.DefaultAsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.SyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.SystemPropertyUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class AlxAsyncTaskManager implements AsyncTaskManager, AsyncTaskLifecycleListener, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(AlxAsyncTaskManager.class);

    /**
     * The default is 30 seconds; the system property named below can override it.
     */
    private static final int DEFAULT_EXPIRATION_TIMEOUT_SECONDS = 30;
    private static final String EXPIRATION_TIMEOUT_SYSTEM_PROPERTY = "com.k15t.acrolinx-connector.asynctask.expiration";

    private static final String SYSTEM_PROPERTY = "com.k15t.acrolinx-connector.asynctask.threads";
    private static final int DEFAULT_NUMBER_OF_THREADS = 4;
    private static final String PREFIX_OF_THREADS = "ALX-task";

    /**
     * Both tuning values are read once, when the class is initialized, so changing the system
     * properties later has no effect until the class is loaded again.
     */
    private static final int NUMBER_OF_THREADS = SystemPropertyUtil
            .getIntProperty(SYSTEM_PROPERTY, DEFAULT_NUMBER_OF_THREADS, logger);
    public static final int EXPIRATION_TIMEOUT_SEC = SystemPropertyUtil
            .getIntProperty(EXPIRATION_TIMEOUT_SYSTEM_PROPERTY, DEFAULT_EXPIRATION_TIMEOUT_SECONDS,
                    logger);

    private ExecutorService executor;
    private Map<String, AlxAsyncTaskInfo> currentTasks;
    private Cache<String, AlxAsyncTaskInfo> finishedTasks;

    public AlxAsyncTaskManager() {
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        this.executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS, threadFactory);
        // A concurrent map, because the submitting request threads and the pool threads write to
        // it at the same time; the concurrency level is only a sizing hint.
        this.currentTasks = new MapMaker()
                .concurrencyLevel(NUMBER_OF_THREADS).makeMap();
        // Finished tasks can be polled for EXPIRATION_TIMEOUT_SEC seconds after they are stored.
        // With the default of 30, a task that completes at t=0 is no longer found from about t=30,
        // and lookups for it return null.
        this.finishedTasks = CacheBuilder.newBuilder()
                .concurrencyLevel(NUMBER_OF_THREADS)
                .expireAfterWrite(EXPIRATION_TIMEOUT_SEC, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public void transition(AsyncTaskState state, AsyncTask asyncTask) {

        // Nothing to record, because submitTask already registered the status and its initial
        // state is SCHEDULED.
        if (state == AsyncTaskState.SCHEDULED) {
            // no-op!
            return;
        }

        // A state change for a task that is in neither the map nor the cache, for example one
        // whose cache entry has expired, is treated as an error.
        AlxAsyncTaskInfo taskInfo = this.getTaskInfo(asyncTask.getId());
        if (taskInfo == null) {
            throw new IllegalStateException("The task with ID " + asyncTask.getId() + " could not be found.");
        }
        // The new state is set before the terminal steps below, so pollers see it even if one of
        // those steps throws.
        taskInfo.setTaskState(state);

        try {
            if (AsyncTaskState.STARTED == state) {
                taskInfo.setStartTimestamp(System.currentTimeMillis());

            } else if (AsyncTaskState.COMPLETED == state || AsyncTaskState.FAILED == state
                    || AsyncTaskState.CANCELLED == state) {
                // Detaches the listener from the task's progress monitor before the status moves
                // into the expiring cache.
                asyncTask.getProgressMonitor().setStatusAndProgressListener(null);
                taskInfo.setCompletionTimestamp(System.currentTimeMillis());
                // Moves the status from the live map into the expiring cache; from this point its
                // lifetime is bounded by the cache timeout.
                currentTasks.remove(asyncTask.getId());
                finishedTasks.put(asyncTask.getId(), taskInfo);
            }
        } catch (Error e) {
            // Both catch blocks log the task name, id and the task itself, then rethrow, so the
            // caller still sees the failure.
            logger.error("There was an error for " + asyncTask.getName() + " (" + asyncTask.getId() + "): " + asyncTask,
                    e);
            throw e;
        } catch (RuntimeException e) {
            logger.error(
                    "There was a runtime exception for " + asyncTask.getName() + " (" + asyncTask.getId() + "): "
                            + asyncTask, e);
            throw e;
        }
    }

    @Override
    public <Result, Context> AsyncTaskInfo<Result> submitTask(SyncTask<Result, Context> task,
            HttpServletRequest request, Context context) {

        // The user is captured on the submitting request thread because the thread-local holds the
        // user of the current thread, and pool threads run the task later.
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        DefaultAsyncTask<Result, Context> asyncTask =
                new DefaultAsyncTask<>(user, task, context, request, this);
        asyncTask.getProgressMonitor()
                .setStatusMessage("sv.ui.common.task.queued", asyncTask.getName());

        AlxAsyncTaskInfo<Result> taskInfo = new AlxAsyncTaskInfo<>(asyncTask);
        // Registering before executor.submit ensures that transition can find the status once the
        // task reports STARTED; in the opposite order a quickly started task could make transition
        // throw IllegalStateException.
        currentTasks.put(asyncTask.getId(), taskInfo);

        executor.submit(asyncTask.getFuture());
        logger.info("Submitted task {} with id {}", asyncTask.getName(), asyncTask.getId());

        return taskInfo;
    }

    @Override
    public AsyncTaskInfo getTask(String taskId) {
        return getTaskInfo(taskId);
    }

    private AlxAsyncTaskInfo<?> getTaskInfo(String taskId) {
        final AlxAsyncTaskInfo<?> task = currentTasks.get(taskId);
        // Returns null when the id is unknown or its finished entry has expired.
        return (task == null) ? finishedTasks.getIfPresent(taskId) : task;
    }

    @Override
    public void destroy() {
        // shutdown accepts no new tasks but lets queued and running ones go on; it does not wait
        // for them to end.
        executor.shutdown();
    }
}

/*
 * REST endpoints under /async-tasks for polling and cancelling background tasks. Each handler runs
 * inside restExecutionHelper.execute, looks the task up through the task manager and then checks
 * that the caller owns it. Ownership holds when the logged-in user's name, or the caller's HTTP
 * session id, equals the task's user name. Polling maps the task state to 500, 201 or 202;
 * cancelling returns 200 or 404.
 */
package com.k15t.scroll.acrolinx.services.task;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskInfo;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;
import com.k15t.scroll.acrolinx.ui.RestExecutionHelper;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/async-tasks")
public final class AsyncTaskResource {

    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskResource.class);

    private final AsyncTaskManager taskManager;
    private final I18nResolver i18nResolver;
    private final RestExecutionHelper restExecutionHelper;

    public AsyncTaskResource(AsyncTaskManager taskManager, I18nResolver i18nResolver,
            RestExecutionHelper restExecutionHelper) {
        this.taskManager = taskManager;
        this.i18nResolver = i18nResolver;
        this.restExecutionHelper = restExecutionHelper;
    }

    /**
     * Returns information about the given background task.
     * <p>
     * If the task has completed successfully, the HTTP response will have status <code>201 Created</code>
     * and the location (Location header) will point to the task's resource location.
     * <p>
     * If the task has not yet completed, the HTTP response status will be <code>202 Accepted</code>.
     * Clients should then poll the task resource again for task info.
     * <p>
     * If the task has failed, the HTTP response status will be <code>500 Internal Server Error</code>.
     */
    @GET
    @Path("/{taskId}")
    @Produces("application/json")
    public Response getTask(@PathParam("taskId") String taskId, @Context HttpServletRequest request) {

        return restExecutionHelper.execute(() -> {
            // Null means the id is unknown or its finished entry has already expired.
            final AsyncTaskInfo<?> taskInfo = taskManager.getTask(taskId);
            if (taskInfo == null) {
                logger.info("Task with ID '{}' not found.", taskId);
                // An Expires date in the past keeps clients and proxies from caching the 404.
                return Response
                        .status(Response.Status.NOT_FOUND)
                        .expires(new Date(0))
                        .build();
            }

            checkAuthorization(taskInfo, request);

            final Response response;
            final JaxbAsyncTask<?> asyncTask = new JaxbAsyncTask<>(taskInfo);
            final Response.ResponseBuilder builder;
            // Failure is checked first, so a task that has failed gets 500 whatever its finished
            // flag says.
            if (asyncTask.hasFailed) {
                builder = Response.serverError();
            } else if (asyncTask.finished) {
                builder = Response.created(taskInfo.getResourceLocation());
            } else {
                builder = Response.status(Response.Status.ACCEPTED);
            }
            // no-store keeps each poll response out of caches, so repeated polls show current
            // progress.
            response = builder
                    .entity(asyncTask)
                    .header("Cache-Control", "no-store")
                    .build();

            // The guard skips building the debug message, including reading the response entity,
            // when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Task with ID '{}' in status {} found: {}",
                        taskId, response.getStatus(), response.getEntity());
            }

            return response;
        });
    }

    @DELETE
    @Path("/{taskId}")
    public Response cancel(@PathParam("taskId") String taskId, @Context HttpServletRequest request) {
        return restExecutionHelper.execute(() -> {
            logger.debug("Cancelling to cancel task with ID '{}'.", taskId);
            AsyncTaskInfo<?> task = taskManager.getTask(taskId);
            if (task != null) {
                checkAuthorization(task, request);
                // The result of cancel is only logged; the caller gets 200 even when the task
                // refuses to cancel.
                boolean success = task.cancel();
                logger.debug("Canceling the task with ID '{}' returned '{}'.", taskId, success);
                return Response.ok().expires(new Date(0)).build();
            } else {
                logger.debug("Task with with ID '{}' not found.", taskId);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
        });
    }

    private void checkAuthorization(AsyncTaskInfo<?> task, HttpServletRequest request) {
        final User remoteUser = AuthenticatedUserThreadLocal.get();
        // getSession() creates a session when the request has none, so an anonymous caller always
        // has a session id to compare.
        final String sessionId = request.getSession().getId();
        // Access is denied only when both checks fail. An anonymous caller, or a logged-in caller
        // whose name differs from the task's user name, passes only if the session id equals that
        // user name.
        if ((remoteUser == null || !isUserAuthorized(task, remoteUser.getName()))
                && !isUserAuthorized(task, sessionId)) {
            throw new SecurityException(i18nResolver
                    .getText("sv.ui.spaceadmin.versionmgmt.publish.task.no.permission"));
        }
    }

    private boolean isUserAuthorized(AsyncTaskInfo<?> task, String userId) {
        // StringUtils.equals is null-safe, and two null values count as equal.
        return StringUtils.equals(task.getUserName(), userId);
    }

}

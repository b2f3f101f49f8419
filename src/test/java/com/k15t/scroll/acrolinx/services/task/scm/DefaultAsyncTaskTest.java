/*
 * Submits a long-running task through AlxAsyncTaskManager from a thread prepared like a request
 * thread, cancels it, and checks that cancelling leaves the calling thread's user unchanged. The
 * action context and authenticated user are bound before the submit and cleared in finally, so
 * that later tests running on the same thread start without them.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.k15t.scroll.acrolinx.StandInHost;
import com.k15t.scroll.acrolinx.services.task.AlxAsyncTaskManager;
import com.opensymphony.xwork2.ActionContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultAsyncTaskTest {

    @Test
    void cancellingATaskKeepsTheUserOfTheCancellingThread() throws Exception {
        StandInHost host = StandInHost.get();
        ConfluenceUser alice = host.confluence.getBean(UserAccessor.class).getUserByName("alice");
        // a request thread, as the host sets it up
        ActionContext.of().bind();
        AuthenticatedUserThreadLocal.set(alice);
        try {
            AsyncTaskInfo<?> task = host.confluence.getBean(AlxAsyncTaskManager.class).submitTask(
                    new AbstractTask<Void, Void>("waiting", host.confluence.getBean(I18nResolver.class)) {
                        @Override
                        public Void execute(Void context) {
                            try {
                                Thread.sleep(60_000);
                            } catch (InterruptedException e) {
                                // Interrupting the sleep ends the task with
                                // ExecutionInterruptedException instead of a normal return.
                                throw new ExecutionInterruptedException();
                            }
                            return null;
                        }
                    }, null, null);
            assertTrue(task.cancel());
            // cancel runs on this thread, so whatever user handling it does must leave alice bound
            // here.
            assertSame(alice, AuthenticatedUserThreadLocal.get());
        } finally {
            AuthenticatedUserThreadLocal.set(null);
            ActionContext.clear();
        }
    }
}

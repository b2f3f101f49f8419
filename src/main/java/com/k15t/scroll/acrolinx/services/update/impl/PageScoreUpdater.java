/*
 * Reacts to page creation and update events by rescoring the page in the background or marking its
 * scores outdated. If the space is enabled, the license is valid and the author is in the Acrolinx
 * users groups, the page is marked as updating for each of its language keys, and a CheckQueueItem
 * is submitted to a fixed worker pool once the transaction commits. The worker restores the author
 * and the captured request. For each language it builds a score-update task only if the page is
 * still at the version seen in the event, and runs that task outside a transaction. Spring calls
 * afterPropertiesSet and destroy to start and stop the pool and the event registration.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.license.LicenseException;
import com.k15t.scroll.acrolinx.services.task.scm.ClonedHttpServletRequest;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;
import com.k15t.scroll.acrolinx.ui.AcrolinxPermissionHelper;
import com.opensymphony.xwork2.ActionContext;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageScoreUpdater implements InitializingBean, DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(PageScoreUpdater.class);

	private static final int MAX_WORKER_THREADS_DEFAULT = 3;
	private static final String MAX_WORKER_THREADS_PROPERTY = "com.k15t.scroll.scroll-acrolinx.check-worker-count";
	private static final String WORKER_THREADS_PREFIX = "acrolinx-check";

	@Autowired
	private PageManager pageManager;

	@Autowired
	private EventPublisher eventPublisher;

	@Autowired
	private TransactionTemplate transactionTemplate;

	@Autowired
	private AcrolinxScoreUpdateTaskFactory acrolinxScoreUpdateTaskFactory;

	@Autowired
	private AlxLicenseManager alxLicenseManager;

	@Autowired
	private ConfigurationManager configurationManager;

	@Autowired
	private UserAccessor userAccessor;

	@Autowired
	private PageScoreHelper pageScoreHelper;

	@Autowired
	private AcrolinxPermissionHelper acrolinxPermissionHelper;

	@Autowired
	private SynchronizationManager synchronizationManager;

	private ThreadPoolExecutor threadPoolExecutor;

	@Override
	public void afterPropertiesSet() {
		initialize();
	}

	public void initialize() {
		// The worker count comes from a system property and falls back to 3 when the property is
		// missing or not a number; for example "5" gives five threads and "abc" gives three.
		int maxThreads = NumberUtils.toInt(System.getProperty(MAX_WORKER_THREADS_PROPERTY), MAX_WORKER_THREADS_DEFAULT);

		logger.info("Initialized worker thread pool with maximum size '{}'.", maxThreads);
		// Core and maximum size are equal and the queue is unbounded, so the pool never grows past
		// maxThreads and further checks wait in the queue.
		this.threadPoolExecutor = new ThreadPoolExecutor(
				maxThreads,
				maxThreads,
				0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(),
				Executors.defaultThreadFactory());

		// Registration comes last, so no event reaches handlePage before the pool exists.
		eventPublisher.register(this);
	}

	@Override
	public void destroy() {
		// Unregistering first stops new items from arriving; shutdownNow then interrupts running
		// workers and drops queued checks.
		eventPublisher.unregister(this);
		threadPoolExecutor.shutdownNow();
	}

	@EventListener
	public void onPageCreated(PageCreateEvent event) {
		handlePage(event.getPage());
	}

	@EventListener
	public void onPageUpdated(PageUpdateEvent event) {
		handlePage(event.getPage());
	}

	/**
	 * Marking as updating and queuing happen only when all three conditions hold; otherwise every
	 * language key of the page is marked outdated and no check is queued.
	 */
	private void handlePage(AbstractPage page) {
		if (!configurationManager.loadSpaceConfiguration(page.getSpaceKey()).isEnabledInSpace()) {
			logger.debug("Skipping check for page '{}', as the plugin not enabled in this space.", page);
			return;
		}

		List<String> languageKeys = pageScoreHelper.getLanguageKeys(page);

		if (isValidLicenseInstalled()) {
			if (acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
				for (String languageKey : languageKeys) {
					markAsUpdating(page.getId(), languageKey);
				}
				asynchronouslyCheckPage(page);
			} else {
				logger.warn("Page '{}' has been updated by a non-acrolinx enabled user, setting page score to 'outdated'.", page);
				for (String languageKey : languageKeys) {
					pageScoreHelper.markAsOutdated(page, languageKey);
				}
			}
		} else {
			logger.warn("Could not perform score update due to license problems. Marking page as outdated: {}", page);
			for (String languageKey : languageKeys) {
				pageScoreHelper.markAsOutdated(page, languageKey);
			}
		}
	}

	private boolean isValidLicenseInstalled() {
		try {
			alxLicenseManager.validateLicense();
			return true;
		} catch (LicenseException e) {
			return false;
		}
	}

	private void markAsUpdating(long pageId, String languageKey) {
		AbstractPage page = pageManager.getPage(pageId);
		pageScoreHelper.markAsUpdating(page, languageKey);
	}

	private void asynchronouslyCheckPage(AbstractPage page) {
		// Id, version and username are captured now, on the thread that raised the event, because
		// the worker receives only what the item holds.
		CheckQueueItem checkQueueItem = new CheckQueueItem(page.getId(), page.getVersion(), AuthenticatedUserThreadLocal.getUsername());

		// Submission waits for a successful commit, so a rolled-back page change queues no check.
		synchronizationManager.runOnSuccessfulCommit(() -> threadPoolExecutor.submit(checkQueueItem));

		logger.debug("Added a new item to the check queue. Current queue size: " + threadPoolExecutor.getQueue().size());
	}

	private void checkPage(long pageId, int targetPageRevision, String username) {
		logger.debug("Performing Acrolinx check for page with ID: " + pageId);

		try {
			// Language keys are read again from the current page instead of reused from the event;
			// the user set here stays on this worker thread for the score updates below, because
			// the callback runs synchronously on the same thread.
			List<String> languageKeys = transactionTemplate.execute(() -> {
				// We need to set the thread local, to make the user available for any code called in here.
				AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(username));

				return pageScoreHelper.getLanguageKeys(pageManager.getAbstractPage(pageId));
			});

			for (String languageKey : languageKeys) {
				performScoreUpdate(pageId, targetPageRevision, languageKey);
			}
		} finally {
			// Clean up the thread local user
			AuthenticatedUserThreadLocal.set(null);
		}
	}

	private void performScoreUpdate(long pageId, int targetPageRevision, String languageKey) {
		// Example: an event for version 7 queues a check; if version 8 is saved before the worker
		// starts, this finds 8 ≠ 7 and returns null, and version 8's own event queues a separate
		// check.
		AcrolinxScoreUpdateTask task = transactionTemplate.execute(() -> {
			AbstractPage page = pageManager.getPage(pageId);
			if (page == null || page.getVersion() != targetPageRevision) {
				logger.warn("Page with ID " + pageId + " and version " + targetPageRevision + " does no longer exist " +
						"or has been updated in the meantime. Doing nothing now for safety reasons.");

				return null;
			}

			return acrolinxScoreUpdateTaskFactory.createTask(pageId, languageKey);
		});

		if (task == null) {
			return; // the page has been deleted or updated in the meantime
		}

		//We do the heavy-weight analysis part outside a transaction, to not block any other tasks.
		//Obviously this comes with the risk that the page is changed in the meantime.
		//But the task will be enqueued again when the page receives its next update.
		try {
			logger.debug("Starting score update for page with ID " + pageId);
			task.execute(null);
			logger.debug("Finished score update for page with ID " + pageId);
		} catch (RuntimeException e) {
			// A runtime failure of the task marks only this language as outdated, and checkPage
			// goes on with the next language.
			logger.error("Could not perform score update. Marking page as outdated.", e);
			markAsOutdated(pageId, languageKey);
		}
	}

	private void markAsOutdated(long pageId, String languageKey) {
		// Opens its own transaction, because the task ran outside one; a page deleted in the
		// meantime is skipped.
		transactionTemplate.execute(() -> {
			AbstractPage page = pageManager.getPage(pageId);
			if (page != null) {
				pageScoreHelper.markAsOutdated(page, languageKey);
			}
			return null;
		});
	}

	/**
	 * One queued check that carries everything the worker thread needs, because the event thread's
	 * thread locals are not visible there.
	 */
	public class CheckQueueItem implements Runnable {

		private final long pageId;
		private final int targetPageRevision;
		private final String username;
		private final HttpServletRequest clonedServletRequest;


		CheckQueueItem(long pageId, int targetPageRevision, String username) {
			this.pageId = pageId;
			this.targetPageRevision = targetPageRevision;
			this.username = username;
			// Built in the constructor, so the request is taken on the submitting thread and not
			// on the worker.
			this.clonedServletRequest = new ClonedHttpServletRequest(new StaticHttpContext().getRequest());
		}

		@Override
		public void run() {
			try {
				// A fresh ActionContext is bound for the worker thread so that
				// ServletActionContext.setRequest has a context to write into.
				ActionContext actionContext = ActionContext.of();
				actionContext.bind();

				//Make the cloned request available to code running in this worker thread
				ServletActionContext.setRequest(clonedServletRequest);

				checkPage(pageId, targetPageRevision, username);
			} catch (Exception exception) {
				// Exceptions are only logged here and not rethrown.
				logger.error(exception.getMessage(), exception);
			} finally {
				// clean up after ourselves
				ServletActionContext.setRequest(null);
				// Clearing the request and the context lets the reused pool thread start its next
				// item without this item's state.
				ActionContext.clear();
			}

		}
	}
}

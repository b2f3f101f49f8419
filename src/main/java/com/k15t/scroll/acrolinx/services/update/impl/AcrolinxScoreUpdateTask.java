/*
 * Runs an Acrolinx check for each page id that a PageListProvider returns, stores each score, and
 * returns the results the current user may view as JAXB objects with absolute report URLs. Page
 * loading and score saving happen in short transactions, and the check request to Acrolinx runs
 * between them, outside any transaction. While a page's check input is built, the language key is
 * placed in the request cache and the current HTTP request, then removed again. The thread's
 * interrupt flag is checked between steps so the run can stop early. The autowired fields must be
 * filled before execute is called, because the constructor sets only the client, the provider and
 * the language key.
 */
package com.k15t.scroll.acrolinx.services.update.impl;

import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.PageListProvider;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.config.ConfigurationManager;
import com.k15t.scroll.acrolinx.services.scm.ScmIntegrationService;
import com.k15t.scroll.acrolinx.services.task.scm.AbstractTask;
import com.k15t.scroll.acrolinx.services.task.scm.ExecutionInterruptedException;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbAcrolinxCheckResult;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AcrolinxScoreUpdateTask extends AbstractTask<JaxbScoreUpdates, Void> {

	private static final Logger logger = LoggerFactory.getLogger(AcrolinxScoreUpdateTask.class);

	/**
	 * Attribute name under which the language key is published while a page's check input is
	 * built.
	 */
	private static final String SV_ATTRIBUTE_LANGUAGE_KEY = "com.k15t.scroll.versions.language.key";

	@Autowired
	private TransactionTemplate transactionTemplate;

	@Autowired
	private FormatConverter formatConverter;

	@Autowired
	private PageScoreHelper pageScoreHelper;

	@Autowired
	private ConfigurationManager configurationManager;

	@Autowired
	private PermissionManager permissionManager;

	@Autowired
	private PageManager pageManager;

	@Autowired
	private ScmIntegrationService scmIntegrationService;

	private final PageListProvider pageListProvider;

	private final AcrolinxClient acrolinxClient;

	private final String languageKey;

	/**
	 * Package-private, so only code in this package, such as the factory, can construct tasks; the
	 * injected fields are set afterwards by autowiring, not here.
	 */
	@SuppressWarnings("WeakerAccess")
	AcrolinxScoreUpdateTask(I18nResolver i18nResolver,
							AcrolinxClient acrolinxClient,
							PageListProvider pageListProvider,
							String languageKey) {
		super("Acrolinx Report Update", i18nResolver);
		this.acrolinxClient = acrolinxClient;
		this.pageListProvider = pageListProvider;
		this.languageKey = languageKey;
	}

	@Override
	public JaxbScoreUpdates execute(Void aVoid) throws ExecutionInterruptedException {
		// Run with the plugin's class loader as context class loader, restoring the original one afterwards.
		ClassLoader originalContextClassloader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(AcrolinxScoreUpdateTask.class.getClassLoader());
		try {
			return executeInternal();
		} finally {
			Thread.currentThread().setContextClassLoader(originalContextClassloader);
		}
	}

	private JaxbScoreUpdates executeInternal() throws ExecutionInterruptedException {
		// Results are converted only after every page is checked, so a cancellation partway
		// through discards everything collected so far.
		List<AcrolinxCheckResult> updatedPages = updateAllPages();
		return new JaxbScoreUpdates(convertAndProcessReportAddresses(updatedPages));
	}

	private List<AcrolinxCheckResult> updateAllPages() {
		abortIfCancelled();
		List<AcrolinxCheckResult> result = new ArrayList<>();
		List<Long> pagesToUpdate = transactionTemplate.execute(pageListProvider::getPages);
		abortIfCancelled();
		// Total work counts every listed page, but a deleted page skips addWorkDone below; with
		// three ids and one deleted in between, progress ends at 2 of 3.
		monitor.setTotalWork(pagesToUpdate.size());

		for (Long pageId : pagesToUpdate) {
			abortIfCancelled();

			logger.debug("Processing page: " + pageId);

			// Loads the page and builds its check input in one transaction, returning null if the
			// page no longer exists; the values go into a CheckInput so the Acrolinx call can run
			// after this transaction ends.
			final CheckInput checkInput = transactionTemplate.execute(() -> {
				AbstractPage page = pageManager.getAbstractPage(pageId);
				if (page == null) {
					// the page has been deleted in the mean time
					return null;
				}

				String scrollPageTitle = scmIntegrationService.getScrollPageTitle(page);
				monitor.setStatusMessage("scroll.acrolinx.ui.running.check.current.page", scrollPageTitle);
				return getCheckInput(page);
			});
			if (checkInput == null) {
				continue;
			}

			abortIfCancelled();
			logger.debug("Prepared check input, now submitting check request to Acrolinx language server.");
			// The check runs outside any transaction, so a slow Acrolinx response keeps no
			// database transaction open.
			AcrolinxCheckResult checkResult = acrolinxClient.performCheck(
					checkInput.getGuidanceProfileId(),
					checkInput.getEditorContentTitleToCheck(),
					checkInput.getEditorContentToCheck(),
					checkInput.getConfluencePageId(),
					checkInput.getPageRevision(),
					languageKey);
			logger.debug("Retrieved check result: {}", checkResult);

			// The score is saved for every checked page, but the result is returned only if
			// getPage finds the page and the current user has VIEW permission on it.
			transactionTemplate.execute(() -> {
				pageScoreHelper.updateScore(checkResult);
				AbstractPage page = pageManager.getPage(checkResult.getConfluencePageId());
				if (page != null && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
					result.add(checkResult);
				}
				return null;
			});
			monitor.addWorkDone(1);
		}
		return result;
	}

	/**
	 * isInterrupted reads the flag without clearing it, so once it is set every later check also
	 * throws.
	 */
	private void abortIfCancelled() {
		if (Thread.currentThread().isInterrupted()) {
			throw new ExecutionInterruptedException();
		}
	}

	/**
	 * Converts the stored body to editor format and collects the space's guidance profile for this
	 * language, the language-specific title, the page id and the version, all while the language
	 * key is published.
	 */
	private CheckInput getCheckInput(AbstractPage page) {
		return pretendRequestLanguage(languageKey, () -> {
			String converted = formatConverter.convertToEditorFormat(page.getBodyAsString(), page.toPageContext());
			String guidanceProfileId = configurationManager.getGuidanceProfileIdForSpace(page.getSpaceKey(), languageKey);
			String pageTitle = scmIntegrationService.getScrollPageTitle(page, languageKey);
			return new CheckInput(pageTitle, converted, page.getId(), page.getVersion(), guidanceProfileId);
		});
	}

	/**
	 * A blank key (null, empty or whitespace) publishes nothing, yet the finally block always
	 * removes the attribute; checked exceptions from the callback are wrapped in a
	 * RuntimeException, and runtime ones pass through unchanged.
	 */
	private <T> T pretendRequestLanguage(String languageKey, Callable<T> callback) {
		if (!StringUtils.isBlank(languageKey)) {
			setParameter(SV_ATTRIBUTE_LANGUAGE_KEY, languageKey);
		}

		try {
			return callback.call();
		} catch (Exception e) {
			if (e instanceof RuntimeException) throw (RuntimeException) e;
			throw new RuntimeException(e);
		} finally {
			removeParameter(SV_ATTRIBUTE_LANGUAGE_KEY);
		}
	}

	/**
	 * Writes the value to the thread's request cache and, when a current HTTP request exists, also
	 * sets it as a request attribute; removeParameter undoes both.
	 */
	public static void setParameter(String name, String value) {
		RequestCacheThreadLocal.getRequestCache().put(name, value);
		Optional<HttpServletRequest> request = getHttpRequest();
		request.ifPresent(httpServletRequest -> httpServletRequest.setAttribute(name, value));
	}

	public static void removeParameter(String paramName) {
		RequestCacheThreadLocal.getRequestCache().remove(paramName);
		Optional<HttpServletRequest> request = getHttpRequest();
		request.ifPresent(httpServletRequest -> httpServletRequest.removeAttribute(paramName));
	}

	private static Optional<HttpServletRequest> getHttpRequest() {
		return Optional.ofNullable(new StaticHttpContext().getRequest());
	}

	/**
	 * Keeps the input order, one JAXB result for each check result.
	 */
	private List<JaxbAcrolinxCheckResult> convertAndProcessReportAddresses(List<AcrolinxCheckResult> updatedPages) {
		List<JaxbAcrolinxCheckResult> checkResults = new ArrayList<>();
		for (AcrolinxCheckResult checkResult : updatedPages) {
			checkResults.add(getAdaptedResult(checkResult));
		}
		return checkResults;
	}

	private JaxbAcrolinxCheckResult getAdaptedResult(AcrolinxCheckResult checkResult) {
		// The check result holds a relative report path, which PageScoreHelper turns into an
		// absolute URL for the client.
		String reportUri = pageScoreHelper.convertRelativePathToAbsoluteReportUrl(checkResult.getReportPath());
		return new JaxbAcrolinxCheckResult(checkResult, reportUri);
	}

	@Override
	public URI getResourceLocation() {
		return null;
	}

	/**
	 * Immutable carrier for the values read inside the transaction, handed to the Acrolinx call
	 * that runs outside it.
	 */
	private static class CheckInput {

		private final String editorContentTitleToCheck;
		private final String editorContentToCheck;
		private final long confluencePageId;
		private final int pageRevision;
		private final String guidanceProfileId;

		private CheckInput(String editorContentTitleToCheck,
						   String editorContentToCheck,
						   long confluencePageId,
						   int pageRevision,
						   String guidanceProfileId) {
			this.editorContentTitleToCheck = editorContentTitleToCheck;
			this.editorContentToCheck = editorContentToCheck;
			this.confluencePageId = confluencePageId;
			this.pageRevision = pageRevision;
			this.guidanceProfileId = guidanceProfileId;
		}

		public String getEditorContentTitleToCheck() {
			return editorContentTitleToCheck;
		}

		String getEditorContentToCheck() {
			return editorContentToCheck;
		}

		long getConfluencePageId() {
			return confluencePageId;
		}

		int getPageRevision() {
			return pageRevision;
		}

		public String getGuidanceProfileId() {
			return guidanceProfileId;
		}
	}
}

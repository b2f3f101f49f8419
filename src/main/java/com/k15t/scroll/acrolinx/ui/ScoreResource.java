/*
 * Serves REST endpoints under /score that read and refresh Acrolinx scores for Confluence pages
 * and spaces. Each public method runs its work through restExecutionHelper. It first requires the
 * caller to be in an Acrolinx users group, then checks a license and view permission where needed,
 * and returns JSON that expires at the epoch. Space reads search twice to count restricted pages
 * and turn each visible search result into a check state through pageScoreHelper. Space scans
 * create a task in one transaction, submit it to the async task manager and answer 201 Created
 * from a second transaction, while single-page updates run their task synchronously.
 */
package com.k15t.scroll.acrolinx.ui;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.model.check.PageScoreHelper;
import com.k15t.scroll.acrolinx.services.license.AlxLicenseManager;
import com.k15t.scroll.acrolinx.services.search.AcrolinxSearchService;
import com.k15t.scroll.acrolinx.services.search.SearchUtil;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.AsyncTaskManager;
import com.k15t.scroll.acrolinx.services.task.scm.JaxbAsyncTask;
import com.k15t.scroll.acrolinx.services.task.scm.SyncTask;
import com.k15t.scroll.acrolinx.services.update.AcrolinxScoreUpdateTaskFactory;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageCheckState;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageScores;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbPageStatus;
import com.k15t.scroll.acrolinx.ui.jaxb.JaxbScoreUpdates;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * The resource that provides access to the current Acrolinx scores.
 */
@Component
@Path("/score")
public class ScoreResource {

    private final ApplicationProperties applicationProperties;
    private final PageManager pageManager;
    private final SpaceManager spaceManager;
    private final PermissionManager permissionManager;
    private final AsyncTaskManager asynchronousTaskManager;
    private final AcrolinxSearchService acrolinxSearchService;
    private final AcrolinxScoreUpdateTaskFactory acrolinxScoreUpdateTaskFactory;
    private final AlxLicenseManager alxLicenseManager;
    private final RestExecutionHelper restExecutionHelper;
    private final AcrolinxPermissionHelper acrolinxPermissionHelper;
    private final PageScoreHelper pageScoreHelper;
    private final TransactionTemplate transactionTemplate;

    public ScoreResource(ApplicationProperties applicationProperties,
                         PageManager pageManager,
                         SpaceManager spaceManager,
                         PermissionManager permissionManager,
                         AsyncTaskManager asynchronousTaskManager,
                         AcrolinxSearchService acrolinxSearchService,
                         AcrolinxScoreUpdateTaskFactory acrolinxScoreUpdateTaskFactory,
                         AlxLicenseManager alxLicenseManager,
                         RestExecutionHelper restExecutionHelper,
                         AcrolinxPermissionHelper acrolinxPermissionHelper,
                         PageScoreHelper pageScoreHelper,
                         TransactionTemplate transactionTemplate) {
        this.applicationProperties = applicationProperties;
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
        this.permissionManager = permissionManager;
        this.asynchronousTaskManager = asynchronousTaskManager;
        this.acrolinxSearchService = acrolinxSearchService;
        this.acrolinxScoreUpdateTaskFactory = acrolinxScoreUpdateTaskFactory;
        this.alxLicenseManager = alxLicenseManager;
        this.restExecutionHelper = restExecutionHelper;
        this.acrolinxPermissionHelper = acrolinxPermissionHelper;
        this.pageScoreHelper = pageScoreHelper;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Gets the Acrolinx scores for all pages in a space.
     *
     * @param spaceKey    The spaces key.
     * @param languageKey The language for which to get the scores.
     * @return The {@link JaxbPageScores}.
     */
    @GET
    @Path("/space/{spaceKey}")
    @Produces({APPLICATION_JSON})
    public Response getScoreForPagesInSpace(@PathParam("spaceKey") String spaceKey,
                                            @QueryParam("versionId") String versionId,
                                            @QueryParam("language") String languageKey) {
        // The user group check and the space view check both run before any search, so a caller
        // who fails either gets a SecurityException and receives no page data.
        return restExecutionHelper.executeInTransaction(() -> {
            assertAcrolinxUser();
            assertViewPermissionsInSpace(spaceKey);
            // get all pages and pages that are visible for this user
            List<SearchResult> allQueryResults = acrolinxSearchService.searchAllPagesInSpace(spaceKey, false, StringUtils.trimToNull(versionId));
            // The same search runs twice, with the flag false and then true, and the difference in
            // sizes is reported as restricted pages: 40 results against 37 gives 3. A blank or
            // whitespace versionId becomes null through trimToNull.
            List<SearchResult> queryResultsForUser = acrolinxSearchService.searchAllPagesInSpace(spaceKey, true, StringUtils.trimToNull(versionId));

            // check how many pages the current user can not see
            int restrictedPages = allQueryResults.size() - queryResultsForUser.size();

            // Results without a Confluence page id become null in createCheckState and are
            // filtered out, so this list can be shorter than queryResultsForUser, while
            // restrictedPages still comes from the two unfiltered searches.
            List<JaxbPageCheckState> result = queryResultsForUser.stream()
                    .map(searchResult -> createCheckState(searchResult, languageKey))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // An Expires date at the epoch marks the response as already stale, so clients fetch
            // fresh scores instead of using a cached copy.
            return Response.ok(new JaxbPageScores(result, restrictedPages))
                    .expires(new Date(0))
                    .build();
        });
    }

    /**
     * Classifies one search result in a fixed priority: not checked, then outdated, then checked
     * with score, report URL and document status. A score is read only after both earlier states
     * are ruled out. The method returns null when the result carries no page id.
     */
    private JaxbPageCheckState createCheckState(SearchResult searchResult, String languageKey) {
        Long pageId = SearchUtil.getConfluencePageId(searchResult);
        if (pageId == null) {
            return null;
        }
        String pageTitle = getPageTitle(searchResult, languageKey);
        if (pageScoreHelper.isNotChecked(searchResult, languageKey)) {
            return JaxbPageCheckState.notChecked(pageId, pageTitle);
        }
        if (pageScoreHelper.hasOutdatedScore(searchResult, languageKey)) {
            return JaxbPageCheckState.outdated(pageId, pageTitle);
        }
        int score = pageScoreHelper.getScore(searchResult, languageKey);
        String reportUri = pageScoreHelper.getAbsoluteReportUrl(searchResult, languageKey);
        DocumentStatus documentStatus = pageScoreHelper.getDocumentStatus(searchResult, languageKey);
        return JaxbPageCheckState.checked(pageId, pageTitle, score, reportUri, documentStatus);
    }

    /**
     * Returns the first non-blank title from three sources: the translation title field for
     * languageKey, looked up only when a language is given, then the scroll page title field, then
     * the plain title field. For example, with languageKey "de" and a blank translation field, the
     * scroll page title is used. If all three are blank, the last value read is returned.
     */
    private String getPageTitle(SearchResult searchResult, String languageKey) {
        String scrollPageTitle = null;
        if (languageKey != null) {
            scrollPageTitle = getFieldValue(searchResult, "com.k15t.scroll.versions.translations.title." + languageKey);
        }
        if (StringUtils.isBlank(scrollPageTitle)) {
            scrollPageTitle = searchResult.getField("com.k15t.scroll.versions.scroll-page-title");
        }
        if (StringUtils.isBlank(scrollPageTitle)) {
            scrollPageTitle = getFieldValue(searchResult, "title");
        }
        return scrollPageTitle;
    }

    /**
     * Converts a search field to a String with toString and passes a missing field through as
     * null.
     */
    private String getFieldValue(SearchResult searchResult, String fieldname) {
        Object o = searchResult.getField(fieldname);
        return o != null ? o.toString() : null;
    }

    /**
     * Gets the Acrolinx score for a page.
     *
     * @param pageId      The pages id.
     * @param languageKey The language for which to get the score.
     * @return The {@link JaxbPageStatus}.
     */
    @GET
    @Path("/page/{pageId}")
    @Produces({APPLICATION_JSON})
    public Response getScoreForPage(@PathParam("pageId") long pageId,
                                    @QueryParam("language") String languageKey) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAcrolinxUser();
            assertValidLicense();
            // Both a missing page and a page without view permission end here with 404.
            AbstractPage page = getPageWithViewPermission(pageId);
            
            JaxbPageStatus status = null;
            // While an update is running, only the updating flag is set and every other field is
            // null. Otherwise an outdated page reports score 0 with a null report URL and a null
            // status, and a current page gets its real score, report URL and status.
            if (pageScoreHelper.isUpdating(page, languageKey)) {
                status = new JaxbPageStatus(true, null, null, null, null, null);
            }
            else {
                boolean isOutdated = pageScoreHelper.hasOutdatedScore(page, languageKey);
                int score = !isOutdated ? pageScoreHelper.getScore(page, languageKey) : 0;
                String reportUrl = !isOutdated ? pageScoreHelper.getAbsoluteReportUrl(page, languageKey) : null;
                String docStatus = !isOutdated ? String.valueOf(pageScoreHelper.getDocumentStatus(page, languageKey)) : null;
                status = new JaxbPageStatus(false, isOutdated, true, score, reportUrl, docStatus);
            }
            return Response.ok(status)
                    .expires(new Date(0))
                    .build();
        });
    }

    /**
     * Submits a task to scan a space.
     *
     * @param spaceKey            The spaces key.
     * @param languageKey         The language to scan.
     * @param updateOutdatedOnly  If true, only scan pages which have an outdated score, otherwise scan
     *                            all pages in the space regardless of their current check status.
     * @return The response.
     */
    @POST
    @Path("/space/{spaceKey}")
    @Produces({APPLICATION_JSON})
    public Response scanSpace(@Context HttpServletRequest request,
                              @PathParam("spaceKey") String spaceKey,
                              @QueryParam("versionId") String versionId,
                              @QueryParam("language") String languageKey,
                              @QueryParam("updateOutdatedOnly") boolean updateOutdatedOnly) {
        // Uses execute rather than executeInTransaction because the work is split: permission
        // checks and task creation run in one transactionTemplate block, submission happens
        // outside it, and the response is built in a second block. updateOutdatedOnly chooses
        // between the outdated-pages task and the all-pages task.
        return restExecutionHelper.execute(() -> {
            // task creation and task result handling run in separate transactions
            SyncTask<JaxbScoreUpdates, Void> task = transactionTemplate.execute(() -> {
                assertAcrolinxUser();
                assertValidLicense();
                assertViewPermissionsInSpace(spaceKey);
                if (updateOutdatedOnly) {
                    return acrolinxScoreUpdateTaskFactory.createTaskForOutdatedPages(spaceKey, versionId, languageKey);
                }
                else {
                    return acrolinxScoreUpdateTaskFactory.createTaskForAllPages(spaceKey, versionId, languageKey);
                }
            });
            // The task is handed over together with the HTTP request. The returned handle's id is
            // looked up again below, so the response body carries the task as the manager holds it
            // at that moment.
            AsyncTask<JaxbScoreUpdates> asyncTask = asynchronousTaskManager.submitTask(task, request, null);
            
            return transactionTemplate.execute(() -> {
                // 201 Created carries a Location header pointing at the async task endpoint, which
                // clients can poll, and a body wrapping the current task.
                return Response.created(getTaskLocation(asyncTask))
                               .expires(new Date(0))
                               .entity(new JaxbAsyncTask<JaxbScoreUpdates>(asynchronousTaskManager.getTask(asyncTask.getId())))
                               .build();
            });
        });
    }

    /**
     * Builds the absolute polling URL by appending the task id to the application's base URL: base
     * B and id 7 give B/rest/acrolinx-connector/1.0/async-tasks/7. A URISyntaxException is
     * rethrown unchecked as RuntimeException.
     */
    private URI getTaskLocation(AsyncTask<?> asyncTask) {
        try {
            String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
            String url = baseUrl + "/rest/acrolinx-connector/1.0/async-tasks/" + asyncTask.getId();
            return new URI(url);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Updates the Acrolinx score for a page.
     *
     * @param pageId The pages id.
     * @param languageKey The language to scan.
     * @return The {@link JaxbScoreUpdates}.
     */
    @POST
    @Path("/page/{pageId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateSinglePage(@PathParam("pageId") long pageId,
                                     @QueryParam("language") String languageKey) {
        return restExecutionHelper.executeInTransaction(() -> {
            assertAcrolinxUser();
            assertValidLicense();
            // Called only for its 404 and permission checks; the returned page is not needed here.
            getPageWithViewPermission(pageId);

            SyncTask<JaxbScoreUpdates, Void> task = acrolinxScoreUpdateTaskFactory.createTask(pageId, languageKey);
            // Unlike scanSpace, the task runs synchronously inside this request's transaction, and
            // its result becomes the response body.
            JaxbScoreUpdates result = task.execute(null);

            return Response.ok(result)
                    .expires(new Date(0))
                    .build();
        });
    }

    /**
     * Throws SecurityException for any user who is not in an Acrolinx users group.
     */
    private void assertAcrolinxUser() throws SecurityException {
        if (!acrolinxPermissionHelper.isCurrentUserInAcrolinxUsersGroups()) {
            throw new SecurityException("You are not a member of an acrolinx users group.");
        }
    }

    /**
     * A missing space and a space the user cannot view raise the same SecurityException, so the
     * caller cannot tell the two cases apart.
     */
    private void assertViewPermissionsInSpace(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null || !permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, space)) {
            throw new SecurityException("You are not authorized to access the requested space or it does not exist.");
        }
    }

    private void assertValidLicense() {
        alxLicenseManager.validateLicenseForRestScope();
    }

    /**
     * A missing page and a page without view permission both give 404, so the response never
     * reveals whether a hidden page exists.
     */
    private AbstractPage getPageWithViewPermission(long pageId) {
        AbstractPage page = pageManager.getPage(pageId);
        if (page == null) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
        }

        return page;
    }
}

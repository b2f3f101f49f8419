/*
 * Runs quality checks and guidance profile lookups against an Acrolinx endpoint on behalf of the
 * current Confluence user. Each call reads that user's access token from the shared cache, and on
 * a miss signs in via SSO with the configured password and the user's username. On an
 * authentication error the cached token is evicted and the call is retried once with a new token.
 * performCheck converts the title and body to XHTML, sends them with a scorecard report request,
 * and maps the SDK result to an AcrolinxCheckResult. An authenticated user must be present on the
 * calling thread, because tokens are keyed by that user's key.
 */
package com.k15t.scroll.acrolinx.services.client.impl;

import com.acrolinx.client.sdk.AccessToken;
import com.acrolinx.client.sdk.AcrolinxEndpoint;
import com.acrolinx.client.sdk.check.CheckOptions;
import com.acrolinx.client.sdk.check.CheckRequest;
import com.acrolinx.client.sdk.check.CheckResult;
import com.acrolinx.client.sdk.check.CheckType;
import com.acrolinx.client.sdk.check.Quality;
import com.acrolinx.client.sdk.check.ReportType;
import com.acrolinx.client.sdk.exceptions.AcrolinxException;
import com.acrolinx.client.sdk.exceptions.AcrolinxServiceException;
import com.atlassian.cache.Cache;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.k15t.scroll.acrolinx.model.check.DocumentStatus;
import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;
import com.k15t.scroll.acrolinx.services.client.AcrolinxClient;
import com.k15t.scroll.acrolinx.services.client.AcrolinxGuidanceProfile;
import com.k15t.scroll.acrolinx.services.client.CheckFailedException;
import com.k15t.scroll.acrolinx.services.client.ConnectionTestFailedException;
import com.k15t.scroll.acrolinx.services.client.XhtmlUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultAcrolinxClient implements AcrolinxClient {

    private final static Logger logger = LoggerFactory.getLogger(DefaultAcrolinxClient.class);

    private final AcrolinxEndpoint acrolinxEndpoint;

    /**
     * Used only to strip report links down to a path; the endpoint receives its own copy of the
     * url from the factory.
     */
    private final String proxyUrl;

    private final String ssoPassword;

    /**
     * Maps a user key string to that user's raw access token string.
     */
    private final Cache<String, String> tokenCache;

    public DefaultAcrolinxClient(
            AcrolinxEndpoint acrolinxEndpoint,
            String proxyUrl,
            String ssoPassword,
            Cache<String, String> tokenCache) {
        this.acrolinxEndpoint = acrolinxEndpoint;
        this.proxyUrl = proxyUrl;
        // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for
        // an empty string, so no client is built without a password.
        this.ssoPassword = Validate.notEmpty(ssoPassword);
        this.tokenCache = tokenCache;
    }

    public AcrolinxCheckResult performCheck(String guidanceProfileId, String contentTitle,
                                            String contentBody, long confluencePageId,
                                            int pageRevision, String languageKey) throws CheckFailedException {

        contentTitle = XhtmlUtil.getValidXhtmlTitle(contentTitle);
        contentBody = XhtmlUtil.getValidXhtmlBody(contentBody);
        // The h1 title is placed before the body div, and the two form the single HTML document
        // that is checked.
        String content = contentTitle+contentBody;
        // For example, page 123 at revision 4 with language "de" gives "123-rev4-de", and a blank
        // language leaves "123-rev4".
        String filename = confluencePageId + "-rev" + pageRevision;
        if (StringUtils.isNotBlank(languageKey)) {
            filename = filename + "-" + languageKey;
        }

        // Requests an automated check of HTML content against the given guidance profile and asks
        // for a scorecard report.
        CheckOptions checkOptions =
                CheckOptions.getBuilder()
                        .withContentFormat("HTML")
                        .withCheckType(CheckType.automated)
                        .withGuidanceProfileId(guidanceProfileId)
                        .withGenerateReportTypes(Collections.singletonList(ReportType.scorecard))
                        .build();

        CheckRequest checkRequest =
                CheckRequest.ofDocumentContent(content)
                        .withCheckOptions(checkOptions)
                        .withContentReference(filename)
                        .build();

        logger.debug("Executing check for page {} with revision {} and language {}", confluencePageId, pageRevision, languageKey);
        long before = System.currentTimeMillis();
        CheckResult checkResult = getCheckResult(confluencePageId, checkRequest);

        // convert throws IllegalArgumentException for any status other than red, yellow or green.
        DocumentStatus qualityStatus = convert(checkResult.getQuality().getStatus());
        int qualityScore = checkResult.getQuality().getScore();

        String absoluteScorecardLink = checkResult.getReport(ReportType.scorecard).getLink();
        // the stored report link is kept relative to the proxy url
        String reportUri = StringUtils.removeStart(absoluteScorecardLink, proxyUrl);

        // The guard skips computing the duration when debug logging is off.
        if (logger.isDebugEnabled()) {
            long duration = System.currentTimeMillis() - before;
            logger.debug("Performed check for page {} (rev {}) in {}ms with results: qualityScore={}, qualityStatus={}, reportUri={}",
                    confluencePageId, pageRevision, duration, qualityScore, qualityStatus.toString(), reportUri);
        }

        return new AcrolinxCheckResult(confluencePageId, pageRevision, qualityScore, reportUri, qualityStatus, languageKey);
    }

    /**
     * The first attempt uses the cached token. An auth-type AcrolinxException evicts that token,
     * fetches a new one and tries once more. Any other error, or a failure on the second attempt,
     * becomes a CheckFailedException naming the page id.
     */
    private CheckResult getCheckResult(long confluencePageId, CheckRequest checkRequest) {
        AccessToken accessToken = getAccessToken(false);
        // Only the token's hash code is logged, not the token itself.
        logger.debug("Retrieved access token successfully: " + accessToken.hashCode());

        CheckResult checkResult;
        try {
            checkResult = acrolinxEndpoint.check(accessToken, checkRequest);
        } catch (AcrolinxException e) {
            if (!isAuthenticationError(e)) {
                throw new CheckFailedException("An error different than an authentication error happened when checking page '" +
                        confluencePageId + "': " + e.getMessage(), e);
            }
            logger.debug("An authentication error happened, trying with a new token");
            accessToken = getAccessToken(true);
            logger.debug("Retrieved new token successfully: " + accessToken.hashCode());
            try {
                checkResult = acrolinxEndpoint.check(accessToken, checkRequest);
            } catch (AcrolinxException ex) {
                throw new CheckFailedException("Error after authentication error when checking page '" +
                        confluencePageId + "': " + ex.getMessage(), ex);
            }
        }
        return checkResult;
    }

    /**
     * Maps the SDK's three quality colours one to one onto DocumentStatus.
     */
    private DocumentStatus convert(Quality.Status status) {
        switch (status) {
            case red:
                return DocumentStatus.Red;
            case yellow:
                return DocumentStatus.Yellow;
            case green:
                return DocumentStatus.Green;
            default:
                throw new IllegalArgumentException(status.name());
        }
    }

    /**
     * Signs in directly and does not read or write the token cache, so the test exercises the
     * server url and password on every call. Any exception, including an empty or null token,
     * becomes a ConnectionTestFailedException.
     */
    public void testConnection() throws ConnectionTestFailedException {
        try {
            getNewAccessToken();
        } catch (Exception e) {
            throw new ConnectionTestFailedException("Failed to retrieve an access token for connection test: " + e.getMessage(), e);
        }
    }

    /**
     * Locale.forLanguageTag(...).toString() turns a tag such as "en-US" into "en_US". An
     * AcrolinxException that remains after the retry is rethrown as an unchecked RuntimeException.
     */
    public List<AcrolinxGuidanceProfile> getAvailableGuidanceProfiles() {
        try {
            return executeWithToken(accessToken ->
                    acrolinxEndpoint.getCapabilities(accessToken)
                            .getCheckingCapabilities()
                            .getGuidanceProfiles()
                            .stream()
                            .map(profile -> new AcrolinxGuidanceProfile(
                                            profile.getId(),
                                            profile.getDisplayName(),
                                            Locale.forLanguageTag(profile.getLanguage().getId()).toString()
                                    )
                            )
                            .collect(Collectors.toList())
            );
        } catch (AcrolinxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the same single-retry rule as getCheckResult, but a non-auth error or a second
     * failure propagates as the original AcrolinxException.
     */
    private <R> R executeWithToken(ActionWithToken<R> action) throws AcrolinxException {
        try {
            return action.execute(getAccessToken(false));
        } catch (AcrolinxException e) {
            if (isAuthenticationError(e)) {
                return action.execute(getAccessToken(true));
            } else {
                throw e;
            }
        }
    }

    private interface ActionWithToken<R> {
        R execute(AccessToken accessToken) throws AcrolinxException;
    }

    private AccessToken getAccessToken(boolean isFreshTokenRequested) {
        if (isFreshTokenRequested) {
            // Evicting first forces the following get to call the supplier, so a rejected token is
            // replaced rather than reused.
            tokenCache.remove(AuthenticatedUserThreadLocal.get().getKey().getStringValue());
        }
        // On a cache miss the supplier signs in and stores the new token under the user's key.
        return new AccessToken(
                tokenCache.get(AuthenticatedUserThreadLocal.get().getKey().getStringValue(), this::getNewAccessTokenAsString)
        );
    }

    private String getNewAccessTokenAsString() {
        return getNewAccessToken().getAccessTokenAsString();
    }

    /**
     * Signs in with the shared SSO password and the current username. A null or empty token is
     * rejected with IllegalArgumentException, and SDK errors become RuntimeException, so callers
     * only ever see unchecked exceptions here.
     */
    private AccessToken getNewAccessToken() {
        try {
            AccessToken accessToken = acrolinxEndpoint.signInWithSSO(ssoPassword, AuthenticatedUserThreadLocal.getUsername()).getAccessToken();
            if (accessToken == null) {
                throw new IllegalArgumentException("Received a null access token");
            } else if (accessToken.isEmpty()) {
                throw new IllegalArgumentException("Access token is empty");
            } else {
                return accessToken;
            }
        } catch (AcrolinxException e) {
            throw new RuntimeException("Could not retrieve access token via SSO sign in: " + e.getMessage(), e);
        }
    }

    /**
     * Only an AcrolinxServiceException whose type equals "auth", ignoring case, counts as an
     * authentication error; for example "AUTH" also matches.
     */
    private boolean isAuthenticationError(AcrolinxException e) {
        return e instanceof AcrolinxServiceException
                && "auth".equalsIgnoreCase(((AcrolinxServiceException) e).getType());
    }
}

package com.k15t.spark.confluence;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.k15t.spark.base.MessageBundleProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for Spark's Confluence app servlet (written from this plugin's calls). It serves the app folder named
 * by the init param "resource-path" from the classpath to Confluence administrators, sending others to the login
 * URI: its index.html rendered by the template renderer with {@link #getVelocityContext}, "i18n.js" from the
 * {@link #initMessageBundleProvider() message bundle provider} for the request's locale, any other file as it is.
 */
public abstract class ConfluenceAppServlet extends HttpServlet {

    private final LoginUriProvider loginUriProvider;
    private final UserManager userManager;
    private final TemplateRenderer templateRenderer;
    private final LocaleResolver localeResolver;

    private String resourcePath;
    private MessageBundleProvider messageBundleProvider;

    protected ConfluenceAppServlet(LoginUriProvider loginUriProvider, UserManager userManager,
                                   TemplateRenderer templateRenderer, LocaleResolver localeResolver,
                                   ApplicationProperties applicationProperties, ApplicationContext applicationContext) {
        this.loginUriProvider = loginUriProvider;
        this.userManager = userManager;
        this.templateRenderer = templateRenderer;
        this.localeResolver = localeResolver;
    }

    @Override
    public void init() {
        resourcePath = getServletConfig().getInitParameter("resource-path").replaceAll("^/|/$", "");
        messageBundleProvider = initMessageBundleProvider();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            response.sendRedirect(loginUriProvider.getLoginUri(URI.create(request.getRequestURI())).toString());
            return;
        }
        if (request.getPathInfo() == null) {
            response.sendRedirect(request.getRequestURI() + "/");
            return;
        }
        String path = "/".equals(request.getPathInfo()) ? "/index.html" : request.getPathInfo();
        response.setCharacterEncoding("UTF-8");
        if (isDevMode()) {
            response.setHeader("Cache-Control", "no-store");
        }
        if ("/index.html".equals(path)) {
            response.setContentType("text/html");
            Map<String, Object> context = getVelocityContext(request);
            templateRenderer.render(resourcePath + path, context, response.getWriter());
        } else if ("/i18n.js".equals(path) && messageBundleProvider != null) {
            response.setContentType(messageBundleProvider.getContentType());
            response.getWriter().write(messageBundleProvider.getMessageBundle(localeResolver.getLocale(request)));
        } else {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath + path)) {
                if (in == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                response.setContentType(getServletContext().getMimeType(path));
                in.transferTo(response.getOutputStream());
            }
        }
    }

    protected abstract Map<String, Object> getVelocityContext(HttpServletRequest request);

    protected abstract MessageBundleProvider initMessageBundleProvider();

    protected boolean isDevMode() {
        return false;
    }
}

/*
 * Startup runs in a fixed order. The constructor parses the descriptor, refreshes the Spring
 * context, loads the seed data through its beans and wires Jetty, but nothing is served until
 * start(). Each request first passes signIn, which binds the user and the per-request
 * thread-locals for the REST, servlet or action code it lets through, then clears them afterwards.
 * Saving a page, from seed data or the editor, stores it, publishes its event, commits and
 * re-indexes, in that order.
 */
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SynchronizationManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SiteSearchPermissionsQueryFactory;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.RequestCacheThreadLocal;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.api.model.WebPanel;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.LocaleResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.xwork.PermittedMethods;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Confluence, the host program that loads this plugin: it does Confluence's part and no more. It loads
 * the seed data (standin/seed.properties), builds a Spring context of the host services (the stand-ins under
 * stubs/) and the plugin's components, reads atlassian-plugin.xml and serves on 127.0.0.1 under /confluence:
 * the REST resources, the servlets, the xwork actions (below the space tools tabs whose conditions hold; those under /admin for administrators
 * only), and the
 * page editor, whose saving publishes the page events, runs the after-commit work and re-indexes the page. Every
 * request signs in by HTTP Basic as a known user; the password is not checked.
 */
public class ConfluenceStandIn {

    // The REST resources are handed to Jersey as the Spring context's instances, which Jersey also (needlessly)
    // checks as providers and warns about: those warnings are left out
    private static final java.util.logging.Logger jerseyProviders =
            java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    static {
        jerseyProviders.setLevel(java.util.logging.Level.SEVERE);
    }

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Server server;
    private final Element descriptor;
    private final String baseUrl;

    public ConfluenceStandIn(int port) throws Exception {
        this.baseUrl = "http://127.0.0.1:" + port + "/confluence";
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            this.descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String i18nBundle = children(descriptor, "resource").stream()
                .filter(it -> "i18n".equals(it.getAttribute("type")))
                .findFirst().orElseThrow().getAttribute("location").replace('/', '.');
        context.registerBean(ApplicationProperties.class, () -> new ApplicationProperties(baseUrl));
        context.registerBean(I18nResolver.class, () -> new I18nResolver(i18nBundle));
        context.register(BandanaManager.class, BootstrapManager.class, CacheManager.class, ConfluenceIndexer.class,
                ContentPropertyManager.class, EventPublisher.class, FormatConverter.class, PageManager.class,
                PermissionManager.class, PluginAccessor.class, SettingsManager.class, SpaceManager.class,
                UserAccessor.class, SynchronizationManager.class, SearchManager.class, LocaleResolver.class,
                LoginUriProvider.class, TransactionTemplate.class, TemplateRenderer.class, UserManager.class,
                SiteSearchPermissionsQueryFactory.class, PluginLicenseManager.class);
        context.scan("com.k15t.scroll.acrolinx");
        context.refresh();
        loadSeedData();

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/confluence");
        handler.addFilter(new FilterHolder((javax.servlet.Filter) (request, response, chain) ->
                signIn((HttpServletRequest) request, (HttpServletResponse) response, chain)), "/*", null);

        Element rest = children(descriptor, "rest").get(0);
        ResourceConfig resources = new ResourceConfig()
                .register(JacksonFeature.class)
                .property(ServerProperties.WADL_FEATURE_DISABLE, true)
                .registerInstances(context.getBeansWithAnnotation(Path.class).values().toArray());
        handler.addServlet(new ServletHolder(new ServletContainer(resources)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        for (Element servlet : children(descriptor, "servlet")) {
            ServletHolder holder = new ServletHolder((javax.servlet.Servlet) create(servlet.getAttribute("class")));
            for (Element param : children(servlet, "init-param")) {
                holder.setInitParameter(text(param, "param-name"), text(param, "param-value"));
            }
            String pattern = "/plugins/servlet" + StringUtils.removeEnd(text(servlet, "url-pattern"), "*");
            handler.addServlet(holder, pattern);
            handler.addServlet(holder, StringUtils.removeEnd(pattern, "/") + "/*");
        }
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                serveAction(request, response);
            }
        }), "*.action");
        server.setHandler(handler);
    }

    public static void main(String[] args) throws Exception {
        ConfluenceStandIn standIn = new ConfluenceStandIn(Integer.parseInt(System.getProperty("port", "1990")));
        standIn.start();
        System.out.println("Confluence stand-in serves " + standIn.baseUrl);
        standIn.server.join();
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    public <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    // ======================================================================
    // Seed data
    // ======================================================================

    private void loadSeedData() throws IOException {
        Properties seed = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/standin/seed.properties")) {
            seed.load(in);
        }
        for (String name : new TreeSet<>(seed.stringPropertyNames())) {
            String[] parts = name.split("\\.", 3);
            List<String> values = names(seed.getProperty(name));
            if (parts[0].equals("user")) {
                getBean(UserAccessor.class).addUser(new ConfluenceUser(parts[1], values));
            } else if (parts[0].equals("plugins")) {
                values.forEach(getBean(PluginAccessor.class)::enablePlugin);
            } else if (parts[0].equals("space") && parts[2].equals("name")) {
                String key = parts[1];
                getBean(SpaceManager.class).addSpace(new Space(key, seed.getProperty(name),
                        names(seed.getProperty("space." + key + ".admins")), names(seed.getProperty("space." + key + ".viewers"))));
                savePage(null, key, seed.getProperty(name) + " Home", seed.getProperty("space." + key + ".home"), List.of());
            } else if (parts[0].equals("space") && parts[2].startsWith("bandana.")) {
                getBean(BandanaManager.class).setValue(new ConfluenceBandanaContext(parts[1]),
                        parts[2].substring("bandana.".length()), seed.getProperty(name));
            }
        }
    }

    // ======================================================================
    // Requests
    // ======================================================================

    private void signIn(HttpServletRequest request, HttpServletResponse response, javax.servlet.FilterChain chain)
            throws IOException, javax.servlet.ServletException {
        String authorization = StringUtils.defaultString(request.getHeader("Authorization"));
        ConfluenceUser user = null;
        if (authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            user = getBean(UserAccessor.class).getUserByName(StringUtils.substringBefore(credentials, ":"));
        }
        if (user == null || request.getServletPath().equals("/login.action")) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in as a Confluence user");
            return;
        }
        try {
            request.getSession(true);
            ActionContext.of().bind();
            ServletActionContext.setRequest(request);
            AuthenticatedUserThreadLocal.set(user);
            ServletContextThreadLocal.setRequest(request);
            RequestCacheThreadLocal.setRequestCache(new HashMap<>());
            chain.doFilter(request, response);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
            ServletContextThreadLocal.setRequest(null);
            RequestCacheThreadLocal.setRequestCache(null);
            ActionContext.clear();
        }
    }

    private void serveAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        try {
            if (path.equals("/pages/editpage.action")) {
                editPage(request, response);
                return;
            }
            for (Element xwork : children(descriptor, "xwork")) {
                for (Element pkg : children(xwork, "package")) {
                    for (Element action : children(pkg, "action")) {
                        if (path.equals(pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action")) {
                            UserManager userManager = getBean(UserManager.class);
                            if (path.startsWith("/admin/") && !userManager.isAdmin(userManager.getRemoteUserKey())) {
                                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Only Confluence administrators may open this page");
                                return;
                            }
                            runAction(action, request, response);
                            return;
                        }
                    }
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (InvocationTargetException e) {
            throw new IOException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Creates and autowires the action like Confluence does, sets the request parameters through its setters,
     * runs its method and renders the template of its result.
     */
    private void runAction(Element actionElement, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ReflectiveOperationException {
        Object action = context.getAutowireCapableBeanFactory().createBean(Class.forName(actionElement.getAttribute("class")),
                AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
        BeanWrapperImpl wrapper = new BeanWrapperImpl(action);
        request.getParameterMap().forEach((name, values) -> {
            if (wrapper.isWritableProperty(name)) {
                wrapper.setPropertyValue(name, values[0]);
            }
        });
        Method method = action.getClass().getMethod(StringUtils.defaultIfEmpty(actionElement.getAttribute("method"), "execute"));
        PermittedMethods permitted = method.getAnnotation(PermittedMethods.class);
        if (permitted != null && Arrays.stream(permitted.value()).noneMatch(it -> it.name().equals(request.getMethod()))) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        String result = (String) method.invoke(action);
        Element resultElement = children(actionElement, "result").stream()
                .filter(it -> it.getAttribute("name").equals(result))
                .findFirst().orElseThrow(() -> new IllegalStateException("No result " + result));
        Map<String, Object> velocityContext = new HashMap<>();
        velocityContext.put("action", action);
        velocityContext.put("i18n", getBean(I18nResolver.class));
        velocityContext.put("req", request);
        StringWriter body = new StringWriter();
        getBean(TemplateRenderer.class).render(StringUtils.removeStart(resultElement.getTextContent().trim(), "/"), velocityContext, body);
        String spaceKey = request.getParameter("key");
        // Confluence wraps an action's result in its own decorated page layout; here the rendered
        // template goes into a bare HTML page, with the space tools tabs in front only when the
        // request has a key parameter.
        writePage(response, "", (spaceKey != null ? spaceToolsTabs(spaceKey) : "") + body);
    }

    private String spaceToolsTabs(String spaceKey) throws ReflectiveOperationException {
        StringBuilder tabs = new StringBuilder("<nav id=\"space-tools-tabs\">");
        Map<String, Object> webContext = webContext(spaceKey);
        for (Element item : children(descriptor, "web-item")) {
            // Tabs appear in descriptor order; Confluence orders web items by their weight, which
            // is not read here.
            if (item.getAttribute("section").startsWith("system.space.tools") && conditionHolds(item, webContext)) {
                tabs.append("<a id=\"").append(item.getAttribute("key")).append("\" href=\"").append(baseUrl)
                        .append(text(item, "link").replace("$spaceKey", URLEncoder.encode(spaceKey, StandardCharsets.UTF_8)))
                        .append("\">").append(getBean(I18nResolver.class).getText(children(item, "label").get(0).getAttribute("key")))
                        .append("</a> ");
            }
        }
        return tabs.append("</nav>\n").toString();
    }

    /**
     * The page editor: GET shows the editor of a page (or of a new page of a space) with the web panels of
     * "atl.editor"; POST saves a page as the signed-in user and answers its id.
     */
    private void editPage(HttpServletRequest request, HttpServletResponse response) throws IOException, ReflectiveOperationException {
        PageManager pageManager = getBean(PageManager.class);
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Page page = request.getParameter("pageId") == null ? null : pageManager.getPage(Long.parseLong(request.getParameter("pageId")));
        String spaceKey = page != null ? page.getSpaceKey() : request.getParameter("spaceKey");
        Space space = getBean(SpaceManager.class).getSpace(spaceKey);
        if (!getBean(PermissionManager.class).hasPermission(user, Permission.VIEW, page != null ? page : space)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (request.getMethod().equals("POST")) {
            List<String> viewers = request.getParameter("viewers") == null ? (page != null ? page.getViewers() : List.of())
                    : names(request.getParameter("viewers"));
            Page saved = savePage(page, spaceKey, StringUtils.defaultIfBlank(request.getParameter("title"), page != null ? page.getTitle() : "Untitled"),
                    StringUtils.defaultString(request.getParameter("content")), viewers);
            response.setContentType("text/plain");
            response.getWriter().write(String.valueOf(saved.getId()));
            return;
        }
        StringBuilder head = new StringBuilder();
        Map<String, Object> webContext = webContext(spaceKey);
        for (Element panel : children(descriptor, "web-panel")) {
            if (panel.getAttribute("location").equals("atl.editor") && conditionHolds(panel, webContext)) {
                head.append(((WebPanel) create(panel.getAttribute("class"))).getHtml(webContext));
            }
        }
        writePage(response, head.toString(), "<form method=\"post\" action=\"" + baseUrl + "/pages/editpage.action\">\n"
                + "<input type=\"hidden\" name=\"spaceKey\" value=\"" + StringEscapeUtils.escapeHtml4(spaceKey) + "\">\n"
                + (page != null ? "<input type=\"hidden\" name=\"pageId\" value=\"" + page.getId() + "\">\n" : "")
                + "<input name=\"title\" value=\"" + StringEscapeUtils.escapeHtml4(page != null ? page.getTitle() : "") + "\">\n"
                + "<textarea name=\"content\" rows=\"20\" cols=\"80\">" + StringEscapeUtils.escapeHtml4(page != null ? page.getBodyAsString() : "") + "</textarea>\n"
                + "<button type=\"submit\">Save</button>\n</form>");
    }

    private Page savePage(Page previous, String spaceKey, String title, String content, List<String> viewers) {
        PageManager pageManager = getBean(PageManager.class);
        Page page = previous == null
                ? new Page(pageManager.nextPageId(), spaceKey, title, content, 1, viewers)
                : new Page(previous.getId(), spaceKey, title, content, previous.getVersion() + 1, viewers);
        pageManager.savePage(page);
        getBean(EventPublisher.class).publish(previous == null ? new PageCreateEvent(page) : new PageUpdateEvent(page));
        getBean(SynchronizationManager.class).commit();
        // Confluence hands re-indexing to its index queue; here the page is re-indexed at once, in
        // the saving request, after the commit step.
        getBean(ConfluenceIndexer.class).reIndex(page);
        return page;
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    private Map<String, Object> webContext(String spaceKey) {
        Map<String, Object> webContext = new HashMap<>();
        webContext.put("spacekey", spaceKey);
        webContext.put("space", getBean(SpaceManager.class).getSpace(spaceKey));
        return webContext;
    }

    private boolean conditionHolds(Element element, Map<String, Object> webContext) throws ReflectiveOperationException {
        for (Element condition : children(element, "condition")) {
            // Only direct condition children are checked, each as a freshly created bean. A
            // condition's invert attribute, its param elements and any conditions groups are
            // ignored. Confluence honours invert, passes the params to the condition's init and
            // combines grouped conditions with AND or OR.
            if (!((BaseConfluenceCondition) create(condition.getAttribute("class"))).shouldDisplay(webContext)) {
                return false;
            }
        }
        return true;
    }

    private Object create(String className) throws ClassNotFoundException {
        return context.getAutowireCapableBeanFactory().createBean(Class.forName(className));
    }

    private static void writePage(HttpServletResponse response, String head, String body) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Confluence</title>\n"
                + head + "</head>\n<body>\n" + body + "\n</body>\n</html>\n");
    }

    private static List<String> names(String commaSeparated) {
        return Arrays.asList(StringUtils.split(commaSeparated, ", "));
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tagName)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    private static String text(Element parent, String tagName) {
        return children(parent, tagName).get(0).getTextContent().trim();
    }
}

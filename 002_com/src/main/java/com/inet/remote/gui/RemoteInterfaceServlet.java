/*
 * Serves the remote interface as an Echo2 web container and routes each request to one of three
 * handlers. After the dispatcher, doFilter sets the encoding and session locale, then runs the
 * enabled check, the IP filter and the user login. Requests without a serviceId parameter whose
 * path names an Angular module or a configured GWT context go to that module's handler or to the
 * GWT servlet; all others reach Echo2. The request path is kept per thread, so getServletName and
 * newApplicationInstance give each path its own application instance, and the GWT servlet is
 * created by reflection in init and rebuilt when the updateable class loader reloads its
 * libraries.
 */
package com.inet.remote.gui;

import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.remote.gui.access.AngularServlet;
import com.inet.remote.gui.access.LoginData;
import com.inet.remote.gui.access.LoginWebUserInfo;
import com.inet.remote.gui.modules.adhoc.AdHocRenderService;
import com.inet.remote.gui.modules.adhoc.PreviewSnapshotService;
import com.inet.remote.gui.modules.adhoc.PromptDialogService;
import com.inet.report.BaseUtils;
import com.inet.report.IPFilterChecker;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.EngineErrorPageHandler;
import com.inet.report.permissions.PermissionChecker2;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.permissions.WebUserInfoProvider;
import com.inet.report.servlets.ServletDispatcher;
import com.inet.report.util.EngineErrorPages;
import com.inet.report.util.RequestProperties;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.ContainerAsyncMonitorService;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.ContainerSynchronizeService;
import nextapp.echo2.webcontainer.NewInstanceService;
import nextapp.echo2.webcontainer.WebContainerServlet;
import nextapp.echo2.webcontainer.WindowHtmlService;
import nextapp.echo2.webrender.ServiceRegistry;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.service.JavaScriptService;
import nextapp.echo2.webrender.service.SessionExpiredService;

import org.eclipse.jetty.server.Request;

/**
 * Servlet for the remote-interface.
 */
public class RemoteInterfaceServlet extends WebContainerServlet implements FilterChain
{

    /**
     * The ip-filter-checker
     */
    private IPFilterChecker ipFilterChecker = null;

    /**
     * Module container shared by the ModuleManager built below and by the GWT servlet, which
     * receives it through its constructor, so both see the same set of module factories.
     */
    private RemoteModuleContainer moduleContainer = new RemoteModuleContainer();

    /**
     * Created lazily by getModuleManager on first use and then reused for every request and
     * application instance of this servlet.
     */
    private ModuleManager moduleManager = null;

    /**
     * Either the reflectively loaded GWT servlet or the 503 fallback built in createGwtServlet; it
     * is non-null once init has run.
     */
    private HttpServlet gwtServlet;

    /**
     * One listener instance, so the remove-then-add in both init methods and the remove in destroy
     * always act on the same registration.
     */
    private ServletReloadListener classLoaderListener = new ServletReloadListener();

    private String requestPath;

    /**
     * The request path of the request handled by the current thread.
     */
    private final ThreadLocal<String> requestPathHolder = new ThreadLocal<String>();

    /**
     * The current locale.
     * <p>
     * This locale is stored in the session.
     * </p>
     */
    private Locale locale;

    /**
     * The input name that is sent to the content pane when a module refresh is requested.
     */
    public static final String MODULE_REFRESH_REQUESTED = "module_refresh_requested";

    /**
     * JQuery service.
     */
    public static final JavaScriptService JQUERY_SERVICE = JavaScriptService.forResource("jquery",
                                                                                         "/com/inet/remote/gui/js/jquery.js");

    /**
     * Creates a new RemoteInterfaceServlet.
     */
    public RemoteInterfaceServlet()
    {
        // The registry comes from a static accessor, so it is shared; clearing these entries first
        // means the services added below replace any earlier registrations, including the default
        // new-instance and window services.
        unregisterServices();
        ServiceRegistry registry = WebRenderServlet.getServiceRegistry();
        registry.add(com.inet.remote.gui.NewInstanceService.INSTANCE);
        registry.add(ContainerAsyncMonitorService.INSTANCE);
        registry.add(SessionExpiredService.INSTANCE);
        registry.add(ContainerSynchronizeService.INSTANCE);
        registry.add(JQUERY_SERVICE);
        registry.add(DefaultService.INSTANCE);

        // The ad hoc services live in an optional module; if its classes cannot be loaded,
        // referencing them throws a LinkageError such as NoClassDefFoundError, and the servlet
        // runs without them.
        try
        {
            registry.add(AdHocRenderService.INSTANCE);
            registry.add(PreviewSnapshotService.INSTANCE);
            registry.add(PromptDialogService.INSTANCE);
        }
        catch (LinkageError e)
        {
            // module not available
        }

        BaseUtils.checkForBuildInDocumentBuilderFactory("remote interface");
    }

    @SuppressWarnings("serial")
    private void createGwtServlet()
    {
        try
        {
            // Loaded by name so this class has no compile-time dependency on the GWT module; the
            // class must offer a public constructor that takes a RemoteModuleContainer.
            Class<?> baseServletClass = BaseUtils.classForName("com.inet.gwt.servlet.CRGWTServlet");
            Constructor<?> constructor = baseServletClass.getConstructor(RemoteModuleContainer.class);
            // The shared module container is passed in so GWT modules added to or removed from it
            // are visible to the GWT servlet.
            gwtServlet = (HttpServlet)constructor.newInstance(moduleContainer);
        }
        catch (Throwable e)
        {
            // log the error if error-logging is enabled
            if (BaseUtils.isError())
            {
                // Catching Throwable also covers linkage errors and failures inside the
                // constructor, so the servlet always ends up with some GWT handler instead of
                // failing init.
                BaseUtils.error("Unable to load the base servlet for Acme GWT-Modules. No CRGWT-module will work.");
                BaseUtils.error(e);
            }
            // Fallback handler: every GWT request gets status 503 and the error text from
            // formatErrorMessage, which is the bare title when the request carries a serviceId
            // parameter and an HTML page otherwise.
            gwtServlet = new HttpServlet()
            {
                @Override
                protected void service(HttpServletRequest request, HttpServletResponse response)
                                throws ServletException, IOException
                {
                    response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    ServletOutputStream os = response.getOutputStream();
                    String out = formatErrorMessage("503  Service not available",
                                                    "The base servlet for GWT-modules could not be loaded. No GWT-module will work!",
                                                    request.getParameterMap());
                    os.write(out.getBytes());
                    os.close();
                }
            };
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        super.destroy();
        // Stops the GWT servlet together with this one, then removes the shared service
        // registrations and the class-loader listener so a later instance starts from a clean
        // registry.
        gwtServlet.destroy();
        unregisterServices();
        ((UpdateableClassLoader)BaseUtils.getUpdateableClassLoader()).removeClassLoaderListener(classLoaderListener);
    }

    private void unregisterServices()
    {
        ServiceRegistry registry = WebRenderServlet.getServiceRegistry();
        registry.remove(NewInstanceService.INSTANCE);
        registry.remove(ContainerAsyncMonitorService.INSTANCE);
        registry.remove(SessionExpiredService.INSTANCE);
        registry.remove(ContainerSynchronizeService.INSTANCE);
        registry.remove(WindowHtmlService.INSTANCE);
        registry.remove(JQUERY_SERVICE);
        registry.remove(com.inet.remote.gui.NewInstanceService.INSTANCE);
        registry.remove(DefaultService.INSTANCE);
        try
        {
            registry.remove(AdHocRenderService.INSTANCE);
            registry.remove(PreviewSnapshotService.INSTANCE);
            registry.remove(PromptDialogService.INSTANCE);
        }
        catch (LinkageError e)
        {
            // module not available
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws ServletException
    {
        super.init();
        // The remaining steps match init(ServletConfig); the null check and the remove-then-add of
        // the listener keep a single GWT servlet and a single listener registration even when both
        // init methods run.
        installMasterCreator();
        if (gwtServlet == null)
        {
            createGwtServlet();
        }
        gwtServlet.init();
        UpdateableClassLoader classLoader = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
        classLoader.removeClassLoaderListener(classLoaderListener);
        classLoader.addClassLoaderListener(classLoaderListener);
    }

    /**
     * @return the module-manager
     */
    private ModuleManager getModuleManager()
    {
        // Lazy creation; every caller goes through this method, so the manager exists before its
        // locale is set or a module is looked up.
        if (moduleManager == null)
        {
            moduleManager = new ModuleManager(moduleContainer);
        }
        return moduleManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException
    {
        super.init(servletConfig);
        // Request properties are configured from the servlet config before the user-info creator
        // and the GWT servlet, which receive the same config, are set up.
        RequestProperties.initConfiguration(servletConfig);
        installMasterCreator();
        if (gwtServlet == null)
        {
            createGwtServlet();
        }
        gwtServlet.init(servletConfig);
        UpdateableClassLoader classLoader = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
        classLoader.removeClassLoaderListener(classLoaderListener);
        classLoader.addClassLoaderListener(classLoaderListener);
    }

    /**
     * Install the creator for the user-information.
     */
    private static void installMasterCreator()
    {
        // Replaces the factory's master creator so each web user info built for a request is a
        // LoginWebUserInfo.
        WebUserInfoFactory.setMasterCreator(new WebUserInfoProvider()
        {
            @Override
            @Nonnull
            public WebUserInfo getWebUserInfo()
            {
                return new LoginWebUserInfo();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
                    throws ServletException, IOException
    {
        // This servlet is passed as the FilterChain, so the dispatcher can continue into
        // doFilter(ServletRequest, ServletResponse) below, where the actual handling happens.
        ServletDispatcher.doFilter(httpRequest, httpResponse, this);
    }

    /**
     * {@inheritDoc}
     */
    public void doFilter(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        HttpServletResponse httpResponse = (HttpServletResponse)response;

        try
        {
            // The encoding has to be set before any parameter is read. The cast to the Jetty
            // Request fails with ClassCastException on other containers; the catch ignores that
            // and any other error, so the request goes on with the container's defaults.
            httpRequest.setCharacterEncoding("UTF-8");
            ((Request)httpRequest).setQueryEncoding("UTF-8");
        }
        catch (Throwable e)
        {
            // nothing
        }
        try
        {
            // getSession(true) creates a session when none exists, so every later step can rely on
            // a session being present.
            ContextPathRequestWrapper cprequest = new ContextPathRequestWrapper(httpRequest);
            HttpSession session = cprequest.getSession(true);
            cprequest.syncSessionCookie(session, httpRequest, httpResponse);

            // A locale stored in the session wins over the browser locale. It is written back and
            // pushed to the thread and the module manager, so messages and modules use the same
            // language for the rest of the request.
            locale = (Locale)session.getAttribute("RemoteGuiLocale");
            if (locale == null)
            {
                locale = cprequest.getLocale();
            }
            if (locale != null)
            {
                Msg.setThreadLocale(locale);
                session.setAttribute("RemoteGuiLocale", locale);
                getModuleManager().setLocale(locale);
            }

            // The flag holds the parsed enabled setting. Boolean.valueOf yields true only for the
            // text "true", ignoring case. When it is false, including when the configuration
            // throws IllegalStateException and the flag keeps its initial false, the request ends
            // with the remoteInterfaceDisabled error page.
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            boolean disabled = false;
            try
            {
                disabled = Boolean.valueOf(config.get(ConfigKey.REMOTEINTERFACE_ENABLED.getKey(),
                                                      ConfigKey.REMOTEINTERFACE_ENABLED.getDefault()));
            }
            catch (IllegalStateException e)
            {
                // engine is not set -> treat it as disabled
            }
            if (!disabled)
            {
                // Status 404 is set before the error page is written; a failure while writing is
                // ignored because the request ends here either way.
                httpResponse.setStatus(404);
                try
                {
                    ServletOutputStream os = httpResponse.getOutputStream();
                    ReportException exc = ReportExceptionFactory.createReportException(ErrorCode.remoteInterfaceDisabled);
                    Properties environment = new Properties();
                    RequestProperties.fillServerProperties(cprequest, environment);
                    EngineErrorPages.sendEngineErrorPage(cprequest, httpResponse, exc, os, environment);
                }
                catch (IOException e)
                {
                    // do nothing
                }

                return;
            }

            // If the client isn't allowed, return an error.
            String clientAddr = httpRequest.getRemoteAddr();
            // The forwarded-for header goes to the filter together with the socket address, and
            // the checker decides how to use both.
            String xForwardedForAddr = httpRequest.getHeader("X-Forwarded-For");
            if (!getIpFilterChecker().isAllowed(clientAddr, xForwardedForAddr))
            {
                // For the log and the error text, a header that is null or only blank space falls
                // back to the socket address; otherwise the header value is reported as given.
                String ip = (xForwardedForAddr == null || xForwardedForAddr.trim().length() <= 0) ? clientAddr
                                : xForwardedForAddr;
                if (BaseUtils.isDebug())
                {
                    BaseUtils.debug("Access denied for host address '" + ip + "'");
                }
                EngineErrorPages.sendErrorPage(cprequest, httpResponse,
                                                      ReportExceptionFactory.createReportException(ErrorCode.ClientNotAllowedToConnect,
                                                                                                   ip));
                return;
            }

            // The path checks below run after the enabled check and the IP filter, so rejected
            // requests never touch the module lookup or the per-thread path.
            String pathInfo = httpRequest.getPathInfo();
            // An empty path or "/" becomes null. The thread's request path feeds getServletName, which keys the
            // Echo2 session instance, so each path gets its own application instance.
            if (pathInfo != null && pathInfo.length() > 1)
            {
                requestPathHolder.set(pathInfo);
            }
            else
            {
                requestPathHolder.set(null);
            }

            // preparation work to process the request
            PermissionChecker2 permissionChecker = new PermissionChecker2();
            // A false result ends the request here without this method writing a response; the
            // finally block still clears the user info.
            if (!WebUserInfoFactory.createWebUserInfo(httpRequest, httpResponse, permissionChecker))
            {
                return;
            }

            // Login the user and verify the existence of a user.
            WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
            // A user info without a user name counts as not logged in.
            if (webUserInfo.getWebUserName() == null)
            {
                // Remote user info can ask the client for login data itself, so it writes its own
                // response and the request stops; any other kind gets a 403 error page that
                // reports a login configuration error.
                if (webUserInfo instanceof RemoteWebUserInfo)
                {
                    HttpServletRequest request2 = httpRequest;
                    Properties environment = new Properties();
                    RequestProperties.fillServerProperties(request2, environment);
                    ((RemoteWebUserInfo)webUserInfo).requestLoginData(httpRequest, httpResponse, environment, new EngineErrorPageHandler());
                    return;
                }

                httpResponse.setStatus(403);
                try
                {
                    ServletOutputStream os = httpResponse.getOutputStream();
                    ReportException exc = ReportExceptionFactory.createReportException(ErrorCode.errorInLoginConfiguration);
                    Properties environment = new Properties();
                    RequestProperties.fillServerProperties(cprequest, environment);
                    EngineErrorPages.sendEngineErrorPage(cprequest, httpResponse, exc, os, environment);
                }
                catch (IOException e)
                {
                    // do nothing
                }
                return;
            }

            // Wraps the response for Echo2: a redirect to a server-absolute path such as "/x"
            // becomes the value of the "http_server_port" server property followed by "/x";
            // relative locations, and all locations when that property is absent, pass through
            // unchanged.
            HttpServletResponseWrapper wrapper = new HttpServletResponseWrapper(httpResponse)
            {
                @Override
                public void sendRedirect(String location) throws IOException
                {
                    if (location.startsWith("/"))
                    {
                        HttpServletRequest request2 = httpRequest;
                        Properties environment = new Properties();
                        RequestProperties.fillServerProperties(request2, environment);
                        String prefix = environment.getProperty("http_server_port");
                        if (prefix != null)
                        {
                            location = prefix + location;
                        }
                    }
                    super.sendRedirect(location);
                }
            };

            try
            {
                // The servlet context is handed to the login data, the request handler factory and
                // the ad hoc render service on every request; this block sits in the LinkageError
                // handler because these classes may be missing.
                LoginData.setContext(getServletContext());

                IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();

                if (factory != null)
                {
                    factory.updatePathResovler(new ContextPathResolver(getServletContext()));
                }

                AdHocRenderService.INSTANCE.setContext(getServletContext());
            }
            catch (LinkageError e)
            {
                // module not available
            }

            // check if it is a uri for the angular-handler
            if (httpRequest.getParameter("serviceId") == null)
            {
                // Same normalisation as the per-thread path: null, "" and "/" all become null.
                // getRootSegment then maps null to "/start", so the root URL resolves to the
                // module registered under "/start".
                String pathInfo2 = httpRequest.getPathInfo();
                if (pathInfo2 != null && pathInfo2.length() <= 1)
                {
                    pathInfo2 = null;
                }
                // The module is looked up again after the check so the BaseModule cast below only
                // happens for a module whose type is ANGULAR; an Angular module without an access
                // handler falls through to the GWT check and to Echo2.
                if (isAngularPath(pathInfo2, IModule.TYPE.ANGULAR))
                {
                    String path = getRootSegment(pathInfo2);
                    IModule module = getModuleManager().getModule(path);
                    if (module != null && module.getType() == IModule.TYPE.ANGULAR)
                    {
                        // this is an Angular-Module
                        BaseModule baseModule = (BaseModule)module;
                        AngularServlet<?> angularServlet = baseModule.getAccessHandler();
                        if (angularServlet != null)
                        {
                            angularServlet.service(cprequest, httpResponse);
                            // the request has ben served
                            return;
                        }
                    }
                }
                // Only requests that name a path can reach GWT, and only when the path matches one
                // of the GWT servlet's configured contexts.
                if (pathInfo2 != null && isGwtPath(pathInfo2))
                {
                    WebUserInfoFactory.createWebUserInfo(httpRequest, httpResponse, permissionChecker);

                    // this is an GWT-Module -> forward to gwt-gui
                    gwtServlet.service(cprequest, httpResponse);
                    // the request has ben served
                    return;
                }
            }

            // Echo2's own requests carry a serviceId parameter, so a GET without one is a full
            // page load and not an Echo2 update.
            if (httpRequest.getMethod().equals("GET")
                && httpRequest.getParameter("serviceId") == null)
            {
                // This is a simple refresh (via page reload).  If working with typical
                // usermodel, we should inform any active instances that they should
                // reload also.
                Object obj = session.getAttribute("Echo2UserInstance:" + getServletName());
                // Looks up the Echo2 instance that belongs to this request path, since
                // getServletName includes the per-thread path set above.
                if (obj instanceof ContainerInstance)
                {
                    ApplicationInstance appInstance = ((ContainerInstance)obj).getApplicationInstance();
                    if (appInstance != null)
                    {
                        // The task does not run during this call; it runs when the application
                        // instance processes its queue, and the queue is removed at the end of the
                        // task, so each refresh uses one short-lived queue.
                        final TaskQueueHandle taskQueue = appInstance.createTaskQueue();
                        appInstance.enqueueTask(taskQueue, new Runnable()
                        {

                            public void run()
                            {
                                // Indicate to the application that a module refresh is requested.
                                Window window = appInstance.getDefaultWindow();
                                if (window != null)
                                {
                                    ContentPane contentPane = window.getContent();
                                    if (contentPane != null)
                                    {
                                        // The refresh flag reaches the content pane as an ordinary
                                        // input named MODULE_REFRESH_REQUESTED with the value
                                        // "true"; without a window or content pane nothing is
                                        // sent.
                                        contentPane.processInput(MODULE_REFRESH_REQUESTED, "true");
                                    }
                                }
                                appInstance.removeTaskQueue(taskQueue);
                            }
                        });
                    }
                }
            }

            // Echo2 sees the context-path request and the redirect-rewriting wrapper, not the raw
            // request and response.
            super.service(cprequest, wrapper);
        }
        finally
        {
            // Runs on every exit from the try, including the early returns, so no user info is
            // left on the thread for the next request.
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }

    /**
     * Get the ip-filter-checker.
     * 
     * @return the filter-checker
     */
    private synchronized IPFilterChecker getIpFilterChecker()
    {
        // Synchronized lazy lookup, so concurrent first requests obtain the checker once and then
        // share it.
        if (ipFilterChecker == null)
        {
            ipFilterChecker = IPFilterChecker.getInstance();
        }
        return ipFilterChecker;
    }

    /**
     * Format an error message to be send.
     * <p>
     * The message is either the title or a more detailed error-message (in html format).
     * </p>
     * 
     * @param title the title
     * @param details message (optional)
     * @param parameters the parameters of the request. When the parameter
     *            "serviceId" is included, only the title will be used, else a
     *            html-message will be created.
     * @return the message
     */
    public static String formatErrorMessage(String title, String details, Map<?, ?> parameters)
    {
        // Any request parameter named serviceId, whatever its value, makes the plain title the
        // result. Otherwise, for title "T" and details "D" the result is
        // "<html><body><h1>T</h1><br>D</body></html>"; null or empty details drop the "<br>" part.
        if (parameters != null && parameters.containsKey("serviceId"))
        {
            return title;
        }
        return "<html><body>" + "<h1>" + title + "</h1>"
               + (details == null || details.length() <= 0 ? "" : "<br>" + details) + "</body></html>";
    }

    /**
     * Returns the simple class name of this servlet combined with the current request path.
     */
    @Override
    public String getServletName()
    {
        // For this class and pathInfo "/abc" the result is "RemoteInterfaceServlet-/abc"; with no
        // path the thread holds null and the result ends in "-null". It is only correct on a
        // thread that went through doFilter.
        return getClass().getSimpleName() + "-" + requestPathHolder.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationInstance newApplicationInstance()
    {
        // Uses the browser locale of the active request, not the one stored in the session, and
        // also pushes it to the module manager that all application instances share.
        Locale loc = getActiveConnection().getRequest().getLocale();

        getModuleManager().setLocale(loc);

        // The per-thread path set in doFilter becomes the application's path, so this must be
        // called on the thread that handles the request.
        RemoteApplication remoteApp = new RemoteApplication(requestPathHolder.get(), getModuleManager());
        remoteApp.setLocale(loc);
        return remoteApp;
    }

    /**
     * Adapts the servlet context to the ad hoc path resolver so resource URLs resolve to real file
     * paths of the web application.
     */
    private static class ContextPathResolver implements IPathResolver
    {
        private final ServletContext context;

        public ContextPathResolver(ServletContext context)
        {
            this.context = context;
        }

        public String getRealPath(String url)
        {
            return context.getRealPath(url);
        }
    }

    /**
     * Checks if the given path matches the contexts configured in the
     * gwtServlet parameter "contexts".
     * <p>
     * The contexts parameter is a string separated with "||".
     * </p>
     *
     * @param pathInfo the path.
     * @return true if the given path is valid for GWT, false otherwise.
     */
    private boolean isGwtPath(String pathInfo)
    {
        if (pathInfo == null)
        {
            return false;
        }

        // Reads the contexts from the GWT servlet's init parameters; when the parameter is
        // missing, no path is treated as GWT.
        String contexts = gwtServlet.getInitParameter("contexts");
        if (contexts == null)
        {
            return false;
        }

        // Parts are trimmed and blank parts skipped. With contexts "/a || /b", "/b" and "/b/x"
        // match, but "/bx" does not, because a prefix match needs the context followed by "/".
        String[] gwtContexts = contexts.split("\\|\\|");
        for (String context : gwtContexts)
        {
            if (context == null)
            {
                continue;
            }
            context = context.trim();
            if (context.isEmpty())
            {
                continue;
            }

            if (pathInfo.equals(context))
            {
                return true;
            }

            // check for `context/` string
            String contextString = context + "/";
            if (pathInfo.startsWith(contextString))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given path is an angular path with the given type.
     * 
     * @param path the path.
     * @param type the expected module type
     * @return true if the given path if of the given type.
     */
    private boolean isAngularPath(String path, IModule.TYPE type)
    {
        // The root segment is never null; for a null or empty path it is "/start", so the check
        // then asks whether "/start" is registered with the given type.
        String rootSegment = getRootSegment(path);
        if (rootSegment == null || rootSegment.length() <= 0)
        {
            return false;
        }

        IModule module = getModuleManager().getModule(rootSegment);
        if (module == null)
        {
            return false;
        }
        return module.getType() == type;
    }

    /**
     * Returns the root (first) segment of the given path
     * 
     * @param path the path
     * @return the path
     */
    private String getRootSegment(String path)
    {
        // Examples: null or "" become "/start"; "abc/def" becomes "/abc/def" and is cut at the
        // second slash to "/abc"; "/abc" has no second slash and is returned as it is.
        if (path == null || path.isEmpty())
        {
            path = "/start";
        }
        if (!path.startsWith("/"))
        {
            path = "/" + path;
        }
        // The search starts at index 1 to skip the leading slash, so a found index is always at
        // least 1.
        int idx = path.indexOf('/', 1);
        if (idx > 0)
        {
            path = path.substring(0, idx);
        }
        return path;
    }

    /**
     * Listeners for a destroy event in the updateable-class-loader.
     * <p>
     * When the GWT-class-loader was destroyed, the GWT-modules must be reloaded
     * by destroying the GWT-servlet and recreate it.
     * </p>
     */
    private class ServletReloadListener implements UpdateableClassLoader.ClassLoaderListener
    {

        /**
         * Whether the gwt-servlet must be reloaded after the class-loader was destroyed.
         */
        private boolean reloadPending = false;

        /**
         * {@inheritDoc}
         */
        @Override
        public void addedUrl(URL toAdd)
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void destroy(UpdateableClassLoader updateableClassLoader)
        {
            // Moves the listener from the loader being destroyed to the loader BaseUtils returns
            // now, so the later librariesLoaded event is received from it.
            updateableClassLoader.removeClassLoaderListener(this);
            UpdateableClassLoader classLoader = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
            classLoader.addClassLoaderListener(this);
            // Only marks the reload; the GWT servlet is rebuilt once the new loader reports its
            // libraries as loaded, when the GWT classes can be found again.
            reloadPending = true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void librariesLoaded(UpdateableClassLoader classLoader)
        {
            if (reloadPending)
            {
                // The old servlet is destroyed first, then a new one is created from the current
                // loader and initialised with this servlet's config. If loading fails the 503
                // fallback takes its place, and an init failure is only logged.
                gwtServlet.destroy();
                createGwtServlet();
                try
                {
                    gwtServlet.init(getServletConfig());
                }
                catch (ServletException e)
                {
                    BaseUtils.error(e);
                }
                reloadPending = false;
            }
        }

    }

}

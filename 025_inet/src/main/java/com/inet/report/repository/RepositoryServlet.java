/*
 * Serves the repository over HTTP through milton. Each request gets a 404 error page when the
 * repository manager has no active repository; otherwise it finds or builds the HttpManager for
 * its decoded context path, checks the shared "interface_repository" permission and lets milton
 * process it. Managers are cached in a static map per path and created lazily under a lock. The
 * raw servlet request and response are kept in thread locals while milton runs, so the
 * unauthorised handler, which only receives milton's wrappers, can force a login on the real
 * objects.
 */
package com.inet.report.repository;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.DefaultResponseHandler;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.MiltonServlet;
import com.bradmcevoy.http.PropFindHandler;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.bradmcevoy.http.ServletRequest;
import com.bradmcevoy.http.ServletResponse;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandler;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.milton.ReportResourceStore;
import com.inet.report.milton.RepositoryConfig;
import com.inet.report.milton.RepositoryPropFindHandler;
import com.inet.report.repository.i18n.RepositoryErrorCode;

import java.io.IOException;
import java.util.Hashtable;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A MiltonServlet extension that serves the repository via milton.
 */
public class RepositoryServlet extends MiltonServlet implements MDNSServletService, PluginServlet
{

    /**
     * Keyed by the decoded context path plus "/repository"; Hashtable makes a single get or put
     * thread safe, but check-then-create still needs the synchronized block in service.
     */
    private static final Hashtable<String, HttpManager> managersByPath = new Hashtable<>();

    /**
     * Set only while manager.process runs and removed in its finally block, so a pooled thread
     * never keeps a previous request.
     */
    private static final ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<>();

    private static final ThreadLocal<HttpServletResponse> responseHolder = new ThreadLocal<>();

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/repository";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // nothing to initialize, the HttpManager is created lazily per context path in service
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws ServletException,
        IOException
    {
        HttpServletRequest request = servletRequest;
        HttpServletResponse response = servletResponse;

        // answer with an error page if no repository is active
        RepositoryManager repositoryManager = RepositoryManager.getInstance();
        // A null manager skips this check and the request proceeds.
        if (repositoryManager != null && repositoryManager.getActiveRepository() == null)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            ServletErrorHandler.sendErrorPage(request, response,
                                              ReportExceptionFactory.createReportException(RepositoryErrorCode.repositoryDisabled));
            return;
        }

        // For a context path "/app" the key becomes "/app/repository", so each context gets its
        // own HttpManager.
        String path = EncodingFunctions.decodeUrlPath(request.getContextPath() + "/repository");
        HttpManager manager = managersByPath.get(path);
        if (manager == null)
        {
            synchronized (managersByPath) // avoid that two threads race for the HttpManager
            {
                // Read again under the lock because another thread may have created and stored the
                // manager after the unlocked read.
                manager = managersByPath.get(path);
                if (manager == null)
                {
                    try
                    {
                        ReportResourceStore resourceFactory = new ReportResourceStore();
                        manager = new HttpManager(new RepositoryConfig(path, resourceFactory),
                                                  new DefaultResponseHandler("1,2")
                                                  {

                                                      /**
                                                       * {@inheritDoc}
                                                       */
                                                      @Override
                                                      public void respondUnauthorised(Resource r, Response response, Request request)
                                                      {
                                                          // Milton's own request and response are not used;
                                                          // the login is forced on the servlet objects stored
                                                          // for the current thread.
                                                          LoginManager.forceLogin(requestHolder.get(), responseHolder.get());
                                                      }

                                                  })
                        {
                            @Override
                            protected PropFindHandler createPropFindHandler()
                            {
                                // PROPFIND requests are answered by the repository's own handler
                                // instead of milton's default.
                                return new RepositoryPropFindHandler(this);
                            }
                        };

                        // Stored only after construction succeeds; on any Throwable nothing is
                        // cached, the error is logged and rethrown as a RuntimeException, and the
                        // next request tries again.
                        managersByPath.put(path, manager);
                    }
                    catch (Throwable e)
                    {
                        RepositoryServerPlugin.LOGGER.error("Exception starting milton servlet");
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        // The permission is checked after the manager lookup, so a denied request may still
        // trigger creation of the manager for its path.
        if (!SystemPermissionChecker.checkSharedAccess("interface_repository"))
        {
            throw new AccessDeniedException(RepositoryServerPlugin.MODULE_REPOSITORYBROWSER);
        }

        try
        {
            requestHolder.set(request);
            responseHolder.set(response);

            manager.process(new ServletRequest(request)
            {
                @Override
                public Auth getAuthorization()
                {
                    // Milton gets the current login ID as both user name and password, or "anonym"
                    // when there is no login processor or no login ID.
                    LoginProcessor current = LoginProcessor.getCurrent();
                    String userName = "anonym";
                    if (current != null)
                    {
                        String loginID = current.getLoginID();
                        if (loginID != null)
                        {
                            userName = loginID;
                        }
                    }
                    return new Auth(userName, userName);
                }
            }, new ServletResponse(response));
        }
        finally
        {
            // Runs even when processing throws: the thread locals are cleared first, then the
            // output stream and response buffer are flushed.
            requestHolder.remove();
            responseHolder.remove();
            response.getOutputStream().flush();
            response.flushBuffer();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getMDNSServiceType()
    {
        // Service type under which this servlet is announced over mDNS.
        return "_inetrepo._tcp";
    }
}

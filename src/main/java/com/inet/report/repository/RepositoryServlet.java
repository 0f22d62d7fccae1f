/*
 * Serves the repository over WebDAV through one Milton HttpManager per decoded context path, which
 * is built on first use and cached in a shared static map. A request gets a 404 error page when a
 * repository manager exists but has no active repository. Except for OPTIONS, a request then needs
 * a logged-in user when system permissions are enabled, and shared access to the repository
 * interface. The request and response are held in thread-locals during processing, so the
 * unauthorised handler, which only sees Milton wrappers, can force a login on the raw servlet
 * objects. Authorization comes from the current login rather than from the HTTP header.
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
import com.inet.error.BaseException;
import com.inet.report.milton.LockManager;
import com.inet.report.milton.RepositoryPropFindHandler;
import com.inet.report.milton.RepositoryResourceFactory;
import com.inet.report.repository.i18n.RepositoryErrorCode;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Repository servlet.
 *
 */
public class RepositoryServlet extends MiltonServlet implements MDNSServletService, PluginServlet {

    /**
     * Keyed by the decoded context path plus "/repository". Hashtable locks each single get and
     * put, and the block below also locks it so that each key's manager is built once.
     */
    private static final Hashtable<String, HttpManager> managers = new Hashtable<String, HttpManager>();

    /**
     * Set only while manager.process runs on the serving thread and removed in the finally block,
     * so a pooled thread never carries over an earlier request.
     */
    private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

    private static final ThreadLocal<HttpServletResponse> currentResponse = new ThreadLocal<>();

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPathSpec() {
        return "/repository";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service(HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // if repository is disabled, send an error
        RepositoryManager reposMgr = RepositoryManager.getInstance();
        // A null RepositoryManager skips this check and the request goes on; only a present
        // manager with no active repository gives the 404.
        if (reposMgr != null && reposMgr.getActiveRepository() == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            ServletErrorHandler.sendErrorPage(request, response, new BaseException( RepositoryErrorCode.repositoryDisabled, null ) );
            return;
        }

        // For example, context path "/app" gives the key "/app/repository" after URL-decoding.
        String serverContext = EncodingFunctions.decodeUrlPath( request.getContextPath() + "/repository" );
        HttpManager manager = managers.get(serverContext);
        // Double-checked: the unlocked get serves the common case, and the second get inside the
        // lock stops two threads from building managers for the same key.
        if (manager == null) {
            synchronized (managers) {
                manager = managers.get(serverContext);
                if (manager == null) {
                    try {
                        LockManager lockHelper = new LockManager();
                        manager = new HttpManager(new RepositoryResourceFactory( serverContext, lockHelper ),
                                                  new DefaultResponseHandler("1,2") {

                                                      // The thread-locals supply the servlet request and
                                                      // response that Milton's Request and Response
                                                      // wrappers do not expose.
                                                      @Override
                                                      public void respondUnauthorised(Resource r, Response response,
                                                                                      Request request) {
                                                          try {
                                                              LoginManager.forceLogin(currentRequest.get(),
                                                                                      currentResponse.get());
                                                          } catch( IOException e ) {
                                                              // respondUnauthorised cannot throw IOException, so
                                                              // it is wrapped in an unchecked exception.
                                                              throw new UncheckedIOException( e );
                                                          }
                                                      }
                                                  }) {

                            @Override
                            protected PropFindHandler createPropFindHandler() {
                                return new RepositoryPropFindHandler(this);
                            }
                        };

                        managers.put(serverContext, manager);
                    } catch (Throwable e) {
                        // A failure here leaves no entry in the map, so the next request tries
                        // again to build the manager.
                        RepositoryServerPlugin.LOGGER.error("Exception starting milton servlet");
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // OPTIONS requests skip both the login and the permission check.
        if (!"OPTIONS".equals(request.getMethod())) {
            UserManager userMgr = UserManager.getInstance();
            // Anonymous access gets through only while system permissions are disabled.
            if (userMgr.getCurrentUserAccountID() == null && SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get()) {
                LoginManager.forceLogin(request, response);
                return;
            }
            // This throws instead of writing an error page, so whoever calls service must handle
            // the denial.
            if (!SystemPermissionChecker.checkSharedAccess("interface_repository")) {
                throw new AccessDeniedException(RepositoryServerPlugin.MODULE_REPOSITORYBROWSER);
            }
        }

        try {
            currentRequest.set(request);
            currentResponse.set(response);
            manager.process(new ServletRequest(request) {

                @Override
                public Auth getAuthorization() {
                    LoginProcessor login = LoginProcessor.getCurrent();
                    // With no login, or a login without an ID, the name stays "anonym"; the same
                    // value is passed as both user name and password.
                    String name = "anonym";
                    if (login != null) {
                        String alt = login.getLoginID();
                        if (alt != null) {
                            name = alt;
                        }
                    }
                    return new Auth(name, name);
                }
            }, new ServletResponse(response));
        } finally {
            // The thread-locals are cleared before flushing, so they are removed even if a flush
            // throws.
            currentRequest.remove();
            currentResponse.remove();
            response.getOutputStream().flush();
            response.flushBuffer();
        }
    }

    @Nonnull
    @Override
    public String getMDNSServiceType() {
        return "_inetrepo._tcp";
    }

}

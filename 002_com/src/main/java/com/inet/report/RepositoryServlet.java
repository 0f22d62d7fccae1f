/*
 * Serves the report repository over WebDAV through the Milton library. Each request is wrapped to
 * handle the context path and answered with an error page when there is no active repository.
 * Otherwise it is handed to an HttpManager that is built once per context path and cached in
 * managersByPath. Before handing it on, service resolves the session's web user, asks anonymous
 * remote users to log in when permissions are enabled, and answers 403 without the remote designer
 * interface permission. The thread-local request and response are set only around manager.process,
 * so the unauthorised callback can reach them. The outer finally always discards the thread's web
 * user info.
 */
package com.inet.report;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.DefaultResponseHandler;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.MiltonServlet;
import com.bradmcevoy.http.PropFindHandler;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.milton.LockManager;
import com.inet.report.milton.ReportPropFindHandler;
import com.inet.report.milton.RepositoryResourceFactory;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.RepositoryPermissionChecker;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.permission.DummyPermissions;
import com.inet.report.util.EngineErrorPages;
import com.inet.report.util.RequestProperties;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@link RepositoryServlet} process the Requests using the Milton API.
 */
public class RepositoryServlet extends MiltonServlet {

    /**
     * The current http servlet request. This will be set and unset in
     * the process method from this class!
     */
    private final static ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

    /**
     * The current http servlet response. This will be set and unset in
     * the process method from this class!
     */
    private final static ThreadLocal<HttpServletResponse> currentResponse = new ThreadLocal<HttpServletResponse>();

    /**
     * The {@link HttpManager}s use the url path as key.
     */
    private final static Hashtable<String, HttpManager> managersByPath = new Hashtable<String, HttpManager>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
        // The indexer of the active repository is stopped before the Milton servlet is torn down;
        // with no manager or no active repository there is nothing to stop.
        RepositoryManager manager = RepositoryManager.getInstance();
        if (manager != null && manager.getActiveRepository() != null) {
            manager.getActiveRepository().stopIndexer();
        }
        super.destroy();
    }

    /**
     * super.init is not called, so MiltonServlet's own setup never runs and requests are served
     * only by the managers in managersByPath.
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        // nothing to do here, the setup is done lazily in the service() method
    }

    @Override
    public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException {
        try{
            // The casts assume an HTTP request; any exception thrown from here on still reaches
            // the outer finally that destroys the web user info.
            HttpServletRequest rq = (HttpServletRequest) request;
            HttpServletResponse rsp = (HttpServletResponse) response;

            // wrap the request to handle the context path
            HttpServletRequest tmp = new com.inet.shared.servlet.ContextPathRequestWrapper(rq);

            RepositoryManager mgr = RepositoryManager.getInstance();
            // A missing RepositoryManager instance skips this check and processing goes on; only
            // an existing manager without an active repository gives the 404 error page.
            if (mgr != null && mgr.getActiveRepository() == null) {
                rsp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                try {
                    ServletOutputStream out = rsp.getOutputStream();
                    ReportException exception = ReportExceptionFactory.createReportException(ErrorCode.repositoryDisabled);
                    Properties rp = new Properties();
                    RequestProperties.fillProperties(tmp, rp);
                    EngineErrorPages.sendEngineErrorPage(tmp, rsp, exception, out, rp);
                } catch (IOException e) {
                    // ignore, the error page could not be sent
                }
                // Returning here still runs the outer finally, so the web user info created for
                // this thread is cleared.
                return;
            }

            // The cache key depends on the context path, e.g. context "/app" gives
            // "/app/repository", so each context path gets its own manager and its own
            // LockManager.
            String path = tmp.getContextPath() + "/repository";
            HttpManager manager = managersByPath.get(path);
            // Double-checked lookup: the second get inside the synchronized block stops two
            // threads that both missed the cache from building two managers for the same path.
            if (manager == null) {
                synchronized (managersByPath) {
                    manager = managersByPath.get(path);
                    if (manager == null) {
                        try {
                            LockManager lMan = new LockManager();
                            manager = new HttpManager(new RepositoryResourceFactory(path, lMan), new DefaultResponseHandler("1,2") {

                                @Override
                                public void respondUnauthorised(Resource resource, Response response, Request request) {
                                    // This callback runs inside manager.process on the request
                                    // thread, so the thread locals hold this request's objects; if
                                    // creating the web user info fails it returns without setting
                                    // any status.
                                    if(!WebUserInfoFactory.createWebUserInfo(currentRequest.get(), currentResponse.get(), new RepositoryPermissionChecker())){
                                        return;
                                    }
                                    WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                                    // An anonymous remote user is asked for login data instead of
                                    // getting 403, matching the check in service.
                                    if (webUserInfo.getWebUserName() == null && webUserInfo instanceof RemoteWebUserInfo) {
                                        Properties rp = new Properties();
                                        ((RemoteWebUserInfo) webUserInfo).requestLoginData(currentRequest.get(), currentResponse.get(), rp, null);
                                        return;
                                    }
                                    response.setStatus(Response.Status.SC_FORBIDDEN);
                                }
                            }) {

                                @Override
                                protected PropFindHandler createPropFindHandler() {
                                    // PROPFIND requests go to ReportPropFindHandler, which is
                                    // given this manager.
                                    return new ReportPropFindHandler(this);
                                }
                            };
                            managersByPath.put(path, manager);
                        } catch (Throwable e) {
                            BaseUtils.error("Exception starting milton servlet");
                            throw new RuntimeException(e);
                        }
                    }
                }
            }

            ConfigurationManager configManager = ConfigurationManager.getInstance();

            // All three flags stay false when there is no current configuration, so the
            // permissions-off branch below is taken.
            boolean enabled = false;
            boolean systemPermissionEnabled = false;
            boolean permissionEnabled = false;
            //update permission enabled value
            Configuration config = configManager.getCurrent();
            if (config != null) {
                // Boolean.valueOf on the string gives true only for "true", ignoring case; a value
                // such as "yes" counts as disabled.
                systemPermissionEnabled = Boolean.valueOf(config.get(ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), ConfigKey.SYSTEMPERMISSION_ENABLED.getDefault()));
                permissionEnabled = Boolean.valueOf(config.get(ConfigKey.PERMISSION_ENABLED.getKey(), ConfigKey.PERMISSION_ENABLED.getDefault()));
                enabled = permissionEnabled || systemPermissionEnabled;
            }

            WebUserInfo webUserInfo = null;
            // The web user info is created whether or not permissions are enabled; a false result
            // ends the request here.
            if (!WebUserInfoFactory.createWebUserInfo(tmp, rsp, new RepositoryPermissionChecker())) {
                return;
            }
            if (enabled) {
                webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                if (webUserInfo.getWebUserName() == null && webUserInfo instanceof RemoteWebUserInfo) {
                    Properties rp = new Properties();
                    ((RemoteWebUserInfo) webUserInfo).requestLoginData(tmp, rsp, rp, null);
                    return;
                }
            } else {
                // With permissions off, a missing session user is replaced by the dummy user, so
                // checkAccess below always gets a non-null user.
                webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                if (webUserInfo == null) {
                    webUserInfo = DummyPermissions.DUMMY_WEBUSERINFO;
                }
            }
            // The interface permission is checked in both branches, so even the dummy user must
            // pass it.
            boolean hasPermission = SystemPermissionChecker.checkAccess(webUserInfo, Permission.INTERFACE_REMOTEDESIGNER);
            if (!hasPermission) {
                //user does not have the permission to access the  repository so cancel now
                rsp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                // The text is plain ASCII, so the byte count set as content length matches the
                // bytes written.
                byte[] forb = "<h1>403 FORBIDDEN</h1>".getBytes();
                rsp.setContentType("text/html");
                rsp.setContentLength(forb.length);
                rsp.getOutputStream().write(forb);
                return;
            }
            try {
                // The thread locals are set just before process and removed in the finally, so a
                // pooled thread never keeps another request's objects.
                currentRequest.set(tmp);
                currentResponse.set(rsp);
                // create the MiltonRequest and MiltonReponse
                manager.process(new com.bradmcevoy.http.ServletRequest(tmp) {

                    @Override
                    public Auth getAuthorization() {
                        // Milton's Auth is built from the session user name, or "anonym" when
                        // there is no user or no name; the same string is passed as both user and
                        // password.
                        String name = "anonym";
                        WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                        if (webUserInfo != null) {
                            String userName = webUserInfo.getWebUserName();
                            if (userName != null) {
                                name = userName;
                            }
                        }
                        return new Auth(name, name);
                    }
                }, new com.bradmcevoy.http.ServletResponse(rsp));
            } finally {
                // The thread locals are removed before flushing, so they are cleared even if the
                // flush throws.
                currentRequest.remove();
                currentResponse.remove();
                //finally flush the output stream
                rsp.getOutputStream().flush();
                rsp.flushBuffer();
            }
        }finally {
            // clear the web user info of this thread
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }
}

/*
 * Serves the report repository over WebDAV through the Milton library. Each request is wrapped,
 * turned away with 404 when a repository manager exists without a repository, and mapped to one
 * HttpManager cached per context path and built lazily under a lock. It then resolves the web user
 * and checks the remote designer permission before Milton processes it. Two thread-locals hand the
 * current servlet request and response to the shared unauthorised handler during processing. The
 * session user info is destroyed after every request.
 */
package com.inet.report;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.DefaultResponseHandler;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.MiltonServlet;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.milton.RepositoryContext;
import com.inet.report.milton.RepositoryResourceFactory;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PropertiesUserSource;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.permission.RepositoryPermissionHelper;
import com.inet.report.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet serves the repository via WebDAV.
 *
 */
public class RepositoryServlet extends MiltonServlet {

    /**
     * Map which stores a HttpManager per repository path (Hashtable synchronizes access implicitly)
     */
    private static final Hashtable<String, HttpManager> servletManagers = new Hashtable<String, HttpManager>();

    /**
     * Set in init, so init must run before service uses it for the permission-check switch.
     */
    private RepositoryPermissionHelper permissionHelper;

    /**
     * The shared response handler only receives Milton objects, so it reads the servlet request of
     * the current thread from here; it is set just before processing and removed in the finally
     * block, so pooled threads keep no stale request.
     */
    private static final ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<HttpServletRequest>();

    /**
     * Counterpart of the request holder for the servlet response, with the same set and remove
     * order.
     */
    private static final ThreadLocal<HttpServletResponse> responseHolder = new ThreadLocal<HttpServletResponse>();

    /**
     * Init the servlet
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        permissionHelper = new RepositoryPermissionHelper();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        RepositoryManager repo = RepositoryManager.getInstance();
        // Either the manager or its repository may be absent, and shutdown runs only when both
        // exist.
        if( repo != null && repo.getRepository() != null )
        {
            repo.getRepository().shutdown();
        }
        super.destroy();
    }

    @Override
    public void service( ServletRequest request, ServletResponse response ) throws ServletException, IOException
    {
        try
        {
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            // All later steps, including Milton processing and user resolution, see this wrapped
            // request rather than the container's.
            httpRequest = new ProxyHttpServletRequest( httpRequest );

            RepositoryManager repository = RepositoryManager.getInstance();
            // A manager without a repository gives 404 before any HttpManager is built or any user
            // resolved; a null manager lets processing go on and only skips the configuration step
            // further down.
            if( repository != null && repository.getRepository() == null )
            {
                httpResponse.setStatus( 404 );
                return;
            }

            // One manager per web application context; for example context path "/app" gives key
            // "/app/repository", which is also handed to the resource factory.
            String key = httpRequest.getContextPath() + "/repository";
            HttpManager httpManager = servletManagers.get( key );
            // The first lookup is unsynchronized; the lookup is repeated inside the lock so
            // concurrent first requests build only one HttpManager per key.
            if( httpManager == null )
            {
                synchronized( servletManagers )
                {
                    httpManager = servletManagers.get( key );
                    if( httpManager == null )
                    {
                        try
                        {
                            final RepositoryContext context = new RepositoryContext();

                            // create the HttpManager using a specific ResourceFactory
                            httpManager = new HttpManager( new RepositoryResourceFactory( key, context ),
                                                           new DefaultResponseHandler( "1,2" )
                                                           {
                                                               // Milton calls this when access to a resource is
                                                               // refused; it relies on the thread-locals, so it
                                                               // only works inside the process call below.
                                                               @Override
                                                               public void respondUnauthorised( Resource resource, Response response, Request request )
                                                               {
                                                                   WebUserInfo info;
                                                                   // When no user info can be created, it returns
                                                                   // without setting a status.
                                                                   if( !WebUserInfoFactory.createWebUserInfo( requestHolder.get(),
                                                                                                              responseHolder.get(),
                                                                                                              new PropertiesUserSource( ReportSettings.configuration ) ) )
                                                                   {
                                                                       // no user info could be created for this request
                                                                       return;
                                                                   }
                                                                   info = WebUserInfoFactory.getSessionWebUserInfo();
                                                                   // An unknown remote user is asked to log in; a known
                                                                   // user, or one that is not remote, gets 403.
                                                                   if( info.getWebUserName() == null && info instanceof RemoteWebUserInfo )
                                                                   {
                                                                       // no user name known yet -> request the login data
                                                                       ( (RemoteWebUserInfo)info ).requestLoginData( requestHolder.get(),
                                                                                                                     responseHolder.get(),
                                                                                                                     new Properties(),
                                                                                                                     null );
                                                                   } else
                                                                   {
                                                                       // the user is known but not authorised
                                                                       response.setStatus( Response.Status.SC_FORBIDDEN );
                                                                   }
                                                               }
                                                           } );
                            // Stored only after construction succeeds, so a failure leaves no
                            // entry and the next request tries again.
                            servletManagers.put( key, httpManager );
                        } catch( Throwable t )
                        {
                            BaseUtils.error( "Exception starting milton servlet" );
                            // Any throwable, errors included, leaves service as a
                            // RuntimeException; the outer finally still destroys the user info.
                            throw new RuntimeException( t );
                        }
                    }
                }
            }

            ConfigurationManager cm = ConfigurationManager.getInstance();
            boolean disableSysAuth = false;
            Configuration configuration = cm.getCurrent();
            if( configuration != null )
            {
                // True only when the value is the string "true", in any case; a missing key falls
                // back to "false", and a null configuration keeps false.
                disableSysAuth = Boolean.valueOf( configuration.get( "systempermission.enabled", "false" ) );
            }
            WebUserInfo webUserInfo;

            // Either switch forces the user to be resolved from the request instead of taken from
            // the session alone.
            if( permissionHelper.isPermissionCheckEnabled() || disableSysAuth )
            {
                if( !WebUserInfoFactory.createWebUserInfo( httpRequest,
                                                           httpResponse,
                                                           new PropertiesUserSource( ReportSettings.configuration ) ) )
                {
                    // no user info could be created for this request
                    return;
                }
                webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();

                // A remote user with no name yet is sent the login request and the request ends
                // here without reaching Milton.
                if( webUserInfo.getWebUserName() == null && webUserInfo instanceof RemoteWebUserInfo )
                {
                    ( (RemoteWebUserInfo)webUserInfo ).requestLoginData( httpRequest,
                                                                         httpResponse,
                                                                         new Properties(),
                                                                         null );

                    return;
                }
            } else
            {
                // Without the checks, the session user is used if there is one; otherwise the
                // dummy user keeps the permission check below from receiving null.
                webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                if( webUserInfo == null )
                {
                    webUserInfo = RepositoryPermissionHelper.DUMMY_WEBUSERINFO;
                }
            }

            // Every path, including the dummy user, must hold the remote designer permission
            // before Milton sees the request.
            if( !PermissionChecker.hasPermission( webUserInfo, Permission.INTERFACE_REMOTEDESIGNER ) )
            {
                httpResponse.setStatus( 403 );
                // The body is ASCII only, so its byte count equals its character count and matches
                // the content length set below.
                byte[] error = "<h1>403 FORBIDDEN</h1>".getBytes();
                httpResponse.setContentType( "text/html" );
                httpResponse.setContentLength( error.length );
                httpResponse.getOutputStream().write( error );
                return;
            }

            if( repository != null )
            {
                // The current configuration, which may be null, is applied before each processed
                // request.
                repository.setConfiguration( configuration );
            }
            try
            {
                requestHolder.set( httpRequest );
                responseHolder.set( httpResponse );

                // Milton's authorization is the session user name, used as both user and password,
                // with "anonym" when there is no user info or no name.
                httpManager.process( new com.bradmcevoy.http.ServletRequest( httpRequest )
                {
                    @Override
                    public Auth getAuthorization()
                    {
                        WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
                        String user = "anonym";
                        if( info != null )
                        {
                            user = info.getWebUserName();
                            if( user == null )
                            {
                                user = "anonym";
                            }
                        }
                        return new Auth( user, user );
                    }
                }, new com.bradmcevoy.http.ServletResponse( httpResponse ) );
            } finally
            {
                // Cleared in finally so the thread-locals are reset even when processing throws.
                requestHolder.remove();
                responseHolder.remove();
                // Flushing after processing pushes out anything Milton left buffered in the stream
                // and the response.
                httpResponse.getOutputStream().flush();
                httpResponse.flushBuffer();
            }
        } finally
        {
            // ensure the destruction of the webuserinfo
            WebUserInfoFactory.destroyWebUserInfo();
        }
    }
}

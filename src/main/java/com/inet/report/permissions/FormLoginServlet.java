/*
 * Receives a submitted login form at /formlogin, hands the credentials to the session's
 * RemoteWebUserInfo and, on success, redirects back to the page named by the RequestPage
 * parameter. The target page is first made absolute and checked to point at this server's host, so
 * only same-host redirects are issued. A failed login with a usable session gets the login prompt
 * again, while a session without such user info gets an error page.
 */
package com.inet.report.permissions;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.util.ServerUtils;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.WebUtils;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormLoginServlet extends HttpServlet implements PluginServlet {

    @Nonnull
    @Override
    public String getPathSpec() {
        return "/formlogin";
    }

    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        ServletUtils.loadConfigurationFromWebXml( config );
    }

    @Override
    public void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
        // Without RequestPage there is no target to return to, so direct calls are turned away
        // with an error page.
        String pageName = req.getParameter( "RequestPage" );
        if( pageName == null ) {
            WebUtils.sendErrorPage( req, res, new ServletException( "Do not call this URL directly." ) );
            return;
        }
        String serverRoot = ProxyHttpServletRequest.getHttpServerPort( req ).toString();
        if( !pageName.startsWith( "http:" ) && !pageName.startsWith( "https:" ) ) {
            pageName = serverRoot + pageName;
        }
        if( !isServerURL( pageName, serverRoot ) ) {
            WebUtils.sendErrorPage( req, res, new ServletException( "Invalid RequestPage." ) );
            return;
        }
        HttpSession ses = req.getSession( true );
        Object webUserInfo = ses.getAttribute( "WebUserInfo" );
        boolean success = false;
        if( webUserInfo instanceof RemoteWebUserInfo ) {
            RemoteWebUserInfo userInfo = (RemoteWebUserInfo)webUserInfo;
            // Login listeners from the plugin manager are notified only when this transfer
            // succeeds.
            success = userInfo.transferFormularLoginData( req, res );

            if( success ) {
                List<WebUserInfoFactory.LoginListener> listeners = ServerPluginManager.getInstance().get( WebUserInfoFactory.LoginListener.class );
                for( WebUserInfoFactory.LoginListener listener : listeners ) {
                    listener.userLoggedIn( userInfo, ses );
                }
            }

            // A master password counts as success for the redirect even if the transfer failed,
            // but the listeners are not notified in that case.
            if( userInfo.isMasterPassword() ) {
                success = true;
            }
        }
        if( success ) {
            res.sendRedirect( ServerUtils.createRedirectURL( req, pageName ) );
        } else if( webUserInfo instanceof RemoteWebUserInfo ) {
            // a wrong login: ask again
            ((RemoteWebUserInfo)webUserInfo).requestLoginData( req, res, null, null );
        } else {
            WebUtils.sendErrorPage( req, res, new ServletException( "Session lost. You need to enable cookies." ) );
        }
    }

    private static boolean isServerURL( String url, String serverRoot ) {
        try {
            URL target = new URL( url );
            URL server = new URL( serverRoot );
            return target.getUserInfo() == null && target.getHost().equalsIgnoreCase( server.getHost() );
        } catch( MalformedURLException e ) {
            return false;
        }
    }
}

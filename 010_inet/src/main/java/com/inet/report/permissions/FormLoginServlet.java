/*
 * Handles a form login post at /formlogin and then redirects the browser to the page given in the
 * RequestPage parameter. The service method reads the session's WebUserInfo attribute. If it is a
 * RemoteWebUserInfo, the method hands it the request to take over the form login data and notifies
 * each registered LoginListener when that succeeds. A master password session also counts as
 * logged in. The target page is made absolute against this server's scheme, host and port, and
 * isOnServer must confirm it lies on this server before any redirect; otherwise an error page is
 * sent.
 */
package com.inet.report.permissions;

import com.inet.authentication.RemoteWebUserInfo;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.util.ServletUtils;
import com.inet.report.util.ErrorPages;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs in the user and redirects to "RequestPage" parameter page.
 */
public class FormLoginServlet extends HttpServlet implements PluginServlet {

    @Override
    @Nonnull
    public String getPathSpec() {
        return "/formlogin";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        // super.init runs first, so the config is stored before it is passed on to load the
        // settings declared in web.xml.
        ServletUtils.loadConfigurationFromWebXml( config );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        String requestPage = req.getParameter( "RequestPage" );
        // Without a target there is nothing to redirect to, so the request ends with an error
        // page.
        if( requestPage == null ) {
            ErrorPages.sendErrorPage( req, resp, new ServletException( "Do not call this URL directly." ) );
            return;
        }
        // getSession(true) creates an empty session if none exists; when the browser sent no
        // session cookie, the attribute below is null, isLoggedIn stays false and the "Session
        // lost" page is sent.
        HttpSession session = req.getSession( true );
        Object webUserInfo = session.getAttribute( "WebUserInfo" );
        boolean isLoggedIn = false;
        if( webUserInfo instanceof RemoteWebUserInfo ) {
            RemoteWebUserInfo wui = (RemoteWebUserInfo)webUserInfo;
            // The transfer decides the login result, and the listeners are notified only when it
            // returns true.
            isLoggedIn = wui.transferFormLoginData( req, resp );
            if( isLoggedIn ) {
                for( WebUserInfoFactory.LoginListener listener : ServerPluginManager.getInstance().get( WebUserInfoFactory.LoginListener.class ) ) {
                    listener.userLoggedIn( wui, session );
                }
            }
            // A master password session counts as logged in even if the transfer returned false,
            // but the listeners were not notified in that case.
            if( wui.isMasterPassword() ) {
                isLoggedIn = true;
            }
        }
        String serverBase = ProxyHttpServletRequest.getHttpServerPort( req ).toString();
        if( !requestPage.startsWith( "http:" ) && !requestPage.startsWith( "https:" ) ) {
            requestPage = serverBase + requestPage;
        }
        // The on-server check runs before the login result is looked at, so a target on another
        // host is refused even for a logged in user.
        if( !isOnServer( requestPage, serverBase ) ) {
            ErrorPages.sendErrorPage( req, resp, new ServletException( "Invalid RequestPage." ) );
            return;
        }
        if( isLoggedIn ) {
            int queryStart = requestPage.indexOf( '?' );
            // The query is cut off the target and returned by the wrapped request's
            // getQueryString, so createRedirectURL gets the bare path together with a request
            // whose query string is that query.
            if( queryStart > 0 ) {
                // pass the query string of the requested page through the wrapped request
                String queryString = requestPage.substring( queryStart + 1 );
                requestPage = requestPage.substring( 0, queryStart );
                req = new HttpServletRequestWrapper( req ) {
                    @Override
                    public String getQueryString() {
                        return queryString;
                    }
                };
            }
            resp.sendRedirect( com.inet.shared.servlet.ServletUtils.createRedirectURL( req, requestPage ) );
        } else {
            // Also reached when the session held no RemoteWebUserInfo at all.
            ErrorPages.sendErrorPage( req, resp, new ServletException( "Session lost. You need to enable cookies." ) );
        }
    }

    /**
     * Checks whether the given page URL points to this server.
     *
     * @param page the absolute page URL
     * @param serverBase the scheme, host and port of this server
     * @return true if the page is located on this server
     */
    private static boolean isOnServer( String page, String serverBase ) {
        String base = serverBase.endsWith( "/" ) ? serverBase : serverBase + "/";
        return page.regionMatches( true, 0, base, 0, base.length() ) || page.equalsIgnoreCase( serverBase );
    }
}

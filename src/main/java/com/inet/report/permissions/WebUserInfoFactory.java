package com.inet.report.permissions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A holder for the WebUserInfo of the current thread. The servlets create it at the start of a request with
 * {@link #createWebUserInfo(HttpServletRequest, HttpServletResponse)} and remove it at the end with
 * {@link #destroyWebUserInfo()}; the engine reads it with {@link #getSessionWebUserInfo()}.
 */
public class WebUserInfoFactory {

    /**
     * The name of the session attribute that holds the WebUserInfo of a logged in user.
     */
    private static final String SESSION_ATTRIBUTE = "WebUserInfo";

    private static final ThreadLocal<WebUserInfo> CURRENT = new ThreadLocal<WebUserInfo>();

    /**
     * A user that stands for "no user": it has no name, no roles and no administrator rights.
     */
    public static final WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo() {
        @Override
        public String getWebUserName() {
            return null;
        }

        @Override
        public boolean isWebUserInRole( String roleName ) {
            return false;
        }

        @Override
        public boolean isSystemAdministrator() {
            return false;
        }
    };

    /**
     * Listener that is informed when a user has logged in to a session. Implementations are registered at the
     * server plugin manager.
     */
    public interface LoginListener {

        /**
         * Called after a user has logged in.
         *
         * @param userInfo the user that has logged in
         * @param session the session of the user
         */
        void userLoggedIn( WebUserInfo userInfo, HttpSession session );
    }

    private WebUserInfoFactory() {
    }

    /**
     * Set the WebUserInfo for the current request. A WebUserInfo stored in the session is used, else the user of
     * the servlet request. If a remote login sent its client login data, the data are passed to it.
     *
     * @param request the current request
     * @param response the current response, needed if the login must be continued
     * @return true if the WebUserInfo is set; false if the login has answered the request and it must not be
     *         processed further
     */
    public static boolean createWebUserInfo( HttpServletRequest request, HttpServletResponse response ) {
        WebUserInfo webUserInfo = null;
        HttpSession session = request.getSession( false );
        Object sessionUserInfo = session != null ? session.getAttribute( SESSION_ATTRIBUTE ) : null;
        if( sessionUserInfo instanceof RequestUserInfo ) {
            // the user of the servlet container can change with each request
            webUserInfo = new RequestUserInfo( request );
        } else if( sessionUserInfo instanceof WebUserInfo ) {
            webUserInfo = (WebUserInfo)sessionUserInfo;
        }
        if( webUserInfo instanceof RemoteWebUserInfo && webUserInfo.getWebUserName() == null
            && request.getHeader( "Authorization" ) != null ) {
            if( !( (RemoteWebUserInfo)webUserInfo ).transferClientLoginData( request, response ) ) {
                return false;
            }
        }
        if( webUserInfo == null ) {
            // default: the user of the servlet API HttpServletRequest.getUserPrincipal()
            webUserInfo = new RequestUserInfo( request );
        }
        if( webUserInfo instanceof RemoteWebUserInfo && !( webUserInfo instanceof CachedWebUserInfo ) ) {
            webUserInfo = new CachedWebUserInfo( (RemoteWebUserInfo)webUserInfo );
        }
        CURRENT.set( webUserInfo );
        return true;
    }

    /**
     * Set the WebUserInfo for the current thread. Call {@link #destroyWebUserInfo()} to remove it.
     *
     * @param webUserInfo the user of the current thread, can be null
     */
    public static void setWebUserInfo( WebUserInfo webUserInfo ) {
        CURRENT.set( webUserInfo );
    }

    /**
     * Remove the WebUserInfo from the current thread.
     */
    public static void destroyWebUserInfo() {
        CURRENT.remove();
    }

    /**
     * Get the WebUserInfo of the current thread.
     *
     * @return the user of the current thread or null if none is set
     */
    public static WebUserInfo getSessionWebUserInfo() {
        return CURRENT.get();
    }

    /**
     * Replace all backslashes with slashes, e.g. in a user name of the form DOMAIN\\user.
     *
     * @param path the value to change or null
     * @return the value with slashes or null
     */
    public static String normalizeSlashes( String path ) {
        if( path == null ) {
            return null;
        }
        return path.replace( '\\', '/' );
    }
}

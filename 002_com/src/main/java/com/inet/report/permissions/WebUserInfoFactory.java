package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.FieldErrors;
import com.inet.report.i18n.ErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.util.HashSet;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A holder class for the current WebUserInfo.
 * 
 */
public class WebUserInfoFactory
{

    private static final ThreadLocal<WebUserInfo> currentWebUserInfo = new ThreadLocal<WebUserInfo>();

    private static WebUserInfo designerWebUserInfo;

    public static final HashSet<String> AUTHED_USERS = new HashSet<String>();

    private static boolean authProbeDone;

    private static boolean authChallengeRequired;

    private static WebUserInfoProvider masterCreator;

    private WebUserInfoFactory()
    {
    }

    /**
     * A callback class for the creation of WebUserInfos.
     * 
     * @param masterProvider The creator class.
     */
    public static void setMasterCreator( WebUserInfoProvider masterProvider )
    {
        masterCreator = masterProvider;
    }

    /**
     * Get the WebUserInfo for the current request in a servlet. If login is required, this method will request login
     * data from the browser and return null. A non-null return value means, that login is complete.
     * 
     * @param req The current servlet request.
     * @param resp the responsestream.
     * @param settingsForHash the login setting object to get login settings.
     * @return The user info for this request or null, if login is required and invoked.
     */
    public static WebUserInfo generateWebUserInfo( HttpServletRequest req, HttpServletResponse resp,
                                                   LoginSettings settingsForHash )
    {
        if( settingsForHash.isAuthenticationActivated() )
        { // we need a WebUserInfo for the current login
            if( !createWebUserInfo( req, resp, settingsForHash ) )
            { // login is started or login is invalid
                return null;
            }
            WebUserInfo webUserInfo = getSessionWebUserInfo();
            if( webUserInfo.getWebUserName() == null && webUserInfo instanceof RemoteWebUserInfo )
            { // login is setup correctly but user is not logged in yet
                Properties params = new Properties();
                ( (RemoteWebUserInfo)webUserInfo ).requestLoginData( req, resp, params, null );
                return null;
            }
        }
        else
        {
            WebUserInfo webUserInfo = getSessionWebUserInfo();
            if( webUserInfo == null )
            {
                webUserInfo = DUMMY_WEBUSERINFO;
            }
            return webUserInfo;
        }
        return getSessionWebUserInfo();
    }

    /**
     * Factory to set the WebUserInfo for the current request, based on the required login to the form specified in the
     * settings.
     * 
     * @param req The current servlet request.
     * @param resp the responsestream, in case the login is delayed.
     * @param settingsForHash The current loginsettings to determine the type of WebUserInfo.
     * @return true if the WebUserInfo is filled, and any login might be done.
     */
    public static boolean createWebUserInfo( HttpServletRequest req, HttpServletResponse resp,
                                             LoginSettings settingsForHash )
    {
        boolean transferAutolognDataForBasicAuth = req.getHeader( "Authorization" ) != null;
        WebUserInfo webUserInfo = null;
        HttpSession session = req.getSession( true );
        Object sessionUserInfo = session.getAttribute( "WebUserInfo" );
        if( isValidLoginConfiguration( req, settingsForHash ) || transferAutolognDataForBasicAuth
            || sessionUserInfo instanceof WebUserInfo )
        {
            try
            {
                if( sessionUserInfo instanceof WebUserInfo )
                {
                    if( sessionUserInfo instanceof RequestUserInfo )
                    {
                        sessionUserInfo = new RequestUserInfo( req );
                    }
                    webUserInfo = (WebUserInfo)sessionUserInfo;
                }
                else
                {
                    LoginSettings.LoginType loginType = settingsForHash.getLoginType();
                    switch( loginType )
                    {
                        case automatic:
                        case external:
                        case ldap:
                            String loginUrl = settingsForHash.getLoginURL();

                            if( loginType == LoginSettings.LoginType.ldap )
                            { // using custom LDAP for login
                                webUserInfo = new LdapWebUserInfo( loginUrl );
                                break;
                            }

                            // use the login URL, if set
                            if( loginUrl != null && loginUrl.length() > 0 )
                            {
                                // check for LDAP url, else assume URL for servlet
                                if( loginUrl.startsWith( "ldap://" ) )
                                {
                                    webUserInfo = new LdapWebUserInfo( loginUrl );
                                    break;
                                }
                                URL url = buildLoginUrl( req, loginUrl );
                                webUserInfo = new UrlWebUserInfo( url, settingsForHash.getTrustAllHttps() );
                                break;
                            }
                            // no URL
                            // for automatic fallthrough to windows
                            if( loginType != LoginSettings.LoginType.automatic )
                            {
                                break;
                            }

                            // automatic: try windows logon
                        case windows:
                            if( PlatformHelperFlags.windowsHelperAvailable )
                            {
                                try
                                {
                                    webUserInfo = new WindowsLoginHelper();
                                }
                                catch( Exception e )
                                {
                                    BaseUtils.printStackTrace( e );
                                }
                                break;
                            }
                            if( loginType != LoginSettings.LoginType.automatic )
                            {
                                break;
                            }
                            // automatic: try PAM
                        case pam:
                            if( PlatformHelperFlags.unixHelperAvailable )
                            { // load local linux user list
                                try
                                {
                                    webUserInfo = new PamAuthenticator();
                                }
                                catch( Exception e )
                                {
                                    BaseUtils.printStackTrace( e );
                                }
                                break;
                            }
                            if( loginType != LoginSettings.LoginType.automatic )
                            {
                                break;
                            }
                            // automatic: try internal authentication
                        case internal:
                            if( probeAuthChallenge( req, settingsForHash.getTrustAllHttps() ) )
                            {
                                // Probe the webapp server url once to check, if a basic http authentication is required.
                                // If this is required, use it to authenticate automatically.
                                URL url = buildLoginUrl( req, "" );
                                webUserInfo = new UrlWebUserInfo( url, settingsForHash.getTrustAllHttps() );
                                break;
                            }

                            Principal principal = req.getUserPrincipal();
                            if( principal != null && principal.getName() != null )
                            { // you get what you see
                                webUserInfo = new RequestUserInfo( req );
                                break;
                            }

                            // no valid fallback left, try the master creator
                        case master:
                            if( masterCreator != null )
                            {
                                webUserInfo = masterCreator.getWebUserInfo();
                            }
                            break;
                    }
                }

                if( transferAutolognDataForBasicAuth && webUserInfo instanceof RemoteWebUserInfo
                    && ( webUserInfo.getWebUserName() == null || webUserInfo instanceof WindowsLoginHelper
                      && req.getMethod().equals( "POST" ) && req.getContentLength() == 0 ) )
                {
                    RemoteWebUserInfo remoteWebUserInfo = (RemoteWebUserInfo)webUserInfo;
                    remoteWebUserInfo.setLoginDelay( settingsForHash.isLoginDelay() );
                    // we have a basic authentication, request it
                    if( !remoteWebUserInfo.transferClientLoginData( req, resp ) )
                    {
                        session.setAttribute( "WebUserInfo", webUserInfo );
                        return false;
                    }
                }
            }
            catch( MalformedURLException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }
        if( webUserInfo == null )
        { // default: us the Servlet API HttpServletRequest.getUserPrincipal()
            webUserInfo = new RequestUserInfo( req );
        }
        else
        {
            session.setAttribute( "WebUserInfo", webUserInfo );
        }
        if( webUserInfo instanceof RemoteWebUserInfo )
        { // the remote infos are wrapped
            webUserInfo = new CachedWebUserInfo( (RemoteWebUserInfo)webUserInfo );
        }
        currentWebUserInfo.set( webUserInfo );
        return true;
    }

    /**
     * Build the login url from a prefix and the current request.
     * 
     * @param request the current request.
     * @param loginPrefixInputProperty the prefix for the url.
     * @return the complete url that is generated.
     * @throws MalformedURLException thrown if the provided loginProperty is not valid.
     */
    private static URL buildLoginUrl( HttpServletRequest request, String loginPrefixInputProperty )
        throws MalformedURLException, IllegalArgumentException
    {
        URL loginUrl;
        String loginPrefix = loginPrefixInputProperty;
        if( loginPrefix.length() == 0 )
        {
            StringBuilder url = new StringBuilder();
            url.append( request.getScheme() );
            url.append( "://" );
            String host = request.getLocalName();
            url.append( host.indexOf( ':' ) >= 0 ? "[" + host + "]" : host );
            url.append( ":" );
            url.append( request.getLocalPort() );
            url.append( request.getContextPath() ).append( "/LoginServlet" );
            loginUrl = new URL( url.toString() );
        }
        else
        {
            loginUrl = new URL( loginPrefix );
        }
        StringBuffer requestUrl = request.getRequestURL();
        if( requestUrl != null && loginUrl.equals( new URL( requestUrl.toString() ) ) )
        {
            throw FieldErrors.createException( loginUrl, "LoginURL", ErrorCode.WrongLoginUrl );
        }
        return loginUrl;
    }

    public static boolean isValidLoginConfiguration( HttpServletRequest req, LoginSettings settings )
    {
        switch( settings.getLoginType() )
        {
            case automatic:
                if( settings.getLoginURL() != null && settings.getLoginURL().length() > 0 )
                {
                    return true;
                }
                if( PlatformHelperFlags.windowsHelperAvailable || PlatformHelperFlags.unixHelperAvailable )
                {
                    return true;
                }
                if( probeAuthChallenge( req, settings.getTrustAllHttps() ) )
                {
                    return true;
                }
                if( masterCreator != null )
                {
                    return true;
                }
                return false;
            case external:
                if( settings.getLoginURL() == null || settings.getLoginURL().length() == 0 )
                {
                    return false;
                }
                return true;
            case internal:
                if( !probeAuthChallenge( req, settings.getTrustAllHttps() )
                    && ( req.getUserPrincipal() == null || req.getUserPrincipal().getName() == null ) )
                {
                    return false;
                }
                return true;
            case windows:
                if( !PlatformHelperFlags.windowsHelperAvailable )
                {
                    return false;
                }
                return true;
            case pam:
                if( !PlatformHelperFlags.unixHelperAvailable )
                {
                    return false;
                }
                return true;
            case ldap:
                return true;
            case master:
                return true;
        }
        // no type
        return false;
    }

    /**
     * Probe the webapp server url once to check, if a basic http authentication is required. If this is required,
     * use it to authenticate automatically. Be aware, that this is only done once.
     * 
     * @param req request to get the login value from.
     * @return true if a basic http authentication is required.
     */
    private static boolean probeAuthChallenge( HttpServletRequest req )
    {
        return probeAuthChallenge( req, false );
    }

    /**
     * Probe the webapp server url once to check, if a basic http authentication is required. If this is required,
     * use it to authenticate automatically. Be aware, that this is only done once.
     * 
     * @param req request to get the login value from.
     * @param trustAllHttps true, if certificate errors of the server should be ignored.
     * @return true if a basic http authentication is required.
     */
    private static boolean probeAuthChallenge( HttpServletRequest req, boolean trustAllHttps )
    {
        if( !authProbeDone )
        {
            authProbeDone = true;
            try
            {
                URL url = buildLoginUrl( req, "" );
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                applyTrustAllHttps( conn, trustAllHttps );
                conn.setAllowUserInteraction( false );
                try
                {
                    conn.getInputStream().close();
                    authChallengeRequired = false;
                }
                catch( IOException e )
                {
                    if( conn.getResponseCode() == HttpServletResponse.SC_UNAUTHORIZED
                        && conn.getHeaderField( "WWW-Authenticate" ) != null )
                    {
                        authChallengeRequired = true;
                    }
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                }
            }
            catch( Throwable t )
            {
                authChallengeRequired = false;
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( t );
                }
            }
        }
        return authChallengeRequired;
    }

    static void applyTrustAllHttps( HttpURLConnection connection, boolean trustAllHttps ) throws IOException
    {
        // Do not fail on certificate error.
        if( trustAllHttps && connection instanceof HttpsURLConnection )
        {
            HttpsURLConnection conn = (HttpsURLConnection)connection;
            try
            {
                conn.setSSLSocketFactory( TrustAllManager.getSSLSocketFactory() );
                conn.setHostnameVerifier( new HostnameVerifier()
                {
                    @Override
                    public boolean verify( String arg0, SSLSession arg1 )
                    {
                        return true;
                    }
                } );
            }
            catch( Exception e )
            {
                IOException io = new IOException();
                io.initCause( e );
                throw io;
            }
        }
    }

    /**
     * Replace all backslashes with slashes.
     * 
     * @param path The path to change or null
     * @return The path with slashes, or null
     */
    public static String normalizeSlashes( String path )
    {
        if( path != null )
        {
            return path.replaceAll( "\\\\", "/" );
        }
        return path;
    }

    /**
     * Set a WebUserInfo that takes precedence over the WebUserInfo of the current thread.
     * 
     * @param webUserInfo the new webUserInfo.
     */
    public static void setWebUserInfoDesigner( WebUserInfo webUserInfo )
    {
        designerWebUserInfo = webUserInfo;
    }

    /**
     * Set the WebUserInfo for the current thread.
     * 
     * @param userInfo the new webuserInfo.
     */
    public static void setWebUserInfo( WebUserInfo userInfo )
    {
        currentWebUserInfo.set( userInfo );
    }

    /**
     * Destroys the thread association with this WebUserInfo.
     */
    public static void destroyWebUserInfo()
    {
        currentWebUserInfo.set( null );
    }

    /**
     * Get the WebUserInfo for the current thread. If no WebUserInfo is set for this thread null is returned.
     * 
     * @return the webUserInfor which is associated with this thread.
     */
    public static WebUserInfo getSessionWebUserInfo()
    {
        if( designerWebUserInfo != null )
        {
            return designerWebUserInfo;
        }
        return currentWebUserInfo.get();
    }

    /**
     * A dummy user, which identifies a null users. So if there is no logged in user, this class will be used.
     */
    public static final WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo()
    {
        @Override
        public boolean isWebUserInRole( String role )
        {
            return false;
        }

        @Override
        public String getWebUserName()
        {
            return null;
        }

        @Override
        public boolean isSystemAdministrator()
        {
            return false;
        }
    };

}

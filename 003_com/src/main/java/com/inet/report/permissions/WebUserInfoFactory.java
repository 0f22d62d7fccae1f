package com.inet.report.permissions;

import com.inet.lib.core.OS;
import com.inet.report.BaseUtils;
import com.inet.report.ErrorFactory;
import com.inet.report.i18n.ErrorCode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Create WebUserInfo for every request and store it into session if applicable.
 */
public class WebUserInfoFactory
{

    private static final ThreadLocal<WebUserInfo> currentUserInfo = new ThreadLocal<WebUserInfo>();

    public static final HashSet<String> AUTHED_USERS = new HashSet<String>();

    private static boolean loginProbed = false;

    private static boolean requiresBrowserLogin = false;

    /**
     * Is {@link WindowsWebUserInfo} able to run on this machine. Loads the class and process if this works. This does not
     * have to be windows.
     */
    private static final boolean WINDOWS_LOGIN_AVAILABLE;
    static
    {
        boolean avail;
        try
        {
            new WindowsWebUserInfo();
            avail = true;
        }
        catch (Throwable e)
        {
            avail = false;
        }
        WINDOWS_LOGIN_AVAILABLE = avail;
    }

    /**
     * A dummy instance for the case that authentication is not activated. It has no user name, no roles and is no
     * system administrator.
     */
    public static final WebUserInfo DUMMY_WEBUSERINFO = new WebUserInfo()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isWebUserInRole( String role )
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getWebUserName()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isSystemAdministrator()
        {
            return false;
        }
    };

    private WebUserInfoFactory()
    {
        // no instances
    }

    /**
     * Check if WebUserInfo exists as attribute in session. If not create a new. Check the configuration for retrieval of
     * that WebUserInfo.
     *
     * @param request the request from the servlet.
     * @param response the response to the servlet.
     * @param settings in LoginOptions
     * @return the found or created WebUserInfo.
     */
    public static WebUserInfo generateWebUserInfo( HttpServletRequest request, HttpServletResponse response,
                                                   LoginSettings settings )
    {
        WebUserInfo webUserInfo;
        if( !settings.isAuthenticationActivated() )
        {
            webUserInfo = getSessionWebUserInfo();
            if( webUserInfo == null )
            {
                webUserInfo = DUMMY_WEBUSERINFO;
            }
        }
        else
        {
            if( createWebUserInfo( request, response, settings ) )
            {
                webUserInfo = getSessionWebUserInfo();
                if( webUserInfo.getWebUserName() == null && webUserInfo instanceof RemoteWebUserInfo )
                {
                    // call the login servlet
                    Properties properties = new Properties();
                    ((RemoteWebUserInfo)webUserInfo).requestLoginData( request, response, properties, null );
                    webUserInfo = null;
                }
            }
            else
            {
                webUserInfo = null;
            }
        }
        return webUserInfo;
    }

    /**
     * Check if WebUserInfo exists as attribute in session. If not create a new. Check the configuration for retrieval of
     * that WebUserInfo.
     *
     * @param request the request from the servlet.
     * @param response the response to the servlet.
     * @param webUserInfoOptions in LoginOptions
     * @return true, if WebUserInfo is valid, otherwise false
     */
    public static boolean createWebUserInfo( HttpServletRequest request, HttpServletResponse response, LoginSettings webUserInfoOptions )
    {
        WebUserInfo wui = null;
        String authentication = request.getHeader( "Authorization" ); //$NON-NLS-1$
        boolean hasAuthorizationHeader = authentication != null;
        HttpSession session = request.getSession( true );
        Object attribute = session.getAttribute( "WebUserInfo" );
        if( isValidLoginConfiguration( request, webUserInfoOptions ) || hasAuthorizationHeader || attribute instanceof WebUserInfo )
        {
            try
            {
                //check existing
                if( attribute instanceof WebUserInfo )
                {
                    wui = (WebUserInfo)attribute;
                }
                else
                {
                    // read config
                    switch( webUserInfoOptions.getLoginType() )
                    {
                        case external:
                        case automatic:
                            if( webUserInfoOptions.getLoginURL() != null && webUserInfoOptions.getLoginURL().length() > 0 )
                            {
                                URL url = buildLoginUrl( request, webUserInfoOptions.getLoginURL() );
                                wui = new RemoteWebLogin( url, webUserInfoOptions.getTrustAllHttps() );
                                break;
                            }
                            if( webUserInfoOptions.getLoginType() != LoginSettings.LoginType.automatic )
                            {
                                break;
                            }
                        case windows:
                            if( isWindowsLoginAvailable() )
                            {
                                try
                                {
                                    wui = new WindowsWebUserInfo();
                                }
                                catch( Exception e )
                                {
                                    BaseUtils.printStackTrace( e );
                                }
                                break;
                            }//try login servlet
                            if( webUserInfoOptions.getLoginType() != LoginSettings.LoginType.automatic )
                            {
                                break;
                            }
                        case internal:
                            // *** redirect by default to /LoginServlet ***
                            if( isFormLoginRequired( request, webUserInfoOptions.getTrustAllHttps() ) )
                            {
                                URL url = buildLoginUrl( request, "" ); //$NON-NLS-1$
                                wui = new RemoteWebLogin( url, webUserInfoOptions.getTrustAllHttps() );
                            }
                            else
                            {
                                wui = null;
                            }
                            break;
                        case master:
                        default:
                            wui = null;
                    }
                }

                if( hasAuthorizationHeader && wui instanceof RemoteWebUserInfo
                    && (wui.getWebUserName() == null || (wui instanceof WindowsWebUserInfo && request.getMethod().equals( "POST" ))) )
                {
                    if( !((RemoteWebUserInfo)wui).transferClientLoginData( request, response ) )
                    {
                        return false;
                    }
                }
            }
            catch( MalformedURLException e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        if( wui == null )
        {
            // fallback: class that creates web user info from servlet request
            wui = new ServletWebUserInfo( request );
        }
        else
        {
            session.setAttribute( "WebUserInfo", wui );
        }
        currentUserInfo.set( wui );
        return true;
    }

    private static URL buildLoginUrl( HttpServletRequest request, String uri ) throws MalformedURLException, IllegalArgumentException
    {
        URL url;
        if( uri.length() == 0 )
        {
            StringBuilder uriSB = new StringBuilder();
            String host = request.getLocalName();
            uriSB.append( request.getScheme() ).append( "://" ).append( host.indexOf( ':' ) >= 0 ? "[" + host + "]" : host ).append( ":" ) //$NON-NLS-1$//$NON-NLS-2$
                .append( request.getLocalPort() ).append( request.getContextPath() ).append( "/LoginServlet" ); //$NON-NLS-1$ //$NON-NLS-2$
            url = new URL( uriSB.toString() );
        }
        else
        {
            url = new URL( uri );
        }
        StringBuffer requestURL = request.getRequestURL();
        if( requestURL != null && url.equals( new URL( requestURL.toString() ) ) )
        {
            throw ErrorFactory.invalidArgumentException( url, "LoginURL", ErrorCode.WrongLoginUrl );
        }
        return url;
    }

    /**
     * Checks if the current configuration can be used for login
     *
     * @param request The request to check.
     * @param webUserInfoOptions used other options
     * @return true, if user can get logged in
     */
    public static boolean isValidLoginConfiguration( HttpServletRequest request, LoginSettings webUserInfoOptions )
    {
        switch( webUserInfoOptions.getLoginType() )
        {
            case external:
                if( webUserInfoOptions.getLoginURL() != null && webUserInfoOptions.getLoginURL().length() > 0 )
                {
                    return true;
                }
                break;
            case windows:
                if( isWindowsLoginAvailable() )
                {
                    return true;
                }
                break;
            case internal:
                if( isFormLoginRequired( request, webUserInfoOptions.getTrustAllHttps() ) )
                {
                    return true;
                }
                break;
            case automatic:
                if( webUserInfoOptions.getLoginURL() != null && webUserInfoOptions.getLoginURL().length() > 0 )
                {
                    return true;
                }
                if( isWindowsLoginAvailable() )
                {
                    return true;
                }
                if( isFormLoginRequired( request, webUserInfoOptions.getTrustAllHttps() ) )
                {
                    return true;
                }
                break;
            case master:
            default:
                return false;
        }
        return false;
    }

    private static boolean isWindowsLoginAvailable()
    {
        return WINDOWS_LOGIN_AVAILABLE && OS.isWindows();
    }

    private static boolean isFormLoginRequired( HttpServletRequest request )
    {
        return isFormLoginRequired( request, false );
    }

    private static boolean isFormLoginRequired( HttpServletRequest request, boolean trustAllHttps )
    {
        if( !loginProbed )
        {
            loginProbed = true;
            try
            {
                URL url = buildLoginUrl( request, "" );
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                configureTls( con, trustAllHttps );
                con.setAllowUserInteraction( false );
                try
                {
                    con.getInputStream().close();
                    // the login servlet answered without requesting authentication
                    requiresBrowserLogin = false;
                }
                catch( IOException e )
                {
                    // login form is only required if the server sets a WWW-Authenticate header.
                    if( (con.getResponseCode() == 401 && con.getHeaderField( "WWW-Authenticate" ) != null) )
                    {
                        requiresBrowserLogin = true;
                    }
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( e );
                    }
                }
            }
            catch( Throwable t )
            {
                requiresBrowserLogin = false;
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( t );
                }
            }
        }
        return requiresBrowserLogin;
    }

    static void configureTls( HttpURLConnection con, boolean trustAllHttps ) throws IOException
    {
        if( trustAllHttps && con instanceof HttpsURLConnection )
        {
            HttpsURLConnection httpsCon = (HttpsURLConnection)con;
            try
            {
                httpsCon.setSSLSocketFactory( TrustAllSslFactory.getSSLSocketFactory() );
                httpsCon.setHostnameVerifier( new HostnameVerifier()
                {
                    @Override
                    public boolean verify( String urlHostname, SSLSession session )
                    {
                        return true;
                    }
                } );
            }
            catch( Exception e )
            {
                IOException ioe = new IOException();
                ioe.initCause( e );
                throw ioe;
            }
        }
    }

    /**
     * Sets the WebUserInfo for the current thread. Make sure to call {@link #destroyWebUserInfo()} to clear the data.
     *
     * @param webUserInfo The instance that should be used for this thread
     * @see WebUserInfoFactory#destroyWebUserInfo()
     */
    public static void setWebUserInfo( WebUserInfo webUserInfo )
    {
        currentUserInfo.set( webUserInfo );
    }

    /**
     * Removes any set WebUserInfo from the current thread.
     *
     * @see WebUserInfoFactory#setWebUserInfo(WebUserInfo)
     */
    public static void destroyWebUserInfo()
    {
        currentUserInfo.set( null );
    }

    /**
     * Gets the userinfo for this servlet call.
     *
     * @return the userinfo for this servlet call
     */
    public static WebUserInfo getSessionWebUserInfo()
    {
        return currentUserInfo.get();
    }
}

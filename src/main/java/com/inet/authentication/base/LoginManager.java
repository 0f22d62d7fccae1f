package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Binds the logins to the HTTP sessions and the threads of a request. The login processor of a session is stored as
 * session attribute; {@link #initUserAccount(HttpSession)} makes it and its user account the current one of the thread.
 */
public class LoginManager
{
    /**
     * Session attribute with the {@link LoginProcessor} of the session.
     */
    static final String WEB_USER_INFO = "WebUserInfo";

    private static final ConfigValue<String> AUTHENTICATION_SETTINGS = new ConfigValue<>( ConfigKey.AUTHENTICATION_SETTINGS );

    private LoginManager()
    {
    }

    /**
     * Get the login processor of a session. A processor that still waits for the login data of a form login
     * (no login id yet) does not count.
     *
     * @param session the session, can be null
     * @return the processor or null if nobody is logged in or the session is invalidated
     */
    @Nullable
    public static LoginProcessor getLoginProcessor( @Nullable HttpSession session )
    {
        if( session == null )
        {
            return null;
        }
        try
        {
            Object value = session.getAttribute( WEB_USER_INFO );
            return value instanceof LoginProcessor && ( (LoginProcessor)value ).getLoginID() != null ? (LoginProcessor)value : null;
        }
        catch( IllegalStateException e )
        {
            // session is already invalidated
            return null;
        }
    }

    /**
     * Set the login processor for the session of the request and the current thread.
     *
     * @param request the request
     * @param loginProcessor the processor or null to log out
     */
    public static void setCurrentLoginProcessor( @Nonnull HttpServletRequest request, @Nullable LoginProcessor loginProcessor )
    {
        if( loginProcessor == null )
        {
            HttpSession session = request.getSession( false );
            if( session != null )
            {
                session.removeAttribute( WEB_USER_INFO );
            }
        }
        else
        {
            request.getSession().setAttribute( WEB_USER_INFO, loginProcessor );
        }
        LoginProcessor.setCurrent( loginProcessor );
    }

    /**
     * Set the login processor and the user account of the session as the current one of the thread. Without session or
     * login the current values are reset.
     *
     * @param session the session or null
     */
    public static void initUserAccount( @Nullable HttpSession session )
    {
        LoginProcessor loginProcessor = getLoginProcessor( session );
        GUID accountID = null;
        if( loginProcessor != null )
        {
            accountID = loginProcessor.getUserAccountID();
        }
        LoginProcessor.setCurrent( loginProcessor );
        UserManager.getInstance().setCurrentUserAccountID( accountID );
    }

    /**
     * Prepare a request: restore the login of the session, log in from an Authorization header or from the stay logged
     * in cookie, and set the user account of the thread.
     *
     * @param request the request
     * @param response the response
     * @return false if the request was answered, for example with a failed login; true if it should be handled
     */
    public static boolean initHttpRequest( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response )
    {
        HttpSession session = request.getSession( false );
        LoginProcessor loginProcessor = getLoginProcessor( session );
        if( loginProcessor == null )
        {
            String authorization = request.getHeader( "Authorization" );
            if( authorization != null )
            {
                loginProcessor = createLoginProcessor( authorization, request );
                if( loginProcessor == null || loginProcessor.getUserAccountID() == null )
                {
                    LoginProcessor.LOGGER.debug( "Login with Authorization header failed" );
                    try
                    {
                        requestLoginData( request, response );
                    }
                    catch( IOException e )
                    {
                        LoginProcessor.LOGGER.debug( e );
                    }
                    return false;
                }
                setCurrentLoginProcessor( request, loginProcessor );
            }
            else
            {
                // login with the cookie, sets the login processor on success
                StayLoggedInHandler.handleCookie( null, request, response, true );
            }
            session = request.getSession( false );
        }
        else
        {
            StayLoggedInHandler.checkCookie( session, request, response );
        }
        initUserAccount( session );
        return true;
    }

    /**
     * Create a login processor from an Authorization header with the configured authentications.
     *
     * @param authorization the header value
     * @param request the request
     * @return the processor or null
     */
    @Nullable
    private static LoginProcessor createLoginProcessor( @Nonnull String authorization, @Nonnull HttpServletRequest request )
    {
        boolean isApplication = isApplicationRequest( request );
        for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
        {
            LoginProcessor loginProcessor = description.getProvider().createLoginProcessor( description, authorization, request, isApplication );
            if( loginProcessor != null )
            {
                return loginProcessor;
            }
        }
        return null;
    }

    /**
     * Make sure that the user of the request is logged in. If nobody is logged in, a login from the Authorization header
     * is tried, else the client is asked for login data.
     *
     * @param request the request
     * @param response the response
     * @return true, if a user is logged in now; false if the client was asked for login data
     * @throws IOException if the response can not be written
     */
    public static boolean forceLogin( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException
    {
        LoginProcessor loginProcessor = getLoginProcessor( request.getSession( false ) );
        if( loginProcessor == null || loginProcessor.getUserAccountID() == null )
        {
            String authorization = request.getHeader( "Authorization" );
            loginProcessor = authorization == null ? null : createLoginProcessor( authorization, request );
            if( loginProcessor == null || loginProcessor.getUserAccountID() == null )
            {
                if( !response.isCommitted() )
                {
                    requestLoginData( request, response );
                }
                return false;
            }
            setCurrentLoginProcessor( request, loginProcessor );
        }
        initUserAccount( request.getSession( false ) );
        return true;
    }

    /**
     * Ask the client for login data with the first configured authentication that supports basic authentication and
     * whose processor can ask, for example a status 401 with a WWW-Authenticate challenge. Without such an
     * authentication only the status 401 is sent. For a browser the asking processor stays in the session, where the
     * form login ("/formlogin") hands it the posted login data.
     *
     * @param request the request
     * @param response the response
     * @throws IOException if the response can not be written
     */
    private static void requestLoginData( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws IOException
    {
        for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
        {
            if( description.getBasicSupport() != AuthenticationDescription.BasicSupport.No )
            {
                LoginProcessor loginProcessor = description.getProvider().create( description );
                if( loginProcessor instanceof RemoteLoginProcessor )
                {
                    if( !isApplicationRequest( request ) )
                    {
                        request.getSession().setAttribute( WEB_USER_INFO, loginProcessor );
                    }
                    ((RemoteLoginProcessor)loginProcessor).requestLoginData( request, response );
                    return;
                }
            }
        }
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
    }

    /**
     * Log out the user of the request or, without request, of the current session.
     *
     * @param request the request or null
     * @param response the response or null
     */
    public static void userLoggedOut( @Nullable HttpServletRequest request, @Nullable HttpServletResponse response )
    {
        HttpSession session = request != null ? request.getSession( false ) : SessionStore.getHttpSession( false );
        if( session != null )
        {
            try
            {
                session.removeAttribute( WEB_USER_INFO );
            }
            catch( IllegalStateException e )
            {
                // session is already invalidated
            }
        }
        LoginProcessor.setCurrent( null );
    }

    /**
     * Check if the request comes from an application instead of a browser. Browsers send an Accept header with HTML.
     *
     * @param request the request
     * @return true, for an application request
     */
    public static boolean isApplicationRequest( @Nonnull HttpServletRequest request )
    {
        if( "XMLHttpRequest".equals( request.getHeader( "X-Requested-With" ) ) )
        {
            return false;
        }
        String accept = request.getHeader( "Accept" );
        return accept == null || !accept.contains( "text/html" );
    }

    /**
     * @return true, if the user manager can be used
     */
    public static boolean isUserManagerAvailable()
    {
        try
        {
            return UserManager.getInstance() != null;
        }
        catch( RuntimeException e )
        {
            LoginProcessor.LOGGER.debug( e );
            return false;
        }
    }

    /**
     * Replace all backslashes with slashes, for example in a login name with a domain.
     *
     * @param path the path to change or null
     * @return the path with slashes, or null
     */
    @Nullable
    public static String normalizeSlashes( @Nullable String path )
    {
        if( path != null )
        {
            return path.replace( '\\', '/' );
        }
        return path;
    }

    /**
     * @return true, if the guest account is activated, that is an authentication with the provider "guest" is configured
     */
    public static boolean isGuestAccount()
    {
        String value = AUTHENTICATION_SETTINGS.get();
        if( value == null || value.isEmpty() )
        {
            return false;
        }
        List<Map<String, String>> entries =
            (List<Map<String, String>>)new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, HashMap.class ) );
        for( Map<String, String> entry : entries )
        {
            if( "guest".equals( entry.get( "provider" ) ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name of the guest account
     */
    @Nonnull
    public static String getGuestAccountName()
    {
        return "Guest";
    }

    /**
     * @return the descriptions of all configured authentications; entries of unknown providers are skipped
     */
    @Nonnull
    public static List<AuthenticationDescription> getAllAuthenticationDescriptions()
    {
        List<AuthenticationDescription> descriptions = new ArrayList<>();
        String value = AUTHENTICATION_SETTINGS.get();
        if( value == null || value.isEmpty() )
        {
            return descriptions;
        }
        List<Map<String, String>> entries =
            (List<Map<String, String>>)new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, HashMap.class ) );
        List<AuthenticationProvider> providers = new ArrayList<>( DynamicExtensionManager.getInstance().get( AuthenticationProvider.class ) );
        providers.sort( Comparator.comparingInt( AuthenticationProvider::getPriority ) );
        for( Map<String, String> entry : entries )
        {
            String providerName = entry.get( "provider" );
            boolean system = "system".equals( providerName );
            if( system )
            {
                providerName = entry.get( "logintype" );
            }
            for( AuthenticationProvider provider : providers )
            {
                // a system entry without login type takes the system provider of the highest priority
                if( ( Objects.equals( provider.name(), providerName ) || ( system && providerName == null ) )
                    && ( !system || provider instanceof SystemAuthenticationProvider ) )
                {
                    AuthenticationDescription description = provider.getAuthenticationDescription( entry, false, false );
                    if( description != null )
                    {
                        descriptions.add( description );
                    }
                    break;
                }
            }
        }
        return descriptions;
    }

    /**
     * @return the names of the configured authentications with which a stay logged in cookie may log in
     */
    @Nonnull
    public static Set<String> getActiveStayLoginProviders()
    {
        Set<String> names = new HashSet<>();
        for( AuthenticationDescription description : getAllAuthenticationDescriptions() )
        {
            names.add( description.getName() );
        }
        return names;
    }
}

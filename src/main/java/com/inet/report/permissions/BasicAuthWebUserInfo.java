package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.util.Base64;

import java.nio.charset.Charset;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A abstract user info to login with basic authentication. This class will handle the header processing automatically.
 */
abstract class BasicAuthWebUserInfo implements RemoteWebUserInfo
{

    private final static Charset utf8 = Charset.forName( "UTF-8" );

    private final static Charset latin1 = Charset.forName( "iso8859_1" );

    private long lastLoginRequestTime;

    @Override
    public final void requestLoginData( HttpServletRequest req, HttpServletResponse resp, Properties params,
                                        RequestErrorHandler errorHandler )
    {
        String realm;
        try
        {
            realm = System.getProperty( "BasicSecurityFilterProvider.realm", "i-net Clear Reports" );
        }
        catch( SecurityException ex )
        {
            realm = "i-net Clear Reports";
        }
        resp.addHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\"" );
        resp.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        if( lastLoginRequestTime == 0 )
        {
            lastLoginRequestTime = System.currentTimeMillis();
        }
    }

    @Override
    public final boolean transferClientLoginData( HttpServletRequest req, HttpServletResponse resp )
    {
        // this method is called if we have basic authentication data
        if( lastLoginRequestTime != 0 && lastLoginRequestTime + 1000 <= System.currentTimeMillis() )
        {
            String auth = req.getHeader( "Authorization" );
            if( !auth.startsWith( "Basic " ) )
            {
                BaseUtils.error( "Wrong authorization header" );
                requestLoginData( req, resp, null, null );
                return false;
            }
            byte[] rawCredentials = Base64.decode( auth.substring( 6 ) );
            String credentials = new String( rawCredentials, utf8 );
            if( credentials.contains( "\uFFFD" ) )
            {
                // the utf8 decoder had some errors, try another decoder
                credentials = new String( rawCredentials, latin1 );
            }
            String[] splittedCredentials = credentials.split( ":", 2 );
            if( splittedCredentials.length != 2 )
            {
                BaseUtils.error( "Invalid username:password in Authorization header" );
                requestLoginData( req, resp, null, null );
                return false;
            }
            try
            {
                return checkCredentials( splittedCredentials[0], splittedCredentials[1], req, resp );
            }
            catch( Exception e )
            {
                throw new RuntimeException( e );
            }
        }
        else
        {
            BaseUtils.error( "Automatic login not acepted." );
            requestLoginData( req, resp, null, null );
            return false;
        }
    }

    /**
     * Login with the givens credentials.
     * 
     * @param username the username to login.
     * @param password the password to login.
     * @param req the request.
     * @param resp the response to request login data.
     * @return true if a user is logged in.
     * @throws Exception if a login error occurred.
     */
    protected abstract boolean checkCredentials( @Nonnull String username, @Nonnull String password,
                                                 @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp )
        throws Exception;

    @Override
    public boolean transferFormularLoginData( HttpServletRequest req, HttpServletResponse resp )
    {
        throw new IllegalStateException( "Formular authentication is not supported from this instance." );
    }

    @Override
    public void setLoginDelay( boolean loginDelay )
    {
        if( !loginDelay )
        {
            lastLoginRequestTime = System.currentTimeMillis() - 1000;
        }
    }

}

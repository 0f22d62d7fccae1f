package com.inet.authentication.base;

import com.inet.annotations.InternalApi;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.plugin.ApplicationDescription;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Base class for login processors that use basic authentication.
 */
@InternalApi
public abstract class BasicLoginProcessor extends RemoteLoginProcessor {

    /**
     * Fixed charsets, independent of the default platform encoding.
     */
    private static final Charset utf8Charset = StandardCharsets.UTF_8;
    private static final Charset latin1Charset = StandardCharsets.ISO_8859_1;

    private static String realm;

    /**
     * {@inheritDoc}
     */
    protected BasicLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        if( realm == null )
        {
            realm = ApplicationDescription.get().getApplicationName();
        }

        // Header and status go to the real response before it is wrapped below.
        httpResponse.addHeader( "WWW-Authenticate", "Basic realm=\"" + realm + "\"" );
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( "WWW-Authenticate: Basic realm=\"" + realm + "\"" );
        }

        // The wrapper drops later addHeader and setStatus calls, so the 401 and this challenge are
        // kept whatever the error page does.
        httpResponse.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        // the error page must not change the status or add headers
        httpResponse = new HttpServletResponseWrapper( httpResponse )
        {
            @Override
            public void addHeader( String name, String value )
            {
            }

            @Override
            public void setStatus( int sc )
            {
            }
        };
        ServletErrorHandler.sendErrorPage( httpRequest, httpResponse,
                                           new ClientMessageException( BaseErrorCode.UserLoginRequired.getMsg( "" ) ) );
    }

    @Nullable
    private static String[] getBasicCredentials( HttpServletRequest request )
    {
        String auth = request.getHeader( "Authorization" );
        if( auth == null )
        {
            return null;
        }
        if( !auth.startsWith( "Basic " ) )
        {
            LOGGER.error( "Wrong authorization header" );
            return null;
        }
        return decodeBasicCredentials( auth );
    }

    @Nullable
    static String[] decodeBasicCredentials( @Nonnull String auth )
    {
        // Skips the six characters of "Basic ". Callers must have checked that prefix.
        String encodedPart = auth.substring( 6 );

        // Invalid Base64 throws IllegalArgumentException instead of returning null.
        byte[] decodedBytes = Base64.getDecoder()
                                    .decode( encodedPart );

        // try UTF-8 first
        String decoded = new String( decodedBytes, utf8Charset );

        // if UTF-8 fails (which only happens for invalid UTF-8), try Latin 1
        if( decoded.contains( "\ufffd" ) )
        {
            // Every byte maps to a character in Latin 1, so this decoding never produces a
            // replacement character.
            decoded = new String( decodedBytes, latin1Charset );
        }

        // extract username:password
        String[] parts = decoded.split( ":", 2 );
        // Only the first colon splits, so "alice:pa:ss" gives ["alice", "pa:ss"] and "alice:"
        // gives ["alice", ""]. Input without any colon is rejected.
        if( parts.length != 2 )
        {
            LOGGER.error( "Invalid username:password in Authorization header" );
            return null;
        }

        return parts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest httpRequest, HttpServletResponse httpResponse )
    {
        // The user is already logged in, so the header is not read again.
        if( getLoginID() != null )
        {
            return true;
        }

        // get username and password from header
        String[] data = getBasicCredentials( httpRequest );
        if( data == null )
        {
            // A missing or unusable header still returns true.
            return true;
        }

        try
        {
            return transferClientLoginData( data[0], data[1], httpRequest, httpResponse );
        }
        catch( Exception e )
        {
            // Runtime exceptions are rethrown unchanged. Checked exceptions are wrapped because
            // this override declares none.
            if( e instanceof RuntimeException )
            {
                throw (RuntimeException)e;
            }
            throw new RuntimeException( e );
        }
    }

    /**
     * Transfer the basic authentication login data.
     * 
     * @param userName the user name to login
     * @param password the password to use
     * @param request the http request
     * @param response the http response
     * @return false on error, true is ok
     * @throws Exception on any error
     */
    protected abstract boolean transferClientLoginData( @Nonnull String userName, @Nonnull String password,
                                                        @Nonnull HttpServletRequest request,
                                                        @Nonnull HttpServletResponse response ) throws Exception;

}

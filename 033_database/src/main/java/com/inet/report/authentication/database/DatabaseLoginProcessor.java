/*
 * Logs web users in by opening a JDBC connection to a configured URL with their credentials, and
 * keeps that open connection as the login state. Basic credentials pass through the superclass
 * into the protected transferClientLoginData, which calls DriverManager.getConnection. For URLs
 * starting with "jdbc:inetdae", an NTLM exchange spans several HTTP requests, and each pending
 * handshake is kept in a static map shared by all instances and keyed by client address and port.
 * Once connected, getLoginID, isWebUserInRole and getConnection all read from that connection, and
 * requestLoginData discards it before asking again.
 */
package com.inet.report.authentication.database;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.cache.MemoryStoreMap;
import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Login processor that uses a database driver to authenticate.
 */
class DatabaseLoginProcessor extends BasicLoginProcessor
{

    /**
     * The key is the client socket, because NTLM binds to the connection: the follow-up message
     * must find the handshake object created by the first message from the same socket.
     */
    static private final Map<String, e> handshakes;

    static
    {
        MemoryStoreMap<String, e> map = new MemoryStoreMap<>();
        map.setTimeout( 60, false );
        handshakes = map;
    }


    private String url;

    private String errorMessage;

    /**
     * Stays null until a login succeeds. While it is null, getLoginID returns null, role checks
     * return false and getConnection throws.
     */
    private d loginConnection;


    DatabaseLoginProcessor( AuthenticationDescription description, String url )
    {
        super( description );
        this.url = url;

    }

    @Nonnull
    @Override
    public String getLoginSource()
    {
        return "system";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginID()
    {
        if( loginConnection != null )
        {
            try
            {
                return loginConnection.getMetaData().getUserName();
            }
            catch( SQLException e )
            {
                LOGGER.error( e );
                return null;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWebUserInRole( String role )
    {
        // Role membership is asked only of inetdae servers, through SQL IS_MEMBER. With any other
        // URL, or on any SQLException, the answer is false.
        if( loginConnection != null && isInetDaeUrl() )
        {
            try
            {
                PreparedStatement preparedStatement = loginConnection.prepareStatement( "SELECT IS_MEMBER(?)" );
                preparedStatement.setString( 1, role );
                ResultSet resultSet = preparedStatement.executeQuery();
                resultSet.next();
                boolean isMember = resultSet.getBoolean( 1 );
                resultSet.close();
                preparedStatement.close();
                return isMember;
            }
            catch( SQLException e )
            {
                LOGGER.error( e );
                return false;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // The existing connection is dropped first, so a new login prompt always starts from a
        // logged-out state.
        if( loginConnection != null )
        {
            loginConnection.finalize();
            loginConnection = null;
        }
        if( isInetDaeUrl() )
        {
            // The NTLM offer is added before the superclass writes its own response.
            response.addHeader( "WWW-Authenticate", "NTLM" );
        }
        super.requestLoginData( request, response );
        // This text comes only from a failed final NTLM step and is written into the response body
        // after the superclass has built the prompt.
        if( errorMessage != null )
        {
            try
            {
                response.getOutputStream().write( errorMessage.getBytes( StandardCharsets.UTF_8 ) );
            }
            catch( IOException e )
            {
                LOGGER.debug( e );
            }
        }
    }

    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        String auth = request.getHeader( "Authorization" );
        if( auth == null )
        {
            // With no Authorization header the method returns true without creating a connection,
            // so getConnection will still throw until credentials arrive.
            return true;
        }
        else if( auth.startsWith( "Basic " ) )
        {
            return super.transferClientLoginData( request, response );
        }
        else if( auth.startsWith( "NTLM" ) && isInetDaeUrl() )
        {
            // Strips the 4-character "NTLM" prefix and the following space before Base64-decoding.
            // Malformed Base64 makes the decoder throw IllegalArgumentException.
            byte[] msg = Base64.getDecoder().decode( auth.substring( 4 ).trim() );
            String socketkey = request.getRemoteAddr() + ':' + request.getRemotePort();
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Socket key: " + socketkey );
            }
            e handshake = handshakes.get( socketkey );
            // First message from this socket: store and start a handshake and get its challenge. A
            // null challenge removes the entry and re-prompts. Otherwise the challenge is sent
            // Base64-encoded, and false is returned while the client's reply is awaited.
            if( handshake == null )
            {
                handshake = new e( url, msg );
                handshakes.put( socketkey, handshake );
                handshake.start();
                byte[] challenge = handshake.c();
                if( challenge == null )
                {
                    handshakes.remove( socketkey );
                    requestLoginData( request, response );
                    // login not possible
                    return false;
                }
                response.addHeader( "WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString( challenge ) );
                super.requestLoginData( request, response );
                return false;
            }

            // Second message: the handshake yields a Connection or null. The entry is removed in
            // both cases, so a failed attempt begins again with a new handshake.
            Connection c = handshake.a( msg );
            handshakes.remove( socketkey );

            if( c != null )
            {
                loginConnection = new d( c );
                return true;
            }
            this.errorMessage = handshake.getErrorMsg();
            requestLoginData( request, response );
            return false;
        }
        else
        {
            // Any other scheme, including NTLM against a non-inetdae URL, is refused with a fresh
            // prompt.
            requestLoginData( request, response );
            return false;
        }
    }

    @Override
    protected boolean transferClientLoginData( @Nonnull String user, @Nonnull String pass, @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response ) throws Exception
    {
        try
        {
            // Only SQLException is turned into a re-prompt. Any other exception from opening the
            // connection propagates to the caller.
            loginConnection = new d( DriverManager.getConnection( url, user, pass ) );
            return true;
        }
        catch( SQLException e )
        {
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( e );
            }
            requestLoginData( request, response );
            return false;
        }
    }

    /**
     * @return true if the url looks like the url for inet drivers.
     */
    private boolean isInetDaeUrl()
    {
        return url.startsWith( "jdbc:inetdae" );
    }

    /**
     * @return the connection for the user.
     * @throws AccessDeniedException if the user is not logged in.
     */
    Connection getConnection() throws AccessDeniedException
    {
        // The connection handed out is the object stored at login, not a new one.
        if( loginConnection == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserNotLoggedIn, (Object[])null );
        }
        return loginConnection;
    }
}

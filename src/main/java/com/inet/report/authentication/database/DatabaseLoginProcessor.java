/*
 * Logs a user in by opening a JDBC connection with that user's own credentials and keeps it for
 * later report queries made through LoginDatabase. Basic credentials go straight to DriverManager;
 * for URLs starting with jdbc:inetdae an NTLM handshake is offered as well, spread over two HTTP
 * requests and carried out by an NtlmLoginThread that a static map keeps per client address and
 * port. The resulting connection is held in a ConnectionWrapper; requestLoginData closes and drops
 * it, and getLoginID, role checks and getConnection work only while one is held.
 */
package com.inet.report.authentication.database;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.cache.MemoryStoreMap;
import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Use the login to create a database connection.
 */
class DatabaseLoginProcessor extends BasicLoginProcessor
{

    /**
     * Keyed by "remoteAddr:remotePort", so the second NTLM request on the same TCP connection
     * finds the thread started by the first; shared by all processor instances, hence a concurrent
     * map.
     */
    private static final Map<String, NtlmLoginThread> ntlmThreads;

    static
    {
        new MemoryStoreMap().setTimeout( 60, false );
        ntlmThreads = new ConcurrentHashMap<>();
    }

    private String loginUrl;

    /**
     * Null until a login succeeds and again after requestLoginData; getConnection turns null into
     * an AccessDeniedException.
     */
    private ConnectionWrapper connection;

    /**
     * Failure text from the NTLM thread, written into the response body by requestLoginData.
     */
    private String ntlmError;

    DatabaseLoginProcessor( AuthenticationDescription authenticationDescription, String loginURL )
    {
        super( authenticationDescription );
        this.loginUrl = loginURL;
    }

    @Override
    public @Nonnull String getLoginSource()
    {
        return "system";
    }

    @Override
    public String getLoginID()
    {
        if( connection != null )
        {
            try
            {
                // The login ID is the user name the database reports for this connection, so for
                // NTLM it is the account the server resolved; an SQLException is logged and gives
                // null.
                return connection.getMetaData().getUserName();
            }
            catch( SQLException e )
            {
                LOGGER.error( e );
            }
        }
        return null;
    }

    @Override
    public boolean supportsRoles()
    {
        if( connection != null && isNtlmSupported() )
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isWebUserInRole( String roleRef )
    {
        if( connection != null && isNtlmSupported() )
        {
            try
            {
                // Role membership is asked of the database with SELECT IS_MEMBER(?), binding the
                // role name as a parameter and reading column 1 as a boolean; any SQLException is
                // logged and counts as not a member.
                PreparedStatement isMember = connection.prepareStatement( "SELECT IS_MEMBER(?)" );
                isMember.setString( 1, roleRef );
                ResultSet result = isMember.executeQuery();
                result.next();
                boolean isMemberResult = result.getBoolean( 1 );
                result.close();
                isMember.close();
                return isMemberResult;
            }
            catch( SQLException e )
            {
                LOGGER.error( e );
            }
        }
        return false;
    }

    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        if( connection != null )
        {
            // The previous user's real connection is closed before a new login is requested, so a
            // later login never inherits its session.
            connection.finalize();
            connection = null;
        }
        if( isNtlmSupported() )
        {
            // NTLM is advertised beside the challenge the base class adds.
            response.addHeader( "WWW-Authenticate", "NTLM" );
        }
        super.requestLoginData( request, response );
        if( ntlmError != null )
        {
            try
            {
                response.getOutputStream().write( ntlmError.getBytes( StandardCharsets.UTF_8 ) );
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
        // check data if NTLM is needed:
        String authorizationHeader = request.getHeader( "Authorization" );
        // Without an Authorization header the method returns true and stores no connection.
        if( authorizationHeader == null )
        {
            return true;
        }
        if( authorizationHeader.startsWith( "Basic " ) )
        {
            // use the normal login
            return super.transferClientLoginData( request, response );
        }
        if( authorizationHeader.startsWith( "NTLM" ) && isNtlmSupported() )
        {
            // The text after "NTLM" is trimmed and Base64-decoded; malformed input makes the
            // decoder throw IllegalArgumentException.
            byte[] msg = Base64.getDecoder().decode( authorizationHeader.substring( 4 ).trim() );
            String key = request.getRemoteAddr() + ":" + request.getRemotePort();
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "Socket key: " + key );
            }
            // Finished threads are purged on each NTLM request, so an aborted handshake does not
            // block a new one from a reused address and port.
            ntlmThreads.values().removeIf( t -> !t.isAlive() );
            NtlmLoginThread thread = ntlmThreads.get( key );
            // First round: the client's message 1 starts a thread that opens the driver
            // connection, and getMessage2 waits up to 10 seconds for the driver's challenge, which
            // goes back in the WWW-Authenticate header. With no challenge the entry is removed and
            // a fresh login is requested.
            if( thread == null )
            {
                thread = new NtlmLoginThread( loginUrl, msg );
                thread.start();
                ntlmThreads.put( key, thread );
                byte[] response1 = thread.getMessage2();
                if( response1 == null )
                {
                    ntlmThreads.remove( key );
                    requestLoginData( request, response );
                    return false;
                }
                response.addHeader( "WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString( response1 ) );
                super.requestLoginData( request, response );
                return false;
            }
            else
            {
                // Second round: the client's message 3 goes to the waiting thread; the entry is
                // removed whether or not a connection came back, so a failed handshake starts
                // again from message 1.
                Connection con = thread.awaitConnection( msg );
                ntlmThreads.remove( key );
                if( con != null )
                {
                    connection = new ConnectionWrapper( con );
                    return true;
                }
                else
                {
                    ntlmError = thread.getErrorMessage();
                    requestLoginData( request, response );
                    return false;
                }
            }
        }

        // in all other cases the login data are requested again
        requestLoginData( request, response );
        return false;
    }

    @Override
    protected boolean transferClientLoginData( @Nonnull String userName, @Nonnull String password, @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response ) throws Exception
    {
        try
        {
            // Any SQLException, such as a wrong password or an unreachable server, is only logged
            // at debug level and leads to a new login request.
            Connection con = DriverManager.getConnection( loginUrl, userName, password );
            connection = new ConnectionWrapper( con );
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
        return true;
    }

    boolean isNtlmSupported()
    {
        // Decided purely by the URL prefix; the callers pass a URL that is not null.
        return loginUrl.startsWith( "jdbc:inetdae" );
    }

    Connection getConnection() throws AccessDeniedException
    {
        if( connection == null )
        {
            throw new AccessDeniedException( BaseErrorCode.UserNotLoggedIn, (Object[])null );
        }
        return connection;
    }

}

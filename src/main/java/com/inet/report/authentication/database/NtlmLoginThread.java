/*
 * Runs the driver's connect in its own thread so that the NTLM handshake can span two HTTP
 * requests. The driver reads message 1 through getMessage1, hands over the server's challenge
 * through setMessage2 and blocks in getMessage3 until the second request supplies the client's
 * answer. The request threads meet it in getMessage2 and awaitConnection; each side waits on this
 * object's monitor with a timeout and is woken by notify from the other, and run ends by storing
 * either the connection or a readable error.
 */
package com.inet.report.authentication.database;

import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.tds.NtlmHandshake;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Creates the database connection with NTLM in its own thread and exchanges the handshake messages with the HTTP requests.
 */
public class NtlmLoginThread extends Thread implements NtlmHandshake
{
    /**
     * The configured login timeout, passed to DriverManager in run.
     */
    private final static ConfigValue<Integer> loginTimeout = new ConfigValue<>( ConfigKey.LOGIN_TIMEOUT );

    private String url;
    private byte[] message1, message2, message3;
    private Connection con;
    private String errorMessage;

    NtlmLoginThread( String url, byte[] microsoftMessage )
    {
        super( "Authentication Database Connection" );
        this.url = url;
        this.message1 = microsoftMessage;
    }

    @Override
    public byte[] getMessage1() throws IOException
    {
        logMessage( "Message 1: ", message1 );
        return message1;
    }

    @Override
    public void setMessage2( byte[] msg ) throws IOException
    {
        this.message2 = msg;
        // Wakes the request thread blocked in getMessage2.
        synchronized( this )
        {
            notify();
        }
    }

    @Override
    public byte[] getMessage3() throws IOException, SQLException
    {
        synchronized( this )
        {
            if( message3 == null )
            {
                try
                {
                    // Waits at most 10 seconds for awaitConnection to store the answer; if it is
                    // still null, null goes to the driver. An interrupt becomes an SQLException
                    // with SQL state 28000.
                    wait( 10000 );
                }
                catch( InterruptedException e )
                {
                    throw new SQLException( "Windows authentication is failing,", "28000" );
                }
            }
        }
        logMessage( "Message 3: ", message3 );
        return message3;
    }

    @Override
    public void run()
    {
        try
        {
            Properties props = new Properties();
            // The handshake object goes to the driver inside the connection properties, keyed by
            // the NtlmHandshake class object rather than a string.
            props.put( NtlmHandshake.class, this );
            // setLoginTimeout is a DriverManager-wide setting, so it affects every connect in the
            // JVM.
            DriverManager.setLoginTimeout( (int)loginTimeout.get() );
            if( BasicLoginProcessor.LOGGER.isDebug() )
            {
                BasicLoginProcessor.LOGGER.debug( url + props );
            }
            con = DriverManager.getConnection( url, props );
        }
        catch( SQLException e )
        {
            BasicLoginProcessor.LOGGER.debug( e );
            errorMessage = StringFunctions.getUserFriendlyErrorMessage( e );
        }
        synchronized( this )
        {
            // This last notify wakes awaitConnection, or getMessage2 if the driver failed before
            // any challenge, so a failure returns early instead of after the full timeout.
            notify();
        }
    }

    /**
     * Wait maximum 10 seconds for Message 2.
     *
     * @return the message 2 or null if it was not received
     */
    byte[] getMessage2()
    {
        synchronized( this )
        {
            if( message2 == null )
            {
                try
                {
                    // A single timed wait; on timeout message2 is still null and the caller
                    // requests a fresh login.
                    wait( 10000 );
                }
                catch( InterruptedException e )
                {
                    BasicLoginProcessor.LOGGER.debug( e );
                }
            }
        }
        logMessage( "Message 2: ", message2 );
        return message2;
    }

    @Nullable
    Connection awaitConnection( byte[] msg )
    {
        // wait for the connection now
        this.message3 = msg;
        synchronized( this )
        {
            notify();
            try
            {
                // Up to two waits of 5 seconds; the second runs only if neither a connection nor
                // an error appeared after the first, so about 10 seconds at most.
                wait( 5000 );
                if( con == null && errorMessage == null )
                {
                    // wait some more
                    wait( 5000 );
                }
            }
            catch( InterruptedException e )
            {
                BasicLoginProcessor.LOGGER.debug( e );
            }
        }
        return con;
    }

    @Nullable
    String getErrorMessage()
    {
        return errorMessage;
    }

    private static void logMessage( String text, @Nullable byte[] msg )
    {
        if( BasicLoginProcessor.LOGGER.isDebug() )
        {
            // Messages are logged as Base64 text, and only at debug level.
            BasicLoginProcessor.LOGGER.debug( text + ( msg == null ? null : Base64.getEncoder().encodeToString( msg ) ) );
        }
    }

}

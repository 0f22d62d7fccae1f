/*
 * Runs a minimal SMTP sink on a loopback socket in a daemon thread and points the error handler
 * plugin at it through a temporary configuration. runSink answers each command and puts each mail
 * body into a shared queue, and nextMailAbout drains that queue until a mail mentioning the error
 * arrives or time runs out. The test logs an exception and expects one mail with the recipient and
 * filled-in template text. It then logs the same exception again and expects no such mail within
 * three seconds. The socket is opened before the configuration is written because its port goes
 * into mail.smtpport.
 */
package com.inet.report.error;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The error handler plugin mails a logged error to a mail sink on loopback, once, and throttles the repeat; the mail
 * is the shipped template filled in.
 */
public class ErrorHandlerTest
{

    /**
     * Accepts SMTP sessions and puts the data of each mail into the queue.
     */
    private static void runSink( ServerSocket server, BlockingQueue<String> mails )
    {
        // Sessions are served one at a time on this thread. When the test's try-with-resources
        // closes the server, accept throws, the catch swallows it and isClosed ends the loop.
        while( !server.isClosed() )
        {
            try( Socket socket = server.accept() )
            {
                BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.ISO_8859_1 ) );
                PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
                // The client waits for this 220 greeting before it sends its first command.
                out.print( "220 sink\r\n" );
                out.flush();
                StringBuilder data = null;
                // A non-null data buffer means the session is between DATA and the line holding a
                // lone dot.
                for( String line; (line = in.readLine()) != null; )
                {
                    if( data != null )
                    {
                        if( line.equals( "." ) )
                        {
                            mails.add( data.toString() );
                            data = null;
                            out.print( "250 queued\r\n" );
                        }
                        else
                        {
                            data.append( line ).append( '\n' );
                            // Lines of mail content get no reply, so the loop skips the flush
                            // below.
                            continue;
                        }
                    }
                    else if( line.toUpperCase().startsWith( "DATA" ) )
                    {
                        data = new StringBuilder();
                        out.print( "354 go on\r\n" );
                    }
                    else if( line.toUpperCase().startsWith( "QUIT" ) )
                    {
                        out.print( "221 bye\r\n" );
                        out.flush();
                        break;
                    }
                    else
                    {
                        // Every other command, such as HELO, EHLO, MAIL FROM or RCPT TO, gets 250
                        // so that the client goes on.
                        out.print( "250 ok\r\n" );
                    }
                    // The writer was made with autoflush, but autoflush only acts on println,
                    // printf and format, not print, so each reply is flushed here.
                    out.flush();
                }
            }
            catch( Exception e )
            {
                // sink closed
            }
        }
    }

    /**
     * Waits for the next mail that contains the text; mails of other errors the server logs meanwhile are skipped.
     */
    private static String nextMailAbout( BlockingQueue<String> mails, String text, int seconds ) throws InterruptedException
    {
        // For 30 seconds, end is now plus 30000 ms, and each poll waits only for the time left.
        // Math.max keeps that wait at least 1 ms, so a late poll returns null instead of taking a
        // non-positive timeout.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for( String mail; (mail = mails.poll( Math.max( 1, end - System.currentTimeMillis() ), TimeUnit.MILLISECONDS )) != null; )
        {
            if( mail.contains( text ) )
            {
                return mail;
            }
        }
        // Null means the deadline passed with no mail containing the text.
        return null;
    }

    /**
     * A logged exception arrives as a mail at the sink; the same error logged again within the repeat time sends none.
     *
     * @param folder a temporary folder for the configuration
     * @throws Exception if the test fails
     */
    @Test
    public void loggedErrorMailedOnceThenThrottled( @TempDir Path folder ) throws Exception
    {
        BlockingQueue<String> mails = new LinkedBlockingQueue<>();
        // Port 0 gives a free port, the backlog is 5, and binding to loopback keeps the sink off
        // other interfaces.
        try( ServerSocket server = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() ) )
        {
            Thread sink = new Thread( () -> runSink( server, mails ), "SMTP sink" );
            // The sink is a daemon thread, so if it is still blocked in accept or readLine it
            // cannot keep the JVM alive.
            sink.setDaemon( true );
            sink.start();

            System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
            Properties config = new Properties();
            config.setProperty( "AppDataPath", folder.toString() );
            config.setProperty( "errorhandler.activated", "true" );
            config.setProperty( "errorhandler.to", "ops@example.org" );
            config.setProperty( "mail.smtphost", "127.0.0.1" );
            // The sink's actual port is known only once the socket above is open.
            config.setProperty( "mail.smtpport", Integer.toString( server.getLocalPort() ) );
            config.setProperty( "mail.sender", "server@example.org" );
            Path configFile = folder.resolve( "config.properties" );
            try( Writer writer = Files.newBufferedWriter( configFile ) )
            {
                config.store( writer, null );
            }
            System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
            ServerPluginManager spm = ServerPluginManager.getInstance();
            spm.getStartProperties().setProperty( "serverPort", "0" );
            spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
            spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
            try
            {
                assertTrue( spm.isPluginLoaded( "errorhandler" ), spm.getPluginLoadError( "errorhandler" ) );
                LogManager.getLogger( "Test" ).error( new IllegalStateException( "disk on fire" ) );
                String mail = nextMailAbout( mails, "disk on fire", 30 );
                assertNotNull( mail, "no mail arrived" );
                // The first mail must name the configured recipient and contain the counter text
                // the template fills in.
                assertTrue( mail.contains( "ops@example.org" ) && mail.contains( "error: #0 (1)" ), mail );
                assertTrue( mail.contains( "IllegalStateException: disk on fire" ) && mail.contains( "logged error #0" ), mail );

                LogManager.getLogger( "Test" ).error( new IllegalStateException( "disk on fire" ) );
                // A null result only shows that no mail about this error arrived within these
                // three seconds.
                assertNull( nextMailAbout( mails, "disk on fire", 3 ), "a repeated error within the repeat time is not mailed again" );
            }
            finally
            {
                spm.reset();
                System.clearProperty( "clearreports.configfile" );
            }
        }
    }
}

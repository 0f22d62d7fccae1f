/*
 * Starts Listener as a separate Java process on a free port, with the user home, preferences and
 * configuration all inside a temporary folder. It then talks to it over HTTP. Each test waits
 * until the server answers, checks status codes, headers and bodies, and finally kills the
 * process. The process output goes to a log file, which becomes the failure message if the server
 * dies or never answers.
 */
package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the older standalone server as the README does, Listener with its port from the setting listener.port, and
 * sends it a report request, a request to /public and an XML-RPC call to /xmlrpc. The user home and the preferences lie in a temporary folder.
 */
public class ListenerTest
{
    /**
     * JUnit creates this folder per test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private static HttpURLConnection get( int port, String path ) throws IOException
    {
        // Redirects are not followed, so a 302 and its Location header can be checked.
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        connection.setInstanceFollowRedirects( false );
        // Forces the request to be sent; while the server is not yet listening this throws
        // IOException, which drives the retry loop in the tests.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void answersReportRequest() throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the child
        // process can bind that port.
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        // The folder given as the system preferences root needs its ".systemPrefs" directory
        // before the child starts.
        Files.createDirectories( dir.resolve( ".systemPrefs" ) );
        // Backslashes are turned into forward slashes because a properties file treats a backslash
        // as an escape character.
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        Path log = dir.resolve( "log.txt" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // The child gets the test's class path and headless mode. The port is passed as the system
        // property named cc:listener.port.
        Process process = new ProcessBuilder( java, "-Xmx1g", "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                                              "-Djava.util.prefs.systemRoot=" + dir, "-Dclearreports.configfile=" + config, "-Dcc:listener.port=" + port,
                                              "-cp", System.getProperty( "java.class.path" ), Listener.class.getName() )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            HttpURLConnection connection = null;
            // Retries once a second; the assertion fails with the log when 120 tries have passed
            // or the process has exited.
            for( int i = 0; connection == null; i++ )
            {
                try
                {
                    connection = get( port, "/?report=" + dir.resolve( "sample.rpt" ).toUri() );
                }
                catch( IOException e )
                {
                    assertTrue( i < 120 && process.isAlive(), Files.readString( log ) );
                    Thread.sleep( 1000 );
                }
            }
            // without a licence key the engine refuses the report: the ReportServlet's error page says why
            assertEquals( 500, connection.getResponseCode() );
            // A 500 response carries its body on the error stream, not the input stream.
            try( InputStream error = connection.getErrorStream() )
            {
                String body = new String( error.readAllBytes(), StandardCharsets.UTF_8 );
                assertTrue( body.contains( "No valid license key" ), body );
            }
            // the reporting plugin's AnonymousServlet sends the anonymous user to the start page
            connection = get( port, "/public" );
            // Only the redirect is checked; its target must be the server root without a trailing
            // path.
            assertEquals( 302, connection.getResponseCode() );
            assertEquals( "http://127.0.0.1:" + port, connection.getHeaderField( "Location" ) );
            // the XML-RPC servlet on /xmlrpc calls the server handler's method
            connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/xmlrpc" ).toURL().openConnection();
            // Sends an XML-RPC call as a POST body with no parameters.
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "text/xml" );
            connection.getOutputStream().write( "<methodCall><methodName>server.getVersion</methodName><params/></methodCall>".getBytes( StandardCharsets.UTF_8 ) );
            assertEquals( 200, connection.getResponseCode() );
            String response = new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            // The answer must carry the same version string that Engine reports in this JVM.
            assertTrue( response.contains( "<methodResponse><params><param><value><string>" + Engine.getVersion() + "</string>" ), response );
        }
        finally
        {
            // waitFor makes sure the process has ended before JUnit deletes the temporary folder
            // it uses.
            process.destroyForcibly().waitFor();
        }
    }

    @Test
    public void publicRedirectKeepsEncodedPath() throws Exception
    {
        // The same free-port setup as answersReportRequest, so each test runs its own server.
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        Files.createDirectories( dir.resolve( ".systemPrefs" ) );
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Xmx1g", "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                                              "-Djava.util.prefs.systemRoot=" + dir, "-Dclearreports.configfile=" + config, "-Dcc:listener.port=" + port,
                                              "-cp", System.getProperty( "java.class.path" ), Listener.class.getName() )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( dir.resolve( "log.txt" ).toFile() ).start();
        try
        {
            HttpURLConnection connection = null;
            for( int i = 0; connection == null; i++ )
            {
                try
                {
                    // "%20" is an encoded space in the path after /public.
                    connection = get( port, "/public/a%20b" );
                }
                catch( IOException e )
                {
                    assertTrue( i < 120 && process.isAlive(), Files.readString( dir.resolve( "log.txt" ) ) );
                    Thread.sleep( 1000 );
                }
            }
            // the path behind /public stays encoded in the redirect
            assertEquals( 302, connection.getResponseCode() );
            // The redirect keeps "%20" as it was sent rather than a decoded space.
            assertEquals( "http://127.0.0.1:" + port + "/a%20b", connection.getHeaderField( "Location" ) );
        }
        finally
        {
            // The child process is killed and awaited even when an assertion failed.
            process.destroyForcibly().waitFor();
        }
    }
}

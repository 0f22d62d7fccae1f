/*
 * Starts WebServerStarter in a child JVM on a free port, with its user home, preferences and
 * AppDataPath inside a temporary folder. It then polls the root URL until the server answers and
 * checks that the answer is the modules page. The child's output goes to a log file, which becomes
 * the failure message if the server never comes up.
 */
package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the web server as the README does with the deprecated WebServerStarter: its configuration from -Dcc:
 * properties, its port from the start property serverPort. The user home and the preferences lie in a temporary folder.
 */
public class WebServerStarterTest
{
    @TempDir
    Path dir;

    @Test
    public void listsModules() throws Exception
    {
        // Binding port 0 lets the system pick a free port; the socket is closed again so the
        // server can take that port.
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        // The folder .systemPrefs is created under dir because dir is also the system preferences
        // root given to the child.
        Files.createDirectories( dir.resolve( ".systemPrefs" ) );
        Path log = dir.resolve( "log.txt" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Xmx1g", "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                                              "-Djava.util.prefs.systemRoot=" + dir, "-Dcc:AppDataPath=" + dir.resolve( "data" ), "-DserverPort=" + port,
                                              "-cp", System.getProperty( "java.class.path" ), WebServerStarter.class.getName() )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            HttpURLConnection connection = null;
            // Polls once a second: opening the connection or reading its response throws
            // IOException until the server listens; the assertion fails, with the log as its
            // message, after about 120 failed tries or as soon as the child has exited.
            for( int i = 0; connection == null; i++ )
            {
                try
                {
                    connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/" ).toURL().openConnection();
                    connection.getResponseCode();
                }
                catch( IOException e )
                {
                    connection = null;
                    assertTrue( i < 120 && process.isAlive(), Files.readString( log ) );
                    Thread.sleep( 1000 );
                }
            }
            assertEquals( 200, connection.getResponseCode() );
            String body = new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( body.contains( "<title>Modules</title>" ), body );
        }
        finally
        {
            // destroyForcibly is followed by waitFor, so the server has ended before the temporary
            // folder is deleted.
            process.destroyForcibly().waitFor();
        }
    }
}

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

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the servlet of the first servlet API, ReportServletVersion1, in a servlet container (Jetty, in its own process
 * with the user home and the preferences in a temporary folder) and sends it a report request for a report that does
 * not exist. Without a licence key the client limit refuses the request: the servlet answers with the engine's error
 * page that says why.
 */
public class ReportServletVersion1Test
{
    @TempDir
    Path dir;

    /**
     * Starts Jetty with the servlet on the given port.
     * @param args the port
     * @throws Exception if the server does not start
     */
    public static void main( String[] args ) throws Exception
    {
        Server server = new Server( Integer.parseInt( args[0] ) );
        ServletContextHandler context = new ServletContextHandler();
        // a servlet of the SingleThreadModel is given by its class
        context.addServlet( ReportServletVersion1.class, "/*" );
        server.setHandler( context );
        server.start();
        server.join();
    }

    @Test
    public void answersReportRequest() throws Exception
    {
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        Files.createDirectories( dir.resolve( ".systemPrefs" ) );
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        Path log = dir.resolve( "log.txt" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Xmx1g", "-Djava.awt.headless=true", "-Duser.language=en", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                                              "-Djava.util.prefs.systemRoot=" + dir, "-Dclearreports.configfile=" + config,
                                              "-cp", System.getProperty( "java.class.path" ), ReportServletVersion1Test.class.getName(), String.valueOf( port ) )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            HttpURLConnection connection = null;
            for( int i = 0; connection == null; i++ )
            {
                try
                {
                    connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/?report=" + dir.resolve( "sample.rpt" ).toUri() + "&init=pdf" ).toURL().openConnection();
                    connection.getResponseCode();
                }
                catch( IOException e )
                {
                    connection = null;
                    assertTrue( i < 120 && process.isAlive(), Files.readString( log ) );
                    Thread.sleep( 1000 );
                }
            }
            assertEquals( 500, connection.getResponseCode() );
            try( InputStream error = connection.getErrorStream() )
            {
                String body = new String( error.readAllBytes(), StandardCharsets.UTF_8 );
                assertTrue( body.contains( "No valid license key" ), body + "\n" + Files.readString( log ) );
            }
        }
        finally
        {
            process.destroyForcibly().waitFor();
        }
    }
}

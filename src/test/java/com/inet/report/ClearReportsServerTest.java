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
 * Starts the report server as the README does: ClearReportsServer, whose process starter runs the server in a sub
 * process, on the port of the start property serverPort, and sends it requests. The user home and the preferences lie in a temporary folder.
 */
public class ClearReportsServerTest
{
    @TempDir
    Path dir;

    private static String answer( int port, String path, int status ) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        assertEquals( status, connection.getResponseCode() );
        try( InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    @Test
    public void reportingServletAnswers() throws Exception
    {
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        Files.createDirectories( dir.resolve( ".systemPrefs" ) );
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' )
                        + "\nlog.levels={\"Config\"\\:3}\n" );
        Path log = dir.resolve( "log.txt" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "-Xmx1g", "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                                              "-Djava.util.prefs.systemRoot=" + dir, "-Dclearreports.configfile=" + config, "-DserverPort=" + port,
                                              "-cp", System.getProperty( "java.class.path" ), ClearReportsServer.class.getName() )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            HttpURLConnection connection = null;
            for( int i = 0; connection == null; i++ )
            {
                try
                {
                    connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/jsonrpc" ).toURL().openConnection();
                    connection.getResponseCode();
                }
                catch( IOException e )
                {
                    connection = null;
                    assertTrue( i < 120 && process.isAlive(), Files.readString( log ) );
                    Thread.sleep( 1000 );
                }
            }
            // the answer of the reporting plugin's JsonRpcServlet to a request without a command
            assertEquals( "application/clearreport-json", connection.getContentType() );
            String body = new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( body.contains( "Invalid Json RPC Url" ), body );
            // a path without a servlet gets the reporting plugin's error page (ErrorPageHandler) with the error's status
            HttpURLConnection noServlet = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/nosuchservlet" ).toURL().openConnection();
            assertEquals( 404, noServlet.getResponseCode() );
            String page = new String( noServlet.getErrorStream().readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( page.contains( "<title>Error</title>" ), page );
            String output = Files.readString( log );
            assertTrue( output.contains( "Initialize plugins with core plugin 'reporting'" ), output );
            String loaded = output.substring( output.indexOf( "Plugins loaded: " ) ).lines().findFirst().get();
            assertTrue( loaded.matches( ".*[\\[ ]reporting,.*" ) && loaded.contains( " webserver," ), loaded );
            // the reporting plugin's ReportPluginServlet at the root: without a licence key the engine refuses the report,
            // a missing report is not found, and the root without report lists the modules
            ExportTestRun.useConfigFolder( Files.createDirectories( dir.resolve( "engine" ) ) );
            Path report = dir.resolve( "hello.rpt" );
            RDC.saveEngine( report.toFile(), RDC.createEmptyEngine() );
            assertTrue( answer( port, "/?report=" + report.toUri(), 500 ).contains( "<h2>LicenseInvalid</h2>" ) );
            String missing = answer( port, "/?report=" + dir.resolve( "missing.rpt" ).toUri() + "&init=pdf", 500 );
            assertTrue( missing.contains( "Report file not found" ), missing );
            assertTrue( answer( port, "/", 200 ).contains( "<title>Modules</title>" ) );
        }
        finally
        {
            process.descendants().forEach( ProcessHandle::destroyForcibly );
            process.destroyForcibly().waitFor();
        }
    }
}

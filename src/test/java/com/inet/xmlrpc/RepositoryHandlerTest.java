/*
 * Starts Listener in a separate JVM whose home, preference roots, working directory and
 * configuration all lie in the temporary folder. The test posts an XML-RPC repository.listFolders
 * call to /xmlrpc, retrying while the server starts. It expects a fault that says no repository is
 * active, and the process is killed in the finally block.
 */
package com.inet.xmlrpc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.report.Listener;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository handler of the XML-RPC servlet of the standalone server (Listener, /xmlrpc): it lists the folders of
 * the repository that was active when the servlet started. Without licence no repository is active, so the call
 * answers with a fault.
 */
public class RepositoryHandlerTest
{
    @TempDir
    Path dir;

    @Test
    public void listFoldersWithoutActiveRepositoryIsAFault() throws Exception
    {
        // Binding port 0 and then closing the socket yields a port that was free, and that port is
        // passed to the child through -Dcc:listener.port.
        int port;
        try( ServerSocket socket = new ServerSocket( 0 ) )
        {
            port = socket.getLocalPort();
        }
        // The system preferences root is set to dir, and the JDK's file-based preferences store
        // keeps its system nodes in .systemPrefs under that root.
        Files.createDirectories( dir.resolve( ".systemPrefs" ) );
        // Backslashes are turned into slashes because Properties reads a backslash as an escape,
        // which would drop the separators of a Windows path.
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        Path log = dir.resolve( "log.txt" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // The child runs on the same Java binary and classpath, and its output goes to a log file
        // that becomes the failure message.
        Process process = new ProcessBuilder( java, "-Xmx1g", "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                                              "-Djava.util.prefs.systemRoot=" + dir, "-Dclearreports.configfile=" + config, "-Dcc:listener.port=" + port,
                                              "-cp", System.getProperty( "java.class.path" ), Listener.class.getName() )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            HttpRequest call = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/xmlrpc" ) ).header( "Content-Type", "text/xml" )
                            .POST( HttpRequest.BodyPublishers.ofString( "<methodCall><methodName>repository.listFolders</methodName>"
                                            + "<params><param><value><string></string></value></param></params></methodCall>" ) ).build();
            HttpResponse<String> response = null;
            // Retries once a second while the connection is refused. Attempt i=0 fails and waits;
            // the attempt with i=120 fails the test, as does any failure after the child has
            // exited.
            for( int i = 0; response == null; i++ )
            {
                try
                {
                    response = HttpClient.newHttpClient().send( call, HttpResponse.BodyHandlers.ofString() );
                }
                catch( IOException e )
                {
                    assertTrue( i < 120 && process.isAlive(), Files.readString( log ) );
                    Thread.sleep( 1000 );
                }
            }
            // Both checks are needed: the body must be an XML-RPC fault, and the fault must carry
            // the text "no repository active".
            assertTrue( response.body().contains( "<fault>" ) && response.body().contains( "no repository active" ), response.body() );
        }
        finally
        {
            // waitFor after destroyForcibly makes sure the child has exited before the temporary
            // folder is removed.
            process.destroyForcibly().waitFor();
        }
    }
}

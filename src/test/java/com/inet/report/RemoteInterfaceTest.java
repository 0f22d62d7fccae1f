package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the socket interface for scripting clients as the README does, RemoteInterface with its port as argument,
 * and sends it a report request in its protocol: the message type 1, then the parameters as one line. The answer comes
 * in blocks, each with its length in front. The request names a report that does not exist, so no report runs.
 */
public class RemoteInterfaceTest
{
    @TempDir
    Path dir;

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
                                              "-cp", System.getProperty( "java.class.path" ), RemoteInterface.class.getName(), String.valueOf( port ) )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            Socket socket = null;
            for( int i = 0; socket == null; i++ )
            {
                try
                {
                    socket = new Socket( "127.0.0.1", port );
                }
                catch( IOException e )
                {
                    assertTrue( i < 120 && process.isAlive(), Files.readString( log ) );
                    Thread.sleep( 1000 );
                }
            }
            try( Socket connection = socket )
            {
                connection.setSoTimeout( 120000 );
                OutputStream out = connection.getOutputStream();
                out.write( 1 );
                out.write( ( "report=" + dir.resolve( "sample.rpt" ).toUri() + "&init=pdf\n" ).getBytes( StandardCharsets.UTF_8 ) );
                out.flush();
                DataInputStream in = new DataInputStream( connection.getInputStream() );
                byte[] block = new byte[in.readInt()];
                in.readFully( block );
                // the engine answers that the report does not exist, with its error page
                String body = new String( block, StandardCharsets.UTF_8 );
                assertTrue( body.contains( "Report file not found" ) && body.contains( "sample.rpt" ), body + "\n" + Files.readString( log ) );
            }
        }
        finally
        {
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * A single byte written to the answer stream gets a block length of 1 in front.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void singleByteBlock() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new RemoteInterface.ApacheOutputStream( bytes ).write( 'A' );
        assertArrayEquals( new byte[] { 0, 0, 0, 1, 'A' }, bytes.toByteArray() );
    }
}

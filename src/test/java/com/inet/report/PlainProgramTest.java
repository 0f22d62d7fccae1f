package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An engine in a plain program (no server start): it exports a report behind the licence check, opens no port and its
 * JVM ends when main returns.
 */
public class PlainProgramTest
{
    @TempDir
    Path dir;

    /**
     * The plain program: exports a report as PDF and prints the ports of the web server.
     *
     * @param args the configuration folder
     * @throws Exception if the export fails
     */
    public static void main( String[] args ) throws Exception
    {
        ExportTestRun.useConfigFolder( Path.of( args[0] ) );
        byte[] pdf = ExportTestRun.export( "pdf", null );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        System.out.println( new String( pdf, 0, 5 ) + " webserver " + spm.isPluginLoaded( "webserver" ) + " ports "
                        + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS ) );
    }

    @Test
    public void opensNoPortAndEnds() throws Exception
    {
        Path log = dir.resolve( "log.txt" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder( java, "--add-exports=java.desktop/sun.font=ALL-UNNAMED", "--add-exports=java.desktop/sun.awt=ALL-UNNAMED",
                                              "-Djava.awt.headless=true", "-Duser.home=" + dir, "-cp", System.getProperty( "java.class.path" ),
                                              PlainProgramTest.class.getName(), dir.toString() )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
        try
        {
            // no web server thread keeps the JVM alive
            assertTrue( process.waitFor( 120, TimeUnit.SECONDS ), Files.readString( log ) );
            String output = Files.readString( log );
            assertEquals( 0, process.exitValue(), output );
            assertTrue( output.contains( "%PDF- webserver true ports null" ), output );
        }
        finally
        {
            process.destroyForcibly().waitFor();
        }
    }
}

/*
 * Runs the PDFC main class in a separate JVM against two blank one-page PDFs and a configuration
 * that only sets the data path, then checks the exit status and the captured output. Each test
 * writes its inputs into its own temporary folder and starts the process with that folder as both
 * working and home directory. It then waits up to two minutes and reads the output file back
 * before asserting.
 */
package com.inet.pdfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command line of the PDF comparison as its users do, in its own process, on a configuration without a licence.
 */
public class PDFCCommandLineTest
{
    /**
     * JUnit gives each test method its own folder, so both tests can reuse the same file names
     * without clashing.
     */
    @TempDir
    Path dir;

    @Test
    public void refusesWithoutLicense() throws Exception
    {
        for( String name : new String[] { "a.pdf", "b.pdf" } )
        {
            try( PDDocument doc = new PDDocument() )
            {
                doc.addPage( new PDPage() );
                doc.save( dir.resolve( name ).toFile() );
            }
        }
        // Backslashes become slashes because a properties file reads a backslash as an escape
        // character, which would mangle a Windows path.
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // The child reuses this JVM's class path. Its working directory is the temp folder, so the
        // relative names a.pdf and b.pdf resolve there. Standard error is merged with standard
        // output into out.txt.
        Process process = new ProcessBuilder( java, "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Dclearreports.configfile=" + config,
                                              "-cp", System.getProperty( "java.class.path" ), PDFC.class.getName(), "a.pdf", "b.pdf", "-export", "report" )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( dir.resolve( "out.txt" ).toFile() ).start();
        // If the child is still running after the timeout, exitValue below throws
        // IllegalThreadStateException, so the test fails instead of hanging.
        process.waitFor( 2, TimeUnit.MINUTES );
        String out = Files.readString( dir.resolve( "out.txt" ) );
        // The captured output is the failure message, so an unexpected exit status shows what the
        // child printed.
        assertEquals( 2, process.exitValue(), out );
        // the core plugin has loaded its reporting extensions (report presenter, print to PDF)
        assertFalse( out.contains( "PDFCCorePluginReporting" ), out );
    }

    @Test
    public void acceptsJavaPropertyArgument() throws Exception
    {
        for( String name : new String[] { "a.pdf", "b.pdf" } )
        {
            try( PDDocument doc = new PDDocument() )
            {
                doc.addPage( new PDPage() );
                doc.save( dir.resolve( name ).toFile() );
            }
        }
        Path config = Files.writeString( dir.resolve( "config.properties" ), "AppDataPath=" + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
        // a -D argument after the class name sets a property and the comparison goes on to the licence check
        Process process = new ProcessBuilder( java, "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Dclearreports.configfile=" + config,
                                              "-cp", System.getProperty( "java.class.path" ), PDFC.class.getName(), "-Dpdfc.test=1", "a.pdf", "b.pdf", "-export", "report" )
                        .directory( dir.toFile() ).redirectErrorStream( true ).redirectOutput( dir.resolve( "out.txt" ).toFile() ).start();
        process.waitFor( 2, TimeUnit.MINUTES );
        String out = Files.readString( dir.resolve( "out.txt" ) );
        assertEquals( 2, process.exitValue(), out );
    }
}

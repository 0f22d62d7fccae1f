package com.inet.setup.processing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The setup step of a generic servlet container builds the web application archive from the unpacked setup folder.
 */
public class ServletBuilderTest
{
    /**
     * A remote install writes generic/CONTEXT.war below the installation: the descriptor of the chosen servlet
     * version, the libraries, the core jars, the configuration under its own name and the root files, and reports
     * its progress to the setup.
     *
     * @param install the installation folder
     * @throws Exception if the archive can't be read
     */
    @Test
    public void genericServletStepBuildsTheWar( @TempDir Path install ) throws Exception
    {
        Path setup = install.resolve( "setup_tmp" );
        write( setup.resolve( "webxml/web2_5_or.xml" ), "<web-app version=\"2.5\"/>" );
        write( setup.resolve( "WEB-INF/classes/configuration.xml" ), "listenerPort=9000" );
        write( setup.resolve( "WEB-INF/lib/driver.jar" ), "jar" );
        write( setup.resolve( "core/ReportingEngine.jar" ), "core" );
        for( String root : new String[] { "Sample.jsp", "sample.rpt", "favicon.ico" } )
        {
            write( setup.resolve( root ), root );
        }
        List<Integer> progress = new ArrayList<>();

        new ProcessingGenericServlet().run( new RecordingHandler( progress ), new String[] { install.toString(), "reports", "2.5", "Default", "true", "" } );

        try( JarFile war = new JarFile( install.resolve( "generic/reports.war" ).toFile() ) )
        {
            TreeSet<String> names = new TreeSet<>();
            for( Enumeration<JarEntry> entries = war.entries(); entries.hasMoreElements(); )
            {
                names.add( entries.nextElement().getName() );
            }
            assertTrue( names.containsAll( List.of( "WEB-INF/web.xml", "WEB-INF/lib/driver.jar", "core/ReportingEngine.jar",
                                                    "WEB-INF/classes/configuration_Default.xml", "Sample.jsp", "sample.rpt",
                                                    "favicon.ico", "META-INF/MANIFEST.MF" ) ), names.toString() );
            assertEquals( "<web-app version=\"2.5\"/>", new String( war.getInputStream( war.getEntry( "WEB-INF/web.xml" ) ).readAllBytes(), StandardCharsets.UTF_8 ) );
        }
        assertTrue( progress.size() > 1 && progress.get( progress.size() - 1 ) < progress.get( 0 ), progress.toString() );
    }

    /**
     * A war file that can't be created is reported to the caller rather than taken as built.
     *
     * @param install the installation folder
     * @throws Exception if the setup folder can't be written
     */
    @Test
    public void uncreatableWarFails( @TempDir Path install ) throws Exception
    {
        Path setup = install.resolve( "setup_tmp" );
        write( setup.resolve( "WEB-INF/classes/configuration.xml" ), "listenerPort=9000" );
        write( install.resolve( "generic" ), "a file, not a folder" );
        ServletBuilder builder = new ServletBuilder();
        builder.setWarFile( install.resolve( "generic/reports.war" ).toFile() );
        builder.setLocalDir( setup.toString() + File.separator );
        builder.setConfigname( "Default" );
        builder.setWebXML( "2.5", false );
        builder.setHandler( new RecordingHandler( new ArrayList<>() ) );

        assertThrows( IOException.class, builder::createWar );
    }

    /** Writes a file and its folders. */
    private static void write( Path file, String text ) throws Exception
    {
        Files.createDirectories( file.getParent() );
        Files.writeString( file, text );
    }

    /**
     * A setup handler that keeps the step count first, then each reported step.
     */
    private static class RecordingHandler implements AbstractUIProcessHandler
    {
        private final List<Integer> progress;

        RecordingHandler( List<Integer> progress )
        {
            this.progress = progress;
        }

        @Override
        public void setMaxSteps( int max )
        {
            progress.add( max );
        }

        @Override
        public void progress( int substepNo, String message )
        {
            progress.add( substepNo );
        }

        @Override
        public void logOutput( String message, boolean stderr )
        {
            System.err.println( message );
        }

        @Override
        public void startProcessing( int noOfJobs )
        {
            // one job only
        }

        @Override
        public void startProcess( String name )
        {
            // one job only
        }

        @Override
        public void finishProcess()
        {
            // one job only
        }

        @Override
        public void finishProcessing( boolean unlockPrev, boolean unlockNext )
        {
            // one job only
        }

        @Override
        public void emitNotification( String message )
        {
            System.err.println( message );
        }

        @Override
        public boolean emitWarning( String title, String message )
        {
            System.err.println( title + ": " + message );
            return true;
        }

        @Override
        public void emitError( String title, String message )
        {
            throw new AssertionError( title + ": " + message );
        }

        @Override
        public void emitErrorAndBlockNext( String title, String message )
        {
            throw new AssertionError( title + ": " + message );
        }

        @Override
        public int askQuestion( String title, String question, int choices )
        {
            return ANSWER_YES;
        }

        @Override
        public int askQuestion( String title, String question, int choices, int defaultChoice )
        {
            return ANSWER_YES;
        }
    }
}

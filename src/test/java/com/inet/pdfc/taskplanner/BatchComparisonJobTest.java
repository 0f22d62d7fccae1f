package com.inet.pdfc.taskplanner;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.ComparisonJobsTest;
import com.inet.pdfc.taskplanner.result.ComparisonResult;
import com.inet.pdfc.taskplanner.resultaction.StorePermanentlyResultAction;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.FileSystemResultActionBuilder;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch comparison job of the plugin taskplanner.pdfc compares the files of two folders.
 */
public class BatchComparisonJobTest
{
    /**
     * Two folders with a changed PDF of the same name: the job pairs them and runs their comparison, which ends
     * with the refusal of the licence check as no licence key is installed.
     *
     * @param folder a temporary folder for the configuration, the data and the documents
     * @throws Exception if the test fails
     */
    @Test
    public void batchComparisonRunsBehindTheLicenceCheck( @TempDir Path folder ) throws Exception
    {
        ServerPluginManager spm = startServer( folder );
        try
        {
            assertTrue( spm.isPluginLoaded( "taskplanner.pdfc" ), spm.getPluginLoadError( "taskplanner.pdfc" ) );
            UserAccount user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( user.getID() );

            Path left = Files.createDirectories( folder.resolve( "left" ) );
            Path right = Files.createDirectories( folder.resolve( "right" ) );
            writePdf( left.resolve( "offer.pdf" ), "Price: 100 EUR" );
            writePdf( right.resolve( "offer.pdf" ), "Price: 120 EUR" );

            JobFactory<?> factory = (JobFactory<?>)spm.getSingleInstanceByName( JobFactory.class, "job.pdfc.batch", false );
            assertNotNull( factory );
            Map<String, String> properties = new HashMap<>();
            properties.put( "comparison.folder1", left.toString() );
            properties.put( "comparison.folder2", right.toString() );
            properties.put( "batch.failOnError", "true" );
            Job job = factory.createInstance( new JobDefinition( "job.pdfc.batch", properties ), null );

            JobResultContainer results = job.runJob();

            // the pair was compared in a comparison of its own, which the licence check refused
            List<Result> comparisons = results.getResults( StorePermanentlyResultAction.COMPARISON_FLAVOR );
            assertEquals( 1, comparisons.size() );
            PersistenceFactory persistences = spm.getSingleInstance( PersistenceFactory.class );
            CompareState state = persistences.getPersistence( ( (ComparisonResult)comparisons.get( 0 ) ).getGuid() ).getCompareState();
            assertEquals( State.ERROR, state.getState() );
            assertTrue( state.getError().getMessage().contains( "license key" ), state.getError().getMessage() );
        }
        finally
        {
            stopServer( spm );
        }
    }

    /**
     * Behind the licence check, the batch job writes its pdf, images and text exports through the result action
     * result.file: one file for the pair, with a single dot before the extension.
     *
     * @param folder a temporary folder for the configuration, the data and the documents
     * @throws Exception if the test fails
     */
    @Test
    public void batchComparisonWritesItsExports( @TempDir Path folder ) throws Exception
    {
        Map<String, String> properties = new HashMap<>();
        properties.put( "comparison.folder1", Files.createDirectories( folder.resolve( "left" ) ).toString() );
        properties.put( "comparison.folder2", Files.createDirectories( folder.resolve( "right" ) ).toString() );
        writePdf( folder.resolve( "left/offer.pdf" ), "Price: 100 EUR" );
        writePdf( folder.resolve( "right/offer.pdf" ), "Price: 120 EUR" );
        assertExportsWritten( folder, "job.pdfc.batch", properties );
    }

    /**
     * Behind the licence check, the single comparison job writes its pdf, images and text exports through the result
     * action result.file: one file for the pair, with a single dot before the extension.
     *
     * @param folder a temporary folder for the configuration, the data and the documents
     * @throws Exception if the test fails
     */
    @Test
    public void singleComparisonWritesItsExports( @TempDir Path folder ) throws Exception
    {
        Map<String, String> properties = new HashMap<>();
        properties.put( "comparison.document1", folder.resolve( "offer1.pdf" ).toString() );
        properties.put( "comparison.document2", folder.resolve( "offer2.pdf" ).toString() );
        writePdf( folder.resolve( "offer1.pdf" ), "Price: 100 EUR" );
        writePdf( folder.resolve( "offer2.pdf" ), "Price: 120 EUR" );
        assertExportsWritten( folder, "job.pdfc.comparison", properties );
    }

    /**
     * Starts the server and, in a profile of the user with the comparator that does the steps behind the licence
     * check, runs the job for each export format and writes its results with the result action result.file into a
     * folder of the format, which then holds one file.
     */
    private static void assertExportsWritten( Path folder, String jobName, Map<String, String> properties ) throws Exception
    {
        ServerPluginManager spm = startServer( folder );
        try
        {
            UserAccount user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( user.getID() );
            ProfilePersistenceManager profiles = spm.getSingleInstance( ProfilePersistenceManager.class );
            properties.put( "comparison.profile", profiles.create( user.getID(), ComparisonJobsTest.BehindTheCheckComparatorFactory.profile() ).getGUID().toString() );
            JobFactory<?> factory = (JobFactory<?>)spm.getSingleInstanceByName( JobFactory.class, jobName, false );
            ResultActionFactory<?> action = (ResultActionFactory<?>)spm.getSingleInstanceByName( ResultActionFactory.class, FileSystemResultActionBuilder.EXTENSION_NAME, false );
            for( String format : new String[] { "pdf", "images", "text" } )
            {
                properties.put( "comparison.exportformat", format );
                Path out = folder.resolve( "out-" + format );
                JobResultContainer results = factory.createInstance( new JobDefinition( jobName, properties ), null ).runJob();
                action.createInstance( new FileSystemResultActionBuilder( out.toString() ).create(), null ).handle( List.of( results ) );
                try( Stream<Path> files = Files.list( out ) )
                {
                    List<String> names = files.map( file -> file.getFileName().toString() ).collect( Collectors.toList() );
                    assertEquals( 1, names.size(), format + ": " + names );
                    assertFalse( names.get( 0 ).contains( ".." ), names.get( 0 ) );
                }
            }
        }
        finally
        {
            stopServer( spm );
        }
    }

    /**
     * Starts the server with its data in the folder and the comparator of the comparison server test, which does the
     * steps behind the licence check.
     */
    private static ServerPluginManager startServer( Path folder ) throws Exception
    {
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        // registered before the start, as the plugins register theirs, so the reset removes it
        spm.register( ComparatorFactory.class, new ComparisonJobsTest.BehindTheCheckComparatorFactory() );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        return spm;
    }

    /**
     * Stops the server that {@link #startServer(Path)} started.
     */
    private static void stopServer( ServerPluginManager spm )
    {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        spm.reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Writes a one page PDF with a line of text.
     */
    private static void writePdf( Path file, String text ) throws Exception
    {
        try( PDDocument doc = new PDDocument() )
        {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) )
            {
                content.beginText();
                content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                content.newLineAtOffset( 72, 700 );
                content.showText( text );
                content.endText();
            }
            doc.save( file.toFile() );
        }
    }
}

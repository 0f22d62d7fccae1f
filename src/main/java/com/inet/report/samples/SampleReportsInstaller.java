/*
 * Extracts the bundled sample report zip into application persistence, and only when persistence
 * is file based. installSampleReports returns early if the target folder already exists or the zip
 * cannot be obtained; otherwise extractZip walks the entries and copyReport writes each file
 * entry. Failures are only logged, and files already written are left in place.
 */
package com.inet.report.samples;

import static com.inet.report.samples.SampleReportsServerPlugin.LOGGER;
import static com.inet.report.samples.SampleReportsServerPlugin.SAMPLE_REPORTS_PLUGIN_NAME;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.SuppressFBWarnings;

/**
 * Installs sample reports from plugin resources to the application persistence.
 */
public class SampleReportsInstaller
{

    /**
     * Creates the sample reports dir and installs the sample reports from the plugin ressources.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "The destination is checked to be a known location without user input" )
    public static void installSampleReports()
    {
        if( !Persistence.isFilePersistence() )
        {
            return;
        }
        PersistenceEntry targetFolder = Persistence.getInstance().resolve( SAMPLE_REPORTS_PLUGIN_NAME );
        // An existing folder means the samples were installed before; existing files are never
        // updated.
        if( targetFolder.exists() )
        {
            return;
        }
        ResourceFile sampleReports = null;
        try
        {
            sampleReports = ServerPluginManager.getInstance().getPluginFile( SAMPLE_REPORTS_PLUGIN_NAME, SAMPLE_REPORTS_PLUGIN_NAME + ".zip" );
        }
        catch( IOException e )
        {
            // can not get sample reports resource - do nothing
        }
        // A missing zip and a swallowed IOException both end here without creating anything.
        if( sampleReports == null )
        {
            LOGGER.error( "[SampleReports] Source of Sample Resports not found in plugin - not adding or updating any sample reports." );
            return;
        }
        try
        {
            extractZip( sampleReports, targetFolder );
        }
        catch( IOException e )
        {
            // Only logged; entries written before the error stay in persistence.
            LOGGER.error( e );
        }
    }


    private static void extractZip( ResourceFile sampleReports, PersistenceEntry targetFolder ) throws IOException
    {
        LogManager.getApplicationLogger().info( "[SampleReports] Copy sample reports to directory: " + targetFolder );
        ZipInputStream inZip = new ZipInputStream( sampleReports.getInputStream() );
        ZipEntry entry = null;
        try
        {
            while( ( entry = inZip.getNextEntry() ) != null )
            {
                // Each entry name is resolved relative to the target folder, keeping the zip's
                // subfolder layout.
                PersistenceEntry file = targetFolder.resolve( entry.getName() );
                // Directory entries are skipped, since they have no content to copy.
                if( !entry.isDirectory() )
                {
                    copyReport( inZip, file );
                }
            }
        }
        finally
        {
            if( inZip != null )
            {
                inZip.close();
            }
        }
    }

    private static void copyReport( ZipInputStream inZip, PersistenceEntry file ) throws IOException
    {
        // try-with-resources closes only the output stream, so inZip stays open for the next
        // entry.
        try( OutputStream outStream = file.getOutputStream() )
        {
            IOFunctions.copyData( inZip, outStream );
        }
    }

}

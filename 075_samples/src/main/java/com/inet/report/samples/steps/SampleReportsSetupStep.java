/*
 * Copies the sample reports bundled as a zip in this plugin into a Drive folder named after the
 * plugin id, as an automatic setup step. hasPendingTasks and execute make the same checks inside a
 * privileged user account scope: an existing sample folder or either of two legacy sample reports
 * means there is nothing to do, and hasPendingTasks also answers false without a drive license.
 * Otherwise execute fetches the zip from the plugin, creates the folder and lets copySampleReports
 * stream each file entry into Drive. If an I/O error happens during the copy, the new folder is
 * deleted and the error is rethrown as StepExecutionException.
 */
package com.inet.report.samples.steps;

import static com.inet.report.samples.SampleReportsServerPlugin.SAMPLE_REPORTS_PLUGIN_NAME;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

/**
 * The {@link SetupStep} to copy sample reports to Drive
 *
 */
public class SampleReportsSetupStep extends AutoSetupStep<EmptyStepConfig>
{
    /**
     * the priority of this step
     */
    public static final SetupStepPriority PRIORITY = new SetupStepPriority( 4550 );

    /**
     * The key for this step
     */
    public static final StepKey STEP_KEY = new StepKey( "sampleDriveReports" );

    /**
     * Text bundle that supplies the step's display name and its execution message.
     */
    private static final I18nMessages MESSAGES = new I18nMessages(
        "com.inet.report.samples.steps.i18n.SetupSteps", SampleReportsSetupStep.class );


    /**
     * {@inheritDoc}
     */
    @Override
    public StepKey stepKey()
    {
        return STEP_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPendingTasks()
    {
        // Without a drive license the step reports no pending work; execute itself does not check
        // the license.
        if( !ConfigKeyParser.hasValidLicenseFor( "drive" ) )
        {
            return false;
        }
        // The Drive lookups run in a privileged scope that try-with-resources closes on every
        // return path.
        try( var scope = UserAccountScope.createPrivileged() )
        {
            DriveEntry folder = getSampleFolder();
            // resolve is Nullable, so a null result and an entry that does not exist both count as
            // a missing sample folder.
            if( folder != null && folder.exists() )
            {
                return false;
            }
            if( hasLegacySampleReports() )
            {
                return false;
            }
            // Reached only when licensed, with no sample folder and no legacy samples.
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute( EmptyStepConfig info, Map<String, String> inputProvider ) throws StepExecutionException
    {
        try
        {
            // Repeats the folder and legacy checks of hasPendingTasks, so existing content is
            // never overwritten even when execute is called directly.
            try( var scope = UserAccountScope.createPrivileged() )
            {
                DriveEntry folder = getSampleFolder();
                if( folder != null && folder.exists() )
                {
                    SetupLogger.LOGGER.info( "[SampleReports] Drive entry for sample reports already exists - not adding or updating any sample reports." );
                    return;
                }
                // do not add sample reports if those of the old repository already exist
                if( hasLegacySampleReports() )
                {
                    SetupLogger.LOGGER.info( "[SampleReports] Drive entry for sample reports from old repository already exists - not adding or updating any sample reports." );
                    return;
                }
                // An IOException is swallowed, so a failed lookup and a missing zip both end in
                // the same error log and return.
                ResourceFile sampleReports = null;
                try
                {
                    sampleReports = ServerPluginManager.getInstance().getPluginFile( SAMPLE_REPORTS_PLUGIN_NAME, SAMPLE_REPORTS_PLUGIN_NAME + ".zip" );
                }
                catch( IOException e )
                {
                    // can not get sample reports resource - do nothing
                }
                if( sampleReports == null )
                {
                    SetupLogger.LOGGER.error( "[SampleReports] Source of Sample Resports not found in plugin - not adding or updating any sample reports." );
                    return;
                }
                // The folder is created only after the zip was found, so a missing zip does not
                // leave an empty folder behind that would block later runs.
                folder = createSampleFolder();
                copySampleReports( sampleReports, folder );
            }
        }
        catch( DriveOperationConflictException ex )
        {
            // A Drive conflict from creating the folder or writing an entry is only logged, so the
            // step does not fail.
            SetupLogger.LOGGER.error( "[SampleReports] An exception occured during drive location creation. ", ex );
        }
    }


    @Nullable
    private DriveEntry getSampleFolder()
    {
        // Resolves "/samplereports", the same location checked before installing.
        return Drive.getInstance().resolve( "/" + SAMPLE_REPORTS_PLUGIN_NAME );
    }

    @Nullable
    private DriveEntry createSampleFolder() throws DriveOperationConflictException
    {
        // Creates the folder named by the plugin id, passing an empty string as the parent; a
        // conflict reaches execute as DriveOperationConflictException.
        return Drive.getInstance().createFolder( "", SAMPLE_REPORTS_PLUGIN_NAME );
    }

    private boolean hasLegacySampleReports()
    {
        // Either of these two reports in its old location is enough to treat the samples as
        // already installed.
        DriveEntry employeeSample = Drive.getInstance().resolve( "/application/empoftheyear.rpt" );
        DriveEntry chartSample = Drive.getInstance().resolve( "/feature/bars3dchartsample.rpt" );
        return employeeSample != null && employeeSample.exists()
            || chartSample != null && chartSample.exists();
    }

    private void copySampleReports( ResourceFile sampleReports, DriveEntry targetFolder ) throws StepExecutionException, DriveOperationConflictException
    {
        try
        {
            SetupLogger.LOGGER.info( "[SampleReports] Copy sample reports to directory: " + targetFolder );
            // The zip is read as a stream, entry by entry, without being extracted to disk first.
            ZipInputStream inZip = new ZipInputStream( sampleReports.getInputStream() );
            ZipEntry entry = null;
            try
            {
                while( ( entry = inZip.getNextEntry() ) != null )
                {
                    // The entry name is appended to the target folder path, for example folder
                    // "/samplereports" and entry "a/b.rpt" give "/samplereports/a/b.rpt".
                    Path path = Path.of( targetFolder.getPath(), entry.getName() );
                    // Directory entries carry no data, so only file entries are written.
                    if( entry.isDirectory() )
                    {
                        continue;
                    }
                    // The wrapper's close does nothing, so if createOrReplace closes the stream it
                    // gets, inZip stays open for the next entry. ZipInputStream reports end of
                    // stream at the end of the current entry, so each read stops there.
                    Drive.getInstance().createOrReplace( path, new FilterInputStream( inZip )
                    {
                        @Override
                        public void close() throws IOException
                        {
                            // do not close the ZipInputStream
                        }
                    } );
                }
            }
            finally
            {
                if( inZip != null )
                {
                    // Closing the zip stream also releases the stream from the plugin resource.
                    inZip.close();
                }
            }
        }
        catch( IOException e )
        {
            // Removes the partly filled folder so that the existence check does not skip the
            // install next time, then reports the failure to the setup wizard.
            targetFolder.delete( null );
            throw new StepExecutionException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SetupStepPriority getPriority()
    {
        return PRIORITY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getStepDisplayName()
    {
        return MESSAGES.getMsg( "sampleDrive.displayName" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        // The message is looked up each time the getter is called, not when the step is built.
        return () -> MESSAGES.getMsg( "sampleDrive.executionMessage" );
    }
}

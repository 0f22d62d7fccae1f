package com.inet.report.samples.steps;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.samples.SampleReportsServerPlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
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
 * A localized {@link AutoSetupStep} which adds the sample reports to the drive repository.
 *
 */
public class SampleReportsSetupStep extends AutoSetupStep {

    /**
     * Here you specify a priority to set the ordering of this step
     */
    public static final SetupStepPriority sampleStepPriority = new SetupStepPriority(4000);

    /**
     * The key of this step
     */
    public static final StepKey sampleStepKey = new StepKey("sampleDriveReports");

    private static final I18nMessages MSG = new I18nMessages("com.inet.report.samples.steps.i18n.SetupSteps", SampleReportsSetupStep.class); //$NON-NLS-1$

    /**
     * @return the key of this step
     */
    @Override
    public StepKey stepKey() {
        return sampleStepKey;
    }

    /**
     * Return information if this step should be executed.
     * If the step return <code>false</code> then is is not called and finished.
     * 
     * @return <code>true</code>, the step is executed else it is set as done.
     */
    @Override
    public boolean hasPendingTasks() {
        // Without a drive license the step reports no pending work, so the wizard marks it done
        // instead of failing on drive access.
        if( !ConfigKeyParser.hasValidLicenseFor( "drive" ) ) {
            return false;
        }
        
        // The existence check runs in a privileged scope, like the setup itself, so it sees the
        // same drive state the copy would write into.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) { // needed for accessing the drive
            DriveEntry samplesEntry = findSampleFolder();
            
            // The step stays pending while the folder is missing, whether resolve returns null or
            // an entry that does not exist.
            return samplesEntry == null || !samplesEntry.exists();
        }
    }
    
    /**
     * Create the sample reports
     * 
     * @param config the configuration of this step
     * @param runtimeContent The additional values. If a step need some information provided by the previous steps but is
     *            the data not part of configuration it can get them from this map.
     */
    public void runSampleSetup( EmptyStepConfig config, Map<String, String> runtimeContent )
            throws StepExecutionException {
        
        try ( UserAccountScope scope = UserAccountScope.createPrivileged() ) { // needed for accessing the drive
            DriveEntry samplesFolder = findSampleFolder();
            // An existing samples folder is left untouched, so running the step again never
            // overwrites reports a user may have edited.
            if( samplesFolder != null && samplesFolder.exists() ) {
                // The sample reports are already installed. We will not overwrite anything.
                SetupLogger.LOGGER.info(
                        "[SampleReports] Drive entry for sample reports already exists - not adding or updating any sample reports.");
                return;
            }
    
            ResourceFile sampleReportsZip = null;
            // A missing zip surfaces either as an exception or as null; both end in the same
            // logged error below.
            try {
                sampleReportsZip = ServerPluginManager.getInstance().getPluginFile(SampleReportsServerPlugin.SAMPLE_REPORTS_PLUGIN_NAME,
                        "samplereports.zip");
            } catch( IOException e ) {
                // not found
            }
    
            if( sampleReportsZip == null ) {
                SetupLogger.LOGGER.error(
                        "[SampleReports] Source of Sample Resports not found in plugin - not adding or updating any sample reports.");
                return;
            }
    
            // The folder is created only after the zip is known to exist, so a missing source
            // leaves no empty folder behind.
            samplesFolder = createSampleFolder();
            copyReportsToDrive( sampleReportsZip, samplesFolder );
        } catch( DriveOperationConflictException e ) {
            SetupLogger.LOGGER.error( "[SampleReports] An exception occured during drive location creation. ", e );
        }
    }

    @Nullable
    private DriveEntry findSampleFolder() {
        return Drive.getInstance().resolve( "/samplereports" );
    }

    @Nullable
    private DriveEntry createSampleFolder() throws DriveOperationConflictException {
        return Drive.getInstance().createFolder( "", "samplereports" );
    }

    private void copyReportsToDrive( ResourceFile sampleReportsZip, DriveEntry samplesFolder ) throws StepExecutionException, DriveOperationConflictException {
        try {
            SetupLogger.LOGGER.info( "[SampleReports] Copy sample reports to directory: " + samplesFolder );

            // The zip is read as a stream; each getNextEntry call positions it at the next entry's
            // data.
            ZipInputStream zin = new ZipInputStream( sampleReportsZip.getInputStream() );
            try {
                for( ZipEntry entry = null; (entry = zin.getNextEntry()) != null; ) {
                    // Entry names are resolved under the samples folder, so the zip's directory
                    // layout is kept in the drive.
                    Path target = Path.of( samplesFolder.getPath(), entry.getName() );
                    // Directory entries carry no content and are skipped, leaving createOrReplace
                    // to handle the target path.
                    if( entry.isDirectory() ) {
                        continue;
                    }

                    // The wrapper ignores close, so the drive can close what it was given without
                    // ending the shared zip stream before later entries are read.
                    Drive.getInstance().createOrReplace( target, new FilterInputStream( zin ) {
                        @Override
                        public void close() throws IOException {
                            // do not close the input stream or getting the next element of the ZipInputStream fails
                        }
                    } );
                }
            } finally {
                if( zin != null ) {
                    zin.close();
                }
            }
        } catch( IOException e ) {
            // Any read failure deletes the whole samples folder; hasPendingTasks then reports work
            // again and a later run starts clean.
            samplesFolder.delete( null ); // clean up any previous changes
            throw new StepExecutionException( e );
        } 
    }

    @Override
    public SetupStepPriority getPriority() {
        return sampleStepPriority;
    }

    @Override
    public String getStepDisplayName() {
        return MSG.getMsg("sampleDrive.displayName"); //$NON-NLS-1$
    }

    public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig stepConfig ) {
        return () -> MSG.getMsg("sampleDrive.executionMessage"); //$NON-NLS-1$
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( StepConfiguration stepConfig ) {
        // The wizard hands this step an EmptyStepConfig; another configuration type would fail
        // this cast.
        return createExecutionInfoMessage( (EmptyStepConfig) stepConfig );
    }

    @Override
    public void execute( StepConfiguration stepConfig, Map runtimeContent ) throws StepExecutionException {
        // Same cast as above; the raw map is passed through unchanged as runtime content.
        runSampleSetup( (EmptyStepConfig) stepConfig, runtimeContent );
    }
}

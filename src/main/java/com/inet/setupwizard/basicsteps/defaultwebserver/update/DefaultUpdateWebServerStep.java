/*
 * Brings the web server setup record in the installation directory up to the version of the
 * running application after an update. hasPendingTasks and execute each read the record afresh
 * from the file, so the file is the only state they share. The step is pending only when a record
 * exists and its version string differs from the one currentVersion derives. execute then rewrites
 * the record, keeping type, address and protocol and replacing only the version.
 */
package com.inet.setupwizard.basicsteps.defaultwebserver.update;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInFileIO;

/**
 * After an update of the application, brings the setup record of the own web server in the installation directory
 * to the new version. It is pending if the record was written by another version.
 */
public class DefaultUpdateWebServerStep extends AutoSetupStep<EmptyStepConfig>
{
    /** the key of the step */
    public static final StepKey              KEY = new StepKey( "defaultUpdateWebServer" );

    /**
     * Points at proxysetup.properties in the installation directory, so the pending check and
     * execute read the same file.
     */
    private final ProxySetupMetaDataInFileIO metaData;

    /**
     * @param installDir the installation directory
     */
    public DefaultUpdateWebServerStep( @Nonnull Path installDir )
    {
        this.metaData = new ProxySetupMetaDataInFileIO( installDir );
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return "Web server update";
    }

    @Override
    public boolean hasPendingTasks()
    {
        ProxySetupMetaData data = metaData.read();
        // Without a record the own web server was never set up here, so nothing is pending.
        // Example: a record written by 1.0 while the application reports 2.0 is pending, and after
        // execute stores 2.0 it no longer is.
        return data != null && !data.getVersion().equals( currentVersion() );
    }

    @Override
    public void execute( EmptyStepConfig configuration, Map<String, String> stepMetaData ) throws StepExecutionException
    {
        ProxySetupMetaData data = metaData.read();
        // The record may be gone between the pending check and execution; then there is nothing to
        // carry over.
        if( data == null )
        {
            return;
        }
        String version = currentVersion();
        try
        {
            // save replaces the whole record, so the other three fields are copied from the old
            // one to keep them.
            metaData.save( new ProxySetupMetaData( data.getType(), data.getAddress(), data.getProtocol(), version ) );
            SetupLogger.LOGGER.info( "[WebServer] Setup of version " + data.getVersion() + " updated to " + version );
        }
        catch( IOException ex )
        {
            throw new StepExecutionException( ex );
        }
    }

    /**
     * @return the version of the running application, empty if unknown
     */
    private static String currentVersion()
    {
        ApplicationDescription description = ServerPluginManager.getInstance().getOptionalInstance( ApplicationDescription.class );
        // A missing application description and one without a version both give the empty string,
        // which is then the version compared and stored.
        return description == null || description.getVersion() == null ? "" : description.getVersion().toString();
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 510 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
    {
        return () -> "Update the setup of the web server";
    }
}

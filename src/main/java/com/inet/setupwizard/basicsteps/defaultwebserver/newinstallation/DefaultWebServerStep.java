/*
 * Reads the listener port from the current configuration with ProxyConnectionRecognizer, checks it
 * with the PortChecker and, only if it passes, hands port and configuration to the updater.
 * SetupStepsRunner calls execute only while hasPendingTasks is true, and any
 * StepExecutionException thrown here makes that run stop with this step recorded as the failed
 * one.
 */
package com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.shared.servlet.PortChecker;

/**
 * On a new installation, sets up the own web server of the application: a free port for its listener. The step is
 * pending as long as no setup record exists.
 */
public class DefaultWebServerStep extends AutoSetupStep<EmptyStepConfig>
{
    /** the key of the step */
    public static final StepKey                     KEY = new StepKey( "defaultWebServer" );

    /**
     * Appears only in the invalid-port error message.
     */
    private final Path                              installDir;

    private final PortChecker                       portChecker;

    private final WebServerStepConfigurationUpdater updater;

    private final ProxySetupMetaDataReader          metaDataReader;

    /**
     * @param installDir the installation directory
     * @param portChecker checks the ports
     * @param updater writes the settings and the record
     * @param metaDataReader reads the record
     */
    public DefaultWebServerStep( @Nonnull Path installDir, @Nonnull PortChecker portChecker, @Nonnull WebServerStepConfigurationUpdater updater, @Nonnull ProxySetupMetaDataReader metaDataReader )
    {
        this.installDir = installDir;
        this.portChecker = portChecker;
        this.updater = updater;
        this.metaDataReader = metaDataReader;
    }

    @Override
    public StepKey stepKey()
    {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return "Web server";
    }

    @Override
    public boolean hasPendingTasks()
    {
        // A non-null result from the reader makes the runner skip the step.
        return metaDataReader.read() == null;
    }

    @Override
    public void execute( EmptyStepConfig configuration, Map<String, String> metaData ) throws StepExecutionException
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        int port = new ProxyConnectionRecognizer().getPort( current );
        // The checker takes text, so a port of 8080 is checked as "8080".
        if( !portChecker.isValidPort( Integer.toString( port ) ) )
        {
            // There is no underlying exception, so the cause is null.
            throw new StepExecutionException( "Invalid port " + port + " for the web server in " + installDir, null );
        }
        try
        {
            // Reached only after the port check passed, so an invalid port never gets to the
            // updater.
            updater.update( current, port );
        }
        catch( IOException ex )
        {
            // Wrapping makes a failed write count as a step failure, which stops the setup.
            throw new StepExecutionException( ex );
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // StepsRepository orders the steps by this value, and steps with equal priority keep their
        // registration order.
        return new SetupStepPriority( 500 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
    {
        // The runner appends this text to its "Execute step" log line.
        return () -> "Set up the web server";
    }
}

package com.inet.setupwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.setupwizard.steps.license.LicenseSystemInformationProvider;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsRunner;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.license.LicenseStepConfigChecker;
import com.inet.setupwizard.basicsteps.license.TrialLicenseKeyProvider;
import com.inet.setupwizard.basicsteps.permissions.init.SystemPermissionInitStep;
import com.inet.setupwizard.basicsteps.webserver.ProxyConnectionRecognizer;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepConfigurationUpdater;
import com.inet.setupwizard.basicsteps.webserver.WebServerStepInitialConfigurationCreator;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the steps of the setup on a fresh temporary configuration.
 */
public class SetupWizardTest
{

    /**
     * The steps the setup plugin of the reporting application registers run in the order of their priority; without a
     * licence key the licence step requests a trial key, which is refused, and the setup stops there.
     *
     * @param folder a temporary folder for the configuration, the data and the preferences
     * @throws Exception if the test fails
     */
    @Test
    public void stepsRunInOrderUntilLicenceRefusal( @TempDir Path folder ) throws Exception
    {
        String oldHome = System.getProperty( "user.home" );
        System.setProperty( "user.home", folder.toString() );
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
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
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            assertTrue( spm.isPluginLoaded( "setupwizard" ), spm.getPluginLoadError( "setupwizard" ) );
            // the run that the plugin starts when the plugins are initialized must end before the steps are registered
            for( Thread thread : Thread.getAllStackTraces().keySet() )
            {
                if( "Setup".equals( thread.getName() ) )
                {
                    thread.join( 60000 );
                }
            }

            // the steps as the setup plugin of the reporting application registers them, here in reverse priority
            ProxySetupMetaDataInConfigurationIO metaDataReader = new ProxySetupMetaDataInConfigurationIO();
            PortChecker portChecker = new PortChecker();
            WebServerStepConfigurationUpdater updater = new WebServerStepConfigurationUpdater( new WebServerStepInitialConfigurationCreator( new ProxyConnectionRecognizer(), "reporting" ), metaDataReader, portChecker );
            spm.register( SetupStep.class, new SystemPermissionInitStep( Permission.valueOfExistingOrCreate( "reporting" ) ) );
            spm.register( SetupStep.class, new LicenseStep( new LicenseStepConfigChecker(), new TrialLicenseKeyProvider(), new LicenseSystemInformationProvider() ) );
            spm.register( SetupStep.class, new DefaultWebServerStep( folder, portChecker, updater, metaDataReader ) );

            SetupStepsRunner.Result result = new SetupStepsRunner().run( spm );
            assertEquals( Arrays.asList( DefaultWebServerStep.KEY, LicenseStep.KEY ), result.getExecutedSteps() );
            assertEquals( LicenseStep.KEY, result.getFailedStep() );
            assertTrue( result.getFailure().getMessage().contains( "No trial licence" ), result.getFailure().getMessage() );
            // the web server step recorded the setup
            assertTrue( metaDataReader.read() != null );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
            System.setProperty( "user.home", oldHome );
        }
    }
}

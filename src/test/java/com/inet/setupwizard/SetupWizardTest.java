package com.inet.setupwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsRunner;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.defaultwebserver.newinstallation.DefaultWebServerStep;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
            // the run that the plugin starts when the plugins are initialized must end first
            for( Thread thread : Thread.getAllStackTraces().keySet() )
            {
                if( "Setup".equals( thread.getName() ) )
                {
                    thread.join( 60000 );
                }
            }

            assertTrue( spm.isPluginLoaded( "crsetupwizard" ), spm.getPluginLoadError( "crsetupwizard" ) );
            // the run at the start executed the web server step of the reporting setup plugin, which recorded the setup,
            // and stopped at the licence step
            ProxySetupMetaDataInConfigurationIO metaDataReader = new ProxySetupMetaDataInConfigurationIO();
            assertTrue( metaDataReader.read() != null );

            // a second run: the web server step ran once, the licence step is pending and refused again
            SetupStepsRunner.Result result = new SetupStepsRunner().run( spm );
            assertEquals( Arrays.asList( LicenseStep.KEY ), result.getExecutedSteps() );
            assertEquals( LicenseStep.KEY, result.getFailedStep() );
            assertTrue( result.getFailure().getMessage().contains( "No trial licence" ), result.getFailure().getMessage() );
            // the steps the plugin registered, in the order of their priority
            List<SetupStep<?>> steps = new ArrayList<>();
            for( SetupStep<?> step : spm.get( SetupStep.class ) )
            {
                steps.add( step );
            }
            List<StepKey> order = new ArrayList<>();
            for( SetupStep<?> step : new StepsRepository( steps ).getSteps() )
            {
                order.add( step.stepKey() );
            }
            assertTrue( order.indexOf( DefaultWebServerStep.KEY ) >= 0 && order.indexOf( DefaultWebServerStep.KEY ) < order.indexOf( LicenseStep.KEY ), order.toString() );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
            System.setProperty( "user.home", oldHome );
        }
    }
}

/*
 * Command-line entry point that uninstalls the application. It first switches the current
 * configuration to the one named by a system property, or to a proposed default when that property
 * does not name a usable configuration. It then runs an uninstaller for the reporting plug-in that
 * removes the whole working directory, and exits the JVM.
 */
package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.setup.ConfigInfo;
import com.inet.config.setup.ConfigurationApplicabilityChecker;
import com.inet.config.setup.FullConfigurationNameParser;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.uninstall.Uninstaller;

import java.net.URL;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.IntPredicate;

/**
 * Launches the uninstaller with the proper configuration.
 */
@InternalApi
public class UninstallerLauncher
{

    /**
     * @param args the command line arguments
     */
    public static void main( String[] args )
    {
        // Runs before the uninstaller is created, so the current configuration is already switched
        // when uninstalling starts.
        applyUninstallConfiguration();
        Uninstaller uninstaller = new Uninstaller( args, new ClearReportsApplicationDescription().getApplicationName(), ServerPluginManager.getInstance() )
        {
            // Paths.get("") resolves to the process working directory, so everything under that
            // directory is removed, not just a subfolder.
            @Override
            protected void deleteWorkingDir()
            {
                // delete complete folder
                deleteRecursively( Paths.get( "" ).toAbsolutePath() );
            }
        };
        URL uninstallerLogoURL = UninstallerLauncher.class.getClassLoader().getResource( "com/inet/report/images/crlogo.png" );
        uninstaller.uninstall( new ReportingServerPlugin(), uninstallerLogoURL, null );
        // Exits explicitly so the process ends even if threads started during uninstalling are
        // still running.
        System.exit( 0 );
    }

    private static void applyUninstallConfiguration()
    {
        // Only configurations in a scope that ConfigurationManager reports as writeable may be
        // chosen.
        IntPredicate isWriteableConfigurationScope = scope -> ConfigurationManager.isWriteable( scope );

        String configNameSystemProperty = System.getProperty( "clearreports.config" );
        Optional<ConfigInfo> configInfo = new ConfigurationApplicabilityChecker( new FullConfigurationNameParser() )
            .parseIfCanRunWithThatConfig( configNameSystemProperty, isWriteableConfigurationScope );
        // When the property is missing or names a configuration that cannot be used, a proposed
        // default is used instead, and nothing is switched if there is none.
        if( configInfo.isPresent() )
        {
            ConfigInfo parsedConfigInfo = configInfo.get();
            activateConfiguration( parsedConfigInfo.scope(), parsedConfigInfo.name() );
        }
        else
        {
            new CRDefaultConfigurationProposer()
                .proposeDefaultConfigurationToUninstall()
                .ifPresent( info -> activateConfiguration( info.scope(), info.name() ) );
        }
    }

    private static void activateConfiguration( int scope, String name )
    {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        Configuration configurationToActivate = configurationManager.get( scope, name );

        // A configuration that cannot be found is ignored, and one that is already current is not
        // set again.
        if( configurationToActivate != null && !configurationToActivate.equals( configurationManager.getCurrent() ) )
        {
            configurationManager.setCurrent( configurationToActivate );
        }
    }
}

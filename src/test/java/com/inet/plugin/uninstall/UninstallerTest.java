package com.inet.plugin.uninstall;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInConfigurationIO;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The uninstaller lets every plugin remove what it installed.
 */
public class UninstallerTest
{
    /**
     * The setup of the reporting application records its web server setup in the configuration; a quiet uninstall
     * (which keeps the files) removes that record again.
     *
     * @param folder a temporary folder for the configuration, the data and the preferences
     * @throws Exception if the test fails
     */
    @Test
    public void uninstallRemovesTheWebServerSetupRecord( @TempDir Path folder ) throws Exception
    {
        String oldHome = System.getProperty( "user.home" );
        System.setProperty( "user.home", folder.toString() );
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
        ServerPluginDescription core = spm.loadCoreServerPluginDescriptionForServerStart( null );
        spm.init( core );
        try
        {
            assertTrue( spm.isPluginLoaded( "crsetupwizard" ), spm.getPluginLoadError( "crsetupwizard" ) );
            // the setup run that the plugins start must end first
            for( Thread thread : Thread.getAllStackTraces().keySet() )
            {
                if( "Setup".equals( thread.getName() ) )
                {
                    thread.join( 60000 );
                }
            }
            ProxySetupMetaDataInConfigurationIO record = new ProxySetupMetaDataInConfigurationIO();
            assertNotNull( record.read() );

            new Uninstaller( new String[] { "-quiet" }, "test", spm ).uninstall( (CoreServerPlugin)core.getServerPlugin() );

            assertNull( record.read() );
        }
        finally
        {
            System.clearProperty( Uninstaller.SYSTEM_PROPERTY );
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
            System.setProperty( "user.home", oldHome );
        }
    }
}

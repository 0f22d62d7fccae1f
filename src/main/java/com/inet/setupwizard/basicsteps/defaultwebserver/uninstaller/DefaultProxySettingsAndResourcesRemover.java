package com.inet.setupwizard.basicsteps.defaultwebserver.uninstaller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataInFileIO;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;

/**
 * On uninstall, removes the setup record of the web server and, if the installation directory holds it, the record
 * file there.
 */
public class DefaultProxySettingsAndResourcesRemover
{
    /**
     * Remove the record of the web server setup if one exists.
     * @param installDir the installation directory
     * @param metaDataReader where the record is kept
     */
    public void removeProxySettingsAndResourcesIfNeeded( @Nonnull Path installDir, @Nonnull ProxySetupMetaDataReader metaDataReader )
    {
        try
        {
            ProxySetupMetaData data = metaDataReader.read();
            if( data != null )
            {
                metaDataReader.delete();
                SetupLogger.LOGGER.info( "[WebServer] Removed the setup record of the web server (" + data.getType() + ")" );
            }
            Files.deleteIfExists( installDir.resolve( ProxySetupMetaDataInFileIO.FILE_NAME ) );
        }
        catch( IOException ex )
        {
            SetupLogger.LOGGER.error( ex );
        }
    }
}

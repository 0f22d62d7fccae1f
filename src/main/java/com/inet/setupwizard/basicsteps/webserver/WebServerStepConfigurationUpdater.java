package com.inet.setupwizard.basicsteps.webserver;

import java.io.IOException;

import javax.annotation.Nonnull;

import com.inet.config.Configuration;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.servlet.PortChecker;

/**
 * Puts a port for the own web server into the configuration and records the setup. A port that another program
 * uses is replaced by the next free one.
 */
public class WebServerStepConfigurationUpdater
{
    private final WebServerStepInitialConfigurationCreator creator;

    private final ProxySetupMetaDataReader                 metaDataReader;

    private final PortChecker                              portChecker;

    /**
     * @param creator writes the settings and creates the record
     * @param metaDataReader stores the record
     * @param portChecker checks the ports
     */
    public WebServerStepConfigurationUpdater( @Nonnull WebServerStepInitialConfigurationCreator creator, @Nonnull ProxySetupMetaDataReader metaDataReader, @Nonnull PortChecker portChecker )
    {
        this.creator = creator;
        this.metaDataReader = metaDataReader;
        this.portChecker = portChecker;
    }

    /**
     * Find the port to use: the wanted one if it is free or this server listens on it, else the next free one.
     * @param wantedPort the wanted port
     * @return the port to use
     * @throws IOException if no port above the wanted one is free
     */
    public int choosePort( int wantedPort ) throws IOException
    {
        for( int port = wantedPort; port <= PortChecker.MAX_PORT; port++ )
        {
            if( portChecker.isSameAsPortThatServerIsListeningOn( port ) || portChecker.isAvailable( port ) )
            {
                if( port != wantedPort )
                {
                    SetupLogger.LOGGER.info( "[WebServer] Port " + wantedPort + " is in use, port " + port + " is used instead" );
                }
                return port;
            }
        }
        throw new IOException( "No free port from " + wantedPort );
    }

    /**
     * Set the port of the web server and store the record of the setup.
     * @param configuration the configuration to change
     * @param wantedPort the wanted port
     * @return the record
     * @throws IOException if no port is free or the record can't be stored
     */
    @Nonnull
    public ProxySetupMetaData update( @Nonnull Configuration configuration, int wantedPort ) throws IOException
    {
        ProxySetupMetaData metaData = creator.create( configuration, choosePort( wantedPort ) );
        metaDataReader.save( metaData );
        return metaData;
    }
}

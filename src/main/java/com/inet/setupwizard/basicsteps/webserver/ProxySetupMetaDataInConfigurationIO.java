/*
 * Stores the setup record as a JSON object with the fields type, address, protocol and version
 * under one key of the current configuration. Reading returns null for a missing configuration, an
 * empty value or JSON that can't be parsed. save and delete need a current configuration and throw
 * IOException without one.
 */
package com.inet.setupwizard.basicsteps.webserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.SetupLogger;

/**
 * Keeps the {@link ProxySetupMetaData} as JSON in the current configuration.
 */
public class ProxySetupMetaDataInConfigurationIO implements ProxySetupMetaDataReader
{
    /** the key in the configuration */
    static final String KEY = "setup.proxymetadata";

    @Override
    @Nullable
    @SuppressWarnings( "unchecked" )
    public ProxySetupMetaData read()
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        String value = current == null ? null : current.get( KEY );
        // An empty value counts as no record, the same as a missing key.
        if( value == null || value.isEmpty() )
        {
            return null;
        }
        try
        {
            Map<String, String> map = new Json().fromJson( value, Map.class );
            // Absent fields become empty strings, so a partial object still gives a record; one
            // without a version, for example, differs from any non-empty version.
            return new ProxySetupMetaData( map.getOrDefault( "type", "" ), map.getOrDefault( "address", "" ), map.getOrDefault( "protocol", "" ), map.getOrDefault( "version", "" ) );
        }
        catch( RuntimeException ex )
        {
            // A broken value is logged and treated as no record instead of failing the caller.
            SetupLogger.LOGGER.error( ex );
            return null;
        }
    }

    @Override
    public void save( @Nonnull ProxySetupMetaData metaData ) throws IOException
    {
        Map<String, String> map = new HashMap<>();
        map.put( "type", metaData.getType() );
        map.put( "address", metaData.getAddress() );
        map.put( "protocol", metaData.getProtocol() );
        map.put( "version", metaData.getVersion() );
        current().put( KEY, new Json().toJson( map ) );
    }

    @Override
    public void delete() throws IOException
    {
        current().put( KEY, null );
    }

    /**
     * @return the current configuration
     * @throws IOException if there is none
     */
    private static Configuration current() throws IOException
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        if( current == null )
        {
            throw new IOException( "No current configuration" );
        }
        return current;
    }
}

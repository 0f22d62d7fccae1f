/*
 * Imports a configuration sent as text into a new configuration with the scope and name given in
 * the request. It uses the configuration manager of the provider chosen for the request's servlet
 * path, and it never overwrites an existing configuration of that scope and name.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.ImportConfigRequestData;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for the Import Action
 */
public class ImportConfigHandler extends ServiceMethod<ImportConfigRequestData, Void>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "config_importconfiguration";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse response, ImportConfigRequestData requestData )
        throws IOException
    {
        ConfigurationProvider configProvider = AbstractConfigHandler.getConfigurationProvider( req );
        ConfigurationManager configManager = configProvider.getConfigurationManager();

        // Checked before the try block, so this message reaches the client as is and is not
        // wrapped as an import failure.
        if( configManager.get( requestData.getConfigScope(), requestData.getConfigName() ) != null )
        {
            throw new ClientMessageException(
                ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
        }

        try
        {
            // ISO-8859-1 maps each character from U+0000 to U+00FF to the single byte of the same
            // value, so each character of the content becomes one byte.
            ByteArrayInputStream content = new ByteArrayInputStream( requestData.getContent().getBytes("ISO-8859-1") );
            configManager.importFromStream( requestData.getConfigScope(), requestData.getConfigName(), content );

            return null;
        }
        catch( Throwable t )
        {
            // Any failure, including runtime errors, becomes a client message that carries the
            // cause's message.
            throw new ClientMessageException(
                ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeImported", t.getMessage() ) );
        }
    }
}

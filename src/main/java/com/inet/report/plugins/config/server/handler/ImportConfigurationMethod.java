/*
 * Imports a configuration from text sent in the request into the scope and name given there. It
 * refuses names that already exist in the manager of the provider chosen for the servlet path;
 * otherwise it turns the text into a byte stream and hands that stream to the manager's import.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.ImportConfigRequestData;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Imports a configuration and throws an exception if it already exists.
 */
public class ImportConfigurationMethod extends ServiceMethod<ImportConfigRequestData, Void>
{
    @Override
    public String getMethodName()
    {
        return "config_importconfiguration";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, ImportConfigRequestData input )
            throws IOException
    {
        ConfigurationManager configMgr = ConfigServiceMethod.getConfigurationProvider( request ).getConfigurationManager();
        Configuration configuration = configMgr.get( input.getConfigScope(), input.getConfigName() );
        // Checked before importFromStream, so an existing name gets the "already exists" message
        // and the stream is never built.
        if( configuration != null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
        }
        try
        {
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte of the same value, so
            // the text is read as a byte-per-char payload; chars above 255 become '?' in the
            // stream.
            ByteArrayInputStream content = new ByteArrayInputStream( input.getContent().getBytes( "ISO-8859-1" ) );
            configMgr.importFromStream( input.getConfigScope(), input.getConfigName(), content );
        }
        catch( Throwable t )
        {
            throw new ClientMessageException(
                                              ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeImported",
                                                                             t.getMessage() ) );
        }
        return null;
    }
}

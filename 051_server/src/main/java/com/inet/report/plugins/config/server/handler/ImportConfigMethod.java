/*
 * Imports a configuration sent as text into a requested scope under a requested name, and refuses
 * when that scope already holds a configuration with that name. invoke passes the request straight
 * to importConfiguration, which gets the configuration manager from the request's provider, checks
 * for an existing entry, then turns the text into a byte stream for the manager to import. Any
 * failure inside the import itself reaches the client as a localized "could not be imported"
 * message.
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
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImportConfigMethod extends ServiceMethod<ImportConfigRequestData, Void>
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

    public Void importConfiguration(HttpServletRequest request, HttpServletResponse response, ImportConfigRequestData data )
            throws IOException
    {

        ConfigurationProvider provider = AbstractConfigHandler.getConfigProvider( request );
        ConfigurationManager cm  = provider.getConfigurationManager();

        // This check runs outside the try block, so a name clash reaches the client as the
        // "already exists" message and is not rewrapped as an import failure.
        if( cm.get( data.getConfigScope(), data.getConfigName() ) != null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
        }

        try
        {
            // ISO-8859-1 encodes each character from U+0000 to U+00FF as one byte of the same
            // value, so the text reaches the import as byte-for-byte data.
            InputStream is = new ByteArrayInputStream( data.getContent().getBytes( "ISO-8859-1" ) );
            cm.importFromStream( data.getConfigScope(), data.getConfigName(), is );
        }
        catch( Throwable t )
        {
            // Because Throwable is caught, runtime exceptions and errors from encoding or
            // importing also end up here, with the cause's message inserted into the localized
            // text.
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeImported", t.getMessage() ) );
        }

        return null;
    }

    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, ImportConfigRequestData data) throws IOException
    {
        return importConfiguration( request, response, (ImportConfigRequestData)data );
    }

}

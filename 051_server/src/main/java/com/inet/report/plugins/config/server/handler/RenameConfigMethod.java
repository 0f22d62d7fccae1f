/*
 * Renames a configuration within its own scope. invoke passes the request to renameConfiguration,
 * which gets the configuration manager from the request's provider. It refuses when the new name
 * is already taken in that scope, then asks the manager to rename, using the same scope for source
 * and target. Any failure from the rename reaches the client as a localized "could not be renamed"
 * message.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.RenameConfigurationRequestData;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RenameConfigMethod extends ServiceMethod<RenameConfigurationRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_renameconfiguration";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public Void renameConfiguration(HttpServletRequest request, HttpServletResponse response, RenameConfigurationRequestData data ) throws IOException
    {
        ConfigurationProvider provider = AbstractConfigHandler.getConfigProvider( request );

        ConfigurationManager cm = provider.getConfigurationManager();

        // make sure that there is no configuration with this name yet in this scope.
        if( cm.get(data.getConfigScope(), data.getNewName() ) != null)
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
        }
        try
        {
            // The request's scope is passed as both source and target, so a rename never moves a
            // configuration to another scope.
            cm.rename(data.getConfigScope(), data.getConfigName(), data.getConfigScope(), data.getNewName() );
        }
        catch( Throwable e )
        {
            // Because Throwable is caught, any exception or error from rename is reported with its
            // message inserted into the localized text.
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeRenamed", e.getMessage() ) );
        }
        return null;
    }

    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, RenameConfigurationRequestData data) throws IOException
    {
        return renameConfiguration( request, response, (RenameConfigurationRequestData)data );
    }


}

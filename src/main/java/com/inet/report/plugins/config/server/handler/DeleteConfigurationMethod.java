/*
 * Deletes the configuration named by the request's scope and name. It finds the configuration
 * through the provider chosen for the servlet path, rejects names that do not exist, and passes
 * the loaded Configuration object, not just its name, to the manager for deletion.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.DefaultRequestData;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Deletes a configuration. If it does not exists then an exception will be thrown.
 */
public class DeleteConfigurationMethod extends ServiceMethod<DefaultRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_deleteconfiguration";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, DefaultRequestData input ) throws IOException
    {
        ConfigurationManager confMgr = ConfigServiceMethod.getConfigurationProvider( request ).getConfigurationManager();
        // The loaded object is needed for delete below, so a null result has to stop the call here
        // with the localized "does not exist" message.
        Configuration configuration = confMgr.get( input.getConfigScope(), input.getConfigName() );
        if( configuration == null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationDoesNotExists" ) );
        }
        // Any Throwable from delete, including Errors, is wrapped in a ClientMessageException
        // whose localized text includes the original exception message.
        try
        {
            confMgr.delete( configuration );
        }
        catch( Throwable t )
        {
            throw new ClientMessageException(
                                              ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeDeleted",
                                                                             t.getMessage() ) );
        }
        return null;
    }
}

/*
 * Creates a configuration for the scope and name in the request. It looks the pair up through the
 * provider chosen for the servlet path, refuses if a configuration already exists, and otherwise
 * asks the configuration manager to create it.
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
 * Creates a new configuration. If it is already existing an exception will be thrown.
 */
public class CreateConfigurationMethod extends ServiceMethod<DefaultRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_createconfiguration";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, DefaultRequestData input ) throws IOException
    {
        // Uses the same provider lookup as ConfigServiceMethod, so creation lands in the manager
        // that the structure-based handlers read from.
        ConfigurationManager confMgr = ConfigServiceMethod.getConfigurationProvider( request ).getConfigurationManager();
        Configuration configuration = confMgr.get( input.getConfigScope(), input.getConfigName() );
        // The existence check runs before create, so a duplicate name gets the localized "already
        // exists" message rather than whatever the manager would throw.
        if( configuration != null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
        }
        // Any Throwable from create, including Errors, is turned into a ClientMessageException
        // that carries the original message, so the client always sees a localized text.
        try
        {
            confMgr.create( input.getConfigScope(), input.getConfigName() );
        }
        catch( Throwable t )
        {
            throw new ClientMessageException(
                                              ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeCreated",
                                                                             t.getMessage() ) );
        }
        return null;
    }

}

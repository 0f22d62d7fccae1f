/*
 * Copies an existing configuration to a new scope and name. The target pair is checked first and
 * must not exist yet; the copy itself is then left to the configuration manager of the provider
 * chosen for the servlet path, and any failure comes back to the client as a localized message.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.DuplicateConfigurationRequestData;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Duplicates a configuration. If a configuration with the new id already exists, an exception will be thrown.
 */
public class DuplicateConfigurationMethod extends ServiceMethod<DuplicateConfigurationRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_duplicateconfiguration";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, DuplicateConfigurationRequestData input )
            throws IOException
    {
        ConfigurationManager confMgr = ConfigServiceMethod.getConfigurationProvider( request ).getConfigurationManager();
        // Only the target pair is looked up here; the source scope and name from the input are
        // passed to copy as they are, so a missing source shows up as a failure of copy.
        Configuration configuration = confMgr.get( input.getNewScope(), input.getNewName() );
        if( configuration != null )
        {
            throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
        }
        // Any Throwable from copy, for example a missing source, is wrapped in a
        // ClientMessageException with the localized "could not be duplicated" text plus the
        // original message.
        try
        {
            confMgr.copy( input.getConfigScope(), input.getConfigName(), input.getNewScope(), input.getNewName() );
        }
        catch( Throwable t )
        {
            throw new ClientMessageException(
                                              ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeDuplicated",
                                                                             t.getMessage() ) );
        }
        return null;
    }

}

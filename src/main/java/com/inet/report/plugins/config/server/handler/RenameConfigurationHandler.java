/*
 * Renames a stored configuration for a service request. It gets the configuration manager from the
 * provider tied to the request, refuses the rename when the new name is already taken in the same
 * scope, then renames. Any failure reaches the client as a localized message.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigServerPlugin;
import com.inet.report.plugins.config.server.data.RenameConfigurationRequestData;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Renames a configuration.
 *
 */
public class RenameConfigurationHandler extends ServiceMethod<RenameConfigurationRequestData, Void>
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

  /**
   * Rename a configuration.
   *
   * @param request {@link HttpServletRequest}
   * @param response {@link HttpServletResponse}
   * @param requestData {@link RenameConfigurationRequestData}
   * @return {@link Void}
   * @throws IOException
   */
  @Override
  public Void invoke( HttpServletRequest request, HttpServletResponse response,
                      RenameConfigurationRequestData requestData ) throws IOException
  {
    ConfigurationManager configurationManager = ConfigServiceMethod.getConfigurationProvider( request ).getConfigurationManager();

    // A non-null lookup means the target name exists, so the call stops here before anything is
    // changed.
    if( configurationManager.get( requestData.getConfigScope(), requestData.getNewName() ) != null )
    {
      throw new ClientMessageException( ConfigServerPlugin.MSG.getMsg( "config.error.configurationAlreadyExists" ) );
    }

    try
    {
      // The same scope is given as source and target, so only the name changes.
      configurationManager.rename( requestData.getConfigScope(), requestData.getConfigName(),
                                   requestData.getConfigScope(), requestData.getNewName() );
    }
    catch( Throwable e )
    {
      // Catching Throwable wraps every failure, including errors, into a client message carrying
      // the original exception text.
      throw new ClientMessageException(
                                        ConfigServerPlugin.MSG.getMsg( "config.error.configurationCouldNotBeRenamed",
                                                                       e.getMessage() ) );
    }

    return null;
  }
}

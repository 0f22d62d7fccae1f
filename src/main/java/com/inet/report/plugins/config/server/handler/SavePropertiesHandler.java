package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.report.plugins.config.server.data.DefaultRequestData;
import com.inet.report.plugins.config.server.data.SavePropertiesResponseData;

/**
 * Save current opened configuration and return information of this store operation.
 *
 */
public class SavePropertiesHandler extends ConfigServiceMethod<DefaultRequestData, SavePropertiesResponseData>
{

  @Override
  public String getMethodName()
  {
    return "config_saveproperties";
  }

  /**
   * Save current opened configuration and return information of this store operation.
   *
   * @param configStructure The current opened configuration.
   * @param unused RequestData with no information.
   * @return {@link SavePropertiesResponseData}
   */
  @Override
  public SavePropertiesResponseData handle( ConfigStructure configStructure, DefaultRequestData unused )
  {
    // This saves the whole opened configuration, so the request data carries nothing and is
    // ignored.
    ConfigStructure.SaveState state = configStructure.save();
    // Only the RELOAD state reports that a restart is needed; every other save state reports
    // false.
    boolean configurationNeedsRestart = state == ConfigStructure.SaveState.RELOAD;

    return new SavePropertiesResponseData( configurationNeedsRestart );
  }
}

package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.report.plugins.config.server.data.ValidatePropertiesRequestData;
import com.inet.report.plugins.config.server.data.ValidatePropertiesResponseData;

import java.util.List;

/**
 * Validate the current open category of the opened configuration and return the results.
 *
 */
public class ValidatePropertiesHandler
  extends AbstractConfigHandler<ValidatePropertiesRequestData, ValidatePropertiesResponseData>
{

  @Override
  public String getMethodName()
  {
    return "config_validateproperties";
  }

  /**
   * Validate the current open category of the opened configuration and return the results.
   *
   * @param configStructure The configuration which should be validated.
   * @param requestData The request data contains the category which should be validated.
   * @return A ValidatePropertiesResponseData filled with the validate results.
   */
  @Override
  public ValidatePropertiesResponseData handleRequest( ConfigStructure configStructure,
                                                       ValidatePropertiesRequestData requestData )
  {
    // Only the category named in the request is checked, not the whole configuration; the list is
    // passed to the client unchanged, whatever its contents.
    List validationResult = configStructure.validate( requestData.getCategory() );
    ValidatePropertiesResponseData responseData = new ValidatePropertiesResponseData();
    // An empty result list is still set, so the client always gets a response object even when
    // validation finds nothing.
    responseData.setValidationResult( validationResult );

    return responseData;
  }
}

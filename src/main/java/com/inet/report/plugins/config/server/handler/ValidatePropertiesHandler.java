/*
 * Answers the "config_validateproperties" service method by validating the requested category of
 * the configuration structure supplied to handle, then wrapping the outcome in a response object.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.structure.ConfigStructure;
import com.inet.report.plugins.config.server.data.ValidatePropertiesRequestData;
import com.inet.report.plugins.config.server.data.ValidatePropertiesResponseData;

import java.util.List;

public class ValidatePropertiesHandler extends ConfigServiceMethod<ValidatePropertiesRequestData, ValidatePropertiesResponseData> {

	@Override
	public String getMethodName() {
		return "config_validateproperties";
	}

	@Override
	public ValidatePropertiesResponseData handle(ConfigStructure allConfigurations, ValidatePropertiesRequestData data)
			{
		// The list from validate is stored unchanged as the validation result, with no filtering
		// or conversion.
		List validate = allConfigurations.validate(data.getCategory());
		ValidatePropertiesResponseData validatePropertiesResponseData = new ValidatePropertiesResponseData();
		validatePropertiesResponseData.setValidationResult(validate);
		return validatePropertiesResponseData;

	}

}

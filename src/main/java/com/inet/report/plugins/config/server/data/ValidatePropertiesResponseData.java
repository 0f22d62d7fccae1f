package com.inet.report.plugins.config.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.ConfigValidationMsg;

import java.util.List;

/**
 * Response data of a check of the values: the problems found.
 */
@JsonData
public class ValidatePropertiesResponseData
{

    /**
     * The problems found, empty if the values are valid.
     */
    private List<ConfigValidationMsg> validationResult;

    /**
     * Sets the problems found.
     *
     * @param validationResult the problems found
     */
    public void setValidationResult( List<ConfigValidationMsg> validationResult )
    {
        this.validationResult = validationResult;
    }
}

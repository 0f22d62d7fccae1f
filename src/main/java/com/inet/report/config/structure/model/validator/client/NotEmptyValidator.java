package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * This validator checks if a string is empty
 */
public class NotEmptyValidator implements ClientValidator<String> {

    /**
     * @param property The Configuration Property which shall be validated.
     * @return Validation Result. Returns an error if the value of the property is null or empty
     */
    @Override
    public ValidationResult check( final ConfigProperty<String> property )
    {
        if( property.getValue() == null || property.getValue().isEmpty() )
        {
            return new ValidationResult( "error.validator.empty" );
        }

        return null;
    }
}

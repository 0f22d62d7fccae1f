package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.util.LocaleUtils;

/**
 * Checks if the value is a Locale.
 */
public class LocaleValidator implements ConfigValidator<String>
{

    /**
     * Checks if the value of the property is a Locale.
     */
    @Override
    public String check( ConfigProperty<String> property )
    {
        // The check and its result, null or a message, come from LocaleUtils.
        return LocaleUtils.validateLocale( property.getValue() );
    }

}

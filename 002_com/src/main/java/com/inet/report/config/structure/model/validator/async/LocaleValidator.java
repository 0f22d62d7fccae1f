/*
 * Validates a locale property: its value, or the default when unset, goes to
 * LocaleUtils.checkLocale, whose result is returned as the message.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.util.LocaleUtils;

public class LocaleValidator implements ConfigValidator<String>
{
    @Override
    public String check( ConfigProperty<String> prop )
    {
        return LocaleUtils.checkLocale( prop.getValue() );
    }
}

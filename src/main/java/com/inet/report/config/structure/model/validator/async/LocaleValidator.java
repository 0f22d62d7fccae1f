package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.util.LocaleUtils;

/**
 * This {@link ConfigValidator} checks, if the {@link ConfigProperty} value is
 * in a valid format. E.g. "en" or "en_US". Return <code>null</code> if
 * everything is ok.
 *
 * @see LocaleUtils#checkLocaleString(String)
 */
public class LocaleValidator implements ConfigValidator<String> {

    /**
     * Delegates entirely to the locale check, which returns the error text or null.
     */
    @Override
    public String check(ConfigProperty<String> prop) {
        return LocaleUtils.validateLocaleString(prop.getValue());
    }
}

/*
 * Validates a string property naming a resource bundle by trying to load it for the JVM default
 * locale; a blank value passes, and a failed load yields a not-found message with the entered
 * name.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Validates if the entered resource bundle for localization is valid.
 *
 */
public class ResourceBundleValidator implements ConfigValidator<String>
{
    @Override
    public String check( ConfigProperty<String> prop )
    {
        String value = prop.getValue();
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        // Catching Throwable turns any load failure, not only MissingResourceException, into a
        // message.
        try {
            ResourceBundle.getBundle( value, Locale.getDefault(), BaseUtils.IW );
        } catch( Throwable e ) {
            return MsgAdmin.getInstance().getMsg( "error.validator.resourcebundle.notfound", Msg.getThreadLocale(), value);
        }
        return null;
    }
}

package com.inet.report.config.structure.model.validator.async;

import com.inet.report.BaseUtils;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Checks if the value is a Resource Bundle path.
 */
public class ResourceBundleValidator implements ConfigValidator<String>
{

    /**
     * Checks if the value of the property is a path to a ResourceBundle.
     */
    @Override
    public String check( ConfigProperty<String> property )
    {
        String value = property.getValue();
        // Null or blank values pass, so an empty setting is allowed.
        if( value == null || value.trim().length() == 0 )
        {
            return null;
        }
        else
        {
            try
            {
                // Looked up with the default locale and the class loader of BaseUtils.
                ResourceBundle.getBundle( value, Locale.getDefault(), BaseUtils.CLASS_LOADER );
                return null;
            }
            catch( Throwable e )
            {
                // Any Throwable, not only a missing bundle, is reported as not found.
                return MsgAdmin.getInstance().getMsg( "error.validator.resourcebundle.notfound", Msg.getThreadLocale(), value );
            }
        }
    }

}

package com.inet.report.config.structure.model.validator.async;

import com.inet.classloader.LoaderUtils;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This {@link ConfigValidator} checks, if the {@link ConfigProperty} value is
 * the name of a resource bundle that can be loaded. Return <code>null</code> if
 * everything is ok.
 */
public class ResourceBundleValidator implements ConfigValidator<String> {

    @Override
    public String check(ConfigProperty<String> prop) {
        String value = prop.getValue();
        // Empty or blank names are allowed.
        if(value == null || value.trim().length() == 0) {
        	return null;
        }
        
        try {
        	// Any Throwable, including errors from class loading, counts as "bundle not found";
        	// the default locale is used only for lookup.
        	ResourceBundle.getBundle(value, Locale.getDefault(), LoaderUtils.getUpdateableClassLoader());
        }catch(Throwable t) {
        	return MsgAdmin.getInstance().getMsg("error.validator.resourcebundle.notfound", Msg.getThreadLocale(),
                    value);
        }
        
        return null;
    }
}

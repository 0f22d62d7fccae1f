/*
 * Checks that every class named in a comma- or semicolon-separated list can be loaded through
 * LoaderUtils. Each failing name is collected into one error message, and null or blank input
 * passes.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.i18n.Msg;

/**
 * A Server Validator that checks a class name. The Class must be exists on the server.
 *
 *
 */
public class ClassNameValidator implements ConfigValidator<String> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String check( ConfigProperty<String> configItem ) {
        String content = configItem.getValue();
        if( content == null || content.trim().isEmpty() ) {
            return null; // empty values are accepted
        }
        StringBuilder classes = new StringBuilder();
        int errors = 0;
        // For example, "a.B; c.D" yields two names, and each is trimmed before loading.
        String[] contentArray = content.split( "[,;]" );
        if( contentArray != null ) {
            for( String className : contentArray ) {
                className = className.trim();
                try {
                    LoaderUtils.classForName( className );
                } catch( ClassNotFoundException cnfe ) {
                    if( classes.length() > 0 ) {
                        classes.append( ", " );
                    }
                    classes.append( className );
                    errors++;
                } catch( Throwable e ) {
                    if( classes.length() > 0 ) {
                        classes.append( ", " );
                    }
                    classes.append( className + ": " + StringFunctions.getUserFriendlyErrorMessage( e ) );
                    errors++;
                }
            }
        }
        if( errors > 0 ) {
            // One failure picks the singular message key and two or more pick the plural. The
            // names are joined with ", ".
            return MsgAdmin.getInstance().getMsg( errors == 1 ? "error.validator.class.notfound"
                                                              : "error.validator.class.notfound.plural",
                                                  Msg.getThreadLocale(), classes.toString() );
        }
        return null;
    }

}

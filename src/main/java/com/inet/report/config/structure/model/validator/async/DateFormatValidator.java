package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.text.SimpleDateFormat;

/**
 * Check if this is a valid date format.
 * Returns the error message if the property is an invalid dateformat.
 *
 *
 */
public class DateFormatValidator implements ConfigValidator<String> {

    @Override
    public String check( ConfigProperty<String> configItem ) {
        String dateFormat = configItem.getValue();
        if( dateFormat != null ) {
            dateFormat = dateFormat.trim();
            if( dateFormat.length() > 0 ) {
                try {
                    new SimpleDateFormat( dateFormat );
                } catch( IllegalArgumentException e ) {
                    return MsgAdmin.getInstance().getMsg( "error.validator.dateformat.nomatch" );
                }
            }
        }
        return null;
    }

}

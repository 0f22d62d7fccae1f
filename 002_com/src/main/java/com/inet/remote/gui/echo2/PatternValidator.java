/*
 * Rejects input that matches any value in a forbidden list, ignoring case. It can optionally
 * normalize slashes on both sides first. As an InputDialog validator, a null result accepts the
 * input, and a non-null message is shown as the error.
 */
package com.inet.remote.gui.echo2;

import com.inet.report.permissions.WebUserInfoFactory;

/**
 * Validates to <i>not</i> allow a certain pattern to be set.
 * 
 *
 */
public class PatternValidator implements InputDialog.InputValidator {

    private String[] values = null;
    private String message;
    private final boolean normalizePaths;

    public PatternValidator( String[] values, String msg, boolean normalizePaths ) {
        this.values = values;
        this.message = msg;
        this.normalizePaths = normalizePaths;
    }

    @Override
    public String validate( String value ) {
        for( int i=0;i<values.length;i++ ){
            String val = values[i];
            String value2 = value;
            
            if ( normalizePaths )
            {
                val = WebUserInfoFactory.normalizeSlashes( val );
                value2 = WebUserInfoFactory.normalizeSlashes( value2 );
            }
            
            // For example, with values {"Admin"}, the input "admin" returns the message on the
            // first pass.
            if ( val.equalsIgnoreCase(value2) )
                return message;
        }
        return null;
    }

}

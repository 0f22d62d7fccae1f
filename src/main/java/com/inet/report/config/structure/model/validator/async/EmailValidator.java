package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import javax.mail.internet.InternetAddress;

/**
 * Check if the mail is a valid email.
 *
 *
 */
public class EmailValidator implements ConfigValidator<String> {

    @Override
    public String check( ConfigProperty<String> property ) {
        try {
            String mail = property.getValue();
            if( mail == null || mail.isEmpty() ) {
                // empty value is allowed
                return null;
            }
            new InternetAddress( mail );
        } catch( Throwable ex ) {
            if( ex instanceof ClassNotFoundException || ex instanceof NoClassDefFoundError ) {
                // the mail libraries are not available
                return null;
            }
            return ex.getMessage();
        }
        return null;
    }

}

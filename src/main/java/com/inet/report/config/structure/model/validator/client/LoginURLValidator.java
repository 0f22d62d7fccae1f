/*
 * Accepts a value only if it starts with an http, https, ldap or ldaps scheme followed by "://".
 * Any failure of the parent regex check is replaced by the login-URL error key.
 */
package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.properties.ConfigProperty;

public class LoginURLValidator extends RegexValidator {

    /** 
     * The constructor
     */
    public LoginURLValidator(){
        super( "(http[s]{0,1}|ldap[s]{0,1})://.*" ); 
    }

    @Override
    public ValidationResult check( ConfigProperty<String> property ) {
        if( super.check( property ) != null ){
            return new ValidationResult( "error.validator.loginurl.invalid" );
        }
        return null;
    }
}

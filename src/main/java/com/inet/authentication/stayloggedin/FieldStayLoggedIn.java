package com.inet.authentication.stayloggedin;

import com.inet.usersandgroups.api.UserField;

/**
 * User field for the auto login feature
 */
public class FieldStayLoggedIn extends UserField<String> {

    /**
     * The key of the field
     */
    public static final String KEY = "stayloggedin";

    /**
     * The shared instance of the field.
     */
    public static final FieldStayLoggedIn INSTANCE = new FieldStayLoggedIn();

    private FieldStayLoggedIn() {
        super( KEY );
    }

    @Override
    public boolean isValueChangeLoggable() {
        return false;
    }

}

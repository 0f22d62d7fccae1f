/*
 * Validates the key of a property, not its value. A property with a null value passes. Otherwise
 * the key must be non-empty, at most 80 characters, and a Java identifier that may contain dots
 * after its first character.
 */
package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;

/**
 * Make sure entered keys are valid Java keys; dots are allowed after the first character.
 * 
 */
public class KeyValidator<T extends Serializable> implements ConfigValidator<T> {

    private static final long serialVersionUID = 1750244652952609687L;

    @Override
    public String check( ConfigProperty<T> item ) {
        if( item.getValue() == null ) {
            return null;
        }
        String value = item.getKey();
        if( value == null || value.isEmpty() ) {
            return MsgAdmin.getInstance().getMsg( "config.otheroption.add.emptyname" );
        }
        // value might still be long, but make sure user does not enter ridiculous names
        if( value.length() > 80 ) {
            return MsgAdmin.getInstance().getMsg( "config.otheroption.add.toolong" );
        }
        int length = value.length();
        for( int i = 0; i < length; i++ ) {
            char c = value.charAt( i );
            // For example, "my.key1" passes, while "1key" fails at position 1 and "a-b" at
            // position 2. Each failure reports the bad character and the parent category label, or
            // an empty string when there is no parent category.
            if( !( i == 0 && Character.isJavaIdentifierStart( c ) ) //
                && !( i != 0 && ( Character.isJavaIdentifierPart( c ) || c == '.' ) ) ) {
                ConfigCategory parentCategory = item.getParentCategory();
                return MsgAdmin.getInstance().getMsg( "config.otheroption.add.illegal_chars", value, i + 1,
                                                      Character.toString( c ), parentCategory == null ? "" :
                                                                                                      parentCategory.getLabel() );
            }
        }
        return null;
    }
}

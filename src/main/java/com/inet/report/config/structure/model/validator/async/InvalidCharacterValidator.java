package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.ConfigProperty;

public class InvalidCharacterValidator implements ConfigValidator<String> {

    private String invalidChars = null;
    private boolean isMultiValue = false;

    private InvalidCharacterValidator() {
        // special constructor for serialization
    }

    /**
     * Constructor
     *
     * @param invalidChars a string that contains each invalid character that should not be in the path
     */
    public InvalidCharacterValidator( String invalidChars ) {
        this( invalidChars, false );
    }

    /**
     * Constructor
     *
     * @param invalidChars a string that contains each invalid character that should not be in the path
     * @param isMultiValue true if this is a multivalue field.
     */
    public InvalidCharacterValidator( String invalidChars, boolean isMultiValue ) {
        this.invalidChars = invalidChars;
        this.isMultiValue = isMultiValue;
    }

    @Override
    public String check( ConfigProperty<String> configItem ) {
        String path = configItem.getValue();
        if( path == null || path.length() == 0 ) {
            return null;
        }
        if( isMultiValue ) {
            StringBuilder invalidCharacters = com.inet.report.config.structure.model.validator.client.InvalidCharacterValidator.checkCharacterMultiValue( path, invalidChars );
            if( invalidCharacters.length() > 0 ) {
                return MsgAdmin.getInstance().getMsg( "config.error.invalidCharacters.multi", invalidCharacters );
            }
        } else {
            String invalidCharacter = com.inet.report.config.structure.model.validator.client.InvalidCharacterValidator.checkCharactersSingleValue( path, invalidChars );
            if( invalidCharacter.length() > 0 ) {
                return MsgAdmin.getInstance().getMsg( "config.error.invalidCharacters", path, invalidCharacter );
            }
        }
        return null;
    }

}

package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * Checks if the value of the attached {@link ConfigProperty} contains invalid characters
 */
public class InvalidCharacterValidator implements ClientValidator<String> {

    private String invalidChars = null;

    private boolean isMultiValue = false;

    /**
     * Do not use
     */
    private InvalidCharacterValidator()
    {
        // private
    }

    /**
     * Create a new {@link InvalidCharacterValidator}
     * 
     * @param invalidChars The characters, which are invalid
     * 
     */
    public InvalidCharacterValidator(String invalidChars)
    {
        this( invalidChars, false );
    }

    /**
     * Create a new {@link InvalidCharacterValidator}
     * 
     * @param invalidChars The characters, which are invalid
     * @param isMultiValue if the value to check is multi values separated by ,(comma) or ;(semicolon)
     * 
     */
    public InvalidCharacterValidator(String invalidChars, boolean isMultiValue)
    {
        this.invalidChars = invalidChars;
        this.isMultiValue = isMultiValue;
    }

    /**
     * checks if the value of the attached {@link ConfigProperty} has invalid characters, for multi values in each
     * single value
     * 
     * @param property the property to check, may not be {@code null}
     * @return if the value has invalid characters a result with the invalid characters will be returned, otherwise
     *         {@code null}
     */
    @Override
    public ValidationResult check( ConfigProperty<String> property )
    {
        final String value = property.getValue();
        if( value != null && value.length() != 0 )
        {
            if( isMultiValue )
            {
                StringBuilder invalidChar = checkCharacterMultiValue( value, invalidChars );
                if( invalidChar.length() > 0 )
                {
                    return new ValidationResult( "config.error.invalidCharacters.multi", invalidChar );
                }
            }
            else
            {
                String invalidChar = checkCharactersSingleValue( value, invalidChars );
                if( invalidChar.length() > 0 )
                {
                    return new ValidationResult( "config.error.invalidCharacters", value, invalidChar );
                }
            }
        }

        return null;
    }

    /**
     * checks if the multi {@link String} has invalid characters in the values delimited by ,(comma) or ;(semicolon)
     * with no leading and closing white space
     * 
     * @param value the {@link String} which has to be checked
     * @param invalidChars the invalid characters
     * @return a {@link StringBuilder} with the invalid characters
     */
    public static StringBuilder checkCharacterMultiValue( String value, String invalidChars )
    {
        StringBuilder invalidChar = new StringBuilder();
        String[] values = value.split( "[,;]" );
        for( String singleValue : values )
        {
            singleValue = singleValue.trim();
            if( !singleValue.isEmpty() )
            {
                String check = checkCharactersSingleValue( singleValue, invalidChars );
                if( check != null && check.length() > 0 )
                {
                    if( invalidChar.length() > 0 )
                    {
                        invalidChar.append( ", " );
                    }
                    invalidChar.append( "\"" + singleValue + "\":  '" + check + "'" );
                }
            }
        }
        return invalidChar;
    }

    /**
     * checks if the value has invalid characters
     * 
     * @param value the String to check
     * @param invalidChars the invalid characters
     * @return a {@link String} with the invalid characters
     */
    public static String checkCharactersSingleValue( String value, String invalidChars )
    {
        char[] vChars = value.toCharArray();
        String invalidChar = new String();
        for( int i = 0; i < vChars.length; i++ )
        {
            if( invalidChars.indexOf( vChars[i] ) >= 0 || vChars[i] < ' ' || ( vChars[i] > '~' && vChars[i] < '\u00A0' ) )
            {
                invalidChar = invalidChar.concat( String.valueOf( vChars[i] ) );
            }
        }
        return invalidChar;
    }

}

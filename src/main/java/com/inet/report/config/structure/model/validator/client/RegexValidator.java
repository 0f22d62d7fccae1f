package com.inet.report.config.structure.model.validator.client;

import com.inet.report.config.structure.model.properties.ConfigProperty;

/**
 * RegexValidator which checks a string value against a given regex
 */
public class RegexValidator implements ClientValidator<String> {

    private String regex;

    /**
     * Do not use
     */
    private RegexValidator()
    {
        //private
    }

    /**
     * creates a new RegexValidator with the given regex
     * 
     * @param regex the regex
     */
    public RegexValidator(String regex)
    {
        this.regex = regex;
    }

    /**
     * if the value of the attached {@link ConfigProperty} matches the regex
     * 
     * @return an error will be returned if the value doesn't match the regex otherwise {@code null}
     */
    @Override
    public ValidationResult check( ConfigProperty<String> property )
    {
        String value = property.getValue();
        if( value != null )
        {
            value = value.trim();
            if( value.length() > 0 && !value.matches( regex ) && !value.toLowerCase().matches( regex ) )
            {
                return new ValidationResult( "error.validator.regex.nomatch", regex );
            }
        }
        return null;
    }

}

package com.inet.report.config.structure.model.validator.async;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks if the value is a valid URL.
 */
public class UrlValidator implements ConfigValidator<String>
{

    /**
     * Checks if the value of the property is a valid URL. LDAP URLs are not checked.
     */
    @Override
    public String check( ConfigProperty<String> property )
    {
        String value = property.getValue();
        if( value != null )
        {
            value = value.trim();
            // Empty text and LDAP URLs are accepted without checks, since java.net.URL may reject
            // those schemes.
            if( value.length() > 0 && !value.startsWith( "ldap://" ) && !value.startsWith( "ldaps://" ) )
            {
                // try to create a URL, it will throw an MalformedURLException, if it is not correct
                try
                {
                    new URL( value );
                }
                catch( MalformedURLException e )
                {
                    // The message comes from MalformedURLException and is not translated.
                    return e.getMessage();
                }
            }
        }
        return null;
    }

}

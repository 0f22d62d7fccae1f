package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;
import com.inet.report.config.structure.util.ConfigUtils;

/**
 * Text property for passwords. The string form is encrypted, except for the cache database password.
 * 
 */
public class PasswordTextProperty extends SimpleTextProperty
{

    protected PasswordTextProperty()
    {
    }

    /**
     * @param configKey
     *            The name of the property as referenced within the Report Designer or configuration file.
     */
    public PasswordTextProperty( ConfigKey configKey )
    {
        super( configKey );
    }

    @Override
    public String getValueAsString()
    {
        String stringValue = super.getValue();
        // The cache database password is left in plain form in both directions; every other key is
        // encrypted on output and decrypted on input.
        if( !getConfigKey().equals( ConfigKey.CACHE_DB_PASSWORD ) && stringValue != null && stringValue.length() > 0 )
        {
            stringValue = ConfigUtils.encrypt( stringValue );
        }
        return stringValue;
    }

    @Override
    public void setStringValue( String stringValue )
    {
        // This must match the check in getValueAsString, otherwise a value written by one method
        // could not be read back by the other.
        if( !getConfigKey().equals( ConfigKey.CACHE_DB_PASSWORD ) )
        {
            stringValue = ConfigUtils.decrypt( stringValue );
        }
        super.setStringValue( stringValue );
    }

}

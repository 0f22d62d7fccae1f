/*
 * Keeps the password in plain text and encrypts it only when written out as a string, decrypting
 * on the way back in, so string round trips preserve the value. The cache database password key
 * skips both steps. ClientModel compares decrypted strings for this type when detecting changes.
 */
package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.config.structure.util.ConfigUtils;

/**
 * A textfield based property where input is not printed to user and value is encoded while get.
 */
public class PasswordTextProperty extends SimpleTextProperty
{

    /**
     * GWT
     */
    protected PasswordTextProperty()
    {
        super();
    }

    public PasswordTextProperty( ConfigKey key )
    {
        super( key );
    }

    /**
     * @see com.inet.report.config.structure.model.properties.ConfigProperty#getValueAsString()
     */
    @Override
    public String getValueAsString()
    {
        String value = super.getValue();
        // Null and empty values are returned unchanged, without encryption.
        if( !getConfigKey().equals( ConfigKey.CACHE_DB_PASSWORD ) && value != null && value.length() > 0 )
        {
            value = ConfigUtils.encrypt( value );
        }
        return value;
    }

    /**
     * @see com.inet.report.config.structure.model.properties.SimpleTextProperty#setStringValue(java.lang.String)
     */
    @Override
    public void setStringValue( String newValue )
    {
        if( !getConfigKey().equals( ConfigKey.CACHE_DB_PASSWORD ) )
        {
            // Mirrors getValueAsString, so text produced by it decrypts back to the stored plain
            // value.
            newValue = ConfigUtils.decrypt( newValue );
        }
        super.setStringValue( newValue );
    }

}

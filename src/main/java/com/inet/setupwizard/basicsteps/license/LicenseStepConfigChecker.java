package com.inet.setupwizard.basicsteps.license;

import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.LicenseInfo;

/**
 * Checks the licence key of the current configuration and a licence key that is to be set.
 */
public class LicenseStepConfigChecker
{
    /**
     * @return true if the current configuration holds a licence key that the key parser accepts
     */
    public boolean hasValidLicense()
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        if( current == null )
        {
            return false;
        }
        return isValid( current.get( ConfigKey.LICENSEKEY ) );
    }

    /**
     * @param licenseKey a licence key, several keys separated by commas
     * @return true if the key parser accepts at least one of the keys
     */
    public boolean isValid( @Nullable String licenseKey )
    {
        if( licenseKey == null || licenseKey.trim().isEmpty() )
        {
            return false;
        }
        for( LicenseInfo info : new ConfigKeyParser().validate( licenseKey ) )
        {
            if( info.isValid() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param licenseKey a licence key
     * @return the reason why the key is refused, or null if it is valid
     */
    @Nullable
    public String getErrorMessage( @Nullable String licenseKey )
    {
        if( licenseKey == null || licenseKey.trim().isEmpty() )
        {
            return "No licence key";
        }
        String error = null;
        for( LicenseInfo info : new ConfigKeyParser().validate( licenseKey ) )
        {
            if( info.isValid() )
            {
                return null;
            }
            if( error == null )
            {
                error = info.getErrorMessage();
            }
        }
        return error == null ? "Invalid licence key" : error;
    }
}

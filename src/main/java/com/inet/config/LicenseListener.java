package com.inet.config;

import com.inet.annotations.InternalApi;

/**
 * Listener to react an change of the license.
 */
@InternalApi
public interface LicenseListener
{

    /**
     * Method called if the license was changed.
     *
     * @param newLicenseInfo the new license.
     */
    void licenseChanged( LicenseInfo newLicenseInfo );
}

/*
 * Fills a license property with one select option per IP address reported by the configuration
 * manager, plus the number of processors available to the JVM.
 */
package com.inet.report.config.structure.init;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.structure.model.properties.SelectOption;

import java.net.InetAddress;

public class LicensePropertyInitializer extends PropertyInitializer<LicenseProperty> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeProperty( LicenseProperty property, Configuration config )
    {
        ConfigurationManager manager = ConfigurationManager.getInstance();
        for( InetAddress add : manager.getAvailableIPAddresses() ) {
            String ip = add.getHostAddress();
            // The textual host address serves as both constructor arguments, so label and value
            // are the same string.
            SelectOption option = new SelectOption( ip, ip, null );
            property.getIpSelectOptions().add( option );
        }
        // This count comes from the JVM at call time, not from the configuration.
        property.setAvailableProcessor( Runtime.getRuntime().availableProcessors() );
    }

    @Override
    public Class<LicenseProperty> getType()
    {
        return LicenseProperty.class;
    }
}

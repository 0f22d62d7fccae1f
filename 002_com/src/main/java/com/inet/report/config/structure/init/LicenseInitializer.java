package com.inet.report.config.structure.init;

import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.properties.ConfigProperty;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.config.structure.model.properties.SelectOption;

import java.net.InetAddress;

/**
 * Initializer for {@link LicenseProperty}.
 *
 */
public class LicenseInitializer extends PropertyInitializer
{

    /**
     * Populates {@link LicenseProperty#getIpSelectOptions()} and
     * {@link LicenseProperty#setAvailableProcessor(int)}
     * 
     * @param property The configuration property to initialize
     * @param configuration The current configuration
     */
    public void populateLicenseOptions( LicenseProperty property, Configuration configuration )
    {
        // set network addresses
        for( InetAddress address : ConfigurationManager.getInstance().getAvailableIPAddresses() )
        {
            // Host address serves as both label and value. Options are appended, never cleared, so
            // repeated initialization duplicates entries.
            property.getIpSelectOptions().add( new SelectOption( address.getHostAddress(), address.getHostAddress(), null ) );
        }

        // set number of available processors
        property.setAvailableProcessor( Runtime.getRuntime().availableProcessors() );
    }

    @Override
    public Class<LicenseProperty> getType()
    {
        return LicenseProperty.class;
    }

    @Override
    public void initializeProperty( ConfigProperty property, Configuration configuration )
    {
        // Throws ClassCastException if the property is not a LicenseProperty.
        populateLicenseOptions( (LicenseProperty) property, configuration );
    }
}

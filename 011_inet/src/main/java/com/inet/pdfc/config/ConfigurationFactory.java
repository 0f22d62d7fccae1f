package com.inet.pdfc.config;

/**
 * Singelton class for managing the Configuration.
 */
public class ConfigurationFactory {

    private static IConfiguration instance;

    /**
     * Creates a new ConfigurationFactory.
     */
    private ConfigurationFactory() {
        super();
    }

    /**
     * Gets the Configuration.
     *
     * @return an instance of Configuration
     */
    public static IConfiguration getConfiguration() {
        // Lazily created without synchronization, so two threads calling this at the same time may
        // each create an instance.
        if( instance == null ) {
            instance = new DefaultConfiguration();
        }
        return instance;
    }

    /**
     * Allows to set a own configuration instance.
     *
     * @param conf the new configuration
     */
    public static void setInstance( IConfiguration conf ) {
        // Passing null makes the next getConfiguration call create a fresh DefaultConfiguration.
        instance = conf;
    }
}

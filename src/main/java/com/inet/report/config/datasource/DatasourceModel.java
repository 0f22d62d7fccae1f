package com.inet.report.config.datasource;

/**
 * A basic class containing data about a datasource.
 */
public class DatasourceModel {
    /**
     * All fields are final, so an instance cannot change after construction.
     */
    private final int scope;
    private final String name;
    private final String driver;

    /**
     * Create a new instance of the class.
     * 
     * @param scope The scope of the datasource. See also {@link DataSourceConfigurationManager#USER_PREFERENCES} and {@link DataSourceConfigurationManager#SYSTEM_PREFERENCES}. 
     * @param name The unique name of the datasource.
     * @param driver The fully qualified java class name of the associated used jdbc driver.
     */
    public DatasourceModel(int scope, String name, String driver) {
        // The scope is stored as given; no check against the scope constants is made here.
        this.scope = scope;
        this.name = name;
        this.driver = driver;
    }
    
    /**
     * Gets the scope of the datasource.
     * 
     * @return The scope of the datasource. See also {@link DataSourceConfigurationManager#USER_PREFERENCES} and {@link DataSourceConfigurationManager#SYSTEM_PREFERENCES}.
     */
    public int getScope() {
        return scope;
    }
    
    /**
     * Gets the name of the datasource
     * @return The unique name of the datasource.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the fully qualified java class name of the associated used jdbc driver.
     * @return The fully qualified java class name of the associated used jdbc driver.
     */
    public String getDriver() {
        return driver;
    }
}

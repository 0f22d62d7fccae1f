package com.inet.report.config.datasource;

/**
 * Model of a single datasource entry, which is used by the DatasourceSerializer.
 */
public class DatasourceModel {
    /**
     * The scope uses the same numbers as DatasourceSerializer: 1 for system, 2 for user, 4 for
     * temp, and 0 for an unknown name.
     */
    private final int scope;
    private final String name;
    private final String driver;

    /**
     * Constructor
     * @param scope the scope of the datasource
     * @param name the name of the datasource
     * @param driver the driver class name of the datasource
     */
    public DatasourceModel( int scope, String name, String driver ) {
        super();
        this.scope = scope;
        this.name = name;
        this.driver = driver;
    }

    /**
     * @return the scope
     */
    public int getScope() {
        return scope;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the driver
     */
    public String getDriver() {
        return driver;
    }
}

/*
 * Immutable value holding one data source's scope number, configuration name and driver class
 * name, as readListFromInputStream of DatasourceSerializer builds it.
 */
package com.inet.report.config.datasource;

public class DatasourceModel {

    private final int scope;

    private final String name;

    private final String driver;

    public DatasourceModel( int scope, String name, String driver ) {
        super();
        this.scope = scope;
        this.name = name;
        this.driver = driver;
    }

    public int getScope() {
        return scope;
    }

    public String getName() {
        return name;
    }

    public String getDriver() {
        return driver;
    }

}

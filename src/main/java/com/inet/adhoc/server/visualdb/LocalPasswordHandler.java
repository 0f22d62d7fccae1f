/*
 * Backs password lookup and storage with the data source configurations, finding one by its name
 * each call; the key must be a String or the cast throws ClassCastException.
 */
package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

/**
 * Password handling based on the data source configurations
 */
public class LocalPasswordHandler implements PasswordData {

    @Override
    public String getPassword( Object key ) {
        DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration((String)key, 3);
        if (ds != null) {
            return ds.getPassword();
        }
        // No configuration for this name returns null, which callers treat as a missing password.
        return null;
    }

    public void setPassword( String password, Object key ) {
        DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSourceConfiguration((String)key, 3);
        // An unknown name drops the password silently, so a later getPassword still returns null.
        if (ds != null) {
            ds.setPassword(password);
        }
    }

}

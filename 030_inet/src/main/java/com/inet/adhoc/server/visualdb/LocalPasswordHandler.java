/*
 * Looks up a data source configuration by its key in the configuration manager and reads or writes
 * that configuration's password; an unknown key yields null on read and is ignored on write.
 */
package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

/**
 * The implementation for the local client
 */
public class LocalPasswordHandler implements PasswordData
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPassword( Object dataSourceKey )
    {
        // The key must be a String name; any other object makes this cast throw a
        // ClassCastException.
        DataSourceConfiguration config = DataSourceConfigurationManager.getDataSource( (String)dataSourceKey );
        if( config != null )
        {
            return config.getPassword();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPassword( String password, Object dataSourceKey )
    {
        DataSourceConfiguration config = DataSourceConfigurationManager.getDataSource( (String)dataSourceKey );
        // With no configuration for the key there is nowhere to store the password, so it is
        // dropped without error.
        if( config != null )
        {
            config.setPassword( password );
        }
    }

}

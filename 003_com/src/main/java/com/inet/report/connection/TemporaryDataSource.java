/*
 * Manages one temporary data source configuration per instance and opens JDBC connections from any
 * configuration it is given. createTemporaryConfiguration registers a newly named configuration
 * with DataSourceConfigurationManager, lets the callback fill it in, and saves it. A later create
 * or removeTemporaryConfiguration deletes the previous one first, so the field holds at most one
 * configuration made by this instance. connect adds the driver library to the updateable class
 * loader, then creates and registers the driver, and connects with the configured URL and the
 * non-empty properties. It returns null on every failure it catches.
 */
package com.inet.report.connection;

import com.inet.remote.gui.modules.datasource.DataSourceConfigurationInitializer;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.util.UpdateableClassLoader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Random;

/**
 * Creates a temporary datasource configuration that can be used to connect to a database.
 */
public class TemporaryDataSource
{
    private static final String NO_CLASS_MSG = "CustomizedDataSourceDialog#getConnection() - Can't find database class: ";

    private static final String NO_CONN_MSG = "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: ";

    private static final String NO_DRIVER_MSG =
        "CustomizedDataSourceDialog#getConnection() - Can't locate driver: ";

    /**
     * The configuration this instance last created and saved, or null when there is none or it has
     * been removed.
     */
    private DataSourceConfiguration configuration;

    /**
     * Fills in each new configuration before it is saved.
     */
    private final DataSourceConfigurationInitializer callback;

    public TemporaryDataSource( DataSourceConfigurationInitializer callback )
    {
        this.callback = callback;
    }

    /**
     * Creates a temporary {@link DataSourceConfiguration}.
     * @return the configuration.
     */
    public DataSourceConfiguration createTemporaryConfiguration()
    {
        // An existing configuration is removed from storage first, so repeated calls do not leave
        // earlier temporary entries behind.
        if (configuration != null)
        {
            removeTemporaryConfiguration();
        }
        // The name is the current time in hex followed by a random int in hex; for example 4096 ms
        // and -1 give "1000" + "ffffffff" = "1000ffffffff". The same scope value 4 is passed to
        // create, save and remove.
        configuration = DataSourceConfigurationManager.createDataSourceConfiguration( Long.toHexString( System.currentTimeMillis() ) + Integer.toHexString( new Random().nextInt() ), 4 );
        // The callback runs before the save, so the stored configuration already holds its
        // settings.
        callback.initializeConfiguration(configuration);
        DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, 4 );
        return configuration;
    }

    public void removeTemporaryConfiguration()
    {
        if (configuration != null)
        {
            DataSourceConfigurationManager.removeDatasourceConfiguration( configuration.getConfigurationName(), 4 );
        }
        // The field is cleared even when nothing was stored, so a later create starts fresh.
        configuration = null;
    }

    /**
     * The parameter shadows the field, so any configuration can be connected, not only the
     * temporary one. Returns null instead of throwing when the driver or the connection cannot be
     * obtained.
     */
    public Connection connect(DataSourceConfiguration configuration)
    {
        if( configuration == null )
        {
            throw new IllegalArgumentException( "configuration is null" );
        }
        String driverLibary = configuration.getDriverLibrary();
        // The library is added to the class loader before the driver class is looked up, so the
        // driver can be found in it.
        if(driverLibary.length() != 0)
        {
            UpdateableClassLoader loader = (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader();
            loader.addUrlOrPath( driverLibary );
        }
        String driverClassname = configuration.getDriverClassname();

        Driver driver = null;

        // With a driver class name the driver is loaded and used to connect; otherwise only the
        // database class is instantiated.
        if (driverClassname != null && driverClassname.trim().length() != 0)
        {
            // Load the driver classes

            try
            {
                driver = (Driver)BaseUtils.classForName( driverClassname ).newInstance();
                // The driver is registered with DriverManager and is also used directly below.
                DriverManager.registerDriver( driver );
            }
            catch (SQLException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_DRIVER_MSG + e.toString());

                return null;
            }
            catch (IllegalAccessException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_DRIVER_MSG + e.toString());

                return null;
            }
            catch (InstantiationException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_DRIVER_MSG + e.toString());

                return null;
            }
            catch (ClassNotFoundException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_DRIVER_MSG + e.toString());

                return null;
            }

            // Load the user properties and drop the empty ones

            Properties properties = configuration.getProperties();
            // The URL is adapted while the full property set is still present, before empty values
            // are dropped.
            String sURL = DataSourceConfiguration.adaptUrl( configuration.getUrl(), properties );
            // Keys are copied to an array first, because removing entries while iterating the key
            // set itself would throw a ConcurrentModificationException.
            String keys[] = properties.keySet().toArray(new String[properties.size()]);
            for( int i = 0; i < keys.length; i++ )
            {
                String tmpValue = properties.getProperty( keys[i] );
                // Null or empty values are removed, so the driver only receives properties that
                // carry a value.
                if( tmpValue == null || tmpValue.length() == 0 )
                {
                    properties.remove( keys[i] );
                }
            }
            if (driver != null)
            {
                // Connect

                try
                {
                    Connection connection = driver.connect( sURL, properties);

                    return connection;
                }
                catch (SQLException e)
                {
                    if (BaseUtils.isDebug())
                        BaseUtils.debug(NO_CONN_MSG + e.toString());

                    return null;
                }
            }
        }
        else
        {
            String dbClass = configuration.getDatabaseClassname();

            try
            {
                // The created instance is not kept; if the class cannot be loaded or created, the
                // method returns null.
                BaseUtils.classForName(dbClass).newInstance();
            }
            catch (InstantiationException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_CLASS_MSG + e.toString());

                return null;
            }
            catch (IllegalAccessException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_CLASS_MSG + e.toString());

                return null;
            }

            catch (ClassNotFoundException e)
            {
                if (BaseUtils.isDebug())
                    BaseUtils.debug(NO_CLASS_MSG + e.toString());

                return null;
            }

        }

        // Reached from the branch without a driver class name, so that branch never yields a
        // connection.
        return null;
    }

}

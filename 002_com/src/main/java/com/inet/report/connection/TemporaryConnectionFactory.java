package com.inet.report.connection;

import com.inet.remote.gui.modules.datasource.DataSourceConfigurationListener;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.util.UpdateableClassLoader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.Random;

/**
 * A {@link DataSourceConfiguration} for a temporary data base connection.
 */
public class TemporaryConnectionFactory
{

  /**
   * Notified each time a temporary configuration is created; removal does not notify it.
   */
  private final DataSourceConfigurationListener listener;

  /**
   * Holds at most one temporary configuration; creating a new one replaces and removes the
   * previous one.
   */
  private DataSourceConfiguration dataSourceConfiguration;

  public TemporaryConnectionFactory( DataSourceConfigurationListener listener )
  {
    this.listener = listener;
  }

  /**
   * Create a temporary connection configuration and return it. A previous temporary configuration is removed first.
   * The new configuration is saved automatically.
   *
   * @return the new configuration
   */
  public DataSourceConfiguration createTemporaryConfiguration()
  {
    // Removing first keeps only one temporary configuration saved at a time.
    if( dataSourceConfiguration != null )
    {
      removeTemporaryConfiguration();
    }
    // The name is the hex time in milliseconds followed by a hex random int. For example, 255 ms
    // and -1 give "ff" + "ffffffff". The same second argument 4 is used for create, save and
    // remove, so they address the same configuration.
    dataSourceConfiguration = DataSourceConfigurationManager
        .createDataSourceConfiguration( Long.toHexString( System.currentTimeMillis() )
            + Integer.toHexString( new Random().nextInt() ), 4 );
    // The listener sees the configuration before it is saved.
    listener.configurationCreated( dataSourceConfiguration );
    DataSourceConfigurationManager.saveDataSourceConfiguration( dataSourceConfiguration, 4 );
    return dataSourceConfiguration;
  }

  /**
   * Remove the current temporary configuration. This needs to be called to remove the saved configuration again.
   */
  public void removeTemporaryConfiguration()
  {
    if( dataSourceConfiguration != null )
    {
      DataSourceConfigurationManager.removeDatasourceConfiguration( dataSourceConfiguration.getConfigurationName(),
                                                                    4 );
    }
    // Cleared even when nothing was set, so calling this twice does nothing the second time.
    dataSourceConfiguration = null;
  }

  /**
   * Establish and return a data source connection using the given data source configuration.
   *
   * @param configuration the configuration to connect with
   * @return the data source connection or <code>null</code> for an error
   */
  public Connection getConnection2( DataSourceConfiguration configuration )
  {
    if( configuration == null )
    {
      throw new IllegalArgumentException( "configuration is null" );
    }

    Driver driver = null;

    final String library = configuration.getDriverLibrary();

    // An empty library path is skipped. A null library path is not accepted here.
    if( library.length() != 0 )
    {
      ( (UpdateableClassLoader)BaseUtils.getUpdateableClassLoader() ).addUrlOrPath( library );
    }
    // this means that you don't use a 'standard' JDBC driver,
    // but a custom 'code'
    String driverClass = configuration.getDriverClassname();
    // A blank driver class name selects the custom class path. That class is only instantiated to
    // check that it loads, and this path yields null whether or not that succeeds.
    if( driverClass == null || driverClass.trim().length() == 0 )
    {
      driverClass = configuration.getDatabaseClassname();
      try
      {
        BaseUtils.classForName( driverClass ).newInstance();
      }
      catch( final Throwable fault )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: "
              + fault.toString() );
        }
        return null;
      }
      return null;
    }
    else
    {
      try
      {
        driver = (Driver)BaseUtils.classForName( driverClass ).newInstance();
        // The driver is registered with DriverManager again on every call.
        DriverManager.registerDriver( driver );
      }
      catch( final Throwable fault )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: " + fault.toString() );
        }
        return null;
      }
    }

    final Properties properties = configuration.getProperties();
    String url = configuration.getUrl();
    // The URL is adapted while empty-valued properties are still present.
    url = DataSourceConfiguration.adaptUrl( url, properties );
    // Keys are copied to an array first so that removing entries does not disturb the iteration.
    final Object[] keys = properties.keySet().toArray( new String[properties.size()] );
    for( int i = 0; i < keys.length; i++ )
    {
      final String value = properties.getProperty( (String)keys[i] );
      if( value == null || value.length() == 0 )
      {
        properties.remove( keys[i] );
      }
    }

    Connection connection = null;
    if( driver != null )
    {
      try
      {
        connection = driver.connect( url, properties );
      }
      catch( final Throwable fault )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: "
              + fault.toString() );
        }
        return null;
      }
    }
    return connection;
  }

}

package com.inet.report.config.datasource;

import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.swing.LocalizedMessages;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyle;
import com.inet.report.config.datasource.widget.DriverStyleRegistry;
import com.inet.report.util.ClassFinder;

import java.sql.Driver;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The driver list builder will read a list of JDBC drivers which have been installed in this
 * station and also a list of build in drivers for which there is special UI support.  
 */
public class DriverListBuilder
{

  private final Locale locale;

  /** Singleton instances for different Locales.*/
  private final static Map<String, DriverListBuilder> instancesByLanguage = new HashMap<String, DriverListBuilder>();

  /**
   * Access to a singleton.
   *
   * @param locale
   * @return the instance.
   */
  public static DriverListBuilder getInstance( Locale locale )
  {
    // Instances are cached per language only. Locales that differ only by country share the
    // instance created for the first of them.
    if( instancesByLanguage.get( locale.getLanguage() ) == null )
    {
      instancesByLanguage.put( locale.getLanguage(), new DriverListBuilder( locale ) );
    }
    return instancesByLanguage.get( locale.getLanguage() );
  }

  /**
   * This object should be created as a singleton.
   * 
   * @param locale
   */
  private DriverListBuilder( Locale locale )
  {
    this.locale = locale;
  }

  /**
   * Collects all Drivers available in the actual system.
   *
   * @param driverList
   * @param driverMap the key is the display name and the value the driver className.
   */
  public void collectDrivers( List<Object[]> driverList, Map<String, String> driverMap )
  {
    // Drivers with built-in UI come first, then service-discovered drivers, then all other
    // drivers. addDriverClasses does no duplicate check, so a class found by both lookups appears
    // twice in driverList.
    addWidgetDrivers( driverList, driverMap );
    addDriverClasses( driverList, driverMap, ClassFinder.findJdbcDriversFromServices() );
    addDriverClasses( driverList, driverMap, ClassFinder.getAllDrivers() );
  }

  /**
   * Add the JDBC drivers which have build in UI support.
   */
  private void addWidgetDrivers( List<Object[]> driverList, Map<String, String> driverMap )
  {
    DriverStyle[] widgetDrivers = DriverStyleRegistry.getInstance( locale ).getDrivers();
    for( int i = 0; i < widgetDrivers.length; i++ )
    {
      DriverStyle drivStyle = widgetDrivers[i];
      String driverClassName = drivStyle.getDriverClassName();
      String company = drivStyle.getCompany();
      // Null means the driver class is not available. The style can then still be listed through
      // its databaseClassName property.
      Driver testDriver = DataSourceConfiguration.getDriverObject( driverClassName );
      if( testDriver == null )
      {
        try
        {
          // For drivers which have no driver class we need to check the databaseClassName.
          String databaseClassName = null;
          for( int j = 0; j < drivStyle.getPropertyCount(); j++ )
          {
            DriverProperty driverProperty = drivStyle.getProperty( j );
            if( driverProperty.getName().equals( "databaseClassName" )
                && driverProperty.getDefaultValue().length() != 0 )
            {
              databaseClassName = driverProperty.getDefaultValue();
              break;
            }
          }
          // Without a non-empty default for databaseClassName, the style is skipped entirely and
          // is not added to driverMap either.
          if( databaseClassName == null )
          {
            continue;
          }
          Class clazz = BaseUtils.classForName( databaseClassName );
          Class databaseClass = BaseUtils.classForName( "com.inet.report.Database" );
          // The style is listed only if the class extends com.inet.report.Database. Its version is
          // "" because testDriver is null here.
          if( databaseClass.isAssignableFrom( clazz ) )
          {
            driverList.add( new Object[] { drivStyle.getDisplayName(), databaseClassName, company, getDriverVersion( testDriver ) } );
          }
        }
        catch( ClassNotFoundException e )
        {
          // this class has a driver info, but is not usable
          continue;
        }
      }
      else
      {
        // only if we're on windows we display the 'MS Access' driver in the list
        if( !System.getProperty( "os.name" ).toLowerCase().contains( "windows" )
            && "File MS Access (*.mdb)".equals( drivStyle.getDisplayName() ) )
        {
          continue;
        }
        driverList.add( new Object[] { drivStyle.getDisplayName(), driverClassName, company, getDriverVersion( testDriver ) } );
      }
      // This is also reached when the class does not extend Database, so driverMap can hold
      // display names that driverList lacks.
      driverMap.put( drivStyle.getDisplayName(), drivStyle.getDriverClassName() );
    }
    // add userDefinedDriver option
    driverList.add( new Object[] { LocalizedMessages.getInstance( locale ).getMsg( "dl.userDefinedDriver" ), "", "", "" } );
  }

  /**
   * Add other JDBC drivers which have no own build in UI.
   */
  private void addDriverClasses( List<Object[]> driverList, Map<String, String> driverMap, Class[] driverClasses )
  {
    for( int i = 0; i < driverClasses.length; i++ )
    {
      Driver diver = DataSourceConfiguration.getDriverObject( driverClasses[i] );
      if( diver != null )
      {
        String className = diver.getClass().getName();
        // Rows hold display name, class name, company and version. For these drivers, display name
        // and class name are the same.
        driverList.add( new Object[] { className, className, "", getDriverVersion( diver ) } );
        driverMap.put( className, className );
      }
    }
  }

  /**
   * @return a String containing the drivers major and minor version separated by a dot.
   * e.g. "1.2"
   */
  private String getDriverVersion( Driver diver )
  {
    if( diver == null )
      return "";
    // For example, major version 4 and minor version 2 give "4.2".
    return diver.getMajorVersion() + "." + diver.getMinorVersion();
  }

}

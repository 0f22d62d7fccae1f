/*
 * Collects the JDBC drivers available to the program into a caller-supplied table of rows and a
 * display-name-to-class map. Rows come first from the driver style sheets of a locale, then from
 * two class scans, so list order follows that sequence. One finder is cached per language code and
 * reused; its locale drives the style sheet lookup and the localized label of the user-defined
 * driver row.
 */
package com.inet.report.config.datasource;

import com.inet.classloader.LoaderUtils;
import com.inet.report.config.datasource.swing.DialogUtils;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.util.ClassFinder;

import java.sql.Driver;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the available JDBC drivers.
 *
 */
public class DriverFinder {

    private final Locale locale;

    /**
     * Keyed by language code only, so locales differing just by country share the finder created
     * for the first of them, and with it that first locale.
     */
    private final static Map<String, DriverFinder> instances = new HashMap<String, DriverFinder>();

    private DriverFinder( Locale locale ) {
        this.locale = locale;
    }

    public static DriverFinder getInstance( Locale locale ) {
        if( instances.get( locale.getLanguage() ) == null ) {
            instances.put( locale.getLanguage(), new DriverFinder( locale ) );
        }
        return instances.get( locale.getLanguage() );
    }

    /**
     * Load all Drivers that could be found in the system.
     * 
     * @param data A list of JDBC driver entries, where index 0 = driver name, 1 = driver class, 2 = company name, 3 = driver version 
     * @param dataByNameMap A mapping from driver name to driver class 
     */
    public void loadAllDrivers( List<Object[]> data, Map<String, String> dataByNameMap ) {
        // Rows are appended without duplicate checks; a name put into the map by a later pass
        // replaces the class recorded by an earlier one.
        loadStyleSheetDrivers( data, dataByNameMap );
        loadClassDrivers( data, dataByNameMap, ClassFinder.getAllDriverClassesWithServiceProvider() );
        loadClassDrivers( data, dataByNameMap, ClassFinder.getAllDriverAndDatabaseClasses() );
    }

    /**
     * Collects the drivers described by the driver style sheets.
     * 
     * @param data A list of JDBC driver entries, where index 0 = driver name, 1 = driver class, 2 = company name, 3 = driver version 
     * @param dataByNameMap A mapping from driver name to driver class 
     */
    private void loadStyleSheetDrivers( List<Object[]> data, Map<String, String> dataByNameMap ) {
        DriverStyleSheetFactory fac = DriverStyleSheetFactory.getInstance( locale );
        DriverStyleSheet[] sheets = fac.getDriverStyleSheets();

        for( int i = 0; i < sheets.length; i++ ) {
            DriverStyleSheet sheet = sheets[i];
            String className = sheet.getDriverClassName();
            String company = sheet.getDriverCompany();
            
            // A sheet without a loadable JDBC driver can still be listed if it names a database
            // class that extends DataFactory.
            Driver driver = DataSourceConfiguration.getDriverObject( className );
            if( driver == null ) {
                try {
                    String dbClassName = null;
                    // Takes the first databaseClassName property with a non-empty default value;
                    // sheets without one are skipped entirely and never reach the map.
                    for( int j = 0; j < sheet.getPropertyCount(); j++ ) {
                        DriverProperty driverProperty = sheet.getDriverProperty( j );
                        if( driverProperty.getName().equals( "databaseClassName" ) && driverProperty.getDefaultValue().length() != 0 ) {
                            dbClassName = driverProperty.getDefaultValue();
                            break;
                        }
                    }
                    if( dbClassName == null ) {
                        continue;
                    }
                    Class dbClass = LoaderUtils.classForName( dbClassName, this );
                    Class dataFactoryClass = LoaderUtils.classForName( "com.inet.report.database.DataFactory", this );
                    if( dataFactoryClass.isAssignableFrom( dbClass ) ) {
                        // The version column is empty here because driver is null.
                        data.add( new Object[] { sheet.getDisplayName(), dbClassName, company, driverVersion( driver ) } );
                    }
                } catch( ClassNotFoundException e ) {
                    // An unloadable database class skips the sheet without recording it in the
                    // map.
                    continue;
                }
            } else if( !System.getProperty( "os.name" ).toLowerCase().contains( "windows" ) && "File MS Access (*.mdb)".equals( sheet.getDisplayName() ) ) {
                //Ignore the MS Access driver if the system is not windows.
                continue;
            } else {
                data.add(new Object[] {sheet.getDisplayName(), className, company, driverVersion(driver)});
            }
            // The display name is mapped to the sheet's driver class name, also for sheets that
            // were handled through their database class.
            dataByNameMap.put( sheet.getDisplayName(), sheet.getDriverClassName() );
        }
        // A final row with a localized label and empty class, company and version stands for a
        // user-defined driver; it gets no map entry.
        data.add( new Object[] { DialogUtils.getInstance( locale ).getMsg( "dl.userDefinedDriver" ), "", "", "" } );
    }

    /**
     * Adds one row per class that yields a driver object, using the driver's runtime class name as
     * both display name and class, with an empty company.
     */
    private void loadClassDrivers( List<Object[]> data, Map<String, String> dataByNameMap, Class<?>[] classes ) {
        for( int i = 0; i < classes.length; i++ ) {
            Driver driver = DataSourceConfiguration.getDriverObject( classes[i] );
            if( driver == null ) {
                continue;
            }
            String className = driver.getClass().getName();
            data.add(new Object[] { className, className, "", driverVersion(driver) } );
            dataByNameMap.put( className, className );
        }
    }

    /**
     * Formats major and minor version, for example 4 and 2 give "4.2"; a null driver gives an
     * empty string.
     */
    private String driverVersion( Driver driver ) {
        return ( driver == null ) ? "" : ( driver.getMajorVersion() + "." + driver.getMinorVersion() );
    }
}

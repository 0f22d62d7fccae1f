/*
 * Builds the rows of a driver table, each holding display name, class name, company and version,
 * plus a map from display name to class name. Rows come first from driver style sheets, then a
 * user-defined placeholder row, then from classes found by two class searches, in that order.
 * Instances are cached per locale language, and the locale picks the style sheets and the
 * placeholder text.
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
 * Helper class that list all known drivers.
 *
 */
public class DriverFinder {
    private final Locale locale;

    private DriverFinder( Locale locale ) {
        this.locale = locale;
    }

    /**
     * Keyed by language only, so en_US and en_GB share whichever instance was created first, and
     * that instance keeps the first locale.
     */
    private static final Map<String, DriverFinder> instances = new HashMap<>();

    public static DriverFinder getInstance( Locale locale ) {
        if( instances.get( locale.getLanguage() ) == null ) {
            instances.put( locale.getLanguage(), new DriverFinder( locale ) );

        }
        return instances.get( locale.getLanguage() );
    }

    /**
     * Load all available drivers into a list and a mapping table.
     * @param driverList the table model for all drivers
     * @param driverMap name map
     */
    public void loadAllDrivers( List<Object[]> driverList, Map<String, String> driverMap ) {
        // Style sheet rows come first and end with the user-defined row. The two class scans then
        // append rows without checking earlier ones, and driverMap keeps the last class name put
        // for each key.
        loadStyleSheetDrivers( driverList, driverMap );
        loadDriverClasses( driverList, driverMap, ClassFinder.getAllDriverClassesWithServiceProvider() );
        loadDriverClasses( driverList, driverMap, ClassFinder.getAllDriverAndDatabaseClasses() );
    }

    private void loadStyleSheetDrivers( List<Object[]> driverList, Map<String, String> driverMap ) {
        DriverStyleSheetFactory driverStyleSheetFactory = DriverStyleSheetFactory.getInstance( locale );
        DriverStyleSheet[] sheets = driverStyleSheetFactory.getDriverStyleSheets();
        for( int i = 0; i < sheets.length; i++ ) {
            DriverStyleSheet driverSheet = sheets[i];
            String driverClassName = driverSheet.getDriverClassName();
            String driverCompany = driverSheet.getDriverCompany();
            // When no driver object is returned, the sheet is kept only if it names a database
            // class that extends DataFactory.
            Driver driver = DataSourceConfiguration.getDriverObject( driverClassName );
            if( driver == null ) {
                try {
                    String databaseClassName = null;
                    // The first databaseClassName property with a non-empty default value wins.
                    for( int j = 0; j < driverSheet.getPropertyCount(); j++ ) {
                        DriverProperty property = driverSheet.getDriverProperty( j );
                        if( property.getName().equals( "databaseClassName" ) ) {
                            if( property.getDefaultValue().length() != 0 ) {
                                databaseClassName = property.getDefaultValue();
                                break;
                            }
                        }
                    }
                    if( databaseClassName != null ) {
                        Class clazz = LoaderUtils.classForName( databaseClassName, this );
                        Class dataFactoryClass = LoaderUtils.classForName( "com.inet.report.database.DataFactory", this );
                        if( dataFactoryClass.isAssignableFrom( clazz ) ) {
                            // The version column is empty here because driver is null.
                            driverList.add( new Object[] { driverSheet.getDisplayName(), databaseClassName, driverCompany, formatDriverVersion( driver ) } );
                        }
                    } else {
                        continue; // is no real driver, do not display it
                    }
                } catch( ClassNotFoundException e ) {
                    continue; // is no real driver, do not display it
                }
            } else {
                // Outside Windows the MS Access file sheet is dropped.
                if( !System.getProperty( "os.name" ).toLowerCase().contains( "windows" ) && "File MS Access (*.mdb)".equals( driverSheet.getDisplayName() ) ) {
                    continue;
                }
                driverList.add( new Object[] { driverSheet.getDisplayName(), driverClassName, driverCompany, formatDriverVersion( driver ) } );
            }
            // Reached for every sheet that no continue skipped, including one whose database class
            // is not a DataFactory and so got no row. The map value is the sheet's driver class,
            // not the database class.
            driverMap.put( driverSheet.getDisplayName(), driverSheet.getDriverClassName() );
        }
        driverList.add( new Object[] { DialogUtils.getInstance( locale ).getMsg( "dl.userDefinedDriver" ), "", "", "" } );
    }

    private void loadDriverClasses( List<Object[]> driverList, Map<String, String> driverMap, Class<?>[] classes ) {
        for( int i = 0; i < classes.length; i++ ) {
            Driver driver = DataSourceConfiguration.getDriverObject( classes[i] );
            if( driver != null ) {
                String className = driver.getClass().getName();
                // Found classes show their class name as both the display name and the class.
                driverList.add( new Object[] { className, className, "", formatDriverVersion( driver ) } );
                driverMap.put( className, className );
            }
        }
    }

    private String formatDriverVersion( Driver driver ) {
        // For example, major 4 and minor 2 give "4.2".
        return driver == null ? "" : driver.getMajorVersion() + "." + driver.getMinorVersion();
    }

}

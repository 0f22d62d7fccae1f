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
 * Utility to find different driver and fill list with its attributes.
 */
public class DriverFinder
{
    /**
     * The locale
     */
    private final Locale locale;

    /**
     * Instances are cached by language only, so two locales that differ only in country share one
     * finder. The map is not synchronized.
     */
    private static final Map<String, DriverFinder> LANG_TO_DRIVER_FINDER = new HashMap<String, DriverFinder>();

    private DriverFinder( Locale locale )
    {
        this.locale = locale;
    }

    /**
     * The instance for the locale.
     *
     * @param locale locale for the texts
     * @return DriverFinder instance
     */
    public static DriverFinder getInstance( Locale locale )
    {
        // A missing entry is created on the first call; later calls return the same object.
        if (LANG_TO_DRIVER_FINDER.get( locale.getLanguage() ) == null) {
            LANG_TO_DRIVER_FINDER.put( locale.getLanguage(), new DriverFinder( locale ) );
        }
        return LANG_TO_DRIVER_FINDER.get( locale.getLanguage() );
    }

    /**
     * Searches for drivers by ClassFinder and fill tableModelData with them.
     * Searches exceptional for driver style sheets and DataFactory classes for constructing driver entry.
     *
     * @param tableModelData list with objects as driver attributes
     * @param driversTableVendor map from display name to driver class name
     */
    public void loadAllDrivers( List<Object[]> tableModelData, Map<String, String> driversTableVendor )
    {
        // Style sheet entries are added first, so they come before the classes found by
        // ClassFinder in the table.
        loadDriverStyleSheets( tableModelData, driversTableVendor );
        Class<?>[] vendorDriver = ClassFinder.getAllDriverClassesWithServiceProvider();
        loadDriver( tableModelData, driversTableVendor, vendorDriver );

        Class<?>[] driverClasses = ClassFinder.getAllDriverAndDatabaseClasses();
        loadDriver( tableModelData, driversTableVendor, driverClasses );
    }

    /**
     * Fill the table with attributes from the driver style sheets and DataFactory construct.
     */
    private void loadDriverStyleSheets( List<Object[]> tableModelData, Map<String, String> driversTableVendor )
    {
        DriverStyleSheet[] sheets = DriverStyleSheetFactory.getInstance( locale ).getDriverStyleSheets();
        for (int i = 0; i < sheets.length; i++) {
            DriverStyleSheet sheet = sheets[i];
            String driverClassName = sheet.getDriverClassName();
            String driverCompany = sheet.getDriverCompany();
            Driver tmpDriverObject = DataSourceConfiguration.getDriverObject( driverClassName );
            if (tmpDriverObject == null) {
                try {
                    String className = null;
                    for (int j = 0; j < sheet.getPropertyCount(); j++) {
                        DriverProperty prop = sheet.getDriverProperty( j );
                        // Without a loadable driver, a style sheet is only listed when it names a
                        // databaseClassName with a non-empty default.
                        if (prop.getName().equals( "databaseClassName" ) && prop.getDefaultValue().length() != 0) {
                            className = prop.getDefaultValue();
                            break;
                        }
                    }
                    if (className == null) {
                        continue;
                    }
                    // throws ClassNotFoundException if the class is not available
                    Class<?> classForName = LoaderUtils.classForName( className );

                    // check if a valid DataFactory can be found
                    Class<?> dfClass = LoaderUtils.classForName( "com.inet.report.database.DataFactory" );
                    // The class is only listed if it is a DataFactory. tmpDriverObject is null
                    // here, so the version column is "".
                    if (dfClass.isAssignableFrom( classForName )) {
                        tableModelData.add( new Object[]{ sheet.getDisplayName(), className, driverCompany, getDriverVersion( tmpDriverObject ) } );
                    }
                } catch( ClassNotFoundException e ) {
                    // we have a style sheet, but no associated driver
                    continue;
                }
            } else {
                // skip mdb driver, if operating-system is not windows
                if (!System.getProperty( "os.name" ).toLowerCase().contains( "windows" ) && "File MS Access (*.mdb)".equals( sheet.getDisplayName() )) { //$NON-NLS-N$
                    continue;
                }

                tableModelData.add( new Object[]{ sheet.getDisplayName(), driverClassName, driverCompany, getDriverVersion( tmpDriverObject ) } );
            }
            // Only reached for sheets not skipped by a continue; the display name is mapped to the
            // sheet's driver class.
            driversTableVendor.put( sheet.getDisplayName(), sheet.getDriverClassName() );
        }
        // The user-defined driver row is always the last row added from the style sheets, with
        // empty class, vendor and version.
        tableModelData.add( new Object[]{ DialogUtils.getInstance( this.locale ).getMsg( "dl.userDefinedDriver" ), "", "", "" } );
    }

    /**
     * Constructs driver entry by ClassFinder
     */
    private void loadDriver( List<Object[]> tableModelData, Map<String, String> driversTableVendor, Class<?>[] driverClasses )
    {
        for (int i = 0; i < driverClasses.length; i++) {
            Class<?> clazz = driverClasses[i];
            Driver tempDriver = DataSourceConfiguration.getDriverObject( clazz );
            if (tempDriver != null) {
                String className = tempDriver.getClass().getName();
                // For these classes the display name is the class name itself; a class found by
                // both searches appears twice in the table.
                tableModelData.add( new Object[]{ className, className, "", getDriverVersion( tempDriver ) } );
                driversTableVendor.put( className, className );
            }
        }
    }

    /**
     * To get the driver version as string with major.minor.
     *
     * @param tmpDriverObject object
     * @return driver version as String
     */
    private String getDriverVersion( Driver tmpDriverObject )
    {
        // For example, major 4 and minor 2 give "4.2"; a null driver gives "".
        return (tmpDriverObject == null) ? "" : tmpDriverObject.getMajorVersion() + "." + tmpDriverObject.getMinorVersion();
    }

}

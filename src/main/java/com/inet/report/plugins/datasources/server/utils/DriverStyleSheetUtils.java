package com.inet.report.plugins.datasources.server.utils;

import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceValueHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Utility class that provides helper methods.
 */
public class DriverStyleSheetUtils
{
    /**
     * Creates a guid for a driver style sheet from its display name, driver class name and url.
     *
     * @param sheet the style sheet
     * @return the guid
     */
    public static GUID createGuid( DriverStyleSheet sheet )
    {
        // The GUID depends only on the display name, driver class and URL through String.hashCode.
        // Changing any of them gives a different GUID, and sheets whose concatenations share a
        // hash code share a GUID.
        return GUID.generateFor( (sheet.getDisplayName() + sheet.getDriverClassName() + sheet.getUrl()).hashCode() );
    }

    /**
     * Searches a driver style sheet by guid.
     *
     * @param guid the guid
     * @return the sheet or <code>null</code>
     */
    @Nullable
    public static DriverStyleSheet findSheet( GUID guid )
    {
        DriverStyleSheetFactory factory = DriverStyleSheetFactory.getInstance( ClientLocale.getThreadLocale() );
        return findSheet( guid, factory );
    }

    /**
     * Searches a driver style sheet by guid.
     *
     * @param guid the guid
     * @param factory the factory providing the sheets
     * @return the sheet or <code>null</code>
     */
    @Nullable
    public static DriverStyleSheet findSheet( GUID guid, DriverStyleSheetFactory factory )
    {
        // This is a linear scan that recomputes each sheet's GUID. The first match wins, which
        // matters when hashes collide.
        for( DriverStyleSheet sheet : factory.getDriverStyleSheets() )
        {
            if( createGuid( sheet ).equals( guid ) )
            {
                return sheet;
            }
        }

        return null;
    }

    /**
     * Migrate the configuration to the new driver sheet
     *
     * @param conf the configuration
     * @param factory the driver factory
     * @param newSheet the new sheet
     * @return the migrated configuration
     */
    public static DataSourceConfiguration migrateConfiguration( DataSourceConfiguration conf, DriverStyleSheetFactory factory, DriverStyleSheet newSheet )
    {
        // If no sheet matches the configuration, the factory's default sheet is used as the old
        // sheet. If there is no default either, nothing is migrated.
        DriverStyleSheet sheet = factory.getDriverStylesheetByDataSourceConfiguration( conf );

        if( sheet == null )
        {
            sheet = factory.getDefaultDriverStyleSheet();
        }

        // When the new sheet equals the old one, the same configuration object is returned, not a
        // copy.
        if( sheet == null || newSheet.equals( sheet ) )
        {
            return conf;
        }

        // The new configuration keeps the old name and starts from the new sheet's defaults. Type
        // 0 is used here regardless of the old configuration's type.
        DataSourceConfiguration newConf = DataSourceConfigurationManager.createDataSourceConfiguration( conf.getConfigurationName(), 0 );
        newConf.putStylesheetDefaultValues( newSheet );

        // re-add the user values from old configuration
        for( int i = 0; i < sheet.getPropertyCount(); i++ )
        {
            DriverProperty propDesciption = sheet.getDriverProperty( i );
            String value = conf.getProperty( propDesciption.getName() );

            // Only values that differ from the old sheet's default are carried over, so the new
            // sheet's own defaults stay in effect for everything else. getProperty must not return
            // null here, or this line throws.
            if( !value.contentEquals( propDesciption.getDefaultValue() ) )
            {
                newConf.addProperty( propDesciption.getName(), value );
            }
        }

        // add the old userProperties
        if( newSheet.getDisplayName().equals( "DefaultDriver" ) )
        {
            // This is copied into a new ArrayList because removeInternalKeys mutates the list and
            // an Arrays.asList view cannot shrink.
            List<String> userPropertiesKey = new ArrayList<>( Arrays.asList( conf.getDriverSpecificProperties() ) );
            removeInternalKeys( userPropertiesKey );

            for( String key : userPropertiesKey )
            {
                newConf.addProperty( key, conf.getProperty( key ) );
            }
        }

        return newConf;
    }

    /**
     * Removes the saved datasource keys from the user properties.
     *
     * @param elements the elements
     */
    public static void removeInternalKeys( List<String> elements )
    {
        elements.removeAll( DatasourceValueHolder.DATASOURCE_INTERNAL_KEYS );

        elements.remove( "databaseClassName" );
        elements.remove( "driverClassName" );
        elements.remove( "driverLibrary" );
        elements.remove( "password" );
        elements.remove( "savePassword" );
        elements.remove( "url" );
        elements.remove( "user" );
        elements.remove( "catalog" );

        elements.remove( "initSQL" );
        elements.remove( "validationQuery" );

        elements.remove( "datasource_catalog" );
        elements.remove( "datasource_schema" );
    }
}

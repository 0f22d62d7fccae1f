package com.inet.report.config.datasource.widget;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A DriverStyleSheet contains all information like the name or property-list that is related to the
 * JDBC driver configuration.
 * The DriverStyleSheet's parameter are configurated inside a style sheet xml-file that will readed and handled
 * by a DriverStyleSheetFactory.
 * <p>
 * Here is an example style sheet (oracle.xml)
 * <pre>
 * {@code
 * <Driver class="oracle.jdbc.driver.OracleDriver"name="Oracle Driver (oracle thin driver)"url="jdbc:oracle:thin:@<host>:<port>:<SID>">
 * <paramgroup name="driver.group.oracleproperties">
 * <displayname>
 * <en>Oracle Specific Properties</en>
 * <de>Oracle-Konfiguration</de>
 * </displayname>
 * <param name="user" type="String" default="oracle">
 * <displayname>
 * <en>Oracle Database-Username</en>
 * <de>Oracle Datenbank-Benutzername</de>
 * </displayname>
 * </param>
 * </paramgroup>
 * </Driver>
 * }
 * </pre>
 * The oracle DriverStyleSheet has therefore
 * getDisplayName() = "Oracle Driver (oracle thin driver)"
 * getDriverClassName() = "oracle.jdbc.driver.OracleDriver"
 * getUrl() = "jdbc:oracle:thin:@<host>:<port>:<SID>"
 * A DriverStyleSheet can fetch all it's related driver property items.
 * <ul>
 * <li>DisplayName - Specific by the style sheet for the users current Locale. This is will be shown at the GUI</li>
 * <li>count -The number of properties which are specified by this style sheet</li>
 * <li>index - The position of the needed driver property. This is not specified.</li>
 * <li>propertyName - The name of the driver property. This is not equal to the displayName in any way and depends on the JDBC driver.</li>
 * </ul>
 * The style sheets for drivers are loaded from "com\inet\report\config\datasource\stylesheets".
 * If you add a new style sheet be aware to add it at needed positions:
 * <ul>
 * <li>StyleSheetIndex.txt</li>
 * <li><name_of_style_sheet.xml> - look at the style sheets inside this folder</li>
 * </ul>
 */
public class DriverStyleSheet
{

    /**
     * The displayname is the name of the driver used at the GUI.
     */
    private final String displayName;
    /**
     * The programmatical name of the Driver - DriverClassName.
     */
    private final String className;
    /**
     * The company name or vendor that delivers the driver.
     */
    private String       driverCompany;
    /**
     * The url that is used in JDBC to connect with the server.
     */
    private final String url;
    /**
     * The help text.
     */
    private String       help        = null;
    /**
     * A short description.
     */
    private String       description = null;
    /**
     * The properties.
     */
    private final ArrayList<DriverProperty> properties = new ArrayList<DriverProperty>();
    /**
     * The properties [inetproperties].
     */
    private final ArrayList<DriverProperty> inetProperties = new ArrayList<DriverProperty>();

    /**
     * Extract an instance of an DriverStyleSheet from the given sptyle sheet data.
     * @param displayName getDisplayName()
     * @param className getDriverClassName()
     * @param driverCompany getDriverCompany()
     * @param url getUrl()
     */
    DriverStyleSheet( String displayName, String className, String driverCompany, String url )
    {
        this.displayName = displayName;
        this.className = className;
        this.driverCompany = driverCompany;
        this.url = url;
    }

    /**
     * The displayname is the name of the driver used at the GUI.
     * @return The display name or an empty string, never null.
     */
    @Nonnull
    public String getDisplayName()
    {
        // Lookups by name compare against this value, so a sheet without a name attribute matches
        // "".
        return displayName == null ? "" : displayName;
    }

    /**
     * The programmatical name of the driver.
     * @return The "real" driverClass name and never null
     */
    @Nonnull
    public String getDriverClassName()
    {
        // Matching a configuration compares this with the configured driver class using equals.
        return className == null ? "" : className;
    }

    /**
     * The url that is used in JDBC to connect with a JDBC driver.
     * @return The URL and Never null.
     */
    @Nonnull
    public String getUrl()
    {
        // Matching a configuration requires this to equal the configured URL exactly.
        return url == null ? "" : url;
    }

    /**
     * A help text/instruction how to use this JDBC driver.
     * @param help all important helpful information for the user.
     */
    public void addHelp( String help )
    {
        // A later call replaces any earlier help text.
        this.help = help;
    }

    /**
     * The help text.
     * @return all important helpful information for the user. Never <code>null</code>.
     */
    @Nonnull
    public String getHelp()
    {
        return this.help == null ? "" : this.help;
    }

    /**
     * A description text/instruction how to use this JDBC driver.
     * @return all important helpful information for the user. Never <code>null</code>.
     */
    public String getDescription()
    {
        return description == null ? "" : description;
    }

    /**
     * A description text/instruction how to use this JDBC driver.
     * @param description all important helpful information for the user.
     */
    void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * Add a property related to this stylesheet. This can be global for all styles sheets or
     * a property that was specified by this style only.
     * @param property the property to add
     */
    void addProperty( DriverProperty property )
    {
        // Properties of the shared inet group are kept in their own list. This places them after
        // the driver's own properties in the combined index.
        if( "driver.group.inetproperties".equals( property.getGroup() ) )
        {
            inetProperties.add( property );
        }
        else
        {
            properties.add( property );
        }
    }

    /**
     * Find the property by its group and name.
     * @param group the group the property is in
     * @param name the name of the property to look for
     * @return the property of <code>null</code> if not a property with the group and name was not added to this style sheet.
     */
    DriverProperty findProperty( String group, String name )
    {
        // The list is chosen by the same group rule as addProperty, so a property can only be
        // found in the list it was added to.
        ArrayList<DriverProperty> list = "driver.group.inetproperties".equals( group ) ? inetProperties : properties;
        for( int a = 0; a < list.size(); a++ )
        {
            DriverProperty dp = list.get( a );
            // The group is checked again because the driver list holds properties of several
            // groups. A null name never matches.
            if( dp.getName().equals( name ) && (group == null ? dp.getGroup() == null : group.equals( dp.getGroup() )) )
            {
                return dp;
            }
        }
        return null;
    }

    /**
     * The number DriverProperty elements.
     * @return a number &gt;= 0. Depending where you have defined them.
     */
    public int getPropertyCount()
    {
        // This counts both lists, so it is the valid upper bound for getDriverProperty.
        return properties.size() + inetProperties.size();
    }

    /**
     * Get the property at the given index.
     * @param idx the index of the property to look fo  (e.g. 0&lt;=x&lt;#DriverPropertys)
     * @return the driver property.
     * @exception IndexOutOfBoundsException if the index does not exist. Be aware the getPropertyCount().
     * @see #getPropertyCount()
     */
    public DriverProperty getDriverProperty( int idx )
    {
        // The index spans both lists: the driver's own properties first, then the inet properties.
        // With 3 own and 2 inet properties, indexes 0-2 map to own and 3-4 map to inet (idx - 3).
        int size = properties.size();
        if( idx < size )
        {
            return properties.get( idx );
        }
        // An index of getPropertyCount() or more throws IndexOutOfBoundsException from the inet
        // list. A negative index throws from the first list.
        return inetProperties.get( idx - size );
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer( 100 );
        buf.append( displayName ).append( ' ' ).append( className ).append( ' ' ).append( url );
        return buf.toString();
    }

    /**
     * Get the company the driver we are working for is developed by.
     * @return the company name or <code>null</code> if nothing is provided by the style sheet
     */
    public String getDriverCompany()
    {
        // Unlike the other getters, this returns null when the style sheet has no company
        // attribute.
        return driverCompany;
    }
}

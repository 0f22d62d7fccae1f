package com.inet.report.config.datasource.widget;

import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_BOOLEAN;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_FILE;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_FOLDER;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_HIDDEN;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_INTEGER;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_PASSWORD;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_SEARCH_CATALOG;
import static com.inet.report.config.datasource.widget.DriverStyleSheetFactory.PROPERTY_TYPE_STRING;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DriverProperty represents a property that is specific for this driver.
 * This class contains additional information like type (String, Numeric) and ValueChoices to ease the usage.
 * The DriverProperty's parameter are given by the related style sheet that an be retrieved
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
 * The oracle DriverProperty has therefore
 * getName() = "user"
 * getType() = PROPERTY_TYPE_STRING
 * getDisplayName() = depending on the users Locale "Oracle Database-Username" or "Oracle Datenbank-Benutzername"
 * A DriverProperty can return its details as values are
 * <ul>
 * <li>Name - Specified by the style sheet. This may not be equal to the value shown at the GUI</li>
 * <li>DisplayName - Specific by the style sheet for the users current Locale. This is will be shown at the GUI</li>
 * <li>Type - Specific by the style sheet: String,Password, Numeric, e.g.</li>
 * <li>DefaultValue - Specific by the style sheet</li>
 * <li>ValueChoice - specified by the style sheet. As a map with key value pairs</li>
 * <li>Help - Specified by the style sheet for the users current Locale</li>
 * </ul>
 * The style sheets for drivers are loaded from "com\inet\report\config\datasource\stylesheets".
 * If you add a new style sheet be aware to add it at needed positions:
 * <ul>
 * <li>StyleSheetIndex.txt</li>
 * <li><name_of_style_sheet.xml> - look at the style sheets inside this folder</li>
 * </ul>
 */
public class DriverProperty
{
        /**
         * This a very basic display-name.
         */
        private final String  name;
        /** The group this property belongs to. */
        final private String     group;
        /** The displaynames group this property belongs to. */
        final private String     groupDisplayName;
        /** The classtype this property represents. */
        private int    type;
        /** The displayname of the description.*/
        private String displayName;
        /** All the possible values. */
        private Map<String, String> valueChoice;
        /** The default value. */
        private String defaultValue;
        /** The description. */
        private String help;

        /**
         * Extract an instance of an DriverProperty from the given data.
         * @param name the name of the property
         * @param group the group the property belongs to
         * @param groupDisplayName the dispay name of the group
         * @param type the type of the property. Must be parsed by the used
         * @param defaultValue the default value of the property
         */
        DriverProperty( String name, String group, String groupDisplayName, String type, String defaultValue )
        {
            // The name may be null. getName hides this by returning "", which is also what lookups
            // compare against.
            this.name = name;
            this.group = group;
            this.groupDisplayName = groupDisplayName;
            // parseType sets the type field, so it must run in the constructor. A missing or
            // unknown type string ends up as PROPERTY_TYPE_STRING.
            parseType( type );
            this.defaultValue = defaultValue;
        }

        /**
         * Parse and convert a property type to internal representation.
         * @param type the name of the type to prase
         */
        void parseType( String type )
        {
            // Calling equals on the literal lets a null type fall through to the string default.
            // Matching is case-sensitive, so "integer" also becomes PROPERTY_TYPE_STRING.
            if( "Integer".equals( type ) )
            {
                this.type = PROPERTY_TYPE_INTEGER;
            }
            else if( "Boolean".equals( type ) )
            {
                this.type = PROPERTY_TYPE_BOOLEAN;
            }
            else if( "File".equals( type ) )
            {
                this.type = PROPERTY_TYPE_FILE;
            }
            else if( "SearchCatalog".equals( type ) )
            {
                this.type = PROPERTY_TYPE_SEARCH_CATALOG;
            }
            else if( "Password".equals( type ) )
            {
                this.type = PROPERTY_TYPE_PASSWORD;
            }
            else if( "Folder".equals( type ) )
            {
                this.type = PROPERTY_TYPE_FOLDER;
            }
            else if( "Hidden".equals( type ) )
            {
                this.type = PROPERTY_TYPE_HIDDEN;
            }
            else
            {
                // This covers "String", a null type and any name not listed above.
                this.type = PROPERTY_TYPE_STRING;
            }
        }

        /**
         * Get the group the property belongs to.
         * @return the group.
         */
        public String getGroup()
        {
            return group;
        }

        /**
         * Get the group display name.
         * @return the name of the group.
         */
        public String getGroupDisplayName()
        {
            return groupDisplayName;
        }

        /**
         * The name of the driver property.
         * @return the name of the property. Never <code>null</code>.
         */
        public String getName()
        {
            // Null is mapped to "", so lookups by name can call equals without a null check.
            return name == null ? "" : name;
        }

        /**
         * The displayname of the driver property.
         * @param displayName the name of the property.
         */
        void setDisplayName( String displayName )
        {
            this.displayName = displayName;
        }

        /**
         * The displayname of the driver property.
         * @return the name of the property. Never <code>null</code>.
         */
        public String getDisplayName()
        {
            // This is "" when the style sheet has no displayname element for this param.
            return displayName == null ? "" : displayName;
        }

        /**
         * The help text if available.
         * @param help the help
         */
        void setHelp( String help )
        {
            this.help = help;
        }

        /**
         * The helptext if available.
         * @return the help. Never <code>null</code>.
         */
        public String getHelp()
        {
            // This is "" when the param has no help element.
            return help == null ? "" : help;
        }

        /**
         * The type of the driver property (PROPERTY_TYPE_STRING,
         * PROPERTY_TYPE_INTEGER,PROPERTY_TYPE_BOOLEAN etc.).
         * <DL>
         * <DT>PROPERTY_TYPE_STRING</DT>
         * <DD>The value is a normal String value.</DD>
         * <DT>PROPERTY_TYPE_INTEGER</DT>
         * <DD>
         * The value is a normal integer value and must not contain any String.
         * </DD>
         * <DT>PROPERTY_TYPE_BOOLEAN</DT>
         * <DD>
         * The value is a normal boolean value (true|false,yes|no).
         * A key value combo list will be used in the GUI.
         * </DD>
         * <DT>PROPERTY_TYPE_FILE</DT>
         * <DD>
         * The value is a file. A file chooser control could be used
         * to create a good value.
         * </DD>
         * <DT>PROPERTY_TYPE_SEARCH_CATALOG</DT>
         * <DD>
         * The value is a search catalog flag. The drivers properties
         * window will have a "catalog" button. This button open a dialog
         * with a catalog tree. There all tables in the catalog are listed and
         * the user has only have to click the accepting checkbox
         * to add a table to the query.
         * The related driver_URL must be set and valide.
         * </DD>
         * <DT>Folder</DT>
         * <DD>
         * The value is a Folder. A folder chooser control could be used
         * to create a good value.
         * </DD>
         * <DT>PROPERTY_TYPE_PASSWORD</DT>
         * <DD>
         * The value is a secret String value. The input field will masked if this
         * type is used. (e.g. a password)
         * </DD>
         * @return the type.
         */
        public int getType()
        {
            return type;
        }

        /**
         * Set the default value.
         * @param defaultValue the value.
         */
        public void setDefaultValue( String defaultValue )
        {
            // This is public because the loader must replace the default taken from the inet
            // property group with the value a single style sheet gives.
            this.defaultValue = defaultValue;
        }

        /**
         * The default value of this property.
         * @return the default value. Never <code>null</code>.
         */
        public String getDefaultValue()
        {
            // Callers can rely on a non-null result even when the style sheet has no default
            // attribute.
            return defaultValue == null ? "" : defaultValue;
        }

        /**
         * Add a new possible value to the list of all possible valus to this property.
         * @param key value
         * @param valueDisplayName the value display
         */
        void addValueChoice( String key, String valueDisplayName )
        {
            // The map is created lazily, so getValueChoice returns null until the first choice is
            // added.
            if( valueChoice == null )
            {
                // A LinkedHashMap keeps the choices in the order of their value elements in the
                // style sheet, which is the order the GUI shows.
                valueChoice = new LinkedHashMap<String, String>();
            }
            // A duplicate key replaces the display name but keeps the key's original position. A
            // null key is accepted as a normal entry.
            valueChoice.put( key, valueDisplayName );
        }

        /**
         * Get the map of all possible key values.
         * @return the map or <code>null</code>.
         */
        public Map<String, String> getValueChoice()
        {
            // This returns the live map or null. Use hasValueChoice to test for choices without a
            // null check.
            return valueChoice;
        }

        /**
         * Check whether possible key values are available.
         * @return <code>true</code> if the choices are available.
         */
        public boolean hasValueChoice()
        {
            // This is false both before any choice was added and for an empty map.
            return valueChoice != null && valueChoice.size() > 0;
        }

        @Override
        public String toString()
        {
            StringBuffer buf = new StringBuffer( 100 );
            buf.append( name ).append( ' ' ).append( displayName ).append( " type:" ).append( type );
            return super.toString();
        }
}

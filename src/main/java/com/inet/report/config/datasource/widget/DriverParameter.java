package com.inet.report.config.datasource.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class holds all informations of a JDBC URL. Important: this class holds
 * only one group parameter (means: table and inetproperties parameters aren't
 * grouped). If you want the group parameters, use getGroupName to detect the
 * group.
 */
public final class DriverParameter {

    /** This parameter is a text input (default) */
    public final static int STRING_TYPE = 1;

    /** This parameter is a integer input */
    public final static int INTEGER_TYPE = 2;

    /** This parameter is a true/false input */
    public final static int BOOLEAN_TYPE = 3;

    /** This parameter is a file name, without jar or zip */
    public final static int FILE_TYPE = 4;

    /** This parameter is a jar or zip file name */
    public final static int JAR_FILE_TYPE = 5;

    /** This parameter is a catalog name */
    public final static int SEARCH_CATALOG_TYPE = 6;

    /** This parameter is a password input */
    public final static int PASSWORD_TYPE = 7;

    /** This parameter is a folder name */
    public final static int FOLDER_TYPE = 8;

    /** This parameter is hidden. Don't paint it */
    public final static int HIDDEN = 9;

    /**
     * name is the parameter name, driverName holds the group attribute from the XML, and groupName
     * holds the group's display name.
     */
    private final String name, driverName, groupName;

    /**
     * Always one of the type constants below, fixed at construction.
     */
    private final int type;

    /**
     * For parameters parsed from XML this holds the localized display name, not a user-entered
     * value.
     */
    private String value;

    private String defaultValue;

    /**
     * Created lazily by addOption, so it stays null until the first option is added.
     */
    private Map options;

    private String help;

    /**
     * Creates a new DriverParameter
     * 
     * @param name name
     * @param driverName name from driver
     * @param groupName group
     * @param defaultValue default value
     * @param type type
     */
    DriverParameter( String name, String driverName, String groupName, String type, String defaultValue ) {
        this.name = name;
        this.driverName = driverName;
        this.groupName = groupName;
        // Maps the XML type attribute to a type constant. The match is exact and case-sensitive,
        // and any unknown or null type string falls back to STRING_TYPE.
        if( "Integer".equals( type ) ) {
            this.type = INTEGER_TYPE;
        } else if( "Boolean".equals( type ) ) {
            this.type = BOOLEAN_TYPE;
        } else if( "File(jar,zip)".equals( type ) ) {
            this.type = JAR_FILE_TYPE;
        } else if( "File".equals( type ) ) {
            this.type = FILE_TYPE;
        } else if( "SearchCatalog".equals( type ) ) {
            this.type = SEARCH_CATALOG_TYPE;
        } else if( "Password".equals( type ) ) {
            this.type = PASSWORD_TYPE;
        } else if( "Folder".equals( type ) ) {
            this.type = FOLDER_TYPE;
        } else if( "Hidden".equals( type ) ) {
            this.type = HIDDEN;
        } else {
            this.type = STRING_TYPE;
        }
        // May be null here; getDefaultValue turns null into an empty string.
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the part group
     * 
     * @return group name
     */
    public final String getDriverName() {
        // Returns the raw group attribute, unlike getName, which never returns null.
        return driverName;
    }

    /**
     * Returns the group
     * 
     * @return group name
     */
    public final String getGroupName() {
        return groupName;
    }

    /**
     * Returns the parameter name
     * 
     * @return the name, default empty
     */
    public final String getName() {
        // Null is reported as an empty string so callers can compare names with equals without a
        // null check.
        if( name == null ) return "";
        return name;
    }

    /*
     * Sets the value
     * 
     * @param value the value
     */
    final void setValue( String value ) {
        this.value = value;
    }

    /**
     * Returns the value
     * 
     * @return the value, default empty
     */
    public final String getValue() {
        // Null is reported as an empty string.
        if( value == null ) return "";
        return value;
    }

    /*
     * Sets the help entry
     */
    final void setHelp( String help ) {
        this.help = help;
    }

    /**
     * Returns the help text
     * 
     * @return the help description, default empty
     */
    public final String getHelp() {
        // Null is reported as an empty string.
        return help != null ? help : "";
    }

    /**
     * Returns the type
     * 
     * @return the type
     * @see #STRING_TYPE
     * @see #INTEGER_TYPE
     * @see #FILE_TYPE
     * @see #JAR_FILE_TYPE
     */
    public final int getType() {
        return type;
    }

    /**
     * Sets the DefaultValue
     * 
     * @param defaultValue the defaultValue
     */
    public final void setDefaultValue( String defaultValue ) {
        // Used when a later paramgroup redefines an existing parameter, so the last definition's
        // default wins.
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the DefaultValue
     * 
     * @return DefaultValue, default is empty
     */
    public final String getDefaultValue() {
        if( defaultValue == null ) return "";
        return defaultValue;
    }

    /*
     * Adds the option
     */
    final void addOption( String key, String optionValue ) {
        // Created on first use. LinkedHashMap keeps options in insertion order, which follows the
        // order of the value nodes in the XML.
        if( options == null ) {
            options = new LinkedHashMap();
        }
        // A duplicate key replaces the earlier display text but keeps its original position.
        options.put( key, optionValue );
    }

    /**
     * returns all optins
     * 
     * @return Map with options, maybe null
     */
    public final Map getOptions() {
        // Returns the live map or null, not a copy, so callers must check hasOptions first or
        // handle null.
        return options;
    }

    /**
     * Returns true if this parameter holds options
     * 
     * @return true, if has options
     */
    public final boolean hasOptions() {
        // False both when no option was ever added and when the map is empty.
        if( options == null || options.size() <= 0 ) return false;
        return true;
    }

    /**
     * returns name, value, type
     * 
     * @return string
     */
    public final String toString() {

        // Uses the raw fields, so a null name or value prints as "null" here instead of as an
        // empty string.
        StringBuffer sb = new StringBuffer( 100 );
        sb.append( name ).append( " " );
        sb.append( value ).append( " " );
        sb.append( "type:" ).append( type );

        return sb.toString();
    }
}

/*
 * Holds the metadata of one configurable driver parameter read from a stylesheet param element:
 * its name, group, display texts, default value, type code and optional labels for fixed values.
 * DriverStyleRegistry creates each instance through the package-private constructor. While
 * parsing, it fills the display name, help and value labels through package-private setters, and
 * the UI then reads them through the public getters. The name, display name, help and default
 * getters return an empty string in place of null; the group getters and getValueLabels do not.
 */
package com.inet.report.config.datasource.widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Defines the style for one JDBC-Driver property.
 */
public class DriverProperty {

    private final String name;
    private final String group;
    private final String groupDisplayName;
    /**
     * One of the DriverStyleRegistry PROPERTY_TYPE_* codes, fixed at construction from the
     * stylesheet type name.
     */
    private final int type;
    private String displayName;
    private String help;
    private String defaultValue;
    /**
     * Maps a raw value key to its localized label in insertion order; stays null until
     * addValueLabel is first called.
     */
    private Map valueLabels;

    /**
     * Only used from DriverStyleRegistry while parsing a param group.
     */
    DriverProperty( String name, String group, String groupDisplayName, String typename, String defaultValue ) {
        this.name = name;
        this.group = group;
        this.groupDisplayName = groupDisplayName;

        // set type
        if( "Integer".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_INTEGER;
        } else if( "Boolean".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_BOOLEAN;
        } else if( "File(jar,zip)".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_FILE_LIB;
        } else if( "File".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_FILE;
        } else if( "SearchCatalog".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_SEARCH_CATALOG;
        } else if( "Password".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_PASSWORD;
        } else if( "Folder".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_FOLDER;
        } else if( "Hidden".equals( typename ) ) {
            type = DriverStyleRegistry.PROPERTY_TYPE_HIDDEN;
        } else {
            type = DriverStyleRegistry.PROPERTY_TYPE_STRING;
        }

        this.defaultValue = defaultValue;
    }

    public String getGroup() {
        return group;
    }

    public String getGroupDisplayName() {
        return groupDisplayName;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    void setDisplayName( String text ) {
        this.displayName = text;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    void setHelp( String help ) {
        this.help = help;
    }
    
    public String getHelp() {
        return help != null ? help : "";
    }

    /*
     * @return The Type of the parameter. 1 String 2 Integer 3 Boolean 4 File 5 File(jar, zip) 6 Search Catalog 
     * 7 Password 8 Folder 9 Hidden
     */
    public int getType() {
        return type;
    }

    /**
     * Public and not final, so a later param element with the same group and name can replace a
     * default read earlier.
     */
    public void setDefaultValue( String defaultValue ) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue == null ? "" : defaultValue;
    }

    /**
     * A repeated key replaces its label but keeps its first position in the map.
     */
    void addValueLabel( String value, String text ) {
        if( valueLabels == null ) {
            valueLabels = new LinkedHashMap();
        }
        valueLabels.put( value, text );
    }

    /**
     * Returns null when no label was ever added, so callers check hasValueLabels first.
     */
    public Map getValueLabels() {
        return valueLabels;
    }

    public boolean hasValueLabels() {
        return valueLabels != null && valueLabels.size() > 0;
    }

    @Override
    public String toString() {
        StringBuffer text = new StringBuffer( 100 );
        text.append( name ).append( " " ).append( displayName ).append( " type:" ).append( type );
        return super.toString();
    }

}

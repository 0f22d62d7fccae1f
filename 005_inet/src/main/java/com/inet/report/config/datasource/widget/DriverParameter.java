/*
 * Holds one configurable driver parameter read from a driver stylesheet: its name, group, group
 * display name, type code, default value, display name, help text and display names for individual
 * values. DriverStyleRegistry creates it through the package-private constructor and setters while
 * parsing param nodes, and setType turns the stylesheet's type attribute into one of the integer
 * type codes.
 */
package com.inet.report.config.datasource.widget;

import java.util.LinkedHashMap;
import java.util.Map;

public class DriverParameter {
    public final static int TYPE_STRING = 1;
    public final static int TYPE_INTEGER = 2;
    public final static int TYPE_BOOLEAN = 3;
    public final static int TYPE_FILE = 4;
    public final static int TYPE_FOLDER = 8;
    public final static int TYPE_SEARCHCATALOG = 6;
    public final static int TYPE_PASSWORD = 7;
    public final static int TYPE_HIDDEN = 9;

    private int type;
    private final String name;
    private final String group;
    private final String groupDisplayName;
    private String displayName;
    private String defaultValue;
    private String help;
    private Map<String, String> valueDisplayNames;

    DriverParameter( String name, String group, String groupDisplayName, String type, String defaultValue ) {
        this.name = name;
        this.group = group;
        this.groupDisplayName = groupDisplayName;
        setType( type );
        this.defaultValue = defaultValue;
    }

    /**
     * Matching is exact and case-sensitive, and any other string, null included, falls back to
     * TYPE_STRING; for example "integer" gives 1 (TYPE_STRING), not 2 (TYPE_INTEGER).
     */
    void setType( String type ) {
        if( "Integer".equals( type ) ) {
            this.type = TYPE_INTEGER;
        } else if( "Boolean".equals( type ) ) {
            this.type = TYPE_BOOLEAN;
        } else if( "File".equals( type ) ) {
            this.type = TYPE_FILE;
        } else if( "SearchCatalog".equals( type ) ) {
            this.type = TYPE_SEARCHCATALOG;
        } else if( "Password".equals( type ) ) {
            this.type = TYPE_PASSWORD;
        } else if( "Folder".equals( type ) ) {
            this.type = TYPE_FOLDER;
        } else if( "Hidden".equals( type ) ) {
            this.type = TYPE_HIDDEN;
        } else {
            this.type = TYPE_STRING;
        }
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        // A null name is reported as "", so findParameter and scoreMatch can call equals on the
        // result without a null check.
        return name == null ? "" : name;
    }

    void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    void setHelp( String help ) {
        this.help = help;
    }

    public void setDefaultValue( String defaultValue ) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        // Returns "" for null, so scoreMatch treats a missing databaseClassName default like a
        // blank one, which disables the dialect check.
        return defaultValue == null ? "" : defaultValue;
    }

    void putValueDisplayName( String value, String displayName ) {
        // The map is created only on the first call, and LinkedHashMap keeps the value keys in
        // insertion order; putting a key again replaces its text but keeps its first position.
        if( valueDisplayNames == null ) {
            valueDisplayNames = new LinkedHashMap<String, String>();
        }
        valueDisplayNames.put( value, displayName );
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer( 100 );
        // Uses the raw fields, so a null name or display name prints as "null".
        buffer.append( name ).append( " " ).append( displayName ).append( " type:" ).append( this.type );
        return buffer.toString();
    }
}

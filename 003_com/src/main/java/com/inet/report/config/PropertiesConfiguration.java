/*
 * Holds a named configuration's settings in a Properties table at scope 4 and tracks whether they
 * are still up to date. put, putAll, setDescription and clear reset that flag and report the
 * changed keys through propertiesChanged. put and putAll also write a "timestamp" entry holding
 * the current time in milliseconds. getProperties hides that entry, so equals and hashCode, which
 * compare name, scope, description and those properties, ignore it.
 */
package com.inet.report.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesConfiguration extends Configuration implements Comparable {

    private static String DESCRIPTION = "config.description";

    private Properties properties;
    /**
     * Starts as the constructor's exists flag, and changes only reset it; no code here sets it
     * back to true.
     */
    private boolean upToDate;
    private String name;

    public PropertiesConfiguration( String name ) {
        this( name, false );
    }

    /**
     * Konstruktor. Die innere Datenstruktur ist eine Map, welche die Properties unter Ihrem Schlüssel ablegt.
     */
    PropertiesConfiguration( String name, boolean exists ) {
        super( null, 4, name );
        this.name = name;
        properties = new Properties();
        upToDate = exists;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getScope() {
        return 4;
    }

    /**
     * Sucht in den Einstellungen nach dem Parameter mit Namen name und gibt ihn zurück
     */
    @Override
    public String get( final String key ) {
        return properties.getProperty( key );
    }

    /**
     * Sucht in den Einstellungen nach dem Parameter mit Namen name und gibt ihn zurück
     */
    @Override
    public String get( final String key, String def ) {
        return properties.getProperty( key, def );
    }

    /**
     * Setzt den Wert eines Parameters. Ein Wert null entfernt den Parameter.
     */
    @Override
    public void put( final String key, String val ) {
        if( val == null ) {
            properties.remove( key );
        } else {
            properties.put( key, val );
        }
        // Writing "timestamp" itself neither resets the flag nor restamps, so a stored timestamp
        // can be loaded without marking the configuration changed.
        if( !key.equals( "timestamp" ) ) {
            upToDate = false;
            properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        }
        // Listeners get a one-element list with the key, also when a null value removed that key.
        propertiesChanged( new ArrayList<String>() {
            {
                add( key );
            }
        } );
    }

    /**
     * Zugriff auf die Daten der Einstellungsdatei.
     *
     * @return alle Daten der Einstellungsdatei.
     */
    @Override
    public Properties getProperties() {
        // Works on a clone, so removing "timestamp" affects only the returned copy, not the stored
        // entry.
        Properties prop = (Properties)properties.clone();
        prop.remove( "timestamp" );
        return prop;
    }

    @Override
    public String toString() {
        return ConfigurationLabels.toString( getScope(), getName() );
    }

    @Override
    public void putAll( Map map ) {
        putAll( map, false );
    }

    @Override
    public void putAll( Map map, boolean removeOther ) {
        upToDate = false;
        properties.putAll( map );
        // The timestamp is written even when the map is empty, which still resets upToDate.
        properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        if( removeOther ) {
            removeOther();
        }
        List<String> changedEntries = new ArrayList<>();
        // The map has already been stored and timestamped here, so a non-String key makes this
        // loop throw a ClassCastException only after the change is made.
        for( String key : (Set<String>)map.keySet() ) {
            changedEntries.add( key );
        }
        propertiesChanged( changedEntries );
    }

    /**
     * Gibt die Beschreibung zurück.
     */
    @Override
    public String getDescription() {
        return get( DESCRIPTION );
    }

    /**
     * Setzt die Beschreibung.
     */
    @Override
    public void setDescription( String description ) {
        upToDate = false;
        put( DESCRIPTION, description );
    }

    /**
     * @return true wenn die Datei aktuell ist
     */
    public boolean isUpToDate() {
        return upToDate;
    }

    @Override
    public boolean equals( Object o ) {
        if( !( o instanceof PropertiesConfiguration ) ) {
            return false;
        }
        PropertiesConfiguration o2 = (PropertiesConfiguration)o;
        // The description is compared null-safely, and getProperties drops the timestamp, so two
        // configurations that differ only in their timestamp are equal.
        return o2.getScope() == getScope() && o2.getName().equals( getName() ) //
            && ( o2.getDescription() == null ? getDescription() == null : o2.getDescription().equals( getDescription() ) ) //
            && o2.getProperties().equals( getProperties() );
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals compares, so equal objects get equal hashes; a
        // null description is concatenated as "null".
        return ( getName() + getDescription() + getProperties().toString() + getScope() ).hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object o ) {
        // Objects that are not a Configuration are ordered by their toString text against this
        // name.
        if( !( o instanceof Configuration ) ) {
            return getName().compareTo( o.toString() );
        }
        Configuration other = (Configuration)o;
        return getName().compareTo( other.getName() );
    }

    @Override
    public void clear() {
        upToDate = false;
        List<String> changedEntries = new ArrayList<>();
        for( Object key : properties.keySet() ) {
            changedEntries.add( (String)key );
        }
        // The timestamp is cleared along with everything else but is left out of the reported
        // keys.
        changedEntries.remove( "timestamp" );
        properties.clear();
        propertiesChanged( changedEntries );
    }

    @Override
    public boolean isEmpty() {
        return properties.isEmpty();
    }
}

/*
 * Keeps a configuration in memory in a Properties object instead of in preferences, always in
 * scope 4. Each put and putAll stamps a "timestamp" entry with the current time and fires a
 * modification event that lists the changed keys. getProperties, isEmpty and clear each hide that
 * entry, so callers see only their own keys. Equality compares scope, name, description and the
 * visible properties, while ordering and hashing use only the name.
 */
package com.inet.config;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration not stored in preferences, but in memory.
 */
public class TempConfiguration extends PreferencesConfiguration implements Comparable
{
    /**
     * The description is stored as an ordinary property, so it appears in getProperties and counts
     * in equals.
     */
    private static String DESCRIPTION_KEY = "config.description";
    private Properties properties = new Properties();

    /**
     * Only a configuration with a name
     *
     * @param name of the configuration.
     */
    public TempConfiguration( String name )
    {
        super( null, 4, name );
    }

    @Override
    public int getScope()
    {
        return 4;
    }

    @Override
    public String get( String key )
    {
        return properties.getProperty( key );
    }

    @Override
    public String get( String key, String def )
    {
        return properties.getProperty( key, def );
    }

    /**
     * A null value removes the key. Writing "timestamp" itself does not restamp it, and the event
     * names only the given key.
     */
    @Override
    public void put( final String key, String value )
    {
        if( value == null )
        {
            properties.remove( key );
        }
        else
        {
            properties.put( key, value );
        }
        if( !key.equals( "timestamp" ) )
        {
            properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        }
        fireModificationEvent( new ArrayList<String>()
        {
            {
                add( key );
            }
        } );
    }

    @Override
    public Properties getProperties()
    {
        // Removing the entry from the clone leaves the stored timestamp in place.
        Properties p = (Properties)properties.clone();
        p.remove( "timestamp" );
        return p;
    }

    @Override
    public String toString()
    {
        return ConfigurationUtils.getScopedName( getScope(), getName() );
    }

    /**
     * Every key must be a String, or the cast fails after the map was already stored; null values
     * are not removed here, and Properties rejects them.
     */
    @Override
    public void putAll( Map map )
    {
        properties.putAll( map );
        properties.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        List<String> list = new ArrayList<>();
        Iterator it = map.keySet().iterator();
        while( it.hasNext() )
        {
            String key = (String)it.next();
            list.add( key );
        }
        fireModificationEvent( list );
    }

    /**
     * @deprecated use {@link #putAll(Map)}
     */
    @Override
    @Deprecated
    public void putAll( Map map, boolean importDatasources )
    {
        LogManager.deprecatedMessage();
        putAll( map );
    }

    @Override
    public String getDescription()
    {
        return get( DESCRIPTION_KEY );
    }

    @Override
    public void setDescription( String description )
    {
        put( DESCRIPTION_KEY, description );
    }

    /**
     * Descriptions are compared null-safely; the timestamp is ignored because getProperties strips
     * it.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof TempConfiguration ) )
        {
            return false;
        }
        TempConfiguration c2 = (TempConfiguration)obj;
        return c2.getScope() == getScope() && c2.getName().equals( getName() ) &&
               ( c2.getDescription() == null ? getDescription() == null : c2.getDescription().equals( getDescription() ) ) &&
               c2.getProperties().equals( getProperties() );
    }

    @Override
    public int hashCode()
    {
        // Hashing by name alone agrees with equals, since equal objects share a name.
        return getName().hashCode();
    }

    /**
     * Sorts by name alone; an object that is not a Configuration is compared by its toString
     * value.
     */
    @Override
    public int compareTo( Object o )
    {

        if( o instanceof Configuration )
        {
            Configuration c2 = (Configuration)o;
            return getName().compareTo( c2.getName() );
        }
        return getName().compareTo( o.toString() );
    }

    @Override
    public void clear()
    {
        List<String> list = new ArrayList<>();
        Iterator<?> iterator = properties.keySet().iterator();
        while( iterator.hasNext() )
        {
            String key = (String)iterator.next();
            list.add( key );
        }
        // Listeners are not told about the timestamp, and the clear below removes it without
        // setting a new one.
        list.remove( "timestamp" );
        properties.clear();
        fireModificationEvent( list );
    }

    @Override
    public boolean isEmpty()
    {
        // A configuration that only has a timestamp counts as empty; for example, put("a", null)
        // on a new instance leaves only the timestamp, so this returns true.
        return properties.isEmpty() || properties.size() == 1 && properties.containsKey( "timestamp" );
    }
}

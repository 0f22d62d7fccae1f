/*
 * Wraps a PreferencesAccessor as a Configuration. Reads go straight to the accessor. put, putAll
 * and clear write through it and then hand the changed keys to fireModificationEvent, which passes
 * them to the manager only when it is a ConfigurationManagerImplBase. A hidden timestamp key
 * records the time of the last put or putAll; getProperties, isEmpty and clear leave it out, so
 * callers see only their own keys. equals compares scope, name, description and properties, while
 * hashCode and compareTo use the name alone.
 */
package com.inet.config;

import com.inet.logging.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration whose values are stored in a preferences node. Each change fires a modification event at the
 * configuration manager, which persists the current configuration.
 */
public class PreferencesConfiguration implements Configuration
{
    /** Key of the internal change time; it is not part of {@link #getProperties()}. */
    private static final String        TIMESTAMP       = "timestamp";

    /**
     * The description is stored as an ordinary key, so it also shows up in getProperties.
     */
    private static final String        DESCRIPTION_KEY = "config.description";

    @Nullable
    private final PreferencesAccessor accessor;

    private final int                  scope;

    private final String               name;

    /**
     * Create a configuration.
     *
     * @param accessor the access to the preferences node, null for a configuration that keeps its values itself
     * @param scope the scope
     * @param name the name in the scope
     */
    public PreferencesConfiguration( @Nullable PreferencesAccessor accessor, int scope, String name )
    {
        this.accessor = accessor;
        this.scope = scope;
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getScope()
    {
        return scope;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get( String key )
    {
        return get( key, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get( String key, String defaultValue )
    {
        try
        {
            // A removed node makes the read throw. The default is then returned, so a deleted
            // configuration reads like one with the key unset.
            return accessor.get( key, defaultValue );
        }
        catch( IllegalStateException ex )
        {
            // the node was removed
            LogManager.getConfigLogger().debug( ex );
            return defaultValue;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put( String key, String value )
    {
        // An unchanged value returns here without moving the timestamp or firing an event. Null
        // matches an absent key, so put(k, null) on an unset key does nothing.
        String old = accessor.get( key, null );
        if( value == null ? old == null : value.equals( old ) )
        {
            return;
        }
        if( value == null )
        {
            accessor.remove( key );
        }
        else
        {
            accessor.put( key, value );
        }
        // Putting the timestamp key itself must not restamp it, or the given value would be
        // overwritten at once by the clock.
        if( !TIMESTAMP.equals( key ) )
        {
            accessor.put( TIMESTAMP, String.valueOf( System.currentTimeMillis() ) );
        }
        fireModificationEvent( Collections.singletonList( key ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getProperties()
    {
        Properties props = new Properties();
        try
        {
            for( String key : accessor.keys() )
            {
                String value = accessor.get( key, null );
                if( value != null )
                {
                    props.put( key, value );
                }
            }
        }
        catch( BackingStoreException | IllegalStateException ex )
        {
            // A failed read keeps the keys gathered so far instead of throwing.
            LogManager.getConfigLogger().error( ex );
        }
        // Removed after the loop, so the timestamp stays hidden even when the read stopped
        // partway.
        props.remove( TIMESTAMP );
        return props;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return ConfigurationUtils.getScopedName( getScope(), getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putAll( Map props )
    {
        // Unlike put, every entry is written without comparing it to the old value. All given keys
        // are reported, and the timestamp moves even for an empty map. A null value removes the
        // key; a key or value that is not a String throws ClassCastException.
        List<String> keys = new ArrayList<>();
        for( Object key : props.keySet() )
        {
            Object value = props.get( key );
            if( value == null )
            {
                accessor.remove( (String)key );
            }
            else
            {
                accessor.put( (String)key, (String)value );
            }
            keys.add( (String)key );
        }
        accessor.put( TIMESTAMP, String.valueOf( System.currentTimeMillis() ) );
        fireModificationEvent( keys );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void putAll( Map props, boolean clearConfigBeforePut )
    {
        // clear fires its own event, so a true flag leads to two modification events.
        if( clearConfigBeforePut )
        {
            clear();
        }
        putAll( props );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return get( DESCRIPTION_KEY );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription( String description )
    {
        put( DESCRIPTION_KEY, description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof PreferencesConfiguration) )
        {
            return false;
        }
        PreferencesConfiguration other = (PreferencesConfiguration)obj;
        String description = getDescription();
        return other.getScope() == getScope() && other.getName().equals( getName() )
               && (description == null ? other.getDescription() == null : description.equals( other.getDescription() ))
               && other.getProperties().equals( getProperties() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // equal configurations share the name
        return getName().hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Object obj )
    {
        if( obj instanceof Configuration )
        {
            // Only names are compared, so System/Default and User/Default compare as 0 although
            // equals returns false for them.
            return getName().compareTo( ((Configuration)obj).getName() );
        }
        return getName().compareTo( obj.toString() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        try
        {
            List<String> keys = new ArrayList<>();
            // The keys are read before clearing so that the event can name them. The timestamp is
            // dropped from the list but is still removed by accessor.clear, and no new timestamp
            // is written.
            Collections.addAll( keys, accessor.keys() );
            keys.remove( TIMESTAMP );
            accessor.clear();
            fireModificationEvent( keys );
        }
        catch( BackingStoreException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty()
    {
        try
        {
            String[] keys = accessor.keys();
            // A node that holds only the timestamp counts as empty: keys [timestamp] give true,
            // [timestamp, a] give false.
            return keys.length == 0 || (keys.length == 1 && TIMESTAMP.equals( keys[0] ));
        }
        catch( BackingStoreException | IllegalStateException ex )
        {
            LogManager.getConfigLogger().error( ex );
            // A failed read also reports the configuration as empty.
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws BackingStoreException
    {
        // a configuration without a preferences node has nothing to write
        if( accessor != null )
        {
            accessor.flush();
        }
    }

    /**
     * Inform the listeners of the configuration manager that keys of this configuration changed. The manager writes
     * the current configuration to its backing store.
     *
     * @param keys the changed keys
     */
    protected void fireModificationEvent( @Nonnull List<String> keys )
    {
        // With any other manager the value is still written to the accessor, but no event is
        // fired.
        ConfigurationManager manager = ConfigurationManager.getInstance();
        if( manager instanceof ConfigurationManagerImplBase )
        {
            ((ConfigurationManagerImplBase)manager).fireConfigurationModified( this, keys, true );
        }
    }
}

package com.inet.persistence.spi;

import com.inet.persistence.PersistenceEntry;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key/value pairs of one preferences node. They are read once from the value of the persistence entry of the node and
 * are written back as properties text on {@link #flush()} if changed.
 */
public class PreferencesStore
{
    @Nonnull
    private final PersistenceEntry entry;

    private Map<String, String> values;

    private boolean changed;

    /**
     * Create the store of a node.
     *
     * @param entry the persistence entry of the node
     */
    public PreferencesStore( @Nonnull PersistenceEntry entry )
    {
        this.entry = entry;
    }

    @Nonnull
    private Map<String, String> getValues()
    {
        if( values == null )
        {
            Map<String, String> map = new HashMap<>();
            String text = entry.exists() ? entry.getString() : null;
            if( text != null && !text.isEmpty() )
            {
                Properties props = new Properties();
                try
                {
                    props.load( new StringReader( text ) );
                }
                catch( IOException e )
                {
                    // can not occur with a StringReader
                    throw new IllegalStateException( e );
                }
                for( String key : props.stringPropertyNames() )
                {
                    map.put( key, props.getProperty( key ) );
                }
            }
            values = map;
        }
        return values;
    }

    /**
     * Set a value.
     *
     * @param key the key
     * @param value the value
     */
    public synchronized void put( @Nonnull String key, @Nonnull String value )
    {
        if( !value.equals( getValues().put( key, value ) ) )
        {
            changed = true;
        }
    }

    /**
     * Get a value.
     *
     * @param key the key
     * @return the value or null
     */
    @Nullable
    public synchronized String get( @Nonnull String key )
    {
        return getValues().get( key );
    }

    /**
     * Remove a value.
     *
     * @param key the key
     */
    public synchronized void remove( @Nonnull String key )
    {
        if( getValues().remove( key ) != null )
        {
            changed = true;
        }
    }

    /**
     * @return a copy of all keys
     */
    @Nonnull
    public synchronized Set<String> getKeys()
    {
        return new HashSet<>( getValues().keySet() );
    }

    /**
     * Write the values to the persistence if they were changed.
     */
    public synchronized void flush()
    {
        if( !changed )
        {
            return;
        }
        Properties props = new Properties();
        props.putAll( values );
        StringWriter writer = new StringWriter();
        try
        {
            props.store( writer, null );
        }
        catch( IOException e )
        {
            // can not occur with a StringWriter
            throw new IllegalStateException( e );
        }
        entry.setString( writer.toString() );
        changed = false;
    }
}

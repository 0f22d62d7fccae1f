package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key for a specific property, the disadvantage is that can be access overall
 * but prevents classes instead type String
 * 
 * @param <JSONIZABLE_VALUE> The class of the value object
 */
@JsonData
public class DataViewPropertyKey<JSONIZABLE_VALUE>
{
    /**
     * Global registry of every key created; names must be unique for the life of the class loader.
     */
    private static final Map<String, DataViewPropertyKey<?> > values = new HashMap<>();

    /**
     * The internal name to access properties
     */
    @Nonnull
    private String                                             name;

    /**
     * The Type of value needs to have a json defined (reading or writing)
     */
    @Nonnull
    private Class<@Nonnull JSONIZABLE_VALUE>                   type;

    /**
     * Not to be used
     */
    private DataViewPropertyKey()
    {

    }

    /**
     * @param name of the key
     * @param type of value to use, suported are types with Json configuration
     */
    public DataViewPropertyKey( @Nonnull String name, @Nonnull Class<? super @Nonnull JSONIZABLE_VALUE> type )
    {
        this.name = name;
        @SuppressWarnings( "unchecked" )
        Class<@Nonnull JSONIZABLE_VALUE> typeCast = (Class<JSONIZABLE_VALUE>)type;
        this.type = typeCast;
        // Check and insert under one lock, so two threads creating the same name cannot both
        // succeed.
        synchronized( values )
        {
            if( values.containsKey( name ) )
            {
                // A second key with an existing name always fails here, even if its type is the
                // same.
                throw new IllegalStateException( "Duplicate key: " + name );
            }
            values.put( name, this );
        }
    }

    /**
     * Access {@link #name}
     * 
     * @return {@link #name}
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * Access {@link #type}
     * 
     * @return {@link #type}
     */
    public @Nonnull Class<@Nonnull JSONIZABLE_VALUE> getType()
    {
        return type;
    }
    
    /**
     * Returns the name of this property key
     */
    @Override
    public @Nonnull String toString()
    {
        return name;
    }
    
    /**
     * Equality by name only, matching the uniqueness enforced by the registry.
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        if( this.getClass() != obj.getClass() )
        {
            return false;
        }
        return name.equals( ((DataViewPropertyKey<?>)obj).name );
    }
    
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
    
    /**
     * Return the DataViewPropertyKey object corresponding to the provided name. 
     * @param name of the object to be returned
     * @return the DataViewPropertyKey object corresponding to the provided name
     */
    public static DataViewPropertyKey<?> valueOf(String name) {
        // Unknown names create and register a new key typed as String, so repeated calls with the
        // same name return that same instance afterwards. The registry read itself is not under
        // the lock.
        if (name == null) {
            return null;
        }
        DataViewPropertyKey<?> key = values.get(name);
        if (key == null) {
            key = new DataViewPropertyKey<>(name, String.class);
        }
        return key;
    }

}

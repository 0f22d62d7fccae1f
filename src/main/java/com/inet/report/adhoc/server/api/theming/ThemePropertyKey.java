package com.inet.report.adhoc.server.api.theming;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key of a theme property with its type and default value.
 */
@JsonData
public class ThemePropertyKey<@Nonnull JSONIZABLE_VALUE>
{

    private static final Map<String, ThemePropertyKey<?>> values = new HashMap<>();

    /**
     * The name of the key.
     */
    @Nonnull
    private String name;

    /**
     * The java type of the value.
     */
    @Nonnull
    private Class<JSONIZABLE_VALUE> type;

    /**
     * The default value.
     */
    @Nonnull
    private JSONIZABLE_VALUE defaultValue;

    /**
     * Private constructor for JSON factory.
     */
    private ThemePropertyKey()
    {
        // for json
    }

    /**
     * Create a new theme property key and register it by its name.
     *
     * @param name         The name of this property key.
     * @param type         the java type
     * @param defaultValue the default value.
     * @throws IllegalStateException if a key with this name already exists
     */
    public ThemePropertyKey( @Nonnull String name, @Nonnull Class<JSONIZABLE_VALUE> type,
                             @Nonnull JSONIZABLE_VALUE defaultValue )
    {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        synchronized( values )
        {
            if( values.containsKey( name ) )
            {
                throw new IllegalStateException( "Duplicate key: " + name );
            }
            values.put( name, this );
        }
    }

    /**
     * @return The name of this key
     */
    @Nonnull
    public String getName()
    {
        return name;
    }

    /**
     * @return the java type.
     */
    @Nonnull
    public Class<JSONIZABLE_VALUE> getType()
    {
        return type;
    }

    /**
     * @return The default value
     */
    @Nonnull
    public JSONIZABLE_VALUE getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Cast to the correct type.
     *
     * @param value the value to cast.
     * @return the value.
     */
    public JSONIZABLE_VALUE cast( @Nonnull Object value )
    {
        if( type.isInstance( value ) )
        {
            return type.cast( value );
        }
        throw new ClassCastException( "Cannot cast " + value.getClass().getName() + " to " + type.getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        return this.name.equals( ( (ThemePropertyKey<?>)obj ).name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * Returns the key with the specified name. If no such key is registered then a new String key with an empty default
     * value is created.
     *
     * @param name the name of the key to be returned.
     * @return the key with the specified name or null if the name is null
     */
    public static ThemePropertyKey<?> valueOf( String name )
    {

        if( name == null )
        {
            return null;
        }
        @SuppressWarnings("unchecked")
        ThemePropertyKey<String> key = (ThemePropertyKey<String>)values.get( name );
        if( key == null )
        {
            key = new ThemePropertyKey<>( name, String.class, "" );
        }
        return key;
    }
}

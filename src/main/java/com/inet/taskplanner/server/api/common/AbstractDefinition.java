package com.inet.taskplanner.server.api.common;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The stored settings of one part of a task: the name of the extension that handles it and its properties as strings.
 */
public abstract class AbstractDefinition
{
    private final String              extensionName;

    private final Map<String, String> properties = new HashMap<>();

    /**
     * Create a definition without properties.
     * @param extensionName the name of the extension (factory) that handles this definition
     */
    protected AbstractDefinition( @Nonnull String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * Create a definition with properties.
     * @param extensionName the name of the extension (factory) that handles this definition
     * @param properties the properties, copied
     */
    protected AbstractDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        this( extensionName );
        if( properties != null )
        {
            this.properties.putAll( properties );
        }
    }

    /**
     * @return the name of the extension that handles this definition
     */
    @Nonnull
    public String getExtensionName()
    {
        return extensionName;
    }

    /**
     * @return the live map of the properties
     */
    @Nonnull
    public Map<String, String> getProperties()
    {
        return properties;
    }

    /**
     * @param key the property key
     * @return the value or null if not set
     */
    @Nullable
    public String getProperty( @Nonnull String key )
    {
        return properties.get( key );
    }

    /**
     * Set a property; a null value removes it.
     * @param key the property key
     * @param value the value
     */
    public void setProperty( @Nonnull String key, @Nullable String value )
    {
        if( value == null )
        {
            properties.remove( key );
        }
        else
        {
            properties.put( key, value );
        }
    }

    /**
     * @param key the property key to remove
     */
    public void removeProperty( @Nonnull String key )
    {
        properties.remove( key );
    }
}

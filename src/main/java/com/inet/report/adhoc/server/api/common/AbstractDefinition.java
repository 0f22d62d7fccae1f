package com.inet.report.adhoc.server.api.common;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The stored settings of an ad hoc extension: the name of the extension that handles it and its properties as strings.
 * @param <KEY> the type of the property keys
 */
public abstract class AbstractDefinition<KEY>
{
    @Nonnull
    private String            extensionName;

    @Nonnull
    private Map<KEY, String>  properties = new HashMap<>();

    /**
     * Creates a definition without properties.
     * @param extensionName the name of the extension (factory) that handles this definition
     */
    protected AbstractDefinition( @Nonnull String extensionName )
    {
        this.extensionName = extensionName;
    }

    /**
     * Creates a definition with properties.
     * @param extensionName the name of the extension (factory) that handles this definition
     * @param properties the properties, copied
     */
    protected AbstractDefinition( @Nonnull String extensionName, @Nullable Map<KEY, String> properties )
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
    public Map<KEY, String> getProperties()
    {
        if( properties == null )
        {
            properties = new HashMap<>(); // after JSON deserialization without properties
        }
        return properties;
    }
}

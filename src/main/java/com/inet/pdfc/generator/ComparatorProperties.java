package com.inet.pdfc.generator;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Comparator properties. These properties defines the comparison behavior.
 */
@InternalApi
@JsonData
public class ComparatorProperties implements Serializable
{

    private Map<ComparatorProperty, String> properties = new HashMap<ComparatorProperty, String>();

    /**
     * Set a property.
     * @param key the property key
     * @param value the value for this key, if null the property is removed
     * @throws IllegalArgumentException if key is null or the value has not the kind of the key
     */
    public void setComparerProperty( @Nonnull ComparatorProperty key, @Nonnull String value )
        throws IllegalArgumentException
    {
        // The key is checked at runtime despite @Nonnull.
        if( key == null )
        {
            throw new IllegalArgumentException( "The property key must not be null" );
        }
        switch( key )
        {
            // The three boolean properties accept only "true" or "false" in any case, for example
            // "TRUE". A null value is rejected for these, so only other keys can be removed by
            // passing null.
            case createHighlightData:
            case createImages:
            case createTextSelectionData:
                if( value == null || !( Boolean.TRUE.toString().equals( value.toLowerCase() )
                        || Boolean.FALSE.toString().equals( value.toLowerCase() ) ) )
                {
                    throw new IllegalArgumentException(
                            "A boolean value is required for property " + key.name() );
                }
                break;
        }
        if( value != null )
        {
            properties.put( key, value );
        }
        else
        {
            properties.remove( key );
        }
    }

    /**
     * Get a property, if no value was set the default is returned.
     * @param key the key, not null
     * @return the value or default, never null
     */
    public @Nonnull String getProperty( @Nonnull ComparatorProperty key )
    {
        String property = properties.get( key );
        // An unset key falls back to the enum default, so the result is never null.
        return property != null ? property : key.getDefault();
    }

    /**
     * Get the property {@link ComparatorProperty#createImages}.
     * @return true if the computer should create images
     */
    public boolean isCreateImages()
    {
        // Boolean.valueOf is case-insensitive, matching the case-insensitive check in
        // setComparerProperty.
        return Boolean.valueOf( getProperty( ComparatorProperty.createImages ) );
    }

    /**
     * Get the property {@link ComparatorProperty#createTextSelectionData}.
     * @return true if the computer should create text selection data
     */
    public boolean isCreateTextSelectionData()
    {
        return Boolean.valueOf( getProperty( ComparatorProperty.createTextSelectionData ) );
    }

    /**
     * Get the property {@link ComparatorProperty#createHighlightData}.
     * @return true if the computer should create highlight data
     */
    public boolean isCreateHighlightData()
    {
        return Boolean.valueOf( getProperty( ComparatorProperty.createHighlightData ) );
    }
}

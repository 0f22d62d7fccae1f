package com.inet.setup.panels;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Helper class to filter variable lookups from our {@link Properties} object that 'backs' the {@link InstallData} object.
 * This is to prevent unwanted previous version defaults from being used.
 */
public class FilteredVariables
{
    /**
     * key = variable name, value = default value for this (to be filtered) variable
     */
    private final Map<String, String> filter;

    /**
     * backing {@link InstallData#getVariables()}
     */
    private final Properties properties;


    /**
     * @param p       properties to filter
     * @param filters the allowed variables with their defaults; every non-empty default is written into the properties
     */
    FilteredVariables( Properties p, Map<String, String> filters )
    {
        // The map is kept, not copied, so setVariable changes both this object and the caller's
        // map.
        filter = filters;
        properties = p;

        Set<String> keySet = filter.keySet();
        for( String key : keySet )
        {
            String value = filter.get(key);
            // Only non-empty defaults are written; an empty or blank default leaves any earlier
            // value in the properties untouched.
            if( value != null && !value.trim().equalsIgnoreCase("") )
            {
                properties.put(key, value );
            }
        }
    }


    /**
     * Get a filtered variable out of the {@link InstallData}
     * 
     * @param key the variable name
     * @return the filtered value
     */
    public String getVariable( String key )
    {
        // Only keys in the filter map may be read; any other key throws instead of returning null.
        if( filter.containsKey(key) )
        {
            String result = properties.getProperty(key);
            return filter(result, key);
        }
        else
        {
            throw new IllegalStateException("key not allowed!");
        }
    }


    /**
     * Get a filtered variable out of the {@link InstallData} with a default value to use if not yet set
     * 
     * @param key the variable name
     * @param defaultValue the value to use if the variable is not set
     * @return the value found in key or the default
     */
    public String getVariable( String key, String defaultValue )
    {
        if( filter.containsKey(key) )
        {
            // The default applies only when the key is absent from the properties; a non-empty
            // filter value still wins over both.
            String result = properties.getProperty(key, defaultValue);
            return filter(result, key);
        }
        else
        {
            throw new IllegalStateException("key not allowed!");
        }
    }


    /**
     * Filter means: don't return the choice of a user as default, but overwrite with the filter's defaults. This is to
     * prevent unwanted previous version defaults from being used.
     * 
     * @param normalResult kept if the filter has no non-empty value for the key
     * @param key the variable name
     * @return the filter's value or the normal result
     */
    private String filter( String normalResult, String key )
    {
        String string = filter.get(key);
        // A non-empty filter value always overrides the stored property, so a value from an
        // earlier run cannot show through.
        if( string != null && string.length() > 0 )
            return string;
        return normalResult;
    }


    /**
     * Set the filtered variable value in the properties and in the filter map
     * 
     * @param key the variable name
     * @param value the new value
     */
    public void setVariable( String key, String value )
    {
        if( filter.containsKey(key) )
        {
            properties.put(key, value );
            // The filter map is updated too, otherwise filter() would keep returning the old
            // default instead of the new value.
            filter.put(key, value );
        }
        else
        {
            throw new IllegalStateException("key not allowed!");
        }
    }


    /**
     * The keys are the allowed variables; the returned set is backed by the filter map.
     */
    public Set<String> keySet()
    {
        return filter.keySet();
    }

}

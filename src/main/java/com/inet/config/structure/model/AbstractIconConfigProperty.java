package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.util.HashMap;

/**
 * The structure of an icon config item
 * 
 */
@JsonData
public abstract class AbstractIconConfigProperty extends ConfigProperty
{
    private int[] sizes;

    private String iconLoaderMethodeName;

    /**
     * Create a new config item with icon type
     * 
     * @param sortid the internal sort id
     * @param key tje config key
     * @param label the displayed label
     * @param methodName the method name to load the icon
     * @param sizes different sizes of icons
     */
    public AbstractIconConfigProperty( int sortid, String key, String label, String methodName, int... sizes )
    {
        // The initial value is a JSON map from each size to an empty description. Duplicate sizes
        // collapse into one entry.
        super( sortid, key, "IconConfigProperty", label, getEntryValue( sizes ), null, null ); //$NON-NLS-1$
        this.iconLoaderMethodeName = methodName;
        this.sizes = sizes;
    }

    /**
     * Generate the json rest object for this config item
     * 
     * @param sizes different sizes of icons
     * @return string with json object
     */
    public static String getEntryValue( int... sizes )
    {
        // With no sizes this is an empty JSON object. HashMap gives no order of the sizes.
        HashMap<Integer, UploadedIconDescription> map = new HashMap<Integer, UploadedIconDescription>();
        for( int i : sizes )
        {
            map.put( i, new UploadedIconDescription() );
        }
        return new Json().toJson( map );
    }

    /**
     * Object to represent an icon
     * 
     *
     */
    @JsonData
    @SuppressWarnings("unused")
    public static class UploadedIconDescription
    {
        /**
         * Both fields are filled only by JSON deserialization, which the private constructor is
         * there to support.
         */
        private String data;

        private boolean scaled;

        private UploadedIconDescription()
        {
            //json
        }

        /**
         * @return the data
         */
        public String getData()
        {
            return data;
        }

        /**
         * @return the scaled
         */
        public boolean isScaled()
        {
            return scaled;
        }
        
        
    }
}

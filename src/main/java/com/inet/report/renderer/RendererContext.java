package com.inet.report.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Context used by the renderer during the rendering.
 *
 */
public class RendererContext
{

    private transient List<String> uniqueValues = new ArrayList<String>();

    /**
     * Add a value to the unique list, if it is not contained
     *
     * @param value value to check
     */
    public void addUnique( String value )
    {
        // The linear search keeps insertion order, but n additions cost O(n²) comparisons. null is
        // stored at most once.
        if( !uniqueValues.contains( value ) )
        {
            uniqueValues.add( value );
        }
    }

}

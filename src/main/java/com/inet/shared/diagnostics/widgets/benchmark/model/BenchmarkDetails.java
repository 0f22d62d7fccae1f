package com.inet.shared.diagnostics.widgets.benchmark.model;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * The data the benchmark tasks give their clients before a measurement, by name.
 */
@JsonData
public class BenchmarkDetails
{
    private HashMap<String, Object> data = new HashMap<>();

    /**
     * Adds a value.
     *
     * @param name the name of the value
     * @param value the value
     */
    public void addData( String name, Object value )
    {
        data.put( name, value );
    }

    /**
     * Returns the value of the name.
     *
     * @param name the name of the value
     * @return the value, or null if there is none
     */
    public Object getData( String name )
    {
        return data.get( name );
    }
}

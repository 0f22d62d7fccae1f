package com.inet.remote.gui.shared.model;

import com.inet.annotations.JsonData;

/**
 * A single string as the JSON object a client sends to a service method.
 */
@JsonData
public class StringWrapped
{
    private String data;

    /**
     * For the JSON reader, which creates the object the client sends.
     */
    private StringWrapped()
    {
    }

    /**
     * Creates the wrapper.
     *
     * @param data the string
     */
    public StringWrapped( String data )
    {
        this.data = data;
    }

    /**
     * Returns the string.
     *
     * @return the string
     */
    public String getData()
    {
        return data;
    }
}

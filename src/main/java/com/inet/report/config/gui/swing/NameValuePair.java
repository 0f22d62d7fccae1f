package com.inet.report.config.gui.swing;

/**
 * This is only a container class for name and value pairs.
 */
public class NameValuePair
{
    private String name;
    private String value;

    /**
     *The main and only constructor
     *
     * @param name the name this value should be displayed with.
     * @param value the value
     */
    public NameValuePair (String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    /**
     *Returns the value.
     * @return Returns the value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * This is only to make this object printable in a List for example
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return name;
    }

}

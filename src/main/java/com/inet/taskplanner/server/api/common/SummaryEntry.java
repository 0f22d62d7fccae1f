package com.inet.taskplanner.server.api.common;

/**
 * One line of a summary: a label and its value.
 */
public class SummaryEntry
{
    private final String label;

    private final String value;

    /**
     * @param label the localized label
     * @param value the value to show
     */
    public SummaryEntry( String label, String value )
    {
        this.label = label;
        this.value = value;
    }

    /**
     * @return the localized label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return label + ": " + value;
    }
}

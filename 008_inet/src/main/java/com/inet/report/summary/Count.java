/*
 * Counts the non-null values added and ignores the second value; clear restarts the count at zero.
 */
package com.inet.report.summary;

public class Count extends Summary
{

    private int count = 0;

    void add( Object value, Object value2 )
    {
        if( value != null )
        {
            count++;
        }
    }

    Object getValue()
    {
        return count;
    }

    void clear()
    {
        count = 0;
    }

}

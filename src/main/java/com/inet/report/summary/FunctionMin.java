package com.inet.report.summary;

import java.util.Comparator;

/**
 * This is the implementation of the "min"-Function in summary fields.
 * 
 */
public class FunctionMin extends Function
{

    private Comparator comp;

    private Object min;

    /**
     * Creates a new instance of FunctionMin.
     * 
     * @param c {@link Comparator} for the values to compare
     */
    public FunctionMin( Comparator c )
    {
        comp = c;
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        if( firstParam != null )
        {
            // The first non-null value is taken without comparison.
            if( min == null )
            {
                min = firstParam;
                return;
            }
            // The value is replaced only when strictly smaller, so among equal values the first
            // one is kept.
            if( comp.compare( min, firstParam ) > 0 )
            {
                min = firstParam;
            }
        }
    }

    @Override
    Object getCurrentValue()
    {
        return min;
    }

    @Override
    void reset()
    {
        min = null;
    }

}

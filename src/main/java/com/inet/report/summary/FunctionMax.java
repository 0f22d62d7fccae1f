package com.inet.report.summary;

import java.util.Comparator;

/**
 * This implements the "max"-Function for summary fields.
 * 
 */
public class FunctionMax extends Function
{

    private Comparator comp;

    private Object max;

    /**
     * Creates a new instance of FunctionMax.
     * 
     * @param c {@link Comparator} for the values to compare
     */
    public FunctionMax( Comparator c )
    {
        comp = c;
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        if( firstParam != null )
        {
            // The first non-null value is taken without comparison.
            if( max == null )
            {
                max = firstParam;
                return;
            }

            // The value is replaced only when strictly greater, so among equal values the first
            // one is kept.
            if( comp.compare( max, firstParam ) < 0 )
            {
                max = firstParam;
            }
        }
    }

    @Override
    Object getCurrentValue()
    {
        return max;
    }

    @Override
    void reset()
    {
        max = null;
    }

}

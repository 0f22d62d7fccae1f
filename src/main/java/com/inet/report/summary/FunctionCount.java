/*
 * Counts every non-null value whatever its type, returning the tally as an Integer, while the
 * formula default is the long 0.
 */
package com.inet.report.summary;

/**
 * Summary Operation Count
 * 
 */
public class FunctionCount extends Function
{

    private int counter = 0;

    /**
     * Creates a new Instance of FunctionCount.
     */
    public FunctionCount()
    {
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        // Only null is skipped, so strings and dates count as well.
        if( firstParam != null )
        {
            counter++;
        }
    }

    @Override
    Object getCurrentValue()
    {
        return Integer.valueOf( counter );
    }

    @Override
    void reset()
    {
        counter = 0;
    }

    @Override
    Object getFormulaDefault()
    {
        return 0L;
    }

}

/*
 * Keeps a double running sum and a count of numeric values and returns their mean, or null while
 * no number has been added.
 */
package com.inet.report.summary;

/**
 * Summary Operation Average
 */
public class FunctionAverage extends Function
{
    private int count = 0;

    private double sum = 0;

    /**
     * Creates a new instance of FunctionAverage
     */
    public FunctionAverage()
    {
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        // Non-numeric values, null included, are skipped and not counted; values 2, null, 4 give 6
        // / 2 = 3.0.
        if( firstParam instanceof Number )
        {
            Number firstParm = (Number)firstParam;
            sum += firstParm.doubleValue();
            count++;
        }
    }

    @Override
    Object getCurrentValue()
    {
        return count == 0 ? null : Double.valueOf( sum / count );
    }

    @Override
    void reset()
    {
        count = 0;
        sum = 0;
    }

    @Override
    Object getFormulaDefault()
    {
        return 0L;
    }

}

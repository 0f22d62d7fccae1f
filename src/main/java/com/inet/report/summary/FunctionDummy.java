package com.inet.report.summary;

/**
 * This is a dummy implementation of a function, it ignores all values and always returns null
 */
public class FunctionDummy extends Function
{
    private static FunctionDummy function;

    private FunctionDummy()
    {
    }

    /**
     * Returns the shared dummy function.
     */
    public static Function getFunction()
    {
        // One lazily created instance is shared by every caller. Function.create returns it for
        // operations whose nth is out of range.
        if( function == null )
        {
            function = new FunctionDummy();
        }
        return function;
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        // do nothing
    }

    @Override
    Object getCurrentValue()
    {
        // return null
        return null;
    }

    @Override
    void reset()
    {
        // Nothing to clear
    }

}

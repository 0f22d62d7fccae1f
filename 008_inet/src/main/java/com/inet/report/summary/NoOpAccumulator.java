package com.inet.report.summary;

/**
 * Dieser Accumulator wird für Summaries verwendet, die in diesem Context nicht sinnvoll sind oder nicht für diesen
 * Summary Typ benötigt werden. Er tut nichts.
 */
public class NoOpAccumulator extends Summary
{

    private static NoOpAccumulator instance;

    private NoOpAccumulator()
    {
        super();
    }

    public static Summary getInstance()
    {
        if( instance == null )
        {
            instance = new NoOpAccumulator();
        }
        return instance;
    }

    void add( Object value, Object value2 )
    {
        // This is a no op Accumulator
    }

    /**
     * A null result lets summaries with invalid parameters simply yield no value.
     */
    Object getValue()
    {
        // This is a no op Accumulator
        return null;
    }

    void clear()
    {
        // This is a no op Accumulator
    }

}

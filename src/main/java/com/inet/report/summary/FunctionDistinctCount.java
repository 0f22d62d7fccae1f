package com.inet.report.summary;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Summary Operation DistinctCount
 * 
 */
public class FunctionDistinctCount extends Function
{
    private TreeSet set;

    /**
     * Creates a new Instance of FunctionDistinctCount.
     * 
     * @param c the comparator to use, must not <code>null</code>.
     */
    public FunctionDistinctCount( Comparator c )
    {
        // Distinctness is decided by the comparator, so values it finds equal are counted once.
        set = new TreeSet( c );
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        // Nulls are not counted.
        if( firstParam != null )
        {
            set.add( firstParam );
        }
    }

    @Override
    Number getCurrentValue()
    {
        return set.size();
    }

    @Override
    void reset()
    {
        set.clear();
    }

    @Override
    Object getFormulaDefault()
    {
        return 0L;
    }

}

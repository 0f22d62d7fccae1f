/*
 * Averages numeric values in FormulaNumber fixed-point arithmetic with a running sum and a count;
 * Function.create picks it for the average operation when FormulaNumber.useFixPointNumber() is
 * set.
 */
package com.inet.report.summary;

import com.inet.report.BaseUtils;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ast.RuntimeConstant;
import com.inet.report.formula.number.FormulaNumber;

/**
 * Summary Operation Average
 */
public class FunctionAverageFixPoint extends Function
{
    private int count = 0;

    private FormulaNumber sum;

    /**
     * Comes from mustPurge in Function.create, which Aggregator sets true for summaries that are
     * not running totals; it selects divEqual instead of div when the mean is read.
     */
    private final boolean singleResult;

    /**
     * Creates a new instance of FunctionAverageFixPoint
     */
    public FunctionAverageFixPoint( boolean singleResult )
    {
        this.singleResult = singleResult;
    }

    @Override
    void addValue( Object firstParam, Object secondParam )
    {
        if( firstParam instanceof Number )
        {
            // A null sum means no number has arrived since construction or reset; the first value
            // seeds it, a FormulaNumber through clone and any other Number through
            // FormulaNumber.get.
            if( sum == null )
            {
                if( firstParam instanceof FormulaNumber )
                {
                    sum = ( (FormulaNumber)firstParam ).clone();
                }
                else
                {
                    sum = FormulaNumber.get( (Number)firstParam );
                }
            }
            else
            {
                sum = sum.addEqual( (Number)firstParam );
            }
            count++;
        }
    }

    @Override
    Object getCurrentValue()
    {
        try
        {
            if( count == 0 )
            {
                return null;
            }
            if( singleResult )
            {
                return sum.divEqual( count );
            }
            return sum.div( count );
        }
        catch( FormulaException e )
        {
            // A FormulaException from the division is only printed, and the method then returns
            // null as in the empty case.
            BaseUtils.printStackTrace( e );
        }
        return null;
    }

    @Override
    void reset()
    {
        count = 0;
        sum = null;
    }

    @Override
    Object getFormulaDefault()
    {
        return RuntimeConstant.NUMBER0;
    }

}

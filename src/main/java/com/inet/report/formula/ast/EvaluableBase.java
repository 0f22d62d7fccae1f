package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;

import java.io.Serializable;
import java.util.List;

/**
 * This is the base class for all Evaluables.
 */
public abstract class EvaluableBase implements EvaluableInternal, Serializable
{

    /**
     * Position in the formula source code, but this can be null
     */
    private Position position;

    /**
     * Create an EvaluableBase without a position in the file
     */
    public EvaluableBase()
    {
        // Nothing to do
    }

    /**
     * Create an EvaluableBase at the given position
     *
     * @param position position in the file
     */
    public EvaluableBase( Position position )
    {
        // The position may be null, for example a Branch has none until setPosition is called.
        this.position = position;
    }

    /**
     * @return the position
     */
    @Override
    public Position getPosition()
    {
        return position;
    }

    /**
     * @param position the position to set
     */
    @Override
    public void setPosition( Position position )
    {
        this.position = position;
    }

    /**
     * This is an utility method for filling the list with the parameters of an {@link EvaluableInternal}, since the
     * object can contain EvaluableInternals and not EvaluableInternals.
     *
     * @param value object that can be an {@link EvaluableInternal}
     * @param list list to collect all parameters to. If the input is not an {@link EvaluableInternal}, it is ignored.
     */
    void addEvaluable( Object value, List<EvaluableInternal> list )
    {
        // Null and non-EvaluableInternal values fail instanceof, so they are skipped.
        if( value instanceof EvaluableInternal )
        {
            list.add( (EvaluableInternal)value );
        }
    }

    /**
     * This is an utility method for filling the list with the parameters of several {@link EvaluableInternal}, since the
     * object can contain EvaluableInternals and not EvaluableInternals.
     *
     * @param values objects that can be an {@link EvaluableInternal}
     * @param list list to collect all parameters to. If the input is not an {@link EvaluableInternal}, it is ignored.
     */
    void addEvaluables( Object[] values, List<EvaluableInternal> list )
    {
        // A null array adds nothing to the list.
        if( values == null )
        {
            return;
        }
        for( Object val : values )
        {
            addEvaluable( val, list );
        }
    }

    /**
     * Create a new instance of this Evaluable tree and optimize it.
     *
     * @param runner runner to use for the optimizer
     * @throws ReportException if the optimizer throws an error.
     * @see com.inet.report.formula.Evaluable#optimize(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    public Evaluable optimize( IFormulaRunner runner ) throws ReportException
    {
        // optimizeInternal replaces children in place, so it runs on a fresh duplicate and this
        // instance keeps its own children. The result may be that copy, one of its children, or
        // another node.
        EvaluableBase result = duplicate();
        return result.optimizeInternal( runner );
    }

    /**
     * Simply duplicate the tree of the current element and children
     *
     * @return new copy of this object.
     */
    abstract EvaluableBase duplicate();

    /**
     * Optimize this Evaluable and all children
     *
     * @param runner runner to use for the optimizer
     * @return optimized version of this Evaluable.
     * @throws ReportException if the optimizer throws an error.
     */
    abstract Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException;

}

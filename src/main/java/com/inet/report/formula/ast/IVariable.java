package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.IFormulaRunner;

/**
 * Interface for all types of variables (local, global etc.)
 * 
 */
public interface IVariable extends EvaluableInternal
{

    /**
     * Inits the variable in the variable storage - if necessary
     * 
     * @param context the formula context
     * @exception ReportException
     */
    void init( IFormulaRunner context ) throws ReportException;

    /**
     * Stores the given value.
     * 
     * @param val Value to be stored.
     * @param context the formula context
     */
    void setValue( Object val, IFormulaRunner context );

    /**
     * Returns the variables stored value.
     * 
     * @param context the formula context
     * @return The stored value.
     */
    Object getValue( IFormulaRunner context );

    /**
     * Sets the given dimension into the variable.
     * 
     * @param e Dimension for the variable.
     * @param context the formula context
     */
    void setDim( Evaluable e, IFormulaRunner context );

    /**
     * Returns the stored dimension of the variable. Will be null if dimension
     * was not set.
     * 
     * @param context the formula context
     * @return The stored dimension.
     */
    Evaluable getDim( IFormulaRunner context );

    /**
     * @param context the formula context
     * @return Returns the valueType.
     */
    @Override
    int getValueType( IFormulaRunner context );

    /**
     * @param valueType The valueType to set.
     * @param context the formula context
     */
    void setValueType( int valueType, IFormulaRunner context );

    /**
     * Marks this variable as set.
     * 
     * @param context the formula context
     */
    void setWasSet( IFormulaRunner context );

    /**
     * Returns the name of the variable
     * 
     * @return the name
     */
    String getName();
}

/*
 * Declares the named formula variable that a FOR loop assigns and reads back: it can be declared,
 * hold a value and an expression, carry a type code and be reset.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;

public interface Variable extends FormulaElement
{

    void declare( EvalContext context ) throws ReportException;

    void setValue( Object value, EvalContext context );

    Object getValue( EvalContext context );

    void setExpression( Evaluable e, EvalContext context );

    Evaluable getExpression( EvalContext context );

    @Override
    int getValueType( EvalContext context );

    void setValueType( int valueType, EvalContext context );

    void reset( EvalContext context );

    String getName();

}

package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext2;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportMessageBundle;

/**
 * Prepares an report formula for later use. Also checks the result of a formula for a correct
 * return type.
 */
public class ExpressionHolder implements LocatedFormula {

    private TextRange position;

    private FormulaNode expression;

    /**
     * Integer.MIN_VALUE marks that no value type has been determined or set yet.
     */
    private int valueType = Integer.MIN_VALUE;

    private boolean optimized = false;

    private Variable variable;

    /**
     * Creates a holder at the given text location.
     * @param position the text location.
     */
    public ExpressionHolder( TextRange position ) {
        this.position = position;
    }

    /**
     * Returns the text location of this formula node.
     * @return the text location.
     */
    public TextRange getLocation() {
        return position;
    }

    /**
     * Sets the text location of this formula node.
     * @param range the text location.
     */
    public void setLocation( TextRange range ) {
        this.position = range;
    }

    /**
     * Sets the expression which this class holds
     * @param expression the expression.
     */
    public void setExpression( FormulaNode expression ) {
        this.expression = expression;
    }

    /**
     * Executes a Report Expression and returns it's value.
     * @param context The evaluation context.
     * @throws ReportException An exception occurred during evaluation.
     */
    public Object eval( EvalContext context ) throws ReportException {
        Object value = null;
        if( expression != null ) {
            try {
                // If the null check raises FormulaErrors, only a warning is logged and value stays
                // null. The formula variable check below can still replace it.
                value = FormulaFunctions.evalWithNullCheck( expression, position, valueType, context );
            } catch( FormulaErrors er ) {
                String abort = "WarningOnNullAbort";
                ReportMessageBundle msg = ReportMessageBundle.getStaticInstance();
                if( msg != null ) {
                    abort = msg.getInstance().getMsg( abort, new Object[] { context.getFormula().getName() } );
                }
                BaseUtils.warning( (Object)abort );
            }
        } else if( valueType != Integer.MIN_VALUE ) {
            // With no expression and a known type, the type default is returned unless the context
            // asks for null defaults.
            if( context.isNullDefault() ) {
                return null;
            }
            value = FormulaFunctions.defaultValue( valueType, position, true, context );
        }
        // When the formula assigns to the formula variable, that variable overrides the expression
        // result. It must have been assigned, or MissingFormulaAssignment is thrown.
        if( context.usesFormulaVariable() ) {
            Variable formulavar = variable;
            if( formulavar == null ) {
                formulavar = context.engine.localvar.getVariable( "formula" );
            }
            if( formulavar == null || !formulavar.isInitialized() ) {
                throw ReportExceptions.createExceptionForMessage( "MissingFormulaAssignment" );
            }
            value = formulavar.getValue();
        }
        // Both empty markers are turned into null, so callers never see them.
        if( value == LocatedFormula.EMPTY || value == ConstantNode.EMPTY_RESULT ) {
            value = null;
        }
        return value;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#getEvaluateTime(com.inet.report.formula.EvalContext)
     */
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        if( expression != null ) {
            return expression.getEvaluateTime( context );
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#getValueType(com.inet.report.formula.EvalContext)
     */
    public int getValueType( EvalContext context ) throws ReportException {
        // The first computed type is cached, so later calls skip the expression and the formula
        // variable lookup.
        if( valueType != Integer.MIN_VALUE ) {
            return valueType;
        }
        if( expression != null ) {
            valueType = expression.getValueType( context );
        } else {
            // Without an expression the type falls back to 11.
            valueType = 11;
        }
        if( context.usesFormulaVariable() ) {
            Variable formulavar = variable;
            if( formulavar == null ) {
                formulavar = context.engine.localvar.getVariable( "formula" );
            }
            if( formulavar == null || !formulavar.isInitialized() ) {
                throw ReportExceptions.createExceptionForMessage( "MissingFormulaAssignment" );
            }
            // The type of the formula variable replaces the type of the expression, just as its
            // value does in eval.
            valueType = formulavar.getType();
        }
        return valueType;
    }

    /**
     * Explicitly sets the value type for this formula node.
     * @param type The value type to set.
     */
    public void setValueType( int type ) {
        valueType = type;
    }

    /**
     * {@inheritDoc}
     * @see com.inet.report.formula.FormulaNode#optimize(com.inet.report.formula.EvalContext)
     */
    public FormulaNode optimize( EvalContext context ) throws ReportException {
        if( !optimized ) {
            // only getType if this make sense
            if( valueType == Integer.MIN_VALUE && context.engine.getNullBehavior() != 0 ) {
                getValueType( context );
            }
            if( expression != null ) {
                expression = expression.optimize( context );
            }
            // The flag makes optimization run only once, so the expression is replaced at most one
            // time.
            optimized = true;
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public void checkContext( EvalContext context, int modifiableVariables ) throws ReportException {
        if( expression != null ) {
            expression.checkContext( context, modifiableVariables );
        }
    }

    /**
     * Registers the current field and report context to the expression.
     * @param context The context
     * @param field The current field
     * @param reportContext The context of the report
     */
    public void setReferencing( EvalContext context, FormulaField field, ReportContext2 reportContext )
            throws ReportException {
        if( expression != null ) {
            expression.setReferencing( context, field, reportContext );
        }
    }

    /**
     * {@inheritDoc}
     */
    public String toSql( EvalContext vc, Database db, boolean removeAs, boolean isRoot )
            throws ReportException {
        if( expression != null ) {
            return expression.toSql( vc, db, removeAs, isRoot );
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns the expression which this class holds.
     * @return the expression.
     */
    public FormulaNode getExpression() {
        return expression;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return expression != null ? expression.toString() : "null"; //$NON-NLS-1$
    }

    /**
     * Sets the variable which is read as result instead of the "formula" variable of the context.
     * @param variable the {@link Variable}, when this is a simple "formula="
     */
    public void setVariable( Variable variable ) {
        this.variable = variable;
    }

}

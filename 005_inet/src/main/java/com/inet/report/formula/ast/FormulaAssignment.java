/*
 * Holds the top expression of a formula and turns its evaluation into the formula's result. eval
 * runs the expression with the cached value type, or uses a default value for that type when there
 * is no expression. An assigned local variable named by variableName then overrides that result.
 * getValueType computes and caches the type, and optimizeNode fills it once before optimizing the
 * expression. toSqlWithRecovery splits the expression into its operator-112 operands and converts
 * to SQL each one it can. The operands it cannot convert stay in this assignment as the expression
 * to evaluate.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Location;
import com.inet.report.formula.SqlConversion;
import com.inet.report.formula.userfunctions.UserFunctionException;
import com.inet.report.i18n.ReportErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Assignment of the result of a formula. The value can be taken from the local variable of the given name.
 * 
 */
public class FormulaAssignment extends FormulaNode
{

    private Expression expression;

    /**
     * Integer.MIN_VALUE means no type is known yet. getValueType replaces it and caches the
     * result, and eval takes the default-value branch only once a type is set.
     */
    private int valueType = Integer.MIN_VALUE;

    /**
     * Set by the first optimizeNode call so that later calls skip the work; copies carry it over.
     */
    private boolean optimized = false;

    private final String variableName;

    /**
     * When set, it is used instead of looking the variable up in the context's local variables,
     * both in eval and in getValueType.
     */
    private VariableNode localVariable;

    /**
     * @param location the location in the formula
     * @param variableName the name of the local variable holding the result, can be null
     */
    public FormulaAssignment( Location location, String variableName )
    {
        super( location );
        // Stored lower-cased, so the lookup in eval uses the lower-cased form. Null means the
        // result comes from the expression alone.
        this.variableName = variableName != null ? variableName.toLowerCase() : null;
    }

    /**
     * @param expression the expression
     */
    public void setExpression( Expression expression )
    {
        this.expression = expression;
    }

    /**
     * @see Expression#checkContext(FormulaContext, int)
     */
    @Override
    public void checkContext( FormulaContext context, int flags ) throws ReportException
    {
        if( expression != null )
        {
            expression.checkContext( context, flags );
        }
    }

    /**
     * @see FormulaNode#eval(FormulaContext)
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        Object value = null;
        if( expression != null )
        {
            // The state returned by beginEvaluation is handed back to endEvaluation in the finally
            // block, so it is restored even when evaluation throws.
            Object old = context.beginEvaluation( true );
            try
            {
                value = FormulaFunctions.evaluateSafely( expression, getLocation(), valueType, context );
            }
            catch( ErrorFactory e )
            {
                // For this failure only an info message is logged, naming the field or "(unnamed
                // formula)". value stays null, as it does when a user function fails.
                BaseUtils.info( com.inet.report.i18n.Msg.getMsg( ReportErrorCode.WarningOnNullAbort.name(), context.getField() != null
                    ? context.getField().getName() : "(unnamed formula)" ) );
            }
            catch( UserFunctionException e )
            {
                // do nothing
            }
            finally
            {
                context.endEvaluation( old );
            }
        }
        else if( valueType != Integer.MIN_VALUE )
        {
            // With default values disabled the method returns null at once and skips the local
            // variable lookup below.
            if( context.isDefaultValueDisabled() )
            {
                return null;
            }
            // When there is no expression but the type is known, the result is that type's default
            // value.
            value = FormulaFunctions.getDefaultValue( valueType, getLocation(), true, context );
        }

        if( variableName != null )
        {
            // A cached localVariable takes precedence over the lookup by name.
            VariableNode variable = localVariable != null ? localVariable : context.getLocalVariables().get( variableName );
            // An assigned variable replaces whatever the expression produced. During a syntax
            // check a missing or unassigned variable is an error; otherwise the expression's value
            // stands.
            if( variable != null && variable.isAssigned() )
            {
                value = variable.getValue( context );
            }
            else if( context.isSyntaxCheck() )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.MissingFormulaAssignment );
            }
        }
        // Neither internal marker leaves this method; both become null.
        if( value == ChildNode.NO_VALUE || value == ConstantNode.NULL_VALUE )
        {
            value = null;
        }
        return value;
    }

    /**
     * @param context the evaluation context
     * @see Expression#getEvaluateTime(FormulaContext)
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        if( expression != null )
        {
            return expression.getEvaluateTime( context );
        }
        // Without an expression the evaluate time is 0.
        return 0;
    }

    /**
     * @see Expression#getValueType(FormulaContext)
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        // Outside a syntax check a cached type is returned at once. During a syntax check the type
        // is recomputed on every call.
        if( valueType != Integer.MIN_VALUE && !context.isSyntaxCheck() )
        {
            return valueType;
        }
        if( expression != null )
        {
            valueType = expression.getValueType( context );
        }
        else
        {
            // With no expression the type is 11.
            valueType = 11;
        }
        if( context.hasFormulaVariable() )
        {
            // This lookup uses the fixed name "formula", not variableName. A referenced variable
            // of that name decides the type.
            VariableNode variable = localVariable != null ? localVariable : context.getLocalVariables().get( "formula" );
            if( variable != null && variable.isReferenced() )
            {
                valueType = variable.getValueType( context );
            }
            else if( context.isSyntaxCheck() )
            {
                // The type is reset before throwing, so a failed check leaves no cached type that
                // the next call would return.
                valueType = Integer.MIN_VALUE;
                throw FormulaException.create( ReportErrorCode.MissingFormulaAssignment, new Location(
                    0, 0, 1, 0 ) );
            }
        }
        return valueType;
    }

    /**
     * @param valueType the valueType to set
     */
    public void setValueType( int valueType )
    {
        this.valueType = valueType;
    }

    /**
     * @see FormulaNode#optimizeNode(FormulaContext)
     */
    @Override
    Expression optimizeNode( FormulaContext context ) throws ReportException
    {
        if( !optimized )
        {
            // The type is filled early only when the null behavior is non-zero, so that later eval
            // calls pass a known type.
            if( valueType == Integer.MIN_VALUE && context.getNullBehavior() != 0 )
            {
                getValueType( context ); // initialize value type
            }
            if( expression != null )
            {
                expression = expression.optimize( context );
            }
            optimized = true;
        }
        return this;
    }

    /**
     * @see com.inet.report.formula.ast.FormulaNode#copy()
     */
    @Override
    FormulaNode copy()
    {
        // Shallow copy: the expression and the local variable are shared with the original, not
        // duplicated.
        FormulaAssignment fa = new FormulaAssignment( getLocation(), variableName );
        fa.localVariable = localVariable;
        fa.optimized = optimized;
        fa.expression = expression;
        fa.valueType = valueType;
        return fa;
    }

    /**
     * Sets the referencing for the expression.
     * 
     * @see Expression#setReferencing(FormulaContext)
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        if( expression != null )
        {
            expression.setReferencing( context );
        }
    }

    /**
     * Returns the {@link FormulaAssignment} changed to {@link String}.
     * 
     * @return {@link String}
     * @see Expression#toSql(FormulaContext, SqlSyntax,
     *      boolean, boolean)
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean inner, boolean last ) throws ReportException
    {
        String sql = null;
        if( expression != null )
        {
            sql = expression.toSql( context, sqlSyntax, inner, last );
        }
        // Only the last part of a conversion gets a false literal, and only when the expression is
        // absent or converts to null.
        if( sql == null && last )
        {
            sql = sqlSyntax.convertToBoolean( false );
        }
        return sql;
    }

    /**
     * Converts the expression to SQL. Parts that can not be converted are kept in this assignment for evaluation.
     * 
     * @param context the evaluation context
     * @param syntax the SQL syntax
     * @param inner passed on to the conversion of the parts
     * @param last passed on to the conversion of the parts
     * @return the conversion result
     * @throws ReportException if a part fails with another error than a not convertible part
     */
    public SqlConversion toSqlWithRecovery( FormulaContext context, SqlSyntax syntax, boolean inner, boolean last )
            throws ReportException
    {
        // The SqlConversion holds a copy that has the full current expression and no variable
        // name. It is taken before this assignment's expression is narrowed below.
        FormulaAssignment fa = new FormulaAssignment( getLocation(), null );
        fa.localVariable = localVariable;
        fa.optimized = optimized;
        fa.expression = expression;
        fa.valueType = valueType;
        SqlConversion sc = new SqlConversion( syntax, fa );
        if( expression != null )
        {
            List<Expression> conjuncts = new ArrayList<Expression>();
            // Flattens nested operator-112 nodes from left to right; for example op112(op112(a,
            // b), c) gives [a, b, c].
            collectConjuncts( expression, conjuncts );

            if( conjuncts.size() > 1 )
            {
                StringBuilder selection = new StringBuilder( "(" );
                List<Expression> accepted = new ArrayList<Expression>();
                for( Expression leaf : conjuncts )
                {
                    try
                    {
                        String leafSql = leaf.toSql( context, syntax, inner, last );
                        // A length above 1 means something beyond the opening parenthesis is
                        // already there. Each later operand is therefore joined with ") AND (",
                        // giving "(a) AND (b)".
                        if( selection.length() > 1 )
                        {
                            selection.append( ") AND (" );
                        }
                        // An operand that converts to null appears in the SQL as a false literal.
                        selection.append( leafSql != null ? leafSql : syntax.convertToBoolean( false ) );
                    }
                    catch( ReportException e )
                    {
                        // Only an error with code -150 marks an operand as kept for evaluation;
                        // any other error aborts the whole conversion.
                        if( e.getErrorCode() != -150 )
                        {
                            throw e;
                        }
                        sc.addError( e );
                        accepted.add( leaf );
                    }
                }
                selection.append( ')' );

                // When no operand converted, the method returns without SQL and this assignment's
                // expression is left unchanged.
                if( accepted.size() == conjuncts.size() )
                {
                    return sc;
                }

                switch( accepted.size() )
                {
                    case 0:
                        // Every operand converted, so nothing is left to evaluate and the
                        // remaining expression becomes a constant TRUE of type 8.
                        expression = new ConstantNode( Boolean.TRUE, 8, new Location(
                            0, 0, 0, 0 ) );
                        break;

                    case 1:
                        expression = accepted.get( 0 );
                        break;

                    default:
                        // Rebuilds the kept operands as a right-nested chain: kept [a, b, c]
                        // becomes op112(a, op112(b, c)).
                        Expression replacement = accepted.get( accepted.size() - 1 );
                        for( int i = accepted.size() - 2; i >= 0; --i )
                        {
                            replacement = new OperatorExpression( 112, accepted.get( i ),
                                replacement, new Location( 0, 0, 0, 0 ) );
                        }
                        expression = replacement;
                        break;
                }

                // Reached only when at least one operand converted, so the SQL holds just the
                // converted operands.
                sc.setSql( selection.toString() );
            }
            else
            {
                try
                {
                    // A single operand goes through toSql whole. Here every ReportException is
                    // recorded on the conversion instead of being thrown.
                    sc.setSql( toSql( context, syntax, inner, last ) );
                }
                catch( ReportException e )
                {
                    sc.addError( e );
                }
            }
        }
        return sc;
    }

    private void collectConjuncts( Expression node, List<Expression> conjuncts )
    {
        // Recursion descends only into operator-112 nodes. Every other node, including null, is
        // added as one leaf.
        if( node instanceof OperatorExpression && ( (OperatorExpression)node ).getOperator() == 112 )
        {
            OperatorExpression operator = (OperatorExpression)node;
            collectConjuncts( operator.getLeft(), conjuncts );
            collectConjuncts( operator.getRight(), conjuncts );
        }
        else
        {
            conjuncts.add( node );
        }
    }

    /**
     * Returns the expression
     * 
     * @return the expression
     */
    public Expression getExpression()
    {
        return expression;
    }

    /**
     * @see com.inet.report.formula.ast.FormulaNode#toString()
     */
    @Override
    public String toString()
    {
        return expression != null ? expression.toString() : "null";
    }

    /**
     * @param localVariable the localVariable to set
     */
    public void setLocalVariable( VariableNode localVariable )
    {
        this.localVariable = localVariable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildren()
    {
        ArrayList<ChildNode> list = new ArrayList<ChildNode>();
        addChild( expression, list );
        // Returns null rather than an empty array when no child was added.
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }
}

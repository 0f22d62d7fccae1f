/*
 * Wraps a formula's body so it evaluates in its own scope. eval runs the wrapped expression with
 * the context's cached value saved and restored, then lets an assigned local variable named after
 * the formula override the result. The type code is computed lazily and cached in valueType, where
 * Integer.MIN_VALUE means not yet known, and it is recomputed on every call while the context is
 * optimizing. toSqlResult splits a chain of parts that are joined with AND into SQL, and this node
 * keeps only the parts SQL could not express, for evaluation in Java.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.userfunctions.UserFunctionException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

public class LocalScopeNode extends Expression {

    /**
     * The wrapped body. It may be null, in which case eval falls back to the default value for a
     * known type.
     */
    private Evaluable expression;

    /**
     * Cached type code. Integer.MIN_VALUE means unknown and makes getValueType compute it.
     */
    private int valueType = Integer.MIN_VALUE;

    /**
     * Set by simplify so the body is optimized only once. copy also carries it over.
     */
    private boolean optimized = false;

    /**
     * When set, this variable is used instead of looking one up by name in the context's local
     * variables.
     */
    private FormulaVariable localVariable;

    private final String formulaName;

    public LocalScopeNode( FormulaEnvironment pos, String formulaName )
    {
        super( pos );
        // Lowercased once here so the name lookup in eval always uses the same case. A null name
        // means eval never consults a variable.
        this.formulaName = formulaName != null ? formulaName.toLowerCase() : null;
    }

    public void setExpression( Evaluable expression )
    {
        this.expression = expression;
    }

    @Override
    public void checkContext( EvalContext context, int phase ) throws ReportException
    {
        if( expression != null )
        {
            expression.checkContext( context, phase );
        }
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        Object value = null;
        if( expression != null )
        {
            // The cached value is saved before the body runs and restored in the finally block.
            // Evaluating the body therefore cannot leave the caller's current value changed, even
            // when it throws.
            Object prevValue = context.getCachedValue( true );
            try
            {
                value = AstErrors.evaluate( expression, getPosition(), valueType, context );
            }
            catch( CodedFormulaException ce )
            {
                // A coded formula error is logged as a warning that names the formula. The value
                // stays null and the evaluation does not fail.
                BaseUtils.info( Msg.getMsg( ErrorCode.WarningOnNullAbort.name(), context.getFormulaField() != null ? context.getFormulaField().getName() : "(unnamed formula)" ) );
            }
            catch( UserFunctionException ex )
            {
                // errors of user functions are ignored here
            }
            finally
            {
                context.setCurrentValue( prevValue );
            }
        }
        else if( valueType != Integer.MIN_VALUE )
        {
            // With no body but a known type, a summary evaluation yields null. Otherwise the
            // type's default value is produced.
            if( context.isEvaluatingSummary() )
            {
                return null;
            }
            value = AstErrors.getDefaultValue( valueType, getPosition(), true, context );
        }
        if( formulaName != null )
        {
            // An assigned variable's value replaces whatever the body produced. While optimizing,
            // an unassigned variable raises MissingFormulaAssignment; outside optimization the
            // body's value is kept.
            FormulaVariable fv = localVariable != null ? localVariable : context.getLocalVariables().getVariable( formulaName );
            if( fv != null && fv.isAssigned() )
            {
                value = fv.getValue( context );
            }
            else if( context.isOptimizing() )
            {
                throw ReportExceptionFactory.createReportException( ErrorCode.MissingFormulaAssignment );
            }
        }

        // Both marker objects are turned into null, so callers never receive them.
        if( value == FormulaElement.sentinel || value == LiteralNode.NULL_NODE )
        {
            value = null;
        }
        return value;
    }

    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException
    {
        if( expression != null )
        {
            return expression.getEvaluateTime( context );
        }
        return 0;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException
    {
        // The type is recomputed on each call while optimizing, because children may change during
        // optimization. Otherwise the first computed code is reused.
        if( valueType == Integer.MIN_VALUE || context.isOptimizing() )
        {
        	// Without a body, the type falls back to the fixed code 11.
        	if(expression != null)
				valueType = expression.getValueType( context );
        	else
        		valueType = 11;

            if( context.isBasicSyntax() )
            {
                // In basic syntax the variable looked up is "formula", not formulaName. If that
                // variable is referenced, its type overrides the body's type.
                FormulaVariable fv = localVariable != null ? localVariable : context.getLocalVariables().getVariable( "formula" );
                if( fv != null && fv.isReferenced() )
                {
                    valueType = fv.getValueType( context );
                }
                else if( context.isOptimizing() )
                {
                    // The cache is reset before throwing, so a later call computes the type again
                    // instead of returning a stale code.
                    valueType = Integer.MIN_VALUE;
                    FormulaEnvironment pos = new FormulaEnvironment( 0, 0, 1, 0 );
                    throw FormulaException.create( ErrorCode.MissingFormulaAssignment, pos );
                }
            }
        }
        return valueType;
    }

    public void setValueType( int valueType )
    {
        this.valueType = valueType;
    }

    @Override
    Evaluable simplify( EvalContext context ) throws ReportException
    {
        if( !optimized )
        {
            // With a non-zero null behavior, the type is computed before optimizing so that type
            // errors surface here.
            if( valueType == Integer.MIN_VALUE && context.getNullBehavior() != 0 )
            {
                // determine the value type early to detect type errors
                getValueType( context );
            }

            if( expression != null )
            {
                expression = expression.optimize( context );
            }
            optimized = true;
        }
        return this;
    }

    @Override
    Expression copy()
    {
        // Shallow copy: the body and the local variable are shared with the original, not
        // duplicated.
        LocalScopeNode newAndOp = new LocalScopeNode( getPosition(), formulaName );
        newAndOp.localVariable = localVariable;
        newAndOp.optimized = optimized;
        newAndOp.expression = expression;
        newAndOp.valueType = valueType;
        return newAndOp;
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException
    {
        if( expression != null )
        {
            expression.setReferencing( context );
        }

    }

    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean forComputationBelowGroupOfFormulaName, boolean forComputation ) throws ReportException
    {
        String exprString = null;
        if( expression != null )
        {
            exprString = expression.toSql( context, syntax, forComputationBelowGroupOfFormulaName, forComputation );
        }
        // When computing, a missing SQL form becomes the dialect's false literal. Otherwise null
        // is returned.
        if( exprString == null && forComputation )
        {
            exprString = syntax.convertToBoolean( false );
        }
        return exprString;
    }

    /**
     * Converts as much of the body to SQL as possible. Example: for body A AND B AND C where B
     * throws code -150, the SQL is "(a) AND (c)", B is recorded as a part exception, and this
     * node's expression becomes B alone, so Java evaluates only what SQL could not. If every part
     * fails, no SQL is set and the expression stays unchanged.
     */
    public ToSQLResult toSqlResult(
            EvalContext context,
            SqlSyntax syntax,
            boolean forComputationBelowGroupOfFormulaName,
            boolean forSelect )
        throws ReportException
    {
        // The copy handed to the result keeps the full original body and has no formula name, so
        // evaluating it never consults a local variable. It is made before this node's expression
        // is narrowed below.
        LocalScopeNode newAndOp = new LocalScopeNode( getPosition(), null );
        newAndOp.localVariable = localVariable;
        newAndOp.optimized = optimized;
        newAndOp.expression = expression;
        newAndOp.valueType = valueType;

        ToSQLResult result = new ToSQLResult( syntax, newAndOp );
        if( expression != null )
        {
            List<Evaluable> list = new ArrayList<Evaluable>();
            flattenAnd( expression, list );
            if( list.size() > 1 )
            {
                StringBuilder sql = new StringBuilder( "(" );
                List<Evaluable> unusable = new ArrayList<Evaluable>();
                for( Evaluable e : list )
                {
                    try
                    {
                        String exprString = e.toSql( context, syntax, forComputationBelowGroupOfFormulaName, forSelect );
                        // The buffer starts with "(", so a length above one means a part was
                        // already written. A failing first part therefore adds no separator before
                        // the next one.
                        if( sql.length() > 1 )
                        {
                            sql.append( ") AND (" );
                        }
                        sql.append( exprString != null ? exprString : syntax.convertToBoolean( false ) );
                    }
                    catch( ReportException ee )
                    {
                        // Only error code -150 is tolerated for a single part. Any other exception
                        // aborts the whole conversion.
                        if( ee.getErrorCode() == -150 )
                        {
                            result.addPartExceptions( ee );
                            unusable.add( e ); // note this, it will only be evaluated by java, not by sql
                        }
                        else
                        {
                            throw ee;
                        }
                    }
                }
                sql.append( ')' );
                // The expression is replaced only if at least one part became SQL.
                if( unusable.size() != list.size() )
                {
                    Evaluable newExpression;
                    switch( unusable.size() )
                    {
                        // Every part went to SQL, so the Java side needs only a constant TRUE
                        // literal.
                        case 0:
                            newExpression = new LiteralNode( Boolean.TRUE, 8, new FormulaEnvironment( 0, 0, 0, 0 ) );
                            break;
                        case 1:
                            newExpression = unusable.get( 0 );
                            break;
                        // Several leftover parts are rebuilt right-nested in their original order.
                        // For example, [B, D, E] becomes B op (D op E) using operator 112.
                        default:
                        {
                            newExpression = unusable.get( unusable.size() - 1 );
                            for( int i = unusable.size() - 2; i >= 0; i-- )
                            {
                                newExpression = new Operation( 112, unusable.get( i ), newExpression, new FormulaEnvironment( 0, 0, 0, 0 ) );
                            }
                            break;
                        }
                    }
                    expression = newExpression;

                    result.setSqlResult( sql.toString() );
                }
                // else nothing was converted
            }
            else
            {
                // A single part is converted through toSql. A failure is recorded on the result
                // rather than thrown, and the expression is left unchanged.
                try
                {
                    result.setSqlResult( toSql( context, syntax, forComputationBelowGroupOfFormulaName, forSelect ) );
                }
                catch( ReportException ee )
                {
                    result.addPartExceptions( ee );
                }
            }
        }
        return result;
    }

    /**
     * Collects the leaves of nested operator-112 operations depth first, left before right, so (A
     * op B) op C yields [A, B, C]. Any other node is a single leaf.
     */
    private void flattenAnd( Evaluable expression, List<Evaluable> list )
    {
        if(expression instanceof Operation && ((Operation)expression).getOperator() == 112)
        {
            flattenAnd( ((Operation)expression).getLeftOperand(), list );
            flattenAnd( ((Operation)expression).getRightOperand(), list );
        }
        else
        {
            list.add( expression );
        }
    }

    public Evaluable getExpression()
    {
        return expression;
    }

    @Override
    public String toString()
    {
        return expression != null ? expression.toString() : "null";
    }

    public void setLocalVariable(FormulaVariable localVariable)
    {
        this.localVariable  = localVariable;
    }

    @Override
    public FormulaElement[] getChildren()
    {
        // Returns null instead of an empty array when there is no body.
        List<FormulaElement> list = new ArrayList<FormulaElement>();
        addNode( expression, list );
        if( list.size() > 0 )
        {
            return list.toArray( new FormulaElement[list.size()] );
        }
        return null;
    }
}

package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.userfunctions.ExitFunctionException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Main node in the evaluation tree. Calling this root will call all
 * subsequent operation entries.
 * 
 */
public class FormulaRoot extends EvaluableBase
{

    private Evaluable subNode;

    /**
     * Integer.MIN_VALUE means the value type is not determined yet. getValueType fills it in, and
     * eval uses it to choose a neutral result when there is no subnode.
     */
    private int valueType = Integer.MIN_VALUE;

    private boolean isOptimized = false;

    private Variable formula;

    private final String returnVarName;

    /**
     * Inits the position and the name of the return variable.
     * 
     * @param position provides information about the token's position (line,
     *            column) in the code
     * @param formulaName the formula name
     */
    public FormulaRoot( Position position, String formulaName )
    {
        super( position );
        // The name is lowercased once here because eval uses it directly as the key for the local
        // variable lookup. A null name skips the return-variable step entirely.
        returnVarName = formulaName != null ? formulaName.toLowerCase() : null;
    }

    /**
     * Sets the subnode of this node to the given node. There is only one
     * subnode
     * 
     * @param e sets this node as subnode
     */
    public void setSubNode( Evaluable e )
    {
        subNode = e;
    }

    @Override
    public void checkContext( IFormulaRunner context, int expectedEvaluateTime ) throws ReportException
    {
        if( subNode != null )
        {
            subNode.checkContext( context, expectedEvaluateTime );
        }
    }

    /**
     * Always evaluates the subnode. Will return null if there is no subnode.
     * 
     * @return null, if no subnode is set, the result of the subnode evaluation
     *         otherwise
     * @param context the formula context
     * @exception ReportException thrown if an internal error occures and
     *                DESIGN mode is turned on
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public Object eval( IFormulaRunner context ) throws ReportException
    {
        Object result = null;
        if( subNode != null )
        {
            // The formula state is captured before the subnode runs and restored in the finally
            // block. Changes made during evaluation therefore do not outlive this call, even when
            // it ends with an exception.
            Object state = context.getFormulaState( true );
            try
            {
                // A FormulaNullException or ExitFunctionException from the subnode leaves result
                // null here. The return variable below can still supply a value.
                result = ASTUtils.getEvalValue( subNode, getPosition(), valueType, context );
            }
            catch( FormulaNullException e )
            {
                // Add a short message for the user, showing which formula was aborted
                BaseUtils.info( Msg.getMsg( ErrorCode.WarningOnNullAbort.name(),
                                            context.getCurrentFmField() != null ? context.getCurrentFmField().getName() : "(unnamed formula)" ) );
            }
            catch( ExitFunctionException e )
            {
                //ignore ExitFunction as they are handled by sub classes
            }
            finally
            {
                context.restoreFormulaState( state );
            }
        }
        else if( valueType != Integer.MIN_VALUE )
        {
            // With default null behavior, a root without a subnode yields null at once and skips
            // the return-variable lookup below.
            if( context.isDefaultNullBehavior() )
            {
                return null;
            }
            // The formula root node has an explicit value type (e.g. String). 
            // Return the neutral element for this value type.
            result = ASTUtils.getNeutralElement( valueType, getPosition(), true, context );
        }
        // If the return variable was set, its value replaces whatever the subnode produced. If it
        // was not set, that is an error in the design environment; elsewhere the subnode result is
        // kept.
        if( returnVarName != null )
        {
            Variable var;
            // use the variable instance where the type was determined before
            if( formula != null )
            {
                var = formula;
            }
            else
            {
                var = context.getLocalVariables().get( returnVarName );
            }
            if( var != null && var.wasSet() )
            {
                result = var.getValue( context );
            }
            else
            {
                // no formula variable for the return value given.
                if( context.isDesignEnvironment() )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.MissingFormulaAssignment );
                }
            }
        }
        // Both undefined markers come back as plain null, so callers never see them.
        if( result == UNDEFINED_RETURN || result == Objekt.NOTHING )
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns the evaluation time of the subnode, 0 if there is no subnode.
     * 
     * @return the evaluation time of the sub node
     */
    @Override
    public int getEvaluateTime( IFormulaRunner context ) throws ReportException
    {
        if( subNode != null )
        {
            return subNode.getEvaluateTime( context );
        }
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#getValueType()
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public int getValueType( IFormulaRunner context ) throws ReportException
    {
        // do not get the value type if we detected the value type in the formula       
        if( valueType != Integer.MIN_VALUE && !context.isDesignEnvironment() )
        {
            // Outside the design environment a determined type is cached. In the design
            // environment it is recomputed on every call.
            return valueType;
        }

        if( subNode != null )
        {
            valueType = subNode.getValueType( context );
        }
        else
        {
            valueType = 11;
        }
        // BasicSyntax: Check if a value is assigned to the "formula" variable and set the value type to the type of the "formula"
        if( context.isBasicSyntax() )
        {
            Variable var;
            // use the variable instance where the type was determined before
            if( formula != null )
            {
                var = formula;
            }
            else
            {
                var = context.getLocalVariables().get( "formula" ); //$NON-NLS-1$
            }
            // In Basic syntax, an assignment to the variable named "formula" decides the type and
            // overrides the subnode's type.
            if( var != null && var.wasAssigned() )
            {
                valueType = var.getValueType( context );
            }
            else
            {
                if( context.isDesignEnvironment() )
                {
                    // The type is reset before throwing, so a failed check leaves no type behind
                    // for later calls to return from the cache.
                    valueType = Integer.MIN_VALUE;
                    throw FormulaException.create( ErrorCode.MissingFormulaAssignment, new Position( 0, 0, 1, 0 ) );
                }
            }
        }

        return valueType;
    }

    public void setValueType( int type )
    {
        valueType = type;
    }

    /**
     * Calls optimization on the subnode
     * 
     * @param context the formula context
     * @exception ReportException
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner context ) throws ReportException
    {
        // isOptimized makes this block run once. Later optimize calls return this root unchanged,
        // and duplicate copies the flag.
        if( !isOptimized )
        {
            /* inputs the value type wich can be used for null evaluation */
            if( valueType == Integer.MIN_VALUE && context.getNullBehavior() != 0 )
            {
                //only need to check valueType if nullBehavior is really set else the getValueType have no effect at all
                getValueType( context );
            }
            if( subNode != null )
            {
                subNode = subNode.optimize( context );
            }
            isOptimized = true;
        }
        return this;
    }

    /**
     * @return a copy of this node sharing the same subnode.
     */
    @Override
    EvaluableBase duplicate()
    {
        // This is a shallow copy: the subnode and the formula variable are shared with the
        // original.
        FormulaRoot f = new FormulaRoot( getPosition(), returnVarName );
        f.formula = formula;
        f.isOptimized = isOptimized;
        f.subNode = subNode;
        f.valueType = valueType;
        return f;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.formula.Evaluable#setReferencing()
     */
    @Override
    public void setReferencing( IFormulaRunner context ) throws ReportException
    {
        if( subNode != null )
        {
            subNode.setReferencing( context );
        }

    }

    @Override
    public String toSql( IFormulaRunner context, SqlSyntax syntax, boolean omitSummaryFields, boolean omitFormulas ) throws ReportException
    {
        String exp = null;
        if( subNode != null )
        {
            exp = subNode.toSql( context, syntax, omitSummaryFields, omitFormulas );
        }
        // When formulas are omitted, a subnode without SQL becomes the SQL false literal instead
        // of null.
        if( exp == null && omitFormulas )
        {
            exp = syntax.convertToBoolean( false );
        }
        return exp;
    }

    public ToSQLResult toSqlPartial( IFormulaRunner context, SqlSyntax syntax, boolean omitSummaryFields, boolean omitFormulas ) throws ReportException
    {
        // The copy keeps the current subnode for the result, because the code below may replace
        // this root's subnode. With a null return name, the copy never looks up a return variable.
        FormulaRoot copy = new FormulaRoot( getPosition(), null );
        copy.formula = formula;
        copy.isOptimized = isOptimized;
        copy.subNode = subNode;
        copy.valueType = valueType;

        ToSQLResult result = new ToSQLResult( syntax, copy );

        if( subNode != null )
        {
            List<Evaluable> predicates = new ArrayList<Evaluable>();
            // Nested ANDs are flattened left to right, e.g. AND(AND(a, b), c) gives [a, b, c].
            crawl( subNode, predicates );
            if( predicates.size() > 1 )
            {

                StringBuilder newSub = new StringBuilder( "(" );
                List<Evaluable> allRemovedNodes = new ArrayList<Evaluable>();
                for( Evaluable e : predicates )
                {
                    try
                    {
                        String exp = e.toSql( context, syntax, omitSummaryFields, omitFormulas );
                        // A length of 1 means only "(" has been written. The separator goes before
                        // every converted part except the first, e.g. parts p and q give "(p) AND
                        // (q)".
                        if( newSub.length() > 1 )
                        {
                            newSub.append( ") AND (" );
                        }
                        newSub.append( exp != null ? exp : syntax.convertToBoolean( false ) );
                    }
                    catch( ReportException e1 )
                    {
                        // Only error code -150 leaves a part behind for evaluation. Any other
                        // error aborts the whole conversion.
                        if( e1.getErrorCode() != -150 )
                        {
                            throw e1;
                        }
                        result.addPartExceptions( e1 );
                        allRemovedNodes.add( e );
                    }
                }
                newSub.append( ")" );
                // If no part converted, the result carries no SQL string and the subnode stays
                // unchanged.
                if( allRemovedNodes.size() == predicates.size() )
                {
                    //no part of this formula can be converted to Sql
                    return result;
                }
                // The subnode becomes whatever SQL left out: the constant TRUE if everything
                // converted, otherwise the removed parts joined by AND.
                switch( allRemovedNodes.size() )
                {
                    case 0:
                        //no node was removed
                        subNode = new Objekt( Boolean.TRUE, 8, new Position( 0, 0, 0, 0 ) );
                        break;
                    case 1:
                        //one node was removed
                        subNode = allRemovedNodes.get( 0 );
                        break;
                    default:
                        // The chain is rebuilt right-nested in the original order, e.g. removed
                        // [a, b, c] gives AND(a, AND(b, c)).
                        Evaluable last = allRemovedNodes.get( allRemovedNodes.size() - 1 );
                        for( int i = allRemovedNodes.size() - 2; i >= 0; i-- )
                        {
                            last = new Operation( 112, allRemovedNodes.get( i ), last, new Position( 0, 0, 0, 0 ) );
                        }
                        subNode = last;
                }
                result.setSqlResult( newSub.toString() );
            }
            else
            {
                // A single predicate is converted whole. Any exception, whatever its code, is
                // recorded, and the subnode is kept.
                try
                {
                    result.setSqlResult( toSql( context, syntax, omitSummaryFields, omitFormulas ) );
                }
                catch( ReportException e )
                {
                    result.addPartExceptions( e );
                }
            }

        }
        return result;
    }

    // collects the operands of nested AND operations (operation 112)
    private void crawl( Evaluable n, List<Evaluable> predicates )
    {
        if( n instanceof Operation && ( (Operation) n ).getOperation() == 112 )
        {
            Operation op = ( (Operation) n );
            crawl( op.getLeftOperand(), predicates );
            crawl( op.getRightOperand(), predicates );
        }
        else
        {
            predicates.add( n );
        }
    }

    /**
     * @return Returns the subNode.
     */
    public Evaluable getSubNode()
    {
        return subNode;
    }

    @Override
    public String toString()
    {
        return subNode != null ? subNode.toString() : "null";
    }

    /**
     * @param variable The variable to set.
     */
    public void setFormulaVariable( Variable variable )
    {
        formula = variable;
    }

    public boolean isOptimized()
    {
        return isOptimized;
    }

    @Override
    public EvaluableInternal[] getParameters()
    {
        List<EvaluableInternal> parameter = new ArrayList<EvaluableInternal>();
        addEvaluable( subNode, parameter );
        // With no subnode this returns null, not an empty array.
        if( parameter.size() > 0 )
        {
            return parameter.toArray( new EvaluableInternal[parameter.size()] );
        }
        else
        {
            return null;
        }
    }
}

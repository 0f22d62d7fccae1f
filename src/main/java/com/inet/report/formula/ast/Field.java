package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.Validity;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.i18n.ErrorCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This evaluable is responsible for the evaluation of an field in a formula.
 *
 */
public class Field extends EvaluableBase implements Serializable
{

    private static final long serialVersionUID = -3859990197688069003L;

    /** no group date for eval */
    private static final int GROUP_TYPE_NONE = -1;

    /** the field itself or the name of the field */
    private Object field;

    /** second field for summation type 11 (breakChange field,runningTotal field) */
    private String field2nd;

    /** flag passed to the runner when looking up fields and their values */
    private static final boolean THROW_EXCEPTION = true;

    /** group field of the associated summary field */
    private String group;

    /**
     * Mark field that this field is a lazy link and the value is evaluated after the field.
     */
    private boolean isEvalAfterReference = false;

    /** sum type that is specified for field (if it is a summary field) */
    private final int sumType;

    /**
     * a object which evaluate to a number as nth-value for field.
     */
    private final Evaluable nth;

    /** groupchange if not specified */
    public static final int GROUP_CONDITION_UNDEFINED = -1;

    /** the GROUP_CHANGE_XXX constant from the specified group, only for nth(field) or runningTotal on groups */
    private int condition;

    /** recent value type of this field */
    private int recentValueType;

    /**
     * Per-thread re-entry guard for getValueType and optimize; a field reached again while one of
     * them is still running means a self reference.
     */
    private transient ThreadLocal<Boolean> isASTOpPending = new ThreadLocal<>();

    /** in case of a formula we could optimize this and point directly to the other formula. */
    private Evaluable referencedTree;

    /**
     * Create a new Field with specified fieldName and position.
     * 
     * @param field is the field itself or the name of the field for evaluation
     * @param pos the Position of the field in the formula
     */
    public Field( Object field, Position pos )
    {
        super( pos );
        this.field = field;
        group = null;
        sumType = -1;
        nth = null;
        this.condition = GROUP_CONDITION_UNDEFINED;
        // Only the constructing thread gets FALSE; other threads read null, which the TRUE checks
        // also treat as not pending.
        isASTOpPending.set( Boolean.FALSE );
    }

    /**
     * constructor for summary, runningTotal or formula field
     * 
     * @param field is the field itself or the name of the field for evaluation
     * @param field2nd second field for runningTotals (could be null if no second field is defined)
     * @param group is the group field name of the aggregated field in the formula
     * @param sumType is the summary value which is defined in the field if it is a summary field
     * @param pos the Position of the field in the formula
     * @param nth specifies the number of the nth value to return (only for nth summary)
     * @param groupCondition specifies the group for which the NTH was requested
     */
    public Field( Object field, String field2nd, String group, int sumType, Position pos, Evaluable nth,
            int groupCondition )
    {
        super( pos );
        this.field = field;
        this.field2nd = field2nd;
        this.sumType = sumType;
        this.group = group;
        this.nth = nth;
        this.condition = groupCondition;
        isASTOpPending.set( Boolean.FALSE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( IFormulaRunner runner ) throws ReportException
    {
        // Lookups below may change the runner's formula state; the finally block always restores
        // it, even when an exception is thrown.
        Object formulaState = runner.getFormulaState( true );
        try
        {
            // simple case: a reference
            if( !( getField() instanceof com.inet.report.Field ) )
            {
                if( getField() instanceof String )
                {
                    if( !compile( runner ) )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( "Field: " + getField() + " not found." );
                        }
                        return null;
                    }
                    // After a successful compile the field holds the resolved Field, so this
                    // second call takes the direct lookup path and does not recurse again.
                    return eval( runner );
                }
                else
                {
                    return null;
                }
            }
            try
            {
                Object result = runner.getFieldValueByField( THROW_EXCEPTION, (com.inet.report.Field)getField() );
                // For a lazily linked field, null becomes NOTHING so the caller sees a missing
                // argument and not a null value.
                if( isEvalAfterReference && result == null )
                {
                    // make null results to "do not evaluate"
                    result = Objekt.NOTHING;
                }
                return result;
            }
            catch( ReportException ex )
            {
                if( ex instanceof FormulaException )
                {
                    com.inet.report.Field fmField = (com.inet.report.Field)getField();
                    // Type 13 marks a formula field; the error is relabelled with that formula's
                    // name and this reference's position.
                    if( fmField.getType() == 13 )
                    {
                        FormulaException fex = (FormulaException)ex;
                        fex.setFormulaName( fmField.getName() );
                        fex.setPosition( getPosition() );
                    }
                }
                if( isEvalAfterReference )
                {
                    // return NOTHING to indicate that no argument is given; returning null would change the
                    // parameter count
                    return Objekt.NOTHING;
                }
                throw ex;
            }
        }
        finally
        {
            runner.restoreFormulaState( formulaState );
        }

    }

    /**
     * Resolves the field name to the referenced field.
     * 
     * @param runner the formula runner
     * @return true if compilation succeeded
     * @throws ReportException if the field lookup fails
     */
    boolean compile( IFormulaRunner runner ) throws ReportException
    {
        com.inet.report.Field fieldTO = null;
        if( getSumType() != -1 )
        {
            // simple aggregation as: sum(DbField) or aggregation with group {print1 group Stmt} }
            // the nth argument must be a constant because we have no caller context in rebindings (use of comparator)
            int nthIndex = 0;
            try
            {
                if( getNth() != null )
                {
                    // The nth value is evaluated here, without the caller's context, and anything
                    // that is not a Number leaves the index at 0.
                    Object nth = getNth().eval( runner );
                    if( nth instanceof Number )
                    {
                        nthIndex = ( (Number)nth ).intValue();
                    }
                }
            }
            catch( ReportException e )
            {
                // the nth was not a constant, but we try to get the correct field at least for the formula display
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Failed to determine 'nth' for " + this + " : " + e.getMessage() );
                }
            }
            // This runs even after a failed nth evaluation, so the field can still be resolved
            // with index 0 for display.
            fieldTO = runner.getFieldBySummary( THROW_EXCEPTION, getSumType(), (String)getField(), field2nd, group,
                    condition, nthIndex );
        }
        else
        {
            try
            {
                fieldTO = runner.getFieldByRefName( THROW_EXCEPTION, ( (String)getField() ).trim(), false );
            }
            catch( ReportException e )
            {
                throw new FormulaException( e, getPosition() );
            }
        }
        if( fieldTO != null )
        {
            // The name is replaced by the resolved field, so later calls skip the lookup.
            field = fieldTO;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( IFormulaRunner runner ) throws ReportException
    {
        if( getField() instanceof String )
        {
            // prepare and fill the prefetch data in runner
            compile( runner );
        }
        // Re-entering on the same thread means the field's type depends on itself.
        if( isASTOpPending.get() == Boolean.TRUE )
        {
            throw FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
        }
        isASTOpPending.set( Boolean.TRUE );
        try
        {
            // the prefetch data must exist
            if( !( getField() instanceof com.inet.report.Field ) )
            {
                throw FormulaException.create( ErrorCode.FieldRequired, getPosition() );
            }
            if( ( (com.inet.report.Field)getField() ).getType() == 12 )
            {
                // Fields of type 12 always report value type 11 here, without reading the field's
                // own value type.
                return 11;
            }
            else if( ( (com.inet.report.Field)getField() ).getType() == 13
                    && ( (FormulaField)getField() ).getFormulaType() != 0 )
            {
                // user formulas only
                throw FormulaException.create( ErrorCode.UserFormulaOnly, getPosition() );
            }
            if( getField() instanceof FormulaField )
            {
                if( getField() == runner.getCurrentFmField() )
                {
                    // result is the formula itself: this would produce an endless recursion.
                    FormulaException ex = FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(),
                            (Object[])null );
                    ex.setFormulaField( runner.getCurrentFmField() );
                    throw ex;
                }

                FormulaField fmField = (FormulaField)getField();
                // A formula is validated when the run is validating or its value type is still
                // unknown (-1), so its errors surface at this reference.
                if( runner.isValidatingRun() || fmField.getValueType() == -1 )
                {
                    Validity validity = fmField.validate();
                    if( validity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) )
                    {
                        if( validity.getErrorData() instanceof Throwable )
                        {
                            Throwable throwable = (Throwable)validity.getErrorData();
                            if( throwable instanceof FormulaException )
                            {
                                // the formula name must be set in this exception
                                FormulaException threadException = new FormulaException( throwable.getMessage(),
                                        ( (FormulaException)throwable ).getErrorCode(), getPosition() );
                                threadException.setFormulaName( fmField.getName() );
                                throw threadException;
                            }
                            else if( throwable instanceof ReportException )
                            {
                                throw (ReportException)throwable;
                            }
                            else
                            {
                                throw ReportExceptionFactory.createReportExceptionWithCause( throwable );
                            }
                        }
                    }
                }
            }
            recentValueType = ( (com.inet.report.Field)getField() ).getValueType();
            return recentValueType;
        }
        finally
        {
            // Cleared in finally so that a thrown error does not leave the guard set for this
            // thread.
            isASTOpPending.set( Boolean.FALSE );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( IFormulaRunner runner, int context ) throws ReportException
    {
        // check only if the context of the supplied nth value is correct
        if( nth != null )
        {
            nth.checkContext( runner, context );
        }
    }

    /**
     * Throws a FormulaException if the specified object is a formula field that is evaluated while printing records.
     * 
     * @param obj Field can be any kind of Object. If it is not a formula field it is ignored.
     * @throws ReportException if the formula field is evaluated while printing records
     */
    private void checkSumOnField( Object obj ) throws ReportException
    {
        if( obj != null && obj instanceof FormulaField )
        {
            FormulaField summaryField = (FormulaField)obj;
            // A summary over a formula that is evaluated while printing records (time 2) is
            // rejected, because summaries need earlier values.
            if( summaryField.getEvaluateTime() == 2 )
            {
                throw FormulaException.create( ErrorCode.SummayExecTimeError, getPosition(), summaryField.getName() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( IFormulaRunner runner ) throws ReportException
    {
        if( getField() instanceof com.inet.report.Field )
        {
            com.inet.report.Field refObj = (com.inet.report.Field)getField();
            try
            {
                switch( refObj.getType() )
                {
                    case 14:
                        return 1;
                    case 13:
                        // A formula field reports its own evaluate time; the other cases map field
                        // types to the fixed times 0, 1 or 2.
                        return ( (FormulaField)refObj ).getEvaluateTime();
                    case 16:
                        return 0;
                    case 12:
                        return 2;
                    case 17:
                        return 1;
                    case 11:
                        if( refObj instanceof com.inet.report.SummaryField )
                        {
                            com.inet.report.Field field1 = ( (com.inet.report.SummaryField)refObj ).getField();
                            com.inet.report.Field field2 = ( (com.inet.report.SummaryField)refObj ).getField2nd();
                            if( field1 != null && field1 instanceof com.inet.report.PromptField && field2 != null
                                    && field2 instanceof com.inet.report.PromptField )
                            {
                                // a summary on two prompts can be evaluated before reading records
                                return 0;
                            }
                        }
                        // This check runs only in the design environment and only on the reported
                        // path, not for a summary of two prompts.
                        if( runner.isDesignEnvironment() )
                        {
                            checkSumOnField( refObj.getField() );
                        }
                        return 2;
                    default:
                        throw FormulaException.create( ErrorCode.UnsupportedUseOf, getPosition(), "field",
                                refObj.getName() );
                }
            }
            catch( ReportException e )
            {
                if( e instanceof FormulaException && refObj.getType() == 13 )
                {
                    FormulaException fEx = (FormulaException)e;
                    fEx.setFormulaName( refObj.getName() );
                    fEx.setPosition( getPosition() );
                }
                throw e;
            }
        }
        else if( getField() instanceof String )
        {
            if( !compile( runner ) )
            {
                // fields that don't compile are treated as while printing records
                return 2;
            }
            return getEvaluateTime( runner );
        }
        else
        {
            return 0;
        }
    }

    /**
     * Return the string representation of this field
     * 
     * @return the string representation
     */
    public String toString()
    {
        String ret = "field ";
        if( getField() == null )
        {
            return ret;
        }
        if( getField() instanceof String )
        {
            ret += getField();
            if( field2nd != null )
            {
                ret += ", field " + field2nd;
            }
            if( group != null )
            {
                ret += ", field " + group;
            }
        }
        else if( getField() instanceof com.inet.report.Field )
        {
            ret += ( (com.inet.report.Field)getField() ).getName();
        }
        if( nth != null )
        {
            ret += ", " + nth.toString();
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( IFormulaRunner runner, SqlSyntax syntax, boolean usePlaceholder, boolean isCondition )
            throws ReportException
    {
        if( getField() instanceof String )
        {
            if( !compile( runner ) )
            {
                throw ASTUtils.createSQLError( getPosition() );
            }
        }
        com.inet.report.Field fmField = (com.inet.report.Field)getField();
        // Boolean-valued fields (value type 8) used as a condition are wrapped in a conversion to
        // SQL boolean.
        boolean boolCond = fmField.getValueType() == 8 && isCondition;
        switch( fmField.getType() )
        {
            case 11:
            {
                if( !runner.getFieldFilter().accepts( fmField ) )
                {
                    throw ASTUtils.createSQLError( getPosition() );
                }

                SummaryField sumField = (SummaryField)fmField;
                if( sumField.getField2nd() != null )
                {
                    // Summaries with a second field or a group have no plain SQL aggregate, so
                    // they cannot be translated.
                    throw ASTUtils.createSQLError( getPosition() );
                }
                if( sumField.getGroup() != null )
                {
                    throw FormulaException.create( ErrorCode.GroupingForbiddenInRSF, getPosition(), sumField.getName() );
                }
                String aggregate = "";
                switch( sumField.getSummaryOperation() )
                {
                    case 0:
                        aggregate = "SUM";
                        break;
                    case 1:
                        aggregate = "AVG";
                        break;
                    case 4:
                        aggregate = "MAX";
                        break;
                    case 5:
                        aggregate = "MIN";
                        break;
                    case 6:
                        aggregate = "COUNT";
                        break;
                    default:
                        // Other summary operations have no plain SQL aggregate.
                        throw ASTUtils.createSQLError( getPosition() );
                }
                return aggregate + " (" + sumField.getField().getName() + ")";
            }
            case 14:
            {
                if( !runner.getFieldFilter().accepts( fmField ) )
                {
                    throw ASTUtils.createSQLError( getPosition() );
                }

                DatabaseField dbField = (DatabaseField)fmField;
                if( boolCond )
                {
                    return syntax.convertToBoolean(
                            syntax.convertIdentifier( null, dbField.getName() ), false );
                }
                return syntax.convertIdentifier( null, dbField.getName() );
            }
            case 13:
            {
                try
                {
                    ToSQLResult result =
                            ( (FormulaField)fmField ).toSql( syntax, runner.getFieldFilter(), false );
                    if( result == null )
                    {
                        // If the formula is empty so return empty string
                        return "";
                    }

                    // We can't accept formula with another part exceptions.
                    if( result.hasNonDBPart() )
                    {
                        throw result.getPartExceptions().get( 0 );
                    }

                    return "(" + result.getSqlResult() + ")";
                }
                catch( FormulaException e )
                {
                    e.setFormulaName( ( (FormulaField)fmField ).getName() );
                    e.setPosition( getPosition() );
                    throw e;
                }
            }
            case 16:
            {
                // With placeholders the prompt name is emitted, so its value can be bound later.
                if( usePlaceholder )
                {
                    return fmField.getPlaceholderName();
                }
                try
                {
                    return Objekt.toSql( ( (PromptField)fmField ).getPromptValue(), runner, syntax );
                }
                catch( FormulaException e )
                {
                    e.setPosition( getPosition() );
                    throw e;
                }
            }
            case 17:
            {
                if( !runner.getFieldFilter().accepts( fmField ) )
                {
                    throw ASTUtils.createSQLError( getPosition() );
                }

                if( boolCond )
                {
                    return "(" + syntax.convertToBoolean(
                            ( (SQLField)fmField ).getSQLExpression(), false ) + ")";
                }
                // SQL Expression - already converted
                return "(" + ( (SQLField)fmField ).getSQLExpression() + ")";
            }
            default:
                throw ASTUtils.createSQLError( getPosition() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize( IFormulaRunner runner ) throws ReportException
    {
        try
        {
            if( isASTOpPending.get() == Boolean.TRUE )
            {
                //catch some errors faster
                throw FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
            }
            isASTOpPending.set( Boolean.TRUE );
            // optimize only on a wrapped clone. This would allow to restore the original field references
            return duplicate().optimizeInternal( runner );
        }
        catch( FormulaException e )
        {
            e.setPosition( getPosition() );
            if( getField() instanceof IFormulaData )
            {
                e.setFormulaField( (IFormulaData)getField() );
            }
            throw e;
        }
        finally
        {
            // Clears the guard set above; optimizeInternal also clears it in its own finally
            // block.
            isASTOpPending.set( Boolean.FALSE );
        }
    }

    @Override
    EvaluableBase duplicate()
    {
        Field result =
                new com.inet.report.formula.ast.Field( field, field2nd, group, sumType, getPosition(), nth, condition );
        result.isEvalAfterReference = isEvalAfterReference;
        // The copy gets its own guard, so its state is independent of the original's.
        result.isASTOpPending = new ThreadLocal<>();
        result.recentValueType = recentValueType;
        return result;
    }

    /**
     * Restores the per-thread guard after deserialization.
     * 
     * @param in the stream to read from
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a class of a serialized object is missing
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        isASTOpPending = new ThreadLocal<>();
    }

    /**
     * @see com.inet.report.formula.ast.EvaluableBase#optimizeInternal(com.inet.report.formula.IFormulaRunner)
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner runner ) throws ReportException
    {
        try
        {
            if( getField() instanceof String )
            {
                // prepare and fill the prefetch data in runner
                if( !compile( runner ) )
                {
                    // if we can't find the field then optimization is not possible
                    return this;
                }
            }

            com.inet.report.Field fmField = (com.inet.report.Field)getField();
            if( fmField == null )
            {
                return this;
            }
            switch( fmField.getType() )
            {
                case 13:
                {
                    // A cached tree is reused, so the referenced formula is parsed and optimized
                    // at most once per node.
                    if( this.referencedTree != null )
                    {
                        return referencedTree;
                    }

                    FormulaField formulaField = (FormulaField)fmField;
                    if( formulaField.getFormulaTree() == null )
                    {
                        runner.parse( formulaField );
                    }
                    Evaluable r = formulaField.getFormulaTree();
                    Variable formulaVar = null;
                    if( formulaField.getSyntax() == 1002
                            && formulaField.getLocalVariables() != null )
                    {
                        formulaVar = formulaField.getLocalVariables().get( "formula" );
                    }

                    if( r != null )
                    {
                        // The shared tree is optimized only once, and only if the runner allows
                        // it; the result is stored back on the formula field.
                        if( !formulaField.isOptimized() && runner.isOptimizeAllowed( formulaField ) )
                        {
                            try
                            {
                                r = r.optimize( runner );
                            }
                            catch( FormulaException e )
                            {
                                e.setFormulaField( formulaField );
                                throw e;
                            }
                            formulaField.setFormulaTree( r );
                            formulaField.setOptimized();
                        }

                        referencedTree = r;
                        if( referencedTree instanceof FormulaRoot )
                        {
                            ( (FormulaRoot)referencedTree ).setFormulaVariable( formulaVar );
                        }

                        // check if we could optimize this formula out if it does not rely on some evaluate time.
                        int refEvaluateTime = -1;
                        int ourEvaluateTime;
                        ourEvaluateTime = Formula.getDefaultEvaluateTime( referencedTree );

                        int currentEvaluateTime;
                        try
                        {
                            currentEvaluateTime = referencedTree.getEvaluateTime( runner );
                        }
                        catch( FormulaException ex )
                        {
                            ex.setFormulaName( formulaField.getName() );
                            ex.setPosition( getPosition() );
                            throw ex;
                        }
                        // -1 means no evaluate time was declared, so only the tree's actual time
                        // decides: any non-zero time is treated as printing time (2).
                        if( ourEvaluateTime == -1 )
                        {
                            if( currentEvaluateTime != 0 )
                            {
                                // some expressions can't be executed before printing data
                                refEvaluateTime = 2;
                            }
                            else
                            {
                                refEvaluateTime = 0;
                            }
                        }
                        else
                        {
                            // we asked for the possible max evaluate time (specified max restriction or actual)
                            refEvaluateTime = Math.max( ourEvaluateTime, currentEvaluateTime );
                        }

                        if( refEvaluateTime == 0 )
                        {
                            // do a constant propagation
                            return referencedTree;
                        }
                        // Caching this node makes later optimizations return the reference
                        // unchanged instead of inlining the tree.
                        referencedTree = this;
                    }
                }
                    return this;
                case 16:
                    // in case of promptfields we convert the formula to a constant
                {
                    PromptField promptField = (PromptField)fmField;

                    // Prompts are kept as fields when the runner asks for it, so no prompt value
                    // is frozen into the tree.
                    if( runner.isLeavePrompts() )
                    {
                        return this;
                    }
                    if( runner.isDesignEnvironment() && !promptField.isValueSet() )
                    {
                        // no value for the prompt field is set in design => runtime constant
                        return new RuntimeConstant( fmField.getValueType() );
                    }
                    // if there is no prompt value we keep the field
                    if( promptField.isValueSet() )
                    {
                        if( promptField.getFormulaAst() != null )
                        {
                            if( promptField.getFormulaAst() instanceof FormulaRangeInternal )
                            {
                                FormulaRangeInternal range = (FormulaRangeInternal)promptField.getFormulaAst();
                                // A range value is wrapped as a constant directly instead of
                                // optimizing it further.
                                return new Objekt( range, range.getValueType( runner ), range.getPosition() );
                            }
                            return promptField.getFormulaAst().optimize( runner );
                        }
                        return new Objekt(
                                promptField.getPromptValue(), promptField.getValueType(), getPosition() );
                    }
                    return this;
                }
                default:
                    return this;
            }
        }
        finally
        {
            isASTOpPending.set( Boolean.FALSE );
        }
    }

    /**
     * Returns the condition value.
     * 
     * @return int
     */
    public int getCondition()
    {
        return condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( IFormulaRunner runner ) throws ReportException
    {
        // Mark field as referenced to prevent an optimization of the field later.

        if( getField() == null )
        {
            return;
        }

        com.inet.report.Field fmField = null;
        if( getField() instanceof com.inet.report.Field )
        {
            fmField = (com.inet.report.Field)getField();
        }
        else
        {
            try
            {
                // This lookup does not throw when the field is missing; an unknown name simply
                // skips the reference registration.
                fmField = runner.getFieldByRefName( false, (String)getField(), !runner.isNotInitialized() );
            }
            catch( ReportException e )
            {
                throw new FormulaException( e, getPosition() );
            }
            if( fmField == null )
            {
                return;
            }
            // simply replace with a more direct connecting
            this.field = fmField;
        }

        if( runner.getCurrentFmField() != null )
        {
            // The enclosing formula is recorded as depending on this field, which keeps the field
            // from being optimized away later.
            fmField.addReferenceHolder( runner.getCurrentFmField() );
        }
    }

    /**
     * @return field2nd
     */
    public String getField2nd()
    {
        return field2nd;
    }

    /**
     * @return group
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * set eval after reference
     */
    public void setEvalAfterReference()
    {
        this.isEvalAfterReference = true;
    }

    /**
     * @return field
     */
    public Object getField()
    {
        return field;
    }

    /**
     * @return sumType
     */
    public int getSumType()
    {
        return sumType;
    }

    /**
     * @return nth
     */
    public Evaluable getNth()
    {
        return nth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EvaluableInternal[] getParameters()
    {
        return null;
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition( int condition )
    {
        this.condition = condition;
    }

}

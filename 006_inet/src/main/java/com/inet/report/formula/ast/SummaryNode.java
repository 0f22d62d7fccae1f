/*
 * Turns a reference to a report field, given either as a name or as a Field, into a value, a value
 * type, an evaluate time, an SQL fragment or an optimized subtree, each time by delegating to that
 * field. A name is resolved lazily by resolveField, either by lookup or, when nth is not -1, by
 * creating the field. The resulting Field replaces the stored name, so later calls work on the
 * Field directly. getValueType, optimize and resolve share a per-thread flag that raises
 * ErrorSelfReference when a field's formula reaches the same node again on the same thread.
 * Optimization works on a copy. A referenced formula is optimized once; when its evaluate time is
 * 0 and no prompt, variable or pending sub formula blocks it, it is folded into a Constant, and
 * otherwise it is deferred or kept as a reference.
 */
package com.inet.report.formula.ast;

import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.Validity;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.NodeIterator;
import com.inet.report.formula.ReferenceStore;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;

/**
 * Evaluates a reference to a field to its value.
 */
public class SummaryNode extends Expression implements Serializable {

    /**
     * field could be a String or a Field
     */
    private Object field;

    /**
     * Passed to createField only when nth is not -1, and shown by toString.
     */
    private String tableName;
    private String group;

    /**
     * Set only through setSuppressErrors and carried into copies. Once set, eval returns
     * Constant.NULL_VALUE instead of null or a thrown ReportException.
     */
    private boolean suppressErrors = false;

    /**
     * -1 selects lookup by name in resolveField; any other value selects createField.
     */
    private final int nth;
    /**
     * Evaluated anew on each resolveField to get the value handed to createField.
     */
    private final Evaluable nthExpression;
    private int index;
    private int cachedValueType;

    /**
     * The guard is per thread, so concurrent evaluations of a shared node on different threads are
     * not mistaken for a self reference. A thread that never set it reads null, which the ==
     * Boolean.TRUE checks treat as not evaluating.
     */
    private ThreadLocal<Boolean> evaluating = new ThreadLocal<Boolean>();
    /**
     * Cache used by resolve for formula fields: it holds either the referenced formula's tree or
     * this node.
     */
    private Evaluable optimizedTree;

    /**
     * Simple constructor, field should be a Field, FormulaField or String (i.e
     * reference to some field)
     *
     * @param field the field or the name of the field
     * @param pos the source position of this node
     */
    public SummaryNode( Object field, SourcePosition pos ) {
        // A simple reference is always looked up by name, because nth and index are -1 and there
        // are no table, group or nth expression.
        super( pos );
        this.field = field;
        this.group = null;
        this.nth = -1;
        this.nthExpression = null;
        this.index = -1;
        // This only affects the constructing thread; other threads start with null, which counts
        // as not evaluating.
        evaluating.set( Boolean.FALSE );
    }

    /**
     * Advanced constructor, allows to store the location of RSF variables.
     *
     * @param field may be a String, Field or FormulaField
     * @param tableName RSF tableName
     * @param group RSF groupName
     * @param nth the value used to create the field, or -1 if the field is looked up by name
     * @param pos the source position of this node
     * @param nthExpression the expression that gives the nth value
     * @param index the index of the field
     */
    public SummaryNode( Object field, String tableName, String group, int nth, SourcePosition pos, Evaluable nthExpression, int index ) {
        super( pos );
        this.field = field;
        this.tableName = tableName;
        this.nth = nth;
        this.group = group;
        this.nthExpression = nthExpression;
        this.index = index;
        evaluating.set( Boolean.FALSE );
    }

    @Override
    public Object eval( EvalContext formula ) throws ReportException {
        // The context's result is saved here and put back in the finally block. Reading the
        // referenced field, or the recursive call after resolution, therefore leaves the caller's
        // result unchanged.
        Object oldSideEffectValue = formula.getResult( true );
        try {
            if( !( getField2() instanceof Field ) ) {
                if( getField2() instanceof String ) {
                    if( !resolveField( formula ) ) {
                        if( BaseUtils.isWarning() ) {
                            BaseUtils.warning( "Field: " + getField2() + " not found." );
                        }
                        return null;
                    }
                    // After a successful resolveField the stored value is a Field, so this
                    // recursion runs the Field branch exactly once.
                    return eval( formula );
                }
                // A null field or any object that is neither a Field nor a String evaluates to
                // null.
                return null;
            }
            try {
                Object res = formula.getFieldValue( true, (Field)getField2() );
                if( suppressErrors && res == null ) {
                    res = Constant.NULL_VALUE;
                }
                return res;
            } catch( ReportException exc ) {
                // Only a field of type 13, which the code treats as a FormulaField, gets the
                // referenced formula's name and this node's position attached before the exception
                // is passed on or swallowed.
                if( exc instanceof FormulaException && ( (Field)getField2() ).getType() == 13 ) {
                    // prepare a nice stack trace
                    FormulaException fexc = (FormulaException)exc;
                    Field innerField = (Field)getField2();
                    fexc.setFormulaName( innerField.getName() );
                    fexc.setPosition( getPosition() );
                }
                if( suppressErrors ) {
                    return Constant.NULL_VALUE;
                }
                throw exc;
            }
        } finally {
            formula.setResult( oldSideEffectValue );
        }
    }

    /**
     * Resolves the field name to an actual field instance
     *
     * @param formula the context
     * @return true if the resolve was successful, false otherwise (if false {@code this.field} is unchanged)
     * @throws ReportException if the field can not be found
     */
    boolean resolveField( EvalContext formula ) throws ReportException {
        Field innerField;
        // The nth path builds the field through createField; the other path looks up the trimmed
        // name. Both cast the stored value to String, so a caller must only invoke this while the
        // field is still a name.
        if( getNth() != -1 ) {
            // If there is no nth expression, its result is not a Number, or evaluating it fails,
            // the value stays 0. A failure is only reported as a warning.
            int nthValue = 0;
            try {
                if( getNthExpression() != null ) {
                    Object res = getNthExpression().eval( formula );
                    if( res instanceof Number ) {
                        nthValue = ( (Number)res ).intValue();
                    }
                }
            } catch( ReportException ex ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Failed to determine 'nth' for " + this + " : " + ex.getMessage() );
                }
            }
            innerField = formula.createField( true, getNth(), (String)getField2(), tableName, group, index, nthValue );
        } else {
            try {
                innerField = formula.findField( true, ( (String)getField2() ).trim(), false );
            } catch( ReportException e ) {
                // A lookup failure is rewrapped as a FormulaException carrying this node's
                // position. A lookup that simply finds nothing returns false instead.
                throw new FormulaException( e, getPosition() );
            }
        }
        // Only a non-null result replaces the name, so a failed resolution can be retried on a
        // later call.
        if( innerField != null ) {
            this.field = innerField;
        } else {
            return false;
        }
        return true;
    }

    @Override
    public int getValueType( EvalContext formula ) throws ReportException {
        // The result is ignored here. If resolution fails, the field is still a String and the
        // FieldRequired check below throws.
        if( getField2() instanceof String ) {
            resolveField( formula );
        }

        // A second entry on the same thread means the field's formula type lookup has come back to
        // this node.
        if( evaluating.get() == Boolean.TRUE ) {
            throw FormulaException.create( ReportErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
        }
        evaluating.set( Boolean.TRUE );
        try {
            if( !( getField2() instanceof Field ) ) {
                throw FormulaException.create( ReportErrorCode.FieldRequired, getPosition() );
            }
            // A field of type 12 is always reported as value type 11, without consulting the
            // field.
            if( ( (Field)getField2() ).getType() == 12 ) {
                return 11;
            } else if( ( (Field)getField2() ).getType() == 13 && ( (FormulaField)getField2() ).getFormulaType() != 0 ) {
                throw FormulaException.create( ReportErrorCode.UserFormulaOnly, getPosition() );
            }
            
            if( getField2() instanceof FormulaField ) {
                // A formula that references the field currently being evaluated gets
                // ErrorSelfReference, tagged with that field.
                if( getField2() == formula.getFormulaField() ) {
                    FormulaException fe = FormulaException.create( ReportErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
                    fe.setFormulaField( formula.getFormulaField() );
                    throw fe;
                }
                FormulaField ff = (FormulaField)getField2();
                // Validation runs only while parsing, or when the formula's value type is still
                // unknown (-1). Otherwise the cached value type is trusted.
                if( formula.isParsing() || ff.getValueType() == -1 ) {
                    Validity validity = ff.validate();
                    if( validity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) && validity.getErrorData() instanceof Throwable ) {
                        Throwable cause = (Throwable)validity.getErrorData();
                        if( cause instanceof FormulaException ) {
                            // A failure in the referenced formula is rethrown at this node's
                            // position with its error code kept and the formula's name attached.
                            // Other report exceptions pass unchanged, and any other throwable is
                            // wrapped.
                            FormulaException formulaException = new FormulaException( cause.getMessage(), ( (FormulaException)cause ).getErrorCode(), getPosition() );
                            formulaException.setFormulaName( ff.getName() );
                            throw formulaException;
                        } else if( cause instanceof ReportException ) {
                            throw (ReportException)cause;
                        } else {
                            throw ReportExceptionFactory.createReportExceptionWithCause( cause );
                        }
                    }
                }
            }

            cachedValueType = ( (Field)getField2() ).getValueType();
            return cachedValueType;
        } finally {
            // Runs on every exit, including exceptions, so a failed lookup never leaves the guard
            // set.
            evaluating.set( Boolean.FALSE );
        }
    }

    @Override
    public void checkContext( EvalContext formula, int type ) throws ReportException {
        // Only the nth expression has its own context to check; the referenced field is not
        // checked here.
        if( nthExpression != null ) {
            nthExpression.checkContext( formula, type );
        }
    }

    /**
     * A null value, or any value that is not a FormulaField, passes. A FormulaField with evaluate
     * time 2 raises SummayExecTimeError with that formula's name.
     */
    private void checkSummaryExecTime( Object value ) throws ReportException {
        if( value != null ) {
            if( value instanceof FormulaField ) {
                FormulaField ff = (FormulaField)value;
                if( ff.getEvaluateTime() == 2 ) {
                    throw FormulaException.create( ReportErrorCode.SummayExecTimeError, getPosition(), ff.getName() );
                }
            }
        }
    }

    @Override
    public int getEvaluateTime( EvalContext formula ) throws ReportException {
        if( getField2() instanceof Field ) {
            Field field1 = (Field)getField2();
            try {
                // Types 12, 13, 14, 16 and 17 map directly to an evaluate time, with 13 delegating
                // to the formula itself. Type 11 is the only type whose value depends on its
                // operands, and every other type is an UnsupportedUseOf error.
                switch( field1.getType() ) {
                    case 11:
                        if( field1 instanceof SummaryField ) {
                            SummaryField summaryField = (SummaryField)field1;
                            Field field = summaryField.getField();
                            Field field2nd = summaryField.getField2nd();
                            // a summary over two prompt fields can be evaluated before reading records
                            if( field != null && field instanceof PromptField && field2nd != null && field2nd instanceof PromptField ) {
                                return 0;
                            }
                        }

                        // In a constant context, a summary over a formula evaluated at time 2 is
                        // an error rather than just a late value.
                        if( formula.isConstant() ) {
                            checkSummaryExecTime( field1.getField() );
                        }
                        break;
                    case 12:
                        return 2;
                    case 13:
                        return ( (FormulaField)field1 ).getEvaluateTime();
                    case 14:
                        return 1;
                    case 16:
                        return 0;
                    case 17:
                        return 1;
                    default:
                        throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, getPosition(), "field", ( field1.getName() ) );
                }
                // A type 11 summary that is not over two prompt fields falls through to evaluate
                // time 2.
                return 2;
            } catch( ReportException exc ) {
                if( exc instanceof FormulaException && field1.getType() == 13 ) {
                    // prepare a nice stack trace
                    FormulaException fexc = (FormulaException)exc;
                    fexc.setFormulaName( field1.getName() );
                    fexc.setPosition( getPosition() );
                }
                throw exc;
            }
        }
        // An unresolvable name yields 2. A resolved one recurses once into the Field branch above.
        if( getField2() instanceof String ) {
            if( !resolveField( formula ) ) {
                return 2;
            }
            return getEvaluateTime( formula );
        }
        // A null field, or any other object, counts as evaluate time 0.
        return 0;
    }

    @Override
    public String toString() {
        // For example, a name "Sales" with table "T" and group "G" and no nth expression gives
        // "field Sales, field T, field G". A resolved Field shows only its name.
        String string = "field ";
        if( this.getField2() == null ) {
            return string;
        }

        if( getField2() instanceof String ) {
            string += getField2();
            if( tableName != null ) {
                string += ", field " + tableName;
            }
            if( group != null ) {
                string += ", field " + group;
            }
        } else if( getField2() instanceof Field ) {
            string += ( (Field)getField2() ).getName();
        }

        if( nthExpression != null ) {
            string += (", " + nthExpression.toString());
        }

        return string;
    }

    @Override
    public String toSql( EvalContext formula, SqlSyntax syntax, boolean usePlaceholder, boolean forSubStatement ) throws ReportException {

        // A name that cannot be resolved cannot be converted, so it becomes a conversion failure.
        if( getField2() instanceof String ) {
            if( !resolveField( formula ) ) {
                throw AstFactory.createConversionFailure( getPosition() );
            }
        }

        Field field1 = (Field)getField2();

        boolean argumentBoolean = false;
        int type = field1.getValueType();
        // Only a field of value type 8 inside a sub statement is wrapped by convertToBoolean. The
        // type 14 and 17 cases use this flag.
        if( type == 8 && forSubStatement ) {
            argumentBoolean = true;
        }

        switch( field1.getType() ) {
            case 11:
                // A type 11 summary converts only if the filter accepts it, it has no second field
                // and no group; a group raises GroupingForbiddenInRSF instead of a plain
                // conversion failure.
                if( !formula.getFieldFilter().accepts( field1 ) ) {
                    throw AstFactory.createConversionFailure( getPosition() );
                }
                SummaryField summaryField = (SummaryField)field1;
                if( summaryField.getField2nd() != null ) {
                    throw AstFactory.createConversionFailure( getPosition() );
                }
                if( summaryField.getGroup() != null ) {
                    throw FormulaException.create( ReportErrorCode.GroupingForbiddenInRSF, getPosition(), field1.getName() );
                }
                String agg = "";
                // Operations 0, 1, 4, 5 and 6 map to SUM, AVG, MAX, MIN and COUNT. Operation 4 on
                // a summary of the field "x" gives "MAX (x)". Any other code leaves agg empty, which
                // gives " (x)".
                switch( summaryField.getSummaryOperation() ) {
                    case 0:
                        agg = "SUM";
                        break;
                    case 1:
                        agg = "AVG";
                        break;
                    case 4:
                        agg = "MAX";
                        break;
                    case 5:
                        agg = "MIN";
                        break;
                    case 6:
                        agg = "COUNT";
                        break;
                    default:
                        // Any other operation code makes the summary unconvertible, so no SQL is
                        // returned for it.
                        throw AstFactory.createConversionFailure( getPosition() );
                }
                return agg + " (" + summaryField.getField().getName() + ")";
            case 14:
                if( !formula.getFieldFilter().accepts( field1 ) ) {
                    throw AstFactory.createConversionFailure( getPosition() );
                }
                if( argumentBoolean ) {
                    // The column name is passed through convertIdentifier with no table qualifier.
                    return syntax.convertToBoolean( syntax.convertIdentifier( null, ( (DatabaseField)field1 ).getName() ), false );
                } else {
                    return syntax.convertIdentifier( null, ( (DatabaseField)field1 ).getName() );
                }
            case 13:
                try {
                    // The referenced formula is converted with the same field filter. A null
                    // result gives an empty fragment.
                    ToSQLResult result = ( (FormulaField)field1 ).toSql( syntax, formula.getFieldFilter(), false );
                    if( result == null ) {
                        return "";
                    }
                    // If any part of the formula cannot run in the database, the first recorded
                    // part exception is thrown. Otherwise the formula's SQL is parenthesized so it
                    // binds as one term.
                    if( result.hasNonDBPart() ) {
                        throw (ReportException)result.getPartExceptions().get( 0 );
                    }
                    return "(" + result.getSqlResult() + ")";
                } catch( FormulaException fe ) {
                    fe.setFormulaName( ( (FormulaField)field1 ).getName() );
                    fe.setPosition( getPosition() );
                    throw fe;
                }
            case 16:
                // With placeholders the prompt appears by its placeholder name; otherwise its
                // current value is rendered as an SQL literal.
                if( usePlaceholder ) {
                    return field1.getPlaceholderName();
                }
                try {
                    return Constant.toSqlValue( ( (PromptField)field1 ).getPromptValue(), formula, syntax );
                } catch( FormulaException exc ) {
                    exc.setPosition( getPosition() );
                    throw exc;
                }
            case 17:
                if( !formula.getFieldFilter().accepts( field1 ) ) {
                    throw AstFactory.createConversionFailure( getPosition() );
                }
                if( argumentBoolean ) {
                    // The field's own SQL expression is inserted verbatim in parentheses, wrapped
                    // as boolean when required.
                    return "(" + syntax.convertToBoolean( ( (SQLField)field1 ).getSQLExpression(), false ) + ")";
                } else {
                    return "(" + ( (SQLField)field1 ).getSQLExpression() + ")";
                }
        }

        // Every field type not handled above cannot be converted.
        throw AstFactory.createConversionFailure( getPosition() );
    }

    @Override
    public Evaluable optimize( EvalContext formula ) throws ReportException {
        try {
            // Detects re-entry on this node from the same thread, for example a formula that
            // reaches itself through optimization.
            if( evaluating.get() == Boolean.TRUE ) {
                throw FormulaException.create( ReportErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
            }
            evaluating.set( Boolean.TRUE );
            // Resolution replaces the name on the copy, so this node keeps its name while the
            // optimized tree gets the resolved field.
            SummaryNode copy = (SummaryNode)copy();
            return copy.resolve( formula );
        } catch( FormulaException exc ) {
            exc.setPosition( getPosition() );
            // The error is tagged with this node's position and, when the field is formula data,
            // with that formula.
            if( getField2() instanceof IFormulaData ) {
                exc.setFormulaField( (IFormulaData)getField2() );
            }
            throw exc;
        } finally {
            evaluating.set( Boolean.FALSE );
        }
    }

    @Override
    Expression copy() {
        SummaryNode copy = new SummaryNode( field, tableName, group, nth, getPosition(), nthExpression, index );
        copy.suppressErrors = suppressErrors;
        // The copy gets its own guard, so optimizing the copy does not interfere with this node's
        // guard. The field and nth expression objects are shared, not copied.
        copy.evaluating = new ThreadLocal<Boolean>();
        copy.cachedValueType = cachedValueType;
        return copy;
    }

    @Override
    Evaluable resolve( EvalContext formula ) throws ReportException {
        try {
            // An unresolvable or null reference stays as it is, to be resolved again at
            // evaluation.
            if( getField2() instanceof String ) {
                if( !resolveField( formula ) ) {
                    return this;
                }
            }

            Field field = (Field)getField2();
            if( field == null ) {
                return this;
            }
            switch( field.getType() ) {
                case 13:
                    // A second resolve returns whatever the first cached: the referenced tree when
                    // its evaluate time was 0, or this node otherwise.
                    if( optimizedTree != null ) {
                        return optimizedTree;
                    }
                    FormulaField ff = (FormulaField)field;
                    if( ff.getFormulaTree() == null ) {
                        // Called for its effect of building the formula's tree when none exists
                        // yet.
                        formula.getFieldEvaluable( ff );
                    }

                    Evaluable tree = ff.getFormulaTree();
                    LocalVariable formulaLocalVariable = null;
                    // For syntax 1002, the formula's local variable named "formula" is looked up
                    // and later handed to a DelegatingNode tree.
                    if( ff.getSyntax() == 1002 && ff.getLocalVariables() != null ) {
                        formulaLocalVariable = ff.getLocalVariables().get("formula");
                    }

                    if( tree != null ) {
                        // The referenced tree is optimized at most once and stored back on the
                        // field, so other references to the same formula reuse it.
                        if( !ff.isOptimized() && formula.isOptimizeAllowed( ff ) ) {
                            try {
                                tree = tree.optimize( formula );
                            } catch (FormulaException fe) {
                                fe.setFormulaField(ff);
                                throw fe;
                            }
                            ff.setFormulaTree( tree );
                            ff.setOptimized();
                        }

                        // Transform FormulaField into constant, when possible
                        optimizedTree = tree;
                        if(optimizedTree instanceof DelegatingNode) {
                            ((DelegatingNode)optimizedTree).setLocalVariable(formulaLocalVariable);
                        }
                        
                        // Combining the two times: a constant time of -1 with a node time of 0
                        // gives 0, and with any other node time gives 2. Otherwise the larger of
                        // the two wins; for example, 0 and 1 give 1.
                        int evaluateTimeConstants = FormulaEvaluator.getConstantEvaluateTime( optimizedTree );
                        int evaluateTimeValueNode;
                        try {
                            evaluateTimeValueNode = optimizedTree.getEvaluateTime( formula );
                        } catch( FormulaException fe ) {
                            fe.setFormulaName( ff.getName() );
                            fe.setPosition( getPosition() );
                            throw fe;
                        }
                        int evaluateTime;

                        if( evaluateTimeConstants == -1 ) {
                            if( evaluateTimeValueNode == 0 ) {
                                evaluateTime = 0;
                            } else {
                                evaluateTime = 2;
                            }
                        } else {
                            evaluateTime = Math.max( evaluateTimeConstants, evaluateTimeValueNode );
                        }

                        // At time 0 the formula's value can be computed now. At any other time
                        // this node is cached and returned, so the formula stays a live reference.
                        if( evaluateTime == 0 ) {
                            // defer the evaluation if it depends on prompts, variables or pending sub formulas
                            PromptState promptState = findPromptState( ff, formula );
                            boolean externalVariables = usesExternalVariables( ff, formula );
                            boolean pendingSubFormula = hasPendingSubFormula( ff );
                            // The value is deferred when a referenced prompt is unset, when
                            // prompts are set but the context is cancelled, when a default, shared
                            // or global variable is used, or when the tree still holds a
                            // TypedNull.
                            if( ( promptState != PromptState.none && ( promptState != PromptState.promptsSet || formula.isCancelled() ) )//
                                    || externalVariables //
                                    || pendingSubFormula//
                            ) {
                                return new DeferredNode( optimizedTree, getPosition() );
                            }
                            // The formula is folded into a Constant holding its current value and
                            // this node's value type.
                            return new Constant( formula.getFieldValue( true, ff ), getValueType( formula ), getPosition() );
                        } else {
                            // nothing to do
                            optimizedTree = this;
                            return optimizedTree;
                        }
                    }
                    // A formula field without a tree stays a reference.
                    return this;
                case 16:
                    PromptField pf = (PromptField)field;
                    // A cancelled context leaves the prompt reference unresolved.
                    if( formula.isCancelled() ) {
                        return this;
                    }
                    // In a constant context an unset prompt becomes a TypedNull of its value type.
                    // hasPendingSubFormula later treats that as pending.
                    if( formula.isConstant() && !pf.isValueSet() ) {
                        return new TypedNull( field.getValueType() );
                    }
                    if( pf.isValueSet() ) {
                        if( pf.getFormulaAst() != null ) {
                            // A range prompt is wrapped as a constant range. Any other prompt
                            // formula is optimized in place, and a prompt without a formula
                            // becomes a Constant of its value.
                            if( pf.getFormulaAst() instanceof FormulaRangeNode ) {
                                FormulaRangeNode formulaRange = (FormulaRangeNode)( pf.getFormulaAst() );
                                return new Constant( formulaRange, formulaRange.getValueType( formula ), formulaRange.getPosition() );
                            } else {
                                return pf.getFormulaAst().optimize( formula );
                            }
                        } else {
                            return new Constant( pf.getPromptValue(), pf.getValueType(), getPosition() );
                        }
                    }
                    // An unset prompt outside a constant context stays a reference.
                    return this;
                default:
                    return this;
            }
        } finally {
            // Clears the guard of whichever node ran resolve; when called from optimize, that is
            // the copy's guard.
            evaluating.set( Boolean.FALSE );
        }
    }

    /**
     * none means no prompt is referenced, promptsSet means every referenced prompt has a value,
     * and promptsUnset means at least one has none.
     */
    private enum PromptState {
        none,
        promptsSet,
        promptsUnset;
    }

    /**
     * Scans every SummaryNode in the formula's tree, resolving names on the way. For example,
     * prompts A set and B unset give promptsUnset in either order, because an unset prompt returns
     * at once and a set one only records promptsSet.
     */
    private static PromptState findPromptState( FormulaField ff, EvalContext formula ) throws ReportException {
        PromptState self = PromptState.none;

        NodeIterator<SummaryNode> it = new NodeIterator<SummaryNode>( ff.getFormulaTree(), SummaryNode.class, true );
        while( it.hasNext() ) {
            SummaryNode node = (SummaryNode)it.nextNode();
            if( node.getField2() instanceof String ) {
                node.resolveField( formula );
            }
            Object field = node.getField2();
            if( field instanceof PromptField ) {
                PromptField pf = (PromptField)( field );
                if( pf.isValueSet() ) {
                    self = PromptState.promptsSet;
                } else {
                    return PromptState.promptsUnset;
                }
            }
        }
        return self;
    }

    private static boolean hasPendingSubFormula( FormulaField ff ) {
        // True as soon as the tree holds any TypedNull node.
        return new NodeIterator<TypedNull>( ff.getFormulaTree(), TypedNull.class, true ).hasNext();
    }

    /**
     * A variable name counts as external only if the formula has no local of that name and the
     * name exists in the default, shared or global scope. The first such name returns true.
     */
    private static boolean usesExternalVariables( FormulaField ff, EvalContext formula ) {
        NodeIterator<NamedVariable> it = new NodeIterator<NamedVariable>( ff.getFormulaTree(), NamedVariable.class, true );
        ReferenceStore holder = formula.getVariableScopes();
        while( it.hasNext() ) {
            NamedVariable var = (NamedVariable)it.nextNode();
            LocalVariable defined = ff.getLocalVariables().get( var.getName() );
            if( defined != null ) {
                //a local variable hides the default, shared and global variables
                continue;
            } else {
                defined = (LocalVariable)holder.getDefaultVariables().get( var.getName() );
                if( defined != null ) {
                    return true;
                }
            }
            defined = (LocalVariable)holder.getSharedVariables().get( var.getName() );
            if( defined != null ) {
                return true;
            }
            defined = (LocalVariable)holder.getGlobalVariables().get( var.getName() );
            if( defined != null ) {
                return true;
            }
        }
        return false;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void setReferencing( EvalContext formula ) throws ReportException {
        // A null field registers nothing.
        if( getField2() == null ) {
            return;
        }

        Field innerField = null;
        if( getField2() instanceof Field ) {
            innerField = (Field)getField2();
        } else {
            try {
                // A name that cannot be found leaves the node unchanged and registers nothing. A
                // lookup failure is rethrown with this node's position.
                innerField = formula.findField( false, (String)getField2(), !formula.isSuppressed() );
            } catch( ReportException e ) {
                throw new FormulaException( e, getPosition() );
            }
            if( innerField != null ) {
                this.field = innerField;
            } else {
                return;
            }
        }

        // The formula being referenced from is recorded as a holder of the field. Outside a
        // formula nothing is recorded.
        if( formula.getFormulaField() != null ) {
            innerField.addReferenceHolder( formula.getFormulaField() );
        }
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * Lets the evaluation return the null value instead of failing
     */
    public void setSuppressErrors() {
        // There is no way to clear the flag again; copies inherit it.
        suppressErrors = true;
    }

    /**
     * Holds the name before resolution and the Field after resolveField or setReferencing has
     * replaced it.
     */
    public Object getField2()
    {
        return field;
    }

    public int getNth()
    {
        return nth;
    }

    public Evaluable getNthExpression()
    {
        return nthExpression;
    }

    @Override
    public Node2[] getChildNodes() {
        return null;
    }

    /**
     * The index is only read by createField, so a change affects later resolutions only.
     */
    public void setIndex( int index ) {
        this.index = index;
    }
}

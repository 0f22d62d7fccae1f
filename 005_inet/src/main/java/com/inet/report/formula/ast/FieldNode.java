/*
 * Represents one field reference inside a formula tree and turns it into a value, a value type, an
 * evaluation time or an SQL fragment. The reference starts as either a Field or a name.
 * resolveField looks the name up in the EvaluationContext and swaps in the Field, so later calls
 * skip the lookup. optimize copies the node, and simplify replaces the copy where it can: with the
 * optimized tree of a referenced formula field, with a constant, or with a typed null for an unset
 * prompt. A per-thread flag set by getValueType and optimize reports a formula that reaches itself
 * again as a self-reference error.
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
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaIterator;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.SqlConversionResult;
import com.inet.report.formula.SymbolTable;
import com.inet.report.i18n.ReportErrorCode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * This represents a field within a formula.
 *
 */
public class FieldNode extends FormulaNode implements Serializable
{
    /**
     * Dependency of a formula on prompt fields.
     */
    private enum PromptState {
        /**
         * findPromptState returns promptsUnset as soon as one referenced prompt has no value. It
         * returns promptsSet if every referenced prompt has a value, and none if the formula
         * references no prompt at all.
         */
        none, promptsSet, promptsUnset
    }

    /**
     * Holds either a String name or a resolved Field, so every method checks which one it holds
     * with instanceof. Once a lookup succeeds, the name is overwritten by the Field and is not
     * restored.
     */
    private Object fieldOrName;

    /**
     * Passed only to the nth lookup in resolveField; toString also prints it while the field is
     * unresolved.
     */
    private String firstQualifier;

    private String secondQualifier;

    private boolean nullToDefault = false;

    /**
     * A value of -1 selects the plain name lookup in resolveField. Any other value selects
     * findNthField with this index.
     */
    private final int nthIndex;

    /**
     * Optional expression that yields the nth position; when it is absent or not numeric, the
     * position 0 is used.
     */
    private final Expression nthExpression;

    /**
     * Passed to findNthField; the single-argument constructor sets it to -1.
     */
    private int dataSourceIndex;

    /**
     * Last result of getValueType; it is only written there and carried over by copyNode.
     */
    private int valueType;

    // guards against a recursive evaluation of this node within the same thread
    private transient ThreadLocal<Boolean> evaluating = new ThreadLocal<>();

    /**
     * Cache for simplify on a formula field. It holds either the referenced formula's optimized
     * tree, or this node when the formula cannot be evaluated before reading records.
     */
    private Expression optimizedTree;

    /**
     * Creates a new instance of FieldNode class.
     */
    public FieldNode( Object fieldOrName, SourceLocation location )
    {
        // This constructor leaves firstQualifier null and sets nthIndex to -1, so resolveField
        // always takes the plain lookup for such nodes.
        super( location );
        this.fieldOrName = fieldOrName;
        secondQualifier = null;
        nthIndex = -1;
        nthExpression = null;
        dataSourceIndex = -1;
        // The flag is set only for the constructing thread. Other threads read null, and because
        // every check compares against Boolean.TRUE, null counts as not evaluating.
        evaluating.set( Boolean.FALSE );
    }

    /**
     * The full constructor is used when the reference carries qualifiers, an nth index or an nth
     * expression.
     */
    public FieldNode( Object fieldOrName, String firstQualifier, String secondQualifier, int nthIndex,
            SourceLocation location, Expression nthExpression, int dataSourceIndex )
    {
        super( location );
        this.fieldOrName = fieldOrName;
        this.firstQualifier = firstQualifier;
        this.nthIndex = nthIndex;
        this.secondQualifier = secondQualifier;
        this.nthExpression = nthExpression;
        this.dataSourceIndex = dataSourceIndex;
        evaluating.set( Boolean.FALSE );
    }

    /**
     * Returns the value of the referenced field.
     *
     * @param formula
     *            the evaluation context to resolve variables and field
     *            references
     * @return the value of the field, or null if the field could not be resolved
     * @throws ReportException
     *             if the value of the field can not be determined
     */
    @Override
    public Object eval( EvaluationContext formula ) throws ReportException
    {
        // The previous field-evaluation state is kept so the finally block can restore it, even
        // when the lookup throws or the method returns early.
        final Object oldColumnPosition = formula.pushFieldEvaluation( true );
        try
        {
            if( getFieldOrName() instanceof Field )
            {
                try
                {
                    Object value = formula.getFieldValue( true, (Field)getFieldOrName() );
                    // With nullToDefault set, a null field value becomes ConstantNode.nullNode, so
                    // callers get the null node instead of a Java null.
                    if( nullToDefault && value == null )
                    {
                        value = ConstantNode.nullNode;
                    }
                    return value;
                }
                catch( ReportException e )
                {
                    if( e instanceof FormulaException )
                    {
                        Field field = (Field)getFieldOrName();
                        // Only a field of type 13, which is handled as a FormulaField elsewhere in
                        // this class, gets its name and this node's location attached to the
                        // error.
                        if( field.getType() == 13 )
                        {
                            // formula fields: add field name as context if not present yet
                            FormulaException fexp = (FormulaException)e;
                            fexp.setContextNameIfAbsent( field.getName() );
                            fexp.setPosition( getLocation() );
                        }
                    }
                    // With nullToDefault, any ReportException from the lookup, including the
                    // decorated one above, is swallowed and replaced by the null node.
                    if( nullToDefault )
                    {
                        return ConstantNode.nullNode;
                    }
                    else
                    {
                        throw e;
                    }
                }
            }
            else if( getFieldOrName() instanceof String )
            {
                // An unresolvable name is not an error here. It logs a warning when warnings are
                // on and evaluates to null.
                if( !resolveField( formula ) )
                {
                    if( BaseUtils.isWarning() )
                    {
                        BaseUtils.warning( "Field: " + getFieldOrName() + " not found." );
                    }
                    return null;
                }
                // After a successful resolveField the node holds a Field, so this recursive call
                // takes the first branch and recurses only one level.
                return eval( formula );
            }
            else
            {
                // Reached when fieldOrName is null or of another type.
                return null;
            }
        }
        finally
        {
            formula.popFieldEvaluation( oldColumnPosition );
        }
    }

    /**
     * Resolve the field based on name and nthIndex in the evaluation context and set the
     * field as {@link Field}. If the function returns true the fieldOrName is no longer a
     * String but a resolved {@link Field}.
     *
     * @param formula
     *            the evaluation context
     * @return true if the field was resolved, false otherwise
     * @throws ReportException
     *             if the field lookup fails
     */
    boolean resolveField( EvaluationContext formula ) throws ReportException
    {
        Field field;
        // With nthIndex -1 the name is looked up directly. Any other index goes through
        // findNthField with the qualifiers and the data source index.
        if( getNthIndex() != -1 )
        {
            int nth = 0;
            try
            {
                if( getNthExpression() != null )
                {
                    // The nth expression is evaluated on every resolve. A failing evaluation only
                    // logs a warning and leaves nth at 0, so the lookup still runs.
                    Object nthValue = getNthExpression().eval( formula );
                    if( nthValue instanceof Number )
                    {
                        nth = ((Number)nthValue).intValue();
                    }
                }
            }
            catch( ReportException e )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Failed to determine 'nth' for " + this + " : " + e.getMessage() );
                }
            }
            field = formula.findNthField( true, getNthIndex(), (String)getFieldOrName(), firstQualifier, secondQualifier,
                    dataSourceIndex, nth );
        }
        else
        {
            try
            {
                // The name is trimmed before the plain lookup, so " Amount " and "Amount" find the
                // same field. A lookup failure is rewrapped with this node's location.
                field = formula.findField( true, ((String)getFieldOrName()).trim(), false );
            }
            catch( ReportException exception )
            {
                // field not found
                throw new FormulaException( exception, getLocation() );
            }

        }
        if( field != null )
        {
            // Replaces the name permanently; resolveField is not called again for this node after
            // this succeeds.
            fieldOrName = field;
            return true;
        }
        return false;
    }

    /**
     * Returns the value type of the referenced field.
     *
     * @param formula
     *            formula instance
     * @return the value type
     * @throws ReportException
     *             if the field is missing, references itself or has an invalid formula
     */
    @Override
    public int getValueType( EvaluationContext formula ) throws ReportException
    {
        // The result of resolving is ignored here. An unresolved name still fails below with
        // FieldRequired.
        if( getFieldOrName() instanceof String )
        {
            resolveField( formula );
        }
        // Re-entering getValueType on the same node in the same thread means the formula depends
        // on itself, so it is reported as a self-reference error instead of recursing without end.
        if( evaluating.get() == Boolean.TRUE )
        {
            throw FormulaException.create( ReportErrorCode.ErrorSelfReference, getLocation(), (Object[])null );
        }
        evaluating.set( Boolean.TRUE );
        try
        {
            if( !(getFieldOrName() instanceof Field) )
            {
                throw FormulaException.create( ReportErrorCode.FieldRequired, getLocation() );
            }
            // Fields of type 12 report value type 11 without consulting the field itself.
            if( ((Field)getFieldOrName()).getType() == 12 )
            {
                return 11;
            }
            else if( ((Field)getFieldOrName()).getType() == 13
                    && ((FormulaField)getFieldOrName()).getFormulaType() != 0 )
            {
                // A formula field whose getFormulaType is not 0 cannot be referenced here.
                throw FormulaException.create( ReportErrorCode.UserFormulaOnly, getLocation() );
            }
            if( getFieldOrName() instanceof FormulaField )
            {
                // Referencing the formula currently being evaluated is a direct self-reference;
                // the error takes its context from that formula.
                if( getFieldOrName() == formula.getCurrentFormula() )
                {
                    FormulaException formulaException = FormulaException.create( ReportErrorCode.ErrorSelfReference,
                            getLocation(), (Object[])null );
                    formulaException.setContextFrom( formula.getCurrentFormula() );
                    throw formulaException;
                }
                else
                {
                    FormulaField formulaField = ((FormulaField)getFieldOrName());
                    boolean ignoreParamValues = formula.isIgnoreParamValues();
                    // The referenced formula is validated only when parameter values are ignored
                    // or its value type is still -1. Its stored error, if any, is rethrown before
                    // the value type is read.
                    if( ignoreParamValues
                            || formulaField.getValueType() == -1 )
                    {
                        Validity validity = formulaField.validate();
                        if( validity.hasState( Validity.State.ERROR, Validity.State.DEPENDING_ERROR )
                                && validity.getErrorData() instanceof Throwable )
                        {
                            Throwable errorData = (Throwable)validity.getErrorData();
                            if( errorData instanceof FormulaException )
                            {
                                // A FormulaException from the referenced formula is rebuilt with
                                // the same message and code but with this node's location. The
                                // referenced formula's name is added as context.
                                FormulaException formulaException = new FormulaException( errorData.getMessage(),
                                        ((FormulaException)errorData).getErrorCode(), getLocation() );
                                formulaException.setContextNameIfAbsent( formulaField.getName() );
                                throw formulaException;
                            }
                            if( errorData instanceof ReportException )
                            {
                                throw (ReportException)errorData;
                            }
                            // Throwables that are not ReportExceptions are wrapped so that the
                            // method's throws clause still holds.
                            throw ReportExceptionFactory.createReportExceptionWithCause( errorData );
                        }
                    }
                }
            }
            valueType = ((Field)getFieldOrName()).getValueType();
            return valueType;
        }
        finally
        {
            // The guard is cleared in finally so that a thrown error does not leave the node
            // marked as evaluating.
            evaluating.set( Boolean.FALSE );
        }
    }

    /**
     * Only the nth expression is checked; the field reference itself has no context restriction.
     */
    @Override
    public void checkContext( EvaluationContext formula, int formulaType ) throws ReportException
    {
        // the main field is freely usable
        if( nthExpression != null )
        {
            nthExpression.checkContext( formula, formulaType );
        }
    }

    /**
     * Throws an error if the given field is a formula field that is evaluated while printing records.
     *
     * @param fieldOrName
     *            the field to check, may be null
     * @throws ReportException
     *             if the field is a formula field evaluated while printing records
     */
    private void checkEvaluateTime( Object fieldOrName ) throws ReportException
    {
        // Used only while optimizing, for the field a summary aggregates. A formula field with
        // evaluate time 2 (while printing records) cannot be summarized, so it raises
        // SummayExecTimeError.
        if( fieldOrName != null )
        {
            if( fieldOrName instanceof FormulaField )
            {
                FormulaField formulaField = (FormulaField)fieldOrName;
                if( formulaField.getEvaluateTime() == 2 )
                {
                    throw FormulaException.create( ReportErrorCode.SummayExecTimeError, getLocation(),
                            formulaField.getName() );
                }
            }
        }
    }

    /**
     * Returns 0, 1 or 2, the evaluation phases used by ReadingRecordsNode. For a name, the field
     * is resolved first.
     */
    @Override
    public int getEvaluateTime( EvaluationContext formula ) throws ReportException
    {
        if( getFieldOrName() instanceof Field )
        {
            Field field = (Field)getFieldOrName();
            try
            {
                switch( field.getType() )
                {
                    case 11:
                        // For example, a summary whose two fields are both PromptFields returns 0.
                        // A summary missing its second field falls through to the optimizing check
                        // and then to 2.
                        if( field instanceof SummaryField )
                        {
                            // a summary over two prompt fields can be evaluated before reading records
                            Field field2 = ((SummaryField)field).getField();
                            Field field3 = ((SummaryField)field).getField2nd();
                            if( field2 != null && field2 instanceof PromptField && field3 != null
                                    && field3 instanceof PromptField )
                            {
                                return 0;
                            }
                        }
                        // After the check, the break leads to the return of 2 below the switch.
                        if( formula.isOptimizing() )
                        {
                            // check only if in optimizing phase
                            checkEvaluateTime( field.getField() );
                        }
                        break;
                    case 12:
                        return 2;
                    case 13:
                        return ((FormulaField)field).getEvaluateTime();
                    case 14:
                        return 1;
                    case 16:
                        return 0;
                    case 17:
                        return 1;
                    default:
                        // Types not listed in the switch cannot be referenced in a formula at all.
                        throw FormulaException.create( ReportErrorCode.UnsupportedUseOf, getLocation(), "field",
                                field.getName() );
                }
                return 2;
            }
            catch( ReportException exception )
            {
                // Errors raised for a formula field get that field's name and this node's
                // location, as in eval.
                if( exception instanceof FormulaException && field.getType() == 13 )
                {
                    FormulaException formulaException = (FormulaException)exception;
                    formulaException.setContextNameIfAbsent( field.getName() );
                    formulaException.setPosition( getLocation() );
                }
                throw exception;
            }
        }
        if( getFieldOrName() instanceof String )
        {
            // An unresolvable name is treated as evaluated while printing records (2), the latest
            // phase, instead of failing.
            if( !resolveField( formula ) )
            {
                // unknown evaluate time, default to WhilePrinting
                return 2;
            }
            return getEvaluateTime( formula );
        }
        // Reached for a null fieldOrName or an unknown object type.
        return 0;
    }

    /**
     * Returns a <code>String</code>
     * <code>representation</code> of this FieldNode.
     *
     * @return a <code>String</code> representation of this FieldNode.
     */
    @Override
    public String toString()
    {
        // For example, the name "Amount" with firstQualifier "T" and no nth expression gives
        // "field Amount, field T"; a null reference gives just "field ".
        String fieldNodeStr = "field ";

        if( getFieldOrName() == null )
        {
            return fieldNodeStr;
        }
        else
        {
            if( getFieldOrName() instanceof String )
            {
                fieldNodeStr = fieldNodeStr + getFieldOrName();

                if( firstQualifier != null )
                {
                    fieldNodeStr = fieldNodeStr + ", field " + firstQualifier;
                }

                if( secondQualifier != null )
                {
                    fieldNodeStr = fieldNodeStr + ", field " + secondQualifier;
                }
            }
            else if( getFieldOrName() instanceof Field )
            {
                fieldNodeStr = fieldNodeStr + ((Field)getFieldOrName()).getName();
            }
            if( nthExpression != null )
            {
                fieldNodeStr = fieldNodeStr + ", " + nthExpression.toString();
            }

            return fieldNodeStr;
        }
    }

    /**
     * @param formula
     *            the evaluation context
     * @param syntax
     *            the SQL syntax
     * @param isPlaceholder
     *            true to return the name instead of the value for prompt fields
     * @param isTopLevel
     *            if true, boolean fields are converted with the syntax's boolean conversion
     * @return a sql fragment
     * @throws ReportException
     *             if the field can not be converted to SQL
     */
    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException
    {
        // Unlike eval, an unresolvable name is an error here, because SQL cannot be produced for
        // it.
        if( getFieldOrName() instanceof String && !resolveField( formula ) )
        {
            throw FormulaFunctions.createLocatedConversionError( getLocation() );
        }
        Field field = (Field)getFieldOrName();
        // Value type 8 gets the syntax's boolean conversion, but only at the top level of the SQL
        // condition.
        boolean isBoolean = field.getValueType() == 8 && isTopLevel;
        switch( field.getType() )
        {
            case 11:
            {
                if( !formula.getSqlConverter().isConvertible( field ) )
                {
                    throw FormulaFunctions.createLocatedConversionError( getLocation() );
                }
                SummaryField sum = (SummaryField)field;
                // A summary with a second field leaves the switch through this break and ends at
                // the conversion error after it.
                if( sum.getField2nd() != null )
                {
                    // range summaries are not converted
                    break;
                }
                if( sum.getGroup() != null )
                {
                    throw FormulaException.create( ReportErrorCode.GroupingForbiddenInRSF, getLocation(), sum.getName() );
                }
                String operation = "";
                // Only operations 0, 1, 4, 5 and 6 have an SQL aggregate. For example, operation 0
                // over a field named Amount yields "SUM (Amount)"; any other operation fails.
                switch( sum.getSummaryOperation() )
                {
                    case 1:
                        operation = "AVG";
                        break;
                    case 0:
                        operation = "SUM";
                        break;
                    case 6:
                        operation = "COUNT";
                        break;
                    case 4:
                        operation = "MAX";
                        break;
                    case 5:
                        operation = "MIN";
                        break;
                    default:
                        throw FormulaFunctions.createLocatedConversionError( getLocation() );
                }
                return operation + " (" + sum.getField().getName() + ")";
            }
            case 13:
            {
                try
                {
                    // The referenced formula is converted as a whole. Only the first collected
                    // error is thrown, and a successful result is parenthesized so it stays one
                    // operand inside the surrounding expression.
                    SqlConversionResult result = ((FormulaField)field).toSql( syntax, formula.getSqlConverter(), false );
                    if( result == null )
                    {
                        // A null conversion result contributes an empty fragment instead of an
                        // error.
                        return "";
                    }
                    if( result.hasErrors() )
                    {
                        throw (ReportException)result.getErrors().get( 0 );
                    }
                    return "(" + result.getSql() + ")";
                }
                catch( FormulaException formulaException )
                {
                    formulaException.setContextNameIfAbsent( ((FormulaField)field).getName() );
                    formulaException.setPosition( getLocation() );
                    throw formulaException;
                }
            }
            case 16:
                // With placeholders, the prompt's placeholder name is emitted; otherwise its
                // current value is rendered as an SQL literal.
                if( isPlaceholder )
                {
                    // return the placeholder name
                    return field.getPlaceholderName();
                }
                else
                {
                    try
                    {
                        return ConstantNode
                                .valueToSql( ((PromptField)field).getPromptValue(), formula, syntax );
                    }
                    catch( FormulaException exception )
                    {
                        exception.setPosition( getLocation() );
                        throw exception;
                    }
                }
            case 14:
                if( !formula.getSqlConverter().isConvertible( field ) )
                {
                    throw FormulaFunctions.createLocatedConversionError( getLocation() );
                }
                if( isBoolean )
                {
                    // The column name goes through the syntax's identifier conversion, which
                    // handles quoting for the target database.
                    return syntax.convertToBoolean( syntax.convertIdentifier( null, ((DatabaseField)field).getName() ),
                            false );
                }
                return syntax.convertIdentifier( null, ((DatabaseField)field).getName() );
            case 17:
                if( !formula.getSqlConverter().isConvertible( field ) )
                {
                    throw FormulaFunctions.createLocatedConversionError( getLocation() );
                }
                if( isBoolean )
                {
                    // The stored SQL expression is wrapped in parentheses so that operators around
                    // it cannot split it.
                    return "(" + syntax.convertToBoolean( ((SQLField)field).getSQLExpression(), false ) + ")";
                }
                else
                {
                    return "(" + ((SQLField)field).getSQLExpression() + ")";
                }
            default:
        }
        // Reached by the range-summary break and by any field type without an SQL form.
        throw FormulaFunctions.createLocatedConversionError( getLocation() );
    }

    /**
     * Evaluates simplified nodes. Reduces the amount of expensive field access operations.
     *
     * @param formula
     *            formula instance
     * @return simplified expression node
     * @throws ReportException
     *             the field could not be analyzed
     */
    @Override
    public Expression optimize( EvaluationContext formula ) throws ReportException
    {
        try
        {
            // Checked before copying, so a formula that reaches this same node again while it is
            // being optimized fails with a self-reference error.
            if( evaluating.get() == Boolean.TRUE )
            {
                throw FormulaException.create( ReportErrorCode.ErrorSelfReference, getLocation(), (Object[])null );
            }
            evaluating.set( Boolean.TRUE );
            // The copy is simplified, not this node, so the simplified result does not change this
            // instance. The copy starts with its own flag and no cached tree.
            return copyNode().simplify( formula );
        }
        catch( FormulaException formulaException )
        {
            formulaException.setPosition( getLocation() );
            // When the referenced object is a FormulaRuntimeException, its context is added to the
            // error.
            if( getFieldOrName() instanceof FormulaRuntimeException )
            {
                formulaException.setContextFrom( (FormulaRuntimeException)getFieldOrName() );
            }
            throw formulaException;
        }
        finally
        {
            evaluating.set( Boolean.FALSE );
        }
    }

    /**
     * The copy shares the field reference, qualifiers and nth expression, but not optimizedTree.
     * It gets a fresh guard flag, so the original's flag cannot block it.
     */
    @Override
    FormulaNode copyNode()
    {
        FieldNode fieldNode = new FieldNode( fieldOrName, firstQualifier, secondQualifier, nthIndex, getLocation(),
                nthExpression, dataSourceIndex );
        // nullToDefault and valueType are not constructor parameters, so they are copied by hand.
        fieldNode.nullToDefault = nullToDefault;
        fieldNode.evaluating = new ThreadLocal<>();
        fieldNode.valueType = valueType;
        return fieldNode;
    }

    /**
     * Reduce the amount of costly field look ups during evaluation.
     *
     * @param formula
     *            evaluation context
     * @return the simplified node, or this node if no optimization takes place
     * @throws ReportException
     *             if some error occurs during field access
     */
    @Override
    Expression simplify( EvaluationContext formula ) throws ReportException
    {
        try
        {
            // An unresolved name is left as it is, so eval can try the lookup again at run time.
            if( (getFieldOrName() instanceof String) && !resolveField( formula ) )
            {
                return this; // just return the field node if the field could not be resolved
            }
            Field field = (Field)getFieldOrName();
            if( field == null )
            {
                return this;
            }
            switch( field.getType() )
            {
                case 13:
                    // A second simplify on the same node returns the cached result: either the
                    // optimized tree or this node.
                    if( optimizedTree != null )
                    {
                        return optimizedTree;
                    }
                    FormulaField formulaField = (FormulaField)field;
                    if( formulaField.getFormulaTree() == null )
                    {
                        // build the formula tree if it does not exist yet
                        formula.parseFormula( formulaField );
                    }

                    Expression tree = formulaField.getFormulaTree();
                    VariableNode localVariable = null;
                    // Only for syntax 1002 is the formula's local variable named "formula" handed
                    // to a top-level FormulaAssignment.
                    if( formulaField.getSyntax() == 1002 && formulaField.getLocalVariables() != null )
                    {
                        localVariable = formulaField.getLocalVariables().get( "formula" );
                    }
                    if( tree != null )
                    {
                        // The optimized tree is written back into the FormulaField and marked
                        // optimized. Other FieldNodes that reference the same formula then reuse
                        // it instead of optimizing again.
                        if( !formulaField.isOptimized() && formula.canOptimize( formulaField ) )
                        {
                            try
                            {
                                tree = tree.optimize( formula );
                            }
                            catch( FormulaException exception )
                            {
                                // extend the evaluation position with the position in the formula field
                                exception.setContextFrom( formulaField );
                                throw exception;
                            }
                            formulaField.setFormulaTree( tree );
                            formulaField.setOptimized();
                        }
                        optimizedTree = tree;
                        if( optimizedTree instanceof FormulaAssignment )
                        {
                            ((FormulaAssignment)optimizedTree).setLocalVariable( localVariable );
                        }
                        // combine the evaluation time of the formula content with the one of the tree
                        int initialTime = FormulaEvaluator2.evaluateTimeOf( optimizedTree );
                        int evaluateTime;
                        try
                        {
                            evaluateTime = optimizedTree.getEvaluateTime( formula );
                        }
                        catch( FormulaException exc )
                        {
                            exc.setContextNameIfAbsent( formulaField.getName() );
                            exc.setPosition( getLocation() );
                            throw exc;
                        }
                        // Combines the time declared in the tree with the time derived from its
                        // content. For example, declared 1 and derived 0 give 1. With a declared
                        // time of -1, a derived time of 0 stays 0 and any other derived time
                        // becomes 2.
                        if( initialTime == -1 )
                        {
                            if( evaluateTime == 0 )
                            {
                                evaluateTime = 0;
                            }
                            else
                            {
                                evaluateTime = 2;
                            }
                        }
                        else
                        {
                            evaluateTime = Math.max( initialTime, evaluateTime );
                        }
                        // A formula that can be evaluated before reading records is a candidate
                        // for replacement by its constant value.
                        if( evaluateTime == 0 )
                        {
                            PromptState promptDependency = findPromptState( formulaField, formula );
                            boolean variablesDependency = dependsOnVariables( formulaField, formula );
                            // Prompts block the constant if any prompt is unset, or if all are set
                            // but placeholders are in use. Variables and typed nulls always block
                            // it; in those cases the tree is kept inside an ErrorContextNode.
                            boolean typedNullDependency = containsSpecialNode( formulaField );
                            // formulas depending on prompts, variables or typed nulls are not replaced by a constant
                            if( promptDependency != PromptState.none
                                    && (promptDependency != PromptState.promptsSet || formula.usePromptPlaceholders())
                                    || variablesDependency
                                    || typedNullDependency )
                            {
                                return new ErrorContextNode( optimizedTree, getLocation() );
                            }
                            // The value is computed now, once, and frozen into a constant carrying
                            // this field's value type.
                            return new ConstantNode( formula.getFieldValue( true, formulaField ), getValueType( formula ),
                                    getLocation() );
                        }
                        // Caching this node means later simplify calls keep the plain field
                        // reference for formulas evaluated while or after reading records.
                        optimizedTree = this;
                    }
                    // When the formula has no tree, nothing is cached and this node is returned
                    // each time.
                    return this;
                case 16:
                    PromptField promptField = (PromptField)field;
                    if( formula.usePromptPlaceholders() )
                    {
                        // the prompt field stays unresolved
                        return this;
                    }
                    // While optimizing, an unset prompt becomes a TypedNullNode of the prompt's
                    // value type. containsSpecialNode later uses that node to keep enclosing
                    // formulas from being folded into constants.
                    if( formula.isOptimizing() && !promptField.isValueSet() )
                    {
                        // an unset prompt becomes a typed null while optimizing
                        return new TypedNullNode( field.getValueType() );
                    }
                    if( promptField.isValueSet() )
                    {
                        if( promptField.getFormulaAst() != null )
                        {
                            // A range prompt is kept as a constant holding the BetweenNode itself,
                            // so the range is not evaluated; any other prompt formula is
                            // optimized.
                            if( promptField.getFormulaAst() instanceof BetweenNode )
                            {
                                // a range is kept as a constant
                                BetweenNode range = (BetweenNode)promptField.getFormulaAst();
                                return new ConstantNode( range, range.getValueType( formula ), range.getLocation() );
                            }
                            return promptField.getFormulaAst().optimize( formula );
                        }
                        return new ConstantNode( promptField.getPromptValue(), promptField.getValueType(),
                                getLocation() );
                    }
                    // An unset prompt outside the optimizing phase stays a field reference.
                    return this;
                default:
                    return this;
            }
        }
        finally
        {
            // Clears the self-reference flag that optimize set for this call chain.
            evaluating.set( Boolean.FALSE );
        }
    }

    /**
     * Determines whether the formula of the given field references prompt fields and whether their values are set.
     *
     * @param formulaField
     *            the formula field to inspect
     * @param formula
     *            the evaluation context used to resolve field names
     * @return specific dependency of PromptField
     */
    private static PromptState findPromptState( FormulaField formulaField, EvaluationContext formula )
            throws ReportException
    {
        // As a side effect, field names in the referenced formula are resolved to Fields while
        // they are inspected.
        PromptState dependState = PromptState.none;
        FormulaIterator<FieldNode> iter = new FormulaIterator<>( formulaField.getFormulaTree(), FieldNode.class, true );
        while( iter.hasNext() )
        {
            FieldNode fn = iter.nextMatch();
            if( fn.getFieldOrName() instanceof String )
            {
                fn.resolveField( formula );
            }
            Object obj = fn.getFieldOrName();
            if( obj instanceof PromptField )
            {
                if( !((PromptField)obj).isValueSet() )
                {
                    // One unset prompt decides the result at once; remaining nodes are not
                    // inspected.
                    return PromptState.promptsUnset;
                }
                else
                {
                    dependState = PromptState.promptsSet;
                }
            }
        }
        return dependState;
    }

    /**
     * Returns true when the formula tree contains at least one TypedNullNode.
     */
    private static boolean containsSpecialNode( FormulaField fieldAsField )
    {
        FormulaIterator<TypedNullNode> iter = new FormulaIterator<>( fieldAsField.getFormulaTree(), TypedNullNode.class,
                true );
        while( iter.hasNext() )
        {
            // Any match is enough; the matched node itself is not needed.
            return true;
        }
        return false;
    }

    /**
     * Names declared as the formula's own local variables are skipped. Any other assignable name
     * found in the context's global, shared or local variables makes the formula depend on
     * variables.
     */
    private static boolean dependsOnVariables( FormulaField formulaField, EvaluationContext formula )
    {
        FormulaIterator<Assignable> iter = new FormulaIterator<>( formulaField.getFormulaTree(), Assignable.class,
                true );
        SymbolTable var = formula.getSymbolTable();
        while( iter.hasNext() )
        {
            Assignable asgn = iter.nextMatch();
            if( formulaField.getLocalVariables().get( asgn.getName() ) != null )
            {
                continue;
            }
            if( var.getGlobalVariables().get( asgn.getName() ) != null )
            {
                return true;
            }
            if( var.getSharedVariables().get( asgn.getName() ) != null )
            {
                return true;
            }
            if( var.getLocalVariables().get( asgn.getName() ) != null )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the datasource index.
     *
     * @return a index
     */
    public int getDataSourceIndex()
    {
        return dataSourceIndex;
    }

    /**
     * Resolves the referenced field if needed and registers the current formula as reference holder of the field.
     *
     * @param formula
     *            evaluation context
     */
    @Override
    public void setReferencing( EvaluationContext formula ) throws ReportException
    {
        if( getFieldOrName() == null )
        {
            return;
        }
        // Unlike resolveField, this binds the name with a non-trimmed lookup whose strictness
        // follows isLenientLookup.
        Field reflectField = null;
        if( getFieldOrName() instanceof Field )
        {
            reflectField = (Field)getFieldOrName();
        }
        else
        { // bind field
            try
            {
                reflectField = formula.findField( false, (String)getFieldOrName(), !formula.isLenientLookup() );
            }
            catch( ReportException exception )
            {
                // field not found
                throw new FormulaException( exception, getLocation() );
            }
            // An unknown name is silently left unbound here; eval or toSql handles it later.
            if( reflectField == null )
            {
                return;
            }
            fieldOrName = reflectField;
        }
        if( formula.getCurrentFormula() != null )
        {
            // The formula being processed is registered as a reference holder of the field.
            reflectField.addReferenceHolder( formula.getCurrentFormula() );
        }
    }

    /**
     * Gets the first qualifier.
     *
     * @return String
     */
    public String getFirstQualifier()
    {
        return firstQualifier;
    }

    /**
     * Gets the second qualifier.
     *
     * @return String
     */
    public String getSecondQualifier()
    {
        return secondQualifier;
    }

    /**
     * This will force the field node to return a null node if the field value
     * is null or cannot be determined.
     */
    public void setNullToDefault()
    {
        // There is no way to unset this again; copyNode carries the flag to copies.
        nullToDefault = true;
    }

    /**
     * Gets the fieldOrName.
     *
     * @return Object
     */
    public Object getFieldOrName()
    {
        return fieldOrName;
    }

    /**
     * Gets the nthIndex.
     *
     * @return int
     */
    public int getNthIndex()
    {
        return nthIndex;
    }

    /**
     * May be null, in which case the nth position defaults to 0 in resolveField.
     */
    public Expression getNthExpression()
    {
        return nthExpression;
    }

    /**
     * Returns null, not an empty array: the nth expression is not reported as a child.
     */
    @Override
    public ChildNode[] getChildren()
    {
        return null;
    }

    /**
     * Sets the datasource index.
     */
    public void setDataSourceIndex( int dataSourceIndex )
    {
        this.dataSourceIndex = dataSourceIndex;
    }

    /**
     * The transient ThreadLocal is null after deserialization and must be recreated before any
     * guard check. A null value inside it counts as not evaluating.
     */
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        evaluating = new ThreadLocal<>();
    }

}

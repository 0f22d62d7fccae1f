/*
 * Represents a reference to a report field inside a formula tree, held either as a resolved Field
 * or as a name. resolveField looks a name up through the EvalContext, by member lookup when a data
 * source is given, and replaces the name with the found Field so later calls skip the lookup. eval
 * reads the field value, getValueType and getEvaluateTime derive type and timing from the field's
 * type code, toSql renders the field as SQL text, and optimize with simplify inline constant sub
 * formulas and set prompt values. The optimizing flag stops optimize from looping on a formula
 * that reaches itself again.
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
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.ValueTypes;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * An implementation of a field-reference.
 *
 */
public class FieldReference extends Expression implements Serializable {

    // contains normally a Field, but possibly also a String for lazy field resolving
    private Object field;

    // table name of the field or null
    private String tableName;

    // group is not null if its a member field
    private String group;

    // true if any NULL value should be replaced by the null node
    private boolean nullAsEmpty = false;

    // the data-source (-1 if the field is resolved by its name only)
    private final int dataSource;

    // the index expression or null
    private final Evaluable indexExpression;

    // a precomputed Nth value of the field
    private int nth;

    /**
     * Value type last returned by getValueType; copy carries it over.
     */
    private int valueType;

    /**
     * The optimize method sets this flag.<br>
     * It prevents that the optimizer runs into a loop on self references.
     */
    private boolean optimizing;

    /**
     * Single field ref
     *
     * @param field the field
     * @param position the position
     */
    public FieldReference( Object field, FormulaEnvironment position ) {
        super( position );
        this.field = field;
        this.group = null;
        // The single-field form has no table, group or index, and data source -1 makes
        // resolveField use findField instead of a member lookup.
        this.dataSource = -1;
        this.indexExpression = null;
        this.nth = -1;
    }

    /**
     * Db field reference
     *
     * @param fieldOrName a {@link Field} or the {@link String}-name of the field
     * @param tableName the table name of the field, may be null
     * @param group not null for member fields
     * @param dataSource the data source of the field or -1
     * @param position the position
     * @param indexExpression the index expression or null
     * @param nth the nth information for the field or -1
     */
    public FieldReference( Object fieldOrName, String tableName, String group, int dataSource, FormulaEnvironment position, Evaluable indexExpression, int nth ) {
        super( position );
        this.field = fieldOrName;
        this.tableName = tableName;
        this.dataSource = dataSource;
        this.group = group;
        this.indexExpression = indexExpression;
        this.nth = nth;
    }

    /**
     * Reads the value with the context in field-evaluation mode; the previous mode from
     * setFieldEvaluation is restored in the finally block on every exit, including the recursive
     * call after a name is resolved.
     */
    @Override
    public Object eval( EvalContext context ) throws ReportException {
        // switch the context state while the field is evaluated, restored in finally
        Object originalContext = context.setFieldEvaluation( true );
        try {
            if( field instanceof Field ) {
                try {
                    Object value = context.getFieldValue( true, (Field)field );
                    // With nullAsEmpty set, a missing value becomes the NULL_NODE literal instead
                    // of Java null.
                    if( nullAsEmpty && value == null ) {
                        value = LiteralNode.NULL_NODE;
                    }
                    return value;
                } catch( ReportException e ) {
                    // For a field of type 13, which this class casts to FormulaField elsewhere,
                    // the error is tagged with that formula's name and this reference's position.
                    if( e instanceof FormulaException ) {
                        Field f = (Field)field;
                        if( f.getType() == 13 ) {
                            FormulaException exception = (FormulaException)e;
                            exception.setFormulaName( f.getName() );
                            exception.setPosition( getPosition() );
                        }
                    }
                    // nullAsEmpty also swallows evaluation errors of the field and yields the
                    // NULL_NODE literal.
                    if( nullAsEmpty ) {
                        return LiteralNode.NULL_NODE;
                    }
                    throw e;
                }
            }
            if( field instanceof String ) {
                // field is only known by name, resolve it and retry
                if( !resolveField( context ) ) {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( "Field: " + field + " not found." );
                    }
                    // An unknown name evaluates to null after an optional warning, without
                    // throwing.
                    return null;
                }
                // After a successful resolve the field is a Field, so this call takes the first
                // branch and does not recurse again.
                return eval( context );
            }
            // Reached only when the field is null or neither a Field nor a String.
            return null;
        } finally {
            context.restoreFieldEvaluation( originalContext );
        }
    }

    /**
     * Resolve the field if only its name is known
     *
     * @param context the formula context
     * @return true, the field is found and resolved
     * @throws ReportException if the field was not resolved
     */
    boolean resolveField( EvalContext context ) throws ReportException {
        // Callers must invoke this only while the field is still a String, because the name is
        // cast. On success the name is replaced by the found Field, so the reference is resolved
        // once and stays bound.
        Field fieldObj;
        if( getDataSource() != -1 ) {
            // depth stays 0 unless the index expression evaluates to a Number, for example an
            // index of 2.0 gives depth 2; errors while evaluating the index are only logged as
            // warnings.
            int depth = 0;
            try {
                if( getIndexExpression() != null ) {
                    Object index = getIndexExpression().eval( context );
                    if( index instanceof Number ) {
                        depth = ( (Number)index ).intValue();
                    }
                }
            } catch( ReportException e ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Failed to determine 'nth' for " + this + " : " + e.getMessage() );
                }
            }
            // The member lookup receives the data source, name, table, group, precomputed nth and
            // the computed depth.
            fieldObj = context.findMemberField( true, getDataSource(), (String)getField2(), tableName, group, nth, depth );
        } else {
            try {
                // Without a data source the trimmed name is looked up; a lookup error is rethrown
                // as a FormulaException at this reference's position.
                fieldObj = context.findField( true, ( (String)getField2() ).trim(), false );
            } catch( ReportException e ) {
                throw new FormulaException( e, getPosition() );
            }
        }
        if( fieldObj != null ) {
            this.field = fieldObj;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( EvalContext context ) throws ReportException {
        // An unresolvable name leaves the field a String, which falls through to the FieldRequired
        // error at the end.
        if( (getField2() instanceof String) ) {
            resolveField( context );
        }
        if( getField2() instanceof Field ) {
            // A field of type 12 reports value type 11 without asking the field itself.
            if( ( (Field)getField2() ).getType() == 12 ) {
                return 11;
            }
            // A type 13 formula with a formula type other than 0 cannot be referenced here and
            // raises UserFormulaOnly.
            if( ((Field)getField2()).getType() == 13 ) {
                if( ((FormulaField)getField2()).getFormulaType() != 0 ) {
                    throw FormulaException.create( ErrorCode.UserFormulaOnly, getPosition() );
                }
            }
            if( getField2() instanceof FormulaField ) {
                // A formula that references itself is rejected, with the current formula attached
                // to the exception.
                if( getField2() == context.getCurrentFormula() ) {
                    FormulaException exception = FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
                    exception.setFormulaField( context.getCurrentFormula() );
                    throw exception;
                }
                FormulaField fieldObj = (FormulaField)getField2();
                // The referenced formula is validated on full validation or while its value type
                // is still -1; a stored error or depending error is rethrown, FormulaExceptions
                // tagged with the formula name and this position, other throwables wrapped in a
                // ReportException.
                if( context.isFullValidation() || fieldObj.getValueType() == -1 ) {
                    Validity formulaTreeValidity = fieldObj.validate();
                    if( formulaTreeValidity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) && formulaTreeValidity.getErrorData() instanceof Throwable ) {
                        Throwable ex = (Throwable)formulaTreeValidity.getErrorData();
                        if( ex instanceof FormulaException ) {
                            FormulaException formulaException = (FormulaException)ex;
                            formulaException.setFormulaName( fieldObj.getName() );
                            formulaException.setPosition( getPosition() );
                            throw (FormulaException)ex;
                        } else if( ex instanceof ReportException ) {
                            throw (ReportException)ex;
                        } else {
                            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                        }
                    }
                }
            }
            valueType = ( (Field)getField2() ).getValueType();
            return valueType;
        }
        throw FormulaException.create( ErrorCode.FieldRequired, getPosition() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( EvalContext context, int designTime ) throws ReportException {
        // Only the index expression needs a context check here.
        if( indexExpression != null ) {
            indexExpression.checkContext( context, designTime );
        }
    }

    /**
     * Check that the given field is not a formula evaluated at summary time
     *
     * @param field the field to check
     * @throws ReportException if the field is a formula with summary evaluation time
     */
    private void checkSummaryTime( Object field ) throws ReportException {
        // A referenced formula with evaluate time 2 raises SummayExecTimeError naming that
        // formula.
        if( field != null && field instanceof FormulaField ) {
            FormulaField formulaField = (FormulaField)field;
            if( formulaField.getEvaluateTime() == 2 ) {
                throw FormulaException.create( ErrorCode.SummayExecTimeError, getPosition() , formulaField.getName() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        // The evaluate time follows from the field type: 12 gives 2, 17 and 14 give 1, 16 gives 0,
        // a type 13 formula reports its own time, and any other type raises UnsupportedUseOf.
        if( getField2() instanceof Field ) {
            Field of = (Field)getField2();
            try {
                switch( of.getType() ) {
                    case 12:
                        return 2;
                    case 13:
                        return ( (FormulaField)of ).getEvaluateTime();
                    case 17:
                        return 1;
                    case 16:
                        return 0;
                    case 11:
                        if( of instanceof SummaryField ) {
                            Field field1 = ( (SummaryField)of ).getField();
                            Field field2nd = ( (SummaryField)of ).getField2nd();
                            // A summary whose first and second fields are both prompt fields has
                            // evaluate time 0; other summaries give 2.
                            if( field1 != null && field1 instanceof PromptField && field2nd != null && field2nd instanceof PromptField ) {
                                return 0;
                            }
                        }
                        // Only during compilation is the summarized field checked against formulas
                        // with evaluate time 2.
                        if( context.isCompiling() ) {
                            checkSummaryTime( of.getField() );
                        }
                        return 2;
                    case 14:
                        return 1;
                    default:
                        throw FormulaException.create( ErrorCode.UnsupportedUseOf, getPosition(), "field", of.getName() );
                }
            } catch( ReportException e ) {
                // Errors from a referenced formula are tagged with its name and this position
                // before they are rethrown.
                if( e instanceof FormulaException && of.getType() == 13 ) {
                    FormulaException exception = (FormulaException)e;
                    exception.setFormulaName( of.getName() );
                    exception.setPosition( getPosition() );
                }
                throw e;
            }
        }
        if( getField2() instanceof String ) {
            // An unresolved name counts as time 2; a resolved one is measured again through the
            // Field branch.
            if( !resolveField( context ) ) {
                // the field could not be resolved yet
                return 2;
            }
            return getEvaluateTime( context );
        }
        // A null field yields 0.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Builds text such as "field name, field table, field group, index" for an unresolved
        // name, or "field name" plus the index for a resolved field; a null field gives just
        // "field ".
        String s = "field ";
        if( this.getField2() == null ) {
            return s;
        }
        if( this.getField2() instanceof String ) {
            s += getField2();
            if( tableName != null ) {
                s += ", field " + tableName;
            }
            if( group != null ) {
                s += ", field " + group;
            }
        } else if( getField2() instanceof Field ) {
            s += ((Field)getField2()).getName();
        }
        if( indexExpression != null ) {
            s += ", " + indexExpression.toString();
        }
        return s;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean underSummary, boolean correctValueType ) throws ReportException {
        // Names are resolved first; if that fails the reference cannot become SQL and an
        // unsupported error is raised.
        if( getField2() instanceof String ) {
            if( !resolveField( context ) ) {
                throw AstErrors.unsupportedError( getPosition() );
            }
        }
        Field f = (Field)getField2();
        boolean booleanFieldExpected = false;
        // A field of value type 8 is wrapped in the database's boolean conversion only when the
        // caller asks for corrected value types.
        if( f.getValueType() == 8 && correctValueType ) {
            // boolean fields are converted to the boolean syntax of the database
            booleanFieldExpected = true;
        }
        switch( f.getType() ) {
            case 14:
                // The database, SQL-expression and summary cases each ask the context's field
                // acceptor first; a rejected field is reported as unsupported.
                if( !context.getFieldAcceptor().accepts( f ) ) {
                    throw AstErrors.unsupportedError( getPosition() );
                }
                return booleanFieldExpected ? syntax.convertToBoolean( syntax.convertIdentifier( null, ( (DatabaseField)f ).getName() ), false ) : syntax.convertIdentifier( null, ( (DatabaseField)f ).getName() );
            case 13:
                try {
                    // The referenced formula is converted as a whole: a null result becomes an
                    // empty string, a partly convertible one rethrows its first part exception,
                    // and a full result is put in parentheses so it keeps its precedence inside
                    // the surrounding SQL.
                    ToSQLResult result = ( (FormulaField)f ).toSql( syntax, context.getFieldAcceptor(), false );
                    if( result == null ) {
                        return "";
                    }
                    if( result.hasNonDBPart() ) {
                        // a sub-formula that is not completely convertible to SQL is not allowed
                        throw (ReportException)result.getPartExceptions().get( 0 );
                    }
                    return "(" + result.getSqlResult() + ")";
                } catch( FormulaException e ) {
                    e.setFormulaName( ( (FormulaField)f ).getName() );
                    e.setPosition( getPosition() );
                    throw e;
                }
            case 17:
                if( !context.getFieldAcceptor().accepts( f ) ) {
                    throw AstErrors.unsupportedError( getPosition() );
                }
                // SQL formula
                return booleanFieldExpected ? "(" + syntax.convertToBoolean( ((SQLField)f).getSQLExpression(), false ) + ")" : "(" + ((SQLField)f).getSQLExpression() + ")";
            case 11:
                if( !context.getFieldAcceptor().accepts( f ) ) {
                    throw AstErrors.unsupportedError( getPosition() );
                }
                SummaryField summaryField = (SummaryField)f;
                // Only an ungrouped summary over a single field maps to a SQL aggregate, for
                // example operation 4 giving "MAX (name)"; other operation codes are not
                // supported.
                if( summaryField.getField2nd() == null && summaryField.getGroup() == null ) {
                    String function = "";
                    switch( summaryField.getSummaryOperation() ) {
                        case 0:
                            function = "SUM";
                            break;
                        case 1:
                            function = "AVG";
                            break;
                        case 4:
                            function = "MAX";
                            break;
                        case 5:
                            function = "MIN";
                            break;
                        case 6:
                            function = "COUNT";
                            break;
                        default:
                            throw AstErrors.unsupportedError( getPosition() );
                    }
                    return function + " (" + summaryField.getField().getName() + ")";
                }
                // A grouped summary, or one with a second field, leaves the switch and ends in the
                // unsupported error after it.
                break;
            case 16:
                if( underSummary ) {
                    // inside a summary the prompt field is replaced by its placeholder
                    return f.getPlaceholderName();
                }
                // otherwise the actual prompt value gets passed to SQL
                try {
                    // The prompt value is rendered as an SQL literal by LiteralNode; its errors
                    // are moved to this position.
                    return LiteralNode.toSqlValue( ((PromptField)f).getPromptValue(), context, syntax);
                } catch (FormulaException e) {
                    e.setPosition( getPosition() );
                    throw e;
                }
        }
        // Field types not handled above, and summaries that break out of the switch, cannot be
        // expressed in SQL.
        throw AstErrors.unsupportedError( getPosition() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Evaluable optimize( EvalContext context ) throws ReportException {
        // The flag is set on this node while its copy is simplified; if simplifying a referenced
        // formula reaches this node again, the flag is still set and a self reference error is
        // raised instead of looping. The finally block clears it on every exit.
        try {
            if( optimizing ) {
                throw FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
            }
            optimizing = true;
            return copy().simplify( context );
        } finally {
            optimizing = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Expression copy() {
        // The copy holds the same field, position and index expression objects and takes over
        // nullAsEmpty, optimizing and the cached value type.
        FieldReference node = new FieldReference( field, tableName, group, dataSource, getPosition(), indexExpression, nth );
        node.nullAsEmpty = nullAsEmpty;
        node.optimizing = optimizing;
        node.valueType = valueType;
        return node;
    }

    @Override
    Evaluable simplify( EvalContext context ) throws ReportException {
        try {
            // An unresolvable name leaves the node unchanged.
            if( getField2()instanceof String ) {
                if( !resolveField( context ) ) {
                    return this;
                }
            }
            Field foundField = (Field)getField2();
            if( foundField == null ) {
                return this;
            }
            switch( foundField.getType() ) {
                case 13:
                    FormulaField formulaField = (FormulaField)foundField;
                    // The referenced formula is compiled on demand; if compiling leaves no tree,
                    // the reference is kept.
                    if( formulaField.getFormulaTree() == null ) {
                        context.compileFormula( formulaField );
                    }
                    Evaluable subTree = formulaField.getFormulaTree();
                    FormulaVariable ftl = null;
                    // For formula syntax 1002 with local variables, the variable named "formula"
                    // is fetched and later handed to a LocalScopeNode sub tree.
                    if( formulaField.getSyntax() == 1002 && formulaField.getLocalVariables() != null ) {
                        ftl = formulaField.getLocalVariables().getVariable( "formula" );
                    }
                    if( formulaField.getFormulaTree() != null ) {
                        Evaluable subNode;
                        // An already optimized tree is reused as is; otherwise it is optimized in
                        // the current context, which is where a self reference can reenter
                        // optimize.
                        if( formulaField.isOptimized() ) {
                            subNode = subTree;
                        } else {
                            subNode = subTree.optimize( context );
                        }
                        if( subNode instanceof LocalScopeNode ) {
                            ( (LocalScopeNode)subNode ).setFormulaVariable( ftl );
                        }
                        // The first value is the minimal evaluate time of the sub tree from
                        // ValueTypes, the second the sub tree's own evaluate time.
                        int designTimeFieldValueType = ValueTypes.getMinimalEvaluateTime( subNode );
                        int designTimeFieldEvaltype = -1;
                        try {
                            designTimeFieldEvaltype = subNode.getEvaluateTime( context );
                        } catch( FormulaException e ) {
                            e.setFormulaName( formulaField.getName() );
                            e.setPosition( getPosition() );
                            throw e;
                        }
                        // a constant sub formula replaces the reference
                        if( ( designTimeFieldValueType == -1 && designTimeFieldEvaltype == 0 )
                            || ( designTimeFieldValueType != -1
                            && Math.max( designTimeFieldValueType, designTimeFieldEvaltype ) == 0 ) ) {
                            // The sub tree replaces the reference only when constant: with a
                            // minimal time of -1 its own time must be 0, otherwise the larger of
                            // both must be 0, so 0 and 0 inline the sub tree while 0 and 1 keep
                            // the reference.
                            return subNode;
                        }
                    }
                    break;
                case 16:
                    PromptField promptField = (PromptField)foundField;
                    // With prompt resolving disabled the reference is kept unchanged.
                    if( context.isPromptResolvingDisabled() ) {
                        return this;
                    }
                    // While compiling without a prompt value, a DefaultValueNode of the field's
                    // value type takes the prompt's place.
                    if( context.isCompiling() && !promptField.isValueSet() ) {
                        return new DefaultValueNode( foundField.getValueType() );
                    }
                    // A set prompt value is inlined: a PositionedRange formula becomes a literal
                    // holding the range, another formula is optimized, and without a formula the
                    // raw prompt value becomes a literal. An unset prompt outside compilation
                    // keeps the reference.
                    if( promptField.isValueSet() ) {
                        if( promptField.getFormulaAst() != null ) {
                            if( promptField.getFormulaAst() instanceof PositionedRange ) {
                                PositionedRange range = (PositionedRange)promptField.getFormulaAst();
                                return new LiteralNode( range, range.getValueType( context ), range.getPosition() );
                            }
                            return promptField.getFormulaAst().optimize( context );
                        }
                        return new LiteralNode( promptField.getPromptValue(), promptField.getValueType(), getPosition() );
                    }
                    break;
                default:
                    break;
            }
            return this;
        } finally {
            // Clears the flag that optimize copied into this node, so the result can be optimized
            // again later.
            optimizing = false;
        }
    }

    /**
     * Precomputed nth passed to member lookups; -1 when none was given.
     */
    public int getNth() {
        return nth;
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException {
        // A null field registers nothing.
        if( getField2() == null ) {
            return;
        }
        Field fieldObj = null;
        if( getField2()instanceof Field ) {
            fieldObj = (Field)getField2();
        } else {
            try {
                // The lookup is strict unless the context allows lenient resolving; an unknown
                // name is skipped without error, while a lookup error becomes a FormulaException
                // at this position.
                fieldObj = context.findField( false, (String)getField2(), !context.isLenientResolving() );
            } catch( ReportException e ) {
                throw new FormulaException( e, getPosition() );
            }
            if( fieldObj == null ) {
                // the field could not be resolved, nothing to reference
                return;
            }
            // The resolved field is kept so later calls skip the lookup.
            this.field = fieldObj;
        }
        // The current formula is recorded as a reference holder on the field.
        fieldObj.addReferenceHolder( context.getCurrentFormula() );
    }

    /**
     * @return Returns the table name.
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @return Returns the group.
     */
    public String getGroup() {
        return group;
    }

    /**
     * Set the field to behave as null or empty
     */
    public void setNullAsEmpty() {
        // Makes eval return the NULL_NODE literal both for null values and for evaluation errors.
        nullAsEmpty = true;
    }

    /**
     * Returns the resolved Field, the unresolved name as a String, or null.
     */
    public Object getField2() {
        return field;
    }

    /**
     * -1 means the name is resolved with findField rather than a member lookup.
     */
    public int getDataSource() {
        return dataSource;
    }

    /**
     * resolveField evaluates this to get the lookup depth, and checkContext checks it.
     */
    public Evaluable getIndexExpression() {
        return indexExpression;
    }

    @Override
    public FormulaElement[] getChildren() {
        // No child elements are reported, not even the index expression.
        return null;
    }

    /**
     * Affects only member lookups made later; a field already resolved is not looked up again.
     */
    public void setNth( int nth ) {
        this.nth = nth;
    }

}

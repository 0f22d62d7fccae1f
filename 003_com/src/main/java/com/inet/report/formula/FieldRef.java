/*
 * Represents a reference from a formula to a report field, held either as a resolved Field or as a
 * name that is looked up when first needed. eval, getValueType, getEvaluateTime, toSql and
 * optimize each first resolve a name through resolveField, which replaces the string with the
 * found Field so that later calls skip the lookup. Once the name is resolved, the field's type
 * code selects how the value, evaluation time and SQL text are obtained. optimize can replace the
 * reference with a constant or with the referenced formula's optimized tree. Formula errors raised
 * through the reference get the field name and this reference's position attached.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;
import com.inet.report.Validity;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * Referenz auf ein Field einer Formel.
 */
public class FieldRef extends FormulaNode implements Serializable {

    private static final long serialVersionUID = -3859990197688069003L;

    /**
     * Kein Gruppentyp gesetzt
     */
    private static final int GROUP_TYPE_NONE = -1;

    /**
     * Das Field auf das referenziert wird, oder dessen Name
     */
    private Object fieldRef;

    /**
     * Zusätzlicher Name, der bei der Suche des Feldes übergeben wird
     */
    private String tableAlias;

    private static final boolean THROW_EXCEPTION = true;

    /**
     * Qualifier, der bei der Suche des Feldes übergeben wird
     */
    private String qualifier;

    /**
     * Wenn gesetzt, wird statt null bzw. eines Fehlers {@link ConstantFormula#defaultInstance} geliefert
     */
    private boolean nullAsDefault = false;

    /**
     * Gruppentyp für die Suche des Feldes, oder {@link #GROUP_TYPE_NONE}
     */
    private final int groupType;

    /**
     * Zusätzliche Formel, die bei der Kontextprüfung mit geprüft wird
     */
    private final Formula inner;

    /**
     * Optionen für die Suche des Feldes
     */
    private final int flags;

    /**
     * Gecachted der ValueType
     */
    private int cachedValueType;

    /**
     * true während optimize() läuft
     */
    private boolean optimizing;

    /**
     * Erstelle eine neue Field-Referenz auf ein Feld.
     *
     * @param field das Feld oder der Name des Feldes
     * @param pos Position der Referenz im Quellcode
     */
    public FieldRef( Object field, SourceSpan pos ) {
        super( pos );
        fieldRef = field;
        qualifier = null;
        // GROUP_TYPE_NONE makes resolveField use the plain, trimmed name lookup rather than the
        // group-aware one.
        groupType = GROUP_TYPE_NONE;
        inner = null;
        flags = 0;
    }

    /**
     * Erstelle eine neue Field-Referenz mit Angaben für die Suche des Feldes.
     *
     * @param field das Feld oder der Name des Feldes
     * @param lowerBound zusätzlicher Name für die Suche
     * @param qualifier Qualifier für die Suche
     * @param groupType GroupType
     * @param loc Position im SourceCode
     * @param inner zusätzliche Formel
     * @param flags Optionen für die Suche
     */
    public FieldRef( Object field, String lowerBound, String qualifier, int groupType, SourceSpan loc, Formula inner, int flags ) {
        // Here tableAlias receives the lowerBound argument. Together with qualifier and flags, it
        // only takes part in the lookup when groupType is not GROUP_TYPE_NONE.
        super( loc );
        fieldRef = field;
        tableAlias = lowerBound;
        this.groupType = groupType;
        this.qualifier = qualifier;
        this.inner = inner;
        this.flags = flags;
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException {
        // The context's current result is saved and restored in finally, so whatever getFieldValue
        // does to it is undone for the caller on every path, whether it returns a value, returns
        // null or throws.
        Object oldResult = context.getResult( true );
        try {
            if( getFieldRef() instanceof Field ) {
                try {
                    Object result = context.getFieldValue( true, (Field)getFieldRef() );
                    if( nullAsDefault && result == null ) {
                        result = ConstantFormula.defaultInstance; // siehe #nullAsDefault
                    }
                    return result;
                } catch( ReportException ex ) {
                    // Only errors from type 13 fields, which are the ones cast to FormulaField,
                    // get the field name and this reference's position, so the message points at
                    // where the formula is used.
                    if( ex instanceof FormulaException ) {
                        Field field = (Field)getFieldRef();
                        if( field.getType() == 13 ) {
                            // Name und Position der Referenz an den Fehler der Formel setzen
                            FormulaException fe = (FormulaException)ex;
                            fe.setFormulaName( field.getName() );
                            fe.setPosition( getPosition() );
                        }
                    }
                    // With nullAsDefault, a failing field still yields the default constant and
                    // the annotated exception is dropped.
                    if( nullAsDefault ) {
                        return ConstantFormula.defaultInstance;
                    }
                    throw ex;
                }
            } else if( getFieldRef() instanceof String ) {
                // A name is resolved only once. On success fieldRef holds a Field and the
                // recursive call takes the first branch. If the name is not found the result is
                // null, with a warning only when warnings are enabled.
                if( resolveField( context ) ) {
                    return eval( context );
                }
                if( BaseUtils.isWarn() ) {
                    BaseUtils.warning( "Field: " + getFieldRef() + " not found." );
                }
                return null;
            } else {
                // Neither a Field nor a String, for example null, gives no value.
                return null;
            }
        } finally {
            context.setResult( oldResult );
        }
    }

    /**
     * @param context {@link EvalContext}
     * @return true, wenn das Feld aufgelöst werden konnte
     * @throws ReportException wenn die Suche des Feldes fehlschlägt
     */
    boolean resolveField( EvalContext context ) throws ReportException {
        Field currentField = null;
        // With a group type, the lookup gets the raw name plus alias, qualifier and flags. Without
        // one, only the trimmed name is searched, so ' Sales ' is looked up as 'Sales'. Errors
        // from the plain lookup are wrapped in a FormulaException at this position, while errors
        // from the group lookup pass through unchanged.
        if( getGroupType() != GROUP_TYPE_NONE ) {
            currentField = context.getFieldByName( true, getGroupType(), (String)getFieldRef(), tableAlias, qualifier, flags );
        } else {
            try {
                currentField = context.getFieldByName( true, ( (String)getFieldRef() ).trim(), false );
            } catch( ReportException exception ) {
                throw new FormulaException( exception, getPosition() );
            }
        }
        if( currentField != null ) {
            // Caching the Field changes this node for good: later calls and toString see the
            // Field, not the name.
            fieldRef = currentField;
            return true;
        }
        // When the name is not found, fieldRef stays a string, so the next call searches again.
        return false;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException {
        // A name that still cannot be resolved falls through to the FieldRequired error at the
        // end.
        if( getFieldRef() instanceof String ) {
            resolveField( context );
        }
        if( getFieldRef() instanceof Field ) {
            // Type 12 fields report value type 11 instead of asking the field.
            if( ( (Field)getFieldRef() ).getType() == 12 ) {
                return 11;
            }
            // A type 13 field whose formula type is not 0 cannot be referenced here and raises
            // UserFormulaOnly.
            if( ( (Field)getFieldRef() ).getType() == 13
                    && ( (FormulaField)getFieldRef() ).getFormulaType() != 0 ) {
                throw FormulaException.create( ErrorCode.UserFormulaOnly, getPosition() );
            }
            if( getFieldRef() instanceof FormulaField ) {
                // Referring to the formula field currently being processed by the context is a
                // direct self reference.
                if( getFieldRef() == context.getFormulaField() ) {
                    FormulaException ex = FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
                    ex.setFormulaField( context.getFormulaField() );
                    throw ex;
                }
                FormulaField formulaField = (FormulaField)getFieldRef();
                // The referenced formula is validated in a summary scope, or when its value type
                // is still -1. A stored error, including a depending error, is rethrown here. A
                // FormulaException is relabelled with the field name and this position, and any
                // other Throwable that is not a ReportException is wrapped.
                if( context.isSummaryScope() || formulaField.getValueType() == -1 ) {
                    Validity validity = formulaField.validate();
                    if( validity.hasState( Validity.States.ERROR, Validity.States.DEPENDING_ERROR ) && validity.getErrorData() instanceof Throwable ) {
                        Throwable errorDetention = (Throwable)validity.getErrorData();
                        if( errorDetention instanceof FormulaException ) {
                            // Name und Position der Referenz an den Fehler der Formel setzen
                            FormulaException e = (FormulaException)errorDetention;
                            e.setFormulaName( formulaField.getName() );
                            e.setPosition( getPosition() );
                            throw (FormulaException)errorDetention;
                        } else if( errorDetention instanceof ReportException ) {
                            throw (ReportException)errorDetention;
                        } else {
                            throw ReportExceptionFactory.createReportExceptionWithCause( errorDetention );
                        }
                    }
                }
            }
            // cachedValueType is overwritten on each successful call.
            cachedValueType = ( (Field)getFieldRef() ).getValueType();
            return cachedValueType;
        }
        throw FormulaException.create( ErrorCode.FieldRequired, getPosition() );
    }

    @Override
    public void checkContext( EvalContext context, int valueTypeRef ) throws ReportException {
        // Only the extra formula given at construction is checked against the context; the field
        // itself is not checked here.
        if( inner != null ) {
            inner.checkContext( context, valueTypeRef );
        }
    }

    /**
     * Wenn Summary und das Field ein Formelfeld ist, was auf Print liegt -> Fehler
     *
     * @param f Field
     * @throws ReportException
     */
    private void checkSummaryTime( Object f ) throws ReportException {
        // Null and non-formula fields pass. A formula field whose evaluation time is 2 raises
        // SummayExecTimeError naming that field.
        if( f != null ) {
            if( f instanceof FormulaField ) {
                FormulaField ff = (FormulaField)f;
                if( ff.getEvaluateTime() == 2 ) {
                    throw FormulaException.create( ErrorCode.SummayExecTimeError, getPosition(), ff.getName() );
                }
            }
        }
    }

    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException {
        if( getFieldRef() instanceof Field ) {
            Field field = (Field)getFieldRef();
            try {
                // The field type decides the time: types 11 and 12 give 2, type 13 gives the
                // formula's own time, types 14 and 17 give 1, and type 16 gives 0. Any other type
                // leaves the switch and raises UnsupportedUseOf.
                switch( field.getType() ) {
                    case 11:
                        // A summary whose main and second fields are both prompt fields gets time
                        // 0 and skips the strict-mode check.
                        if( field instanceof SummaryField ) {
                            Field mainField = ( (SummaryField)field ).getField();
                            Field sndField = ( (SummaryField)field ).getField2nd();
                            if( mainField != null && mainField instanceof PromptField && sndField != null
                                    && sndField instanceof PromptField ) {
                                return 0;
                            }
                        }
                        // In strict mode, a summary over a formula field with time 2 is an error
                        // rather than simply time 2.
                        if( context.isStrictMode() ) {
                            checkSummaryTime( field.getField() );
                        }
                        return 2;
                    case 12:
                        return 2;
                    case 13:
                        FormulaField ff = (FormulaField)field;
                        return ff.getEvaluateTime();
                    case 14:
                        return 1;
                    case 16:
                        return 0;
                    case 17:
                        return 1;
                }
            } catch( ReportException e1 ) {
                if( e1 instanceof FormulaException ) {
                    if( field.getType() == 13 ) {
                        // Name und Position der Referenz an den Fehler der Formel setzen
                        FormulaException fe = (FormulaException)e1;
                        fe.setFormulaName( field.getName() );
                        fe.setPosition( getPosition() );
                    }
                }
                throw e1;
            }
            throw FormulaException.create( ErrorCode.UnsupportedUseOf, getPosition(), "field", field.getName() ); // NON-NLS
        } else if( getFieldRef() instanceof String ) {
            // A name that cannot be resolved is given time 2.
            if( resolveField( context ) ) {
                return getEvaluateTime( context );
            }
            return 2;

        } else {
            // A null reference counts as time 0.
            return 0;
        }

    }

    @Override
    public String toString() {
        // An unresolved name with alias T1 gives 'field Sales, field T1', while a resolved
        // reference shows the field name; the inner formula, if any, is appended after a comma.
        String result = "field ";
        if( getFieldRef() == null ) {
            return result;
        } else if( getFieldRef() instanceof String ) {
            result += getFieldRef();
            if( tableAlias != null ) {
                result += ", field " + tableAlias; // NON-NLS
            }
            if( qualifier != null ) {
                result += ", field " + qualifier; // NON-NLS
            }
        } else if( getFieldRef() instanceof Field ) {
            result += ( (Field)getFieldRef() ).getName();
        }
        if( inner != null ) {
            result += ", " + inner.toString();
        }
        return result;
    }

    @Override
    public String toSql( EvalContext context, Database database, boolean pass1, boolean isCondition2 )
            throws ReportException {

        // A name that cannot be resolved cannot be expressed in SQL.
        if( getFieldRef() instanceof String ) {
            if( !resolveField( context ) ) {
                throw FormulaCalendar.createSqlNotSupportedException();
            }
        }

        Field field = (Field)getFieldRef();
        String settigCondition = ""; // NON-NLS
        // For value type 8 in a condition (isCondition2), ' <> 0' is appended; only types 14 and
        // 17 use this suffix.
        if( field.getValueType() == 8 && isCondition2 ) {
            settigCondition = " <> 0";
        }

        switch( field.getType() ) {
            case 11: {
                SummaryField sumField = (SummaryField)field;
                // Only a summary without a second field and without a group maps to an aggregate;
                // operation 0 over field Amount gives 'SUM (Amount)'. Other operations throw, and
                // a grouped summary breaks out to the final exception.
                if( sumField.getField2nd() == null && sumField.getGroup() == null ) {
                    String result = ""; // NON-NLS
                    switch( sumField.getSummaryOperation() ) {
                        case 0:
                            result = "SUM"; // NON-NLS
                            break;
                        case 1:
                            result = "AVG"; // NON-NLS
                            break;
                        case 4:
                            result = "MAX"; // NON-NLS
                            break;
                        case 5:
                            result = "MIN"; // NON-NLS
                            break;
                        case 6:
                            result = "COUNT"; // NON-NLS
                            break;
                        default:
                            throw FormulaCalendar.createSqlNotSupportedException();
                    }
                    result += " (" + sumField.getField().getName() + ")"; // NON-NLS
                    return result;
                }
                break;
            }
            case 13: {
                try {
                    // The referenced formula's SQL is embedded in parentheses, and a null result
                    // gives an empty string. If any part cannot run on the database, the first
                    // stored part exception is thrown.
                    ToSQLResult parts = ( (FormulaField)field ).toSql( database, false );
                    if( parts == null ) {
                        return "";
                    }
                    if( parts.hasNonDBPart() ) {
                        throw (ReportException)parts.getPartExceptions().get( 0 );
                    }
                    return "(" + parts.getSqlResult() + ")"; // NON-NLS
                } catch( FormulaException e ) {
                    // nun passt auch der Name
                    e.setFormulaName( ( (FormulaField)field ).getName() );
                    e.setPosition( getPosition() );
                    throw e;
                }
            }
            case 14: {
                return database.getSqlIdentifier_Alias( null, ( (DatabaseField)field ).getName() ) + settigCondition;
            }
            case 16: {
                // In pass 1, the prompt's placeholder name stands in for its value; otherwise the
                // current prompt value is written as a SQL literal.
                if( pass1 ) {
                    // Platzhalter statt des Wertes
                    return field.getPlaceholderName();
                } else {
                    return ConstantFormula.valueToSql( ( (PromptField)field ).getPromptValue(), context, database );
                }
            }
            case 17: {
                // The expression and the optional ' <> 0' are wrapped in parentheses so that they
                // stay one operand.
                return "(" + ( (SQLField)field ).getSQLExpression() + settigCondition + ")"; // NON-NLS Klammern
            }
            default:
                break;
        }
        throw FormulaCalendar.createSqlNotSupportedException();
    }

    @Override
    public Formula optimize( EvalContext context ) throws ReportException {
        try {
            // The optimizing flag detects a second entry into optimize on this node while the
            // first is still running, meaning the referenced formula leads back here; this is
            // reported as ErrorSelfReference. The finally block resets the flag on every exit
            // path.
            if( optimizing ) {
                FormulaException ex = FormulaException.create( ErrorCode.ErrorSelfReference, getPosition(), (Object[])null );
                throw ex;
            }
            optimizing = true;
            if( getFieldRef() instanceof String ) {
                if( !resolveField( context ) ) {
                    return this;
                }
            }
            Field field = (Field)getFieldRef();
            if( field == null ) {
                return this;
            }

            switch( field.getType() ) {
                case 13: {
                    FormulaField formulaField = (FormulaField)field;
                    // The formula tree is built through the context on demand, before it is read.
                    if( formulaField.getFormulaTree() == null ) {
                        context.getFormulaFor( formulaField );
                    }
                    Formula formula = formulaField.getFormulaTree();
                    VariableDeclaration variable = null;
                    // Only for syntax 1002 is the local variable 'formula' looked up and handed to
                    // a NamedFormula result; otherwise null is set.
                    if( formulaField.getSyntax() == 1002
                            && formulaField.getLocalVariables() != null ) {
                        variable = formulaField.getLocalVariables().getVariable( "formula" );
                    }

                    if( formulaField.getFormulaTree() != null ) {
                        Formula rc;
                        // An already optimized tree is reused instead of being optimized again.
                        if( formulaField.isOptimized() ) {
                            rc = formula;
                        } else {
                            rc = formula.optimize( context );
                        }
                        if( rc instanceof NamedFormula ) {
                            ( (NamedFormula)rc ).setVariable( variable );
                        }
                        int exectime = -1;
                        // When indexOfField gives -1, time 0 stays 0 and anything else becomes 2,
                        // so eval 1 gives 2. Otherwise the larger value wins, so find 1 and eval 0
                        // give 1.
                        int exectimeFind = FormulaTypeNames.indexOfField( rc );
                        int exectimeEval = rc.getEvaluateTime( context );
                        if( exectimeFind == -1 ) {
                            exectime = exectimeEval == 0 ? 0 : 2;
                        } else {
                            exectime = Math.max( exectimeFind, exectimeEval );
                        }
                        // Only a time 0 formula replaces this reference with its optimized tree;
                        // any other time keeps this node.
                        if( exectime == 0 ) {
                            // in diesem Fall wird die optimierte Formel direkt verwendet
                            return rc;
                        }
                        return this;
                    }
                    return this;
                }
                case 16: {
                    PromptField prompt = (PromptField)field;
                    // In strict mode, an unset prompt becomes a placeholder that carries only its
                    // value type.
                    if( context.isStrictMode() && !prompt.isValueSet() ) {
                        return new ValueTypePlaceholder( field.getValueType() );
                    } else if( prompt.isSubreportLink() ) {
                        return this;
                    } else if( prompt.isValueSet() ) {
                        // A set prompt becomes a constant. An interval AST is wrapped with its own
                        // type and position, any other AST is optimized, and a plain value gets
                        // this reference's position.
                        if( prompt.getFormulaAst() != null ) {
                            if( prompt.getFormulaAst() instanceof IntervalNode ) {
                                IntervalNode intervalNode = (IntervalNode)prompt.getFormulaAst();
                                return new ConstantFormula( intervalNode, intervalNode.getValueType( context ), intervalNode.getPosition() );
                            } else {
                                return prompt.getFormulaAst().optimize( context );
                            }
                        } else {
                            return new ConstantFormula( prompt.getPromptValue(), prompt.getValueType(), getPosition() );
                        }
                    } else {
                        return this;
                    }
                }
                default:
                    return this;
            }
        } finally {
            optimizing = false;
        }
    }

    /**
     * @return {@link #flags}
     */
    public int getFlags() {
        return flags;
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException {
        // Registers the context's current formula field as a holder on the referenced field. A
        // name is looked up directly, with the last argument true only while no summary is
        // running. A found field is cached, and a missing one registers nothing.
        if( getFieldRef() == null ) {
            return;
        }
        Field field = null;
        if( getFieldRef() instanceof Field ) {
            field = (Field)getFieldRef();
        } else {
            try {
                field = context.getFieldByName( false, (String)getFieldRef(), !context.isSummaryRunning() );
            } catch( ReportException exception ) {
                throw new FormulaException( exception, getPosition() );
            }
            if( field == null ) {
                return;
            }
            fieldRef = field;
        }
        field.addReferenceHolder( context.getFormulaField() );
    }

    /**
     * @return the table Field name can by part of
     */
    public String getTableAlias() {
        return tableAlias;
    }

    /**
     * @return the qualifier, or null if not set
     */
    public String getQualifier() {
        return qualifier;
    }

    /**
     * Ab jetzt wird statt null bzw. eines Fehlers {@link ConstantFormula#defaultInstance} geliefert
     */
    public void enableNullAsDefault() {
        // Only the Field branch of eval is affected: a null value or a failure then gives the
        // default constant.
        nullAsDefault = true;
    }

    /**
     * @return fieldRef
     */
    public Object getFieldRef() {
        return fieldRef;
    }

    /**
     * @return groupType
     */
    public int getGroupType() {
        return groupType;
    }

    /**
     *
     * @return die zusätzliche Formel, oder null
     */
    public Formula getInner() {
        return inner;
    }

    @Override
    public FormulaReference[] getChildren() {
        // A field reference is a leaf of the syntax tree, and callers get null rather than an
        // empty array.
        return null;
    }

}

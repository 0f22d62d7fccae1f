/*
 * Expression node for a report field that is held either as a Field object or as a name that is
 * looked up on first use. eval, getValueType, getEvaluateTime, toSql and optimize each call
 * resolve while value is still a String. A successful lookup overwrites value with the Field, so
 * later calls skip the search. setReferencing does its own lookup through a ReportContext and also
 * stores the found field. It then registers the owning formula as a holder of that field.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportUtils;
import com.inet.report.SQLField;
import com.inet.report.SummaryField;

import java.io.Serializable;

/**
 * Node which holds a Field.
 */
final class FieldRef implements Expression, Serializable {

    /**
     * Field reference, either a Field or the name of the field.
     */
    Object value;

    /**
     * Optional field identification.
     */
    String qualifier1;

    /**
     * Additional field identification.
     */
    String qualifier2;

    /**
     * The table index used to resolve the field name, or -1.
     */
    final int tableIndex;

    /**
     * Additional expression, shown in the string representation.
     */
    final Expression extraTree;

    /**
     * Options passed on when the field is resolved by its table index.
     */
    private final int options;

    /**
     * Some configuration parameters holder.
     */
    final ExpressionOptions config;

    /**
     * Creates a reference to a field or field name without table index.
     *
     * @param value Field object or field name;
     * @param FMP   protocol info
     */
    FieldRef( Object value, FormulaEngine FMP ) {
        // Leaves qualifier1 null and tableIndex at -1, so resolve looks the name up with
        // findFieldByName after trimming it, and toString prints no qualifiers.
        this.config = FMP.location;
        this.value = value;
        qualifier2 = null;
        tableIndex = -1;
        extraTree = null;
        options = 0;
    }

    /**
     * Constructor for fields and joins.
     *
     * @param joinField      non-<code>null</code> Field object or the field name;
     * @param qualifier      optional field identifier. It can be <code>null</code>.
     * @param qualifier2     additional field identifier. It can be <code>null</code>.
     * @param index          the tableIndex if the value is considered as a name;
     * @param FMP            protocol info;
     * @param extraTreeAtend additional expression;
     * @param options        options used when resolving the field
     */
    FieldRef( Object joinField, String qualifier, String qualifier2, int index, FormulaEngine FMP,
              Expression extraTreeAtend, int options ) {
        this.config = FMP.location;
        this.value = joinField;
        this.qualifier1 = qualifier;
        // Any index other than -1 makes resolve call findField with both qualifiers and options
        // instead of the plain name lookup.
        tableIndex = index;
        this.qualifier2 = qualifier2;
        extraTree = extraTreeAtend;
        this.options = options;
    }

    @Override
    public final Object eval( FormulaEngine FMP ) throws ReportException {
        // A name is resolved first and then eval recurses once; after a successful resolve value
        // is a Field, so the recursion stops in the first branch. An unknown name gives null and
        // is logged only when warnings are enabled. A null value also gives null.
        if( value instanceof Field ) {
            return FMP.report.getFieldValue( true, (Field)value );
        } else if( value instanceof String ) {
            if( resolve( FMP ) ) {
                return eval( FMP );
            }
            if( ReportUtils.isWarningEnabled() ) {
                ReportUtils.logError( "Field: " + value + " not found." );
            }
        }
        return null;
    }

    /**
     * Try to resolve the field for name
     *
     * @param FMP protocol info
     * @return <code>true</code> if the field is resolved
     * @throws ReportException
     */
    private boolean resolve( FormulaEngine FMP ) throws ReportException {
        Field field;
        // The table-index lookup passes the name untrimmed, while the name-only lookup trims it,
        // so " Amount " is found only on the second path.
        if( tableIndex != -1 ) {
            field = FMP.report.findField( true, tableIndex, (String)value, qualifier1, qualifier2, options );
        } else {
            field = FMP.report.findFieldByName( true, ((String)value).trim(), false );
        }
        if( field != null ) {
            // Overwriting value here is what makes every later call on this node use the Field
            // directly; a failed lookup leaves the String so the next call searches again.
            value = field;
            return true;
        }
        return false;
    }

    public final int getValueType( FormulaEngine FMP ) throws ReportException {
        if( this.value instanceof String ) {
            // The result of resolve is ignored here; an unknown name stays a String and falls
            // through to the "A field is needed here" exception below.
            resolve( FMP );
        }
        if( this.value instanceof Field ) {
            // A field of type 12 reports value type 11 instead of its own getValueType.
            if( ((Field)this.value).getType() == 12 ) {
                return 11;
            }
            // Type 13 is labelled a formula field in getEvaluateTime, which is why the cast to
            // FormulaField is used; any formula type other than 0 is rejected.
            if( ((Field)this.value).getType() == 13 && ((FormulaField)this.value).getFormulaType() != 0 ) {
                //only formulas are allowed here (no property, no selection formulas)
                throw ReportExceptionFactory
                    .createReportException( FMP.report.getEngine(),
                        "Property-, Record selection- and Group selection formulas cannot be used here :"
                            + this.value );
            }
            return ((Field)this.value).getValueType();
        }

        throw ReportExceptionFactory.createReportException( FMP.report.getEngine(), "A field is needed here :" + this.value );
    }

    public final void checkContext( FormulaEngine FMP, int inEvalTime ) throws ReportException {
        // Validation not required.
    }

    public final int getEvaluateTime( FormulaEngine FMP ) throws ReportException {
        if( value instanceof Field ) {
            Field field = (Field)value;
            switch( field.getType() ) {
                case 11: { // summary field
                    // A summary over a database field, in either its first or second field,
                    // returns 1 at once without inspecting formulas.
                    if( (field.getField() instanceof DatabaseField) ||
                        (((SummaryField)field).getField2nd() instanceof DatabaseField) ) {
                        return 1;
                    }

                    // Otherwise the result is the larger evaluate time of the two summarized
                    // formulas. Trees are built on demand, and a formula whose tree is still null
                    // afterwards adds 0. Example: first tree gives 1, second gives 2, result 2.
                    int returnVal = 0;
                    if( field.getField() instanceof FormulaField ) {
                        FormulaField ff = (FormulaField)field.getField();
                        if( ff.fmTree == null ) {
                            FMP.buildTree( ff );
                        }
                        if( ff.fmTree != null ) {
                            returnVal = ff.fmTree.getEvaluateTime( FMP );
                        }
                    }
                    if( ((SummaryField)field).getField2nd() instanceof FormulaField ) {
                        FormulaField ff = (FormulaField)((SummaryField)field).getField2nd();
                        if( ff.fmTree == null ) {
                            FMP.buildTree( ff );
                        }
                        if( ff.fmTree != null ) {
                            returnVal = Math.max( ff.fmTree.getEvaluateTime( FMP ), returnVal );
                        }
                    }
                    return returnVal;
                }
                case 12:
                    return 2;
                case 13: // formula field
                    return ((FormulaField)field).getEvaluateTime();
                case 14: // database field
                    return 1;
                case 16: // prompt field
                    return 0;
                case 17: // SQL expression field
                    return 1;
                default:
                    // Any field type without a case here, including 15, is rejected through the
                    // formula state.
                    throw FMP.formulaState.createException( "Unsupported use of field " + field.getName() );
            }
        }
        if( value instanceof String ) {
            // A resolved name recurses into the Field branch; an unknown name reports 2, the same
            // as a type 12 field. A null value falls through to 0.
            if( resolve( FMP ) ) {
                return getEvaluateTime( FMP );
            }
            return 2;
        }
        return 0;
    }

    public final String toString() {
        // Qualifiers appear only while value is an unresolved name. Example: name "a" with
        // qualifier1 "b" gives "field a, field b", and after resolving only the field name is
        // shown. A null value returns "field " without the extra tree.
        String string = "field ";
        if( value == null ) {
            return string;
        }
        if( value instanceof String ) {
            string += value;
            if( qualifier1 != null ) {
                string += ", field " + qualifier1;
            }
            if( qualifier2 != null ) {
                string += ", field " + qualifier2;
            }
        } else if( value instanceof Field ) {
            string += ((Field)value).getName();
        }
        if( extraTree != null ) {
            string += ", " + extraTree.toString();
        }
        return string;
    }

    public final String toSql( FormulaEngine FMP, Database db, boolean param, boolean addComparision0 )
            throws ReportException {
        if( value instanceof String ) {
            // A name that cannot be resolved cannot be turned into SQL, so the node fails instead
            // of emitting the raw name.
            if( !resolve( FMP ) ) {
                //it is not a field and it is not allowed here
                throw FormulaErrors.notSupported();
            }
        }
        final Field field = (Field)value;
        // The " <> 0" suffix is prepared only when the field value type is 8 and the caller asks
        // for it. It is appended only for database fields and, inside the parentheses, for SQL
        // expression fields.
        final String pZentField = (field.getValueType() == 8 && addComparision0)
            ? " <> 0"
            : null;
        switch( field.getType() ) {
            case 14:
                final DatabaseField dbField = (DatabaseField)field;
                return db.getSqlIdentifier_Alias( null, dbField.getName() ) + (pZentField != null ? pZentField : "");
            case 13:
                final FormulaField formField = (FormulaField)field;
                return "(" + formField.toSql( FMP.report.getEngine() ) + ")";
            case 16:
                // With param set the placeholder name is emitted; otherwise the current prompt
                // value is written as a SQL literal.
                if( param ) {
                    final String placeHolderName = field.getPlaceholderName();
                    return placeHolderName;
                }
                final Object value = ((PromptField)field).getPromptValue();
                return FormulaValue.toSqlLiteral( value, FMP, db );
            case 11:
                final SummaryField sumField = (SummaryField)field;
                // Only a plain summary with no second field and no group maps to an aggregate.
                // Example: operation 6 on field "Amount" gives "COUNT (Amount)". The column name
                // is used as is, not passed through getSqlIdentifier_Alias.
                if( sumField.getField2nd() != null || sumField.getGroup() != null ) {
                    //no support here - it is not allowed here
                    throw FormulaErrors.notSupported();
                }
                String sql = "";
                switch( sumField.getSummaryOperation() ) {
                    case 0:
                        sql = "SUM";
                        break;
                    case 1:
                        sql = "AVG";
                        break;
                    case 6:
                        sql = "COUNT";
                        break;
                    case 4:
                        sql = "MAX";
                        break;
                    case 5:
                        sql = "MIN";
                        break;
                    default:
                        throw FormulaErrors.notSupported();
                }
                sql += " (" + sumField.getField().getName() + ")";
                return sql;
            case 17:
                final SQLField skField = (SQLField)field;
                return "(" + skField.getSQLExpression() + (pZentField != null ? pZentField : "") + ")";
            default:
                throw FormulaErrors.notSupported();
        }
    }

    public final Expression optimize( FormulaEngine FMP ) throws ReportException {
        if( value instanceof String ) {
            // An unknown name leaves the node unchanged, so optimizing never fails because of a
            // missing field.
            if( !resolve( FMP ) ) {
                return this;
            }
        }
        final Field field = (Field)value;
        if( field == null ) {
            return this;
        }
        switch( field.getType() ) {
            case 13:
                FormulaField formField = (FormulaField)field;
                if( formField.fmTree != null ) {
                    Expression engine = formField.isOptimized()
                        ? formField.fmTree
                        : formField.fmTree.optimize( FMP );
                    // The formula's tree replaces this node only when getEvaluateTimeReal is 0;
                    // otherwise the reference is kept.
                    if( formField.getEvaluateTimeReal() == 0 ) {
                        return engine;
                    }
                }
                break;
            case 16:
                PromptField promptField = (PromptField)field;
                // A prompt that is a subreport link keeps its reference. Any other prompt becomes
                // a constant FormulaValue holding the current prompt value and the field's value
                // type.
                if( promptField.isSubreportLink() ) {
                    return this;
                }
                return new FormulaValue( promptField.getPromptValue(), field.getValueType(), config );
        }
        return this;
    }

    /**
     * Return the configuration options
     *
     * @return options
     */
    public final int getOptions() {
        // Returns the options passed to the second constructor, or 0 for nodes made by the first.
        return options;
    }

    public final void setReferencing( FormulaEngine FMP, FormulaField formulaField, ReportContext seCon ) throws ReportException {
        Field field = null;
        if( value == null ) {
            return;
        } else if( value instanceof Field ) {
            field = (Field)value;
        } else {
            // The last lookup argument is true only when the context's engine is not top level.
            // The name is not trimmed here, unlike in resolve. An unknown name returns silently
            // without registering anything.
            field = seCon.findFieldByName( false, (String)value, !ReportUtils.isTopLevel( seCon.getEngine() ) );
            if( field == null ) {
                return;
            }
            value = field;
        }
        // Registers the formula that contains this node as a holder of the field, whether the
        // field was stored already or was just looked up.
        field.addReferenceHolder( formulaField );
    }
}

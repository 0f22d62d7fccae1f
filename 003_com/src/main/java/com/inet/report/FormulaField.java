package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.formula.BaseEvaluator;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaProcessor;
import com.inet.report.formula.FormulaScope;
import com.inet.report.formula.FormulaTypeNames;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.LocalVariableTable;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParserToken;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 *  A field displaying the result of a formula.
 */
public class FormulaField extends Field implements ReferenceHolder, Validatable, IFormulaData {

    private static final long serialVersionUID = 1656566205658148711L;

    /** Type of a user formula. */
    public static final int FORMULA_USER = 0;

    /** Type of a record selection formula. */
    public static final int FORMULA_RECORD_SELECTION = 1;

    /** Type of a group selection formula. */
    public static final int FORMULA_GROUP_SELECTION = 2;

    /** this typedef identifies the formula being a property formula. */
    public static final int FORMULA_PROPERTY = 3;

    /** Constant for the default null behavior. Null values are kept as null.
     */
    public static final int TREAT_NULL_AS_NULL = 0;

    /** Constant for the null behavior. The null values of all fields of a formula
     *  will be replaced by 0, "" or false depending on the type of the field.
     */
    public static final int TREAT_NULL_BY_DEFAULT = 1;

    /** Constant for the null behavior. A condition formula will throw an
     *  exception if a field is null.
     */
    public static final int TREAT_NULL_BY_EXCEPTION = 2;

    /** Zustand, dass der Formel-Typ noch nicht bestimmt wurde. */
    public static final int VALUE_TYPE_PENDING = -0xFF;

    /** The evaluate time of the field is not known. */
    public static final int UNSPECIFIED_EVALUATE_TIME = -1;

    /** The field is evaluated before the records are read. */
    public static final int BEFORE_READING_RECORDS = 0;

    /** The field is evaluated while the records are read. */
    public static final int WHILE_READING_RECORDS = 1;

    /** The field is evaluated while the records are printed. */
    public static final int WHILE_PRINTING_RECORDS = 2;

    /**
     * Marks crystal syntax formulas
     */
    public static final int SYNTAX_CRYSTAL = 1001;

    /**
     * Marks basic syntax formulas
     */
    public static final int SYNTAX_BASIC = 1002;

    /**
     * Should this formula use basic syntax as opposed to Crystal syntax?
     */
    private int syntaxMode = SYNTAX_CRYSTAL; // crystal by default

    /** The formula text. */
    private String formula = "";

    /** The formula Tree used here. */
    @Deprecated
    public transient Formula fmTree;

    /** Flag that reminds if the tree has been optimized yet. */
    private transient boolean optimized;

    /** list with the local variables of the formula */
    private LocalVariableTable localVariables;

    /** the behavior of the formula if a field is null. Default is TREAT_NULL_AS_NULL */
    private int nullBehavior = TREAT_NULL_AS_NULL;

    /**
     * The cached evaluate time.
     */
    private int cachedEvaluateTime = UNSPECIFIED_EVALUATE_TIME;

    /**
     * Loop counter, reset before each evaluation.
     */
    public int loopCount;

    /** the enabled state of the formula field. */
    boolean enabled = true;

    /**
     * This flag indicates that references are currently set.
     */
    private boolean settingReferences = false;

    /**
     * This flag indicates that the formula is currently set.
     */
    private boolean settingFormula = false;

    /** The result of the last evaluation. */
    private transient Object cachedRowValue;

    /** The current row position. */
    private transient int lastRowPosition;

    /** Whether the result of the last evaluation was stored. */
    private transient boolean hasCachedRowValue;

    /** Used to cache the result inside of groups and pages. */
    private transient Object cachedValue;

    private Field currentField;

    private Object dataContext;

    private Object valueOwner;

    private Object[] rowValues;

    int formulaType;

    /** property token for property formulas */
    int propertyToken;

    /** element of a property formula */
    ReportComponent propertyElement;

    private boolean clean = false;

    /**
     * The field is currently evaluation {@link #getEvaluateTime()}.
     */
    private boolean evaluatingTime = false;

    /**
     * The field is currently checking {@link #isUsed()}.
     */
    private boolean checkingUsed = false;

    /**
     * Restrict constructor runtime scope.
     */
    FormulaField( ReportRenderer report ) {
        type = 13;
        this.report = report;
        valueOwner = this;
    }

    /**
     * Gets the element of a property formula.
     * 
     * @return the element or null if not used.
     */
    public ReportComponent getElementOfPropertyFormula() {
        return propertyElement;
    }

    /**
     * Evaluate this formula.
     * @throws ReportException if an exception occurs
     * @throws FormulaException if an exception occurs
     *
     */
    Object evaluate( Field field, Object dataContext ) throws ReportException {
        setDataContext( dataContext );
        setCurrentField( field );
        return evaluateWith( field, dataContext, report.getFormulaFactory().getEvaluator( this, dataContext, getCurrentField() ) );
    }

    /**
     * Evaluate this formula with a specific formula instance.
     */
    Object evaluateWith( Field field, Object dataContext, FormulaProcessor evaluator ) throws ReportException {
        try {
            setDataContext( dataContext );
            setCurrentField( field );
            loopCount = 0;

            if( getFormulaTree() == null ) {
                // With no formula tree the cached evaluate time may be stale, so it is cleared to
                // force resolveEvaluateTime to compute it again.
                cachedEvaluateTime = UNSPECIFIED_EVALUATE_TIME;
            }

            // Optimize formala if not allready done.
            if( !optimized && getFormulaTree() != null ) {

                // Wert bestimmen, damit beim Optimieren der Null-Wert ersetzt werden kann.
                if( valueType < 0 && getNullBehavior() != 0 ) {
                    // A pending value type means value-type resolution is already running for this
                    // field further up the stack, so the formula refers to itself.
                    if( valueType == VALUE_TYPE_PENDING ) {
                        // Es wird wieder versucht den Selbstbezug zu uebergehen.
                        FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
                        fe.setFormulaField( this );
                        throw fe;
                    } else if( valueType == UNSPECIFIED_EVALUATE_TIME ) {
                        // Problem mit Selbstbezug wird erkannt
                        valueType = VALUE_TYPE_PENDING;
                        try {
                            valueType = evaluator.resolveValueType( true );
                        } finally {
                            // If resolving threw, the marker is still set; it is reset so later
                            // calls can retry instead of reporting a false self reference.
                            if( valueType == VALUE_TYPE_PENDING ) {
                                valueType = UNSPECIFIED_EVALUATE_TIME;
                            }
                        }
                    }
                }

                evaluator.optimize();
                optimized = true;
            }

            // errors of the evaluate time are only raised from compatibility level 9 on
            try {
                resolveEvaluateTime( true, true );
            } catch( FormulaException ex ) {
                if( CrossTabColorUtil.getIntProperty( "compatibilityLevel", 10 ) >= 9 ) {
                    throw ex;
                }
            }

            DataSource2 dataSource = ((EvalContext)evaluator).getDataSource();

            // cache depending on the evaluate time

            if( cachedEvaluateTime == BEFORE_READING_RECORDS && !dataSource.isCacheDisabled() ) {
                // A formula evaluated before reading records is computed once and then served for
                // every row until invalidateRowCache or resetRowState clears cachedValue.
                if( cachedValue == null ) {
                    cachedValue = evaluator.evaluate();
                    if( cachedValue == null ) {
                        // The field itself marks a stored null result, because a null cachedValue
                        // means "not yet computed" and would force re-evaluation on every call.
                        cachedValue = this;
                    }
                }
                // The null marker is turned back into null before returning, so callers never see
                // the field as a value.
                if( cachedValue == this ) {
                    return null;
                }
                return cachedValue;
            } else if( dataSource.isRowBased() && cachedEvaluateTime == FormulaField.WHILE_READING_RECORDS && !dataSource.isCacheDisabled() ) {

                // Row positions from the data source are taken as one-based, so one is subtracted
                // to get the array index; position 1 maps to slot 0.
                int currRow = dataSource.getRowPosition() - 1;
                if( cachedValue == null ) {
                    int numRow = dataSource.getRowCount();
                    // The per-row cache array has one slot per row, with at least one slot so an
                    // empty data source still gets a usable array.
                    cachedValue = new Object[(numRow == 0) ? 1 : numRow];
                }

                // Out-of-range positions are clamped into the array, for example position 0 gives
                // index -1 and is read from slot 0, and a position past the last row reuses the
                // last slot.
                if( currRow < 0 ) {
                    currRow = 0;
                }
                if( currRow >= ((Object[])cachedValue).length ) {
                    currRow = ((Object[])cachedValue).length - 1;
                }
                Object value = ((Object[])cachedValue)[currRow];
                if( value == null ) {
                    value = evaluator.evaluate();
                    if( value == null ) {
                        // Same null marker as above, stored per row so a null result is not
                        // recomputed for that row.
                        value = this; // marker to indicate and non-calculated value
                    }
                    ((Object[])cachedValue)[currRow] = value;
                }
                if( value == this ) {
                    return null;
                }
                return value;

            } else if( !dataSource.isRowBased() ) {
                // Without row positions there is nothing to key a cache on, so the formula is
                // evaluated on every call.
                return evaluator.evaluate();
            } else {
                // Reduce the number of evaluations by caching the result as long as we are on the same row
                int currPos = dataSource.getRowPosition();
                // The last result is reused only while the row position has not changed since the
                // previous call.
                if( !hasCachedRowValue || lastRowPosition != currPos ) {
                    cachedRowValue = evaluator.evaluate();
                    lastRowPosition = currPos;
                    // Property formulas never set the flag, so they are re-evaluated on every call
                    // even on the same row.
                    if( formulaType != FormulaField.FORMULA_PROPERTY ) {
                        hasCachedRowValue = true;
                    }
                }
                return cachedRowValue;
            }

        } catch( FormulaException fe ) {
            // Every formula error is tagged with this field before rethrowing so callers can tell
            // which formula failed.
            fe.setFormulaField( this );
            throw fe;
        }
    }

    /**
     * Invalidates the cached row value.
     *
     * @param includingCached if greater than 0 the cached value is reset, too
     */
    final void invalidateRowCache( int includingCached ) {
        hasCachedRowValue = false;
        if( includingCached > 0 ) {
            cachedValue = null;
        }
    }

    //##########################################################################
    // Methods from Renameable.java
    //##########################################################################

    /**
     * Changes the name of this object to a new one. While carefully checking for forbidden characters.
     * 
     * @param newName String
     * @throws ReportException Raised, if the name is empty or contains forbidden characters.
     */
    @Override
    public void rename( String newName ) throws ReportException {
        if( newName == null || newName.trim().length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.EmptyFieldNameForbidden );
        } else if( newName.matches( ".*[\\}@].*" ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, "}, @" );
        }

        super.rename( newName );
    }

    //##########################################################################
    // Methods from Element.java
    //##########################################################################

    /**
     * Changes the name of a Field.
     * 
     * @param name the new name of a Field.
     */
    @Override
    public void setName( String name ) {
        if( formulaType != FORMULA_USER ) {
            this.name = name;
            return;
        }
        if( name == null || name.trim().length() == 0 ) {
            throw new IllegalArgumentException( LocalizedMessages.getMsg( ErrorCode.EmptyFieldNameForbidden.name() ) );
        }
        if( name.equals( this.name ) ) {
            return;
        }
        if( report == null ) {
            return;
        }

        // check if this name exist
        if( report.getFields().checkIfNameExists( 13, name ) ) {
            throw ErrorFactory.createDuplicateNameException( "FormulaField", name, null );
        }
        try {
            rename( name );
        } catch( ReportException ex ) {
            throw new IllegalArgumentException( "Name not allowed", ex );
        }
    }

    public void setShortName( String shortName ) throws ReportException {
        this.shortName = shortName;
    }

    /**
     * Gets the formula of the FormulaField.
     * 
     * @return the formula.
     */
    public String getFormula() {
        return formula;
    }

    /**
     * Sets a new formula.
     * 
     * @param formula for this FormulaField.
     */
    public void setFormula( String formula ) {
        // Guards against re-entry: setFormula on a referencing formula can lead back here through
        // the reference graph, and a nested call returns at once.
        if( settingFormula ) {
            return;
        }
        settingFormula = true;

        // A null formula is stored as an empty string, so getFormula never returns null after this
        // call.
        if( formula == null ) {
            formula = "";
        }

        // The old value type is kept so it can be restored if the new text cannot be typed while a
        // tree exists.
        int vtBeforeChange = valueType;
        if( getFormulaTree() != null ) {
            vtBeforeChange = getValueType();
        }

        // Set formula
        this.formula = formula;
        // The tree, value type, optimized flag and evaluate time all derive from the text, so they
        // are cleared before the references are rebuilt.
        setFormulaTree( null );

        // reset all know data
        valueType = UNSPECIFIED_EVALUATE_TIME;
        optimized = false;
        cachedEvaluateTime = UNSPECIFIED_EVALUATE_TIME;

        try {

            // Reset all references
            resetReferences();

            // Set the references again
            setReferences();

            // Recalc return value type 
            getValueType();
            // If typing failed but a tree exists, the previous type is restored instead of leaving
            // the type unspecified.
            if( valueType == UNSPECIFIED_EVALUATE_TIME && getFormulaTree() != null ) {
                valueType = vtBeforeChange;
            }
            // getValueType above may have built and optimized a tree for typing, so the flags are
            // cleared again before evaluation.
            optimized = false;
            cachedEvaluateTime = UNSPECIFIED_EVALUATE_TIME;

            // update all objects referencing this formula
            Object[] referencedObjects = getReferenceHolders();
            // Formulas that use this one are re-set with their own text so their types and
            // references are recomputed; groups and summaries are reported as changed.
            for( int i = 0; i < referencedObjects.length; i++ ) {
                if( referencedObjects[i] instanceof FormulaField ) {
                    FormulaField ff = (FormulaField)referencedObjects[i];
                    ff.setFormula( ff.getFormula() );
                }
                if( referencedObjects[i] instanceof Group ) {
                    Group g = (Group)referencedObjects[i];
                    report.getFields().fieldChanged( g.getGroupNameField(), WHILE_PRINTING_RECORDS );
                }
                if( referencedObjects[i] instanceof SummaryField ) {
                    SummaryField sf = (SummaryField)referencedObjects[i];
                    report.getFields().fieldChanged( sf, WHILE_PRINTING_RECORDS );
                }
            }
            report.getFields().fieldChanged( this, WHILE_PRINTING_RECORDS );
        } catch( Exception ex ) {
            return;
        } finally {
            settingFormula = false;
        }

    }

    /**
     * Gets the Syntax of the FormulaField.
     * 
     * @return the Syntax.
     * 
     */
    public int getSyntax() {
        return syntaxMode;
    }

    /**
     * Sets the Syntax for this FormulaField basic syntax or crystal
     * 
     * @param mode for this FormulaField basic syntax or crystal
     */
    public void setSyntax( int mode ) {
        // Only the two syntax constants are accepted; any other value throws and leaves the mode
        // unchanged.
        switch( mode ) {
        case SYNTAX_CRYSTAL:
        case SYNTAX_BASIC:
            break;
        default:
            throw new IllegalArgumentException();
        }

        syntaxMode = mode;
    }

    /**
     * Gets the type of the FormulaField.
     * 
     * @return the type.
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Sets a new type.
     * 
     * @param type for this FormulaField.
     */
    public void setFormulaType( int type ) {
        // Only the four formula type constants are accepted.
        if( type != FORMULA_USER && type != FORMULA_RECORD_SELECTION && type != FORMULA_GROUP_SELECTION
                && type != FORMULA_PROPERTY ) {
            throw ErrorFactory.createIllegalValueException( type, "formula type", null );
        }
        this.formulaType = type;
    }

    /**
     * Get name of a formula type
     * 
     * @param type the formula type
     * @return name of the type
     */
    static final String getFormulaTypeName( int type ) {
        switch( type ) {
        case FORMULA_USER:
            return "User Formula";
        case FORMULA_RECORD_SELECTION:
            return "Record Selection Formula";
        case FORMULA_GROUP_SELECTION:
            return "Group Selection Formula";
        case FORMULA_PROPERTY:
            return "Property Formula";
        default:
            // Unknown types are shown by their number so the text stays readable.
            return Integer.toString( type );
        }
    }

    /**
     * Checks the syntax of a FormulaString.
     * 
     * @param formula String
     * @return the valueType of the formula, if successful checked
     * @throws ReportException with appropriate error desc.
     * 
     */
    public static int checkFormula( String formula, boolean basicSyntax, Engine engine ) throws ReportException {
        return checkFormula( formula, basicSyntax, engine, null, null );
    }

    /**
     * Checks the syntax of a FormulaString in a formular scope.
     * 
     * @param formula String
     * @param currentField Field
     * @param dataContext
     * @return the valueType of the formula, if successful checked
     * @throws ReportException with appropriate error desc.
     * 
     */
    public static int checkFormula( String formula, boolean basicSyntax, Engine engine, Field currentField,
            Object dataContext ) throws ReportException {
        return checkFormula( formula, basicSyntax, engine, currentField, dataContext, 0, 0 );
    }

    /**
     * Checks the syntax of a FormulaString in a formular scope.
     * 
     * @param formula String
     * @param currentField Field
     * @param dataContext
     * @param formulaType formula type
     * @return the valueType of the formula, if successful checked
     * @throws ReportException with appropriate error desc.
     * 
     */
    public static int checkFormula( String formula, boolean basicSyntax, Engine engine, Field currentField,
            Object dataContext, int formulaType ) throws ReportException {

        return checkFormula( formula, basicSyntax, engine, currentField, dataContext, formulaType, 0 );
    }

    /**
     * Checks the syntax of a FormulaString in a formular scope.
     * 
     * @param formulaStr String
     * @param currentField Field
     * @param dataContext
     * @param formulaType formula type
     * @param nullBehavior null behavior
     * @return the valueType of the formula, if successful checked
     * @throws ReportException with appropriate error desc.
     */
    public static int checkFormula( String formulaStr, boolean basicSyntax, Engine engine, Field currentField,
            Object dataContext, int formulaType, int nullBehavior ) throws ReportException {

        FormulaTypeNames fnt = engine.reportContext.getFormulaFactory();

        int valueType;
        FormulaProcessor f =
                fnt.createEvaluator( formulaStr, basicSyntax, formulaType, nullBehavior, dataContext,
                        currentField );
        f.setFullCheck( true );
        valueType = checkParsed( engine, formulaType, fnt, f );
        return valueType;
    }

    /**
     * Checks a parsed formula
     * @param engine The engine as execution environment
     * @param formulaType the type of the formula
     * @param fnt formula factory
     * @param f formula to parse and check
     * @return the return type of the formula
     * @throws ReportException if the formula is not valid
     */
    private static int checkParsed( Engine engine, int formulaType, FormulaTypeNames fnt, FormulaProcessor f ) throws ReportException {
        try {
            f.parse();
            int valueType = f.resolveValueType( true );
            f.checkContext();

            // Type 1 is the record selection type; an empty selection formula is accepted and
            // reported with value type 8 without converting to SQL.
            if( formulaType == 1 ) {
                if( f.isEmpty() ) {
                    return 8;
                }

                f.optimize();
                Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
                // A record selection formula must convert fully to SQL against the first data
                // source; the first part that could not be converted is thrown.
                ToSQLResult toSQL = f.toSql( ds.getDatabase( false ), false, true );
                if( toSQL.hasNonDBPart() ) {
                    throw (ReportException)toSQL.getPartExceptions().get( 0 );
                }
            } else {
                f.optimize();
            }
            return valueType;
        } catch( ReportException r ) {
            throw r;
        } finally {
            // Parsing may create summary fields as a side effect; they are released again whether
            // the check passes or fails, so a check leaves the report unchanged.
            ArrayList summaries = fnt.getCreatedSummaryFields();
            if( summaries != null && summaries.size() > 0 ) {
                // The list is copied first because removeSummaryFieldReference removes entries
                // from the list being walked.
                List<SummaryField> summaries2 = new ArrayList<SummaryField>();
                summaries2.addAll( summaries );
                for( SummaryField summaryField : summaries2 ) {
                    removeSummaryFieldReference( summaryField, engine.reportContext );
                }
            }
        }
    }

    /**
     * Checks this formula in a formular scope.
     * 
     * @param formula String
     * @param limit int
     * @return the valueType of the formula, if successful checked
     * @throws ReportException with appropriate error desc.
     */
    public int checkFormula( String formula, boolean basicSyntax, int limit ) throws ReportException {

        FormulaTypeNames fnt = report.getFormulaFactory();

        FormulaProcessor f = fnt.createEvaluator( formula, basicSyntax, formulaType, limit, dataContext, currentField );
        f.setFullCheck( true );

        // remove formula field with itself
        if( f instanceof FormulaEvaluator ) {
            FormulaEvaluator oo = (FormulaEvaluator)f;
            oo.setFormulaData( this );
            Set output = oo.getFormulaSet();
            oo.setFormulaData( (com.inet.report.formula.IFormulaData)null );
            oo.setFormulaSet( output );
            oo.setScope( new FormulaScope( fnt.getScope(), this ) );
        }

        return checkParsed( report.getEngine(), formulaType, report.getFormulaFactory(), f );
    }

    /**
     * Gets the value type of this formula.
     * 
     * @return the value type or UNSPECIFIED_EVALUATE_TIME if it can't be determined
     */
    @Override
    public int getValueType() {
        try {
            // The first condition adds nothing, since a value equal to UNSPECIFIED_EVALUATE_TIME
            // is never equal to VALUE_TYPE_PENDING; only an unspecified type triggers resolution.
            if( valueType != VALUE_TYPE_PENDING && valueType == UNSPECIFIED_EVALUATE_TIME ) {
                // Problem mit Selbstbezug wird erkannt
                valueType = VALUE_TYPE_PENDING;
                FormulaProcessor f =
                        report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
                valueType = f.resolveValueType( false );
            }
        } catch( ReportException ex ) {
            // A failed resolution leaves the type unspecified so a later call tries again.
            valueType = UNSPECIFIED_EVALUATE_TIME;
        } finally {
            if( valueType == VALUE_TYPE_PENDING ) {
                valueType = UNSPECIFIED_EVALUATE_TIME;
            }
        }
        return valueType;
    }

    /**
     * Checks the context of this formula.
     * 
     * @throws ReportException with appropriate error desc.
     */
    public void checkContext() throws ReportException {
        if( report != null && report.getFormulaFactory() != null ) {
            FormulaProcessor f =
                    report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
            f.setFullCheck( true );
            f.checkContext();
        }
    }

    /**
     * Checks if a FormulaString is empty.
     * 
     * @param formula String
     * @return true if the formula is empty, if successful checked
     * @throws ReportException with appropriate error desc.
     * 
     */
    public static boolean isEmpty( String formula, boolean basicSyntax, Engine engine ) throws ReportException {
        return isEmpty( formula, basicSyntax, engine, null, null );
    }

    /**
     * Checks if this formula is currently empty.
     * 
     * @return <code>true</code> if the formula is empty.
     */
    public boolean isEmpty() {
        try {
            // Once optimized, an empty formula has no tree; before that the text is parsed to find
            // out.
            if( isOptimized() ) {
                return getFormulaTree() == null;
            } else {
                return isEmptyFormula( formula, getSyntax() == FormulaField.SYNTAX_BASIC, report, null, null );
            }
        } catch( ReportException ex ) {
            // A formula that cannot be parsed is not counted as empty.
            return false;
        }
    }

    /**
     * Checks if a FormulaString is empty in a formular scope.
     * 
     * @param formula String
     * @param currentField Field
     * @param dataContext
     * @return true if the formula is empty, if successful checked
     * @throws ReportException with appropriate error desc.
     * 
     */
    public static boolean isEmpty( String formula, boolean basicSyntax, Engine engine, Field currentField,
            Object dataContext ) throws ReportException {
        return isEmptyFormula( formula, basicSyntax, engine.getCurrentContext(), currentField, dataContext );
    }

    /**
     * Checks if a FormulaString is empty.
     * 
     * @param formula String
     * @return true if the formula is empty
     * @throws ReportException with appropriate error desc.
     * 
     */
    private static boolean isEmptyFormula( String formula, boolean basicSyntax, ReportRenderer report,
            Field currentField, Object dataContext ) throws ReportException {
        FormulaTypeNames fnt = report.getFormulaFactory();

        FormulaProcessor f =
                fnt.createSimpleEvaluator( formula, basicSyntax, 0, dataContext, currentField );
        return f.isEmpty();
    }

    @Override
    Field[] getSubFields( int cnt ) {
        // Creates an array of the given length for this field type; the slots are null.
        return new FormulaField[cnt];
    }

    @Override
    public String paramString() {
        StringBuffer str = new StringBuffer( super.paramString() );
        str.append( LocalizedMessages.getMsg( "ofType", '\'' + getFormulaTypeName( formulaType ) + '\'' ) );
        str.append( LocalizedMessages.getMsg( "withBody", '\'' + formula + '\'' ) );
        str.append( LocalizedMessages.getMsg( "returnType", '\'' + getValueTypeName() + '\'' ) );

        return str.toString();
    }

    /**
     * Applies the properties of a property formula.
     * 
     * @param p the properties
     * @param context the context with the settings
     */
    void applyProperties( Properties p, AttributeContext context ) {
        formulaType = FORMULA_PROPERTY;
        valueType = context.getIntValue( p, "valueType", UNSPECIFIED_EVALUATE_TIME );
        // A stored value type of 0 is read as "not yet known", so it is resolved later.
        if( valueType == 0 ) {
            valueType = UNSPECIFIED_EVALUATE_TIME;
        }
        name = AttributeContext.getStringValue( p, "propertyType", "" );
        // The property type name becomes both the field name and the token the property formula
        // applies to.
        propertyToken = PropertyConstants.toToken( name );
    }

    /**
     * Apply formula on the component
     * 
     * @param to target object
     */
    void applyToComponent( Object to ) {
        if( to instanceof ReportComponent ) {
            ReportComponent comp = (ReportComponent)to;
            // Type 68 components are JavaBeans; the error bean keeps formulas as a name-to-text
            // map property instead of taking a property formula.
            if( comp.getType() == 68 ) {
                JavaBean bean = (JavaBean)comp;
                if( bean.getBeanClassName().equals( "com.inet.report.beans.ErrorJavaBean" ) ) {
                    try {
                        Properties formulas = (Properties)bean.getBeanPropertyValue( "formulas" );
                        if( formulas == null ) {
                            // If the bean has no formulas map yet, a new one is created so this
                            // formula can be stored.
                            formulas = new Properties();
                        }
                        formulas.put( getName(), getFormula() );
                        bean.setBeanProperty( "formulas", formulas );
                    } catch( ReportException ex ) {
                        // ignore
                    }
                } else {
                    comp.setPropertyFormula( this );
                }
            } else {
                comp.setPropertyFormula( this );
            }
        } else if( to instanceof Group ) {
            ((Group)to).applyPropertyFormula( this );
        } else if( to instanceof SortField ) {
            SortField sf = (SortField)to;
            try {
                sf.setSortDirectionFormula( this );
            } catch( ReportException ex ) {
                // ignore
            }
        }
    }

    /**
     * Returns a SQL statement of this formula if possible.
     * @param db the database
     * @param fillTables passed to the formula before the conversion
     * @return the SQL result or null if there is no formula tree
     *
     * @throws ReportException if formula could not be converted
     */
    public ToSQLResult toSql( Database db, boolean fillTables ) throws ReportException {
        FormulaProcessor f = report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
        // Parsing and the null check happen before optimize; a formula with no tree yields null,
        // not an empty SQL result.
        f.setFullCheck( fillTables );
        if( getFormulaTree() == null ) {
            return null;
        }
        f.optimize();
        optimized = true;
        return f.toSql( db, false, false );
    }

    @Override
    protected void writeBody( PrintWriter out, int indent ) {
        String space = BaseUtils.getSpaces( indent );
        StringBuffer buffer = new StringBuffer();
        ReportXmlWriter.appendValueElement( buffer, indent, FormulaAttribute.FormulaType.name(),
                ReportXmlWriter.intToString( formulaType ) );
        ReportXmlWriter.appendValueElement( buffer, indent, FormulaAttribute.BasicSyntax.name(),
                ReportXmlWriter.intToString( getSyntax() ) );
        // The null behavior is written only when it is not the default, so loading without the
        // element restores the same default.
        if( nullBehavior != TREAT_NULL_AS_NULL ) {
            ReportXmlWriter.appendValueElement( buffer, indent, FormulaAttribute.NullBehavior.name(),
                    ReportXmlWriter.intToString( nullBehavior ) );
        }
        buffer.append( space ).append( ReportXmlWriter.toCDataText( formula ) ).append( '\n' );
        // A hidden field with a group that has neither header nor footer writes the group's area
        // pair here.
        if( getGroup() != null && getGroup().header == null && getGroup().footer == null && hidden == true ) {
            getGroup().writeAreaPair( out, indent, false );
        }
        if( buffer.length() > 0 ) {
            out.print( buffer );
        }
    }

    /**
     * Apply a single attribute (after the element start)
     * @param code attribute code
     * @param value attribute value
     * @param context the context with the settings
     */
    @Override
    void applyAttribute( int code, String value, AttributeContext context ) {
        switch( code ) {
        case 224: // formula type
            formulaType = Integer.parseInt( value );
            // check if the main formula
            if( report.getRecordSelectionFormula() == this ) {
                formulaType = FormulaField.FORMULA_RECORD_SELECTION;
            } else if( report.getGroupSelectionFormula() == this ) {
                formulaType = FormulaField.FORMULA_GROUP_SELECTION;
            }
            break;
        case 225: // basic syntax
            setSyntax( (Boolean.parseBoolean( value )) ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL );
            break;
        default:
            super.applyAttribute( code, value, context );
        }
    }

    /**
     * Get the kind of time when this formula needs to be evaluated without raising an evaluate time error.
     * 
     * @param prepareEvaluation <code>true</code> if this formula should be prepared for later evaluation.
     * @return the evaluate time
     * @throws ReportException if the formula is invalid
     */
    int resolveEvaluateTimeQuiet( boolean prepareEvaluation ) throws ReportException {
        return resolveEvaluateTime( prepareEvaluation, false );
    }

    /**
     * Get the kind of time when this formula needs to be evaluated.<br>
     * it will return UNSPECIFIED_EVALUATE_TIME if the result can`t be evaluated.
     * 
     * @param prepareEvaluation <code>true</code> if this formula should be prepared for later evaluation.
     * @param raiseError <code>true</code> if an exception should be raised.
     * @return the evaluate time
     * @throws FormulaException if the declared evaluate time is earlier than the real evaluate time.
     */
    int resolveEvaluateTime( boolean prepareEvaluation, boolean raiseError ) throws ReportException {
        // The evaluate time is cached until setFormula, resetOptimized paths or a missing tree
        // clear it.
        if( cachedEvaluateTime != UNSPECIFIED_EVALUATE_TIME ) {
            return cachedEvaluateTime;
        }

        try {
            FormulaProcessor f = null;
            if( getFormulaTree() == null ) {
                f = report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
            }

            if( prepareEvaluation && !optimized && getFormulaTree() != null ) {

                // As in evaluateWith, the value type must be known before optimizing when nulls
                // are to be replaced.
                if( valueType <= UNSPECIFIED_EVALUATE_TIME && getNullBehavior() != TREAT_NULL_AS_NULL ) {
                    getValueType();
                }

                if( f == null ) {
                    f = report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
                }
                f.optimize();
                optimized = true;
            }

            cachedEvaluateTime = computeEvaluateTime( raiseError );
            return cachedEvaluateTime;
        } catch( FormulaException ex ) {
            ex.setFormulaField( this );
            throw ex;
        }
    }

    /**
     * Get the real evaluateTime
     * 
     * @return the real evaluation time of the formula or <code>UNSPECIFIED_EVALUATE_TIME</code> if a field is
     *         incorrect.
     */
    public int getEvaluateTimeReal() throws ReportException {
        return resolveEvaluateTimeQuiet( false );
    }

    /**
     * Calculate the real evaluation time.
     * @param raiseError The exception is raised if the calculated evaluation time
     *             is not allowed.
     * @return the evaluation time
     * @throws FormulaException The exception is raised from an invalid
     *          evaluation time.
     */
    private final int computeEvaluateTime( boolean raiseError ) throws ReportException {
        FormulaProcessor f = report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
        if( getFormulaTree() == null ) {
            // A formula with no tree is constant and can be evaluated before reading records.
            return BEFORE_READING_RECORDS;
        }

        int et = FormulaTypeNames.getDeclaredEvaluateTime( getFormulaTree() );
        // Property and selection formulas have fixed evaluate times that ignore any declared time.
        if( formulaType == FORMULA_PROPERTY ) {
            return WHILE_PRINTING_RECORDS;
        } else if( formulaType == FORMULA_RECORD_SELECTION ) {
            return WHILE_READING_RECORDS;
        } else if( formulaType == FORMULA_GROUP_SELECTION ) {
            return WHILE_PRINTING_RECORDS;
        }

        int evaluatedTime = f.getEvaluateTime();
        // A declared time earlier than the one the formula really needs is an error; in quiet mode
        // it yields UNSPECIFIED_EVALUATE_TIME unless the evaluator only warns.
        if( et != UNSPECIFIED_EVALUATE_TIME && et < evaluatedTime ) {
            // the declared evaluate time is earlier than the real one
            if( !raiseError && (report == null || report.getFormulaFactory() == null || !f.isWarningOnly()) ) {
                return UNSPECIFIED_EVALUATE_TIME;
            }
            FormulaException fe =
                    FormulaException.create( ErrorCode.EvalTimeError, null, describeEvaluateTime( evaluatedTime ),
                            describeEvaluateTime( et ) );
            fe.setFormulaField( this );
            throw fe;
        }
        if( et != UNSPECIFIED_EVALUATE_TIME ) {
            cachedEvaluateTime = et;
            return et;
        }

        if( evaluatedTime == BEFORE_READING_RECORDS ) {
            cachedEvaluateTime = BEFORE_READING_RECORDS;
            return BEFORE_READING_RECORDS;
        }

        if( evaluatedTime == WHILE_PRINTING_RECORDS ) {
            cachedEvaluateTime = WHILE_PRINTING_RECORDS;
            return WHILE_PRINTING_RECORDS;
        }

        // check the reference holders if one of them needs the value while reading records
        cachedEvaluateTime = WHILE_PRINTING_RECORDS;

        try {
            Object[] refs = getReferenceHolders();
            for( Object ref : refs ) {
                // A summary computed while reading, or a formula needed while reading, that uses
                // this formula moves it to reading time as well.
                if( (ref instanceof SummaryField) && !((SummaryField)ref).isPrintTimeEvaluated() ) {
                    cachedEvaluateTime = WHILE_READING_RECORDS;
                    return WHILE_READING_RECORDS;
                } else if( (ref instanceof FormulaField)
                        && ((FormulaField)ref).computeEvaluateTime( raiseError ) == WHILE_READING_RECORDS ) {
                    cachedEvaluateTime = WHILE_READING_RECORDS;
                    return WHILE_READING_RECORDS;
                }
            }
        } catch( Throwable th ) {
            BaseUtils.printStackTrace( th );
        }
        return cachedEvaluateTime;
    }

    /**
     * Translate the evaluate time into readable text.
     * 
     * @param et the evaluate time constant
     * @return the evaluate time as text
     */
    private static String describeEvaluateTime( int et ) {
        switch( et ) {
        case FormulaField.BEFORE_READING_RECORDS:
            return "before reading records";
        case FormulaField.WHILE_READING_RECORDS:
            return "while reading records";
        case FormulaField.WHILE_PRINTING_RECORDS:
            return "while printing records";
        default:
            return "unknown evaluate time " + et;
        }
    }

    /**
     * Access the evaluate time of this field.
     * 
     * @return one of the constants above.
     */
    public int getEvaluateTime() throws ReportException {
        // The flag is set for the whole computation, so two formulas that depend on each other
        // raise a self reference error instead of recursing without end.
        if( evaluatingTime ) {
            // This happen if two formula depends on each other.
            FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
            fe.setFormulaField( this );
            throw fe;
        }
        try {
            evaluatingTime = true;
            FormulaProcessor f = report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
            return f.getEvaluateTime();
        } finally {
            evaluatingTime = false;
        }
    }

    /**
     * Converts a property formula into a user formula and renames it until the new name is accepted.
     * 
     * @param field
     * @return the field
     */
    static Field convertPropertyFormula( final Field field ) {
        if( field instanceof FormulaField && ((FormulaField)field).formulaType == FORMULA_PROPERTY ) {
            ((FormulaField)field).formulaType = FORMULA_USER;
            int i = 0;
            // Tries name1, name2 and so on, raising the number until setName accepts the name;
            // this only ends once a free, legal name is found.
            while( true ) {
                try {
                    field.setName( field.name + ++i );
                    return field;
                } catch( ReportException | IllegalArgumentException ex ) {
                    // ignore and try next name;
                }
            }
        }
        return field;
    }

    void renameReferences( String oldName, String newName, Datasource ds ) throws ReportException {
        StringList aliases = new StringList();

        if( ds != null ) {
            aliases.addAll( ds.getAliasList() );
        }

        renameInFormula( oldName, newName, aliases );
    }

    private final String quoteAliases( String aliasname, StringList aliases ) {
        String alias = aliasname;
        // An empty old name means "any alias", so all aliases are joined into one quoted
        // alternation, for example aliases a and b give (\Qa\E|\Qb\E).
        if( alias.length() == 0 ) {
            alias = "(";
            for( int i = 0; i < aliases.size(); i++ ) {
                alias += Pattern.quote( aliases.elementAt( i ) );
                if( i < aliases.size() - 1 ) {
                    alias += "|";
                }
            }
            alias += ")";
        } else {
            alias = Pattern.quote( alias );
        }
        return alias;
    }

    private boolean isInsideHighlight( int pos, List<Descriptor> highlights ) {
        for( int i = 0; i < highlights.size(); i++ ) {
            Descriptor desc = highlights.get( i );
            if( pos >= desc.getStart() && pos < desc.getStart() + desc.getLength() ) {
                return true;
            }
        }

        return false;
    }

    private void renameInFormula( String oldName, String newName, StringList aliases ) throws ReportException {
        List<Descriptor> highlights =
                Highlighter.getHighlighter( report.getEngine() ).getHighlights( formula, syntaxMode, localVariables,
                        true );

        // we need only string highlights
        Iterator<Descriptor> iterator = highlights.iterator();
        while( iterator.hasNext() ) {
            Descriptor desc = iterator.next();
            if( desc.getType() != Descriptor.TYPE.string ) {
                iterator.remove();
            }
        }

        String alias = quoteAliases( oldName, aliases );

        // Matches an opening brace with optional space and the old name, followed by a closing
        // brace or a dot; the lookahead leaves the rest of the reference untouched.
        String regex = "\\{(\\s*)" + alias + "(?=\\s*[\\}\\.])";

        // Backslash and dollar sign are escaped because appendReplacement treats them as group
        // references and escapes.
        String realnewname = newName.replace( "\\", "\\\\" ); // if a regular ('\') is given as new name. Replace it
                                                               // into '\\'
        realnewname = realnewname.replace( "$", "\\$" ); // if a dollar ('$') is given as new name. Replace it into
                                                         // '\$'
        String newsql = "\\{$1" + realnewname;

        Pattern pattern = Pattern.compile( regex );
        Matcher matcher = pattern.matcher( formula );

        StringBuffer result = new StringBuffer();

        while( matcher.find() ) {

            // if this could be a match then check if it lies within a string. If so, keep the original text.
            if( isInsideHighlight( matcher.start(), highlights ) ) {
                continue;
            }

            // normaler Ersatz
            matcher.appendReplacement( result, newsql );
        }
        matcher.appendTail( result );
        setFormula( result.toString() );
    }

    /**
     * Counts how many times each container is referenced, so a container is dropped only when its
     * last reference is removed.
     */
    private final HashMap<ReferenceHolderContainer, ReferenceCount> referenceCounts2 = new HashMap<ReferenceHolderContainer, ReferenceCount>();

    //##########################################################################
    // Methods from ReferenceHolder.java
    //##########################################################################

    public void addReferencedObject( ReferenceHolderContainer referenceHolderContainer ) {
        ReferenceCount count = referenceCounts2.get( referenceHolderContainer );
        if( count == null ) {
            referenceCounts2.put( referenceHolderContainer, new ReferenceCount( 1 ) );
        } else {
            count.increment();
        }
    }

    public Object[] getReferencedObjects() {
        return referenceCounts2.keySet().toArray();
    }

    public int getReferencedObjectCount() {
        return referenceCounts2.size();
    }

    public int getRealReferencedObjectCount() {
        int i = 0;
        Object[] refObjs = getReferencedObjects();
        for( int j = 0; j < refObjs.length; j++ ) {
            // Sums the per-container counts, for example two references to A and one to B give 3
            // while getReferencedObjectCount gives 2.
            i = i + referenceCounts2.get( refObjs[j] ).getValue();
        }
        return i;
    }

    public void removeReferencedObject( ReferenceHolderContainer referenceHolderContainer ) {
        ReferenceCount count = referenceCounts2.get( referenceHolderContainer );
        if( count != null && count.decrement() == 0 ) {
            referenceCounts2.remove( referenceHolderContainer );
        }
    }

    /**
     * Registers the references of this formula.
     */
    public void setReferences() {
        // Guard for recursive (indirect) calls.
        if( settingReferences ) {
            return;
        }
        try {
            settingReferences = true;

            FormulaProcessor f = report.getFormulaFactory().getEvaluator( this, getDataContext(), getCurrentField() );
            if( f instanceof BaseEvaluator ) {
                ((BaseEvaluator)f).registerReferences();
            }
        } catch( Throwable e ) {
            return; // ignore
        } finally {
            settingReferences = false;
        }
    }

    /**
     * Resets the formula tree and removes this formula as reference holder from all referenced objects.
     */
    public void resetReferences() {
        setFormulaTree( null );
        Object[] refObjs = getReferencedObjects();
        for( int j = 0; j < refObjs.length; j++ ) {
            // The container is asked to remove this holder until no count is left; each call is
            // expected to lower the count through removeReferencedObject.
            while( referenceCounts2.get( refObjs[j] ) != null ) {
                ((ReferenceHolderContainer)refObjs[j]).removeReferenceHolder( this );
                if( refObjs[j] instanceof SummaryField ) {
                    removeSummaryFieldReference( (SummaryField)refObjs[j], report );
                }
            }
        }
    }

    /**
     * remove the given SummaryField from the summary fields created by formulas. If the
     * summaryField is not referenced from other things it will be removed totaly from the Report.
     * 
     * @param sf the summaryField
     * @param report where the summaryfield will be removed from.
     */
    private static void removeSummaryFieldReference( SummaryField sf, ReportRenderer report ) {
        try {
            ArrayList sfl = report.getFormulaFactory().getCreatedSummaryFields();
            if( sfl.contains( sf ) ) {
                // A summary created by a formula and no longer used by anything is removed from
                // the report.
                if( sf.getReferenceHolderCount() == 0 ) {
                    sfl.remove( sf );
                    // The loop goes on after a removal, so the entry that moved into the freed
                    // index is skipped in this pass.
                    for( int i = 0; i < report.getFields().getSummaryFieldsCount(); i++ ) {
                        if( report.getFields().getSummaryField( i ) == sf ) {
                            report.getFields().removeSummaryField( i );
                        }
                    }
                } else {
                    Object[] refs = sf.getReferenceHolders();
                    boolean hasFormula = false;
                    for( Object ref : refs ) {
                        if( ref instanceof FormulaField ) {
                            hasFormula = true;
                            break;
                        }
                    }
                    // A summary still used but not by any formula stays in the report and only
                    // leaves the list of formula-created summaries.
                    if( !hasFormula ) {
                        sfl.remove( sf );
                    }
                }
            }
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    //##########################################################################
    // Internal Methods
    //##########################################################################

    /**
     * Check if this field is used and will be printed.
     * 
     * @return <code>true</code> if used. <code>false</code> if may be remove from this report.
     * 
     */
    @Override
    public boolean isUsed() {
        try {
            // Returns false on re-entry, so a cycle of fields checking each other ends.
            if( checkingUsed ) {
                return false;
            }
            checkingUsed = true;
            // Property and selection formulas are always counted as used, since the report applies
            // them whether or not anything shows them.
            if( getFormulaType() == FORMULA_PROPERTY || getFormulaType() == FORMULA_GROUP_SELECTION
                    || getFormulaType() == FORMULA_RECORD_SELECTION ) {
                return true;
            } else {
                return super.isUsed();
            }
        } finally {
            checkingUsed = false;
        }
    }

    //##########################################################################
    // Internal stuff for the compiler
    //##########################################################################

    /**
     * Sets the optimized flag and resets the formula tree.
     * @param optimized the new optimized flag */
    void resetOptimized( boolean optimized ) {
        this.optimized = optimized;
        setFormulaTree( null );
    }

    /*
     * Marks the formula as optimized.
     */
    public void setOptimized() {
        optimized = true;
    }

    /*
     * Get if the formula was optimized.
     */
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * Cleans the formula for parsing.<br>
     * Removes line comments outside of strings and field references and trims the formula.
     * 
     * @param field the Field to clean
     * @return the cleaned formula
     */
    final static String cleanFormula( FormulaField field ) {
        // Cleaning runs once per field; the cleaned text replaces the formula and the flag makes
        // later calls return it directly.
        if( field.clean ) {
            return field.formula;
        }
        String ftext = field.formula;
        StringBuilder cleanedFtext = new StringBuilder();
        char[] f = new char[ftext.length()];
        int state = 0; // 0 = outside, otherwise the character that closes the current string or field reference
        ftext.getChars( 0, f.length, f, 0 );
        for( int i = 0; i < f.length; i++ ) {
            // A character equal to the current state closes the string or field reference; '}'
            // closes a field reference opened by '{'.
            if( f[i] == state ) {
                state = 0;
            } else if( state == 0 && f[i] == '"' ) {
                state = '"';
            } else if( state == 0 && f[i] == '\'' ) {
                state = '\'';
            } else if( state == 0 && f[i] == '{' ) {
                state = '}';
            }

            // A // outside strings and field references drops everything up to the newline; the
            // newline itself is kept by the next loop step.
            if( i < f.length - 1 && f[i] == '/' && f[i + 1] == '/' && state == 0 ) { // Inline comment //
                do {
                    i++;
                } while( i + 1 < f.length && f[i + 1] != '\n' );
            } else {
                cleanedFtext.append( f[i] );
            }
        }
        field.clean = true;
        field.formula = cleanedFtext.toString().trim(); // Replace the formula
        return field.formula;
    }

    /**
     * reset the references to other fields in the field and formula definition so it is not marked as used
     * 
     * @param field the field to reset
     */
    static final void clearFormula( FormulaField field ) {
        if( field == null ) {
            return;
        }
        field.resetReferences();
        // References are dropped first, so the factory releases a formula that no longer holds any
        // references.
        field.report.getFormulaFactory().releaseFormula( field );
    }

    /**
     * Sets the formula text without doing anything with the tree.
     * 
     * @param formula the formula text
     */
    void setFormulaText( String formula ) {
        optimized = false;
        this.formula = formula;
    }

    //##########################################################################
    // Handling of the XML definition
    //##########################################################################

    /**
     * Constants used to map attributes in the XML-File to code inside this class.
     */
    enum FormulaAttribute {
        DefaultAttribute,
        Name,
        ShortName,
        BasicSyntax,
        FormulaType,
        NullBehavior;
    }

    @Override
    public NodeParser parseElement( ReportElementType type, String name, Attributes attributes, Map<String, Object> context )
            throws FatalParserException {
        try {
            FormulaAttribute.valueOf( name );
        } catch( IllegalArgumentException ex ) {
            BaseUtils.error( "Unknown Tag for <Field type=\"FormulaField\">: <" + name + '>' );
            return null;
        }

        String valueAttribute = "";
        String value = attributes.getValue( "value" );
        if( value == null ) {
            BaseUtils.error( "No attribute 'value' for <" + name + '>' );
            return null;
        }
        // Always true here, since a null value has already returned.
        if( value != null ) {
            valueAttribute = value;
        }
        // Errors while applying an attribute are ignored, so a bad value keeps the current
        // setting.
        try {
            applyNamedAttribute( name, valueAttribute );
        } catch( Exception ex ) {
            // ignore
        }
        return null;
    }

    @Override
    public void parseEndElement( ReportElementType type, String name, Map<String, Object> context )
            throws FatalParserException {
        // Re-setting the collected text builds the references and value type once the whole
        // element has been read.
        setFormula( getFormula() );
        switch( formulaType ) {
        case FORMULA_PROPERTY:
            if( propertyElement != null ) {
                applyToComponent( propertyElement );
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void parseText( String text, Map<String, Object> context ) {
        // Text may come in several pieces, so each piece is appended without touching the tree.
        setFormulaText( getFormula().concat( text ) );
    }

    /**
     * Helper for parsing and throwing exceptions for attributes.
     * 
     * @param key The attribute name.
     * @param value The attribute value.
     * @throws ReportException if the value is not valid.
     */
    private void applyNamedAttribute( String key, String value ) throws ReportException {
        FormulaAttribute attr = FormulaAttribute.DefaultAttribute;
        try {
            attr = FormulaAttribute.valueOf( key );
        } catch( IllegalArgumentException iae ) {
            // ignore, default is enough
        }
        switch( attr ) {
        case Name:
            setName( value );
            break;
        case ShortName:
            setShortName( value );
            break;
        case FormulaType:
            int i = Integer.parseInt( value );
            if( i != FORMULA_USER && i != FORMULA_RECORD_SELECTION && i != FORMULA_GROUP_SELECTION
                    && i != FORMULA_PROPERTY ) {
                // Unknown type numbers are ignored and the current type is kept.
                break;
            }
            setFormulaType( i );
            // check if the main formula
            if( report.getRecordSelectionFormula() == this ) {
                setFormulaType( FormulaField.FORMULA_RECORD_SELECTION );
            } else if( report.getGroupSelectionFormula() == this ) {
                setFormulaType( FormulaField.FORMULA_GROUP_SELECTION );
            }
            break;
        case BasicSyntax:
            // Crystal is set first, so an empty or unparsable value leaves Crystal syntax.
            setSyntax( FormulaField.SYNTAX_CRYSTAL );
            if( value.length() <= 0 ) {
                break;
            }
            try {
                setSyntax( Integer.parseInt( value ) );
            } catch( NumberFormatException e ) { // fallback to boolean value
                BaseUtils.warning2( e );
                if( Boolean.valueOf( value ) == true ) {
                    setSyntax( FormulaField.SYNTAX_BASIC );
                }
            }
            break;
        case NullBehavior:
            if( value.length() <= 0 ) {
                break;
            }
            try {
                int ms = Integer.parseInt( value );
                // Only the three null behavior constants 0 to 2 are accepted.
                if( ms >= 0 && ms <= 2 ) {
                    setNullBehavior( ms );
                } else {
                    BaseUtils.warning( "Invalid Null-Behavior constant was defined for formula field '" + getName()
                            + "'" );
                }
            } catch( NumberFormatException e ) {
                BaseUtils.warning2( e );
            }

            break;
        }
    }

    /**
     * Writes this property formula.
     * 
     * @param out the buffer to write to
     * @param indentCnt the indent
     * @param propertyTypeName the property type
     */
    void saveProperty( StringBuffer out, int indentCnt, String propertyTypeName ) {
        switch( formulaType ) {
        case FORMULA_RECORD_SELECTION:
        case FORMULA_GROUP_SELECTION:
        case FORMULA_USER:

            // Only property formulas are saved here; other types are written as normal fields.
            throw new RuntimeException( "internal error in FormulaField.save()" );

        case FORMULA_PROPERTY:
            // An empty property formula is not written at all.
            if( getFormula().trim().length() == 0 ) {
                break;
            }
            String space = BaseUtils.getSpaces( indentCnt );
            indentCnt++;

            StringBuffer attr = new StringBuffer();
            if( name != null ) {
                ReportXmlWriter.appendValueElement( attr, indentCnt, FormulaAttribute.Name.name(), name );
            }
            if( shortName != null ) {
                ReportXmlWriter.appendValueElement( attr, indentCnt, FormulaAttribute.ShortName.name(), shortName );
            }

            out.append( space )
                    .append( "<" )
                    .append( "PropertyFormula" )
                    .append( ReportXmlWriter.attribute( "propertyType", propertyTypeName ) )
                    .append( ">" )
                    .append( "\n" );

            if( attr.length() > 0 ) {
                out.append( attr );
            }

            ReportXmlWriter.appendValueElement( out, indentCnt, FormulaAttribute.BasicSyntax.name(),
                    ReportXmlWriter.intToString( getSyntax() ) );
            ReportXmlWriter
                    .appendValueElement( out, indentCnt, FormulaAttribute.NullBehavior.name(), ReportXmlWriter
                            .intToString( getNullBehavior() ) );
            out.append( BaseUtils.getSpaces( indentCnt ) ).append( ReportXmlWriter.toCDataText( formula ) ).append(
                    '\n' );
            out.append( space )
                    .append( "<" )
                    .append( "/" )
                    .append( "PropertyFormula" )
                    .append( ">" )
                    .append( "\n" );
            break;
        }
    }

    /**
     * @return Returns the rowValues.
     */
    Object[] getRowValues() {
        return rowValues;
    }

    /**
     * @param rowValues The rowValues to set.
     */
    void setRowValues( Object[] rowValues ) {
        this.rowValues = rowValues;
    }

    /**
     * @return Returns the valueOwner.
     */
    Object getValueOwner() {
        return valueOwner;
    }

    /**
     * @param valueOwner The valueOwner to set.
     */
    void setValueOwner( Object valueOwner ) {
        this.valueOwner = valueOwner;
    }

    @Override
    public Field duplicate( String newName ) {
        // Only user formulas can be copied, because other types are bound to their owner.
        if( getFormulaType() != FORMULA_USER ) {
            throw new UnsupportedOperationException( "cannot duplicate formulas which are not user formulas" );
        }
        FormulaField field = report.getFields().addFormulaField( newName, formula, formulaType );
        field.syntaxMode = syntaxMode;
        field.setCurrentField( currentField );
        field.propertyToken = propertyToken;
        field.nullBehavior = nullBehavior;
        return field;
    }

    /**
     * @return the nullBehavior
     */
    public int getNullBehavior() {
        return nullBehavior;
    }

    /**
     * Sets the behavior of the formula for null values.
     * 
     * @param nullBehavior the nullBehavior to set
     */
    public void setNullBehavior( int nullBehavior ) {
        this.nullBehavior = nullBehavior;
    }

    /**
     * Check if this formula use the summary fields.
     * 
     * @return <code>true</code> if both the reference holders and the referenced objects lead to a summary field.
     */
    public boolean usesSummaryFields() {
        boolean fromContainer = refDependsOnSummary( this, 0 );
        boolean fromHolder = holderDependsOnSummary( this, 0 );

        // Both directions must reach a summary field: something this formula uses and something
        // that uses this formula.
        return fromContainer && fromHolder;
    }

    private boolean holderDependsOnSummary( ReferenceHolder ref, int pass ) {
        // The search stops after about ten levels and at this formula, so reference cycles cannot
        // recurse without end.
        if( pass > 10 ) {
            return false;
        }
        Object[] refs = ref.getReferencedObjects();
        if( refs == null || refs.length <= 0 ) {
            return false;
        }
        for( Object element : refs ) {
            if( element == this ) {
                return false;
            }
            if( element instanceof SummaryField ) {
                return true;
            } else if( (element instanceof ReferenceHolder) && holderDependsOnSummary( (ReferenceHolder)element, pass + 1 ) ) {
                return true;
            }
        }
        return false;
    }

    private boolean refDependsOnSummary( ReferenceHolderContainer ref, int pass ) {
        if( pass > 10 ) {
            return false;
        }
        Object[] hs = ref.getReferenceHolders();
        if( hs == null || hs.length <= 0 ) {
            return false;
        }
        for( Object element : hs ) {
            if( element == this ) {
                return false;
            }
            if( element instanceof SummaryField ) {
                return true;
            } else if( (element instanceof ReferenceHolderContainer)
                    && refDependsOnSummary( (ReferenceHolderContainer)element, pass + 1 ) ) {
                return true;
            }
        }
        return false;
    }

    @SneakyThrows
    public Set<String> getTranslationKeys() {
        final List<Formula> keyFormulas = new ArrayList<Formula>();
        FunctionFactory functionFactory = new FunctionFactory( report.getFormulaFactory() ) {

            @Override
            public Formula createFunction( FunctionFactory.FunctionReference ce, Formula[] parameters, ParserToken pt )
                    throws ReportException {
                if( ce.getKind() == FunctionFactory.FunctionKind.buildIn ) {
                    int index = ce.getIndex();
                    switch( index ) {
                    // Index 1333 is the built-in function whose first argument is collected as a
                    // translation key.
                    case 1333: // function whose first parameter is a translation key
                        if( parameters != null && parameters.length > 0 ) {
                            keyFormulas.add( parameters[0] );
                        }
                        break;
                    }
                }
                return super.createFunction( ce, parameters, pt );
            }

        };

        FormulaEvaluator eval =
                new FormulaEvaluator( report.getFormulaFactory(), report, report.getFormulaFactory().getEvaluatorConfig(), functionFactory, getDataContext(),
                        getCurrentField() );
        try {
            eval.setFormulaData( this );
            // The tree is cleared so parsing goes through the factory above and collects the key
            // arguments.
            setFormulaTree( null );
            eval.parse();
            Set<String> keys = new HashSet<String>( keyFormulas.size() );
            for( Formula key : keyFormulas ) {
                try {
                    Object keyCandidate = key.eval( eval );
                    if( keyCandidate != null ) {
                        keys.add( keyCandidate.toString() );
                    }
                } catch( ReportException re ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Failed to get translation key for " + key );
                        BaseUtils.warning2( re );
                    }
                }
            }
            // Returns null, not an empty set, when no key was found or parsing failed.
            if( keys != null && keys.size() > 0 ) {
                return keys;
            }
        } catch( ReportException ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Failed to get translation keys for the formula '" + getName() + "'" );
                BaseUtils.warning2( ex );
            }
        }
        return null;
    }

    public Validity validate() {
        FormulaTypeNames fnt = report.getFormulaFactory();
        FormulaProcessor f = null;
        try {
            // A pending type means validation reached this formula again through its own
            // references.
            if( valueType == VALUE_TYPE_PENDING ) {
                // Es wird wieder versucht den Selbstbezug zu uebergehen.
                FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
                fe.setFormulaField( this );
                throw fe;
            }
            // The pending marker stays set while validating so a self reference is detected;
            // finally resets it.
            valueType = VALUE_TYPE_PENDING;
            f =
                    fnt.createValidationEvaluator( formula, syntaxMode == FormulaField.SYNTAX_BASIC, formulaType, nullBehavior, dataContext,
                            currentField );
            // remove formula field with itself
            if( f instanceof FormulaEvaluator ) {
                FormulaEvaluator oo = (FormulaEvaluator)f;
                oo.setFormulaData( this );
                Set output = oo.getFormulaSet();
                oo.setFormulaData( (com.inet.report.formula.IFormulaData)null );
                oo.setFormulaSet( output );
            }
            f.parse();
            valueType = f.resolveValueType( true );
            f.checkContext();

            // A second pass with full checking follows the first quick type and context check.
            f.setFullCheck( true );
            f.resolveValueType( true );
            f.checkContext();
            f.optimize();
            // Bit 0x100 marks an array value type; an array result shown by a field element is
            // only a warning.
            if( valueType > 0 && (valueType & 0x100) > 0 ) {
                Object[] referenced = getReferenceHolders();
                for( Object object : referenced ) {
                    if( object instanceof FieldElement ) {
                        return new Validity( Validity.States.WARNING,
                                ReportExceptionFactory.createReportException( ErrorCode.WarningPrintedArray, getName() ) );
                    }
                }
            }
            return new Validity( Validity.States.VALID, null );
        } catch( FormulaException fe ) {
            // An error raised in another formula makes this one a depending error unless the
            // evaluator only warns.
            if( fe.getCausingFormulaName() != null && !(getName().equals( fe.getCausingFormulaName() )) ) {
                if( (f != null && f.isWarningOnly()) ) {
                    return new Validity( Validity.States.VALID, null );
                }
                return new Validity( Validity.States.DEPENDING_ERROR, fe );
            }
            fe.setFormulaField( this );
            if( (f != null && f.isWarningOnly()) ) {
                return new Validity( Validity.States.WARNING, fe );
            }
            return new Validity( Validity.States.ERROR, fe );
        } catch( ReportException e ) {
            if( (f != null && f.isWarningOnly()) ) {
                return new Validity( Validity.States.WARNING, e );
            }
            return new Validity( Validity.States.ERROR, e );
        } finally {
            if( valueType == VALUE_TYPE_PENDING ) {
                valueType = UNSPECIFIED_EVALUATE_TIME;
            }
        }
    }

    /**
     * Get the local variable table of the formula. It is created if needed.
     * @return local variable table of the formula
     */
    public LocalVariableTable getLocalVariables() {
        if( localVariables == null ) {
            localVariables = new LocalVariableTable();
        }
        return localVariables;
    }

    /**
     * Remove all local variable of this formula.
     */
    public void clearLocalVariables() {
        localVariables = null;
    }

    /**
     * Set the data context where should the formula field evalutated
     * @param dataContext the object to set
     */
    void setDataContext( Object dataContext ) {
        this.dataContext = dataContext;
    }

    /**
     * Get the data context
     * @return the dataContext
     */
    Object getDataContext() {
        return dataContext;
    }

    /**
     * Set a field in whose scope the formula field should evalutated.
     * @param currentField the currentField to set
     */
    public void setCurrentField( Field currentField ) {
        this.currentField = currentField;
    }

    /**
     * Return the field last set for scope.
     * @return the currentField last set
     * @see #setCurrentField(Field)
     */
    public Field getCurrentField() {
        return currentField;
    }

    /**
     * Set the temporary formula tree of this field
     * @param f formula tree to set
     */
    public void setFormulaTree( Formula f ) {
        fmTree = f;
    }

    /**
     * Get the formula tree of the field.
     * @return formula the formula
     */
    public Formula getFormulaTree() {
        return fmTree;
    }

    /**
     * Reset the state for access this field in a row in groups or pages.
     */
    void resetRowState() {
        // Clears the group or page cache and makes this field own its value again.
        cachedValue = null;
        valueOwner = this;
    }
}

package com.inet.report;

import com.inet.lib.list.StringList;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.QueryExecutor;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.FilteredVariableScopes;
import com.inet.report.formula.FormulaContextImpl;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEvaluation;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.LocalVariableMap;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.ValueTypes;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.parser.FormulaExpressionParser;
import com.inet.report.formula.parser.Token;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;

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

import org.xml.sax.Attributes;

/**
 * This class implements a field in a report, which computes its content basing on a formula evaluation.
 */
public class FormulaField extends Field implements ReferenceHolder, Validatable, IFormulaData {

    /**
     * mode to use when the formula content is free to choose.
     *
     * @see #setFormulaType(int)
     * @see FormulaField
     */
    public static final int FORMULA_USER = 0;

    /**
     * mode to use when the formula is used as record selection
     *
     * @see #setFormulaType(int)
     * @see FormulaField
     */
    public static final int FORMULA_RECORD_SELECTION = 1;

    /**
     * mode to use when the formula is used as group selection
     *
     * @see #setFormulaType(int)
     * @see FormulaField
     */
    public static final int FORMULA_GROUP_SELECTION = 2;

    /**
     * mode to use when the formula is called to evaluate sth. like VisibleEnable.
     *
     * @see #setFormulaType(int)
     * @see FormulaField
     */
    public static final int FORMULA_PROPERTY = 3;

    /**
     * behavior when a null value is passed as an operand: throw exception
     *
     * @see FormulaField
     */
    public static final int TREAT_NULL_AS_NULL = 0;

    /**
     * behavior when a null value is passed as an operand: ignore the operand
     *
     * @see FormulaField
     */
    public static final int TREAT_NULL_BY_DEFAULT = 1;

    /**
     * behavior when a null value is passed as an operand: throw exception with message
     *
     * @see FormulaField
     */
    public static final int TREAT_NULL_BY_EXCEPTION = 2;

    /**
     * Type of FormulaField.
     */
    int        formulaType;

    /**
     * Token for PropertyFormulas. <p> {@link #formulaType} must be {@link #FORMULA_PROPERTY}
     */
    int        propertyToken;

    /**
     * Element of PropertyFormulas.
     */
    ReportComponent propertyElement;

    /**
     * Returns the element of a property formula.
     * 
     * @return the element of a property formula
     */
    public ReportComponent getElementOfPropertyFormula() {
        return propertyElement;
    }

    /**
     * Flag whether the formula text has already been cleaned of comments.
     */
    private boolean          clean         = false;
    private boolean          evaluatingTime = false;
    private boolean          usedGuard     = false;

    /**
     * Constructs a new formula evaluator instance, that will be coupled with the given report.
     *
     * @param engine current report context
     */
    FormulaField( ReportContext<?> engine ) {
        // Type 13 is also the code used for the name check in setName. The field evaluates for
        // itself until setEvalTarget changes the target.
        this.type = 13;
        this.reportContext = engine;
        this.evalTarget = this;
    }

    /**
     * Runs the given field formula in the context of the given database record.
     *
     * @param col      the field will be attached to.
     * @param dataItem the database record that serves as "current context".
     * @return the formula's value
     * @throws ReportException if sth. goes wrong
     */
    Object evaluate( Field col, Object dataItem ) throws ReportException {
        setDataContext( dataItem );
        setCurrentField( col );
        return evaluateWith( col, dataItem, reportContext.getValueTypes().parseFormula( this, dataItem, getCurrentField() ) );
    }

    /**
     * Runs the given field formula in the context of the given database record.
     * 
     * @param col the field will be attached to.
     * @param dataItem the database record that serves as "current context".
     * @param formula already compiled FormulaEvaluation
     * @return the formula's value
     * @throws ReportException if sth. goes wrong
     */
    Object evaluateWith( Field col, Object dataItem, FormulaEvaluation formula ) throws ReportException {
        try {  
            setDataContext( dataItem );
            setCurrentField( col );
            Object value = null;
            loopCount = 0;
            
            // With no parsed tree the evaluate-time cache is cleared, so prepareEvaluateTime
            // computes it anew.
            if (getFormulaTree() == null) {
            	evaluateTimeCache = -1;
            }

            // The tree is optimized only once. setFormula and setTextSilently clear the flag so
            // that new text is optimized again.
            if( !optimized && getFormulaTree() != null ) {
                // The value type is needed before optimizing only when null handling is not
                // TREAT_NULL_AS_NULL and the type is still unknown or pending.
                if( valueType < 0 && getNullBehavior() != TREAT_NULL_AS_NULL ) {
                    // VALUE_TYPE_PENDING means determination is already running for this field.
                    // Meeting it again means the formula reached itself, which is reported as a
                    // self-reference.
                    if( valueType == VALUE_TYPE_PENDING ) {
                        FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
                        fe.setFormulaField( this );
                        throw fe;
                    }
                    if( valueType == -1 ) {
                        try {
                            // The pending marker is set before determineValueType so that a
                            // recursive path back into this field is detected above. The finally
                            // block restores -1 if the call threw.
                            valueType = VALUE_TYPE_PENDING;
                            valueType = formula.determineValueType( true );
                        } finally {
                            if( valueType == VALUE_TYPE_PENDING ) {
                                valueType = -1;
                            }
                        }
                    }
                }
                // This flag must be set before optimize() so the optimizer sees whether database
                // parts may be skipped.
                formula.setSkipDbPart( !reportContext.isDbPartEnabled() );
                formula.optimize();
                optimized = true;
            }
            // Evaluate-time errors only propagate when the compatibility level (default 13) is at
            // least 9. Below that, evaluation goes on with whatever the cache holds.
            try {
                prepareEvaluateTime( true, true );
            } catch( FormulaException fe ) {
                if( DataTypes.getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 13 ) >= 9 ) {
                    throw fe;
                }
            }
            ReportDataSource dataCursor = ( (EvalContext)formula ).getDataSource();
            // A formula evaluated before reading records is computed once and kept in cachedResult
            // until invalidateCache(newRow > 0) or resetEvalState drops it. A null result is
            // stored as this, so null is not recomputed on every call.
            if( evaluateTimeCache == FormulaField.BEFORE_READING_RECORDS && !dataCursor.isBeforeFirst() ) {
                if( cachedResult == null ) {
                    cachedResult = formula.eval();
                    if( cachedResult == null ) {
                        cachedResult = this;
                    }
                }
                // The this sentinel marks a cached null and must never leak to callers.
                if( cachedResult == this ) {
                    return null;
                }
                return cachedResult;
            } else if( dataCursor.isEndOfData() && evaluateTimeCache == FormulaField.WHILE_READING_RECORDS && !dataCursor.isBeforeFirst() ) {
                // After the end of data, a formula evaluated while reading records is cached per
                // row. The slot index is getDataFieldCount() - 1, clamped into the array. For
                // example, with 5 rows and a field count of 7, slot 6 is clamped to 4. A source
                // with 0 rows still gets an array of length 1.
                int row = dataCursor.getDataFieldCount() - 1;
                if( cachedResult == null ) {
                    int count = dataCursor.getRowCount();
                    cachedResult = new Object[count == 0 ? 1 : count];
                }
                if( row < 0 ) {
                    row = 0;
                }
                if( row >= ( (Object[])cachedResult ).length ) {
                    row = ( (Object[])cachedResult ).length - 1;
                }
                value = ( (Object[])cachedResult )[row];
                if( value == null ) {
                    value = formula.eval();
                    if( value == null ) {
                        value = this;
                    }
                    ( (Object[])cachedResult )[row] = value;
                }
                if( value == this ) {
                    return null;
                }
                return value;
            } else if( !dataCursor.isEndOfData() ) {
                // While data is still being read, the formula is evaluated on every call with no
                // caching.
                return formula.eval();
            }
            // Otherwise the result is reused while the cursor stays at the same position.
            int currentPos = dataCursor.getDataFieldCount();
            if( hasCachedValue && lastRowPosition == currentPos ) {
                return cachedValue;
            }
            value = formula.eval();
            lastRowPosition = currentPos;
            // Property formulas never mark the cache valid, so they are evaluated again on every
            // call even though cachedValue is updated.
            if( formulaType != FORMULA_PROPERTY ) {
                hasCachedValue = true;
            }
            return cachedValue = value;
        } catch( FormulaException fe ) {
            // Every formula error leaving this method names this field as its source.
            fe.setFormulaField( this );
            throw fe;
        }
    }

    /**
     * Invalidates the cached value. For newRow greater than 0 the cached results are dropped too.
     *
     * @param newRow int
     */
    final void invalidateCache( int newRow ) {
        // The per-row value is always dropped. Results cached for earlier evaluate times are kept
        // unless newRow is greater than 0.
        hasCachedValue = false;
        if (newRow>0) {
        	cachedResult = null;
        }
    }

    /**
     * Renames this formula field
     *
     * @param newName the new name to be used f.e. on column travels
     * @throws ReportException if the name is not allowed
     */
    @Override
    public void rename( String newName ) throws ReportException {
        // Blank names and names containing '}' or '@' anywhere are rejected.
        if( newName == null || newName.trim().length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.EmptyFieldNameForbidden );
        }
        if( newName.matches( ".*[\\}@].*" ) ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, "}, @" );
        }
        super.rename( newName );
    }

    /**
     * Sets the name of this FormulaField
     *
     * @param name The field name
     */
    @Override
    public void setName( String name ) {
        // Non-user formulas take any name, including null, with no checks.
        if( this.formulaType != FORMULA_USER ) {
            this.name = name;
            return;
        }
        if( name == null || name.trim().length() == 0 ) {
            throw new IllegalArgumentException( Msg.getMsg( ErrorCode.EmptyFieldNameForbidden.name() ) );
        }
        if( name.equals( this.name ) ) {
            return;
        }
        // Without a report context the name is left unchanged.
        if( reportContext == null ) {
            return;
        }
        // Uniqueness is checked among fields of type 13, the type set in the constructor.
        if( reportContext.getFields().checkIfNameExists( 13, name ) ) {
            throw FieldErrors.nameExists( "FormulaField", name, null );
        }
        try {
            rename( name );
        } catch( ReportException re ) {
            // Rename failures reach callers as IllegalArgumentException with the cause attached.
            throw (IllegalArgumentException)new IllegalArgumentException( "Name not allowed" ).initCause( re );
        }
    }

    /**
     * Returns the stored formula
     *
     * @return the formula text to be evaluated
     */
    @Override
    public String getFormula() {
        return formulaText;
    }

    /**
     * Sets the formula to be evaluated as value for this field.
     *
     * @param formula this field's formula
     */
    @Override
    public void setFormula( String formula ) {
        // Re-entry returns at once. Setting the text of dependent formulas below can lead back to
        // this field.
        if( settingFormula ) {
            return;
        }
        settingFormula = true;
        try {
            // A null formula is stored as the empty string.
            if( formula == null ) {
                formula = "";
            }
            // The old value type is kept as a fallback in case the new text yields no definite
            // type. A StackOverflowError from a deeply self-referencing formula is swallowed here.
            int oldValueType = valueType;
            try {
                if( getFormulaTree() != null ) {
                    oldValueType = getValueType();
                }
            } catch( StackOverflowError e ) {
                // ignored, the old value type is kept
            }
            // All derived state is reset before references are rebuilt. Otherwise setReferences
            // and getValueType would reuse the old tree.
            formulaText = formula;
            setFormulaTree( null );
            valueType = -1;
            optimized = false;
            evaluateTimeCache = -1;
            resetReferences();
            setReferences();
            getValueType();
            // the valuetype should be not uncertain(-1) if old one is not uncertain.
            if( valueType == -1 && getFormulaTree() != null ) {
                // A parsed formula keeps its previous definite type rather than falling back to
                // unknown (-1).
                valueType = oldValueType;
            }
            optimized = false;
            evaluateTimeCache = -1;
            // reset outdated caches
            ReferenceHolder[] holders = getReferenceHolders();
            for( int i = 0; i < holders.length; i++ ) {
                // Formulas that use this one set their own text again so that their trees, types
                // and evaluate times are rebuilt.
                if( holders[i] instanceof FormulaField ) {
                    FormulaField formulaField = (FormulaField)holders[i];
                    formulaField.setFormula( formulaField.getFormula() );
                }
                // Groups and summary fields that use this formula get their evaluate time updated,
                // and so does this field after the loop.
                if( holders[i] instanceof Group ) {
                    Group group = (Group)holders[i];
                    reportContext.getFields().updateEvaluateTime( group.getGroupNameField(), 2 );
                }
                if( holders[i] instanceof SummaryField ) {
                    SummaryField summaryField = (SummaryField)holders[i];
                    reportContext.getFields().updateEvaluateTime( summaryField, 2 );
                }
            }
            reportContext.getFields().updateEvaluateTime( this, 2 );
        } catch( Exception e ) {
            // non fatal
        } finally {
            // Every exception in this method is swallowed. The guard is always released, so later
            // calls are not blocked.
            settingFormula = false;
        }
    }

    /**
     * Returns the default formula syntax, {@link #SYNTAX_CRYSTAL} or {@link #SYNTAX_BASIC}
     *
     * @return int
     */
    @Override
    public int getSyntax() {
        return syntaxKind;
    }

    /**
     * Sets the syntax used in this formula.
     *
     * @param syntax either {@link #SYNTAX_CRYSTAL} or {@link #SYNTAX_BASIC}
     */
    @Override
    public void setSyntax( int syntax ) {
        switch( syntax ) {
            case SYNTAX_CRYSTAL:
            case SYNTAX_BASIC:
                syntaxKind = syntax;
                break;
            default:
                throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Gets the type of this formula field.
     *
     * @return int
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Sets the type of this formula field.
     *
     * @param newType int
     * @throws IllegalArgumentException when newType is invalid
     */
    public void setFormulaType( int newType ) {
        if( newType == FORMULA_USER || newType == FORMULA_RECORD_SELECTION || newType == FORMULA_GROUP_SELECTION || newType == FORMULA_PROPERTY ) {
            formulaType = newType;
        } else {
            throw FieldErrors.invalidValue( newType, "formula type", null );
        }
    }

    /**
     * Gets the display name of a formula type.
     *
     * @param type int
     * @return String
     */
    static final String formulaTypeName( int type ) {
        switch( type ) {
            case FORMULA_USER:
                return "User Formula";
            case FORMULA_RECORD_SELECTION:
                return "Record Selection Formula";
            case FORMULA_GROUP_SELECTION:
                return "Group Selection Formula";
            case FORMULA_PROPERTY:
                return "Property Formula";
        }
        // Unknown types are shown as their number.
        return Integer.toString( type );
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula  the formula text
     * @param isBasic  true when the formula is using Basic syntax
     * @param reportDE the current report context
     * @return the formulas valueType used in this formula
     * @throws ReportException if something goes wrong or the formula cannot be compiled
     */
    public static int checkFormula( String formula, boolean isBasic, Engine reportDE ) throws ReportException {
        return checkFormula( formula, isBasic, reportDE, null, null );
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula         the formula text
     * @param isBasic         true when the formula is using Basic syntax
     * @param reportDE        the current report context
     * @param currentField    The field, or summary field this formula will be attached to, if any
     * @param dataItem        the data item that will be used in the formula, if any
     * @return the formulas valueType used in this formula
     * @throws ReportException if something goes wrong or the formula cannot be compiled
     */
    public static int checkFormula( String formula, boolean isBasic, Engine reportDE, Field currentField, Object dataItem ) throws ReportException {
        // These overloads default to a user formula and TREAT_NULL_AS_NULL.
        return checkFormula( formula, isBasic, reportDE, currentField, dataItem, FORMULA_USER, TREAT_NULL_AS_NULL );
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula         the formula text
     * @param isBasic         true when the formula is using Basic syntax
     * @param reportDE        the current report context
     * @param currentField    The field, or summary field this formula will be attached to, if any
     * @param dataItem        the data item that will be used in the formula, if any
     * @param formulaType    This represent the kind of formula used in the formula text: recod selection, group selection or user. FORMULA_USER is default.
     * @return the formulas valueType used in this formula
     * @throws ReportException if something goes wrong or the formula cannot be compiled
     */
    public static int checkFormula( String formula, boolean isBasic, Engine reportDE, Field currentField, Object dataItem, int formulaType ) throws ReportException {
        return checkFormula( formula, isBasic, reportDE, currentField, dataItem, formulaType, TREAT_NULL_AS_NULL );
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula         the formula text
     * @param isBasic         true when the formula is using Basic syntax
     * @param reportDE        the current report context
     * @param currentField    The field, or summary field this formula will be attached to, if any
     * @param dataItem        the data item that will be used in the formula, if any
     * @param formulaType    This represent the kind of formula used in the formula text: recod selection or group selection. FORMULA_USER is default.
     * @param nullBehavior    behavior when a null value is passed as an operand
     * @return the formulas valueType used in this formula
     * @throws ReportException if something goes wrong or the formula cannot be compiled
     */
    public static int checkFormula( String formula, boolean isBasic, Engine reportDE, Field currentField, Object dataItem, int formulaType, int nullBehavior ) throws ReportException {
        ValueTypes valueTypes = reportDE.context.getValueTypes();
        FormulaEvaluation formulaIns = valueTypes.createFormulaInstance( formula, isBasic, formulaType, nullBehavior, dataItem, currentField );
        formulaIns.setEvalTimeChecked( true );
        return runCheck( reportDE, formulaType, valueTypes, formulaIns );
    }

    /**
     * Parses, types and context-checks the formula. A record selection formula must also convert
     * fully to SQL. The value type is returned.
     */
    private static int runCheck( Engine reportDE, int formulaType, ValueTypes valueTypes, FormulaEvaluation formulaIns ) throws ReportException {
        try {
            try {
                formulaIns.parse();
                int tempValueType = formulaIns.determineValueType( true );
                formulaIns.checkContext();
                if( formulaType == FORMULA_RECORD_SELECTION ) {
                    // An empty record selection formula returns 8 at once, without optimizing or
                    // SQL conversion.
                    if( formulaIns.isEmpty() ) {
                        return 8;
                    }
                    formulaIns.optimize();
                    DatabaseTables doc = reportDE.getDatabaseTables();
                    ToSQLResult sqlResult = null;
                    // sqlResult is overwritten for each database datasource, so the result of the
                    // last one decides the check below.
                    for( int i = 0; i < doc.getDatasourceCount(); i++ ) {
                        Datasource table = doc.getDatasource( i );
                        DataFactory database = table.getDataFactoryChecked( false );
                        if( QueryExecutor.isDatabase( database ) ) {
                            FieldFilter expectedTypes = new FieldFilter( table );
                            sqlResult = formulaIns.toSql( (Database)database, false, true, expectedTypes );
                        }
                    }
                    // A part that cannot run on the database fails the check with the first
                    // collected part exception.
                    if( sqlResult != null && sqlResult.hasNonDBPart() ) {
                        throw sqlResult.getPartExceptions().get( 0 );
                    }
                } else {
                    formulaIns.optimize();
                }
                return tempValueType;
            } catch( ReportException ex ) {
                throw ex;
            }
        } finally {
            // The summary fields collected by ValueTypes are always released, even when the check
            // throws.
            ArrayList<SummaryField> summaries = valueTypes.getSummaryFields();
            if( summaries != null && summaries.size() > 0 ) {
                // The loop runs over a copy because removeFromSummaryList removes entries from the
                // same list.
                List<SummaryField> copy = new ArrayList<SummaryField>();
                copy.addAll( summaries );

                for( SummaryField summaryField : copy ) {
                    removeFromSummaryList( summaryField, reportDE.context );
                }
            }
        }
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula      the formula text
     * @param isBasic      true when the formula is using Basic syntax
     * @param nullBehavior behavior when a null value is passed as an operand
     * @return the formulas valueType used in this formula
     * @throws ReportException if something goes wrong or the formula cannot be compiled
     */
    public int checkFormula( String formula, boolean isBasic, int nullBehavior ) throws ReportException {
        ValueTypes valueTypes = reportContext.getValueTypes();
        FormulaEvaluation formulaIns = valueTypes.createFormulaInstance( formula, isBasic, formulaType, nullBehavior, dataContext, currentField );
        formulaIns.setEvalTimeChecked( true );
        // The context is bound only to read the visible row ids, and variable scopes are filtered
        // for this field.
        if( formulaIns instanceof FormulaContextImpl ) {
            FormulaContextImpl fc = (FormulaContextImpl)formulaIns;
            fc.bind( this );
            Set<String> rowIds = fc.getVisibleRowIds();
            fc.bind( null );
            fc.setReferencedFieldTypes( rowIds );
            FilteredVariableScopes blocker = new FilteredVariableScopes( valueTypes.getSymbolTables(), this );
            fc.setVariableScopes( blocker );
        }
        return runCheck( reportContext.getEngine(), formulaType, reportContext.getValueTypes(), formulaIns );
    }

    /**
     * Returns the return type from a formula.
     * 
     * @return int
     */
    @Override
    public int getValueType() {
        try {
            // -1 means the type is unknown and VALUE_TYPE_PENDING means it is being determined. A
            // parse or type error leaves it unknown.
            if( valueType == -1 ) {
                valueType = VALUE_TYPE_PENDING;
                FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
                valueType = formulaIns.determineValueType( false );
            }
        } catch( ReportException t ) {
            // this is ok. It is just a try.
            valueType = -1;
        } finally {
            // The pending marker is cleared even when determineValueType throws an unchecked
            // exception.
            if( valueType == VALUE_TYPE_PENDING ) {
                valueType = -1;
            }
        }
        return valueType;
    }

    /**
     * Checks whether the formula can be used in its current context.
     *
     * @throws ReportException if the context check fails
     */
    public void checkContext() throws ReportException {
        if( reportContext != null && reportContext.getValueTypes() != null ) {
            FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
            formulaIns.setEvalTimeChecked( true );
            formulaIns.checkContext();
        }
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula  the formula text
     * @param isBasic  true when the formula is using Basic syntax
     * @param reportDE the current report context
     * @return if the formula is empty
     * @throws ReportException when there is a problem checking the formula
     */
    public static boolean isEmpty( String formula, boolean isBasic, Engine reportDE ) throws ReportException {
        return isEmpty( formula, isBasic, reportDE, null, null );
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     * 
     * @return if the FormulaField is empty
     */
    public boolean isEmpty() {
        try {
            // When optimized, the formula counts as empty if it has no tree and its
            // comment-stripped text is blank. Any ReportException counts as not empty.
            if( isOptimized() ) {
                boolean isEmpty = !(getFormulaTree() != null);
                if( isEmpty ) {
                    // cleanFormulaText permanently strips comments from formulaText.
                    String clean = cleanFormulaText( this );
                    isEmpty = clean == null || (clean.length() == 0);
                }
                return isEmpty;
            }
            return isEmptyFormula( formulaText, getSyntax() == SYNTAX_BASIC, reportContext, null, null );
        } catch( ReportException e ) {
            return false;
        }
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula         the formula text
     * @param isBasic         true when the formula is using Basic syntax
     * @param reportDE        the current report context
     * @param currentField    The field, or summary field this formula will be attached to, if any
     * @param dataItem        the data item that will be used in the formula, if any
     * @return if the formula is empty
     * @throws ReportException when there is a problem checking the formula
     */
    public static boolean isEmpty( String formula, boolean isBasic, Engine reportDE, Field currentField, Object dataItem ) throws ReportException {
        ReportContext<?> context = reportDE.getReportContext();
        return isEmptyFormula( formula, isBasic, context, currentField, dataItem );
    }

    /**
     * Parses the given formula and optimizes it. Check if there are any errors inside this formula.
     *
     * @param formula         the formula text
     * @param isBasic         true when the formula is using Basic syntax
     * @param context         the current report context
     * @param currentField    The field, or summary field this formula will be attached to, if any
     * @param dataItem        the data item that will be used in the formula, if any
     * @return if the formula is empty
     * @throws ReportException when there is a problem checking the formula
     */
    private static boolean isEmptyFormula( String formula, boolean isBasic, ReportContext<?> context, Field currentField, Object dataItem ) throws ReportException {
        // Null or whitespace-only text is empty without parsing.
        if( formula == null || formula.trim().length() == 0 ) {
            return true;
        }
        return context.getValueTypes().parseFormulaWithDefaults( formula, isBasic, FORMULA_USER, dataItem, currentField ).isEmpty();
    }

    /**
     * Property, record selection and group selection formulas are always used.
     *
     * @return true if this formula is in use
     */
    @Override
    public boolean isUsed() {
        try {
            // A call that reaches this method again while it is running returns false, so cycles
            // between fields end.
            if( usedGuard ) {
                return false;
            }
            usedGuard = true;
            if( getFormulaType() == FORMULA_PROPERTY ) {
                return true;
            }
            if( getFormulaType() == FORMULA_GROUP_SELECTION ) {
                return true;
            }
            if( getFormulaType() == FORMULA_RECORD_SELECTION ) {
                return true;
            }
            return super.isUsed();
        } finally {
            usedGuard = false;
        }
    }

    @Override
    Field[] createArray( int count ) {
        return new FormulaField[count];
    }

    /**
     * Returns attributes, that are to be saved together with this element to disk.
     *
     * @return the attributes
     */
    @Override
    public String paramString() {
        StringBuffer result = new StringBuffer();
        result.append( super.paramString() );
        result.append( Msg.getMsg( "ofType", '\'' + formulaTypeName( formulaType ) + '\'' ) );
        result.append( Msg.getMsg( "withBody", '\'' + formulaText + '\'' ) );
        result.append( Msg.getMsg( "returnType", '\'' + getValueTypeName() + '\'' ) );
        return result.toString();
    }

    void loadProperties( Properties p, PropertyLoader pl ) {
        formulaType = FORMULA_PROPERTY;
        valueType = pl.getInt( p, "valueType", -1 ); // compatibility reason
        // A stored value type of 0 is read as -1, the same as unknown.
        if( valueType == 0 ) {
            valueType = -1;
        }
        name = PropertyLoader.getString( p, "propertyType", "" );
        // The property token is taken from the propertyType name.
        propertyToken = PropertyConstants.toToken( name );
    }

    /**
     * Attaches the formula to a report component, to a group, or to a sort field.
     *
     * @param formulaOwner The object that will own this formula.
     */
    void attachTo( final Object formulaOwner ) {
        // Owners of any other type are ignored, and sort field errors are swallowed.
        if( formulaOwner instanceof ReportComponent ) {
            ( (ReportComponent)formulaOwner ).addPropertyFormula( this );
        } else if( formulaOwner instanceof Group ) {
            ( (Group)formulaOwner ).addGroupFormula( this );
        } else if( formulaOwner instanceof SortField ) {
            SortField sortField = (SortField)formulaOwner;
            try {
                sortField.setSortDirectionFormula( this );
            } catch( ReportException e ) {
                // ignored
            }
        }
    }

    /**
     * Converts this formula into an SQL statement, used to compute a summary field.
     *
     * @param sqlSyntax the rules to be followed by this converter
     * @param expectedTypes the expected valueType of the formula result
     * @param evalTimeChecked if the evaluate time is already checked to be SubTotal or GrandTotal
     * @return the formula converted into an SQL expression.
     * @throws ReportException if sth. goes wrong
     */
    public ToSQLResult toSql( SqlSyntax sqlSyntax, FieldFilter expectedTypes, boolean evalTimeChecked ) throws ReportException {
        // Parsing here fills getFormulaTree(), which is tested below. A formula with no tree
        // converts to null.
        FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
        formulaIns.setEvalTimeChecked( evalTimeChecked );
        if( getFormulaTree() == null ) {
            return null;
        }
        // A null expectedTypes is replaced by an empty filter.
        FieldFilter filter = expectedTypes != null ? expectedTypes : new FieldFilter();
        ToSQLResult sqlResult;
        // When database parts are enabled, the optimized tree is kept. Otherwise the tree and the
        // optimized flag are restored after conversion, so this call leaves the field as it was.
        if( reportContext.isDbPartEnabled() ) {
            formulaIns.optimize();
            optimized = true;
            sqlResult = formulaIns.toSql( sqlSyntax, false, false, filter );
        } else {
            Evaluable oldFormulaTree = getFormulaTree();
            boolean oldOptimized = optimized;
            try {
                sqlResult = formulaIns.toSql( sqlSyntax, false, false, filter );
            } finally {
                optimized = oldOptimized;
                setFormulaTree( oldFormulaTree );
            }
        }
        return sqlResult;
    }

    /**
     * Writes this formula's definition to disk, as an XML.
     *
     * @param out the output stream on which this element will be written
     * @param indentMode indentation level
     */
    @Override
    protected void saveContent( PrintWriter out, int indentMode ) {
        String indent = BaseUtils.indent( indentMode );
        StringBuilder result = new StringBuilder();
        XmlWriter.appendTag( result, indentMode, "FormulaType", XmlWriter.toValue( formulaType ) );
        XmlWriter.appendTag( result, indentMode, FormulaAttribute.BasicSyntax.name(), XmlWriter.toValue( getSyntax() ) );
        // NullBehavior is written only when it differs from the default, unlike saveProperty,
        // which always writes it.
        if( nullBehavior != TREAT_NULL_AS_NULL ) {
            XmlWriter.appendTag( result, indentMode, FormulaAttribute.NullBehavior.name(), XmlWriter.toValue( nullBehavior ) );
        }
        result.append( indent + XmlWriter.encodeText( formulaText ) + "\n" );
        if( getGroup() != null ) {
            if( getGroup().primaryReference == null && getGroup().secondaryReference == null && saveGroup ) {
                // The group is printed to out directly, so it comes before the buffered tags
                // below.
                getGroup().save( out, indentMode, false );
            }
        }
        if( result.length() > 0 ) {
            out.print( result );
        }
    }

    /**
     * Applies the value to the attribute
     *
     * @param tag   the tag
     * @param value the value
     * @param pl    the property loader for fonts and bindings
     */
    @Override
    void applyTag( int tag, String value, PropertyLoader pl ) {
        switch( tag ) {
            case 224: {
                // A non-numeric value throws NumberFormatException here.
                formulaType = Integer.parseInt( value );
                // Identity with the report's selection formulas overrides the stored type.
                if( reportContext.getRecordSelectionFormula() == this ) {
                    formulaType = FORMULA_RECORD_SELECTION;
                } else if( reportContext.getGroupSelectionFormula() == this ) {
                    formulaType = FORMULA_GROUP_SELECTION;
                }
                return;
            }
            case 225: {
                // Any text other than "true" in any case selects Crystal syntax.
                setSyntax( Boolean.parseBoolean( value ) ? SYNTAX_BASIC : SYNTAX_CRYSTAL );
                return;
            }
            default:
                super.applyTag( tag, value, pl );
        }
    }

    /**
     * Determines the point in time, when the formula can be executed.
     *
     * @param optimize if it should be checked if formula is already optimized
     * @return when the formula can be executed
     * @throws ReportException when there is an error during parsing
     */
    int evaluateTimeFor( boolean optimize ) throws ReportException {
        return prepareEvaluateTime( optimize, false );
    }

    /**
     * Determines the point in time when the formula can be evaluated, and prepare the internal formula data to be evaluated at that point in time.
     *
     * @param optimize if it should be checked if formula is already optimized
     * @param forced   true means force the correctness check concerning the evalTime, false means do not throw a correctness exception
     * @return when the formula can be executed
     * @throws ReportException when there is an error during parsing
     */
    int prepareEvaluateTime( boolean optimize, boolean forced ) throws ReportException {
        // Any cached value other than UNSPECIFIED_EVALUATE_TIME is returned without re-checking,
        // so callers see the time found on the first successful call.
        if( evaluateTimeCache != UNSPECIFIED_EVALUATE_TIME ) {
            return evaluateTimeCache;
        }
        try {
            FormulaEvaluation formulaIns = null;
            // formulaIns stays null when a tree already exists, and it is parsed lazily only if
            // optimization is still needed.
            if( getFormulaTree() == null ) {
                formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
            }
            if( optimize && !optimized && getFormulaTree() != null ) {
                // As in evaluateWith, the value type is determined before optimizing when null
                // handling is not the default.
                if( valueType <= -1 && getNullBehavior() != TREAT_NULL_AS_NULL ) {
                    getValueType();
                }

                if( formulaIns == null ) {
                    formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
                }
                formulaIns.setSkipDbPart( !reportContext.isDbPartEnabled() );
                formulaIns.optimize();
                optimized = true;
            }

            evaluateTimeCache = computeEvaluateTime( forced );
            return evaluateTimeCache;
        } catch( FormulaException fe ) {
            fe.setFormulaField( this );
            throw fe;
        }
    }

    /**
     * Determines when method parsing formula has been finished.
     *
     * @return when method parsing formula has been finished
     * @throws ReportException when there is an error during parsing
     */
    public int getEvaluateTimeReal() throws ReportException {
        return evaluateTimeFor( false );
    }

    /**
     * Returns the evaluate-time using {@link ValueTypes#getEvaluateTimeOf(Evaluable)}.
     *
     * @param forced true means throw an exception if the evaluate time hint is not reachable
     * @return the evaluate-time
     * @throws ReportException when there is an error during computation.
     */
    private final int computeEvaluateTime( boolean forced ) throws ReportException {
        // Parsing first makes sure getFormulaTree() is filled before it is inspected below.
        FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
        if( getFormulaTree() == null ) {
            return BEFORE_READING_RECORDS;
        }
        // first get the evaluate time hint, we don't need to optimize
        // This hint must later be checked against the real evaluate time
        final int hint = ValueTypes.getEvaluateTimeOf( getFormulaTree() );
        // Property, record selection and group selection formulas have fixed evaluate times. These
        // checks come before the hint test, so any hint is ignored for them.
        if( formulaType == FORMULA_PROPERTY ) {
            return WHILE_PRINTING_RECORDS;
        }
        if( formulaType == FORMULA_RECORD_SELECTION ) {
            return WHILE_READING_RECORDS;
        }
        if( formulaType == FORMULA_GROUP_SELECTION ) {
            return WHILE_PRINTING_RECORDS;
        }
        // now compute the real evaluate time:
        final int realEvaluateTime = formulaIns.getEvaluateTime();

        // The evaluate times are ordered 0 < 1 < 2. A hint earlier than the real time cannot be
        // honoured. For example, a hint of BEFORE_READING_RECORDS (0) with a real time of
        // WHILE_READING_RECORDS (1) fails this test.
        if( hint != -1 && hint < realEvaluateTime ) {
            // When not forced and not in compatibility mode, the result stays unspecified instead
            // of throwing. prepareEvaluateTime then caches -1, which is the same as caching
            // nothing, so the next call tries again.
            if( !forced && ( reportContext == null || reportContext.getValueTypes() == null || !formulaIns.isCompatibilityMode() ) ) {
                return UNSPECIFIED_EVALUATE_TIME;
            }
            FormulaException e = FormulaException.create( ErrorCode.EvalTimeError, null, evaluateTimeName( realEvaluateTime ), evaluateTimeName( hint ) );
            e.setFormulaField( this );
            throw e;
        }

        // if a hint is specified we may trust the evaluateTime hint.
        if( hint != -1 ) {
            evaluateTimeCache = hint;
            return evaluateTimeCache;
        }

        // otherwise we use the real evaluate time found above:
        if( realEvaluateTime == BEFORE_READING_RECORDS ) {
            evaluateTimeCache = BEFORE_READING_RECORDS;
            return evaluateTimeCache;
        }
        if( realEvaluateTime == WHILE_PRINTING_RECORDS ) {
            evaluateTimeCache = WHILE_PRINTING_RECORDS;
            return evaluateTimeCache;
        }

        // A real time of WHILE_READING_RECORDS starts as WHILE_PRINTING_RECORDS. It falls back to
        // WHILE_READING_RECORDS only if some holder needs per-record data.
        evaluateTimeCache = WHILE_PRINTING_RECORDS;
        try {
            ReferenceHolder[] refList = this.getReferenceHolders();
            for( ReferenceHolder obj : refList ) {
                // A summary field that uses this formula and is not record-independent forces
                // evaluation while reading records.
                if( obj instanceof SummaryField ) {
                    boolean done = ( (SummaryField)obj ).isRecordIndependent();
                    if( !done ) {
                        evaluateTimeCache = WHILE_READING_RECORDS;
                        return evaluateTimeCache;
                    }
                }
                if( obj instanceof FormulaField ) {
                    FormulaField of = (FormulaField)obj;
                    // The check recurses into formulas that use this one. That call writes its own
                    // evaluateTimeCache as well.
                    if( of.computeEvaluateTime( forced ) == WHILE_READING_RECORDS ) {
                        evaluateTimeCache = WHILE_READING_RECORDS;
                        return evaluateTimeCache;
                    }
                }
            }
        } catch( Throwable t ) {
            // Failures while walking the holders are only logged, and the time found so far is
            // returned.
            BaseUtils.printStackTrace( t );
        }
        return evaluateTimeCache;
    }

    /**
     * Returns the name of the evaluate-time.
     *
     * @param evaluateTime the evaluate-time
     * @return the name of the evaluate-time.
     */
    private static String evaluateTimeName( int evaluateTime ) {
        switch( evaluateTime ) {
            case BEFORE_READING_RECORDS:
                return "before reading records";
            case WHILE_READING_RECORDS:
                return "while reading records";
            case WHILE_PRINTING_RECORDS:
                return "while printing records";
            default:
                return "unknown evaluate time " + evaluateTime;
        }
    }

    /**
     * Determines when method parsing formula has been finished.
     *
     * @return when method parsing formula has been finished
     * @throws ReportException when there is an error during parsing
     */
    public int getEvaluateTime() throws ReportException {
        // A call that reaches this method again while it is running is reported as a
        // self-reference instead of recursing further.
        if( evaluatingTime ) {
            FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
            fe.setFormulaField( this );
            throw fe;
        }
        try {
            evaluatingTime = true;
            FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
            return formulaIns.getEvaluateTime();
        } finally {
            evaluatingTime = false;
        }
    }

    /**
     * Helper method, called by reportDoc to make a property formula unique.
     *
     * @param f the field to convert into a user formula with a unique name
     * @return the given field
     */
    static Field makeUniqueName( Field f ) {
        // Only property formulas change. They become user formulas named with 1, 2, 3 and so on
        // appended, until setName accepts the name. For example, if "Visible1" is taken,
        // "Visible2" is tried next.
        if( f instanceof FormulaField && ( (FormulaField)f ).formulaType == FORMULA_PROPERTY ) {
            ( (FormulaField)f ).formulaType = FORMULA_USER;
            for( int i = 0;; i++ ) {
                try {
                    // A rejected name leaves f.name unchanged, so each try appends the next
                    // counter to the same base.
                    f.setName( f.name + Integer.toString( i + 1 ) );
                    break;
                } catch( ReportException re ) {
                    // try more
                } catch( IllegalArgumentException iae ) {
                    // try more
                }
            }
        }
        return f;
    }

    /**
     * Searches for formula references of the form {(table_part?).(aliases)} and replaces (table_part.)aliases by replaceWith. If lookingFor is present only (table_part.)aliases prefix
     * matching lookingFor is replaced
     *
     * @param lookingFor filter aliases. If lookingFor is empty modifies all aliases of the datasource
     * @param replaceWith The formula alias prefix part replacing matched substrings
     * @param ds the datasource whose aliases are used if lookingFor is empty
     * @throws ReportException when parsing formula has failed
     */
    void replaceAliases( String lookingFor, String replaceWith, Datasource ds ) throws ReportException {
        StringList aliases = new StringList();
        // Without a datasource the alias list stays empty.
        if( ds != null ) {
            aliases.addAll( ds.getAliasList() );
        }
        replaceAliasRefs( lookingFor, replaceWith, aliases );
    }

    /**
     * Returns pattern for looking for
     *
     * @param lookingFor a look for pattern.
     * @param dbAlias the aliases used if lookingFor is empty
     * @return a quoted lookingFor, or if it is empty a group matching any of the given aliases
     */
    private final String aliasPattern( String lookingFor, StringList dbAlias ) {
        String lf = lookingFor;
        String pattern;
        // An empty lookingFor matches any alias of the list as quoted alternatives. For example, A
        // and B.C give (\QA\E|\QB.C\E). lookingFor must not be null.
        if( lf.length() == 0 ) {
            pattern = "(";
            for( int i = 0; i < dbAlias.size(); i++ ) {
                pattern += Pattern.quote( dbAlias.elementAt( i ) );
                if( i < dbAlias.size() - 1 ) {
                    pattern += "|";
                }
            }
            pattern += ")";
        } else {
            pattern = Pattern.quote( lf );
        }
        return pattern;
    }

    private boolean isInHighlight( int startIndex, List<Descriptor> descriptors ) {
        for( int i = 0; i < descriptors.size(); i++ ) {
            Descriptor descriptor = descriptors.get( i );
            // A descriptor covers the half-open range [start, start + length).
            if( startIndex >= descriptor.getStart() && startIndex < descriptor.getStart() + descriptor.getLength() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches for formula references of the form {(table_part?).(aliases)} and replaces (table_parts.)aliases by replaceWith.
     * <p/>
     * If lookingFor is not empty only prefixes matching lookingFor are replaced
     * <p/>
     * Stringliterals are not replaced.
     * <p/>
     *
     * @param dbAlias     all the dbAlias used for building the database query.
     * @param lookingFor  filter aliases. If lookingFor is empty modifies all aliases
     * @param replaceWith The formula alias prefix part replacing matched substrings
     * @throws ReportException when parsing formula hasn't finished successfully
     */
    private void replaceAliasRefs( String lookingFor, String replaceWith, StringList dbAlias ) throws ReportException {

        // replacing contents of string-literals is forbidden
        Highlighter hl = Highlighter.getHighlighter( reportContext.getEngine() );
        // Positions inside string literals are collected so that alias-like text within a literal
        // is left untouched.
        List<Descriptor> noReplace = hl.getHighlights( formulaText, syntaxKind, localVariables, true );
        // keep only the string literals
        Iterator<Descriptor> it = noReplace.iterator();
        while( it.hasNext() ) {
            Descriptor element = it.next();
            if( element.getType() != Descriptor.TYPE.string ) {
                it.remove();
            }
        }

        String myLookingFor = aliasPattern( lookingFor, dbAlias );

        // The alias must follow '{' and optional whitespace, and must be followed by optional
        // whitespace and '}' or '.'. So for alias Orders, "{Orders.x}" matches but "{OrdersX}"
        // does not.
        String pattern = "\\{(\\s*)" + myLookingFor + "(?=\\s*[\\}\\.])";
        // The leading whitespace is kept through $1. Backslashes and '$' in replaceWith are
        // escaped because appendReplacement treats them as group references.
        String replace = "\\{$1" + replaceWith.replace( "\\", "\\\\" ).replace( "$", "\\$" );

        Pattern replaceRegex = Pattern.compile( pattern );
        Matcher m = replaceRegex.matcher( formulaText );
        StringBuffer sb = new StringBuffer();
        while( m.find() ) {
            // do not replace inside strings
            if( !isInHighlight( m.start(), noReplace ) ) {
                // Matches that start inside a string literal are not replaced. Their text is
                // copied later by the next appendReplacement or by appendTail.
                m.appendReplacement( sb, replace );
            }
        }
        m.appendTail( sb );
        // The rewritten text goes through setFormula, so references, value type and evaluate time
        // are rebuilt.
        setFormula( sb.toString() );
    }

    private HashMap<ReferenceHolderRegistry, ReferenceCount> referencedObjects    = new HashMap<ReferenceHolderRegistry, ReferenceCount>();

    /**
     * Adds an object this formula field references to.
     */
    @Override
    public void addReferencedObject( ReferenceHolderRegistry rObject ) {
        // Each referenced object has a count, so the same object referenced twice needs two
        // removals.
        ReferenceCount refCount = getReferenceMap().get( rObject );
        if( refCount == null ) {
            getReferenceMap().put( rObject, new ReferenceCount( 1 ) );
        } else {
            refCount.increment();
        }
    }

    HashMap<ReferenceHolderRegistry, ReferenceCount> getReferenceMap() {
        // The map is created lazily, so getReferenceMap() never returns null.
        if( referencedObjects == null ) {
            referencedObjects = new HashMap<ReferenceHolderRegistry, ReferenceCount>();
        }
        return referencedObjects;

    }

    @Override
    public ReferenceHolderRegistry[] getReferencedObjects() {
        return getReferenceMap().keySet().toArray( new ReferenceHolderRegistry[0] );
    }

    @Override
    public int getReferencedObjectCount() {
        return getReferenceMap().size();
    }

    /**
     * Returns the sum of the reference counts of all referenced objects.
     */
    @Override
    public int getRealReferencedObjectCount() {
        // The sum of all counts. For example, A referenced twice and B once gives 2 objects but a
        // real count of 3.
        int objCount = 0;
        ReferenceHolderRegistry[] objects = getReferencedObjects();
        for( int i = 0; i < objects.length; i++ ) {
            objCount += ( getReferenceMap().get( objects[i] ) ).getValue();
        }
        return objCount;
    }

    @Override
    public void removeReferencedObject( ReferenceHolderRegistry rObject ) {
        ReferenceCount refCount = getReferenceMap().get( rObject );
        // An entry is dropped once its count reaches 0. Removing an unknown object does nothing.
        if( refCount != null && refCount.decrement() == 0 ) {
            getReferenceMap().remove( rObject );
        }
    }

    /**
     * guard if currently formula.setReferences() is already running
     */
    private boolean referencesBusy       = false;

    @Override
    public void setReferences() {
        // Re-entry is ignored, because building the referencing tree can lead back here.
        if( referencesBusy ) {
            return;
        }
        try {
            referencesBusy = true;
            FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormula( this, getDataContext(), getCurrentField() );
            // Parse failures are swallowed here, and only FormulaEngine instances record
            // references.
            if( formulaIns instanceof FormulaEngine ) {
                ( (FormulaEngine)formulaIns ).setReferencingTree();
            }
        } catch( Throwable t ) {
            // parser will report syntax panic or somesuch
        } finally {
            referencesBusy = false;
        }
    }

    /**
     * resets all references of this formula
     */
    @Override
    public void resetReferences() {
        // The tree is dropped first so later lookups parse the formula again instead of reusing
        // stale references.
        setFormulaTree( null );
        ReferenceHolderRegistry[] referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ) {
            // The loop ends only when the entry leaves the map. Each removeReferenceHolder(this)
            // call must therefore lower this field's count through removeReferencedObject.
            while( getReferenceMap().get( referencedObjects[i] ) != null ) {
                referencedObjects[i].removeReferenceHolder( this );
                // A summary field may have been registered only because of this formula, so it is
                // taken out of the summary list once no longer needed.
                if( referencedObjects[i] instanceof SummaryField ) {
                    FormulaField.removeFromSummaryList( (SummaryField)referencedObjects[i], reportContext );
                }
            }
        }
    }

    /**
     * summary fields which were newly filled by this formula have to be removed from the SummaryList and fields list
     */
    private static void removeFromSummaryList( SummaryField sumFld, final ReportContext<?> context ) {
        // remove from summary list if depending is no longer
        ArrayList<SummaryField> summaryList;
        try {
            summaryList = context.getValueTypes().getSummaryFields();
            // Only fields in the ValueTypes summary list are affected.
            if( summaryList.contains( sumFld ) ) {
                if( sumFld.getReferenceHolderCount() != 0 ) {
                    ReferenceHolder[] formRefHolders = sumFld.getReferenceHolders();
                    boolean referencedByFormula = false;
                    for( ReferenceHolder holder : formRefHolders ) {
                        if( holder instanceof FormulaField ) {
                            referencedByFormula = true;
                            break;
                        }
                    }
                    // A summary field still held by some other object stays registered while any
                    // formula holds it. If only other kinds of holders remain, it leaves the
                    // summary list but stays in the fields list.
                    if( !referencedByFormula ) {
                        summaryList.remove( sumFld );
                    }
                } else {
                    // A summary field with no holders is dropped from both the summary list and
                    // the report's fields.
                    summaryList.remove( sumFld );
                    for( int j = 0; j < context.getFields().getSummaryFieldsCount(); j++ ) {
                        if( context.getFields().getSummaryField( j ) == sumFld ) {
                            context.getFields().removeSummaryField( j );
                        }
                    }
                }
            }
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * whether formulas contains functions like Sum or Count
     * 
     * @return true if formula contains summary functions
     */
    public boolean usesSummaryFields() {
        // first check references to summary-fields:
        boolean hasChilds = hasSummaryDependencyOf( this, 0 );

        // Both conditions must hold: a summary field must use this formula, and this formula must
        // use a summary field, directly or through other formulas.
        boolean hasDependencies = hasSummaryDependency( this, 0 );
        return hasChilds && hasDependencies; // all childs _and_ all dependencies have to be truth
    }

    private boolean hasSummaryDependency( ReferenceHolder obj, int level ) {
        // Recursion stops past depth 10 and at cycles back to this formula, so cyclic references
        // end.
        if( level > 10 ) {
            return false; // exit at very deep recursion
        }
        ReferenceHolderRegistry[] refObjects = obj.getReferencedObjects();
        if( refObjects == null || refObjects.length <= 0 ) {
            return false;
        }

        // first search direct summary dependencies:
        for( ReferenceHolderRegistry element : refObjects ) {
            if( element == this ) {
                // cycle detected, breaking recursion now:
                return false;
            }
            if( element instanceof SummaryField ) {
                return true; // summary field found that is used by this formula
            }
            // check formulas, if they needs summary fields
            if( element instanceof ReferenceHolder && hasSummaryDependency( (ReferenceHolder)element, level + 1 ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * This mirrors hasSummaryDependency, but walks the holders, that is the objects using this
     * formula.
     */
    private boolean hasSummaryDependencyOf( ReferenceHolderRegistry obj, int level ) {
        if( level > 10 ) {
            return false; // exit at very deep recursion
        }
        ReferenceHolder[] refObjects = obj.getReferenceHolders();
        if( refObjects == null || refObjects.length <= 0 ) {
            return false;
        }

        // first search direct summary dependencies:
        for( ReferenceHolder element : refObjects ) {
            if( element == this ) {
                // cycle detected, breaking recursion now:
                return false;
            }
            if( element instanceof SummaryField ) {
                return true; // summary field found that uses this formula
            }
            // check the holders, if they are used by summary fields
            if( element instanceof ReferenceHolderRegistry && hasSummaryDependencyOf( (ReferenceHolderRegistry)element, level + 1 ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check the formula and get the keys of its translator function calls.
     * 
     * @return the set of the keys or null
     */
    public Set<String> getTranslationKeys() {
        // prepare the parser
        final List<Evaluable> translationKeys = new ArrayList<Evaluable>();
        // The parser subclass records the first argument of each call to built-in function index
        // 1333 while parsing.
        FormulaExpressionParser parser = new FormulaExpressionParser( reportContext.getValueTypes() ) {

            @Override
            public Evaluable createFunctionNode( FunctionCall functionCall, Evaluable[] args, Token position ) throws ReportException {
                if( functionCall.getKind() == FunctionKind.buildIn && functionCall.getIndex() == 1333 && args != null && args.length > 0 ) {
                    // store the first argument as key
                    translationKeys.add( args[0] );
                }
                return super.createFunctionNode( functionCall, args, position );
            }
        };
        // get the formula context and parse the formula
        FormulaContextImpl context = reportContext.getValueTypes().parseFormulaWith( parser, getDataContext(), getCurrentField() );
        try {
            context.bind( this );
            // reset the formula tree
            setFormulaTree( null );
            // The tree was cleared just before, so parsing runs again and the overridden
            // createFunctionNode sees every call.
            context.parse();

            Set<String> keys = new HashSet<String>( translationKeys.size() );
            for( Evaluable key : translationKeys ) {
                // get the key evaluated
                try {
                    Object value = key.eval( context );
                    // Keys that evaluate to null are skipped. Keys that fail are logged only in
                    // debug mode.
                    if( value != null ) {
                        keys.add( value.toString() );
                    }
                } catch( ReportException e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Failed to get translation key for " + key );
                        BaseUtils.warning( e );
                    }
                }
            }
            // An empty result is returned as null, not as an empty set.
            if( keys.size() > 0 ) {
                return keys;
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Failed to get translation keys for the formula '" + getName() + "'" );
                BaseUtils.warning( e );
            }
        }
        return null;
    }

    @Override
    public Validity validate() {
        ValueTypes valueTypes = reportContext.getValueTypes();
        FormulaEvaluation formulaIns = null;
        Object result = null;
        try {
            // A pending value type means validation reached itself through another formula.
            if( valueType == VALUE_TYPE_PENDING ) {
                FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
                fe.setFormulaField( this );
                throw fe;
            }

            try {
                // The pending marker guards against self-reference during parsing and typing, and
                // the finally blocks clear it again.
                valueType = VALUE_TYPE_PENDING;
                formulaIns = valueTypes.parseFormulaInstance( formulaText, syntaxKind == SYNTAX_BASIC, formulaType, nullBehavior, dataContext, currentField );
                // The context is bound only long enough to read the visible row ids, and is
                // unbound before they are applied.
                if( formulaIns instanceof FormulaContextImpl ) {
                    FormulaContextImpl fc = (FormulaContextImpl)formulaIns;
                    fc.bind( this );
                    Set<String> rowIds = fc.getVisibleRowIds();
                    fc.bind( null );
                    fc.setReferencedFieldTypes( rowIds );
                }
                // from the parser:
                formulaIns.parse();
                valueType = formulaIns.determineValueType( true );
                formulaIns.checkContext();

                // The second type and context pass runs with the evaluate time marked as checked,
                // in the same way as checkFormula.
                formulaIns.setEvalTimeChecked( true );
                // from checkFormula:
                formulaIns.determineValueType( true );

                formulaIns.checkContext();
                // from optimizer:
                formulaIns.optimize();
            } finally {
                if( valueType == VALUE_TYPE_PENDING ) {
                    valueType = -1;
                }
            }
            // A positive value type with bit 0x100 set, used by any FieldElement, gives a
            // WarningPrintedArray warning instead of VALID.
            if( valueType > 0 && ( valueType & 0x100 ) > 0 ) {
                ReferenceHolder[] references = getReferenceHolders();
                for( ReferenceHolder ref : references ) {
                    if( ref instanceof FieldElement ) {
                        return new Validity( Validity.States.WARNING, ReportExceptionFactory.createReportException( ErrorCode.WarningPrintedArray, getName() ) );
                    }
                }
            }
        } catch( FormulaException e ) {
            // An error caused by another formula is reported as DEPENDING_ERROR, or as VALID in
            // compatibility mode, so that the error is shown only at its source.
            if( e.getCausingFormulaName() != null && !getName().equals( e.getCausingFormulaName() ) ) {
                if( formulaIns != null && formulaIns.isCompatibilityMode() ) {
                    return new Validity( Validity.States.VALID, null );
                }
                // This is a sub-error which is also warned by the check of the sub-formula
                return new Validity( Validity.States.DEPENDING_ERROR, e );
            }
            e.setFormulaField( this );
            // In compatibility mode the field's own errors become warnings. When parsing failed
            // before formulaIns was set, the result is always ERROR.
            if( formulaIns != null && formulaIns.isCompatibilityMode() ) {
                return new Validity( Validity.States.WARNING, e ); // warning in compatibility mode
            }
            return new Validity( Validity.States.ERROR, e );
        } catch( ReportException e ) {
            if( formulaIns != null && formulaIns.isCompatibilityMode() ) {
                return new Validity( Validity.States.WARNING, e ); // warning in compatibility mode
            }
            return new Validity( Validity.States.ERROR, e );
        } finally {
            // The pending marker must never survive validation, or later getValueType and
            // evaluateWith calls would report a self-reference.
            if( valueType == VALUE_TYPE_PENDING ) {
                valueType = -1;
            }
        }
        return new Validity( Validity.States.VALID, null );
    }

    /**
     * Whether the formula tree has been optimized.
     */
    private transient boolean      optimized;

    /**
     * Stores local variables of this formula.
     */
    private LocalVariableMap localVariables;

    /**
     * Unoptimized formula tree.
     */
    @Deprecated
    public transient Evaluable fmTree;

    /**
     * decides how null-values are processed: {@link #TREAT_NULL_AS_NULL}, {@link #TREAT_NULL_BY_DEFAULT} or {@link #TREAT_NULL_BY_EXCEPTION}
     */
    private int                    nullBehavior  = TREAT_NULL_AS_NULL;

    /**
     * <code>evaluateTimeCache</code> is a cache for the method {@link #getEvaluateTimeReal()}.
     */
    private int                    evaluateTimeCache      = UNSPECIFIED_EVALUATE_TIME;
    /**
     * <code>loopCount</code> is used to identify self-references
     */
    public            int     loopCount;

    boolean checkEnabled = true;
    private boolean settingFormula = false;

    /**
     * This marker must differ from -1, which means unknown, so that running determination can be
     * told apart from not started.
     */
    public static final int VALUE_TYPE_PENDING        = -255;

    /**
     * Evaluate times are compared by size, so BEFORE_READING_RECORDS < WHILE_READING_RECORDS <
     * WHILE_PRINTING_RECORDS must stay true.
     */
    public static final int UNSPECIFIED_EVALUATE_TIME = -1;
    public static final int BEFORE_READING_RECORDS    = 0;
    public static final int WHILE_READING_RECORDS     = 1;
    public static final int WHILE_PRINTING_RECORDS    = 2;

    public static final int SYNTAX_CRYSTAL = 1001;
    public static final int SYNTAX_BASIC   = 1002;

    private int             syntaxKind   = SYNTAX_CRYSTAL;
    private String          formulaText  = "";

    /**
     * Used by evaluate().
     */
    private Field           currentField;

    /**
     * Used by evaluate().
     */

    private Object             dataContext;

    private Object[] rowValues;

    private transient Object       cachedValue;
    private transient int          lastRowPosition;
    private transient boolean      hasCachedValue;
    private transient Object       cachedResult;

    /**
     * Returns the modified text without line comments
     * 
     * @param formula FormulaField to clean
     * @return cleaned formula text
     */
    final static String cleanFormulaText( FormulaField formula ) {
        // The text is cleaned only once. The cleaned text replaces formulaText in the field itself
        // and the clean flag is set, so later calls return it unchanged.
        if( formula.clean ) {
            return formula.formulaText;
        }
        String formulaText = formula.formulaText;
        StringBuilder newText = new StringBuilder();
        char[] chars = new char[formulaText.length()];
        formulaText.getChars( 0, chars.length, chars, 0 );
        // lastMarker holds the character that ends the current literal or field reference. A
        // single or double quote ends itself, and '{' is ended by '}'. A value of 0 means outside
        // any of these.
        char lastMarker = 0;
        char current;
        for( int i = 0; i < chars.length; i++ ) {
            current = chars[i];
            if( current == lastMarker ) {
                lastMarker = 0;
            } else if( lastMarker == 0 && current == '\'' ) {
                lastMarker = '\'';
            } else if( lastMarker == 0 && current == '\"' ) {
                lastMarker = '\"';
            } else if( lastMarker == 0 && current == '{' ) {
                lastMarker = '}';
            }
            // remove comments
            if( i < chars.length - 1 && current == '/' && chars[i + 1] == '/' && lastMarker == 0 ) {
                // A line comment is skipped up to its newline, which is kept. For example, "a //
                // x\nb" becomes "a \nb".
                while( i + 1 < chars.length ) {
                    if( chars[i + 1] == '\n' ) {
                        break;
                    }
                    i++;
                }
            } else {
                newText.append( current );
            }
        }
        // The result is trimmed. A formula made only of comments therefore becomes the empty
        // string.
        formula.clean = true;
        formula.formulaText = newText.toString().trim();
        return formula.formulaText;
    }

    static final void refreshFormula( FormulaField formula ) {
        // A null formula is ignored.
        if( formula == null ) {
            return;
        }

        formula.resetReferences();
        formula.reportContext.getValueTypes().removeFormulaReferences( formula );
    }

    /**
     * read the formula-content independently from structure
     * 
     * @param content the formula text
     */
    void setTextSilently( String content ) {
        // Only the raw text is stored. References, value type and evaluate time are rebuilt later
        // by setFormula.
        optimized = false;
        formulaText = content;
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String name, Attributes attrs, Map<String, Object> exportHandlerDummy ) throws FatalParserException {
        String value="";

        // Unknown element names and a missing value attribute are logged and ignored. Attribute
        // errors are ignored silently. No child parser is ever returned.
        try {
            FormulaAttribute.valueOf( name );
        } catch( IllegalArgumentException e ) {
            BaseUtils.error( "Unknown Tag for <Field type=\"FormulaField\">: <" + name + ">" );
            return null;
        }
        value = attrs.getValue( "value" );
        if( value == null ) {
            BaseUtils.error( "No attribute 'value' for <" + name + ">" );
            return null;
        }
        try {
            applyAttribute( name, value );
        } catch( Exception e ) {
            return null; // silently ignore
        }

        // no handling of subtags
        return null;
    }

    @Override
    public void parseEndElement( XMLTag tag, String name, Map<String, Object> exportHandlerDummy ) throws FatalParserException {
        // Setting the same text again runs the full rebuild of references and types that
        // setTextSilently skipped.
        setFormula( getFormula() );
        // Property formulas are attached to their owner only after their text is complete.
        if( formulaType == FORMULA_PROPERTY && propertyElement != null ) {
            attachTo( propertyElement );
        }
    }

    @Override
    public void parseText( String text, Map<String, Object> exportHandlerDummy ) {
        // Text may arrive in several chunks, so each chunk is appended. parseEndElement then runs
        // setFormula once on the complete text.
        setTextSilently( getFormula().concat( text ) );
    }

    enum FormulaAttribute {
        DefaultAttribute, Name, ShortName, BasicSyntax, FormulaType, NullBehavior
    }

    private void applyAttribute( String attrName, String attrValue ) throws ReportException {
        // Unknown attribute names fall back to DefaultAttribute, which changes nothing.
        FormulaAttribute attrEnum = FormulaAttribute.DefaultAttribute;
        try {
            attrEnum = FormulaAttribute.valueOf( attrName );
        } catch( IllegalArgumentException e ) {
            // wrong identifier as enum is defined
        }
        switch( attrEnum ) {
            case Name: {
                this.setName( attrValue );
                break;
            }
            case FormulaType: {
                int attrInt = Integer.parseInt( attrValue );
                // Formula types other than the four constants are ignored without a warning.
                if( attrInt != FormulaField.FORMULA_USER && attrInt != FormulaField.FORMULA_RECORD_SELECTION && attrInt != FormulaField.FORMULA_GROUP_SELECTION && attrInt != FormulaField.FORMULA_PROPERTY ) {
                    return;
                }
                this.setFormulaType( attrInt );
                // The report's own record and group selection formulas keep their type whatever
                // the stored value says.
                if( reportContext.getRecordSelectionFormula() == this ) {
                    this.setFormulaType( FormulaField.FORMULA_RECORD_SELECTION );
                } else if( reportContext.getGroupSelectionFormula() == this ) {
                    this.setFormulaType( FormulaField.FORMULA_GROUP_SELECTION );
                }
                break;
            }
            case BasicSyntax: {
                // Syntax is reset to Crystal first, so an empty value means Crystal.
                this.setSyntax( FormulaField.SYNTAX_CRYSTAL );
                if( attrValue.length() > 0 ) {
                    try {
                        // A numeric value must be one of the syntax constants, or setSyntax
                        // throws.
                        int type = Integer.parseInt( attrValue );
                        this.setSyntax( type );
                    } catch( NumberFormatException e ) {
                        BaseUtils.warning( e );
                        // Non-numeric values fall back to Boolean.valueOf: "true" in any case
                        // gives Basic and anything else keeps Crystal.
                        boolean basicSyntax = Boolean.valueOf( attrValue ).booleanValue();
                        if( basicSyntax ) {
                            this.setSyntax( FormulaField.SYNTAX_BASIC );
                        }
                    }
                }
                break;
            }
            case NullBehavior: {
                if( attrValue.length() > 0 ) {
                    try {
                        int attrInt = Integer.parseInt( attrValue );
                        // Only the three null-behavior constants 0 to 2 are accepted. Other values
                        // are logged and ignored.
                        if( attrInt < 0 || attrInt > 2 ) {
                            BaseUtils.warning( "Invalid Null-Behavior constant was defined for formula field '" + this.getName() + "'" );
                        } else {
                            this.setNullBehavior( attrInt );
                        }
                    } catch( NumberFormatException e ) {
                        BaseUtils.warning( e );
                    }
                }
                break;
            }
            default: {
            };
        }
    }

    void saveProperty( StringBuilder result, int indentMode, String propertyType ) {
        // Only property formulas can be saved this way. The other types reach the RuntimeException
        // below.
        switch( formulaType ) {
            case FORMULA_USER:
            case FORMULA_RECORD_SELECTION:
            case FORMULA_GROUP_SELECTION: {
                throw new RuntimeException( "internal error in FormulaField.save()" );
            }
            case FORMULA_PROPERTY: {
                // A blank property formula writes nothing at all.
                if( getFormula().trim().length() == 0 ) {
                    break;
                }
                String indent = BaseUtils.indent( indentMode );
                indentMode++;
                StringBuilder innerResult = new StringBuilder();
                if( name != null ) {
                    XmlWriter.appendTag( innerResult, indentMode, FormulaAttribute.Name.name(), name );
                }
                result.append( indent + "<" + "PropertyFormula" + XmlWriter.attribute( "propertyType", propertyType ) + ">" + "\n" );
                if( innerResult.length() > 0 ) {
                    result.append( innerResult );
                }
                XmlWriter.appendTag( result, indentMode, FormulaAttribute.BasicSyntax.name(), XmlWriter.toValue( getSyntax() ) );
                XmlWriter.appendTag( result, indentMode, FormulaAttribute.NullBehavior.name(), XmlWriter.toValue( getNullBehavior() ) );
                result.append( BaseUtils.indent( indentMode ) + XmlWriter.encodeText( formulaText ) + "\n" );
                result.append( indent + "<" + "/" + "PropertyFormula" + ">" + "\n" );
                break;
            }
        }
    }

    public void setCurrentField( Field currentField ) {
        this.currentField = currentField;
    }

    public Field getCurrentField() {
        return currentField;
    }

    void setDataContext( Object dataContext ) {
        this.dataContext = dataContext;
    }

    Object getDataContext() {
        return dataContext;
    }

    /**
     * Returns the stored row values.
     * 
     * @return Object[]
     */
    Object[] getRowValues() {
        return rowValues;
    }

    /**
     * Sets the stored row values.
     * 
     * @param rowValues The rowValues to set.
     */
    void setRowValues( Object[] rowValues ) {
        this.rowValues = rowValues;
    }

    /**
     * Target object of the evaluation, initially this formula.
     */
    private Object evalTarget;

    Object getEvalTarget() {
        return evalTarget;
    }

    void setEvalTarget( Object proxyObject ) {
        this.evalTarget = proxyObject;
    }

    @Override
    public void setFormulaTree( Evaluable f ) {
        fmTree = f;
    }

    @Override
    public Evaluable getFormulaTree() {
        return fmTree;
    }

    void resetEvalState() {
        // The cached result is dropped and the field evaluates for itself again.
        cachedResult = null;
        evalTarget = this;
    }

    @Override
    public Field duplicate( String newName ) {
        // Syntax, current field, property token and null behavior are copied. Property owner,
        // local variables and caches are not.
        FormulaField field = reportContext.getFields().addFormulaField( newName, formulaText, formulaType );
        field.syntaxKind = syntaxKind;
        field.setCurrentField( currentField );
        field.propertyToken = propertyToken;
        field.nullBehavior = nullBehavior;
        return field;
    }

    /**
     * Gets the NullBehavior constant for this formula. If this was undefined, the return-value will be {@link #TREAT_NULL_AS_NULL}
     *
     * @return the NullBehavior constant for this formula
     */
    public int getNullBehavior() {
        return nullBehavior;
    }

    /**
     * Defines how null values have to be treated inside of math-calculations or comparisons when running evaluation. You may choose {@link #TREAT_NULL_AS_NULL} (default),
     * {@link #TREAT_NULL_BY_DEFAULT} or {@link #TREAT_NULL_BY_EXCEPTION}.
     *
     * @param nullBehavior the NullBehavior constant to be used
     */
    public void setNullBehavior( int nullBehavior ) {
        // No range check is made here. The XML reader accepts only 0 to 2.
        this.nullBehavior = nullBehavior;
    }

    @Override
    public void setOptimized() {
        this.optimized = true;
    }

    @Override
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * @see com.inet.report.formula.IFormulaData#getLocalVariables()
     */
    @Override
    public LocalVariableMap getLocalVariables() {
        if( localVariables == null ) {
            localVariables = new LocalVariableMap();
        }
        return localVariables;
    }

    /**
     * @see com.inet.report.formula.IFormulaData#clearLocalVariables()
     */
    @Override
    public void clearLocalVariables() {
        localVariables = null;
    }

    /**
     * Get the value of the field, retrieve it from the database if needed
     * 
     * @see com.inet.report.Field#getValue()
     */
    @Override
    Object getValue() throws ReportException {
        // In SQL expression mode the value is the SQL text of the comment-stripped formula for the
        // first datasource. It is null when the text is blank or that datasource is not a
        // database.
        if( reportContext.getSettings().isSqlExpressionMode() ) {
            // cleanFormulaText also strips comments from this field's own formula text.
            String clean = cleanFormulaText( this );
            if( clean != null && clean.trim().length() > 0 ) {
                FormulaEvaluation formulaIns = reportContext.getValueTypes().parseFormulaWithDefaults( clean, getSyntax() == SYNTAX_BASIC, FORMULA_USER, null, null );
                formulaIns.setSkipDbPart( !reportContext.isDbPartEnabled() );
                formulaIns.optimize();
                DataFactory database = reportContext.getTables().getDatasource( 0 ).getDataFactory();
                if( QueryExecutor.isDatabase( database ) ) {
                    ToSQLResult sqlResult = formulaIns.toSql( (Database)database, false, false, null );
                    if( sqlResult != null ) {
                        // A formula with parts that cannot run on the database fails with the
                        // first part exception instead of returning partial SQL.
                        if( sqlResult.hasNonDBPart() ) {
                            throw sqlResult.getPartExceptions().get( 0 );
                        }
                        return sqlResult.getSqlResult();
                    }
                }
            }
            return null;
        } else {
            return reportContext.evaluateField( this, null );
        }
    }

}

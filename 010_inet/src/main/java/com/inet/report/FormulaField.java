package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringList;
import com.inet.report.Validity.States;
import com.inet.config.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FieldFilter;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.highlighter.Descriptor;
import com.inet.report.formula.highlighter.Highlighter;
import com.inet.report.formula.parser.FormulaParserException;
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
 * This is the formula field class. It is used for user formulas, record selection formulas,
 * group selection formulas and property formulas.
 * See {@link Field} for common methods.
 *
 * @see Field
 */
@PublicApi
public class FormulaField extends Field implements ReferenceHolder, Validatable, IFormulaData {

    /**
     * Read on each evaluation that hits an evaluate-time error, to decide whether that error is
     * thrown.
     */
    private static final ConfigValue<Integer> compatibilityLevel = new ConfigValue<>( ConfigKey.COMPATIBILITY_LEVEL );

    /**
     * User defined formula.
     */
    public static final int FORMULA_USER = 0;

    /**
     * Record selection formula.
     */
    public static final int FORMULA_RECORD_SELECTION = 1;

    /**
     * Group selection formula.
     */
    public static final int FORMULA_GROUP_SELECTION = 2;

    /**
     * Formula for result of a property
     */
    public static final int FORMULA_PROPERTY = 3;

    /**
     * Treat {@code null}-Value as it is
     */
    public static final int TREAT_NULL_AS_NULL = 0;
    /**
     * Treat {@code null}-Value as default value
     */
    public static final int TREAT_NULL_BY_DEFAULT = 1;
    /**
     * Treat {@code null}-Value by raising an exception
     */
    public static final int TREAT_NULL_BY_EXCEPTION = 2;

    /**
     * Unspecified / Not recognizable evaluate time
     */
    public static final int UNSPECIFIED_EVALUATE_TIME = -1;

    /**
     * Evaluated before reading records
     */
    public static final int BEFORE_READING_RECORDS = 0;

    /**
     * Evaluated while reading records
     */
    public static final int WHILE_READING_RECORDS = 1;

    /**
     * Evaluated while printing records
     */
    public static final int WHILE_PRINTING_RECORDS = 2;

    /**
     * Constant for Crystal Syntax
     */
    public static final int SYNTAX_CRYSTAL = 1001;

    /**
     * Constant for Basic Syntax
     */
    public static final int SYNTAX_BASIC = 1002;


    private HashMap<ReferencedObject, Counter> referencedObjectMap = new HashMap<>();

    private int syntax = SYNTAX_CRYSTAL;

    private String formula = "";

    private com.inet.report.formula.VariableMap localVariables;

    private int nullBehavior = TREAT_NULL_AS_NULL;

    /**
     * -1 means not yet computed. Cleared whenever the formula or its references change.
     */
    private int cachedEvaluateTime = -1;

    boolean useCache = true;

    private boolean settingReferences = false, settingFormula = false;

    private transient boolean optimized;

    private transient Evaluable formulaTree;

    private transient Object cachedValue;

    private transient int lastRowPosition;

    private transient boolean hasCachedValue;

    /**
     * Holds nothing, a single result for BEFORE_READING_RECORDS, or an Object[] with one slot per
     * row while paging. In both forms this field itself stands for a computed null result.
     */
    private transient Object cachedResults;

    @Deprecated
    public int loopCount;

    private Field currentField;

    private Object defaultAttribute;

    private int fallbackValueType = -1;

    private Object owner;

    private Object[] rowValues;

    /**
     * The formula type, one of the FORMULA_ constants
     */
    @Deprecated
    int formulaType;

    @Deprecated
    int propertyToken;

    @Deprecated
    ReportComponent elementOfPropertyFormula;

    private boolean normalized = false;

    private transient ThreadLocal<Boolean> valueTypeInProgress = new ThreadLocal<>();

    private transient ThreadLocal<Boolean> evaluateTimeInProgress = new ThreadLocal<>();

    private boolean usedInProgress = false;

    private Validity validity;

    private boolean referencesChecked = false;

    private boolean selfReferenceFound;

    private com.inet.report.formula.FormulaPosition selfReferencePosition;

    FormulaField( ReportContext<?> dataDefinition ) {
        type = 13;
        this.dataDefinition = dataDefinition;
        // Until setOwner is called, the field is its own owner. resetState sets this again.
        owner = this;
    }

    /**
     * Returns the ReportComponent to which this formula belongs.<br>
     *
     * @return the owner of this formula
     */
    public ReportComponent getElementOfPropertyFormula() {
        return elementOfPropertyFormula;
    }

    /**
     * Returns the value of the FormulaField; the class of the result value depends on the result function of the formula
     *
     * @param target The current field.
     * @param context the default attribute for the formula.
     * @return the value
     * @throws ReportException if the evaluation fails
     */
    Object evaluate( Field target, Object context ) throws ReportException {
        setDefaultAttribute( context );
        setCurrentField( target );
        com.inet.report.formula.FormulaExpression expression = dataDefinition.getFormulaContext().parseWithData( this, context, getCurrentField() );
        return evaluateWith( target, context, expression );
    }

    Object evaluateWith( Field target, Object context, com.inet.report.formula.FormulaExpression expression ) throws ReportException {
        try {
            setDefaultAttribute( context );
            setCurrentField( target );
            if( getFormulaTree() == null ) {
                cachedEvaluateTime = -1;
            }
            if( !optimized && getFormulaTree() != null ) {
                // With a null behavior other than TREAT_NULL_AS_NULL the value type must be known
                // before optimizing. A self reference is reported here before it is computed.
                if( valueType < 0 && getNullBehavior() != TREAT_NULL_AS_NULL ) {
                    checkSelfReference();
                    valueType = expression.computeFieldCount( true );
                }
                // Prompts are kept in the tree for subreports and resolved for the main report.
                expression.setLeavePrompts( !dataDefinition.isMainReport() );
                expression.optimize();
                optimized = true;
            }

            try {
                resolveEvaluateTimeCached( true, true );
            } catch( FormulaException ex ) {
                // From compatibility level 9 an evaluate-time error stops evaluation. At lower
                // levels it is ignored and the formula is evaluated with whatever
                // cachedEvaluateTime already holds.
                if( compatibilityLevel.get() >= 9 ) {
                    throw ex;
                }
            }
            int currentRow;
            GroupedRowAccess rowResolver = ((com.inet.report.formula.FormulaContext)expression).getRowContext();
            if( cachedEvaluateTime == BEFORE_READING_RECORDS && !rowResolver.isSummaryPageable() ) {
                // Before reading records the result is computed once and kept until
                // invalidateCache runs with a mode greater than 0. A null result is stored as this
                // field itself, so a cached null can be told apart from a result not yet computed.
                if( cachedResults == null ) {
                    cachedResults = expression.eval();
                    if( cachedResults == null ) {
                        cachedResults = this;
                    }
                }
                // The marker value this is turned back into null here.
                return cachedResults == this ? null : cachedResults;
            } else if( rowResolver.isPaging() && cachedEvaluateTime == WHILE_READING_RECORDS && !rowResolver.isSummaryPageable() ) {
                // The row index minus one is the array slot, so row index 1 maps to slot 0. The
                // slot is clamped below to stay in the range 0 to length - 1.
                currentRow = rowResolver.getCurrentRowIndex() - 1;
                if( cachedResults == null ) {
                    int rowCount = rowResolver.getRowCount();
                    // A row count of 0 still gives one slot, so the clamping below always has a
                    // valid index.
                    cachedResults = new Object[rowCount == 0 ? 1 : rowCount];
                }
                if( currentRow < 0 ) {
                    currentRow = 0;
                }
                if( currentRow >= ((Object[])cachedResults).length ) {
                    currentRow = ((Object[])cachedResults).length - 1;
                }
                // Each slot is evaluated at most once. As above, a null result is stored as this
                // so the slot is not evaluated again.
                if( ((Object[])cachedResults)[currentRow] == null ) {
                    Object val = expression.eval();
                    if( val == null ) {
                        ((Object[])cachedResults)[currentRow] = this;
                    } else {
                        ((Object[])cachedResults)[currentRow] = val;
                    }
                }
                return ((Object[])cachedResults)[currentRow] == this ? null : ((Object[])cachedResults)[currentRow];
            }

            if( !rowResolver.isPaging() ) {
                return expression.eval();
            }

            currentRow = rowResolver.getCurrentRowIndex();
            // The per-row cache is valid only for the row it was computed for. A change of row
            // index forces a new evaluation.
            if( !hasCachedValue || lastRowPosition != currentRow ) {
                cachedValue = expression.eval();
                lastRowPosition = currentRow;
                // Property formulas never mark the value as cached, so they are evaluated on every
                // call even within the same row.
                if( formulaType != FORMULA_PROPERTY ) {
                    hasCachedValue = true;
                }
            }

            return cachedValue;
        } catch( FormulaException ex ) {
            ex.setFormulaField( this );
            throw ex;
        }
    }

    /**
     * Remove the cached result(s) of the formula.
     *
     * @param mode 0: The cache for the current row will be removed. Greater than 0: All caches will be removed.
     */
    final void invalidateCache( int mode ) {
        // Mode 0 drops only the per-row value. A mode greater than 0 also drops the cached results
        // for BEFORE_READING_RECORDS and the per-row results while reading.
        hasCachedValue = false;
        if( mode > 0 ) {
            cachedResults = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rename( String newName ) throws ReportException {
        if( newName == null || newName.trim().length() == 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.EmptyFieldNameForbidden );
        }
        // Names containing '}' or '@' are rejected, because those characters delimit field
        // references in formula text.
        if( newName.matches( ".*[\\}@].*" ) ) { //$NON-NLS-1$
            throw ReportExceptionFactory.createReportException( ErrorCode.illegalCharInAliasname, "}, @" ); //$NON-NLS-1$
        }
        super.rename( newName );
    }

    /**
     * Overwritten version to get informed when the name of a formula field has changed to update also
     * the formula which uses it.
     *
     * @param name The new name
     * @throws IllegalArgumentException If the name is null, empty or not allowed
     */
    @Override
    public void setName( String name ) {
        // Names of non-user formulas are stored without any check, because they do not need to be
        // unique among user formulas.
        if( formulaType != FORMULA_USER ) {
            this.name = name;
            return;
        }
        if( name == null || name.trim().length() == 0 ) {
            throw new IllegalArgumentException( Msg.getMsg( ErrorCode.EmptyFieldNameForbidden.name() ) );
        }
        // Setting the current name again is a no-op. The no-op comes before the duplicate check,
        // which would otherwise find this field's own name.
        if( name.equals( this.name ) ) {
            return;
        }
        // Without a data definition there is nothing to check against, and the name is left
        // unchanged.
        if( dataDefinition == null ) {
            return;
        }
        Fields fields = dataDefinition.getFields();
        if( fields.checkIfNameExists( 13, name ) ) {
            throw ReportErrorFactory.nameAlreadyExistsError( "FormulaField", name, null );
        }
        try  {
            rename( name );
        } catch( ReportException e ) {
            // The checked ReportException from rename is rethrown unchecked because setName cannot
            // declare it.
            throw new IllegalArgumentException( "Name not allowed", e );
        }
    }

    /**
     * Get the formula text.
     *
     * @return The text of the formula
     */
    @Override
    public String getFormula() {
        return formula;
    }

    /**
     * Setting the formula text.
     *
     * @param formula The new formula
     * @see #setSyntax
     */
    @Override
    public void setFormula( String formula ) {
        // Reentry guard. Dependent formulas are re-set below, and a cycle among them would
        // otherwise recurse back into this call.
        if( settingFormula ) {
            return;
        }
        settingFormula = true;
        try {
            if( formula == null ) {
                formula = "";
            }
            // The old value type and validity state are captured first. Dependents are refreshed
            // only when one of them changes.
            int oldValueType = valueType;
            Validity oldValidity = validity;
            try {
                if( getFormulaTree() != null ) {
                    oldValueType = getValueType();
                }
            } catch( StackOverflowError err ) {
                // catch endless recursion
            }
            this.formula = formula;
            resetReferences();
            setReferences();
            getValueType();
            // If the new text cannot be typed but still parses into a tree, the previous value
            // type is kept.
            if( valueType == -1 && getFormulaTree() != null ) {
                valueType = oldValueType;
            }
            optimized = false;
            cachedEvaluateTime = -1;
            try {
                checkSelfReference();
            } catch( ReportException e ) {
                validity = new Validity( States.ERROR, e );
            }
            ReferenceHolder[] holder = getReferenceHolders();
            States oldState = oldValidity != null ? oldValidity.getState() : null;
            States newState = validity != null ? validity.getState() : null;
            // Dependent formulas are re-set so they pick up the new type or state. Groups and
            // summary fields that use this formula only get a change notification.
            if( oldValueType != valueType || oldState != newState ) {
                for( int i = 0; i < holder.length; i++ ) {
                    if( holder[i] instanceof FormulaField ) {
                        FormulaField f = (FormulaField)holder[i];
                        f.setFormula( f.getFormula() );
                    }
                    if( holder[i] instanceof Group ) {
                        Group g = (Group)holder[i];
                        dataDefinition.getFields().notifyFieldChanged( g.getGroupNameField(), 2 );
                    }
                    if( holder[i] instanceof SummaryField ) {
                        SummaryField sf  = (SummaryField)holder[i];
                        dataDefinition.getFields().notifyFieldChanged( sf, 2 );
                    }
                }
            }
            dataDefinition.getFields().notifyFieldChanged( this, 2 );
        } catch( Exception e ) {
            // ignore
        } finally {
            settingFormula = false;
        }
    }

    /**
     * Get the Syntax Mode
     *
     * @return {@link #SYNTAX_CRYSTAL} or {@link #SYNTAX_BASIC}
     * @see #setSyntax
     */
    @Override
    public int getSyntax() {
        return syntax;
    }

    /**
     * Set the Syntax Mode
     *
     * @param syntax {@link #SYNTAX_CRYSTAL} or {@link #SYNTAX_BASIC}
     * @see #setFormula
     */
    @Override
    public void  setSyntax( int syntax ) {
        // Only the two syntax constants are accepted. Any other value throws without changing the
        // syntax.
        switch( syntax ) {
        case FormulaField.SYNTAX_CRYSTAL:
        case FormulaField.SYNTAX_BASIC:
            this.syntax = syntax;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Get the type of the formula.
     *
     * <ul>
     * <li>FormulaField.FORMULA_USER</li>
     * <li>FormulaField.FORMULA_RECORD_SELECTION</li>
     * <li>FormulaField.FORMULA_GROUP_SELECTION</li>
     * <li>FormulaField.FORMULA_PROPERTY</li>
     * </ul>
     *
     * @return The formula type
     * @see #setFormulaType
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Set the type of the formula.
     *
     * <ul>
     * <li>FormulaField.FORMULA_USER</li>
     * <li>FormulaField.FORMULA_RECORD_SELECTION</li>
     * <li>FormulaField.FORMULA_GROUP_SELECTION</li>
     * <li>FormulaField.FORMULA_PROPERTY</li>
     * </ul>
     *
     * @param type the formula type
     */
    public void setFormulaType( int type ) {
        // Only the four FORMULA_ constants are accepted.
        if( type != FormulaField.FORMULA_USER && type != FormulaField.FORMULA_RECORD_SELECTION
            && type != FormulaField.FORMULA_GROUP_SELECTION && type != FormulaField.FORMULA_PROPERTY ) {
            throw ReportErrorFactory.invalidIntArgument( type, "formula type", null );
        }
    
        this.formulaType = type;
    }

    /**
     * This is an internal method to get the formula name for debugging.
     *
     * @param formulaType type code of the formula - one of the FORMULA_ constants
     * @return name as 'String'
     */
    static final String formulaTypeName( int formulaType ) {
        switch( formulaType ) {
        case FormulaField.FORMULA_USER:
            return "User Formula";
        case FormulaField.FORMULA_RECORD_SELECTION:
            return "Record Selection Formula";
        case FormulaField.FORMULA_GROUP_SELECTION:
            return "Group Selection Formula";
        case FormulaField.FORMULA_PROPERTY:
            return "Property Formula";
        default:
            return Integer.toString( formulaType );
        }
    }

    /**
     * Check whether a formula given as text string compiles. The formula is not stored in the report,
     * nor a field is defined.
     *
     * @param formula A string containing the formula text
     * @param basic true for Basic syntax, false for Crystal syntax
     * @param engine The {@link Engine} with the report to check
     * @return the value type of the formula
     * @throws ReportException Something went wrong with the formula syntax
     * @see #getValueType
     */
    // API method
    public static int checkFormula( String formula, boolean basic, Engine engine ) throws ReportException {
        return checkFormula( formula, basic, engine, null, null );
    }

    public static int checkFormula( String formula, boolean basic, Engine engine, Field currentField, Object defaultAttribute ) throws ReportException {
        return checkFormula( formula, basic, engine, currentField, defaultAttribute, FormulaField.FORMULA_USER, TREAT_NULL_AS_NULL );
    }

    public static int checkFormula( String formula, boolean basic, Engine engine, Field currentField, Object defaultAttribute, int formulaType ) throws ReportException {
        return checkFormula( formula, basic, engine, currentField, defaultAttribute, formulaType, TREAT_NULL_AS_NULL );
    }

    public static int checkFormula( String formula, boolean basic, Engine engine, Field currentField, Object defaultAttribute, int formulaType, int nullBehavior )
            throws ReportException {
        com.inet.report.formula.FormulaTypes mgr = engine.renderer.getFormulaContext();
    
        com.inet.report.formula.FormulaEngine formulaEngine = mgr.createEvaluator( formula, basic, formulaType, nullBehavior, defaultAttribute, currentField );
        formulaEngine.setEvaluationFlag( true );
        return checkAndOptimize( engine, formulaType, mgr, formulaEngine, null );
    }

    private static int checkAndOptimize( Engine env, int formulaType, com.inet.report.formula.FormulaTypes mgr, com.inet.report.formula.FormulaEngine formulaEngine, FormulaField target ) throws ReportException {
        try {
            int valueType;
            try {
                formulaEngine.parse();
                valueType = formulaEngine.computeFieldCount( true );
                formulaEngine.checkContext();
                // A record selection formula must also be translatable to SQL. An empty one
                // returns 8 at once without optimizing.
                if( formulaType == FormulaField.FORMULA_RECORD_SELECTION ) {
                    if( formulaEngine.isEmpty() ) {
                        return 8;
                    }
                    formulaEngine.optimize();

                    DatabaseTables tab = env.getDatabaseTables();
                    ToSQLResult fdb = null;
                    // fdb ends up holding the result of the last datasource that uses a JDBC
                    // driver. Datasources without one are not translated.
                    for( int i = 0; i < tab.getDatasourceCount(); i++ ) {
                        Datasource db = tab.getDatasource( i );
                        DataFactory dbF = db.getDataFactoryConnecting( false );
                        if( DatabaseUtils.useJdbcDriver( dbF ) ) {
                            fdb = formulaEngine.toSQL( (Database)dbF, false, true, new FieldFilter( db ) );
                        }
                    }
                    // If part of the formula cannot be sent to the database, the first exception
                    // for such a part is thrown.
                    if( fdb != null && fdb.hasNonDBPart() ) {
                        throw (fdb.getPartExceptions().get( 0 ));
                    }
                } else {
                    // The cycle check needs the field being checked, so the static checkFormula
                    // variants, which pass null, skip it.
                    if( target != null ) {
                        Map<ReferenceHolder, com.inet.report.formula.ast.FieldRef> refs = findReferenceHolders( formulaEngine );
                        ReferenceHolder cyclicReference = findCycle( target, refs.keySet().toArray( new ReferencedObject[refs.size()] ), new HashSet<>() );
                        if( cyclicReference != null ) {
                            FormulaException fe = FormulaException.create( ErrorCode.ErrorSelfReference, refs.get( cyclicReference ).getPosition(), (Object[])null );
                            fe.setFormulaField( target );
                            throw fe;
                        }
                    }
                    formulaEngine.optimize();
                }
                return valueType;
            } catch( ReportException e ) {
                throw e;
            }
        } finally {
            // Summary fields collected by the formula context during the check are released
            // whether or not the check succeeded.
            ArrayList<SummaryField> summaries;
            // store / delete leftover summary references
            summaries = mgr.getSummaryFields();
            if( summaries != null && summaries.size() > 0 ) {
                // The list is copied before looping, since removeSummaryReference may remove
                // entries from the context's summary list while it runs.
                List<SummaryField> tmpList = new ArrayList<>();
                tmpList.addAll( summaries );

                for( SummaryField sField : tmpList ) {
                    removeSummaryReference( sField, env.renderer );
                }
            }
        }
    }

    private static Map<ReferenceHolder, com.inet.report.formula.ast.FieldRef> findReferenceHolders( com.inet.report.formula.FormulaEngine formulaEngine ) throws ReportException {
        Evaluable formulaTree = formulaEngine.getFormulaTree();
        com.inet.report.formula.FormulaEvalHelper<com.inet.report.formula.ast.FieldRef> helper = new com.inet.report.formula.FormulaEvalHelper<>( formulaTree, com.inet.report.formula.ast.FieldRef.class );
        Map<ReferenceHolder, com.inet.report.formula.ast.FieldRef> refs = new HashMap<>();
        while( helper.hasNext() ) {
            com.inet.report.formula.ast.FieldRef next = helper.next();
            Object field = next.getField2();
            // A reference given only by name is resolved to a field first, so it can be matched
            // against reference holders.
            if( field instanceof String ) {
                field = formulaEngine.createFieldByName( false, (String)field, false );
            }
            if( field instanceof ReferenceHolder ) {
                ReferenceHolder rh = (ReferenceHolder)field;
                // Only the first reference to each holder is kept, so an error position points to
                // its first occurrence in the text.
                if( !refs.containsKey( rh ) ) {
                    refs.put( rh, next );
                }
            }
        }
        return refs;
    }

    /**
     * Check whether the given formula compiles in the context of this field.
     *
     * @param formula the formula text
     * @param basic true for Basic syntax, false for Crystal syntax
     * @param nullBehavior the null behavior
     * @return the value type of the formula
     * @throws ReportException if the formula is not valid
     */
    public int checkFormula( String formula, boolean basic, int nullBehavior ) throws ReportException {
        // Checks the text against this field's formula type, default attribute and current field
        // without changing the stored formula. It also runs the cycle check against this field.
        com.inet.report.formula.FormulaTypes formulaMgr = dataDefinition.getFormulaContext();

        com.inet.report.formula.FormulaEngine formulaEngine = formulaMgr.createEvaluator( formula, basic, formulaType, nullBehavior, defaultAttribute, currentField );
        formulaEngine.setEvaluationFlag( true );

        if( formulaEngine instanceof com.inet.report.formula.ReportFormulaEngine ) {
            com.inet.report.formula.ReportFormulaEngine reportFormulaEngine = (com.inet.report.formula.ReportFormulaEngine)formulaEngine;
            reportFormulaEngine.setFormulaField( this );
            Set<String> types1 = reportFormulaEngine.getVisibleSectionIds();
            reportFormulaEngine.setFormulaData( null );
            reportFormulaEngine.setReferenceTypes( types1 );
            reportFormulaEngine.setContext( new com.inet.report.formula.FieldVariableScopes( formulaMgr.getVariableScopes(), this ) );
        }

        return checkAndOptimize( dataDefinition.getEngine(), formulaType, dataDefinition.getFormulaContext(), formulaEngine, this );
    }

    /**
     * Returns the value type of this field.
     *
     * @return the value type of the result value according to the {@link Field} class, or
     * -1 if the value type cannot be determined.
     * @see #checkFormula
     */
    @Override
    public int getValueType() {
        // The ThreadLocal is transient, so after deserialization it is null and has to be
        // recreated.
        if( valueTypeInProgress == null ) {
            valueTypeInProgress = new ThreadLocal<>();
        }
        try {
            // Reentry on the same thread means the formula reached itself while its type was being
            // computed. The type is then -1, and the outer call decides the result.
            if( valueTypeInProgress.get() == Boolean.TRUE ) {
                // a formula field is referenced to itself
                valueType = -1;
            } else {
                valueTypeInProgress.set( Boolean.TRUE );
                // The value type is computed only once. setReferences and resetReferences set it
                // back to -1.
                if( valueType == -1 ) {
                    valueType = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() ).computeFieldCount( false );
                    checkSelfReference();
                }
            }
        } catch( ReportException e ) {
            // Any parse or self-reference error gives -1 rather than an exception.
            valueType = -1;
        } finally {
            valueTypeInProgress.set( Boolean.FALSE );
        }
        return valueType;
    }

    /**
     * Check, wether this formula {@link #getFormula()} is valid in the context of the
     * current report.
     *
     * @throws ReportException if the formula is not valid.
     */
    public void checkContext() throws ReportException {
        // Without a data definition or formula context nothing is checked and no exception is
        // thrown.
        if( dataDefinition != null && dataDefinition.getFormulaContext() != null ) {
            com.inet.report.formula.FormulaExpression parseWithData = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() );
            parseWithData.setEvaluationFlag( true );
            parseWithData.checkContext();
        }
    }

    /**
     * Check wether the formula is empty or not.
     *
     * @param formula The formula text
     * @param basic The Syntax mode: true=Basic, false=Crystal
     * @param engine Calling engine
     * @return true, if the formula is empty or contains only comments.
     * @throws ReportException Something is wrong in the formula
     * @see #checkFormula(String, boolean, Engine)
     */
    // API method
    public static boolean isEmpty( String formula, boolean basic, Engine engine ) throws ReportException {
        return isEmpty( formula, basic, engine, null, null );
    }

    /**
     * Check wether the formula is empty or not.
     *
     * @return true, if the formula is empty or contains only comments.
     * @see #checkFormula(String, boolean, Engine)
     */
    // API method
    public boolean isEmpty() {
        try {
            // Once optimized, a missing tree means empty. The normalized text is still checked, so
            // text that optimized away but is not blank counts as not empty.
            if( isOptimized() ) {
                boolean isEmpty = getFormulaTree() == null;
                if( isEmpty ) {
                    String f = getNormalizedFormula( this );
                    isEmpty = f == null || f.length() == 0;
                }
                return isEmpty;
            } else {
                return isFormulaBlank( formula, getSyntax() == FormulaField.SYNTAX_BASIC, dataDefinition, currentField, defaultAttribute );
            }
        } catch( ReportException e ) {
            // error parsing - is this empty?
            return false;
        }
    }

    public static boolean isEmpty( String formula, boolean basic, Engine engine, Field currentField, Object defaultAttribute ) throws ReportException {
        return isFormulaBlank( formula, basic, engine.getRenderer(), currentField, defaultAttribute );
    }

    private static boolean isFormulaBlank( String formula, boolean basicSyntax, ReportContext<?> dataDefinition, Field currentField, Object defaultAttribute ) throws ReportException {
        // Null or whitespace-only text is blank without parsing. Otherwise the parser decides, so
        // text with only comments is blank too.
        if( formula == null || formula.trim().length() == 0 ) {
            return true;
        }

        return dataDefinition.getFormulaContext().parseFormulaWithNullBehavior( formula, basicSyntax, TREAT_NULL_AS_NULL, defaultAttribute, currentField ).isEmpty();
    }

    @Override
    Field[] getSubFields( int sourceType ) {
        return new FormulaField[sourceType];
    }

    @Override
    public String paramString() {
        StringBuilder source = new StringBuilder( super.paramString() );
        source.append( Msg.getMsg( "ofType", '\'' + formulaTypeName( formulaType ) + '\'' ) ); //$NON-NLS-1$
        source.append( Msg.getMsg( "withBody", '\'' + formula + '\'' ) ); //$NON-NLS-1$
        source.append( Msg.getMsg( "returnType", '\'' + getValueTypeString() + '\'' ) ); //$NON-NLS-1$
        return source.toString();
    }

    void loadPropertyFormula( Properties appProperties, ReportXmlParser xmlParser ) {
        formulaType = FormulaField.FORMULA_PROPERTY;
        valueType = xmlParser.getIntProperty( appProperties, "valueType", -1 ); //$NON-NLS-1$
        // A stored value type of 0 is read as -1, so the type is computed later.
        if( valueType == 0 ) {
            valueType = -1;
        }
        // The property type is used as the name, and the property token is derived from it.
        name = ReportXmlParser.getStringProperty( appProperties, "propertyType", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        propertyToken = PropertyConstants.toToken( name );
    }

    void registerWith( Object target ) {
        // A property formula is attached according to its target type. Targets of any other type
        // are ignored.
        if( target instanceof ReportComponent ) {
            ((ReportComponent)target).setFormulaField( this );
        } else if( target instanceof Group ) {
            ((Group)target).applyPropertyFormula( this );
        } else if( target instanceof SortField ) {
            SortField sf = (SortField)target;
            try {
                sf.setSortDirectionFormula( this );
            } catch( ReportException ex ) {
                // never happen
            }
        }
    }

    /**
     * Translates the current formula to SQL.
     *
     * @param syntax The SQL syntax to use
     * @param filter The fields which are used as values; if null, a default filter is used
     * @param useDesignMode the evaluation flag for the formula
     * @return the SQL translation, or null for an empty formula
     * @throws ReportException Syntax error in the formula or unsupported functions
     */
    public ToSQLResult toSql( SqlSyntax syntax, FieldFilter filter, boolean useDesignMode ) throws ReportException {
        com.inet.report.formula.FormulaExpression ast = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() );
        ast.setEvaluationFlag( useDesignMode );
        // An empty formula has no tree and no SQL translation, so null is returned.
        if( getFormulaTree() == null ) {
            return null;
        }
        if( filter == null ) {
            filter = new FieldFilter();
        }
        // In the main report the optimized tree is kept. For subreports the tree and the optimized
        // flag are restored afterwards.
        if( dataDefinition.isMainReport() ) {
            ast.optimize();
            optimized = true;
            return ast.toSQL( syntax, false, false, filter );
        } else {
            // do not keep the formula tree created for this translation
            Evaluable cache = getFormulaTree();
            boolean cachedOpt = optimized;
            try {
                return ast.toSQL( syntax, false, false, filter );
            } finally {
                optimized = cachedOpt;
                setFormulaTree( cache );
            }
        }
    }

    @Override
    protected void writeContent( PrintWriter fw, int indent ) {
        String field = BaseUtils.ao( indent );
        StringBuilder result = new StringBuilder();
        XmlUtils.appendValueElement( result, indent, FormulaAttribute.FormulaType.name(), XmlUtils.toIntString( formulaType ) );
        XmlUtils.appendValueElement( result, indent, FormulaField.FormulaAttribute.BasicSyntax.name(), XmlUtils.toIntString( getSyntax() ) );
        // The null behavior is written only when it differs from TREAT_NULL_AS_NULL, which is also
        // the value used when it is absent.
        if( nullBehavior != TREAT_NULL_AS_NULL ) {
            XmlUtils.appendValueElement( result, indent, FormulaField.FormulaAttribute.NullBehavior.name(), XmlUtils.toIntString( nullBehavior ) );
        }
        result.append( field + XmlUtils.toCDataText( formula ) + "\n" ); //$NON-NLS-1$
        if( getGroup() != null && getGroup().header == null && getGroup().footer == null && nested ) {
            getGroup().writeAreaPair( fw, indent, false );
        }
        if( result.length() > 0 ) {
            fw.print( result );
        }
    }

    @Override
    void setAttribute( int attribute, String value, ReportXmlParser xmlParser ) {
        switch( attribute ) {
        case 224:
            formulaType = Integer.parseInt( value );
            // The report's record and group selection formulas always get their own type, whatever
            // the stored value says.
            if( dataDefinition.getRecordSelectionFormula() == this ) {
                formulaType = FormulaField.FORMULA_RECORD_SELECTION;
            } else if( dataDefinition.getGroupSelectionFormula() == this ) {
                formulaType = FormulaField.FORMULA_GROUP_SELECTION;
            }
            break;
        case 225:
            setSyntax( Boolean.parseBoolean( value ) ? FormulaField.SYNTAX_BASIC : FormulaField.SYNTAX_CRYSTAL );
            break;
        default:
            super.setAttribute( attribute, value, xmlParser );
            break;
        }
    }

    int resolveEvaluateTime( boolean earlyOptimization ) throws ReportException {
        return resolveEvaluateTimeCached( earlyOptimization, false );
    }

    int resolveEvaluateTimeCached( boolean earlyOptimization, boolean cache ) throws ReportException {
        // A cached time is returned without parsing. A computed result of -1 leaves the cache
        // empty, so the next call computes again.
        if( cachedEvaluateTime != -1 ) {
            return cachedEvaluateTime;
        }
        try {
            com.inet.report.formula.FormulaExpression expr = null;
            if( getFormulaTree() == null ) {
                expr = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() );
            }
            if( earlyOptimization && !optimized && getFormulaTree() != null ) {
                // A value type of -1 or less with a non-default null behavior means the type is
                // not known yet. It is computed before optimizing.
                if( valueType <= -1 && getNullBehavior() != TREAT_NULL_AS_NULL ) {
                    // valuetype is not yet checked
                    getValueType();
                }
                if( expr == null ) {
                    expr = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() );
                }
                expr.setLeavePrompts( !dataDefinition.isMainReport() );
                expr.optimize();
                optimized = true;
            }
            cachedEvaluateTime = computeEvaluateTime( cache );
            return cachedEvaluateTime;
        } catch( FormulaException e ) {
            e.setFormulaField( this );
            throw e;
        }
    }

    /**
     * Get the computed evaluate time
     *
     * @return {@link #UNSPECIFIED_EVALUATE_TIME}, {@link #BEFORE_READING_RECORDS}, {@link #WHILE_READING_RECORDS},
     *         {@link #WHILE_PRINTING_RECORDS}.
     * @throws ReportException syntax/semantic error in the formula
     * @see com.inet.report.formula.FormulaExpression#getEvaluateTime()
     */
    // API method
    public int getEvaluateTimeReal() throws ReportException {
        return resolveEvaluateTime( false );
    }

    private final int computeEvaluateTime( boolean cache ) throws ReportException {
        // The parse comes before the tree check below, so that the check sees the tree for the
        // current text.
        com.inet.report.formula.FormulaExpression expr = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() );
        if( getFormulaTree() == null ) {
            // empty formulas are marked as 'before reading records'
            return BEFORE_READING_RECORDS;
        }
        int fx = com.inet.report.formula.FormulaTypes.findEvaluateTime( getFormulaTree() );
        // Special formulas have fixed times: property and group selection formulas while printing,
        // record selection formulas while reading.
        if( formulaType == FormulaField.FORMULA_PROPERTY ) {
            return WHILE_PRINTING_RECORDS;
        } else if( formulaType == FormulaField.FORMULA_RECORD_SELECTION ) {
            return WHILE_READING_RECORDS;
        }
        if( formulaType == FormulaField.FORMULA_GROUP_SELECTION ) {
            return WHILE_PRINTING_RECORDS;
        }
        int resultTime = expr.getEvaluateTime();
        // fx is the time found in the tree and resultTime the time the expression needs. fx
        // earlier than resultTime is an error: for example fx 0 and resultTime 1 fails. Only a
        // non-caching call on a non-constant expression gets -1 instead of the exception.
        if( fx != -1 && fx < resultTime ) {
            if( !cache && (dataDefinition == null || dataDefinition.getFormulaContext() == null || !expr.isConstant()) ) {
                return -1;
            } else {
                FormulaException ex = FormulaException.create( ErrorCode.EvalTimeError, null,
                        evaluateTimeName( resultTime ), evaluateTimeName( fx ) );
                ex.setFormulaField( this );
                throw ex;
            }
        }

        // A time found in the tree takes precedence over the derived one when it is not too early.
        if( fx != -1 ) {
            return cachedEvaluateTime = fx;
        }

        if( resultTime == BEFORE_READING_RECORDS ) {
            // if the worse evaluate time is BEFORE_READING_RECORDS then it will not improve
            return cachedEvaluateTime = BEFORE_READING_RECORDS;
        }

        if( resultTime == WHILE_PRINTING_RECORDS ) {
            // if the worse evaluate time is WHILE_PRINTING_RECORDS then it will not improve
            return cachedEvaluateTime = WHILE_PRINTING_RECORDS;
        }
        // avoid endless loops, if the formula field uses itself or
        // a dying cross reference
        cachedEvaluateTime = WHILE_PRINTING_RECORDS;

        // The references are those of this formula's holders. A summary not used by a cross tab or
        // chart, or a holder formula evaluated while reading, pulls this formula to while reading
        // records.
        try {
            for( ReferenceHolder holder : getReferenceHolders() ) {
                if( holder instanceof SummaryField && !((SummaryField)holder).isUsedByCrossTabOrChart() ) {
                    return cachedEvaluateTime = WHILE_READING_RECORDS;
                }
                if( holder instanceof FormulaField && ((FormulaField)holder).computeEvaluateTime( cache ) == WHILE_READING_RECORDS ) {
                    return cachedEvaluateTime = WHILE_READING_RECORDS;
                }
            }
        } catch( Throwable th ) {
            // Errors while walking the holders are only logged, and the result stays
            // WHILE_PRINTING_RECORDS.
            BaseUtils.printStackTrace( th );
        }

        return cachedEvaluateTime;
    }

    private static String evaluateTimeName( int time ) {
        switch( time ) {
        case 0:
            return "before reading records";
        case 1:
            return "while reading records";
        case 2:
            return "while printing records";
        }
        return "unknown evaluate time " + time;
    }

    /**
     * Return the result evaluation time of the formula based on the field it depends.
     *
     * @return {@link #UNSPECIFIED_EVALUATE_TIME}, {@link #BEFORE_READING_RECORDS}, {@link #WHILE_READING_RECORDS},
     *         {@link #WHILE_PRINTING_RECORDS}.
     * @throws ReportException syntax/semantic error in the formula
     * @see com.inet.report.formula.FormulaExpression#getEvaluateTime()
     */
    // API method
    public int getEvaluateTime() throws ReportException {
        if( evaluateTimeInProgress == null ) {
            evaluateTimeInProgress = new ThreadLocal<>();
        }
        // Reentry on the same thread means the formula reached itself while its time was being
        // computed, which is reported as a self reference.
        if( evaluateTimeInProgress.get() == Boolean.TRUE ) {
            // we never success to compute evaluateTime: so we assume this is a fault
            FormulaException ex = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
            ex.setFormulaField( this );
            throw ex;
        }
        try {
            evaluateTimeInProgress.set( Boolean.TRUE );
            return dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() ).getEvaluateTime();
        } finally {
            evaluateTimeInProgress.set( Boolean.FALSE );
        }
    }

    /**
     * Check for self referencing formula fields.
     *
     * @throws ReportException self referencing formula.
     */
    private void checkSelfReference() throws ReportException {
        // The cycle search runs once per reference set. referencesChecked and selfReferenceFound
        // are cleared by setReferences and resetReferences.
        if( !referencesChecked ) {
            ReferenceHolder cyclicReference = findCycle( this, getReferencedObjects(), new HashSet<ReferenceHolder>() );
            selfReferenceFound = cyclicReference != null;

            Map<ReferenceHolder, com.inet.report.formula.ast.FieldRef> refs = findReferenceHolders( dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() ) );
            // When a cycle is found, its position is taken from the first reference in the text to
            // the holder that leads back. Without a cycle, or without a matching reference, the
            // position stays as it was.
            com.inet.report.formula.ast.FieldRef fieldRef = refs.get( cyclicReference );
            if( fieldRef != null ) {
                selfReferencePosition = fieldRef.getPosition();
            }
            referencesChecked = true;
        }
        // A found self reference is thrown on every call, not only on the first.
        if( selfReferenceFound ) {
            FormulaException ex = FormulaException.create( ErrorCode.ErrorSelfReference, selfReferencePosition, (Object[])null );
            ex.setFormulaField( this );
            throw ex;
        }
    }

    /**
     * Returns the object in objects through which target is reached again, or target itself when
     * it is listed directly. Returns null when no cycle leads back to target. processed keeps
     * shared or looping paths that don't involve target from being walked more than once.
     */
    private static ReferenceHolder findCycle( ReferenceHolder target, ReferencedObject[] objects, Set<ReferenceHolder> processed ) {
        if( objects != null ) {
            for( ReferencedObject o : objects ) {
                if( o == target ) {
                    // found a cycle since object is referenced to target directly or indirectly
                    return target;
                }
                if( o instanceof ReferenceHolder ) {
                    ReferenceHolder rh = (ReferenceHolder)o;
                    if( !processed.contains( rh ) ) {
                        processed.add( rh );
                        ReferenceHolder res = findCycle( target, rh.getReferencedObjects(), processed );
                        if( res != null ) {
                            return rh;
                        } else {
                            processed.add( rh );
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Convert old property formulas into normal formulas.
     *
     * @param field the field to convert
     * @return the Field
     */
    static Field convertToUniqueField( Field field ) {
        // The type is changed to user first, so setName runs the uniqueness check. The counter
        // grows from the original name until a name is accepted: "Color" becomes "Color1", or
        // "Color2" if "Color1" is taken.
        if( field instanceof FormulaField && ((FormulaField)field).formulaType == FORMULA_PROPERTY ) {
            ((FormulaField)field).formulaType = FORMULA_USER;
            int num = 0;
            while( true ) {
                try {
                    field.setName( field.name + ++num );
                    return field;
                } catch( ReportException ex ) {
                    // try again
                } catch( IllegalArgumentException iae ) {
                    // try again
                }
            }
        }
        return field;
    }

    /**
     * Replace the formula dependencies to an alias.
     *
     * @param oldAlias Old alias or empty string to recognize by the datasource available only
     * @param newAlias New alias
     * @param theTable The datasource in which the alias name must exists in order to replace
     * @throws ReportException if the replacement fails
     */
    void replaceAliasReferences( String oldAlias, String newAlias, Datasource theTable ) throws ReportException {
        StringList aliases = new StringList();
        if( theTable != null ) {
            aliases.addAll( theTable.getAliasList() );
        }
        replaceReferences( oldAlias, newAlias, aliases );
    }

    /**
     * Builds the pattern, that consists of the alias to be replaced directly
     * quoted, or with the pattern, that consists of any datasource-alias quoted
     * and separated by or.
     *
     * @param oldAlias The alias to be replaced directly, or empty string if the
     *            pattern shall recognize all datasource-aliases.
     * @param aliases The table which holds the datasource-aliases
     * @return the pattern
     */
    private final String buildAliasPattern( String oldAlias, StringList aliases ) {
        String aliasPattern;
        // An empty old alias matches any alias of the datasource. With aliases A and B the pattern
        // is an alternation group of the two quoted names.
        if( oldAlias.length() == 0 ) {
            // we have no alias, so try all.
            String aa = "("; //$NON-NLS-1$
            for( int i = 0; i < aliases.size(); i++ ) {
                aa += Pattern.quote( aliases.elementAt( i ) );
                if( i < aliases.size() - 1 ) {
                    aa += "|"; //$NON-NLS-1$
                }
            }
            aa += ")"; //$NON-NLS-1$

            aliasPattern = aa;
        } else {
            // we have an alias
            aliasPattern = Pattern.quote( oldAlias );
        }
        return aliasPattern;
    }

    private boolean isInsideHighlight( int pos, List<Descriptor> strings ) {
        for( int i = 0; i < strings.size(); i++ ) {
            Descriptor d = strings.get( i );
            // The range is half-open: a position equal to start plus length is outside.
            if( pos >= d.getStart() && pos < d.getStart() + d.getLength() ) {
                return true;
            }
        }
        return false;
    }

    private void replaceReferences( String oldAlias, String newAlias, StringList aliases ) {
        // Only string literals are kept from the highlights, so alias-like text inside quotes is
        // not rewritten.
        List<Descriptor> strings = Highlighter.getHighlighter( dataDefinition.getEngine() ).getHighlights( formula, syntax, localVariables, true );
        // only handle strings here!
        Iterator<Descriptor> iterator = strings.iterator();
        while( iterator.hasNext() ) {
            if( iterator.next().getType() != Descriptor.TYPE.string ) {
                iterator.remove();
            }
        }

        String oldPattern = buildAliasPattern( oldAlias, aliases );
        // Matches '{', optional whitespace, and the alias when followed by optional whitespace and
        // '}' or '.'. The follower is a lookahead and is not consumed, so with old alias Orders
        // and new alias O2, "{ Orders.Amount}" becomes "{ O2.Amount}".
        oldPattern = "\\{(\\s*)" + oldPattern + "(?=\\s*[\\}\\.])"; // '$1' is the whitespace group after '{' to be reattached in replacement //$NON-NLS-1$ //$NON-NLS-2$
        // Backslash and '$' in the new alias are escaped because appendReplacement treats them as
        // special.
        String newReplacePattern = "\\{$1" + newAlias.replace( "\\", "\\\\" ).replace( "$", "\\$" ); // encode new alias for replacement, especially escape $ and \ // $1 is the whitespace group after '{' from the pattern
        Matcher matcher = Pattern.compile( oldPattern ).matcher( formula );

        StringBuffer result = new StringBuffer();
        while( matcher.find() ) {
            // A skipped match is not lost. appendReplacement and appendTail copy all text since
            // the last replacement unchanged.
            if( !isInsideHighlight( matcher.start(), strings ) ) {
                matcher.appendReplacement( result, newReplacePattern ); // replace old alias by new alias
            }
        }

        matcher.appendTail( result );
        // The rewritten text goes through setFormula, so references and dependents are refreshed.
        setFormula( result.toString() ); // set the new formula
    }

    /**
     * Notification indicating, that this formula depends on a certain field.
     *
     * @param referencedObject the object that depends on.
     */
    @Override
    public void addReferencedObject( ReferencedObject referencedObject ) {
        // Each reference is counted, so a field used three times in the text has count 3. It stays
        // referenced until all three are removed.
        Counter occurrence = getReferencedObjectMap().get( referencedObject );
        if( occurrence == null ) {
            getReferencedObjectMap().put( referencedObject, new Counter( 1 ) );
        } else {
            occurrence.increment();
        }
    }

    HashMap<ReferencedObject, Counter> getReferencedObjectMap() {
        // The map may be null, so it is created on demand.
        if( referencedObjectMap == null ) {
            referencedObjectMap = new HashMap<>();
        }
        return referencedObjectMap;
    }

    /**
     * Gets all the objects this formula has a reference at.
     *
     * @return Array of the referenced objects
     */
    @Override
    public ReferencedObject[] getReferencedObjects() {
        return getReferencedObjectMap().keySet().toArray( new ReferencedObject[0] );
    }

    /**
     * Gets the number of objects this formula has a reference at.
     *
     * @return Number of the referenced objects.
     */
    @Override
    public int getReferencedObjectCount() {
        return getReferencedObjectMap().size();
    }

    /**
     * Gets the summed number of objects this formula has references at.
     *
     * @return Sum of the number of all the referenced objects.
     */
    @Override
    public int getRealReferencedObjectCount() {
        int s = 0;
        ReferencedObject referencedObjects[] = getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ) {
            s += (getReferencedObjectMap().get( referencedObjects[i] )).getValue();
        }
        return s;
    }

    /**
     * Notification that a depending object is removed from the formula.
     *
     * @param referencedObject the object in question
     */
    @Override
    public void removeReferencedObject( ReferencedObject referencedObject ) {
        Counter occurrence = getReferencedObjectMap().get( referencedObject );

        // The entry is dropped when its count reaches 0. Removing an object that is not referenced
        // does nothing.
        if( occurrence != null && occurrence.decrement() == 0 ) {
            getReferencedObjectMap().remove( referencedObject );
        }
    }

    /**
     * Sets the references of the formula fields
     */
    @Override
    public void setReferences() {
        // Reentry guard, because initReferencing can lead back into this field.
        if( settingReferences ) {
            return;
        }
        settingReferences = true;
        com.inet.report.formula.FormulaExpression expr = null;
        try {
            expr = dataDefinition.getFormulaContext().parseWithData( this, getDefaultAttribute(), getCurrentField() );
            if( expr instanceof com.inet.report.formula.FormulaEngine ) {
                ((com.inet.report.formula.FormulaEngine)expr).initReferencing();
            }
            // The cached type, time, validity and self-reference result all depend on the
            // references, so they are cleared together.
            valueType = -1;
            optimized = false;
            cachedEvaluateTime = -1;
            validity = null;
            referencesChecked = false;
            selfReferenceFound = false;
        } catch( Throwable e ) {
            // Setting references never throws. A ReportException becomes the validity, and a
            // constant expression gives a warning rather than an error.
            if( e instanceof ReportException ) {
                validity = createValidity( (ReportException)e, expr != null && expr.isConstant() );
            }
            // referencing the Formula must never fail.
        } finally {
            settingReferences = false;
        }
    }

    /**
     * Resets the references of the formula fields
     */
    @Override
    public void resetReferences() {
        // The tree is dropped first, so the next access parses the current text again.
        setFormulaTree( null );
        ReferencedObject referencedObjects[] = getReferencedObjects();

        for( int i = 0; i < referencedObjects.length; i++ ) {
            // The loop runs until this field's count for the object is gone. It relies on
            // removeReferenceHolder calling back removeReferencedObject on this field.
            while( getReferencedObjectMap().get( referencedObjects[i] ) != null ) {
                referencedObjects[i].removeReferenceHolder( this );
                if( referencedObjects[i] instanceof SummaryField ) {
                    removeSummaryReference( (SummaryField)referencedObjects[i], dataDefinition );
                }
            }
        }
        valueType = -1;
        optimized = false;
        cachedEvaluateTime = -1;
        validity = null;
        referencesChecked = false;
        selfReferenceFound = false;
    }

    /**
     * Remove a summary field reference.
     *
     * @param sField summary field.
     * @param dataDefinition The current report
     */
    private static void removeSummaryReference( SummaryField sField, ReportContext<?> dataDefinition ) {
        try {
            ArrayList<SummaryField> summaries = dataDefinition.getFormulaContext().getSummaryFields();
            // A summary with no holders left is removed from the context list and from the
            // report's summary fields. A summary whose holders include no formula is only removed
            // from the context list.
            if( summaries.contains( sField ) ) {
                if( sField.getReferenceHolderCount() == 0 ) {
                    summaries.remove( sField );
                    // try to find the leftover sumamryfield and remove it
                    // completly
                    for( int i = 0; i < dataDefinition.getFields().getSummaryFieldsCount(); i++ ) {
                        if( dataDefinition.getFields().getSummaryField( i ) == sField ) {
                            dataDefinition.getFields().removeSummaryField( i );
                        }
                    }
                } else {
                    ReferenceHolder[] rh = sField.getReferenceHolders();
                    boolean summaryIsReferenced = false;

                    for( ReferenceHolder element : rh ) {
                        if( element instanceof FormulaField ) {
                            summaryIsReferenced = true;
                            break;
                        }
                    }

                    if( !summaryIsReferenced ) {
                        summaries.remove( sField );
                    }
                }
            }
        } catch( ReportException ex ) {
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUsed() {
        try {
            // Reentry guard against formulas that reach themselves while usage is checked. The
            // nested call reports not used.
            if( usedInProgress ) {
                return false;
            }
            try {
                checkSelfReference();
            } catch( ReportException e ) {
                // A formula that fails to parse counts as unused. Any other self-reference error
                // keeps it counted as used.
                if( e instanceof FormulaParserException ) {
                    return false;
                }
                return true;
            }
            usedInProgress = true;
            if( getFormulaType() == FormulaField.FORMULA_PROPERTY || getFormulaType() == FormulaField.FORMULA_GROUP_SELECTION || getFormulaType() == FormulaField.FORMULA_RECORD_SELECTION ) {
                // special formula's are always used.
                return true;
            }
            return super.isUsed();
        } finally {
            usedInProgress = false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOptimized() {
        optimized = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOptimized() {
        return optimized;
    }

    /**
     * returns the formula without line comments, trimmed
     *
     * @param formulaField the formula
     * @return the formula text
     */
    static final String getNormalizedFormula( FormulaField formulaField ) {
        // Once normalized, the stored text has no comments left and is returned as is.
        if( formulaField.normalized ) {
            // comments are removed already
            return formulaField.formula;
        }
        String buffer = formulaField.formula;
        StringBuilder newFormula = new StringBuilder();
        char[] s = new char[buffer.length()];
        int inString = 0;
        buffer.getChars( 0, s.length, s, 0 );
        for( int i = 0; i < s.length; i++ ) {
            // inString holds the character that closes the current quoted string or field
            // reference, or 0 outside them. Only comments outside those are removed.
            if( s[i] == inString ) {
                inString = 0;
            } else if( inString == 0 && s[i] == '\'' ) {
                inString = '\'';
            } else if( inString == 0 && s[i] == '"' ) {
                inString = '"';
            } else if( inString == 0 && s[i] == '{' ) {
                inString = '}';
            }
            // A "//" comment is removed up to its newline, which is kept. "a // x\nb" becomes "a \nb".
            if( i < s.length - 1 && s[i] == '/' && s[i + 1] == '/' && inString == 0 ) {
                for( ; i + 1 < s.length && s[i + 1] != '\n'; i++ ) {
                    // ignore commented lines
                }
                continue;
            }
            newFormula.append( s[i] );
        }
        formulaField.normalized = true;
        // The stripped, trimmed text replaces the stored formula, and the flag makes later calls
        // skip the scan.
        return formulaField.formula = newFormula.toString().trim();
    }

    /**
     * Removes all the references from the formula field and registers it at the formula context
     *
     * @param newField The formula to reset (null allowed)
     */
    static final void clearFormulaField( FormulaField newField ) {
        if( newField == null ) {
            return;
        }

        newField.resetReferences();
        // The field is registered with the formula context after its references are cleared.
        newField.dataDefinition.getFormulaContext().setFormulaField( newField );
    }

    /**
     * Changes the formula
     *
     * @param formula the formaula to set
     */
    void setFormulaText( String formula ) {
        optimized = false;
        this.formula = formula;
    }

    // FOR READING THE FORMULA FIELD FROM XML
    enum FormulaAttribute {
        DefaultAttribute,
        Name,
        ShortName,
        BasicSyntax,
        FormulaType,
        NullBehavior
    }

    @Override
    public NodeParser parseElement( XMLTag tagName, String qname, Attributes atts, Map<String, Object> dict ) throws FatalParserException {
        FormulaAttribute tag = null;
        try {
            // Unknown tags and tags without a value attribute are logged and skipped rather than
            // failing the whole read.
            tag = FormulaAttribute.valueOf( qname );
        } catch( IllegalArgumentException e ) {
            BaseUtils.error( "Unknown Tag for <Field type=\"FormulaField\">: <" + qname + ">" );
            return null;
        }

        String value = atts.getValue( "value" ); //$NON-NLS-1$
        if( value == null ) {
            BaseUtils.error( "No attribute 'value' for <" + qname + ">" ); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        try {
            // Errors from applying a single attribute are ignored, so the remaining attributes are
            // still read.
            setAttributeValue( qname, value );
        } catch( Exception ex ) {
            // eat this exception
        }
        return null;
    }

    @Override
    public void parseEndElement( XMLTag tagName, String qname, Map<String, Object> dict ) throws FatalParserException {
        // to fire notification
        setFormula( getFormula() );

        switch( formulaType ) {
        case FormulaField.FORMULA_PROPERTY:
            if( elementOfPropertyFormula != null ) {
                // A property formula is attached to its element only after its text is complete.
                registerWith( elementOfPropertyFormula );
            }
            break;
        default:
        }
    }

    @Override
    public void parseText( String text, Map<String, Object> dict ) {
        String formulaStr = getFormula();
        // Text may arrive in several pieces, so it is appended without parsing. setFormulaText
        // skips references and notifications until the end tag.
        setFormulaText( formulaStr.concat( text ) );
    }

    private void setAttributeValue( String qName, String value ) throws ReportException {
        FormulaAttribute attribute = FormulaAttribute.DefaultAttribute;
        try {
            attribute = FormulaAttribute.valueOf( qName );
        } catch( IllegalArgumentException e ) {
            // we will handle it as DefaultAttribute
        }
        switch( attribute ) {
        case Name:
            setName( value );
            break;
        case FormulaType:
            int newFormulaType = Integer.parseInt( value );
            if( newFormulaType == FormulaField.FORMULA_USER //
                || newFormulaType == FormulaField.FORMULA_RECORD_SELECTION //
                || newFormulaType == FormulaField.FORMULA_GROUP_SELECTION //
                || newFormulaType == FormulaField.FORMULA_PROPERTY ) {
                setFormulaType( newFormulaType );
                // As in setAttribute, the report's selection formulas keep their own type whatever
                // the stored value says.
                if( dataDefinition.getRecordSelectionFormula() == this ) {
                    setFormulaType( FormulaField.FORMULA_RECORD_SELECTION );
                } else if( dataDefinition.getGroupSelectionFormula() == this ) {
                    setFormulaType( FormulaField.FORMULA_GROUP_SELECTION );
                }
            }
            break;
        case BasicSyntax:
            // Crystal is the default when the value is empty. The value is an integer constant
            // such as 1002, or in the boolean form "true" means Basic and anything else Crystal.
            setSyntax( FormulaField.SYNTAX_CRYSTAL );
            if( value.length() > 0 ) {
                try {
                    setSyntax( Integer.parseInt( value ) );
                } catch( NumberFormatException e ) {
                    // use boolean fom value false = Crstal, true = Basic
                    BaseUtils.warning( e );
                    if( Boolean.valueOf( value ).booleanValue() ) {
                        setSyntax( FormulaField.SYNTAX_BASIC );
                    }
                }
            }
            break;
        case NullBehavior:
            if( value.length() > 0 ) {
                try {
                    int behavior = Integer.parseInt( value );
                    // Values outside 0 to 2 are warned about and ignored, keeping the current
                    // behavior.
                    if( behavior >= FormulaField.TREAT_NULL_AS_NULL && behavior <= FormulaField.TREAT_NULL_BY_EXCEPTION ) {
                        setNullBehavior( behavior );
                    } else {
                        BaseUtils.warning( "Invalid Null-Behavior constant was defined for formula field '" + getName() + "'" );
                    }
                } catch( NumberFormatException e ) {
                    BaseUtils.warning( e );
                }
            }
            break;
        }
    }

    // END OF READING CODE

    // FOR WRITING THE FORMULA FIELD TO XML

    void savePropertyFormula( StringBuilder result, int indent, String type ) {

        // Only property formulas are written here. The other types throw, and a property formula
        // with blank text writes nothing.
        switch( formulaType ) {
        case FormulaField.FORMULA_USER:
        case FormulaField.FORMULA_RECORD_SELECTION:
        case FormulaField.FORMULA_GROUP_SELECTION:
            throw new RuntimeException( "internal error in FormulaField.save()" );
        case FormulaField.FORMULA_PROPERTY:
            if( getFormula().trim().length() == 0 ) {
                break;
            }
            String field = BaseUtils.ao( indent );
            indent++;
            StringBuilder extendedAttributes = new StringBuilder();
            if( name != null ) {
                XmlUtils.appendValueElement( extendedAttributes, indent, FormulaAttribute.Name.name(), name );
            }
            result.append( field + "<" + "PropertyFormula" + XmlUtils.attribute( "propertyType", type ) + ">" + //$NON-NLS-1$ //$NON-NLS-2$
                    "\n" ); //$NON-NLS-1$
            if( extendedAttributes.length() > 0 ) {
                result.append( extendedAttributes );
            }
            XmlUtils.appendValueElement( result, indent, FormulaAttribute.BasicSyntax.name(), XmlUtils.toIntString( getSyntax() ) );

            XmlUtils.appendValueElement( result, indent, FormulaAttribute.NullBehavior.name(), XmlUtils.toIntString( getNullBehavior() ) );
            result.append( BaseUtils.ao( indent ) + XmlUtils.toCDataText( formula ) + "\n" ); //$NON-NLS-1$
            result.append( field + "<" + "/" + "PropertyFormula" + ">" + "\n" ); //$NON-NLS-1$
            break;
        }
    }

    // ENDE DES SCHREIBCODES

    /**
     * @return the row values
     */
    Object[] getRowValues() {
        return rowValues;
    }

    /**
     * @param rowValues the row values
     */
    void setRowValues( Object[] rowValues ) {
        this.rowValues = rowValues;
    }

    /**
     * @return the owner
     */
    Object getOwner() {
        return owner;
    }

    /**
     * @param owner the owner
     */
    void setOwner( Object owner ) {
        this.owner = owner;
    }

    /**
     * Duplicate this Field and create a new one with the specified name.
     *
     * @param newName The name of the new Field
     * @return The new Field
     */
    @Override
    public Field duplicate( String newName ) {
        // The copy takes the text, type, syntax, current field, property token and null behavior.
        // The default attribute and owner are not copied.
        FormulaField newField = dataDefinition.getFields().addFormulaField( newName, formula, formulaType );
        newField.syntax = syntax;
        newField.setCurrentField( currentField );
        newField.propertyToken = propertyToken;
        newField.nullBehavior = nullBehavior;
        return newField;
    }

    /**
     * Get the Null value behaviour of the formula.
     *
     * @return The behaviour as defined in {@link #TREAT_NULL_AS_NULL}, {@link #TREAT_NULL_BY_DEFAULT},
     *         {@link #TREAT_NULL_BY_EXCEPTION}
     */
    public int getNullBehavior() {
        return nullBehavior;
    }

    /**
     * Set the Null value behaviour of the formula.
     *
     * @param nullBehavior The behaviour as defined in {@link #TREAT_NULL_AS_NULL}, {@link #TREAT_NULL_BY_DEFAULT},
     *            {@link #TREAT_NULL_BY_EXCEPTION}
     */
    public void setNullBehavior( int nullBehavior ) {
        // Out-of-range values are clamped: 5 becomes TREAT_NULL_BY_EXCEPTION and -3 becomes
        // TREAT_NULL_AS_NULL.
        this.nullBehavior = nullBehavior < TREAT_NULL_AS_NULL ? TREAT_NULL_AS_NULL : (nullBehavior > TREAT_NULL_BY_EXCEPTION ? TREAT_NULL_BY_EXCEPTION : nullBehavior);
    }

    /**
     * Returns whether the formula field is referenced by a {@link SummaryField} and itself references a
     * {@link SummaryField}.
     *
     * @return <code>true</code> the formula field is affected by grouping, <code>false</code> the formula field is not
     *         affected by grouping.
     */
    public boolean usesSummaryFields() {
        // True only when both directions hold: a summary depends on this formula, and this formula
        // depends on a summary.
        boolean isReferencedBySummary = isReferencedBySummaryField( this, 0 );
        boolean referencesSummary = referencesSummaryField( this, 0 );
        return isReferencedBySummary && referencesSummary;
    }

    private boolean referencesSummaryField( ReferenceHolder rh, int level ) {
        // Depth is limited to about 10 levels, and the walk stops at this field, so reference
        // cycles cannot recurse without end.
        if( level > 10 ) {
            return false;
        }
        ReferencedObject[] objects = rh.getReferencedObjects();
        if( objects != null && objects.length > 0 ) {
            for( ReferencedObject ro : objects ) {
                if( ro == this ) {
                    break;
                }
                if( ro instanceof SummaryField ) {
                    return true;
                }
                if( ro instanceof ReferenceHolder && referencesSummaryField( (ReferenceHolder)ro, level + 1 ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isReferencedBySummaryField( ReferencedObject ro, int level ) {
        if( level > 10 ) {
            return false;
        }
        ReferenceHolder[] referenced = ro.getReferenceHolders();
        if( referenced != null && referenced.length > 0 ) {
            for( ReferenceHolder rh : referenced ) {
                if( rh == this ) {
                    break;
                }
                if( rh instanceof SummaryField ) {
                    return true;
                }
                if( rh instanceof ReferencedObject && isReferencedBySummaryField( (ReferencedObject)rh, level + 1 ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Visits the tree and delivers all translation keys.<br>
     * Translation keys are used like <code>getText('Key')</code> to translate the result of the formula corresponding to the
     * running locale.
     *
     * @return A set of keys, or null if there are none.
     */
    public Set<String> getTranslationKeys() {
        final List<Evaluable> keys = new ArrayList<>();

        // The parser hook collects the first argument of every call to built-in function 1333
        // while the tree is built.
        com.inet.report.formula.parser.FunctionParser parser = new com.inet.report.formula.parser.FunctionParser( dataDefinition.getFormulaContext() ) {
            @Override
            public Evaluable createEvaluable( FunctionReference ref, Evaluable[] args, Token errorPos ) throws ReportException {
                if( ref.getKind() == FunctionKind.buildIn && //
                    ref.getIndex() == 1333 && //
                    args != null && args.length > 0 ) {
                    keys.add( args[ 0 ] );
                }
                return super.createEvaluable( ref, args, errorPos );
            }
        };

        com.inet.report.formula.ReportFormulaEngine formulaEngine = dataDefinition.getFormulaContext().createEvaluatorFromParser( parser, getDefaultAttribute(), getCurrentField() );
        try {
            formulaEngine.setFormulaField( this );
            // The tree is cleared so parse builds a new one and the hook sees every call.
            setFormulaTree( null );
            formulaEngine.parse();
            Set<String> keyTexts = new HashSet<>( keys.size() );
            for( Evaluable key : keys ) {
                try {
                    // Keys are evaluated individually. A key that fails or evaluates to null is
                    // skipped, and the other keys are still collected.
                    Object o = key.eval( formulaEngine );
                    if( o != null ) {
                        keyTexts.add( o.toString() );
                    }
                } catch( ReportException e ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Failed to get translation key for " + key );
                        BaseUtils.warning( e );
                    }
                }
            }
            // No keys, or a failed parse, gives null rather than an empty set.
            if( keyTexts.size() > 0 ) {
                return keyTexts;
            }
        } catch( ReportException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Failed to get translation keys for the formula '" + getName() + "'" );
                BaseUtils.warning( e );
            }
        }
        return null;
    }

    /**
     * Checks the formula, optimize the structure and also reassign the value type.
     *
     * @return the validation result
     */
    @Override
    public Validity validate() {
        // A stored validity is returned until setReferences or resetReferences clears it.
        if( validity != null ) {
            return validity;
        }

        com.inet.report.formula.FormulaTypes mgr = dataDefinition.getFormulaContext();

        com.inet.report.formula.FormulaExpression formulaEngine = null;
        try {
            // reset the values
            valueType = -1;
            if( valueTypeInProgress == null ) {
                valueTypeInProgress = new ThreadLocal<>();
            }
            // Reentry on the same thread means validation reached this formula again through its
            // own references.
            if( valueTypeInProgress.get() == Boolean.TRUE ) {
                // a formula field is referenced to itself
                FormulaException ex = FormulaException.create( ErrorCode.ErrorSelfReference, null, (Object[])null );
                ex.setFormulaField( this );
                throw ex;
            }

            valueTypeInProgress.set( Boolean.TRUE );

            formulaEngine = mgr.parseFormula( formula, syntax == FormulaField.SYNTAX_BASIC, formulaType, nullBehavior, defaultAttribute, currentField );

            boolean parseAst = true;
            if( formulaEngine instanceof com.inet.report.formula.ReportFormulaEngine ) {
                com.inet.report.formula.ReportFormulaEngine reportFormulaEngine = (com.inet.report.formula.ReportFormulaEngine)formulaEngine;
                reportFormulaEngine.setFormulaField( this );
                Set<String> types = reportFormulaEngine.getVisibleSectionIds();
                reportFormulaEngine.setFormulaData( null );
                reportFormulaEngine.setReferenceTypes( types );
                // If a tree already exists, the report engine reuses it instead of parsing again.
                if( formulaTree != null ) {
                    parseAst = false;
                }
            }

            if( parseAst ) {
                formulaEngine.parse();
            }
            valueType = formulaEngine.computeFieldCount( true );

            // The context is checked both with the evaluation flag set and cleared, so the formula
            // has to pass in both modes.
            formulaEngine.setEvaluationFlag( true );
            formulaEngine.checkContext();

            formulaEngine.computeFieldCount( true );
            formulaEngine.setEvaluationFlag( false );
            formulaEngine.checkContext();

            formulaEngine.optimize();

            // When bit 0x100 of the value type is set and the formula is shown by a FieldElement
            // or FieldPart, a WarningPrintedArray warning is returned.
            if( valueType > 0 && (valueType & 0x100) > 0 ) {
                ReferenceHolder[] holders = getReferenceHolders();
                for( ReferenceHolder rh : holders ) {
                    if( rh instanceof FieldElement || rh instanceof FieldPart ) {
                        return new Validity( States.WARNING, ReportExceptionFactory.createReportException( ErrorCode.WarningPrintedArray, getName() ) );
                    }
                }
            }

            checkSelfReference();
            cachedEvaluateTime = computeEvaluateTime( true );
            validity = new Validity( States.VALID, null );
        } catch( ReportException e ) {
            validity = createValidity( e, formulaEngine != null && formulaEngine.isConstant() );
        } finally {
            valueTypeInProgress.set( Boolean.FALSE );
        }
        return validity;
    }

    private Validity createValidity( ReportException e, boolean constant ) {
        if( e instanceof FormulaException ) {
            FormulaException fe = (FormulaException)e;
            // An error caused by another formula gives DEPENDING_ERROR, or VALID if this formula
            // is constant. The error is then not attributed to this field.
            if( fe.getCausingFormulaName() != null && !getName().equals( fe.getCausingFormulaName() ) ) {
                if( constant ) {
                    return new Validity( States.VALID, null );
                }
                return new Validity( States.DEPENDING_ERROR, fe );
            }
            fe.setFormulaField( this );
            // A constant formula's own error is only a warning, and any other error is an error.
            if( constant ) {
                return new Validity( States.WARNING, fe );
            } else {
                return new Validity( States.ERROR, fe );
            }
        }
        // A null exception means valid.
        if( e == null ) {
            return new Validity( States.VALID, null );
        }
        if( constant ) {
            return new Validity( States.WARNING, e );
        } else {
            return new Validity( States.ERROR, e );
        }
    }

    /**
     * Gets local variables
     *
     * @return Local variables
     */
    @Override
    public com.inet.report.formula.VariableMap getLocalVariables() {
        if( localVariables == null ) {
            localVariables = new com.inet.report.formula.VariableMap();
        }
        return localVariables;
    }

    /**
     * Clears the Local variables
     */
    @Override
    public void clearLocalVariables() {
        localVariables = null;
    }

    /**
     * Sets the default attribute value of the formula
     *
     * @param value new value
     */
    void setDefaultAttribute( Object value ) {
        this.defaultAttribute = value;
    }

    /**
     * Gets the value that was set with {@link #setDefaultAttribute}
     *
     * @return the value
     */
    Object getDefaultAttribute() {
        return defaultAttribute;
    }

    /**
     * Sets the current Field
     *
     * @param currentField the field
     */
    public void setCurrentField( Field currentField ) {
        this.currentField = currentField;
    }

    /**
     * Gets the current Field which is set with {@link #setCurrentField}
     *
     * @return current Field
     */
    public Field getCurrentField() {
        return currentField;
    }

    /**
     * Set the optimized formula tree
     *
     * @param formulaTree the optimized formula tree
     */
    @Override
    public void setFormulaTree( Evaluable formulaTree ) {
        this.formulaTree = formulaTree;
    }

    /**
     * Gets the current optimized formula tree
     *
     * @return the formula tree
     */
    @Override
    public Evaluable getFormulaTree() {
        return formulaTree;
    }

    /**
     * removes cached results and sets the owner to itself
     */
    void resetState() {
        cachedResults = null;
        owner = this;
    }

    /**
     * Get the Value for the formula. If the report uses a database, the formula is translated to SQL.
     *
     * @throws ReportException if there is a problem with the formula, or the data.
     */
    @Override
    Object getValue() throws ReportException {
        if( dataDefinition.getReportData().usesDatabase() ) {
            // With a database the formula is translated to SQL for the first datasource only, and
            // only if it uses a JDBC driver. In every other case null is returned.
            String normalizedFormula = getNormalizedFormula( this );
            if( normalizedFormula != null && normalizedFormula.trim().length() > 0 ) {
                com.inet.report.formula.FormulaTypes mgr = dataDefinition.getFormulaContext();

                com.inet.report.formula.FormulaExpression formulaEngine = mgr.parseFormulaWithNullBehavior( normalizedFormula, getSyntax() == FormulaField.SYNTAX_BASIC, TREAT_NULL_AS_NULL, null, null );
                formulaEngine.setLeavePrompts( !dataDefinition.isMainReport() );
                formulaEngine.optimize();
                DataFactory dataFactory = dataDefinition.getDatabaseTables().getDatasource( 0 ).getDataFactory();
                if( DatabaseUtils.useJdbcDriver( dataFactory ) ) {
                    ToSQLResult sql = formulaEngine.toSQL( (Database)dataFactory, false, false, null );
                    if( sql != null ) {
                        // A formula with parts that cannot run in the database throws the first
                        // part's exception.
                        if( sql.hasNonDBPart() ) {
                            throw sql.getPartExceptions().get( 0 );
                        } else {
                            return sql.getSqlResult();
                        }
                    }
                }
            }
            return null;
        } else {
            // Without a database the value comes from the data definition.
            return dataDefinition.getFieldValue( this, null );
        }
    }

    /**
     * Set the fallback value type of this formula field, used if the value type cannot be
     * determined from the property name.
     *
     * @param type the fallback value type of this formula field.
     */
    void setFallbackValueType( int type ) {
        fallbackValueType = type;
    }

    /**
     * Return the default value type for the formula field.
     *
     * @return one of the constants of Field describing a ValueType.
     */
    int getDefaultValueType() {
        switch( formulaType ) {
        case FormulaField.FORMULA_USER:
            return -1;
        case FormulaField.FORMULA_RECORD_SELECTION:
        case FormulaField.FORMULA_GROUP_SELECTION:
            return 8;
        default:
            // A property formula takes its type from the property named by its name. For an
            // unknown property it uses the fallback, which is -1 unless setFallbackValueType was
            // called.
            int t = PropertyConstants.toToken( name );
            return t >= 0 ? PropertyConstants.getValueTypeForToken( t ) : fallbackValueType;
        }
    }
}

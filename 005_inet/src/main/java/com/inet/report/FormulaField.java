package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.list.StringList;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DataFactoryUtils;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.BaseFormulaEngine;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.FormulaEvaluator2;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaIterator;
import com.inet.report.formula.FormulaReferenceMap;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.LocatedElement;
import com.inet.report.formula.ReferenceProvider;
import com.inet.report.formula.SourceLocation;
import com.inet.report.formula.SqlConversion;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.highlighter.FormulaHighlighter;
import com.inet.report.formula.highlighter.HighlightToken;
import com.inet.report.formula.parser.FunctionResolver;
import com.inet.report.formula.parser.ParseContext2;
import com.inet.report.formula.parser.ParseErrors;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;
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

import org.xml.sax.Attributes;

/**
 * This class represents a formula-field. A formula-field is a special Field object that is based on a Formula.
 * <p>
 * Do not instantiate this class directly. Use {@link FieldList#addFormulaField(String, String, int)} instead.
 */
@PublicApi
public class FormulaField extends Field implements Validatable, ReferencingObject, FormulaRuntimeException {

    /**
     * Compatibility level 9 or above makes evaluate-time conflicts during evaluation throw.
     */
    private final static ConfigValue<Integer> compatibilityLevelConfig = new ConfigValue<>(ConfigKey.COMPATIBILITY_LEVEL);

    /**
     * Constant for {@link #getFormulaType() the formula type} of a user formula.
     */
    public final static int FORMULA_USER = 0;

    /**
     * Constant for {@link #getFormulaType() the formula type} of record selection formula.
     */
    public final static int FORMULA_RECORD_SELECTION = 1;

    /**
     * Constant for {@link #getFormulaType() the formula type} of group selection formula.
     */
    public final static int FORMULA_GROUP_SELECTION = 2;

    /**
     * Constant for {@link #getFormulaType() the formula type} of property formula.
     */
    public final static int FORMULA_PROPERTY = 3;

    /**
     * Constant for {@link #getNullBehavior()} that indicates that Variable values may have NULL values.
     */
    public final static int TREAT_NULL_AS_NULL = 0;

    /**
     * Constant for {@link #getNullBehavior()} that indicates that Variable values should be substituted by default
     * values if they are NULL.
     */
    public final static int TREAT_NULL_BY_DEFAULT = 1;

    /**
     * Constant for {@link #getNullBehavior()} that indicates that an exception should be thrown when a variable got a
     * NULL value.
     */
    public final static int TREAT_NULL_BY_EXCEPTION = 2;

    /**
     * Evaluate time used when the evaluate time is yet unknown.
     */
    public final static int UNSPECIFIED_EVALUATE_TIME = -1;
    /**
     * Evaluate time before reading any records from any data source.
     */
    public final static int BEFORE_READING_RECORDS = 0;
    /**
     * Evaluate time while reading records from all data sources.
     */
    public final static int WHILE_READING_RECORDS = 1;
    /**
     * Evaluate time while printing records.
     */
    public final static int WHILE_PRINTING_RECORDS = 2;

    /**
     * The syntax value indicating that the formula is in Crystal syntax.
     */
    public final static int SYNTAX_CRYSTAL = 1001;

    /**
     * The syntax value indicating that the formula is in Basic syntax.
     */
    public final static int SYNTAX_BASIC = 1002;

    /**
     * Counts how often each object is referenced; an entry exists only while its count is above
     * zero.
     */
    private HashMap<ReferenceHolder, ReferenceCounter> referencedObjectCounts = new HashMap<>();

    private int syntax = SYNTAX_CRYSTAL;

    private String formulaText = "";

    private FormulaReferenceMap localVariables;

    /** 0=TREAT_NULL_AS_NULL, 1=TREAT_NULL_BY_DEFAULT, 2=TREAT_NULL_BY_EXCEPTION */
    private int nullBehavior = 0;

    /**
     * -1 means not yet computed.
     */
    private int evaluateTime = UNSPECIFIED_EVALUATE_TIME;

    boolean formulaEnabled = true;

    private boolean referencesBusy = false;

    private boolean formulaBusy = false;

    private transient boolean optimized;

    private transient Expression formulaTree;

    private transient Object cachedValue;

    private transient int cachedRowCount;

    private transient boolean valueCached;

    /**
     * One value for BEFORE_READING_RECORDS, or an Object[] per detail row for
     * WHILE_READING_RECORDS.
     */
    private transient Object cachedResult;

    @Deprecated
    public int loopCount;

    private Field currentField;

    private Object defaultAttribute;

    private int defaultEvaluateCode = -1;

    private Object owner;

    private Object[] formulaArguments;

    @Deprecated
    int formulaType;

    @Deprecated
    int propertyTypeCode;

    @Deprecated
    ReportComponent elementOfPropertyFormula;

    private boolean formulaCleaned = false;

    /**
     * Per-thread recursion guards; being transient, they are recreated lazily when null.
     */
    private transient ThreadLocal<Boolean> validatingFlag = new ThreadLocal<>();
    private transient ThreadLocal<Boolean> evaluateTimeFlag = new ThreadLocal<>();

    private boolean usedFlag = false;

    private Validity validity;

    /**
     * Memoized cycle check, cleared whenever references are reset.
     */
    private boolean referencesResolved = false;

    private boolean selfReferenceFound;

    private SourceLocation selfReferenceNode;

    /**
     * The same type code 13 is used by setName for the name-exists check.
     */
    FormulaField( ReportContext2<?> context )
    {
        super();
        type = 13;
        this.context = context;
        owner = this;
    }

    /**
     * Returns the element the formula field depends to.
     *
     * @return the element the formula field depends to.
     * @see #getFormulaType()
     */
    public ReportComponent getElementOfPropertyFormula() {
        return elementOfPropertyFormula;
    }

    /**
     * Binds the attribute and field before the engine is created from them.
     */
    Object evaluate( Field currentField, Object defaultAttribute ) throws ReportException
    {
        setDefaultAttribute( defaultAttribute );
        setCurrentField( currentField );
        return evaluate( currentField, defaultAttribute,
                         context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() ) );
    }

    Object evaluate( Field currentField, Object defaultAttribute, FormulaEngine fe ) throws ReportException
    {
        try
        {
            setDefaultAttribute( defaultAttribute );
            setCurrentField( currentField );

            // resets the evaluate time in case that formula tree is null
            if( getFormulaTree() == null )
                evaluateTime = UNSPECIFIED_EVALUATE_TIME;

            // if not already bound, do optimizations
            if( !optimized && getFormulaTree() != null )
            {
                // With a null behavior other than TREAT_NULL_AS_NULL the value type must be known
                // before optimizing. The cycle check runs first, so a cyclic formula fails with
                // ErrorSelfReference before its type is resolved.
                if( valueType < 0 && getNullBehavior() != TREAT_NULL_AS_NULL )
                {
                    checkSelfReference();
                    valueType = fe.resolveValueType( true );
                }

                // Full optimization only when no report is currently executing.
                fe.setFullOptimization( !context.isExecuting() );

                fe.optimizeTree();
                optimized = true;
            }

            try
            {
                // Fills evaluateTime with conflicts treated as errors. The FormulaException is
                // swallowed only below compatibility level 9.
                evaluate( true, true ); // let evaluate throw the exception
            }
            catch( FormulaException fe2 )
            {
                if( compatibilityLevelConfig.get() >= 9 )
                    throw fe2;
            }

            ReportDataSource ds = ((EvaluationContext)fe).getDataSource();
            if( evaluateTime == BEFORE_READING_RECORDS && !ds.isOnDemand() )
            {
                if( cachedResult == null )
                {
                    cachedResult = fe.computeValue();
                    // cache indicator if null-result
                    if( cachedResult == null )
                        cachedResult = this;
                }
                if( cachedResult == this )
                    return null; // null-result
                else
                    return cachedResult;
            }
            else if( ds.hasMoreRows() && evaluateTime == WHILE_READING_RECORDS && !ds.isOnDemand() )
            {
                // The detail count is 1-based and is clamped into the array. With 3 rows, detail
                // count 5 gives index 4, which is clamped to 2. With a row count of 0, the array
                // has length 1 and every row shares slot 0.
                int index = ds.getDetailCount() - 1;

                if( cachedResult == null )
                {
                    int rowCount = ds.getRowCount();
                    // Sized at least 1 so that an empty row count still yields one usable slot.
                    cachedResult = new Object[rowCount == 0 ? 1 : rowCount];
                }

                if( index < 0 )
                    index = 0;

                if( index >= ((Object[])cachedResult).length )
                    index = ((Object[])cachedResult).length - 1;
                // cache complex value
                Object result = ((Object[])cachedResult)[index];
                if( result == null )
                {
                    result = fe.computeValue();
                    if( result == null )
                        result = this;
                    ((Object[])cachedResult)[index] = result;
                }

                if( result == this )
                    return null; // null-result
                else
                    return result;

            }
            else if( !ds.hasMoreRows() )
            {
                return fe.computeValue();
            }
            else
            {
                int detailCount = ds.getDetailCount();
                // Recomputed whenever the detail count changes, so at most once per detail row
                // while valueCached holds.
                if( !valueCached || cachedRowCount != detailCount )
                {
                    // cache complex value
                    cachedValue = fe.computeValue();
                    cachedRowCount = detailCount;
                    // Property formulas never set valueCached, so they are recomputed on every
                    // call.
                    if( formulaType != FORMULA_PROPERTY )
                        valueCached = true;
                }
                return cachedValue;
            }
        }
        catch( FormulaException e )
        {
            e.setContextFrom( this );
            throw e;
        }
    }

    /**
     * The per-detail printing cache is always dropped. The read-time cache is dropped only when
     * the ending group had at least one detail row; with 0 it is kept.
     */
    void invalidateCache( int detailCountOnEndGroup )
    {
        valueCached = false;

        if( detailCountOnEndGroup > 0 )
            cachedResult = null;
    }

    /**
     * Renames the field (only with special character check)
     */
    @Override
    public void rename( String alias ) throws ReportException
    {
        // Rejects null, blank, and names containing '}' or '@'.
        if( alias == null || alias.trim().length() == 0 )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EmptyFieldNameForbidden );
        }
        else if( alias.matches( ".*[\\}@].*" ) )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.illegalCharInAliasname, "}, @" );
        }
        else
            super.rename( alias );
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalArgumentException
     *             Name null or empty. Name contains a special character. Field name exists.
     */
    @Override
    public void setName( String alias )
    {
        // Non-user formulas take the name without validation or uniqueness check; property
        // formulas keep their property type name here.
        if( formulaType != FORMULA_USER )
        {
            name = alias;
            return;
        }
        //
        // based on rename(), because of special character
        //
        if( alias == null || alias.trim().length() == 0 )
            throw new IllegalArgumentException( MessageBundle.getMsg( ReportErrorCode.EmptyFieldNameForbidden.name() ) );
        else if( alias.equals( name ) )
            return; // no need for changes
        else if( context == null )
            return; // cloned client-field
        else if( context.getFields().checkIfNameExists( 13, alias ) )
            throw FieldExceptions.nameExists( "FormulaField", alias, null );
        else
        {
            // Uniqueness was checked above; rename enforces the blank and character rules, and its
            // checked exception is wrapped.
            try
            {
                rename( alias );
            }
            catch( ReportException e )
            {
                throw new IllegalArgumentException( "Name not allowed", e );
            }
        }
    }

    /**
     * Returns the formula text that is defined for this object.
     *
     * @return the formula text that is defined for this object.
     */
    @Override
    public String getFormula() {
        return formulaText;
    }

    /**
     * Defines the formulaText of this object.
     *
     * @param formulaText
     *            the formula-text to be stored
     */
    @Override
    public void setFormula( String formulaText ) {
        // A nested call on this field while it is updating returns at once. This also ends the
        // chain when dependents re-set their formulas and reach this field again.
        if( formulaBusy )
            return;

        formulaBusy = true;
        try {
            // null is stored as an empty formula.
            if( formulaText == null ) {
                formulaText = "";
            }

            int prevValueType = valueType;

            Validity prevValidity = validity;
            // If resolving the old type overflows the stack, the stored valueType is kept as the
            // value to compare against.
            try {
                if( getFormulaTree() != null ) {
                    prevValueType = getValueType();
                }
            } catch( final StackOverflowError ex ) {
                // do nothing
            }

            // Order matters: store the text, release the old references, then rebuild them;
            // getValueType afterwards resolves against the new text.
            this.formulaText = formulaText;
            resetReferences();

            setReferences();

            getValueType(); // initiate getValueType()
            // If the new type cannot be resolved but a tree exists, the previous type is kept.
            if( valueType == -1 && getFormulaTree() != null ) {
                valueType = prevValueType;
            }
            optimized = false;
            evaluateTime = FormulaField.UNSPECIFIED_EVALUATE_TIME;

            try {
                // A cycle does not stop the update; it is recorded as an ERROR validity.
                checkSelfReference();
            } catch( final ReportException e ) {
                this.validity = new Validity( Validity.ValidityState.ERROR, e );
            }
            // if value type or validity changed, update the referencing objects
            final ReferencingObject[] referencingObject = this.getReferenceHolders();
            final Validity.ValidityState prevState = prevValidity != null ? prevValidity.getState() : null;
            final Validity.ValidityState currentState = this.validity != null ? this.validity.getState() : null;
            // Dependents are refreshed only when the type or validity state changed. Referencing
            // formulas re-run setFormula with their own text, which cascades through the graph.
            // Groups and summary fields get a change event.
            if( (prevValueType != valueType) || (prevState != currentState) ) {
                for( int i = 0; i < referencingObject.length; i++ ) {
                    if( referencingObject[i] instanceof FormulaField ) {
                        final FormulaField formulaField = (FormulaField)referencingObject[i];
                        formulaField.setFormula( formulaField.getFormula() );
                    }

                    if( referencingObject[i] instanceof Group ) {
                        final Group groupObj = (Group)referencingObject[i];

                        context.getFields().fireChange( groupObj.getGroupNameField(), 2 );
                    }

                    if( referencingObject[i] instanceof SummaryField ) {
                        SummaryField sfield = (SummaryField)referencingObject[i];
                        context.getFields().fireChange( sfield, 2 );
                    }
                }
            }
            context.getFields().fireChange( this, 2 );
        } catch( Exception ex ) {
            return;
        } finally {
            formulaBusy = false;
        }
    }

    /**
     * Returns the formulaSyntax of this object: 1001 => CrystalSyntax (default), 1002 => BasicSyntax.
     *
     * @return the formula-syntax
     */
    @Override
    public int getSyntax() {
        return syntax;
    }

    /**
     * Defines the formulaSyntax of this object: 1001 => CrystalSyntax (default), 1002 => BasicSyntax.
     *
     * @param syntax
     *            the syntax-code
     */
    @Override
    public void setSyntax( int syntax ) {
        switch( syntax ) {
        case SYNTAX_CRYSTAL:
        case SYNTAX_BASIC:
            this.syntax = syntax;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns the formulaType (user, record selection, group selection or property).
     *
     * @return the formulaType
     */
    public int getFormulaType() {
        return formulaType;
    }

    /**
     * Defines the formulaType (user, record selection, group selection or property).
     *
     * @param formulaType
     *            the formulaType
     */
    public void setFormulaType( int formulaType ) {
        if( formulaType != FORMULA_USER && formulaType != FORMULA_RECORD_SELECTION
            && formulaType != FORMULA_GROUP_SELECTION && formulaType != FORMULA_PROPERTY )
        {
            throw FieldExceptions.invalidValue( formulaType, "formula type", null );
        }
        this.formulaType = formulaType;
    }

    /**
     * get the string for a formula type
     *
     * @param formulaType
     *            - the type of the formula indicated by constants like
     *            FORMULA_USER in FormulaField
     * @return the formula type as a string
     */
    static final String formulaTypeName( int formulaType ) {
        switch( formulaType ) {
        case FORMULA_USER:
            return "User Formula";
        case FORMULA_RECORD_SELECTION:
            return "Record Selection Formula";
        case FORMULA_GROUP_SELECTION:
            return "Group Selection Formula";
        case FORMULA_PROPERTY:
            return "Property Formula";
        default:
            return Integer.toString( formulaType );

        }
    }

    /**
     * Checks the formulaText. If the formula text is completely valid, its value type will
     * be returned otherwise a ReportException was thrown.
     *
     * @param formulaText
     *            the formula-text to be stored
     * @param basicSyntax
     *            if true the Basic Syntax will be used, if false the Crystal
     *            Syntax will be used
     * @param engine
     *            a Engine object...
     * @return the type of the formula (see getValueType())
     * @throws ReportException
     *             if the formulaText is not completely valid
     */
    public static int checkFormula( String formulaText, boolean basicSyntax, Engine engine ) throws ReportException {
        return checkFormula( formulaText, basicSyntax, engine, null, null );
    }

    /**
     * Checks the formulaText. If the formula text is completely valid, its value type will
     * be returned otherwise a ReportException was thrown.
     *
     * @param formulaText
     *            the formula-text to be stored
     * @param basicSyntax
     *            if true the Basic Syntax will be used, if false the Crystal
     *            Syntax will be used
     * @param engine
     *            a Engine object...
     * @param currentField
     *            the current field of formula
     * @param defaultAttribute
     *            the default numeric or date attribute
     * @return the type of the formula (see getValueType())
     * @throws ReportException
     *             if the formulaText is not completely valid
     */
    public static int checkFormula( String formulaText, boolean basicSyntax, Engine engine, Field currentField,
                                    Object defaultAttribute ) throws ReportException {
        return checkFormula( formulaText, basicSyntax, engine, currentField, defaultAttribute, FORMULA_USER,
                             TREAT_NULL_AS_NULL );
    }

    /**
     * Checks the formulaText. If the formula text is completely valid, its value type will
     * be returned otherwise a ReportException was thrown.
     *
     * @param formulaText
     *            the formula-text to be stored
     * @param basicSyntax
     *            if true the Basic Syntax will be used, if false the Crystal
     *            Syntax will be used
     * @param engine
     *            a Engine object...
     * @param currentField
     *            the current field of formula
     * @param defaultAttribute
     *            the default numeric or date attribute
     * @param formulaType
     *            the type what formula is needed to check
     * @return the type of the formula (see getValueType())
     * @throws ReportException
     *             if the formulaText is not completely valid
     */
    public static int checkFormula( String formulaText, boolean basicSyntax, Engine engine, Field currentField,
                                    Object defaultAttribute, int formulaType ) throws ReportException {
        return checkFormula( formulaText, basicSyntax, engine, currentField, defaultAttribute, formulaType,
                             TREAT_NULL_AS_NULL );
    }

    /**
     * Builds a strict engine for the bare text; no field is passed on, so no self-reference check
     * is done.
     */
    static public int checkFormula( String formulaText, boolean basicSyntax, Engine engine, Field currentField,
                                    Object defaultAttribute, int formulaType, int nullBehavior )
        throws ReportException {
        FormulaEvaluator2 factory = engine.controller.getFormulaEvaluator();
        BaseFormulaEngine fe = factory.createFormulaContext( formulaText, basicSyntax,
                                                             formulaType, nullBehavior, defaultAttribute, currentField );
        fe.setStrictEval( true );

        return checkFormulaInternal( engine, formulaType, factory, fe, null );
    }

    /**
     * Parses the formula, resolves its type and checks its context. Record selection formulas are
     * also tried as SQL against every JDBC data source. Other formula types are checked for cycles
     * when ff is given. The finally block drops summary fields that the factory holds but that
     * lost their holders, after success and after failure.
     */
    private static int checkFormulaInternal( Engine engine, int formulaType, FormulaEvaluator2 factory,
                                             BaseFormulaEngine fe, FormulaField ff )
        throws ReportException {
        try {

            fe.parseFormula();
            int valueType = fe.resolveValueType( true );
            fe.checkContext();
            // if possible the record selection formula is converted
            // to SQL

            if( formulaType == FORMULA_RECORD_SELECTION ) {
                if( fe.isEmpty() ) {
                    // An empty record selection formula returns 8 without any SQL conversion.
                    return 8;
                }
                fe.optimizeTree();
                DatabaseTables dbTables = engine.getDatabaseTables();
                SqlConversion query = null;
                // query is replaced for each JDBC data source, so only the conversion from the
                // last one is checked for errors.
                for( int i = 0; i < dbTables.getDatasourceCount(); i++ ) {
                    Datasource ds = dbTables.getDatasource( i );
                    DataFactory sdc = ds.resolveDataFactory( false );

                    if( DataFactoryUtils.usesJdbcDriver( sdc ) ) {
                        query = fe.buildSql( (Database)sdc, false, true, new LocatedElement( ds ) );
                    }
                }
                if( query != null && query.hasErrors() ) {
                    ReportException exception = (ReportException)query.getErrors().get( 0 );
                    throw exception;
                }
            } else {
                // check for self-references
                if( ff != null ) {
                    Map<ReferencingObject, FieldNode> referencedObjects = collectReferencedObjects( fe );
                    // Starts from the references found in the freshly parsed tree, so text not yet
                    // stored in the field is checked too.
                    ReferencingObject referenceHolder = findCyclicReference( ff, referencedObjects.keySet().toArray( new ReferenceHolder[referencedObjects.size()] ), new HashSet<>() );
                    if( referenceHolder != null ) {
                        FieldNode node = referencedObjects.get( referenceHolder );
                        FormulaException exception = FormulaException
                                .create( ReportErrorCode.ErrorSelfReference, node.getLocation(), (Object[])null );
                        exception.setContextFrom( ff );
                        throw exception;
                    }
                }
                fe.optimizeTree();
            }
            return valueType;
        } catch( ReportException e ) {
            throw e;
        } finally {
            ArrayList<SummaryField> list = factory.getSummaryFields();
            SummaryField field;
            if( list != null && list.size() > 0 ) {
                // A copy is iterated because removeUnusedSummaryField removes entries from the
                // factory's list.
                List<SummaryField> listClone = new ArrayList<>();
                listClone.addAll( list );
                for( Iterator<SummaryField> it = listClone.iterator(); it.hasNext(); ) {
                    field = it.next();
                    removeUnusedSummaryField( field, engine.controller );
                }
            }
        }
    }

    /**
     * Maps each referenced object to the first FieldNode that names it, so errors point at the
     * first occurrence. Names are resolved through the engine, and results that are not
     * ReferencingObjects are skipped.
     */
    private static Map<ReferencingObject, FieldNode> collectReferencedObjects( BaseFormulaEngine fe ) throws ReportException {
        Expression formulaTree = fe.getFormulaTree();
        FormulaIterator<FieldNode> iterator = new FormulaIterator<>( formulaTree, FieldNode.class );
        Map<ReferencingObject, FieldNode> referencedObjects = new HashMap<>();

        while( iterator.hasNext() ) {
            FieldNode next = iterator.nextMatch();
            Object result = next.getFieldOrName();
            if( result instanceof String ) {
                result = fe.findField( false, (String)result, false );
            }
            if( result instanceof ReferencingObject ) {
                ReferencingObject referenceHolder = (ReferencingObject)result;
                if( !referencedObjects.containsKey( referenceHolder ) ) {
                    referencedObjects.put( referenceHolder, next );
                }
            }
        }

        return referencedObjects;
    }

    /**
     * Checks the formulaText. If the formula text is completely valid, its value type will be returned otherwise a
     * ReportException was thrown.
     *
     * @param formulaText
     *            the formula-text to be stored
     * @param basicSyntax
     *            if true the Basic Syntax will be used, if false the Crystal Syntax will be used
     *
     * @param nullBehavior
     *            - can be FormulaField.TREAT_NULL_AS_NULL, FormulaField.TREAT_NULL_BY_DEFAULT or
     *            FormulaField.TREAT_NULL_BY_EXCEPTION
     *
     * @return the type of the formula (see getValueType())
     * @throws ReportException
     *             if the formulaText is not completely valid
     */
    public int checkFormula( String formulaText, boolean basicSyntax, int nullBehavior )
        throws ReportException {
        // The owner is set only while the reference types are read and is then cleared; the types
        // are set on the engine explicitly.
        FormulaEvaluator2 factory = context.getFormulaEvaluator();
        BaseFormulaEngine fe = factory.createFormulaContext( formulaText, basicSyntax, formulaType,
                                                             nullBehavior, defaultAttribute, getCurrentField() );
        fe.setStrictEval( true );
        if( fe instanceof FormulaEvaluator ) {
            FormulaEvaluator fev = (FormulaEvaluator)fe;
            fev.setOwner( this );
            Set map = fev.getReferenceTypes();
            fev.setOwner( null );
            fev.setReferenceTypes( map );
            fev.setReferenceProvider( new ReferenceProvider( factory.getFormulaStore(), this ) );
        }

        return checkFormulaInternal( context.getEngine(), formulaType, context.getFormulaEvaluator(), fe, this );
    }

    /**
     * Returns the return type of this formula. The return type can be a bitwise or combination of: BOOLEAN_MASK,
     * STRING_MASK, NUMBER_MASK, CURRENCY_MASK, DATETIME_MASK, DATE_MASK, TIME_MASK
     *
     * @return the return type of this formula
     */
    @Override
    public int getValueType() {
        // A recursive call on the same thread stores and returns -1 instead of resolving. Any
        // ReportException also yields -1. Resolution happens only while the stored type is -1.
        if( validatingFlag == null )
            validatingFlag = new ThreadLocal<>();
        try {
            if( validatingFlag.get() == Boolean.TRUE ) // recursive call
                valueType = -1;
            else {
                validatingFlag.set( Boolean.TRUE );
                if( valueType == -1 ) {
                    FormulaEngine fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
                    valueType = fe.resolveValueType( false );
                    checkSelfReference();
                }
            }
        } catch( ReportException e ) {
            valueType = -1;
        } finally {
            validatingFlag.set( Boolean.FALSE );
        }
        return valueType;
    }

    /**
     * Checks the context of a formula.
     *
     * @throws ReportException
     *             if the formulaText is not completely valid
     */
    public void checkContext() throws ReportException {
        if( context != null && context.getFormulaEvaluator() != null ) {
            FormulaEngine fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
            fe.setStrictEval( true );
            fe.checkContext();
        }
    }

    /**
     * Returns true if the formulaText is empty and no error occurred.
     *
     * @param formulaText
     *            the formula-text to be stored
     * @param basicSyntax
     *            if true the Basic Syntax will be used, if false the Crystal Syntax will be used
     * @param engine
     *            a Engine object...
     * @return true if the formulaText is empty
     * @throws ReportException
     *             if there is an error
     */
    public static boolean isEmpty( String formulaText, boolean basicSyntax, Engine engine ) throws ReportException
    {
        return isEmpty( formulaText, basicSyntax, engine, null, null );
    }

    /**
     * @return true if the formulaText is empty
     */
    public boolean isEmpty()
    {
        // After optimization an empty tree may come from a comment-only text, so the text is
        // checked after stripping comments, which also rewrites formulaText. Parse errors count as
        // not empty.
        try
        {
            if( isOptimized() )
            {
                boolean isEmpty = getFormulaTree() == null;
                if( isEmpty )
                {
                    String formulaText = cleanFormula( this );
                    isEmpty = formulaText == null || formulaText.length() == 0;
                }
                return isEmpty;
            }
            else
                return isEmptyFormula( formulaText, getSyntax() == SYNTAX_BASIC, context, currentField, defaultAttribute );
        }
        catch( ReportException err1 )
        {
            return false;
        }

    }

    /**
     * Returns true if the formulaText is empty and no {@link ReportException} occurred. A {@link ReportException} will
     * occur on evaluation of a formula that contains wrong syntax or a unknown field etc. This is only a shortcut
     * method, but it dont differentiate between a empty formula and a formula with comment only. This test may take
     * some time, because it uses the formula parser.
     *
     * @param formulaText
     *            the formula-text to be stored
     * @param basicSyntax
     *            if true the Basic Syntax will be used, if false the Crystal Syntax will be used
     * @param engine
     *            a Engine object...
     * @param currentField
     *            the current field for the optional current field parameter used for formulas &#64;fld=123 (can
     *            be <code>null</code>)
     * @param defaultAttribute
     *            the default numeric or date attribute
     * @return true if the formulaText is empty
     * @throws ReportException
     *             if the current field is wrong
     */
    public static boolean isEmpty( String formulaText, boolean basicSyntax, Engine engine, Field currentField,
                                   Object defaultAttribute ) throws ReportException {
        ReportContext2<?> context = engine.getController();
        return isEmptyFormula( formulaText, basicSyntax, context, currentField, defaultAttribute );
    }

    /**
     * Returns true if the formulaText is empty and no error occurred.
     *
     * @param formulaText the formula-text to be stored
     * @param basicSyntax true if the Basic Syntax will be used, if false the Crystal Syntax will be used
     * @param context     the report context
     * @param currentField the current field for the optional current field parameter used for formulas &#64;fld=123 (can
     *            be <code>null</code>)
     * @param defaultAttribute the default numeric or date attribute
     * @return true if the formulaText is empty
     * @throws ReportException if the current field is wrong
     */
    private static boolean isEmptyFormula( String formulaText, boolean basicSyntax, ReportContext2<?> context,
                                          Field currentField, Object defaultAttribute ) throws ReportException {
        // Blank text is empty without parsing.
        if( formulaText == null || formulaText.trim().length() == 0 )
            return true;

        FormulaEvaluator2 factory = context.getFormulaEvaluator();
        FormulaEngine evaluator = factory.evaluateFormulaDefault( formulaText, basicSyntax, FORMULA_USER,
                                                                  defaultAttribute, currentField );

        return evaluator.isEmpty();
    }

    @Override
    Field[] createArray( int length )
    {
        return new FormulaField[length];
    }

    /**
     * Returns a parameter string for this field
     *
     * @return a string representing the state of this component
     */
    @Override
    public String paramString()
    {
        StringBuilder sb = new StringBuilder( super.paramString() );
        sb.append( MessageBundle.formatMsg( "ofType", '\'' + formulaTypeName( formulaType ) + '\'' ) );
        sb.append( MessageBundle.formatMsg( "withBody", '\'' + formulaText + '\'' ) );
        sb.append( MessageBundle.formatMsg( "returnType", '\'' + valueTypeName() + '\'' ) );
        return sb.toString();
    }

    /**
     * Loads a property formula from a Properties set
     *
     * @param props
     *            the {@link Properties} that contain the configuration of the Formula
     * @param loader
     *            the {@link FallbackEngineLoader}
     */
    void loadProperties( Properties props, FallbackEngineLoader loader )
    {
        // A stored valueType of 0 is treated as unknown (-1). name holds the property type name
        // and propertyTypeCode its code.
        formulaType = FORMULA_PROPERTY;
        this.valueType = loader.readInt( props, "valueType", -1 );
        if( this.valueType == 0 )
            this.valueType = -1;

        name = FallbackEngineLoader.readString( props, "propertyType", "" );
        propertyTypeCode = ReportSymbols.propertyCode( name );
    }

    /**
     * Store a Property formula to the component
     *
     * @param dep
     *            the PropertyFormula
     */
    void attachTo( Object dep )
    {
        // Other target types are ignored, and a sort direction error is ignored.
        if( dep instanceof ReportComponent )
        {
            ((ReportComponent)dep).setPropertyFormula( this );
        }
        else if( dep instanceof Group )
        {
            ((Group)dep).applyPropertyFormula( this );
        }
        else if( dep instanceof SortField )
        {
            SortField sortField = (SortField)dep;
            try
            {
                sortField.setSortDirectionFormula( this );
            }
            catch( ReportException e )
            {
                // ignored
            }
        }
    }

    /**
     * Returns the SQL conversion of this formula
     *
     * @param syntax
     *            the sql-syntax
     * @param filter
     *            the filter to use or <code>null</code> for a new one
     * @param useDesignMode
     *            the strict evaluation flag of the formula
     * @return the SQL conversion or <code>null</code> if the formula is empty
     * @throws ReportException
     *             if there is error with the database
     */
    public SqlConversion toSql( SqlSyntax syntax, LocatedElement filter, boolean useDesignMode ) throws ReportException
    {
        // Returns null when there is no tree after the engine is created. While a report is
        // executing the optimized tree is kept. Otherwise optimized and the tree are restored
        // after converting.
        FormulaEngine fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
        fe.setStrictEval( useDesignMode );
        if( getFormulaTree() == null )
            return null;
        if( filter == null )
            filter = new LocatedElement();
        // if already optimized by an internal evaluation
        // then use the optimized formula tree.
        if( context.isExecuting() )
        {
            fe.optimizeTree();
            optimized = true;
            return fe.toSql( syntax, false, false, filter );
        }
        else
        {
            // temporary set formula tree to perform unoptimized
            // sql conversion
            Expression tree = getFormulaTree();
            boolean o = optimized;
            try
            {
                return fe.toSql( syntax, false, false, filter );
            }
            finally
            {
                optimized = o;
                setFormulaTree( tree );
            }
        }
    }

    @Override
    protected void writeProperties( PrintWriter pr, int level ) {
        String ind = BaseUtils.getIndent( level );
        StringBuilder sb = new StringBuilder();

        AttributeWriter.appendTag( sb, level, FormulaFieldAttribute.FormulaType.name(), AttributeWriter.toText( formulaType ) );
        AttributeWriter.appendTag( sb, level, FormulaFieldAttribute.BasicSyntax.name(), AttributeWriter.toText( getSyntax() ) );
        // NullBehavior is written only when it is not TREAT_NULL_AS_NULL, so readers must default
        // to that value.
        if( nullBehavior != FormulaField.TREAT_NULL_AS_NULL ) {
            AttributeWriter.appendTag( sb, level, FormulaFieldAttribute.NullBehavior.name(), AttributeWriter.toText( nullBehavior ) );
        }

        // The formula body follows the tags as text.
        sb.append( ind + AttributeWriter.encodeText( formulaText ) + "\n" );

        // if is first time, store the new group of this formula across storage
        // of group header otherwise the group is first stored at the end of
        // document.
        if( getGroup() != null && getGroup().header == null && getGroup().footer == null && storeGroup )
            getGroup().save( pr, level, false );

        // commit the traversal result
        if( sb.length() > 0 )
            pr.print( sb );

    }

    /**
     * Sets variable information from an 4RPT file.
     *
     * @param attributType
     *            the attribute-code
     * @param value
     *            the value of the attribute
     * @param loader
     *            the loader
     */
    @Override
    void setAttribute( int attributType, String value, FallbackEngineLoader loader )
    {
        switch( attributType )
        {
        // For 224 the read type is overridden when the report's record or group selection formula
        // is this field. 225 maps a boolean to Basic or Crystal syntax.
        case 224:
            formulaType = Integer.parseInt( value );
            if( context.getRecordSelectionFormula() == this )
                formulaType = FORMULA_RECORD_SELECTION;
            else if( context.getGroupSelectionFormula() == this )
                formulaType = FORMULA_GROUP_SELECTION;
            break;
        case 225:
            setSyntax( Boolean.parseBoolean( value ) ? SYNTAX_BASIC : SYNTAX_CRYSTAL );
            break;
        default:
            super.setAttribute( attributType, value, loader );
        }
    }

    /**
     * Conflicts do not throw here unless the engine is lenient; otherwise they come back as -1.
     */
    int getEvaluateTimeCached( boolean optimize ) throws ReportException
    {
        return evaluate( optimize, false );
    }

    /**
     * Returns the stored evaluateTime once it is not -1. Because a conflict also yields -1, such a
     * formula is recomputed on every call. Optimization runs only when requested and not done yet.
     */
    int evaluate( boolean optimize, boolean errorOnConflict ) throws ReportException {
        if( evaluateTime != -1 )
            return evaluateTime;

        try {
            FormulaEngine fe = null;
            // if not already bound, prepare last tokens within tree
            if( getFormulaTree() == null ) {
                fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
            }
            if( optimize && !optimized && getFormulaTree() != null ) {

                if( valueType <= -1 && getNullBehavior() != TREAT_NULL_AS_NULL ) {
                    getValueType(); // initialize valueType
                }

                if( fe == null ) {
                    fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
                }
                fe.setFullOptimization( !context.isExecuting() );

                fe.optimizeTree();
                optimized = true;
            }
            evaluateTime = computeEvaluateTime( errorOnConflict );
            return evaluateTime;
        } catch( FormulaException e ) {
            e.setContextFrom( this );
            throw e;
        }
    }

    /**
     * Computes the evaluate time without optimizing the tree.
     */
    public int getEvaluateTimeReal() throws ReportException
    {
        return getEvaluateTimeCached( false );
    }

    /**
     * Rules in order. An empty tree gives 0. Property and group selection formulas are fixed to
     * WHILE_PRINTING_RECORDS, and record selection formulas to WHILE_READING_RECORDS. A tree time
     * earlier than the time the engine requires is a conflict. Otherwise the tree time is used,
     * then an engine time of BEFORE or WHILE_PRINTING. Anything left defaults to printing unless a
     * dependent forces reading. Example: tree 0 with engine 2 reports "while printing records"
     * against "before reading records".
     */
    private final int computeEvaluateTime( boolean errorOnConflict ) throws ReportException
    {
        FormulaEngine fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );

        if( getFormulaTree() == null ) {
            return 0; // formula is empty
        }

        int formulaTreeEvalTime = FormulaEvaluator2.evaluateTimeOf( getFormulaTree() );
        if( formulaType == FORMULA_PROPERTY ) {
            return WHILE_PRINTING_RECORDS; // property formula
        } else if( formulaType == FORMULA_RECORD_SELECTION ) {
            return WHILE_READING_RECORDS;
        } else if( formulaType == FORMULA_GROUP_SELECTION ) {
            return WHILE_PRINTING_RECORDS;
        }
        int fcalcEvalTime = fe.getEvaluateTime();
        if( (formulaTreeEvalTime != -1) && (formulaTreeEvalTime < fcalcEvalTime) ) {
            // In the non-throwing mode a conflict yields -1 unless an evaluator exists and the
            // engine is lenient; a lenient engine throws even then.
            if( !errorOnConflict && ( context == null || context.getFormulaEvaluator() == null || !fe.isLenient() ) )
                return -1;
            FormulaException e = FormulaException
                    .create( ReportErrorCode.EvalTimeError,
                             null, evaluateTimeText( fcalcEvalTime ),
                             evaluateTimeText( formulaTreeEvalTime ) );
            e.setContextFrom( this );
            throw e;
        } else if( formulaTreeEvalTime != -1 ) {
            return evaluateTime = formulaTreeEvalTime;
        } else if( fcalcEvalTime == BEFORE_READING_RECORDS ) {
            return evaluateTime = BEFORE_READING_RECORDS;
        } else if( fcalcEvalTime == WHILE_PRINTING_RECORDS ) {
            return evaluateTime = WHILE_PRINTING_RECORDS;
        }

        // Default while printing; it switches to WHILE_READING_RECORDS only if a holder is a
        // non-print-time summary or a formula that itself resolves to 1 (WHILE_READING_RECORDS).
        evaluateTime = WHILE_PRINTING_RECORDS; // default value, because of
        // summary fields

        try {
            ReferencingObject[] referencingObjects = getReferenceHolders();
            for( int i = 0; i < referencingObjects.length; i++ ) {
                if( (referencingObjects[i] instanceof SummaryField) && !((SummaryField)referencingObjects[i]).isPrintTimeSummary() ) {
                    evaluateTime = WHILE_READING_RECORDS; // dependency
                    return evaluateTime;
                } else if( (referencingObjects[i] instanceof FormulaField)
                           && (((FormulaField)referencingObjects[i]).computeEvaluateTime( errorOnConflict ) == 1) )
                {
                    evaluateTime = WHILE_READING_RECORDS; // dependency
                    return evaluateTime;
                }
            }
        } catch( Throwable e ) {
            // Any failure while inspecting dependents is only logged, and the default stays.
            BaseUtils.printStackTrace( e );
        }

        return evaluateTime;
    }

    private static String evaluateTimeText( int evaluateTime )
    {
        switch( evaluateTime )
        {
        case WHILE_PRINTING_RECORDS:
            return "while printing records"; //$NON-NLS-1$
        case WHILE_READING_RECORDS:
            return "while reading records"; //$NON-NLS-1$
        case BEFORE_READING_RECORDS:
            return "before reading records"; //$NON-NLS-1$
        default:
            return "unknown evaluate time " + evaluateTime; //$NON-NLS-1$
        }
    }

    /**
     * Returns the preferred time for initialization.
     *
     * @return one of the constant values, such as {@link #WHILE_PRINTING_RECORDS} or {@link #BEFORE_READING_RECORDS}
     *
     */
    public int getEvaluateTime() throws ReportException
    {
        // Re-entry on the same thread means the evaluate time depends on itself, and this is
        // reported as ErrorSelfReference.
        if( evaluateTimeFlag == null )
            evaluateTimeFlag = new ThreadLocal<>();
        if( evaluateTimeFlag.get() == Boolean.TRUE ) {
            FormulaException e = FormulaException
                    .create( ReportErrorCode.ErrorSelfReference,
                             null, (Object[])null );
            e.setContextFrom( this );
            throw e;
        }
        else
            try
            {
                evaluateTimeFlag.set( Boolean.TRUE );
                FormulaEngine fe = context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
                return fe.getEvaluateTime();
            }
            finally
            {
                evaluateTimeFlag.set( Boolean.FALSE );
            }
    }

    /**
     * The cycle search runs once until the references are reset. Later calls rethrow the same
     * result from selfReferenceFound and selfReferenceNode. With no cycle the lookup key is null
     * and no location is recorded.
     */
    private void checkSelfReference() throws ReportException {
        if( !referencesResolved ) {
            ReferenceHolder[] referencedObjects = getReferencedObjects();
            ReferencingObject referenceHolder = findCyclicReference( this, referencedObjects, new HashSet<>() );
            selfReferenceFound = referenceHolder != null;
            FieldNode node = collectReferencedObjects( (BaseFormulaEngine)context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() ) )
                    .get( referenceHolder );
            if(node != null ) {
                selfReferenceNode = node.getLocation();
            }
            referencesResolved = true;
        }
        if( selfReferenceFound ) {
            FormulaException e = FormulaException
                    .create( ReportErrorCode.ErrorSelfReference, selfReferenceNode, (Object[])null );
            e.setContextFrom( this );
            throw e;
        }
    }

    /**
     * Searches the referenced objects recursively for a reference back to the given formula.
     *
     * @return the referencing object that leads back to the formula, or <code>null</code> if there is no cycle
     */
    private static ReferencingObject findCyclicReference( ReferencingObject formula,
                                                          ReferenceHolder[] referencedObjects, Set<ReferencingObject> set ) {
        // Depth-first search through referenced objects. The visited set ends the search on shared
        // subgraphs and on cycles that do not pass through the formula. The result is the formula
        // itself when it is referenced directly; otherwise it is the first-hop object of the path,
        // which lies in the formula's own reference list. This lets callers look up the location
        // of that reference in the formula text.
        if( referencedObjects != null ) {
            for( ReferenceHolder anInterface : referencedObjects ) {
                if( anInterface == formula ) {
                    return formula;
                } else if( anInterface instanceof ReferencingObject ) {
                    ReferencingObject next = (ReferencingObject)anInterface;
                    if( !set.contains( next ) ) {
                        set.add( next );
                        final ReferencingObject referenceHolder = findCyclicReference( formula,
                                                                                       next.getReferencedObjects(),
                                                                                       set );
                        if( referenceHolder != null ) {
                            return next;
                        }
                        set.add( next );
                    }
                }
            }
        }
        return null;
    }

    /**
     * If the Field is a PropertyFormula so change the FormulaType to FORMULA_USER for the Formula. Otherwise will be
     * return the same Field.
     *
     * @param field
     *            any field
     * @return a PropertyFormula to an user formula
     */
    static Field makeUniqueFormulaField( Field field )
    {
        // The type is changed first, so setName applies the user-formula rules. The suffix grows
        // until a name is accepted: "Color" is tried as "Color1", then "Color2", and so on.
        if( field instanceof FormulaField && ((FormulaField)field).formulaType == FORMULA_PROPERTY )
        {
            ((FormulaField)field).formulaType = FORMULA_USER;
            int i = 0;
            do
            {
                try
                {
                    field.setName( field.name + ++i );
                    break;
                }
                catch( ReportException e )
                {
                    // do nothing
                }
                catch( IllegalArgumentException e )
                {
                    // do nothing
                }
            }
            while( true );
        }
        return field;
    }

    /**
     * replace the placeholders of old alias names by new alias name
     *
     * @param oldAlias
     *            the old name or empty string for any alias of the data source
     * @param newAlias
     *            the new name
     * @param ds
     *            data source were fields are added or <code>null</code>
     * @throws ReportException
     *             the report exception
     */
    void replaceAliasReferences( String oldAlias, String newAlias, Datasource ds ) throws ReportException
    {
        StringList dataSourceAlias = new StringList();
        if( ds != null )
        {
            dataSourceAlias.addAll( ds.getAliasList() );
        }
        replaceAliasReferencesIn( oldAlias, newAlias, dataSourceAlias );
    }

    /**
     * Create a regex pattern for matching database aliases.
     * <p>
     * If the input is empty, it matches any alias from the given list. If the input is non-empty, it matches that
     * specific alias.
     * </p>
     *
     * @param fieldName
     *            the field name or empty string
     * @param dataSourceAlias
     *            the data source alias list
     * @return a regex pattern string matching the alias pattern
     */
    private final String buildAliasPattern( final String fieldName, final StringList dataSourceAlias )
    {
        // Empty fieldName matches any alias in the list. For ["Orders", "A.B"] it builds
        // "(\QOrders\E|\QA.B\E)", and a single name "Orders" gives "\QOrders\E".
        String regex = fieldName;
        if( regex.length() == 0 )
        {
            // any field
            regex = "("; //$NON-NLS-1$
            for( int i = 0; i < dataSourceAlias.size(); i++ )
            {
                regex += Pattern.quote( dataSourceAlias.elementAt( i ) );
                if( i < dataSourceAlias.size() - 1 )
                    regex += "|"; //$NON-NLS-1$
            }
            regex += ")"; //$NON-NLS-1$
        }
        else
            regex = Pattern.quote( regex );
        return regex;
    }

    /**
     * Check if the specified position is within a string literal.
     *
     * @param position
     *            the position in the formula text to check
     * @param highlightTokens
     *            the list of highlight tokens
     * @return true if the position is within a string literal, false otherwise
     */
    private boolean isInStringLiteral( final int position, final List<HighlightToken> highlightTokens )
    {
        // Position p is inside a token when offset <= p < offset + length.
        for( int i = 0; i < highlightTokens.size(); i++ )
        {
            final HighlightToken highlightToken = highlightTokens.get( i );
            if( position >= highlightToken.getOffset()
                && position < highlightToken.getOffset() + highlightToken.getLength() )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * replace the placeholders of old alias names by new alias name.
     *
     * @param oldAlias
     *            the old name or empty string for any alias of the data source
     * @param newAlias
     *            the new name
     * @param dataSourceAlias
     *            data source were fields are added
     */
    private void replaceAliasReferencesIn( final String oldAlias, final String newAlias,
                                          final StringList dataSourceAlias )
    {
        // Only string tokens are kept, so that matches inside string literals can be skipped.
        // Example with oldAlias "Orders" and newAlias "Sales": "{ Orders.Amount}" becomes "{
        // Sales.Amount}". "{Orders2.x}" does not match, and neither does '{Orders.x}' inside a
        // string.
        Engine engine = context.getEngine();
        FormulaHighlighter highlighter = FormulaHighlighter.create( engine );
        List<HighlightToken> highlightTokens = highlighter.highlight( formulaText, syntax, localVariables, true );
        for( final Iterator<HighlightToken> iterator = highlightTokens.iterator(); iterator.hasNext(); )
        {
            final HighlightToken token = iterator.next();
            if( token.getType() != HighlightToken.HighlightType.string )
                iterator.remove();
        }

        final String pattern = buildAliasPattern( oldAlias, dataSourceAlias );
        // The lookahead requires optional whitespace and then "}" or ".", and it is not consumed,
        // so the rest of the reference stays intact.
        final String regex = "\\{(\\s*)" + pattern + "(?=\\s*[\\}\\.])"; //$NON-NLS-1$ //$NON-NLS-2$
        // Backslashes are escaped before dollars, so the escapes added for "$" are not doubled;
        // appendReplacement treats both characters specially, and $1 restores the captured
        // whitespace.
        final String replace = "\\{$1" + newAlias.replace( "\\", "\\\\" ).replace( "$", "\\$" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        final Matcher m = Pattern.compile( regex ).matcher( formulaText );

        final StringBuffer sb = new StringBuffer();
        while( m.find() )
        {
            // A skipped match is copied unchanged by the next appendReplacement or appendTail as
            // part of the gap.
            if( isInStringLiteral( m.start(), highlightTokens ) )
                continue;

            m.appendReplacement( sb, replace );
        }
        m.appendTail( sb );

        // setFormula rebuilds references and value type and notifies dependents.
        setFormula( sb.toString() );
    }

    /**
     * Add a new reference to this Field. If the reference already exists, its reference count is increased. Thus it
     * is servicable to call this method several times.
     *
     * @param reference
     *            references to ReportObjects.
     */
    @Override
    public void addReferencedObject( ReferenceHolder reference ) {
        // Repeated calls raise the count instead of adding entries.
        ReferenceCounter count = getReferencedObjectMap().get( reference );
        if( count == null ) {
            getReferencedObjectMap().put( reference, new ReferenceCounter( 1 ) );
        } else {
            count.increment();
        }
    }

    /**
     * Do not use in public code!
     *
     */
    HashMap<ReferenceHolder, ReferenceCounter> getReferencedObjectMap() {
        // Recreated lazily.
        if( this.referencedObjectCounts == null ) {
            this.referencedObjectCounts = new HashMap<>();
        }
        return referencedObjectCounts;
    }

    /**
     * @return all ReportComponents this Field references
     */
    @Override
    public ReferenceHolder[] getReferencedObjects() {
        return getReferencedObjectMap().keySet().toArray( new ReferenceHolder[0] );
    }

    /**
     * Returns the count of elements, that are referenced in the formula field
     *
     * @return count of elements
     */
    public int getReferencedObjectCount() {
        return getReferencedObjectMap().size();
    }

    /**
     * Returns the count of elements incl. redundant (see method <code>addReferencedObject(ReferenceHolder o)</code>)
     * that are referenced in the formula field
     *
     * @return real count of elements
     */
    public int getRealReferencedObjectCount() {
        final ReferenceHolder[] rho = getReferencedObjects();
        int result = 0;
        for( int i = 0; i < rho.length; i++ ) {
            // Sums the per-object counts; A referenced twice and B once gives 2 distinct and 3 in
            // total.
            result += getReferencedObjectMap().get( rho[i] ).getCount();
        }
        return result;
    }

    /**
     * Removes a indicator for a Field that is being referenced by the formula field.
     */
    @Override
    public void removeReferencedObject( ReferenceHolder reference )
    {
        // An unknown reference is ignored; the entry goes away when its count reaches 0.
        ReferenceCounter refcount = getReferencedObjectMap().get( reference );
        if( refcount != null && refcount.decrement() == 0 )
        {
            getReferencedObjectMap().remove( reference );
        }
    }

    /**
     * this method is intended to set the reference according to the formula tree. Only the references of the complete
     * formula tree are set here.
     */
    @Override
    public void setReferences() {
        // Guarded against re-entry. After the engine is created, all derived state is reset so it
        // is recomputed. A ReportException becomes the validity; other throwables are ignored.
        if( referencesBusy )
            return; // prevents multiple calls of setReferences
        referencesBusy = true;
        FormulaEngine fe = null;
        try {
            fe =  context.getFormulaEvaluator().createFormulaEvaluation( this, getDefaultAttribute(), getCurrentField() );
            if( fe instanceof BaseFormulaEngine )
                ((BaseFormulaEngine)fe).releaseArguments();
            valueType = -1; // reset value-type
            optimized = false;
            evaluateTime = -1; // reset evaluate time
            validity = null;
            referencesResolved = false;
            selfReferenceFound = false;
        } catch( Throwable e ) {
            // ignore parse errors
            if( e instanceof ReportException ) {
                final ReportException ex = (ReportException)e;
                validity = toValidity( ex, (fe != null) && fe.isLenient() );
            }
        } finally {
            referencesBusy = false;
        }
    }

    /**
     * Removes all previously added references to components.
     */
    @Override
    public void resetReferences() {
        // The tree is dropped first. For each referenced object the inner loop runs until this
        // field's entry is gone, so every counted reference is released.
        setFormulaTree( null );
        // remove me from referenced fields if exist and possible remove summary
        // fields
        ReferenceHolder[] referencedObjects = getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ) {
            // multiple reference counts are possible
            while( getReferencedObjectMap().get( referencedObjects[i] ) != null ) {
                referencedObjects[i].removeReferenceHolder( this );
                if( referencedObjects[i] instanceof SummaryField ) {
                    removeUnusedSummaryField( (SummaryField)referencedObjects[i], context );
                }
            }
        }
        valueType = -1; // reset valueType
        optimized = false;
        evaluateTime = -1; // reset evaluate time
        validity = null;
        referencesResolved = false;
        selfReferenceFound = false;
    }

    /**
     * With no holders left, the summary leaves both the evaluator list and the field list. With
     * holders but none of them a formula, it leaves only the evaluator list.
     */
    private static void removeUnusedSummaryField( SummaryField referencedObject, ReportContext2<?> context ) {
        try {
            ArrayList<SummaryField> summaryFields = context.getFormulaEvaluator().getSummaryFields();
            if( summaryFields.contains( referencedObject ) ) {
                if( referencedObject.getReferenceHolderCount() == 0 ) {
                    summaryFields.remove( referencedObject );
                    for( int x = 0; x < context.getFields().getSummaryFieldsCount(); x++ ) {
                        if( context.getFields().getSummaryField( x ) == referencedObject ) {
                            context.getFields().removeSummaryField( x );
                        }
                    }
                } else {
                    ReferencingObject[] referenceHolders = referencedObject.getReferenceHolders();
                    boolean remove = true;
                    for( ReferencingObject referenceHolder : referenceHolders ) {
                        if( referenceHolder instanceof FormulaField ) {
                            remove = false;
                            break;
                        }
                    }
                    if( remove ) {
                        summaryFields.remove( referencedObject );
                    }
                }
            }
        } catch( ReportException e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    /**
     * @return true if this Field is being referenced
     */
    @Override
    public boolean isUsed() {
        // usedFlag guards re-entry, and a recursive call returns false. A cycle counts as used
        // unless the error is a ParseErrors; selection and property formulas always count as used.
        try {
            if( usedFlag )
                return false;
            try {
                checkSelfReference();
            } catch( ReportException e ) {
                if( e instanceof ParseErrors )
                    return false;
                else
                    return true;
            }
            usedFlag = true;
            if( getFormulaType() == FORMULA_PROPERTY ||
                    getFormulaType() == FORMULA_GROUP_SELECTION || getFormulaType() == FORMULA_RECORD_SELECTION ) {
                return true;
            }
            return super.isUsed();
        } finally {
            usedFlag = false;
        }
    }

    @Override
    public void setOptimized()
    {
        optimized = true;
    }

    @Override
    public boolean isOptimized()
    {
        return optimized;
    }

    /**
     * Removes all comments in formula and stores the trimmed result as the formula text.
     *
     * @param field
     *            What the Object they need transform
     * @return formula without comments
     */
    static final String cleanFormula( FormulaField field ) {
        // Strips // comments outside '...', "..." and {...} spans and stores the trimmed result
        // back into formulaText. A later call returns the stored text unchanged because
        // formulaCleaned is set. The newline that ends a comment is kept, so "1 // x\n+2"
        // becomes "1 \n+2", while "{a//b} + 1" is kept as is.
        if( field.formulaCleaned )
            return field.formulaText;
        String form = field.formulaText;
        StringBuilder sb = new StringBuilder();
        char[] arr = new char[form.length()];
        char beginChar = 0;
        form.getChars( 0, arr.length, arr, 0 );
        for( int i = 0; i < arr.length; i++ ) {
            if( arr[i] == beginChar ) {
                beginChar = 0;
            } else if( beginChar == 0 && arr[i] == '\'' ) {
                beginChar = '\'';
            } else if( beginChar == 0 && arr[i] == '\"' ) {
                beginChar = '"';
            } else if( beginChar == 0 && arr[i] == '{' ) {
                beginChar = '}';
            }

            if( i < arr.length - 1 && arr[i] == '/' && arr[i + 1] == '/' && beginChar == 0 ) { // if a comment is detected
                // Stops before the '\n'; the continue then advances onto it, so the newline is
                // copied.
                while( i + 1 < arr.length && arr[i + 1] != '\n' ) { // the rest of the line is ignored
                    i++;
                }
                continue;
            }
            sb.append( arr[i] ); // A char saved
        }
        field.formulaCleaned = true;

        return field.formulaText = sb.toString().trim();
    }

    /**
     * Resets all values computed for this formula field (e.g. evaluate time, cached results etc.) This removes all
     * references to other elements in the report, as well as any references in the FormulaStore to this FormulaField.
     * This should be called before this formula field is removed from the Client, to make sure it will be garbage
     * collected, if not used anywhere else in the same engine.
     *
     * @param formulaField
     *            the <code>null</code>able formula field
     */
    static final void resetField( FormulaField formulaField )
    {
        if( formulaField == null )
            return;
        formulaField.resetReferences();
        formulaField.context.getFormulaEvaluator().removeFieldReferences( formulaField );
    }

    /**
     * Sets the formula text while parsing without notifying the parent elements, or validating the expression.
     *
     * @param text
     *            the formula
     */
    void setFormulaTextRaw( String text )
    {
        // Stores the text without updating references, type or validity; parseEndElement calls
        // setFormula once the text is complete.
        optimized = false;
        formulaText = text;
    }

    /**
     * Parses the xml header element.
     *
     * @param parentType
     *            the tag name of the parent element
     * @param elementName
     *            the tag name
     * @param attributes
     *            attribute of the header
     * @param cache
     *            for sharing values between elements
     */
    @Override
    public NodeParser parseElement( ReportElementType parentType, String elementName, Attributes attributes,
                                   Map<String, Object> cache ) throws FatalParserException
    {
        // An unknown tag or a missing value attribute is logged and ignored. Errors while applying
        // the attribute are swallowed, and no child parser is returned.
        try
        {
            FormulaFieldAttribute.valueOf( elementName );
        }
        catch( IllegalArgumentException e )
        {
            BaseUtils.error( "Unknown Tag for <Field type=\"FormulaField\">: <" + elementName + ">" ); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        String value = ""; //$NON-NLS-1$
        value = attributes.getValue( "value" ); //$NON-NLS-1$
        if( value == null )
        {
            BaseUtils.error( "No attribute 'value' for <" + elementName + ">" ); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        try
        {
            applyAttribute( elementName, value );
        }
        catch( Exception e )
        {
            // do nothing
        }
        return null;
    }

    /**
     * Finishes parsing of <Field type="FormulaField"> element.
     *
     * @param parentType
     *            the parent element
     * @param elementName
     *            the tag name
     * @param cache
     *            the cache
     */
    @Override
    public void parseEndElement( ReportElementType parentType, String elementName, Map<String, Object> cache )
        throws FatalParserException
    {
        // Re-setting the complete text builds references and type; a property formula is then
        // attached to its element.
        setFormula( getFormula() );
        switch( formulaType )
        {
        case FORMULA_PROPERTY:
            if( elementOfPropertyFormula != null )
                attachTo( elementOfPropertyFormula );
            break;
        }
    }

    /**
     * Parses the character data of the current element.
     *
     * @param content
     *            the values
     * @param cache
     *            the cache
     */
    @Override
    public void parseText( String content, Map<String, Object> cache )
    {
        // Text may arrive in several pieces, so each piece is appended.
        setFormulaTextRaw( getFormula().concat( content ) );
    }

    /**
     * The XML element names of a formula field
     */
    static enum FormulaFieldAttribute
    {
        DefaultAttribute,
        Name,
        ShortName,
        BasicSyntax,
        FormulaType,
        NullBehavior
    }

    /**
     * Unknown names map to DefaultAttribute and are ignored. A FormulaType outside the four
     * constants is ignored, and being the report's record or group selection formula overrides the
     * read value.
     */
    private void applyAttribute( String attName, String attValue ) throws ReportException
    {
        FormulaFieldAttribute att = FormulaFieldAttribute.DefaultAttribute;
        try
        {
            att = FormulaFieldAttribute.valueOf( attName );
        }
        catch( IllegalArgumentException e )
        {
            // do nothing
        }
        switch( att )
        {
        case Name:
            setName( attValue );
            break;
        case FormulaType:
            int i = Integer.parseInt( attValue );
            if( !(i == FORMULA_USER || i == FORMULA_RECORD_SELECTION
                || i == FORMULA_GROUP_SELECTION || i == FORMULA_PROPERTY) )
                return;
            setFormulaType( i );
            if( context.getRecordSelectionFormula() == this )
                setFormulaType( FORMULA_RECORD_SELECTION );
            else if( context.getGroupSelectionFormula() == this )
                setFormulaType( FORMULA_GROUP_SELECTION );
            break;
        case BasicSyntax:
            // Reset to Crystal first. A number is passed to setSyntax, and an unsupported number
            // throws IllegalArgumentException, which parseElement swallows, so Crystal stays. A
            // non-number "true" selects Basic.
            setSyntax( SYNTAX_CRYSTAL );
            if( attValue.length() > 0 )
            {
                try
                {
                    setSyntax( Integer.parseInt( attValue ) );
                }
                catch( NumberFormatException e )
                {
                    BaseUtils.warning( e );
                    if( Boolean.valueOf( attValue ) )
                        setSyntax( SYNTAX_BASIC );
                }
            }
            break;
        case NullBehavior:
            if( attValue.length() > 0 )
            {
                try
                {
                    int i2 = Integer.parseInt( attValue );
                    // Only 0 to 2 are applied; other numbers leave the null behavior unchanged.
                    if( i2 >= 0 && i2 <= 2 )
                        setNullBehavior( i2 );
                    else
                    {
                        BaseUtils.warning( "Invalid Null-Behavior constant was defined for formula field '" //$NON-NLS-1$
                                           + getName() + "'" ); //$NON-NLS-1$
                    }
                }
                catch( NumberFormatException e1 )
                {
                    BaseUtils.warning( e1 );
                }
            }
            break;
        default:
            break;// nothing
        }
    }

    /**
     * Saves the formula field with the given property type.
     *
     * @param sb
     *            The StringBuilder in which all properties are written
     * @param index
     *            the current indent.
     * @param property
     *            the property
     */
    void saveProperty( StringBuilder sb, int index, String property )
    {
        // Only property formulas are saved here; the other types throw. An empty or blank property
        // formula writes nothing. NullBehavior is always written here.
        switch( formulaType )
        {
        case FORMULA_USER:
        case FORMULA_RECORD_SELECTION:
        case FORMULA_GROUP_SELECTION:
            throw new RuntimeException( "internal error in FormulaField.save()" ); //$NON-NLS-1$
        case FORMULA_PROPERTY:
        {
            if( getFormula().trim().length() == 0 )
                return;
            String ind = BaseUtils.getIndent( index );
            index++;
            StringBuilder sb2 = new StringBuilder();
            if( name != null )
                AttributeWriter.appendTag( sb2, index, FormulaFieldAttribute.Name.name(), name );
            sb.append( ind ).append( "<" ) //$NON-NLS-1$
              .append( "PropertyFormula" ) //$NON-NLS-1$
              .append( AttributeWriter.attribute( "propertyType", property ) ) //$NON-NLS-1$
              .append( ">" ) //$NON-NLS-1$
              .append( "\n" ); //$NON-NLS-1$
            if( sb2.length() > 0 )
                sb.append( sb2 );
            AttributeWriter.appendTag( sb, index, FormulaFieldAttribute.BasicSyntax.name(), AttributeWriter.toText( getSyntax() ) );
            AttributeWriter.appendTag( sb, index, FormulaFieldAttribute.NullBehavior.name(), AttributeWriter.toText( getNullBehavior() ) );
            sb.append( BaseUtils.getIndent( index ) + AttributeWriter.encodeText( formulaText ) + "\n" ); //$NON-NLS-1$
            // print end tag
            sb.append( ind ).append( "<" ).append( "/" ) //$NON-NLS-1$ //$NON-NLS-2$
              .append( "PropertyFormula" ) //$NON-NLS-1$
              .append( ">" ) //$NON-NLS-1$
              .append( "\n" ); //$NON-NLS-1$
            break;
        }
        default:
            break;
        }
    }

    /**
     * @return the formulaArguments
     */
    Object[] getFormulaArguments()
    {
        return formulaArguments;
    }

    /**
     * @param object
     *            the formulaArguments to set
     */
    void setFormulaArguments( Object[] object ) {
        formulaArguments = object;
    }

    /**
     * Returns the owner
     *
     * @return the owner
     */
    Object getOwner()
    {
        return owner;
    }

    /**
     * @param owner
     *            the owner to set
     */
    void setOwner( Object owner )
    {
        this.owner = owner;
    }

    /**
     * @see com.inet.report.Field#duplicate(java.lang.String)
     */
    @Override
    public Field duplicate( String newName )
    {
        // Created through the field list, so its name rules apply. Syntax, current field, property
        // code and null behavior are copied, but default attribute, owner, arguments and local
        // variables are not.
        FormulaField result = this.context.getFields().addFormulaField( newName, formulaText, formulaType );
        result.syntax = this.syntax;
        result.setCurrentField( currentField );
        result.propertyTypeCode = propertyTypeCode;
        result.nullBehavior = nullBehavior;
        return result;
    }

    /**
     * Returns the null behaviour
     *
     * @return the null behaviour
     */
    public int getNullBehavior()
    {
        return nullBehavior;
    }

    /**
     * Set the null behaviour
     *
     * @param nullBehavior
     *            the null behaviour to set
     */
    public void setNullBehavior( int nullBehavior )
    {
        // Clamps into 0 to 2; -5 becomes 0 and 7 becomes 2.
        this.nullBehavior = nullBehavior < 0 ? 0 : nullBehavior > 2 ? 2 : nullBehavior;
    }

    /**
     * True only when the field is both reached from a summary through holders and reaches a
     * summary through references. Each search stops at depth 10 and returns false when it comes
     * back to this field.
     */
    public boolean usesSummaryFields()
    {
        // try to find direct/indirect summary field references for the formula
        // field. Omit loops inside the formula.
        boolean before = hasSummaryReferenceHolder( this, 0 );
        boolean after = hasSummaryReference( this, 0 );
        return before && after;
    }

    /**
     * Returns true, iff the formula contains (indirect) references to a summary field (recursion depth is limited to
     * 10 to avoid a possible "stack overflow")
     *
     * @param refObj
     *            - the reference object whose references are to be evaluated
     * @param depth
     *            - current recursion depth
     * @return true, if at least one of the references is a summary field
     */
    private boolean hasSummaryReference( ReferencingObject refObj, int depth )
    {
        // Depth above 10 ends this branch with false.
        if( depth > 10 ) // break condition
            return false;
        ReferenceHolder[] referencedObjects = refObj.getReferencedObjects();
        if( referencedObjects != null && referencedObjects.length > 0 ) {
            for( ReferenceHolder referencedObject : referencedObjects ) {

                if( referencedObject == this ) {
                    return false; // loop in formula detected
                }

                if( referencedObject instanceof SummaryField ) {
                    return true;
                }

                if( referencedObject instanceof ReferencingObject ) {
                    if( hasSummaryReference( (ReferencingObject)referencedObject, depth + 1 ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true, iff the formula is (indirectly) referenced by a summary field (recursion depth is limited to 10
     * to avoid a possible "stack overflow")
     *
     * @param rho
     *            - the reference object whose reference holders are to be evaluated
     * @param depth
     *            - current recursion depth
     * @return true, if at least one of the reference holders is a summary field
     */
    private boolean hasSummaryReferenceHolder( ReferenceHolder rho, int depth )
    {
        if( depth > 10 ) // break condition
            return false;
        ReferencingObject[] referenceHolders = rho.getReferenceHolders();
        if( referenceHolders != null && referenceHolders.length > 0 )
        {
            for( ReferencingObject referenceHolder : referenceHolders )
            {

                if( referenceHolder == this )
                {
                    return false; // loop in formula detected
                }

                if( referenceHolder instanceof SummaryField )
                {
                    return true;
                }

                if( referenceHolder instanceof ReferenceHolder )
                {
                    if( hasSummaryReferenceHolder( (ReferenceHolder)referenceHolder, depth + 1 ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gets all translation keys used in this field.
     *
     * @return the set of the found keys or <code>null</code> if none was found
     */
    public Set<String> getTranslationKeys()
    {
        // The resolver collects the first argument of every call to built-in function code 1333
        // while parsing. The current tree is cleared first so the text is parsed again. Arguments
        // that evaluate to null are skipped, and failures are logged only in debug mode. An empty
        // result is returned as null.
        final List<Expression> params = new ArrayList<>();
        FunctionResolver resolver = new FunctionResolver( context.getFormulaEvaluator() )
        {
            @Override
            public Expression createFunctionCall( FunctionResolver.FunctionRef function, Expression[] params2, ParseContext2 context2 )
                throws ReportException
            {
                if( function.getKind() == FunctionResolver.FunctionKind.buildIn && function.getCode() == 1333
                    && params2 != null && params2.length > 0 )
                {
                    params.add( params2[0] );
                }
                return super.createFunctionCall( function, params2, context2 );
            }
        };

        FormulaEvaluator fe = context.getFormulaEvaluator().createResolverEvaluation( resolver, getDefaultAttribute(), getCurrentField() );
        try
        {
            fe.setOwner( this );
            setFormulaTree( null );
            fe.parseFormula();
            Set<String> keys = new HashSet<>( params.size() );
            for( Expression p : params )
            {
                try
                {
                    Object value = p.eval( fe );
                    if( value != null )
                        keys.add( value.toString() );
                }
                catch( ReportException e )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Failed to get translation key for " + p ); //$NON-NLS-1$
                        BaseUtils.warning( e );
                    }
                }
            }
            return keys.size() > 0 ? keys : null;
        }
        catch( ReportException e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Failed to get translation keys for the formula '" + getName() + "'" ); //$NON-NLS-1$ //$NON-NLS-2$
                BaseUtils.warning( e );
            }
        }
        return null;
    }

    /**
     * @see com.inet.report.Validatable#validate()
     */
    @Override
    public Validity validate()
    {
        // The stored validity is returned until references are reset. Re-entry on the same thread
        // becomes an ErrorSelfReference validity.
        if( validity != null )
            return validity;

        FormulaEvaluator2 factory = context.getFormulaEvaluator();
        FormulaEngine fe = null;
        try
        {
            valueType = -1;
            if( validatingFlag == null )
                validatingFlag = new ThreadLocal<>();
            if( validatingFlag.get() == Boolean.TRUE )
            {
                FormulaException e = FormulaException
                        .create( ReportErrorCode.ErrorSelfReference,
                                 null, (Object[])null );
                e.setContextFrom( this );
                throw e;
            }

            validatingFlag.set( Boolean.TRUE );
            fe = factory.evaluateFormula( formulaText, syntax == FormulaField.SYNTAX_BASIC,
                                          formulaType, nullBehavior,
                                          defaultAttribute,
                                          currentField );
            // An existing tree is reused only by FormulaEvaluator engines; other engines always
            // parse again.
            boolean newFormulaTree = true;
            if( fe instanceof FormulaEvaluator )
            {
                FormulaEvaluator ev = (FormulaEvaluator)fe;
                ev.setOwner( this );
                Set map = ev.getReferenceTypes();
                ev.setReferenceTypes( map );
                newFormulaTree = formulaTree == null;
            }

            if( newFormulaTree )
            {
                fe.parseFormula();
            }
            valueType = fe.resolveValueType( true );

            // check during printing
            fe.setStrictEval( true );
            fe.checkContext();
            fe.resolveValueType( true );

            // check during load
            fe.setStrictEval( false );
            fe.checkContext();
            fe.optimizeTree();

            // When the value type has bit 0x100 set and the field is shown by a FieldElement or
            // FieldPart, a WarningPrintedArray warning is returned. It is not stored in validity,
            // so it is recomputed on every call.
            if( valueType > 0 && (valueType & 0x100) > 0 )
            {
                for( ReferencingObject referenceHolder : getReferenceHolders() ) {
                    if((referenceHolder instanceof FieldElement) || (referenceHolder instanceof FieldPart)) {
                        return new Validity( Validity.ValidityState.WARNING,
                                             ReportExceptionFactory.createReportException( ReportErrorCode.WarningPrintedArray, getName() ) );
                    }
                }
            }

            checkSelfReference();
            // Conflicts are errors here, so an evaluate-time conflict makes the formula invalid.
            evaluateTime = computeEvaluateTime( true );
            validity = new Validity( Validity.ValidityState.VALID, null );
        }
        catch( ReportException e )
        {
            validity = toValidity( e, fe != null && fe.isLenient() );
        }
        finally
        {
            validatingFlag.set( Boolean.FALSE );
        }
        return validity;
    }

    /**
     * An error whose context name is another formula becomes DEPENDING_ERROR, or VALID when
     * lenient. The field's own errors become ERROR, or WARNING when lenient. A null exception
     * yields VALID.
     */
    private Validity toValidity( ReportException e, boolean warningOnly )
    {
        if( e instanceof FormulaException )
        {
            FormulaException fre = (FormulaException)e;
            if( fre.getContextName() != null && !getName().equals( fre.getContextName() ) )
            {
                if( warningOnly )
                    return new Validity( Validity.ValidityState.VALID, null );
                return new Validity( Validity.ValidityState.DEPENDING_ERROR, e );
            }
            fre.setContextFrom( this );
            if( warningOnly )
                return new Validity( Validity.ValidityState.WARNING, e );
            return new Validity( Validity.ValidityState.ERROR, e );
        }
        if( e == null )
            return new Validity( Validity.ValidityState.VALID, null );
        else
        {
            if( warningOnly )
                return new Validity( Validity.ValidityState.WARNING, e );
            return new Validity( Validity.ValidityState.ERROR, e );
        }
    }

    /**
     * return the local variables for this FormulaField
     *
     * @return the local variables for this FormulaField
     */
    @Override
    public FormulaReferenceMap getLocalVariables()
    {
        if( localVariables == null )
            localVariables = new FormulaReferenceMap();
        return localVariables;
    }

    /**
     * Deletes all localVariables
     */
    @Override
    public void clearLocalVariables()
    {
        localVariables = null;
    }

    /**
     * @param defaultAttribute
     *            the default attribute to set
     */
    void setDefaultAttribute( Object defaultAttribute )
    {
        this.defaultAttribute = defaultAttribute;

    }

    /**
     * @return the default attribute
     */
    Object getDefaultAttribute()
    {
        return defaultAttribute;
    }

    /**
     * @param currentField
     *            the currentField to set
     */
    public void setCurrentField( Field currentField )
    {
        this.currentField = currentField;
    }

    /**
     * @return the currentField
     */
    public Field getCurrentField()
    {
        return currentField;
    }

    /**
     * @param formulaTree
     *            the formulaTree to set
     */
    @Override
    public void setFormulaTree( Expression formulaTree )
    {
        this.formulaTree = formulaTree;
    }

    /**
     * @return the formulaTree
     */
    @Override
    public Expression getFormulaTree()
    {
        return formulaTree;
    }

    /**
     * Resets the cached result and the owner.
     */
    void resetEvaluation()
    {
        // Clears only the read-time cache; the per-detail printing cache is kept.
        cachedResult = null;
        owner = this;
    }

    /**
     * Gets the value of this.
     */
    @Override
    Object getValue() throws ReportException
    {
        // With the Xtreme setting the comment-free text is converted to SQL for the first data
        // source and the SQL result is returned. It returns null for empty text, a non-JDBC
        // factory or no conversion.
        if( context.getEngineSettings().isXtreme() )
        {
            String formulaText = cleanFormula( this );
            if( formulaText != null && formulaText.trim().length() > 0 )
            {

                FormulaEngine result = context.getFormulaEvaluator().evaluateFormulaDefault( formulaText, getSyntax() == SYNTAX_BASIC,
                                                                                             FORMULA_USER, null, null );
                result.setFullOptimization( !context.isExecuting() );
                result.optimizeTree();
                DataFactory s = context.getDatabaseTables().getDatasource( 0 ).getDataFactory();
                if( DataFactoryUtils.usesJdbcDriver( s ) )
                {
                    SqlConversion query = result.buildSql( (Database)s, false, false, null );

                    if( query != null )
                    {
                        if( query.hasErrors() )
                        {
                            throw (ReportException)query.getErrors().get( 0 );
                        }
                        else
                        {
                            return query.getResult();
                        }
                    }
                }
            }
        }
        else
        {
            return context.evaluateField( this, null );
        }
        return null;
    }

    /**
     * Set default summary code for the evaluation of the formula field value.
     *
     * @param defaultEvaluateCode
     *            the default summary code
     */
    void setDefaultEvaluateCode( int defaultEvaluateCode )
    {
        this.defaultEvaluateCode = defaultEvaluateCode;
    }

    /**
     * Return the default summary code for the evaluation of the formula field value.
     *
     * @return the default summary code for the evaluation of the formula field value
     */
    int getDefaultSummaryCode()
    {
        // User formulas give -1 and selection formulas 8. Property and unknown types use the
        // property code of name when it is 0 or more, else defaultEvaluateCode.
        switch( formulaType ) {
        case FORMULA_USER:
            return -1;
        case FORMULA_RECORD_SELECTION:
        case FORMULA_GROUP_SELECTION:
            return 8;
        case FORMULA_PROPERTY:
        default:
            int code = ReportSymbols.propertyCode( name );
            if( code >= 0 ) {
                return ReportSymbols.defaultSummaryCode( code );
            }
            return defaultEvaluateCode;
        }
    }

}

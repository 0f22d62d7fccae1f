/*
 * Holds one formula's parse tree and drives it through parsing, type computation, context checks,
 * optimization, SQL conversion and evaluation, while report-wide lookups go to a
 * FormulaEnvironment. When an IFormulaData is bound through setFormulaData, the tree, syntax flag,
 * formula text and local variables are read from and written to it; otherwise the engine's own
 * fields hold them. A usual order is parse, then computeFieldCount or checkContext, then optimize,
 * then eval; the steps after parse read the tree through getFormulaTree and skip their work or
 * return a default when it is null. Loop and recursion counters persist across evaluation calls
 * and stop runaway formulas; evaluateAttribute and setDefaultAttribute snapshot and restore them
 * together with the bound formula. An attached debugger intercepts evaluation, user function calls
 * and exceptions.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.TotalPageCountException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.ast.AstFormulaBody;
import com.inet.report.formula.ast.ConstantValue;
import com.inet.report.formula.ast.FieldRef;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.FunctionNode;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.debug.FormulaStopException;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.parser.FunctionParser;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.ParserBase;
import com.inet.report.formula.parser.profiles.ProfileChecker;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionLookup;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.ReportAccessDeniedException;

/**
 * Engine for parsing, optimizing and evaluating formulas. Formulas are stored as parser trees of formula elements.
 */
public abstract class FormulaEngine implements FormulaExpression, FormulaContext
{

    /**
     * Replaced by each toSQL call with the given filter, or a fresh one when null, and handed out
     * by getFieldFilter, so tree nodes see the filter of the latest SQL conversion.
     */
    private transient FieldFilter fieldFilter = new FieldFilter();

    /**
     * When non-null, this is the store for the tree, syntax, formula text and local variables, and
     * it takes precedence over formulaTree, basicSyntax, formulaText and localVariables.
     */
    private transient IFormulaData formulaData;

    /**
     * Set by setFormulaData only when the bound data is a FormulaField, or restored by
     * FormulaState.apply; it supplies the null behavior and strict mode.
     */
    private transient FormulaField formulaField; // cached

    /**
     * Used only while no formulaData is bound; setFormulaText resets it so the next parse builds
     * it again.
     */
    private transient Evaluable formulaTree; // cached

    /**
     * Fallback used only while no formulaData is bound; setBasicSyntax writes both this and the
     * bound data.
     */
    private boolean basicSyntax; // false = English, true = basic syntax

    /**
     * Passed to the tree's checkContext; the value 3 also raises the computed evaluate time to at
     * least 2 there.
     */
    private int formulaType;

    /**
     * Maximum number of pushPosition calls before LoopCounterExceeded; evaluateAttribute(true)
     * resets it to 100000 and setNullBehavior2 replaces it.
     */
    private int loopLimit = 100000;

    /**
     * Only pushPosition raises it and nothing in this class lowers it, so it counts across
     * evaluations until evaluateAttribute(true) or a restored FormulaState resets it.
     */
    private int loopCounter = 0;

    /**
     * Nesting depth allowed by countRecursion; set by setEvaluationMode and saved in FormulaState.
     */
    private int recursionLimit = 25;

    /**
     * Current nesting depth, raised on enter and lowered on leave; unlike the loop counter it is
     * not part of FormulaState.
     */
    private int recursionCounter = 0;

    /**
     * Reset to null by clear() together with the tree and the evaluable.
     */
    private AstFormulaBody rootNode; // cached from call to setFormulaBody()

    private Evaluable evaluable;

    /**
     * Reported by isConstant; when true, checkContext rejects a formula whose found evaluate time
     * is earlier than the one the tree computes.
     */
    private boolean strictEvalTime = false;
    
    /**
     * Only stored here and reported back by isBatchMode.
     */
    private boolean leavePrompts = false;

    /**
     * The debugger. <code>null</code> if the engine is not in the debug mode.
     */
    private IFormulaDebugger debugger;

    /**
     * Parent environment that supplies the parser configuration, summaries, default variable
     * scopes, settings and the initial debugger.
     */
    private final FormulaEnvironment engine;

    private final AstErrors nodeFactory;

    /**
     * Created on demand by getLocalVariables, and used only while no formulaData is bound.
     */
    private transient VariableMap localVariables;

    /**
     * Returned by getDefaultAttribute; setDefaultAttribute restores a FormulaState and leaves this
     * field untouched.
     */
    private Object defaultAttribute;

    private Field currentField;

    /**
     * Source text parsed while no formulaData is bound; formulaData.getFormula() is used
     * otherwise.
     */
    private String formulaText;

    /**
     * Used by getNullBehavior only while no formulaField is set, and written back by
     * FormulaState.apply.
     */
    private int nullBehavior = 0;

    /**
     * Function parser placed into every ParseContext; the ParserBase that actually parses is
     * fetched from the environment in parse().
     */
    private FunctionParser parser = null;

    /**
     * Starts as the registry default and is replaced by setName; each parse passes it to the
     * ParseContext.
     */
    private ProfileChecker parserProfile = ProfileRegistry.defaultProfile;

    /**
     * When non-null it overrides the environment's scopes in getVariableScopes and keeps parse()
     * from registering the formula field with the environment.
     */
    private VariableScopes context;

    /**
     * The flag given to the last call of computeFieldCount.
     */
    private boolean validate = true;
    
    /**
     * Non-null only while a debugger evaluates an outer user function call in handleCall; while it
     * is set, nested UserFunctionCall nodes go to debugger.handleCall instead.
     */
    private UserFunction userFunction;

    /**
     * Creates a new FormulaEngine object.
     * 
     * @param engine the parent
     * @param nodeFactory the syntax tree factory
     * @param parser the formula parser
     * @param defaultAttribute the default attribute
     * @param currentField the context field
     */
    public FormulaEngine( FormulaEnvironment engine,
                          AstErrors nodeFactory,
                          FunctionParser parser,
                          Object defaultAttribute,
                          Field currentField )
    {
        this.engine = engine;
        this.nodeFactory = nodeFactory;
        this.parser = parser;
        this.defaultAttribute = defaultAttribute;
        this.currentField = currentField;
        // The debugger comes from the environment, so engines created under a debugging
        // environment start in debug mode; a null environment leaves debug mode off.
        debugger = engine != null ? engine.getDebugger() : null;
    }

    @Override
    public Evaluable getEvaluable()
    {
        return evaluable;
    }

    @Override
    public FormulaField getFormulaField()
    {
        return formulaField;
    }

    @Override
    public UserFunction getUserFunction()
    {
        return userFunction;
    }
    
    @Override
    public AstFormulaBody getFormulaBody()
    {
        return rootNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluateAttribute( boolean reset )
    {
        // The snapshot is taken before any reset and uses the effective syntax and null behavior,
        // so restoring it through setDefaultAttribute brings the old counter back. Example:
        // loopCounter 500 and reset true gives a state holding 500 while the engine continues at
        // 0.
        FormulaState state = new FormulaState( formulaField, loopLimit, recursionLimit, loopCounter, isBasicSyntax(),
                                               getNullBehavior() );
        if( reset )
        {
            loopLimit = 100000;
            loopCounter = 0;
        }
        return state;
    }

    @Override
    public AstErrors getAstBlock()
    {
        return nodeFactory;
    }

    @Override
    public SummaryField evaluateSummary( FieldRef ref, FormulaPosition pos ) throws ReportException
    {
        return engine.evaluateSummary( ref, pos );
    }

    @Override
    public VariableScopes getVariableScopes()
    {
        // A context set by setContext wins; otherwise the environment's scopes are used.
        if( context != null )
        {
            return context;
        }
        return engine.getVariableScopes();
    }

    @Override
    public Object handleCall( Evaluable call, FormulaPosition pos, int recentValueType, FormulaContext formula )
        throws ReportException
    {
        // Without a debugger this returns null and does nothing else.
        if( debugger != null )
        {
            // The first UserFunctionCall reached while no user function is active is evaluated
            // here between startEval and onDone; the finally block makes onDone run and clears
            // userFunction even when evaluation throws, and that exception then propagates.
            if( userFunction == null && call instanceof UserFunctionCall )
            {
                userFunction = ( (UserFunctionCall)call ).getFunction();
                debugger.startEval( userFunction, formula );
                
                Object value = null;
                Object result = null;
                try
                {
                    value = AstErrors.evaluate( call, pos, recentValueType, formula );
                }
                finally
                {
                    result = debugger.onDone( value, userFunction, formula );
                    userFunction = null;
                }
                // A non-null result from the debugger replaces the evaluated value; null keeps the
                // value.
                return result != null ? result : value;
            }
            else
            {
                // All other calls, including user function calls nested inside an active one, are
                // left to the debugger.
                return debugger.handleCall( call, pos, recentValueType, formula );
            }
        }
        return null;
    }

    @Override
    public void handleException( Evaluable call,
                                 FormulaPosition pos,
                                 int recentValueType,
                                 FormulaContext formula,
                                 Throwable ex ) throws ReportException
    {
        // With a debugger the exception is handed over and not rethrown here.
        if( debugger != null )
        {
            debugger.handleException( call, pos, recentValueType, formula, ex );
        }
        else
        {
            // Without a debugger the exception is rethrown with its type kept when it is a
            // ReportException, RuntimeException or Error; any other Throwable is wrapped in a
            // ReportException.
            if( ex instanceof ReportException )
            {
                throw (ReportException)ex;
            }
            if( ex instanceof RuntimeException )
            {
                throw (RuntimeException)ex;
            }
            if( ex instanceof Error )
            {
                throw (Error)ex;
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    @Override
    public void pushPosition( FormulaPosition pos ) throws FormulaException
    {
        // The check runs after the increment and uses ">", so with the limit 100000 the 100001st
        // call throws.
        loopCounter++;
        if( loopCounter > loopLimit )
        {
            throw FormulaCalendarUtil.createPositionedException( ErrorCode.LoopCounterExceeded, pos, new Object[] { new Integer( loopLimit ) } );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEvaluationMode( int recursionLimit )
    {
        // Only the recursion limit is stored; the current depth is left as it is.
        this.recursionLimit = recursionLimit;
    }

    @Override
    public void countRecursion( boolean enter, FormulaPosition pos ) throws FormulaException
    {
        // The counter changes before the check, so with the limit 25 the 26th nested entry throws
        // with the counter already at 26; leaving never throws unless the counter was above the
        // limit.
        if( enter )
        {
            recursionCounter++;
        }
        else
        {
            recursionCounter--;
        }
        if( recursionCounter > recursionLimit )
        {
            throw FormulaCalendarUtil.createPositionedException( ErrorCode.RecursionCounterExceeded, pos, new Object[] { new Integer( recursionLimit ) } );
        }
    }

    @Override
    public boolean isBasicSyntax()
    {
        // Bound data takes precedence over the engine's own flag.
        if( formulaData != null )
        {
            // 1002 = basic syntax
            return formulaData.getSyntax() == 1002;
        }
        return basicSyntax;
    }

    public void setBasicSyntax( boolean basicSyntax )
    {
        if( formulaData != null )
        {
            // Writes 1002 for basic syntax and 1001 otherwise into the bound data, and also sets
            // the own flag, which then applies once no data is bound.
            formulaData.setSyntax( basicSyntax ? 1002 : 1001 );
        }
        this.basicSyntax = basicSyntax;
    }

    @Override
    public boolean isStrictMode()
    {
        // Strict exactly when the formula field's null behavior is 0; without a formula field this
        // is always true and the engine's own nullBehavior is not consulted.
        if( this.formulaField != null )
        {
            return formulaField.getNullBehavior() == 0;
        }
        return true;
    }

    /**
     * Return the debugger state.
     * 
     * @return true if the engine is in debug mode.
     */
    @Override
    public boolean isDebug()
    {
        return debugger != null;
    }

    @Override
    public boolean isConstant()
    {
        return strictEvalTime;
    }

    @Override
    public Evaluable resolveField( FormulaField field ) throws ReportException
    {
        // The environment creates the result for the field with null extra arguments; the tree the
        // field holds afterwards is returned.
        engine.createResult( field, null, null );
        return field.getFormulaTree();
    }

    @Override
    public void setDefaultAttribute( Object state )
    {
        // Only snapshots created by evaluateAttribute take effect; any other object is ignored.
        if( state instanceof FormulaState )
        {
            ( (FormulaState)state ).apply();
        }
    }

    @Override
    public void setEvaluable( Evaluable evaluable )
    {
        this.evaluable = evaluable;
    }

    public void setFormulaData( IFormulaData formulaData )
    {
        this.formulaData = formulaData;
        // formulaField changes only for a FormulaField; binding other data or null leaves the
        // previous formulaField in place.
        if( formulaData instanceof FormulaField )
        {
            this.formulaField = (FormulaField)formulaData;
        }
    }

    @Override
    public void setFormulaBody( AstFormulaBody value )
    {
        rootNode = value;
    }

    @Override
    public void setDebugger( IFormulaDebugger newDebugger )
    {
        this.debugger = newDebugger;
    }

    @Override
    public void setEvaluationFlag( boolean val )
    {
        // Toggles the evaluate-time check in checkContext through isConstant.
        strictEvalTime = val;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNullBehavior2( int value )
    {
        // Stores the value as loopLimit, which bounds pushPosition calls until
        // evaluateAttribute(true) resets it to 100000.
        loopLimit = value;
    }

    /**
     * Internal class to save formula states and on request restore the state.
     */
    private class FormulaState
    {
        private transient FormulaField formulaField;

        /**
         * Captured from the enclosing engine when the snapshot is created, not passed to the
         * constructor.
         */
        private final transient IFormulaData formulaData = FormulaEngine.this.formulaData;

        /**
         * Both initializers are overwritten by the constructor.
         */
        private int loopLimit = 100000;

        private int loopCounter = 0;

        private final boolean basicSyntax;

        private int nullBehavior;

        private int recursionLimit;

        /**
         * Stores the current state
         * 
         * @param loopCounter the number of loops
         * @param basicSyntax flag parser to be in basic syntax mode
         * @param nullBehavior the NULL-Behavior
         * @param formulaField the formula field, which is running
         * @param recursionLimit the recursion mode
         * @param loopLimit the loop limit
         */
        private FormulaState( FormulaField formulaField,
                              int loopLimit,
                              int recursionLimit,
                              int loopCounter,
                              boolean basicSyntax,
                              int nullBehavior )
        {
            this.formulaField = formulaField;
            this.loopLimit = loopLimit;
            this.recursionLimit = recursionLimit;
            this.loopCounter = loopCounter;
            this.basicSyntax = basicSyntax;
            this.nullBehavior = nullBehavior;
        }

        /**
         * restores the state
         */
        private void apply()
        {
            // setFormulaData runs first and may itself change formulaField, so the next line then
            // sets formulaField to the snapshot value; in a subclass that overrides
            // setFormulaData, its extra work runs here as well.
            setFormulaData( formulaData );
            FormulaEngine.this.formulaField = formulaField;
            // Only the own flag is restored; while formulaData is bound, isBasicSyntax reads the
            // syntax from the data instead.
            FormulaEngine.this.basicSyntax = basicSyntax;
            FormulaEngine.this.nullBehavior = nullBehavior;
            FormulaEngine.this.loopLimit = loopLimit;
            FormulaEngine.this.recursionLimit = recursionLimit;
            FormulaEngine.this.loopCounter = loopCounter;
        }
    }

    /**
     * Gets all local variables.
     * 
     * @return local variables
     */
    @Override
    public VariableMap getLocalVariables()
    {
        // Bound data owns its variables; otherwise one map is created once and reused across
        // calls.
        if( formulaData != null )
        {
            return formulaData.getLocalVariables();
        }
        if( localVariables == null )
        {
            localVariables = new VariableMap();
        }
        return localVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearLocalVariables()
    {
        // Without bound data and before the first getLocalVariables call there is nothing to
        // clear.
        if( formulaData != null )
        {
            formulaData.clearLocalVariables();
        }
        else if( localVariables != null )
        {
            localVariables.clear();
        }
    }

    public Evaluable getFormulaTree()
    {
        // Bound data wins, so the own field is only a fallback.
        if( formulaData != null )
        {
            return formulaData.getFormulaTree();
        }
        return formulaTree;
    }
    
    public void setFormulaTree( Evaluable fmTree )
    {
        // The tree is written to exactly one place: the bound data when present, the own field
        // otherwise.
        if( formulaData != null )
        {
            formulaData.setFormulaTree( fmTree );
        }
        else
        {
            formulaTree = fmTree;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public Object eval() throws ReportException
    {
        Object eval;
        Object result;
        // The tree is read once, so a change made while local variables are evaluated does not
        // affect this run.
        Evaluable formulaTree = getFormulaTree();
        // Variables of scope 0 are evaluated before the tree, unless a debugger forbids this.
        if( debugger == null || debugger.isInitLocalVariablesAllowed() )
        {
            getLocalVariables().evaluateVariablesInScope( this, 0 );
        }
        if( debugger != null )
        {
            debugger.startEval( formulaData, this );
        }
        result = null;
        try
        {
            eval = null;
            // A missing tree gives a null result, which the debugger may still replace.
            if( formulaTree != null )
            {
                eval = formulaTree.eval( this );
            }

            result = eval;
            if( debugger != null )
            {
                // A non-null value from onDone replaces the result; null keeps the evaluated
                // value.
                eval = debugger.onDone( result, formulaData, this );
                if( eval != null )
                {
                    result = eval;
                }
            }
            return result;
        }
        catch( ReportAccessDeniedException ex )
        {
            // These two exception types come before the general catch, so they leave without
            // wrapping, without attaching formula data, without onDone and without logging.
            throw ex;
        }
        catch( TotalPageCountException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            ReportException error;
            // A NullPointerException becomes FormulaErrorNullReference, a FormulaException is kept
            // as is, and any other exception is wrapped as FormulaError, each tied to the tree.
            if( ex instanceof NullPointerException )
            {
                error = FormulaCalendarUtil.createFormulaException( ErrorCode.FormulaErrorNullReference, ex, formulaTree );
            }
            else if( ex instanceof FormulaException )
            {
                error = (FormulaException)ex;
            }
            else
            {
                error = FormulaCalendarUtil.createFormulaException( ErrorCode.FormulaError, ex, formulaTree );
            }
            // Attaches the bound data when the error is a FormulaException, so the error names the
            // failing formula.
            if( error instanceof FormulaException )
            {
                ( (FormulaException)error ).setFormulaField( formulaData );
            }
            if( debugger != null )
            {
                // The debugger is told the run ended, with whatever result had been reached before
                // the exception.
                debugger.onDone( result, formulaData, this );
                if( ex instanceof FormulaStopException )
                {
                    // Under a debugger a FormulaStopException ends the run with the localized
                    // message for the key FormulaInterrupted as result instead of throwing.
                    return Msg.getMsg( "FormulaInterrupted" );
                }
            }
            // All other errors are logged and thrown.
            BaseUtils.printStackTrace( error );
            throw error;
        }
    }

    @Override
    public int computeFieldCount( boolean validate ) throws ReportException
    {
        // Remembered so that isFunctionCall reports the flag of the last call.
        this.validate = validate;
        Evaluable formulaTree = getFormulaTree();
        if( formulaTree == null )
        {
            // Without a parsed tree the fixed type 11 is returned.
            return 11;
        }
        // Name of the result variable: the user function's name, or "formula" for other formulas.
        String functionName = getFunctionName() != null ? getFunctionName() : "formula";
        // In basic syntax the result is assigned to a variable of that name, so it is declared
        // here when absent, with the type 16384 or a user function's declared return type, before
        // getValueType runs.
        if( isBasicSyntax() && getLocalVariables().get( functionName ) == null )
        {
            int type = 16384;
            if( formulaData instanceof UserFunctionLookup )
            {
                type = ( (UserFunctionLookup)formulaData ).getReturnType();
            }
            getLocalVariables().addVariable( new FormulaVariable( type, functionName, false, 0 ) );
        }

        // Runs in both syntaxes; in basic syntax its value is then ignored in favor of the result
        // variable's type.
        int type = formulaTree.getValueType( this );
        if( isBasicSyntax() )
        {
            FormulaVariable var = getLocalVariables().get( functionName );
            if( var == null )
            {
                // Reached only when the result variable is absent after the type computation.
                throw ReportExceptionFactory.createReportException( ErrorCode.RequireFormulaVar, functionName );
            }
            return var.getValueType( null );
        }
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFunctionCall()
    {
        return validate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext() throws ReportException
    {
        Evaluable formulaTree = getFormulaTree();
        if( formulaTree == null )
        {
            return;
        }
        // The tree checks its context for the formula type before evaluate times are compared.
        formulaTree.checkContext( this, formulaType );
        int evaluateTime = FormulaTypes.findEvaluateTime( formulaTree );
        int evalTime = formulaTree.getEvaluateTime( this );
        // formula type 3 is evaluated at evaluate time 2 at the earliest
        if( formulaType == 3 && 2 > evalTime )
        {
            evalTime = 2;
        }
        // Only when isConstant is true and a time was found (not -1): for example, a found time of
        // 1 against a computed time of 2 throws WrongEvalTime with both times described.
        if( isConstant() && evaluateTime != -1 && evaluateTime < evalTime )
        {
            Object[] pFormatObjs = new Object[] { FormulaTypes.describeEvaluateTime( evalTime ), FormulaTypes.describeEvaluateTime( evaluateTime ) };
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongEvalTime, pFormatObjs );
        }
    }

    /**
     * Parse if the given formula is not already parsed into the tree.
     * 
     * @throws FormulaException in any case of error
     */
    @Override
    public void parse() throws ReportException
    {
        Evaluable formulaTree = getFormulaTree();
        try
        {
            // An existing tree makes this a no-op; parsing again needs setFormulaText or clear to
            // drop the tree first.
            if( formulaTree != null )
            {
                return;
            }
            // The formula field is registered with the environment before parsing, unless the
            // engine has its own variable scopes.
            if( formulaField != null && context == null )
            {
                engine.setFormulaField( formulaField );
            }
            // The parser matches the effective syntax, and the ParseContext combines this engine,
            // the function parser and the current profile.
            ParserBase parser = engine.getParserConfig( isBasicSyntax() );
            ParseContext pContext = new ParseContext( this, this.parser, parserProfile );
            // Bound data supplies the text when present, otherwise formulaText is parsed, and the
            // new tree is stored in the same place getFormulaTree reads from.
            setFormulaTree( parser.parse( formulaData != null ? formulaData.getFormula() : formulaText, pContext ) );
        }
        catch( FormulaException ex )
        {
            // Only a FormulaException is caught; it is logged in debug mode, tagged with the bound
            // data and rethrown, while other ReportExceptions pass unchanged.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Formula '" + ( formulaData != null ? formulaData.getName() : "unbound formula" )
                                 + "' with error is:" );
                BaseUtils.debug( formulaData != null ? formulaData.getFormula() : formulaText );
            }
            ex.setFormulaField( formulaData );
            throw ex;
        }
    }

    @Override
    public Object getDefaultAttribute()
    {
        return defaultAttribute;
    }

    @Override
    public Field getCurrentField()
    {
        return currentField;
    }

    public void setFormulaType( int type )
    {
        this.formulaType = type;
    }

    public void setFormulaText( String formula )
    {
        if( formulaData != null )
        {
            formulaData.setFormula( formula );
        }
        // Only the engine's own tree is dropped here; a tree held by bound data is not touched.
        formulaTree = null;
        formulaText = formula;
    }

    /**
     * Returns the formula as an SQL string.
     * 
     * @param syn the SQL syntax to use
     * @param distinct flag passed to the SQL conversion of the formula tree
     * @param umkehr <code>true</code> to drop the formula tree when it was converted completely
     * @param fieldFilter a field filter to limit the number of fields used by this formula
     * @return the result with in parts and exceptions
     * @throws ReportException on formula or parser failing
     */
    @Override
    public ToSQLResult toSQL( SqlSyntax syn, boolean distinct, boolean umkehr, FieldFilter fieldFilter )
        throws ReportException
    {
        Evaluable formulaTree = getFormulaTree();
        ToSQLResult result = null;
        if( formulaTree != null )
        {
            // The filter stays stored after the call, and getFieldFilter returns it until the next
            // toSQL call.
            this.fieldFilter = fieldFilter != null ? fieldFilter : new FieldFilter();
            result = new ToSQLResult( syn, formulaTree );
            // Without the flag the tree is converted and kept; a conversion failure is recorded as
            // a part exception instead of being thrown.
            if( !umkehr )
            {
                try
                {
                    result.setSqlResult( formulaTree.toSql( this, syn, distinct, umkehr ) );
                }
                catch( ReportException ex )
                {
                    result.addPartExceptions( ex );
                }
            }
            else
            {
                // With the flag a FunctionNode root builds its own result, replacing the prepared
                // one, and the tree is dropped only when no non-database part is left, so a fully
                // converted formula later has no tree and eval returns null.
                if( formulaTree instanceof FunctionNode )
                {
                    result = ( (FunctionNode)formulaTree ).toSQL( this, syn, distinct, umkehr );
                    if( !result.hasNonDBPart() )
                    {
                        setFormulaTree( null );
                    }
                }
                else
                {
                    try
                    {
                        // For other roots the tree is dropped only after a successful conversion;
                        // on failure it is kept and the exception is recorded.
                        result.setSqlResult( formulaTree.toSql( this, syn, distinct, umkehr ) );
                        setFormulaTree( null );
                    }
                    catch( ReportException ex )
                    {
                        result.addPartExceptions( ex );
                    }
                }
            }
        }
        // Null when there is no tree.
        return result;
    }

    @Override
    public void optimize() throws ReportException
    {
        // When the debugger forbids optimization, the tree is kept and computeFieldCount(true)
        // runs instead.
        if( isOptimizeAllowed( getFormulaField() ) )
        {
            Evaluable formulaTree = getFormulaTree();
            if( formulaTree != null )
            {
                Evaluable newTree;
                try
                {
                    // The optimized tree replaces the old one; a FormulaException is tagged with
                    // the formula field before it is rethrown.
                    newTree = formulaTree.optimize( this );
                }
                catch( FormulaException ex )
                {
                    if( getFormulaField() != null )
                    {
                        ex.setFormulaField( getFormulaField() );
                    }
                    throw ex;
                }
                setFormulaTree( newTree );
            }
            // Bound data is marked optimized even when there is no tree.
            if( formulaData != null )
            {
                formulaData.setOptimized();
            }
        }
        else
        {
            computeFieldCount( true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOptimizeAllowed( IFormulaData formulaFieldData )
    {
        return debugger == null || debugger.isOptimizeAllowed( formulaFieldData );
    }

    @Override
    public int getEvaluateTime() throws ReportException
    {
        try
        {
            Evaluable formulaTree = getFormulaTree();
            if( formulaTree == null )
            {
                // A missing tree gives evaluate time 0.
                return 0;
            }
            return formulaTree.getEvaluateTime( this );
        }
        catch( FormulaException ex )
        {
            if( formulaData != null )
            {
                ex.setFormulaField( formulaData );
            }
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isVolatile()
    {
        Evaluable formulaTree = getFormulaTree();
        // One FunctionNode wrapper is unwrapped; the result is true only when the expression
        // inside is a ConstantValue, and false for a missing tree.
        if( formulaTree instanceof FunctionNode )
        {
            formulaTree = ( (FunctionNode)formulaTree ).getExpression();
        }
        return formulaTree instanceof ConstantValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() throws ReportException
    {
        // Parses on demand, so parse errors propagate; true only when parsing still leaves no
        // tree.
        if( getFormulaTree() == null )
        {
            parse();
        }
        return getFormulaTree() == null;
    }

    @Override
    public int getNullBehavior()
    {
        if( formulaField != null )
        {
            return formulaField.getNullBehavior();
        }
        return nullBehavior;
    }

    /**
     * Sets the behaviour for NULL value.
     * 
     * @param nullBehavior the behaviour.
     * @see #getNullBehavior()
     */
    public void setNullBehavior( int nullBehavior )
    {
        this.nullBehavior = nullBehavior;
    }

    /**
     * Sets the referencing of the parsed formula tree.
     * 
     * @throws ReportException any error
     */
    public void initReferencing() throws ReportException
    {
        // Runs only with bound data and a parsed tree.
        if( formulaData != null && getFormulaTree() != null )
        {
            getFormulaTree().setReferencing( this );
        }
    }

    /**
     * Sets the variable scopes to use instead of the scopes of the environment.
     */
    public void setContext( VariableScopes context )
    {
        this.context = context;
    }

    @Override
    public String toString()
    {
        if( getFormulaTree() != null )
        {
            return "FormulaEngine for parsed formula: " + getFormulaTree();
        }
        else
        {
            return "FormulaEngine for formula string: "
                   + ( formulaData != null ? formulaData.getFormula() : formulaText );
        }
    }

    protected void clear()
    {
        // reset relevant content
        setFormulaTree( null );
        // Drops the tree, the evaluable and the body together, and clears the formula field's
        // references, so the next parse starts from the text.
        setEvaluable( null );
        setFormulaBody( (AstFormulaBody)null );
        if( formulaField != null )
        {
            formulaField.resetReferences();
        }
    }

    @Override
    public void setName( String functionNameFromMember )
    {
        // The profile is looked up by name, and clear() then forces the next parse to use it.
        this.parserProfile = ProfileRegistry.getProfile( functionNameFromMember );
        clear();
    }

    /**
     * @return the settings
     */
    @Override
    public FormulaContext getSettings()
    {
        return engine.getSettings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRecursionDepth()
    {
        // Returns 602 for user functions and 601 otherwise.
        return formulaData instanceof UserFunction ? 602 : 601;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFieldEvaluated()
    {
        return formulaData instanceof UserFunction;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFunctionName()
    {
        if( formulaData instanceof UserFunction )
        {
            // Non-null only for user functions, which also name the basic-syntax result variable
            // in computeFieldCount.
            return formulaData.getName();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReferenceHolder getReferenceHolder()
    {
        if( formulaData instanceof ReferenceHolder )
        {
            return (ReferenceHolder)formulaData;
        }
        return null;
    }
    
    @Override
    public void setLeavePrompts(boolean leavePrompts) {
      this.leavePrompts = leavePrompts;
    }

    @Override
    public boolean isBatchMode() {
      // Reports the flag stored by setLeavePrompts.
      return leavePrompts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldFilter getFieldFilter()
    {
        // The filter last set by toSQL, or the initial empty one.
        return fieldFilter;
    }
}

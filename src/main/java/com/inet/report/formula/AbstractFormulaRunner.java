/*
 * Evaluates a parsed formula tree and carries the runtime context that the tree's nodes read and
 * update while they work: the loop and recursion limits, the current loop and block, local
 * variables, null behavior and an optional debugger. A runner is either bound to an IFormulaData
 * storage, which then supplies the tree, syntax, formula text and local variables, or unbound, in
 * which case its own fields serve. The usual sequence is parse() to build the tree, which does
 * nothing if a tree already exists, then checkContext, getValueType, optimize or toSql as needed,
 * then eval(). getFormulaState and restoreFormulaState save and restore the counters and the bound
 * field around a nested evaluation.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.TotalPageException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.ASTUtils;
import com.inet.report.formula.ast.FormulaRoot;
import com.inet.report.formula.ast.Loop;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.debug.DebugBreakException;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.Parser;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.profiles.ParserProfileFactory;
import com.inet.report.formula.parser.profiles.ParserProfileImpl;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * The superclass of formula runners containing the implementation of all
 * clients.
 */
public abstract class AbstractFormulaRunner implements IFormulaRunner, IFormulaEngine {

    /** The default maximum loop count. */
    public static final int MAX_LOOP_DEFAULT = 100000;

    /** The default maximum recursion depth. */
    public static final int MAX_RECURSION_DEFAULT = 25;

    private static final long serialVersionUID = 3070364327435303738L;

    /**
     * Bound formula data; when non-null it wins over fmTree, basicFmSyntax, localvar and
     * formulaString, which are read only while this is null.
     */
    private transient IFormulaData storage;

    /**
     * Set only when the bound data is a FormulaField; binding other data or null leaves the
     * previous value here, and it still drives getNullBehavior and isDefaultNullBehavior.
     */
    private transient FormulaField currentFmField;

    /**
     * Replaced on each toSql call that has a tree, by the given filter or a fresh empty one, and
     * returned by getFieldFilter.
     */
    private transient FieldFilter filter = new FieldFilter();

    private transient Evaluable fmTree;

    private boolean basicFmSyntax;

    /**
     * Passed to the tree in checkContext; the value 3 also raises the required evaluate time to at
     * least 2 there.
     */
    private int formulaType;

    /**
     * incrementLoopCounter throws once loopCounter passes this limit, so with the default of
     * 100000 the 100001st increment fails.
     */
    private int maxLoops = MAX_LOOP_DEFAULT;

    /**
     * Not reset by eval(); only getFormulaState(true) and FormulaState.restore change it besides
     * incrementLoopCounter, so it accumulates over evaluations of the same runner.
     */
    private int loopCounter = 0;

    private int maxRecursion = MAX_RECURSION_DEFAULT;

    /**
     * Moved up and down by updateRecursionCounter and not saved in FormulaState.
     */
    private int recursionCounter = 0;

    private Loop currentLoop;

    private Evaluable currentBlock;

    private boolean isDesignEnvironment = false;

    private boolean isLeavePrompts = false;

    /**
     * Null means no debugger; eval, handleCall, handleException and isOptimizeAllowed all branch
     * on it.
     */
    private IFormulaDebugger debug;

    private final IFormulaRenderer formula;

    private final ASTUtils fmUtils;

    private transient Variables localvar;

    private Object defaultValue;

    private Field currentField;

    private String formulaString;

    private int nullBehavior = 0;

    private FunctionFactory factory = null;

    private ParserProfileImpl profile = ParserProfileFactory.FORMULA_DEFAULT;

    private IVariableReferences references;

    /**
     * Holds the flag from the last getValueType call and is reported by isValidatingRun; starts as
     * true.
     */
    private boolean validate = true;

    /**
     * Non-null while a user function call is being evaluated under the debugger, so nested user
     * function calls are routed to debug.handleCall instead of starting a second debug session.
     */
    private UserFunctionImpl currentFunction;

    /**
     * Snapshot of the bound field, loop limit and counter, recursion limit, syntax flag and null
     * behavior, handed out as an opaque Object by getFormulaState.
     */
    private class FormulaState {

        private transient FormulaField currentFmField;

        private int maxLoops = MAX_LOOP_DEFAULT;

        private int loopCounter = 0;

        private final boolean isBasic;

        private int storedNullBehvaior;

        private int maxRecursion;

        private FormulaState( FormulaField currentFmField, int maxLoops, int maxRecursion, int loopCounter, boolean isBasic,
                      int storedNullBehvaior ) {
            super();
            this.currentFmField = currentFmField;
            this.maxLoops = maxLoops;
            this.maxRecursion = maxRecursion;
            this.loopCounter = loopCounter;
            this.isBasic = isBasic;
            this.storedNullBehvaior = storedNullBehvaior;
        }

        /**
         * setCurrentFmField rebinds storage to the saved field, so a null snapshot field leaves
         * the runner unbound; the syntax flag and null behavior are written straight to the fields
         * without touching the storage.
         */
        private void restore() {
            AbstractFormulaRunner.this.setCurrentFmField( currentFmField );
            AbstractFormulaRunner.this.basicFmSyntax = isBasic;
            AbstractFormulaRunner.this.nullBehavior = storedNullBehvaior;
            AbstractFormulaRunner.this.maxLoops = maxLoops;
            AbstractFormulaRunner.this.maxRecursion = maxRecursion;
            AbstractFormulaRunner.this.loopCounter = loopCounter;
        }
    }

    /**
     * Constructor.
     * 
     * @param formula The formula interface.
     * @param fmUtils The formula utils.
     * @param factory The function factory.
     * @param defaultValue The attribute.
     * @param currentField The current field.
     */
    public AbstractFormulaRunner( IFormulaRenderer formula, ASTUtils fmUtils, FunctionFactory factory,
            Object defaultValue, Field currentField ) {
        this.formula = formula;
        this.fmUtils = fmUtils;
        this.factory = factory;
        this.defaultValue = defaultValue;
        this.currentField = currentField;
        // Without a renderer there is no debugger until setDebug supplies one.
        this.debug = formula != null ? formula.getDebugger() : null;
    }

    @Override
    public Evaluable getCurrentBlock() {
        return currentBlock;
    }

    @Override
    public FormulaField getCurrentFmField() {
        return currentFmField;
    }

    @Override
    public Loop getCurrentLoop() {
        return currentLoop;
    }

    @Override
    public Object getFormulaState( boolean resetLoops ) {
        // The snapshot is taken before the reset, so restoring it gives the caller back its own
        // limit and counter rather than the fresh ones.
        FormulaState ret =
                new FormulaState( currentFmField, maxLoops, maxRecursion, loopCounter, isBasicSyntax(),
                                  getNullBehavior() );
        if( resetLoops ) {
            maxLoops = MAX_LOOP_DEFAULT;
            loopCounter = 0;
        }
        return ret;
    }

    @Override
    public ASTUtils getFormulaUtils() {
        return fmUtils;
    }

    @Override
    public SummaryField getOrCreateSummaryField( com.inet.report.formula.ast.Field field, Position position )
            throws ReportException {
        return formula.getOrCreateSummaryField( field, position );
    }

    @Override
    public IVariableReferences getVariableReferences() {
        // Explicitly set references take precedence over those the renderer supplies.
        if( references != null ) {
            return references;
        }
        return formula.getVariableReferences();
    }

    @Override
    public Object handleCall( Evaluable func, Position pos, int numArgs, IFormulaRunner runner ) throws ReportException {
        // Without a debugger nothing is evaluated here and null is returned.
        if( debug == null ) {
            return null;
        }
        // For the outermost user function call, the debugger is told the evaluation is starting
        // and the call is evaluated through ASTUtils.getEvalValue. The finally block always
        // reports to onDone and clears currentFunction, so the next top-level call can start a new
        // session even after an exception; in that case ret is still null and the exception
        // propagates. A non-null value from onDone replaces the computed value.
        if( currentFunction == null && func instanceof UserFunctionCall ) {
            currentFunction = ( (UserFunctionCall)func ).getCalledFunction();
            debug.startEval( currentFunction, runner );
            Object ret = null;
            Object done = null;
            try {
                ret = ASTUtils.getEvalValue( func, pos, numArgs, runner );
            } finally {
                done = debug.onDone( ret, currentFunction, runner );
                currentFunction = null;
            }
            return done != null ? done : ret;
        }
        return debug.handleCall( func, pos, numArgs, runner );
    }
    
    @Override
    public void handleException( Evaluable func, Position pos, int numArgs, IFormulaRunner runner,
                                 Throwable exception ) throws ReportException {
        // A debugger takes over the exception entirely; otherwise ReportException,
        // RuntimeException and Error are rethrown unchanged and any other (checked) throwable is
        // wrapped in a ReportException.
        if( debug != null ) {
            debug.handleException( func, pos, numArgs, runner, exception );
            return;
        }
        if( exception instanceof ReportException ) {
            throw (ReportException)exception;
        }
        if( exception instanceof RuntimeException ) {
            throw (RuntimeException)exception;
        }
        if( exception instanceof Error ) {
            throw (Error)exception;
        }
        throw ReportExceptionFactory.createReportExceptionWithCause( exception );
    }

    @Override
    public void incrementLoopCounter( Position pos ) throws FormulaException {
        loopCounter++;
        if( loopCounter > maxLoops ) {
            throw FormulaUtils.createFormulaException( ErrorCode.LoopCounterExceeded, pos, new Integer( maxLoops ) );
        }
    }

    @Override
    public void setMaxRecusionDeepth( int count ) {
        this.maxRecursion = count;
    }

    @Override
    public void updateRecursionCounter( boolean add, Position pos ) throws FormulaException {
        if( add ) {
            recursionCounter++;
        } else {
            recursionCounter--;
        }
        // The check runs after both increments and decrements, but only an increment can push the
        // counter over; with the default of 25, the 26th nested level throws.
        if( recursionCounter > maxRecursion ) {
            throw FormulaUtils.createFormulaException( ErrorCode.RecursionCounterExceeded, pos,
                                                       new Integer( maxRecursion ) );
        }
    }

    @Override
    public boolean isBasicSyntax() {
        // setBasic stores 1002 for Basic and 1001 otherwise, so when bound the answer comes from
        // the storage rather than the basicFmSyntax field.
        if( storage != null ) {
            return storage.getSyntax() == 1002;
        }
        return basicFmSyntax;
    }

    /**
     * Sets whether the formula uses Basic syntax.
     * 
     * @param isBasic If <code>true</code> Basic syntax is used.
     */
    public void setBasic( boolean isBasic ) {
        if( storage != null ) {
            storage.setSyntax( isBasic ? 1002 : 1001 );
        }
        basicFmSyntax = isBasic;
    }

    @Override
    public boolean isDefaultNullBehavior() {
        // Reads only the bound FormulaField; the nullBehavior field set by setNullBehavior is not
        // consulted here.
        if( currentFmField != null ) {
            return currentFmField.getNullBehavior() == 0;
        }
        return true;
    }

    @Override
    public boolean isDebug() {
        return debug != null;
    }

    @Override
    public boolean isDesignEnvironment() {
        return isDesignEnvironment;
    }

    /**
     * Parses the given formula field and returns its formula tree.
     * 
     * @param formulaField the formula field
     */
    @Override
    public Evaluable parse( FormulaField formulaField ) throws ReportException {
        // The runner returned by createFormulaRunner is discarded; the result is whatever tree the
        // field holds afterwards.
        formula.createFormulaRunner( formulaField, null, null );
        return formulaField.getFormulaTree();
    }

    @Override
    public void registerTranslationKey( Evaluable func ) {
        formula.registerTranslationKey( func );
    }

    @Override
    public void restoreFormulaState( Object state ) {
        // Anything that is not a FormulaState, including null, is ignored without error.
        if( state instanceof FormulaState ) {
            ( (FormulaState)state ).restore();
        }
    }

    @Override
    public void setCurrentBlock( Evaluable curBlock ) {
        currentBlock = curBlock;
    }

    @Override
    public void setCurrentFmField( IFormulaData formulaData ) {
        // Storage is replaced even by null or non-field data, which unbinds or rebinds the tree,
        // syntax and local variables at once.
        storage = formulaData;
        if( formulaData instanceof FormulaField ) {
            currentFmField = (FormulaField)formulaData;
        }
    }

    @Override
    public void setCurrentLoop( Loop curLoop ) {
        currentLoop = curLoop;
    }

    @Override
    public void setDebug( IFormulaDebugger debug ) {
        this.debug = debug;
    }

    @Override
    public void setDesignEnvironment( boolean designEnvironment ) {
        this.isDesignEnvironment = designEnvironment;
    }

    @Override
    public void setMaxLoops( int maxLoops ) {
        this.maxLoops = maxLoops;
    }

    @Override
    public Variables getLocalVariables() {
        if( storage != null ) {
            return storage.getLocalVariables();
        }
        // The unbound variable set is created lazily and then reused across calls.
        if( localvar == null ) {
            localvar = new Variables();
        }
        return localvar;
    }

    @Override
    public void clearLocalVariables() {
        // Clearing an unbound runner that never asked for its variables does nothing, since
        // localvar is still null.
        if( storage != null ) {
            storage.clearLocalVariables();
        } else if( localvar != null ) {
            localvar.clear();
        }
    }

    /**
     * Returns the tree of a FormulaField.
     * 
     * @return The parsed formula tree.
     */
    public Evaluable getFormulaTree() {
        if( storage != null ) {
            return storage.getFormulaTree();
        }
        return fmTree;
    }

    /**
     * Sets the formula tree of a FormulaField.
     * 
     * @param tree The parsed formula tree.
     */
    public void setFormulaTree( Evaluable tree ) {
        if( storage != null ) {
            storage.setFormulaTree( tree );
        } else {
            fmTree = tree;
        }
    }

    @Override
    public final Object eval() throws ReportException {
        // Local variables are reset before every run unless a debugger forbids it, then the
        // debugger is told the run starts. A null tree yields null. A non-null value from
        // debug.onDone replaces the result.
        Object obj = null;
        Evaluable ast = getFormulaTree();
        if( debug == null || debug.isInitLocalVariablesAllowed() ) {
            getLocalVariables().initAll( this, 0 );
        }
        if( debug != null ) {
            debug.startEval( storage, this );
        }
        try {

            if( ast != null ) {
                obj = ast.eval( this );
            }
            if( debug != null ) {
                Object done = debug.onDone( obj, storage, this );
                if( done != null ) {
                    return done;
                }
            }
            return obj;
        } catch( Exception ex ) {
            // Rethrown first, so this exception is neither wrapped, tagged with the field,
            // reported to the debugger nor printed.
            if( ex instanceof TotalPageException ) {
                throw ex;
            }
            ReportException rpex = null;
            // A NullPointerException becomes a null-reference formula error, FormulaException
            // passes through, and any other exception becomes a general formula error tied to the
            // tree.
            if( ex instanceof NullPointerException ) {
                rpex = FormulaUtils.createFormulaException( ErrorCode.FormulaErrorNullReference, ex, ast );
            } else if( ex instanceof FormulaException ) {
                rpex = (ReportException)ex;
            } else {
                rpex = FormulaUtils.createFormulaException( ErrorCode.FormulaError, ex, ast );
            }
            if (rpex instanceof FormulaException) {
                ((FormulaException)rpex).setFormulaField(storage);
            }
            // The debugger is notified on failure as well; a debug break is then turned into a
            // localized interruption message returned as the value instead of an exception.
            if( debug != null ) {
                // notify the debugger that the evaluation has ended
                debug.onDone( obj, storage, this );

                if( ex instanceof DebugBreakException ) {
                    return Msg.getMsg( "FormulaInterrupted" );
                }
            }
            BaseUtils.printStackTrace( rpex );
            throw rpex;
        }
    }

    @Override
    public int getValueType( boolean validate ) throws ReportException {
        this.validate = validate;
        Evaluable ast = getFormulaTree();
        // A runner without a tree reports 11 without checking syntax.
        if( ast == null ) {
            return 11;
        }
        String name = getFunctionName() != null ? getFunctionName() : "formula";
        // In Basic syntax the formula's result is the variable named after the user function, or
        // "formula" otherwise. If it is missing, it is declared with type 16384, or with a user
        // function's expected type, so the tree can assign to it; it stays in the local variables,
        // so later calls skip the declaration.
        if( isBasicSyntax() && getLocalVariables().get( name ) == null ) {
            int type = 16384;
            if( storage instanceof UserFunctionImpl ) {
                type = ( (UserFunctionImpl)storage ).getExpectedValueType();
            }
            // declare temporary variable for first evaluation
            getLocalVariables().put( new Variable( type, name, false, 0 ) );
        }
        int type = ast.getValueType( this );
        if( isBasicSyntax() ) {
            // get type from temporary variable
            Variable fmVar = getLocalVariables().get( name );
            if( fmVar == null ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.RequireFormulaVar, name );
            }
            // The tree's own type is discarded in Basic syntax and replaced by the type the result
            // variable ended up with.
            type = fmVar.getValueType( null );
        }
        return type;
    }

    @Override
    public boolean isValidatingRun() {
        return validate;
    }

    @Override
    public void checkContext() throws ReportException {
        Evaluable ast = getFormulaTree();
        if( ast == null ) {
            return;
        }
        ast.checkContext( this, formulaType );
        // Example: formulaType 3 and a tree time of 1 give time 2; in the design environment a
        // known default time of 1 (anything but -1) is then earlier than 2, and WrongEvalTime is
        // thrown naming both times as text.
        int defTime = Formula.getDefaultEvaluateTime( ast );
        int time = ast.getEvaluateTime( this );
        if( formulaType == 3 ) {
            // formula type 3 is raised to at least evaluate time 2
            if( 2 > time ) {
                time = 2;
            }
        }
        if( isDesignEnvironment() && defTime != -1 && defTime < time ) {
            Object[] replacement = { Formula.evaluateTimeToString( time ), Formula.evaluateTimeToString( defTime ) };
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongEvalTime, replacement );
        }
    }

    @Override
    public void parse() throws ReportException {
        Evaluable ast = getFormulaTree();
        try {
            // An existing tree is kept; clear(), setParserProfile or an unbound setFormulaString
            // is needed to force a reparse.
            if( ast != null ) {
                return;
            }
            // Variable references of the bound field are reset only when no explicit references
            // were set.
            if( currentFmField != null && references == null ) {
                formula.resetVariableRefs( currentFmField );
            }
            // The parser depends on the syntax, and the context carries this runner, the function
            // factory and the parser profile; the text comes from the storage when bound.
            Parser parser = formula.getParser( isBasicSyntax() );
            ParserContext ctx = new ParserContext( this, factory, profile );
            ast = parser.parse( storage != null ? storage.getFormula() : formulaString, ctx );
            setFormulaTree( ast );
        } catch( FormulaException rpe ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Formula '" + ( storage != null ? storage.getFormula() : "unbound formula" )
                    + "' with error is:" );
                BaseUtils.debug( storage != null ? storage.getFormula() : formulaString );
            }
            // Only FormulaException is logged and tagged with the bound data; other
            // ReportExceptions from parsing propagate unchanged.
            rpe.setFormulaField( storage );
            throw rpe;
        }
    }

    @Override
    public Object getDefaultAttribute() {
        return defaultValue;
    }

    @Override
    public Field getCurrentField() {
        return currentField;
    }

    /**
     * Returns the formula type.
     * 
     * @return the formulaType
     */
    public int getFormulaType() {
        return formulaType;
    }

    public void setFormulaType( int formulaType ) {
        this.formulaType = formulaType;
    }

    /**
     * Sets the factory
     * 
     * @param factory the factory
     */
    public void setFactory( FunctionFactory factory ) {
        this.factory = factory;
    }

    /**
     * sets the formula string.
     * 
     * @param formulaString the formula string
     */
    public void setFormulaString( String formulaString ) {
        if( storage != null ) {
            storage.setFormula( formulaString );
        }
        // Clearing fmTree makes the next parse() rebuild the tree for an unbound runner; a bound
        // storage keeps its own tree.
        fmTree = null;
        this.formulaString = formulaString;
    }

    @Override
    public ToSQLResult toSql( SqlSyntax sqlSyntax, boolean requiresString, boolean splitDB, FieldFilter filter )
            throws ReportException {
        // Returns null when there is no tree. Conversion errors are collected on the result rather
        // than thrown.
        ToSQLResult result = null;
        Evaluable ast = getFormulaTree();
        if( ast != null ) {
            this.filter = filter != null ? filter : new FieldFilter();
            result = new ToSQLResult( sqlSyntax, ast );
            if( !splitDB ) {
                try {
                    result.setSqlResult( ast.toSql( this, sqlSyntax, requiresString, splitDB ) );
                } catch( ReportException e ) {
                    result.addPartExceptions( e );
                }
            } else {
                // In split mode a FormulaRoot is converted partially; once no part remains outside
                // the database the tree is dropped, so getFormulaTree returns null and a later
                // eval yields null.
                if( ast instanceof FormulaRoot ) {
                    result = ( (FormulaRoot)ast ).toSqlPartial( this, sqlSyntax, requiresString, splitDB );
                    if( !result.hasNonDBPart() ) {
                        setFormulaTree( null );
                    }
                } else {
                    try {
                        result.setSqlResult( ast.toSql( this, sqlSyntax, requiresString, splitDB ) );
                        // A fully converted tree that is not a FormulaRoot is dropped the same
                        // way, but only when conversion succeeded.
                        setFormulaTree( null );
                    } catch( ReportException e ) {
                        result.addPartExceptions( e );
                    }
                }
            }
        }
        return result;
    }

    public abstract int getDatasourceCount();

    @Override
    public void optimize() throws ReportException {
        // optimization not allowed: only calculate the value type
        if( !isOptimizeAllowed( getCurrentFmField() ) ) {
            getValueType( true );
            return;
        }
        Evaluable ast = getFormulaTree();
        if( ast != null ) {
            try {
                // The optimized tree replaces the old one; an optimization failure leaves the old
                // tree in place and is tagged with the current field.
                ast = ast.optimize( this );
            } catch( FormulaException e ) {
                if( getCurrentFmField() != null ) {
                    e.setFormulaField( getCurrentFmField() );
                }
                throw e;
            }
            setFormulaTree( ast );
        }
        if( storage != null ) {
            storage.setOptimized();
        }
    }

    @Override
    public boolean isOptimizeAllowed( IFormulaData storage ) {
        return debug == null || debug.isOptimizeAllowed( storage );
    }

    @Override
    public int getEvaluateTime() throws ReportException {
        try {
            Evaluable ast = getFormulaTree();
            // A missing tree reports evaluate time 0; tree errors are tagged with the bound data
            // before being rethrown.
            if( ast == null ) {
                return 0;
            }
            return ast.getEvaluateTime( this );
        } catch( FormulaException e ) {
            if( storage != null ) {
                e.setFormulaField( storage );
            }
            throw e;
        }

    }

    @Override
    public boolean isConstant() {
        // One FormulaRoot wrapper is unwrapped; the formula is constant only when what remains is
        // an Objekt, so a null tree counts as not constant.
        Evaluable ast = getFormulaTree();
        if( ast instanceof FormulaRoot ) {
            ast = ( (FormulaRoot)ast ).getSubNode();
        }
        return ast instanceof Objekt;
    }

    @Override
    public boolean isEmpty() throws ReportException {
        // Parses on demand, so parser errors surface here; the formula is empty only when parsing
        // still leaves no tree.
        if( getFormulaTree() == null ) {
            parse();
        }
        return getFormulaTree() == null;
    }

    @Override
    public int getNullBehavior() {
        // The nullBehavior field is used only while no FormulaField is bound.
        if( currentFmField != null ) {
            return currentFmField.getNullBehavior();
        }
        return nullBehavior;
    }

    /**
     * Sets the null behavior of the formula.
     * 
     * @param nullBehavior the null behavior.
     */
    public void setNullBehavior( int nullBehavior ) {
        this.nullBehavior = nullBehavior;
    }

    /**
     * Updates the references of all variables for a formula.
     * 
     * @throws ReportException if expander or function not found.
     */
    public void setReferencing() throws ReportException {
        // An unbound runner has no references to update, so nothing happens.
        if( storage != null ) {
            Evaluable ast = getFormulaTree();
            if( ast != null ) {
                ast.setReferencing( this );
            }
        }
    }

    /**
     * Sets the variable references to use.
     * 
     * @param references the var references.
     */
    public void setVariableReferences( IVariableReferences references ) {
        this.references = references;
    }

    @Override
    public String toString() {
        // Falls back to the formula text, from the storage when bound, when no tree exists yet.
        if( getFormulaTree() != null ) {
            return "FormulaEngine for parsed formula: " + getFormulaTree();
        }
        return "FormulaEngine for formula string: " + ( storage != null ? storage.getFormula() : formulaString );
    }

    /**
     * Drops the tree and the loop and block context and resets the field's references, so the next
     * parse() rebuilds everything.
     */
    protected void clear() {
        setFormulaTree( null );
        setCurrentBlock( null );
        setCurrentLoop( null );
        if( currentFmField != null ) {
            currentFmField.resetReferences();
        }
    }

    @Override
    public void setParserProfile( String profilName ) {
        // Clearing after the profile change forces the tree to be reparsed under the new profile.
        profile = ParserProfileFactory.getProfile( profilName );
        clear();

    }

    @Override
    public IFormulaRunner getStaticUnboundRunner() {
        return formula.getStaticUnboundRunner();
    }

    @Override
    public int getVariableDefaultScope() {
        // Bound user functions get 602 and everything else 601.
        return storage instanceof UserFunction ? 602
                : 601;
    }

    @Override
    public boolean useVariableReferences() {
        return storage instanceof UserFunction;
    }

    @Override
    public String getFunctionName() {
        // This name is also the result variable getValueType uses in Basic syntax; null makes that
        // code fall back to "formula".
        if( storage instanceof UserFunction ) {
            return storage.getName();
        }
        return null;
    }

    @Override
    public ReferenceHolder getReferenceHolder() {
        if( storage instanceof ReferenceHolder ) {
            return (ReferenceHolder)storage;
        }
        return null;
    }

    @Override
    public void setLeavePrompts( boolean isLeavePrompts ) {
        this.isLeavePrompts = isLeavePrompts;
    }

    @Override
    public boolean isLeavePrompts() {
        return isLeavePrompts;
    }

    @Override
    public FieldFilter getFieldFilter() {
        return filter;
    }
}

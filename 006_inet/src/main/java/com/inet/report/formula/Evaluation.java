/*
 * Evaluates one formula and serves as the EvalContext that tree nodes call back into while the
 * formula is parsed, type-checked, optimized, translated to SQL and evaluated. The formula lives
 * either in bound IFormulaData or in this object's own text and tree. Tree, syntax, local
 * variables and null behavior are read from the bound data when it is present and from fields
 * otherwise, so the same getters work bound and unbound. A typical order is: evaluateStep parses
 * lazily through the host's parser, checkContext and getValueType validate, resetState optimizes,
 * and getValue runs the tree after initializing local variables. Loop and recursion counters, fed
 * by nodes through enterPosition and enterPositionChecked, abort runaway formulas. An optional
 * debugger can intercept calls, results and exceptions, and getResult and setResult save and
 * restore the mutable settings around nested evaluations.
 */
package com.inet.report.formula;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.TotalPageCountException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.AstFactory;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.DelegatingNode;
import com.inet.report.formula.ast.ForLoopNode;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.debug.FormulaStopException;
import com.inet.report.formula.debug.IFormulaDebugger;
import com.inet.report.formula.parser.Parser;
import com.inet.report.formula.parser.ParserContext;
import com.inet.report.formula.parser.profiles.ProfileChecker;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
import com.inet.report.i18n.Msg;
import com.inet.report.i18n.ReportErrorCode;

/**
 * Formula engine base class. It is responsible for evaluation of formula strings or trees.
 */
public abstract class Evaluation implements FormulaElement, EvalContext
{

    /**
     * When non-null, this data owns the formula text, tree, syntax and local variables, and the
     * unbound fields below are bypassed.
     */
    private transient IFormulaData formulaData;

    /**
     * Same object as formulaData when that is a FormulaField; SavedState.restore also writes it
     * directly.
     */
    private transient FormulaField formulaField;

    /**
     * Replaced on each toSQL call that has a tree, with the caller's filter or a new empty one.
     */
    private transient FieldFilter fieldFilter = new FieldFilter();

    /**
     * Tree used only while no formulaData is bound.
     */
    private transient Evaluable formulaTree;

    private boolean basicSyntax;

    private int formulaType;

    /**
     * Maximum number of enterPosition calls before evaluation aborts; getResult(true) puts it back
     * to 100000.
     */
    private int loopLimit = 100000;

    /**
     * Count of enterPosition calls since the last reset; getValue itself does not reset it.
     */
    private int loopCounter = 0;

    /**
     * Maximum nesting depth checked by enterPositionChecked; setErrorBehavior changes it.
     */
    private int recursionLimit = 25;

    private int recursionDepth = 0;

    private ForLoopNode rootNode;

    private Evaluable evaluable;

    /**
     * Returned by isConstant; when true, checkContext compares the tree's evaluate time with the
     * time its nodes need.
     */
    private boolean checkEvalTime = false;

    /**
     * Stored by setEnabled and returned by isCancelled.
     */
    private boolean allowReferences = false;

    /**
     * Optional; while null, handleCall returns null and handleException rethrows.
     */
    private IFormulaDebugger debugger;

    private final FormulaHost host;

    private final AstFactory expressionEvaluator;

    /**
     * Local variables used if no formula data is bound. Created lazily when first needed.
     */
    private transient VariableMap localVariables;

    private Object defaultAttribute;

    private Field currentField;

    /**
     * Formula source used by evaluateStep and toString when no formulaData is bound.
     */
    private String formulaText;

    /**
     * Used only while formulaField is null; otherwise the field's own null behavior wins.
     */
    private int nullBehavior = 0;

    private com.inet.report.formula.parser.FormulaParser parser = null;

    /**
     * Passed into every ParserContext; changing it through setName also clears the parsed tree.
     */
    private ProfileChecker parserProfile = ProfileRegistry.DEFAULT_CHECKER;

    /**
     * When set, replaces the host's variable scopes and stops evaluateStep from binding
     * formulaField to the host.
     */
    private ReferenceStore functionContext;

    /**
     * Last forValidation flag passed to getValueType and reported by isParsing; starts as true.
     */
    private boolean validateOnly = true;

    /**
     * User function whose call is being debugged; set only while handleCall runs a top-level
     * UserFunctionCall.
     */
    private UserFunctionImpl userFunction;

    public Evaluation(FormulaHost host, AstFactory expressionEvaluator, com.inet.report.formula.parser.FormulaParser parser, Object defaultAttribute,
                      Field currentField )
    {
        this.host = host;
        this.expressionEvaluator = expressionEvaluator;
        this.parser = parser;
        this.defaultAttribute = defaultAttribute;
        this.currentField = currentField;
        // Takes the host's debugger at construction; setDebugger can replace it later.
        this.debugger = host != null ? host.getFormulaDebugger() : null;
    }

    @Override
    public Evaluable getRootEvaluable()
    {
        return evaluable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFormulaField()
    {
        return formulaField;
    }

    @Override
    public UserFunction getCurrentUserFunction()
    {
        return userFunction;
    }

    @Override
    public ForLoopNode getRootNode()
    {
        return rootNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getResult( boolean reset )
    {
        // Snapshots the current settings so a nested evaluation can change them; the caller passes
        // the object back to setResult to restore them.
        SavedState savedState = new SavedState( formulaField, loopLimit, recursionLimit, loopCounter, isBasicSyntax(), getNullBehavior() );
        // With reset, the next evaluation starts with the default loop limit and a zero counter,
        // while the snapshot keeps the old values.
        if( reset )
        {
            loopLimit = 100000;
            loopCounter = 0;
        }
        return savedState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AstFactory getAstAttributes()
    {
        return expressionEvaluator;
    }

    @Override
    public SummaryField createSummary( com.inet.report.formula.ast.SummaryNode field, SourcePosition position ) throws ReportException
    {
        return host.createSummary( field, position );
    }

    @Override
    public ReferenceStore getVariableScopes()
    {
        // A function context, when set, replaces the host's scopes entirely instead of being
        // combined with them.
        return functionContext != null ? functionContext : host.getVariableScopes();
    }

    @Override
    public Object handleCall( Evaluable evaluable, SourcePosition lastPosition, int recursionDepth, EvalContext formulaEvaluator ) throws ReportException
    {
        // Without a debugger nothing is intercepted and null is returned.
        Object evalResult = null;
        if( debugger != null )
        {
            // Only the outermost user function call is wrapped here; while userFunction is set,
            // nested calls take the other branch.
            if( userFunction == null && evaluable instanceof UserFunctionCall )
            {
                userFunction = ( (UserFunctionCall)evaluable ).getUserFunction();
                Object ret = null;
                Object result2 = null;
                try
                {
                    ret = AstFactory.evaluateWithDebug( evaluable, lastPosition, recursionDepth, formulaEvaluator );
                }
                finally
                {
                    // Runs in finally so userFunction is cleared even if evaluation throws;
                    // otherwise later calls would still be treated as inside the function.
                    result2 = debugger.onDone( ret, userFunction, formulaEvaluator );
                    userFunction = null;
                }
                // A non-null value from the debugger replaces the computed result.
                evalResult = result2 != null ? result2 : ret;
            }
            else
            {
                // activate the Scope
                if( userFunction != null && evaluable instanceof DelegatingNode )
                {
                    debugger.startEval( userFunction, formulaEvaluator );
                }
                // Every other call is handed to the debugger, which produces the result.
                evalResult = debugger.handleCall( evaluable, lastPosition, recursionDepth, formulaEvaluator );
            }
        }
        return evalResult;
    }

    @Override
    public void handleException( Evaluable evaluable, SourcePosition lastPosition, int recursionDepth, EvalContext formulaEvaluator, Throwable exception )
        throws ReportException
    {
        if( debugger != null )
        {
            // The debugger decides what happens; if it returns normally, nothing is rethrown here.
            debugger.handleException( evaluable, lastPosition, recursionDepth, formulaEvaluator, exception );
        }
        else
        {
            // Without a debugger the exception is rethrown with its own type where the signature
            // allows, and any other checked throwable is wrapped in a ReportException.
            if( exception instanceof ReportException )
            {
                throw (ReportException)exception;
            }
            else if( exception instanceof RuntimeException )
            {
                throw (RuntimeException)exception;
            }
            else if( exception instanceof Error )
            {
                throw (Error)exception;
            }
            else
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( (Throwable)exception );
            }
        }
    }

    @Override
    public void enterPosition( SourcePosition position ) throws FormulaException
    {
        // Each call counts one step; with the default limit of 100000, the 100001st call throws
        // LoopCounterExceeded.
        loopCounter++;
        if( loopCounter > loopLimit )
        {
            throw FormulaValueHelper.createFormulaException( ReportErrorCode.LoopCounterExceeded, position, new Object[]
                {
                    new Integer( loopLimit )
                } );
        }
    }

    @Override
    public void setErrorBehavior( int errorBehavior )
    {
        // The value becomes the recursion limit that enterPositionChecked checks.
        this.recursionLimit = errorBehavior;
    }

    @Override
    public void enterPositionChecked( boolean checkCalls, SourcePosition position ) throws FormulaException
    {
        // true means entering a call and false leaving one; the depth is compared after adjusting,
        // so with the default limit of 25 the 26th nested entry throws.
        if( checkCalls )
        {
            recursionDepth++;
        }
        else
        {
            recursionDepth--;
        }
        if( recursionDepth > recursionLimit )
        {
            throw FormulaValueHelper.createFormulaException( ReportErrorCode.RecursionCounterExceeded, position, new Object[]
                {
                    new Integer( recursionLimit )
                } );
        }
    }

    /**
     * Returns true if the syntax is basic.
     *
     * @return true, if basic syntax.
     */
    @Override
    public boolean isBasicSyntax()
    {
        if( formulaData != null )
        {
            // A bound formula's syntax code decides; 1002 counts as basic syntax and the local
            // flag is ignored.
            return formulaData.getSyntax() == 1002;
        }
        return basicSyntax;
    }

    public void setBasicSyntax( boolean basicSyntax )
    {
        if( formulaData != null )
        {
            // Writes through to bound data as 1002 or 1001 and also keeps the local flag, which is
            // used once unbound.
            formulaData.setSyntax( basicSyntax ? 1002 : 1001 );
        }
        this.basicSyntax = basicSyntax;
    }

    @Override
    public boolean isOptimized()
    {
        if( formulaField != null )
        {
            // Optimized only when the field's null behavior is 0; with no field, always true.
            return formulaField.getNullBehavior() == 0;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean isDebug()
    {
        return debugger != null;
    }

    @Override
    public boolean isConstant()
    {
        return checkEvalTime;
    }

    @Override
    public Evaluable getFieldEvaluable( FormulaField otherField ) throws ReportException
    {
        // Lets the host process the other field before its tree is read and returned.
        host.evaluateField( otherField, null, null );
        return otherField.getFormulaTree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setResult( Object result )
    {
        // Only SavedState objects from getResult are restored; any other value is ignored.
        if( result instanceof SavedState )
        {
            ( (SavedState)result ).restore();
        }
    }

    @Override
    public void setRootEvaluable( Evaluable evaluable )
    {
        this.evaluable = evaluable;
    }

    /**
     * Changes the formula data to which the instance of this evaluation is bound to.
     *
     * @param formula formula data in which, most probably, only the formula tree is to be set.
     */
    public void setFormulaData( IFormulaData formula )
    {
        this.formulaData = formula;
        // A non-null formula that is not a FormulaField leaves formulaField at its previous value.
        if( formula instanceof FormulaField )
        {
            this.formulaField = (FormulaField)formula;
        }
        else if( formula == null )
        {
            this.formulaField = null;
        }
    }

    @Override
    public void setRootNode( ForLoopNode rootNode )
    {
        this.rootNode = rootNode;
    }

    @Override
    public void setDebugger( IFormulaDebugger debugger )
    {
        this.debugger = debugger;
    }

    @Override
    public void setFlag( boolean checkEvalTime )
    {
        this.checkEvalTime = checkEvalTime;
    }

    @Override
    public void setLoopLimit( int loopLimit )
    {
        this.loopLimit = loopLimit;
    }

    private class SavedState
    {
        private transient FormulaField formulaField;

        /**
         * Captured from the outer instance when the snapshot is created, not passed in.
         */
        private final transient IFormulaData formulaData = Evaluation.this.formulaData;

        private int loopLimit = 100000;

        private int loopCounter = 0;

        private final boolean basicSyntax;

        private int nullBehavior;

        private int recursionLimit;

        private SavedState( FormulaField formulaField, int loopLimit, int recursionLimit, int loopCounter, boolean basicSyntax, int nullBehavior )
        {
            this.formulaField = formulaField;
            this.loopLimit = loopLimit;
            this.recursionLimit = recursionLimit;
            this.loopCounter = loopCounter;
            this.basicSyntax = basicSyntax;
            this.nullBehavior = nullBehavior;
        }

        private void restore()
        {
            // Rebinding first lets overrides of setFormulaData recompute derived state before the
            // saved fields are written back.
            Evaluation.this.setFormulaData( formulaData );
            Evaluation.this.formulaField = formulaField;
            Evaluation.this.basicSyntax = basicSyntax;
            Evaluation.this.nullBehavior = nullBehavior;
            Evaluation.this.loopLimit = loopLimit;
            Evaluation.this.recursionLimit = recursionLimit;
            Evaluation.this.loopCounter = loopCounter;
        }
    }

    @Override
    public VariableMap getLocalVariables()
    {
        // Bound data owns its variables; otherwise a private map is created on first use and
        // reused.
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

    @Override
    public void clearLocalVariables()
    {
        // Clears whichever map getLocalVariables would return; an unbound map that was never
        // created needs no clearing.
        if( formulaData != null )
        {
            formulaData.clearLocalVariables();
        }
        else if( localVariables != null )
        {
            localVariables.clear();
        }
    }

    /**
     * Gets the current formula tree from bound {@link IFormulaData}.
     *
     * @return current formula tree
     */
    public Evaluable getFormulaTree()
    {
        if( formulaData != null )
        {
            return formulaData.getFormulaTree();
        }
        else
        {
            return formulaTree;
        }
    }

    /**
     * Sets the current formula tree from bound {@link IFormulaData}.
     *
     * @param fmTree to be set
     */
    public void setFormulaTree( Evaluable fmTree )
    {
        if( formulaData != null )
        {
            formulaData.setFormulaTree( fmTree );
        }
        else
        {
            this.formulaTree = fmTree;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object getValue() throws ReportException
    {
        // The tree is read once; a null tree yields null unless the debugger supplies a value.
        Evaluable fmTree = getFormulaTree();

        // the debugger may forbid the initialization of the local variables
        if( debugger == null || debugger.isInitLocalVariablesAllowed() )
        {
            // initializes the local variables
            getLocalVariables().evaluateScope( this, 0 );
        }
        // The debugger learns that evaluation starts before any node runs.
        if( debugger != null )
        {
            debugger.startEval( formulaData, this );
        }
        Object result = null;
        try
        {
            if( fmTree != null )
            {
                result = fmTree.eval( this );
            }

            if( debugger != null )
            {
                // A non-null debugger result overrides the tree's value.
                Object debugerResult = debugger.onDone( result, formulaData, this );
                if( debugerResult != null )
                {
                    result = debugerResult;
                }
            }
            return result;
        }
        catch( AccessDeniedException accessException )
        {
            // if security exception, pass it as is
            throw accessException;
        }
        catch( TotalPageCountException pageCountException )
        {
            // Rethrown unwrapped, like the access exception, rather than converted into a formula
            // error below.
            throw pageCountException;
        }
        catch( Exception exception )
        {
            ReportException reportException;
            // NullPointerExceptions and other non-formula exceptions are wrapped into formula
            // errors tied to the tree; FormulaExceptions pass through as they are.
            if( exception instanceof NullPointerException )
            {
                reportException = FormulaValueHelper.createFormulaError( ReportErrorCode.FormulaErrorNullReference, exception, fmTree );
            }
            else if( exception instanceof FormulaException )
            {
                reportException = (ReportException)exception;
            }
            else
            {
                reportException = FormulaValueHelper.createFormulaError( ReportErrorCode.FormulaError, exception, fmTree );
            }
            // Attaching the bound data lets the error identify the failing formula.
            if( reportException instanceof FormulaException )
            {
                ( (FormulaException)reportException ).setFormulaField( formulaData );
            }

            if( debugger != null )
            {
                // The debugger is notified of the failure; its return value is ignored here.
                debugger.onDone( result, formulaData, this );
                // A stop requested through the debugger ends the formula with a message string
                // instead of an error.
                if( exception instanceof FormulaStopException )
                {
                    // message that the formula was interrupted
                    return Msg.getMsg( "FormulaInterrupted" );
                }
            }

            // All other errors are logged and then rethrown.
            BaseUtils.printStackTrace( reportException );
            throw reportException;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( boolean forValidation ) throws ReportException
    {
        // Remembered for isParsing, so nodes can tell validation typing from runtime typing.
        validateOnly = forValidation;
        Evaluable fmTree = getFormulaTree();
        if( fmTree == null )
        {
            // Type reported for an empty formula.
            return 11;
        }
        String name;
        // Basic syntax formulas assign their result to a variable named after the user function,
        // or named formula for ordinary formulas.
        if( getFormulaString() != null )
        {
            name = getFormulaString();
        }
        else
        {
            name = "formula";
        }
        if( isBasicSyntax() && getLocalVariables().get( name ) == null )
        {
            // Default type 16384 unless the bound data is a user function, whose declared return
            // type is used.
            int dataType = 16384;
            if( formulaData instanceof UserFunctionImpl )
            {
                dataType = ( (UserFunctionImpl)formulaData ).getReturnValueType();
            }
            getLocalVariables().addVariable( new LocalVariable( dataType, name, false, 0 ) );
        }

        // The tree is typed even in basic syntax, before the result variable's type is read.
        int type = fmTree.getValueType( this );
        if( isBasicSyntax() )
        {
            LocalVariable result = getLocalVariables().get( name );
            if( result == null )
            {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.RequireFormulaVar, name );
            }
            // In basic syntax the result variable's type, not the tree's, is the formula type.
            return result.getValueType( null );
        }
        else
        {
            return type;
        }
    }

    @Override
    public boolean isParsing()
    {
        return validateOnly;
    }

    /**
     * Checks the context of the formula tree and its evaluate time.
     *
     * @throws ReportException if the context or the evaluate time is invalid
     */
    @Override
    public void checkContext() throws ReportException
    {
        Evaluable fmTree = getFormulaTree();
        if( fmTree == null )
        {
            return;
        }

        // Nodes validate themselves against the formula type first; evaluate times are compared
        // only afterwards.
        fmTree.checkContext( this, formulaType );

        //check time constrains
        int treeDependency = FormulaEvaluator.getTreeEvaluateTime( fmTree );
        // treeDependency comes from FormulaEvaluator for the whole tree and nodeMax from the
        // nodes; a treeDependency of -1 skips the comparison below.
        int nodeMax = fmTree.getEvaluateTime( this );

        // summary formulas need at least evaluate time 2
        if( formulaType == 3 && 2 > nodeMax )
        {
            nodeMax = 2;
        }

        // Example: with the flag set, treeDependency 1 and nodeMax 2, WrongEvalTime is thrown
        // naming both times.
        if( isConstant() && treeDependency != -1 && treeDependency < nodeMax )
        {
            Object[] args = new Object[2];
            args[0] = FormulaEvaluator.evaluateTimeName( nodeMax );
            args[1] = FormulaEvaluator.evaluateTimeName( treeDependency );
            throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongEvalTime, args );
        }
    }

    /**
     * Parses the formula if no formula tree is set yet.
     *
     * @throws ReportException if the formula can't be parsed
     */
    @Override
    public void evaluateStep() throws ReportException
    {
        Evaluable fmTree = getFormulaTree();
        try
        {
            // Parsing happens once; an existing tree is kept until it is cleared.
            if( fmTree != null )
            {
                return;
            }

            // Formulas evaluated inside a function context are not bound to the host.
            if( formulaField != null && functionContext == null )
            {
                host.bindFormulaField( formulaField );
            }

            Parser formulaParser = host.createParser( isBasicSyntax() );
            ParserContext context = new ParserContext( this, parser, parserProfile );
            // Bound data supplies the source, otherwise formulaText is used; storing through
            // setFormulaTree puts the tree where getFormulaTree will look.
            setFormulaTree( formulaParser.parse( formulaData != null ? formulaData.getFormula() : formulaText, context ) );
        } // catch formula exceptions and set them the formula field to identify failing formula
        catch( FormulaException exception )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Formula '" + ( formulaData != null ? formulaData.getName() : "unbound formula" ) + "' with error is:" );
                BaseUtils.debug( formulaData != null ? formulaData.getFormula() : formulaText );
            }
            // The exception is tagged with the bound data, which may be null, before it is
            // rethrown.
            exception.setFormulaField( formulaData );
            throw exception;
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

    public void setFormulaType( int formulaType )
    {
        this.formulaType = formulaType;
    }

    /**
     * Sets the formula that should be evaluated by this object.
     *
     * @param formulaText the formula that should be evaluated
     */
    public void setFormulaText( String formulaText )
    {
        // Bound data gets the new text; only the locally held tree is dropped here.
        if( formulaData != null )
        {
            formulaData.setFormula( formulaText );
        }
        this.formulaTree = null;
        this.formulaText = formulaText;
    }

    @Override
    public ToSQLResult toSQL( SqlSyntax syntax, boolean recordSelection, boolean reduced, FieldFilter params ) throws ReportException
    {
        ToSQLResult result = null;
        Evaluable fmTree = getFormulaTree();
        if( fmTree != null )
        {
            // Nodes read this filter through getFieldFilter during translation.
            fieldFilter = ( params != null ? params : new FieldFilter() );
            result = new ToSQLResult( syntax, fmTree );
            // Non-reduced translation keeps the tree; errors are collected in the result instead
            // of thrown.
            if( !reduced )
            {
                try
                {
                    result.setSqlResult( fmTree.toSql( this, syntax, recordSelection, reduced ) );
                }
                catch( ReportException e )
                {
                    result.addPartExceptions( e );
                }
            }
            else
            {
                // Reduced translation discards the tree once the whole formula runs in the
                // database: a delegating node reports parts that could not be translated, and the
                // tree is kept only if some remain.
                if( fmTree instanceof DelegatingNode )
                {
                    result = ( (DelegatingNode)fmTree ).toSqlResult( this, syntax, recordSelection, reduced );
                    if( !result.hasNonDBPart() )
                    {
                        setFormulaTree( null );
                    }
                }
                else
                {
                    try
                    {
                        result.setSqlResult( fmTree.toSql( this, syntax, recordSelection, reduced ) );
                        // Reached only if toSql did not throw, so a tree that fails to translate
                        // is kept.
                        setFormulaTree( null );
                    }
                    catch( ReportException e )
                    {
                        result.addPartExceptions( e );
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void resetState() throws ReportException
    {
        // When the debugger forbids optimizing, only validation typing runs and the tree is left
        // unchanged.
        if( !isOptimizeAllowed( getFormulaField() ) )
        {
            getValueType( true );
            return;
        }

        Evaluable fmTree = getFormulaTree();
        if( fmTree != null )
        {
            Evaluable optimized;
            try
            {
                // Optimization may return a new tree, which replaces the current one.
                optimized = fmTree.optimize( this );
            }
            catch( FormulaException e )
            {
                if( getFormulaField() != null )
                {
                    e.setFormulaField( getFormulaField() );
                }
                throw e;
            }
            setFormulaTree( optimized );
        }
        // Bound data is marked optimized even when it has no tree.
        if( formulaData != null )
        {
            formulaData.setOptimized();
        }
    }

    @Override
    public boolean isOptimizeAllowed( IFormulaData field )
    {
        return debugger == null ? true : debugger.isOptimizeAllowed( field );
    }

    @Override
    public int getEvaluateTime() throws ReportException
    {
        try
        {
            Evaluable result = getFormulaTree();
            if( result == null )
            {
                // An empty formula reports evaluate time 0.
                return 0;
            }
            // invoke the evaluation time
            return result.getEvaluateTime( this );
        }
        catch( FormulaException fe )
        {
            if( formulaData != null )
            {
                fe.setFormulaField( formulaData );
            }
            throw fe;
        }
    }

    @Override
    public boolean isEvaluated()
    {
        Evaluable tree = getFormulaTree();
        if( tree instanceof DelegatingNode )
        {
            // One delegating wrapper is unwrapped; the formula counts as evaluated only when a
            // constant remains.
            tree = ( (DelegatingNode)tree ).getValue();
        }
        return tree instanceof Constant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() throws ReportException
    {
        if( getFormulaTree() == null )
        {
            // Parses lazily, so empty means the source produced no tree.
            evaluateStep();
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
        else
        {
            return nullBehavior;
        }
    }

    public void setNullBehavior( int nullBehavior )
    {
        this.nullBehavior = nullBehavior;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindReferences() throws ReportException
    {
        // Unbound formulas have no references to set.
        if( formulaData != null )
        {
            Evaluable fmTree = getFormulaTree();
            if( fmTree != null )
            {
                fmTree.setReferencing( this );
            }
        }
    }

    public void setFunctionContext( ReferenceStore functionContext )
    {
        this.functionContext = functionContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        if( getFormulaTree() != null )
        {
            return "FormulaEngine for parsed formula: " + getFormulaTree();
        }
        else
        {
            return "FormulaEngine for formula string: " + ( formulaData != null ? formulaData.getFormula() : formulaText );
        }
    }

    /**
     * Reset formula internals - tree, bindings etc.
     */
    protected void clear()
    {
        // Clears through setFormulaTree, so a bound formula's tree is dropped too, and the field's
        // references are reset.
        setFormulaTree( null );
        setRootEvaluable( null );
        setRootNode( null );

        if( formulaField != null )
        {
            formulaField.resetReferences();
        }
    }

    @Override
    public void setName( String profileName )
    {
        // A new profile invalidates the parsed tree, so evaluateStep parses again under the new
        // checker.
        this.parserProfile = ProfileRegistry.getChecker( profileName );
        clear();
    }

    @Override
    public EvalContext getDateContext()
    {
        return host.getDateContext();
    }

    @Override
    public int getRecursionDepth()
    {
        return formulaData instanceof UserFunction ? 602 : 601;
    }

    @Override
    public boolean isInFunction()
    {
        return formulaData instanceof UserFunction;
    }

    @Override
    public String getFormulaString()
    {
        // Only user functions have a formula string here: their name, which getValueType uses as
        // the basic syntax result variable.
        return formulaData instanceof UserFunction ? formulaData.getName() : null;
    }

    @Override
    public ReferenceHolder getReferenceHolder()
    {
        return formulaData instanceof ReferenceHolder ? (ReferenceHolder)formulaData : null;
    }

    @Override
    public void setEnabled( boolean allowReferences )
    {
        this.allowReferences = allowReferences;
    }

    @Override
    public boolean isCancelled()
    {
        // Reports the flag stored by setEnabled.
        return allowReferences;
    }

    @Override
    public FieldFilter getFieldFilter()
    {
        return fieldFilter;
    }

}

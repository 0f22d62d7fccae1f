/*
 * Holds one formula's parse tree along with the counters and flags needed to parse, check,
 * optimize, evaluate or translate it to SQL. Report-specific lookups are left to subclasses
 * through the FormulaCallbacks and EvaluationContext interfaces. When an owner is bound, the tree,
 * formula text, syntax code and local variables are read from and written to that owner; otherwise
 * the engine keeps them in its own fields. The usual path is parseFormula to build the tree, then
 * checkContext and optimizeTree on it, then evaluate, which runs the tree with this engine as its
 * context. Loop and recursion counters guard evaluation, and a debugger taken from the environment
 * at construction, if any, intercepts node evaluation, errors and final results.
 */
package com.inet.report.formula;

import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaAbortException;
import com.inet.report.FormulaField;
import com.inet.report.ReferencingObject;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.formula.ast.ConstantNode;
import com.inet.report.formula.ast.FieldNode;
import com.inet.report.formula.ast.FormulaAssignment;
import com.inet.report.formula.ast.FormulaFunctions;
import com.inet.report.formula.ast.LoopStatement;
import com.inet.report.formula.ast.UserFunctionCall;
import com.inet.report.formula.ast.VariableNode;
import com.inet.report.formula.debug.DebugBreakException;
import com.inet.report.formula.debug.DebugSentinel;
import com.inet.report.formula.parser.FunctionResolver;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.SyntaxParser;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.parser.profiles.ProfileValidator;
import com.inet.report.formula.userfunctions.DefaultUserFunction;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;

/**
 * This class represents the engine for field formula.<br>
 * It parses the formula text or got formula tree and calculate a value.
 *
 */
public abstract class FormulaEngine implements FormulaCallbacks, EvaluationContext {

    /**
     * When non-null, this object supplies the tree, the formula text, the syntax code and the
     * local variables in place of the engine's own fields.
     */
    private transient FormulaRuntimeException owner;

    /**
     * Set by setOwner only when the owner is a FormulaField. When present, its null behavior takes
     * precedence over nullBehaviorOverride.
     */
    private transient FormulaField formulaField;

    /**
     * Replaced by buildSql only when a tree exists, and always with a non-null value. An empty
     * LocatedElement accepts every field.
     */
    private transient LocatedElement tableFilter = new LocatedElement();

    /**
     * Used only while no owner is bound; getFormulaTree and setFormulaTree go to the owner
     * otherwise.
     */
    private transient Expression formulaTree;

    /**
     * Read by isNewSyntax only when no owner is bound; with an owner, its syntax code decides.
     */
    private boolean syntaxFlag;

    /**
     * Passed to the tree's checkContext. The value 3 also raises the suggested evaluation time in
     * checkContext to at least 2.
     */
    private int formulaType;

    /**
     * The counter may reach this value; the next increment beyond it throws. saveState(true)
     * restores this default of 100000.
     */
    private int loopLimit = 100000;

    /**
     * Not reset by evaluate; only saveState(true) and restoreState change it other than
     * incrementLoopCounter.
     */
    private int loopCounter = 0;

    private int recursionLimit = 25;

    /**
     * Moved up and down by updateRecursionCounter and not included in the saved state.
     */
    private int recursionCounter = 0;

    private LoopStatement rootNode;

    private Expression referencedTree;

    /**
     * When true, checkContext rejects a formula whose time from FormulaEvaluator2.evaluateTimeOf
     * is earlier than the time the tree asks for.
     */
    private boolean strictEval = false;

    private boolean flagged = false;

    /**
     * Looked up once in the constructor. When it is null, evaluateNode returns null and
     * handleEvalError rethrows instead of reporting.
     */
    private DebugSentinel debugger;

    private final FormulaContext2 environment;

    private final FormulaFunctions astFactory;

    /**
     * Created lazily and used only when no owner is bound.
     */
    private transient FormulaReferenceMap localVariables;

    private Object contextObject;

    private Field currentField;

    private String formulaText;

    /**
     * Returned by getNullBehavior only when no formula field is bound. restoreState writes the
     * saved null behavior here.
     */
    private int nullBehaviorOverride = 0;

    private FunctionResolver parser = null;

    /**
     * Replacing it through setParserProfile clears the tree, so the next parseFormula uses the new
     * profile.
     */
    private ProfileValidator parserProfile = ProfileRegistry.defaultProfile;

    /**
     * When set, getOptimizer returns it instead of the environment's table, and parseFormula skips
     * initReferences.
     */
    private SymbolTable treeOverride;

    /**
     * Records the argument of the most recent resolveValueType call.
     */
    private boolean localsEnabled = true;

    /**
     * Non-null only while evaluateNode is evaluating an outermost user function call under a
     * debugger. Assignments evaluated during that time are reported to the debugger as entry into
     * the function.
     */
    private DefaultUserFunction userFunctionInfo;

    public FormulaEngine( FormulaContext2 environment, FormulaFunctions astFactory, FunctionResolver parser, Object dsRef, Field field ) {
        this.environment = environment;
        this.astFactory = astFactory;
        this.parser = parser;
        this.contextObject = dsRef;
        this.currentField = field;
        // A null environment leaves the engine without a debugger. A debugger attached to the
        // environment later is not picked up.
        this.debugger = environment != null ? environment.getDebugger() : null;
    }

    /**
     * @return an execution tree for this formula where reference can start their calculation
     * @see #setReferencedTree(Expression)
     */
    @Override
    public Expression getReferencedTree() {
        return this.referencedTree;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaField getFormulaField() {
        return this.formulaField;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserFunction getUserFunctionInfo() {
        return this.userFunctionInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoopStatement getRootNode() {
        return this.rootNode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object saveState( boolean resetLoopCounter ) {
        // The snapshot is taken before any reset, so restoreState brings back the old counter and
        // limit. The owner is captured by FormulaState's field initializer. The recursion counter,
        // tree and local variables are not included.
        FormulaState state = new FormulaState( this.formulaField, this.loopLimit, this.recursionLimit, this.loopCounter, this.isNewSyntax(), getNullBehavior() );
        if( resetLoopCounter ) {
            // The caller gets a fresh budget of 100000 iterations; the recursion limit is left
            // unchanged.
            this.loopLimit = 100000;
            this.loopCounter = 0;
        }
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaFunctions getAstFactory() {
        return this.astFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryField createSummaryField( FieldNode data, SourceLocation location ) throws ReportException {
        return this.environment.createSummaryField( data, location );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SymbolTable getOptimizer() {
        if( this.treeOverride != null ) {
            return this.treeOverride;
        }
        return this.environment.getOptimizer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluateNode( Expression node, SourceLocation location, int position, EvaluationContext context ) throws ReportException {
        // Without a debugger this does nothing and returns null. With one, nodes are evaluated
        // through the debugger. The first user function call reached is the exception: it is
        // evaluated directly, so the debugger sees its result once.
        if( debugger != null ) {
            // A call nested inside another call finds userFunctionInfo already set and falls
            // through to debugger.evaluate.
            if( this.userFunctionInfo == null && node instanceof UserFunctionCall ) {
                this.userFunctionInfo = ((UserFunctionCall) node).getFunction();
                Object result = null;
                Object overrideResult;
                try {
                    result = FormulaFunctions.evaluateSafely( node, location, position, context );
                } finally {
                    // Runs in finally, so the debugger is told even when evaluation throws. In
                    // that case result is still null and the original exception propagates after
                    // this block.
                    overrideResult = debugger.onFunctionCall( result, this.userFunctionInfo, context );
                    this.userFunctionInfo = null;
                }
                // A null override keeps the real result, so the debugger cannot turn a result into
                // null.
                return overrideResult != null ? overrideResult : result;
            }
            if( this.userFunctionInfo != null && node instanceof FormulaAssignment ) {
                debugger.enterFunction( this.userFunctionInfo, context );
            }
            return debugger.evaluate( node, location, position, context );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvalError( Expression node, SourceLocation location, int position, EvaluationContext context, Throwable t ) throws ReportException {
        // With a debugger, the error is only reported and then swallowed. Without one,
        // ReportExceptions, RuntimeExceptions and Errors are rethrown unchanged, and any other
        // throwable is wrapped into a ReportException.
        if( debugger != null ) {
            debugger.onError( node, location, position, context, t );
            return;
        }
        if( t instanceof ReportException ) {
            throw (ReportException) t;
        }
        if( t instanceof RuntimeException ) {
            throw (RuntimeException) t;
        }
        if( t instanceof Error ) {
            throw (Error) t;
        }
        throw ReportExceptionFactory.createReportExceptionWithCause( t );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void incrementLoopCounter( SourceLocation location ) throws FormulaException {
        // The increment comes first, so with the default limit of 100000, the 100001st call throws
        // an error carrying the limit.
        this.loopCounter++;
        if( this.loopCounter > this.loopLimit ) {
            throw FormulaBase.createException( ReportErrorCode.LoopCounterExceeded, location, new Integer( this.loopLimit ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRecursionLimit( int limit ) {
        this.recursionLimit = limit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRecursionCounter( boolean increment, SourceLocation location ) throws FormulaException {
        // The check runs after both increment and decrement. With the default limit of 25, the
        // 26th unmatched increment throws.
        if( increment ) {
            this.recursionCounter++;
        } else {
            this.recursionCounter--;
        }
        if( this.recursionCounter > this.recursionLimit ) {
            throw FormulaBase.createException( ReportErrorCode.RecursionCounterExceeded, location, new Integer( this.recursionLimit ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNewSyntax() {
        // The owner's syntax code wins; only the code 1002 counts as new syntax.
        if( this.owner != null ) {
            return this.owner.getSyntax() == 1002;
        }
        return this.syntaxFlag;
    }

    /**
     * Sets the new formula syntax flag.
     * 
     * @param newSyntax
     *            <code>true</code> to set the formula engine to the new syntax.
     */
    public void setSyntaxFlag( boolean newSyntax ) {
        if( this.owner != null ) {
            // Writes 1002 for new syntax and 1001 otherwise. The local flag is stored as well and
            // is used once no owner is bound.
            this.owner.setSyntax( newSyntax ? 1002 : 1001 );
        }
        this.syntaxFlag = newSyntax;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDefaultNullBehavior() {
        // Unlike getNullBehavior, this ignores nullBehaviorOverride and reports true whenever no
        // formula field is bound.
        if( this.formulaField != null ) {
            return this.formulaField.getNullBehavior() == 0;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDebug() {
        return debugger != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isStrictEval() {
        return this.strictEval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Expression parseFieldTree( FormulaField formula ) throws ReportException {
        // The environment does the parsing. The tree is then read back from the given field, so
        // this engine's own tree is not touched.
        this.environment.parseField( formula, null, null );
        return formula.getFormulaTree();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreState( Object state ) {
        // Any other object is silently ignored. Because FormulaState is an inner class, restore
        // writes into the engine that created the state.
        if( state instanceof FormulaEngine.FormulaState ) {
            ((FormulaEngine.FormulaState) state).restore();
        }
    }

    /**
     * Set an execution tree for this formula where reference can start their calculation
     * 
     * @param referencedTree
     * @see #getReferencedTree()
     */
    @Override
    public void setReferencedTree( Expression referencedTree ) {
        this.referencedTree = referencedTree;
    }

    public void setOwner( FormulaRuntimeException owner ) {
        this.owner = owner;
        // A FormulaField owner also becomes the formula field and a null owner clears it. Any
        // other owner keeps the previously bound field.
        if( owner instanceof FormulaField ) {
            this.formulaField = (FormulaField) owner;
        } else if( owner == null ) {
            this.formulaField = null;
        }
    }

    @Override
    public void setRootNode( LoopStatement rootNode ) {
        this.rootNode = rootNode;
    }

    @Override
    public void setStrictEval( boolean strictEval ) {
        this.strictEval = strictEval;
    }

    @Override
    public void setLoopLimit( int loopLimit ) {
        this.loopLimit = loopLimit;
    }

    /**
     * Captures the owner, formula field, limits, loop counter, syntax flag and null behavior of
     * the engine that created it.
     */
    private class FormulaState {

        private transient FormulaField formulaField;

        private final transient FormulaRuntimeException owner = FormulaEngine.this.owner;

        private int loopLimit = 100000;

        private int loopCounter = 0;

        private final boolean syntaxFlag;

        private int nullBehavior;

        private int recursionLimit;

        private FormulaState( FormulaField formulaField, int loopLimit, int recursionLimit, int loopCounter, boolean newSyntax, int nullBehavior ) {
            this.formulaField = formulaField;
            this.loopLimit = loopLimit;
            this.recursionLimit = recursionLimit;
            this.loopCounter = loopCounter;
            this.syntaxFlag = newSyntax;
            this.nullBehavior = nullBehavior;
        }

        private void restore() {
            // This rebinds the saved owner and formula field.
            FormulaEngine.this.setOwner( this.owner );
            // Assigned after setOwner, because setOwner keeps or clears the field depending on the
            // owner's type. This line forces the saved field back in every case.
            FormulaEngine.this.formulaField = this.formulaField;
            FormulaEngine.this.syntaxFlag = this.syntaxFlag;
            // Lands in the override, which getNullBehavior reads only when no formula field is
            // bound.
            FormulaEngine.this.nullBehaviorOverride = this.nullBehavior;
            FormulaEngine.this.loopLimit = this.loopLimit;
            FormulaEngine.this.recursionLimit = this.recursionLimit;
            FormulaEngine.this.loopCounter = this.loopCounter;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FormulaReferenceMap getLocalVariables() {
        // A bound owner's map wins. Otherwise one map is created on first access and kept for
        // later calls.
        if( this.owner != null ) {
            return this.owner.getLocalVariables();
        }
        if( this.localVariables == null ) {
            this.localVariables = new FormulaReferenceMap();
        }
        return this.localVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearLocalVariables() {
        // Without an owner and before any access there is no map, so there is nothing to clear.
        if( this.owner != null ) {
            this.owner.clearLocalVariables();
        } else if( this.localVariables != null ) {
            this.localVariables.clear();
        }
    }

    /**
     * @return the current parsed formula tree as an optimized formula tree of reference using.
     */
    public Expression getFormulaTree() {
        if( this.owner != null ) {
            return this.owner.getFormulaTree();
        }
        return this.formulaTree;
    }

    /**
     * Sets the current parsed formula tree as an optimized formula tree of reference using.
     * 
     * @param formulaTree
     */
    public void setFormulaTree( Expression formulaTree ) {
        if( this.owner != null ) {
            this.owner.setFormulaTree( formulaTree );
        } else {
            this.formulaTree = formulaTree;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object evaluate() throws ReportException {
        Expression formulaTree = getFormulaTree();
        // Local variables are initialized unless a debugger is attached that does not support
        // stepping. In that case they keep their earlier values.
        if( debugger == null || debugger.supportsStepping() ) {
            // initialize the given local variables
            getLocalVariables().initialize( this, 0 );
        }
        if( debugger != null ) {
            debugger.enter( this.owner, this );
        }
        Object result = null;
        try {
            // An empty tree yields null, which is still handed to the debugger.
            if( formulaTree != null ) {
                result = formulaTree.eval( this );
            }
            if( debugger != null ) {
                Object overrideResult = debugger.onFormulaResult( result, this.owner, this );
                if( overrideResult != null ) {
                    result = overrideResult;
                }
            }
            return result;
        } catch( AccessDeniedException ade ) {
            throw ade;
        } catch( FormulaAbortException abort ) {
            throw abort;
        } catch( Exception fe ) {
            ReportException ex;
            // A NullPointerException gets the null-reference error code, a FormulaException is
            // kept as it is, and anything else is wrapped with the general formula error code and
            // the tree.
            if( fe instanceof NullPointerException ) {
                ex = FormulaBase.wrapException( ReportErrorCode.FormulaErrorNullReference, fe, formulaTree );
            } else if( fe instanceof FormulaException ) {
                ex = (ReportException) fe;
            } else {
                ex = FormulaBase.wrapException( ReportErrorCode.FormulaError, fe, formulaTree );
            }
            if( ex instanceof FormulaException ) {
                ((FormulaException) ex).setContextFrom( this.owner );
            }
            // The debugger also learns of failures. A DebugBreakException ends the evaluation with
            // the localized "FormulaInterrupted" message as the result instead of throwing.
            if( this.debugger != null ) {
                this.debugger.onFormulaResult( result, this.owner, this );
                if( fe instanceof DebugBreakException ) {
                    return MessageBundle.getMessage( "FormulaInterrupted" );
                }
            }
            BaseUtils.printStackTrace( ex );
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int resolveValueType( boolean allowLocals ) throws ReportException {
        // An empty tree yields 11. In new syntax the result lives in a local variable named after
        // the user function, or "formula" otherwise. It is declared here when missing, and its
        // type is returned. Old syntax returns the tree's own type.
        this.localsEnabled = allowLocals;
        Expression formulaTree = getFormulaTree();
        if( formulaTree == null ) {
            return 11;
        }
        String functionName = getUserFunctionName() != null ? getUserFunctionName() : "formula";
        if( isNewSyntax() && getLocalVariables().get( functionName ) == null ) {
            // 16384 is the default flag value; a DefaultUserFunction owner supplies its own flags
            // instead.
            int accessFlags = 16384;
            if( this.owner instanceof DefaultUserFunction ) {
                accessFlags = ((DefaultUserFunction) this.owner).getFlags();
            }
            getLocalVariables().add( new VariableNode( accessFlags, functionName, false, 0 ) );
        }
        // Computed in both syntaxes. In new syntax the value is discarded in favour of the result
        // variable's type read afterwards.
        int formulaValueType = formulaTree.getValueType( this );
        if( isNewSyntax() ) {
            VariableNode var = getLocalVariables().get( functionName );
            if( var == null ) {
                // Raised when the result variable is gone after type resolution. The message
                // carries the variable name.
                throw ReportExceptionFactory.createReportException( ReportErrorCode.RequireFormulaVar, functionName );
            }
            return var.getValueType( null );
        }
        return formulaValueType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLocalsEnabled() {
        return this.localsEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext() throws ReportException {
        Expression formulaTree = getFormulaTree();
        if( formulaTree == null ) {
            return;
        }
        // Example: formulaType 3 with a suggested time of 1 is raised to 2. If strict evaluation
        // is on and evaluateTimeOf gives 1, then 1 < 2 throws WrongEvalTime naming both times. A
        // value of -1 from evaluateTimeOf skips the comparison.
        formulaTree.checkContext( this, this.formulaType );
        int wrongEvalTime = FormulaEvaluator2.evaluateTimeOf( formulaTree );
        int suggestedEvalTime = formulaTree.getEvaluateTime( this );
        if( this.formulaType == 3 && 2 > suggestedEvalTime ) {
            suggestedEvalTime = 2;
        }
        if( isStrictEval() && wrongEvalTime != -1 && wrongEvalTime < suggestedEvalTime ) {
            Object[] param = new Object[] { FormulaEvaluator2.evaluateTimeName( suggestedEvalTime ), FormulaEvaluator2.evaluateTimeName( wrongEvalTime ) };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.WrongEvalTime, param );
        }
    }

    /**
     * Parse a formula from the given Formula Field associated to this engine.
     * 
     * @exception FormulaException
     *                if parsing failed.
     */
    @Override
    public void parseFormula() throws ReportException {
        // Does nothing while a tree exists, so new text takes effect only after the tree is
        // cleared. References are initialized only for a bound formula field with no optimizer
        // override. The owner's formula text wins over formulaText. Only FormulaExceptions get
        // logging and owner context; other exceptions pass unchanged.
        Expression formulaTree = getFormulaTree();
        try {
            if( formulaTree != null ) {
                return;
            }
            if( this.formulaField != null && this.treeOverride == null ) {
                this.environment.initReferences( this.formulaField );
            }
            // Use the correct parser
            SyntaxParser currentParser = this.environment.getParser( isNewSyntax() );
            ParseContext parseContext = new ParseContext( this, this.parser, this.parserProfile );
            setFormulaTree( currentParser.parse( this.owner != null ? this.owner.getFormula() : this.formulaText, parseContext ) );
        } catch( FormulaException fe ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Formula '" + (this.owner != null ? this.owner.getName() : "unbound formula") + "' with error is:" );
                BaseUtils.debug( this.owner != null ? this.owner.getFormula() : this.formulaText );
            }
            fe.setContextFrom( this.owner );
            throw fe;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getContextObject() {
        return this.contextObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Field getCurrentField() {
        return this.currentField;
    }

    public void setFormulaType( int formulaType ) {
        this.formulaType = formulaType;
    }

    public void setFormulaText( String formulaText ) {
        // The text goes to the owner when one is bound and is also kept locally. Only the engine's
        // own tree field is cleared; a tree held by a bound owner stays as it is.
        if( this.owner != null ) {
            this.owner.setFormula( formulaText );
        }
        this.formulaTree = null;
        this.formulaText = formulaText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SqlResult buildSql( com.inet.report.database.sql.SqlSyntax sqlSyntax, boolean reportEmptyParams, boolean useDetailFormula, LocatedElement tableFilter ) throws ReportException {
        // Returns null when there is no tree. The filter is stored before translation and is what
        // getTableFilter returns. For non-detail formulas the tree is kept. For a detail
        // assignment it is dropped unless the result is partial, and other detail trees are
        // dropped after a successful toSql. isEmpty or parseFormula rebuild a dropped tree from
        // the text.
        Expression formulaTree = getFormulaTree();
        SqlResult sqlSyntax2 = null;
        if( formulaTree != null ) {
            this.tableFilter = tableFilter != null ? tableFilter : new LocatedElement();
            sqlSyntax2 = new SqlResult( sqlSyntax, formulaTree );
            if( !useDetailFormula ) {
                try {
                    // Translation errors are stored in the result rather than thrown.
                    sqlSyntax2.setSql( formulaTree.toSql( this, sqlSyntax, reportEmptyParams, useDetailFormula ) );
                } catch( ReportException ex ) {
                    sqlSyntax2.setException( ex );
                }
            } else if( formulaTree instanceof FormulaAssignment ) {
                sqlSyntax2 = ((FormulaAssignment) formulaTree).toSqlWithRecovery( this, sqlSyntax, reportEmptyParams, useDetailFormula );
                if( !sqlSyntax2.isPartial() ) {
                    setFormulaTree( null );
                }
            } else {
                try {
                    sqlSyntax2.setSql( formulaTree.toSql( this, sqlSyntax, reportEmptyParams, useDetailFormula ) );
                    setFormulaTree( null );
                } catch( ReportException ex ) {
                    sqlSyntax2.setException( ex );
                }
            }
        }
        return sqlSyntax2;
    }

    @Override
    public void optimizeTree() throws ReportException {
        // When the debugger is not debugging this field, the tree is not optimized; only value
        // types are resolved, with locals allowed.
        if( !canEvaluate( getFormulaField() ) ) {
            resolveValueType( true );
            return;
        }
        Expression formulaTree2 = getFormulaTree();
        if( formulaTree2 != null ) {
            try {
                formulaTree2 = formulaTree2.optimize( this );
            } catch( FormulaException fe ) {
                if( getFormulaField() != null ) {
                    fe.setContextFrom( getFormulaField() );
                }
                throw fe;
            }
            setFormulaTree( formulaTree2 );
        }
        if( this.owner != null ) {
            // The owner is marked optimized even when the tree is empty.
            this.owner.setOptimized();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEvaluate( FormulaRuntimeException field ) {
        // Always true without a debugger.
        return this.debugger == null || this.debugger.isDebugging( field );
    }

    @Override
    public int getEvaluateTime() throws ReportException {
        try {
            Expression tree = getFormulaTree();
            // An empty tree reports evaluation time 0.
            if( tree == null ) {
                return 0;
            }
            return tree.getEvaluateTime( this );
        } catch( FormulaException fe ) {
            if( this.owner != null ) {
                fe.setContextFrom( this.owner );
            }
            throw fe;
        }
    }

    @Override
    public boolean isSimpleField() {
        // Unwraps one assignment level. The result is true only when the remaining node is a
        // constant, and false for an empty tree.
        Expression f = getFormulaTree();
        if( f instanceof FormulaAssignment ) {
            f = ((FormulaAssignment) f).getExpression();
        }
        return f instanceof ConstantNode;
    }

    @Override
    public boolean isEmpty() throws ReportException {
        // May parse on demand and so throw parse errors. The result is true only when parsing
        // yields no tree.
        if( getFormulaTree() == null ) {
            parseFormula();
        }
        return getFormulaTree() == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNullBehavior() {
        // A bound field's setting wins over nullBehaviorOverride.
        if( this.formulaField != null ) {
            return this.formulaField.getNullBehavior();
        }
        return this.nullBehaviorOverride;
    }

    public void setNullBehavior( int behavior ) {
        this.nullBehaviorOverride = behavior;
    }

    public void setReferencingTree() throws ReportException {
        // Runs only when an owner is bound and a tree exists; otherwise nothing happens.
        if( this.owner != null && getFormulaTree() != null ) {
            getFormulaTree().setReferencing( this );
        }
    }

    public void setOptimizerOverride( SymbolTable optimizer ) {
        this.treeOverride = optimizer;
    }

    @Override
    public String toString() {
        if( getFormulaTree() != null ) {
            return "FormulaEngine for parsed formula: " + getFormulaTree();
        } else {
            return "FormulaEngine for formula string: " + (this.owner != null ? this.owner.getFormula() : this.formulaText);
        }
    }

    protected void clear() {
        // Goes through setFormulaTree, so a bound owner's tree is dropped too. The next
        // parseFormula then rebuilds the tree from the text.
        setFormulaTree( null );
        setReferencedTree( (Expression) null );
        setRootNode( (LoopStatement) null );
        if( this.formulaField != null ) {
            this.formulaField.resetReferences();
        }
    }

    @Override
    public void setParserProfile( final String name ) {
        // Clearing makes the next parse use the new profile rather than keep the old tree.
        this.parserProfile = ProfileRegistry.getProfile( name );
        clear();
    }

    @Override
    public EvaluationContext getParentEngine() {
        return this.environment.getParentEngine();
    }

    @Override
    public int getFormulaKind() {
        // Returns 602 for a UserFunction owner and 601 for anything else, including no owner.
        return this.owner instanceof UserFunction ? 602 : 601;
    }

    @Override
    public boolean isUserFunction() {
        return this.owner instanceof UserFunction;
    }

    @Override
    public String getUserFunctionName() {
        if( this.owner instanceof UserFunction ) {
            return this.owner.getName();
        }
        return null;
    }

    @Override
    public ReferencingObject getReferenceHolder() {
        if( this.owner instanceof ReferencingObject ) {
            return (ReferencingObject) this.owner;
        }
        return null;
    }

    @Override
    public void setFlagged( boolean flagged ) {
        this.flagged = flagged;
    }

    @Override
    public boolean isFlagged() {
        return this.flagged;
    }

    /**
     * @return the table filter for this engine
     */
    @Override
    public LocatedElement getTableFilter() {
        return this.tableFilter;
    }
}

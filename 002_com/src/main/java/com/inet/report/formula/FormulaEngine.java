package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportAbortException;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.ast.AstErrors;
import com.inet.report.formula.ast.FormulaVariable;
import com.inet.report.formula.ast.LiteralNode;
import com.inet.report.formula.ast.LocalScopeNode;
import com.inet.report.formula.ast.LoopNode2;
import com.inet.report.formula.ast.SummaryNode;
import com.inet.report.formula.debug.DebugEvaluator;
import com.inet.report.formula.debug.EvaluationResult;
import com.inet.report.formula.parser.FormulaExpressionParser;
import com.inet.report.formula.parser.FormulaParser;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.profiles.ProfileChecker;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.userfunctions.FormulaUserFunction;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.permissions.AccessDeniedException;

/**
 * Evaluates a formula made up of an abstract syntax tree in which different types of formula-elements
 * are arranged. Each of this elements has a method eval which evaluates the objects value.
 */
public abstract class FormulaEngine implements FormulaEvaluation, EvalContext {
    /** Data container for current formula. */
    private transient IFormulaData formulaData = null;

    /** Current formula. */
    private transient FormulaField formulaField = null;

    /** Field filter for the sql conversion. */
    private transient FieldFilter fieldFilter = new FieldFilter();

    /** Tree of this formula. */
    private transient Evaluable fmTree;

    /** Flag for BASIC syntax. */
    private boolean basicSyntax;

    /** The current formula Type. */
    private int formulaType;

    /** Limit for loops. */
    private int loopLimit = 100000;

    /** Loop counter. */
    private int loopCounter = 0;

    /** Recursion limit for referencing formula. */
    private int recursionLimit = 25;

    /** Recursion counter for referencing formula. */
    private int recursionCounter = 0;

    /** Cache ast root node. First ast node in field. */
    private LoopNode2 rootNode;

    /** Cache parsed formula. */
    private Evaluable parsedTree;

    /** Determines if evaluation time is checked. */
    private boolean evalTimeChecked = false;

    /** Determines if db part only must calculated. */
    private boolean skipDbPart = false;

    /** Holds data for debugging purposes. */
    private DebugEvaluator debugger;

    private final FormulaContext environment;

    private final AstErrors astRoot;

    /** Set if this engine not represents an {@link IFormulaData} formula. */
    private transient LocalVariableMap localVariables;

    private Object defaultValue;
    private Field currentField;

    /**
     * Formula source, this can be null if a formulaData is associated.
     */
    private String formulaText;

    // some configurations .....
    private int nullBehavior = 0;
    private FormulaExpressionParser expressionParser = null;
    private ProfileChecker parserProfile = ProfileRegistry.DEFAULT_PROFILE;
    private VariableScopes formulaOptions;

    /**
     * If true, in {@link FormulaEngine#determineValueType(boolean)} the execution will cache the formula. This can be used in contexts which result will be cached.
     */
    private boolean validate = true;

    /**
     * Creates a FormulaEngine.
     *
     * @param forumlaParser the formula context
     * @param root the AST errors
     * @param expressionParser the engine that parses expressions
     * @param defaultValue the default value returned on exceptions
     * @param currentField the current selected field from the report
     */
    public FormulaEngine(final FormulaContext forumlaParser, final AstErrors root, final FormulaExpressionParser expressionParser, Object defaultValue, Field currentField) {
        this.environment = forumlaParser;
        this.astRoot = root;
        this.expressionParser = expressionParser;
        this.defaultValue = defaultValue;
        this.currentField = currentField;
    }

    @Override
    public Evaluable getEvaluable() {
        return parsedTree;
    }

    @Override
    public FormulaField getFormulaField() {
        return formulaField;
    }

    @Override
    public LoopNode2 getAst() {
        return rootNode;
    }

    @Override
    public Object getCachedValue(boolean reset) {
        // The snapshot is taken before any reset. A reset restores only the loop limit (100000)
        // and the loop counter; the recursion limit is untouched. setCurrentValue restores a
        // snapshot.
        FormulaState state = new FormulaState(formulaField, loopLimit, recursionLimit, loopCounter, isBasicSyntax(), getNullBehavior());
        if (reset) {
            loopLimit = 100000;
            loopCounter = 0;
        }
        return state;
    }

    @Override
    public AstErrors getAstRoot() {
        return astRoot;
    }

    @Override
    public SummaryField getSummaryField(SummaryNode node, FormulaEnvironment position) throws ReportException {
        return environment.getSummaryField(node, position);
    }

    @Override
    public VariableScopes getVariableScopes() {
        if (formulaOptions != null) {
            return formulaOptions;
        }
        return environment.getVariableScopes();
    }

    @Override
    public EvaluationResult createDebugger(Evaluable node, FormulaEnvironment position, int nodePosition, EvalContext context) {
        if (debugger != null) {
            return debugger.evaluate(node, position, nodePosition, context);
        }
        return null;
    }

    @Override
    public void setPosition(FormulaEnvironment position) throws FormulaException {
        // Every call counts as one loop step. With the default limit of 100000, the 100001st call
        // throws LoopCounterExceeded.
        loopCounter++;
        if (loopCounter > loopLimit) {
            throw FormulaErrorFactory.create(ErrorCode.LoopCounterExceeded, position, new Object[]{Integer.valueOf(loopLimit)});
        }
    }

    /**
     * Sets the recursion limit checked in setReferencingFlag.
     */
    @Override
    public void setEvaluateFlag(int recursion) {
        recursionLimit = recursion;
    }

    @Override
    public void setReferencingFlag(boolean in, FormulaEnvironment position) throws FormulaException {
        // in is true when entering a referenced formula and false when leaving. Only the counter
        // after an increment is compared. With the default 25, the 26th nested entry throws.
        if (in) {
            recursionCounter++;
        } else {
            recursionCounter--;
        }
        if (recursionCounter > recursionLimit) {
            throw FormulaErrorFactory.create(ErrorCode.RecursionCounterExceeded, position, new Object[]{Integer.valueOf(recursionLimit)});
        }
    }

    @Override
    public boolean isBasicSyntax() {
        if (formulaData != null) {
            // A bound formula's syntax takes precedence over the local flag. Code 1002 is BASIC.
            return formulaData.getSyntax() == 1002;
        }

        return basicSyntax;
    }

    /**
     * Set the basic syntax flag.
     *
     * @param basicSyntax true if basic syntax
     */
    public void setBasicSyntax(boolean basicSyntax) {
        if (formulaData != null) {
            // The syntax is written through to bound data as 1002 for BASIC or 1001 otherwise. The
            // local flag is kept too, for when nothing is bound.
            formulaData.setSyntax(basicSyntax ? 1002 : 1001);
        }

        this.basicSyntax = basicSyntax;
    }

    @Override
    public boolean isEvaluatingSummary() {
        if (formulaField != null) {
            // Without a formula field, summaries are always treated as evaluating.
            return formulaField.getNullBehavior() == 0;
        }
        return true;
    }

    @Override
    public boolean isDebug() {
        return debugger != null;
    }

    @Override
    public boolean isOptimizing() {
        return evalTimeChecked;
    }

    @Override
    public Evaluable evaluateField(FormulaField field) throws ReportException {
        environment.parseFormula(field, null, null);
        return field.getFormulaTree();
    }

    @Override
    public void setCurrentValue(Object value) {
        // Only snapshots produced by getCachedValue are restored. Any other value is ignored.
        if (value instanceof FormulaState) {
            ((FormulaState)value).restore();
        }
    }

    @Override
    public void setEvaluable(Evaluable evaluable) {
        this.parsedTree = evaluable;
    }

    /**
     * Binds the engine to an {@link IFormulaData}.
     *
     * @param formulaData The IFormulaData to bind.
     */
    public void bind(IFormulaData formulaData) {
        this.formulaData = formulaData;
        // Only a FormulaField replaces formulaField. Other IFormulaData leave the previous value
        // in place.
        if (formulaData instanceof FormulaField) {
            formulaField = (FormulaField)formulaData;
        }
    }

    @Override
    public void setAst(LoopNode2 ast) {
        this.rootNode = ast;
    }

    @Override
    public void setEvalTimeChecked(boolean evalTimeChecked) {
        this.evalTimeChecked = evalTimeChecked;
    }

    @Override
    public void setNullBehaviorFlag(int loopLimit) {
        // Sets the loop limit checked in setPosition.
        this.loopLimit = loopLimit;

    }

    /**
     * Snapshot of the engine's per-formula flags and counters, taken by getCachedValue and applied
     * by setCurrentValue.
     */
    private class FormulaState {
        private transient FormulaField formulaField;
        private final transient IFormulaData formulaData = FormulaEngine.this.formulaData;
        private int loopLimit = 100000;
        private int loopCounter = 0;
        private final boolean basicSyntax;
        private int nullBehavior;
        private int recursionLimit;

        private FormulaState(FormulaField formulaField, int loopLimit, int recursionLimit, int loopCounter, boolean basicSyntax, int nullBehavior) {
            super();
            this.formulaField = formulaField;
            this.loopLimit = loopLimit;
            this.recursionLimit = recursionLimit;
            this.loopCounter = loopCounter;
            this.basicSyntax = basicSyntax;
            this.nullBehavior = nullBehavior;
        }

        /**
         * Sets all values stored in instance to parent FormulaEngine.
         */
        private void restore() {
            // Rebinding comes first, so the syntax and null-behavior getters read the restored
            // formula again.
            bind(formulaData);
            FormulaEngine.this.formulaField = formulaField;
            FormulaEngine.this.basicSyntax = basicSyntax;
            FormulaEngine.this.nullBehavior = nullBehavior;
            FormulaEngine.this.loopLimit = loopLimit;
            FormulaEngine.this.recursionLimit = recursionLimit;
            FormulaEngine.this.loopCounter = loopCounter;
        }
    }

    /**
     * Get the local variable from the Formula vie {@link IFormulaData#getLocalVariables()} or a variable list for
     * none report formulas.
     *
     * @return the FormulaVariables
     */
    @Override
    public LocalVariableMap getLocalVariables() {
        // Bound formula data owns its variables. Otherwise the engine creates and owns a map on
        // first use.
        if (formulaData != null) {
            return formulaData.getLocalVariables();
        }
        if (localVariables == null) {
            localVariables = new LocalVariableMap();
        }
        return localVariables;
    }

    /**
     * Clears the local variables.
     */
    @Override
    public void clearLocalVariables() {
        if (formulaData != null) {
            formulaData.clearLocalVariables();
        } else if (localVariables != null) {
            localVariables.clear();
        }
    }

    public Evaluable getFormulaTree() {
        // When data is bound, the tree lives there and fmTree is ignored.
        if (formulaData != null) {
            return formulaData.getFormulaTree();
        }
        return fmTree;
    }

    public void setFormulaTree(Evaluable tree) {
        if (formulaData != null) {
            formulaData.setFormulaTree(tree);
        } else {
            fmTree = tree;
        }
    }

    /**
     * Method for calculating evaluated result of this engines' formula.
     *
     * @throws ReportException if an exceptional case occurred during the runtime of this formula.
     * @return evaluated result
     */
    @Override
    public final Object eval() throws ReportException {
        Evaluable tree = getFormulaTree();
        // Local variables are prepared before every evaluation, including when the tree is null.
        getLocalVariables().prepare(this, 0);
        try {
            Object result = null;
            // An empty formula (no tree) evaluates to null.
            if (tree != null) {
                result = tree.eval(this);
            }
            return result;
        } catch (ReportAbortException ae) {
            // Abort and access-denied exceptions pass through unchanged. Formula exceptions only
            // gain the formula name. Anything else is wrapped and its stack trace printed.
            throw ae;
        } catch (AccessDeniedException accessException) {
            throw accessException;
        } catch (FormulaException fe) {
            fe.setFormulaField(formulaData);
            throw fe;
        } catch (final Exception e) {
            ReportException ret;
            if (e instanceof NullPointerException) {
                // A NullPointerException gets its own error code, FormulaErrorNullReference,
                // rather than the generic FormulaError.
                ret = FormulaErrorFactory.wrap(ErrorCode.FormulaErrorNullReference, e, tree);
            } else {
                ret = FormulaErrorFactory.wrap(ErrorCode.FormulaError, e, tree);
            }
            if (ret instanceof FormulaException) {
                ((FormulaException)ret).setFormulaField(formulaData);
            }
            BaseUtils.printStackTrace(ret);
            throw ret;
        }
    }

    @Override
    public int determineValueType(boolean validate) throws ReportException {
        // Stored for isCacheable, so the last call decides whether results may be cached.
        this.validate = validate;
        Evaluable tree = getFormulaTree();
        if (tree == null) {
            // A formula without a tree is typed as STRING.
            return Evaluable.STRING;
        }
        // In BASIC syntax, the result is carried in a variable named after the user function, or
        // "formula" for other formulas.
        String helpVariableName = getFunctionName() != null ? getFunctionName() : "formula"; // create a temporary variable for variable management of the formula

        if (isBasicSyntax() && getLocalVariables().getVariable(helpVariableName) == null) { // for BASIC and no user variable with this variable
            // The result variable is declared only if the user has not declared one. Its type is
            // taken from getParameterLimit() for a FormulaUserFunction.
            int type = Evaluable.UNDEFINED_TYPE; // create a temporary variable for variable management of the formula
            if (formulaData instanceof FormulaUserFunction) {
                type = ((FormulaUserFunction)formulaData).getParameterLimit();
            }
            getLocalVariables().add(new FormulaVariable(type, helpVariableName, false, 0));
        }
        int type = tree.getValueType(this);
        // In BASIC syntax, the returned type is that of the result variable after the tree was
        // typed, not the tree's own type.
        if (isBasicSyntax()) {
            FormulaVariable var = getLocalVariables().getVariable(helpVariableName);
            if (var == null) {
                throw ReportExceptionFactory.createReportException(ErrorCode.RequireFormulaVar, helpVariableName);
            }
            type = var.getValueType(null);
        }
        return type;
    }

    /**
     * The caching of the formula is only allowed if this method returns true. This is modified by {@link #determineValueType(boolean)}.
     */
    @Override
    public boolean isCacheable() {
        return validate;
    }

    @Override
    public void checkContext() throws ReportException {
        Evaluable formulaTree = getFormulaTree();
        if (formulaTree == null) {
            return;
        }
        formulaTree.checkContext(this, formulaType);

        int contextEvalTime = ValueTypes.getEvaluateTimeOf(formulaTree);
        int evaluateTime = formulaTree.getEvaluateTime(this);
        // formula type 3 needs at least evaluation time 2
        if (formulaType == 3 && 2 > evaluateTime) {
            evaluateTime = 2;
        }
        // Only checked while optimizing, and only when the context reports a time (-1 means none).
        // It fails when the formula's time exceeds the context's.
        if (isOptimizing() && contextEvalTime != -1 && contextEvalTime < evaluateTime) {
            Object[] data = {ValueTypes.getEvaluateTimeString(evaluateTime), ValueTypes.getEvaluateTimeString(contextEvalTime)};
            throw ReportExceptionFactory.createReportException(ErrorCode.WrongEvalTime, data);
        }
    }

    @Override
    public void parse() throws ReportException {
        Evaluable tree = getFormulaTree();
        try {
            // An existing tree is kept. Parsing only runs when no tree is stored, for example
            // after clear().
            if (tree != null) {
                return;
            }
            if (formulaField != null) {
                // References recorded by an earlier parse of this field are dropped first.
                environment.removeFormulaReferences(formulaField);
            }

            FormulaParser parser = environment.getFormulaParser(isBasicSyntax());
            final ParseContext pc = new ParseContext(this, expressionParser, parserProfile);

            // Bound formula data supplies the source. formulaText is used only when nothing is
            // bound.
            setFormulaTree(parser.parse(formulaData != null ? formulaData.getFormula() : formulaText, pc));
        } catch (FormulaException fe) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("Formula '" + (formulaData != null ? formulaData.getFormula() : "unbound formula") + "' with error is:");
                BaseUtils.debug(formulaData != null ? formulaData.getFormula() : formulaText);
            }
            fe.setFormulaField(formulaData);
            throw fe;
        }
    }

    /**
     * Returns the default value of this engine.
     */
    @Override
    public Object getCurrentValue() {
        return defaultValue;
    }

    @Override
    public Field getCurrentField() {
        return currentField;
    }

    public void setFormulaType(int formulaType) {
        this.formulaType = formulaType;
    }

    /**
     * Sets the source formula to a new value.
     *
     * @param text The source formula to set.
     */
    public void setFormulaText2(String text) {
        if (formulaData != null) {
            formulaData.setFormula(text);
        }
        fmTree = null;
        formulaText = text;
    }

    /**
     * @param splitUntranslateableAttachments Add translated fragments to a separate list so that they so they can be applied to partial
     *  expressions
     */
    @Override
    public ToSQLResult toSqlResult(SqlSyntax ctx, boolean skipNodesWithUnkownType, boolean splitUntranslateableAttachments, FieldFilter fieldLinks) throws ReportException {
        ToSQLResult result = null;
        Evaluable tree = getFormulaTree();
        if (tree != null) {
            // Nodes read this filter through getFieldFilter during toSql. null means accept every
            // field.
            fieldFilter = fieldLinks != null ? fieldLinks : new FieldFilter();
            result = new ToSQLResult(ctx, tree);

            // Without splitting, the tree is translated entirely or not at all. A failure is
            // recorded as a part exception and the tree is kept.
            if (!splitUntranslateableAttachments) {
                try {
                    result.setSqlResult(tree.toSql(this, ctx, skipNodesWithUnkownType, splitUntranslateableAttachments));
                } catch (ReportException ex) {
                    result.addPartExceptions(ex);
                }
            } else if (tree instanceof LocalScopeNode) {
                // The LocalScopeNode builds its own result. The tree is dropped only when no part
                // failed.
                result = ((LocalScopeNode)tree).toSqlResult(this, ctx, skipNodesWithUnkownType, splitUntranslateableAttachments);
                if (!result.hasNonDBPart()) {
                    setFormulaTree(null); // remove formula tree
                }
            } else {
                try {
                    result.setSqlResult(tree.toSql(this, ctx, skipNodesWithUnkownType, splitUntranslateableAttachments));
                    // After full translation, the tree is removed. eval then returns null, and
                    // isEmpty would parse the source again.
                    setFormulaTree(null); // remove formula tree
                } catch (ReportException ex) {
                    result.addPartExceptions(ex);
                }
            }
        }
        return result;
    }

    @Override
    public void optimize() throws ReportException {
        Evaluable tree = getFormulaTree();
        if (tree != null) {
            // Optimizing may return a different node, which replaces the stored tree.
            tree = tree.optimize(this);
            setFormulaTree(tree);
        }
        if (formulaData != null) {
            formulaData.setOptimized();
        }
    }

    @Override
    public int getEvaluateTime() throws ReportException {
        try {
            Evaluable tree = getFormulaTree();
            if (tree == null) {
                // A formula without a tree reports evaluation time 0.
                return 0;
            }
            return tree.getEvaluateTime(this);
        } catch (FormulaException fe) {
            if (formulaData != null) {
                fe.setFormulaField(formulaData);
            }
            throw fe;
        }
    }

    @Override
    public boolean isSimpleTree() {
        Evaluable tree = getFormulaTree();
        // One LocalScopeNode wrapper is unwrapped before the literal check.
        if (tree instanceof LocalScopeNode) {
            tree = ((LocalScopeNode)tree).getExpression();
        }
        return tree instanceof LiteralNode;
    }

    /**
     * Checks if the forumla was empty or parsing this formula created a valid formula tree.
     */
    @Override
    public boolean isEmpty() throws ReportException {
        // May trigger parsing, so parse errors can be thrown here.
        if (getFormulaTree() == null) {
            parse();
        }
        return getFormulaTree() == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNullBehavior() {
        // A formula field's own null behavior takes precedence over setNullBehavior.
        if (formulaField != null) {
            return formulaField.getNullBehavior();
        }
        return nullBehavior;
    }

    /**
     * Sets the nullBehaviour.
     *
     * @param nullBehavior the nullBehaviour to set
     */
    public void setNullBehavior(int nullBehavior) {
        this.nullBehavior = nullBehavior;
    }

    /**
     * Set all references of a formula. Do not call if you don't know what references are.
     */
    public void setReferencingTree() throws ReportException {
        // Only bound formulas set references. Unbound engines skip this.
        if (formulaData != null && getFormulaTree() != null) {
            getFormulaTree().setReferencing(this);
        }
    }

    public void setFormulaOptions(VariableScopes options) {
        this.formulaOptions = options;
    }

    @Override
    public String toString() {
        if (getFormulaTree() != null) {
            return "FormulaEngine for parsed formula: " + getFormulaTree();
        }
        return "FormulaEngine for formula string: " + (formulaData != null ? formulaData.getFormula() : formulaText);
    }

    protected void clear() {
        // Drops the parsed tree, the cached evaluable and the AST, so the next parse starts over.
        this.setFormulaTree((Evaluable)null);
        this.setEvaluable((Evaluable)null);
        this.setAst((LoopNode2)null);
        if (this.formulaField != null) {
            this.formulaField.resetReferences();
        }
    }

    @Override
    public void setParserProfile(String profileName) {
        parserProfile = ProfileRegistry.getProfile(profileName);
        // Clearing forces the next parse to use the new profile.
        clear();
    }

    @Override
    public EvalContext getEnclosingContext() {
        return environment.getEvalContext();
    }

    @Override
    public int getLocalVariableCount() {
        return formulaData instanceof UserFunction ? 602 : 601;
    }

    @Override
    public boolean isInitialized() {
        return formulaData instanceof UserFunction;
    }

    @Override
    public String getFunctionName() {
        if (formulaData instanceof UserFunction) {
            return formulaData.getName();
        }
        return null;
    }

    @Override
    public ReferenceHolder getReferenceHolder() {
        if (formulaData instanceof ReferenceHolder) {
            return (ReferenceHolder)formulaData;
        }
        return null;
    }

    @Override
    public void setSkipDbPart(boolean skipCrystalAttachmentPart) {
        this.skipDbPart = skipCrystalAttachmentPart;
    }

    @Override
    public boolean isSqlCompatible() {
        // Returns the flag set by setSkipDbPart.
        return skipDbPart;
    }

    @Override
    public FieldFilter getFieldFilter() {
        return fieldFilter;
    }

}

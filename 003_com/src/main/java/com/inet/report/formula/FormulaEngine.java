/*
 * Holds one formula and serves as the context it is evaluated in. The text, parsed tree, syntax
 * and local variables come from an attached IFormulaData when one is set, otherwise from this
 * object's own fields. parse builds the tree through the host's parser, and getValueType,
 * checkContext, optimize, toSql and getResult then work on that tree, each passing this engine as
 * the context. During evaluation setPosition counts loop steps and setEvaluating tracks nesting
 * depth, and each throws once its limit is passed. getResult(boolean) and setResult snapshot and
 * restore the limits, counters and attached data, so a nested evaluation can hand back the
 * previous state.
 */
package com.inet.report.formula;

import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseField;
import com.inet.report.Datasource;
import com.inet.report.Field;
import com.inet.report.FormulaField;
import com.inet.report.ReferenceHolder;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.FieldEvaluationException;
import com.inet.report.formula.debug.DebugHook;
import com.inet.report.formula.debug.DebugResult;
import com.inet.report.formula.parser.FormulaParser2;
import com.inet.report.formula.parser.FunctionFactory;
import com.inet.report.formula.parser.ParseContext;
import com.inet.report.formula.parser.profiles.ProfileRegistry;
import com.inet.report.formula.parser.profiles.ProfileValidator;
import com.inet.report.formula.userfunctions.UserFunction;
import com.inet.report.formula.userfunctions.UserFunctionDefinition;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.permissions.PermissionException;

/**
 * Subclasses supply only getDatasourceCount; everything else is kept in fields or routed to the
 * FormulaHost given at construction.
 */
public abstract class FormulaEngine implements Formula2, EvalContext {

    /**
     * Default cap for loopCounter, reinstated by getResult(true).
     */
    public static final int MAX_LOOP_DEFAULT = 100000;
    
    /**
     * Default cap for recursionCounter until setValueType replaces it.
     */
    public static final int MAX_RECURSION_DEFAULT = 25;

    private static final long serialVersionUID = 3070364327435303738L;

    /**
     * When set, its text, tree, syntax and local variables are used instead of this engine's own
     * fields.
     */
    private transient IFormulaData formulaData;

    /**
     * Points to formulaData when that is a FormulaField; its null behavior then overrides
     * nullBehavior and decides isInLoop.
     */
    private transient FormulaField formulaField;

    /**
     * Tree used only while no formulaData is attached.
     */
    private transient Formula fmTree;

    /**
     * Syntax flag used only while no formulaData is attached; see isCalculating.
     */
    private boolean sqlSyntax;

    private int formulaType;

    private int maxLoops = MAX_LOOP_DEFAULT;

    /**
     * Grows with each setPosition call and is reset only by getResult(true) or a restored
     * snapshot.
     */
    private int loopCounter = 0;

    private int maxRecursion = MAX_RECURSION_DEFAULT;

    /**
     * Raised and lowered by setEvaluating; only the upper bound is checked.
     */
    private int recursionCounter = 0;

    private ForStatement loopFormula;

    private Formula resultTree;

    private boolean strictMode = false;

    /**
     * A non-null hook turns on debug mode and receives every createDebugInfo call.
     */
    private DebugHook debugger;

    private final FormulaHost host;

    private final FormulaCalendar formulaStack;

    /**
     * Created lazily by getLocalVariables when no formulaData is attached.
     */
    private transient LocalVariableTable localVariables;

    private Object currentValue;

    private Field currentField;

    /**
     * Text parsed when no formulaData is attached.
     */
    private String formulaString;

    /**
     * Reported by getNullBehavior only while formulaField is null.
     */
    private int nullBehavior = 0;

    private FunctionFactory functionFactory = null;

    /**
     * Profile used for parsing, replaced by {@link #setFormulaText(String)}.
     */
    private ProfileValidator profileValidator = ProfileRegistry.defaultProfile;

    /**
     * If set, used instead of the variable storage of the host.
     */
    private LocalVariableProvider settings;

    /**
     * Written by getValueType from its argument and read back through isSummaryScope.
     */
    private boolean validate = true;

    public FormulaEngine( FormulaHost host, FormulaCalendar formulaStack, FunctionFactory functionFactory, Object currentValue,
            Field currentField ) {
        this.host = host;
        this.formulaStack = formulaStack;
        this.functionFactory = functionFactory;
        this.currentValue = currentValue;
        this.currentField = currentField;
    }

    @Override
    public Formula getCurrentFormula() {
        return resultTree;
    }

    @Override
    public FormulaField getFormulaField() {
        return formulaField;
    }

    @Override
    public ForStatement getLoopFormula() {
        return loopFormula;
    }

    @Override
    public Object getResult( boolean uncommited ) {
        // The snapshot is taken before any reset, and its syntax flag is isCalculating(), so the
        // attached data's syntax is what gets saved.
        SavedState state = new SavedState( formulaField, maxLoops, maxRecursion, loopCounter, isCalculating(), getNullBehavior() );
        // With uncommited true the loop limit goes back to the default and counting restarts, e.g.
        // a limit of 500 with 480 steps used becomes 100000 with 0 used; the recursion limit and
        // counter are left as they are.
        if( uncommited ) {
            maxLoops = MAX_LOOP_DEFAULT;
            loopCounter = 0;
        }
        return state;
    }

    @Override
    public FormulaCalendar getFormulaStack() {
        return formulaStack;
    }

    public SummaryField getSummaryField( FieldRef field, SourceSpan position ) throws ReportException {
        return host.getSummaryField( field, position );
    }

    @Override
    public LocalVariableProvider getLocalVariableProvider() {
        // A provider set through setSettings replaces the host's variable storage.
        return settings != null ? settings : host.getVariableStorage();
    }

    @Override
    public DebugResult createDebugInfo( Formula formula, SourceSpan position, int expected, EvalContext context ) {
        // Returns null when no debugger is set.
        if( debugger != null ) {
            return debugger.evaluate( formula, position, expected, context );
        }
        return null;
    }

    @Override
    public void setPosition( SourceSpan position ) throws FormulaException {
        loopCounter++;
        // Checked after counting, so with maxLoops 100000 the 100001st call throws
        // LoopCounterExceeded.
        if( loopCounter > maxLoops ) {
            throw getFormulaStack().createException( ErrorCode.LoopCounterExceeded, position, new Object[] { Integer.valueOf( maxLoops ) } );
        }
    }

    @Override
    public void setValueType( int max ) {
        // The argument becomes the recursion limit that setEvaluating checks.
        maxRecursion = max;
    }

    @Override
    public void setEvaluating( boolean evaluating, SourceSpan position ) throws FormulaException {
        // Entering raises the counter and leaving lowers it, so calls must pair up; with
        // maxRecursion 25 the 26th nested entry throws.
        if( evaluating ) {
            recursionCounter++;
        } else {
            recursionCounter--;
        }
        if( recursionCounter > maxRecursion ) {
            throw getFormulaStack().createException( ErrorCode.RecursionCounterExceeded, position, new Object[] { Integer.valueOf( maxRecursion ) } );
        }
    }

    @Override
    public boolean isCalculating() {
        // 1002 is the code setSqlSyntax writes for true, so attached data decides the answer over
        // the local flag.
        if( formulaData != null ) {
            return formulaData.getSyntax() == 1002;
        } else {
            return sqlSyntax;
        }
    }

    @Override
    public void setSqlSyntax( boolean sqlSyntax ) {
        // Both the attached data and the local flag are written, so the flag agrees once no data
        // is attached.
        if( formulaData != null ) {
            formulaData.setSyntax( sqlSyntax ? 1002 : 1001 );
        }
        this.sqlSyntax = sqlSyntax;
    }

    @Override
    public boolean isInLoop() {
        // True when the formula field's null behavior is 0, and always true without a formula
        // field.
        if( formulaField != null ) {
            return formulaField.getNullBehavior() == 0;
        }
        return true;
    }

    @Override
    public boolean isDebug() {
        return debugger != null;
    }

    @Override
    public boolean isStrictMode() {
        return strictMode;
    }

    @Override
    public Formula getFormulaFor( FormulaField field ) throws ReportException {
        // The host parses the field, and the tree is then read back from the field itself.
        host.parseFormula( field, null, null );
        return field.getFormulaTree();
    }

    @Override
    public void setRootFormula( Formula formula ) {
        host.indexTranslationKey( formula );
    }

    @Override
    public void setResult( Object state ) {
        // Only a SavedState from getResult(boolean) is restored; any other object, null included,
        // is ignored.
        if( state instanceof SavedState ) {
            ((SavedState)state).restore();
        }
    }

    @Override
    public void setCurrentFormula( Formula formula ) {
        resultTree = formula;
    }

    @Override
    public void setFormulaData( IFormulaData data ) {
        formulaData = data;
        // Data that is not a FormulaField leaves formulaField unchanged.
        if( data instanceof FormulaField ) {
            formulaField = (FormulaField)data;
        }
    }

    @Override
    public void setLoopFormula( ForStatement statement ) {
        loopFormula = statement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDebugger( DebugHook debugger ) {
        this.debugger = debugger;
    }

    @Override
    public void setIgnoreNull( boolean value ) {
        // The flag set here is what isStrictMode reports and what makes checkContext enforce
        // evaluate times.
        strictMode = value;
    }

    /**
     * Sets the maximum number of loop iterations.
     * @param maxLoops2 the new maximum
     */
    @Override
    public void setNullBehavior2( int maxLoops2 ) {
        maxLoops = maxLoops2;
    }

    /**
     * Snapshot of the engine's per-evaluation state; as an inner class it writes straight back
     * into the owning engine.
     */
    private class SavedState {

        private transient FormulaField formulaField;

        /**
         * Taken from the engine when the snapshot is created rather than passed to the
         * constructor.
         */
        private final transient IFormulaData formulaData = FormulaEngine.this.formulaData;

        private int maxLoops = MAX_LOOP_DEFAULT;

        private int loopCounter = 0;

        private final boolean sqlSyntax;

        private int nullBehavior;

        private int maxRecursion;

        private SavedState( FormulaField formulaField, int maxLoops, int maxRecursion, int loopCounter, boolean sqlSyntax, int nullBehavior ) {
            this.formulaField = formulaField;
            this.maxLoops = maxLoops;
            this.maxRecursion = maxRecursion;
            this.loopCounter = loopCounter;
            this.sqlSyntax = sqlSyntax;
            this.nullBehavior = nullBehavior;
        }

        private void restore() {
            // setFormulaData runs first because it may overwrite formulaField, which the next line
            // then sets to the saved value, null included.
            setFormulaData( formulaData );
            FormulaEngine.this.formulaField = formulaField;
            FormulaEngine.this.sqlSyntax = sqlSyntax;
            FormulaEngine.this.nullBehavior = nullBehavior;
            FormulaEngine.this.maxLoops = maxLoops;
            FormulaEngine.this.maxRecursion = maxRecursion;
            FormulaEngine.this.loopCounter = loopCounter;
        }
    }

    @Override
    public LocalVariableTable getLocalVariables() {
        // Attached data owns its variables; otherwise the engine makes its own table on first use.
        if( formulaData != null ) {
            return formulaData.getLocalVariables();
        } else {
            if( localVariables == null ) {
                localVariables = new LocalVariableTable();
            }
            return localVariables;
        }
    }

    @Override
    public void clearLocalVariables() {
        // Nothing is created when no table exists yet.
        if( formulaData != null ) {
            formulaData.clearLocalVariables();
        } else if( localVariables != null ) {
            localVariables.clear();
        }
    }

    @Override
    public Formula getFormulaTree() {
        if( formulaData != null ) {
            return formulaData.getFormulaTree();
        } else {
            return fmTree;
        }
    }

    @Override
    public void setFormulaTree( Formula formula ) {
        if( formulaData != null ) {
            formulaData.setFormulaTree( formula );
        } else {
            fmTree = formula;
        }
    }

    @Override
    public final Object getResult() throws ReportException {
        Formula f = getFormulaTree();
        // Variables of scope 0 whose type is not -1 are reset before each evaluation; with no tree
        // the result is null.
        getLocalVariables().updateScopeVariables( this, 0 );
        try {
            return f != null ? f.eval( this ) : null;
        } catch( FieldEvaluationException fe ) {
            throw fe;
        } catch( PermissionException pe ) {
            throw pe;
        } catch( FormulaException fe ) {
            // A FormulaException gets the formula data attached before it is rethrown.
            fe.setFormulaField( formulaData );
            throw fe;
        } catch( Exception e ) {
            if( e instanceof FormulaException ) {
                ((FormulaException)e).setFormulaField( formulaData );
            }
            // Any other exception is wrapped by the formula stack, a NullPointerException as
            // FormulaErrorNullReference and the rest as FormulaError with the tree attached, then
            // printed and rethrown as ReportException.
            if( e instanceof NullPointerException ) {
                e = getFormulaStack().createException( ErrorCode.FormulaErrorNullReference, e, f );
            } else {
                e = getFormulaStack().createException( ErrorCode.FormulaError, e, f );
            }
            if( e instanceof FormulaException ) {
                ((FormulaException)e).setFormulaField( formulaData );
            }
            BaseUtils.printStackTrace( e );
            throw (ReportException)e;
        }
    }

    @Override
    public int getValueType( boolean summary ) throws ReportException {
        // The argument is kept and returned later by isSummaryScope.
        validate = summary;
        Formula f = getFormulaTree();
        if( f == null ) {
            // No tree gives the fixed type code 11.
            return 11;
        } else {
            // Outside a user function the result variable is named "formula".
            String functionName = getFunctionName() != null ? getFunctionName() : "formula";
            // In the syntax where isCalculating is true the result lives in a variable named after
            // the function; if the formula has not declared it yet, it is declared with length
            // 16384 or the user function's own maximum.
            if( isCalculating() && getLocalVariables().find( functionName ) == null ) {
                int maxLength = 16384;
                if( formulaData instanceof UserFunctionDefinition ) {
                    maxLength = ((UserFunctionDefinition)formulaData).getMaxLength();
                }
                getLocalVariables().put( new VariableDeclaration( maxLength, functionName, false, 0 ) );
            }
            // Type checking runs in both syntaxes, but in the variable-based one its value is
            // replaced by the result variable's type.
            int type = f.getValueType( this );
            if( isCalculating() ) {
                VariableDeclaration variable = getLocalVariables().find( functionName );
                // A missing result variable after type checking raises RequireFormulaVar.
                if( variable == null ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.RequireFormulaVar, functionName );
                } else {
                    return variable.getValueType( null );
                }
            } else {
                return type;
            }
        }

    }

    public boolean isSummaryScope() {
        return validate;
    }

    public void checkContext() throws ReportException {
        Formula f = getFormulaTree();
        if( f == null ) {
            return;
        }

        // The tree validates itself for the current formula type before evaluate times are
        // compared.
        f.checkContext( this, formulaType );
        // fieldET of -1 means indexOfField found nothing, which the strict check below skips.
        int fieldET = FormulaTypeNames.indexOfField( f );
        int realET = f.getEvaluateTime( this );
        // For formula type 3 the evaluate time is raised to at least 2, e.g. realET 0 becomes 2.
        if( formulaType == 3 && 2 > realET ) {
            realET = 2;
        }

        // Only in strict mode is a formula rejected when its stated time comes before the time its
        // content needs, e.g. fieldET 1 with realET 2.
        if( isStrictMode() && fieldET != -1 && fieldET < realET ) {
            Object[] args = new Object[] { FormulaTypeNames.getEvaluateTimeName( realET ), FormulaTypeNames.getEvaluateTimeName( fieldET ) };
            throw ReportExceptionFactory.createReportException( ErrorCode.WrongEvalTime, args );
        }
    }

    @Override
    public void parse() throws ReportException {
        Formula f = getFormulaTree();

        try {
            // An existing tree is kept; clear, reached through setFormulaText, empties the tree in
            // either storage so that parsing runs again.
            if( f != null ) {
                return;
            }
            if( formulaField != null ) {
                // The field's old variable references are dropped before the new tree is built.
                host.removeVariableReferences( formulaField );
            }

            // The parser depends on the syntax flag, and the profile chosen in setFormulaText goes
            // into the parse context.
            FormulaParser2 parser = host.getParser( isCalculating() );
            ParseContext parseContext = new ParseContext( this, functionFactory, profileValidator );
            setFormulaTree( parser.parse( formulaData != null ? formulaData.getFormula() : formulaString, parseContext ) );
        } catch( FormulaException e ) {
            e.setFormulaField( formulaData );
            throw e;
        }
    }

    @Override
    public Object getCurrentValue() {
        return currentValue;
    }

    @Override
    public Field getCurrentField() {
        return currentField;
    }

    @Override
    public int getFormulaType() {
        return formulaType;
    }

    @Override
    public void setFormulaType( int type ) {
        formulaType = type;
    }

    @Override
    public void setFunctionFactory( FunctionFactory factory ) {
        functionFactory = factory;

    }

    @Override
    public void setFormulaString( String text ) {
        if( formulaData != null ) {
            formulaData.setFormula( text );
        }
        // Only the local tree is dropped here; a tree stored on attached data is not touched.
        fmTree = null;
        formulaString = text;
    }

    @Override
    public ToSQLResult toSql( Database db, boolean useModeltags, boolean needSplit ) throws ReportException {

        Formula f = getFormulaTree();
        // The result stays null when there is no tree.
        ToSQLResult result = null;
        if( f != null ) {
            // Fails first if database fields come from more than one datasource.
            checkSingleDatasource();
            result = new ToSQLResult( db, f );
            // Without splitting, a conversion error is recorded in the result instead of thrown,
            // and the tree stays.
            if( !needSplit ) {
                try {
                    result.setSqlResult( f.toSql( this, db, useModeltags, needSplit ) );
                } catch( ReportException e ) {
                    result.addPartExceptions( e );
                }
            } else {
                // With splitting, a named formula builds its own result, and the tree is dropped
                // only when no part has to stay outside the database.
                if( f instanceof NamedFormula ) {
                    result = ((NamedFormula)f).createSqlResult( this, db, useModeltags, needSplit );
                    if( !result.hasNonDBPart() ) {
                        setFormulaTree( null );
                    }
                } else {
                    // Any other tree is dropped once converted whole; a failure keeps it and
                    // records the error.
                    try {
                        result.setSqlResult( f.toSql( this, db, useModeltags, needSplit ) );
                        setFormulaTree( null );
                    } catch( ReportException e ) {
                        result.addPartExceptions( e );
                    }
                }
            }
        }
        return result;
    }

    private void checkSingleDatasource() throws ReportException {
        // With one datasource or none there is nothing to compare.
        if( getDatasourceCount() <= 1 ) {
            return;
        }
        Datasource column = null;
        // Walks every FieldRef in the tree and skips non-database fields; the first database field
        // whose datasource is a different object from the previous one throws SQLConversionFailed.
        for( FieldRef fr : new FormulaNodeIterator<>( getFormulaTree(), FieldRef.class ) ) {
            if( !(fr.getFieldRef() instanceof DatabaseField) ) {
                continue;
            }
            Datasource source = ((DatabaseField)fr.getFieldRef()).getTableSource().getDatasource();

            if( column != null && source != column ) {
                throw FormulaException.create( ErrorCode.SQLConversionFailed, fr.getPosition(), LocalizedMessages.getMsg( "SQLConversionMultipleDatasource" ) );
            }
            column = source;
        }
    }

    /**
     * Compared against 1 by checkSingleDatasource.
     */
    public abstract int getDatasourceCount();

    @Override
    public void optimize() throws ReportException {
        Formula f = getFormulaTree();
        if( f != null ) {
            // Optimizes in place and stores the tree again; attached data is marked optimized even
            // when there is no tree.
            f.optimize( this );
            setFormulaTree( f );
        }
        if( formulaData != null ) {
            formulaData.setOptimized();
        }
    }

    @Override
    public int getEvaluateTime() throws ReportException {
        try {
            Formula f = getFormulaTree();
            // No tree counts as evaluate time 0.
            return f != null ? f.getEvaluateTime( this ) : 0;
        } catch( FormulaException e ) {
            if( formulaData != null ) {
                e.setFormulaField( formulaData );
            }
            throw e;
        }
    }

    @Override
    public boolean isConstant() {
        return getFormulaTree() instanceof ConstantFormula;
    }

    @Override
    public boolean isEmpty() throws ReportException {
        // Parses on demand, so a text that yields no tree reports empty, and a parse error is
        // thrown from here.
        if( getFormulaTree() == null ) {
            parse();
        }
        return getFormulaTree() == null;
    }

    @Override
    public int getNullBehavior() {
        // An attached formula field's null behavior overrides the local value.
        if( formulaField != null ) {
            return formulaField.getNullBehavior();
        }
        return nullBehavior;
    }

    @Override
    public void setNullBehavior( int behavior ) {
        nullBehavior = behavior;
    }

    @Override
    public void markReferencing() throws ReportException {
        // Reference marking needs both attached data and a tree.
        if( formulaData != null && getFormulaTree() != null ) {
            getFormulaTree().setReferencing( this );
        }
    }

    public void setSettings( LocalVariableProvider settings ) {
        this.settings = settings;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        if( getFormulaTree() != null ) {
            return "FormulaEngine for parsed formula: "+getFormulaTree();
        } else {
            return "FormulaEngine for formula string: "+(formulaData != null ? formulaData.getFormula() : formulaString);
        }
    }

    protected void clear() {
        // Drops the tree, current formula and loop statement so the next parse starts fresh, and
        // resets the field's references.
        setFormulaTree( null );
        setCurrentFormula( null );
        setLoopFormula( null );
        if( formulaField != null ) {
            formulaField.resetReferences();
        }
    }

    @Override
    public void setFormulaText( String formula ) {
        // The profile is picked from the new text before the tree is dropped; the text itself is
        // not stored here.
        profileValidator = ProfileRegistry.getProfile( formula );
        clear();
    }

    @Override
    public EvalContext getEvalContext() {
        return host.getEvalContext();
    }

    @Override
    public int getFormulaDepth() {
        // 602 for a user function, 601 for anything else.
        return formulaData instanceof UserFunction ? 602 : 601;

    }

    @Override
    public boolean isLocalScope() {
        return formulaData instanceof UserFunction;
    }

    @Override
    public String getFunctionName() {
        // Only a user function has a name here; getValueType falls back to "formula" when this
        // returns null.
        if( formulaData instanceof UserFunction ) {
            return formulaData.getName();
        } else {
            return null;
        }

    }

    @Override
    public ReferenceHolder getReferenceHolder() {
        // Null unless the attached data is a ReferenceHolder.
        return formulaData instanceof ReferenceHolder ? (ReferenceHolder)formulaData : null;
    }
}

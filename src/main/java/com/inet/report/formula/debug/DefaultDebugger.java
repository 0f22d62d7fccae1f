/*
 * Pauses formula evaluation at break points, on every call or on line changes, and hands control
 * to a DebugExecutionCallback while it waits. The runner calls startEval before a formula runs,
 * which decides whether debugging is active, indexes the formula tree into the DebugReferences and
 * seeds reference values from the runner; it then calls handleCall for each evaluated node,
 * handleException on failures and onDone at the end. While paused, the callback receives an
 * ExecutorControl that reads the shared position fields, can change the stepping mode and can
 * re-evaluate the current term. A stepping change made through the control governs every later
 * handleCall.
 */
package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.AbstractFormulaRunner;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Formula;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.formula.ast.FormulaRoot;
import com.inet.report.formula.ast.Objekt;
import com.inet.report.formula.ast.Sequence;
import com.inet.report.formula.ast.UserFunctionDeclaration;
import com.inet.report.formula.ast.Variable;
import com.inet.report.formula.debug.DebugPointControl.StepType;
import com.inet.report.formula.debug.DebugReferences.FormulaReference;
import com.inet.report.formula.debug.DebugReferences.REFERENCE_TYPE;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class implements the {@link IFormulaDebugger} interface and will pause or step through formulas.
 *
 */
public class DefaultDebugger implements IFormulaDebugger {

    private StepType stepType = StepType.RUN;

    /**
     * Holds -1 until the first positioned call. LINE stepping compares against it, so the first
     * call on any other line counts as a line change.
     */
    private int currentLine = -1;

    /**
     * Start offset of the current term; getEndIndex adds currentTermLength, so index 10 with
     * length 5 gives end 15.
     */
    private int currentIndex;

    /**
     * Cleared by startEval when the formula needs no debugging; handleCall and handleException
     * then return at once.
     */
    private boolean breakActive = true;

    private IFormulaData currentData;

    /**
     * Binds each (formula, line) break point to the first evaluable that reached it, so only that
     * node pauses there and other nodes on the same line pass through.
     */
    private Map<BreakPoint, Evaluable> entryMap = new HashMap<>();

    private DebugExecutionCallback listener;

    private Evaluable currentEvaluable;

    private DebugReferences references;

    private int currentTermLength;

    private Formula reportConnection;

    private BreakPointProvider breaks;

    private Engine engine;

    /**
     * The last throwable reported, so the same exception rising through enclosing nodes triggers
     * onError only once.
     */
    private Throwable ignoreException;

    /**
     * Formula trees already walked by updateOnRunner; startEval walks them again only in
     * RUN_DESIGN mode.
     */
    private Set<Evaluable> indexed = new HashSet<>();

    /**
     * @param engine the engine to be debugged
     * @param references the references which supply the formula with data
     * @param breaks the break points
     * @param listener the listener, must not be null
     * @param stepType the initial stepping mode
     */
    public DefaultDebugger( Engine engine, DebugReferences references, BreakPointProvider breaks,
            DebugExecutionCallback listener, StepType stepType )
    {
        super();
        this.engine = engine;
        this.breaks = breaks;
        // Checked here because every callback method uses the listener without a null check.
        if( listener == null ) {
            throw new IllegalArgumentException( "Listener parameter must not be null" );
        }
        this.listener = listener;
        this.references = references;
        // Used by ExecutorControl.inspectCurrentTerm to build a separate runner for evaluating the
        // current term.
        this.reportConnection = Report.getFormula( engine );
        this.stepType = stepType;
    }

    @Override
    public Object handleCall( Evaluable fct, Position pos, int callCount, IFormulaRunner runner )
    {
        // Without a position there is nothing to report, so the call is not examined.
        if( !breakActive || pos == null )
            return null;
        currentEvaluable = fct;
        // Saved before currentLine is overwritten so that LINE stepping can detect a line change.
        int lastLine = currentLine;
        currentLine = pos.getLine();
        currentIndex = pos.getStartIndex();
        currentTermLength = pos.getLength();
        // continue if we have to wait for break point or step in
        boolean atBP = isBreakPoint( currentData, currentLine, fct );
        // Structural nodes never pause unless a break point is bound to them, but the position
        // fields above are still updated.
        if( !atBP
            && (fct instanceof Objekt || fct instanceof Sequence || fct instanceof FormulaRoot || fct instanceof Variable) ) {
            return null;
        }
        // A user function declaration only refreshes the references for the function under the
        // current name and never pauses.
        if( fct instanceof UserFunctionDeclaration ) {
            references.updateOnFunction( (UserFunctionDeclaration)fct, getCurrentName(), runner );
            return null;
        }
        Object result = null;
        if( (atBP || stepType == StepType.STEP || (stepType == StepType.LINE && lastLine != currentLine)) ) {
            result = listener.stopOnSuspend( stepType, new ExecutorControl( runner, engine ) );
        }
        // Checked after the pause, so a setStepping(INTERRUPT) made by the callback during the
        // pause aborts evaluation.
        if( stepType == StepType.INTERRUPT ) {
            throw new DebugBreakException();
        }
        // A non-null value from the callback is handed back to the runner in place of the node's
        // own result.
        if( result != null ) {
            return result;
        }

        // Otherwise a value held in the references for this node is supplied; a null value is
        // mapped to RETURN_NULL so it differs from the plain null returned when nothing is
        // supplied.
        FormulaReference referenze = references.getReferenceFor( fct, getCurrentName() );
        if( referenze != null ) {
            Object value = referenze.getValue( runner );
            if( value != null )
                return value;
            else
                return DefaultDebugger.RETURN_NULL;
        }

        return null;
    }

    @Override
    public void handleException( Evaluable fct, Position pos, int callCount, IFormulaRunner runner, Throwable original )
            throws ReportException
    {
        // Skipped when debugging is inactive, when this throwable was already reported, or when
        // exception breaks are off.
        if( !breakActive || ignoreException == original || !breaks.isBreakOnException() ) {
            return;
        }
        // Recorded before the callback runs, so rethrowing through outer nodes does not report it
        // again.
        ignoreException = original;
        if( fct instanceof UserFunctionDeclaration ) {
            references.updateOnFunction( (UserFunctionDeclaration)fct, getCurrentName(), runner );
            return;
        }
        currentEvaluable = fct;

        // With no position, the previous line and index stay in place for the control to report.
        if( pos != null ) {
            currentLine = pos.getLine();
            currentIndex = pos.getStartIndex();
            currentTermLength = pos.getLength();
        }

        listener.onError( new ExecutorControl( runner, engine ), original );
    }

    /**
     * Checks whether the current line has a break point that belongs to the given evaluable.
     *
     * @param ff the formula of the break point entry
     * @param line the line of the break point entry
     * @param evaluable the evaluable that is currently executed
     * @return true if execution should stop here
     */
    private boolean isBreakPoint( IFormulaData ff, int line, Evaluable evaluable )
    {
        // Queries the provider with the currentData and currentLine fields; handleCall passes
        // exactly these values as ff and line.
        if( breaks.isBreakPoint( currentData, currentLine ) ) {
            BreakPoint entry = new BreakPoint( ff, line );
            Evaluable registered = entryMap.get( entry );
            // The first evaluable to reach the line is registered and stops. A later, different
            // node on the same line finds another registration and returns false, and the binding
            // persists across evaluations.
            if( registered == evaluable ) {
                return true;
            } else if( registered == null ) {
                entryMap.put( entry, evaluable );
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isOptimizeAllowed( IFormulaData data )
    {
        // Uses the same condition by which startEval switches debugging off, so optimization
        // happens only when nothing could ever pause.
        return !breaks.hasBreakPoint( data ) && stepType == StepType.RUN && !breaks.isBreakOnException();
    }

    @Override
    public boolean isInitLocalVariablesAllowed()
    {
        return true;
    }

    @Override
    public void startEval( IFormulaData fm, IFormulaRunner runner )
    {

        if( !breaks.hasBreakPoint( fm ) && stepType == StepType.RUN && !breaks.isBreakOnException() ) {
            breakActive = false;
            return;
        }
        breakActive = true;
        currentData = fm;

        // For an inline formula (fm null), the tree comes from the runner if it is an
        // AbstractFormulaRunner; otherwise it stays null.
        Evaluable formulaTree = null;
        if( fm != null ) {
            formulaTree = fm.getFormulaTree();
        } else {
            AbstractFormulaRunner afr = runner instanceof AbstractFormulaRunner ? (AbstractFormulaRunner)runner : null;
            formulaTree = afr == null ? null : afr.getFormulaTree();
        }
        // A ReportException from indexing is only logged, and the tree is still marked as indexed,
        // so it is not retried outside RUN_DESIGN.
        if( stepType == StepType.RUN_DESIGN || !indexed.contains( formulaTree ) ) {
            try {
                // walk through tree and find referenced fields to fill up the references
                references.updateOnRunner( runner, getCurrentName(), formulaTree );
            } catch( ReportException e ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( e );
                }
            }
            indexed.add( formulaTree );
        }
        // In RUN_DESIGN no initial values are read. Otherwise each used reference gets a prefix by
        // type: formula "@", prompt "?", sqlField "%", summary "#". Other types keep an empty
        // prefix, and variables are skipped, so formula "Total" is looked up as "@Total".
        if( stepType != StepType.RUN_DESIGN ) {
            // fill in initial values
            for( FormulaReference ref : references.getReferences() ) {
                if( !ref.isUsed() ) {
                    continue;
                }
                String prefix = "";
                switch( ref.getRefType() ) {
                    case variable:
                        continue;
                    case formula: {
                        prefix = "@";
                    }
                        break;
                    case prompt: {
                        prefix = "?";
                    }
                        break;
                    case sqlField: {
                        prefix = "%";
                    }
                        break;
                    case summary: {
                        prefix = "#";
                    }
                }
                // The reference to the formula being evaluated is not looked up.
                if( currentData != null && ref.getName().equals( currentData.getName() ) ) {
                    continue;
                }
                String name = prefix + ref.getName();
                try {
                    Field field;
                    // Special references are resolved by their special type instead of by name.
                    if( ref.getRefType() == REFERENCE_TYPE.special ) {
                        field = runner.getSpecialField( ref.getSpecialType() );
                    } else {
                        field = runner.getFieldByRefName( false, name, false );
                    }
                    ref.setValue( runner.getFieldValueByField( false, field ), runner );
                } catch( ReportException e ) {
                    BaseUtils.error( e );
                }
            }
        }
        // Notified only after the references are seeded, so the listener sees initial values.
        listener.onStartEval( currentData );
    }

    /**
     * @return the name of the current formula or "inline" if there is none
     */
    private String getCurrentName()
    {
        // "inline" is the name under which references are kept when no formula data is set.
        return currentData != null ? currentData.getName() : "inline";
    }

    /**
     * @return the currentData
     */
    protected IFormulaData getCurrentData()
    {
        return currentData;
    }

    @Override
    public Object onDone( Object result, IFormulaData fm, IFormulaRunner runner )
    {
        // Resets currentData to the runner's current formula field before forwarding the result;
        // the listener's return value becomes the return value.
        currentData = runner.getCurrentFmField();
        return listener.onDone( result );
    }

    /**
     * Control for formula executor.
     *
     */
    private class ExecutorControl implements DebugPointControl
    {

        private IFormulaRunner runner;

        private Engine engine;

        /**
         * @param runner the runner that is paused
         * @param engine the engine that is debugged
         */
        public ExecutorControl( IFormulaRunner runner, Engine engine )
        {
            super();
            this.runner = runner;
            this.engine = engine;
        }

        @Override
        public int getRecordNumber()
        {
            // The record shown to the callback is the row position of the paused runner's data
            // provider.
            return runner.getDataProvider().getRowPosition();
        }

        @Override
        public Object inspectCurrentTerm() throws ReportException
        {
            // Re-evaluates the current node in a new runner with empty text but the paused
            // runner's syntax, null behaviour, default attribute and current field. The formula
            // type is 0 when there is no current formula field. The inner debugger never
            // optimizes, supplies reference values read through the paused runner, turns every
            // exception into a ReportException and never calls the listener, so inspecting cannot
            // pause again.
            if( currentEvaluable != null ) {
                int type = 0;
                if( runner.getCurrentFmField() != null ) {
                    type = runner.getCurrentFmField().getFormulaType();
                }
                AbstractFormulaRunner dummy = reportConnection.createFormulaRunnerRaw( "", runner.isBasicSyntax(),
                        type, runner.getNullBehavior(), runner.getDefaultAttribute(), runner.getCurrentField() );
                dummy.setDebug( new IFormulaDebugger() {
                    @Override
                    public boolean isOptimizeAllowed( IFormulaData data )
                    {
                        return false;
                    }

                    @Override
                    public void startEval( IFormulaData fm, IFormulaRunner runner )
                    {

                    }

                    @Override
                    public boolean isInitLocalVariablesAllowed()
                    {
                        return false;
                    }

                    @Override
                    public Object handleCall( Evaluable fct, Position pos, int callCount, IFormulaRunner runner )
                    {
                        FormulaReference referenze = references.getReferenceFor( fct, getCurrentName() );
                        if( referenze != null ) {
                            return referenze.getValue( ExecutorControl.this.runner );
                        }
                        return null;
                    }

                    @Override
                    public Object onDone( Object result, IFormulaData fm, IFormulaRunner runner )
                    {
                        return null;
                    }

                    @Override
                    public void handleException( Evaluable fct, Position pos, int callCount, IFormulaRunner runner,
                            Throwable original ) throws ReportException
                    {
                        if( original instanceof ReportException ) {
                            throw (ReportException)original;
                        }
                        throw ReportExceptionFactory.createReportExceptionWithCause( original );
                    }
                } );
                return currentEvaluable.eval( dummy );
            }
            return null;
        }

        @Override
        public int getLine()
        {
            return currentLine;
        }

        @Override
        public int getStartIndex()
        {
            return currentIndex;
        }

        @Override
        public int getEndIndex()
        {
            // End offset is start plus length, exclusive of nothing else.
            return currentIndex + currentTermLength;
        }

        @Override
        public IFormulaData getCurrentField()
        {
            return currentData;
        }

        @Override
        public void setStepping( StepType processType )
        {
            // Writes the outer stepType; it takes effect at the INTERRUPT check right after the
            // pause and in every later handleCall.
            stepType = processType;
        }

        @Override
        public Engine getCurrentEngine()
        {
            return engine;
        }
    }

    /**
     * Identifier for a break point. This consists of an {@link IFormulaData} and a line number.
     *
     */
    private static class BreakPoint
    {
        private int line;

        private IFormulaData formula;

        /**
         * @param value the formula
         * @param i the line number
         */
        public BreakPoint( IFormulaData value, int i )
        {
            formula = value;
            line = i;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof BreakPoint ) {
                BreakPoint bp = (BreakPoint)obj;
                return line == bp.line && formula == bp.formula;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return line + Objects.hashCode( formula );
        }
    }
}

/*
 * Hooks into formula evaluation: the evaluator calls startEval before a formula runs, handleCall
 * for each visited node, handleException on errors and onDone with the result. handleCall stores
 * the node's source position in shared fields and decides from the breakpoint provider and the
 * current step mode whether to suspend. When it suspends, it hands the callback a DebugPointImpl
 * that reads those same fields, so a client always sees the position stored last. While suspended,
 * the client can change the step mode through that point or evaluate the current node again under
 * a separate inert debugger. Values held in DebugReferences replace node results and receive
 * assignments, so the values the debugger shows stay in step with the evaluation.
 */
package com.inet.report.formula.debug;

import com.inet.report.BaseUtils;
import com.inet.report.Engine;
import com.inet.report.FormulaField;
import com.inet.report.GroupContainer;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.Evaluation;
import com.inet.report.formula.FormulaEvaluator;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.IFormulaData;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.ast.ArgumentList;
import com.inet.report.formula.ast.AssignmentNode;
import com.inet.report.formula.ast.Constant;
import com.inet.report.formula.ast.DelegatingNode;
import com.inet.report.formula.ast.LocalVariable;
import com.inet.report.formula.ast.NamedVariable;
import com.inet.report.formula.ast.PositionedNode;
import com.inet.report.formula.ast.ParameterDeclarations;
import com.inet.report.formula.userfunctions.ParameterizedFunction;
import com.inet.report.formula.userfunctions.UserFunction;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Debugger that stops the evaluation of formulas at breakpoints and while stepping.
 */
public class DefaultDebugger implements IFormulaDebugger {

    /**
     * Debugger-side values of variables and parameters; getReferenceFor gives null when no value
     * is kept for a node in the named formula.
     */
    private DebugReferences references;

    /**
     * RUN stops only at breakpoints, STEP at every handled node, LINE when the line changes, and
     * INTERRUPT ends evaluation with FormulaStopException; DebugPointImpl.setStepping changes it
     * while suspended.
     */
    private DebugPointControl.StepType stepType = DebugPointControl.StepType.RUN;

    /**
     * Position of the last handled node; -1 until the first node with a position arrives.
     */
    private int line = -1;

    /**
     * Start and length of the last node's source span; getEndIndex reports startIndex + length.
     */
    private int startIndex;

    private int length;

    /**
     * Cleared by startEval when there is nothing to stop for, which turns handleCall and
     * handleException into no-ops for that evaluation.
     */
    private boolean debugActive = true;

    private DebugExecutionCallback callback;

    /**
     * Set by startEval and onDone; null stands for an inline formula, keyed as "inline" in the
     * references.
     */
    private IFormulaData currentFormula;

    private FormulaEvaluator evaluatorFactory;

    /**
     * Node last seen by handleCall or handleException; inspectCurrentTerm evaluates this node
     * again.
     */
    private Evaluable currentEvaluable;

    private BreakPointProvider breakPoints;

    private Engine engine;

    /**
     * Compared by identity, so one throwable propagating out through several enclosing nodes is
     * reported only at the first of them.
     */
    private Throwable lastException;

    /**
     * Remembers, per formula and line, the first node that stopped there, so other nodes on the
     * same breakpoint line do not stop again.
     */
    private Map<BreakKey, Evaluable> evaluatedBreaks = new HashMap<BreakKey, Evaluable>();

    /**
     * The callback is required; stepping is the initial step mode, and the evaluator factory is
     * taken from the engine once.
     */
    public DefaultDebugger( Engine engine, DebugReferences references, BreakPointProvider breakPoints,
            DebugExecutionCallback callback, DebugPointControl.StepType stepping ) {
        this.engine = engine;
        this.breakPoints = breakPoints;
        if( callback == null ) {
            throw new IllegalArgumentException( "Listener parameter must not be null" );
        }
        this.callback = callback;
        this.references = references;
        this.evaluatorFactory = GroupContainer.getEvaluatorFactory( engine );
        this.stepType = stepping;
    }

    /**
     * A null return lets the evaluator compute the node itself; a non-null return replaces the
     * node's result, with RETURN_NULL standing for a real null.
     */
    public Object handleCall( Evaluable target, SourcePosition pos, int recentValueType, EvalContext formula ) {
        if( debugActive && pos != null ) {
            currentEvaluable = target;
            // The old line is kept so LINE mode can tell whether this node starts a new line.
            int prevLine = line;
            line = pos.getLine();
            startIndex = pos.getStartIndex();
            length = pos.getLength();
            boolean breakpointStop = shouldStop( currentFormula, line, target );
            if( !breakpointStop ) {
                // Constants, argument lists, delegating nodes and local variable reads neither
                // stop nor take values from references unless a breakpoint hits here.
                if( target instanceof Constant || target instanceof ArgumentList || target instanceof DelegatingNode
                        || target instanceof LocalVariable ) {
                    return null;
                }
            }
            // Parameter declarations only load the parameter values into the references and never
            // suspend.
            if( target instanceof ParameterDeclarations ) {
                references.initParameters( (ParameterDeclarations)target, getFormulaName(), formula );
                return null;
            }
            Object result = null;
            if( breakpointStop || stepType == DebugPointControl.StepType.STEP
                    || stepType == DebugPointControl.StepType.LINE && prevLine != line ) {
                // halt the execution at the current position
                result = callback.stopOnSuspend( stepType, new DebugPointImpl( formula, engine ) );
            }
            // Checked after the possible stop, so an interrupt chosen while suspended ends
            // evaluation before this node is evaluated.
            if( stepType == DebugPointControl.StepType.INTERRUPT ) {
                throw new FormulaStopException();
            }
            if( result != null ) {
                return result;
            }
            // check if target has a debug reference
            DebugReferences.FormulaReference ref = references.getReferenceFor( target, getFormulaName() );
            if( ref != null ) {
                result = ref.getValue( formula );
                return result == null ? RETURN_NULL : (result == DebugReferences.REFERENCE_NOT_SET ? null : result);
            }
            // check if target is an assignment
            if( target instanceof AssignmentNode ) {
                AssignmentNode asgn = (AssignmentNode)target;
                NamedVariable var = asgn.getVariable();
                ref = references.getReferenceFor( var, getFormulaName() );
                if( ref != null ) {
                    try {
                        result = target.eval( formula );
                    } catch( ReportException ex ) {
                        // The error is reported first, then null leaves the node to the evaluator.
                        handleException( target, asgn.getPosition(), recentValueType, formula, ex );
                        return null;
                    }
                    // VALUE stores the assigned result; for SUBSCRIPT and REDIM the variable's
                    // whole value is read back after evaluation instead.
                    switch( asgn.getAssignmentType() ) {
                        case VALUE:
                            ref.assignValue( result, formula );
                            break;
                        case SUBSCRIPT:
                        case REDIM:
                            ref.setValue( var.getValue( formula ) );
                            break;
                    }

                    return result;
                }
            }
        }
        // Reached when debugging is inactive, when the node has no position, or when no reference
        // applies.
        return null;
    }

    /**
     * Reports an exception once per Throwable and only when break on exception is set; a null pos
     * keeps the last position.
     */
    public void handleException( Evaluable target, SourcePosition pos, int recentValueType, EvalContext formula,
            Throwable ex ) {
        // Reports only when debugging is active, break on exception is on, and this throwable is
        // not the one reported last.
        if( debugActive && lastException != ex && breakPoints.isBreakOnException() ) {
            lastException = ex;

            // As in handleCall, parameter declarations just seed the references.
            if( target instanceof ParameterDeclarations ) {
                references.initParameters( (ParameterDeclarations)target, getFormulaName(), formula );
                return;
            }

            currentEvaluable = target;
            if( pos != null ) {
                line = pos.getLine();
                startIndex = pos.getStartIndex();
                length = pos.getLength();
            }
            // The debug point gives the callback the failing node's position through the fields
            // set above.
            callback.onError( new DebugPointImpl( formula, engine ), ex );
        }
    }

    private boolean shouldStop( IFormulaData formula, int currentLine, Evaluable target ) {
        if( breakPoints.isBreakPoint( currentFormula, line ) ) {

            // An argument list whose first argument starts on the same line gives the stop to that
            // argument, so the line does not stop twice.
            if( target instanceof ArgumentList ) {
                Evaluable[] v = ((ArgumentList)target).getArguments();
                if( v.length > 0 ) {
                    Evaluable e = v[0];
                    if( e instanceof PositionedNode ) {
                        if( ((PositionedNode)e).getPosition().getLine() == currentLine ) {
                            // skip when the argumentList has the same break line as
                            // the first entry
                            return false;
                        }
                    }
                }
            }
            if( target instanceof LocalVariable ) {
                // local variables never stop at a breakpoint
                return false;
            }
            // The key compares formulas by identity, so two equal but distinct formula objects
            // keep separate entries.
            BreakKey key = new BreakKey( formula, currentLine );
            Evaluable prevTarget = evaluatedBreaks.get( key );
            if( prevTarget == target ) {
                // the same target that stopped first on this line, e.g. again in a loop
                return true;
            }
            if( prevTarget == null ) {
                // no previous execution on this line.
                evaluatedBreaks.put( key, target );
                return true;
            }

        }
        return false;
    }

    /**
     * Disables debugging for this run when there is no breakpoint, the mode is RUN and break on
     * exception is off. Otherwise it takes the tree from the formula, or from the Evaluation for
     * an inline formula, initialises references for non-parameterized formulas and notifies the
     * callback.
     */
    public void startEval( IFormulaData formula, EvalContext runner ) {
        if( !breakPoints.hasBreakPoint( formula ) && stepType == DebugPointControl.StepType.RUN
                && !breakPoints.isBreakOnException() ) {
            debugActive = false;
            return;
        }
        debugActive = true;
        currentFormula = formula;
        Evaluable tree = null;
        if( formula != null ) {
            tree = formula.getFormulaTree();
        } else if( runner instanceof Evaluation ) {
            tree = ((Evaluation)runner).getFormulaTree();
        }

        if( formula instanceof ParameterizedFunction ) {
            ParameterizedFunction fn = (ParameterizedFunction)formula;

            for( ParameterizedFunction.ParameterDescription desc : fn.getParameterDescriptions() ) {
                LocalVariable var = runner.getLocalVariables().get( desc.getName() );
                if( var != null ) {
                    DebugReferences.FormulaReference ref = references.getReferenceFor( var, fn.getName() );
                    if( ref != null ) {
                    }
                }
            }
        } else {
            // A failure to set up references is only logged, when error logging is on; evaluation
            // still proceeds.
            try {
                references.initReferences( runner, getFormulaName(), tree );
            } catch( ReportException e1 ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( e1 );
                }
            }
        }
        callback.onStartEval( currentFormula );
    }

    /**
     * The "inline" name must match the name under which references for unnamed formulas were
     * created.
     */
    private String getFormulaName() {
        return currentFormula != null ? currentFormula.getName() : "inline";
    }

    protected IFormulaData getCurrentFormula() {
        return currentFormula;
    }

    /**
     * Refreshes the references with a FormulaContext for field formulas and user functions;
     * whatever the callback returns becomes the evaluation's result.
     */
    public Object onDone( Object result, IFormulaData formula, EvalContext runner ) {
        currentFormula = runner.getFormulaData();
        if( formula instanceof UserFunction ) {
            references.update( new FormulaContext( (UserFunction)formula ) );
        } else if( formula instanceof FormulaField ) {
            references.update(
                    new FormulaContext( (FormulaField)formula, runner.getDefaultAttribute(), runner.getCurrentField() ) );
        }
        return callback.onDone( result );
    }

    /**
     * Uses the same condition under which startEval turns debugging off.
     */
    public boolean isOptimizeAllowed( IFormulaData currentFmField ) {
        return !breakPoints.hasBreakPoint( currentFmField ) && stepType == DebugPointControl.StepType.RUN
                && !breakPoints.isBreakOnException();
    }

    /**
     * Lets the evaluator initialise local variables; FormulaExecutor returns false instead.
     */
    public boolean isInitLocalVariablesAllowed() {
        return true;
    }

    /**
     * Reads line, span and formula from the enclosing debugger when asked, not when created, so it
     * reports the latest position.
     */
    private class DebugPointImpl implements DebugPointControl {

        private EvalContext runner;

        private Engine engine;

        public DebugPointImpl( EvalContext run, Engine engine ) {
            this.runner = run;
            this.engine = engine;
        }

        public int getRecordNumber() {
            return runner.getRecordSource().getRecordNumber();
        }

        /**
         * Builds a fresh evaluator with empty text and the runner's syntax, formula type, null
         * behaviour, default attribute and field. Its debugger supplies only reference values,
         * never stops, forbids optimisation and rethrows errors as ReportException. The current
         * node is then evaluated against it.
         */
        public Object inspectCurrentTerm() throws ReportException {
            if( currentEvaluable != null ) {
                int formulatype = 0;
                if( runner.getFormulaData() != null ) {
                    formulatype = runner.getFormulaData().getFormulaType();
                }

                Evaluation eval = evaluatorFactory.createEvaluator( "", runner.isBasicSyntax(), formulatype,
                        runner.getNullBehavior(), runner.getDefaultAttribute(), runner.getCurrentField() );
                eval.setDebugger( new IFormulaDebugger() {

                    public Object handleCall( Evaluable target, SourcePosition pos, int recentValueType,
                            EvalContext formula ) {
                        // Reference values are read from the suspended runner, so an inspected
                        // term sees the same variable values as the paused formula.
                        DebugReferences.FormulaReference ref = references.getReferenceFor( target, getFormulaName() );
                        if( ref != null ) {
                            Object result = ref.getValue( DebugPointImpl.this.runner );
                            return result != DebugReferences.REFERENCE_NOT_SET ? result : null;
                        }

                        return null;
                    }

                    public boolean isOptimizeAllowed( IFormulaData currentFmField ) {
                        return false;
                    }

                    public Object onDone( Object result, IFormulaData formula, EvalContext runner ) {
                        return null;
                    }

                    public void startEval( IFormulaData formula, EvalContext runner ) {
                    }

                    public void handleException( Evaluable target, SourcePosition pos, int recentValueType,
                            EvalContext formula, Throwable ex ) throws ReportException {
                        if( ex instanceof ReportException ) {
                            throw (ReportException)ex;
                        } else {
                            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
                        }
                    }

                    public boolean isInitLocalVariablesAllowed() {
                        return false;
                    }
                } );
                return currentEvaluable.eval( eval );
            }
            return null;
        }

        public int getLine() {
            return line;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return startIndex + length;
        }

        public IFormulaData getCurrentField() {
            return currentFormula;
        }

        public void setStepping( StepType stepping ) {
            stepType = stepping;
        }

        public Engine getCurrentEngine() {
            return engine;
        }
    }

    /**
     * Cache key of formula identity and line; the hash of formula plus line agrees with equals,
     * because identical formulas hash alike.
     */
    private static class BreakKey {
        private int line;

        private IFormulaData formula;

        /**
         * Create a new entry for BreakPoints Cache.
         * 
         * @param formula the formula containing the BreakPoint
         * @param line the source line
         */
        public BreakKey( IFormulaData formula, int line ) {
            this.formula = formula;
            this.line = line;
        }

        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof BreakKey ) {
                BreakKey bk = (BreakKey)obj;
                return line == bk.line && formula == bk.formula;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode( formula ) + line;
        }

    }
}

/*
 * Runs DO, WHILE and FOR loops of the formula language. `eval` repeats the body while a condition
 * holds or while a counter stays within its limit, then returns Boolean.TRUE. The setters must
 * fill in the loop kind's children first: the condition and `variant` for DO, the condition for
 * WHILE, and for FOR the start, limit, optional step and loop variable. A FOR loop writes its
 * counter into the loop variable through AssignNode, so the body reads it, and a change the body
 * makes shifts the following iterations. `setBreakFlag` ends the running loop after the current
 * body pass, and `getValueType`, `getEvaluateTime`, `optimize` and `setReferencing` walk whichever
 * children the kind uses.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import java.io.Serializable;

/**
 * Node for a DO, WHILE or FOR loop.
 */
final class LoopNode implements Expression, Serializable
{
    /**
     * 0 = DO, 1 = WHILE, 2 = FOR; it chooses which children are used everywhere.
     */
    private final int loopKind;

    /**
     * Used by DO and WHILE; a null or false result ends the loop, and UNTIL variants invert the
     * test.
     */
    private Expression condition;

    private Expression body;

    /**
     * Start, limit and step are used only by FOR; start and limit must be set, while step may be
     * null.
     */
    private Expression start;

    private Expression limit;

    private Expression step;

    /**
     * Receives the FOR counter each pass and is read back after the body.
     */
    private com.inet.report.formula.Variable loopVariable;

    /**
     * Checked after every body pass; it is cleared before returning so a later `eval` starts
     * fresh.
     */
    private boolean breakFlag;

    // position of the condition in a DO loop: 0 and 1 test before the body, 2 and 3 after it
    private int variant = -1;

    /**
     * Passed to the FormulaValue and AssignNode objects created during FOR iterations.
     */
    private final ExpressionOptions scope;

    /**
     * Constructor for LoopNode
     * 
     * @param operation 0 = DO, 1 = WHILE, 2 = FOR
     * @param information the options of the expression
     */
    LoopNode( int operation, ExpressionOptions information ) {
        this.loopKind = operation;
        breakFlag = false;
        this.scope = information;
    }

    /**
     * Runs the loop.
     * 
     * @return always Boolean.TRUE.
     */
    public Object eval( FormulaEngine formulaEngine ) throws ReportException {
        // The engine's shared `lastValue` and `formulaTree` are overwritten with this loop and its
        // body before any iteration.
        formulaEngine.lastValue = this; // store loop
        formulaEngine.formulaTree = body;

        switch( loopKind ) {
            case 0: // DO
                // If `variant` is still -1 or any value outside 0..3, the body never runs and TRUE
                // is returned.
                switch( variant ) {
                    case 0: { // DO WHILE
                        Object result;
                        // A null condition result ends the loop as if false, and a non-Boolean
                        // result fails with a ClassCastException.
                        while( ( result = condition.eval( formulaEngine ) ) != null && ( (Boolean)result ).booleanValue() ) {
                            body.eval( formulaEngine );
                            if( breakFlag ) {
                                breakFlag = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    }
                    case 1: { // DO UNTIL
                        Object result;
                        // UNTIL runs while the condition is false; null still stops the loop.
                        while( ( result = condition.eval( formulaEngine ) ) != null && !( (Boolean)result ).booleanValue() ) {
                            body.eval( formulaEngine );
                            if( breakFlag ) {
                                breakFlag = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    }
                    // The body runs once before the condition is first tested, even if the
                    // condition is already false.
                    case 2: { // body first, then WHILE
                        Object result;
                        do {
                            body.eval( formulaEngine );
                            if( breakFlag ) {
                                breakFlag = false;
                                return Boolean.TRUE;
                            }
                        } while( ( result = condition.eval( formulaEngine ) ) != null && ( (Boolean)result ).booleanValue() );
                        break;
                    }
                    case 3: { // body first, then UNTIL
                        Object result;
                        do {
                            body.eval( formulaEngine );
                            if( breakFlag ) {
                                breakFlag = false;
                                return Boolean.TRUE;
                            }
                        } while( ( result = condition.eval( formulaEngine ) ) != null && !( (Boolean)result ).booleanValue() );
                        break;
                    }
                    default:
                        break;
                }
                return Boolean.TRUE;
            // Same test as DO WHILE, which tests before the body.
            case 1: { // WHILE
                Object result;
                while( ( result = condition.eval( formulaEngine ) ) != null && ( (Boolean)result ).booleanValue() ) {
                    body.eval( formulaEngine );
                    if( breakFlag ) {
                        breakFlag = false;
                        return Boolean.TRUE;
                    }
                }
                return Boolean.TRUE;
            }
            case 2: { // FOR
                // 1. step: get conditions
                double counterLimit = 1;
                Object result;
                // A missing or non-numeric limit keeps 1, and a numeric limit is cut to an int,
                // e.g. 3.9 gives 3.
                if( ( result = limit.eval( formulaEngine ) ) instanceof Number ) {
                    counterLimit = ( (Number)result ).intValue();
                }
                // The step defaults to 1 when absent or not a number.
                double counterStep = 1;
                if( step != null && ( result = step.eval( formulaEngine ) ) instanceof Number ) {
                    counterStep = ( (Number)result ).doubleValue();
                }
                // 2. step: get start value
                double counter = 0;
                // The start defaults to 0 when it is not a number.
                if( ( result = start.eval( formulaEngine ) ) instanceof Number ) {
                    counter = ( (Number)result ).doubleValue();
                }
                // Holds the loop variable's value as read after each body pass.
                double next = 0;
                // 3. step: run loop
                double k = ( (Number)new AssignNode( loopVariable, new FormulaValue( Double.valueOf( counter ), 6, scope ), scope ).eval( formulaEngine ) ).doubleValue();
                // A positive step counts up while the counter is at most the limit; zero or a
                // negative step takes the descending loop below, which runs while the counter is
                // at least the limit.
                if( counterStep > 0 ) {
                    // The counter is recomputed from the variable after the body plus the step.
                    // For example, start 1, limit 3 and step 1 run the body with 1, 2 and 3, and
                    // the variable ends at 4.
                    for( ; k <= counterLimit; k = next + counterStep ) {
                        body.eval( formulaEngine );
                        if( breakFlag ) {
                            breakFlag = false;
                            return Boolean.TRUE;
                        }
                        // Reading the variable back, not reusing `k`, means an assignment in the
                        // body moves the count.
                        next = ( (Number)loopVariable.getValue() ).doubleValue();
                        Double step = Double.valueOf( next + counterStep );
                        // rounding to prevent failures in double storage
                        step = Double.valueOf( Math.round( step.doubleValue() * 1000000000000.0 ) / 1000000000000.0 );
                        // The rounded value is what the body sees next, e.g. 0.2 + 0.1 is stored
                        // as 0.3 instead of 0.30000000000000004, while `k` is compared unrounded.
                        FormulaValue ownvalue = new FormulaValue( step, 6, scope );
                        ( (Number)new AssignNode( loopVariable, ownvalue, scope ).eval( formulaEngine ) ).doubleValue();
                    }
                    return Boolean.TRUE;
                }
                // Descending counterpart; here `next + counterStep` is stored without rounding.
                for( ; k >= counterLimit; k = next + counterStep ) {
                    body.eval( formulaEngine );
                    if( breakFlag ) {
                        breakFlag = false;
                        return Boolean.TRUE;
                    }
                    // As above, the body's own changes to the variable shift the next counter
                    // value.
                    next = ( (Number)loopVariable.getValue() ).doubleValue();
                    FormulaValue ownvalue = new FormulaValue( Double.valueOf( next + counterStep ), 6, scope );
                    ( (Number)new AssignNode( loopVariable, ownvalue, scope ).eval( formulaEngine ) ).doubleValue();
                }
                return Boolean.TRUE;
            }
            default:
                return Boolean.TRUE;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getValueType( FormulaEngine formulaEngine ) throws ReportException {
        // A loop variable still typed 0 takes the type of the start expression; this needs `start`
        // to be set whenever a loop variable is.
        if( loopVariable != null ) {
            if( loopVariable.getType() == 0 ) {
                loopVariable.setValueType( start.getValueType( formulaEngine ) );
            }
        }
        switch( loopKind ) {
            case 0: // DO
            case 1: // WHILE
                // Returns 8, the type FormulaValue gives to Boolean values, matching `eval`'s
                // TRUE, but only when every used child types without -1; -1 reports failure.
                if( condition != null && condition.getValueType( formulaEngine ) != -1 ) {
                    return ( body != null && body.getValueType( formulaEngine ) != -1 ) ? 8 : -1;
                }
                return -1;
            case 2: // FOR
                // Start, limit and body must be present and typable, but a null step is accepted.
                if( start != null && start.getValueType( formulaEngine ) != -1 ) {
                    if( limit != null && limit.getValueType( formulaEngine ) != -1 ) {
                        // A FOR without a step expression is accepted, as eval counts it with
                        // step 1.
                        if( step == null || step.getValueType( formulaEngine ) != -1 ) {
                            return ( body != null && body.getValueType( formulaEngine ) != -1 ) ? 8 : -1;
                        }
                    }
                }
                return -1;
            default:
        }
        // Reached only for a loop kind outside 0..2.
        throw ReportExceptionFactory.createReportException( formulaEngine.report.getEngine(), "Unknown type of loop." );
    }

    /**
     * empty implementation
     */
    public void checkContext( FormulaEngine formulaEngine, int valueType ) throws ReportException {
    }

    /**
     * Get the time when the node can be evaluated
     */
    public int getEvaluateTime( FormulaEngine formulaEngine ) throws ReportException {
        // The loop can be evaluated only when its latest child can, so the result is the maximum
        // over the body and the children of this kind; a missing child counts 0.
        int time1 = 0;
        if( body != null ) {
            time1 = body.getEvaluateTime( formulaEngine );
        }
        switch( loopKind ) {
            case 0: // DO
            case 1: // WHILE
                int time2 = 0;
                if( condition != null ) {
                    time2 = condition.getEvaluateTime( formulaEngine );
                }
                // For DO and WHILE the result is the later of body and condition.
                return time2 > time1 ? time2 : time1;
            case 2: // FOR
                int time3 = 0;
                int time4 = 0;
                int time5 = 0;
                if( start != null ) {
                    time3 = start.getEvaluateTime( formulaEngine );
                }
                if( limit != null ) {
                    time4 = limit.getEvaluateTime( formulaEngine );
                }
                if( step != null ) {
                    time5 = step.getEvaluateTime( formulaEngine );
                }
                return Math.max( Math.max( time3, time4 ), Math.max( time5, time1 ) );
            default:
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        switch( loopKind ) {
            case 0:
                return "DO(" + condition + "," + body + ")";
            case 1:
                return "WHILE(" + condition + "," + body + ")";
            case 2:
                // A FOR without a step prints "null" in its place, e.g. "FOR(1,3,null,body)".
                return "FOR(" + start + "," + limit + "," + step + "," + body + ")";
            default:
        }
        return super.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String toSql( FormulaEngine formulaEngine, Database database, boolean asAlias, boolean resolveAliases ) throws ReportException {
        // Loops have no SQL form, so any request throws.
        throw FormulaErrors.createSqlNotSupported();
    }

    /**
     * {@inheritDoc}
     */
    public Expression optimize( FormulaEngine formulaEngine ) throws ReportException {
        switch( loopKind ) {
            case 0: // DO
                // The condition and body must be non-null here; their optimised trees replace the
                // originals.
                setCondition( condition.optimize( formulaEngine ) );
                body = body.optimize( formulaEngine );
                break;
            case 1: // WHILE
                setCondition( condition.optimize( formulaEngine ) );
                body = body.optimize( formulaEngine );
                break;
            // The step of a FOR is optional and is optimised only when present.
            case 2: // FOR
                // Start, limit and body must be set for a FOR, or this throws a
                // NullPointerException.
                start = start.optimize( formulaEngine );
                limit = limit.optimize( formulaEngine );
                if( step != null ) {
                    step = step.optimize( formulaEngine );
                }
                body = body.optimize( formulaEngine );
                break;
            default:
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public void setReferencing( FormulaEngine formulaEngine, FormulaField formulaField, ReportContext reportContext ) throws ReportException {
        // Every non-null child is visited whatever the loop kind, so unused children of another
        // kind are harmless.
        if( condition != null ) {
            condition.setReferencing( formulaEngine, formulaField, reportContext );
        }
        if( body != null ) {
            body.setReferencing( formulaEngine, formulaField, reportContext );
        }
        if( start != null ) {
            start.setReferencing( formulaEngine, formulaField, reportContext );
        }
        if( limit != null ) {
            limit.setReferencing( formulaEngine, formulaField, reportContext );
        }
        if( step != null ) {
            step.setReferencing( formulaEngine, formulaField, reportContext );
        }
    }

    /**
     * Setting the condition-tree.
     * 
     * @param condition tree to check.
     */
    final void setCondition( Expression condition ) {
        this.condition = condition;
    }

    /**
     * Setting the body-tree.
     * 
     * @param body tree to run.
     */
    final void setBody( Expression body ) {
        this.body = body;
    }

    /**
     * Setting the start-tree.
     * 
     * @param start tree to run.
     */
    final void setStart( Expression start ) {
        this.start = start;
    }

    /**
     * Returns the start-tree.
     */
    final Expression getStart() {
        return start;
    }

    /**
     * Setting the limit-tree.
     * 
     * @param limit tree to run.
     */
    final void setLimit( Expression limit ) {
        this.limit = limit;
    }

    /**
     * Setting the step-tree.
     * 
     * @param step tree to run.
     */
    final void setStep( Expression step ) {
        this.step = step;
    }

    /**
     * Setting the loopVariable.
     * 
     * @param loopVariable a Variable over which the loop runs
     */
    final void setLoopVariable( Variable loopVariable ) {
        this.loopVariable = loopVariable;
    }

    /**
     * Returns the loopVariable.
     * 
     * @return loopVariable a Variable over which the loop runs
     */
    final Variable getLoopVariable() {
        return loopVariable;
    }

    /**
     * Setting the breakFlag.
     * 
     * @param breakFlag set to interrupt the loop.
     */
    final void setBreakFlag( boolean breakFlag ) {
        // Setting it true stops the loop after the current body pass; `eval` clears it again.
        this.breakFlag = breakFlag;
    }

    /***
     * Setting the variant
     */
    final void setVariant( int value ) {
        // Selects the DO form: 0 and 1 test before the body (WHILE, UNTIL), 2 and 3 after it.
        variant = value;
    }

}

/*
 * Runs a formula loop in one of three forms chosen by loopKind: a do loop with four variants of
 * test position and polarity, a while loop, and a counted for loop over a numeric variable. The
 * setters fill in condition, body, init, limit, step, loop variable and variant before evaluation;
 * eval then points the context at this node and repeats the body until its condition, limit or an
 * exit request ends it. Every completed loop evaluates to Boolean TRUE, and exitRequested is
 * cleared when it ends a loop so the same node can run again.
 */
package com.inet.report.formula;

import com.inet.report.Database;
import com.inet.report.FormulaField;
import com.inet.report.Report;
import com.inet.report.ReportException;

import java.io.Serializable;

/**
 * This class implements the for, while and do loop control structures.
 */
public class ForLoopNode implements LocatedFormula, Serializable {

    // the kind of loop: 0 do, 1 while, 2 for
    private final int loopKind;

    // The statements of the loop body
    private FormulaNode body;

    // Initialisation statement for for-loops
    private FormulaNode init;

    // Upper border of loop variable
    private FormulaNode limit;

    // Increment step for loop variable
    private FormulaNode step;

    // the loop variable
    private Variable loopVar;

    /**
     * Boolean expression for do and while loops; a null result ends the loop whatever the variant.
     */
    private FormulaNode condition;

    /**
     * Set from outside through setExitRequested; each loop checks it after every body evaluation,
     * never in the middle of the body, then clears it and returns.
     */
    private boolean exitRequested;

    private TextRange token;

    /**
     * Selects the do-loop form: 0 tests first and runs while true, 1 tests first and runs while
     * false, 2 runs the body first and repeats while true, 3 runs the body first and repeats while
     * false; any other value, including the initial -1, runs nothing.
     */
    private int variant = -1;

    public ForLoopNode( int kind, TextRange loc )
    {
        this.loopKind = kind;
        this.exitRequested = false;
        token = loc;
    }

    @Override
    public Object eval( EvalContext ec ) throws ReportException
    {
        // The context is pointed at this loop and its body before any part of the loop runs.
        ec.setHandler( this );
        ec.setFallbackTree( body );
        Object cond = null;
        switch( loopKind )
        {
            case 1: // while
                // The condition is evaluated before each pass, so a first result of false or null
                // skips the body entirely.
                while( (cond = condition.eval( ec )) != null && ((Boolean)cond).booleanValue() )
                {
                    body.eval( ec );
                    if( exitRequested )
                    {
                        exitRequested = false;
                        return Boolean.TRUE;
                    }
                }
                break;
            case 0: // do
                switch( variant )
                {
                    case 0:
                        while( (cond = condition.eval( ec )) != null && ((Boolean)cond).booleanValue() )
                        {
                            body.eval( ec );
                            if( exitRequested )
                            {
                                exitRequested = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    case 1:
                        while( (cond = condition.eval( ec )) != null && !((Boolean)cond).booleanValue() )
                        {
                            body.eval( ec );
                            if( exitRequested )
                            {
                                exitRequested = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    case 2:
                        // Body-first variants run the body once even when the condition is false
                        // from the start.
                        do
                        {
                            body.eval( ec );
                            if( exitRequested )
                            {
                                exitRequested = false;
                                return Boolean.TRUE;
                            }
                        } while( (cond = condition.eval( ec )) != null && ((Boolean)cond).booleanValue() );
                        break;
                    case 3:
                        do
                        {
                            body.eval( ec );
                            if( exitRequested )
                            {
                                exitRequested = false;
                                return Boolean.TRUE;
                            }
                        } while( (cond = condition.eval( ec )) != null && !((Boolean)cond).booleanValue() );
                        break;
                }
                break;
            case 2: // for
                double init = 0.0;
                double limit = 1.0;
                double step = 1.0;

                // The bounds are evaluated once, in the order limit, step, init; results that are
                // not numbers leave the defaults init 0, limit 1 and step 1.
                Object res = this.limit.eval( ec );

                if( res instanceof Number )
                {
                    // The limit is truncated with intValue, so with init 1 and step 1 a limit of
                    // 2.9 behaves as 2 and the passes run at 1 and 2.
                    limit = ((Number)res).intValue();
                }
                if( this.step != null ) // null if no step is specified, then the default is one
                {
                    res = this.step.eval( ec );
                    if( res instanceof Number )
                    {
                        step = ((Number)res).doubleValue();
                    }
                }
                res = this.init.eval( ec );
                if( res instanceof Number )
                {
                    init = ((Number)res).doubleValue();
                }
                double curr = init;
                // set the value (unchecked current double)
                ConstantNode CN = new ConstantNode( new Double( init ), 6, token );
                // The start value goes through a normal assignment and curr is taken from what the
                // assignment returns, so the variable's own type conversion applies to the first
                // comparison too.
                res = new AssignmentNode( loopVar, CN, token ).eval( ec );
                curr = ((Number)res).doubleValue(); // return the current value after the assign (no type compatible)
                // A positive step counts up while curr <= limit; a step of zero or below takes the
                // counting-down branch, which runs while curr >= limit.
                if( step > 0 )
                {
                    while( curr <= limit )
                    { // check the upper condition
                        body.eval( ec ); // perform the loop body
                        if( exitRequested )
                        {
                            exitRequested = false;
                            return Boolean.TRUE;
                        }
                        // The next value starts from the variable as the body left it, so
                        // assignments to the loop variable inside the body change the following
                        // passes.
                        double oldval = ((Number)this.loopVar.getValue()).doubleValue(); // old value (not checked)

                        // The new value is scaled by 10^12, rounded to a long and scaled back,
                        // keeping 12 decimal places so small binary errors from the addition do
                        // not reach the variable.
                        Double oldval2 = new Double( oldval );
                        Double newval = new Double( oldval2.doubleValue() + step ); // the new value (it is without changing the
                        // type)
                        // accepted inaccuracy for look a "for" loop, without it would be for i=1 to 2
                        // step 0.05 -> 1.0/2.0000000000000005/...2.0500...000005
                        newval = new Double( Math.round( newval.doubleValue() * 1000000000000L ) / 1000000000000.0D );
                        CN = new ConstantNode( newval, 6, token );
                        res = new AssignmentNode( loopVar, CN, token ).eval( ec ); // assign of double to number variable
                        ((Number)res).doubleValue();
                        // The loop test uses the unrounded sum, but the next pass reads the
                        // variable again, so rounding errors cannot build up over more than one
                        // step.
                        curr = oldval + step; // the next value is compared without the rounding
                    }
                }
                else
                {
                    while( curr >= limit )
                    { // check the lower condition
                        body.eval( ec ); // perform the loop body
                        if( exitRequested )
                        {
                            exitRequested = false;
                            return Boolean.TRUE;
                        }
                        double oldval = ((Number)this.loopVar.getValue()).doubleValue(); // old value (not checked)
                        // Counting down applies no rounding, so the variable receives the raw sum
                        // of the old value and the step.
                        CN = new ConstantNode( new Double( oldval + step ), 6, token );
                        res = new AssignmentNode( loopVar, CN, token ).eval( ec ); // assign of double to number variable
                        ((Number)res).doubleValue();
                        curr = oldval + step;
                    }
                }
                break;
        }
        return Boolean.TRUE;
    }

    /**
     * Check the expression and return the return type of the expression. If the expression includes function
     * where the return type not known at compile time then return just -1.
     * 
     * @param ec the evaluation context
     * @return the return type of evaluate()
     * @throws ReportException if a error was found in the formula
     */
    @Override
    public int getValueType( EvalContext ec ) throws ReportException
    {
        // A loop variable still of type 0 takes the type of the init expression; this runs before
        // the loop kind is examined, so it happens whenever a variable is set.
        if( loopVar != null && loopVar.getType() == 0 )
        {
            loopVar.setType( init.getValueType( ec ) );
        }
        switch( loopKind )
        {
            case 1:
            case 0:
                // -1 marks a type not yet known and is passed up unchanged; a known condition type
                // other than the Boolean code 8 raises an error.
                if( condition == null || condition.getValueType( ec ) == -1 )
                    return -1;
                if( condition.getValueType( ec ) != 8 )
                {
                    throw FormulaException.create( "FunctionTypeRequired", token, "do/while", "Boolean expression", condition );
                }
                if( body == null || body.getValueType( ec ) == -1 )
                {
                    return -1;
                }
                return 8; // the loop return a condition boolean value
            case 2:
                if( init == null || init.getValueType( ec ) == -1 )
                {
                    return -1;
                }
                if( limit == null || limit.getValueType( ec ) == -1 )
                {
                    return -1;
                }
                // Type checking a for loop returns -1 whenever no step node was set, while eval
                // then uses a step of one.
                if( step == null || step.getValueType( ec ) == -1 )
                {
                    return -1;
                }
                if( body == null || body.getValueType( ec ) == -1 )
                {
                    return -1;
                }
                return 8; // the loop return true
        }
        // Only loop kinds 0, 1 and 2 are known; any other kind is an engine error.
        throw FormulaFunctions.newEngineException( ec.getReport().getEngine(), "Unknown type of loop.", this );
    }

    /**
     * a for loop can be always in every context.
     */
    @Override
    public void checkContext( EvalContext c, int fieldType ) throws ReportException
    {
        // No check.
    }

    //************************************************************************
    // Compiler methods
    //************************************************************************

    /**
     * Calculate the maximum needed evaluation step for the update operation
     */
    @Override
    public int getEvaluateTime( EvalContext c ) throws ReportException
    {
        // The update time is the largest time needed by any child present, missing children
        // counting as 0; e.g. a condition at 2 and a body at 1 give 2.
        int body2 = 0;
        if( body != null )
        {
            body2 = body.getEvaluateTime( c );
        }
        switch( loopKind )
        {
            case 1:
            case 0:
                int cond2 = 0;
                if( condition != null )
                {
                    cond2 = condition.getEvaluateTime( c );
                }
                if( cond2 > body2 )
                {
                    return cond2;
                }
                return body2;
            case 2: // for loop
                int init2 = 0;
                int limit2 = 0;
                int step2 = 0;
                if( init != null )
                {
                    init2 = init.getEvaluateTime( c );
                }
                if( limit != null )
                {
                    limit2 = limit.getEvaluateTime( c );
                }
                if( step != null )
                {
                    step2 = step.getEvaluateTime( c );
                }
                // find the maximum value of all nodes and return it
                return Math.max( Math.max( init2, limit2 ), Math.max( step2, body2 ) );
        }
        return 0;
    }

    @Override
    public String toString()
    {
        // Prints the loop form and its parts, with absent parts shown as null through
        // String.valueOf.
        switch( this.loopKind )
        {
            case 2:
                return "FOR" + '(' + String.valueOf( init ) + ',' + String.valueOf( limit ) + ',' + String.valueOf( step ) + ','
                    + String.valueOf( body ) + ')';
            case 0:
                return "DO" + '(' + String.valueOf( condition ) + ',' + String.valueOf( body ) + ')';
            case 1:
                return "WHILE" + '(' + String.valueOf( condition ) + ',' + String.valueOf( body ) + ')';
        }
        return super.toString();
    }

    /**
     * convert the node to SQL, not supported in loops
     */
    @Override
    public String toSql( EvalContext ec, Database db, boolean inData, boolean inList ) throws ReportException
    {
        // Loops have no SQL form, so any attempt aborts with the not-executable exception.
        throw FormulaFunctions.newNotExecutableException();
    }

    /**
     * Replaces children with their optimized forms in place and keeps this node; for loops handle
     * init, limit and the optional step, while do and while loops handle condition and body, which
     * must both be set here.
     */
    @Override
    public FormulaNode optimize( EvalContext ec ) throws ReportException
    {
        switch( loopKind )
        {
            case 2:
                init = init.optimize( ec );
                limit = limit.optimize( ec );
                if( step != null )
                {
                    step = step.optimize( ec );
                }
                break;
            case 0:
                setCondition( condition.optimize( ec ) );
                body = body.optimize( ec );
                break;
            case 1:
                setCondition( condition.optimize( ec ) );
                body = body.optimize( ec );
                break;
        }
        return this;
    }

    /**
     * Registers references for every child that is set, regardless of loop kind.
     */
    @Override
    public void setReferencing( EvalContext ec, FormulaField ff, Report rep ) throws ReportException
    {
        if( condition != null )
        {
            condition.setReferencing( ec, ff, rep );
        }
        if( body != null )
        {
            body.setReferencing( ec, ff, rep );
        }
        if( init != null )
        {
            init.setReferencing( ec, ff, rep );
        }
        if( limit != null )
        {
            limit.setReferencing( ec, ff, rep );
        }
        if( step != null )
        {
            step.setReferencing( ec, ff, rep );
        }
    }

    public void setCondition( FormulaNode condition )
    {
        this.condition = condition;
    }

    public void setBody( FormulaNode body )
    {
        this.body = body;
    }

    public void setInit( FormulaNode init )
    {
        this.init = init;
    }

    public void setLimit( FormulaNode limit )
    {
        this.limit = limit;
    }

    public void setStep( FormulaNode step )
    {
        this.step = step;
    }

    public void setLoopVariable( Variable Var )
    {
        this.loopVar = Var;
    }

    /**
     * Ends the running loop after its current body evaluation; eval clears the flag when it acts
     * on it.
     */
    public void setExitRequested( boolean exitRequested )
    {
        this.exitRequested = exitRequested;
    }

    /**
     * Only read by do loops; see the variant field for the meaning of each value.
     */
    public void setVariant( int variant )
    {
        this.variant = variant;
    }

    @Override
    public TextRange getLocation()
    {
        return token;
    }

    @Override
    public void setLocation( TextRange loc )
    {
        token = loc;
    }
}

/*
 * Represents one DO, WHILE or FOR loop of a formula and runs it. The loop is assembled through the
 * setters. getValueType types the loop variable from the start expression and checks each part,
 * optimizeNode optimizes the parts, and eval runs the loop. eval first registers this loop and its
 * body with the context, then evaluates the body once per iteration, checking the breakRequested
 * flag after each body run to end the loop early. Each run that finishes returns Boolean.TRUE, and
 * conversion to SQL always fails.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.Location;
import com.inet.report.formula.number.NumberArithmetic;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps all loop informations.
 * 
 */
public class LoopStatement extends FormulaNode implements Serializable
{
    /**
     * The loop types
     */
    public enum LoopType
    {
        /**
         * do loop
         */
        DO,
        /**
         * while loop
         */
        WHILE,
        /**
         * for loop
         */
        FOR
    }

    /**
     * Fixed at construction; it selects which fields eval, getValueType, getEvaluateTime and
     * optimizeNode use.
     */
    private final LoopType loopKind;

    /**
     * Used only by DO and WHILE loops. eval ends the loop when the condition evaluates to null,
     * the same as when it is false.
     */
    private Expression condition;

    /**
     * Used only by DO loops. Mode 0 tests the condition before the body and loops while it is
     * true. Mode 1 tests first and loops until it is true. Mode 2 tests after the body and loops
     * while true, and mode 3 tests after the body and loops until true. With -1 or any other value
     * a DO loop runs nothing.
     */
    private int doMode = -1;

    private Expression body;

    /**
     * FOR start value; it defaults to 0 when absent or not a number.
     */
    private Expression initExpression;

    /**
     * FOR end value; it defaults to 1 when absent or not a number.
     */
    private Expression testExpression;

    /**
     * FOR step; it defaults to 1 when absent or not a number.
     */
    private Expression stepExpression;

    /**
     * FOR variable; it is written through assignLoopVariable and read back after each body run.
     */
    private Assignable loopVariable;

    /**
     * Cleared again whenever eval acts on it, so the next run of this loop starts without a
     * pending break.
     */
    private boolean breakRequested;

    /**
     * Returned by getLocation and set by setLocation. The constructor passes its location to the
     * superclass only.
     */
    private Location location;

    /**
     * Create an new loop statement
     * 
     * @param loopKind the loop kind
     * @param location the location
     */
    public LoopStatement( LoopType loopKind, Location location )
    {
        super( location );
        this.loopKind = loopKind;
        this.breakRequested = false;
    }

    /**
     * Convert the evaluated object to a number or the defaultValue.
     * 
     * @param o the objec to convert
     * @param defaultValue the default value
     * @return the number
     */
    private NumberArithmetic toNumber( Object o, double defaultValue )
    {
        NumberArithmetic number;
        // Any Number is accepted; every other value, including null, gives the default.
        if( o instanceof Number )
        {
            number = NumberArithmetic.valueOf( (Number)o, false );
        }
        else
        {
            number = NumberArithmetic.valueOf( defaultValue, false );
        }
        return number;
    }

    /**
     * Evaluate and convert a number.
     * 
     * @param d the object to evaluate
     * @param defaultValue the default value
     * @param context the context for evaluation
     * @return the number
     */
    private NumberArithmetic evaluateNumber( Expression d, double defaultValue, FormulaContext context )
            throws ReportException
    {
        Object o = null;

        // A missing expression also gives the default.
        if( d != null )
        {
            o = FormulaFunctions.evaluateSafely( d, FormulaFunctions.getErrorPosition( d, getLocation() ), 6, context );
        }

        return toNumber( o, defaultValue );
    }

    /**
     * Assign the given value to the variable.
     * 
     * @param variable the assignable variable
     * @param value the value to assign
     * @param context the evaluation context
     * @throws ReportException
     */
    private void assignLoopVariable( Assignable variable, Number value, FormulaContext context ) throws ReportException
    {
        // The value passes through a VariableAssignment of a type-6 constant rather than a direct
        // setValue call, so it takes the normal assignment path.
        FormulaFunctions.evaluateSafely( new VariableAssignment( variable, new ConstantNode( value, 6, location ),
            location ), location, 6, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object eval( FormulaContext context ) throws ReportException
    {
        // Both are registered before the loop kind is chosen, so they are set even for a DO loop
        // that runs nothing.
        context.setCurrentLoop( this );
        context.setLoopBody( body );
        Object value = null;
        switch( loopKind )
        {
            case DO:
                switch( doMode )
                {
                    case 0:
                        // The condition is evaluated again before each iteration, and the loop
                        // stops on null or false.
                        while( ( value = FormulaFunctions.evaluateSafely( condition,
                            FormulaFunctions.getErrorPosition( condition, getLocation() ), 6, context ) ) != null
                            && ( (Boolean)value ) )
                        {
                            // Called once per iteration, before the body.
                            context.checkLoopIteration( location );
                            FormulaFunctions.evaluateSafely( body, FormulaFunctions.getErrorPosition( body, getLocation() ),
                                6, context );
                            if( breakRequested )
                            {
                                breakRequested = false;
                                // A break ends this loop at once, and the flag is cleared so that
                                // the next eval does not stop immediately.
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    case 2:
                        // The body runs at least once, even when the condition is false from the
                        // start.
                        do
                        {
                            context.checkLoopIteration( location );
                            FormulaFunctions.evaluateSafely( body, FormulaFunctions.getErrorPosition( body, getLocation() ),
                                6, context );
                            if( breakRequested )
                            {
                                breakRequested = false;
                                return Boolean.TRUE;
                            }
                        }
                        while( ( value = FormulaFunctions.evaluateSafely( condition,
                            FormulaFunctions.getErrorPosition( condition, getLocation() ), 6, context ) ) != null
                            && ( (Boolean)value ) );
                        break;
                    case 1:
                        // UNTIL form: the loop runs while the condition is false and stops on true
                        // or on null.
                        while( ( value = FormulaFunctions.evaluateSafely( condition,
                            FormulaFunctions.getErrorPosition( condition, getLocation() ), 6, context ) ) != null
                            && !( (Boolean)value ) )
                        {
                            context.checkLoopIteration( location );
                            FormulaFunctions.evaluateSafely( body, FormulaFunctions.getErrorPosition( body, getLocation() ),
                                6, context );
                            if( breakRequested )
                            {
                                breakRequested = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    case 3:
                        // The body runs at least once, then the loop repeats until the condition
                        // is true or null.
                        do
                        {
                            context.checkLoopIteration( location );
                            FormulaFunctions.evaluateSafely( body, FormulaFunctions.getErrorPosition( body, getLocation() ),
                                6, context );
                            if( breakRequested )
                            {
                                breakRequested = false;
                                return Boolean.TRUE;
                            }
                        }
                        while( ( value = FormulaFunctions.evaluateSafely( condition,
                            FormulaFunctions.getErrorPosition( condition, getLocation() ), 6, context ) ) != null
                            && !( (Boolean)value ) );
                        break;
                    default:
                        break;
                }
                break;
            case WHILE:
                // Same test-first shape as DO mode 0.
                while( ( value = FormulaFunctions.evaluateSafely( condition, FormulaFunctions.getErrorPosition( condition, getLocation() ),
                    6, context ) ) != null && ( (Boolean)value ) )
                {
                    context.checkLoopIteration( location );
                    FormulaFunctions.evaluateSafely( body, FormulaFunctions.getErrorPosition( body, getLocation() ), 6,
                        context );
                    if( breakRequested )
                    {
                        breakRequested = false;
                        return Boolean.TRUE;
                    }
                }
                break;
            case FOR:
                // evaluate start, end and step
                NumberArithmetic start = evaluateNumber( initExpression, 0.0, context );
                // All three bounds are evaluated once before the first iteration, so a body that
                // changes what they read does not move the end or the step.
                NumberArithmetic end = evaluateNumber( testExpression, 1.0, context );
                NumberArithmetic by = evaluateNumber( stepExpression, 1.0, context );
                NumberArithmetic v = toNumber( start, 0.0 );
                assignLoopVariable( loopVariable, start, context );

                // The step's sign fixes the direction: above zero counts up, while zero or below
                // counts down.
                boolean bycom = by.compareTo( toNumber( null, 0.0 ) ) > 0;
                while( true )
                {
                    boolean terminated;
                    if( bycom )
                    {
                        // Despite its name, terminated is true while the loop should go on: upward
                        // while v <= end, downward while v >= end. For example start 1, end 3,
                        // step 1 runs the body with 1, 2 and 3 and stops at 4. Start 5, end 1,
                        // step -2 runs 5, 3 and 1 and stops at -1.
                        terminated = v.compareTo( end ) <= 0;
                    }
                    else
                    {
                        terminated = v.compareTo( end ) >= 0;
                    }
                    if( !terminated )
                    {
                        break;
                    }
                    context.checkLoopIteration( location );
                    FormulaFunctions.evaluateSafely( body, FormulaFunctions.getErrorPosition( body, getLocation() ), 6,
                        context );
                    if( breakRequested )
                    {
                        breakRequested = false;
                        return Boolean.TRUE;
                    }
                    // The next value is read back from the variable, so a body that assigns the
                    // loop variable changes the following iteration. A non-numeric value counts as
                    // 0 before the step is added.
                    v = toNumber( loopVariable.getValue( context ), 0.0 );
                    v = v.add( by );
                    assignLoopVariable( loopVariable, v, context );
                }
                break;
            default:
                break;
        }
        return Boolean.TRUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValueType( FormulaContext context ) throws ReportException
    {
        // Define type of loop variable
        if( loopVariable != null && initExpression != null && loopVariable.getValueType( context ) == 0 )
        {
            // For any loop kind, a loop variable of type 0 takes the type of the start expression.
            loopVariable.setValueType( initExpression.getValueType( context ), context );
        }

        switch( loopKind )
        {
            case DO:
            case WHILE:
                // A missing part, or a part whose type is -1, makes the loop's type -1.
                if( condition == null || condition.getValueType( context ) == -1 )
                {
                    return -1;
                }
                // Any condition type other than 8 is rejected with FunctionTypeRequired.
                if( condition.getValueType( context ) != 8 )
                {
                    throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, location,
                        "do/while", "Boolean expression", condition );
                }
                if( body == null || body.getValueType( context ) == -1 )
                {
                    return -1;
                }
                // During a syntax check, a body flagged by isNullMarker is reported as
                // AssignmentTypo at the body's own location.
                if( context.isSyntaxCheck() && FormulaFunctions.isNullMarker( body ) )
                {
                    throw FormulaException.create( ReportErrorCode.AssignmentTypo,
                        ( (OperatorExpression)body ).getLocation() );
                }
                // A loop whose parts all check out reports type 8.
                return 8;
            case FOR:
                if( initExpression == null )
                {
                    return -1;
                }
                final int varType = initExpression.getValueType( context );
                if( varType == -1 )
                {
                    return -1;
                }
                // A type of 0 or below is replaced by the start type; a variable that already has
                // a positive type keeps it.
                if( loopVariable.getValueType( context ) <= 0 )
                {
                    loopVariable.setValueType( varType, context );
                }

                // The remaining parts are checked in the order end, step, body, and the first -1
                // stops the check.
                if( testExpression == null || testExpression.getValueType( context ) == -1 )
                {
                    return -1;
                }
                if( stepExpression == null || stepExpression.getValueType( context ) == -1 )
                {
                    return -1;
                }
                if( body == null || body.getValueType( context ) == -1 )
                {
                    return -1;
                }
                if( context.isSyntaxCheck() && FormulaFunctions.isNullMarker( body ) )
                {
                    throw FormulaException.create( ReportErrorCode.AssignmentTypo,
                        ( (OperatorExpression)body ).getLocation() );
                }
                return 8;
            default:
                return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkContext( FormulaContext context, int com ) throws ReportException
    {
        // Visits every non-null part, whatever the loop kind.
        if( condition != null )
        {
            condition.checkContext( context, com );
        }
        if( body != null )
        {
            body.checkContext( context, com );
        }
        if( initExpression != null )
        {
            initExpression.checkContext( context, com );
        }
        if( testExpression != null )
        {
            testExpression.checkContext( context, com );
        }
        if( stepExpression != null )
        {
            stepExpression.checkContext( context, com );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getEvaluateTime( FormulaContext context ) throws ReportException
    {
        // The result is the largest evaluate time among the parts this loop kind uses, with
        // missing parts counting as 0.
        int bodycom = 0;
        if( body != null )
        {
            bodycom = body.getEvaluateTime( context );
        }
        switch( loopKind )
        {
            case DO:
            case WHILE:
                int condCom = 0;
                if( condition != null )
                {
                    condCom = condition.getEvaluateTime( context );
                }
                if( condCom > bodycom )
                {
                    return condCom;
                }
                return bodycom;
            case FOR:
                int startCom = 0;
                int endCom = 0;
                int byCom = 0;
                if( initExpression != null )
                {
                    startCom = initExpression.getEvaluateTime( context );
                }
                if( testExpression != null )
                {
                    endCom = testExpression.getEvaluateTime( context );
                }
                if( stepExpression != null )
                {
                    byCom = stepExpression.getEvaluateTime( context );
                }
                int maxRangeCom;
                // For example start 1, end 2, step 0 and body 3 give 3.
                if( startCom > endCom )
                {
                    maxRangeCom = startCom;
                }
                else
                {
                    maxRangeCom = endCom;
                }
                if( maxRangeCom < byCom )
                {
                    maxRangeCom = byCom;
                }
                if( maxRangeCom < bodycom )
                {
                    maxRangeCom = bodycom;
                }
                return maxRangeCom;
            default:
                return 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        switch( loopKind )
        {
            case DO:
                return "DO(" + condition + "," + body + ")";
            case WHILE:
                return "WHILE(" + condition + "," + body + ")";
            case FOR:
                return "FOR(" + initExpression + "," + testExpression + "," + stepExpression + "," + body + ")";
            default:
                return super.toString();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toSql( FormulaContext context, SqlSyntax sqlSyntax, boolean inner, boolean last ) throws ReportException
    {
        // loops are not supported for sql
        throw FormulaFunctions.createLocatedConversionError(
            getLocation() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    FormulaNode copy()
    {
        // Shallow copy: the sub-expressions and the loop variable are shared with the original,
        // and a pending break is carried over as well.
        LoopStatement copy = new LoopStatement( loopKind, getLocation() );
        copy.condition = condition;
        copy.doMode = doMode;
        copy.breakRequested = breakRequested;
        copy.initExpression = initExpression;
        copy.body = body;
        copy.stepExpression = stepExpression;
        copy.testExpression = testExpression;
        copy.loopVariable = loopVariable;
        return copy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Expression optimizeNode( FormulaContext context ) throws ReportException
    {
        switch( loopKind )
        {
            case DO:
            case WHILE:
                // Here DO and WHILE optimize only their condition and FOR only its three bounds;
                // the body is optimized below for every kind.
                setCondition( condition.optimize( context ) );
                break;
            case FOR:
                initExpression = initExpression.optimize( context );
                testExpression = testExpression.optimize( context );
                stepExpression = stepExpression.optimize( context );
                // The loop variable's type is checked again after the start expression has been
                // replaced by its optimized form.
                if( loopVariable.getValueType( context ) <= 0 )
                {
                    loopVariable.setValueType( initExpression.getValueType( context ), context );
                }
                break;
        }
        body = body.optimize( context );
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setReferencing( FormulaContext context ) throws ReportException
    {
        // Visits the parts in the same order as checkContext.
        if( condition != null )
        {
            condition.setReferencing( context );
        }
        if( body != null )
        {
            body.setReferencing( context );
        }
        if( initExpression != null )
        {
            initExpression.setReferencing( context );
        }
        if( testExpression != null )
        {
            testExpression.setReferencing( context );
        }
        if( stepExpression != null )
        {
            stepExpression.setReferencing( context );
        }
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition( Expression condition )
    {
        this.condition = condition;
    }

    /**
     * @param body the body to set
     */
    public void setBody( Expression body )
    {
        this.body = body;
        // A body that implements LoopAware is told it sits inside a loop. Since this happens on
        // every set, it holds for whichever body is set last.
        if( body instanceof LoopAware )
        {
            ( (LoopAware)body ).setInLoop( true );
        }
    }

    /**
     * @param initExpression the startExpression to set
     */
    public void setInitExpression( Expression initExpression )
    {
        this.initExpression = initExpression;
    }

    /**
     * @param testExpression the endExpression to set
     */
    public void setTestExpression( Expression testExpression )
    {
        this.testExpression = testExpression;
    }

    /**
     * @param stepExpression the byExpression to set
     */
    public void setStepExpression( Expression stepExpression )
    {
        this.stepExpression = stepExpression;
    }

    /**
     * @param loopVariable the loopVariable to set
     */
    public void setLoopVariable( Assignable loopVariable )
    {
        this.loopVariable = loopVariable;
    }

    /**
     * @param breakRequested the breakRequested to set
     */
    public void setBreakRequested( boolean breakRequested )
    {
        this.breakRequested = breakRequested;
    }

    /**
     * @param doMode the doMode to set
     */
    public void setDoMode( int doMode )
    {
        this.doMode = doMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Location getLocation()
    {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocation( Location location )
    {
        this.location = location;
    }

    /**
     * Return a string representation of the loop kind.
     * 
     * @return the string representation
     */
    public String getKindName()
    {
        switch( loopKind )
        {
            case WHILE:
                return "WHILE";
            case DO:
                // A doMode of 3, -1 or any other value outside 0 to 2 is named "DO ... LOOP
                // UNTIL".
                switch( doMode )
                {
                    case 0:
                        return "DO WHILE ... LOOP";
                    case 1:
                        return "DO UNTIL ... LOOP";
                    case 2:
                        return "DO ... LOOP WHILE";
                    default:
                        return "DO ... LOOP UNTIL";
                }
            default:
                // FOR loops, and any other kind, are named "FOR".
                return "FOR";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChildNode[] getChildren()
    {
        ArrayList<ChildNode> list = new ArrayList<ChildNode>();
        addChild( condition, list );
        addChild( body, list );
        addChild( initExpression, list );
        addChild( testExpression, list );
        addChild( stepExpression, list );
        // The loop variable is added last, after the expressions; the method returns null when no
        // child was added.
        addChild( loopVariable, list );
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

}

/*
 * Runs DO, WHILE and FOR loops as one node, chosen by the type given to the constructor. Before a
 * loop runs, the builder fills the parts through the setters: a condition for DO and WHILE, and
 * from, to, step and a loop variable for FOR. eval registers itself as the context's current loop,
 * runs the body until the condition or counter says stop or the exit flag is raised, and always
 * returns Boolean.TRUE. getValueType, checkContext, getEvaluateTime, setReferencing and
 * optimizeInternal each walk the same child expressions.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaRunner;
import com.inet.report.formula.Position;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of all types of loops. Evaluates the loop expressions.
 * 
 */
public class Loop extends EvaluableBase implements Serializable
{

    /**
     * Fixed at construction; every switch in this class branches on it.
     */
    private final Type type;

    /**
     * Condition for DO and WHILE loops; FOR loops leave it unused. Evaluation stops as soon as the
     * condition yields null.
     */
    private Evaluable breakCondition;

    private Evaluable loopBlock;

    /**
     * FOR start value, evaluated once per eval and read as a double; a non-number result leaves
     * the start at 0.
     */
    private Evaluable from;

    private Evaluable to;

    private Evaluable step;

    /**
     * FOR loop variable; eval writes the counter into it through Assignment and reads it back
     * after each pass, so the body's own changes to it affect the next step.
     */
    private IVariable variableForLoop;

    /**
     * Raised through setExit while the body runs; each loop checks it after every pass, then
     * clears it and returns, so the node can run again later.
     */
    private boolean exit;

    /**
     * Picks the DO variant: 0 tests "while" before the body, 1 tests "until" before the body, 2
     * tests "while" after the body, 3 tests "until" after the body. At the default of -1, eval
     * matches no branch and the body never runs.
     */
    private int doType = -1;

    /**
     * Position used for loop counting and error reports; getPosition and setPosition read and
     * write this field.
     */
    private Position position;

    public enum Type
    {
        DO, WHILE, FOR
    }

    /**
     * Inits the type-variable, which determines, which action must be executed
     * during operation eval. Lines and current loop are set during evaluation,
     * exit is set to false.
     * 
     * @param type determines loop type
     * @param position position of this identifier
     */
    public Loop( Type type, Position position )
    {
        super( position );
        this.type = type;
        exit = false;
    }

    /**
     * Depending on the variable type, all parts of the loop are evaluated.
     * FOR-loops are automatically adding numbers (stepwise increase). exit
     * leaves the loop. Depending interruption variables are tested, too (if
     * set).
     * 
     * @return always Boolean.TRUE
     * @param context the formula context
     * @exception ReportException thrown if the evaluation of a part of the loop fails
     */
    @Override
    public Object eval( IFormulaRunner context ) throws ReportException
    {
        // Registers this node as the current loop before any pass, along with its body as the
        // current block.
        context.setCurrentLoop( this );
        context.setCurrentBlock( loopBlock );
        Object exitResult = null;
        double to, from, step;
        switch( type )
        {
            case DO:
                // The "until" variants (1 and 3) continue while the condition is FALSE; the
                // "while" variants (0 and 2) continue while it is TRUE.
                switch( doType )
                {
                    case 1:
                        Object breakConValue = null;
                        // Pre-test "until": the condition is checked before each pass. If it is
                        // TRUE or null at the start, the body never runs.
                        while( ( breakConValue = ASTUtils.getEvalValue( breakCondition, ASTUtils.getPosition( breakCondition, getPosition() ), 6, context ) ) != null && !( (Boolean) breakConValue ) )
                        {
                            // Each pass is counted in the context before the body runs.
                            context.incrementLoopCounter( position );
                            ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                            if( exit )
                            {
                                exit = false;
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.TRUE;
                    // Post-test "while": the body always runs at least once, and runs again only
                    // while the condition stays TRUE.
                    case 2:
                        do
                        {
                            context.incrementLoopCounter( position );
                            ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                            if( exit )
                            {
                                exit = false;
                                return Boolean.TRUE;
                            }
                        }
                        while( ( breakConValue = ASTUtils.getEvalValue( breakCondition, ASTUtils.getPosition( breakCondition, getPosition() ), 6, context ) ) != null && ( (Boolean) breakConValue ) );
                        break;
                    // Post-test "until": runs the body at least once and repeats until the
                    // condition becomes TRUE or null.
                    case 3:
                        do
                        {
                            context.incrementLoopCounter( position );
                            ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                            if( exit )
                            {
                                exit = false;
                                return Boolean.TRUE;
                            }
                        }
                        while( ( breakConValue = ASTUtils.getEvalValue( breakCondition, ASTUtils.getPosition( breakCondition, getPosition() ), 6, context ) ) != null && !( (Boolean) breakConValue ) );
                        break;
                    // Pre-test "while", the same as a WHILE loop: the body runs only while the
                    // condition is TRUE.
                    case 0:
                        while( ( breakConValue = ASTUtils.getEvalValue( breakCondition, ASTUtils.getPosition( breakCondition, getPosition() ), 6, context ) ) != null && ( (Boolean) breakConValue ) )
                        {
                            context.incrementLoopCounter( position );
                            ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                            if( exit )
                            {
                                exit = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                }
                return Boolean.TRUE;
            case FOR:
                // always DOUBLE
                from = 0;

                // A missing or non-numeric start value leaves from at 0.
                Object value = ASTUtils.getEvalValue( this.from, ASTUtils.getPosition( this.from, getPosition() ), 6, context );

                if( value instanceof Number )
                {
                    from = ( (Number) value ).doubleValue();
                }

                // always INTEGER
                to = 1;
                // The end value is cut to an int, so 2.7 becomes 2; a non-numeric result leaves it
                // at 1.
                value = ASTUtils.getEvalValue( this.to, ASTUtils.getPosition( this.to, getPosition() ), 6, context );
                if( value instanceof Number )
                {
                    to = ( (Number) value ).intValue();
                }
                // Without a step expression, or with a non-numeric step, the step is 1.
                step = 1;

                if( this.step != null )
                {
                    value = ASTUtils.getEvalValue( this.step, ASTUtils.getPosition( this.step, getPosition() ), 6, context );
                    if( value instanceof Number )
                    {
                        step = ( (Number) value ).doubleValue();
                    }
                }
                // Writes the start value into the loop variable and takes the assigned number as
                // the first counter.
                double counter = ( (Number) new Assignment( variableForLoop, new Objekt( new Double( from ), 6, position ), position ).eval( context ) ).doubleValue();
                // Only a positive step counts upward. A step of zero or below uses the descending
                // branch, which runs while the counter stays at or above the end value.
                if( step > 0 )
                {
                    // For from 1, to 3, step 1, the variable holds 1, 2 and 3 in the three passes;
                    // after the third pass it holds 4 and the counter is 4, so the loop stops.
                    while( counter <= to )
                    {
                        context.incrementLoopCounter( position );
                        ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                        if( exit )
                        {
                            exit = false;
                            return Boolean.TRUE;
                        }
                        // Reads the variable after the body has run, so any value the body
                        // assigned becomes the base for the next step.
                        double current = ( (Number) variableForLoop.getValue( context ) ).doubleValue();
                        double counterValue = current;
                        Objekt o = null;
                        //end value fix
                        counterValue += step;
                        // Rounds the stored value to 12 decimal places, so 0.1 plus 0.2 is stored
                        // as 0.3 rather than 0.30000000000000004.
                        counterValue = Math.round( counterValue * 1000000000000D ) / 1000000000000D;
                        o = new Objekt( Double.valueOf( counterValue ), 6, position );
                        ( (Number) new Assignment( variableForLoop, o, position ).eval( context ) ).doubleValue();
                        // The loop test uses the unrounded sum, while the variable holds the
                        // rounded one.
                        counter = current + step;
                    }
                }
                else
                {
                    // For from 5, to 1, step -2, the passes see 5, 3 and 1; the counter then
                    // becomes -1 and the loop ends.
                    while( counter >= to )
                    {
                        context.incrementLoopCounter( position );
                        ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                        if( exit )
                        {
                            exit = false;
                            return Boolean.TRUE;
                        }
                        double current = ( (Number) variableForLoop.getValue( context ) ).doubleValue();
                        ( (Number) new Assignment( variableForLoop, new Objekt( new Double( current + step ), 6, position ), position ).eval( context ) ).doubleValue();
                        counter = current + step;
                    }
                }
                return Boolean.TRUE;
            case WHILE:
                // The condition is re-evaluated before every pass; null or FALSE ends the loop
                // without running the body.
                while( ( exitResult = ASTUtils.getEvalValue( breakCondition, ASTUtils.getPosition( breakCondition, getPosition() ), 6, context ) ) != null && ( (Boolean) exitResult ).booleanValue() )
                {
                    context.incrementLoopCounter( position );
                    ASTUtils.getEvalValue( loopBlock, ASTUtils.getPosition( loopBlock, getPosition() ), 6, context );
                    if( exit )
                    {
                        exit = false;
                        return Boolean.TRUE;
                    }
                }
                return Boolean.TRUE;
        }

        // Reached only by DO loops whose post-test variant ends normally; every other path returns
        // earlier.
        return Boolean.TRUE;
    }

    /**
     * @param context the formula context
     * @exception ReportException
     */
    @Override
    public int getValueType( IFormulaRunner context ) throws ReportException
    {
        // Before the switch, an undetermined loop-variable type (0) takes the type of the from
        // expression.
        if( variableForLoop != null )
        {
            if( variableForLoop.getValueType( context ) == 0 )
            {
                variableForLoop.setValueType( from.getValueType( context ), context );
            }
        }
        switch( type )
        {
            case FOR:
                // Returns -1 as long as any required part is missing or still has an undetermined
                // type.
                if( this.from == null )
                {
                    return -1;
                }
                int fromType = this.from.getValueType( context );
                if( fromType == -1 )
                {
                    return -1;
                }
                // update variable type if not yet determined
                if( variableForLoop.getValueType( context ) <= 0 )
                {
                    // Types of zero and below count as undetermined here and are replaced by the
                    // start value's type.
                    variableForLoop.setValueType( fromType, context );
                }
                // check types of to and step
                if( this.to == null || this.to.getValueType( context ) == -1 )
                {
                    return -1;
                }
                if( this.step == null || this.step.getValueType( context ) == -1 )
                {
                    return -1;
                }
                if( loopBlock == null || loopBlock.getValueType( context ) == -1 )
                {
                    return -1;
                }
                // In the design environment, a body that ASTUtils.isVoidComparison accepts is
                // reported as an assignment typo at the body's position.
                if( context.isDesignEnvironment() && ASTUtils.isVoidComparison( loopBlock ) )
                {
                    Position pos = ( (Operation) loopBlock ).getPosition();
                    throw FormulaException.create( ErrorCode.AssignmentTypo, pos );
                }
                else
                {
                    return 8;
                }
            case DO:
            case WHILE:
                // The condition must type as 8; any other determined type raises
                // FunctionTypeRequired, which asks for a Boolean expression.
                if( breakCondition == null || breakCondition.getValueType( context ) == -1 )
                {
                    return -1;
                }
                else if( breakCondition.getValueType( context ) != 8 )
                {
                    throw FormulaException.create( ErrorCode.FunctionTypeRequired, position, "do/while", "Boolean expression", breakCondition );
                }
                if( loopBlock == null || loopBlock.getValueType( context ) == -1 )
                {
                    return -1;
                }
                if( context.isDesignEnvironment() && ASTUtils.isVoidComparison( loopBlock ) )
                {
                    Position pos = ( (Operation) loopBlock ).getPosition();
                    throw FormulaException.create( ErrorCode.AssignmentTypo, pos );
                }
                else
                {
                    return 8;
                }
        }
        return -1;
    }

    @Override
    public void checkContext( IFormulaRunner context, int expectedEvaluateTime ) throws ReportException
    {
        if( breakCondition != null )
        {
            breakCondition.checkContext( context, expectedEvaluateTime );
        }
        if( loopBlock != null )
        {
            loopBlock.checkContext( context, expectedEvaluateTime );
        }
        if( from != null )
        {
            from.checkContext( context, expectedEvaluateTime );
        }
        if( to != null )
        {
            to.checkContext( context, expectedEvaluateTime );
        }
        if( step != null )
        {
            step.checkContext( context, expectedEvaluateTime );
        }
    }

    @Override
    public int getEvaluateTime( IFormulaRunner context ) throws ReportException
    {
        // The loop's evaluation time is the largest time among the body and the parts that control
        // the loop; missing parts count as 0.
        int evalNode = 0;
        if( loopBlock != null )
        {
            evalNode = loopBlock.getEvaluateTime( context );
        }
        switch( type )
        {
            case FOR:
                int fromNode = 0;
                int toNode = 0;
                int stepNode = 0;
                if( from != null )
                {
                    fromNode = from.getEvaluateTime( context );
                }
                if( to != null )
                {
                    toNode = to.getEvaluateTime( context );
                }
                if( step != null )
                {
                    stepNode = step.getEvaluateTime( context );
                }
                return Math.max( Math.max( fromNode, toNode ), Math.max( stepNode, evalNode ) );
            case DO:
            case WHILE:
                int conditionNode = 0;
                if( breakCondition != null )
                {
                    conditionNode = breakCondition.getEvaluateTime( context );
                }
                return conditionNode > evalNode ? conditionNode : evalNode;
        }
        return 0;
    }

    @Override
    public String toString()
    {
        switch( type )
        {
            case FOR:
                return "FOR(" + from + "," + to + "," + step + "," + loopBlock + ")";
            case WHILE:
                return "WHILE(" + breakCondition + "," + loopBlock + ")";
            case DO:
                return "DO(" + breakCondition + "," + loopBlock + ")";
            default:
                break;
        }
        return super.toString();
    }

    @Override
    public String toSql( IFormulaRunner context, SqlSyntax syntax, boolean omitSummaryFields, boolean omitFormulas ) throws ReportException
    {
        // Loops cannot be expressed as SQL, so every call throws the SQL error at this node's
        // position.
        throw ASTUtils.createSQLError( getPosition() );
    }

    @Override
    EvaluableBase duplicate()
    {
        // Copies references only, so the copy shares the condition, body, bounds and loop variable
        // with this node.
        Loop l = new Loop( type, getPosition() );
        l.breakCondition = this.breakCondition;
        l.doType = this.doType;
        l.exit = this.exit;
        l.from = this.from;
        l.loopBlock = this.loopBlock;
        l.step = this.step;
        l.to = this.to;
        l.variableForLoop = this.variableForLoop;
        return l;
    }

    /**
     * @param context the formula context
     * @exception ReportException
     */
    @Override
    Evaluable optimizeInternal( IFormulaRunner context ) throws ReportException
    {
        switch( type )
        {
            case FOR:
                // Each FOR part is optimized and replaced by the result, and the loop variable's
                // type is filled in from the start value if still undetermined.
                from = this.from.optimize( context );
                to = this.to.optimize( context );
                step = this.step.optimize( context );
                if( variableForLoop.getValueType( context ) <= 0 )
                {
                    variableForLoop.setValueType( from.getValueType( context ), context );
                }
                break;
            case WHILE:
                setBreakCondition( this.breakCondition.optimize( context ) );
                break;
            case DO:
                setBreakCondition( this.breakCondition.optimize( context ) );
                break;
        }
        // The body is optimized for every loop type, after the parts that control it.
        loopBlock = loopBlock.optimize( context );
        return this;
    }

    /**
     * @param context the formula context
     * @exception ReportException
     */
    @Override
    public void setReferencing( IFormulaRunner context ) throws ReportException
    {
        if( breakCondition != null )
        {
            breakCondition.setReferencing( context );
        }
        if( loopBlock != null )
        {
            loopBlock.setReferencing( context );
        }
        if( from != null )
        {
            from.setReferencing( context );
        }
        if( to != null )
        {
            to.setReferencing( context );
        }
        if( step != null )
        {
            step.setReferencing( context );
        }
    }

    /**
     * Sets the given value to breakCondition.
     * 
     * @param o New value for breakCondition.
     */
    public void setBreakCondition( Evaluable o )
    {
        breakCondition = o;
    }

    /**
     * Sets the loop block.
     * 
     * @param o Loop block.
     */
    public void setLoopBlock( Evaluable o )
    {
        loopBlock = o;
        // A Sequence body is marked with setInForLoop(true) whatever the loop type.
        if( loopBlock instanceof Sequence )
        {
            ( (Sequence) loopBlock ).setInForLoop( true );
        }
    }

    /**
     * Sets the loops from-expression.
     * 
     * @param o From expression.
     */
    public void setFrom( Evaluable o )
    {
        from = o;
    }

    /**
     * Sets the loops to-expression.
     * 
     * @param o To expression.
     */
    public void setTo( Evaluable o )
    {
        to = o;
    }

    /**
     * Sets the given value to step.
     * 
     * @param o New value for step.
     */
    public void setStep( Evaluable o )
    {
        step = o;
    }

    /**
     * @param variable the loop variable of a FOR loop
     */
    public void setVariableForLoop( IVariable variable )
    {
        variableForLoop = variable;
    }

    /**
     * @param exit The exit to set.
     */
    public void setExit( boolean exit )
    {
        // Checked after the current pass of the body finishes; raising it does not interrupt the
        // body itself.
        this.exit = exit;
    }

    /**
     * Takes a value from 0 to 3 as described at the doType field; only DO loops read it.
     */
    public void setDoType( int type )
    {
        doType = type;
    }

    @Override
    public Position getPosition()
    {
        return this.position;
    }

    @Override
    public void setPosition( Position position )
    {
        this.position = position;
    }

    public String getTypeString()
    {
        switch( type )
        {
            case WHILE:
                return "WHILE"; //$NON-NLS-1$
            case DO:
                // Every value other than 0, 1 and 2 reads as "DO ... LOOP UNTIL", including an
                // unset -1.
                switch( doType )
                {
                    case 0:
                        return "DO WHILE ... LOOP"; //$NON-NLS-1$
                    case 1:
                        return "DO UNTIL ... LOOP"; //$NON-NLS-1$
                    case 2:
                        return "DO ... LOOP WHILE"; //$NON-NLS-1$
                    default:
                        return "DO ... LOOP UNTIL"; //$NON-NLS-1$
                }
        }
        return "FOR";
    }

    @Override
    public EvaluableInternal[] getParameters()
    {
        // Collects the non-null children in a fixed order; returns null instead of an empty array
        // when none are present.
        List<EvaluableInternal> parameter = new ArrayList<EvaluableInternal>();
        addEvaluable( breakCondition, parameter );
        addEvaluable( loopBlock, parameter );
        addEvaluable( from, parameter );
        addEvaluable( to, parameter );
        addEvaluable( step, parameter );
        addEvaluable( variableForLoop, parameter );
        if( parameter.size() > 0 )
        {
            return parameter.toArray( new EvaluableInternal[parameter.size()] );
        }
        else
        {
            return null;
        }
    }
}

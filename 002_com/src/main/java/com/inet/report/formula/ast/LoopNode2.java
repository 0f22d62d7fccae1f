/*
 * Evaluates FOR, WHILE and DO loops of a formula and returns Boolean.TRUE when it finishes. The
 * FOR loop drives a counter Variable through AssignmentNode evaluations and reads the counter back
 * after each pass, so a body that changes the counter alters the iteration. WHILE and DO loops run
 * while a condition yields a non-null value, and variant selects pre- or post-test and while or
 * until behavior. exitFlag is shared state: when it becomes true during a body evaluation, the
 * loop resets it and returns at once. Loops have no SQL form, and type checking requires a
 * condition of type code 8.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaEnvironment;
import com.inet.report.formula.FormulaException;
import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LoopNode2 extends Expression implements Serializable
{

    public enum LoopType
    {
        DO,
        WHILE,
        FOR
    }

    private final LoopType type;

    /**
     * Used by WHILE and DO only.
     */
    private Evaluable condition;

    /**
     * Selects the DO form. Variants 0 and 1 test before the body, 2 and 3 after it; 0 and 2 loop
     * while the condition holds, 1 and 3 until it does. Any other value, including the initial -1,
     * makes a DO loop do nothing.
     */
    private int variant = -1;

    /**
     * Checked after each body evaluation. It is set through setExitFlag and cleared when the loop
     * stops on it.
     */
    private boolean exitFlag;

    private Evaluable body;

    // for
    private Evaluable start;

    private Evaluable end;

    private Evaluable step;

    /**
     * The FOR counter. It is written only through AssignmentNode, so the variable's assignment
     * handling applies to every update.
     */
    private Variable variable;

    /**
     * Kept in this class and returned by getPosition. It is also the position given to the
     * literals and assignments the FOR loop creates.
     */
    private FormulaEnvironment position;

    public LoopNode2( LoopType type, FormulaEnvironment pos )
    {
        super( pos );
        this.type = type;
        exitFlag = false;
    }

    @Override
    public Object eval( EvalContext context ) throws ReportException
    {
        // Registers this loop and its body with the context before any part is evaluated.
        context.setAst( this );
        context.setEvaluable( body );
        switch( type )
        {
            case FOR:
                // end is evaluated first, then step, then start. Non-numeric results fall back to
                // end 1, step 1 and start 0. end is truncated with intValue, so an end of 3.7 runs
                // like 3.
                double e = 1;
                Object l = end.eval( context );
                if( l instanceof Number )
                {
                    e = ( (Number)l ).intValue();
                }
                double st = 1;
                if( step != null )
                {
                    l = step.eval( context );
                    if( l instanceof Number )
                    {
                        st = ( (Number)l ).doubleValue();
                    }
                }
                double s = 0;
                l = start.eval( context );
                if( l instanceof Number )
                {
                    s = ( (Number)l ).doubleValue();
                }
                double samm = s;
                // The start value is assigned through the variable, and the loop then continues
                // from the value the assignment returns.
                AssignmentNode assignmentNode = new AssignmentNode( variable, new LiteralNode( new Double( s ), 6, position ), position );
                s = ( (Number)assignmentNode.eval( context ) ).doubleValue();
                // A positive step counts upward while the counter is at most end. A zero or
                // negative step takes the downward branch, which loops while the counter is at
                // least end.
                if( st > 0 )
                {
                    // Trace for start 1, end 3, step 1: the body runs with counter 1, 2 and 3,
                    // then s becomes 4 and the loop ends. s is computed from the counter read back
                    // after the body, so any change the body made to the counter takes effect.
                    for( ; s <= e; s = samm + st )
                    {
                        context.setPosition(position);
                        body.eval( context );
                        if( exitFlag )
                        {
                            exitFlag = false;
                            return Boolean.TRUE;
                        }
                        samm = ( (Number)variable.getValue( context ) ).doubleValue();
                        // the stored counter is rounded to avoid accumulating floating point errors
                        Double round = new Double( Math.round( ( samm + st ) * 1000000000000.0 ) / 1000000000000.0 );
                        // For example, 0.1 + 0.2 gives 0.30000000000000004 and is stored as 0.3.
                        // The loop test still uses the unrounded sum samm + st.
                        LiteralNode literalNode = new LiteralNode( round, 6, position );
                        assignmentNode = new AssignmentNode( variable, literalNode, position );
                        ( (Number)assignmentNode.eval( context ) ).doubleValue();
                    }
                }
                else
                {
                    for( ; s >= e; s = samm + st )
                    {
                        body.eval( context );
                        if( exitFlag )
                        {
                            exitFlag = false;
                            return Boolean.TRUE;
                        }
                        samm = ( (Number)variable.getValue( context ) ).doubleValue();
                        // The downward branch stores samm + st without rounding.
                        assignmentNode = new AssignmentNode( variable, new LiteralNode( new Double( samm + st ), 6, position ), position );
                        ( (Number)assignmentNode.eval( context ) ).doubleValue();
                    }
                }
                break;
            case WHILE:
                Object conditionResult;
                // A null condition result ends the loop just as false does.
                while( ( conditionResult = condition.eval( context ) ) != null && (Boolean)conditionResult )
                {
                    context.setPosition(position);
                    body.eval( context );
                    if( exitFlag )
                    {
                        exitFlag = false;
                        return Boolean.TRUE;
                    }
                }
                break;
            case DO:
                Object conditionObj;
                switch( variant )
                {
                    case 0:
                        while( ( conditionObj = condition.eval( context ) ) != null && (Boolean)conditionObj )
                        {
                            context.setPosition(position);
                            body.eval( context );
                            if( exitFlag )
                            {
                                exitFlag = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    case 1:
                        // Until form: the loop runs while the condition is false and still stops
                        // on null.
                        while( ( conditionObj = condition.eval( context ) ) != null && !(Boolean)conditionObj )
                        {
                            context.setPosition(position);
                            body.eval( context );
                            if( exitFlag )
                            {
                                exitFlag = false;
                                return Boolean.TRUE;
                            }
                        }
                        break;
                    case 2:
                        // Post-test forms run the body once before the condition is first
                        // evaluated.
                        do
                        {
                            context.setPosition(position);
                            body.eval( context );
                            if( exitFlag )
                            {
                                exitFlag = false;
                                return Boolean.TRUE;
                            }
                        }
                        while( ( conditionObj = condition.eval( context ) ) != null && (Boolean)conditionObj );
                        break;
                    case 3:
                        do
                        {
                            context.setPosition(position);
                            body.eval( context );
                            if( exitFlag )
                            {
                                exitFlag = false;
                                return Boolean.TRUE;
                            }
                        }
                        while( ( conditionObj = condition.eval( context ) ) != null && !(Boolean)conditionObj );
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return Boolean.TRUE;
    }

    @Override
    public int getValueType( EvalContext context ) throws ReportException
    {
        // A variable with type code 0 takes the start expression's type before the checks below.
        if( variable != null && variable.getValueType( context ) == 0 )
        {
            variable.setValueType( start.getValueType( context ), context );
        }
        switch( type )
        {
            case FOR:
                // A FOR loop reports type 8 only when start, end, step and body are all present
                // and none reports -1. Any missing part, or any part reporting -1, gives -1.
                if( start != null && start.getValueType( context ) != -1 )
                {
                    if( end != null && end.getValueType( context ) != -1 )
                    {
                        if( step != null && step.getValueType( context ) != -1 )
                        {
                            if( body != null && body.getValueType( context ) != -1 )
                            {
                                return 8;
                            }
                            return -1;
                        }
                        return -1;
                    }
                    return -1;
                }
                return -1;
            case WHILE:
            case DO:
                if( condition != null && condition.getValueType( context ) != -1 )
                {
                    // A condition of any type other than 8 raises FunctionTypeRequired, naming the
                    // condition.
                    if( condition.getValueType( context ) == 8 )
                    {
                        if( body != null && body.getValueType( context ) != -1 )
                        {
                            return 8;
                        }
                        return -1;
                    }
                    throw FormulaException.create( ErrorCode.FunctionTypeRequired, position, "do/while", "Boolean expression", condition );
                }
                return -1;
            default:
                break;
        }
        return -1;
    }

    @Override
    public void checkContext( EvalContext context, int phase ) throws ReportException
    {
        if( condition != null )
        {
            condition.checkContext( context, phase );
        }
        if( body != null )
        {
            body.checkContext( context, phase );
        }
        if( start != null )
        {
            start.checkContext( context, phase );
        }
        if( end != null )
        {
            end.checkContext( context, phase );
        }
        if( step != null )
        {
            step.checkContext( context, phase );
        }
    }

    @Override
    public int getEvaluateTime( EvalContext context ) throws ReportException
    {
        // The loop's evaluation time is the latest time that any of its parts needs.
        int bodyTime = 0;
        if( body != null )
        {
            bodyTime = body.getEvaluateTime( context );
        }
        int conditionTime, startTime, endTime, stepTime;
        switch( type )
        {
            case FOR:
                startTime = 0;
                endTime = 0;
                stepTime = 0;
                if( start != null )
                {
                    startTime = start.getEvaluateTime( context );
                }
                if( end != null )
                {
                    endTime = end.getEvaluateTime( context );
                }
                if( step != null )
                {
                    stepTime = step.getEvaluateTime( context );
                }
                return Math.max( Math.max( startTime, endTime ), Math.max( stepTime, bodyTime ) );
            case WHILE:
            case DO:
                conditionTime = 0;
                if( condition != null )
                {
                    conditionTime = condition.getEvaluateTime( context );
                }
                return conditionTime > bodyTime ? conditionTime : bodyTime;
            default:
                return 0;
        }
    }

    @Override
    public String toString()
    {
        switch( type )
        {
            case FOR:
                return "FOR(" + start + "," + end + "," + step + "," + body + ")";
            case WHILE:
                return "WHILE(" + condition + "," + body + ")";
            case DO:
                return "DO(" + condition + "," + body + ")";
            default:
                return super.toString();
        }
    }

    @Override
    public String toSql( EvalContext context, SqlSyntax syntax, boolean forComputationContext, boolean forComputation ) throws ReportException
    {
        // Loops cannot be expressed in SQL, so conversion always fails with a not-supported error.
        throw AstErrors.createSqlNotSupported(getPosition());
    }

    @Override
    Expression copy()
    {
        // Shallow copy that shares all child nodes and the counter variable with this loop.
        LoopNode2 l = new LoopNode2( type, getPosition() );
        l.condition = condition;
        l.variant = variant;
        l.exitFlag = exitFlag;
        l.start = start;
        l.body = body;
        l.step = step;
        l.end = end;
        l.variable = variable;
        return l;
    }

    @Override
    Evaluable simplify( EvalContext context ) throws ReportException
    {
        switch( type )
        {
            case FOR:
                // FOR requires start and end to be set, and WHILE and DO require a condition. The
                // body is optimized for every type and must be non-null.
                start = start.optimize( context );
                end = end.optimize( context );
                if( step != null )
                {
                    step = step.optimize( context );
                }
                break;
            case WHILE:
                condition = condition.optimize( context );
                setCondition( condition );
                break;
            case DO:
                condition = condition.optimize( context );
                setCondition( condition );
                break;
            default:
                break;
        }
        body = body.optimize( context );

        return this;
    }

    @Override
    public void setReferencing( EvalContext context ) throws ReportException
    {
        if( condition != null )
        {
            condition.setReferencing( context );
        }
        if( body != null )
        {
            body.setReferencing( context );
        }
        if( start != null )
        {
            start.setReferencing( context );
        }
        if( end != null )
        {
            end.setReferencing( context );
        }
        if( step != null )
        {
            step.setReferencing( context );
        }
    }

    public void setCondition( Evaluable condition )
    {
        this.condition = condition;
    }

    public void setBody( Evaluable body )
    {
        this.body = body;
    }

    public void setStart( Evaluable start )
    {
        this.start = start;
    }

    public void setEnd( Evaluable end )
    {
        this.end = end;
    }

    public void setStep( Evaluable step )
    {
        this.step = step;
    }

    public void setVariable( Variable var )
    {
        variable = var;
    }

    public void setExitFlag( boolean exitFlag )
    {
        this.exitFlag = exitFlag;
    }

    public void setVariant( int variant )
    {
        this.variant = variant;
    }

    @Override
    public FormulaEnvironment getPosition()
    {
        return position;
    }

    @Override
    public void setPosition( FormulaEnvironment position )
    {
        this.position = position;
    }

    public String getTypeString()
    {
        switch( type )
        {
            case WHILE:
                return "WHILE";
            case DO:
                // Matches the variant numbering used in eval. Any variant other than 0 to 2 is
                // reported as the until post-test form.
                switch( variant )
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
                return "FOR";
        }
    }

    @Override
    public FormulaElement[] getChildren()
    {
        // Returns null instead of an empty array when no child is set.
        List<FormulaElement> list = new ArrayList<FormulaElement>();
        addNode( condition, list );
        addNode( body, list );
        addNode( start, list );
        addNode( end, list );
        addNode( step, list );
        addNode( variable, list );
        if( list.size() > 0 )
        {
            return list.toArray( new FormulaElement[list.size()] );
        }
        return null;
    }
}

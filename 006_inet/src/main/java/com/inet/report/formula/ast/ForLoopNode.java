/*
 * Runs a formula loop of one of three kinds by evaluating a body node again and again through
 * AstFactory.evaluateWithDebug in the shared EvalContext. The setters configure it: condition and
 * doVariant for DO and WHILE, start, limit, step and counter for FOR, and body for every kind.
 * getValueType, checkContext, setReferencing, getEvaluateTime and optimizeNode each walk the same
 * child nodes. eval returns Boolean.TRUE whatever happened, so the loop's effects reach the
 * formula only through what the body and the counter assignments change in the context.
 * setExitRequested signals an exit from inside the body, and the running loop consumes that signal
 * after the current body pass.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourcePosition;
import com.inet.report.formula.number.FormulaNumber;
import com.inet.report.i18n.ReportErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Knoten für FOR-, WHILE- und DO-Schleifen
 *
 */
public class ForLoopNode extends Expression implements Serializable
{

    /**
     * Art der Schleife
     */
    public enum LoopType
    {
        /**
         * FOR counts a numeric counter, WHILE tests before each pass, and DO covers four test
         * placements chosen by doVariant.
         */
        DO, WHILE, FOR
    }

    private final LoopType type;

    private Evaluable condition;

    private Evaluable body;

    private Evaluable start;

    private Evaluable limit;

    private Evaluable step;

    private NamedVariable counter;

    /**
     * Set through setExitRequested. Each loop checks it after a body pass, resets it to false and
     * breaks, so one request ends only the current run of this node.
     */
    private boolean exitRequested;

    /**
     * Selects the DO form: 0 tests first and repeats while true, 1 tests first and repeats while
     * false, 2 tests after and repeats while true, 3 tests after and repeats while false.
     */
    private int doVariant = -1;

    /**
     * Kept apart from the position given to the superclass. getPosition and setPosition use only
     * this field, and it is also the position used for the counter assignments and for
     * enterPosition.
     */
    private SourcePosition position;

    /**
     * Erzeugt einen ForLoopNode.
     *
     * @param type
     *            Art der Schleife
     * @param position
     *            Position des Knotens in der Formel.
     */
    public ForLoopNode( final LoopType type, final SourcePosition position )
    {
        super( position );
        this.type = type;
        this.exitRequested = false;
    }

    /**
     * A value that is not a Number, null included, becomes dflt.
     */
    private FormulaNumber toNumber( final Object value, final double dflt )
    {
        if( value instanceof Number )
        {
            return FormulaNumber.valueOf( (Number)value, false );
        }
        return FormulaNumber.valueOf( dflt, false );
    }

    /**
     * A missing evaluable and a non-numeric result both give dflt, which is how the FOR bounds
     * fall back to 0, 1 and 1.
     */
    private FormulaNumber evaluateNumber( final Evaluable evaluable, final double dflt, final EvalContext formula )
        throws ReportException
    {
        return toNumber( evaluable != null ? AstFactory.evaluateWithDebug( evaluable, AstFactory.positionOf( evaluable,
            getPosition() ), 6, formula ) : null, dflt );
    }

    /**
     * Writes the counter by evaluating a synthetic assignment of a constant, so the write goes
     * through the same debug-aware evaluation as an assignment written in the formula.
     */
    private void assignCounter( final NamedVariable counter, final Number value, final EvalContext formula )
        throws ReportException
    {
        AstFactory.evaluateWithDebug( new AssignmentNode( counter, new Constant( value, 6, position ), position ),
            position, 6, formula );
    }

    @Override
    public Object eval( final EvalContext formula ) throws ReportException
    {
        // Registers this loop and its body in the context before any pass runs.
        formula.setRootNode( this );
        formula.setRootEvaluable( body );
        switch( type )
        {
        case DO:
            Object cond;
            // A doVariant other than 0 to 3, the initial -1 included, matches no case, so neither
            // condition nor body is evaluated.
            switch( doVariant )
            {
            case 0:
                // A null condition result stops the loop just as false does.
                while( (cond = AstFactory.evaluateWithDebug( condition,
                    AstFactory.positionOf( condition, getPosition() ), 6, formula )) != null && ((Boolean)cond) )
                {
                    formula.enterPosition( position );
                    AstFactory.evaluateWithDebug( body, AstFactory.positionOf( body, getPosition() ), 6, formula );
                    if( exitRequested )
                    {
                        exitRequested = false;
                        break;
                    }
                }
                break;
            case 1:
                // The inverted UNTIL test repeats while the condition is false, and null still
                // ends the loop.
                while( (cond = AstFactory.evaluateWithDebug( condition,
                    AstFactory.positionOf( condition, getPosition() ), 6, formula )) != null && !((Boolean)cond) )
                {
                    formula.enterPosition( position );
                    AstFactory.evaluateWithDebug( body, AstFactory.positionOf( body, getPosition() ), 6, formula );
                    if( exitRequested )
                    {
                        exitRequested = false;
                        break;
                    }
                }
                break;
            case 2:
                // The body runs once before the first test, so a condition that is false from the
                // start still gives one pass.
                do
                {
                    formula.enterPosition( position );
                    AstFactory.evaluateWithDebug( body, AstFactory.positionOf( body, getPosition() ), 6, formula );
                    if( exitRequested )
                    {
                        exitRequested = false;
                        break;
                    }
                }
                while( (cond = AstFactory.evaluateWithDebug( condition,
                    AstFactory.positionOf( condition, getPosition() ), 6, formula )) != null && ((Boolean)cond) );
                break;
            case 3:
                // Same post-test form as above, but it repeats while the condition is false.
                do
                {
                    formula.enterPosition( position );
                    AstFactory.evaluateWithDebug( body, AstFactory.positionOf( body, getPosition() ), 6, formula );
                    if( exitRequested )
                    {
                        exitRequested = false;
                        break;
                    }
                }
                while( (cond = AstFactory.evaluateWithDebug( condition,
                    AstFactory.positionOf( condition, getPosition() ), 6, formula )) != null && !((Boolean)cond) );
                break;
            }
            break;
        case WHILE:
            // Tested before each pass, so the body runs only if the first test gives true. A null
            // or false result ends the loop.
            while( (cond = AstFactory.evaluateWithDebug( condition, AstFactory.positionOf( condition, getPosition() ),
                6, formula )) != null && ((Boolean)cond) )
            {
                formula.enterPosition( position );
                AstFactory.evaluateWithDebug( body, AstFactory.positionOf( body, getPosition() ), 6, formula );
                if( exitRequested )
                {
                    exitRequested = false;
                    break;
                }
            }
            break;
        case FOR:
            // Bounds and step are evaluated once, before the first pass, so changes the body makes
            // to their inputs do not affect this run.
            final FormulaNumber start = evaluateNumber( this.start, 0, formula );
            final FormulaNumber limit = evaluateNumber( this.limit, 1, formula );
            final FormulaNumber step = evaluateNumber( this.step, 1, formula );
            FormulaNumber to = toNumber( start, 0 );

            // The counter holds start before the first test. If start is already past limit for
            // the step direction, the body never runs, but the counter is still set.
            assignCounter( counter, start, formula );
            // A zero step counts as not positive, so it uses the descending test, to >= limit.
            boolean stepPositive = step.compareTo( toNumber( null, 0 ) ) > 0;
            // Example: start 1, limit 3, step 1 gives to = 1, 2, 3, so the body runs three times.
            // Then to becomes 4, is assigned to the counter and fails the test. With step -1 from
            // 3 to 1, the same three passes run downwards.
            while( (stepPositive && to.compareTo( limit ) <= 0) || (!stepPositive && to.compareTo( limit ) >= 0) )
            {
                formula.enterPosition( position );
                AstFactory.evaluateWithDebug( body, AstFactory.positionOf( body, getPosition() ), 6, formula );
                if( exitRequested )
                {
                    exitRequested = false;
                    break;
                }
                // The next value is read back from the counter, not from to, so a body that
                // assigns the counter changes where counting continues. For example, setting it to
                // 10 inside a 1-to-3 loop with step 1 makes to 11 and ends the loop.
                to = toNumber( counter.getValue( formula ), 0 ).add( step );
                assignCounter( counter, to, formula );
            }
            break;
        default:
            break;
        }
        return Boolean.TRUE;
    }

    /**
     * Ermittelt den Wertetyp der Schleife
     *
     * @param formula
     *            die Formel
     * @return 8 (Boolean) oder -1, wenn der Typ noch nicht bestimmt werden kann
     * @throws ReportException
     *             bei Problemen
     */
    @Override
    public int getValueType( final EvalContext formula ) throws ReportException
    {
        // An untyped counter (type 0) takes the type of start before any kind-specific check.
        if( counter != null && counter.getValueType( formula ) == 0 )
        {
            counter.setValueType( start.getValueType( formula ), formula );
        }
        switch( type )
        {
        case FOR:
            // -1 means the type cannot be settled yet, for instance while an operand's own type is
            // still unknown.
            final int rt = -1;
            if( start == null )
            {
                return rt;
            }
            final int start = this.start.getValueType( formula );
            if( start == -1 )
            {
                return rt;
            }
            if( counter.getValueType( formula ) <= 0 )
            {
                counter.setValueType( start, formula );
            }
            // limit, step and body must all report known types. Any missing or unknown one leaves
            // the result at -1.
            if( limit != null && limit.getValueType( formula ) != -1 )
            {
                if( step == null || step.getValueType( formula ) == -1 )
                {
                    return rt;
                }
            }
            else
            {
                return rt;
            }
            if( body != null && body.getValueType( formula ) != -1 )
            {
                // In a constant-context check, a body that AstFactory reports as an optional
                // argument is rejected with AssignmentTypo. The body is read as a BinaryNode to
                // get its position.
                if( formula.isConstant() && AstFactory.isOptionalArgument( body ) )
                {
                    throw FormulaException.create( ReportErrorCode.AssignmentTypo,
                        ((BinaryNode)body).getPosition() );
                }
                return 8;
            }
            return rt;
        case WHILE:
        case DO:
            if( condition == null || condition.getValueType( formula ) == -1 )
            {
                return -1;
            }
            // A known but non-Boolean condition type raises an error instead of deferring with -1.
            if( condition.getValueType( formula ) != 8 )
            {
                throw FormulaException.create( ReportErrorCode.FunctionTypeRequired, position, "do/while",
                    "Boolean expression", condition );
            }
            if( body != null )
            {
                final int type = body.getValueType( formula );
                if( type != -1 )
                {
                    if( formula.isConstant() && AstFactory.isOptionalArgument( body ) )
                    {
                        throw FormulaException.create( ReportErrorCode.AssignmentTypo,
                            ((BinaryNode)body).getPosition() );
                    }
                    return 8;
                }
            }
        // A missing body, or one whose type is unknown, falls through to here and gives -1.
        default:
        }
        return -1;
    }

    @Override
    public void checkContext( final EvalContext formula, final int formulaType ) throws ReportException
    {
        if( condition != null )
        {
            condition.checkContext( formula, formulaType );
        }
        if( body != null )
        {
            body.checkContext( formula, formulaType );
        }
        if( start != null )
        {
            start.checkContext( formula, formulaType );
        }
        if( limit != null )
        {
            limit.checkContext( formula, formulaType );
        }
        if( step != null )
        {
            step.checkContext( formula, formulaType );
        }
    }

    @Override
    public int getEvaluateTime( final EvalContext formula ) throws ReportException
    {
        // For FOR, cond holds the start time. The result is the largest evaluate time among the
        // children that apply to the loop kind, and a missing child counts as 0.
        int body = 0, cond = 0, eval2 = 0, eval3 = 0;
        if( this.body != null )
        {
            body = this.body.getEvaluateTime( formula );
        }
        switch( type )
        {
        case FOR:
            if( start != null )
            {
                cond = this.start.getEvaluateTime( formula );
            }
            if( limit != null )
            {
                eval2 = this.limit.getEvaluateTime( formula );
            }
            if( step != null )
            {
                eval3 = this.step.getEvaluateTime( formula );
            }
            return Math.max( Math.max( cond, eval2 ), Math.max( eval3, body ) );
        case WHILE:
        case DO:
            if( condition != null )
            {
                cond = this.condition.getEvaluateTime( formula );
            }
            if( cond > body )
            {
                return cond;
            }
            return body;
        default:
            return 0;
        }
    }

    @Override
    public String toString()
    {
        switch( type )
        {
        case DO:
            return "DO(" + condition + "," + body + ")";
        case FOR:
            return "FOR(" + start + "," + limit + "," + step + "," + body + ")";
        case WHILE:
            return "WHILE(" + condition + "," + body + ")";
        default:
            return super.toString();
        }
    }

    @Override
    public String toSql( final EvalContext formula, final SqlSyntax syntax, final boolean isPlaceholder,
            final boolean isTopLevel ) throws ReportException
    {
        // A loop has no SQL form, so every request fails with a conversion error at this node's
        // position.
        throw AstFactory.createConversionFailure( getPosition() );
    }

    @Override
    Expression copy()
    {
        // Shallow copy: child nodes and the counter are shared with the original, and doVariant
        // and a pending exitRequested carry over.
        ForLoopNode copy = new ForLoopNode( type, getPosition() );
        copy.condition = condition;
        copy.doVariant = doVariant;
        copy.exitRequested = exitRequested;
        copy.start = start;
        copy.body = body;
        copy.step = step;
        copy.limit = limit;
        copy.counter = counter;
        return copy;
    }

    @Override
    Evaluable optimizeNode( final EvalContext formula ) throws ReportException
    {
        // Each child is dereferenced without a null check. FOR needs start, limit, step and
        // counter set, WHILE and DO need a condition, and every kind needs a body.
        switch( type )
        {
        case FOR:
            start = start.optimize( formula );
            limit = limit.optimize( formula );
            step = step.optimize( formula );
            // Once start has been optimized, a counter type of 0 or below is taken from it.
            if( counter.getValueType( formula ) <= 0 )
            {
                counter.setValueType( start.getValueType( formula ), formula );
            }
            break;
        case WHILE:
            setCondition( condition.optimize( formula ) );
            break;
        case DO:
            setCondition( condition.optimize( formula ) );
            break;
        default:
            break;
        }
        body = body.optimize( formula );
        return this;
    }

    @Override
    public void setReferencing( final EvalContext formula ) throws ReportException
    {
        if( condition != null )
        {
            condition.setReferencing( formula );
        }
        if( body != null )
        {
            body.setReferencing( formula );
        }
        if( start != null )
        {
            start.setReferencing( formula );
        }
        if( limit != null )
        {
            limit.setReferencing( formula );
        }
        if( step != null )
        {
            step.setReferencing( formula );
        }
    }

    public void setCondition( final Evaluable condition )
    {
        this.condition = condition;
    }

    public void setBody( final Evaluable body )
    {
        this.body = body;
        // An ArgumentList body is told that it runs inside a loop.
        if( body instanceof ArgumentList )
        {
            ((ArgumentList)body).setInLoop( true );
        }
    }

    public void setStart( final Evaluable start )
    {
        this.start = start;
    }

    public void setLimit( final Evaluable limit )
    {
        this.limit = limit;
    }

    public void setStep( final Evaluable step )
    {
        this.step = step;
    }

    public void setCounter( final NamedVariable counter )
    {
        this.counter = counter;
    }

    /**
     * A request made while no loop is running stays pending until the end of the next body pass of
     * this node, and copy also carries it over.
     */
    public void setExitRequested( final boolean exit )
    {
        this.exitRequested = exit;
    }

    public void setDoVariant( final int variant )
    {
        doVariant = variant;
    }

    @Override
    public SourcePosition getPosition()
    {
        return position;
    }

    @Override
    public void setPosition( final SourcePosition pos )
    {
        position = pos;
    }

    /**
     * Gibt den Namen der Loop für Messages zurück.
     *
     * @return name der Loop
     */
    public String getLoopName()
    {
        // Names mirror the loop syntax. An unrecognised doVariant reports the UNTIL post-test
        // form.
        switch( type )
        {
        case WHILE:
            return "WHILE";
        case DO:
            switch( doVariant )
            {
            case 0:
                return "DO WHILE ... LOOP";
            case 1:
                return "DO UNTIL ... LOOP";
            case 2:
                return "DO ... LOOP WHILE";
            case 3:
            default:
                return "DO ... LOOP UNTIL";
            }
        default:
        case FOR:
            return "FOR";
        }
    }

    @Override
    public Node2[] getChildren()
    {
        // Children are collected in the order condition, body, start, limit, step, counter. An
        // empty collection gives null, not an empty array.
        List coll = new ArrayList<>();
        this.collectChildren( this.condition, coll );
        this.collectChildren( this.body, coll );
        this.collectChildren( this.start, coll );
        this.collectChildren( this.limit, coll );
        this.collectChildren( this.step, coll );
        this.collectChildren( this.counter, coll );
        if( coll.size() > 0 )
        {
            return (Node2[])coll.toArray( new Node2[coll.size()] );
        }
        return null;
    }
}

/*
 * Wraps another expression so that any formula error it raises carries this node's source
 * location. Each Expression method delegates straight to the target. When the call throws a
 * FormulaException, annotateError stamps the location onto it and rethrows it, so callers see the
 * same exception object with a position added.
 */
package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaRuntimeException;
import com.inet.report.formula.SourceLocation;

/**
 * Wraps an expression and sets the location of this node on the formula errors thrown by it.
 */
public class ErrorContextNode extends FormulaNode
{

    /**
     * The wrapped expression that every operation is delegated to; it may or may not be a tree
     * node itself.
     */
    private Expression target;

    /**
     * The position written onto every FormulaException that passes through this wrapper.
     */
    private SourceLocation location;

    /**
     * When set, its context is copied onto each annotated exception in addition to the location.
     */
    private FormulaRuntimeException errorContext;

    public ErrorContextNode( Expression target, SourceLocation location )
    {
        this.target = target;
        this.location = location;
    }

    /** {@inheritDoc} */
    @Override
    public ChildNode[] getChildren()
    {
        //return null means, there is no child-holder
        if( target instanceof ChildNode )
        {
            // The wrapper adds no children of its own, so a tree walk goes straight to the
            // target's children.
            return ( (ChildNode)target ).getChildren();
        }
        return null;
    }

    /**
     * Changes the given exception in place and returns the same object, so callers can write throw
     * annotateError(exc) and keep its type and stack trace.
     */
    private FormulaException annotateError( FormulaException exc )
    {
        //an formula-doesn't know his own location => set location by the parent
        exc.setPosition( location );
        if( errorContext != null )
        {
            exc.setContextFrom( errorContext );
        }
        return exc;
    }

    /** {@inheritDoc} */
    @Override
    public Object eval( EvaluationContext referenceHolder ) throws ReportException
    {
        try
        {
            // Only FormulaException is caught; other ReportExceptions and runtime exceptions pass
            // through without a location.
            return target.eval( referenceHolder );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getValueType( EvaluationContext referenceHolder ) throws ReportException
    {
        try
        {
            return target.getValueType( referenceHolder );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void checkContext( EvaluationContext referenceHolder, int formulaType ) throws ReportException
    {
        try
        {
            target.checkContext( referenceHolder, formulaType );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    public int getEvaluateTime( EvaluationContext referenceHolder ) throws ReportException
    {
        try
        {
            return target.getEvaluateTime( referenceHolder );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    public String toSql( EvaluationContext referenceHolder, SqlSyntax sqlSyntax, boolean isPlaceholder,
            boolean isTopLevel ) throws ReportException
    {
        try
        {
            return target.toSql( referenceHolder, sqlSyntax, isPlaceholder, isTopLevel );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setReferencing( EvaluationContext referenceHolder ) throws ReportException
    {
        try
        {
            target.setReferencing( referenceHolder );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Expression optimize( EvaluationContext referenceHolder ) throws ReportException
    {
        try
        {
            // The optimized target is returned without this wrapper around it, so errors from the
            // optimized expression no longer get this location.
            return target.optimize( referenceHolder );
        }
        catch( FormulaException exc )
        {
            throw annotateError( exc );
        }
    }

    /** {@inheritDoc} */
    @Override
    FormulaNode copyNode()
    {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    Expression simplify( EvaluationContext referenceHolder ) throws ReportException
    {
        return null;
    }

    @Override
    public SourceLocation getLocation()
    {
        // Returns the location given to the constructor, the same value that annotateError writes
        // onto errors.
        return location;
    }
}

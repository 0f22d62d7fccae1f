/*
 * Range value from the formula language, such as 1 to 5, that also records where it appears in the
 * source so errors can point at it. It exposes its bounds as tree children and tags SQL conversion
 * errors with its position.
 */
package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.FormulaContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link FormulaRange} node that keeps its position in the formula, e.g. for:<br>
 *    r = 1 to 5 <br>
 */

public class RangeNode extends FormulaRange implements ChildNode {
    private FormulaPosition position;

    public RangeNode( Object from, Object to, boolean fromInc, boolean toInc, FormulaPosition position )
    {
        super( from, to, fromInc, toInc );
        this.position = position;
    }

    public RangeNode( Object from, Object to, String expr, boolean fromInc, boolean toInc, FormulaPosition position )
    {
        super( from, to, expr, fromInc, toInc );
        this.position = position;
    }

    @Override
    public FormulaPosition getPosition()
    {
        return position;
    }

    @Override
    public void setPosition( FormulaPosition position )
    {
        this.position = position;
    }

    @Override
    public ChildNode[] children()
    {
        // Only bounds that are themselves ChildNode instances are listed; plain bound values are
        // skipped.
        List<ChildNode> nodes = new ArrayList<ChildNode>();
        if( this.getFrom() instanceof ChildNode )
        {
            nodes.add( (ChildNode)this.getFrom() );
        }
        if( this.getTo() instanceof ChildNode )
        {
            nodes.add( (ChildNode)this.getTo() );
        }
        // With no child bounds it returns null rather than an empty array, the same leaf
        // convention FieldRef and ExitLoop use.
        if( nodes.size() > 0 )
        {
            return (ChildNode[])nodes.toArray( new ChildNode[nodes.size()] );
        }
        return null;
    }

    @Override
    public String toSql( FormulaContext formula, SqlSyntax syntax, boolean placeholder, boolean isTopLevel ) throws ReportException
    {
        try
        {
            return super.toSql( formula, syntax, placeholder, isTopLevel );
        }
        catch( FormulaException ex )
        {
            // A FormulaException from FormulaRange.toSql gets this node's position before being
            // rethrown; other ReportExceptions pass through unchanged.
            ex.setPosition( this.getPosition() );
            throw ex;
        }
    }
}

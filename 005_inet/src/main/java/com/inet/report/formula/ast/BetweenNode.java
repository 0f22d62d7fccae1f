package com.inet.report.formula.ast;

import com.inet.report.FormulaRange;
import com.inet.report.ReportException;
import com.inet.report.database.sql.SqlSyntax;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * AST implementation of the Between expression.<br>
 * Between uses lower and upper limits.
 *
 */
public class BetweenNode extends FormulaRange implements ChildNode {

    /**
     * Replaceable through setLocation(), for example when a range is re-anchored.
     */
    private SourceLocation position;

    /**
     * Creates a new between node.
     *
     * @param lowBound
     *            the lower limit
     * @param upperBound
     *            the upper limit
     * @param lowInclusive
     *            if the lower limit should be inclusive
     * @param upInclusive
     *            if the upper limit should be inclusive
     * @param position
     *            the source location for error messages
     */
    public BetweenNode( Object lowBound, Object upperBound, boolean lowInclusive, boolean upInclusive,
            SourceLocation position )
    {
        // The bounds may be plain values or expression nodes; only nodes are reported by
        // getChildren().
        super( lowBound, upperBound, lowInclusive, upInclusive );
        this.position = position;
    }

    /**
     * Creates a new between node.
     *
     * @param lowBound
     *            the lower limit
     * @param upperBound
     *            the upper limit
     * @param rangeType
     *            a named range
     * @param lowInclusive
     *            if the lower limit should be inclusive
     * @param upInclusive
     *            if the upper limit should be inclusive
     * @param position
     *            the source location for error messages
     */
    public BetweenNode( Object lowBound, Object upperBound, String rangeType, boolean lowInclusive, boolean upInclusive,
            SourceLocation position )
    {
        super( lowBound, upperBound, rangeType, lowInclusive, upInclusive );
        this.position = position;
    }

    @Override
    public SourceLocation getLocation()
    {
        return position;
    }

    @Override
    public void setLocation( SourceLocation sourceLocation )
    {
        position = sourceLocation;
    }

    @Override
    public ChildNode[] getChildren()
    {
        List<ChildNode> list = new ArrayList<>();
        // Only bounds that are themselves nodes are children; plain values are skipped.
        if( getFrom() instanceof ChildNode )
        {
            list.add( (ChildNode)getFrom() );
        }
        if( getTo() instanceof ChildNode )
        {
            list.add( (ChildNode)getTo() );
        }
        // With neither bound a node, null is returned instead of an empty array.
        if( list.size() > 0 )
        {
            return list.toArray( new ChildNode[list.size()] );
        }
        return null;
    }

    @Override
    public String toSql( EvaluationContext formula, SqlSyntax syntax, boolean isPlaceholder, boolean isTopLevel )
            throws ReportException
    {
        try
        {
            return super.toSql( formula, syntax, isPlaceholder, isTopLevel );
        }
        catch( FormulaException exception )
        {
            // Formula errors from the range conversion are moved to this node's position; other
            // ReportExceptions pass through unchanged.
            exception.setPosition( getLocation() );
            throw exception;
        }
    }
}

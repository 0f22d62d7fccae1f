package com.inet.report.formula.ast;

import com.inet.report.ReportException;
import com.inet.report.formula.EvaluationContext;
import com.inet.report.formula.Expression;
import com.inet.report.formula.SourceLocation;

import java.io.Serializable;
import java.util.List;

/**
 *  Abstract node to be extended by concrete nodes, for example {@link ConstantNode}.
 *  Provides helper methods for collecting the children of the node.
 */
public abstract class FormulaNode implements ChildNode, Serializable
{
    /**
     * Null when the no-argument constructor was used and setLocation was never called.
     */
    private SourceLocation location;

    public FormulaNode()
    {
    }

    public FormulaNode( SourceLocation location )
    {
        this.location = location;
    }

    /** {@inheritDoc} */
    @Override
    public SourceLocation getLocation()
    {
        return location;
    }

    /** {@inheritDoc} */
    @Override
    public void setLocation( SourceLocation location )
    {
        this.location = location;
    }

    /**
     * Collect the node into the list if it is a ChildNode, a Expression interface is not children of this formula
     * Expression Tree.
     * 
     * @param node the possible node to collect.
     * @param list the list to collect into.
     */
    void collectNode( Object node, List<ChildNode> list )
    {
        // Null and plain Expressions that are not ChildNode are skipped.
        if( node instanceof ChildNode )
            list.add( (ChildNode)node );
    }

    /**
     * Collect the node into the list if it is a ChildNode, a Expression interface is not children of this formula
     * Expression Tree.
     * 
     * @param node the possible node to collect.
     * @param list the list to collect into.
     */
    void collectNodes( Object[] node, List<ChildNode> list )
    {
        // A null array adds nothing.
        if( node == null )
            return;
        for( Object obj : node )
        {
            collectNode( obj, list );
        }
    }

    /** {@inheritDoc} */
    @Override
    public Expression optimize( EvaluationContext referenceHolder ) throws ReportException
    {
        // Copy this node and simplify the copy, so this node itself stays unchanged.
        FormulaNode optimized = copyNode();
        // simplify may change the copy freely, so copyNode must return a node whose state simplify
        // changes is not shared with this one.
        return optimized.simplify( referenceHolder );
    }

    /**
     * Create a copy of this node for optimization.
     * 
     * @return the copy/
     */
    abstract FormulaNode copyNode();

    /**
     * Simplify this node for optimization.
     * 
     * @param referenceHolder the context
     * @return the new expression.
     * @throws ReportException if any error occurs.
     */
    abstract Expression simplify( EvaluationContext referenceHolder ) throws ReportException;

}

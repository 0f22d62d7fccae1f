package com.inet.report.formula.ast;

import com.inet.report.formula.Expression;
import com.inet.report.formula.SourceLocation;

/**
 * A node of an abstract syntax tree.
 */
public interface ChildNode extends Expression
{
    /**
     * A unique marker object.
     */
    public static final Object marker = new String();

    /**
     * Get the location of the node in the formula text.
     * 
     * @return the source location.
     */
    SourceLocation getLocation();

    /**
     * Set the location of the node in the formula text.
     * 
     * @param loc the source location.
     */
    void setLocation( SourceLocation loc );

    /**
     * Get the children of this node.
     * 
     * @return the children or null if none.
     */
    ChildNode[] getChildren();
}

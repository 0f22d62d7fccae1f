package com.inet.report.filechooser.transferable;

import java.util.ArrayList;

/**
 * Parent node for directories.
 */
public class ParentNode implements TransferNode {

    private final Object source;

    /**
     * Children keep the order in which addChild was called.
     */
    private ArrayList<TransferNode> children = new ArrayList<TransferNode>();

    /**
     * Constructor
     * 
     * @param source the source of this node
     */
    public ParentNode( Object source ) {
        this.source = source;
    }

    /**
     * Add a child to this node
     * 
     * @param child the sub node
     */
    public void addChild( TransferNode child ) {
        children.add( child );
    }

    /**
     * Get the list of children of this parent node.
     * 
     * @return child nodes
     */
    public ArrayList<TransferNode> getChildren() {
        // Returns the live list, not a copy, so changes made through it alter this node's
        // children.
        return children;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSource() {
        return source;
    }
}

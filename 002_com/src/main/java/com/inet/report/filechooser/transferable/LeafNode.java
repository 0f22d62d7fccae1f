package com.inet.report.filechooser.transferable;

/**
 * Leaf node for the copied node tree.
 */
public class LeafNode implements TransferNode {

    /**
     * The copied object itself. A leaf has no children, unlike ParentNode.
     */
    private final Object source;

    public LeafNode( Object source ) {
        super();
        this.source = source;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getSource() {
        return source;
    }

}

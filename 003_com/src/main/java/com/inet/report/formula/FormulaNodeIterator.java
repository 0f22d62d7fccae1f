package com.inet.report.formula;

import java.util.Iterator;

/**
 * An Iterator over all nodes of a formula tree that are of a given type.
 */
public class FormulaNodeIterator<T extends FormulaReference> implements Iterable<T>, Iterator<T> {

    private NodeCursor      currentNode;

    private final Class<T>  type;

    private boolean prefetched = false;

    /**
     * Create an iterator for the specified {@link Formula} and node type.
     * 
     * @param root the root of the formula tree
     * @param type the type of the objects to search for
     */
    public FormulaNodeIterator( Formula root, Class<T> type ) {
        this.type = type;
        // A root that is not a FormulaReference leaves currentNode null, so the iteration is
        // empty.
        if( root instanceof FormulaReference ) {
            currentNode = new NodeCursor( (FormulaReference)root, null );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        if( this.currentNode == null ) {
            return false;
        }
        // The prefetched flag makes repeated hasNext calls stay on the same match instead of
        // skipping it.
        if( !this.prefetched ) {
            this.findNextMatch();
        }
        return this.currentNode != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T next() {
        // Returns null when exhausted instead of throwing NoSuchElementException.
        if( this.currentNode == null ) {
            return null;
        }
        if( !this.prefetched ) {
            this.findNextMatch();
        }
        this.prefetched = false;
        if( this.currentNode != null && this.currentNode.matchesType() ) {
            T result = this.currentNode.castNode();
            this.currentNode = currentNode.nextNode();
            return result;
        }
        return null;
    }

    private void findNextMatch() {
        this.prefetched = true;
        // Skips nodes of other types in depth-first pre-order.
        while( this.currentNode != null && !this.currentNode.matchesType() ) {
            this.currentNode = this.currentNode.nextNode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        // do nothing
    }

    private class NodeCursor {

        private FormulaReference         node;

        private NodeCursor               parent;

        private int                      position;

        private FormulaReference[]       children;

        /**
         * Create a NodeCursor instance. Used to traverse a tree of FormulaReference nodes.
         * 
         * @param fn the referenced node object
         * @param parent the parent cursor instance reference
         */
        public NodeCursor( FormulaReference fn, NodeCursor parent ) {
            this.node = fn;
            this.parent = parent;
            // Children are read once. A null array marks a leaf.
            this.children = fn.getChildren();
        }

        private boolean hasChildren() {
            return this.children != null;
        }

        /**
         * A node comes before its children, and children are visited left to right through
         * position. When a node is done, the parent continues with its next child, so recursion
         * depth follows tree depth.
         */
        private NodeCursor nextNode() {
            if( this.hasChildren() && position < this.children.length ) {
                return new NodeCursor( this.children[position++], this );
            }
            if( this.parent != null ) {
                return this.parent.nextNode();
            }
            return null;
        }

        private boolean matchesType() {
            // Instances of subclasses of the type also match.
            return FormulaNodeIterator.this.type.isAssignableFrom( this.node.getClass() );
        }

        private T castNode() {
            return FormulaNodeIterator.this.type.cast( this.node );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<T> iterator() {
        // Returns this iterator itself, so the nodes can be traversed only once.
        return this;
    }

}

/*
 * Walks a formula AST depth-first in pre-order and returns only the nodes whose class is
 * assignable to the requested type. A chain of NodeCursor objects holds the path from the root.
 * Each cursor remembers which child comes next, and when its children run out it asks its parent
 * for the next sibling. hasNext and nextMatch share the advanced flag, so the skip to a match runs
 * only once per element, whichever of them is called first. iterator returns this object itself,
 * so it supports a single pass.
 */
package com.inet.report.formula;

import com.inet.report.formula.ast.FormulaElement;

import java.util.Iterator;

/**
 * Create an iterator on AST nodes. The nodes must be typed. 
 * 
 * @param <T> the node type
 */
public class AstNodeIterator<T extends FormulaElement> implements Iterable<T>, Iterator {

    private class NodeCursor {
        private FormulaElement[] children;
        private FormulaElement node;
        private NodeCursor parentCursor;
        private int position;

        public NodeCursor(FormulaElement node, NodeCursor parent) {
            super();
            this.node = node;
            this.parentCursor = parent;
            this.children = node.getChildren();
        }

        private boolean hasChildren() {
            return children != null;
        }

        private NodeCursor nextCursor() {
            if (hasChildren() && position < children.length) {
                // The post-increment makes the next call on this cursor move on to the following
                // sibling.
                return new NodeCursor(children[position++], this);
            } else if (parentCursor != null) {
                // A leaf or a cursor with no children left defers to its parent; null from the
                // root means the traversal is finished.
                return parentCursor.nextCursor();
            }
            return null;
        }

        private boolean isType() {
            return type.isAssignableFrom(node.getClass());
        }

        private T getNode() {
            return type.cast(node);
        }
    }

    private NodeCursor current;
    private final Class<T> type;
    private boolean advanced = false;

    /**
     * Create a new {@link AstNodeIterator}.
     * 
     * @param node the AST node from where the iterator starts
     * @param type the node type to iterate 
     */
    public AstNodeIterator(Evaluable node, Class<T> type) {
        this.type = type;
        // Any other start node leaves current null, so hasNext returns false at once.
        if (node instanceof FormulaElement) {
            this.current = new NodeCursor((FormulaElement)node, null);
        }
    }

    @Override
    public boolean hasNext() {
        if (current == null) {
            return false;
        }
        if (!advanced) {
            skipToMatch();
        }
        return current != null;
    }

    /**
     * @return the next node that matches the requested class
     */
    public T nextMatch() {
        if (current == null) {
            return null;
        }
        if (!advanced) {
            skipToMatch();
        }
        // Clearing the flag makes the next call skip again, starting from the node after the one
        // returned here.
        advanced = false;
        if (current != null && current.isType()) {
            T result = current.getNode();
            current = current.nextCursor();
            return result;
        } else {
            return null;
        }
    }

    private void skipToMatch() {
        advanced = true;
        while (current != null && !current.isType()) {
            current = current.nextCursor();
        }
    }

    @Override
    public void remove() {
        // do nothing
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }

    @Override
    public Object next() {
        // Iterator is implemented raw, so this returns Object while nextMatch returns T.
        return nextMatch();
    }

}

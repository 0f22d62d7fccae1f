package com.inet.report.formula;

import com.inet.report.formula.ast.EvaluableInternal;

import java.util.Iterator;

/**
 * Iterates depth-first over a tree of {@link EvaluableInternal} elements and returns the elements of the given type.
 *
 * @param <T> the type to search for
 */
public class ASTIterator<T extends EvaluableInternal> implements Iterator<T>, Iterable<T> {

    /**
     * Current traversal position. It is null once exhausted, or from the start when the start node
     * is not an EvaluableInternal.
     */
    private StackElement    stack;

    private final Class<T>  type;

    /**
     * True while stack already points at a matching node, so hasNext() can be repeated without
     * skipping. next() clears it.
     */
    private boolean         searched = false;

    private class StackElement {

        private EvaluableInternal[] parameters;

        private EvaluableInternal   node;

        private StackElement        parent;

        private int                 pos;

        /**
         * @param node start node
         * @param parent the parent stack element or null
         */
        public StackElement(EvaluableInternal node, StackElement parent) {
            this.node = node;
            this.parent = parent;
            parameters = this.node.getParameters();
        }

        /**
         * Null parameters mark a leaf.
         */
        private boolean hasChildren() {
            return parameters != null;
        }

        /**
         * Pre-order step: descend into the next unvisited child, otherwise let the parent continue
         * with its siblings. Recursion depth grows with tree depth.
         */
        private StackElement next() {
            if (hasChildren() && pos < parameters.length) { // move into
                return new StackElement(parameters[pos++], this);
            }
            if (parent != null) { // go up
                return parent.next();
            }
            return null;
        }

        private boolean isType() {
            // Subclasses of the type match as well.
            return type.isAssignableFrom(node.getClass());
        }

        private T getNode() {
            return type.cast(node);
        }

    }

    /**
     * @param startNode start element of the search
     * @param type the class of T
     */
    public ASTIterator(Evaluable startNode, Class<T> type) {
        this.type = type;
        if (startNode instanceof EvaluableInternal) {
            stack = new StackElement((EvaluableInternal)startNode, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        if (stack == null)
         {
            return false;
        }
        if (!searched)
         {
            search();
        }
        return stack != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T next() {
        // Returns null instead of throwing NoSuchElementException when exhausted.
        if (stack == null)
         {
            return null;
        }
        if (!searched)
         {
            search();
        }
        searched = false;
        if (stack != null && stack.isType()) {
            T field = stack.getNode();
            stack = stack.next();
            return field;
        }
        return null;
    }

    /**
     * Removal is not supported and silently does nothing.
     */
    @Override
    public void remove() {
    }

    private void search() {
        searched = true;
        while (stack != null && !stack.isType()) {
            stack = stack.next();
        }
    }


    /**
     * Returns itself, so the tree can be iterated only once per instance.
     */
    @Override
    public Iterator<T> iterator() {
        return this;
    }

}

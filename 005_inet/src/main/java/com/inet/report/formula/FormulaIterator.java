package com.inet.report.formula;

import com.inet.report.FormulaField;
import com.inet.report.formula.ast.ChildNode;
import com.inet.report.formula.ast.FieldNode;

import java.util.Iterator;

/**
 * used for iterating ChildNodes of a certain type
 * @param <T> the type of the iterated nodes
 */
public class FormulaIterator<T extends ChildNode> implements Iterable<T>, Iterator {

    /*
     * Use advanced-pattern. Meaning: Each call to next() advances the iteration.
     */
    private TreeCursor currentNode;

    private final Class<T> type;

    /**
     * True while currentNode already sits on a match or is null, so repeated hasNext calls do not
     * skip nodes.
     */
    private boolean advanced = false;

    private boolean resolveReferences = false;



    /**
     * Creates a new iterator that iterates over all nodes in the tree which are instances of a given type.
     * @param node Root node
     * @param iterType Type of the iterated nodes
     * @param resolveReferences whether to resolve references
     */
    public FormulaIterator( Expression node, Class<T> iterType, boolean resolveReferences ) {
        this( node, iterType );
        this.resolveReferences = resolveReferences;
        if( resolveReferences && currentNode != null ) {
            currentNode = new TreeCursor( currentNode.node, null );
        }
    }

    /**
     * Creates a new iterator that iterates over all nodes in the tree which are instances of a given type. Any
     * references to other formulas are not resolved.
     * @param node Root node
     * @param iterType Type of the iterated nodes
     */
    public FormulaIterator( Expression node, Class<T> iterType ) {
        type = iterType;
        if( node instanceof ChildNode ) {
            // A root that is not a ChildNode gives an empty iteration.
            currentNode = new TreeCursor( (ChildNode)node, null );
        } else {
            currentNode = null;
        }
    }

    @Override
    public boolean hasNext() {
        if( currentNode == null ) {
            return false;
        } else {
            if( !advanced ) {
                advanceToMatch();
            }
            return currentNode != null;
        }
    }

    /**
     * Gets next matching node and advances cursor.
     * @return the next matching node or null
     */
    public T nextMatch() {
        T result = null;
        if( currentNode == null ) {
            return null;
        } else if( !advanced ) {
            advanceToMatch();
        }
        // Cleared so the next hasNext or nextMatch searches again from the node after this one.
        advanced = false;
        if( currentNode != null && currentNode.matchesType() ) {
            result = currentNode.castNode();
            // The cursor moves past the result before it is returned. The order is depth-first: a
            // node first, then its children.
            currentNode = currentNode.nextSibling();
        }

        return result;
    }

    /**
     * Positions cursor on next matching element.
     */
    private void advanceToMatch() {
        advanced = true;
        while( currentNode != null ) {
            if( currentNode.matchesType() ) {
                break;
            } else {
                currentNode = currentNode.nextSibling();
            }
        }
    }


    @Override
    public void remove() {
    }


    @Override
    public Iterator<T> iterator() {
        // The iterator returns itself, so an instance can be walked only once. A second for-each
        // finds nothing.
        return this;
    }

    @Override
    public Object next() {
        // At the end this returns null instead of throwing NoSuchElementException.
        return nextMatch();
    }

    /**
     * Represents a tree cursor. Used by FormulaIterator to go through the tree.
     *
     */
    private class TreeCursor {

        private ChildNode node;

        private TreeCursor parent;

        private ChildNode[] children;

        private int childIndex;

        /**
         * @param node the node of this cursor
         * @param parent the parent cursor or null
         */
        public TreeCursor( ChildNode node, TreeCursor parent ) {
            this.node = node;
            this.parent = parent;
            children = node.getChildren();
            // A String binding means the reference is not compiled yet. The exception is thrown
            // when the cursor reaches this node, for the root already at construction.
            if( resolveReferences && node instanceof FieldNode ) {
                Object binding = ((FieldNode)node).getFieldOrName();
                if( binding instanceof String ) {
                    // If "compile()" was not called before this iterator is used, we can't get the referenced field
                    throw new IllegalStateException( "Cannot get referenced field '" + binding //$NON-NLS-1$
                                                     + "', must compile Field reference first!" ); //$NON-NLS-1$
                } else if( binding instanceof FormulaField ) {
                    // The referenced formula's tree replaces this node's own children, so
                    // iteration descends into it.
                    children = new ChildNode[]{ (ChildNode)((FormulaField)binding).getFormulaTree() };
                } // Do nothing for PrintState variables
            }
        }

        private boolean hasChildren() {
            return children != null;
        }

        private TreeCursor nextSibling() {
            if( hasChildren() && childIndex < children.length ) {
                // childIndex is advanced first, so the next call on this cursor visits the
                // following child.
                return new TreeCursor( children[childIndex++], this );
            } else if( parent != null ) {
                // When its children are exhausted, the parent continues with its own next child.
                // Above the root, iteration ends.
                return parent.nextSibling();
            } else {
                return null;
            }
        }

        private boolean matchesType() {
            // Subclasses of the requested type match as well.
            return type.isAssignableFrom( node.getClass() );
        }

        private T castNode() {
            return type.cast( node );
        }
    }
}

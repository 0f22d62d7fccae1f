package com.inet.report.list;

import java.util.EmptyStackException;

/**
 * Like a java.util.Stack but without synchronization
 */
final public class ObjectStack {

    /**
     * The top of the stack is the last list entry, so push and pop never shift elements.
     */
    private ObjectList list;

    /**
     * Create new empty ObjectStack with capacity of 10.
     */
    public ObjectStack() {
        list = new ObjectList();
    }

    /**
     * Adds o to the end of this stack.
     * @param o the element
     */
    final public void push( Object   o ) {
        list.add( o );
    }

    /**
     * Gets the last entry without removing it.
     * @return the last entry
     */
    final public Object peek() {
        if( list.isEmpty() ) {
            throw new EmptyStackException();
        }
        // The emptiness check above keeps last() from using index -1.
        return list.last();
    }

    /**
     * Get the last entry and remove them from this stack.
     * @return the last entry
     */
    final public Object pop() {
        if( list.isEmpty() ) {
            throw new EmptyStackException();
        }
        // Removing the last index copies nothing.
        return list.remove( list.size() - 1 );
    }

    /**
     * Get the entry at the index <code>index</code>.
     * This do not remove the entry from the stack.
     * @param index the index of the element
     * @return the entry
     */
    final public Object get( int index ) {
        // Index 0 is the bottom, the oldest pushed entry.
        return list.get( index );
    }

    /**
     * Is the stack empty.
     * @return true if the stack is empty.
     */
    final public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Size of the stack.
     * @return the number of elements in this stack.
     */
    final public int size() {
        return list.size();
    }
}

package com.inet.lib.list;

import java.util.EmptyStackException;

/**
 * A last in first out stack of int values.
 */

public final class IntStack {

    private final IntList list;

    /**
     * Creates a new stack
     */
    public IntStack() {
        list = new IntList();
    }

    /**
     * Creates a copied instance
     */
    private IntStack( IntList values ) {
        // Takes ownership of the given list without copying it; copy() passes a fresh clone.
        list = values;
    }

    /**
     * Pushes a value on top of the stack
     *
     * @param elem the value to push
     */
    public final void push( int elem ) {
        list.addElement( elem );
    }

    public final int pop() {
        if( list.isEmpty() ) {
            throw new EmptyStackException();
        }
        // Removing the last slot needs no shifting, so it runs in constant time.
        return list.removeElementAt( list.size() - 1 );
    }

    /**
     * Works like pop only that a new element can be pushed in one call.
     *
     * @param value the value to push
     */
    public final void popPush( int value ) {
        if( list.isEmpty() ) {
            throw new EmptyStackException();
        }
        // Replaces the top value in place, like a pop followed by a push, without changing the
        // size.
        list.setElementAt( value, list.size() - 1 );
    }

    public final int peek() {
        if( list.isEmpty() ) {
            throw new EmptyStackException();
        }
        return list.lastElement();
    }

    public final void clear() {
        list.clear();
    }

    public final int elementAt( int index ) {
        return list.elementAt( index );
    }

    public final boolean isEmpty() {
        return list.isEmpty();
    }

    public final int size() {
        return list.size();
    }

    /**
     * The copy has its own backing array, so later pushes do not affect this stack.
     */
    public final IntStack copy() {
        return new IntStack( (IntList)list.clone() );
    }
}

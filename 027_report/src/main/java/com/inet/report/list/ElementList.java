/*
 * Growable array list of ListElement objects that can be externalized and cloned. The int
 * constructor fills every slot with a fresh ListElement, so the list starts full. add grows the
 * backing array through ObjectList.grow when it is full. Serialization writes the count followed
 * by each element, and reading restores them in the same order.
 */
package com.inet.report.list;

import com.inet.report.ListElement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implementation of a Element list.
 *
 */
public final class ElementList implements Externalizable, Cloneable {
    private ListElement[] data;
    private int size;
    /**
     * Never assigned in this class, so it stays 0 when passed to ObjectList.grow.
     */
    private int growth;

    /**
     * @param size Size.
     */
    public ElementList( int size ) {
        new Object();
        data = new ListElement[size];
        for( int i = 0; i < size; i++ ) {
            data[i] = new ListElement();
        }
        // Size equals capacity here, so get(0..size-1) returns the pre-made elements and the first
        // add must grow the array.
        this.size = size;
    }

    /**
     * Creates an empty list; needed for deserialization.
     */
    public ElementList() {
        // Gives a zero-length array, which readExternal replaces once it reads a positive count.
        this( 0 );
    }

    /**
     * Returns value at position i.
     *
     * @param i
     *            position
     *
     * @return value
     */
    public final ListElement get( int i ) {
        // Only the upper bound is checked; a negative i fails at the array access with the same
        // exception type.
        if( i < size ) {
            return data[i];
        }
        throw new ArrayIndexOutOfBoundsException( i );
    }

    private void setCapacity( int newSize ) {
        // Truncation must come before the copy so that only surviving elements are copied. For
        // example, size 5 with newSize 3 leaves size 3 and copies 3 slots.
        if( newSize < size ) {
            size = newSize;
        }

        if( newSize != data.length ) {
            ListElement[] newItems = new ListElement[newSize];
            System.arraycopy( data, 0, newItems, 0, size );
            data = newItems;
        }
    }

    private final void ensureCapacity( int newLen ) {
        // Reallocates only when the returned capacity differs from the current array length.
        int newSize = ObjectList.grow( newLen, data.length, growth );
        if( newSize != data.length ) {
            setCapacity( newSize );
        }
    }

    /**
     * Adds a new {@link ListElement} to the list.
     *
     * @param o
     *            {@link ListElement} to add
     */
    public final void add( final ListElement o ) {
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = o;
    }

    /**
     * Returns number of {@link ListElement} list elements.
     *
     * @return size of list
     */
    public final int size() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( size );
        for( int i = 0; i < size; i++ ) {
            // Elements are written in index order; readExternal reads them back the same way.
            out.writeObject( data[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        size = in.readInt();
        // A large enough array is reused rather than reallocated.
        if( data.length < size ) {
            data = new ListElement[size];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = (ListElement)in.readObject();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        ElementList clone = null;
        try {
            clone = (ElementList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // The clone gets its own array with the same capacity, but the ListElement objects are
        // shared with this list.
        clone.data = new ListElement[data.length];
        System.arraycopy( this.data, 0, clone.data, 0, size );
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        // The output looks like "(a, b)", and an empty list gives "()".
        StringBuffer buffer = new StringBuffer();
        buffer.append( '(' );
        for( int i = 0; i < size; i++ ) {
            if( i > 0 ) {
                buffer.append( ',' ).append( ' ' );
            }
            buffer.append( data[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

}

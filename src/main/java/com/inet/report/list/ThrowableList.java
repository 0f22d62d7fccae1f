package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An variable size {@link Throwable} list.
 *
 */
public final class ThrowableList implements Externalizable, Cloneable {
    /**
     * Only the first size entries are list content; the rest of the array is spare capacity.
     */
    private Throwable[] data;
    private int size;
    private int growth;

    /**
     * @see #ThrowableList(int, int)
     */
    public ThrowableList() {
        // The default list starts with capacity 10 and a growth increment of 0, which is passed to
        // ObjectList.grow.
        this( 10 );
    }

    /**
     * @see #ThrowableList(int, int)
     */
    private ThrowableList( int size ) {
        this( size, 0 );
    }

    /**
     * New unsorted {@link Throwable} list.
     *
     * @param size
     *            of list
     * @param g
     *            increment increases the size of the array when an insertion
     *            overflows it.
     */
    private ThrowableList( int size, int g ) {
        new Object();
        data = new Throwable[size];
        growth = g;
    }

    /**
     * Returns value at position i.
     *
     * @param i
     *            position
     *
     * @return value
     */
    public final Throwable get( int i ) {
        // Only the upper bound is checked; a negative i fails at the array access with the same
        // exception type.
        if( i < size ) {
            return data[i];
        }
        throw new ArrayIndexOutOfBoundsException( i );
    }

    private void setCapacity( int newSize ) {
        // Shrinking below the current size truncates the list first, so the copy below moves at
        // most newSize entries.
        if( newSize < size ) {
            size = newSize;
        }

        if( newSize != data.length ) {
            Throwable[] newItems = new Throwable[newSize];
            System.arraycopy( data, 0, newItems, 0, size );
            data = newItems;
        }
    }

    private final void ensureCapacity( int newLen ) {
        int newSize = ObjectList.newCapacity( newLen, data.length, growth );
        if( newSize != data.length ) {
            setCapacity( newSize );
        }
    }

    /**
     * Adds a new {@link Throwable} to the list.
     *
     * @param value
     *            {@link Throwable} to add
     */
    public final void add( final Throwable value ) {
        // The capacity is only extended when the array is full.
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = value;
    }

    /**
     * Returns number of {@link Throwable} list elements.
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
            // The format is the element count followed by each Throwable in order; readExternal
            // reads it back in the same order.
            out.writeObject( data[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        size = in.readInt();
        // An existing array is reused when it is large enough and is replaced only when it is too
        // small.
        if( data.length < size ) {
            data = new Throwable[size];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = (Throwable)in.readObject();
        }
    }

    /**
     * Returns an array containing all of the data values in this list in proper
     * sequence.
     *
     * @return an array of the contents of this list
     */
    public final Throwable[] toArray() {
        // The array passed in already has length size, so copyInto fills it and returns it without
        // allocating again.
        return copyInto( new Throwable[size] );
    }

    /**
     * Copies the components of this list into the specified array. If the
     * specified array is null or its length differs from the list size, a new
     * array is created.
     *
     * @param anArray
     *            the array into which the components get copied
     * @return the anArray or the new created array if the specified one did
     *         not have the size of the list.
     */
    private Throwable[] copyInto( Throwable[] anArray ) {
        Throwable[] array = anArray;
        // A null array, or one of the wrong length, is replaced so the result always has exactly
        // size entries.
        if( array == null || array.length != size ) {
            array = new Throwable[size];
        }
        System.arraycopy( data, 0, array, 0, size );
        return array;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        ThrowableList clone = null;
        try {
            clone = (ThrowableList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // This is a shallow copy: the clone has its own array with the same capacity, but the
        // Throwable objects are shared.
        clone.data = new Throwable[data.length];
        System.arraycopy( this.data, 0, clone.data, 0, size );
        return clone;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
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

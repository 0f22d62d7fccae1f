package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An {@link ObjectList} list.
 *
 */
public final class HandleList implements Externalizable, Cloneable {
    private ObjectList[] data;
    private int size;
    private int growth;

    /**
     * @see #HandleList(int, int)
     */
    public HandleList() {
        this( 10 );
    }

    /**
     * @see #HandleList(int, int)
     */
    public HandleList( int size ) {
        this( size, 0 );
    }

    /**
     * New unsorted {@link ObjectList} list.
     *
     * @param size
     *            of list
     * @param g
     *            increment increases the size of the array when an insertion
     *            overflows it.
     */
    private HandleList( int size, int g ) {
        new Object();
        data = new ObjectList[size];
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
    public final ObjectList get( int i ) {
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
            ObjectList[] newItems = new ObjectList[newSize];
            System.arraycopy( data, 0, newItems, 0, size );
            data = newItems;
        }
    }

    private final void ensureCapacity( int newLen ) {
        // The static ObjectList.grow computes the new capacity for this list as well.
        int newSize = ObjectList.newCapacity( newLen, data.length, growth );
        if( newSize != data.length ) {
            setCapacity( newSize );
        }
    }

    /**
     * Adds a new {@link ObjectList} to the list.
     *
     * @param elem
     *            {@link ObjectList} to add
     */
    public final void add( final ObjectList elem ) {
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = elem;
    }

    /**
     * Deletes the {@link ObjectList} at given position.
     *
     * @param pos
     *            where to delete
     *
     * @return the deleted element
     */
    public final ObjectList removeAt( int pos ) {
        ObjectList element = data[pos];
        // The tail after pos moves left by one. For example, size 4 and pos 0 moves three
        // elements.
        if( pos < size - 1 ) {
            System.arraycopy( data, pos + 1, data, pos, size - pos - 1 );
        }
        size--; // one cell less
        // The freed last slot is nulled so the list holds no reference to the removed element.
        data[size] = null;
        return element;
    }

    /**
     * Returns number of {@link ObjectList} list elements.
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
            // The format is the element count followed by each ObjectList in order; readExternal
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
            data = new ObjectList[size];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = (ObjectList)in.readObject();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        HandleList clone = null;
        try {
            clone = (HandleList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // This is a shallow copy: the clone has its own array of the same capacity, but the
        // ObjectList elements are shared.
        clone.data = new ObjectList[data.length];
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

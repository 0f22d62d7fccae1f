package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A long field list template.
 * 
 */
public final class LongList implements Externalizable, Cloneable {
    /**
     * Only the first size entries are list content; the rest of the array is spare capacity.
     */
    private long[] data;
    private int size;
    private int growth;

    /**
     * @see #LongList(int, int)
     */
    public LongList() {
        // The default list starts with capacity 10 and a growth increment of 0, which is passed to
        // ObjectList.grow.
        this( 10 );
    }

    /**
     * @see #LongList(int, int)
     */
    private LongList( int size ) {
        this( size, 0 );
    }

    /**
     * New unsorted long list.
     * 
     * @param size
     *            of list
     * @param g
     *            increment increases the size of the array when an insertion
     *            overflows it.
     */
    private LongList( int size, int g ) {
        new Object();
        data = new long[size];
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
    public final long get( int i ) {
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
            long[] newItems = new long[newSize];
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
     * Adds a new long value to the list.
     * 
     * @param i
     *            long value to add
     */
    public final void add( final long i ) {
        // The capacity is only extended when the array is full.
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = i;
    }

    /**
     * Returns number of long list elements.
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
        // The count is written as an int and each value as a long; readExternal must read them in
        // the same order.
        out.writeInt( size );
        for( int i = 0; i < size; i++ ) {
            out.writeLong( data[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException {
        size = in.readInt();
        // An existing array is reused when it is large enough and is replaced only when it is too
        // small.
        if( data.length < size ) {
            data = new long[size];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = in.readLong();
        }
    }
   
    /**
     * Returns the last element of the list.
     *
     * @return last element (top of the stack)
     */
    public final long last() {
        // On an empty list this accesses index -1 and throws ArrayIndexOutOfBoundsException.
        return data[size - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        LongList clone = null;
        try {
            clone = (LongList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // The clone keeps the same capacity but gets its own array; only the first size values are
        // copied.
        clone.data = new long[data.length];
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

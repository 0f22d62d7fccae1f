package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A byte array field list template.
 *
 */
public class ByteArrayList implements Externalizable, Cloneable {
    /**
     * Slots from index size up to data.length are spare capacity; only the first size entries are
     * list content.
     */
    private byte[][] data;
    private int size;
    private int growth;

    /**
     * @see #ByteArrayList(int, int)
     */
    public ByteArrayList() {
        this(10);
    }

    /**
     * @see #ByteArrayList(int, int)
     */
    public ByteArrayList(int size) {
        this(size, 0);
    }

    /**
     * New unsorted byte array list.
     *
     * @param size
     *            of list
     * @param growth
     *            increment increases the size of the array when an insertion
     *            overflows it.
     */
    public ByteArrayList( int size, int growth ) {
        new Object();
        data = new byte[size][];
        this.growth = growth;
    }

    /**
     * Returns value at position i.
     *
     * @param i
     *            position
     *
     * @return value
     */
    public byte[] get( int i ) {
        // Only the upper bound is checked; a negative i fails at the array access with the same
        // exception type.
        if( i < size ) {
            return data[i];
        }
        throw new ArrayIndexOutOfBoundsException( i );
    }

    /**
     * Sets the capacity of the list, dropping elements beyond it.
     *
     * @param newSize
     *            the new capacity
     */
    public final void setCapacity( int newSize ) {
        // Shrinking below the current size truncates the list first, so the copy below moves at
        // most newSize entries. For example, size 8 and newSize 5 keeps elements 0 to 4.
        if( newSize < size ) {
            size = newSize;
        }

        // The array is reallocated only when the capacity really changes; a negative newSize
        // throws NegativeArraySizeException.
        if( newSize != data.length ) {
            byte[][] newItems = new byte[newSize][];
            System.arraycopy( data, 0, newItems, 0, size );
            data = newItems;
        }
    }

    private final void ensureCapacity( int newLen ) {
        // ObjectList.grow computes the new capacity from the needed length, the current length and
        // the growth increment.
        int newSize = ObjectList.newCapacity( newLen, data.length, growth );
        if( newSize != data.length ) {
            setCapacity( newSize );
        }
    }

    /**
     * Adds a new byte array field to the list.
     *
     * @param b
     *            byte array to add
     */
    public void add( final byte[] b ) {
        // The capacity is only extended when the array is full.
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = b;
    }

    /**
     * Returns number of byte array list elements.
     *
     * @return size of list
     */
    public final int size() {
        return size;
    }

    /**
     * Resize the list to the given size. If new size elements will be removed,
     * otherwise the list grows.
     *
     * @param newSize
     *            the new size
     */
    public final void setSize( int newSize ) {
        // Dropped slots are nulled so the list holds no references to removed arrays.
        for( int i = newSize; i < size; i++ ) {
            data[i] = null;
        }
        // This runs after the clearing loop, so the array keeps its old length while the removed
        // slots are nulled.
        ensureCapacity( newSize );
        size = newSize;
    }

    /**
     * Removes all elements from the list and sets size of zero.
     */
    public final void clear() {
        setSize( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // The format is the element count followed by each element in order; readExternal reads it
        // back in the same order.
        out.writeInt( size );
        for( int i = 0; i < size; i++ ) {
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
            data = new byte[size][];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = (byte[])in.readObject();
        }
    }

    /**
     * Sets a byte array.
     *
     * @param b
     *            byte array
     * @param i
     *            which field to set
     */
    public void set( byte[] b, int i ) {
        if( i < size ) {
            data[i] = b;
        } else {
            throw new ArrayIndexOutOfBoundsException( i );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        ByteArrayList clone = null;
        try {
            clone = (ByteArrayList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // The clone keeps the same capacity but gets its own array, so adding to one list never
        // affects the other. The byte arrays themselves are shared, not copied.
        clone.data = new byte[data.length][];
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
            // Appending a byte[] prints its default Object.toString form, not the bytes it
            // contains.
            buffer.append( data[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    /**
     * Does nothing.
     */
    public void trimToSize() {
    }

}

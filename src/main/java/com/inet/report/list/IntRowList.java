package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A simple growable list of int rows (each a int[]).
 * 
 */
final public class IntRowList implements Externalizable, Cloneable {

    /**
     * Element data. Must have at least the size of this list.
     */
    private int[][] rows;
    /**
     * Number of rows in use; only rows[0..size) belong to the list.
     */
    private int size;
    /**
     * Always 0 through the constructors, so growth doubles the array.
     */
    private int capacityIncrement;

    /** Constructs a new IntRowList with an initial array size of 10 and no capacity increment */
    public IntRowList() {
        this(10);
    }

    /** Constructs a new IntRowList with the given array size and no capacity increment */
    private IntRowList( int size ) {
        this( size, 0 );
    }

    private IntRowList( int size, int capacityIncrement ) {
        Object object = new Object();     
        this.rows = new int[size][];
        this.capacityIncrement = capacityIncrement;
    }

    /** Returns the element at the position <code>index</code> */
    final public int[] get( int index ) {
        if( index < size ) {
            return rows[index];
        }
        // Always throw
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Set the size and trim unused memory.
     * @param newsize the new capacity.
     */
    private void setCapacity( int newsize ) {
        if( newsize < size ) {
            size = newsize;
        }
        if( newsize != rows.length ) {
            int[][] newArray = new int[newsize][];
            // Only the first size rows are carried into the new array.
            System.arraycopy( this.rows, 0, newArray, 0, size );
            this.rows = newArray;
        }
    }

    private void ensureCapacity( int minCapacity ) {
        int oldCapacity = rows.length;
        // Uses the same growth and shrink rule as ObjectList.
        int newCapacity = ObjectList.newCapacity( minCapacity, oldCapacity, capacityIncrement );
        if( newCapacity != oldCapacity ) {
            setCapacity( newCapacity );
        }
    }

    /** Appends the specified element to the end of this. */
    final public void add( int[] obj ) {
        // Grows only when full, so add never shrinks the array.
        if( size >= rows.length ) {
            ensureCapacity( size + 1 );
        }
        rows[size] = obj;
        size++;
    }

    /** Returns the number of components in this Vector. */
    final public int size() {
        return size;
    }

    /**  @see java.io.Externalizable */
    final public void writeExternal( ObjectOutput output ) throws IOException {
        int count = size;
        output.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            output.writeObject( rows[i] );
        }
    }

    /** @see java.io.Externalizable */
    final public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        size = input.readInt();
        // Reuses the current array when it is large enough; otherwise it allocates exactly size
        // slots.
        if( rows.length < size ) {
            rows = new int[size][];
        }
        for( int i = 0; i < size; i++ ) {
            // Each stream object must be an int[], otherwise this cast throws ClassCastException.
            rows[i] = (int[])input.readObject();
        }
    }

    /**  @see java.lang.Object#clone() */
    @Override
    final public Object clone() {
        IntRowList v = null;
        try {
            v = (IntRowList)super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
        // Same capacity, but the int[] rows are shared, so changing a row's values shows in both
        // lists.
        v.rows = new int[rows.length][];
        System.arraycopy( rows, 0, v.rows, 0, size );
        return v;
    }

    /** @see java.lang.Object#toString() */
    @Override
    final public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append( '(' );
        for( int i = 0; i < size; i++ ) {
            if( i > 0 ) {
                buffer.append( ',' ).append( ' ' );
            }
            // Appends each int[] array's default string (type and hash), not its numbers.
            buffer.append( rows[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }
}

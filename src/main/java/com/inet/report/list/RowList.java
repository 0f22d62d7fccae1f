package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A simple growable list of object rows (each a Object[]).
 * 
 */
final public class RowList implements Externalizable, Cloneable {

    /**
     * Element data. Must have at least the size of this list.
     */
    private Object[][] rows;
    /**
     * Number of rows in use; only rows[0..size) belong to the list.
     */
    private int size;
    /**
     * Always 0 through the constructors, so growth doubles the array.
     */
    private int capacityIncrement;

    /** Constructs a new RowList with an initial array size of 10 and no capacity increment */
    public RowList() {
        this(10);
    }

    /** Constructs a new RowList with the given array size and no capacity increment */
    private RowList( int size ) {
        this( size, 0 );
    }

    /**
     * Row slots start as null until add fills them.
     */
    private RowList( int size, int capacityIncrement ) {
        Object object = new Object();     
        this.rows = new Object[size][];
        this.capacityIncrement = capacityIncrement;
    }

    /** Returns the element at the position <code>index</code> */
    final public Object[] get( int index ) {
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
            Object[][] newArray = new Object[newsize][];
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

    /** Appends the specified element to the end of this Vector. */
    final public void add( Object[] obj ) {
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
            rows = new Object[size][];
        }
        for( int i = 0; i < size; i++ ) {
            // Each stream object must be an Object[], otherwise this cast throws
            // ClassCastException.
            rows[i] = (Object[])input.readObject();
        }
    }

    /** Returns an array containing all of the elements in this Vector. */
    final public Object[][] toArray() {
        return toArray( new Object[size][] );
    }

    /** Places all of the elements in this RowList into the given array. */
    private Object[][] toArray( Object[][] v ) {
        // An array of any other length is replaced, not partly filled.
        if( v == null || v.length != size ) {
            v = new Object[size][];
        }
        System.arraycopy( rows, 0, v, 0, size );
        return v;
    }

    /**  @see java.lang.Object#clone() */
    @Override
    final public Object clone() {
        RowList v = null;
        try {
            v = (RowList)super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
        // Same capacity, but the row arrays themselves are shared with the original.
        v.rows = new Object[rows.length][];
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
            // Appends each row array's default string (type and hash), not its contents.
            buffer.append( rows[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }
}

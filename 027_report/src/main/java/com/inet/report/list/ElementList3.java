package com.inet.report.list;

import com.inet.report.ReportContext;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A simple growable list of ReportContext objects.
 * 
 */
final public class ElementList3 implements Externalizable, Cloneable {

    /**
     * Element data. Must have at least the size of this list.
     */
    private ReportContext[] elements;
    /**
     * Number of entries in use; only elements[0..size) belong to the list.
     */
    private int size;
    /**
     * Always 0 through the constructors, so growth doubles the array.
     */
    private int capacityIncrement;

    /**
     * Constructs a new ElementList3 with an initial array size of 10 and no
     * capacity increment
     */
    public ElementList3() {
        this( 10 );
    }

    /**
     * Constructs a new ElementList3 with the given array size and no capacity
     * increment
     */
    public ElementList3( int size ) {
        this( size, 0 );
    }

    private ElementList3( int size, int capacityIncrement ) {
        Object object = new Object();     
        this.elements = new ReportContext[size];
        this.capacityIncrement = capacityIncrement;
    }

    /** Returns the element at the position <code>index</code> */
    final public ReportContext get( int index ) {
        if( index < size ) {
            return elements[index];
        }
        // Always throw
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Set the size and trim unused memory.
     * 
     * @param newsize
     *            the new capacity.
     */
    private void setCapacity( int newsize ) {
        // Shrinking below the current size drops the entries past the new capacity.
        if( newsize < size ) {
            size = newsize;
        }
        if( newsize != elements.length ) {
            ReportContext[] newArray = new ReportContext[newsize];
            // Only the first size entries are carried into the new array.
            System.arraycopy( this.elements, 0, newArray, 0, size );
            this.elements = newArray;
        }
    }

    private void ensureCapacity( int minCapacity ) {
        int oldCapacity = elements.length;
        // Uses the same rule as ObjectList, which can also shrink arrays above 100000 slots.
        int newCapacity = ObjectList.newCapacity( minCapacity, oldCapacity, capacityIncrement );
        if( newCapacity != oldCapacity ) {
            setCapacity( newCapacity );
        }
    }

    /** Appends the specified element to the end of this Vector. */
    final public void add( ReportContext obj ) {
        // Grows only when full, so add never shrinks the array.
        if( size >= elements.length ) {
            ensureCapacity( size + 1 );
        }
        elements[size] = obj;
        size++;
    }

    /** Remove the element at the position <code>index</code> of this Vector. */
    final public ReportContext remove( int index ) {
        ReportContext removed = elements[index];
        // Shifts the tail left by one slot. The last entry needs no shift.
        if( index < size - 1 ) {
            System.arraycopy( elements, index + 1, elements, index, size - index - 1 );
        }
        // Clears the freed slot so the array keeps no reference to the removed object.
        elements[--size] = null;
        return removed;
    }

    /** Returns the number of components in this Vector. */
    final public int size() {
        return size;
    }

    /** Sets the size of this Vector. */
    final public void setSize( int newsize ) {
        int oldsize = this.size;
        // Clears dropped slots when shrinking; when growing this loop does nothing.
        for( int i = newsize; i < oldsize; i++ ) {
            elements[i] = null;
        }
        ensureCapacity( newsize );
        this.size = newsize;
    }

    /**
     * @see java.io.Externalizable
     */
    final public void writeExternal( ObjectOutput output ) throws IOException {
        // Stream format: an int count, then each element as an object.
        int count = size;
        output.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            output.writeObject( elements[i] );
        }
    }

    /**
     * @see java.io.Externalizable
     */
    final public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        size = input.readInt();
        // Reuses the current array when it is large enough; otherwise it allocates exactly size
        // slots.
        if( elements.length < size ) {
            elements = new ReportContext[size];
        }
        for( int i = 0; i < size; i++ ) {
            // Each stream object must be a ReportContext, otherwise this cast throws
            // ClassCastException.
            elements[i] = (ReportContext)input.readObject();
        }
    }

    /** Adds all entries from the given list into this list. */
    final public void addAll( ElementList3 v2 ) {
        // Grows to at least the combined size before copying.
        ensureCapacity( size + v2.size );
        System.arraycopy( v2.elements, 0, this.elements, size, v2.size );
        size += v2.size;
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    final public Object clone() {
        ElementList3 v = null;
        try {
            v = (ElementList3)super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
        // Same capacity, but the ReportContext objects are shared with the original.
        v.elements = new ReportContext[elements.length];
        System.arraycopy( elements, 0, v.elements, 0, size );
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
            buffer.append( elements[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }
}

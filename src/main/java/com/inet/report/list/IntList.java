package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple unsorted int list without duplicate check.
 * 
 */
public final class IntList implements Externalizable, Cloneable {
    /**
     * Only the first size entries are list content; the rest of the array is spare capacity.
     */
    private int[] data;
    private int size;
    private int growth;

    /**
     * @see #IntList(int, int)
     */
    public IntList() {
        this( 10 );
    }

    /**
     * @see #IntList(int, int)
     */
    public IntList( int size ) {
        this( size, 0 );
    }

    /**
     * This will clone the complete list Values.
     * 
     * @param src Source list 
     */
    public IntList( IntList src ) {
        // The copy gets a capacity equal to the source size. With an empty source the array has
        // length 0, and the first add has to grow it.
        this( src.size() );
        System.arraycopy( src.data, 0, data, 0, src.size );
        size = src.size;
    }

    /**
     * New unsorted int list.
     * 
     * @param size
     *            of list
     * @param g
     *            increment increases the size of the array when an insertion
     *            overflows it.
     */
    private IntList( int size, int g ) {
        new Object();
        data = new int[size];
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
    public final int get( int i ) {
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
            int[] newItems = new int[newSize];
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
     * Adds a new int to the list.
     * 
     * @param i
     *            int to add
     */
    public final void add( final int i ) {
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = i;
    }
    
    /**
     * Removes a item by index and returns it.
     * 
     * @param index
     *            Index of the removed item.
     * @return the removed item.
     */
    public final int removeAt( final int index ) {
        // The index is not checked against size here; only the array length limits it.
        int removedElement = data[index];
        // The tail after index moves left by one. For example, size 5 and index 1 moves the three
        // elements at indexes 2 to 4.
        if (index < size-1) {
            System.arraycopy(data, index+1, data, index, size-index-1);
        }
        size--;
        // The freed last slot is reset to 0 after size is decremented.
        data[size] = 0;
        return removedElement;
    }

    /**
     * Returns number of int list elements.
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
     * @param newSize the new size
     */
    public final void setSize( int newSize ) {
        // Slots beyond the new size are reset to 0 before the size changes.
        for( int i = newSize; i < size; i++ ) {
            data[i] = 0;
        }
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
        // The format is the element count followed by that many ints; readExternal reads them back
        // in the same order.
        out.writeInt( size );
        for( int i = 0; i < size; i++ ) {
            out.writeInt( data[i] );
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
            data = new int[size];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = in.readInt();
        }
    }

    /**
     * Gets the first index of the specified element or -1.
     * 
     * @param o find this element
     * @return index of the first found element that is equal to the
     *         parameter otherwise -1.
     */
    public final int indexOf( int o ) {
        // Only the first size entries are searched; the spare slots are ignored.
        for( int i = 0; i < size; i++ ) {
            if( o == data[i] ) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Remove the first element that is equal to the parameter.
     * 
     * @param o the element to remove.
     */
    public final void remove( int o ) {
        // Only the first matching value is removed; later duplicates stay in the list.
        final int remIndex = indexOf( o );
        if ( remIndex < 0 ) {
            return;
        }
        removeAt( remIndex );
    }

    /**
     * Checks if the list contains the Element.
     * 
     * @param o the element to find.
     * @return true if the list contains the element, otherwise false
     */
    public final boolean contains( int o ) {
        if ( indexOf( o ) >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Returns an array containing all of the data values in this list in proper
     * sequence.
     * 
     * @return an array of the contents of this list
     */
    public final int[] toArray() {
        return copyInto( new int[size] );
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
    private int[] copyInto( int[] anArray ) {
        int[] array = anArray;
        // A null array, or one of the wrong length, is replaced so the result always has exactly
        // size entries.
        if( array == null || array.length != size ) {
            array = new int[size];
        }
        System.arraycopy( data, 0, array, 0, size );
        return array;
    }

    /**
     * Adds all elements from the other list to this one.
     * 
     * @param other the list that will copied to this
     */
    public final void addAll( IntList other ) {
        // Room for both lists must exist before the copy, because System.arraycopy does not grow
        // the target.
        ensureCapacity( size + other.size );
        System.arraycopy( other.data, 0, data, size, other.size );
        size += other.size;
    }

    /**
     * Sets a value.
     * 
     * @param v
     *            value
     * @param i
     *            which field
     */
    public final void set( int v, int i ) {
        if( i < size ) {
            data[i] = v;
        } else {
            throw new ArrayIndexOutOfBoundsException( i );
        }
    }

    /**
     * Returns the last element of the list.
     * 
     * @return last element (top of the stack)
     */
    public final int last() {
        // On an empty list this accesses index -1 and throws ArrayIndexOutOfBoundsException.
        return data[size - 1];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        IntList clone = null;
        try {
            clone = (IntList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // Unlike the other lists, the whole array is cloned, so the spare capacity is copied as
        // well.
        clone.data = data.clone();
        return clone;
    }

    /**
     * Check if the list is empty.
     *
     * @return Return true if size==0.
     */
    public final boolean isEmpty() {
        return size == 0;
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

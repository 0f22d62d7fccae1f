package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A simple growable list of objects similar to java.util.Vector but without synchronization.
 * It is Externalizable.
 */
final public class ObjectList implements Externalizable, Cloneable {

    /**
     * Element data. Must have at least the size of this list.
     */
    private Object[] elements;
    /**
     * Number of entries in use; only elements[0..size) belong to the list.
     */
    private int size;
    /**
     * 0 means the array doubles when it grows; a positive value grows it in steps of this size.
     * The public constructors always pass 0.
     */
    private int capacityIncrement;

    /** Constructs a new ObjectList with an initial array size of 10 and no capacity increment */
    public ObjectList() {
        this(10);
    }

    /** Constructs a new ObjectList with the given array size and no capacity increment */
    public ObjectList( int size ) {
        this( size, 0 );
    }

    private ObjectList( int size, int capacityIncrement ) {
        Object object = new Object();     
        this.elements = new Object[size];
        this.capacityIncrement = capacityIncrement;
    }

    /** Returns the element at the position <code>index</code> */
    final public Object get( int index ) {
        // A negative index falls through to the array access, which throws the same exception
        // type.
        if( index < size ) {
            return elements[index];
        }
        // Always throw
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Set the size and trim unused memory.
     * @param newsize the new capacity.
     */
    private void setCapacity( int newsize ) {
        // Shrinking below the current size drops the entries past the new capacity.
        if( newsize < size ) {
            size = newsize;
        }
        // Equal lengths keep the current array. Otherwise only the first size entries are copied
        // into the new one.
        if( newsize != elements.length ) {
            Object[] newArray = new Object[newsize];
            System.arraycopy( this.elements, 0, newArray, 0, size );
            this.elements = newArray;
        }
    }

    private void ensureCapacity( int minCapacity ) {
        int oldCapacity = elements.length;
        // The result may be larger or, for very large arrays, smaller than the current length.
        int newCapacity = newCapacity( minCapacity, oldCapacity, capacityIncrement );
        if( newCapacity != oldCapacity ) {
            setCapacity( newCapacity );
        }
    }

    /**
     * Returns the new size of the array. 
     * @param neededCapacity the new capacity needed.
     * @param oldCapacity the size of the internal array.
     * @param capacityIncrement the increment of the elements when growing.
     * @return newCapacity the new capacity needed or oldCapacity.
     */
    public static final int newCapacity( int neededCapacity, int oldCapacity, int capacityIncrement ) {
        // Examples with increment 0: old 10, needed 11 gives 20; old 10, needed 45 gives 80. With
        // increment 5: old 10, needed 23 gives 25.
        int newCapacity = oldCapacity;
        if( neededCapacity > oldCapacity ) {
            if( capacityIncrement > 0 ) {
                while( (newCapacity += capacityIncrement) < neededCapacity ) {
                    // grow until the needed capacity is reached
                }
            } else {
                // Doubling 0 stays 0 and would never reach the needed size, so start at 1. For
                // example, old 0, needed 1 gives 2.
                if( newCapacity == 0 ) {
                    newCapacity = 1;
                }
                while( (newCapacity *= 2) < neededCapacity ) {
                    // double until the needed capacity is reached
                }
            }
        } else if( oldCapacity > 100000 && oldCapacity > 2 * neededCapacity ) {
            // if the array is much larger than needed shrink it
            if( capacityIncrement > 0 ) {
                // Shrinking applies only above 100000 slots, so small arrays are never reallocated
                // to save space. Example: old 200000, needed 50000 gives 100000 when doubling, or
                // 50100 with increment 100.
                newCapacity = (neededCapacity + capacityIncrement);
            } else {
                newCapacity = neededCapacity * 2;
            }
        }
        return newCapacity;
    }

    /** Appends the specified element to the end of this Vector. */
    final public void add( Object obj ) {
        // Growing only when full means add never shrinks the array.
        if( size >= elements.length ) {
            ensureCapacity( size + 1 );
        }
        elements[size] = obj;
        size++;
    }

    /** Insert the specified element to the <code>index</code> of this Vector. */
    final public void insert( Object obj, int index ) {
        if( index > size ) {
            // Always throw
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // This can also shrink a very large, mostly empty array, but the result always holds at
        // least size + 1 slots.
        ensureCapacity( size + 1 );
        // Shifts the tail right by one slot. When index equals size, nothing is moved and this
        // becomes an append.
        System.arraycopy( elements, index, elements, index + 1, size - index );
        this.elements[index] = obj;
        size++;
    }

    /** Remove the element at the position <code>index</code> of this Vector. */
    final public Object remove( int index ) {
        Object removed = elements[index];
        if( index < size - 1 ) {
            System.arraycopy( elements, index + 1, elements, index, size - index - 1 );
        }
        // Clears the freed last slot so the array keeps no reference to the removed object.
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
        // When shrinking, the dropped slots are cleared so their objects can be collected. When
        // growing, this loop does nothing.
        for( int i = newsize; i < oldsize; i++ ) {
            elements[i] = null;
        }
        ensureCapacity( newsize );
        size = newsize;
    }

    /** Removes all of the elements from this Vector. The Vector will be empty after this call returns (unless it throws an exception). */
    final public void clear() {
        this.setSize( 0 );
    }

    /**  @see java.io.Externalizable */
    final public void writeExternal( ObjectOutput output ) throws IOException {
        // Stream format: an int count, then each element as an object. readExternal reads it back
        // in the same order.
        int count = size;
        output.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            output.writeObject( elements[i] );
        }
    }

    /** @see java.io.Externalizable */
    final public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        size = input.readInt();
        // Reuses the current array when it is large enough; otherwise it allocates exactly size
        // slots.
        if( elements.length < size ) {
            elements = new Object[size];
        }
        for( int i = 0; i < size; i++ ) {
            elements[i] = input.readObject();
        }
    }

    /** Searches for the first occurrence of the given argument, testing for equality using the equals method. */
    final public int indexOf( Object item ) {
        // null is never found, so contains(null) and removeElement(null) both return false.
        if( item == null ) {
            return -1;
        }
        for( int i = 0; i < this.elements.length; i++ ) {
            if( item.equals( elements[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**Removes the first occurrence of the argument from this vector */
    final public boolean removeElement( Object obj ) {
        int i = indexOf( obj );
        if( i < 0 ) {
            return false;
        } else {
            remove( i );
            return true;
        }
    }

    /** Returns all entries in this vector. */
    @SuppressWarnings( "UseOfObsoleteCollectionType" )
    final public Vector toVector() {
        Vector rca = new Vector( size );
        for( int i = 0; i < size; i++ ) {
            rca.addElement( elements[i] );
        }
        return rca;
    }

    /** Tests if the specified object is a component in this vector. */
    final public boolean contains( Object elem ) {
        if( indexOf( elem ) >= 0 ) {
            return true;
        }
        return false;
    }

    /** Returns an array containing all of the elements in this Vector. */
    final public Object[] toArray() {
        return toArray( new Object[size] );
    }

    /** Places all of the elements in this ObjectList into the given array. */
    final public Object[] toArray( Object[] v ) {
        // An array of any other length is replaced with a new one, not partly filled.
        if( v == null || v.length != size ) {
            v = new Object[size];
        }
        System.arraycopy( elements, 0, v, 0, size );
        return v;
    }

    /** Copies all entries of this list into the given array. */
    final public void copyInto( Object[] anArray ) {
        // Throws instead of allocating when the target array is too short or null.
        if( anArray != null && anArray.length >= size ) {
            System.arraycopy( this.elements, 0, anArray, 0, size );
        } else {
            throw new ArrayIndexOutOfBoundsException( "copyInto size=" + size + (anArray == null ? " array is null" : (" length=" + anArray.length)) );
        }
    }

    /** Copies all entries of this list into the given array starting at the position <code>pos</code>. */
    final public void copyInto( Object[] anArray, int pos ) {
        if( anArray != null && (anArray.length - pos) >= size ) {
            System.arraycopy( this.elements, 0, anArray, pos, size );
        } else {
            throw new ArrayIndexOutOfBoundsException( "copyInto size=" + size + (anArray == null ? " array is null" : (" length=" + anArray.length + "; pos=" + pos)) );
        }
    }

    /** Adds all Objects from the given vector into this vector. */
    final public void addAll( ObjectList v2 ) {
        // Grows the array to at least the combined size before copying.
        ensureCapacity( size + v2.size );
        System.arraycopy( v2.elements, 0, this.elements, size, v2.size );
        size += v2.size;
    }

    /** Sets the the component at the specified index of this ObjectList to be the specified object. */
    final public void set( Object element, int index ) {
        if( index < size ) {
            elements[index] = element;
        } else {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    final public Object elementAt( int i ) {
        return get( i );
    }

    /**
     * There is no emptiness check; on an empty list the index is -1 and the access throws.
     */
    final public Object last() {
        return elements[size - 1];
    }

    final public Object first() {
        return elements[0];
    }

    /**  @see java.lang.Object#clone() */
    @Override
    final public Object clone() {
        ObjectList v = null;
        try {
            v = (ObjectList)super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
        // The copy keeps the same capacity but shares the element objects with the original.
        v.elements = new Object[elements.length];
        System.arraycopy( elements, 0, v.elements, 0, size );
        return v;
    }

    /** Tests if this ObjectList has no components. */
    final public boolean isEmpty() {
        if( size == 0 ) {
            return true;
        }
        return false;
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

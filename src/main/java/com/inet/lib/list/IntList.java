package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * This is a true int list class.
 * <p>
 * This is a special list for containers. This list has no
 * equals() and hashCode() methods. If this lists should be part of a hashtable
 * use getID() instead.
 */
public final class IntList implements Externalizable, Cloneable {

    private static final long serialVersionUID = -5936565573903823106L;

    /** List of elements */
    private int[] items;

    /** Number of current elements */
    private int count;

    /* How many elements to increase capacity if needed */
    private int capacityIncrement;

    /**
     * Used in a hashtable as key in comparison to the hashcode() method
     */
    private Object lock = new Object();

    /**
     * Creates a new array list with default capacity
     */
    public IntList() {
        // Default capacity is 10 with increment 0, so growth doubles.
        this( 10 );
    }

    /**
     * Creates a new int list from a vector containing Integer
     */
    public IntList( Vector v ) {
        // Each element must be an Integer; any other type throws ClassCastException.
        this( v.size() );
        for( int i = 0; i < v.size(); i++ ) {
            items[i] = ((Integer)v.elementAt( i )).intValue();
        }
        count = v.size();
    }

    /**
     * Copy constructor
     */
    public IntList( IntList o ) {
        // Capacity equals the source count, so the copy starts without spare room.
        this( o.size() );
        System.arraycopy( o.items, 0, items, 0, o.count );
        count = o.count;
    }

    /**
     * Creates a new array list with capacity of initialCapacity and
     * increment 0.
     */
    public IntList( int initialCapacity ) {
        this( initialCapacity, 0 );
    }

    /**
     * Creates a new data array list with capacity of initialCapacity and
     * increment increment.
     */
    public IntList( int initialCapacity, int increment ) {
        items = new int[initialCapacity];
        capacityIncrement = increment;
    }

    /**
     * Gets the item at some index
     */
    public final int elementAt( int index ) {
        if( index < count ) {
            return items[index];
        }
        throw new ArrayIndexOutOfBoundsException(index); // NOSONAR
    }

    public final Object getObjectAt( int index ) {
        // Boxes the value into a new Integer on every call.
        return new Integer( elementAt( index ) );
    }
    
    /**
     * Sets the capacity
     */
    public final void setCapacity( int newSize ) {
        // A new size below count also truncates the list.
        if( newSize < count ) {
            count = newSize;
        }
        if( newSize != items.length ) {
            int[] newItems = new int[newSize];
            System.arraycopy( items, 0, newItems, 0, count );
            items = newItems;
        }
    }

    /**
     * Ensure the capacity
     */
    private final void ensureCapacity( int newCount ) {
        // Grows by fixed steps if capacityIncrement > 0, otherwise doubles from at least 1; over
        // 100000 slots and more than twice the need, it trims.
        int newSize = items.length;

        if( newCount > newSize ) {
            if( capacityIncrement > 0 ) {
                do {
                    newSize += capacityIncrement;
                } while( newSize < newCount );
            } else {
                if( newSize == 0 ) {
                    newSize = 1;
                }

                do {
                    newSize = newSize * 2;
                } while( newSize < newCount );
            }
        } else if( newSize > 100000 ) { // Don't trim too soon
            if( newSize > newCount * 2 ) {
                if( capacityIncrement > 0 ) {
                    newSize = newCount + capacityIncrement;
                } else {
                    newSize = newCount * 2;
                }
            }
        }

        if( newSize != items.length ) {
            setCapacity( newSize );
        }
    }

    /**
     * Adds an item to the list
     */
    public final void addElement( int item ) {
        // Grows only when full, so a plain append never trims.
        if( count >= items.length ) {
            ensureCapacity( count + 1 );
        }
        items[count] = item;
        count++;
    }

    /**
     * Inserts an item in the list at a certain position
     */
    public final void insertElementAt( int item, int index ) {
        // Check that it is legal to insert at position index
        if( index > count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // Always called, so an insert may also trim a large, mostly empty array.
        ensureCapacity( count + 1 );

        // Shifts the tail right by one slot; index equal to count appends.
        System.arraycopy( items, index, items, index + 1, count - index );

        items[index] = item;
        count++;
    }

    /**
     * Removes an item in the list at a certain position
     */
    public final int removeElementAt( int index ) {
        if( index >= count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        int removedItem = items[index];
        if( index < count - 1 ) {
            // Copy the rest one leftwards
            System.arraycopy( items, index + 1, items, index, count - index - 1 );
        }
        // Zeroing the freed slot is cosmetic, since primitive ints hold no references.
        items[--count] = 0; // Remove the last element
        return removedItem;
    }

    public final int size() {
        return count;
    }

    public final boolean isEmpty() {
        return count == 0;
    }

    /**
     * Sets the size of this container
     */
    public final void setSize( int newSize ) {
        // Zeroes the slots being cut off so that a later grow does not bring back old values.
        for( int to = newSize; to < count; to++ ) {
            items[to] = 0;
        }

        ensureCapacity( newSize );
        count = newSize;
    }

    /**
     * Removes all items in this container
     */
    public final void clear() {
        setSize( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // Format is count and then count ints; readExternal reads the same sequence.
        out.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            out.writeInt( items[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException {
        count = in.readInt();
        // The existing array is reused when it is big enough.
        if( items.length < count ) {
            items = new int[count];
        }
        for( int i = 0; i < count; i++ ) {
            items[i] = in.readInt();
        }
    }

    /**
     * Returns the first occurrence of a value
     *
     * @return the position or -1 if not found
     */
    public final int indexOf( int o ) {
        // Unlike IntArrayList, only the first count slots are scanned.
        for( int i = 0; i < count; i++ ) {
            if( o == items[i] ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of a value
     */
    public final void removeElement( int o ) {
        int position = indexOf( o );
        if( position < 0 ) {
            return;
        }
        removeElementAt( position );
    }

    /**
     * Converts this list to a vector
     *
     * @return vector with Integer elements
     */
    public final Vector toVector() {
        Vector ret = new Vector( count );
        for( int i = 0; i < count; i++ ) {
            ret.addElement( new Integer( items[i] ) );
        }
        return ret;
    }

    /**
     * Tests if an element is in this list
     */
    public final boolean contains( int o ) {
        return indexOf( o ) >= 0;
    }

    /**
     * Creates an array with the content of this list
     */
    public final int[] toArray() {
        // Always returns a new array of exactly count length.
        return toArray( new int[count] );
    }

    /**
     * Copies the old elements into an array
     */
    public final int[] toArray( int[] anArray ) {
        // Callers must use the return value, because a wrongly sized array is replaced.
        if( anArray == null || anArray.length != count ) {
            anArray = new int[count];
        }
        System.arraycopy( items, 0, anArray, 0, count );
        return anArray;
    }

    /**
     * Copies the elements into the given array, which must have exactly the
     * size of this list
     */
    public final void copyInto( Integer[] anArray ) {
        // Throws a bare RuntimeException when the array is null or not exactly count long.
        if( anArray != null && anArray.length == count ) {
            // boxing is required, arraycopy cannot copy int into Integer
            for( int i = 0; i < count; i++ ) {
                anArray[i] = items[i];
            }
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Adds all elements to this array
     */
    public final void addAll( IntList c ) {
        // Ensures room for both lists before the bulk copy; c must not be null.
        ensureCapacity( count + c.count );
        System.arraycopy( c.items, 0, items, count, c.count );
        count += c.count;
    }

    /**
     * Set the element at a certain position
     */
    public final void setElementAt( int object, int index ) {
        if( index < count ) {
            items[index] = object;
        } else {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * Return the last element
     *
     * @return the value
     */
    public final int lastElement() {
        // Throws on an empty list, because the index would be -1.
        return items[count - 1];
    }

    /**
     * Clone this instance
     */
    public final Object clone() {
        try {
            IntList clone = (IntList)super.clone();
            clone.lock = new Object();
            // Copies the whole backing array, so the clone and the original change independently.
            clone.items = items.clone();
            return clone;
        } catch( CloneNotSupportedException ex ) {
            // cannot occur, this class is Cloneable
            throw new IllegalStateException();
        }
    }

    /**
     * Get the id of this instance. The id can be used in a hashtable instead
     * of this class
     */
    public final Object getID() {
        return lock;
    }

    /**
     * Get a debug string
     */
    public final String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append( '(' );
        for( int i = 0; i < count; i++ ) {
            if( i > 0 ) {
                ret.append( ',' ).append( ' ' );
            }
            ret.append( items[i] );
        }
        ret.append( ')' );
        return ret.toString();
    }
}

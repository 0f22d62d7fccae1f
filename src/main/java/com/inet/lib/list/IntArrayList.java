package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Special array list for containers. This list has no
 * equals() and hashCode() methods. If this lists should be part of a hashtable
 * use getID() instead.
 */
public final class IntArrayList implements Externalizable, Cloneable {

    private static final long serialVersionUID = -1609708610121579826L;
    
    /** List of elements */
    private int[][] items;

    /** Number of current elements */
    private int count;

    /* How many elements to increase capacity if needed */
    private int capacityIncrement;

    private Object lock = new Object();

    /**
     * Creates a new data array list with default capacity
     */
    public IntArrayList() {
        // Starts with room for ten arrays and increment 0, so growth doubles the capacity.
        this( 10 );
    }

    /**
     * Creates a new int array list from a vector containing int[]
     */
    public IntArrayList( Vector v ) {
        // Capacity equals the vector size, so copyInto fits exactly and no slack is left.
        this( v.size() );
        v.copyInto( items );
        count = v.size();
    }

    /**
     * Copy constructor
     */
    public IntArrayList( IntArrayList o ) {
        // Only the first count slots of the source are copied; the inner int arrays are shared,
        // not copied.
        this( o.size() );
        System.arraycopy( o.items, 0, items, 0, o.count );
        count = o.count;
    }

    /**
     * Creates a new data array list with capacity of initialCapacity and
     * increment 0.
     */
    public IntArrayList( int initialCapacity ) {
        this( initialCapacity, 0 );
    }

    /**
     * Creates a new data array list with capacity of initialCapacity and
     * increment increment.
     */
    public IntArrayList( int initialCapacity, int increment ) {
        items = new int[initialCapacity][];
        capacityIncrement = increment;
    }

    /**
     * Returns a per-instance object to use as a hashtable key, since this class keeps identity
     * equals and hashCode.
     */
    public final Object getID() {
        return lock;
    }

    /**
     * Only the upper bound is checked here; a negative index fails on the array access itself.
     */
    public final int[] elementAt( int index ) {
        if( index < count ) {
            return items[index];
        }
        throw new ArrayIndexOutOfBoundsException( index ); // NOSONAR
    }

    public final Object getObjectAt( int index ) {
        return elementAt( index );
    }
    
    /**
     * Sets the capacity
     */
    public final void setCapacity( int newSize ) {
        // Shrinking below count drops the trailing elements by lowering count before the copy.
        if( newSize < count ) {
            count = newSize;
        }
        if( newSize != items.length ) {
            int[][] newItems = new int[newSize][];
            System.arraycopy( items, 0, newItems, 0, count );
            items = newItems;
        }
    }

    /**
     * Ensure the capacity
     */
    private final void ensureCapacity( int newCount ) {
        // With increment > 0 capacity grows in fixed steps, otherwise it doubles from at least 1,
        // e.g. 10 needing 11 becomes 20, and 0 needing 1 becomes 2.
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
    public final void addElement( int[] item ) {
        // Only grows when full, so addElement never triggers the trimming branch of
        // ensureCapacity.
        if( count >= items.length ) {
            ensureCapacity( count + 1 );
        }
        items[count] = item;
        count++;
    }

    /**
     * Inserts an item in the list at a certain position
     */
    public final void insertElementAt( int[] item, int index ) {
        // Check that it is legal to insert at position index
        if( index > count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // Called every time, so an insert may also trim a large, mostly empty array.
        ensureCapacity( count + 1 );

        // Shifts the tail right by one; index equal to count appends without moving anything.
        System.arraycopy( items, index, items, index + 1, count - index );

        items[index] = item;
        count++;
    }

    /**
     * Removes an item in the list at a certain position
     */
    public final int[] removeElementAt( int index ) {
        // Only the upper bound is checked here; a negative index fails on the array access itself.
        if( index >= count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        int[] removedItem = items[index];
        if( index < count - 1 ) {
            // Copy the rest one leftwards
            System.arraycopy( items, index + 1, items, index, count - index - 1 );
        }
        // Clearing the freed slot drops the reference so the removed array can be garbage
        // collected.
        items[--count] = null; // Remove the last element
        return removedItem;
    }

    public final int size() {
        return count;
    }

    public final boolean isEmpty() {
        return (count == 0);
    }

    /**
     * Sets the size of this container
     *
     * @param newSize the new container size
     */
    public final void setSize( int newSize ) {
        // Nulls the slots being cut off before ensureCapacity may trim, so no stale references
        // stay behind.
        for( int to = newSize; to < count; to++ ) {
            items[to] = null;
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
        // Writes count followed by each inner array as an object; readExternal expects exactly
        // this order.
        out.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            out.writeObject( items[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // The existing array is reused when it is big enough, so slots past count keep whatever
        // they held.
        if( items.length < count ) {
            items = new int[count][];
        }
        for( int i = 0; i < count; i++ ) {
            items[i] = (int[])in.readObject();
        }
    }

    /**
     * Returns the first occurrence of an array
     *
     * @return the position or -1 if not found
     */
    public final int indexOf( int[] o ) {
        if( o == null ) {
            return -1;
        }
        // Scans the whole capacity, not just count, and compares by reference, not by array
        // content.
        for( int i = 0; i < items.length; i++ ) {
            if( o == items[i] ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of an array
     */
    public final void removeElement( int[] o ) {
        int position = indexOf( o );
        if( position < 0 ) {
            return;
        }
        removeElementAt( position );
    }

    /**
     * Converts this data array list to a vector with different items
     *
     * @return vector with int[] elements
     */
    public final Vector toVector() {
        Vector ret = new Vector( count );
        for( int i = 0; i < count; i++ ) {
            ret.addElement( items[i] );
        }
        return ret;
    }

    /**
     * Tests if an element is in this list
     */
    public final boolean contains( int[] o ) {
        return indexOf( o ) >= 0;
    }

    /**
     * Creates an array with the content of this list
     */
    public final int[][] toArray() {
        return toArray( new int[count][] );
    }

    /**
     * Copies the old elements into an array - if array is unusable create
     * new.
     */
    public final int[][] toArray( int[][] array ) {
        // Only an array of exactly count length is reused; any other size is replaced, so callers
        // must use the return value.
        if( array == null || array.length != count ) {
            array = new int[count][];
        }
        System.arraycopy( items, 0, array, 0, count );
        return array;
    }

    /**
     * Copies the elements into the given array, which must have exactly the
     * size of this list
     */
    public final void copyInto( int[][] anArray ) {
        if( anArray != null && anArray.length == count ) {
            System.arraycopy( items, 0, anArray, 0, count );
            return;
        }
        throw new RuntimeException();
    }

    /**
     * Adds all elements to this array
     */
    public final void addAll( IntArrayList c ) {
        // Copies the references of c, so both lists then share the same inner arrays.
        ensureCapacity( count + c.count );
        System.arraycopy( c.items, 0, items, count, c.count );
        count += c.count;
    }

    /**
     * Set the element at a certain position
     */
    public final void setElementAt( int[] object, int index ) {
        if( index < count ) {
            items[index] = object;
        } else {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    public final int[] lastElement() {
        // Throws ArrayIndexOutOfBoundsException on an empty list, since count - 1 is -1.
        return items[count - 1];
    }

    /**
     * Clone this instance
     */
    public final Object clone() {
        try {
            IntArrayList clone = (IntArrayList)super.clone();
            clone.lock = new Object();
            // The clone gets its own outer array of the same capacity, but shares the inner int
            // arrays.
            clone.items = new int[items.length][];
            System.arraycopy( items, 0, clone.items, 0, count );
            return clone;
        } catch( CloneNotSupportedException ex ) {
            // cannot occur, this class is Cloneable
            throw new IllegalStateException();
        }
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
            // Appends each array's identity string, not its contents.
            ret.append( items[i] );
        }
        ret.append( ')' );
        return ret.toString();
    }
}

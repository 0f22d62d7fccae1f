package com.inet.lib.list;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A growable list of char values.
 * A CharList is a char array that automatically grows as needed to
 * accommodate the data which is added. Each element is a char value.
 */
public class CharList implements Cloneable {

    /**
     * This object is used as synchronization object.
     * 
     */
    private Object lock = new Object();

    /**
     * This is the char array buffer into which the components of the vector are stored.
     * The capacity of the vector is the length of this array buffer, and is at least large
     * enough to contain all the vector's elements.
     *
     */
    private char[] elements;

    /**
     * The number of valid components in this Vector object. Components elements[0]
     * through elements[elementCount-1] are the actual items.
     *
     */
    private int count;
    /**
     * The amount by which the capacity of the vector is automatically incremented
     * when its size becomes greater than its capacity. If the capacity increment
     * is less than or equal to zero, the capacity of the vector is doubled each time
     * it needs to grow.
     *
     */
    private int growthIncrement;


    /**
     * Constructs an empty vector with the default initial capacity
     */
    public CharList(){
        // Defaults to a capacity of 10.
        this( 10 );
    }

    /**
     * Construct a new char list containing all elements of v
     */
    public CharList( Vector v ){
        this( v.size() );
        for( int i = 0 ; i < v.size() ; i++ ){
            // Each element must be an Integer. Only its low 16 bits are kept, so 65 gives 'A'.
            elements[i] = (char)((Integer)v.elementAt( i )).shortValue();
        }
        count = v.size();
    }

    /**
     * construct a new CharList with content of a given CharList
     * @param l CharList to copy
     */
    public CharList( CharList l ){
        this( l.size() );
        // Only the used part of l is copied, so the new capacity equals l's size.
        System.arraycopy( l.elements, 0, elements, 0, l.count );
        count = l.count;
    }

    /** 
     * Constructs an empty vector with the specified initial capacity
     * @param initialCapacity - Initial cpacity of the char list
     */
    public CharList( int initialCapacity ){
        this( initialCapacity, 0 );
    }

    /**
     * Constructs an empty vector with the specified initial capacity
     * @param initialCapacity - Initial cpacity of the char list
     * @param increment - growth increment
     */
    public CharList( int initialCapacity, int increment ){
        elements = new char[initialCapacity];
        growthIncrement = increment;
    }

    /**
     * Returns the char value at the specified index.
     *
     * @param index
     * @return char at position 'index'
     */
    public final int elementAt( int index ){
        // A negative index passes this check and fails at the array access instead.
        if( index < count ){
            return elements[index];
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Set capacity of this CharList. If the new capacity is less than the count of
     * chars (old capacity), the CharList will truncate all chars beyond the given 
     * capacity (which will result in loss of data!)
     * @param newCapacity - The new capacity
     */
    public final void setCapacity( final int newCapacity ){
        // count is reduced first, so the copy below never reads past the new capacity.
        if( newCapacity < count ){
            count = newCapacity;
        }
        if( newCapacity != elements.length ){
            char[] newElements = new char[newCapacity];
            System.arraycopy( elements, 0, newElements, 0, count );
            elements = newElements;
        }
    }

    /**
     * Ensures that the capacity of this char list is at least equal to the specified minimum.
     * If the current capacity of this char list is less than the argument, then a new
     * internal array is allocated with greater capacity.
     * @param minCapacity the minimum desired capacity.
     */
    private final void ensureCapacity( int minCapacity ){
        // compute the minimum number of chars to expand to
        final int newCapacity = ObjectList.computeMinCapacity( minCapacity,
                                                               elements.length,
                                                               growthIncrement );
        if( newCapacity != elements.length ){
            setCapacity( newCapacity );
        }
    }

    /**
     * Adds the specified component to the end of this vector, increasing its size
     * by one. The capacity of this vector is increased if necessary. This method
     * is identical in functionality to the add(Object) method (which is part of
     * the List interface).
     *
     * @param obj - char to add
     */
    public final void addElement( char obj ){
        // The array is reallocated only when it is full.
        if( count >= elements.length ){
            ensureCapacity( count + 1 );
        }
        elements[count] = obj;
        count++;
    }

    /**
     * Inserts the specified object as a component in this vector at the specified
     * index. Each component in this vector with an index greater or equal to the
     * specified index is shifted upward to have an index one greater than the value
     * it had previously. The index must be a value greater than or equal to 0 and
     * less than or equal to the current size of the vector. (If the index is equal
     * to the current size of the vector, the new element is appended to the Vector.)
     * This method is identical in functionality to the add(int, Object) method (which
     * is part of the List interface). The previous name of this method is retained
     * for compatibility with earlier versions of the Java platform.
     *
     * @param obj - char to insert
     * @param index - position where to insert
     */
    public final void insertElementAt( char obj, int index ){
        if( index > count ){
            throw new ArrayIndexOutOfBoundsException( index );
        }
        ensureCapacity( count + 1 );
        // Elements shift right by one. arraycopy handles the overlapping ranges correctly.
        System.arraycopy( elements, index, elements, index + 1, count - index );
        elements[index] = obj;
        count++;
    };

    /**
     * Removes the element at the specified position in this vector. Shifts any
     * subsequent elements to the left (subtracts one from their indices). Returns the
     * element that was removed from the vector. This method is identical in functionality
     * to the remove(int) method (which is part of the List interface). Note that remove
     * has the same name as a method in the Collection interface that did not originally
     * exist in Vector. This previous method name is retained for compatibility with
     * earlier versions of the Java platform.
     *
     * @param index - position of the element to remove
     * @return element that was removed
     */
    public final int removeElementAt( int index ){
        if( index >= count ){
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // The element is read before the shift overwrites it.
        char o = elements[index];
        if( index < count - 1 ){
            System.arraycopy( elements, index + 1, elements, index, count - index - 1 );
        }
        // The freed last slot is reset to 0.
        elements[--count] = 0;
        return o;
    }

    /**
     * Returns the number of components in this vector. This method is identical in
     * functionality to the length() method (which is part of the List interface).
     * The previous name of this method is retained for compatibility with earlier versions
     * of the Java platform.
     *
     * @return number of elements in the vector
     */
    public final int size(){
        return count;
    }

    /**
     * Sets the size of this vector. If the new size is less than the current size,
     * all components at index newSize and greater are discarded.
     *
     * @param newSize - desired size
     */
    public final void setSize( int newSize ){
        // Discarded slots are zeroed, so growing the size again later shows zeros instead of old
        // chars.
        for( int i = newSize ; i < count ; i++ ){
            elements[i] = 0;
        }
        ensureCapacity( newSize );
        count = newSize;
    };


    /**
     * Removes all of the elements from this vector. The vector will be empty after this method
     * returns. This method is identical in functionality to the clear method (which is part
     * of the List interface). The previous name of this method is retained for compatibility
     * with earlier versions of the Java platform.
     */
    public final void clear(){
        setSize( 0 );
    }

    /**
     * Save the state of the CharList instance to a stream (that
     * is, serialize it).
     * This implementation currently ignores the GrowthIncrement!
     * @param out - Destination Stream
     * @throws IOException
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // Stream format: int count, then each char widened to int. The growth increment is not
        // written.
        out.writeInt( count );
        for( int i = 0 ; i < count ; i++ ){
            out.writeInt( elements[i] );
        }
    }

    /**
     * Reconstitute the CharList instance from a stream (that is, 
     * deserialize it).
     * @param in - source Input Stream
     * @throws IOException
     */
    public final void readExternal( ObjectInput in ) throws IOException {
        count = in.readInt();
        // The array is replaced only when it is too small, so a larger existing capacity is kept.
        if( elements.length < count ){
            elements = new char[count];
        }
        for( int i = 0 ; i < count ; i++ ){
            // the elements are written as int by writeExternal
            elements[i] = (char)in.readInt();
        }
    }

    /**
     * Searches for the first occurence of the given argument.
     *
     * @param obj - the element to search element to search for
     * @return - Search-elements position beginning from index 0.
     * Returns -1 if element cannot be found.
     */
    public final int indexOf( char obj ){
        for( int i = 0 ; i < count ; i++ ){
            if( obj == elements[i] ){
                return i;
            }
        }
        return -1;
    }


    /**
     * Removes the first (lowest-indexed) occurrence of the argument from this vector.
     * If the object is found in this vector, each component in the vector with an
     * index greater or equal to the object's index is shifted downward to have an index
     * one smaller than the value it had previously; the size of this vector is decreased
     * by 1. This method is identical in functionality to the remove(Object) method
     * (which is part of the List interface). The previous name of this method is retained
     * for compatibility with earlier versions of the Java platform.
     *
     * @param obj - the char to remove
     */
    public final void removeElement( char obj ){
        int index = indexOf( obj );
        if( index < 0 ){ // index < 0 means we did not find obj...
            return;
        }
        removeElementAt( index );
    }


    /**
     * Returns a vector containing all of the elements in this vector, in the order
     * that they occur in this vector, as Integer objects.
     *
     * @return the vector containing the elements
     */
    public final Vector toVector(){
        Vector v = new Vector( count );
        for( int i = 0 ; i < count ; i++ ){
            // Produces Integer elements, the form the Vector constructor reads back.
            v.addElement( new Integer( (int)elements[i] ) );
        }
        return v;
    }


    /**
     * Returns true if this list contains the specified element.
     *
     * @param val char to compare with
     * @return true when object found, false when not
     */
    public final boolean contains( char val ){
        return indexOf( val ) >= 0;
    }


     /**
     * Returns an array containing all of the elements in this list in the correct order.
     *
     * @return array containing the list elements
     */
    public final int[] toArray(){
        return toArray( new int[count] );
    }

    /**
     * Returns an array containing all of the elements in this list in the correct order.
     *
     * @param a - the array into which the elements of the list are to be stored,
     * if it has the right size; otherwise, a new array is allocated
     * for this purpose.
     * @return array containing the list elements
     */
    public final int[] toArray( int[] a ){
        // The given array is reused only when its length equals the size exactly.
        if( a == null || a.length != count ){
            a = new int[count];
        }
        for( int i = 0 ; i < count ; i++ ){
            a[i] = elements[i];
        }
        return a;
    }


    /**
     * Copies the components of this vector into the specified array. The array must
     * have exactly the size of this list.
     *
     * @param a - the array into which the components get copied.
     */
    public final void copyInto( Integer[] a ){
        // The length must match the size exactly, or a RuntimeException is thrown.
        if( a == null || a.length != count ){
            throw new RuntimeException();
        }
        for( int i = 0 ; i < count ; i++ ){
            a[i] = Integer.valueOf( elements[i] );
        }
    }


    /**
     * Appends all the elements in the specified list to the end of this list,
     * in the order that they are stored in the specified list.
     *
     * @param c list with elements being added
     */
    public final void addAll( CharList c ){
        // Room for both lists is made before the copy, so the destination cannot overflow.
        ensureCapacity( count + c.count );
        System.arraycopy( c.elements, 0, elements, count, c.count );
        count += c.count;
    }


    /**
     * Sets the component at the specified index of this list to be the specified
     * element.
     *
     * @param obj - element to set
     * @param index - index of the element
     */
    public final void setElementAt( char obj, int index ){
        if( index < count ){
            elements[index] = obj;
        } else {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }


    /**
     * Returns the last element of this vector.
     *
     * @return char
     */
    public final int lastElement(){
        // An empty list gives index -1 and throws.
        return elements[count - 1];
    }


    /**
     * Get the object ID of this object.
     * @return an objects that is used for synchronization.
     */
    public final Object getID(){
        // The lock is never used inside this class. Any synchronization on it is up to callers.
        return lock;
    }


    /**
     * Gets a string representation of this list.
     * @return a string representation
     */
    public final String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append( '(' );
        for( int i = 0 ; i < count ; i++ ){
            if( i > 0 ){
                sb.append( ',' ).append( ' ' );
            }
            sb.append( elements[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }


    public final Object clone(){
        CharList ret;
        try {
            ret = (CharList)super.clone();
            ret.lock = new Object();
        } catch( CloneNotSupportedException ex ){
            throw new IllegalStateException();
        }
        ret.elements = elements.clone();
        return ret;
    }

     

    /**
     * Create an object of the value stored at a position.
     * @param pos index where the element is stored.
     * @return the char as Integer object
     * @throws ArrayIndexOutOfBoundsException if pos is outside the range of elements (0-size())
     */
    public final Object getObjectAt( int pos ){
        // The char is boxed as its int code, e.g. 'A' gives 65.
        return new Integer( elementAt( pos ) );
    }
}

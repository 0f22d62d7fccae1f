package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A growable list of <code>String</code> objects. The capacity of the list is computed from the requested size, the
 * current capacity and the 'growStep'.
 */
public final class StringList implements Externalizable, Cloneable {

    /**
     * the elements
     */
    private String[] items;

    /**
     * number of entries in the list
     */
    private int count;

    /**
     * the grow step used when the capacity is changed
     */
    private int growStep;

    /**
     * Creates an empty list with a capacity of 10.
     */
    public StringList() {
        this( 10 );
    }

    /**
     * Creates a list that contains the passed values.
     *
     * @param values
     *            the initial values
     */
    public StringList( String[] values ) {
        // A null array fails here with a NullPointerException before addAll's own null check runs.
        // The capacity is exactly values.length.
        this( values.length );
        addAll( values );
    }

    /**
     * Creates an empty list.
     *
     * @param initialCapacity
     *            the initial capacity
     */
    public StringList( int initialCapacity ) {
        this( initialCapacity, 0 );
    }

    /**
     * Creates an empty list.
     *
     * @param initialCapacity
     *            the initial capacity
     * @param growStep
     *            the grow step used when the capacity is changed
     */
    private StringList( int initialCapacity, int growStep ) {
        super();
        // A negative capacity throws NegativeArraySizeException. The shown constructors always
        // pass growStep 0.
        this.items = new String[initialCapacity];
        this.growStep = growStep;

    }

    /**
     * Returns the element at the specified position in this list.
     *
     * @param index
     *            index of element to return.
     * @return the element at the specified position in this list.
     */
    public final String get( int index ) {
        // Only the upper bound is tested; a negative index fails on the array access with the same
        // exception type. Slots between count and the capacity are rejected even though they
        // exist.
        if( index < count ) {
            return items[index];
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Resizes the internal array to the passed size. If the list contains more elements, it is truncated.
     *
     * @param newSize
     *            the new size of the list
     */
    private void shrinkCapacity( int newSize ) {
        // Despite the name this also grows the array. It sets the capacity to exactly newSize and
        // drops entries at or beyond it.
        if( newSize < count ) {
            count = newSize;
        }
        if( newSize != items.length ) {
            final String[] newDummy = new String[newSize]; // the size has to be set
            // shrinkCapacity copies count entries, so count must already be cut to newSize above;
            // otherwise shrinking would copy past the end of the new array.
            System.arraycopy( items, 0, newDummy, 0, count );
            items = newDummy;
        }
    }

    /**
     * Changes the capacity of this list if the capacity computed for the requested size differs from the current
     * capacity.
     *
     * @param minCapacity
     *            the desired minimum capacity.
     */
    private final void ensureCapacity( int minCapacity ) {
        int newCapacity;
        // The capacity comes from ObjectList.newCapacity and is applied whenever it differs from
        // the current length. This call can therefore shrink the array as well as grow it, and
        // truncate depends on that.
        if( ( newCapacity = ObjectList.newCapacity( minCapacity, items.length, growStep ) ) != items.length ) {
            shrinkCapacity( newCapacity );
        }
    }

    /**
     * Appends the specified element to the end of this list.
     *
     * @param obj
     *            element to be appended to this list.
     */
    public final void add( String obj ) {
        if( this.count >= this.items.length ) {
            /*
             * when adding more elements than the set capacity the list size is enlarged according to the growStep
             */
            ensureCapacity( this.count + 1 );
        }
        this.items[this.count] = obj;
        this.count++;
    }

    /**
     * Inserts the specified element at the specified position in this list.
     *
     * @param obj
     *            element to be appended to this list.
     * @param index
     *            index at which the specified element is to be inserted.
     */
    public final void insert( String obj, int index ) {
        // An index equal to count appends. A negative index passes this check and fails in
        // System.arraycopy with an IndexOutOfBoundsException.
        if( index > this.count ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // increase the capacity of the list by one element
        this.ensureCapacity( this.count + 1 );
        // copy the elements, beginning with 'index', one position behind
        System.arraycopy( this.items, index, this.items, index + 1, this.count - index );
        // set obj on index position
        this.items[index] = obj;
        // increase the number of list elements
        this.count++;
    }

    /**
     * Removes the element at the specified position in this list.
     *
     * @param index
     *            the index of the element to removed.
     * @return the element that was removed from the list.
     */
    public final String removeAt( int index ) {
        String item = items[index];

        // move any later elements backwards
        if( index < ( count - 1 ) ) {
            System.arraycopy( items, index + 1, items, index, count - index - 1 );
        }

        // the former last slot is cleared
        items[--count] = null;

        return item;
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return the number of elements in this list.
     */
    public final int size() {
        return count;
    }

    /**
     * Truncates the list to the passed size
     *
     * @param size
     *            the new size
     */
    public final void truncate( int size ) {
        // Slots from size up to count are cleared first, so the dropped strings are not held when
        // the array keeps its length.
        for( int i = size; i < count; i++ ) {
            items[i] = null;
        }
        ensureCapacity( size );
        // count is set only after ensureCapacity, because shrinkCapacity copies count entries and
        // lowers count itself when the new capacity is smaller.
        count = size;
    }

    /**
     * removes all elements from the list.
     */
    public final void clear() {
        truncate( 0 );
    }

    /**
     * Serialze the content
     *
     * @param out
     *            the stream
     * @throws IOException
     *             in case of an io problem
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // The stream layout is the count followed by count string objects; readExternal must read
        // them in this same order.
        out.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            out.writeObject( items[i] );
        }
    }

    /**
     * DeSerialze the content
     *
     * @param in
     *            the stream
     * @throws IOException
     *             in case of an io problem
     * @throws ClassNotFoundException
     *             in case of illegal classes
     */
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        count = in.readInt();
        if( items.length < count ) { // take the larger of both objects
            // An existing array that is large enough is reused, and slots beyond the new count
            // keep whatever they held. Externalizable rebuilds the object with the public
            // no-argument constructor, so a fresh list arrives here with capacity 10.
            items = new String[count];
        }
        for( int i = 0; i < count; i++ ) {
            items[i] = (String)in.readObject();
        }
    }

    /**
     * Returns the index in this list of the first occurrence of the specified element, or -1 if the list does not
     * contain this element.
     *
     * @param obj
     *            element to search for.
     * @return the index in this list of the first occurrence of the specified element, or -1 if the list does not
     *         contain this element
     */
    public final int indexOf( String obj ) {
        // A null argument never matches, even when the list holds null entries. So contains(null)
        // is false and remove(null) does nothing.
        if( obj == null ) {
            return -1;
        }
        for( int i = 0; i < count; i++ ) {
            if( obj.equals( items[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index in this list of the first occurrence of the specified element, or -1 if the list does not
     * contain this element, ignore case.
     *
     * @param obj
     *            element to search for.
     * @return the index in this list of the first occurrence of the specified element, or -1 if the list does not
     *         contain this element
     */
    public final int indexOfIgnoreCase( String obj ) {
        if( obj == null ) {
            return -1;
        }
        for( int i = 0; i < count; i++ ) {
            if( obj.equalsIgnoreCase( items[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of the specified element in this list. If the list does not contain the element, it
     * is unchanged.
     *
     * @param obj
     *            element to be removed from this list, if present.
     */
    public final void remove( String obj ) {
        int index;

        if( ( index = indexOf( obj ) ) < 0 ) {
            return;
        }
        removeAt( index );
    }

    /*
     * creates a Vector with the same entries like the List
     * @return vector with the entries of the List
     */
    public final Vector toVector() {
        Vector v = new Vector( count );
        for( int i = 0; i < count; i++ ) {
            v.addElement( items[i] );
        }
        return v;
    }

    /**
     * Returns <code>true</code> if this list contains the specified element.
     *
     * @param obj
     *            element whose presence in this List is to be tested.
     * @return <code>true</code> if this list contains the specified element.
     */
    public final boolean contains( String obj ) {

        if( indexOf( obj ) >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Returns <code>true</code> if this list contains the specified element, ignore case.
     *
     * @param obj
     *            element whose presence in this List is to be tested.
     * @return <code>true</code> if this list contains the specified element.
     */
    public final boolean containsIgnoreCase( String obj ) {

        if( indexOfIgnoreCase( obj ) >= 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Returns an array containing all of the elements in this list in correct order.
     *
     * @return an array containing all of the elements in this list in correct order.
     */
    public final String[] toArray() {
        return fillArray( new String[count] );
    }

    /**
     * Returns an array containing all of the elements in this list in correct order. If the length of the specified
     * array equals the size of the list, it is returned therein. Otherwise, a new array with the size of this list is
     * allocated.
     *
     * @param a
     *            the array into which the elements of the list are to be stored, if its length equals the size of the
     *            list
     * @return an array containing the elements of the list.
     */
    private String[] fillArray( String[] a ) {
        // toArray passes an array of exactly count slots, so that call allocates only once.
        if( a == null || a.length != count ) {
            a = new String[count];
        }
        System.arraycopy( items, 0, a, 0, count );
        return a;
    }

    /**
     * Appends each element of the passed array to the list in order.
     *
     * @param values
     *            the array of strings to be appended to the list
     */
    public final void addAll( String[] values ) {
        if( values == null ) {
            /* If values is null, the method raises an exception.*/
            throw new RuntimeException();
        }
        // increase the capacity of the list
        ensureCapacity( count + values.length );
        // copy the values
        System.arraycopy( values, 0, items, count, values.length );
        // correct the number of list entries
        count = count + values.length;
    }

    /**
     * Appends each element of the passed list to this list in order.
     *
     * @param list
     *            the list of strings to be appended to the list
     */
    public final void addAll( StringList list ) {
        // increase the capacity of the list
        ensureCapacity( count + list.count );
        // copy the values
        System.arraycopy( list.items, 0, items, count, list.count );
        // correct the number of list entries
        count = count + list.count;
    }

    /**
     * Replaces the element at the specified position in this list with the specified element. The old entry at the
     * position is over-written
     *
     * @param obj
     *            element to be stored at the specified position.
     * @param index
     *            index of element to replace.
     */
    public final void set( String obj, int index ) {
        if( index < this.count ) {
            // the old entry is over-written by the new one
            this.items[index] = obj;
        } else {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * Returns the last element of the list
     *
     * @return the last element
     */
    public final String last() {
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return items[count - 1];
    }

    /**
     * Returns a shallow clone of this list.
     *
     * @return a clone of this <tt>StringList</tt> instance.
     */
    public final Object clone() {
        StringList list;
        String[] dummy;
        try {
            list = (StringList)super.clone();
        } catch( CloneNotSupportedException e ) { // this shouldn't happen, since we are Cloneable
            throw new InternalError();
        }
        // The copy gets its own array of the same capacity, so structural changes do not carry
        // over between the lists, while the strings themselves are shared. count and growStep come
        // over through super.clone.
        list.items = dummy = new String[items.length];
        System.arraycopy( items, 0, dummy, 0, count );
        return list;
    }

    /**
     * Returns true if this list contains no elements.
     *
     * @return true if this list contains no elements.
     */
    public final boolean isEmpty() {
        if( count == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * Returns a string representation of this list.
     *
     * @return a string describing this list.
     */
    public final String toString() {
        StringBuffer result = new StringBuffer();
        int i;

        result.append( '(' );
        // Produces text like "(a, b)". An empty list gives "()" and null entries print as "null".
        for( i = 0; i < count; i++ ) {
            if( i > 0 )
                result.append( ',' ).append( ' ' );
            result.append( items[i] );
        }
        result.append( ')' );

        return result.toString();
    }
}

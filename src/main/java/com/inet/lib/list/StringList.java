package com.inet.lib.list;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * This class allows the developer to use a Vector like structure for Strings and
 * use std. Vector based methods.
 */
public final class StringList implements Externalizable, Cloneable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 8534014732794122033L;

    /**
     * The array of elements.
     */
    private String[] elements;

    /**
     * The number of valid components in this <code>StringList</code>
     * object. Components <code>elements[0]</code> through
     * <code>elements[size-1]</code> are the actual items.
     */
    private int size;

    /**
     * If non-zero, the current capacity of the <code>StringList</code> is
     * increased by this amount if its size becomes greater than its capacity.
     * If zero, the capacity of the <code>StringList</code> is doubled each time
     * it needs to grow.
     *
     */
    private int capacityIncrement;

    // object data:
    // ----------
    private Object lock = new Object();

    /**
     * Constructs an empty StringList with an initial capacity of 10.
     */
    public StringList() {
        this( 10 );
    }

    /**
     * Constructs a StringList from the given <code>Vector</code> object.
     *
     * @param elements the elements to set.
     */
    public StringList( Vector elements ) {
        // The initial capacity matches the vector size exactly, so copyInto fills the array with
        // no room to spare.
        this( elements.size() );
        elements.copyInto( this.elements );
        size = elements.size();
    }

    /**
     * Constructs a StringList from the given <code>String[]</code> object.
     *
     * @param elements the elements to set.
     */
    public StringList( String[] elements ) {
        this( elements.length );
        addAll( elements );
    }

    /**
     * Constructs a StringList from the given <code>StringList</code> object.
     *
     * @param list the list to copy.
     */
    public StringList( StringList list ) {
        this( list.size() );
        // Only the first size slots are copied. Unused capacity in the source list is not carried
        // over.
        System.arraycopy( list.elements, 0, elements, 0, list.size );
        size = list.size;
    }

    /**
     * Constructs an empty StringList with the specified initial capacity
     *
     * @param capacity Initial capacity of the StringList
     */
    public StringList( int capacity ) {
        this( capacity, 0 );
    }

    /**
     * Custom object construction. Allows the developer to define the initial
     * capacity and set the value for capacity increase.
     *
     * @param capacity          The initial capacity of this StringList
     * @param capacityIncrement String array capacity increment to use every time
     *                          that the StringList exceeds its initial capacity. If zero, the capacity of the string
     *                          array is doubled each time it needs to grow.
     */
    public StringList( int capacity, int capacityIncrement ) {
        // An increment of 0 means growth by doubling; see ensureCapacity.
        elements = new String[capacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Get the component at the specified index.
     *
     * @param idx an index into this vector.
     * @return the component at the specified index.
     * @throws ArrayIndexOutOfBoundsException if the index is not smaller than the size.
     */
    public final String elementAt( int idx ) {
        // Only the upper bound is checked here. A negative index fails on the array access itself.
        if( idx < size ) {
            return elements[idx];
        }
        throw new ArrayIndexOutOfBoundsException( idx );
    }

    /**
     * Sets the capacity of this StringList to be the specified size. The actual
     * capacity of this StringList is modified to be the same as the specified
     * size overwriting all previous attributive capacity values.
     *
     * @param capacity the new capacity.
     */
    public final void setCapacity( int capacity ) {
        // Shrinking below the current size drops the tail entries, because size is reduced first.
        if( capacity < size ) {
            size = capacity;
        }

        // If the length is unchanged the array is kept, even when size was just reduced.
        if( capacity == elements.length ) {
            return;
        }

        // copy old:
        // --------
        String[] temp = new String[capacity];
        System.arraycopy( elements, 0, temp, 0, size );
        elements = temp;
    }

    /**
     * Increases the <CODE>elements</CODE> capacity if necessary to ensure that
     * it can hold at least the number of components specified by the minimum
     * capacity argument. A very large array that is much bigger than needed is shrunk.
     *
     * @param minCapacity StringList desired minimum capacity
     */
    private final void ensureCapacity( int minCapacity ) {
        int oldCapacity = elements.length;
        int newCapacity;
        // Growth: with a fixed increment, steps are added until the minimum fits. For example, old
        // 10, increment 4 and minimum 19 give 14, 18, 22. Otherwise the capacity is doubled,
        // starting from 1 for an empty array. For example, old 0 and minimum 3 give 2, then 4.
        if( minCapacity > oldCapacity ) {
            if( capacityIncrement > 0 ) {
                newCapacity = oldCapacity;
                do {
                    newCapacity += capacityIncrement;
                } while( newCapacity < minCapacity );
            } else {
                newCapacity = oldCapacity == 0 ? 1 : oldCapacity;
                do {
                    newCapacity = newCapacity * 2;
                } while( newCapacity < minCapacity );
            }
        } else if( oldCapacity > 100000 && oldCapacity > 2 * minCapacity ) {
            if( capacityIncrement > 0 ) {
                newCapacity = minCapacity + capacityIncrement;
            } else {
                newCapacity = minCapacity * 2;
            }
        } else {
            newCapacity = oldCapacity;
        }
        if( newCapacity != elements.length ) {
            setCapacity( newCapacity );
        }
    }

    /**
     * Adds the specified component to the end of this vector, increasing its
     * size by one. The capacity of this vector is increased by the increment
     * factor if its size becomes greater than its capacity.
     *
     * @param value the component to be added.
     */
    public final void addElement( String value ) {
        // Capacity is only touched when the array is full, so appends stay cheap.
        if( size >= elements.length ) {
            ensureCapacity( size + 1 );
        }
        elements[size] = value;
        size++;
    }

    /**
     * Inserts the specified object as a component in this vector at the
     * specified <tt>index</tt>. Each component in this vector with
     * an index greater or equal to the specified <tt>index</tt> is
     * shifted upward to have an index one greater than the value it had
     * previously.<br>
     * The index must be a valid position of the vector or the index must
     * denote the first position behind the last element of the vector (a
     * virtual add behind the last element of the vector).
     *
     * @param value the component to insert.
     * @param index where to insert the new component.
     * @exception ArrayIndexOutOfBoundsException if the index was invalid.
     */
    public final void insertElementAt( String value, int index ) {
        // index == size is allowed and acts as an append. A negative index fails in arraycopy.
        if( index > size ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // The capacity must be grown before the shift, because the shift writes one slot past the
        // old end.
        ensureCapacity( size + 1 );
        System.arraycopy( elements, index, elements, index + 1, size - index );
        elements[index] = value;
        size++;
    }

    /**
     * Remove the component at the specified index. The new size of the vector
     * is reduced by one, for each component after the specified index the new
     * index is reduced by one so that it is equal to the previous index value
     * reduced by one.
     *
     * @param index the specified index
     * @return the previous component stored at the given index.
     * @exception ArrayIndexOutOfBoundsException if the index was invalid.
     */
    public final String removeElementAt( int index ) {
        if( index >= size ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        String value = elements[index];

        // j is the number of elements after the index. They shift down by one.
        int j = size - index - 1;
        if( j > 0 ) {
            System.arraycopy( elements, index + 1, elements, index, j );
        }

        size--;

        // Clearing this slot keeps the array from holding a reference to the former last element.
        elements[size] = null; // release the reference of the former last slot

        return value;
    }

    /**
     * Returns the number of components in this vector.
     *
     * @return the number of components in this vector.
     */
    public final int size() {
        return size;
    }

    /**
     * Sets the size of this vector. If the new size is greater than the current
     * size, new <code>null</code> items are added to the end of the vector. If
     * the new size is less than the current size, all components at index
     * <code>newSize</code> and greater are discarded.
     *
     * @param newSize the new size of this vector.
     */
    public final void setSize( int newSize ) {
        // delete long tail:
        // ---------------
        for( int i = newSize; i < size; i++ ) {
            // Dropped slots are nulled before any resize, so a kept array holds no stale
            // references.
            elements[i] = null;
        }
        // This grows the array for a larger size, or may shrink a very large array.
        ensureCapacity( newSize );
        size = newSize;
    }

    /**
     * Removes all components from this vector and sets its size to zero.
     */
    public final void clear() {
        setSize( 0 );
    }

    /**
     * Write contents of the list to the output in serial form
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        // The serial form is the count followed by each element, including null entries.
        out.writeInt( size );
        for( int i = 0; i < size; i++ ) {
            out.writeObject( elements[i] );
        }
    }

    /**
     * read contents of the list from the input
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        size = in.readInt();
        // The existing array is reused when it is large enough. Slots past the new size keep their
        // old contents.
        if( elements.length < size ) {
            elements = new String[size];
        }
        for( int i = 0; i < size; i++ ) {
            elements[i] = (String)in.readObject();
        }
    }

    /**
     * Searches for the first occurrence of the given argument, testing for
     * equality using the <code>equals</code> method.
     *
     * @param value a value.
     * @return the index of the first occurrence of the argument in this vector;
     * returns <code>-1</code> if the object is not found.
     * @see java.lang.Object#equals(Object)
     */
    public final int indexOf( String value ) {
        // A null search value never matches, even when the list contains null entries.
        if( value == null ) {
            return -1;
        }
        for( int i = 0; i < size; i++ ) {
            if( value.equals( elements[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches for the first occurrence of the given argument, testing for
     * equality using the <code>equalsIgnoreCase</code> method.
     *
     * @param value a value.
     * @return the index of the first occurrence of the argument in this vector;
     * returns <code>-1</code> if the object is not found.
     * @see java.lang.String#equalsIgnoreCase(String)
     */
    public final int indexOfIgnoreCase( String value ) {
        if( value == null ) {
            return -1;
        }
        for( int i = 0; i < size; i++ ) {
            if( value.equalsIgnoreCase( elements[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches for the first occurrence of the given argument and removes it
     * from this list, testing for equality using the <code>equals</code> method.
     * The alternative method for objects is <code>removeElementAt(index)</code>.
     *
     * @param value a value.
     */
    public final void removeElement( String value ) {
        // Only the first equal entry is removed.
        int index = indexOf( value );
        if( index < 0 ) {
            return;
        }
        removeElementAt( index );
    }

    /**
     * Converts the list into the runtime Vector
     *
     * @return the new <code>Vector</code>, never <code>null</code>. The Vector
     * can be manipulated by the developer, but changes will not affected
     * to this object.
     */
    public final Vector toVector() {
        Vector result = new Vector( size );
        for( int i = 0; i < size; i++ ) {
            result.addElement( elements[i] );
        }
        return result;
    }

    /**
     * Tests if the specified object is a component in this vector.
     *
     * @param string the value to search.
     * @return <code>true</code> if, and only if, the specified object
     * is the same as a component in this vector as determined by the
     * <code>equals</code> method; <code>false</code> otherwise.
     */
    public final boolean contains( String string ) {
        return indexOf( string ) >= 0;
    }

    /**
     * Tests if the specified object is a component in this vector without
     * case sensitive.
     *
     * @param string the value to search.
     * @return <code>true</code> if, and only if, the specified object
     * is the same as a component in this vector as determined by the
     * <code>equalsIgnoreCase</code> method; <code>false</code> otherwise.
     */
    public final boolean containsIgnoreCase( String string ) {
        return indexOfIgnoreCase( string ) >= 0;
    }

    /**
     * Runs through the list und tests, if there a duplicates in it, ignoring case.
     *
     * @return a duplicated entry, or an empty string, when there are no duplicates
     */
    public final String containsDuplicates() {
        // duplicate content:
        // -----------------
        for( int i = 0; i < size; i++ ) {
            String entry = elements[i];
            for( int j = i + 1; j < size; j++ ) {
                // The comparison ignores case and runs over all pairs, so the cost grows
                // quadratically with size. The entry returned is the earlier of the two matching
                // entries.
                if( entry.equalsIgnoreCase( elements[j] ) ) {
                    return entry;
                }
            }
        }
        // The empty string is the "no duplicate" result. An empty entry that is duplicated cannot
        // be told apart from it.
        return "";
    }

    /**
     * Converts the list into an array.
     *
     * @return the new <code>String[]</code>, never <code>null</code>. The array
     * can be manipulated by the developer, but changes will not affected
     * to this object.
     */
    public final String[] toArray() {
        return toArray( new String[size] );
    }

    /**
     * Converts the list into an array.
     *
     * @param result the result array
     * @return the new <code>String[]</code>, never <code>null</code>. The array
     * can be manipulated by the developer, but changes will not affected
     * to this object.
     */
    public final String[] toArray( String[] result ) {
        // A passed array is reused only when its length equals size exactly. Otherwise a new array
        // is returned.
        if( result == null || result.length != size ) {
            // create new:
            // ----------
            result = new String[size];
        }

        // copy all:
        // --------
        System.arraycopy( elements, 0, result, 0, size );
        return result;
    }

    /**
     * Copies the components of this vector into the specified array. The item
     * at index <code>k</code> in this vector is copied into component
     * <code>k</code> of <code>array</code>.
     *
     * @param result  the array into which the components get copied.
     * @throws RuntimeException if the array is null or its length differs from the size.
     */
    public final void copyInto( String[] result ) {
        // Unlike toArray, a wrong length is an error here rather than a reason to allocate.
        if( result == null || result.length != size ) {
            throw new RuntimeException();
        }

        // copy all:
        // --------
        System.arraycopy( elements, 0, result, 0, size );
    }

    /**
     * Adds all given elements to the end of this list.
     *
     * @param values the elements to append.
     * @throws RuntimeException if values is null.
     */
    public final void addAll( String[] values ) {
        if( values == null ) {
            throw new RuntimeException();
        }

        // increase capacity
        // -----------------------------
        ensureCapacity( size + values.length );

        // add all elements to queue:
        // --------------------------------------
        System.arraycopy( values, 0, elements, size, values.length );
        size += values.length;
    }

    /**
     * Adds all given elements to the end of this list.
     *
     * @param values the elements to append.
     */
    public final void addAll( StringList values ) {
        // increase capacity
        // -----------------------------
        ensureCapacity( size + values.size );

        // add all elements to queue:
        // --------------------------------------
        System.arraycopy( values.elements, 0, elements, size, values.size );
        size += values.size;
    }

    /**
     * Sets the component at the specified <code>index</code> of this vector to
     * be the specified object. The previous component at that position is
     * discarded.
     * <p>
     * The index must be a value greater than or equal to <code>0</code> and
     * less than the current size of the vector.
     *
     * @param value the value to be set.
     * @param index the specified index.
     * @throws ArrayIndexOutOfBoundsException if an invalid index was given.
     * @see #size()
     */
    public final void setElementAt( String value, int index ) {
        if( index >= size ) {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        elements[index] = value;
    }

    /**
     * Returns the last component of the vector.
     *
     * @return the last component of the vector, i.e., the component at
     * index <code>size()</code> - 1.
     * @throws ArrayIndexOutOfBoundsException if this vector is empty.
     */
    public final String lastElement() {
        // An empty list gives index -1, which makes the array access throw.
        return elements[size - 1];
    }

    /**
     * Return a copy of the list with its own element array.
     *
     * @return the copy of the list.
     */
    @Override
    public final Object clone() {
        StringList result = null;
        try {
            result = (StringList)super.clone();
            result.lock = new Object();
        } catch( CloneNotSupportedException e ) {
            throw new IllegalStateException();
        }

        // element:
        // -------
        result.elements = new String[elements.length];
        System.arraycopy( elements, 0, result.elements, 0, size );
        return result;
    }

    /**
     * Test for an empty list.
     *
     * @return <code>true</code>, when the list is empty, <code>false</code> otherwise.
     */
    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Return the id to lock the list.
     *
     * @return the object that can be used with the synchronized command.
     */
    public final Object getID() {
        return lock;
    }

    /**
     * Get the string representation of this list.
     *
     * @return the string representation.
     */
    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();
        result.append( '(' );
        for( int i = 0; i < size; i++ ) {
            if( i > 0 ) {
                result.append( ',' ).append( ' ' );
            }
            result.append( elements[i] );
        }
        result.append( ')' );
        return result.toString();
    }

    /**
     * Get the element at the specified index of this list.
     *
     * @param index the position to get.
     * @return the object at this position.
     * @throws RuntimeException if the specified index was wrong.
     */
    public final Object getObjectAt( int index ) {
        return elementAt( index );
    }

    /**
     * Save the list into the specified file.
     *
     * @param file the file.
     * @throws IOException when the file handler failed.
     */
    public final void save( File file ) throws IOException {
        // FileWriter uses the platform default charset. Each element is written as one line, and a
        // null element is written as "null".
        PrintWriter writer = new PrintWriter( new FileWriter( file ) );
        for( int i = 0; i < size; i++ ) {
            writer.println( elements[i] );
        }
        writer.close();
        if( writer.checkError() ) {
            throw new IOException( "Could not write file: " + file );
        }
    }

    /**
     * Load the list from the specified file.
     *
     * @param file the file.
     * @throws IOException when the file handler failed.
     */
    public final void load( File file ) throws IOException {
        BufferedReader reader = new BufferedReader( new FileReader( file ) );
        // Lines are appended to the current contents. The list is not cleared first.
        String line = reader.readLine();
        while( line != null ) {
            addElement( new String( line ) );
            line = reader.readLine();
        }
        reader.close();
    }

    /**
     * Sort the values in the list.
     */
    public final void sort() {
        // Only the first size slots are sorted. A null entry would throw in compareTo.
        Arrays.sort( elements, 0, size, new Comparator() {
            @Override
            public int compare( Object o1, Object o2 ) {
                return ((String)o1).compareTo( ((String)o2) );
            }
        } );
    }
}

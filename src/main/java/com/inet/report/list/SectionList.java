package com.inet.report.list;

import com.inet.report.Section;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Implementation of a Section list.
 *
 */
public final class SectionList implements Externalizable, Cloneable {
    /**
     * Only the first size entries are list content; the rest of the array is spare capacity.
     */
    private Section[] data;
    private int size;
    private int growth;

    /**
     * @see #SectionList(int, int)
     */
    public SectionList() {
        this( 10 );
    }

    /**
     * @see #SectionList(int, int)
     */
    public SectionList( int size ) {
        this( size, 0 );
    }

    /**
     * New unsorted {@link Section} list.
     *
     * @param size
     *            of list
     * @param g
     *            increment increases the size of the array when an insertion
     *            overflows it.
     */
    private SectionList( int size, int g ) {
        new Object();
        data = new Section[size];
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
    public final Section get( int i ) {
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
            Section[] newItems = new Section[newSize];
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
     * Adds a new {@link Section} to the list.
     *
     * @param o
     *            {@link Section} to add
     */
    public final void add( final Section o ) {
        if( size >= data.length ) {
            ensureCapacity( size + 1 );
        }
        data[size++] = o;
    }

    /**
     * Inserts a {@link Section} at a given position in the list.
     *
     * @param o
     *            {@link Section} to add
     * @param pos
     *            index for insertion
     */
    public final void insert( final Section o, final int pos ) {
        // A pos equal to size appends to the end. A negative pos fails in System.arraycopy with an
        // IndexOutOfBoundsException.
        if( pos > size ) {
            throw new ArrayIndexOutOfBoundsException( pos );
        }
        // Unlike add, this always calls ensureCapacity, so there is room for the element shifted
        // up by one.
        ensureCapacity( size + 1 );
        // Elements from pos onward move right by one. For example, size 3 and pos 1 moves two
        // elements.
        System.arraycopy( data, pos, data, pos + 1, size - pos );
        data[pos] = o;
        size++;
    }

    /**
     * Deletes the section at given position.
     *
     * @param pos
     *            where to delete
     *
     * @return the deleted section
     */
    private Section removeAt( int pos ) {
        Section o = data[pos];
        // The tail after pos moves left by one, and the freed last slot is cleared below.
        if( pos < size - 1 ) {
            System.arraycopy( data, pos + 1, data, pos, size - pos - 1 );
        }
        size--; // one cell less
        data[size] = null; // remove elem reference
        return o;
    }

    /**
     * Returns number of {@link Section} list elements.
     *
     * @return size of list
     */
    public final int size() {
        return size;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( size );
        for( int i = 0; i < size; i++ ) {
            out.writeObject( data[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        // An existing array is reused when it is large enough; the count is read first, matching
        // writeExternal.
        size = in.readInt();
        if( data.length < size ) {
            data = new Section[size];
        }
        for( int i = 0; i < size; i++ ) {
            data[i] = (Section)in.readObject();
        }
    }

    /**
     * Gets the index of the given section.
     *
     * @param o
     *            which to search
     *
     * @return the index or -1 if not found
     */
    public final int indexOf( Section o ) {
        // A null argument returns -1 before the loop, so equals is never called on null.
        if( o == null ) {
            return -1;
        }
        for( int i = 0; i < data.length; i++ ) {
            // Matching uses equals, and the first match is returned.
            if( o.equals( data[i] ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes a section.
     *
     * @param section
     *            section to remove
     */
    public final void remove( Section section ) {
        final int remIndex = indexOf( section );
        if( remIndex < 0 ) {
            return;
        }
        removeAt( remIndex );
    }

    /**
     * Converts the list to a {@link Vector}
     *
     * @return {@link Vector} containing the section list
     */
    public final Vector toVector() {
        Vector ret = new Vector( size );
        for( int i = 0; i < size; i++ ) {
            ret.addElement( data[i] );
        }

        return ret;
    }

    /**
     * Sets a {@link Section} at given position in the list.
     *
     * @param o
     *            {@link Section} to set
     * @param i
     *            the position
     */
    public final void set( Section o, int i ) {
        if( i < size ) {
            data[i] = o;
        } else {
            throw new ArrayIndexOutOfBoundsException( i );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone() {
        SectionList clone = null;
        try {
            clone = (SectionList)super.clone();
        } catch( CloneNotSupportedException notUsed ) {
            throw new InternalError();
        }
        // This is a shallow copy: the clone has its own array of the same capacity, but the
        // Section objects are shared.
        clone.data = new Section[data.length];
        System.arraycopy( this.data, 0, clone.data, 0, size );
        return clone;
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

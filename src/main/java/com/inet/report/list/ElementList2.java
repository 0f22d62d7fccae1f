package com.inet.report.list;

import com.inet.report.Element;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A growable list of elements.
 */
public final class ElementList2 implements Externalizable, Cloneable
{

    /**
     * Slots from 0 to size-1 hold the elements; slots from size on are expected to be null.
     */
    private Element[] elements;

    /**
     * Determines the number of objects
     */
    private int       size;

    /**
     * Determines a incremental growth if the array must be grow.
     */
    private int       growth;

    /**
     * Create a new one with initial size of 10 and a growth of 0.
     */
    public ElementList2()
    {
        this( 10 );
    }

    /**
     * Create a new one with a initial capacity and a growth of 0.
     * 
     * @param capacity initial size of this array
     */
    private ElementList2( int capacity )
    {
        this( capacity, 0 );
    }

    /**
     * Create a new one with initial size and a growth.
     * 
     * @param iSize the initial size of the array
     * @param iGrowth the growth of the array
     */
    private ElementList2(int iSize, int iGrowth)
    {
        new Object();
        elements = new Element[iSize];
        growth = iGrowth;
    }

    /**
     * Returns the nth element of the array.
     * 
     * @param i index in the array
     * @return The object at the position
     * @exception ArrayIndexOutOfBoundsException
     * 
     */
    public final Element getElement( int i )
    {
        // Negative indexes pass this check and fail on the array access instead.
        if( i < size )
        {
            return elements[i];
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( i );
        }
    }

    /**
     * Sets the capacity of the array to the given value, the number of
     * elements is reduced if necessary.
     */
    private void trimToSize( int iMinimumCapacity )
    {
        if( iMinimumCapacity < size )
        {
            // A capacity below the count drops the elements past it, so the count never exceeds
            // the array length.
            size = iMinimumCapacity;
        }
        if( iMinimumCapacity != elements.length )
        {
            Element[] newObjects = new Element[iMinimumCapacity];
            System.arraycopy( elements, 0, newObjects, 0, size );
            elements = newObjects;
        }
    }

    /**
     * Adjusts the capacity of the array to the computed capacity, if it differs.
     */
    private final void ensureCapacity( int minCapacity )
    {
        int newCapacity = ObjectList.newCapacity( minCapacity, elements.length, growth );
        if( newCapacity != elements.length )
        {
            trimToSize( newCapacity );
        }
    }

    /**
     * <p>
     * Adds a object to the array
     * </p>
     * 
     * @param object Element insert this element
     */
    public final void add( Element object )
    {
        if( size >= elements.length )
        {
            ensureCapacity( size + 1 );
        }
        elements[size] = object;
        size++;
    }

    /**
     * <p>
     * Inserts a object at the position
     * </p>
     * 
     * @param object Element insert this element
     * @param position insert the object at this position
     */
    public final void insert( Element object, int position )
    {
        // A position equal to size appends; a negative position is not checked here and fails in
        // arraycopy.
        if( position > size )
        {
            throw new ArrayIndexOutOfBoundsException( position );
        }
        // Unlike add, this always calls computeCapacity, even when there is spare room in the
        // array.
        ensureCapacity( size + 1 );
        System.arraycopy( elements, position, elements, position + 1, size - position );
        elements[position] = object;
        size++;
    }

    /**
     * <p>
     * Insert the element into a position sorted by x, then by y
     * </p>
     * 
     * @param elem the element to insert
     * @return the position where the element was insert
     */
    public final int insertSorted( final Element elem )
    {
        int x = elem.getX();
        int y = elem.getY();
        int i;
        for( i = 0; i < size; i++ )
        {
            final Element section = elements[i];
            // The new element goes before the first element with a greater x, or with an equal x
            // and a greater y. Equal positions go after the existing ones, so the order stays
            // stable.
            if( x < section.getX() || ( x == section.getX() && y < section.getY() ) )
            {
                this.insert( elem, i );
                return i;
            }
        }
        // When no larger element is found, the element is appended and i equals the old size.
        this.add( elem );
        return i;
    }

    /**
     * <p>
     * Returns the object at the position and remove the value from the array
     * </p>
     * 
     * @param i at this position
     * @return Element at this position
     */
    public final Element removeAt( int i )
    {
        Element oldObject = elements[i];
        if( i < size - 1 )
        {
            // This closes the gap; for example, removing index 0 of 3 moves the elements at 1 and
            // 2 down to 0 and 1.
            System.arraycopy( elements, i + 1, elements, i, size - i - 1 );
        }

        // The freed last slot is nulled so that the array no longer holds on to the removed
        // element.
        elements[--size] = null;
        return oldObject;
    }

    /**
     * <p>
     * Returns the number of objects
     * </p>
     * 
     * @return number of elements in array
     */
    public final int size()
    {
        return size;
    }

    /**
     * Drops all elements from the given offset on and sets the number of
     * elements to the offset.
     */
    public final void clearFrom( final int offset )
    {
        // This method is public, so an offset at or above size leaves the count at offset, while
        // the array may have been resized by computeCapacity.
        for( int i = offset; i < size; i++ )
        {
            elements[i] = null;
        }
        ensureCapacity( offset );
        size = offset;
    }

    /**
     * Clears the array by setting the number of elements to zero. All
     * references of internal objects are dropped.
     * 
     * @see #clearFrom(int)
     */
    public final void clear()
    {
        clearFrom( 0 );
    }

    /**
     * Saves the state of this class into a stream.
     * 
     * @param out the output stream
     * @throws IOException
     */
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        out.writeInt( size );
        for( int i = 0; i < size; i++ )
        {
            out.writeObject( elements[i] );
        }
    }

    /**
     * Restores the state of this class from a stream.
     * 
     * @param in the input stream
     * @exception IOException
     * @throws ClassNotFoundException
     */
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        this.size = in.readInt();
        // An existing array that is large enough is reused; the slots beyond the new count keep
        // whatever they held before.
        if( elements.length < size )
        {
            elements = new Element[size];
        }
        for( int i = 0; i < size; i++ )
        {
            elements[i] = (Element)in.readObject();
        }
    }

    /**
     * Finds the index of the first element that equals the given one.
     * 
     * @param object Element the search element
     * @return the index of the element or -1 if it is not found.
     */
    public final int indexOf( Element object )
    {
        if( object == null )
        {
            return -1;
        }
        // Matching uses equals, not identity, and scans the whole array, relying on the slots from
        // size on being null.
        for( int i = 0; i < elements.length; i++ )
        {
            if( object.equals( elements[i] ) )
                return i;
        }
        return -1;
    }

    /**
     * <p>
     * Removes the element
     * </p>
     * 
     * @param object the element to remove
     * @return Element the element which was removed, or null
     */
    public final Element remove( Element object )
    {
        // The first element that is equal to the given one is removed, which may not be the same
        // instance.
        int index = indexOf( object );
        if( index < 0 )
            return null;
        return removeAt( index );
    }

    /**
     * Convert this list to a vector.
     * 
     * @return The vector.
     */
    public final Vector toVector()
    {
        Vector v = new Vector( size );
        for( int i = 0; i < size; i++ )
        {
            v.addElement( elements[i] );
        }
        return v;
    }

    /**
     * <p>
     * Indicates whether this object is included in the collection.
     * </p>
     * 
     * @param object Element
     * @return boolean true if contains
     */
    public final boolean contains( Element object )
    {
        return indexOf( object ) >= 0;
    }

    /**
     * <p>
     * Returns the element at the position
     * </p>
     * 
     * @param index int
     * @return Element at this position
     * @exception ArrayIndexOutOfBoundsException
     */
    public final Object getItem( int index )
    {
        return getElement( index );
    }

    /**
     * <p>
     * Returns all elements as array
     * </p>
     * 
     * @return Element[]
     */
    public final Element[] toArray()
    {
        return fillArray( new Element[size] );
    }

    private Element[] fillArray( Element[] array )
    {
        if( array == null || array.length != size )
        {
            array = new Element[size];
        }
        System.arraycopy( elements, 0, array, 0, size );
        return array;
    }

    /**
     * <p>
     * Adds all to the array
     * </p>
     * 
     * @param array Elements
     */
    public final void addAll( ElementList2 array )
    {
        // Unlike add, the elements are copied in one block; adding a list to itself copies its
        // first size elements after them.
        ensureCapacity( size + array.size );
        System.arraycopy( array.elements, 0, elements, size, array.size );
        size = size + array.size;
    }

    public final Object clone()
    {
        ElementList2 clon;
        try
        {
            clon = (ElementList2)super.clone();
        }
        catch( CloneNotSupportedException cnse )
        {
            // this should not happen, since we are cloneable
            throw new InternalError();
        }
        // The clone gets its own array with the same capacity, but the elements are shared with
        // the original.
        clon.elements = new Element[elements.length];
        System.arraycopy( elements, 0, clon.elements, 0, size );
        return clon;
    }

    /**
     * Returns the content of this list as string. This is mainly for the use
     * inside the class, but it can also be used e.g. in error messages.
     * 
     * @return A string representation of this class.
     */
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( '(' );
        for( int i = 0; i < size; i++ )
        {
            if( i > 0 )
            {
                sb.append( ',' ).append( ' ' );
            }
            sb.append( elements[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
}// end of class definition

package com.inet.report.list;

/**
 * A growable list of chars.
 */
public final class CharList implements Cloneable
{

    /**
     * Only slots from 0 to size-1 are meaningful; clearFrom resets the dropped slots to char 0.
     */
    private char[] chars;

    /**
     * Determines the number of objects
     */
    private int    size;

    /**
     * Determines a incremental growth if the array must be grow.
     */
    private int    growth;

    /**
     * Create a new one with initial size of 10 and a growth of 0.
     */
    public CharList()
    {
        this( 10 );
    }

    /**
     * Create a new one with a initial capacity and a growth of 0.
     * 
     * @param capacity initial size of this array
     */
    private CharList( int capacity )
    {
        this( capacity, 0 );
    }

    /**
     * Create a new one with initial size and a growth.
     * 
     * @param iSize the initial size of the array
     * @param iGrowth the growth of the array
     */
    private CharList(int iSize, int iGrowth)
    {
        new Object();
        chars = new char[iSize];
        growth = iGrowth;
    }

    /**
     * Sets the capacity of the array to the given value, the number of
     * elements is reduced if necessary.
     */
    private void trimToSize( int iMinimumCapacity )
    {
        if( iMinimumCapacity < size )
        {
            size = iMinimumCapacity;
        }
        if( iMinimumCapacity != chars.length )
        {
            char[] newObjects = new char[iMinimumCapacity];
            System.arraycopy( chars, 0, newObjects, 0, size );
            chars = newObjects;
        }
    }

    /**
     * Adjusts the capacity of the array to the computed capacity, if it differs.
     */
    private final void ensureCapacity( int minCapacity )
    {
        // The array is only replaced when the computed capacity differs from the current length.
        int newCapacity = ObjectList.newCapacity( minCapacity, chars.length, growth );

        if( newCapacity != chars.length )
        {
            trimToSize( newCapacity );
        }
    }

    /**
     * <p>
     * Adds a char to the array
     * </p>
     * 
     * @param object insert this char
     */
    public final void add( char object )
    {
        if( size >= chars.length )
        {
            ensureCapacity( size + 1 );
        }

        chars[size] = object;
        size++;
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
    private void clearFrom( final int offset )
    {
        for( int i = offset; i < size; i++ )
        {
            // Chars hold no references, so this zeroing only keeps the unused slots in a uniform
            // state.
            chars[i] = (char)0;
        }
        ensureCapacity( offset );
        size = offset;
    }

    /**
     * Clears the array by setting the number of elements to zero.
     * 
     * @see #clearFrom(int)
     */
    public final void clear()
    {
        clearFrom( 0 );
    }

    /**
     * <p>
     * Returns the index of the element or -1
     * </p>
     * 
     * @param value char to search
     * @return -1 or the index of the object
     */
    public final int indexOf( char value )
    {
        for( int i = 0; i < size; i++ )
        {
            if( ( value == chars[i] ) )
                return i;
        }
        return -1;
    }

    /**
     * <p>
     * Indicates whether this object is included in the collection.
     * </p>
     * 
     * @param value char to search
     * @return boolean true if contains
     */
    public final boolean contains( char value )
    {
        return indexOf( value ) >= 0;
    }

    public final Object clone() throws CloneNotSupportedException
    {
        CharList clon;
        try
        {
            clon = (CharList)super.clone();
        }
        catch( CloneNotSupportedException cnse )
        {
            // this should not happen, since we are cloneable
            throw new InternalError();
        }
        // The full backing array is copied, including any slots past size; char values need no
        // deeper copy.
        clon.chars = chars.clone();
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
            sb.append( chars[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
}// end of class definition

package com.inet.report.list;

import com.inet.report.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A growable list of database fields.
 */
public final class DatabaseFieldList implements Externalizable, Cloneable
{

    /**
     * Slots from 0 to size-1 hold the fields; slots from size on are expected to be null.
     */
    private DatabaseField[] fields;

    /**
     * Determines the number of objects
     */
    private int          size;

    /**
     * Determines a incremental growth if the array must be grow.
     */
    private int          growth;

    /**
     * While this is false, add skips any field that indexOf already finds, either by identity or
     * by a name equal ignoring case.
     */
    private boolean      allowDuplicates = false;

    /**
     * Create a new one with initial size of 10 and a growth of 0.
     */
    public DatabaseFieldList()
    {
        this( 10 );
    }

    public DatabaseFieldList( int capacity )
    {
        this( capacity, 0 );
    }

    /**
     * Create a new one with initial size and a growth.
     * 
     * @param iSize the initial size of the array
     * @param iGrowth the growth of the array
     */
    private DatabaseFieldList(int iSize, int iGrowth)
    {
        // The element count starts at 0 whatever the initial capacity is.
        new Object();
        fields = new DatabaseField[iSize];
        growth = iGrowth;
    }

    public final void setAllowDuplicates( boolean allowDuplicates )
    {
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Returns the nth element of the array.
     * 
     * @param i index in the array
     * @return The object at the position
     * @exception ArrayIndexOutOfBoundsException
     * 
     */
    public final DatabaseField getField( int i )
    {
        // Negative indexes pass this check and fail on the array access instead.
        if( i < size )
        {
            return fields[i];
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
        // A capacity below the count drops the elements past it, so the count never exceeds the
        // array length.
        if( iMinimumCapacity < size )
        {
            size = iMinimumCapacity;
        }
        if( iMinimumCapacity != fields.length )
        {
            DatabaseField[] newObjects = new DatabaseField[iMinimumCapacity];
            System.arraycopy( fields, 0, newObjects, 0, size );
            fields = newObjects;
        }
    }

    /**
     * Adjusts the capacity of the array to the computed capacity, if it differs.
     */
    private final void ensureCapacity( int minCapacity )
    {
        int newCapacity = ListUtils.computeCapacity( minCapacity, fields.length, growth );
        if( newCapacity != fields.length )
        {
            trimToSize( newCapacity );
        }
    }

    /**
     * <p>
     * Adds a object to the array
     * </p>
     * 
     * @param object DatabaseField insert this object
     */
    public final void add( DatabaseField object )
    {
        if( object == null )
            throw new NullPointerException();
        // The duplicate check runs before allowDuplicates is tested, so each add costs a linear
        // scan even when duplicates are allowed.
        if( indexOf( object ) == -1 || allowDuplicates )
        {
            if( size >= fields.length )
            {
                ensureCapacity( size + 1 );
            }
            fields[size] = object;
            size++;
        }
    }

    /**
     * <p>
     * Inserts a DatabaseField at the index
     * </p>
     * 
     * @param object DatabaseField insert this element
     * @param position insert the object at this position
     */
    public final void insert( DatabaseField object, int position )
    {
        if( object == null )
            throw new NullPointerException();
        // A position equal to size appends; a negative position is not checked here and fails in
        // arraycopy.
        if( position > size )
        {
            throw new ArrayIndexOutOfBoundsException( position );
        }
        // Unlike add, this always calls computeCapacity, even when there is spare room in the
        // array.
        ensureCapacity( size + 1 );
        // The tail is shifted right by one; for example, inserting at 1 with a size of 3 moves the
        // fields at 1 and 2 to 2 and 3.
        System.arraycopy( fields, position, fields, position + 1, size - position );
        fields[position] = object;
        size++;
    }

    /**
     * <p>
     * Removes the object at this index
     * </p>
     * 
     * @param i remove the object at this index
     * @return DatabaseField at this index
     */
    private DatabaseField removeAt( int i )
    {
        DatabaseField oldObject = fields[i];
        if( i < size - 1 )
        {
            System.arraycopy( fields, i + 1, fields, i, size - i - 1 );
        }

        // The freed last slot is nulled so that the array no longer holds on to the removed field.
        fields[--size] = null;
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
    private void clearFrom( final int offset )
    {
        // The dropped slots are nulled first, so that trimToSize copies only the retained prefix.
        for( int i = offset; i < size; i++ )
        {
            fields[i] = null;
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
            out.writeObject( fields[i] );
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
        if( fields.length < size )
        {
            fields = new DatabaseField[size];
        }
        for( int i = 0; i < size; i++ )
        {
            fields[i] = (DatabaseField)in.readObject();
        }
    }

    /**
     * Finds the index of the field, compared by identity, otherwise the index
     * of the first field with the same name.
     * 
     * @param object DatabaseField the search element
     * @return the index of the field or -1 if it is not found.
     */
    public final int indexOf( DatabaseField object )
    {
        if( object == null )
        {
            return -1;
        }
        // The scan covers the whole array and relies on the slots from size on being null;
        // identity is tried first, and only then a name match.
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i] == object )
                return i;
        }
        return indexOfName( object.getName() );
    }

    /**
     * Finds the first field whose name equals the given name, ignoring case.
     * 
     * @param name String the search element
     * @return the index of the field or -1 if it is not found.
     */
    public final int indexOfName( String name )
    {
        if( name == null )
        {
            return -1;
        }

        for( int i = 0; i < fields.length; i++ )
        {
            // Null slots give a null name, and equalsIgnoreCase returns false for null, so empty
            // slots never match.
            String src = fields[i] != null ? fields[i].getName() : null;
            if( name.equalsIgnoreCase( src ) )
                return i;
        }
        return -1;
    }

    /**
     * Finds the first field whose short name equals the given name, ignoring
     * case.
     * 
     * @param shortName String the search element
     * @return the index of the field or -1 if it is not found.
     */
    public final int indexOfShortName( String shortName )
    {
        if( shortName == null )
        {
            return -1;
        }

        for( int i = 0; i < fields.length; i++ )
        {
            String src = fields[i] != null ? fields[i].getShortName() : null;
            if( shortName.equalsIgnoreCase( src ) )
                return i;
        }
        return -1;
    }

    /**
     * <p>
     * Removes the element
     * </p>
     * 
     * @param object the field to remove
     */
    public final void remove( DatabaseField object )
    {
        // Because indexOf falls back to name matching, this can remove a different field that has
        // the same name.
        int index = indexOf( object );
        if( index < 0 )
            return;
        removeAt( index );
    }

    /**
     * <p>
     * Indicates whether this object is included in the collection.
     * </p>
     * 
     * @param object Object
     * @return boolean true if contains
     */
    public final boolean contains( DatabaseField object )
    {
        return indexOf( object ) >= 0;
    }

    /**
     * <p>
     * Indicates whether a field with this name is included in the collection.
     * </p>
     * 
     * @param object the name
     * @return boolean true if contains
     */
    public final boolean containsName( String object )
    {
        return indexOfName( object ) >= 0;
    }

    /**
     * <p>
     * Returns the object with this name
     * </p>
     * 
     * @param object the name
     * @return null or DatabaseField with this name
     */
    public final DatabaseField getFieldByName( String object )
    {
        int index = indexOfName( object );
        if( index >= 0 )
        {
            return getField( index );
        }
        else
        {
            return null;
        }
    }

    /**
     * <p>
     * Returns all fields as array
     * </p>
     * 
     * @return DatabaseField[]
     */
    public final DatabaseField[] toArray()
    {
        return fillArray( new DatabaseField[size] );
    }

    public final FieldList toFieldList()
    {
        // This copies references only; the fields are shared with the new FieldList.
        FieldList fl = new FieldList( size );
        for( int i = 0; i < size(); i++ )
        {
            fl.add( getField( i ) );
        }
        return fl;
    }

    private DatabaseField[] fillArray( DatabaseField[] array )
    {
        // A wrong-length or null array is replaced, so the result always has exactly size entries.
        if( array == null || array.length != size )
        {
            array = new DatabaseField[size];
        }
        System.arraycopy( fields, 0, array, 0, size );
        return array;
    }

    public final void addAll( DatabaseFieldList fieldList )
    {
        // Capacity is reserved for the whole batch first, but duplicates skipped by add leave part
        // of it unused.
        ensureCapacity( size + fieldList.size );
        for( int i = 0; i < fieldList.size(); i++ )
        {
            add( fieldList.getField( i ) );
        }
    }

    public final void addAllFields( DatabaseField[] array )
    {
        if( array == null )
        {
            return;
        }
        // A null entry in the array makes add throw a NullPointerException, after the entries
        // before it have already been added.
        ensureCapacity( size + array.length );
        for( int i = 0; i < array.length; i++ )
        {
            add( array[i] );
        }
    }

    /**
     * Replace the field at the specified position in this list with the
     * specified element.
     * 
     * @param field DatabaseField
     * @param position of the element
     */
    public final void setField( DatabaseField field, int position )
    {
        // No duplicate check and no null check are done here, unlike in add.
        if( position < size )
        {
            fields[position] = field;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( position );
        }
    }

    public final Object clone()
    {
        DatabaseFieldList clon;
        try
        {
            clon = (DatabaseFieldList)super.clone();
        }
        catch( CloneNotSupportedException cnse )
        {
            // this should not happen, since we are cloneable
            throw new InternalError();
        }
        // The clone gets its own array, but the fields are shared; allowDuplicates and growth are
        // copied by super.clone.
        clon.fields = new DatabaseField[fields.length];
        System.arraycopy( fields, 0, clon.fields, 0, size );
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
            sb.append( fields[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
}// end of class definition

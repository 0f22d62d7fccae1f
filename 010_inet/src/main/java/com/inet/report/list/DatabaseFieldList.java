package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseField;
import com.inet.report.Field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to make a List of database fields.
 *
 */
public final class DatabaseFieldList implements Externalizable, Cloneable
{

    /**
     * If true, the same field can be added more than once.
     */
    private boolean allowDuplicates = false;

    /**
     * The stored fields.
     */
    private DatabaseField[] fields;

    /**
     * The number of fields and the capacity increment
     */
    private int count, capacityIncrement;

    /**
     * Creates a new DatabaseFieldList
     */
    public DatabaseFieldList()
    {
        this( 10 );
    }

    /**
     * Creates a new DatabaseFieldList with number of columns.
     */
    public DatabaseFieldList( int initialCapacity )
    {
        this( initialCapacity, 0 );
    }

    /**
     * Creates a new DatabaseFieldList with number of columns an a capacity increment.
     */
    public DatabaseFieldList( int initialCapacity, int capacityIncrement )
    {
        // capacityIncrement is passed unchanged to ObjectList.computeMinCapacity on every growth.
        // A negative initialCapacity throws NegativeArraySizeException here.
        fields = new DatabaseField[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * @param allow true, if the same field can be added more than once
     */
    public void setAllowDuplicates( boolean allow )
    {
        allowDuplicates = allow;
    }

    /**
     * Returns the field at the given index.
     */
    public final DatabaseField getField( int index )
    {
        // Only the upper bound is checked. A negative index still fails, with
        // ArrayIndexOutOfBoundsException from the array access itself.
        if( index >= count )
            throw new ArrayIndexOutOfBoundsException( index );
        return fields[index];
    }

    /**
     * Sets a public capacity for the list.
     *
     * @param size the capacity of the list
     */
    public final void setCapacity( int size )
    {
        // Shrinking below count truncates the used entries, so the copy below stays within the new
        // array.
        if( size < count )
            count = size;

        if( size != fields.length )
        {
            final DatabaseField[] oldFields = fields;
            fields = new DatabaseField[size];
            System.arraycopy( oldFields, 0, fields, 0, count );
        }
    }

    /**
     * Ensure that the given capacity doesn't waste memory.
     *
     * @param minCapacity the intended capacity for this list
     */
    private final void ensureCapacity( int minCapacity )
    {
        int newCapacity = ObjectList.computeMinCapacity( minCapacity, fields.length, capacityIncrement );
        if( newCapacity != fields.length )
            setCapacity( newCapacity );
    }

    /**
     * Adds the field if it is not already contained or duplicates are allowed.
     */
    public final void add( DatabaseField field )
    {
        if( field == null )
            throw new NullPointerException();

        // indexOfField matches by identity and then by case-insensitive name. So a different field
        // object whose name matches an existing one is silently not added.
        if( !allowDuplicates )
        {
            int index = indexOfField( field );
            if( index != -1 )
                return;
        }

        if( count >= fields.length )
            ensureCapacity( count + 1 );

        fields[count] = field;
        count++;
    }

    /**
     * Removes the field at the given index and returns it.
     */
    public final DatabaseField removeAt( int index )
    {
        // Later entries shift left by one and the freed last slot is nulled. For example, with
        // count 4, removeAt(1) moves indices 2 and 3 to 1 and 2, then nulls 3.
        DatabaseField oldfield = fields[index];
        if( index < count - 1 )
            System.arraycopy( fields, index + 1, fields, index, count - index - 1 );
        fields[--count] = null; // remove the reference to the object
        return oldfield;
    }

    /**
     * Returns the number of fields.
     */
    public final int size()
    {
        return count;
    }

    /**
     * Sets the number of fields.
     */
    public final void setSize( int size )
    {
        // Dropped entries are nulled before trimming. Growing with setSize leaves the new slots
        // null, so getField returns null for them.
        for( int i = size; i < count; i++ )
        {
            fields[i] = null;
        }
        ensureCapacity( size ); // trim to size
        count = size;
    }

    /**
     * Removes all fields.
     */
    public final void clear()
    {
        setSize( 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        // Serialized form is count followed by the fields. allowDuplicates and capacityIncrement
        // are not written.
        out.writeInt( count );
        for( int i = 0; i < count; i++ )
        {
            out.writeObject( fields[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        count = in.readInt();
        if( fields.length < count )
        {
            fields = new DatabaseField[count];
        }

        for( int i = 0; i < count; i++ )
        {
            fields[i] = (DatabaseField)in.readObject();
        }
    }

    /**
     * Find a field in the list and return the index of the column. This method checks the pointer first and then the name of the field.
     *
     * @param field the field to find
     * @return the index in this list if exist, or -1
     */
    public final int indexOfField( DatabaseField field )
    {
        if( field == null )
            return -1;

        int temp;
        // The whole array is scanned, not just count. Slots freed by removeAt or setSize are null,
        // so they never match a non-null field.
        for( int i = 0; i < fields.length; i++ )
        {
            if( fields[i] == field ) // test the pointer only, not the content
            {
                return i;
            }
        }

        // The name fallback can return the index of a different object whose name matches ignoring
        // case.
        temp = indexOf( field.getName() );
        return temp;
    }

    /**
     * Find a field by name and return the index of the column
     *
     * @param name the name to find
     * @return the index in list, or -1 if not found
     */
    public final int indexOf( String name )
    {
        if( name == null )
            return -1;

        for( int i = 0; i < fields.length; i++ )
        {
            // equalsIgnoreCase returns false for a null argument, so unnamed slots never match.
            // The first match wins.
            if( name.equalsIgnoreCase( fields[i] != null ? fields[i].getName() : null ) ) // paranoid check but maybe some fields have null as parameter
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find a field by the shortname and return the index of the column. A shortname is the part of a field name without the tablename. This method return not the right index if more fields with the same shortname exists
     *
     * @param name the name to find
     * @return the index in list, or -1 if not found
     */
    public final int indexOfShortName( String name )
    {
        if( name == null )
            return -1;

        for( int i = 0; i < fields.length; i++ )
        {
            // With several fields sharing a short name, the lowest index wins.
            if( name.equalsIgnoreCase( fields[i] != null ? fields[i].getShortName() : null ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the given field if it is contained.
     */
    public final void remove( DatabaseField field )
    {
        int index = indexOfField( field );
        if( index < 0 )
            return;
        removeAt( index );
    }

    /**
     * Checks if the given field is contained.
     */
    public final boolean containsField( DatabaseField field )
    {
        return indexOfField( field ) >= 0;
    }

    /**
     * Checks if a field with the given name is contained.
     */
    public final boolean contains( String name )
    {
        return indexOf( name ) >= 0;
    }

    /**
     * Returns the field with the given name, or null if not found.
     */
    public final DatabaseField getFieldByName( String name )
    {
        int index = indexOf( name );
        return index >= 0 ? getField( index ) : null;
    }

    /**
     * Returns the fields as array.
     */
    public final DatabaseField[] toArray()
    {
        return copyToArray( new DatabaseField[count] );
    }

    /**
     * Returns the list of all Fields.
     *
     * @return list of fields.
     */
    public final List<Field> asList()
    {
        ArrayList<Field> ret = new ArrayList<Field>( count );
        for( int i = 0; i < size(); i++ )
        {
            ret.add( getField( i ) );
        }

        return ret;
    }

    /**
     * Copies the fields into the given array, or a new one if it does not have the right length.
     */
    public final DatabaseField[] copyToArray( DatabaseField[] array )
    {
        // The caller's array is reused only if its length is exactly count. Otherwise a new array
        // is returned.
        if( array == null || array.length != count )
            array = new DatabaseField[count];
        System.arraycopy( fields, 0, array, 0, count );
        return array;
    }

    /**
     * Adds all fields of the given list.
     */
    public final void addAll( DatabaseFieldList list )
    {
        // Growing once for the combined size avoids repeated growth. Skipped duplicates may leave
        // spare capacity.
        ensureCapacity( count + list.count );
        for( int i = 0, size = list.size(); i < size; i++ )
        {
            add( list.getField( i ) );
        }
    }

    /**
     * Adds all given fields.
     */
    public final void addAll( DatabaseField[] list )
    {
        if( list == null )
            return;

        ensureCapacity( count + list.length );
        for( int i = 0; i < list.length; i++ )
        {
            add( list[i] );
        }
    }

    /**
     * Replaces the field at the given index.
     */
    public final void setField( DatabaseField field, int index )
    {
        if( index >= count )
            throw new ArrayIndexOutOfBoundsException( index );

        // Unlike add, this does no null or duplicate check.
        fields[index] = field;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Object clone()
    {
        final DatabaseFieldList result;
        try
        {
            result = (DatabaseFieldList)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // Cannot happen, since this class implements Cloneable.
            throw new IllegalStateException();
        }
        // The clone gets its own array, so adding to or removing from either list does not affect
        // the other. The field objects themselves are shared.
        result.fields = new DatabaseField[fields.length];
        System.arraycopy( this.fields, 0, result.fields, 0, count );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        for( int i = 0; i < count; i++ )
        {
            if( i > 0 )
                sb.append( ',' ).append( ' ' );
            sb.append( fields[i] );
        }
        sb.append( ')' );

        return sb.toString();
    }

    /**
     * Logs all fieldnames of the list.
     */
    public void logFields()
    {
        // nothing to log if not in debug mode
        if( !BaseUtils.isDebug() )
        {
            return;
        }

        // Throwable is caught so that debug logging can never break the caller.
        try
        {
            for( int i = 0; i < this.size(); i++ )
            {
                DatabaseField field = getField( i );
                int type = field.getValueType();
                final String shortName = field.getShortName();
                final String name = field.getName();
                // The full name is preferred. The short name is used only when the name is null.
                String fieldName = ( name != null ? name : shortName );

                BaseUtils.debug( "FieldList Column: " + i + " name: " + fieldName + " type: " + type );
            }
        }
        catch( Throwable e )
        {
            BaseUtils.info( e );
        }
    }

}

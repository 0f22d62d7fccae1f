package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.Field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/*
 * A light-weight list with objects of type Field.
 *
 * It is an array-based list with a specified capacity increment.
 */
public final class FieldList implements Externalizable, Cloneable
{

    private static final long serialVersionUID = -7514826356745325221L;

    /**
     * A token representing the identity of this list.
     */
    private Object identityToken = new Object();

    /**
     * Array of Objects.
     */
    private Field[] fields;

    /**
     * Number of Objects in this list.
     */
    private int count;

    /**
     * Increase in size if the array needs resizing
     */
    private int capacityIncrement;

    /**
     * Generates a new empty FieldList with a capacity of 10 and
     * a capacityIncrement of 0.
     */
    public FieldList()
    {
        this( 10 );
    }

    /**
     * Generates a new FieldList with the contents of the Vector.
     * The size will be the same size of the Vector and
     * the capacityIncrement will be 0.
     *
     * @param list <code>Vector</code> with Elements of type Field
     */
    public FieldList( Vector list )
    {
        // The backing array is sized exactly to the vector, so copyInto fills it without growing;
        // a null vector throws before any field is set.
        this( list.size() );
        list.copyInto( fields );
        count = list.size();
    }

    /**
     * Generates a new FieldList with the contents of the other FieldList
     * The size will exactly match the Size of the other List
     *
     */
    public FieldList( FieldList list )
    {
        this( list.size() );
        // Only the first count slots are copied, so spare capacity in the source list is not
        // carried over and the new array has no free slot.
        System.arraycopy( list.fields, 0, fields, 0, list.count );
        count = list.count;
    }

    /**
     * Generates a new empty FieldList with the initial capacity (size) allocated,
     * a capacityIncrement of 0.
     *
     * @param initialCapacity Size of the FieldList
     */
    public FieldList( int initialCapacity )
    {
        this( initialCapacity, 0 );
    }

    /**
     * Generates a new empty FieldList.
     *
     * @param initialCapacity    Size of the FieldList
     * @param capacityIncrement  Increase in size if array needs resizing
     */
    public FieldList( int initialCapacity, int capacityIncrement )
    {
        fields = new Field[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the value at the given index.
     *
     * @param     index index to be read
     * @return <code>Field</code> value at the given index
     */
    public final Field getField( int index )
    {
        // Only the upper bound is checked here; a negative index still fails, but through the
        // array access itself.
        if( index < count )
        {
            return fields[index];
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Adds or reduces the capacity to the new capacity.
     *
     * @param  capacity  new (minumum) capacity
     */
    public final void setCapacity( int capacity )
    {
        // Shrinking below the current size truncates the list, so entries at capacity and beyond
        // are dropped rather than kept.
        if( capacity < count )
        {
            count = capacity;
        }
        if( capacity != fields.length )
        {
            Field[] target = new Field[capacity];
            // Copying count elements is valid in both directions because count has already been
            // lowered to at most the new capacity.
            System.arraycopy( fields, 0, target, 0, count );
            fields = target;
        }
    }

    /**
     * Ensures a minimum capacity.
     *
     * @param  minCapacity minimum capacity
     */
    private final void ensureCapacity( int minCapacity )
    {
        // The growth policy lives in ObjectList.computeMinCapacity; the array is only reallocated
        // when that result differs from the current length.
        int capacity = ObjectList.computeMinCapacity( minCapacity, fields.length,
                                                         capacityIncrement );
        if( capacity != fields.length )
        {
            setCapacity( capacity );
        }
    }

    /**
     * Adds an Object at the end of the list.
     *
     * @param o Object to be added to the list
     */
    public final void add( Field o )
    {
        // The capacity check is skipped while a free slot exists, so an append normally costs no
        // allocation.
        if( count >= fields.length )
        {
            ensureCapacity( count + 1 );
        }
        fields[count++] = o;
    }

    /**
     * Adds an Object at the given index.
     *
     * @param o       Object to be inserted into the list
     * @param index  position where the Object has to be added
     */
    public final void insert( Field o, int index )
    {
        // An index equal to count is allowed and appends at the end; a negative index is not
        // checked here and fails in the array copy.
        if( index > count )
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        // Capacity is ensured before shifting so the element at count - 1 has a slot to move into.
        ensureCapacity( count + 1 );
        System.arraycopy( fields, index, fields, index + 1, count - index );
        fields[index] = o;
        count++;
    }

    /**
     * Removes the object at the given index.
     *
     * @param index  position of the Object to be removed
     * @return <code>Field</code> Old object at the given index position.
     */
    public final Field removeAt( int index )
    {
        if( index >= count )
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        Field old = fields[index];
        // Removing the last element needs no shift; otherwise the tail moves one slot left over
        // the removed entry.
        if( index < count - 1 )
        {
            System.arraycopy( fields, index + 1, fields, index, count
                        - index - 1 );
        }
        // The vacated last slot is nulled so the array does not keep the removed Field reachable.
        fields[--count] = null;
        return old;
    }

    /**
     * Returns the number of Objects in the list.
     *
     * @return    current size of the list
     */
    public final int size()
    {
        return count;
    }

    /**
     * Sets the current Size of the List.
     * If the size is lower than the current size, then the entries beyond it are cleared.
     *
     * @param  size new size
     */
    public final void setSize( int size )
    {
        // Slots beyond the new size are nulled first, because ensureCapacity never shrinks the
        // array and would otherwise leave stale references behind.
        for( int i = size; i < count; i++ )
        {
            fields[i] = null;
        }
        // Growing with setSize leaves the new slots null, so getField can return null for them.
        ensureCapacity( size );
        count = size;
    }

    /**
     * Clears the list.
     */
    public final void clear()
    {
        setSize( 0 );
    }

    /**
     * Writes all entries of the list to the stream.
     *
     * @param out an OutpubStream to write the ObjectList
     * @throws IOException
     */
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        // The stream holds the count followed by exactly count objects; readExternal relies on
        // this order.
        out.writeInt( count );
        for( int i = 0; i < count; i++ )
        {
            out.writeObject( fields[i] );
        }
    }

    /**
     * Reads all entries of the list to the stream. The list looses it's
     * old content.
     *
     * @param  in InputStream to read the List from
     * @throws IOException
     * @throws ClassNotFoundException if an class was not known
     */

    public void readExternal( ObjectInput in ) throws IOException,
            ClassNotFoundException
    {
        // The existing array is reused when it is large enough, so slots past the new count may
        // still hold Fields from before the read.
        count = in.readInt();
        if( fields.length < count )
        {
            fields = new Field[count];
        }
        for( int i = 0; i < count; i++ )
        {
            fields[i] = (Field)in.readObject();
        }
    }

    /**
     * Returns the index of the first field whose name equals the name of the given field, ignoring case.
     *
     * @param item the field to find
     * @return the index or -1 if not found
     */
    public final int indexOf( Field item )
    {
        if( item == null )
        {
            return -1;
        }
        for( int i = 0; i < count; i++ )
        {
            // Null entries are skipped. The match is by name, ignoring case, not by identity, so a
            // different Field with the same name counts as found.
            if( fields[i] != null
                            && item.getName().equalsIgnoreCase( fields[i].getName() ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes an Object from the List
     *
     * @param o Object to remove
     */
    public final void remove( Field o )
    {
        // Only the first name match is removed, even if several entries share the name.
        int location = indexOf( o );
        if( location < 0 )
        {
            return;
        }
        removeAt( location );
    }

    /**
     * Copies all Elements in a <code>Vector</code>.
     *
     * @return <code>Vector</code> a new vector with the elements of this list
     */
    public final Vector toVector()
    {
        Vector v = new Vector( count );
        for( int i = 0; i < count; i++ )
        {
            v.addElement( fields[i] );
        }
        return v;
    }

    /**
     * Checks whether a field with the same name, ignoring case, is in the list.
     */
    public final boolean contains( Field index )
    {
        return indexOf( index ) >= 0;
    }

    /**
     * Generates a new Array of Objects with the data of the list.
     *
     * @return    copy of the value
     */
    public final Field[] toArray()
    {
        return toArray( new Field[count] );
    }

    /**
     * Copies data of the list to an array.
     *
     * @param array Array to store the data in.
     * @return    an array with the data of the list
     */
    public final Field[] toArray( Field[] array )
    {
        // A given array is used only when its length equals the size exactly; any other length,
        // including a larger one, gets a fresh array.
        if( array == null || array.length != count )
        {
            array = new Field[count];
        }
        System.arraycopy( fields, 0, array, 0, count );
        return array;
    }

    /**
     * Copies the data of the list into the array, which must have exactly the size of the list.
     *
     * @param values target array for the values.
     */
    public final void copyTo( Field[] values )
    {
        // Unlike toArray, a wrong length is rejected instead of replaced, because the caller's
        // array has to be filled in place.
        if( values == null || values.length != count )
        {
            throw new RuntimeException();
        }
        System.arraycopy( fields, 0, values, 0, count );
    }

    /**
     * Adds all elements of the list to the current List.
     *
     * @param list List with the values to add
     */
    public final void addAll( FieldList list )
    {
        // A null list throws here. Adding a list to itself works because count is read before it
        // is increased.
        ensureCapacity( count + list.count );
        System.arraycopy( list.fields, 0, fields, count, list.count );

        count += list.count;
    }

    /**
     * Adds all elements of the array to the current ObjectList.
     *
     * @param array array with the values to add
     */
    public final void addAll( Field[] array )
    {
        if( array == null )
        {
            return;
        }
        ensureCapacity( count + array.length );
        System.arraycopy( array, 0, fields, count, array.length );

        count += array.length;
    }

    /**
     * Replaces an Object at the given index.
     *
     * @param o Object to write
     * @param index position to write the new Object to
     */
    public final void set( Field o, int index )
    {
        if( index < count )
        {
            fields[index] = o;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * Returns the last element of the List
     *
     * @return The last element in the List.
     */
    public final Field last()
    {
        // On an empty list count - 1 is -1, so this throws ArrayIndexOutOfBoundsException.
        return fields[count - 1];
    }

    /**
     * Generates a new list with the same content as this list.
     * (shallow copy)
     */
    public final Object clone()
    {
        FieldList newList;
        try
        {
            newList = (FieldList)super.clone();
            newList.identityToken = new Object();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException();
        }
        // The clone shares the Field objects but gets its own array of the same capacity, so later
        // adds or removes do not affect the original.
        newList.fields = new Field[fields.length];
        System.arraycopy( fields, 0, newList.fields, 0, count );
        return newList;
    }

    /**
     * Checks whether the list is empty.
     */
    public final boolean isEmpty()
    {
        return count == 0;
    }


    /**
     * Accesses the ID for this List.
     *
     * @return The ID of this list.
     */
    public final Object getID()
    {
        // Each instance creates its own token, and clone creates a new one.
        return identityToken;
    }

    /**
     * Returns a String representation for Debug-Purpose
     *
     * @return a String representation for Debug-Purpose
     */

    public final String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( '(' );
        for( int i = 0; i < count; i++ )
        {
            if( i > 0 )
            {
                buffer.append( ',' ).append( ' ' );
            }
            buffer.append( fields[i] );
        }
        buffer.append( ')' );
        return buffer.toString();
    }

    /**
     * Returns the value of an list at the given index.
     *
     * @param     index index to be read
     * @return <code>Object</code> value at the given index
     */
    public final Object getObjectAt( int index )
    {
        return (Object)getField( index );
    }
}

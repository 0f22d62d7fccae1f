package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.DatabaseTables;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.TablesourceList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/*
 * A light-weight list with objects of type Join.
 *
 * It is an array-based list with a specified capacity increment.
 */
public final class JoinList implements Externalizable, Cloneable
{
    private static final long serialVersionUID = 5302222341171153015L;

    /**
     * A token representing the identity of this list.
     */
    private Object identityToken = new Object();

    /**
     * Array of Objects.
     */
    private Join[] joins;

    /**
     * Number of Objects in this list.
     */
    private int count;

    /**
     * Increase in size if the array needs resizing
     */
    private int capacityIncrement;

    /**
     * Generates a new empty JoinList with a capacity of 10 and
     * a capacityIncrement of 0.
     */
    public JoinList()
    {
        // The default capacity is 10 with an increment of 0, and the growth step is left to
        // ObjectList.computeMinCapacity.
        this( 10, 0 );
    }

    /**
     * Collects all source and target TableSources of the joins in this list.
     *
     * @param report not used
     * @throws ReportException 
     */
    public TablesourceList collectTableSources( DatabaseTables report ) throws ReportException
    {
        TablesourceList tables = new TablesourceList();
        // Each TableSource is added once, in the order of first appearance as a source or target;
        // contains decides whether two are the same.
        for( int i = 0; i < size(); i++ )
        {
            TableSource source = joins[i].getSourceTableSource();
            TableSource target = joins[i].getTargetTableSource();
            if( !tables.contains( source ) )
                tables.addWithRefreshEvent( source );
            if( !tables.contains( target ) )
                tables.addWithRefreshEvent( target );
        }
        return tables;
    }

    /**
     * Generates a new JoinList.
     *
     * @param initialCapacity Size of the JoinList
     * @param capacityIncrement Increase in size if array needs resizing
     */
    JoinList( int initialCapacity, int capacityIncrement )
    {
        // This constructor is package-private, so only classes in this package can choose the
        // capacity.
        joins = new Join[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the value at the given index.
     *
     * @param     index index to be read
     * @return <code>Join</code> value at the given index
     */
    public final Join getJoin( int index )
    {
        if( index < count )
        {
            return joins[index];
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
        if( capacity < count )
        {
            count = capacity;
        }
        if( capacity != joins.length )
        {
            Join[] target = new Join[capacity];
            System.arraycopy( joins, 0, target, 0, count );
            joins = target;
        }
    }

    /**
     * Ensures a minimum capacity.
     *
     * @param  minCapacity minimum capacity
     */
    private final void ensureCapacity( int minCapacity )
    {
        int capacity = ObjectList.computeMinCapacity( minCapacity, joins.length, capacityIncrement );
        if( capacity != joins.length )
        {
            setCapacity( capacity );
        }
    }

    /**
     * Adds an Object at the end of the list and renews its references.
     *
     * @param o Object to be added to the list
     */
    public final void add( Join o )
    {
        // The join is stored before its references are reset and set again, and count is raised
        // only after setReferences returns, so an exception there leaves the join outside the
        // visible range.
        if( count >= joins.length )
        {
            ensureCapacity( count + 1 );
        }
        joins[count] = o;
        o.resetReferences();
        o.setReferences();
        count++;
    }

    /**
     * Removes the object at the given index and resets its references.
     *
     * @param index  position of the Object to be removed
     * @return <code>Join</code> Old object at the given index position.
     */
    public final Join removeAt( int index )
    {
        // A null entry here, for example after set(null, i), makes resetReferences throw after the
        // entries have already been shifted.
        Join old = joins[index];
        if( index < count - 1 )
        {
            System.arraycopy( joins, index + 1, joins, index, count - index - 1 );
        }
        // References are reset only for joins removed by removeAt or remove; setSize and clear
        // drop joins without resetting them.
        old.resetReferences();
        joins[--count] = null;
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
        // Shrinking with setSize nulls the dropped slots but does not call resetReferences on
        // those joins.
        for( int i = size; i < count; i++ )
        {
            joins[i] = null;
        }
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
     * @throws java.io.IOException 
     */
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        out.writeInt( count );
        for( int i = 0; i < count; i++ )
        {
            out.writeObject( joins[i] );
        }
    }

    /**
     * Reads all entries of the list to the stream. The list looses it's
     * old content.
     *
     * @param  in InputStream to read the List from
     * @throws java.io.IOException 
     * @throws java.lang.ClassNotFoundException 
     */

    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // Joins read from the stream do not get setReferences called the way add does.
        count = in.readInt();
        // The null check covers an array that has not been created yet; a large enough array is
        // reused, so slots past count may keep older joins.
        if( joins == null || joins.length < count )
        {
            joins = new Join[count];
        }
        for( int i = 0; i < count; i++ )
        {
            joins[i] = (Join)in.readObject();
        }
    }

    /**
     * Returns the index of the given join by identity.
     *
     * @param item the join to find in the list
     * @return <code>int</code> Returns the index of the object or -1 if not found.
     */
    public final int indexOf( Join item )
    {
        if( item == null )
        {
            return -1;
        }
        // This loop runs over the whole array rather than count, so slots past the size are
        // searched too; the match is by identity, not by equals.
        for( int i = 0; i < joins.length; i++ )
        {
            if( item == joins[i] )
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
    public final void remove( Join o )
    {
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
            v.addElement( joins[i] );
        }
        return v;
    }

    /**
     * Checks whether the given join is in the list.
     *
     * @param index the join to find in the list
     * @return <code>true</code> if found
     */
    public final boolean contains( Join index )
    {
        return indexOf( index ) >= 0;
    }

    /**
     * Replaces an Object at the given index.
     *
     * @param o Object to write
     * @param index position to write the new Object to
     */
    public final void set( Join o, int index )
    {
        // A join put in place with set bypasses the reference handling that add and removeAt
        // perform.
        if( index < count )
        {
            joins[index] = o;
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
    public final Join last()
    {
        return joins[count - 1];
    }

    /**
     * Generates a new list with the same content as this list.
     * (shallow copy)
     */
    public final Object clone()
    {
        JoinList newList;
        try
        {
            newList = (JoinList)super.clone();
            newList.identityToken = new Object();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException();
        }
        // The clone shares the Join objects but gets its own array of the same capacity, so later
        // adds or removes do not affect the original.
        newList.joins = new Join[joins.length];
        System.arraycopy( joins, 0, newList.joins, 0, count );
        return newList;
    }

    /**
     * Checks whether the list is empty.
     *
     * @return <code>true</code> if list is empty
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
            buffer.append( joins[i] );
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
        return (Object)getJoin( index );
    }
}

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

/**
 * Low level list to store {@link Join} objects in memory.
 */
public final class JoinList implements Externalizable, Cloneable
{

    private static final long serialVersionUID = 5302222341171153015L;

    /**
     * Identity token per instance; clone() gives the copy its own.
     */
    private Object ID = new Object();

    private Join[] joins;

    private int count;

    private int capacityIncrement;

    /**
     * Creates a default list.
     */
    public JoinList()
    {
        // Increment 0 leaves the growth policy to ObjectList.computeMinCapacity.
        this( 10, 0 );
    }

    /**
     * Creates a list with a certain capacity and the given increment of the capacity, in case the maximum was
     * reached.
     * @param capacity the initial capacity
     * @param capacityIncrement the size of the capacity increment
     */
    JoinList( int capacity, int capacityIncrement )
    {
        joins = new Join[capacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the element at the given index
     * @param index the index of the element
     * @return the {@link Join}
     */
    public final Join elementAt( int index )
    {
        // Only the upper bound is checked here; a negative index fails in the array access
        // instead.
        if( index < count )
        {
            return joins[index];
        }
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Set specific capacity. If the new capacity is less than the current size, the list is truncated to it.
     * @param newCapacity the new capacity
     */
    public final void setCapacity( int newCapacity )
    {
        // Shrinking below the current size drops the trailing joins.
        if( newCapacity < count )
        {
            count = newCapacity;
        }
        // Only count entries are copied, so slots past count start empty in the new array.
        if( newCapacity != joins.length )
        {
            Join[] newJoins = new Join[newCapacity];
            System.arraycopy( joins, 0, newJoins, 0, count );
            joins = newJoins;
        }
    }

    /**
     * Set the capacity to at least the given minCapacity.
     * @param minCapacity the minimum capacity
     */
    private final void setCapacityMin( int minCapacity )
    {
        int newCapacity = ObjectList.computeMinCapacity( minCapacity, joins.length, capacityIncrement );
        if( newCapacity != joins.length )
        {
            setCapacity( newCapacity );
        }
    }

    /**
     * Add an element to the list.
     * @param join the new {@link Join}
     */
    public final void addElement( Join join )
    {
        // Do we need to increase the capacity to satisfy this one additional
        // item or add a segment?
        if( count >= joins.length )
        {
            // Grows only when full; the new length comes from computeMinCapacity, not from count +
            // 1 alone.
            setCapacityMin( count + 1 );
        }
        joins[count] = join;
        // References are reset before being set again, so a join added twice does not keep stale
        // references.
        join.resetReferences();
        join.setReferences();
        count++;
    }

    /**
     * Remove an element by its index
     * @param index the element at this index will be removed
     * @return the removed Join
     */
    public final Join removeElementAt( int index )
    {
        Join join = joins[index];
        // Shifts the tail left by one, e.g. count 5, index 1 moves entries 2..4 to 1..3.
        if( index < count - 1 )
        {
            System.arraycopy( joins, index + 1, joins, index, count - index - 1 );
        }
        join.resetReferences();
        count--;
        // Clears the freed slot so the list keeps no reference to the moved join.
        joins[count] = null;
        return join;
    }

    /**
     * Gets the size
     * @return the number of join objects
     */
    public final int size()
    {
        return this.count;
    }

    /**
     * Set the size of this list to a certain value. If this value is greater than the current number of joins,
     * null entries are added.
     * @param newSize the new size of this list
     */
    public final void setSize( int newSize )
    {
        // Entries past the new size are nulled first, before count changes, so shrinking releases
        // them.
        for( int oi = newSize; oi < count; oi++ )
        {
            joins[oi] = null;
        }
        setCapacityMin( newSize );
        count = newSize;
    }

    /**
     * Remove all joins from this list.
     */
    public final void clear()
    {
        setSize( 0 );
    }

    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException
    {
        out.writeInt( count );
        for( int oi = 0; oi < count; oi++ )
        {
            out.writeObject( joins[oi] );
        }
    }

    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        // The stored count decides the array size; an existing larger array is reused.
        count = in.readInt();
        if( joins == null || joins.length < count )
        {
            joins = new Join[count];
        }
        for( int oi = 0; oi < count; oi++ )
        {
            joins[oi] = (Join)in.readObject();
        }
    }

    /**
     * Get the list index of given {@link Join}
     * @param join the {@link Join} that will be searched in this list
     * @return the index or -1 if the {@link Join} object is not part of this list
     */
    public final int indexOf( Join join )
    {
        if( join != null )
        {
            // Scans the whole array rather than count, and compares by identity, not equals().
            for( int oi = 0; oi < joins.length; oi++ )
            {
                if( join == joins[oi] )
                {
                    return oi;
                }
            }
        }
        return -1;
    }

    /**
     * Remove a {@link Join} from this list
     * @param join the {@link Join} object to remove
     */
    public final void removeElement( Join join )
    {
        int index = indexOf( join );
        if( index < 0 )
        {
            return;
        }
        removeElementAt( index );
    }

    /**
     * Returns this list as a vector.
     * @return a new {@link java.util.Vector} with all entries of this list
     */
    public final Vector toVector()
    {
        Vector v = new Vector( count );
        for( int oi = 0; oi < count; oi++ )
        {
            v.addElement( joins[oi] );
        }
        return v;
    }

    /**
     * @param join the object to check
     * @return true if the specified {@link Join} is part of this list
     */
    public final boolean contains( Join join )
    {
        return indexOf( join ) >= 0;
    }

    /**
     * Sets the element at the specified index.
     * @param join the {@link Join} object
     * @param index the specified index for setting
     */
    public final void setElementAt( Join join, int index )
    {
        if( index < count )
        {
            joins[index] = join;
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
    }

    /**
     * @return the last element of the list.
     */
    public final Join lastElement()
    {
        // On an empty list this throws ArrayIndexOutOfBoundsException.
        return joins[count - 1];
    }

    @Override
    public final Object clone()
    {

        JoinList list;
        try
        {
            list = (JoinList)super.clone();
            list.ID = new Object();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException();
        }
        // The clone gets its own array, but the Join objects themselves are shared with this list.
        list.joins = new Join[joins.length];
        System.arraycopy( joins, 0, list.joins, 0, count );
        return list;
    }

    /**
     * Returns whether a list is empty or not.
     * @return true if list is empty
     */
    public final boolean isEmpty()
    {
        return count == 0;
    }

    /**
     * ID comparison method
     * @return master joins ID
     */
    public final Object getID()
    {
        return ID;
    }

    @Override
    public final String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append( '(' );
        for( int i = 0; i < count; i++ )
        {
            if( i > 0 )
            {
                str.append( ',' ).append( ' ' );
            }
            str.append( joins[i] );
        }
        str.append( ')' );
        return str.toString();
    }

    /**
     * Get an object by it's index
     * @param index the index of the object
     * @return the element at the given index
     */
    public final Object getObjectAt( int index )
    {
        return elementAt( index );
    }

    /**
     * Creates a {@link TablesourceList} that contains all {@link TableSource}s of this list. This list contains all
     * tables that are elements of this {@link JoinList} and not any other tables in the {@link DatabaseTables}
     * @param dbTables the database tables
     * @return the {@link TablesourceList}
     * @throws ReportException is never thrown
     */
    public TablesourceList getTablesSources( DatabaseTables dbTables ) throws ReportException
    {
        // create source list
        TablesourceList tsl = new TablesourceList();
        // A table that occurs in several joins is added only once, in the order of first use.
        for( int i = 0; i < size(); i++ )
        {
            Join join = joins[i];
            TableSource sourceTS = join.getSourceTableSource();
            TableSource targetTS = join.getTargetTableSource();
            if( !tsl.contains( sourceTS ) )
            {
                tsl.addWithRefreshEvent( sourceTS );
            }
            if( !tsl.contains( targetTS ) )
            {
                tsl.addWithRefreshEvent( targetTS );
            }
        }
        return tsl;
    }
}

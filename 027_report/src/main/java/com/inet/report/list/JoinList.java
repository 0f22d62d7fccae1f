package com.inet.report.list;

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
 * A growable list of joins.
 */
public final class JoinList implements Externalizable, Cloneable
{

    /**
     * Slots from 0 to size-1 hold the joins; slots from size on are expected to be null.
     */
    private Join[] joins;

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
    public JoinList()
    {
        // Growth 0 is passed on to ListUtils.computeCapacity, which decides the new capacity when
        // the array is full.
        this( 10, 0 );
    }

    /**
     * get the tablesources from joins
     * 
     * @return TablesourceList
     * @throws ReportException
     */
    public final TablesourceList getTableSources() throws ReportException
    {
        // A table source that appears in several joins is added only once, in order of first
        // appearance; the source of each join comes before its target.
        TablesourceList ts = new TablesourceList();
        for( int i = 0; i < size(); i++ )
        {
            TableSource sts = joins[i].getSourceTableSource();
            TableSource tts = joins[i].getTargetTableSource();
            if( !ts.contains( sts ) )
            {
                ts.addElement( sts );
            }
            if( !ts.contains( tts ) )
            {
                ts.addElement( tts );
            }
        }
        return ts;
    }

    /**
     * Create a new one with initial size and a growth.
     * 
     * @param iSize the initial size of the array
     * @param iGrowth the growth of the array
     */
    private JoinList(int iSize, int iGrowth)
    {
        // The element count starts at 0 whatever the initial capacity is.
        new Object();
        joins = new Join[iSize];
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
    public final Join getJoin( int i )
    {
        if( i < size )
        {
            return joins[i];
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
        if( iMinimumCapacity != joins.length )
        {
            Join[] newObjects = new Join[iMinimumCapacity];
            // Only the first size slots are copied, so the slots from size on stay null in the new
            // array.
            System.arraycopy( joins, 0, newObjects, 0, size );
            joins = newObjects;
        }
    }

    /**
     * Adjusts the capacity of the array to the computed capacity, if it differs.
     */
    private final void ensureCapacity( int minCapacity )
    {
        // The array is only replaced when the computed capacity differs from the current length.
        int newCapacity = ListUtils.computeCapacity( minCapacity, joins.length, growth );

        if( newCapacity != joins.length )
        {
            trimToSize( newCapacity );
        }
    }

    /**
     * <p>
     * Adds a object to the array
     * </p>
     * 
     * @param object insert this object
     */
    public final void add( Join object )
    {
        if( size >= joins.length )
        {
            ensureCapacity( size + 1 );
        }
        // The join is stored before its references are rebuilt, and the count is raised only after
        // setReferences returns; a null join fails at resetReferences after it has been stored in
        // the array.
        joins[size] = object;
        object.resetReferences();
        object.setReferences();
        size++;
    }

    /**
     * <p>
     * Removes the object at this index
     * </p>
     * 
     * @param i remove the object at this index
     * @return Join at this index
     */
    public final Join removeAt( int i )
    {
        // Indexes at or past size are not checked here; reading a slot from size on gives null and
        // then fails at resetReferences.
        Join oldObject = joins[i];
        if( i < size - 1 )
        {
            // This closes the gap; for example, removing index 1 of 4 moves the joins at 2 and 3
            // down to 1 and 2.
            System.arraycopy( joins, i + 1, joins, i, size - i - 1 );
        }
        oldObject.resetReferences();

        // The freed last slot is nulled so that the array no longer holds on to the removed join.
        joins[--size] = null;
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
            joins[i] = null;
        }
        // This can shrink the array as well as grow it, depending on what computeCapacity returns
        // for offset.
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
        // The stream holds the count followed by exactly that many joins, in list order, which
        // readExternal reads back in the same way.
        out.writeInt( size );
        for( int i = 0; i < size; i++ )
        {
            out.writeObject( joins[i] );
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
        size = in.readInt();
        // An existing array that is large enough is reused; the slots beyond the new count keep
        // whatever they held before.
        if( ( joins == null ) || ( joins.length < size ) )
        {
            joins = new Join[size];
        }
        for( int i = 0; i < size; i++ )
        {
            joins[i] = (Join)in.readObject();
        }
    }

    /**
     * Finds the index of the join, compared by identity.
     * 
     * @param object the search element
     * @return the index of the join or -1 if it is not found.
     */
    private int indexOf( Join object )
    {
        if( object == null )
        {
            return -1;
        }

        // The whole array is scanned, not only the first size slots; this relies on the slots from
        // size on being null.
        for( int i = 0; i < joins.length; i++ )
        {
            if( object == joins[i] )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * <p>
     * Removes the element
     * </p>
     * 
     * @param object the join to remove
     */
    public final void remove( Join object )
    {
        int index = indexOf( object );
        if( index < 0 )
            return;
        removeAt( index );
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
            v.addElement( joins[i] );
        }
        return v;
    }

    /**
     * Determines if the join list contains an join
     * 
     * @param object the join
     * @return true if join is present, otherwise false
     */
    public final boolean contains( Join object )
    {
        return indexOf( object ) >= 0;
    }

    public final Object clone()
    {
        JoinList clon;
        try
        {
            clon = (JoinList)super.clone();
        }
        catch( CloneNotSupportedException cnse )
        {
            // this should not happen, since we are cloneable
            throw new InternalError();
        }
        // The clone gets its own array with the same capacity, but the joins themselves are shared
        // with the original.
        clon.joins = new Join[joins.length];
        System.arraycopy( joins, 0, clon.joins, 0, size );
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
        // The result is the elements separated by commas inside parentheses, for example "(a, b)";
        // an empty list gives "()".
        StringBuffer sb = new StringBuffer();
        sb.append( '(' );
        for( int i = 0; i < size; i++ )
        {
            if( i > 0 )
            {
                sb.append( ',' ).append( ' ' );
            }
            sb.append( joins[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
}

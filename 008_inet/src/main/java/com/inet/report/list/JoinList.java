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
 * This List contains all 'path'-Objects from the report.
 */
public final class JoinList implements Externalizable, Cloneable {

    private final Object lock = new Object();

    /**
     * Internal Object array.
     */
    private Join[] joins;

    /**
     * Internal count.
     */
    private int size;

    /**
     * Stays 0 when the list is created through the public constructor.
     */
    private int growth;

    /**
     * Constructs a new empty JoinList with an initial capacity of 10.
     */
    public JoinList() {
        this( 10, 0 );
    }
    
    /**
     * Collects all TableSources from the joins in this list.  
     * @param db the database
     * @return A TableSourceList with all table sources of the joins
     * @throws ReportException 
     */
    public TablesourceList collectTableSources(DatabaseTables db) throws ReportException {
        TablesourceList retTableSources = new TablesourceList();

        // Each table source appears once, in order of first use, with the source of each join
        // before its target. Duplicates are found with TablesourceList.contains.
        for(int i = 0; i < size(); i++) {
            Join join = get(i);

            TableSource primary = join.getSourceTableSource();
            TableSource foreign = join.getTargetTableSource();
            if(!retTableSources.contains( primary )) {
                retTableSources.addElement( primary );
            }
            
            if(!retTableSources.contains( foreign )) {
                retTableSources.addElement( foreign );
            }
        }
        return retTableSources;
        
    }

    /**
     * Constructs a new empty JoinList with the given initialCapacity.
     *
     * @param capacity The initial capacity of the list.
     * @param cap the growth passed to ObjectList.computeMinCapacity
     */
    JoinList(int capacity, int cap) {
        joins = new Join[capacity];
        // capacity only sets the initial array length. cap is the growth argument for
        // ObjectList.computeMinCapacity.
        growth = cap;
    }

    /**
     * Get the Object at the specified index.
     *
     * @param index The index.
     * @return The Object at the specified index.
     * @throws ArrayIndexOutOfBoundsException when the Object does not exist at this index.
     */
    public final Join get(int index) {
        // A negative index fails on the array access.
        if ( index<size ) return joins[index];
        throw new ArrayIndexOutOfBoundsException( index );
    }

    /**
     * Set the internal total capacity of the ObjectList.
     *
     * @param capacity The capacity to set to. If the internal array contains
     *                 more items than the size specified, they are truncated.
     */
    public final void setCapacity( int capacity ) {
        // Shrinking below the size drops the trailing joins without resetting their references.
        if ( capacity<size ) {
            size = capacity;
        }
        if ( capacity!=joins.length ) {
            Join[] newItems = new Join[capacity];
            System.arraycopy( joins, 0, newItems, 0, size );
            joins = newItems;
        }
    }

    /**
     * Ensure the current capacity is at least the minimum capacity required.
     * This method will extend the capacity if required.
     *
     * @param minCap The minimum capacity needed.
     */
    private final void ensureCapacity( int minCap ) {
        int newsize = ObjectList.computeMinCapacity( minCap, joins.length, growth );

        if ( newsize!=joins.length ) {
            setCapacity( newsize );
        }
    }

    /**
     * Add a Object to the list.
     * <p>update references of this join and its tables.
     *
     * @param o The Object to add.
     */
    public final void add( Join o ) {
        if ( size>=joins.length ) {
            ensureCapacity( size+1 );
        }
        // The size is raised only after the references of the join have been updated.
        joins[size] = o;
        o.resetReferences();
        o.setReferences();
        size++;
    }

    /**
     * Removes the Join at the specified index.
     * It is like "delete" in the reference count, also decrements the references to this join and its tables.
     *
     * @param index The index to remove from.
     * @return The removed Join
     */
    public final Join removeAt( int index ) {
        // index must be below size. The tail shifts left by one, and the freed last slot is
        // cleared so no stale reference stays.
        Join res = joins[index];
        if ( index<size-1 ) {
            System.arraycopy( joins, index+1, joins, index, size-index-1 );
        }
        res.resetReferences();
        joins[--size] = null;
        return res;
    }

    /**
     * Returns the current size of the list.
     *
     * @return the number of elements currently in the list.
     */
    public final int size() {
        return size;
    }

    /**
     * Truncates the list to a specific size.
     *
     * @param newSize the new size of the list.
     */
    public final void truncate( int newSize ) {
        // Clears the dropped slots, but unlike removeAt their references are not reset. A newSize
        // above size makes the slots up to it read as null.
        for ( int i = newSize; i<size; i++ ) {
            joins[i] = null;
        }
        ensureCapacity( newSize );
        size = newSize;
    }

    /**
     * Empty the list.
     */
    public final void clear() {
        truncate( 0 );
    }

    /**
     * Writes the list externally.
     *
     * @param out the stream to write to.
     * @throws java.io.IOException if something went wrong writing the list.
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( size );
        for ( int i = 0; i<size; i++ ) {
            out.writeObject( joins[i] );
        }
    }

    /**
     * Read the list externally.
     *
     * @param in the stream to read from.
     * @throws java.io.IOException    if something went wrong reading the list.
     * @throws ClassNotFoundException if an external Class could not be found.
     */
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        size = in.readInt();
        // A null or too short array is replaced, and a longer one is reused.
        if ( joins==null || joins.length<size ) {
            joins = new Join[size];
        }

        for ( int i = 0; i<size; i++ ) {
            joins[i] = (Join)in.readObject();
        }
    }

    /**
     * Returns the index of an Object.
     *
     * @param obj The Object to search for.
     * @return The index of the Object, or -1 if not found.
     */
    public final int indexOf( Join obj ) {
        if ( obj==null ) {
            return -1;
        }
        // Compares by identity and returns the first match, so a join added twice is found at its
        // lower index.
        for ( int i = 0; i<joins.length; i++ ) {
            if ( obj==joins[i] ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes an Object from the list. If the Object does not exist, the request is ignored.
     * It is like "delete" in the reference count, also decrements the references to this join and its tables.
     *
     * @param o The Object to remove.
     * @see #removeAt
     */
    public final void remove( Join o ) {
        int index = indexOf( o );
        if ( index<0 ) {
            return;
        }
        // removeAt also resets the references of the removed join.
        removeAt( index );
    }

    /**
     * a vector containing this elements. 
     * @return contains this elements. 
     */
    public final Vector toVector() {
        Vector v = new Vector( size );
        for ( int i = 0; i<size; i++ ) {
            v.addElement( joins[i] );
        }
        return v;
    }

    /**
     * @param join the join to look for
     * @return <code>true</code> if this list contains the join as element
     */
    public final boolean contains( Join join ) {
        return indexOf( join )>=0;
    }

    /**
     * Clone the list. The Joins themselves are not cloned.
     *
     * @see java.lang.Object#clone()
     */
    public final Object clone() {
        JoinList c;
        try {
            c = (JoinList)super.clone();
        } catch ( CloneNotSupportedException e ) {
            throw new InternalError();
        }
        // The clone gets its own array but shares the Join objects, and their references are not
        // touched.
        Join[] copy = new Join[joins.length];
        System.arraycopy( joins, 0, copy, 0, size );
        c.joins = copy;
        return c;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append( '(' );
        for ( int i = 0; i<size; i++ ) {
            if ( i>0 )
                buf.append( ',' ).append( ' ' );
            buf.append( joins[i] );
        }
        buf.append( ')' );
        return buf.toString();
    }
}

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
 * List of Join objects.
 * <p>
 * This is not synchronized, so don't modify from several threads at the same time.
 */
public final class JoinList implements Externalizable, Cloneable {

    /**
     * Not used by any method shown here; the list itself takes no locks.
     */
    private final Object lock = new Object();

    /**
     * Actual list of join. This array may be larger than {@link #count}.
     * 
     */
    private Join[] joins;

    /**
     * Actual number of joins in the list
     * 
     */
    private int count;

    /**
     * capacity increment, amount of element to add to array size if add() is
     * done
     * 
     */
    private int capacityIncrement;

    /**
     * Create a JoinList with initial capacity of 10.
     * 
     */
    public JoinList() {
        // Capacity 10 with increment 0; ObjectList.computeMinCapacity decides how the array grows
        // when it is full.
        this(10, 0);
    }

    /**
     * Returns a TablesourceList containing the TableSources which are joined by the joins of this list.
     * 
     * @param dbTables DatabaseTables
     * @return TablesourceList
     * @throws ReportException ReportException
     */
    public TablesourceList getTableSources(DatabaseTables dbTables) throws ReportException {
        // Each TableSource appears once, in first-seen order, and for every join its source is
        // added before its target.
        TablesourceList result = new TablesourceList();
        // create TablesourceList
        Join act;
        TableSource source;
        for (int i = 0; i < size(); i++) {
            act = joins[i];
            // order must be left than right
            source = act.getSourceTableSource();
            // Several joins usually share a table, so the contains check keeps the result free of
            // duplicates.
            if (!result.contains(source)) {
                result.addWithRefreshEvent(source);
            }
            source = act.getTargetTableSource();
            if (!result.contains(source)) {
                result.addWithRefreshEvent(source);
            }
        }
        return result;
    }

    /**
     * Constructor
     * @param capacity initial capacity of the join array
     * @param capacityIncrement amount of elements to add to the array size if it is full
     */
    JoinList(int capacity, int capacityIncrement) {
        joins = new Join[capacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Get Join in list
     * 
     * @param index Index in the list
     * @return Join
     */
    public final Join get(int index) {
        // Only the upper bound is checked; a negative index throws from the array access itself.
        if (index < count) {
            return joins[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Set capacity of array for joins. Current size should be smaller!
     * 
     * @param size New size of join array
     */
    public final void setCapacity(int size) {
        // Shrinking below the current count also truncates the list to the new size.
        if (size < count) {
            count = size;
        }
        if (size != joins.length) {
            Join[] nj = new Join[size];
            // Only the live entries are copied; the remaining slots of the new array stay null.
            System.arraycopy(joins, 0, nj, 0, count);
            joins = nj;
        }
    }

    private final void ensureCapacity(int size) {
        int ncap = ObjectList.computeMinCapacity(size, joins.length, capacityIncrement);
        // No reallocation when the computed capacity equals the current array length.
        if (ncap != joins.length) {
            setCapacity(ncap);
        }
    }

    /**
     * Add join to the list.
     * 
     * @param element join to be inserted
     */
    public final void add(Join element) {
        if (count >= joins.length) {
            ensureCapacity(count + 1);
        }
        joins[count] = element;
        // The join's references are reset before they are set again, so it starts from cleared
        // references on every insertion.
        element.resetReferences();
        element.setReferences();
        // Incremented last, so the new join sits at the old count index.
        count++;
    }

    /**
     * Delete the Join at the index.
     * 
     * @param index Index of element to remove.
     * @return removed join.
     */
    public final Join removeAt(int index) {
        Join nt = joins[index];
        // Later joins shift left to stay contiguous; e.g. count 4, index 1: entries 2..3 move to
        // 1..2 and slot 3 is nulled.
        if (index < count - 1) {
            System.arraycopy(joins, index + 1, joins, index, count - index - 1);
        }
        nt.resetReferences();
        // Clearing the vacated last slot stops the array from holding the removed join.
        joins[--count] = null;
        return nt;
    }

    /**
     * Return size of the list.
     * 
     * @return Size of the list
     */
    public final int size() {
        return count;
    }

    /**
     * @param size Number of Joins that should be in this list.
     */
    public final void setSize(int size) {
        // Slots past the new size are nulled; growing leaves the new slots null, so get may then
        // return null.
        for (int i = size; i < count; i++) {
            joins[i] = null;
        }
        ensureCapacity(size);
        count = size;
    }

    /**
     * Clear the list.
     * 
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Write this list to the ObjectOutput.
     * 
     * @param s ObjectOutput
     * @throws IOException in case of io errors
     */
    public final void writeExternal(ObjectOutput s) throws IOException {
        // Stream format is the count followed by each join in order; readExternal reads it back
        // the same way.
        s.writeInt(count);
        for (int i = 0; i < count; i++) {
            s.writeObject(joins[i]);
        }
    }

    /**
     * Read the list from the ObjectInput.
     * 
     * @param s ObjectInput
     * @throws IOException in case of io errors
     * @throws ClassNotFoundException if the class of a read object cannot be found
     */
    public final void readExternal(ObjectInput s) throws IOException, ClassNotFoundException {
        count = s.readInt();
        // An existing array is reused when it is large enough. capacityIncrement is not serialized
        // and keeps its constructor value.
        if ((joins == null) || (joins.length < count)) {
            joins = new Join[count];
        }
        for (int i = 0; i < count; i++) {
            Join rt = (Join)s.readObject();
            joins[i] = rt;
        }
    }

    /**
     * Finds index of specified join. This method will find the join on his
     * handle, it will not search for the same Join.
     * 
     * @param value the Join to be found
     * @return Index Specified index or -1 if Join not found.
     */
    public final int indexOf(Join value) {
        if (value == null) {
            return -1;
        }
        // Comparison is by identity, not equals. The scan covers the whole array, but a non-null
        // value never matches the null slots.
        for (int i = 0; i < joins.length; i++) {
            if (value == joins[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Remove specified join.
     * 
     * @param value Join to be removed
     */
    public final void remove(Join value) {
        // Does nothing for null or for a join that is not in the list.
        int pos = indexOf(value);
        if (pos < 0) {
            return;
        }
        removeAt(pos);
    }

    /**
     * Return this list as a Vector
     * 
     * @return a new Vector containing all elements as a vector
     */
    public final Vector toVector() {
        Vector v = new Vector(count);
        for (int i = 0; i < count; i++) {
            v.addElement(joins[i]);
        }
        return v;
    }

    /**
     * Check for the occurrence of specified join
     * 
     * @param ts Join to check for
     * @return true if list contains specified object
     */
    public final boolean contains(Join ts) {
        return (indexOf(ts) >= 0);
    }

    /**
     * Create a copy.
     * 
     * @return The copy of this list.
     */
    public final Object clone() {
        JoinList cl;
        try {
            cl = (JoinList)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(); // this shouldn't happen, since we
            // are Cloneable
        }
        // Only the array is copied; the clone shares the same Join objects with this list.
        cl.joins = new Join[joins.length];
        System.arraycopy(joins, 0, cl.joins, 0, count);
        return cl;
    }

    /**
     * Display Joins in a list
     * 
     * @return String with joins.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        // Format is "(a, b, c)"; an empty list gives "()".
        buf.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buf.append(',').append(' ');
            }
            buf.append(joins[i]);
        }
        buf.append(')');
        return buf.toString();
    }

}

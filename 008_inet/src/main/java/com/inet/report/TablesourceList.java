/*
 * Keeps TableSource objects in a growable array with an explicit count, much like a Vector.
 * Single-element adds and removals, and the copy constructors, report each change through
 * Fields.fireChange with the affected source's engine and code 3; a removal also calls
 * resetReferences on the removed source. Growth goes through ensureCapacity, which asks
 * ObjectList.computeMinCapacity for a new size and then reallocates through setCapacity. The list
 * serializes itself as a count followed by each element.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public class TablesourceList implements Externalizable, Cloneable {
    /**
     * Backing array; only slots 0 to count-1 are live.
     */
    private TableSource[] tableSources;
    private int count;
    /**
     * Passed to ObjectList.computeMinCapacity when growing; the constructors that take no
     * increment use 0.
     */
    private int capacityIncrement;

    public TablesourceList() {
        this(10);
    }

    public TablesourceList(Vector vector) {
        this(vector.size());
        vector.copyInto(this.tableSources);
        this.count = vector.size();
        // The notification uses the engine of the first source only, and it is skipped when the
        // Vector is empty.
        if (this.count > 0) {
            Fields.fireChange(this.tableSources[0].engine, null, 3);
        }
    }

    public TablesourceList(TablesourceList toCopy) {
        this(toCopy.size());
        System.arraycopy(toCopy.tableSources, 0, this.tableSources, 0, toCopy.count);
        this.count = toCopy.count;
        if (this.count > 0) {
            Fields.fireChange(this.tableSources[0].engine, null, 3);
        }
    }

    public TablesourceList(int initialCapacity) {
        this(initialCapacity, 0);
    }

    public TablesourceList(int initialCapacity, int capacityIncrement) {
        this.tableSources = new TableSource[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    public final TableSource elementAt(int index) {
        if (index < this.count) {
            return this.tableSources[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Reallocates the array to exactly minCapacity slots. If that is below count, count is cut
     * first and the tail is dropped; for example, count 5 and minCapacity 3 leave count 3 in a
     * 3-slot array.
     */
    public final void setCapacity(int minCapacity) {
        if (minCapacity < this.count) {
            this.count = minCapacity;
        }
        if (minCapacity != this.tableSources.length) {
            TableSource[] newarray = new TableSource[minCapacity];
            System.arraycopy(this.tableSources, 0, newarray, 0, this.count);
            this.tableSources = newarray;
        }
    }

    private final void ensureCapacity(int minCapacity) {
        int newCapacity = ObjectList.computeMinCapacity(minCapacity, this.tableSources.length, this.capacityIncrement);
        if (newCapacity != this.tableSources.length) {
            setCapacity(newCapacity);
        }
    }

    public final void addElement(TableSource entry) {
        // Grows only when the array is full; the entry then goes into slot count and count rises
        // by one.
        if (this.count >= this.tableSources.length) {
            ensureCapacity(this.count + 1);
        }
        TableSource[] tableSourceArr = this.tableSources;
        int i = this.count;
        this.count = i + 1;
        tableSourceArr[i] = entry;
        Fields.fireChange(entry.engine, null, 3);
    }

    public final TableSource removeElementAt(int index) {
        TableSource old = this.tableSources[index];
        if (index < this.count - 1) {
            // Shifts the tail left by one. Example: with count 4 and index 1, slots 2 and 3 move
            // to 1 and 2, then slot 3 is cleared and count becomes 3.
            System.arraycopy(this.tableSources, index + 1, this.tableSources, index, (this.count - index) - 1);
        }
        this.tableSources[--this.count] = null;
        old.resetReferences();
        Fields.fireChange(old.engine, null, 3);
        return old;
    }

    public final int size() {
        return this.count;
    }

    /**
     * When shrinking, the dropped slots are cleared first; no change notification or
     * resetReferences is issued for them.
     */
    public final void setSize(int newSize) {
        for (int i = newSize; i < this.count; i++) {
            this.tableSources[i] = null;
        }
        ensureCapacity(newSize);
        this.count = newSize;
    }

    public final void clear() {
        setSize(0);
    }

    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(this.count);
        for (int i = 0; i < this.count; i++) {
            out.writeObject(this.tableSources[i]);
        }
    }

    /**
     * Reuses the existing array when it is large enough, otherwise allocates exactly count slots;
     * reads must follow writeExternal's count-then-elements order.
     */
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        this.count = in.readInt();
        if (this.tableSources.length < this.count) {
            this.tableSources = new TableSource[this.count];
        }
        for (int i = 0; i < this.count; i++) {
            this.tableSources[i] = (TableSource) in.readObject();
        }
    }

    public final int indexOf(TableSource inList) {
        if (inList == null) {
            return -1;
        }
        // Scans the whole backing array, not just up to count, comparing with inList.equals; the
        // first match wins.
        for (int i = 0; i < this.tableSources.length; i++) {
            if (inList.equals(this.tableSources[i])) {
                return i;
            }
        }
        return -1;
    }

    public final void removeElement(TableSource inList) {
        int index = indexOf(inList);
        if (index < 0) {
            return;
        }
        removeElementAt(index);
    }

    public final boolean contains(TableSource element) {
        return indexOf(element) >= 0;
    }

    public final TableSource[] toArray(TableSource[] toArray) {
        // A caller's array is reused only when its length equals count exactly; otherwise a fresh
        // one is made.
        if (toArray == null || toArray.length != this.count) {
            toArray = new TableSource[this.count];
        }
        System.arraycopy(this.tableSources, 0, toArray, 0, this.count);
        return toArray;
    }

    /**
     * Copies references from setList after growing; unlike addElement, it fires no change
     * notification.
     */
    public final void addAll(TablesourceList setList) {
        ensureCapacity(this.count + setList.count);
        System.arraycopy(setList.tableSources, 0, this.tableSources, this.count, setList.count);
        this.count += setList.count;
    }

    @Override
    public final Object clone() {
        TablesourceList fieldlist = null;
        try {
            fieldlist = (TablesourceList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // The clone gets its own array of the same length, but the TableSource objects themselves
        // are shared with this list.
        fieldlist.tableSources = new TableSource[this.tableSources.length];
        System.arraycopy(this.tableSources, 0, fieldlist.tableSources, 0, this.count);
        return fieldlist;
    }

    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        for (int i = 0; i < this.count; i++) {
            if (i > 0) {
                buf.append(',').append(' ');
            }
            buf.append(this.tableSources[i]);
        }
        buf.append(')');
        return buf.toString();
    }
}

package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * This class implements a list of database fields.
 */
public final class DatabaseFieldList implements Externalizable, Cloneable {
    private static final long serialVersionUID = -2940819826970047785L;
    private DatabaseField[] data;
    private int count;
    private int capacityIncrement;
    /**
     * Duplicates are rejected by default; addElement checks identity and then name, ignoring case.
     */
    private boolean allowsDuplicatedEntries = false;

    /**
     * Constructs an empty list with an internal data array of size 10, its capacity increment is 0.
     */
    public DatabaseFieldList() {
        this(10);
    }

    /**
     * Constructs a list containing the elements of the specified vector,
     * in the order they are returned by the vector's iterator.
     * The 'List' instance has an internal data array of the size of arg, its capacity increment is 0.
     * @param vec a vector with elements to be inserted into this 'List' instance.
     */
    public DatabaseFieldList(Vector vec) {
        this(vec.size());
        // The array is sized exactly to the vector, so copyInto fills it completely and count
        // matches.
        vec.copyInto(data);
        count = vec.size();
    }

    /**
     * Constructs a list containing the elements of the specified DatabaseFieldList,
     * in the order they are returned by the DatabaseFieldList's iterator.
     * The 'DatabaseFieldList' instance has an internal data array of the size of arg, its capacity increment is 0.
     * @param list a DatabaseFieldList with elements to be inserted into this 'DatabaseFieldList' instance.
     */
    public DatabaseFieldList(DatabaseFieldList list) {
        this(list.size());
        // Only the live entries of the source are copied; the new array has no spare capacity.
        System.arraycopy(list.data, 0, data, 0, list.count);
        count = list.count;
    }

    /**
     * Constructs an empty list with the specified initial capacity, its capacity increment is 0.
     * @param initialCapacity the initial capacity of the list
     */
    public DatabaseFieldList(int initialCapacity) {
        this(initialCapacity, 0);
    }

    /**
     * Constructs an empty list with the specified initial capacity with
     * the specified capacity increment.
     * @param initialCapacity the initial capacity of the list
     * @param capacityIncrement the amount by which the capacity is
     *                         increased when the list overflows
     */
    public DatabaseFieldList(int initialCapacity, int capacityIncrement) {
        this.data = new DatabaseField[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Allow the list to contain the same element more than once.
     * @param see true to allow duplicated entries.
     */
    public void setAllowDuplicatedEntries(boolean see) {
        allowsDuplicatedEntries = see;
    }

    /**
     * Returns the element at the specified position in this list.
     * @param     index   an index of the element to return.
     * @return    the element at the specified position in this list.
     * @exception ArrayIndexOutOfBoundsException  if there is no such index.
     */
    public final DatabaseField elementAt(int index) {
        // Negative indexes are not checked here and fail with the array's own exception.
        if (index < count) {
            return data[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Set the list capacity or reduce the capacity
     * if the set capacity is less the current capacity.
     * @param  capacity  the new capacity of this list.
     */
    public final void setCapacity(int capacity) {
        // Reducing capacity below the size drops the trailing elements.
        if (capacity < count) {
            count = capacity;
        }
        if (capacity != data.length) {
            DatabaseField[] dataTmp = new DatabaseField[capacity];
            System.arraycopy(data, 0, dataTmp, 0, count);
            data = dataTmp;
        }
    }

    private final void setCapacityMin(int minCapacity) {
        int newCapacity = ObjectList.computeMinCapacity(minCapacity, data.length, capacityIncrement);
        if (newCapacity != data.length) {
            setCapacity(newCapacity);
        }
    }

    /**
     * Adds the specified component to the end of this list, increasing its size by one.
     * @param obj the component to be added.
     */
    public final void addElement(DatabaseField obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        // With duplicates disallowed, a field matching an existing one by instance or by name is
        // silently ignored, leaving the list unchanged.
        if (indexOf(obj) != -1 && !allowsDuplicatedEntries) {
            return;
        }
        if (count >= data.length) {
            setCapacityMin(count + 1);
        }
        data[count++] = obj;
    }

    /**
     * Inserts the specified component into this list at the specified index. Each component
     * in this list with an index greater or equal to the specified index is
     * shifted upward to have an index one greater than the value it had previously.
     * @param obj the object to insert.
     * @param index the position in this list where the new element is to be inserted
     */
    public final void insertElementAt(DatabaseField obj, int index) {
        if (obj == null) {
            throw new NullPointerException();
        }

        // Inserting at index equal to count appends; larger indexes are rejected before any growth
        // happens.
        if (index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Capacity is ensured before shifting so the move of count - index elements one slot up
        // stays inside the array.
        setCapacityMin(count + 1);

        // Elements from index onward move one place up; for an append this copies nothing.
        System.arraycopy(data, index, data, index + 1, count - index);
        data[index] = obj;
        count++;
    }

    /**
     * Removes the element at the arg position in this list.
     * Each component in this list with an index greater than the specified index is
     * shifted downward to have an index equal to its previous index minus 1.
     * If index is equal to 'size' - 1, no shifting is done.
     * @param  index the index of the object to remove.
     * @return The element removed
     */
    public final DatabaseField removeElementAt(int index) {
        // The index is not checked against count, so an index at or beyond size reads a null or
        // fails on the array bound.
        DatabaseField obj = data[index];
        if (index < count - 1) {
            System.arraycopy(data, index + 1, data, index, count - index - 1);
        }
        // The freed last slot is nulled so the array keeps no reference to the removed or shifted
        // field.
        data[--count] = null;
        return obj;
    }

    /**
     * Returns the number of elements included into this vector.
     * @return The number of elements currently included into this vector.
     */
    public final int size() {
        return count;
    }

    /**
     * Sets the size of this list. If the new size is greater than the current
     * list size, new null elements are added to the end of the list.
     * If the new size is less than the current size, all elements at
     * indices from the new size on are set to null.
     * @param  size  the new list size.
     */
    public final void setSize(int size) {
        for (int i = size; i < count; i++) {
            data[i] = null;
        }
        // Growing the size leaves the new slots null; shrinking keeps the current array length
        // unless the capacity policy changes it.
        setCapacityMin(size);
        count = size;
    }

    /**
     * Removes all elements from this list.
     * Now the list is empty.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Writes the size and the elements of this list to the stream.
     * @param out the stream to write to.
     * @throws IOException thrown if class IO problems occurred.
    */
    @Override
    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeObject(data[i]);
        }
    }

    /**
     * Reads the size and the elements of this list from the stream.
     * @param in the stream to read from.
     * @throws IOException thrown if class IO problems occurred.
     * @throws ClassNotFoundException thrown if a class was not found during readObject.
    */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // The array is only replaced when too small, so slots beyond the read count keep whatever
        // they held.
        if (data.length < count) {
            data = new DatabaseField[count];
        }
        for (int i = 0; i < count; i++) {
            data[i] = (DatabaseField)in.readObject();
        }
    }

    /**
     * Returns the index of the given field, first searching for the same instance
     * and then for a field with the same name, ignoring case.
     *
     * @param   elem   the component for which to search.
     * @return  the index of the first occurrence of the argument in this list; returns -1 if the object is not found.
     */
    public final int indexOf(DatabaseField elem) {
        if (elem == null) {
            return -1;
        }
        // The identity scan covers the whole array rather than count; slots past count are null
        // after removal, so they never match a non-null field.
        for (int i = 0; i < data.length; i++) {
            if (data[i] == elem) {
                return i;
            }
        }
        // When no identical instance is found, the lookup falls back to a case-insensitive name
        // match, so a different field with the same name counts as present.
        return indexOf(elem.getName());
    }

    /**
     * Returns the index of the first field whose name equals the given name, ignoring case.
     *
     * @param name the name to search the field.
     * @return  the index of the first occurrence of the field with the given name in this list; returns -1 if the object is not found.
     */
    public final int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < data.length; i++) {
            // Passing null to equalsIgnoreCase yields false, so empty slots are skipped without a
            // separate check.
            if (name.equalsIgnoreCase(data[i] != null ? data[i].getName() : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first field whose short name equals the given name, ignoring case.
     *
     * @param name the name to search the field.
     * @return  the index of the first occurrence of the field with the given name in this list; returns -1 if the object is not found.
     */
    public final int indexOfShortName(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < data.length; i++) {
            // Same scan as the name lookup but against the short name, so two fields can match
            // differently by name and short name.
            if (name.equalsIgnoreCase(data[i] != null ? data[i].getShortName() : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of an argument from this list.
     * @param  elem  the component to be removed.
     */
    public final void removeElement(DatabaseField elem) {
        final int index = indexOf(elem);
        if (index < 0) {
            return;
        }
        removeElementAt(index);
    }

    /**
     * Converts this instance to a vector.
     * @return The vector with the same elements of this List.
     */
    public final Vector toVector() {
        Vector vec = new Vector(count);
        for (int i = 0; i < count; i++) {
            vec.addElement(data[i]);
        }
        return vec;
    }

    /**
     * Tests if the specified object is included into this vector.
     * @param obj the object to search for.
     * @return true if obj is included into this vector, false otherwise.
     */
    public final boolean contains(DatabaseField obj) {
        return indexOf(obj) >= 0;
    }

    /**
     * Tests if a field with the specified name is included into this vector.
     * @param name the name to search for.
     * @return true if a field with the specified name is included into this vector, false otherwise.
     */
    public final boolean contains(String name) {
        return indexOf(name) >= 0;
    }

    /**
     * Get a field with the specified name.
     * @param name the name of the field.
     * @return the field.
     */
    public final DatabaseField get(String name) {
        int index = indexOf(name);
        // The found index is always below count, since slots past count are null and cannot match
        // a non-null name.
        return index >= 0 ? elementAt(index) : null;
    }

    /**
     * Converts this instance to an array.
     * @return The array with the same elements of this List.
     */
    public final DatabaseField[] toArray() {
        // The fresh array already has the exact length, so toArray(o) fills it instead of
        // allocating again.
        return toArray(new DatabaseField[count]);
    }

    /**
     * Converts this instance to a {@link FieldList} instance.
     * @return The {@link FieldList} instance with the same elements of this List.
     */
    public final FieldList toFieldList() {
        // Copying through addElement on the target keeps the order of this list.
        FieldList fl = new FieldList(this.count);
        for (int i = 0; i < this.size(); i++) {
            fl.addElement(this.elementAt(i));
        }
        return fl;
    }

    /**
     * Converts this instance to an array.
     * @param  o the new array with same size.
     * @return The array with the same elements of this List.
     */
    public final DatabaseField[] toArray(DatabaseField[] o) {
        // A given array of the wrong length is not filled; a new one is returned instead, so
        // callers must use the return value.
        if (o == null || o.length != count) {
            o = new DatabaseField[count];
        }
        System.arraycopy(data, 0, o, 0, count);
        return o;
    }

    /**
     * Copies the list data into the given array (**see doc on toArray.)
     * @param  o the array to copy into.
     */
    public final void copyInto(DatabaseField[] o) {
        // Unlike toArray, a mismatched array length is an error rather than a reason to allocate.
        if (o == null || o.length != count) {
            throw new RuntimeException();
        }
        System.arraycopy(data, 0, o, 0, count);
    }

    /**
     * Adds all objects from another list to this list.
     * @param  list the list to get the objects.
     */
    public final void addAll(DatabaseFieldList list) {
        // Capacity is reserved up front, but each element still passes through addElement and its
        // duplicate check, so fewer than list.count elements may be added.
        this.setCapacityMin(count + list.count);
        for (int i = 0, size = list.size(); i < size; i++) {
            addElement(list.elementAt(i));
        }

    }

    /**
     * Adds all objects from an array to this list.
     * @param  obj the array to get the objects.
     */
    public final void addAll(DatabaseField[] obj) {
        if (obj == null) {
            return;
        }
        // A null array is ignored; null entries inside it make addElement throw midway, leaving
        // earlier entries added.
        this.setCapacityMin(this.count + obj.length);
        for (int i = 0; i < obj.length; i++) {
            addElement(obj[i]);
        }

    }

    /**
     * Sets the component at the specified index of this list
     * to be the specified objrct. The previous component at
     * that position is discarded.
     * @param obj      what the component is to be set to.
     * @param index the specified index.
     */
    public final void setElementAt(DatabaseField obj, int index) {
        // Unlike addElement, this stores the value without a null or duplicate check.
        if (index < count) {
            data[index] = obj;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * Returns the last component of the list.
     * @return  the last component of the list.
     */
    public final DatabaseField lastElement() {
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return data[count - 1];
    }

    /**
     * Returns a clone of this vector.
     * @return the cloned list.
     */
    @Override
    public final Object clone() {
        try {
            DatabaseFieldList cloned = (DatabaseFieldList)super.clone();
            // The clone gets its own array of the same capacity, so later adds or removes do not
            // affect the original; the fields themselves are shared.
            cloned.data = new DatabaseField[data.length];
            System.arraycopy(data, 0, cloned.data, 0, count);
            return cloned;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(); // wont happen
        }
    }

    /**
     * Returns true if the List is empty, false otherwise.
     * @return  Returns true if the List is empty, false otherwise.
     */
    public final boolean isEmpty() {
        return count == 0;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append('(');

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                result.append(',').append(' ');
            }

            result.append(data[i]);
        }

        result.append(')');
        return result.toString();
    }

    /**
     * Returns the element at the given index.
     * @param     index   the index of the elements to return.
     * @return    the Object at the given index.
     * @exception ArrayIndexOutOfBoundsException if there is no such index.
     */
    public final Object getObjectAt(int index) {
        return elementAt(index);
    }
}

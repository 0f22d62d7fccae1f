package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.DatabaseField;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Specialized collection to store data field objects.
 * 
 * @see ObjectList
 */
public final class DatabaseFieldList implements Externalizable, Cloneable {

    private static final long serialVersionUID = -2940819826970047785L;

    /**
     * If true, the collection can hold a fields several times.
     */
    private boolean allowDuplicates = false;

    /**
     * Contains all values of the collection.
     */
    private DatabaseField[] fields;

    /**
     * Number of elements currently in the collection.
     */
    private int count;

    /**
     * Number of elements added at a time when the capacity of the collection is
     * exceeded.
     */
    private int capacityIncrement;

    /**
     * Constructs an empty DatabaseFieldList.
     */
    public DatabaseFieldList() {
        this(10);
    }

    /**
     * Constructs a DatabaseFieldList from an given array list.
     * 
     * @param vec
     *            the Vector from which the DatabaseFieldList is to be
     *            constructed.
     */
    public DatabaseFieldList(Vector vec) {
        // The Vector's size is used as the initial capacity, so the array exactly fits the copied
        // elements.
        this(vec.size());
        // Elements are copied straight from the Vector, so null entries and duplicates are not
        // checked.
        vec.copyInto(fields);
        this.count = vec.size();
    }

    /**
     * Constructs an DatabaseFieldList from an given DatabaseFieldList.
     * 
     * @param elnew
     *            the DatabaseFieldList from which the returned DatabaseFieldlList
     *            is to be constructed.
     */
    public DatabaseFieldList(DatabaseFieldList elnew) {
        this(elnew.size());
        System.arraycopy(elnew.fields, 0, fields, 0, elnew.count);
        this.count = elnew.count;
    }

    /**
     * Constructs an empty DatabaseFieldList with the specified initial capacity.
     * 
     * @param initialcap
     *            initial maximum number of elements which can be stored without
     *            increasing the capacity.
     */
    public DatabaseFieldList(int initialcap) {
        this(initialcap, 0);
    }

    /**
     * Constructs an empty DatabaseFieldList with the specified initial capacity
     * and increment size.
     * 
     * @param initialcap
     *            initial maximum number of elements, which can be stored
     *            without increasing the capacity.
     * @param capIncr
     *            the number of elements to add if the capacity is exceeded.
     */
    public DatabaseFieldList(int initialcap, int capIncr) {
        fields = new DatabaseField[initialcap];
        this.capacityIncrement = capIncr;
    }

    /**
     * Only add consults this flag; insert and addAll(DatabaseFieldList) through add behave
     * differently: insert never checks duplicates.
     */
    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Returns the field at the index.
     * 
     * @param index
     *            to the field in the collection, beginning with 0.
     * @return the DatabaseField
     */
    public final DatabaseField getField(int index) {
        // Only the upper bound is checked; a negative index throws from the array access itself.
        if (index < count)
            return fields[index];
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Sets the basic collection max size.
     * 
     * @param size
     *            maximum number of values the collection is able to receive
     *            without resize.
     */
    public final void setCapacity(int size) {
        // Shrinking below count truncates the list, so the fields past the new size are dropped.
        if (size < count) {
            // Garbage Collection
            count = size;
        }
        if (size != fields.length) {
            DatabaseField tempDatabaseFieldArray[] = new DatabaseField[size];
            System.arraycopy(fields, 0, tempDatabaseFieldArray, 0, count);
            fields = tempDatabaseFieldArray;
        }
    }

    /**
     * Sets the minimum size necessary to receive the new values.
     * 
     * @param minCap
     *            minimum number or values the collection is able to receive
     *            after resize.
     */
    private final void ensureCapacity(int minCap) {
        int newCap = ObjectList.computeMinCapacity(minCap, fields.length, capacityIncrement);
        if (newCap != fields.length)
            setCapacity(newCap);
    }

    /**
     * Inserts an new element at the end of the collection.
     * 
     * @param field
     *            the element which inserted into the collection.
     */
    public final void add(DatabaseField field) {
        if (field == null) {
            throw new NullPointerException();
        }

        // A field counts as a duplicate if it is the same object, or if another field has the same
        // name ignoring case; such a field is silently ignored unless duplicates are allowed.
        if (indexOf2(field) == -1 || allowDuplicates) {
            if (count >= fields.length)
                ensureCapacity(count + 1);
            fields[count] = field;
            count++;
        }
    }

    /**
     * Inserts an new element at a given position.
     * 
     * @param field
     *            the new element to be inserted at the given position.
     * @param index
     *            position at which the new element is to be inserted in the
     *            collection.
     */
    public final void insert(DatabaseField field, int index) {
        if (field == null) {
            throw new NullPointerException();
        }
        // Unlike add, insert performs no duplicate check, so it can place a second field with the
        // same name in the list.
        if (index > count)
            throw new ArrayIndexOutOfBoundsException(index);
        ensureCapacity(count + 1);
        System.arraycopy(fields, index, fields, index + 1, count - index);
        fields[index] = field;
        count++;
    }

    /**
     * Removes the given object from the collection.
     * 
     * @param index
     *            the index of an object element which be removed from the
     *            collection.
     * @return the object element which was removed from the collection.
     */
    public final DatabaseField removeAt(int index) {
        // No bounds check against count; an index at or past count returns a stale or null slot
        // and still decrements count.
        DatabaseField spr = fields[index];
        if (index < count - 1)
            System.arraycopy(fields, index + 1, fields, index, count - index - 1);
        fields[--count] = null;
        return spr;
    }

    /**
     * Returns the number of non-empty elements in the collection.
     * 
     * @return the number of values currently stored in the collection.
     */
    public final int size() {
        return count;
    }

    /**
     * Sets the new size for the collection, this count which will be ensured to
     * an possibly adding of new values. By resizing of the collection from
     * bigger sizes to smaller the last fields are set to empty.
     * 
     * @param size
     *            new maximum size of the collection
     */
    public final void setSize(int size) {
        // Slots from the new size up to the old count are nulled before shrinking, so the dropped
        // fields are not kept reachable.
        for (int i = size; i < count; i++) {
            fields[i] = null;
        }
        ensureCapacity(size);
        count = size;
    }

    /**
     * Removes all fields of the list.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Writes out the collection fields to Object Output Stream.
     * 
     * @param out
     *            ObjectOutput stream.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(count);

        for (int i = 0; i < count; i++)
            out.writeObject(fields[i]);
    }

    /**
     * Reads in the collection fields from Object Input Stream.
     * 
     * @param in
     *            ObjectInput stream.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws ClassNotFoundException
     *             Class of a serialized object cannot be found.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stored count is trusted as is; allowDuplicates and capacityIncrement are not
        // serialized and keep their current values.
        count = in.readInt();

        if (fields.length < count)
            fields = new DatabaseField[count];

        for (int i = 0; i < count; i++)
            fields[i] = (DatabaseField)in.readObject();
    }

    /**
     * Returns the position of the given object element in the collection. field
     * attribute objects and not of names
     * 
     * @param field
     *            object element to be searched in the collection.
     * @return the index of the element in the collection or -1 if the element,
     *         does not exists in it.
     */
    public final int indexOf2(DatabaseField field) {
        if (field == null) {
            return -1;
        }
        // First checks for the same object, then falls back to a case-insensitive name match, so a
        // different field with an equal name also returns that index.
        for (int i = 0; i < fields.length; i++) {
            if (field == fields[i]) {
                return i;
            }
        }
        return indexOf(field.getName());
    }

    /**
     * Returns the position of the given field in the collection using the
     * fullName.
     * 
     * @param fullName
     *            field full object name be searched in the collection.
     * @return the index of the element in the collection or -1 if the element,
     *         does not exists in it.
     */
    public final int indexOf(String fullName) {
        String second;
        if (fullName == null) {
            return -1;
        }
        // Scans the whole backing array; null slots give a null name, which equalsIgnoreCase
        // treats as no match.
        for (int i = 0; i < fields.length; i++) {
            second = (fields[i] != null) ? fields[i].getName() : null;
            if (fullName.equalsIgnoreCase(second)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the position of the given field in the collection using the
     * shortName.
     * 
     * @param shortName
     *            field shot object name to be searched in the collection.
     * @return the index of the element in the collection or -1 if the element,
     *         does not exists in it.
     */
    public final int indexOfShortName(String shortName) {
        String second;
        if (shortName == null) {
            return -1;
        }
        for (int i = 0; i < fields.length; i++) {
            // Same scan as indexOf(String), but it compares short names; the first
            // case-insensitive match wins.
            second = (fields[i] != null) ? fields[i].getShortName() : null;
            if (shortName.equalsIgnoreCase(second)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the given object from the collection.
     * 
     * @param field
     *            the object element which be removed from the collection.
     */
    public final void remove(DatabaseField field) {
        // Because of the name fallback in indexOf2, this can remove a different field that shares
        // the same name.
        int index = indexOf2(field);
        if (index < 0) {
            return;
        }
        removeAt(index);
    }

    /**
     * Returns a vector containing all fields of the collection.
     * 
     * @return a new created vector containing all fields of the collection
     *         ordered by insert in ascending order.
     */
    public final Vector toVector() {
        Vector v = new Vector(count);
        for (int i = 0; i < count; i++)
            v.addElement(fields[i]);
        return v;
    }

    /**
     * Determines whether the given element exists in the collection.
     * 
     * @param field
     *            the object to find in the collection.
     * @return <code>true</code> if a given element exists in the collection
     *         otherwise <code>false</code>.
     */
    public final boolean contains2(DatabaseField field) {
        return indexOf2(field) >= 0;
    }

    /**
     * Determines whether the given element exists in the collection.
     * 
     * @param fullName
     *            the object to find in the collection.
     * @return <code>true</code> if a given element exists in the collection
     *         otherwise <code>false</code>.
     */
    public final boolean contains(String fullName) {
        return indexOf(fullName) >= 0;
    }

    /**
     * Returns the field according to the given name.
     * 
     * @param fullName
     *            the field full name
     * @return the field object or null if the field not exist in the collection
     */
    public final DatabaseField getFieldByName(String fullName) {
        int i = indexOf(fullName);
        return (i >= 0) ? getField(i) : null;
    }

    /**
     * Returns the array of fields of the collection.
     * 
     * @return a new array containing all fields of the collection in the same
     *         order as they are stored in the collection. The order is same as
     *         the order the fields between the index position 0 and the count.
     *         Note that the maximum size of the collection is possible larger
     *         than the count.
     */
    public final DatabaseField[] toArray() {
        return toArray(new DatabaseField[count]);
    }

    /**
     * Converts a DatabaseFieldList into an FieldList.
     *
     * @return A FieldList that has the same fields as the
     *         DatabaseFieldList.
     */
    public final FieldList toFieldCollection() {
        // The new list starts with exactly count slots, so the loop fills it without growing.
        FieldList fieldList = new FieldList(count);
        for (int i = 0; i < size(); i++) {
            fieldList.add(getField(i));
        }
        return fieldList;
    }

    /**
     * Copies an array in the given copyTo array.
     * 
     * @param copyTo
     *            the array in which the array is copied. If the copyTo argument
     *            is not the same size as the array, the function will create a
     *            new array and modify the reference of the copyTo argument to
     *            the newly created array.
     * @return the array given or a new created array referenced by reference of
     *         the copyTo argument.
     */
    public final DatabaseField[] toArray(DatabaseField copyTo[]) {
        if (copyTo == null || copyTo.length != count) {
            copyTo = new DatabaseField[count];
        }
        System.arraycopy(fields, 0, copyTo, 0, count);
        return copyTo;
    }

    /**
     * Copies an array in the given copyTo array.
     * 
     * @param copyTo
     *            the array in which the array is copied. Parameter must be of
     *            the same size as the collection.
     */
    public final void copyInto(DatabaseField copyTo[]) {
        if (copyTo != null && copyTo.length == count)
            System.arraycopy(fields, 0, copyTo, 0, count);
        else
            throw new RuntimeException();
    }

    /**
     * Appends the given collection of fields to this field list.
     * 
     * @param appendStrings
     *            the collection of field to be appended. This cannot be null.
     */
    public final void addAll(DatabaseFieldList appendStrings) {
        // The capacity is reserved for all incoming fields, but add may skip duplicates, which can
        // leave unused slots.
        ensureCapacity(count + appendStrings.count);
        for (int i = 0, size = appendStrings.size(); i < size; i++) {
            add(appendStrings.getField(i));
        }
    }

    /**
     * Appends the given array of fields to this field list.
     * 
     * @param strings
     *            the array of fields to be appended, may be null.
     */
    public final void addAll(DatabaseField[] strings) {
        if (strings == null)
            return;
        // Null entries in the array make add throw NullPointerException partway through, leaving
        // the fields added before it in the list.
        ensureCapacity(count + strings.length);
        for (int i = 0; i < strings.length; i++) {
            add(strings[i]);
        }
    }

    /**
     * Sets the value at the index.
     * 
     * @param f
     *            the new value of the field.
     * @param index
     *            to the field in the collection, beginning with 0.
     */
    public final void setField(DatabaseField f, int index) {
        if (index < count)
            fields[index] = f;
        else
            throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Returns the last element of the collection.
     * 
     * @return the last inserted element in the collection.
     */
    public final DatabaseField last() {
        // If the list is empty, this reads index -1 and throws.
        return fields[count - 1];
    }

    /**
     * Creates and returns a copy of this object (only the fields of the
     * DatabaseFieldList class).
     * 
     * @return a clone of this instance. The clone can be modified independently
     *         as the original.
     */
    @Override
    public final Object clone() {
        DatabaseFieldList fl = null;
        try {
            fl = (DatabaseFieldList)super.clone();
        } catch (CloneNotSupportedException e) {
            // Will never happen
            throw new IllegalStateException();
        }
        // The clone gets its own array of the same capacity, but the DatabaseField objects are
        // shared; allowDuplicates is copied too.
        fl.fields = new DatabaseField[fields.length];
        System.arraycopy(fields, 0, fl.fields, 0, count);
        return fl;
    }

    /**
     * Determines whether list is empty or not empty
     * 
     * @return <code>true</code> if the collection is not empty otherwise
     *         <code>false</code>.
     */
    public final boolean isEmpty() {
        return (count == 0);
    }

    public final Object getObjectAt(int index) {
        return getField(index);
    }

    /**
     * Convert the content of the collection to string representation.
     * 
     * @return the textual representation of the fields.
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',').append(' ');
            sb.append(fields[i]);
        }
        sb.append(')');
        return sb.toString();
    }
}

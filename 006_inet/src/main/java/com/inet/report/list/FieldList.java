package com.inet.report.list;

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
 * A list of fields.
 */
public final class FieldList implements Externalizable, Cloneable {

    /**
     * Backing array. Only slots below count are live; slots from count to the end are kept null by
     * removeAt and setSize.
     */
    private DatabaseField[] fields;

    /**
     * growth is the fixed capacity step; 0 or less means the capacity doubles instead.
     */
    private int count, growth;

    /**
     * When false, add drops a field that indexOf already finds, by identity or by name ignoring
     * case.
     */
    private boolean allowDuplicates = false;

    /**
     * Creates a new field list with initial capacity of 10.
     */
    public FieldList() {
        this(10);
    }

    /**
     * Creates a new field list with the specified initial capacity.
     *
     * @param initialCapacity initial field list size
     */
    public FieldList(int initialCapacity) {
        this(initialCapacity, 0);
    }

    /**
     * Creates a new field list with the specified initial capacity and the specified capacity increment.
     *
     * @param initialCapacity initial field list size
     * @param capacityIncrement capacity increment
     */
    public FieldList(int initialCapacity, int capacityIncrement) {
        fields = new DatabaseField[initialCapacity];
        growth = capacityIncrement;
    }

    /**
     * Sets the ability to add a field if already contained in the FieldList.
     *
     * @param allowDuplicates true if duplicates should be allowed, false if not.
     */
    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    /**
     * Returns a field from the specified index.
     *
     * @param index the index
     * @return the field from index
     */
    public final DatabaseField get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return fields[index];
    }

    /**
     * Sets its internal array to the specified array size.
     *
     * @param size the needed size of the fields array
     */
    public final void shrinkArray(int size) {
        // Truncates count first so that the copy below never reads past the new size.
        if (size < count) {
            count = size;
        }
        if (size != fields.length) {
            DatabaseField[] copy = new DatabaseField[size];
            System.arraycopy(fields, 0, copy, 0, count);
            fields = copy;
        }
    }

    /**
     * Increases the internal array size to the specified capacity.
     *
     * @param nextSize the capacity to ensure.
     */
    private void ensureCapacity(int nextSize) {
        // Grows by steps of growth until nextSize fits, or doubles starting from 1 for an empty
        // array. Example: length 10, nextSize 11, no growth gives 20. It also shrinks an array
        // longer than 100000 that is more than twice nextSize, down to nextSize plus growth or
        // nextSize times two.
        int next = fields.length;
        if (nextSize > next) {
            if (growth > 0) {
                do {
                    next += growth;
                } while (next < nextSize);
            } else {
                if (next == 0) {
                    next = 1;
                }
                do {
                    next *= 2;
                } while (next < nextSize);
            }
        } else if (next > 100000 && next > 2 * nextSize) {
            if (growth > 0) {
                next = nextSize + growth;
            } else {
                next = nextSize * 2;
            }
        }

        if (next != fields.length) {
            shrinkArray(next);
        }
    }

    /**
     * Adds a field object to the list.
     *
     * @param field add field
     */
    public final void add(DatabaseField field) {
        if (field == null) {
            throw new NullPointerException();
        }
        // The duplicate check runs before the allowDuplicates flag, so the search over the whole
        // array always takes place.
        if (indexOf(field) == -1 || allowDuplicates) {
            if (count >= fields.length) {
                // Grows only when the array is full. Without this, the store below would throw on
                // a zero-capacity list.
                ensureCapacity(count + 1);
            }
            fields[count] = field;
            count++;
        }
    }

    /**
     * Remove the field at the specified position.
     *
     * @param index the index of the field to remove
     * @return the DatabaseField object at the specified position
     */
    public final DatabaseField removeAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Later slots shift down one place and the freed last slot is set to null.
        DatabaseField field = fields[index];
        if (index < count - 1) {
            System.arraycopy(fields, index + 1, fields, index, count - index - 1);
        }
        fields[--count] = null;
        return field;
    }

    /**
     * Returns the number of fields in this list.
     *
     * @return the number of fields in this list
     */
    public final int size() {
        return count;
    }

    /**
     * Set the count of fields in this list.
     *
     * @param size the count of fields in this list
     */
    public final void setSize(int size) {
        // Clears the dropped slots before resizing, so that a smaller array does not keep stale
        // references.
        for (int i = size; i < count; i++) {
            fields[i] = null;
        }
        // May also shrink a large array when size drops far below capacity.
        ensureCapacity(size);
        this.count = size;
    }

    /**
     * Removes all of the elements from this FieldList. The list will be empty after this call returns.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Write this FieldList into the serialized LIB format.
     *
     * @param out the object output
     * @throws IOException An exception to indicate serialization problems
     */
    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeObject(fields[i]);
        }
    }

    /**
     * Read this FieldList from the serialized LIB format.
     *
     * @param in the object input
     * @throws IOException An exception to indicate deserialization problems
     * @throws ClassNotFoundException A class loading problem
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reuses the current array when it is large enough; otherwise a new array of exactly count
        // slots is made.
        count = in.readInt();
        if (fields.length < count) {
            fields = new DatabaseField[count];
        }
        for (int i = 0; i < count; i++) {
            fields[i] = (DatabaseField)in.readObject();
        }
    }

    /**
     * Searches this FieldList for the specified field, first by identity and then by name.
     *
     * @param field the field to search
     * @return the index of the field, or -1 if this list does not contain it
     */
    public final int indexOf(DatabaseField field) {
        if (field == null) {
            return -1;
        }
        // Identity is matched first, over the full array length. Null slots past count never equal
        // a non-null field.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) {
                return i;
            }
        }
        // Falls back to a case-insensitive name match, so a different field object with the same
        // name counts as contained.
        return indexOfName(field.getName());
    }

    /**
     * Searches this FieldList for the specified field name and returns the index of the first occurrence.
     *
     * @param fieldName the name of the field to search
     * @return the index of the first occurrence of the give field name, or -1 if this list does not contain this field
     *         name
     */
    public final int indexOfName(String fieldName) {
        if (fieldName == null) {
            return -1;
        }
        for (int i = 0; i < fields.length; i++) {
            // A null slot gives a null argument, and equalsIgnoreCase returns false for it.
            if (fieldName.equalsIgnoreCase(fields[i] != null ? fields[i].getName() : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches this FieldList for the specified field short name and returns the index of the first occurrence.
     *
     * @param fieldName the short name of the field to search
     * @return the index of the first occurrence of the give field short name, or -1 if this list does not contain this
     *         field short name
     */
    public final int indexOfShortName(String fieldName) {
        if (fieldName == null) {
            return -1;
        }
        for (int i = 0; i < fields.length; i++) {
            if (fieldName.equalsIgnoreCase(fields[i] != null ? fields[i].getShortName() : null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of the specified field from this FieldList, if it is present. If the specified
     * field is not present, this FieldList is unchanged.
     *
     * @param field field to be removed from this FieldList, if present
     */
    public final void remove(DatabaseField field) {
        int index = indexOf(field);
        if (index < 0) {
            return;
        }
        removeAt(index);
    }

    /**
     * Check if the specified field are contained in this FieldList.
     *
     * @param field the field to search for
     * @return true if the specified field exists otherwise false
     */
    public final boolean contains(DatabaseField field) {
        return indexOf(field) >= 0;
    }

    /**
     * Check if a field with the specified name is contained in this FieldList.
     *
     * @param shortName the field name to search for
     * @return true if a field with the specified name exists otherwise false
     */
    public final boolean containsName(String shortName) {
        return indexOfName(shortName) >= 0;
    }

    /**
     * Return the first field with the specified name.
     *
     * @param shortName the field name to search for
     * @return the field with the name otherwise null
     */
    public final DatabaseField getByName(String shortName) {
        int index = indexOfName(shortName);
        return index >= 0 ? get(index) : null;
    }

    /**
     * Returns an array containing all of the elements in this list in proper sequence (from first to last element).
     *
     * @return an array containing all of the elements in this list in proper sequence
     */
    public final DatabaseField[] toArray() {
        return toArray(new DatabaseField[count]);
    }

    /**
     * Returns an List containing all of the elements in this list in proper sequence (from first to last element).
     *
     * @return a list containing all of the elements in this list in proper sequence
     */
    public final List<Field> asList() {
        List<Field> fieldList = new ArrayList<Field>(count);

        for (int i = 0; i < size(); i++) {
            fieldList.add(get(i));
        }

        return fieldList;
    }

    /**
     * Returns an array containing all of the elements in this list in proper sequence (from first to last element).
     * If the specified array has exactly the size of this list, it is returned therein. Otherwise, a new array is
     * allocated with the size of this list.
     *
     * @param dest the array into which the field of this list are to be stored, if it has the right size; otherwise, a
     *            new array is allocated for this purpose.
     * @return an array containing the elements of the list
     */
    public final DatabaseField[] toArray(DatabaseField[] dest) {
        if (dest == null || dest.length != count) {
            dest = new DatabaseField[count];
        }
        System.arraycopy(fields, 0, dest, 0, count);
        return dest;
    }

    /**
     * Adds all of the fields of the specified FieldList to this FieldList. The new fields will appear in the FieldList
     * in the order of the specified FieldList.
     *
     * @param fieldList the FieldList whose fields are to be added to this list.
     */
    public final void addAll(FieldList fieldList) {
        // Pre-sizes once for the worst case. Duplicates skipped by add leave that space unused.
        int size = fieldList.size();
        ensureCapacity(count + fieldList.count);
        for (int i = 0; i < size; i++) {
            add(fieldList.get(i));
        }
    }

    /**
     * Adds all of the fields of the specified Field-Array to this FieldList. The new fields will appear in the FieldList
     * like the sorting of the specified array.
     *
     * @param newFields the Field-Array whose fields are to be added to this list.
     */
    public final void addAll(DatabaseField[] newFields) {
        if (newFields == null) {
            return;
        }
        ensureCapacity(count + newFields.length);
        for (int i = 0; i < newFields.length; i++) {
            add(newFields[i]);
        }
    }

    /**
     * Replaces the field at the specified position in this list with the specified field.
     *
     * @param field field to be stored at the specified position
     * @param index index of the field to replace
     */
    public final void set(DatabaseField field, int index) {
        // Only the upper bound is checked here; a negative index fails on the array access
        // instead.
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        fields[index] = field;
    }

    /**
     * Returns a shallow copy of this FieldList. (The fields themselves are not cloned.)
     *
     * @return a shallow copy of this FieldList instance
     */
    public final Object clone() {
        FieldList copy;
        try {
            copy = (FieldList)super.clone();
        } catch (CloneNotSupportedException e) {
            // this shouldn't happen, since we are Cloneable
            throw new IllegalStateException();
        }
        // The clone gets its own array of the same capacity, so later adds and removes on either
        // list do not affect the other.
        copy.fields = new DatabaseField[fields.length];
        System.arraycopy(fields, 0, copy.fields, 0, count);

        return copy;
    }

    /**
     * Returns a string representation of this FieldList. The string representation consists of a list of the fields.
     * The field are separated by a comma with an space afterwards.
     *
     * @return a string representation of this list.
     */
    public final String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buffer.append(',').append(' ');
            }
            buffer.append(fields[i]);
        }
        buffer.append(')');
        return buffer.toString();
    }

    /**
     * Log list of columns.
     */
    public void logColumns() {
        // Any failure while reading field details is logged at info level and does not stop the
        // caller.
        if (BaseUtils.isDebug()) {
            int type;
            String s;
            try {
                for (int i = 0; i < size(); i++) {
                    type = get(i).getValueType();
                    s = get(i).getShortName();
                    if (get(i).getName() != null) {
                        s = get(i).getName();
                    }
                    BaseUtils.debug("FieldList Column: " + i + " name: " + s + " type: " + type);
                }
            } catch (Throwable t) {
                BaseUtils.info(t);
            }
        }
    }

}

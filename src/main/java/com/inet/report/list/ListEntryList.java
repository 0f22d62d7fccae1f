package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.PathSegment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Specialized collection for a report list entry.
 * 
 * @see ObjectList
 */
public final class ListEntryList implements Externalizable, Cloneable {

    private final static long serialVersionUID = 4215162566836490147L;

    /**
     * This lock is created per instance and is not copied by clone; see getID.
     */
    private Object idLock = new Object();

    /**
     * Contains all values of the collection.
     */
    private PathSegment[] elements;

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
     * Constructs an empty list, as required for externalization.
     */
    public ListEntryList() {
        this(0);
    }

    /**
     * Constructs a list from an given list.
     * 
     * @param elnew
     *            the list from which the returned list is to be
     *            constructed.
     */
    public ListEntryList(ListEntryList elnew) {
        // The size constructor fills every slot with a new PathSegment, and the arraycopy then
        // overwrites all of them with the source's entries, so the freshly made segments are
        // discarded.
        this(elnew.size());
        System.arraycopy(elnew.elements, 0, elements, 0, elnew.count);
        this.count = elnew.count;
    }

    /**
     * construct a list and fill it with new empty entries
     * 
     * @param size
     *            the number of entries
     */
    public ListEntryList(int size) {
        // Unlike the other lists, this constructor starts full: count equals size, and every slot
        // holds a new empty PathSegment.
        elements = new PathSegment[size];
        for (int i = 0; i < size; i++) {
            elements[i] = new PathSegment();
        }
        count = size;
    }

    /**
     * Returns the value at the index.
     * 
     * @param index
     *            to the value in the collection, beginning with 0.
     * @return the value
     */
    public final PathSegment getElement(int index) {
        // Only the upper bound is checked here; a negative index throws from the array access
        // itself.
        if (index < count)
            return elements[index];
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
        // Shrinking below count truncates the list, so the elements past the new size are dropped.
        if (size < count) {
            // Garbage Collection
            count = size;
        }
        if (size != elements.length) {
            PathSegment tempPathSegmentArray[] = new PathSegment[size];
            System.arraycopy(elements, 0, tempPathSegmentArray, 0, count);
            elements = tempPathSegmentArray;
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
        // capacityIncrement is never set in this class, so it is always 0 when passed here.
        int newCap = ObjectList.computeMinCapacity(minCap, elements.length, capacityIncrement);
        if (newCap != elements.length)
            setCapacity(newCap);
    }

    /**
     * Inserts an new element at the end of the collection.
     * 
     * @param pathSegment
     *            the element which inserted into the collection.
     */
    public final void add(PathSegment pathSegment) {
        // The array grows only when it is full; a list created with size 0 has capacity 0, so the
        // first add always grows it.
        if (count >= elements.length)
            ensureCapacity(count + 1);
        elements[count] = pathSegment;
        count++;
    }

    /**
     * Inserts an new element at a given position.
     * 
     * @param pathSegment
     *            the new element to be inserted at the given position.
     * @param index
     *            position at which the new element is to be inserted in the
     *            collection.
     */
    public final void insert(PathSegment pathSegment, int index) {
        if (index > count)
            throw new ArrayIndexOutOfBoundsException(index);
        // Growth is requested on every insert; ensureCapacity leaves the array alone when it is
        // already large enough.
        ensureCapacity(count + 1);
        // Shifts the tail right by one, for example with count 3 and index 1, slots 1 and 2 move
        // to 2 and 3.
        System.arraycopy(elements, index, elements, index + 1, count - index);
        elements[index] = pathSegment;
        count++;
    }

    /**
     * Removes the element in the collection under the index and returns it
     * 
     * @param index
     *            position at which an element is to be removed.
     * @return the object element which was removed from the collection.
     */
    public final PathSegment removeAt(int index) {
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        PathSegment spr = elements[index];
        if (index < count - 1)
            System.arraycopy(elements, index + 1, elements, index, count - index - 1);
        // Clears the vacated last slot so the array keeps no reference to the removed element.
        elements[--count] = null;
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
        // elements are not kept reachable.
        for (int i = size; i < count; i++) {
            elements[i] = null;
        }
        // When growing, slots from the old count up to size stay null and become visible through
        // getElement.
        ensureCapacity(size);
        count = size;
    }

    /**
     * Removes all elements of the list.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Convert the content of the collection to string representation.
     * 
     * @return the textual representation of the objects.
     */
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',').append(' ');
            sb.append(elements[i]);
        }
        sb.append(')');
        return sb.toString();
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
            out.writeObject(elements[i]);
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
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The stored count is trusted as is; the array is reallocated only when it is too small,
        // and existing extra slots are kept.
        count = in.readInt();

        if (elements.length < count)
            elements = new PathSegment[count];

        for (int i = 0; i < count; i++)
            elements[i] = (PathSegment)in.readObject();
    }

    /**
     * Returns the position of the given object element in the collection,
     * compared with equals.
     * 
     * @param element
     *            object element to be searched in the collection.
     * @return the index of the element in the collection or -1 if the element,
     *         does not exists in it.
     */
    public final int indexOf(PathSegment element) {
        if (element == null) {
            return -1;
        }
        // Scans the whole backing array rather than just the first count slots, so entries past
        // count can also match.
        for (int i = 0; i < elements.length; i++) {
            if (element.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the given object from the collection.
     * 
     * @param element
     *            the object element which be removed from the collection.
     */
    public final void remove(PathSegment element) {
        int index = indexOf(element);
        if (index < 0) {
            return;
        }
        removeAt(index);
    }

    /**
     * Returns a vector containing all values of the collection.
     * 
     * @return a new created vector containing all values (expr.) of the
     *         collection ordered by insert in ascending order.
     */
    public final Vector toVector() {
        Vector v = new Vector(count);

        for (int i = 0; i < count; i++)
            v.addElement(elements[i]);

        return v;
    }

    /**
     * Determines whether the given element exists in the collection.
     * 
     * @param element
     *            the object to find in the collection.
     * @return <code>true</code> if a given element exists in the collection
     *         otherwise <code>false</code>.
     */
    public final boolean contains(PathSegment element) {
        return indexOf(element) >= 0;
    }

    /**
     * Returns the array of values of the collection.
     * 
     * @return a new array containing all values of the collection in same the
     *         order as they are stored in the collection. The order is same as
     *         the order the values between the index position 0 and the count.
     *         Note that the maximum size of the collection is possible larger
     *         than the count.
     */
    public final PathSegment[] toArray() {
        return toArray(new PathSegment[count]);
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
    public final PathSegment[] toArray(PathSegment copyTo[]) {
        // The caller's array is reused only when its length equals count exactly; otherwise a new
        // array is returned.
        if (copyTo == null || copyTo.length != count) {
            copyTo = new PathSegment[count];
        }
        System.arraycopy(elements, 0, copyTo, 0, count);

        return copyTo;
    }

    /**
     * Copies an array in the given copyTo array.
     * 
     * @param copyTo
     *            the array in which the array is copied. Parameter must be of
     *            the same size as the collection.
     */
    public final void copyInto(PathSegment copyTo[]) {
        // Any null or wrongly sized target is rejected with a bare RuntimeException, and nothing
        // is copied.
        if (copyTo != null && copyTo.length == count)
            System.arraycopy(elements, 0, copyTo, 0, count);
        else
            throw new RuntimeException();
    }

    /**
     * Appends the given collection to this list.
     * 
     * @param appendElements
     *            the collection to be appended. This cannot be null.
     */
    public final void addAll(ListEntryList appendElements) {
        // Fails with NullPointerException when the argument is null. The elements are copied by
        // reference, without any duplicate check.
        ensureCapacity(count + appendElements.count);
        System.arraycopy(appendElements.elements, 0, elements, count, appendElements.count);
        count += appendElements.count;
    }

    /**
     * Sets the value at the index.
     * 
     * @param pathSegment
     *            the new value of the element.
     * @param index
     *            to the value in the collection, beginning with 0.
     */
    public final void setElement(PathSegment pathSegment, int index) {
        if (index < count)
            elements[index] = pathSegment;
        else
            throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Returns the last element of the collection.
     * 
     * @return the last inserted element in the collection.
     */
    public final PathSegment last() {
        // If the list is empty, this reads index -1 and throws.
        return elements[count - 1];
    }

    /**
     * Creates and returns a copy of this object (only the fields of this
     * class).
     * 
     * @return a clone of this instance. The clone can be modified independently
     *         as the original.
     */
    @Override
    public final Object clone() {
        ListEntryList fl = null;
        try {
            fl = (ListEntryList)super.clone();
            fl.idLock = new Object();
        } catch (CloneNotSupportedException e) {
            // Will never happen
            throw new IllegalStateException();
        }
        // The clone gets its own array with the same capacity, but the PathSegment objects inside
        // it are still shared.
        fl.elements = new PathSegment[elements.length];
        System.arraycopy(elements, 0, fl.elements, 0, count);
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

    /**
     * Returns an ID object which is unique to the list. The ID can be
     * used to synchronize different sources that use the same list.
     * 
     * @return The ID object. Note that this method does not return a String.
     *         Intead it returns an Object. This can be used within a
     *         synchronized block: synchronized(list.getID()) { ... do
     *         some stuff... }
     */
    public final Object getID() {
        // Use this object as a lock to synchronize callers; the list itself performs no
        // synchronization.
        return idLock;
    }

    public final Object getObjectAt(int index) {
        return getElement(index);
    }
}

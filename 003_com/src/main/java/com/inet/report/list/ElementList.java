package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.Element;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Specialized collection of report elements.
 *
 * The collection is backed by an array, which will be resized when necessary.
 * The size of the backing array determines the maximum number of values that
 * the collection can hold without resizing. The count specifies the current
 * number of values in the collection.
 */
public final class ElementList implements Externalizable, Cloneable {

    private static final long serialVersionUID = 8674702487800932441L;

    /**
     * This lock is replaced by clone, so a clone does not share it with the original.
     */
    private Object idLock = new Object();

    /**
     * Contains all values of the collection.
     */
    private Element[] elements;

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
     * Constructs an empty ElementList.
     */
    public ElementList() {
        // An empty list starts with 10 slots and an increment of 0, which leaves the growth rule
        // to ObjectList.computeMinCapacity.
        this(10);
    }

    /**
     * Constructs an ElementList from an given array list.
     * 
     * @param vec
     *            the Vector from which the ElementList is to be constructed.
     */
    public ElementList(Vector vec) {
        this(vec.size());
        // The Vector's size is used as the capacity, so the array exactly fits the copied
        // elements, nulls included.
        vec.copyInto(elements);
        this.count = vec.size();
    }

    /**
     * Constructs an ElementList from an given ElementList.
     * 
     * @param elnew
     *            the ElementList from which the returned ElementList is to be
     *            constructed.
     */
    public ElementList(ElementList elnew) {
        this(elnew.size());
        System.arraycopy(elnew.elements, 0, elements, 0, elnew.count);
        this.count = elnew.count;
    }

    /**
     * Constructs an empty ElementList with the specified initial capacity.
     * 
     * @param initialcap
     *            initial maximum number of elements which can be stored without
     *            increasing the capacity.
     */
    public ElementList(int initialcap) {
        this(initialcap, 0);
    }

    /**
     * Constructs an empty ElementList with the specified initial capacity and
     * increment size.
     * 
     * @param initialcap
     *            initial maximum number of elements, which can be stored
     *            without increasing the capacity.
     * @param capIncr
     *            the number of elements to add if the capacity is exceeded.
     */
    public ElementList(int initialcap, int capIncr) {
        elements = new Element[initialcap];
        this.capacityIncrement = capIncr;
    }

    /**
     * Returns the value at the index.
     * 
     * @param index
     *            to the element in the collection, beginning with 0.
     * @return the element
     */
    public final Element getElement(int index) {
        // Only the upper bound is checked; a negative index throws from the array access itself.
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
            Element tempElementArray[] = new Element[size];
            System.arraycopy(elements, 0, tempElementArray, 0, count);
            elements = tempElementArray;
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
        int newCap = ObjectList.computeMinCapacity(minCap, elements.length, capacityIncrement);
        if (newCap != elements.length)
            setCapacity(newCap);
    }

    /**
     * Adds an element at the end of the collection.
     * 
     * @param element
     *            the element which inserted into the collection.
     */
    public final void add(Element element) {
        if (count >= elements.length)
            ensureCapacity(count + 1);
        elements[count] = element;
        count++;
    }

    /**
     * Inserts an new element at a given position.
     * 
     * @param element
     *            the new element to be inserted at the given position.
     * @param index
     *            position at which the new element is to be inserted in the
     *            collection.
     */
    public final void insert(Element element, int index) {
        if (index > count)
            throw new ArrayIndexOutOfBoundsException(index);
        ensureCapacity(count + 1);
        // Shifts the tail right by one, for example with count 3 and index 0, slots 0 through 2
        // move to 1 through 3.
        System.arraycopy(elements, index, elements, index + 1, count - index);
        elements[index] = element;
        count++;
    }

    /**
     * Removes the element from the collection.
     * 
     * @param index
     *            the ndex of an element which is removed from the collection.
     * @return the element which is removed from the collection.
     */
    public final Element removeAt(int index) {
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(index);
        Element spr = elements[index];
        if (index < count - 1)
            System.arraycopy(elements, index + 1, elements, index, count - index - 1);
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
        // The stored count is trusted as is; the array is replaced only when it is too small.
        count = in.readInt();

        if (elements.length < count)
            elements = new Element[count];

        for (int i = 0; i < count; i++)
            elements[i] = (Element)in.readObject();
    }

    /**
     * Returns the position of the given element in the collection.
     * 
     * @param element
     *            element to be searched in the collection.
     * @return the index of the element in the collection or -1 if the element,
     *         does not exist in it.
     */
    public final int indexOf(Element element) {
        if (element == null) {
            return -1;
        }
        // Scans the whole backing array using equals, so matching depends on how Element defines
        // equality.
        for (int i = 0; i < elements.length; i++) {
            if (element.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the given element from the collection.
     * 
     * @param element
     *            the element which be removed from the collection.
     * @return the removed element or null if it was not in the collection.
     */
    public final Element remove(Element element) {
        int index = indexOf(element);
        if (index < 0) {
            return null;
        }
        return removeAt(index);
    }

    /**
     * Returns a vector containing all elements of the collection.
     * 
     * @return a new created vector containing all elements of the collection
     *         ordered by insert in ascending order.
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
    public final boolean contains(Element element) {
        return indexOf(element) >= 0;
    }

    /**
     * Returns the array of elements of the collection.
     * 
     * @return a new array containing all elements of the collection in same the
     *         order as they are stored in the collection. The order is same as
     *         the order the fields between the index position 0 and the count.
     *         Note that the maximum size of the collection is possible larger
     *         than the count.
     */
    public final Element[] toArray() {
        return toArray(new Element[count]);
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
    public final Element[] toArray(Element copyTo[]) {
        if (copyTo == null || copyTo.length != count) {
            copyTo = new Element[count];
        }
        System.arraycopy(elements, 0, copyTo, 0, count);
        return copyTo;
    }

    /**
     * Copies the elements in the given copyTo array.
     * 
     * @param copyTo
     *            the array in which the elements are copied. Parameter must be
     *            of the same size as the collection.
     */
    public final void copyInto(Element copyTo[]) {
        if (copyTo != null && copyTo.length == count)
            System.arraycopy(elements, 0, copyTo, 0, count);
        else
            throw new RuntimeException();
    }

    /**
     * Appends the given collection of fields to this field list.
     * 
     * @param appendElements
     *            the collection of field to be appended.
     */
    public final void addAll(ElementList appendElements) {
        // Fails with NullPointerException when the argument is null. The elements are copied by
        // reference.
        ensureCapacity(count + appendElements.count);
        System.arraycopy(appendElements.elements, 0, elements, count, appendElements.count);
        count += appendElements.count;
    }

    /**
     * Sets the value at the index.
     * 
     * @param field
     *            the new value of the field.
     * @param index
     *            to the field in the collection, beginning with 0.
     */
    public final void setElement(Element field, int index) {
        if (index < count)
            elements[index] = field;
        else
            throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Returns the last element of the collection.
     * 
     * @return the last inserted element in the collection.
     */
    public final Element last() {
        // If the list is empty, this reads index -1 and throws.
        return elements[count - 1];
    }

    /**
     * Creates and returns a copy of this object (only the fields of the
     * ElementList class).
     * 
     * @return a clone of this instance. The clone can be modified independent
     *         as the original.
     */
    @Override
    public final Object clone() {
        ElementList fl = null;
        try {
            fl = (ElementList)super.clone();
            fl.idLock = new Object();
        } catch (CloneNotSupportedException e) {
            // Will never happen
            throw new IllegalStateException();
        }
        // The clone gets its own array and lock, but the Element objects are shared with the
        // original.
        fl.elements = new Element[elements.length];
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
     * Returns an ID object which is unique to the ELementList. The ID can be
     * used to synchronize different sources that use the same ElementList.
     * 
     * @return The ID object. Note that this method does not return a String.
     *         Intead it returns an Object. This can be used within a
     *         synchronized block: synchronized(elementList.getID()) { ... do
     *         some stuff... }
     */
    public final Object getID() {
        // Use this object as a lock to synchronize callers; the list itself performs no
        // synchronization.
        return idLock;
    }

    /**
     * Returns the Object at the position.
     * 
     * @param index
     *            to the Object in the collection, beginning with 0.
     * @return the Object (Element)
     */
    public final Object getObjectAt(int index) {
        return getElement(index);
    }

    /**
     * Adds an element sorted with respect to its x and y coordinate.
     * 
     * @param pe
     *            a positionable element to add
     * @return the position at which the element is added
     */
    public final int addSorted(Element pe) {
        // Assumes the list is already sorted by x, then y; addSorted keeps that order only if
        // every addition goes through it.
        int x = pe.getX(), y = pe.getY();
        int i;

        for (i = 0; i < count; i++) {
            // compare x-coordinates and y (if necessary)
            Element ePos = elements[i];
            // Inserts before the first element that is larger, so an element with equal x and y
            // goes after the existing ones; for example (5,3) lands after (5,3) and before (5,4).
            if (x < ePos.getX() || (x == ePos.getX() && y < ePos.getY())) {
                insert(pe, i);
                return i;
            }
        }
        // if x-coordinate is not smaller than any other add at the end
        add(pe);
        // After the loop, i equals count from before the add, which is the index the element was
        // appended at.
        return i;
    }
}

package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.Element;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * This class implements a list of report elements.
 */
public final class ElementList implements Externalizable, Cloneable {
    private static final long serialVersionUID = 8674702487800932441L;
    /**
     * The ID is a fresh object per instance and is not serialized or copied by clone, so identity
     * comparison tells instances apart.
     */
    private Object ID = new Object();
    private Element[] data;
    private int count;
    private int capacityIncrement;

    /**
     * Constructs an empty list with an internal data array of size 10, its capacity increment is 0.
     */
    public ElementList() {
        this(10);
    }

    /**
     * Constructs a list containing the elements of the specified vector,
     * in the order they are returned by the vector's iterator.
     * The 'List' instance has an internal data array of the size of arg, its capacity increment is 0.
     * @param vec a vector with elements to be inserted into this 'List' instance.
     */
    public ElementList(Vector vec) {
        this(vec.size());
        // The array is sized exactly to the vector, so copyInto fills it and count matches.
        vec.copyInto(data);
        count = vec.size();
    }

    /**
     * Constructs a list containing the elements of the specified ElementList,
     * in the order they are returned by the ElementList's iterator.
     * The 'ElementList' instance has an internal data array of the size of arg, its capacity increment is 0.
     * @param list a ElementList with elements to be inserted into this 'ElementList' instance.
     */
    public ElementList(ElementList list) {
        this(list.size());
        // Only the live entries of the source are copied; the new list has no spare capacity.
        System.arraycopy(list.data, 0, data, 0, list.count);
        count = list.count;
    }

    /**
     * Constructs an empty list with the specified initial capacity, its capacity increment is 0.
     * @param initialCapacity the initial capacity of the list
     */
    public ElementList(int initialCapacity) {
        this(initialCapacity, 0);
    }

    /**
     * Constructs an empty list with the specified initial capacity with
     * the specified capacity increment.
     * @param initialCapacity the initial capacity of the list
     * @param capacityIncrement the amount by which the capacity is
     *                         increased when the list overflows
     */
    public ElementList(int initialCapacity, int capacityIncrement) {
        this.data = new Element[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    /**
     * Returns the element at the specified position in this list.
     * @param     index   an index of the element to return.
     * @return    the Element at the specified position in this list.
     * @exception ArrayIndexOutOfBoundsException  if there is no such index.
     */
    public final Element elementAt(int index) {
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
            Element[] dataTmp = new Element[capacity];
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
    public final void addElement(Element obj) {
        // Null elements are accepted and stored like any other.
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
    public final void insertElementAt(Element obj, int index) {
        // Inserting at index equal to count appends; larger indexes are rejected before any
        // growth.
        if (index > count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Capacity is ensured before shifting so moving count - index elements up one slot stays
        // inside the array.
        setCapacityMin(count + 1);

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
    public final Element removeElementAt(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        Element obj = data[index];
        if (index < count - 1) {
            System.arraycopy(data, index + 1, data, index, count - index - 1);
        }
        // The freed last slot is nulled so the array keeps no reference to a removed element.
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
        // Growing the size leaves the new slots null; the array length follows the capacity
        // policy.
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
    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // The array is only replaced when too small, so slots beyond the read count keep what they
        // held.
        if (data.length < count) {
            data = new Element[count];
        }
        for (int i = 0; i < count; i++) {
            data[i] = (Element)in.readObject();
        }
    }

    /**
     * Returns the index of the first occurrence of the given argument, testing
     * for equality using the element's equals method.
     *
     * @param   elem   the component for which to search.
     * @return  the index of the first occurrence of the argument in this list; returns -1 if the object is not found.
     */
    public final int indexOf(Element elem) {
        if (elem == null) {
            return -1;
        }
        // The scan covers the whole array; slots past count are null after removals, so equals
        // against them is false for a well-behaved equals.
        for (int i = 0; i < data.length; i++) {
            if (elem.equals(data[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first occurrence of an argument from this list.
     * @param  elem  the component to be removed.
     * @return the component removed from the list, else null
     */
    public final Element removeElement(Element elem) {
        final int index = indexOf(elem);
        if (index < 0) {
            return null;
        }
        // Returns the removed element so callers can tell a removal from a miss, which returns
        // null.
        return removeElementAt(index);
    }

    /**
     * Converts this instance to a vector.
     * @return The vector with the same elements of this List.
     */
    public final Vector toVector() {
        final Vector vec = new Vector(count);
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
    public final boolean contains(Element obj) {
        return indexOf(obj) >= 0;
    }

    /**
     * Converts this instance to an array.
     * @return The array with the same elements of this List.
     */
    public final Element[] toArray() {
        return toArray(new Element[count]);
    }

    /**
     * Converts this instance to an array.
     * @param  o the new array with same size.
     * @return The array with the same elements of this List.
     */
    public final Element[] toArray(Element[] o) {
        // A given array of the wrong length is not filled; a new one is returned, so callers must
        // use the return value.
        if (o == null || o.length != count) {
            o = new Element[count];
        }
        System.arraycopy(data, 0, o, 0, count);
        return o;
    }

    /**
     * Copies the list data into the given array (**see doc on toArray.)
     * @param  o the array to copy into.
     */
    public final void copyInto(Element[] o) {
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
    public final void addAll(ElementList list) {
        // Capacity must cover both lists before the bulk copy writes past the current count; no
        // duplicate checks are made.
        this.setCapacityMin(this.count + list.count);
        System.arraycopy(list.data, 0, this.data, this.count, list.count);
        this.count += list.count;
    }

    /**
     * Sets the component at the specified index of this list
     * to be the specified objrct. The previous component at
     * that position is discarded.
     * @param obj      what the component is to be set to.
     * @param index the specified index.
     */
    public final void setElementAt(Element obj, int index) {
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
    public final Element lastElement() {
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
            ElementList cloned = (ElementList)super.clone();
            cloned.ID = new Object();
            // The clone gets its own array of the same capacity; elements are shared.
            cloned.data = new Element[data.length];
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

    /**
     * Gets a unique ID for this List instance.
     * @return the unique ID of this List instance.
     */
    public final Object getID() {
        // Callers can use this object as a key for this list; it stays the same for the life of
        // the instance.
        return ID;
    }

    /**{@inheritDoc} */
    @Override
    public final String toString() {
        final StringBuilder result = new StringBuilder();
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

    /**
     * Inserts the element before the first element with a larger x position, or with the same
     * x position and a larger y position. If there is no such element, the element is added to the end.
     * @param element the element to insert in the list
     * @return the new index of the element
     */
    public final int insertElementIsAscendingOrder(Element element) {
        // Elements are compared by x first, then y, so an element at x=5,y=2 goes before one at
        // x=5,y=7 and after any at x=4.
        int index = 0;
        int x = element.getX();
        int y = element.getY();
        for (index = 0; index < count; index++) {
            Element element2 = data[index];
            // A tie on both x and y does not insert here, so equal positions keep insertion order
            // and the new element goes after them.
            if ((x < element2.getX()) || (x == element2.getX() && y < element2.getY())) {
                insertElementAt(element, index);
                return index;
            }
        }
        // When no larger position exists, the loop has ended with index equal to count, which is
        // where addElement appends.
        addElement(element);
        return index;
    }
}

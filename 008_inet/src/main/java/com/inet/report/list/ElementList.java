package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.Element;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Eine einfache Liste von Elementen.
 */
public final class ElementList implements Externalizable, Cloneable {

    private Element[]               elements;
    private int                     size;
    private int                     capacityIncrement;

    private final Object            lock= new Object();

    /**
     * Create new ElementList.
     */
    public ElementList() {
        this(10);
    }

    /**
     * Create new ElementList.
     */
    public ElementList(int cap) {
        this(cap, 0);
    }
    public ElementList(int cap, int cui) {
        this.elements= new Element[cap];
        this.capacityIncrement= cui;
    }

    /**
     * Get element at specified position. The index starts at 0 for the first element
     * (like array).
     * @param pos the position to get.
     * @return the element at position pos.
     * @exception ArrayIndexOutOfBoundsException if the pos is smaller than 0
     * or bigger equal than the current count of elements.
     */
    public final Element get(int pos) {
        // Only the upper bound is checked here. A negative pos fails at the array access.
        if (pos < size) {
            return elements[pos];
        } else {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
    }

    /**
     * Sets the capacity how much elements we bring in it. If the new capacity is smaller than the
     * size, the trailing elements are removed. We make an array copy if the capacity changes.
     * We do nothing if we get the same capacity like before.
     * @param cap the new capacity we get.
     */
    public final void setCapacity(int cap) {
        //remove trailing elements
        if (cap < size) size= cap;

        if (cap != elements.length) {
            Element[] o= new Element[cap];
            // Size has already been capped to cap, so the copy never exceeds the new array.
            System.arraycopy(elements, 0, o, 0, size);
            elements= o;
        }
    }

    /**
     * Grant that the ElementList has enough space for at least
     * <tt>minCapacity</tt> elements.
     * @param minCapacity the minimum needed capacity.
     */
    private final void ensureCapacity(int minCapacity) {
        int l= elements.length;
        int capacity= ObjectList.computeMinCapacity(minCapacity, l, capacityIncrement);
        if (capacity != l) {
            setCapacity(capacity);
        }
    }

    /**
     * Append the Element to this ElementList.
     * @param o the element to add.
     */
    public final void add(Element o) {
        // add() accepts null and duplicates, unlike DatabaseFieldList.
        if (size >= elements.length) {
            ensureCapacity(size + 1);
        }
        elements[size]= o;
        size++;
    }

    /**
     * Insert an element into this ElementList at the specified position.
     * @param d element to be inserted.
     * @param pos position at which element is to be inserted.
     * @exception ArrayIndexOutOfBoundsException if pos is larger than the size of this ElementList.
     */
    public final void insert(Element d, int pos) {
        // pos == size is allowed and behaves like an append.
        if (pos > size) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        // Capacity is ensured before the shift so the slot at size exists.
        ensureCapacity(size + 1);
        // The tail from pos moves one step right. For example, size 3 with pos 1 moves 2 elements.
        System.arraycopy(elements, pos, elements, pos + 1, size - pos);
        elements[pos]= d;
        size++;
    }

    /**
     * Remove the element at pos in this ElementList.
     * @param pos the index of the element to be removed.
     * @return the element at pos as it was stored.
     */
    public final Element remove(int pos) {
        if (pos >= size) throw new ArrayIndexOutOfBoundsException(pos);
        Element d= elements[pos];
        // The tail shifts left to close the gap. The last slot is cleared so no stale reference
        // remains.
        if (pos < size - 1) System.arraycopy(elements, pos + 1, elements, pos, size - pos - 1);
        elements[--size]= null;
        return d;
    }

    /**
     * Get the current amount of elements in this ElementList.
     * @return the amount of elements.
     */
    public final int size() {
        return size;
    }


    /**
     * Set the current amount of elements which are contained in this ElementList.
     * The capacity is set to at lest the requested capacity.
     * @param cap the new amount of elements.
     */
    public final void setSize(int cap) {
        // Slots beyond the new size are released before the size drops.
        for (int i= cap; i < size; i++) {
            elements[i]= null;
        }
        ensureCapacity(cap);
        size= cap;
    }

    /**
     * Removes all elements from this ElementList.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Write the ElementList. First write the size and afterwards the
     * contained objects.
     */
    final public void writeExternal(ObjectOutput o) throws IOException {
        // The int count comes first, then each element. readExternal depends on this order.
        o.writeInt(size);
        for (int i= 0; i < size; i++) {
            o.writeObject(elements[i]);
        }
    }

    /**
     * Read the format as written above. First read the size and afterwards generate
     * at least this amount of contained objects.
     */
    final public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        size= in.readInt();
        // The array is reused when large enough. Otherwise it is sized exactly to the read count.
        if (elements.length < size) {
            elements= new Element[size];
        }
        for (int i= 0; i < size; i++) {
            elements[i]= (Element) in.readObject();
        }
    }

    /**
     * Generate the index of specified element in this ElementList. We check
     * about equality (equals) on these objects.
     * @param o the element we search for.
     * @return -1 if the element wasn't found or else the index of the element.
     */
    public final int indexOf(Element o) {
        // This lookup uses equals(), not identity or name.
        if (o == null) return -1;
        for (int i= 0; i < elements.length; i++) {
            if (o.equals(elements[i]))
                return i;
        }
        return -1;
    }

    public final Element remove(Element o) {
        int i= indexOf(o);
        // Returns null when the element is not found, otherwise the removed element.
        if (i < 0) return null;
        return remove(i);
    }

    /**
     * Transform this to a vector. The elements keeps the order as it is
     * stored before.
     * @return a vector representation of this ElementList.
     */
    public final Vector toVector() {
        Vector v= new Vector(size);
        for (int i= 0; i < size; i++) {
            v.addElement(elements[i]);
        }
        return v;
    }

    /**
     * Is the specified element contained in this ElementList? We check about
     * equality (equals) on these objects.
     * @param o the element we search for.
     * @return true if the element exists or else false.
     */
    public final boolean contains(Element o) {
        return indexOf(o) >= 0;
    }

    /**
     * Get a new array which represents this ElementList. The new returned array is not backed
     * by the implementation of this ElementList. The exact type of the array which represents
     * this ElementList is of <code>Element</code>. This method is an bridge between
     * array-based and collection-based API's.
     * @return an array with the same sequence of elements as in this ElementList.
     * In the right order.
     */
    public final Element[] toArray() {
        // Passing null always forces a fresh array of exactly size.
        return this.toArray((Element[])null);
    }
    /**
     * Copy the elements of this ElementList into a specified array of the same type.The first
     * data elements in the array are produced with this list. If the specified array is not
     * in the right format the method creates a new one with this list in an appropriate format.
     * @param o an array is used if it has an appropriate format.
     * @return an array with the same sequence of elements as in this ElementList
     * in the right order and the same type.
     */
    public final Element[] toArray(Element[] o) {
        if (o == null || o.length != size)
            o= new Element[size];
        System.arraycopy(elements, 0, o, 0, size);
        return o;
    }

    /**
     * Appends all of the elements in the specified ElementList.
     * @param l the ElementList containing elements to be added to this
     * ElementList.
     */
    public final void addAll(ElementList l) {
        // The whole batch is reserved first. The source elements are then appended in bulk with no
        // duplicate filtering.
        ensureCapacity(size + l.size);
        System.arraycopy(l.elements, 0, elements, size, l.size);
        size+= l.size;
    }

    /**
     * Generate a flat copy of this ElementList. The capacity of this ElementList is kept in the copy.
     * @return a flat copy of this ElementList.
     */
    @Override
    public final Object clone() {
        ElementList l;
        try {
            l= (ElementList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // The copy gets an array of the same capacity, so the two lists grow independently while
        // sharing elements.
        l.elements= new Element[elements.length];
        System.arraycopy(elements, 0, l.elements, 0, size);
        return l;
    }

    /**
     * The representative string for this ElementList is analog to the ToString-method.
     * @return the string representing this ElementList.
     */
    @Override
    public final String toString() {
        StringBuffer buffer= new StringBuffer();
        buffer.append('(');
        for (int i= 0; i < size; i++) {
            if (i > 0)
                buffer.append(',').append(' ');
            buffer.append(elements[i]);
        }
        buffer.append(')');
        return buffer.toString();
    }
    public final Object getAt(int i) {
        return this.get(i);
    }
    
    /**
     * Inserts the element before the first element with a larger x position
     * (or same x and larger y position), otherwise appends it.
     * @param d the element to insert.
     * @return the index at which the element was inserted.
     */
    public final int insertSorted(Element d) {
        // Elements are ordered by x, then by y. An element equal to an existing one in both x and
        // y goes after it, so equal positions keep their insertion order.
        int x= d.getX();
        int y= d.getY();
        int i;
        for (i= 0; i < size; i++) {
            Element ee= (Element) elements[i];
            if (x < ee.getX() || (x == ee.getX() && y < ee.getY())) {
                this.insert(d, i);
                return i;
            }
        }
        this.add(d);
        // Here i equals the size before add(), which is the index where the element lands.
        return i;
    }
}

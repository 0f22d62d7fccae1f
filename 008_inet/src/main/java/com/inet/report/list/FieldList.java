package com.inet.report.list;

import com.inet.lib.list.ObjectList;
import com.inet.report.Field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Represents a list of fields
 */
public final class FieldList implements Externalizable, Cloneable {

    private Field[]                 fields;
    private int                     size;
    private int                     capacityIncrement;

    private final Object            lock= new Object();

    /**
     * Create new FieldList.
     */
    public FieldList() {
        this(10);
    }

    /**
     * Create new FieldList with FieldList.
     */
    public FieldList( FieldList fieldList) {
        // The capacity equals the source size. The elements are shared, not copied.
        this( fieldList.size());
        System.arraycopy(fieldList.fields, 0, fields, 0, fieldList.size);
        this.size = fieldList.size;
    }
    /**
     * Creates new FieldList with initial size.
     * @param cap 
     */
    public FieldList(int cap) {
        this(cap, 0);
    }
    
    /**
     * Creates new FieldList wit initial size and capacity increment.
     * @param cap
     * @param cui 
     */
    public FieldList(int cap, int cui) {
        // cui is the capacity increment passed to ObjectList.computeMinCapacity.
        this.fields= new Field[cap];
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
    public final Field get(int pos) {
        // Only the upper bound is checked here. A negative pos fails at the array access.
        if (pos < size) {
            return fields[pos];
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

        if (cap != fields.length) {
            Field[] o= new Field[cap];
            // Size has already been capped to cap before this copy.
            System.arraycopy(fields, 0, o, 0, size);
            fields= o;
        }
    }

    /**
     * Grant that the FieldList has enough space for at least
     * <tt>minCapacity</tt> elements.
     * @param minCapacity the minimum needed capacity.
     */
    private final void ensureCapacity(int minCapacity) {
        int l= fields.length;
        int capacity= ObjectList.computeMinCapacity(minCapacity, l, capacityIncrement);
        if (capacity != l) {
            setCapacity(capacity);
        }
    }

    /**
     * Append the Field to this FieldList.
     * @param o the element to add.
     */
    public final void add(Field o) {
        // add() accepts null and duplicate names. contains() is the duplicate check.
        if (size >= fields.length) {
            ensureCapacity(size + 1);
        }
        fields[size]= o;
        size++;
    }

    /**
     * Insert an element into this FieldList at the specified position.
     * @param d element to be inserted.
     * @param pos position at which element is to be inserted.
     * @exception ArrayIndexOutOfBoundsException if pos is larger than the size of this FieldList.
     */
    public final void insert(Field d, int pos) {
        // pos == size is allowed and appends.
        if (pos > size) {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
        ensureCapacity(size + 1);
        // The tail from pos moves one step right into the slot reserved above.
        System.arraycopy(fields, pos, fields, pos + 1, size - pos);
        fields[pos]= d;
        size++;
    }

    /**
     * Remove the element at pos in this FieldList.
     * @param pos the index of the element to be removed.
     * @return the element at pos as it was stored.
     */
    public final Field remove(int pos) {
        if (pos >= size) throw new ArrayIndexOutOfBoundsException(pos);
        Field d= fields[pos];
        // The tail shifts left. The last slot is then nulled and size decremented.
        if (pos < size - 1) System.arraycopy(fields, pos + 1, fields, pos, size - pos - 1);
        fields[--size]= null;
        return d;
    }

    /**
     * Get the current amount of elements in this FieldList.
     * @return the amount of elements.
     */
    public final int size() {
        return size;
    }


    /**
     * Set the current amount of elements which are contained in this FieldList.
     * The capacity is set to at lest the requested capacity.
     * @param cap the new amount of elements.
     */
    public final void setSize(int cap) {
        // Slots beyond the new size are cleared before the size changes.
        for (int i= cap; i < size; i++) {
            fields[i]= null;
        }
        ensureCapacity(cap);
        size= cap;
    }

    /**
     * Removes all elements from this FieldList.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Write the FieldList. First write the size and afterwards the
     * contained objects.
     */
    final public void writeExternal(ObjectOutput o) throws IOException {
        // The int count is written first, then each field. readExternal reads them back in the
        // same order.
        o.writeInt(size);
        for (int i= 0; i < size; i++) {
            o.writeObject(fields[i]);
        }
    }

    /**
     * Read the format as written above. First read the size and afterwards generate
     * at least this amount of contained objects.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        size= in.readInt();
        // The array is reused when large enough, or else allocated exactly to the read size.
        if (fields.length < size) {
            fields= new Field[size];
        }
        for (int i= 0; i < size; i++) {
            fields[i]= (Field) in.readObject();
        }
    }

    /**
     * Generate the index of specified element in this FieldList. We check
     * about equality of the names, ignoring case.
     * @param o the element we search for.
     * @return -1 if the element wasn't found or else the index of the element.
     */
    public final int indexOf(Field o) {
        if (o == null) 
            return -1;
        // The scan runs only up to size and skips null slots. Names are compared ignoring case,
        // and o.getName() is dereferenced.
        for (int i= 0; i < size; i++) {
            if (fields[i] == null)
                continue;
            if( o.getName().equalsIgnoreCase( fields[ i].getName()))
                return i;
        }
        return -1;
    }

    public final void remove(Field o) {
        int i= indexOf(o);
        // An object that is not found leaves the list unchanged.
        if (i < 0) return;
        remove(i);
    }

    /**
     * Transform this to a vector. The elements keeps the order as it is
     * stored before.
     * @return a vector representation of this FieldList.
     */
    public final Vector toVector() {
        Vector v= new Vector(size);
        for (int i= 0; i < size; i++) {
            v.addElement(fields[i]);
        }
        return v;
    }

    /**
     * Is the specified element contained in this FieldList? We check about
     * equality of the names, ignoring case.
     * @param o the element we search for.
     * @return true if the element exists or else false.
     */
    public final boolean contains(Field o) {
        return indexOf(o) >= 0;
    }

    /**
     * Copy the elements of this FieldList into a specified array of the same type.The first
     * data elements in the array are produced with this list. If the specified array is not
     * in the right format the method creates a new one with this list in an appropriate format.
     * @param o an array is used if it has an appropriate format.
     * @return an array with the same sequence of elements as in this FieldList
     * in the right order and the same type.
     */
    public final Field[] toArray(Field[] o) {
        // The passed array is reused only on an exact length match.
        if (o == null || o.length != size)
            o= new Field[size];
        System.arraycopy(fields, 0, o, 0, size);
        return o;
    }

    /**
     * Copies the components of this list into the specified array.
     * @param   anArray   the array into which the components get copied.
     * @exception RuntimeException if the given array is null or its length
     *            differs from the number of elements in this list
     */
    public final void copyInto(Field anArray[]) {
        // Unlike toArray, a mismatched length is not replaced. It throws a RuntimeException
        // instead.
        if (anArray != null && anArray.length == size) {
            System.arraycopy(fields, 0, anArray, 0, size);
            return;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Appends all of the elements in the specified FieldList.
     * @param l the FieldList containing elements to be added to this
     * FieldList.
     */
    public final void addAll(FieldList l) {
        // The source's elements are appended in bulk, including nulls and duplicate names.
        ensureCapacity(size + l.size);
        System.arraycopy(l.fields, 0, fields, size, l.size);
        size+= l.size;
    }

    /**
     * Appends all of the elements in the specified Fields array.
     * @param l the array containing elements to be added to this
     * FieldList.
     */
    public final void addAll(Field[] l) {
        // A null array is ignored.
        if (l == null) 
            return;
        ensureCapacity(size + l.length);
        // The array is copied as-is. Null entries and repeated names are kept.
        System.arraycopy(l, 0, fields, size, l.length);
        size+= l.length;
    }

    /**
     * Replaces the element at the specified position in this FieldList.
     * @param o element which is replaces the former element.
     * @param pos index of the element to replace.
     * @exception ArrayIndexOutOfBoundsException if the pos is smaller than 0
     * or bigger equal than the current count of elements.
     */
    public final void set(Field o, int pos) {
        // Only the upper bound is checked. Null values are accepted.
        if (pos < size) {
            fields[pos]= o;
        } else {
            throw new ArrayIndexOutOfBoundsException(pos);
        }
    }

    /**
     * Generate a flat copy of this FieldList. The capacity of this FieldList is kept in the copy.
     * @return a flat copy of this FieldList.
     */
    @Override
    public final Object clone() {
        FieldList l;
        try {
            l= (FieldList) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // The copy gets its own array of the same capacity. The fields are shared.
        l.fields= new Field[fields.length];
        System.arraycopy(fields, 0, l.fields, 0, size);
        return l;
    }

    /**
     * Checks if the FieldList is empty, which has no elements.
     * @return true if this FieldList has no elements
     */
    public final boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * The representative string for this FieldList is analog to the ToString-method.
     * @return the string representing this FieldList.
     */
    @Override
    public final String toString() {
        // Produces "(a, b)", and "()" for an empty list.
        StringBuffer buffer= new StringBuffer();
        buffer.append('(');
        for (int i= 0; i < size; i++) {
            if (i > 0)
                buffer.append(',').append(' ');
            buffer.append(fields[i]);
        }
        buffer.append(')');
        return buffer.toString();
    }
    public final Object getAt(int i) {
        return this.get(i);
    }
}

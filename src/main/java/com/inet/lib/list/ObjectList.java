/*
 * Growable array of objects modelled on Vector: elements holds the entries and elementCount counts
 * the leading slots in use. Every size change goes through ensureCapacity, which takes its target
 * length from the static computeMinCapacity (StringList uses it too) and reallocates via
 * setCapacity. Removal shifts later entries down and nulls the freed slot. clone gives a separate
 * array and a new identity. Serialization writes only the used entries.
 */
package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public final class ObjectList implements Externalizable, Cloneable {

    private Object[] elements;

    private int elementCount;

    //-- ermöglicht Vergrößerung des Vectors um capacityIncrement-Elemente
    private int capacityIncrement;

    private Object identity = new Object();

    private static final long serialVersionUID = 2840624267663061091L;

    public final Object getObjectAt(int index)
    {
        return elementAt(index);
    }

    public final int size()
    {
        return elementCount;
    }

    public final boolean isEmpty()
    {
        if(elementCount == 0)
            return true;
        return false;
    }

    public final void setSize(int newSize)
    {
        for(int i = newSize; i < elementCount; i++)
            elements[i] = null;

        ensureCapacity(newSize);
        elementCount = newSize;
    }

    public final void clear()
    {
        setSize(0);
    }

    public final void copyInto(Object targetObjects[])
    {
        // The target only needs room for the elements; in a longer array the trailing entries stay
        // untouched.
        if(targetObjects == null || targetObjects.length < elementCount)
            throw new ArrayIndexOutOfBoundsException("copyInto size=" + elementCount + (targetObjects == null ? " array is null" : (" length=" + targetObjects.length)));
        System.arraycopy(elements, 0, targetObjects, 0, elementCount);
    }

    public final void copyInto(Object targetObjects[], int targetOffset)
    {
        // Room is counted from targetOffset: with 5 elements and offset 3 the array must be at
        // least 8 long.
        if(targetObjects == null || targetObjects.length - targetOffset < elementCount)
            throw new ArrayIndexOutOfBoundsException("copyInto size=" + elementCount + (targetObjects == null ? " array is null" : (" length=" + targetObjects.length + "; pos=" + targetOffset)));
        System.arraycopy(elements, 0, targetObjects, targetOffset, elementCount);
    }

    public final void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(elementCount);
        for(int i = 0; i < elementCount; i++) {
            out.writeObject(elements[i]);
        }
    }

    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        elementCount = in.readInt();
        // Keeps the current array when it is big enough, else allocates exactly elementCount
        // slots.
        if(elements.length < elementCount)
            elements = new Object[elementCount];
        for(int i = 0; i < elementCount; i++)
            elements[i] = in.readObject();
    }

    public final Object elementAt(int i) {
        if (i < elementCount)
            return elements[i];
        else
            throw new ArrayIndexOutOfBoundsException(i);
    }

    public final void addElement(Object obj) {
        if (elementCount >= elements.length)
            ensureCapacity(elementCount + 1);
        elements[elementCount] = obj;
        elementCount++;
    }

    public final void insertElementAt(Object obj, int index) {
        if (index > elementCount)
            throw new ArrayIndexOutOfBoundsException(index);
        // Always applies the capacity rule, so inserting into a large, sparsely used array can
        // also shrink it.
        ensureCapacity(elementCount + 1);
        // Moves the tail right by one; at index == elementCount nothing moves and obj is appended.
        System.arraycopy(elements, index, elements, index + 1, elementCount - index);
        elements[index] = obj;
        elementCount++;
    }

    /**
     * Entfernt das Element an dieser Stelle und verschiebt die nachfolgenden Elemente.
     * Der frei gewordene letzte Slot wird auf null gesetzt, damit das Objekt vom GC entfernt werden kann.
     *
     * @param index das Element, das entfernt werden soll
     */
    public final Object removeElementAt(int index)
    {
        if (index >= elementCount)
            throw new ArrayIndexOutOfBoundsException(index);
        Object obj = elements[index];
        // Removing the last element needs no shift; only its slot is cleared below.
        if (index < elementCount - 1)
            System.arraycopy(elements, index + 1, elements, index, (elementCount - index) - 1);
        elements[--elementCount] = null;
        return obj;
    }

    public final int indexOf(Object obj) {
        //-- indexOf liefert immer -1 fuer null-Parameter
        if (obj == null)
        return -1;

        for (int i = 0; i < elements.length; i++)
            if (obj.equals(elements[i]))
                return i;
        return -1;
    }

    /**
     * entfernt das erste Element, das dem Parameter entspricht
     */
    public final boolean removeElement(Object element) {
        //-- bei null kann nicht über equals selektiert werden

        int index = indexOf(element);

        if(index < 0) {
            return false;
        }

        //-- ACHTUNG, wenn <element> doppelt enthalten ist, bleibt das weitere enthalten
        removeElementAt(index);

        return true;
    }

    public final Vector toVector() {
        Vector v = new Vector(elementCount);
        for (int i = 0; i < elementCount; i++) {
            v.addElement(elements[i]);
        }
        return v;
    }

    public final void setCapacity(int newCapacity) {
        // A capacity below elementCount cuts the list; the same length means no reallocation.
        if (newCapacity < elementCount)
            elementCount = newCapacity;
        if (newCapacity != elements.length) {
            Object newObjs[] = new Object[newCapacity];
            System.arraycopy(elements, 0, newObjs, 0, elementCount);
            elements = newObjs;
        }
    }

    public final boolean contains(Object element) {
        if (indexOf(element) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Liefert nicht wirklich Referenzen in das Innere, da die Elemente in ein eigenes Array kopiert werden
     */
    public final Object[] toArray(Object obj[]) {
        // Reused only when exactly elementCount long; otherwise a new array is returned and the
        // caller's array is left unchanged.
        if (obj == null || obj.length != elementCount)
            obj = new Object[elementCount];
        System.arraycopy(elements, 0, obj, 0, elementCount);

        return obj;
    }

    public final Object[] toArray() {
        return toArray(new Object[elementCount]);
    }

    public final void addAll(ObjectList t) {
        // Appends t's entries in order after the existing ones.
        ensureCapacity(elementCount + t.elementCount);

        System.arraycopy(t.elements, 0, elements, elementCount, t.elementCount);
        elementCount += t.elementCount;
    }

    /**
     * Berechnet die neue Kapazitaet: waechst um lenIncrement bzw. durch Verdoppeln,
     * grosse, nur gering ausgelastete Arrays werden verkleinert.
     * @param minCapacity int
     */
    public static final int computeMinCapacity(int minCapacity, int len, int lenIncrement)
    {
        // Growing: with an increment above 0 the length rises in steps (len 10, min 23, increment
        // 5 gives 25); with increment 0 it doubles (len 10, min 11 gives 20), starting from 1 for
        // an empty array, so len 0 and min 3 give 4.
        if(minCapacity > len) {
            if (lenIncrement > 0) {
                do {
                    len += lenIncrement;
                }
                while (len < minCapacity);
            } else {
                if (len == 0)
                    len = 1;
                do {
                    len *= 2;
                }
                while (len < minCapacity);
            }
        } else if(len > 100000 && len > minCapacity * 2) {
            // Shrinking applies only above 100000 slots when less than half are needed: len 200000
            // and min 50000 give 100000 with increment 0, otherwise 50000 plus the increment.
            if (lenIncrement > 0) {
                len = minCapacity + lenIncrement;
            } else {
                len = minCapacity << 1;
            }
        }
        // Equals the input len when neither branch applies, which ensureCapacity treats as no
        // change.
        return len;
    }

    /**
     * Vergroessert das Array bei Bedarf
     * @param minCapacity int
     */
    private final void ensureCapacity(int minCapacity) {
        int newCap;

        // Reallocation is skipped when the computed length matches the current one.
        if ((newCap = computeMinCapacity(minCapacity, elements.length, capacityIncrement)) != elements.length)
            setCapacity(newCap);
    }

    public final void setElementAt(Object value, int index) {
        if (index < elementCount)
            elements[index] = value;
        else
            throw new ArrayIndexOutOfBoundsException(index);
    }

    public final Object lastElement() {
        // An empty list gives index -1 and the access throws ArrayIndexOutOfBoundsException.
        return elements[elementCount - 1];
    }

    public final Object firstElement() {
        return elements[0];
    }

    /**
     * Konstruktor "Vector"
     */
    public ObjectList()
    {
        this(10);
    }

    public ObjectList(Vector oldValue)
    {
        this(oldValue.size());
        // Capacity equals the Vector's size, so its entries fit exactly.
        oldValue.copyInto(elements);
        elementCount = oldValue.size();
    }

    public ObjectList(ObjectList oldObject)
    {
        this(oldObject.size());
        System.arraycopy(oldObject.elements, 0, elements, 0, oldObject.elementCount);
        elementCount = oldObject.elementCount;
    }

    public ObjectList(int initialCapacity)
    {
        this(initialCapacity, 0);
    }

    public ObjectList(int initialCapacity, int capacityIncrement)
    {
        elements = new Object[initialCapacity];
        this.capacityIncrement = capacityIncrement;
    }

    @Override
    public final Object clone() {
        ObjectList v;
        try {
            // super.clone shares the elements array; below it is replaced by a new array of the
            // same length holding the same object references.
            v = (ObjectList) super.clone();
            v.identity = new Object();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        v.elements = new Object[elements.length];
        System.arraycopy(elements, 0, v.elements, 0, elementCount);
        return v;
    }

    /**
     * Returns a fresh object per instance; a clone gets its own.
     */
    public final Object getID()
    {
        return identity;
    }

    @Override
    public final String toString()
    {
        // Elements are printed in their string form, for example (1, x, null); an empty list gives
        // ().
        StringBuffer sb = new StringBuffer();
        sb.append('(');
        for (int i=0; i<elementCount; i++) {
            if(i>0)
               sb.append(',').append(' ');
            sb.append(elements[i]);
        }
        sb.append(')');
        return sb.toString();
    }


}

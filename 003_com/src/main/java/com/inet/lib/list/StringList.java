/*
 * Growable array of strings with a Vector-like API: elements holds the strings and elementCount
 * says how many leading slots are in use. Growing and shrinking go through ensureCapacity, which
 * takes a new length from ObjectList.computeMinCapacity and lets setCapacity reallocate. Besides
 * index access, it offers case-sensitive and case-insensitive lookup, sorting, copying to arrays
 * and Vectors, line-based file save and load, and Externalizable serialization of the used slots.
 * Each instance and each clone has its own identity object, returned by getID.
 */
package com.inet.lib.list;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public final class StringList implements Externalizable, Cloneable {

    /**
     * Elementobjekte halten
     */
    private String[] elements;

    /**
     * Anzahl der gefuellten Zellen
     */
    private int elementCount;
    /**
     * Step used when growing; 0 means the capacity doubles instead, as computed in
     * ObjectList.computeMinCapacity.
     */
    private int capacityIncrement;
    /**
     * New object per instance; clone replaces it, so a copy never shares the original's ID.
     */
    private Object identity = new Object();

    private static final long serialVersionUID = 8534014732794122033L;

    public final String elementAt(int index)
    {
        if(index < elementCount) {
            return elements[index];
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * A capacity below elementCount drops the trailing elements; the array is reallocated only
     * when its length really changes, and only the first elementCount entries are copied.
     */
    public final void setCapacity(int newCapacity)
    {
        if(newCapacity < elementCount)
            elementCount = newCapacity;
        if(newCapacity != elements.length)
        {
            String[] newStrs = new String[newCapacity];
            System.arraycopy(elements, 0, newStrs, 0, elementCount);
            elements = newStrs;
        }
    }

    //-- Berechnung der Kapazitaet wie in ObjectList
    private final void ensureCapacity(int minCapacity)
    {
        // This can also shrink: with 200000 slots, increment 0 and minCapacity 50000 the result is
        // 100000, so setCapacity runs even on a request that does not grow.
        minCapacity = ObjectList.computeMinCapacity(minCapacity, elements.length, capacityIncrement);

        if(minCapacity != elements.length)
            setCapacity(minCapacity);
    }

    public final void addElement(String newElement)
    {
        // Called only when the array is full, so ordinary appends never take the shrinking path.
        if (elementCount >= elements.length)
            ensureCapacity(elementCount + 1);
        elements[elementCount] = newElement;
        elementCount++;
    }

    /**
     * Inserts the specified element as a component in this vector at the specified index.
     * Each element with an index greater or equal to the specified index is shifted upward.
     * @param newElement String
     * @param index int
     */
    public final void insertElementAt(String newElement, int index)
    {
        if (index > elementCount)
            throw new ArrayIndexOutOfBoundsException(index);
        // Unlike addElement, this always applies the capacity rule, so inserting into a very
        // large, sparsely used array may shrink it.
        ensureCapacity(elementCount + 1);
        // Shifts the tail from index one slot to the right; at index == elementCount nothing moves
        // and the call appends.
        System.arraycopy(elements, index, elements, index + 1, elementCount - index);
        elements[index] = newElement;
        elementCount++;
    }

    public final String removeElementAt(int index)
    {
        if (index >= elementCount) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        String element = elements[index];
        if (index < elementCount - 1) {
            System.arraycopy(elements, index + 1, elements, index, elementCount - index - 1);
        }
        elements[--elementCount] = null;
        return element;
    }

    /**
     * Fuegt neue Strings an den hintersten Block an
     */
    public final void addAll(StringList newList)
    {
        ensureCapacity(elementCount + newList.elementCount);

        System.arraycopy(newList.elements, 0, elements, elementCount, newList.elementCount);
        elementCount += newList.elementCount;
    }

    public final void addAll(String others[])
    {
        // A null array is rejected before any capacity change.
        if(others == null)
            throw new RuntimeException();

        ensureCapacity(elementCount + others.length);

        System.arraycopy(others, 0, elements, elementCount, others.length);
        elementCount += others.length;
    }

    public final int indexOf(String element)
    {
        //-- nur case-sensitiv!!!
        //-- null kommt nicht in Betracht!
        if(element == null)
            return -1;

        for(int idx = 0; idx < elementCount; idx++)
            if(element.equals(elements[idx]))
                return idx;

        return -1;
    }

    public final int indexOfIgnoreCase(String element)
    {
        //-- null kommt nicht in Betracht!
        if(element == null)
            return -1;

        for(int index = 0; index < elementCount; index++)
            if(element.equalsIgnoreCase(elements[index]))
                return index;

        return -1;
    }

    public final void removeElement(String element)
    {
        int index = indexOf(element);
        if(index < 0)
            return;
        removeElementAt(index);
    }

    public final Vector toVector()
    {
        Vector v = new Vector(elementCount);
        for(int i = 0; i < elementCount; i++)
            v.addElement(elements[i]);
        return v;
    }

    public final int size()
    {
        return elementCount;
    }

    public final boolean contains(String element)
    {
        if(indexOf(element) >= 0)
            return true;
        return false;
    }

    public final boolean containsIgnoreCase(String element)
    {
        if(indexOfIgnoreCase(element) >= 0)
            return true;
        return false;
    }

    /**
     * Liefert das erste Element, das (ohne Beachtung der Gross-/Kleinschreibung) mehrfach vorkommt,
     * sonst ""
     */
    public final String containsDuplicates()
    {
        // Compares each element with every later one, so the cost grows with the square of the
        // size; for (a, B, b) the result is "B", the first of the matching pair.
        for(int i = 0; i < elementCount; i++) {
            String tmp = elements[i];

            for(int j = i + 1; j < elementCount; j++) {
                if(tmp.equalsIgnoreCase(elements[j]))
                    return tmp;
            }
        }

        return "";
    }

    /**
     * Liefert nicht wirklich Referenzen in das Innere, da die Elemente in ein eigenes Array kopiert werden
     */
    public final String[] toArray()
    {
        return toArray(new String[elementCount]);
    }

    public final String[] toArray(String[] pvals)
    {
        // The given array is reused only when its length equals the size exactly; any other length
        // gets a new array.
        if(pvals == null || pvals.length != elementCount)
            pvals = new String[elementCount];
                    System.arraycopy(elements, 0, pvals, 0, elementCount);
                    return pvals;
    }

    /**
     * Kopiert die Elemente in das uebergebene String-Array, dessen Laenge genau der Anzahl entsprechen muss.
     */
    public final void copyInto(String[] pvals)
    {
        // Unlike toArray, this never allocates: a null or wrongly sized target throws.
        if(pvals == null || pvals.length != elementCount)
            throw new RuntimeException();
                    System.arraycopy(elements, 0, pvals, 0, elementCount);
    }

    public final void setElementAt(String value, int index) {
        if(index < elementCount)
            elements[index] = value;
        else
            throw new ArrayIndexOutOfBoundsException(index);
    }

    public final String lastElement()
    {
        // On an empty list the index is -1 and the array access throws
        // ArrayIndexOutOfBoundsException.
        return elements[elementCount - 1];
    }

    public final void clear()
    {
        setSize(0);
    }

    public final void setSize(int newSize)
    {
        // Slots being cut off are nulled first; setSize(0) on an array above 100000 slots with
        // increment 0 shrinks the capacity to 0.
        for(int i = newSize; i < elementCount; i++)
            elements[i] = null;

        ensureCapacity(newSize);
        elementCount = newSize;
    }

    @Override
    public final Object clone() {
        StringList v;
        try {
            // super.clone copies fields shallowly and would share elements, so a new array of the
            // same length is built below.
            v = (StringList) super.clone();
            v.identity = new Object();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
        v.elements = new String[elements.length];
        System.arraycopy(elements, 0, v.elements, 0, elementCount);
        return v;
    }

    public final boolean isEmpty()
    {
        if(elementCount == 0)
            return true;
        return false;
    }

    public final Object getID()
    {
        return identity;
    }

    @Override
    public final String toString()
    {
        // Output looks like (a, b, c); an empty list gives ().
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

    public final Object getObjectAt(int index)
    {
        return elementAt(index);
    }

    /**
     * Konstruktor "Vector"
     */
    public StringList()
    {
        this(10);
    }

    /**
     * Capacity equals the Vector's size, so copyInto fills the new array exactly.
     */
    public StringList(Vector oldValue)
    {
        this(oldValue.size());
        oldValue.copyInto(elements);
        elementCount = oldValue.size();
    }

    public StringList(String[] str)
    {
        // A null array fails here with NullPointerException, before addAll's own check.
        this(str.length);
        addAll(str);
    }

    public StringList(StringList stringlist)
    {
        this(stringlist.size());
        System.arraycopy(stringlist.elements, 0, elements, 0, stringlist.elementCount);
        elementCount = stringlist.elementCount;
    }

    public StringList(int capacity)
    {
        this(capacity, 0);
    }

    public StringList(int capacity, int increment)
    {
        elements = new String[capacity];
        capacityIncrement = increment;
    }

    public final void save(File file) throws IOException
    {
        // PrintWriter does not throw on write errors, so checkError after close turns a failure
        // into an IOException; a null element is written as the text null.
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        for(int i = 0; i < elementCount; i++)
            writer.println(elements[i]);
        writer.close();
        if(writer.checkError())
            throw new IOException("Could not write file: " + file);
    }

    public final void load(File file) throws IOException
    {
        String line;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        // Lines are appended to the current content, which is not cleared first; a saved string
        // that contains line breaks comes back as several elements.
        for(line = reader.readLine(); line != null; line = reader.readLine())
            addElement(new String(line));
        reader.close();
    }

    public final void writeExternal(ObjectOutput out) throws IOException
    {
        // Only the used slots are written, preceded by their count, which readExternal reads
        // first.
        out.writeInt(elementCount);
        for(int i = 0; i < elementCount; i++) {
            out.writeObject(elements[i]);
        }
    }

    public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        elementCount = in.readInt();
        // The current array is kept when it is big enough; otherwise it is replaced by one with
        // exactly elementCount slots.
        if(elements.length < elementCount)
            elements = new String[elementCount];
        for(int i = 0; i < elementCount; i++)
            elements[i] = (String)in.readObject();
    }

    /**
     * Sortierung
     */
    public final void sort()
    {
        Comparator comparator = new Comparator() {
        public final int compare(Object obj, Object obj1)
        {
            return ((String)obj).compareTo((String)obj1);
        };
        };
        // Only the used range is sorted, by case-sensitive String.compareTo; Arrays.sort on
        // objects is stable, so equal strings keep their order.
        Arrays.sort(elements, 0, elementCount, comparator);
    }
}

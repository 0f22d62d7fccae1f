/*
 * Holds TableSource objects in a growable array where only the first elementCount slots are live.
 * Adding or removing an element, or building the list from a Vector or another list that has
 * entries, calls Fields.update with an element's engine. Capacity changes all go through
 * setCapacity, sometimes via ensureCapacity, which asks ObjectList.newCapacity for the new length.
 * The list can be serialized as a count followed by each element, and cloned into a new array that
 * shares the same element objects.
 */
package com.inet.report;

import com.inet.report.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public class TablesourceList
implements Externalizable, Cloneable
{

    /**
     * Passed to ObjectList.newCapacity when the array must grow; it is 0 unless the two-argument
     * constructor sets it.
     */
    private int capacityIncrement;
    private int elementCount;
    /**
     * Slots at index elementCount and above are not part of the list; removal and setSize set them
     * to null.
     */
    private TableSource elements[];

    public TablesourceList()
    {
        this(10);
    }

    public TablesourceList(Vector vector)
    {
        this(vector.size());
        // copyInto needs the array to hold at least vector.size() entries, which the
        // this(vector.size()) call above provides.
        vector.copyInto(elements);
        elementCount = vector.size();
        if(elementCount > 0)
            Fields.update(elements[0].engine, null, 3);
    }

    public TablesourceList(TablesourceList tablesourcelist)
    {
        this(tablesourcelist.size());
        // Only the live slots of the source are copied, so the new array is exactly the source's
        // size and holds no empty tail.
        System.arraycopy(tablesourcelist.elements, 0, elements, 0, tablesourcelist.elementCount);
        elementCount = tablesourcelist.elementCount;
        if(elementCount > 0)
            Fields.update(elements[0].engine, null, 3);
    }

    public TablesourceList(int i)
    {
        this(i, 0);
    }

    public TablesourceList(int i, int j)
    {
        elements = new TableSource[i];
        capacityIncrement = j;
    }

    public final TableSource elementAt(int i)
    {
        // Only the upper bound is checked here; a negative index fails on the array access
        // instead.
        if(i < elementCount)
            return elements[i];
        else
            throw new ArrayIndexOutOfBoundsException(i);
    }

    /**
     * Shrinking below the live count drops the tail, for example 5 elements with i = 3 leaves 3
     * elements in an array of length 3; if i already equals the array length, nothing is
     * reallocated.
     */
    public final void setCapacity(int i)
    {
        if(i < elementCount)
            elementCount = i;
        if(i != elements.length)
        {
            TableSource atablesource[] = new TableSource[i];
            System.arraycopy(elements, 0, atablesource, 0, elementCount);
            elements = atablesource;
        }
    }

    // resizes the array to the capacity computed from the requested size and the capacity increment
    private final void ensureCapacity(int i)
    {
        int j = ObjectList.newCapacity(i, elements.length, capacityIncrement);
        if(j != elements.length)
            setCapacity(j);
    }

    public final void addElement(TableSource tablesource)
    {
        // Grows only when the array is full, so each append into free slots costs no copy.
        if(elementCount >= elements.length)
            ensureCapacity(elementCount + 1);
        elements[elementCount++] = tablesource;
        Fields.update(tablesource.engine, null, 3);
    }

    /**
     * Removal shifts the later elements down by one, for example count 4 and index 1 moves the
     * elements at 2 and 3 to 1 and 2, clears slot 3 and leaves count 3. The removed source then
     * has its references reset before Fields.update is called.
     */
    public final TableSource removeElementAt(int i)
    {
        TableSource tablesource = elements[i];
        if(i < elementCount - 1)
            System.arraycopy(elements, i + 1, elements, i, elementCount - i - 1);
        elements[--elementCount] = null;
        tablesource.resetReferences();
        Fields.update(tablesource.engine, null, 3);
        return tablesource;
    }

    public final int size()
    {
        return elementCount;
    }

    public final void setSize(int i)
    {
        // Clears the slots beyond the new size before the capacity step, so removed entries are no
        // longer held by the array.
        for(int j = i; j < elementCount; j++)
            elements[j] = null;

        ensureCapacity(i);
        elementCount = i;
    }

    public final void clear()
    {
        setSize(0);
    }

    public final void writeExternal(ObjectOutput objectoutput)
    throws IOException
    {
        objectoutput.writeInt(elementCount);
        for(int i = 0; i < elementCount; i++)
            objectoutput.writeObject(elements[i]);

    }

    public final void readExternal(ObjectInput objectinput)
    throws IOException, ClassNotFoundException
    {
        // The existing array is reused when it is long enough; a larger count replaces it with one
        // of exactly that length.
        elementCount = objectinput.readInt();
        if(elements.length < elementCount)
            elements = new TableSource[elementCount];
        for(int i = 0; i < elementCount; i++)
            elements[i] = (TableSource)objectinput.readObject();

    }

    public final int indexOf(TableSource tablesource)
    {
        if(tablesource == null)
            return -1;
        int i = 0;
        // Compares with equals on the argument, so null slots are skipped without an exception; a
        // null argument returns -1 early.
        do
        {
            if(i >= elements.length)
                break;
            if(tablesource.equals(elements[i]))
                return i;
            i++;
        } while(true);
        return -1;
    }

    public final void removeElement(TableSource tablesource)
    {
        int i;
        if((i = indexOf(tablesource)) < 0)
            return;
        else
            removeElementAt(i);
    }

    public final boolean contains(TableSource tablesource)
    {
        if(indexOf(tablesource) >= 0)
            return true;
        else
            return false;
    }

    public final TableSource[] toArray(TableSource atablesource[])
    {
        // The given array is reused only when its length equals the size exactly; any other
        // length, or null, gets a new array.
        if(atablesource == null || atablesource.length != elementCount)
            atablesource = new TableSource[elementCount];
        System.arraycopy(elements, 0, atablesource, 0, elementCount);
        return atablesource;
    }

    public final void addAll(TablesourceList tablesourcelist)
    {
        // Makes room for both lists before the bulk copy, then copies the other list's live
        // elements after this list's last one.
        ensureCapacity(elementCount + tablesourcelist.elementCount);
        System.arraycopy(tablesourcelist.elements, 0, elements, elementCount, tablesourcelist.elementCount);
        elementCount += tablesourcelist.elementCount;
    }

    public final Object clone()
    {
        Object obj = null;
        try
        {
            obj = super.clone();
        }
        catch(CloneNotSupportedException clonenotsupportedexception)
        {
            throw new InternalError();
        }
        ((TablesourceList) (obj)).elements = new TableSource[elements.length];
        System.arraycopy(elements, 0, ((TablesourceList)obj).elements, 0, elementCount);
        return obj;
    }

    public final String toString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append('(');
        for(int i = 0; i < elementCount; i++)
        {
            if(i > 0)
                stringbuffer.append(',').append(' ');
            stringbuffer.append(elements[i]);
        }

        stringbuffer.append(')');
        return stringbuffer.toString();
    }
}

package com.inet.report.renderer.postscript;

import com.inet.lib.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Growable array of path elements; unlike a plain list, the int constructor already fills every
 * slot with a new element so callers can set fields through elementAt.
 */
final class ArtBpathList implements Externalizable, Cloneable
{
  private static final long serialVersionUID = 4215162566836490147L;

  /**
   * Data Array
   */
  private ArtBpath[] data;

  /**
   * Array Entries (Elements)
   */
  private int count;

  /**
   * Size of the increment of values
   */
  private int capacityIncrement;

  /**
   * A unique identity object of this list
   */
  private final Object ID = new Object();

  /**
   * Creates a list with a copy of the elements of the given list.
   */
  ArtBpathList(ArtBpathList pointArray)
  {
    this(pointArray.size());
    // Only the element references are copied, so both lists share the same ArtBpath objects.
    System.arraycopy(pointArray.data, 0, this.data, 0, pointArray.count);
    this.count = pointArray.count;
  }

  /**
   * Creates a list with the given number of new empty elements.
   */
  ArtBpathList(int length)
  {
    data = new ArtBpath[length];

    for (int i = 0; i < length; i++)
    {
      data[i] = new ArtBpath();
    }
    count = length;
  }

  /**
   * Creates an empty list; required for externalization.
   */
  public ArtBpathList()
  {
    this(0);
  }

  final ArtBpath elementAt(int i)
  {
    // Bounds are checked against the count, not the array length, so spare capacity is never
    // returned.
    if(i < count) {
      return data[i];
    }
    throw new ArrayIndexOutOfBoundsException(i);
  }



  /**
   * Sets the internal capacity to the given value.
   * @param capacity the new capacity
   */
  final void setCapacity(int capacity)
  {
    // Shrinking below the count drops the trailing elements.
    if (capacity < count) {
      count = capacity;
    }
    if(capacity != data.length)
    {
      ArtBpath[] newData = new ArtBpath[capacity];
      System.arraycopy(data,0,newData,0,count);
      data = newData;
    }
  }

  /**
   * Adjusts the capacity to hold at least the given number of elements
   */
  private final void setCapacityMin(int capacityMin)
  {
    int value = ObjectList.computeMinCapacity(capacityMin, data.length, capacityIncrement);
    if (value != data.length) {
      setCapacity(value);
    }
  }

  /**
   * Add An Element
   */
  final void addElement(ArtBpath obj)
  {
    if(count >= data.length) {
      setCapacityMin(count+1);
    }
    data[count] = obj;
    count++;
  }

  /**
   * Inserts an Element
   */
  final void insertElementAt(ArtBpath obj, int position)
  {
    if(position > count)
    {
      throw new ArrayIndexOutOfBoundsException(position);
    }
    setCapacityMin(count+1);
    // Shifts the tail one slot right; a position equal to count appends.
    System.arraycopy(data,position,data,position+1,count-position);
    data[position] = obj;
    count++;
  }

  /**
   * Removes the element at the given position
   */
  final ArtBpath removeElementAt(int position)
  {
    ArtBpath obj = data[position];
    if (position < count-1) {
      System.arraycopy(data, position + 1, data, position, count - position - 1);
    }
    // Clearing the freed slot releases the reference; a position at or beyond count is not checked
    // here.
    data[--count] = null;
    return obj;
  }

  final int size()
  {
    return count;
  }

  final void setSize(int value)
  {
    for (int i = value; i < count; i++) {
      data[i] = null;
    }
    // Growing leaves the new slots null, unlike the int constructor.
    setCapacityMin(value);
    count = value;
  }

  final void clear()
  {
    setSize(0);
  }

  public final void writeExternal(final ObjectOutput out) throws IOException
  {
    out.writeInt(count);
    for(int i=0;i<count;i++)
    {
      out.writeObject(data[i]);
    }
  }

  public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
  {
    count = in.readInt();
    // The existing array is reused when large enough; it is only replaced when too small.
    if(data.length < count) {
      data = new ArtBpath[count];
    }
    for (int i=0;i<count;i++) {
      data[i] = (ArtBpath)in.readObject();
    }
  }

  final int indexOf(ArtBpath elem)
  {
    if (elem == null) {
      return -1;
    }
    // This scans the whole array including spare capacity beyond the count, and uses equals rather
    // than identity.
    for(int i=0;i<data.length;i++)
    {
      if (elem.equals(data[i])) {
        return i;
      }
    }
    return -1;
  }

  final void removeElement(ArtBpath obj)
  {
    int i = indexOf(obj);
    if (i < 0) {
      return;
    }
    removeElementAt(i);
  }

  final Vector toVector()
  {
    Vector<ArtBpath> vector = new Vector<ArtBpath>(count);
    for (int i=0;i<count;i++)
    {
      vector.addElement(data[i]);
    }
    return vector;
  }

  final boolean contains(ArtBpath elem)
  {
    return indexOf(elem) >= 0;
  }

  final ArtBpath[] toArray()
  {
    return toArray(new ArtBpath[count]);
  }

  final ArtBpath[] toArray(ArtBpath[] a)
  {
    if (a == null || (a.length != count)) {
      a = new ArtBpath[count];
    }
    System.arraycopy(data, 0, a, 0, count);
    return a;
  }

  final void copyInto(ArtBpath[] anArray)
  {
    if (anArray == null || (anArray.length != count)) {
      throw new RuntimeException();
    }
    System.arraycopy(data, 0, anArray, 0, count);
  }

  final void addAll(ArtBpathList c)
  {
    setCapacityMin(count+c.count);
    System.arraycopy(c.data, 0, data, count, c.count);
    count += c.count;
  }

  final void setElementAt(ArtBpath obj, int index)
  {
    if(index < count)
    {
      data[index] = obj;
    }
    else
    {
      throw new ArrayIndexOutOfBoundsException(index);
    }
  }

  final ArtBpath lastElement()
  {
    // Throws on an empty list because count-1 is -1.
    return data[count-1];
  }

  /**
   * Returns a clone of the ArrayList.
   */
  public final Object clone()
  {
    ArtBpathList v;
    try
    {
      v = (ArtBpathList)super.clone();
    }
    catch (CloneNotSupportedException e) {
      // this shouldn't happen, since we are Cloneable
      throw new IllegalStateException();
    }
    // The clone gets its own array of the same capacity but shares the element objects with this
    // list.
    v.data = new ArtBpath[data.length];
    System.arraycopy(data, 0, v.data, 0, count);
    return v;
  }

  /**
   * Tests if this array has no elements.
   *
   * @return true if this array has no elements;
   * false otherwise
   */
  final boolean isEmpty()
  {
    return count == 0;
  }

  /**
   * Get the ID of this array.
   * @return the id
   */
  final Object getID()
  {
    // The identity object is not copied by clone, so a clone reports the same ID as its source.
    return ID;
  }

  /**
   * Returns the elements as a comma separated list in parentheses.
   */
  public final String toString()
  {
    StringBuilder b = new StringBuilder();
    b.append('(');
    for(int i=0;i < count;i++)
    {
      if (i > 0) {
        b.append(',').append(' ');
      }
      b.append(data[i]);
    }
    b.append(')');
    return b.toString();
  }

  final Object getObjectAt(int i)
  {
    return elementAt(i);
  }
}

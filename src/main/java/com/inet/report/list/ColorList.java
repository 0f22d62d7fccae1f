package com.inet.report.list;

import java.awt.Color;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Simple helper class for storing colors into arrays. 
 */
public final class ColorList implements Externalizable, Cloneable {

   /** the data */
   private Color[] colors;
   
   /** the current element count */
   private int size;
   
   /**
   * the growing parameter used for calculating a new capacity
   */
   private int offset;
   
   //
   // ====================================================================
   //
   
   /**
    * Create an empty list with an initial capacity of 10.
    */
   public ColorList() {
      // The growth parameter is 0. ObjectList.newCapacity decides how much the array grows.
      this(10);
   }

   /**
    * Create an empty list with the given initial capacity.
    * 
    * @param capacity the initial capacity
    */
   private ColorList(int capacity) {
      this(capacity, 0);
   }
   
   /**
    * Construct data array with a given capacity and offset.
    * 
    * @param capacity the initial capacity
    * @param offset the growing parameter
    */
   private ColorList(int capacity, int offset) {
      colors = new Color[capacity];
      this.offset = offset;
   }
   
   /**
    * Get the color at the given index.
    * 
    * @param idx the array raw index
    * @return Color the color
    */
   public final Color get(int idx) {
      // Only indexes below size are valid. Slots past size may hold old capacity.
      if (idx < size) {
         return colors[idx];
      }
      throw new ArrayIndexOutOfBoundsException(idx);
   }
   
   //
   // ====================================================================
   //
 
   /**
    * Helper method that resizes the array and copies its contents.
    * 
    * @param newsize the capacity for the new array
    */
   private void resize(int newsize) {
      // clear parts that have no content yet
      if (newsize < size) size = newsize;
      
      // A shrinking resize has already cut size above, so the copy never reads past the new array.
      if (newsize != colors.length) {
         Color[] tmp = new Color[newsize];
         System.arraycopy(colors, 0, tmp, 0, size);
         colors = tmp; 
      }
   }
   
   /**
    * Helper method that grows the array if needed.
    * 
    * @param newsize the capacity needed for the new size
    */
   private final void ensureCapacity(int newsize) {
      int newcapacity = ObjectList.newCapacity(newsize, colors.length, offset);
      if (newcapacity != colors.length) resize(newcapacity);
   }

   /**
    * Append a new object to this array list. 
    * 
    * @param element the new object.
    */
   public final void add(Color element) {
      // The array grows only when it is full.
      if (size >= colors.length) ensureCapacity(size + 1);
      colors[size] = element;
      size++;
   }

   /**
    * Remove a given element from the data array and adjust its size.
    * 
    * @param idx the index
    * @return Color the Color removed
    */
   public final Color remove(int idx) {
      Color removed = colors[idx];
      
      // Later elements shift left by one. The freed last slot is then cleared so the removed
      // reference is not kept.
      if (idx < size-1) {
         System.arraycopy(colors, idx+1, colors, idx, size-idx-1);
      }
      
      // take care for correct data and GC internals
      colors[--size] = null;
      return removed;
   }
   
   /**
    * Get the current size.
    * 
    * @return int the size
    */
   public final int size() {
      return size;
   }

   
   /* (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public final void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(this.size);
      for (int t1 = 0; t1 < size; t1++) {
         out.writeObject(this.colors[t1]);
      }
   }
 
   /* (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      int size = in.readInt();
      
      this.size = size;
      // The existing array is reused if it is big enough. Only the first size slots are
      // overwritten.
      if (colors.length < size) colors = new Color[size];
      
      for (int t1 = 0; t1 < size; t1++) {
         colors[t1] = (Color)in.readObject();
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
   public final Object clone() {

      try {
         ColorList clone = (ColorList)super.clone();
         // The clone gets its own array of the same capacity. The Color objects are shared, and
         // Color is immutable.
         clone.colors = new Color[this.colors.length];
         System.arraycopy(colors, 0, clone.colors, 0, size);
         return clone;
      } catch (CloneNotSupportedException error) {
         // must be there
         throw new InternalError();
      }
   }
   
   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      for (int t1 = 0; t1 < size; t1++) {
         if (t1 > 0) sb.append(',').append(' ');
         sb.append(colors[t1]);
      }
      sb.append(')');
      return sb.toString();
   }
}

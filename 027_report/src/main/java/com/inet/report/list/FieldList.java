package com.inet.report.list;

import com.inet.report.Field;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Special container for {@link com.inet.report.Field} objects.
 */
public final class FieldList implements Externalizable, Cloneable {

   /** the data */
   private Field[] items;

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
   public FieldList() {
      this(10);
   }

   /**
    * Create an empty list with the given initial capacity.
    *
    * @param capacity the initial capacity
    */
   public FieldList(int capacity) {
      this(capacity, 0);
   }

   /**
    * Create a list with the content of the given list.
    *
    * @param source the list to copy
    */
   public FieldList(FieldList source) {
      // The copy's capacity equals the source size. An empty source gives capacity 0, and the
      // first add grows through ensureCapacity.
      this(source.size());
      System.arraycopy(source.items, 0, this.items, 0, source.size);
      this.size = source.size;
   }

   /**
    * Construct data array with a given capacity and offset.
    *
    * @param capacity the initial capacity
    * @param offset the growing parameter
    */
   private FieldList(int capacity, int offset) {
      items = new Field[capacity];
      this.offset = offset;
   }

   /**
    * Get the field at the given index.
    *
    * @param idx the array raw index
    * @return Field the items
    */
   public final Field get(int idx) {
      if (idx < size) {
         return items[idx];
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

      if (newsize != items.length) {
         Field[] tmp = new Field[newsize];
         System.arraycopy(items, 0, tmp, 0, size);
         items = tmp;
      }
   }

   /**
    * Helper method that grows the array if needed.
    *
    * @param newsize the capacity needed for the new size
    */
   private final void ensureCapacity(int newsize) {
      int newcapacity = ObjectList.newCapacity(newsize, items.length, offset);
      if (newcapacity != items.length) resize(newcapacity);
   }

   /**
    * Append a new object to this array list.
    *
    * @param element the new field
    */
   public final void add(Field element) {
      if (size >= items.length) ensureCapacity(size + 1);
      items[size] = element;
      size++;
   }

   /**
    * Insert a new object at a given index to this array list.
    *
    * @param element the new field
    * @param at the index
    */
   public final void insert(Field element, int at) {
      // at equal to size appends. Anything larger is rejected before the shift.
      if (at > size) throw new ArrayIndexOutOfBoundsException(at);
      ensureCapacity(size + 1);
      System.arraycopy(items, at, items, at + 1, size - at);
      items[at] = element;
      size++;
   }

   /**
    * Remove a given element from the data array and adjust its size.
    *
    * @param idx the index
    * @return Field the items
    */
   public final Field remove(int idx) {
      if (idx >= size) {
         throw new ArrayIndexOutOfBoundsException(idx);
      }
      Field removed = items[idx];

      // Later fields shift left. The freed last slot is cleared below.
      if (idx < size - 1) {
         System.arraycopy(items, idx + 1, items, idx, size - idx - 1);
      }

      // take care for correct data and GC internals
      items[--size] = null;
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

   private void truncate(int size) {
      // Slots past the new size are nulled before the capacity is adjusted.
      for (int i = size; i < this.size; i++) items[i] = null;
      ensureCapacity(size);
      this.size = size;
   }

   public final void clear() {
      truncate(0);
   }

   /* (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public final void writeExternal(ObjectOutput out) throws IOException {
      out.writeInt(this.size);
      for (int t1 = 0; t1 < size; t1++) {
         out.writeObject(this.items[t1]);
      }
   }

   /* (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      int size = in.readInt();

      this.size = size;
      if (items.length < size) items = new Field[size];

      for (int t1 = 0; t1 < size; t1++) {
         items[t1] = (Field)in.readObject();
      }
   }

   public final int indexOf(Field field) {
      if (field == null) return -1;
      for (int i = 0; i < size; i++) {
         // names are compared case insensitive
         if (items[i] != null && field.getName().equalsIgnoreCase(items[i].getName())) return i;
      }
      return -1;
   }

   public final void removeField(Field f) {
      int idx = indexOf(f);
      // Only the first field with a matching name is removed. A missing field is ignored.
      if (idx < 0) return;
      remove(idx);
   }

   public final Vector toVector() {
      Vector v = new Vector(size);
      for (int i = 0; i < size; i++) {
         v.addElement(items[i]);
      }
      return v;
   }

   public final boolean contains(Field field) {
      return indexOf(field) >= 0;
   }

   public final Field[] toArray(Field[] fields) {
      // The given array is used only if its length equals size exactly. Otherwise a new one is
      // returned.
      if (fields == null || fields.length != size) {
         fields = new Field[size];
      }
      System.arraycopy(items, 0, fields, 0, size);
      return fields;
   }

   public final void copyTo(Field[] fields) {
      // Unlike toArray, this needs an array of exactly size length and throws otherwise.
      if(fields == null || fields.length != size){
         throw new RuntimeException();
      }
      System.arraycopy(items, 0, fields, 0, size);
   }

   public final void addAll(FieldList flist) {
      // Fields are copied by reference, and capacity is reserved for both lists at once.
      ensureCapacity(size + flist.size);
      System.arraycopy(flist.items, 0, items, size, flist.size);
      size += flist.size;
   }

   public final void addAll(Field[] fields) {
      if (fields != null) {
         ensureCapacity(size + fields.length);
         System.arraycopy(fields, 0, items, size, fields.length);
         size += fields.length;
      }
   }

   public final void set(Field field, int position) {
      // Only existing positions can be replaced. This never appends.
      if (position < size) {
         items[position] = field;
      } else {
         throw new ArrayIndexOutOfBoundsException(position);
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#clone()
    */
   public final Object clone() {

      try {
         FieldList clone = (FieldList)super.clone();
         // The clone keeps the same capacity but shares the Field objects.
         clone.items = new Field[this.items.length];
         System.arraycopy(items, 0, clone.items, 0, size);
         return clone;
      } catch (CloneNotSupportedException error) {
         // must be there
         throw new InternalError();
      }
   }

   public final boolean isEmpty() {
      return size == 0;
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      for (int t1 = 0; t1 < size; t1++) {
         if (t1 > 0) sb.append(',').append(' ');
         sb.append(items[t1]);
      }
      sb.append(')');
      return sb.toString();
   }
}

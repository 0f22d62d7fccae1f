package com.inet.report.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Simple map container with char keys and int values, using open addressing with linear probing.
 * Take care that the range of your values excludes the value that is passed as empty value on
 * construction time.
 */
public final class CharIntMap implements Externalizable {
   /** the value that MUST state the empty element */
   private final int emptyValue;

   /** the keys */
   char[] keys;
   
   /** the values */
   int[] values;

   /** number of values */
   int size;
   
   //
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   //
   
   /**
    * Create a new map
    *
    * @param initialSize the initial capacity
    * @param empty empty value that never is used as a real value
    */
   public CharIntMap(int initialSize, int empty) {
      // A capacity of zero would break the modulo in get and put.
      if (initialSize < 1) throw new IllegalArgumentException("initial size out of range");
      // build an odd number for initial size
      initialSize |= 0x0F;
      
      // now allocate the fields
      this.keys = new char[initialSize];
      // Setting the low four bits makes the capacity odd and at least 15, e.g. 1 becomes 15 and 20
      // becomes 31.
      this.values = new int[initialSize];
      this.emptyValue = empty;
      
      // mark all slots as free
      Arrays.fill(this.values, emptyValue);
   }

   /**
    * Helper method for reinserting all elements of a rebuild into the new array.
    */
   private final void reinsert(char[] tmp, int[] tmp2) {
      for (int t1 = 0; t1 < tmp.length; t1++) {
         int value = tmp2[t1];
         // A slot counts as used only by its value. A key of char 0 in a free slot means nothing.
         if (value == emptyValue) continue;
         // reinsert
         put(tmp[t1], value);
      }
   }

   /**
    * Get the value from this map. 
    * 
    * @param key the key
    * @return the value or the empty value if the key is not found
    */
   public final int get(int key) {

      // find the slot by hash
      int cap = keys.length;
      // Probing stops at the first free slot. Entries are never removed, so probe chains stay
      // unbroken.
      int idx = key % cap;

      // probe at most all slots
      for (; cap > 0; cap--) {

         // found correct key?
         if (keys[idx] == key) return values[idx];
         
         // slot free => not found
         if (values[idx] == emptyValue) return emptyValue;

         // no - try next bucket index, wrap if necessary
         idx++;
         // The wrap lets a probe that starts near the end reach the front slots.
         if (idx >= keys.length) idx = 0;
      }
      
      // not found
      return emptyValue;
   }
   
   
   //
   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   //
   
   /**
    * Add a value.
    * 
    * @param key key
    * @param value value
    * @return previous value 
    */
   public final int put(char key, int value) {
      // grow if necessary
      if (size >= (int)(0.75F * keys.length)) grow();
      
      // find the slot by hash
      int idx = key % keys.length;
      
      // probe at most all slots
      for (int t1 = 0; t1 < keys.length; t1++) {
         
         // A value equal to emptyValue makes the slot look free. Storing it would lose the entry
         // and break later lookups.
         int prv = values[idx];
         if (prv == emptyValue) {
            // free slot: insert
            keys[idx] = key;
            values[idx] = value;
            size++;
            // A new key returns emptyValue, which is how callers tell an insert from an overwrite.
            return emptyValue;
         }
         
         if (keys[idx] == key) {
            // overwrite value
            values[idx] = value;
            return prv;
         }
         // try next bucket index, wrap if necessary
         idx = (idx + 1) % keys.length;
      }
      
      // that shouldn't happen - index is guaranteed to work with a free slot
      throw new InternalError();
   }
   
   /**
    * Helper method that resizes the arrays that our map uses. 
    */
   private final void grow() {
      // save the old state
      char[] tmp = keys;
      // Growth happens before inserting, once 75% is reached. For example, 15 slots grow when size
      // hits 11, and 15 becomes 31, then 63.
      int[]   tmp2 = values;
      // now allocate new arrays
      keys = new char[keys.length * 2 | 0x0F];
      values = new int[keys.length];
      // reset size, because this field value shall count valid elements only
      size = 0;
      // Size is reset because reinsert goes through put, which counts every entry again.
      Arrays.fill(values, emptyValue);
      // now reinsert the elements of the old hash back into the fresh one
      reinsert(tmp, tmp2);
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      boolean first = true;
      
      for (int idx = 0; idx < keys.length; idx++) {
         
         int value = values[idx];
         if (value == emptyValue) continue;
         
         // print separating characters
         if (first) {
            first = false;
         } else {
            sb.append(",\n"); 
         }
         // print key and value
         sb.append(keys[idx]).append('=').append(value);
      }
      sb.append("]");
      return sb.toString();
   }
   

   /* (non-Javadoc)
    * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
    */
   public final void writeExternal(ObjectOutput out) throws IOException {
      // write the size preventing unused array elements from storing
      out.writeInt(this.size);
      
      for (int t1 = 0; t1 < keys.length; t1++) {
         char key = keys[t1];
         int value = values[t1];
         // Only used slots are written, so the stream holds size pairs of char and int.
         if (value == emptyValue) continue;
         
         out.writeChar(key);
         out.writeInt(value);
      }
   }

   /* (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
   public final void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      int size = in.readInt();
      
      // allocate arrays
      int cap  = (int)(size / 0.75F) | 0x0F;
      keys = new char[cap];
      values = new int[cap];
      
      // mark all slots as free
      Arrays.fill(values, emptyValue);
      
      for (int t1 = 0; t1 < size; t1++) {
          put(in.readChar(), in.readInt());
      }
   }
}

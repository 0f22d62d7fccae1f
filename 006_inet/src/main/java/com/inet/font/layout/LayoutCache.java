package com.inet.font.layout;

import java.lang.ref.SoftReference;

/**
 * Cache implementation for font layouts.
 */
public final class LayoutCache {

   /**
    * Hash table entry holding a layout by a soft reference.
    */
   static final class SoftEntry extends SoftReference<AbstractFontLayout> {

      /**
       * Hash of the layout
       */
      final int hash;

      /**
       * Next entry
       */
      SoftEntry next;

      /**
       * @param hash hash
       * @param value value
       * @param next next entry
       */
      SoftEntry(int hash, AbstractFontLayout value, SoftEntry next) {
         super(value);
         this.hash = hash;
         this.next = next;
      }

      /**
       * @return the referenced layout or <code>null</code> if it was collected
       */
      AbstractFontLayout getValue() {
         return get();
      }

   }

   private SoftEntry[] buckets;
   private int count, threshold;

   public LayoutCache() {
      buckets = new SoftEntry[15];
      threshold = (int)(buckets.length * .75);
   }

   /**
    * Store layout into the cache.
    *
    * @param value action layout
    * @return previous layout
    */
   public final AbstractFontLayout put(AbstractFontLayout value) {
      SoftEntry bucketsatm[] = this.buckets;
      int key = value.hashCode();
      // Masking the sign bit keeps the index non-negative for negative hash codes; the capacity is
      // odd (15, 31, 63, ...), so the modulus spreads the keys across all buckets.
      int index = (key & 0x7FFFFFFF) % bucketsatm.length;
      // Check if value is already there
      SoftEntry entry = bucketsatm[index];
      SoftEntry last = entry;
      while (entry != null) {
         // An entry whose layout was collected is reused for the new value, so stale entries are
         // replaced in place and count does not grow.
         if (entry.hash == key) {
            AbstractFontLayout prevValue = entry.getValue();
            // check for null due to GC
            if (prevValue == null || prevValue.equals(value)) {
               // The old entry is unlinked by pointing its predecessor (or the bucket, for the
               // head) at the new one.
               if (last == entry) {
                  bucketsatm[index] = new SoftEntry(key, value, entry.next);
               } else {
                  last.next = new SoftEntry(key, value, entry.next);
               }
               return prevValue;
            }
         }
         last = entry;
         entry = entry.next;
      }
      // The table only grows when a new entry is added; a replacement never triggers rehash().
      if (count >= threshold) {
         // Rehash the table if the threshold is exceeded
         rehash();
         bucketsatm = this.buckets;
         // compute again the index after rehash() only if
         // rehash done
         index = (key & 0x7FFFFFFF) % bucketsatm.length;
      }
      // Creates the new entry.
      bucketsatm[index] = new SoftEntry(key, value, bucketsatm[index]);
      count++;
      return null;
   }

   /**
    * Find a layout in the cache matching the given text range.
    *
    * @param text text
    * @param fromIndex start index
    * @param textLength end index
    * @return layout or <code>null</code>
    */
   public final AbstractFontLayout find(String text, int fromIndex, int textLength) {
      SoftEntry[] array = this.buckets;
      int key = AbstractFontLayout.computeHash(text, fromIndex, textLength);
      // The hash is built from the text range and not from a layout instance, so it must agree
      // with hashCode() of the stored layouts or lookups will miss.
      SoftEntry entry = array[(key & 0x7FFFFFFF) % array.length];
      while (entry != null) {
         if (entry.hash == key) {
            AbstractFontLayout value = entry.getValue();
            if (value != null && value.matches(text, fromIndex, textLength)) {
               return value;
            }
         }
         entry = entry.next;
      }
      return null;
   }

   /**
    * Find a layout matching the given text range and variant.
    *
    * @param text text
    * @param fromIndex start
    * @param textLength end
    * @param variantId variantId
    * @return layout or <code>null</code>
    */
   public final AbstractFontLayout findStyled(String text, int fromIndex, int textLength, long variantId) {
      SoftEntry[] array = this.buckets;
      int key = AbstractFontLayout.computeHash(text, fromIndex, textLength);
      SoftEntry entry = array[(key & 0x7FFFFFFF) % array.length];
      while (entry != null) {
         if (entry.hash == key) {
            AbstractFontLayout value = entry.getValue();
            // Every layout stored here is assumed to be a MetricsLayout; any other type throws a
            // ClassCastException.
            if (value != null && value.matches(text, fromIndex, textLength) && ((MetricsLayout)value).getVariantId() == variantId) {
               return value;
            }
         }
         entry = entry.next;
      }
      return null;
   }

   /**
    * Rehashes the content of the table into a bigger table. This method is
    * called automatically when the hashtable's size exceeds the threshold.
    */
   private void rehash() {
      int oldCapacity = buckets.length;
      SoftEntry[] oldTable = buckets;

      // The capacity doubles plus one, so it stays odd: 15 becomes 31, with a new threshold of
      // (int)(31 * .75) = 23.
      int newCapacity = oldCapacity * 2 + 1;
      SoftEntry[] newTable = new SoftEntry[newCapacity];

      threshold = (int)(newCapacity * .75);
      buckets = newTable;

      for (int i = oldCapacity - 1; i >= 0; i--) {
         SoftEntry old = oldTable[i];
         while (old != null) {
            SoftEntry entry = old;
            old = old.next;

            // Check if reference was released
            if (entry.getValue() == null) {
               count--;
               continue;
            }

            int index = (entry.hash & 0x7FFFFFFF) % newCapacity;
            // Each entry is relinked at the head of its new bucket, so the chain order can change,
            // which makes no difference to lookups.
            entry.next = newTable[index];
            newTable[index] = entry;
         }
      }
   }
}

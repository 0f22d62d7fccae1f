/*
 * Holds pending ClusterRequests in a chained hash table sized like a classic Hashtable: 11 buckets
 * at first, growing to 2n+1 once the entry count reaches 75 percent of the capacity. Requests that
 * are equal share one bucket entry and are linked through their next field, newest first. Removal
 * looks up the bucket with ClusterRequest.hashKey of a key, so it finds a request only when that
 * value equals the hashCode the request had when it was put. The synchronized methods guard all
 * state; the private helpers rely on the caller holding the lock.
 */
package com.inet.report.cache;

class RequestQueue {
   
   private static class Entry {
      Entry(int aHash, ClusterRequest aValue, Entry aNext) {
         hash = aHash;
         value = aValue;
         next = aNext;
      }
      
      int hash;
      ClusterRequest value;
      Entry next;
   }
   
   /**
    * Buckets; each one chains entries through Entry.next.
    */
   private transient Entry[] table;

   /**
    * Number of bucket entries, not of requests, since equal requests share one entry.
    */
   private transient int count;

   private int threshold;

   private float loadFactor = 0.75f;

   RequestQueue() {
      int initialCapacity = 11;
      table = new Entry[initialCapacity];
      threshold = (int) (initialCapacity * loadFactor);
   }

   /**
    * Doubles the capacity plus one and relinks every entry by its stored hash. Example: 11 buckets
    * become 23 with threshold (int)(23 * 0.75) = 17.
    */
   private void rehash() {
      int oldCapacity = table.length;
      Entry[] oldTable = table;

      int newCapacity = oldCapacity * 2 + 1;
      Entry[] newTable = new Entry[newCapacity];

      threshold = (int) (newCapacity * loadFactor);
      table = newTable;

      for (int i = oldCapacity; i-- > 0;) {
         for (Entry old = oldTable[i]; old != null;) {
            Entry e = old;
            old = old.next;

            int index = (e.hash & 0x7FFFFFFF) % newCapacity;
            e.next = newTable[index];
            newTable[index] = e;
         }
      }
   }

   synchronized void put(ClusterRequest value) {
      
      Entry tab[] = table;
      int hash = value.hashCode();
      int index = (hash & 0x7FFFFFFF) % tab.length;

      // An equal request already present takes the new one as its head, with the old chain behind
      // it; count stays the same.
      for (Entry e = tab[index]; e != null; e = e.next) {
         if ((e.hash == hash) && (e.value != null) && e.value.equals(value)) {
            value.next = e.value;
            e.value = value;
            return;
         }
      }

      // Growth is checked before adding, so with 11 buckets the ninth distinct request triggers a
      // rehash.
      if (count >= threshold) {
         // Rehash the table if the threshold is exceeded
         rehash();

         tab = table;
         index = (hash & 0x7FFFFFFF) % tab.length;
      }

      // Create a new entry.
      tab[index] = new Entry(hash, value, tab[index]);
      count++;
   }

   /**
    * Page 0 removes every request for the key. Otherwise the first matching entry is unlinked and
    * its request returned together with any equal requests chained behind it.
    */
   synchronized ClusterRequest remove(ReportCacheKey requestCacheKey, int page) {
      if (page == 0) {
         return removeAll(requestCacheKey);
      }
      Entry tab[] = table;
      int hash = ClusterRequest.hashKey(requestCacheKey);
      int index = (hash & 0x7FFFFFFF) % tab.length;

      Entry prev = null;
      for (Entry e = tab[index]; e != null; e = e.next) {
         if ((e.hash == hash) && (e.value != null) && e.value.matches(requestCacheKey, page)) {
            if (prev != null) {
               prev.next = e.next;
            } else {
               tab[index] = e.next;
            }

            count--;
            ClusterRequest oldValue = e.value;
            e.value = null;
            return oldValue;
         }
         prev = e;
      }
      return null;
   }
   
   /**
    * Unlinks every entry in the bucket whose request has an equal key and returns their requests
    * as one chain. prev advances only past kept entries, so consecutive removals unlink correctly.
    */
   private ClusterRequest removeAll(ReportCacheKey key) {
      ClusterRequest oldValue = null;
      Entry tab[] = table;
      int hash = ClusterRequest.hashKey(key);
      int index = (hash & 0x7FFFFFFF) % tab.length;

      Entry prev = null;
      for (Entry e = tab[index]; e != null; e = e.next) {
         if ((e.hash == hash) && (e.value != null) && (e.value.getKey() != null) && e.value.getKey().equals(key)) {
            if (prev != null) {
               prev.next = e.next;
            } else {
               tab[index] = e.next;
            }

            count--;
            ClusterRequest ov = e.value;
            e.value = null;
            if (oldValue == null) {
               oldValue = ov;
            } else {
               // Each further request, with its own chain, is appended after the end of the result
               // collected so far.
               findLast(oldValue).next = ov;
            }
         } else {
            prev = e;
         }
      }
      return oldValue;
   }
   
   private ClusterRequest findLast(ClusterRequest r) {
      ClusterRequest last = r;
      while (last.next != null) {
         last = last.next;
      }
      return last;
   }

   /**
    * Empties all buckets; the capacity and threshold stay as they are.
    */
   synchronized void clear() {
      Entry tab[] = table;
      for (int index = table.length; --index >= 0;) {
         tab[index] = null;
      }
      count = 0;
   }
}

package com.inet.report.list;

/**
 * Ring buffer that keeps a window of the last added tuples (object arrays).
 * The tuples are addressed by a running index; only the indices from head to tail
 * are within the window. If the buffer overflows, the oldest tuple is overwritten.
 */
public final class ObjectRingBuffer {
   /** the ring */
   private final Object[][] buffer;
   
   /** capacity of the ring */
   private final int capacity;
   
   /** index of the head element of this window */
   private int head;

   /** index of the last element logically included: so init with minus one */
   private int tail = -1;

   //
   //////////////////////////////////////////////////////////////////////////////////
   //

   /**
    * Create a ring buffer with the given capacity.
    *
    * @param capacity the capacity
    */
   public ObjectRingBuffer(int capacity) {
      this.capacity = capacity;
      buffer = new Object[capacity][];
   }

   /*
    * @see java.lang.Object#toString()
    */
   public final String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append('(');

      for (int t1 = head; t1 < tail; t1++) {
         if (t1 > head) sb.append(',').append(' ');
         sb.append(buffer[wrapIndex(t1)]);
      }

      sb.append(')');
      return sb.toString();
   }

   //
   //////////////////////////////////////////////////////////////////////////////////
   //
  
   /**
    * Get a tuple by its running index.
    *  
    * @param index the running index, must be within the window
    * @return Object[] the tuple
    */
   public final Object[] get(int index) {
      // belongs to visible window
      if (index < head || index > tail) throw new ArrayIndexOutOfBoundsException(index);
      // get accepts indexes from head to tail inclusive.
      return buffer[wrapIndex(index)];
   }

   
   private final int wrapIndex(int index) {
      // position of the running index within the ring
      return index - (index / capacity) * capacity;
   }
   //
   //////////////////////////////////////////////////////////////////////////////////
   //

   /**
    * Add a tuple at the end of the window. If the ring is full, the head is moved forward.
    * 
    * @param col the tuple to add
    */
   public final void add(Object[] col) {
      // tail starts at -1, so the first tuple gets running index 0 in slot 0.
      int idx = wrapIndex(++tail);
      buffer[idx] = col;
      // the head is overwritten: move it forward
      if (wrapIndex(head) == idx && tail != 0) head++;
   }

   public final int getHead() {
      return head;
   }

   public final int getTail() {
      return tail;
   }
   
   public final int size() {
      // This is the distance between tail and head, not counting the tail element itself.
      return tail - head;
   }
}

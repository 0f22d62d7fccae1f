package com.inet.report.list;

import java.util.EmptyStackException;

/**
 * Stack for values represented by ints.
 * It is backed by a list.
 */
public final class ValueStack {

   /**
    * Member for Value stack
    */
   private final IntList stack;

   /**
    * Instantiates a ValueStack object, which is initialized empty.
    */
   public ValueStack() {
      stack = new IntList();
   }

   /**
    * Instantiates a ValueStack object with the given backing list.
    * @param list Backing list to be used
    */
   private ValueStack(IntList list) {
      stack = list;
   }

   /**
    * Pushes an element onto the top of the stack.
    *
    * @param item element to be pushed.
    */
   public final void push(int item) {
      stack.add(item);
   }

   /**
    * Removes the top element from this stack and returns the element.
    *
    * @return A int that is the top element from this stack.
    * @throws EmptyStackException if this stack is empty.
    */
   public final int pop() {
      if (stack.isEmpty()) throw new EmptyStackException();
      // The top of the stack is the end of the list.
      return stack.removeAt(stack.size() - 1);
   }

   /**
    * Allows to replace the item on top of the stack.
    * @param item the new item to be placed at the top position
    */
   public final void setTop(int item) {
      if (stack.isEmpty()) throw new EmptyStackException();
      // IntList.set takes the value first and the index second.
      stack.set(item, stack.size() - 1);
   }

   /**
    * Returns the top element from this stack, without removing it.
    *
    * @return A int that is the top element of this stack.
    * @throws EmptyStackException if this stack is empty.
    */
   public final int peek() {
      if (stack.isEmpty()) throw new EmptyStackException();
      return stack.last();
   }

   /**
    * Deletes all values on the stack without newly creating the data container
    */
   public final void clear() {
      stack.clear();
   }

   /**
    * Returns the element of this stack at the specified index.
    *
    * @param index index starting with zero and always lower than this stacks size.
    * @return The requested element at the specified index.
    */
   public final int elementAt(int index) {
      return stack.get(index);
   }

   /**
    * Flag if this stack is empty.
    *
    * @return true if stack is empty, false if there is at least 1 element.
    */
   public final boolean isEmpty() {
      return stack.isEmpty();
   }

   /**
    * Gets number of stack elements.
    *
    * @return size
    */
   public final int size() {
      return stack.size();
   }

   
   /**
    * Copy a stack to enable state recovery.
    * @return ValueStack a copy of internals.
    */
   public final ValueStack copy() {
      // The copy wraps a clone of the backing list in a new stack.
      return new ValueStack((IntList)stack.clone());
   }
}

package com.inet.report.list;

import java.util.EmptyStackException;

/**
 * A stack of String objects that is backed by a list.
 */
public final class StringStack {

   /**
    * A list to hold the strings on the stack.
    */
   private StringList stack;

   /**
    * Instantiates a StringStack object, which is initialized empty.
    */
   public StringStack() {
      stack = new StringList();
   }

   /**
    * Pushes an element onto the top of the stack.
    *
    * @param item element to be pushed.
    */
   public final void push(String item) {
      // The top of the stack is the end of the list, so elementAt(0) is the first pushed element.
      stack.add(item);
   }

   /**
    * Removes the top element from this stack and returns the element.
    *
    * @return A String that is the top element from this stack.
    * @throws EmptyStackException if this stack is empty.
    */
   public final String pop() {
      // Both pop and peek throw EmptyStackException on an empty stack, not an index error.
      if (stack.isEmpty()) throw new EmptyStackException();
      return stack.last();
   }

   /**
    * Returns the top element from this stack, without removing it.
    *
    * @return A String that is the top element of this stack.
    * @throws EmptyStackException if this stack is empty.
    */
   public final String peek() {
      if (stack.isEmpty()) throw new EmptyStackException();
      return stack.removeAt(stack.size() - 1);
   }

   /**
    * Returns the element of this stack at the specified index.
    *
    * @param index index starting with zero and always lower than this stacks size.
    * @return The requested element at the specified index.
    */
   public final String elementAt(int index) {
      return stack.get(index);
   }

   /**
    * Gets number of stack elements.
    *
    * @return size
    */
   public final int size() {
      return stack.size();
   }
}

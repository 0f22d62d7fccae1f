package com.inet.font.type1.structs;

/**
 * An operand stack used during management <code>charstrings</code> .
 */
public class OperandStack {

  /** The values. */
  private double[] values;

  /** The current depth. */
  private int depth;

  /**
   * Instantiates a new operand stack.
   */
  public OperandStack() {
    values = new double[100];
  }

  /**
   * Reset the stack.
   */
  void reset() {
    depth = 0;
  }
  
  /**
   * Puts the given value to the stack.
   * @param val value
   */
  void push(double val) {
    values[depth++] = val;
  }

  /**
   * Gets the depth of the stack.
   *
   * @return current number of entries in the stack
   */
  int getDepth() {
    return depth;
  }

  /**
   * Pops a value from the stack.
   * @return value
   */
  public double pop() {
    return values[--depth];
  }

  /**
   * Discards the given number of elements.
   *
   * @param n number of not needed entries
   */
  public void discard(int n) {
    depth -= n;
    if (depth < 0) {
      depth = 0;
    }
  }
  
  /**
   * Gets a value from the stack.
   * @param i index
   * @return value
   */
  public double getAt(int i) {
    return values[i];
  }

  /**
   * Gets the last value from the stack.
   * @return value
   */
  public double peek() {
    return values[depth - 1];
  }

}

/*
 * Wraps a mutable int; increment and decrement change it by one and return the new value.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * A mutable int counter
 */

public final class ReferenceCount implements Serializable {
  private int value;

  public ReferenceCount(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

  public final int increment() {
    return ++value;
  }

  public final int decrement() {
    return --value;
  }
}

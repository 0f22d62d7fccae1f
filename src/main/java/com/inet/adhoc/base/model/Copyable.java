package com.inet.adhoc.base.model;

/**
 * creates a copy
 *
 * @param <T>
 *          type to create
 */
public interface Copyable<T>
{

  /**
   * create a deep copy
   *
   * @return copy
   */
  public T copy();
}

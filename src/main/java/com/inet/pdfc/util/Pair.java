package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.Objects;

/**
 * Two values of the same type, one for each of the two compared documents. The value of the first document is
 * addressed with <code>true</code>, the value of the second document with <code>false</code>.
 *
 * @param <T> the type of the values
 */
@InternalApi
public class Pair<T> {

  private T first;

  private T second;

  /**
   * Creates a pair where both values are null.
   */
  public Pair() {
  }

  /**
   * Creates a pair with the given values.
   *
   * @param first the value of the first document
   * @param second the value of the second document
   */
  public Pair( T first, T second ) {
    this.first = first;
    this.second = second;
  }

  /**
   * Returns one of the values.
   *
   * @param first true for the value of the first document, false for the value of the second document
   * @return the value, can be null
   */
  public T get( boolean first ) {
    return first ? this.first : this.second;
  }

  /**
   * Sets one of the values.
   *
   * @param first true for the value of the first document, false for the value of the second document
   * @param value the new value
   */
  public void set( boolean first, T value ) {
    if( first ) {
      this.first = value;
    } else {
      this.second = value;
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( !(obj instanceof Pair) ) {
      return false;
    }
    Pair<?> other = (Pair<?>)obj;
    return Objects.equals( first, other.first ) && Objects.equals( second, other.second );
  }

  @Override
  public int hashCode() {
    return Objects.hash( first, second );
  }

  @Override
  public String toString() {
    return "[" + first + ", " + second + "]";
  }
}

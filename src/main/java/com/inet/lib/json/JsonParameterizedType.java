package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 *
 * Object that is used to implement {@link ParameterizedType}.
 * 
 *
 */
public class JsonParameterizedType implements ParameterizedType {

  /** The rawType of the parameterized type. */
  private final Type    rawType;

  /** All actual type arguments of the parameterized type. */
  private final Type[] typeArguments;

  /**
   * Parameterized type with the given type arguments.
   * 
   * @param rawType the class for the parameterized type
   * @param extraArgs The type arguments.
   */
  public JsonParameterizedType( Type rawType, Type... extraArgs ) {
    this.rawType = rawType;
    // The array is stored as given, so later changes by the caller show up in equals and hashCode.
    this.typeArguments = extraArgs;
  }

  @Override
  public Type getRawType() {
    return rawType;
  }

  @Override
  public Type[] getActualTypeArguments() {
    return typeArguments;
  }

  @Override
  public Type getOwnerType() {
    // No owner type is kept; a nested raw type is represented the same way as a top-level one.
    return null;
  }

  @Override
  public int hashCode() {
    return rawType.hashCode() + Arrays.hashCode( typeArguments );
  }

  @Override
  public boolean equals( Object other ) {
    if(   other == null
      || other.getClass() != getClass() ) {
      return false;
    }
    JsonParameterizedType otherPT = (JsonParameterizedType)other;
    return rawType.equals( otherPT.rawType ) && Arrays.equals( typeArguments, otherPT.typeArguments );
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // An empty argument array leaves the string ending with "<" and no closing ">".
    sb.append( "JsonParameterizedType: " + rawType.toString() + "<" );
    for( int i = 0; i < typeArguments.length; i++ ) {
      sb.append( typeArguments[i].toString() );
      sb.append( i < typeArguments.length - 1 ? "," : ">" );
    }
    return sb.toString();
  }

}

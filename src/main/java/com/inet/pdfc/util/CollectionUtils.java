package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Utilities to create modifiable {@link ArrayList} copies.
 */
@InternalApi
public class CollectionUtils {

  /**
   * Copies a list into a new {@link ArrayList}.
   * 
   * @param <T> the element type
   * @param col the list which should be copied
   * @return the copy of {@code col} as a list
   */
  @Nonnull
  public static <T> ArrayList<T> toList( @Nonnull List<T> col )
  {
    // Always returns a new list, so later changes to either list do not affect the other.
    return new ArrayList<>( col );
  }
  
  /**
   * Copies an array into a new {@link ArrayList}.
   * 
   * @param <T> the element type
   * @param objectArray the elements to copy
   * @return the copy of {@code objectArray} as a list, empty if the array is null or empty
   */
  @Nonnull
  public static <T> ArrayList<T> toList( T... objectArray ) {

    if( objectArray == null || objectArray.length == 0 ) {
      return new ArrayList<>();
    }

    // Arrays.asList only wraps the array, so it is copied into a separate ArrayList that can be
    // resized.
    return new ArrayList<>( Arrays.asList( objectArray ) );
  }

}

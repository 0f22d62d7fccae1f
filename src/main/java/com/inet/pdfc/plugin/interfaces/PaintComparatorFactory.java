package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;

import java.awt.Paint;
import java.util.Comparator;

/**
 * Every {@link PaintComparatorFactory} has a class {@link Paint}, for which it is able to create a {@link Comparator}.
 *
 * @param <T> The {@link Paint} class, to which the {@link PaintComparatorFactory#createComparator(IProfile)} has been
 *          registered.
 */
@InternalApi
public interface PaintComparatorFactory<T extends Paint> {

  /**
   * The type of {@link Paint} this {@link PaintComparatorFactory} can compare.
   *
   * @return the class
   */
  Class<T> getComparableClass();
  
  /**
   * @param profile the used profile
   * @return a comparator for paints of this type
   */
  Comparator<Paint> createComparator( IProfile profile );
  
}

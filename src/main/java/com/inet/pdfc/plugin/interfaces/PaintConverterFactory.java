package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.rendercache.DocumentCache;

import java.awt.Paint;

/**
 * a factory to create a {@link PaintConverter} for a {@link Paint} class
 */
@InternalApi
public interface PaintConverterFactory<T extends Paint> {

  /**
   * The type of {@link Paint} this {@link PaintConverterFactory} can read. Needed for {@link PaintConverter}s can be
   * matched correctly to paints during re-rendering.
   *
   * @return the class
   */
  public Class<T> getConvertableClass();

  /**
   * @param <T> the type of paint this will convert
   */
  @InternalApi
  public interface PaintConverter<T extends Paint> {

    /**
     * replace the {@link Paint} with an {@link Paint} for the re-rendering.
     * 
     * @param shape the copy of the original paint.
     * @param cache the document caches
     * @return the replacement, which is renderable.
     */
    public Paint createReplacement( T shape, DocumentCache cache );
  }

  /**
   * Create a {@link PaintConverter}. This implementation shall be thread save.
   *
   * @return the created {@link PaintConverter}.
   */
  public PaintConverter<T> createConverter();
  
}

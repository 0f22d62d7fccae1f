package com.inet.report.renderer.html.cssstyles;

/**
 * Base class for all style caches
 *
 */
public abstract class StyleCacheBase
{

  // Offset added to generated ids so that names stay unique after a reset
  private int idOffset;

  /**
   * Get the offset of the style-cache.
   * It defines an offset from previously cached ids.
   *
   * @return the cache offset
   */
  final int getIdOffset()
  {
    return idOffset;
  }

  /**
   * Advances the cache-id with the given cache count so identifiers are unique.
   *
   * @param offset cache Id advancement offset
   */
  final void advanceIdOffset( int offset )
  {
    // The offset only grows, so names handed out before a reset are never reused afterwards, e.g.
    // three names in a cache, then reset, and the next name gets index 3 instead of 0.
    idOffset += offset;
  }

  /**
   * Resets the internal data
   */
  public abstract void reset();
}

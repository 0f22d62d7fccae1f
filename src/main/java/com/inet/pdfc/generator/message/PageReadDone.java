package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Message for telling the worker process, that the pages in the specified range are done.
 */
@JsonData
@InternalApi
public class PageReadDone implements Chunk {

  private int startL = -1;

  private int startR = -1;

  private int endL = -1;

  private int endR = -1;

  /**
   * Mark the page
   *
   * @param pageIndex the page index
   * @param first true if this comes from the left document
   */
  public PageReadDone( int pageIndex, boolean first ) {
    if( first ) {
      startL = pageIndex;
      endL = pageIndex;
    } else {
      startR = pageIndex;
      endR = pageIndex;
    }
  }

  /**
   * For serialization
   */
  private PageReadDone() { //NOSONAR
    super();
  }

  /**
   * Check if side data should be taken
   *
   * @return true if the data is for the first comparison side
   */
  public boolean isFirst() {
    // Only the side given to the constructor gets indices, while the other stays at -1. A negative
    // page index therefore reads as the second side.
    return endL >= 0;
  }

  /**
   * Get start page
   *
   * @param first true for left page
   * @return page or -1
   */
  public int getStart( boolean first ) {
    return first ? startL : startR;
  }

  /**
   * Get end page
   *
   * @param first true for left page
   * @return page or -1
   */
  public int getEnd( boolean first ) {
    return first ? endL : endR;
  }

  @Override
  public ChunkType getType() {
    return ChunkType.pageAnalyzed;
  }

  @Override
  public @Nonnull String toString() {
    return "Page Read DONE, left=" + startL + "->" + endL + ", right=" + startR + "->" + endR;
  }
}

package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * This message indicates that filter has completed for a page of one side.
 */
@JsonData
@InternalApi
public class PageFilterDone implements Chunk {

  private int pageIndex;

  private boolean first;

  /**
   * Mark the info
   *
   * @param pageIndex the page index
   * @param first true if this comes from first document
   */
  public PageFilterDone( int pageIndex, boolean first ) {
    // This message carries one side only: the page index and whether it is the first or the second
    // document.
    super();
    this.pageIndex = pageIndex;
    this.first = first;
  }

  /**
   * For serialization
   */
  private PageFilterDone() { //NOSONAR
    super();
  }

  /**
   * @return the first
   */
  public boolean isFirst() {
    return first;
  }

  /**
   * @return the pageIndex
   */
  public int getPageIndex() {
    return pageIndex;
  }

  @Override
  public ChunkType getType() {
    return ChunkType.pageFiltered;
  }

  @Override
  public @Nonnull String toString() {
    return "Page Filter, " + ( first ? "left" : "right" ) + ", #" + pageIndex;
  }

}

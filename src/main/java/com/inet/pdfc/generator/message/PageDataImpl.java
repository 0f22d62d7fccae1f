package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link PageData} implementation with verbose log message
 */
@JsonData
@InternalApi
public class PageDataImpl implements PageData {

  private int pageIndex;

  private boolean first;

  private float height = 0;

  private float width = 0;

  /**
   * Starts empty, and the constructor copies the given list into it, so later changes to the
   * caller's list do not show here.
   */
  private List<TextInfoImpl> textInfos = new ArrayList<>();

  /**
   * Create a new page data message with the page size.
   *
   * @param pageIndex the page index in document
   * @param first true for left document otherwise right
   * @param width page width
   * @param height page height
   */
  public PageDataImpl( int pageIndex, boolean first, float width, float height ) {
    this.pageIndex = pageIndex;
    this.first = first;
    this.width = width;
    this.height = height;
  }

  /**
   * Create a new page data message with text information.
   *
   * @param pageIndex the page index in document
   * @param first true for left document otherwise right
   * @param textInfos list with text information
   */
  public PageDataImpl( int pageIndex, boolean first, List<TextInfoImpl> textInfos ) {
    this.pageIndex = pageIndex;
    this.first = first;
    if( textInfos != null ) {
      this.textInfos.addAll( textInfos );
    }
  }

  /**
   * For JSON deserializer
   */
  private PageDataImpl() { //NOSONAR
    super();
  }

  @Override
  public boolean isFirst() {
    return first;
  }

  @Override
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Set the page size
   *
   * @param width the width
   * @param height and the height
   */
  public void setPage( float width, float height ) {
    this.width = width;
    this.height = height;
  }

  @Override
  public List<TextInfoImpl> getTextInfos() {
    return textInfos;
  }

  @Override
  public float getWidth() {
    return width;
  }

  @Override
  public float getHeight() {
    return height;
  }

  @Override
  public ChunkType getType() {
    // A page size marks this as a parsed page. Without one it is treated as a text-only update.
    if( width > 0 || height > 0 ) {
      return ChunkType.pageParsed;
    }
    return ChunkType.textInfoUpdate;
  }

  @Override
  public @Nonnull String toString() {
    return "Page Data, " + ( first ? "left" : "right" ) + ", #" + pageIndex;
  }
}

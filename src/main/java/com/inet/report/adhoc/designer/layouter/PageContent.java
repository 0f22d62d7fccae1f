/*
 * Holds a subreport's layout state: a base ID, an optional current ID with its height, an
 * accumulated height, a pending flag and a list of rendered elements. resolveId decides which ID a
 * section attaches under, and updateHeight keeps the maximum or replaces the height depending on
 * whether a current ID is set.
 */
package com.inet.report.adhoc.designer.layouter;

import com.inet.report.adhoc.designer.RenderedElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Temporary state for content and pending subreport layout state.
 */
public class PageContent
{

  @Nonnull
  private final String baseId;

  @Nullable
  private String currentId = null;

  private int currentHeight = 0;

  private int accumulatedHeight = 0;

  private boolean pendingElements = false;

  @Nonnull
  private List<@Nonnull RenderedElement> elements = new ArrayList<>();

  public PageContent( @Nonnull String baseId )
  {
    this.baseId = baseId;
  }

  @Nullable
  public String getCurrentId()
  {
    return currentId;
  }

  public int getCurrentHeight()
  {
    return currentHeight;
  }

  public void setCurrent( @Nullable String id, int height )
  {
    currentId = id;
    currentHeight = height;
  }

  public void reset()
  {
    setCurrent( null, 0 );
  }

  public int getAccumulatedHeight()
  {
    return accumulatedHeight;
  }

  /**
   * Example: with accumulatedHeight 120 and height 80, the value stays 120 while a current ID is
   * set, but becomes 80 after reset.
   */
  public void updateHeight( int height )
  {
    // while a current ID is set, keep the largest height
    if( currentId != null )
    {
      accumulatedHeight = Math.max( accumulatedHeight, height );
    }
    else
    {
      accumulatedHeight = height;
    }
  }

  public boolean isPendingElements()
  {
    return pendingElements;
  }

  public void setPendingElements( boolean pendingWrite )
  {
    this.pendingElements = pendingWrite;
  }

  /**
   * Example: with baseId sr and currentId s2, both s2 and any ID while currentId is null give sr,
   * while s3 gives s2.
   */
  @Nonnull
  public String resolveId( @Nonnull String id )
  {
    // Content comparison: an id equal to currentId maps back to baseId.
    if( currentId == null || currentId.equals( id ) )
    {
      return baseId;
    }
    else
    {
      return currentId;
    }
  }

  public void addElements( @Nonnull List<@Nonnull RenderedElement> elements )
  {
    this.elements.addAll( elements );
  }

  @Nonnull
  public List<@Nonnull RenderedElement> getElements()
  {
    return Collections.unmodifiableList( elements );
  }

  public void clearElements()
  {
    this.elements.clear();
  }
}

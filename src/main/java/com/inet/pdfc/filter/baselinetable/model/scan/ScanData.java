package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.model.DrawableElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds the drawable elements collected for one page, together with the first and last element.
 */
public class ScanData
{
  private int pageIndex;

  private DrawableElement firstElement, lastElement;

  @Nonnull
  private List<@Nonnull DrawableElement> elements = new ArrayList<>();

  /**
   * Create a new data container for the given page.
   */
  public ScanData( int startIndex )
  {
    this.pageIndex = startIndex;
  }

  /**
   * A string representation of the content.
   */
  @Override
  @Nonnull
  public String toString()
  {
    return "Data, page #" + getPageIndex() + ", " + elements.size() + " elements";
  }

  @Nonnull
  public List<@Nonnull DrawableElement> getElements()
  {
    return elements;
  }

  /**
   * Sets the first element of this data.
   */
  public void setFirstElement( DrawableElement pred )
  {
    this.firstElement = pred;
  }

  /**
   * Sets the last element of this data.
   */
  public void setLastElement( DrawableElement succ )
  {
    this.lastElement = succ;
  }

  /**
   * @return the current page index
   */
  public int getPageIndex()
  {
    return pageIndex;
  }
}

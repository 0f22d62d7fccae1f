package com.inet.report.renderer.base;

import com.inet.report.CrossTab;
import com.inet.report.crosstab.CrosstabDataHandler;
import com.inet.report.crosstab.CrosstabDataProperties;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.thread.SessionLocator;

public class CrossTabState extends ElementState<CrossTab>
{

  private CrosstabDataHandler dataHandler;

  private CrosstabModelIterator crosstabModelIterator;

  private boolean firstPageWriteOnLeft;

  private boolean firstPageWriteOnTop;

  private int maxHeight;

  private int absoluteY;

  /**
   * Create a new instance.
   */
  CrossTabState( SectionState parent, CrossTab element )
  {
    super( parent, element );
  }

  /**
   * Return the data handler. If the handler not exists, then it is created
   * 
   * @return the data handler. If the handler not exists, then it is created
   */
  public CrosstabDataHandler getDataHandler()
  {
    // Created lazily and cached until setCrosstabModelIterator(null) drops it; creation needs a
    // current render session from SessionLocator.
    if( dataHandler == null )
    {
      CrosstabDataProperties crosstabDataProperties = new CrosstabDataProperties( this );
      RenderSession sessionProvider = SessionLocator.getCurrent();
      dataHandler = new CrosstabDataHandler( sessionProvider.getRendererBase(), crosstabDataProperties, getModel() );
    }
    return dataHandler;
  }

  /**
   * Return the crosstabModelIterator.
   * 
   * @return the crosstabModelIterator.
   */
  public CrosstabModelIterator getCrosstabModelIterator()
  {
    return crosstabModelIterator;
  }

  /**
   * Set the iterator. Setting <code>null</code> also drops the data handler.
   * 
   * @param iterator
   *          the iterator.
   */
  public void setCrosstabModelIterator( CrosstabModelIterator iterator)
  {
    crosstabModelIterator = iterator;
    // Clearing the iterator also clears the handler so the next getDataHandler builds fresh data.
    if( crosstabModelIterator == null )
    {
      dataHandler = null;
    }
  }

  @Override
  public void reset()
  {
    super.reset();
    // reset drops the iterator and with it the cached data handler.
    if( crosstabModelIterator != null )
    {
      setCrosstabModelIterator( null );
    }
  }

  /**
   * Return {@code true} if first page must be written on left side (instead to top).
   * 
   * @return {@code true} if first page must be written on left side (instead to top).
   */
  public boolean isFirstPageWriteOnLeft()
  {
    return firstPageWriteOnLeft;
  }

  /**
   * Set indicator if first page must be written on left side (instead to top).
   * 
   * @param firstLeft
   *          {@code true} if first page must be written on left side (instead to top).
   */
  public void setFirstPageWriteOnLeft( boolean firstLeft )
  {
    this.firstPageWriteOnLeft = firstLeft;
  }

  /**
   * Return {@code true} for printing on first page top columns
   * 
   * @return {@code true} for printing on first page top columns
   */
  public boolean isFirstPageWriteOnTop()
  {
    return firstPageWriteOnTop;
  }

  /**
   * Set the indicator for printing on first page top columns.
   * 
   * @param onTop
   *          {@code true} if top column headers should be printed on first page.
   */
  public void setFirstPageWriteOnTop( boolean onTop )
  {
    firstPageWriteOnTop = onTop;
  }

  /**
   * Set maximum height of the crosstab.
   * 
   * @param height
   *          maximum height
   */
  public void setMaxHeight( int height )
  {
    maxHeight = height;
  }

  /**
   * @return maxHeight
   * @see #setMaxHeight(int)
   */
  public int getMaxHeight()
  {
    return maxHeight;
  }

  /**
   * Remember an absolute y position.
   * 
   * @param location
   *          absolute y position
   */
  public void setAbsoluteY( int location )
  {
    absoluteY = location;
  }

  /**
   * @return absoluteY
   * @see #setAbsoluteY(int)
   */
  public int getAbsoluteY()
  {
    return absoluteY;
  }
}

package com.inet.report.layout.richhtml;

import com.inet.report.ElementData;

/**
 * Hold data for a partial rendered rich html text.
 *
 */
class HtmlRenderState extends ElementData
{

  /**
   * The rendered height in twips.
   */
  private int height;

  /**
   * The rendered views
   */
  private HtmlContentView contentView;

  /**
   * The full text height in twips.
   */
  private int width;

  /**
   * Set the rendered height.
   *
   * @param height the hight
   */
  public void setHeight( int height )
  {
    // computeHeight reads this back as the scroll offset where the next part starts.
    this.height = height;
  }

  /**
   * Gets the height
   *
   * @return the height
   */
  public int getHeight()
  {
    return height;
  }

  /**
   * set the views
   *
   * @param contentView the views
   */
  public void setContentView( HtmlContentView contentView )
  {
    this.contentView = contentView;
  }

  /**
   * Get the views
   *
   * @return the views
   */
  public HtmlContentView getContentView()
  {
    return contentView;
  }

  /**
   * Set the full text height.
   *
   * @param width the full text height
   */
  public void setWidth( int width )
  {
    // Holds a height despite its name. computeHeight reads it as the full height, to know when the
    // text is done.
    this.width = width;
  }

  /**
   * Get the full text height.
   *
   * @return the full text height
   */
  public int getWidth()
  {
    return width;
  }

}

package com.inet.report.renderer.doc;

import com.inet.report.ReportException;

import java.awt.Insets;

/**
 * Interface for objects which participate in paging.
 */
public interface PageDrawer {

  /**
   * @param x absolute position
   * @param y absolute position
   * @param xPoints absolute position
   * @param yPoints absolute position
   * @param objDecoration border settings
   * @param sURL the URL (HTML child link)
   * @param sAnchor a child anchor name
   * @throws ReportException
   */
  void drawPolygon(int x, int y, int[] xPoints, int[] yPoints, Adornment objDecoration, String sURL, String sAnchor) throws ReportException;

  /**
   * Begins a page.
   * 
   * @throws ReportException
   */
  void beginPage() throws ReportException;

  /**
   * @param x absolute position
   * @param y absolute position
   * @param width the cell width
   * @param height the cell height
   * @param objAdornment font and text settings
   * @param objDecoration border settings
   * @param objInsets the inset values
   * @param colSpan the horizontal number of spanned columns
   * @param rowSpan the vertical number of spanned rows
   * @param sURL the URL (HTML child link)
   * @param sAnchor a child anchor name
   * @throws ReportException
   */
  void drawCell(int x, int y, int width, int height, ExtendedAdornment objAdornment, Adornment objDecoration, Insets objInsets, int colSpan, int rowSpan, String sURL, String sAnchor) throws ReportException;

  /**
   * Ends a page.
   * 
   * @throws ReportException
   */
  void endPage() throws ReportException;

  /**
   * Begins group container.
   */
  public void beginGroup() throws ReportException;

  /**
   * Ends group container.
   */
  public void endGroup() throws ReportException;
}

package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTabGridLineFormat;

/**
 * The options used to generate the layout of a crosstab.
 */
public class CrossTabOptions2 {

  /**
   * Every option defaults to false, zero or null. The setters store their argument without any
   * check.
   */
  private com.inet.report.renderer.doc.DocStyle cellStyle;
  private String rowHeaderText;
  private String columnHeaderText;
  private boolean summaryHorizontal;
  private CrossTabGridLineFormat[] gridLines;
  private boolean showGrid;
  private boolean showBorders;
  private boolean hasSummary;
  private boolean showSummaries;
  private boolean wrapEnabled;
  private boolean hideEmpty;
  private int padding;
  private boolean reverseOrder;
  private int maxLevel;
  private int minColumnWidth;
  private int minRowHeight;
  private boolean compact;
  private boolean alternateShading;
  private boolean showOuterBorder;
  private boolean showInnerBorder;
  private boolean repeatHeader;
  private boolean repeatFooter;

  /**
   * @return the minimum column width to use.
   */
  int getMinColumnWidth() {
    return minColumnWidth;
  }

  /**
   * @param minColumnWidth the minColumnWidth to set
   */
  public void setMinColumnWidth( int minColumnWidth ) {
    this.minColumnWidth = minColumnWidth;
  }

  /**
   * @return the minimum row height to use
   */
  int getMinRowHeight() {
    return minRowHeight;
  }

  /**
   * @param minRowHeight the minRowHeight to set
   */
  public void setMinRowHeight( int minRowHeight ) {
    this.minRowHeight = minRowHeight;
  }

  /**
   * @return true if inner grid should be used, false otherwise
   */
  boolean isShowGrid() {
    return showGrid;
  }

  /**
   * @param showGrid the showGrid to set
   */
  public void setShowGrid( boolean showGrid ) {
    this.showGrid = showGrid;
  }

  /**
   * @return true if border should be used, false otherwise
   */
  boolean isShowBorders() {
    return showBorders;
  }

  /**
   * @param showBorders the showBorders to set
   */
  public void setShowBorders( boolean showBorders ) {
    this.showBorders = showBorders;
  }

  /**
   * @return true if empty labels should be hidden
   */
  boolean isHideEmpty() {
    return hideEmpty;
  }

  /**
   * @param hideEmpty the hideEmpty to set
   */
  public void setHideEmpty( boolean hideEmpty ) {
    this.hideEmpty = hideEmpty;
  }

  /**
   * @return the padding
   */
  int getPadding() {
    return padding;
  }

  /**
   * @param padding the padding to set
   */
  public void setPadding( int padding ) {
    this.padding = padding;
  }

  /**
   * @param wrapEnabled the wrapEnabled to set
   */
  public void setWrapEnabled( boolean wrapEnabled ) {
    this.wrapEnabled = wrapEnabled;
  }

  /**
   * @return if a summary column/row should be generated, true/false.
   */
  boolean isHasSummary() {
    return hasSummary;
  }

  /**
   * @param hasSummary true if a row/column should be generated for the summary.
   */
  public void setHasSummary( boolean hasSummary ) {
    this.hasSummary = hasSummary;
  }

  /**
   * set the gridline options with style and width and color.
   * 
   * @param gridLineFormats an array of all gridline options.
   */
  public void setGridLines( CrossTabGridLineFormat[] gridLineFormats ) {
    // The array is kept by reference and its entries are changed in place, so the caller's formats
    // see the copied styles. A null array or a null entry throws NullPointerException.
    this.gridLines = gridLineFormats;
    for ( int i = 0; i < gridLineFormats.length; i++ ) {
      CrossTabGridLineFormat crossTabGridLine = gridLineFormats[i];
      // The pairs are mutual: 1 and 13, 2 and 9, 3 and 14, 5 and 10, 6 and 12, 11 and 15. A line
      // is filled only from a styled partner, so a copied style never passes on further, and the
      // loop order does not change the result.
      if ( crossTabGridLine.style == 0 ) {
        // a line without style takes style and width of its paired line, if that one has a style
        int gridLine;
        switch ( i ) {
          case 1:
            gridLine = 13;
            break;
          case 2:
            gridLine = 9;
            break;
          case 3:
            gridLine = 14;
            break;
          case 5:
            gridLine = 10;
            break;
          case 6:
            gridLine = 12;
            break;
          case 9:
            gridLine = 2;
            break;
          case 10:
            gridLine = 5;
            break;
          case 11:
            gridLine = 15;
            break;
          case 12:
            gridLine = 6;
            break;
          case 13:
            gridLine = 1;
            break;
          case 14:
            gridLine = 3;
            break;
          case 15:
            gridLine = 11;
            break;
          // Indices 0, 4, 7, 8 and 16 upward have no partner and are never filled.
          default:
            continue;
        }
        // An unstyled entry at a paired index requires the array to reach its partner, up to index
        // 15; otherwise ArrayIndexOutOfBoundsException is thrown.
        CrossTabGridLineFormat srcLine = this.gridLines[gridLine];
        if ( srcLine.style != 0 ) {
          // Only style and width are taken from the partner; the color is set to -1 instead of
          // copied.
          crossTabGridLine.color = -1;
          crossTabGridLine.style = srcLine.style;
          crossTabGridLine.width = srcLine.width;
        }
      }
    }
  }

  /**
   * @return array of crosstabgridlines options.
   */
  CrossTabGridLineFormat[] getGridLines() {
    return gridLines;
  }

  /**
   * @param rowHeaderText the rowHeaderText to set
   */
  public void setRowHeaderText( String rowHeaderText ) {
    this.rowHeaderText = rowHeaderText;
  }

  /**
   * @param columnHeaderText the columnHeaderText to set
   */
  public void setColumnHeaderText( String columnHeaderText ) {
    this.columnHeaderText = columnHeaderText;
  }

  /**
   * @param summaryHorizontal the summaryHorizontal to set
   */
  public void setSummaryHorizontal( boolean summaryHorizontal ) {
    this.summaryHorizontal = summaryHorizontal;
  }

  /**
   * @return the summaryHorizontal
   */
  boolean isSummaryHorizontal() {
    return summaryHorizontal;
  }

  /**
   * @param showSummaries the showSummaries to set
   */
  public void setShowSummaries( boolean showSummaries ) {
    this.showSummaries = showSummaries;
  }

  /**
   * @return the showSummaries
   */
  boolean isShowSummaries() {
    return showSummaries;
  }

  /**
   * @return the cellStyle
   */
  public com.inet.report.renderer.doc.DocStyle getCellStyle() {
    return cellStyle;
  }

  /**
   * @param cellStyle the cellStyle to set
   */
  public void setCellStyle( com.inet.report.renderer.doc.DocStyle cellStyle ) {
    this.cellStyle = cellStyle;
  }

  /**
   * @return the compact
   */
  boolean isCompact() {
    return compact;
  }

  /**
   * @param compact the compact to set
   */
  public void setCompact( boolean compact ) {
    this.compact = compact;
  }

  /**
   * @return the alternateShading
   */
  boolean isAlternateShading() {
    return alternateShading;
  }

  /**
   * @param alternateShading the alternateShading to set
   */
  public void setAlternateShading( boolean alternateShading ) {
    this.alternateShading = alternateShading;
  }

  /**
   * @return true if the order of groups and subtotals should be reversed.
   */
  boolean isReverseOrder() {
    return reverseOrder;
  }

  /**
   * @param reverseOrder the reverseOrder to set
   */
  public void setReverseOrder( boolean reverseOrder ) {
    this.reverseOrder = reverseOrder;
  }

  /**
   * @return the maximum number of level that should be shown for a hierarchical CrossTab
   */
  int getMaxLevel() {
    return maxLevel;
  }

  /**
   * @param maxLevel the maximum level to set
   */
  public void setMaxLevel( int maxLevel ) {
    this.maxLevel = maxLevel;
  }

  /**
   * @return true if an extra outer border should be shown
   */
  boolean isShowOuterBorder() {
    return showOuterBorder;
  }

  /**
   * @param showOuterBorder the showOuterBorder to set
   */
  public void setShowOuterBorder( boolean showOuterBorder ) {
    this.showOuterBorder = showOuterBorder;
  }

  /**
   * @return true if inner borders between the labels should be shown
   */
  boolean isShowInnerBorder() {
    return showInnerBorder;
  }

  /**
   * @param showInnerBorder the showInnerBorder to set
   */
  public void setShowInnerBorder( boolean showInnerBorder ) {
    this.showInnerBorder = showInnerBorder;
  }

  /**
   * @return true if the table header should be repeated at the top of each pagebreak
   */
  boolean isRepeatHeader() {
    return repeatHeader;
  }

  /**
   * @param repeatHeader set to true if the table header should be repeated at the top of each pagebreak
   */
  public void setRepeatHeader( boolean repeatHeader ) {
    this.repeatHeader = repeatHeader;
  }

  /**
   * @return true if the table footer should be shown at the bottom of each pagebreak
   */
  boolean isRepeatFooter() {
    return repeatFooter;
  }

  /**
   * @param repeatFooter set to true if the table footer should be shown at the bottom of each pagebreak
   */
  public void setRepeatFooter( boolean repeatFooter ) {
    this.repeatFooter = repeatFooter;
  }
}

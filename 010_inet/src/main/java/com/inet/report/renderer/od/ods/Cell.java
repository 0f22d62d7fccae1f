/*
 * One slot of the spreadsheet grid. It spans one column gap horizontally and takes its vertical
 * bounds and row index from the owning Row on each call. CellGrid sets its merge state: the cell
 * that starts a merged block holds a CellSpan, and every other covered cell points back to that
 * start cell through mergedCell. Borders, background color, alignment and tooltip are collected
 * here per cell before the sheet is written.
 */
package com.inet.report.renderer.od.ods;

import java.util.ArrayList;
import java.util.List;

class Cell {
   private final int columnIndex;
   private final int startX;
   private final int endX;
   private final Row row;
   /**
    * getAnnotations returns this list itself, so callers that add to it change this cell.
    */
   private List<CellNote> annotations = new ArrayList<>();
   /**
    * Start cell of the span covering this cell; null when the cell is free or itself starts a
    * span.
    */
   private Cell mergedCell;
   /**
    * Set by CellGrid.setSpan only on the top-left cell of a merged block; CellGrid.detachFromSpan
    * can shrink it later.
    */
   private CellSpan span;
   private CellStyle style = CellStyle.DEFAULT;
   /**
    * Starts as white; CellGrid.setBackgroundColor computes each new value from the current one.
    */
   private int color = 0xFFFFFF;
   private CellAlignment.HorizontalAlign horizontalAlign = CellAlignment.HorizontalAlign.DEFAULT;
   private CellAlignment.VerticalAlign verticalAlign = CellAlignment.VerticalAlign.DEFAULT;
   private String toolTip;

   Cell( Row row, int startX, int endX, int columnIndex ) {
      this.row = row;
      this.startX = startX;
      this.endX = endX;
      this.columnIndex = columnIndex;
   }

   int getStartX() {
      return startX;
   }

   int getEndX() {
      return endX;
   }

   int getStartRow() {
      return row.getStartRow();
   }

   int getEndRow() {
      return row.getEndRow();
   }

   @Override
   public String toString() {
      // "O" marks a cell covered by another cell's span, "F" a free one.
      String merged = mergedCell != null ? "O" : "F";
      String spanStr = span == null ? "0" : span.toString();
      return "[OV:" + spanStr + "|AO:" + annotations.size() + "|" + merged + "]";
   }

   Cell getMergedCell() {
      return mergedCell;
   }

   void setMergedCell( Cell value ) {
      mergedCell = value;
   }

   CellSpan getSpan() {
      return span;
   }

   void setSpan( CellSpan value ) {
      span = value;
   }

   void addAnnotation( CellNote annotation ) {
      annotations.add( annotation );
   }

   List<CellNote> getAnnotations() {
      return annotations;
   }

   int getColumnIndex() {
      return columnIndex;
   }

   int getRowIndex() {
      return row.getRowIndex();
   }

   int getColor() {
      return color;
   }

   void setColor( int value ) {
      color = value;
   }

   void addBottomBorder( CellStyle.BorderType type, int outerWidth, int innerWidth ) {
      // Replaces the style with a derived one instead of changing it in place, so borders set
      // earlier on other sides carry over into the new style.
      style = CellStyle.withBottomBorder( style, type, outerWidth, innerWidth );
   }

   void addTopBorder( CellStyle.BorderType type, int outerWidth, int innerWidth ) {
      style = CellStyle.withTopBorder( style, type, outerWidth, innerWidth );
   }

   void addLeftBorder( CellStyle.BorderType type, int outerWidth, int innerWidth ) {
      style = CellStyle.withLeftBorder( style, type, outerWidth, innerWidth );
   }

   void addRightBorder( CellStyle.BorderType type, int outerWidth, int innerWidth ) {
      style = CellStyle.withRightBorder( style, type, outerWidth, innerWidth );
   }

   CellStyle getStyle() {
      return style;
   }

   void setStyle( CellStyle value ) {
      style = value;
   }

   void setHorizontalAlign( CellAlignment.HorizontalAlign value ) {
      horizontalAlign = value;
   }

   CellAlignment.HorizontalAlign getHorizontalAlign() {
      return horizontalAlign;
   }

   CellAlignment.VerticalAlign getVerticalAlign() {
      return verticalAlign;
   }

   void setVerticalAlign( CellAlignment.VerticalAlign value ) {
      verticalAlign = value;
   }

   void setToolTip( String value ) {
      toolTip = value;
   }

   String getToolTip() {
      return toolTip;
   }
}

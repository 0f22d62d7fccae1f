package com.inet.report.renderer.od.ods;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * The <code>GridCell</code> contains a position of the grid and an <code>TableElement</code> or a reference to the
 * first <code>GridCell</code>.
 * </p>
 */
class OdGridCell
{

  /**
   * Column bounds are fixed at creation. The y bounds come from the owning row, so all cells in a
   * row share them.
   */
  private final int fromX;
  private final int toX;
  /**
   * Set only on the top-left cell of a box; the other covered cells keep it null.
   */
  private OdTableValue tableValue;
  /**
   * Null means this cell is the top-left of a box or is not covered. Otherwise it is the top-left
   * cell whose value spans over this one.
   */
  private OdGridCell firstCell;
  private List<OdDrawGroup> drawGroups = new ArrayList<OdDrawGroup>();
  private final int columnIndex;
  private final OdGridRow row;
  /**
   * Border changes replace this reference with the result of the OdTableCellBorder helpers and
   * never change it in place.
   */
  private OdTableCellBorder border = OdTableCellBorder.DEFAULT;
  /**
   * Starts as white (0xFFFFFF). setBackgroundColor in OdGrid combines new colors with this value.
   */
  private int backgroundColor = 0xFFFFFF;
  private OdTableCellStyle.TextRotation textRotation = OdTableCellStyle.TextRotation.DEFAULT;
  private OdTableCellStyle.HorizontalAlignment horizontalAlignment = OdTableCellStyle.HorizontalAlignment.DEFAULT;
  private String toolTip;

  /**
   * <p>
   * Creates a new cell within the given row.
   * </p>
   *
   * @param row the row this cell belongs to
   * @param startValue the from x position within the grid
   * @param endValue the to x position within the grid
   * @param columnIndex the column index of the cell
   */
  OdGridCell( OdGridRow row, int startValue, int endValue, int columnIndex )
  {
    this.row = row;
    this.fromX = startValue;
    this.toX = endValue;
    this.columnIndex = columnIndex;
  }

  /**
   * <p>
   * Returns the from x position within the grid.
   * </p>
   *
   * @return the from x position within the grid.
   */
  int getFromX()
  {
    return this.fromX;
  }

  /**
   * <p>
   * Returns the to x position within the grid.
   * </p>
   *
   * @return the to x position within the grid.
   */
  int getToX()
  {
    return this.toX;
  }

  /**
   * <p>
   * Returns the from y position within the grid.
   * </p>
   *
   * @return the from y position within the grid.
   */
  int getFromY()
  {
    return this.row.getFromY();
  }

  /**
   * <p>
   * Returns the to y position within the grid.
   * </p>
   *
   * @return the to y position within the grid.
   */
  int getToY()
  {
    return this.row.getToY();
  }


  @Override
  public String toString()
  {
    // Debug form: OV is the table value or 0, AO is the number of draw groups, and O or F shows
    // whether this cell points to a first cell.
    StringBuffer buffer = new StringBuffer();
    buffer.append( "[OV:" );
    buffer.append( tableValue == null ? "0" : tableValue.toString() );
    buffer.append( "|AO:" );
    buffer.append( drawGroups.size() );
    buffer.append( "|" );
    buffer.append( this.firstCell != null ? "O" : "F" );
    buffer.append( ']' );
    return buffer.toString();
  }

  /**
   * <p>
   * Returns the first cell that works for this.
   * </p>
   *
   * @return the first cell that works for this.
   */
  OdGridCell getFirstCell()
  {
    return this.firstCell;
  }

  /**
   * <p>
   * Sets a new first cell in the case that this element is overlapping.
   * </p>
   *
   * @param firstCell the new first cell
   */
  void setFirstCell( OdGridCell firstCell )
  {
    this.firstCell = firstCell;
  }

  /**
   * <p>
   * Returns the OpenDocument representation of the text box.
   * </p>
   *
   * @return the OpenDocument representation of the text box.
   */
  OdTableValue getTableValue()
  {
    return this.tableValue;
  }

  /**
   * <p>
   * Sets a new OpenDocument representation of the TextBox.
   * </p>
   *
   * @param tableValue the new text box
   */
  void setTableValue( OdTableValue tableValue )
  {
    this.tableValue = tableValue;
  }

  /**
   * <p>
   * Adds an additional OpenDocument draw group to this <code>GridCell</code>.
   * </p>
   *
   * @param drawGroup the new additional OpenDocument draw group
   */
  void addDrawGroup( OdDrawGroup drawGroup )
  {
    drawGroups.add( drawGroup );
  }

  /**
   * <p>
   * Returns the collection of the OpenDocument draw groups.
   * </p>
   *
   * @return the collection of the OpenDocument draw groups.
   */
  List<OdDrawGroup> getDrawGroups()
  {
    return drawGroups;
  }

  /**
   * <p>
   * Returns the column index of the cell.
   * </p>
   *
   * @return the column index of the cell.
   */
  int getColumnIndex()
  {
    return this.columnIndex;
  }

  /**
   * <p>
   * Returns the row index of the cell.
   * </p>
   *
   * @return the row index of the cell.
   */
  int getRowIndex()
  {
    return this.row.getRowIndex();
  }

  /**
   * <p>
   * Returns the row of the grid cell.
   * </p>
   *
   * @return the row of the grid cell.
   */
  OdGridRow getRow()
  {
    return this.row;
  }

  /**
   * <p>
   * Returns the background color of the this grid cell.
   * </p>
   *
   * @return the background color of the this grid cell.
   */
  int getBackgroundColor()
  {
    return backgroundColor;
  }

  /**
   * <p>
   * Sets a new background color to this grid cell.
   * </p>
   *
   * @param backgroundColor the new background color
   */
  void setBackgroundColor( int backgroundColor )
  {
    this.backgroundColor = backgroundColor;
  }

  /**
   * <p>
   * Adds a bottom border to the cell.
   * </p>
   *
   * @param lineMode the line mode
   * @param width the width of the border
   * @param color the color of the border
   */
  void setBottomBorder( OdTableCellBorder.LineMode lineMode, int width, int color )
  {
    // Keeps the other sides and the shadow of the current border.
    border = OdTableCellBorder.setBorderBottom( border, lineMode, width, color );
  }

  /**
   * <p>
   * Adds a top border to the cell.
   * </p>
   *
   * @param lineMode the line mode
   * @param width the width of the border
   * @param color the color of the border
   */
  void setTopBorder( OdTableCellBorder.LineMode lineMode, int width, int color )
  {
    border = OdTableCellBorder.setBorderTop( border, lineMode, width, color );
  }

  /**
   * <p>
   * Adds a left border to the cell.
   * </p>
   *
   * @param lineMode the line mode
   * @param width the width of the border
   * @param color the color of the border
   */
  void setLeftBorder( OdTableCellBorder.LineMode lineMode, int width, int color )
  {
    border = OdTableCellBorder.setBorderLeft( border, lineMode, width, color );
  }

  /**
   * <p>
   * Adds a right border to the cell.
   * </p>
   *
   * @param lineMode the line mode
   * @param width the width of the border
   * @param color the color of the border
   */
  void setRightBorder( OdTableCellBorder.LineMode lineMode, int width, int color )
  {
    border = OdTableCellBorder.setBorderRight( border, lineMode, width, color );
  }

  /**
   * <p>
   * Returns the border of the cell.
   * </p>
   *
   * @return border of the cell.
   */
  OdTableCellBorder getBorder()
  {
    return border;
  }

  /**
   * <p>
   * Sets a new border of the cell.
   * </p>
   *
   * @param border new border of the cell
   */
  void setBorder( OdTableCellBorder border )
  {
    this.border = border;
  }

  /**
   * <p>
   * Sets a new text rotation for the cell.
   * </p>
   * 
   * @param textRotation the new text rotation
   */
  void setTextRotation( OdTableCellStyle.TextRotation textRotation )
  {
    this.textRotation = textRotation;
  }

  /**
   * <p>
   * Returns the text rotation of the cell.
   * </p>
   * 
   * @return the text rotation of the cell.
   */
  OdTableCellStyle.TextRotation getTextRotation()
  {
    return this.textRotation;
  }

  /**
   * <p>
   * Returns the horizontal alignment of the cell.
   * </p>
   * 
   * @return the horizontal alignment of the cell.
   */
  OdTableCellStyle.HorizontalAlignment getHorizontalAlignment()
  {
    return this.horizontalAlignment;
  }

  /**
   * <p>
   * Sets a new horizontal alignment for the cell.
   * </p>
   * 
   * @param horizontalAlignment the new horizontal alignment
   */
  void setHorizontalAlignment( OdTableCellStyle.HorizontalAlignment horizontalAlignment )
  {
    this.horizontalAlignment = horizontalAlignment;
  }

  /**
   * <p>
   * Sets a new tool tip for the cell.
   * </p>
   *
   * @param toolTip the new text
   */
  void setToolTip( String toolTip )
  {
    this.toolTip = toolTip;
  }

  /**
   * <p>
   * Returns the tool tip of the cell.
   * </p>
   * 
   * @return the tool tip of the cell.
   */
  String getToolTip()
  {
    return this.toolTip;
  }

}

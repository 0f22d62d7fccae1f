package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.filter.baselinetable.BaseTableFilter;
import com.inet.pdfc.filter.baselinetable.model.scan.CellBorders.Side;
import com.inet.pdfc.filter.baselinetable.model.scan.score.BorderScorer;
import com.inet.pdfc.filter.baselinetable.model.scan.score.TableScorer;
import com.inet.pdfc.generator.model.forms.GeomShape;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.model.forms.TwoSidedPaint;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model class for a table
 *
 */
public class ScanTable
{
  /**
   * Style for a single boder edge, might be uses for left/right/top/bottom of a {@link TableCell}
   */
  public static enum BorderStyle
  {
    none(false, false), //
    fill(false, true),
    stroke(true, false),
    stroke_fill(true, true);

    private boolean strokeFlag;

    private boolean fillFlag;


    private BorderStyle(boolean strokeFlag, boolean fillFlag)
    {
      this.strokeFlag = strokeFlag;
      this.fillFlag = fillFlag;
    }

    /**
     * Get the border style of a shape
     * @param shape the shape or null
     * @return the style, never null
     */
    @Nonnull
    public static BorderStyle fromShape( @Nullable LineShape shape )
    {
      if (shape == null)
      {
        return none;
      }
      boolean stroked = shape.getStroke() != null && shape.getStroke().getLineWidth() > 0 && shape.getStrokePaint() != null;
      boolean filled = shape.getFillPaint() != null;
      if (stroked)
      {
        return filled ? stroke_fill : stroke;
      }
      return filled ? fill : none;
    }

    /**
     * Merge this style with another one and return the common style.
     *
     * @param shape Compare to this shape
     * @return the common style, e.g. both sides have stroke, then the result has stroke as well
     */
    @Nonnull
    public BorderStyle merge( LineShape shape )
    {
      BorderStyle oStyle = fromShape( shape );
      boolean stroked = strokeFlag && oStyle.strokeFlag;
      boolean filled = fillFlag && oStyle.fillFlag;
      if (stroked)
      {
        return filled ? stroke_fill : stroke;
      }
      return filled ? fill : none;
    }

    /**
     * @return true if this cell is drawn as line or fill
     */
    public boolean isDrawn()
    {
      return this != none;
    }

    /**
     * @return true if this style has a stroke
     */
    public boolean hasStroke()
    {
      return strokeFlag;
    }
  }

  /**
   * Hold the information about a single table cell,
   * a table consists of a grid of cells, some of the cells may be merged to get a merged table cell.
   */
  public static class TableCell
  {
    private Rectangle2D.Double bounds;

    private int row;

    private int column;

    private int rowSpan;

    private int colSpan;

    @Nonnull
    private List<@Nonnull DrawableElement> elements = new ArrayList<>();

    /**
     * Filled background of the cell, may be null
     */
    private Color fillColor;

    /** cached score value */
    private double cachedScore = Double.NaN;

    private BorderStyle topStyle;

    private BorderStyle leftStyle;

    private BorderStyle bottomStyle;

    private BorderStyle rightStyle;

    /** a collective cell that is merged by another cell */
    private boolean merged;

    /** if this subcell is part of a collective cell, this field contains a reference to the main cell */
    private TableCell mergeOwner;


    /**
     * Create a cell with its origin, span, fill color and border styles.
     */
    public TableCell( int row,
                      int column,
                      int rowSpan,
                      int colSpan,
                      Color fillColor,
                      BorderStyle topStyle,
                      BorderStyle leftStyle,
                      BorderStyle bottomStyle,
                      BorderStyle rightStyle )
    {
      this.row = row;
      this.column = column;
      this.rowSpan = rowSpan;
      this.colSpan = colSpan;
      this.fillColor = fillColor;
      this.topStyle = topStyle;
      this.leftStyle = leftStyle;
      this.bottomStyle = bottomStyle;
      this.rightStyle = rightStyle;
    }

    /**
     * Get the border style
     *
     * @param side CellBorders.Side, right,top,bottom,left
     * @return style for this side
     */
    public BorderStyle getStyle( CellBorders.Side side )
    {
      switch (side)
      {
        case top:
          return topStyle;
        case left:
          return leftStyle;
        case bottom:
          return bottomStyle;
        case right:
          return rightStyle;
        default:
          return BorderStyle.none; // should never happen
      }
    }

    /**
     * @return true if at least one side of this cell is drawn as line or fill
     */
    public boolean isVisibleBorder()
    {
      for( CellBorders.Side side : CellBorders.Side.values() )
      {
        BorderStyle style = getStyle( side );
        if( style != null && style.isDrawn() )
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Get the bounds of the cell
     *
     * @return bounds
     */
    public Rectangle2D.Double getBounds2()
    {
      return bounds;
    }

    /**
     * @return colSpan
     */
    public int getColSpan()
    {
      return colSpan;
    }

    /**
     * @return checks if this cell is merged
     */
    public boolean isMerged()
    {
      return merged;
    }

    /**
     * Add an element to this cell
     *
     * @param element add this element
     */
    public void addElement( @Nonnull DrawableElement element )
    {
      if (mergeOwner == null)
      {
        if (fillColor != null && element instanceof GeomShape)
        {
          GeomShape shape = (GeomShape)element;
          if ((shape.getStroke() == null || shape.getStrokePaint() == null) && PaintComparator.DEFAULT.isEqual( fillColor, shape.getFillPaint() ))
          {
            // A fill-only shape with the cell's own fill color is the cell background and is not
            // kept as content.
            return; // don't add filled background shapes
          }
        }
        elements.add( element );
      }
      else
      {
        mergeOwner.elements.add( element );
      }
    }

    /**
     * Get the elements in this cell
     *
     * @return elements
     */
    @Nonnull
    public List<@Nonnull DrawableElement> getElements()
    {
      return mergeOwner != null ? mergeOwner.elements : elements;
    }

    /**
     * @return filling color of the cell
     */
    public Color getFillColor()
    {
      return fillColor;
    }

    /**
     * Return cell column, counting from left
     *
     * @return column index
     */
    public int getColumn()
    {
      return column;
    }

    /**
     * Return the cell row, counting from top
     *
     * @return row index
     */
    public int getRow()
    {
      return row;
    }

    /**
     * Check if this cell is merged in columns
     *
     * @return true if the cell spans at least 2 columns
     */
    public boolean hasColSpan()
    {
      return colSpan > 1;
    }

    /**
     * Check if this cell is merged in rows
     *
     * @return true if the cell spans at least 2 rows
     */
    public boolean hasRowSpan()
    {
      return rowSpan > 1;
    }


    /**
     * Copy the cell, the returned cell is a new instance.
     * The element list is copied, the elements themselves are shared.
     *
     * @return a copy of the cell
     */
    public TableCell copy()
    {
      TableCell cell = new TableCell( row, column, rowSpan, colSpan, fillColor, topStyle, leftStyle, bottomStyle, rightStyle );
      cell.bounds = bounds;
      cell.cachedScore = cachedScore;
      // A new list lets the copy add elements without changing the source cell.
      cell.elements.addAll( elements ); // do not use instance otherwise changes will affect other cells
      cell.merged = merged;
      cell.mergeOwner = mergeOwner;
      return cell;
    }

    /**
     * Create a copy of this cell that refers to this cell as its owner.
     *
     * @param r row of the sub cell
     * @param c column of the sub cell
     * @return the sub cell, marked as merged unless it is at the origin of this cell
     */
    public TableCell createSubCell( int r, int c )
    {
      TableCell subCell = copy();
      // Only the origin position is left unmerged, so only it is counted as a real cell.
      subCell.merged = r != subCell.row || c != subCell.column;
      subCell.mergeOwner = this;
      return subCell;
    }

  }

  /**
   * A single row of {@link TableCell}, a row may consist of several rows in the grid (rowSpan)
   */
  public static class TableRow
  {
    private Rectangle2D.Double bounds;

    /**
     * Cell array, the length is the number of columns in this table
     */
    private TableCell[] cells;


    public TableRow( int colCount )
    {
      cells = new TableCell[colCount];
    }

    public void setCell( int col, TableCell cell )
    {
      cells[col] = cell;
    }

    public TableCell[] getCells()
    {
      return cells;
    }

    public TableCell getCell( int col )
    {
      return cells[col];
    }

    public int getCellCount()
    {
      return cells.length;
    }

    /**
     * Count the amount of cells that are the origin of a cell.
     * Some of the cells might be shared between multiple columns for merge cells
     *
     * @return number of actual cells in the row
     */
    public int countOriginCells()
    {
      int count = 0;
      for (int col = 0; col < cells.length; col++)
      {
        // A position is an origin when the cell there starts at this column, so spanned columns
        // are not counted.
        if (cells[col].getColumn() == col)
        {
          count++;
        }
      }
      return count;
    }

    /**
     * Get the fill paint of this row if all cells have the same fill paint
     *
     * @return null if not every cell has the same fill paint
     */
    public Paint getFillPaint()
    {
      Color fillColor = null;
      for (int i = 0; i < cells.length; i++)
      {
        Color color = cells[i].fillColor;
        if (i == 0)
        {
          fillColor = color;
        } else if (!PaintComparator.DEFAULT.isEqual( fillColor, color ))
        {
          return null;
        }
      }
      return fillColor; // might be null as well
    }

    /**
     * Copy the row, the row will be a new instance and the cells will be copies as well.
     * The cell element lists are copied, the elements themselves are shared.
     *
     * @return a copy of this row
     */
    @Nonnull
    public TableRow copy()
    {
      TableRow previous = new TableRow( cells.length );
      previous.bounds = bounds;
      for (int i = 0; i < cells.length; i++)
      {
        previous.cells[i] = cells[i].copy();
      }
      return previous;
    }

  }

  /** Bounds of the table */
  @Nonnull
  private Rectangle2D bounds;

  @Nonnull
  private List<@Nonnull DrawableElement> elements;

  /**
   * Elements that could belong to the table but there is no matching column or
   * row and a plausibility check is needed.
   */
  private List<@Nonnull DrawableElement> extraElements;

  private ClusterList columns;

  private ClusterList rows;

  @Nonnull
  private List<@Nonnull TableRow> rowList = new ArrayList<>();

  /**
   * Flag if the filter assumes that there are header rows, a check on higher scope is needed to confirm that
   */
  private boolean hasHeaderRows = false;

  /** Cached row height, for tables with constant height it returns the height of every row */
  private double cachedRowHeight = Double.NaN;

  private int headerRowOverride = -1;

  private boolean initialized;

  @Nonnull
  private TableScorer scoreModel;

  /** Builder class name that created this table */
  private Class<? extends TableModelBuilder> builderClass;

  /**
   * Create an empty table.
   *
   * @param bounds the bounds of the grid
   * @param scoreModel used to calculate the score value for table candidates
   */
  public ScanTable( @Nonnull Rectangle2D bounds, TableScorer scoreModel )
  {
    this.bounds = bounds;
    this.scoreModel = scoreModel;
    elements = new ArrayList<>();
  }

  /**
   * Initialize the table with a given cell grid, cells are only merged where a text or image
   * spans multiple cells
   *
   * @param xPositions x positions of the column borders
   * @param yPositions y positions of the row borders
   * @param elements    search for the elements in the table area
   * @param scoreModel used to calculate the score value
   */
  public ScanTable( double[] xPositions, double[] yPositions, @Nonnull ElementSearch<@Nonnull DrawableElement> elements, @Nonnull TableScorer scoreModel )
  {
    assert xPositions.length > 1 : "At least two column positions are required";
    assert yPositions.length > 1 : "At least two row positions are required";
    double x = xPositions[0];
    double w = xPositions[xPositions.length - 1] - x;
    double y = yPositions[0];
    double h = yPositions[yPositions.length - 1] - y;
    bounds = new Rectangle2D.Double(x, y, w, h);

    columns = new ClusterList(1.0);
    for (double col : xPositions)
    {
      columns.addValue(col, bounds.getHeight());
    }

    rows = new ClusterList(1.0);
    for (double row : yPositions)
    {
      rows.addValue(row, bounds.getWidth());
    }
    if (rows.getSize() != yPositions.length)
    {
      throw new IllegalArgumentException("There are duplicate or too narrow row positions in the table constructor: " + yPositions);
    }
    if (columns.getSize() != xPositions.length)
    {
      throw new IllegalArgumentException("There are duplicate or too narrow column positions in the table constructor: " + xPositions);
    }

    // create final grid
    initGrid(yPositions.length - 1, xPositions.length - 1);
    for (int row = 0; row < yPositions.length - 1; row++)
    {
      for (int col = 0; col < xPositions.length - 1; col++)
      {
        addCell(row, col, 1, 1, null, BorderStyle.none, BorderStyle.none, BorderStyle.none, BorderStyle.none);
      }
    }

    // add elements
    this.elements = elements.getElementsInAreaAsList( bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), true, true );
    assignElements( true );

    this.scoreModel = scoreModel;
    this.scoreModel.calculate(this);
  }

  public void setBuilderClass( Class<? extends TableModelBuilder> clazz )
  {
    this.builderClass = clazz;
  }

  public Class<? extends TableModelBuilder> getBuilderClass()
  {
    return builderClass;
  }

  /**
   * Merge several cells to one merged cell.
   *
   * @param col     left column of the merged cell
   * @param row     top row of the cell
   * @param colSpan number of columns
   * @param rowSpan number of rows
   */
  public void mergeCells( int col, int row, int colSpan, int rowSpan )
  {
    assert initialized : "The model must be initialized first";
    assert colSpan >= 1 : "Col span must be at least 1, but is " + colSpan;
    assert rowSpan >= 1 : "Row span must be at least 1, but is " + rowSpan;
    assert rowList.size() > row : "Start row " + row + " is out of bounds " + rowList.size();
    assert rowList.size() > row + rowSpan - 1 : "End row " + (row + rowSpan - 1) + " is out of bounds " + rowList.size();
    TableRow tableRow = rowList.get( row );
    assert tableRow.cells.length > col : "Start colum " + col + " is out of bounds " + tableRow.cells.length;
    assert tableRow.cells.length > col + colSpan - 1 : "End colum " + (col + colSpan - 1) + " is out of bounds " + tableRow.cells.length;

    TableCell cell = tableRow.getCell( col );
    // Merging from inside an existing merged cell grows the owner cell instead; the new span is
    // the larger of the old span and the range reaching the requested end, e.g. owner at col 2
    // span 2, request col 3 span 3 gives col 2 span 4.
    if (cell.merged)
    {
      cell = cell.mergeOwner;

      colSpan = Math.max( cell.colSpan, col + colSpan - cell.column );
      col = cell.column;
      rowSpan = Math.max( cell.rowSpan, row + rowSpan - cell.row );
      row = cell.row;
    }

    // An unchanged span returns early, so repeated merges from assignElements do not rebuild sub
    // cells.
    if (rowSpan == cell.rowSpan && colSpan == cell.colSpan)
    {
      return; // no increase
    }

    cell.row = row;
    cell.rowSpan = rowSpan;
    cell.column = col;
    cell.colSpan = colSpan;
    // update grid, add elements from other cell to this cells
    for (int r = row; r < row + rowSpan; r++)
    {
      TableRow rw = rowList.get( r );
      for (int c = col; c < col + colSpan; c++)
      {
        TableCell otherCell = rw.getCell( c );
        // Elements and bounds are taken only from origin cells; sub cells share the owner's data
        // and would add them twice.
        if (otherCell != cell && !otherCell.merged)
        {
          cell.elements.addAll( otherCell.elements );
          cell.bounds = LocationUtils.union( cell.bounds, otherCell.bounds );
        }
        if (r == row && c == col)
        {
          rw.cells[c] = cell; // set origin of the cell
        }
        else
        {
          // Every covered position except the origin gets a fresh sub cell that points to the
          // merged cell and forwards added elements to it.
          rw.cells[c] = cell.createSubCell( r, c );
        }
      }
    }
  }

  /**
   * Get the bounds of the cell
   *
   * @param row  row index of the cell
   * @param col column index of the cell
   * @return The bounds of the cell, if the cell is part of a collective cell, the collective bounds are returned
   */
  public Rectangle2D getCellBounds( int row, int col )
  {
    if (!rowList.isEmpty() )
    {
      return rowList.get(row).getCell(col).getBounds2();
    }

    double x = columns.getCluster( col ).getMean();
    double x2 = columns.getCluster( col + 1 ).getMean();
    double y = rows.getCluster( row ).getMean();
    double y2 = rows.getCluster( row + 1 ).getMean();
    return new Rectangle2D.Double( x, y, x2 - x, y2 - y );
  }

  /**
   * Merge this table with the given table. The current table stays in the instance, the given table is consumed.
   *
   * @param table the following table
   * @param strict true if we have a strict constraint about the columns
   */
  public void mergeWith( ScanTable table, boolean strict )
  {
    // Non-strict merging needs identical column grids up to a horizontal offset, strict merging
    // needs one grid to be a subset of the other.
    if ((!strict && !hasMatchingColumns( table ))
        || (strict && !(fitsGrid( table.columns ) || table.fitsGrid( columns ))))
    {
      throw new IllegalStateException( "Cannot merge tables: Columns are different" );
    }
    // Non-strict merging needs the tables to touch within tolerance; strict merging only forbids
    // the following table from starting above this table's bottom.
    if (!strict && !BaseTableFilter.isNearlyEqual( bounds.getMaxY(), table.bounds.getMinY() )
        || (strict && bounds.getMaxY() > table.bounds.getMinY()))
    {
      throw new IllegalStateException( "Cannot merge tables: Gap too large" );
    }
    // In strict mode a gap is closed by moving the other table's first row border up, so its first
    // row cells grow to reach this table.
    if (strict && !BaseTableFilter.isNearlyEqual( bounds.getMaxY(), table.bounds.getMinY() ))
    {
      // move the top border of the first row up to the bottom of this table
      table.rows.getCluster( 0 ).reset( bounds.getMaxY(), bounds.getWidth() );
      TableCell[] cellList = table.getRow( 0 ).getCells();
      for (TableCell cell : cellList)
      {
        table.updateBounds( cell );
      }
    }

    // The table with fewer columns is remapped onto the grid of the one with more columns before
    // rows are joined.
    int cols = table.getColumnGrid().getSize();
    if (getColumnGrid().getSize() != cols)
    {
       if (getColumnGrid().getSize() > cols)
      {
        alignColumns( table, this );
      }
      else
      {
        alignColumns( this, table );
      }
    }

    getElements().addAll( table.getElements() );
    // Row clusters are merged before the cell rows are shifted, so updateBounds below finds the
    // clusters for the shifted indices.
    rows.mergeFrom( table.rows ); // merge clusters
    int rowIndex = rowList.size();
    for (int r = 0; r < table.rowList.size(); r++)
    {
      TableRow row2 = table.rowList.get( r );
      for (int c = 0; c < row2.getCells().length; c++)
      {
        TableCell cell = row2.getCell(c);
        // Only origin cells are shifted; sub cells keep their old row, which is later read only
        // through their owner.
        if (cell.row == r && cell.column == c) // only the origin cell
        {
          cell.row += rowIndex;
          updateBounds(cell);
        }
      }
    }
    rowList.addAll( table.rowList );
    Rectangle2D.union( bounds, table.bounds, bounds );
    // Row heights changed, so the cached value must be computed again.
    cachedRowHeight = Double.NaN;

    // The score is recalculated for the merged table.
    scoreModel.calculate( this );
  }

  /**
   * Remaps table onto the finer column grid of ref: each old column becomes a span from the ref
   * index of its left border to the ref index of its right border.
   */
  private static void alignColumns( ScanTable table, ScanTable ref )
  {
    int i;
    int[] offes = new int[table.getColumnCount()];
    int[] colSpans = new int[table.getColumnCount()];
    for (i = 0; i < table.getColumnCount(); i++)
    {
      ValueCluster cluster = table.columns.getCluster( i );
      ValueCluster cluster101 = table.columns.getCluster( i + 1 );
      int ofs = ref.getColumnGrid().findIndex( cluster.getMean() );
      int col = ref.getColumnGrid().findIndex( cluster101.getMean() );
      offes[i] = ofs;
      colSpans[i] = col - ofs;
    }
    // The grid is replaced before updateBounds is called, so bounds come from the ref columns.
    table.setGrids(ref.columns, table.rows);

    for (TableRow row : table.rowList )
    {
      int countCols = ref.getColumnCount();
      // Rows already at ref's column count are left unchanged.
      if (row.getCells().length == countCols)
      {
        continue;
      }
      TableCell[] cells = new TableCell[countCols];
      for (i = 0; i < row.getCells().length; i++)
      {
        TableCell cell = row.getCell(i);
        cell.column = offes[i];
        cell.colSpan = colSpans[i];
        table.updateBounds(cell);
        for (int cs = 0; cs < cell.colSpan; cs++)
        {
          // Cells are written at their new column plus the offset inside the span.
          cells[cell.column + cs] = cell;
        }
      }
      row.cells = cells;
    }
  }

  /**
   * Remaps the column entries to a different grid, by ensuring that our columns are a subset of the target grid
   * @param targetColumns the target grid.
   * @return true if successful
   */
  public boolean remapColumns(ClusterList targetColumns)
  {
    // Returns false without changes unless every column border of this table lies within 1.1 of a
    // border in the target grid.
    if (!fitsGrid(targetColumns))
    {
      return false;
    }

    int i;
    int[] offes = new int[getColumnCount()];
    int[] colSpans = new int[getColumnCount()];
    for (i = 0; i < getColumnCount(); i++)
    {
      ValueCluster cluster = columns.getCluster(i);
      ValueCluster cluster101 = columns.getCluster(i + 1);
      int ofs = targetColumns.findIndex(cluster.getMean());
      int col = targetColumns.findIndex(cluster101.getMean());
      offes[i] = ofs;
      colSpans[i] = col - ofs;
    }
    setGrids(targetColumns, rows);

    for (TableRow row : rowList )
    {
      int countCols = targetColumns.getSize()-1;
      if (row.getCells().length == countCols)
      {
        continue;
      }
      TableCell[] cells = new TableCell[countCols];
      for (i = 0; i < row.getCells().length; i++)
      {
        TableCell cell = row.getCell(i);
        cell.column = offes[i];
        cell.colSpan = colSpans[i];
        updateBounds(cell);
        for (int cs = 0; cs < cell.colSpan; cs++)
        {
          cells[cell.column + cs] = cell;
        }
      }
      row.cells = cells;
    }
    scoreModel.calculate(this);
    return true;
  }

  /**
   * Assign the elements to cells that are part of this table, the elements are assigned to
   * the cell they are part of, depending on the center of the lower half of the element's
   * bounds.
   *
   * @param assignText merge cells that are spanned by text or image elements
   */
  public void assignElements( boolean assignText )
  {
    for (DrawableElement de : getElements())
    {
      // Lines lying on a row or column border, including nearly flat or thin plain lines, are the
      // grid itself and are not assigned to any cell.
      if (de.getType() == ElementType.LineHorizontal && rows.hasCluster( de.getY() ) //
          || de.getType() == ElementType.LineVertical && columns.hasCluster( de.getX() )
          || (de.getType() == ElementType.Line
          && (de.getBounds().getWidth() < 2.2 || de.getBounds().getHeight() < 2.2)
          && (rows.hasCluster( de.getY() ) || columns.hasCluster( de.getX() )))
          )
      {
        continue;
      }
      Rectangle2D bounds2 = LocationUtils.getNormedBounds(de);
      double h = bounds2.getHeight();
      // use only the lower half of the element's bounds
      Rectangle2D bounds = new Rectangle2D.Double( bounds2.getX(), bounds2.getY() + h / 2, bounds2
          .getWidth(), h / 2 );
      int col = columns.floorIndex( bounds.getCenterX() );
      TableCell cell = getCell( rows.floorIndex( bounds.getCenterY() ), col );
      // getCell clamps indexes to the last row and column, so only an element left of or above the
      // grid can reach here.
      if (cell == null)
      {
        continue;
      }
      cell.addElement( de );

      if (assignText && (de.getType() == ElementType.TextWord || de.getType() == ElementType.Image))
      {
        // merge cells if the word is spanning multiple cells
        int colStart = Math.max( 0, columns.floorIndex( bounds.getX() ) );
        int colEnd = Math.min( getColumnCount() - 1, columns.floorIndex( bounds.getMaxX() ) );
        int rowStart = Math.max( 0, rows.floorIndex( bounds.getY() ) );
        int rowEnd = Math.min( getRowCount() - 1, rows.floorIndex( bounds.getMaxY() ) );
        if (colStart != colEnd || rowStart != rowEnd)
        {
          // Starting from the owner's origin keeps an existing merged cell from being split by a
          // second overlapping word.
          TableCell startCell = getCell( rowStart, colStart ); // ensure to use the origin cell
          rowStart = startCell.getRow();
          colStart = startCell.getColumn();
          mergeCells( colStart, rowStart, colEnd - colStart + 1, rowEnd - rowStart + 1 );
        }
      }
    }
  }

  /**
   * Set the row/column grids of the table
   * @param columns the columns
   * @param rows the rows
   */
  public void setGrids(ClusterList columns,ClusterList rows)
  {
    this.columns = columns;
    this.rows = rows;
  }

  /**
   * @return row grid
   */
  public ClusterList getRowGrid()
  {
    return rows;
  }

  /**
   * @return column grid
   */
  public ClusterList getColumnGrid()
  {
    return columns;
  }

  /**
   * Get the bounds of the whole table or grid
   *
   * @return bounds
   */
  @Nonnull
  public Rectangle2D getBounds()
  {
    return bounds;
  }

  /**
   * Get the score of the score model
   *
   * @return score, 0 if there is no score model
   */
  public double getScore()
  {
    return scoreModel != null ? scoreModel.getScore() : 0;
  }

  /**
   * Get the row height that is equal for each normal row, if not all rows have the same height the height of the
   * smallest row is returned
   *
   * @return row height
   */
  public double getRowHeight()
  {
    if (!Double.isNaN( cachedRowHeight ))
    {
      return cachedRowHeight;
    }
    // A single row returns its own height; otherwise the smallest height above 5 is taken, or
    // Double.MAX_VALUE when no row is taller than 5.
    if (rowList.size() == 1)
    {
      cachedRowHeight = rowList.get( 0 ).bounds.getHeight();
    }
    else
    {
      List<Double> heights = new ArrayList<>( rowList.size() );
      for (TableRow row : rowList)
      {
        heights.add( row.bounds.getHeight() );
      }
      List<Sample<Double>> sorted = new RattleSort<Double>( Double::doubleValue ).sort( heights, 1.1 );
      double min = Double.MAX_VALUE; // take the smallest height above 5
      for (Sample sample : sorted)
      {
        if (sample.doubleValue() > 5)
        {
          min = Math.min( min, sample.doubleValue() );
        }
      }
      cachedRowHeight = min;
    }
    return cachedRowHeight;
  }

  /**
   * Get the fill paint of this table if all rows have the same fill paint
   *
   * @return null if not every row has the same fill paint
   */
  public Paint getFillPaint()
  {
    Paint paint = null;
    for (int i = 0; i < rowList.size(); i++)
    {
      Paint p = rowList.get( i ).getFillPaint();
      if (i == 0)
      {
        paint = p;
      } else if (!PaintComparator.DEFAULT.isEqual( paint, p ))
      {
        return null;
      }
    }
    return paint; // might be null as well
  }

  /**
   * Detect the table cells, merge cells that span multiple columns or rows
   *  @param cellBorders cell border shapes
   * @param rowCount count of rows in the grid
   * @param colCount count of columns in the grid
   * @param strict     flag if this is a strict detection of the table
   * @param forceWhiteBorders    flag if borders with white or no stroke are visible
   * @return true if table with borders got found
   */
  public boolean detectCells( List<List<CellBorders>> cellBorders, int rowCount, int colCount, boolean strict, boolean forceWhiteBorders )
  {

    //if a shapes fill color is a two-side paint, but stroke should be reset
    if (!strict && !forceWhiteBorders)
    {
      // Two-sided paints are resolved only in non-strict mode without forced white borders,
      // because those modes treat every existing shape as visible anyway.
      resolveTwoSidedPaints(cellBorders, rowCount, colCount);
    }

    for (int row = 0; row < rowCount; row++)
    {
      List<CellBorders> cellRow = cellBorders.get( row );
      for (int col = 0; col < colCount; col++)
      {
        TableCell cell = getCell( row, col );
        // Cells covered by an earlier merged cell are already set, so only uncovered grid
        // positions start a new cell.
        if (cell != null)
        {
          continue; // overlapping cell
        }
        CellBorders borders = cellRow.get( col );
        // detect colspan and rowspan
        int colSpan = 1;
        int rowSpan = 1;

        if (isVisibleBorder( borders.getShape( Side.bottom ), strict, forceWhiteBorders ) && isVisibleBorder( borders.getShape( Side.right ),
                                                                                                              strict,
                                                                                                              forceWhiteBorders ))
        {
          cell = addCell( row, col, 1, 1, borders.getUniformColor(), //
                          BorderStyle.fromShape( borders.getShape( Side.top ) ),//
                          BorderStyle.fromShape( borders.getShape( Side.left ) ),//
                          BorderStyle.fromShape( borders.getShape( Side.bottom ) ),//
                          BorderStyle.fromShape( borders.getShape( Side.right ) ) );
        }
        else
        { // a cell spanning multiple cells

          // Walks right while the right border is invisible, so colSpan ends at the first visible
          // right border or at the last column; e.g. borders visible only after column 3 starting
          // at col 1 gives colSpan 3.
          CellBorders next = borders;
          for (; col + colSpan < colCount && !isVisibleBorder( next.getShape( Side.right ),
                                                                strict, forceWhiteBorders ); colSpan++)
          {
            next = cellRow.get( col + colSpan );
          }
          // The row scan restarts from the origin cell's borders, so the row span is measured only
          // down the left column of the merged area.
          next = cellRow.get( col );//reset
          for (; row + rowSpan < rowCount && !isVisibleBorder( next.getShape( Side.bottom ),
                                                                strict, forceWhiteBorders ); rowSpan++)
          {
            next = cellBorders.get( row + rowSpan ).get( col );
          }
          // A span that covers the whole grid means no inner border was visible; in non-strict
          // mode the grid is tried again in strict mode, where any existing border shape counts as
          // visible.
          if (rowSpan == rowCount && colSpan == colCount)
          {
            // The strict pass finding no structure either ends detection with false, after the
            // score is still recalculated.
            if (strict)
            { // destroys structure
              scoreModel.calculate( this );
              return false;
            }
            // The recursive strict call fills the same grid; cells it adds are skipped by the null
            // check in this loop.
            if (detectCells( cellBorders, rowCount, colCount, true, forceWhiteBorders ))
            {
              // got the table
              scoreModel.calculate( this );
              return true;
            }
          }

          Color fillColor = null;
          // The fill color is kept only if every outer border of the merged area has the same
          // paint as the top-left top border; any mismatch leaves the cell without fill.
          if (borders.getPaint( Side.top ) instanceof Color)
          { // check fill color
            fillColor = (Color)borders.getPaint( Side.top );
            for (int i = col; i < col + colSpan; i++)
            {
              if (!Objects.equals( cellBorders.get( row ).get( i ).getPaint( Side.top ), //
                                   fillColor ))
              {
                fillColor = null;
                break;
              }
              if (!Objects.equals( cellBorders.get( row + rowSpan - 1 ).get( i ).getPaint( Side.bottom ),
                                   fillColor ))
              {
                fillColor = null;
                break;
              }
            }
            if (fillColor != null)
            {
              for (int i = row; i < row + rowSpan; i++)
              {
                if (!Objects.equals( cellBorders.get( i ).get( col ).getPaint( Side.left ), //
                                     fillColor ))
                {
                  fillColor = null;
                  break;
                }
                if (!Objects.equals( cellBorders.get( i ).get( col + colSpan - 1 ).getPaint( Side.right ),
                                     fillColor ))
                {
                  fillColor = null;
                  break;
                }
              }
            }
          }
          // detect border styles for the merged cell
          BorderStyle top = BorderStyle.stroke_fill;
          BorderStyle bottom = BorderStyle.stroke_fill;
          for (int i = 0; i < colSpan; i++)
          {
            top = top.merge( cellBorders.get( row ).get( col + i ).getShape( Side.top ) );
            bottom = bottom.merge( cellBorders.get( row + rowSpan - 1 ).get( col + i ).getShape( Side.bottom ) );
          }
          BorderStyle left = BorderStyle.stroke_fill;
          BorderStyle right = BorderStyle.stroke_fill;
          for (int i = 0; i < rowSpan; i++)
          {
            left = left.merge( cellBorders.get( row + i ).get( col ).getShape( Side.left ) );
            right = right.merge( cellBorders.get( row + i ).get( col + colSpan - 1 ).getShape( Side.right ) );
          }
          cell = addCell( row, col, rowSpan, colSpan, fillColor, top, left, bottom, right );
        }

      }
    }
    scoreModel.calculate( this );
    return true;
  }

  /**
   *  a shapes fill color is a two-sided paint, but stroke has another color
   *
   * @param cellBorders list of cellborders in a given table
   * @param rowCount   table rows
   * @param colCount  table cols
   */
  private void resolveTwoSidedPaints( List<List<CellBorders>> cellBorders, int rowCount, int colCount )
  {
    // The first pass only decides: any two-sided fill whose outside and inside differ stops the
    // whole resolution, and nothing is changed unless at least one matching two-sided fill was
    // found.
    boolean twoSidedColorFlag = true;
    boolean foundTwoSidedColor = false;
    for (int row = 0; row < rowCount && twoSidedColorFlag; row++)
    {
      List<CellBorders> cellRow = cellBorders.get( row );
      for (int col = 0; col < colCount && twoSidedColorFlag; col++)
      {
        CellBorders borders = cellRow.get( col );
        for (Side side : CellBorders.Side.values())
        {
          LineShape shape = borders.getShape( side );

          if (shape == null || (shape.getStroke() != null && shape.getStrokePaint() != null))
          {
            continue; // no shape or valid stroke
          }
          //two sided color found
          Paint fillPaint = shape.getFillPaint();
          if (fillPaint != null && fillPaint instanceof TwoSidedPaint )
          {
            Paint paintOutside = ((TwoSidedPaint)fillPaint).getPaint( true );
            Paint paintInside = ((TwoSidedPaint)fillPaint).getPaint( false );
            // White counts as no paint, so a white side compares equal to a missing side.
            if(Color.WHITE.equals(paintOutside) ) paintOutside = null;
            if(Color.WHITE.equals(paintInside)) paintInside = null;

            if (!PaintComparator.DEFAULT.isEqual( paintOutside, paintInside ))
            {
              //different, no guessing
              twoSidedColorFlag = false;
            } else {
              foundTwoSidedColor = true;
            }
          }
        }
      }
    }
    if(!foundTwoSidedColor || !twoSidedColorFlag) {
      return;
    }
    //not very promising, but we try to reset stroke color now

    for (int row = 0; row < rowCount; row++)
    {
      List<CellBorders> cellRow = cellBorders.get(row);
      for (int col = 0; col < colCount; col++)
      {
        CellBorders borders = cellRow.get(col);
        for (Side side : CellBorders.Side.values())
        {
          LineShape shape = borders.getShape(side);

          if (shape == null || (shape.getStroke() != null && shape.getStrokePaint() != null))
          {
            continue; // no shape or valid stroke
          }
          //two sided color found
          Paint fillPaint = shape.getFillPaint();
          if (fillPaint != null && fillPaint instanceof TwoSidedPaint)
          {
            Paint paintOutside = ((TwoSidedPaint) fillPaint).getPaint(true);
            Paint paintInside = ((TwoSidedPaint) fillPaint).getPaint(false);
            if (Color.WHITE.equals(paintOutside))
            {
              paintOutside = null;
            }
            if (Color.WHITE.equals(paintInside))
            {
              paintInside = null;
            }
            if (PaintComparator.DEFAULT.isEqual(paintOutside, paintInside))
            {
              borders.clear(side);

            }
          }
        }
      }
    }
  }

  /**
   * Decides whether a border separates cells; null means no border, and an invisible border lets
   * the cell span into its neighbour.
   */
  private boolean isVisibleBorder( LineShape shape, boolean strict, boolean forceWhiteBorders )
  {
    if (shape == null)
    {
      return false;
    }

    if(forceWhiteBorders) {
      return true;
    }
    // The builder's empty line marker always counts as a border, whatever its paint.
    if(shape == BaselineTableBuilder.EMPTY_LINE) {
      return true;
    }

    if (shape.getStrokePaint() != null && shape.getStroke() != null && shape.getStroke().getLineWidth() > 0)
    {
      return true;
    }
    if (strict)
    { // in strict mode every existing border counts
      return true;
    }
    // Outside strict mode a border drawn only by fill is visible when the fill is not white, and a
    // two-sided fill is visible when either side is a non-white paint.
    Paint fill = shape.getFillPaint();
    // a white fill counts as background

    if(fill instanceof TwoSidedPaint ) {
      Paint outside = ((TwoSidedPaint)fill).getPaint(true);
      Paint inside = ((TwoSidedPaint)fill).getPaint(false);
      return ((outside != null && !Color.WHITE.equals( outside )) || (inside != null && !Color.WHITE.equals( inside )));
    }
    return fill != null && !Color.WHITE.equals( fill );
  }

  /**
   * Create a table from a filled gird
   *
   * @param x       x position of the grid
   * @param y       y position of the grid
   * @param width   width of the grid
   * @param height  height of the grid
   * @param rows    number of rows in the grid
   * @param columns column grid
   * @param rowGrid row grid
   * @param elements    search for the elements in the grid area
   * @param removeEmptyColumns merge empty cells into the cell on their left
   * @return the table or null if the grid is invalid
   */
  public static ScanTable create( double x,
                                  double y,
                                  double width,
                                  double height,
                                  int rows,
                                  ClusterList columns,
                                  ClusterList rowGrid,
                                  @Nonnull ElementSearch<DrawableElement> elements, boolean removeEmptyColumns )
  {
    ScanTable table = new ScanTable(new Rectangle2D.Double(x, y, width, height), new BorderScorer() );
    table.setGrids(columns, rowGrid);
    // The search area is shrunk by 1 at top and bottom so elements just touching the outer row
    // borders are left out.
    @Nonnull
    Collection<DrawableElement> list = elements.getElementsInArea(new Rectangle2D.Double(x, y + 1, width, height - 2));
    int cols = table.getColumnCount();
    table.initGrid(rows, cols);
    // A grid crossed by any element is rejected and create returns null.
    if (table.overlapsGrid(list))
    {
      return null;
    }
    table.setElements(new ArrayList<>(list));

    // detect shapes
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        // the borders are undefined here
        table.addCell(row, col, 1, 1, null, BorderStyle.none, BorderStyle.none, BorderStyle.none, BorderStyle.none);
      }
    }
    table.assignElements(false);

    // An empty cell is absorbed into the nearest non-empty cell to its left by extending its
    // colSpan; the cell's column index stays, so the row shares one instance.
    if (removeEmptyColumns)
    {
      for (TableRow row : table.rowList)
      {
        TableCell prev = row.cells[0];
        for (int col = 1; col < row.cells.length; col++)
        {
          TableCell cell = row.cells[col];
          if (cell.getElements().isEmpty())
          { // merge empty cell with previous cell
            prev.colSpan++;
            row.cells[col] = prev;
          }
          else
          {
            prev = cell;
          }
        }
      }
    }
    return table;
  }

  /**
   * Initialize the grid with emtpy cells, for cell references use {@link #getCell(int, int)}
   *
   * @param rows    number of rows
   * @param columns number of columns
   */
  public void initGrid( int rows, int columns )
  {
    initialized = true;
    rowList = new ArrayList<>( rows );
    for (int row = 0; row < rows; row++)
    {
      double x = this.columns.getCluster( 0 ).getMean();
      double x2 = this.columns.getCluster( columns ).getMean();
      double y = this.rows.getCluster( row ).getMean();
      double y2 = this.rows.getCluster( row + 1 ).getMean();
      TableRow tRow = new TableRow( columns );
      tRow.bounds = new Rectangle2D.Double( x, y, x2 - x, y2 - y );
      rowList.add(tRow);
    }
  }

  /**
   * Get the number of columns in this table
   * @return number of columns
   *
   */
  public int getColumnCount()
  {
    return columns.getSize() - 1;
  }

  /**
   * Get the number of rows in this table
   * @return number of rows
   *
   */
  public int getRowCount()
  {
    return rows.getSize() - 1;
  }

  /**
   * If the model is not yet initialized (during table merge for example), the row count will be determinated
   * on row grid size
   * @return row count
   */
  public int getRowCountSafe()
  {
    return rowList != null ? rowList.size() : getRowCount();
  }

  /**
   * Get the first element of this table
   * @return first element
   */
  public DrawableElement getFirstElement()
  {
    return getElements().get(0);
  }

  /**
   * Create and add a cell to this table
   *
   * @param row       origin row of the merged cell
   * @param col      origin column of the merged cell
   * @param rowSpan   number of merged rows
   * @param colSpan   number of merged columns
   * @param fillColor fill color, may be null
   * @param top       top border style
   * @param left      left border style
   * @param bottom    bottom border style
   * @param right     right border style
   * @return cell
   */
  public TableCell addCell( int row,
                            int col,
                            int rowSpan,
                            int colSpan,
                            Color fillColor,
                            BorderStyle top,
                            BorderStyle left,
                            BorderStyle bottom,
                            BorderStyle right )
  {
    if (!initialized)
    {
      throw new IllegalStateException( "Initialize the model before adding cells" );
    }
    TableCell tableCell = new TableCell( row, col, rowSpan, colSpan, fillColor, top, left, bottom, right );
    updateBounds(tableCell);
    // Every covered grid position is filled, the origin with the cell itself and the rest with
    // merged sub cells.
    for (int r = row; r < row + rowSpan; r++)
    {
      TableRow rw = rowList.get(r);
      for (int c = col; c < col + colSpan; c++)
      {
        if (r == row && c == col)
        {
          rw.setCell(c, tableCell);
        }
        else
        {
          rw.setCell(c, tableCell.createSubCell(r, c));
        }
      }
    }
    return tableCell;
  }

  /**
   * Bounds come from the means of the border clusters, e.g. column 1 with colSpan 2 spans from
   * cluster 1 to cluster 3.
   */
  private void updateBounds( TableCell cell )
  {
    double x = this.columns.getCluster( cell.column ).getMean();
    double x2 = this.columns.getCluster( cell.column + cell.colSpan ).getMean();
    double y = this.rows.getCluster( cell.row ).getMean();
    double y2 = this.rows.getCluster( cell.row + cell.rowSpan ).getMean();
    cell.bounds = new Rectangle2D.Double( x, y, x2 - x, y2 - y );
  }

  /**
   * Get the cell at the given row and column, if the cell is merged a collective cell is returned
   * @param row the row with the cell
   * @param column the column with the cell
   * @return TableCell or null
   */
  public TableCell getCell( int row, int column )
  {
    // Row and column are clamped to the last index, so indexes past the end return the last cell,
    // while negative indexes throw.
    TableRow r = rowList.get( Math.min(row, rowList.size() - 1));
    return r.getCell(Math.min(column, r.getCellCount()- 1));
  }

  /**
   * Get the row at the given row
   * @param row the row index
   * @return TableRow
   */
  public TableRow getRow( int row )
  {
    return rowList.get(row);
  }

  /**
   * Get a list of all cells in a given row
   * @param rowIndex the row index
   * @return a list of all cells in this row
   */
  public List<TableCell> getRowCells(int rowIndex)
  {
    int columnCount = getColumnCount();
    List<TableCell> result = new ArrayList<>(columnCount);
    for(int i = 0; i< columnCount; i++)
    {
      TableCell cell = getCell(rowIndex, i);
      // Cells are returned only once, at their origin; columns covered by a span starting
      // elsewhere are skipped.
      if(cell.getColumn() == i && cell.row == rowIndex)
      {
        result.add(cell);
      }
    }
    return result;
  }

  /**
   * Get all visible elements in a table model. Elements are not counted if the table model is marked
   * to have header rows (hasHeaderRows) and the element is located in the header rows.
   *
   * @return list of elements
   *
   */
  public List<DrawableElement> getVisibleElements()
  {
    List<DrawableElement> elements = new ArrayList<>();

    // Header rows are skipped only when the flag is set; their count is the override or the
    // largest rowSpan in the first row.
    int rowStart = hasHeaderRowsFlag() ? getHeaderRowCount() : 0;
    for (int r = rowStart; r < rowList.size(); r++)
    {
      TableRow row = rowList.get(r);

      for (int c = 0; c < row.getCellCount(); c++)
      {
        TableCell cell = row.getCell(c);
        // Sub cells return their owner's elements, so skipping them keeps each element from being
        // added more than once.
        if (!cell.merged)
        {
          elements.addAll(cell.getElements());
        }
      }
    }

    return elements;
  }
  /**
   * Get the number of header rows in a table model. The values is retrieved from the length of the
   * highest spanning row in the first row.
   * @return number of header rows, at least 1
   *
   */
  public int getHeaderRowCount()
  {
    // A non-negative override takes priority over the detected value, including 0.
    if (headerRowOverride >= 0)
    {
      return headerRowOverride;
    }
    int level = 1;
    TableRow firstRow = rowList.get(0);
    for (int col = 0; col < firstRow.getCellCount(); col++)
    {
      TableCell cell = firstRow.getCell(col);
      level = Math.max(level, cell.rowSpan);
    }
    return level;
  }

  /**
   * Set the number of header rows to override the detected value
   * @param headerRowCount number of header rows
   */
  public void setHeaderRowCount(int headerRowCount)
  {
    headerRowOverride = headerRowCount;
  }

  /**
   * Check if any of the elements crosses a column or row border of the grid
   * @param list the elements to check for cells
   * @return true if there is an element on the grid
   *
   */
  public boolean overlapsGrid( @Nonnull Collection<@Nonnull DrawableElement> list )
  {
    for (DrawableElement de : list)
    {
      Rectangle2D bnd = LocationUtils.getNormedBounds(de);

      for (int i = 0; i < columns.getSize(); i++)
      {
        ValueCluster cluster = columns.getCluster( i );
        // Only a strict crossing counts; an element ending exactly on a border does not overlap
        // it.
        if (bnd.getX() < cluster.getMean() && bnd.getMaxX() > cluster.getMean())
        {
          return true;
        }
      }
      for (int i = 0; i < rows.getSize(); i++)
      {
        ValueCluster cluster = rows.getCluster( i );
        if (bnd.getY() < cluster.getMean() && bnd.getMaxY() > cluster.getMean())
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Check if the given table has the same grid of columns as this table, the table might start at an offset
   * or has a different height.
   *
   * @return true if the column grid is the same. The score model is not checked.
   * @param table the table to check
   */
  public boolean hasMatchingColumns( ScanTable table )
  {
    if (columns.getSize() != table.columns.getSize())
    {
      return false;
    }
    if (!BaseTableFilter.isNearlyEqual(bounds.getWidth(), table.bounds.getWidth() ))
    {
      return false; // not the same width
    }
    // The offset between left edges is removed before comparing, so the same grid shifted sideways
    // still matches.
    double xOffset2 = table.bounds.getMinX() - bounds.getMinX();
    for (int i = 0; i < columns.getSize(); i++)
    {
      ValueCluster md = columns.getCluster( i );
      ValueCluster md2 = table.columns.getCluster( i );
      if (!BaseTableFilter.isNearlyEqual(md.getMean(), md2.getMean() - xOffset2))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if column borders of this table are subset of the given columns cluster list
   * @param columns the target columns to align the table columns
   * @return true if the table is a subset
   */
  public boolean fitsGrid(ClusterList columns)
  {
    for (int i = 0; i < this.columns.getSize(); i++)
    {
      ValueCluster md = this.columns.getCluster( i );
      // Every border of this grid must have a border in the target within 1.1.
      if(columns.findNearestIndex(md.getMean(), 1.1) < 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the offset of the bottom border of the row relative to the y position of the table
   *
   * @return offset of the row's bottom border
   * @param index the row index
   */
  public double getRowOffset( int index )
  {
    // Index 0 gives the bottom of the first row, since the cluster at index + 1 is its lower
    // border.
    return this.rows.getCluster( index+1 ).getMean() - bounds.getY();
  }

  /** {@inheritDoc} */
  @Override
  @Nonnull
  public String toString()
  {
    return "Table ["
           + + (int)bounds.getX() + ", " + (int)bounds.getY() + ", " + (int)bounds.getWidth() + ", "
           + (int)bounds.getHeight() + "]:  Score: " + scoreModel.getScore() + " " + ((builderClass != null ? builderClass.getSimpleName() + ":" : "")) + ((getElements() != null ? Arrays
                                                                                                                                                               .toString( getElements()
                                                                                                                                                                                .stream()
                                                                                                                                                                                .filter(
                                                                                                                                                                                   ( element ) -> element
                                                                                                                                                                                      .getType() == ElementType.TextWord )
                                                                                                                                                                                .toArray() )
                                                                                                                                                                 : "empty"));
  }

  /**
   * Name of the builder or "unknown"
   * @return builder name
   */
  @Nonnull
  public String getBuilderName()
  {
    return builderClass != null ? builderClass.getSimpleName(): "unknown";
  }

  /**
   * @return the extraElements
   */
  @Nonnull
  public List<@Nonnull DrawableElement> getExtraElements()
  {
    // Without extra elements a new empty list is returned, so additions to it are not kept.
    return extraElements != null ? extraElements : new ArrayList<>();
  }

  /**
   * @param extraElements the extraElements to set
   */
  public void setExtraElements(List<@Nonnull DrawableElement> extraElements)
  {
    this.extraElements = extraElements;
  }

  /**
   * @return flag if this table is expected to have header rows
   */
  public boolean hasHeaderRowsFlag()
  {
    return hasHeaderRows;
  }

  /**
   * @param hasHeaderRows flag if this table is expected to have header rows
   */
  public void setHasHeaderRows(boolean hasHeaderRows)
  {
    this.hasHeaderRows = hasHeaderRows;
  }

  /**
   * @return elements list
   */
  @Nonnull
  public List<@Nonnull DrawableElement> getElements()
  {
    return elements;
  }

  /**
   * Set the elements that are contained inside the table, the elements are always
   * bound to the table and even if they are modified, it might be needed to call
   * this method to synchronize the element list in the table.
   *
   * @param elements list of elements, must not be null
   */
  public void setElements( @Nonnull List<@Nonnull DrawableElement> elements )
  {
    this.elements = elements;
  }

  /**
   * Copy the table, the new table will have copies of the grids, rows, cells and element lists,
   * the elements themselves are shared with the source table. The builder class is not copied.
   *
   * @return a copy of the table
   */
  public ScanTable copy()
  {
    // The builder class is not copied; the copy gets its own bounds object.
    ScanTable table = new ScanTable( (Rectangle2D)bounds.clone(), scoreModel.copy() );
    table.elements = new ArrayList<>(elements);
    table.headerRowOverride = headerRowOverride;
    table.hasHeaderRows = hasHeaderRows;
    table.extraElements = extraElements != null ? new ArrayList<>(extraElements) : null;
    table.rows = rows.copy();
    table.columns = columns.copy();
    table.rowList = new ArrayList<>(rowList.size());
    for (TableRow row : rowList)
    {
      // Row copies share mergeOwner references with the source, so elements added through a sub
      // cell of the copy still go to the source's owner.
      table.rowList.add(row.copy());
    }
    // The copy must keep initialized, otherwise addCell and mergeCells on it would fail.
    table.initialized = initialized;
    return table;
  }
}

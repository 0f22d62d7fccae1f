package com.inet.pdfc.filter.baselinetable.model.compare;

import com.inet.annotations.JsonData;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.model.MinifiedDrawableElement;
import com.inet.pdfc.generator.model.forms.LineShape;
import com.inet.pdfc.generator.postcompare.PaintComparator;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Information about a table which may span multiple pages.
 */

public class TableInformation
{

  /**
   * The cell kind
   */
  public enum CellKind
  {
    /** none */
    none(false),
    /** horizontal line */
    horizontal(true),
    /** vertical line */
    vertical(true),
    /** area */
    area(true),
    /** spanned cell */
    spanned(false);

    private boolean regular;

    CellKind(boolean regular)
    {
      this.regular = regular;
    }

    /**
     * @return true if regular cell like "horizontal" , "vertical" or "area" , false for "none" or "spanned"
     */
    public boolean isRegular()
    {
      return regular;
    }
  }

  private List<TableElement> tables = new ArrayList<>();

  private double[] widths;

  private int rowCount = 0;

  private int columnCount = 0;

  private int startPage;

  private int headerRows = -1;

  private DrawableElement firstCell;

  private DrawableElement lastCell;

  private TableMarkerElement startMarker;

  private TableMarkerElement endMarker;

  /**
   * Constructor
   * @param startPage page
   */
  public TableInformation( int startPage )
  {
    this.startPage = startPage;
  }

  /**
   * Get the minimal width of a column
   * @param col column index
   * @return the width
   */
  public double getColumnWidth( int col )
  {
    return widths[col];
  }

  /**
   * Get the start marker
   * @return the start marker
   */
  public TableMarkerElement getStartMarker()
  {
    return startMarker;
  }

  /**
   * Get the end marker
   * @return the end marker
   */
  public TableMarkerElement getEndMarker()
  {
    return endMarker;
  }

  private Rectangle2D computeBounds( List<@Nonnull RowElement> list )
  {
    Rectangle2D r = null;
    for( RowElement row : list )
    {
      for( DrawableElement cell : row.getChildren() )
      {
        if( cell != null )
        {
          if( r == null )
          {
            r = cell.getBounds().getBounds2D();
          }
          else
          {
            Rectangle2D.union( r, cell.getBounds(), r );
          }
          // Each cell is cast to StructureElement. firstCell is the first child of the first cell
          // that has children, and it is never reset; lastCell moves on with every later table.
          List<DrawableElement> cells = ( (StructureElement)cell ).getChildren();
          if( cells.size() > 0 )
          {
            if( firstCell == null )
            {
              firstCell = cells.get( 0 );
            }
            lastCell = cells.get( cells.size() - 1 );
          }
        }
      }
    }
    return r;
  }

  /**
   * Get the row count.
   * @return row count
   */
  public int getRowCount()
  {
    return rowCount;
  }

  /**
   * Get the column count
   * @return column count
   */
  public int getColumnCount()
  {
    return columnCount;
  }

  /**
   * Get the row/column count
   * @param rows true=row count , false=column count
   * @return the count
   */
  public int getCount( boolean rows )
  {
    return rows ? rowCount : columnCount;
  }

  /**
   * Get the first 0-based page index for the table
   * @return the start page index
   */
  public int getStartPage()
  {
    return startPage;
  }

  /**
   * Get the last 0-based page index for the table
   * @return the last page index;
   */
  public int getEndPage()
  {
    // One TableElement is added per page, so the page span is the start page plus the number of
    // tables minus one.
    return startPage + tables.size() - 1;
  }

  /**
   * Get all the cells for a given column index
   * @param col column index, 0-based
   * @return list of cells for the column
   */
  public List<CellElement> getColumnCells( int col )
  {
    if( col >= 0 && col < columnCount )
    {
      List<CellElement> res = new ArrayList<>( rowCount );
      for( TableElement table : tables )
      {
        // Row indexes run across all pages. A row shorter than col gets a null entry, so the
        // result always has one entry per row.
        for( DrawableElement row : table.getChildren() )
        {
          RowElement rowElem = (RowElement)row;
          if( col < rowElem.getChildren().size() )
          {
            res.add( rowElem.getCell( col ) );
          }
          else
          {
            res.add( null );
          }
        }
      }
      return res;
    }
    return null;
  }

  /**
   * Get the bounds of the table for the given page
   * @param page page number
   * @return the bounds or null
   */
  public Rectangle2D getPageBounds( int page )
  {
    return ( page >= startPage && page < startPage + tables.size() ) ? tables.get( page - startPage ).getBounds() : null;
  }

  /**
   * Create a marker at the table start / end
   * @param start true=create start marker , false=create end marker
   * @param page 0-based page index
   * @return the marker
   */
  @Nonnull
  public TableMarkerElement createMarker( boolean start, int page )
  {
    if( start )
    {
      // The marker is anchored to a descendant of the first or last text cell. ElementID.DUMMY is
      // used when no cell children were seen.
      startMarker = new TableMarkerElement( page, firstCell != null ? firstCell.getElementID().getDescendant() : ElementID.DUMMY, start, getPageBounds( page ) );
      return startMarker;
    }
    endMarker = new TableMarkerElement( page, lastCell != null ? lastCell.getElementID().getDescendant() : ElementID.DUMMY, start, getPageBounds( page ) );
    return endMarker;
  }

  /**
   * Add a detected table to this information.
   * @param list list of row elements representing the table
   * @param bounds bounds found for this one
   * @param comparator comparator used for comparing
   * @param tryHeaders true=try headers on first page , false=no headers
   * @param page 0-based page index
   * @param id the source ElementID
   * @return the table element or null if this table couldn't be used (all rows are header rows or the header rows don't match)
   */
  public TableElement addTable( @Nonnull List<@Nonnull RowElement> list, @Nonnull Rectangle2D bounds, TableComparator comparator, boolean tryHeaders, int page, @Nonnull ElementID id )
  {
    // The first table added fixes the column structure: column count comes from its first row,
    // which must exist, and later tables are assumed to share it.
    int skippedHeaders = 0;
    if( widths == null )
    {
      //Structure for first table
      columnCount = list.get( 0 ).getCellCount();
      widths = new double[columnCount];
      Arrays.fill( widths, Double.MAX_VALUE );
      for( RowElement row : list )
      {
        for( int i = 0; i < columnCount; i++ )
        {
          CellElement cell = row.getCell( i );
          // A cell counts toward the minimal width only if the next cell is also present or it is
          // the last column, so a cell running into an absent neighbour does not set the width.
          // Columns that never qualify keep Double.MAX_VALUE.
          if( cell != null && ( i == columnCount - 1 || row.getCell( i + 1 ) != null ) )
          {
            widths[i] = Math.min( widths[i], cell.getBounds().getWidth() );
          }
        }
      }
    }
    else if( tryHeaders )
    {
      //Try detecting headers
      if( headerRows < 0 )
      {
        // Header detection runs once, on the second table: it counts how many leading rows repeat
        // the first table's rows. If every row repeats, the whole table is treated as headers and
        // null is returned.
        headerRows = countMatchingRows( list, comparator );
        if( headerRows > 0 )
        {
          if( headerRows == list.size() )
          {
            return null;
          }
          list = list.subList( headerRows, list.size() );
          skippedHeaders = headerRows;
        }
      }
      else if( headerRows > 0 )
      {
        // On later pages all known header rows must repeat again. If fewer match, null tells the
        // caller this is no longer a continuation of the table.
        int match = countMatchingRows( list, comparator );
        if( match < headerRows )
        {
          //Close this table , new starts
          return null;
        }
        else
        {
          //Skip the header rows
          list = list.subList( headerRows, list.size() );
          skippedHeaders = headerRows;
        }
      }
    }

    // indexAdd counts rows dropped so far, so each kept row gets a continuous global index.
    // Example: with rowCount 5 and the second row empty, the third row gets offset 4, not 5.
    int indexAdd = skippedHeaders;
    for( Iterator<RowElement> it = list.iterator(); it.hasNext(); )
    {
      RowElement row = it.next();
      int currentindex = rowCount - indexAdd;
      // A row with no cells, or with only spanned cells, counts as empty and is removed from the
      // list. For a header subList this removal also changes the caller's list.
      boolean allEmpty = !row.getChildren().stream().filter( cell -> ( (CellElement)cell ).getKind() != CellKind.spanned ).findAny().isPresent();
      if( allEmpty )
      {
        it.remove();
        indexAdd++;
      }
      else
      {
        row.table = this;
        // Row and cell indexes are page-local on input and are shifted here to be global across
        // all pages of the table.
        row.index += currentindex;
        row.getChildren().forEach( c -> ( (CellElement)c ).row += currentindex );
      }
    }
    // Counted after removal, so rowCount includes only rows that were kept.
    rowCount += list.size();
    @Nonnull
    List<@Nonnull DrawableElement> children = new ArrayList<>( list );
    // Computing bounds also updates firstCell and lastCell as a side effect. When no cell has
    // bounds, the detected bounds are used instead.
    Rectangle2D pb = computeBounds( list );
    if( pb == null )
    {
      pb = bounds;
    }
    TableElement tbl = new TableElement( pb, children, page, id );
    tables.add( tbl );
    return tbl;
  }

  /**
   * Count the matching header rows
   * @param list other list of rows
   * @param comparator cell comparator
   * @return number of possible header rows
   */
  public int countMatchingRows( List<@Nonnull RowElement> list, TableComparator comparator )
  {
    // Only rows of the first page's table are candidates, limited by the row count and, once
    // known, by the header count. The result is the length of the leading run of equal rows.
    int counter = Math.min( rowCount, list.size() );
    if( headerRows >= 0 )
    {
      counter = Math.min( counter, headerRows );
    }
    for( int headerCount = 0; headerCount < counter; headerCount++ )
    {
      @Nonnull
      RowElement myRow = (RowElement)tables.get( 0 ).getChildren().get( headerCount );
      @Nonnull
      RowElement otherRow = list.get( headerCount );
      if( !comparator.areCellsEqual( myRow.getChildren(), otherRow.getChildren() ) )
      {
        return headerCount;
      }
    }
    return counter;
  }

  @Override
  @Nonnull
  public String toString()
  {
    return "Start=" + getStartPage() + " , pages=" + tables.size() + ", columns=" + getColumnCount() + ", rows=" + getRowCount() + ( headerRows > 0 ? ", headers" + headerRows : "" );
  }

  /**
   * Structure element for a table
   */
  public static class TableElement extends StructureElement
  {

    /**
     * Constructor
     * @param pageBounds page bounds
     * @param children children
     * @param pageIndex 0-based page index
     * @param structureParentID element ID of the structure parent
     */
    public TableElement( Rectangle2D pageBounds, @Nonnull List<@Nonnull DrawableElement> children, int pageIndex, @Nonnull ElementID structureParentID )
    {
      super( ElementType.Table, pageBounds, children, pageIndex, structureParentID );
    }
  }

  /**
   * Structure element for a single column.
   */
  public static class ColumnElement extends StructureElement
  {

    private int index;

    /**
     * Constructor
     * @param pageIndex 0-based page index
     * @param columnIndex column index of this column
     * @param pageBounds page bounds
     * @param children children - cells
     * @param structureParentID element ID of the structure parent
     */
    public ColumnElement( int pageIndex, int columnIndex, Rectangle2D pageBounds, List<CellElement> children, @Nonnull ElementID structureParentID )
    {
      super( ElementType.TableColumn, pageBounds, new ArrayList<>( children ), pageIndex, structureParentID );
      this.index = columnIndex;
    }

    /**
     * Get the column index
     * @return the column index
     */
    public int getIndex()
    {
      return index;
    }

    @Override
    public String getLabel()
    {
      return "#" + ( getIndex() + 1 );
    }
  }

  /**
   * Structure element for a single row
   */
  public static class RowElement extends StructureElement
  {

    private TableInformation table;

    private int index;

    /**
     * Constructor
     * @param pageIndex 0-based page index
     * @param rowIndex row index of this row
     * @param pageBounds page bounds
     * @param children children - cells
     * @param structureParentID element ID of the structure parent
     */
    public RowElement( int pageIndex, int rowIndex, Rectangle2D pageBounds, List<CellElement> children, @Nonnull ElementID structureParentID )
    {
      super( ElementType.TableRow, pageBounds, new ArrayList<>( children ), pageIndex, structureParentID );
      this.index = rowIndex;
    }

    /**
     * Get the row index
     * @return the row index
     */
    public int getIndex()
    {
      return index;
    }

    /**
     * Get the cell element at the given column index
     * @param col column index
     * @return the cell element
     */
    public CellElement getCell( int col )
    {
      return (CellElement)getChildren().get( col );
    }

    /**
     * Get the number of cells of this row.
     * @return number of cells.
     */
    public int getCellCount()
    {
      return getChildren().size();
    }

    @Override
    public Rectangle2D getBounds()
    {
      Rectangle2D r = super.getBounds();
      if( r == null )
      {
        // Bounds are computed lazily and cached. The starting span is the table's page bounds,
        // which must exist for this page. Vertically the result is the overlap of the cells, since
        // it takes the largest top and the smallest bottom.
        double x = table.getPageBounds( getPageIndex() ).getMinX();
        double maxX = table.getPageBounds( getPageIndex() ).getMaxX();
        double y = 0;
        double maxY = Double.MAX_VALUE;
        for( DrawableElement cell : getChildren() )
        {
          Rectangle2D cr = cell.getBounds();
          y = Math.max( y, cr.getY() );
          maxY = Math.min( maxY, cr.getMaxY() );
          x = Math.min( x, cr.getMinX() );
          maxX = Math.max( maxX, cr.getMaxX() );
        }
        r = new Rectangle2D.Double( x, y, maxX - x, maxY - y );
        setBounds( r );
      }
      return r;
    }

    /**
     * Get all cells of this row.
     * @return cells
     */
    public List<CellElement> getCells()
    {
      return new ArrayList<>( (List<CellElement>)(List<?>)getChildren() );
    }

    @Override
    public String getLabel()
    {
      return "#" + ( index + 1 );
    }
  }

  /**
   * Structure element for a single cell.
   */
  public static class CellElement extends StructureElement
  {

    private int row;

    private int column;

    private CellKind kind;

    private int page;

    private Color color;

    /**
     * Constructor
     * @param row row of this cell
     * @param col column of this cell
     * @param kind cell kind
     * @param pageIndex 0-based page index
     * @param pageBounds page bounds
     * @param bgColor cell background color
     * @param children children, normally a text element
     * @param structureParentID element ID of the structure parent element
     */
    public CellElement( int row, int col, CellKind kind, int pageIndex, Rectangle2D pageBounds, Color bgColor, @Nonnull List<@Nonnull DrawableElement> children, @Nonnull ElementID structureParentID )
    {
      super( ElementType.TableCell, pageBounds, children, pageIndex, structureParentID );
      this.row = row;
      this.column = col;
      this.kind = kind;
      this.page = pageIndex;
      this.color = bgColor;
      // Line shapes whose stroke and fill are missing or equal to the background are only the
      // cell's painted background. They are removed, so they are not compared as content. This
      // changes the caller's children list.
      if( bgColor != null && !children.isEmpty() )
      {
        List<DrawableElement> lineShapes = null;
        for( DrawableElement element : children )
        {
          if( element instanceof LineShape )
          {
            LineShape ls = (LineShape)element;
            if( ( ls.getStrokePaint() == null || PaintComparator.DEFAULT.isEqual( bgColor, ls.getStrokePaint() ) ) && ( ls.getFillPaint() == null || PaintComparator.DEFAULT.isEqual( bgColor, ls.getFillPaint() ) ) )
            {
              if( lineShapes == null )
              {
                lineShapes = new ArrayList<>();
              }
              lineShapes.add( element );
            }
          }
        }
        if( lineShapes != null )
        {
          children.removeAll( lineShapes );
        }
      }
    }

    /**
     * Was this cell a direct merge of an other cell
     * @param other other cell
     * @return true = merged , false = different
     */
    public boolean sameSpan( CellElement other )
    {
      if( this == other )
      {
        return true;
      }
      // Two distinct cells are one span only if this cell is spanned and both have the same row,
      // column and background colour.
      return kind == CellKind.spanned && column == other.column && row == other.row && Objects.equals( color, other.color );
    }

    /**
     * Get the row index of this cell
     * @return the row index
     */
    public int getRow()
    {
      return row;
    }

    /**
     * Get the column index of this cell
     * @return the column index
     */
    public int getColumn()
    {
      return column;
    }

    /**
     * Get the row/cell index
     * @param isRow true=row index , false = column index
     * @return the index
     */
    public int getIndex( boolean isRow )
    {
      return isRow ? row : column;
    }

    /**
     * Get the cells 0-based page index.
     * @return the page index
     */
    public int getPage()
    {
      return page;
    }

    /**
     * Get the cell kind
     * @return cell kind
     */
    public CellKind getKind()
    {
      return kind;
    }

    /**
     * Get the cells background color
     * @return the color or null
     */
    public Color getColor()
    {
      return color;
    }

    /**
     * Create a paged element which can be used for markups as base element
     * @return paged element
     */
    public PagedElement toPagedElement()
    {
      return new MinifiedDrawableElement( new Rectangle2D.Float( (float)getBounds().getX(), (float)getBounds().getY(), (float)getBounds().getWidth(), (float)getBounds().getHeight() ), ElementType.TableCell, page, ElementID.DUMMY );
    }

    @Override
    public String getLabel()
    {
      return ( row + 1 ) + ":" + ( column + 1 );
    }

    @Override
    public Paint getFillPaint()
    {
      return getColor();
    }

  }

  /**
   * Marker element for the start or the end of a table.
   */
  @JsonData
  public final class TableMarkerElement extends DrawableElement
  {
    private boolean start;

    private Rectangle2D bounds;

    private int pageIndex;

    private boolean valid = true;

    /**
     * Constructor
     * @param page 0-based page number
     * @param structureParentID ElementID of the structure parent
     * @param start true=start marker , false=end marker
     * @param bounds bounds where the marker should be used.
     */
    private TableMarkerElement( int page, @Nonnull ElementID structureParentID, boolean start, Rectangle2D bounds )
    {
      super( page, structureParentID );
      this.pageIndex = page;
      this.start = start;
      this.bounds = bounds;
    }

    @Override
    @Nonnull
    public String toString()
    {
      return "Marker " + ( start ? "START" : "END" ) + " of " + TableInformation.this.toString();
    }

    @Override
    public String getLabel()
    {
      return "Table" + ( start ? "Start" : "End" ) + "Marker";
    }

    @Override
    public ElementType getType()
    {
      return ElementType.InternalMarkup;
    }

    /**
     * Markers take their position only from the bounds, so setting the position has no effect.
     */
    public void setX( double x )
    {
    }

    public void setY( double y )
    {
    }

    @Override
    public double getX()
    {
      return bounds.getX();
    }

    @Override
    public double getY()
    {
      return bounds.getY();
    }

    @Override
    public Rectangle2D getBounds()
    {
      return bounds;
    }

    public int getCompareHash()
    {
      // The hash mixes page, bounds and start/end so that start and end markers on the same bounds
      // differ. Integer overflow wraps, which Java allows. Bounds must not be null.
      return ( pageIndex + 1 ) * bounds.hashCode() * ( start ? 7 : 6899801 );
    }

    /**
     * Invalidate this marker.
     */
    public void invalidate()
    {
      this.valid = false;
    }

    /**
     * Get the table information from which this marker comes from
     * @return the table information
     */
    public TableInformation getSource()
    {
      return TableInformation.this;
    }

    /**
     * Was this the created as a start /end marker
     * @return true = start marker , false= end marker
     */
    public boolean isStart()
    {
      return start;
    }

    /**
     * Is this marker an end marker and not invalidated
     * @return true=end marker , false = other marker
     */
    public boolean isEnd()
    {
      // An invalidated end marker is no longer reported as an end. Start markers are not affected
      // by invalidation.
      return !start && valid;
    }

  }

  @Nonnull
  public List<@Nonnull RowElement> getRows()
  {
    @Nonnull
    List<@Nonnull RowElement> list = new ArrayList<>();
    for( TableElement table : tables )
    {
      for( DrawableElement row : table.getChildren() )
      {
        list.add( (RowElement)row );
      }
    }
    return list;
  }

  /**
   * Get the cells for the given row or column index.
   * @param isRow true = rows of row index , false = column with column index
   * @param index row or column index
   * @return list of cells
   */
  public List<CellElement> getCells( boolean isRow, int index )
  {
    if( index < 0 )
    {
      return null;
    }
    if( isRow )
    {
      for( TableElement table : tables )
      {
        List<DrawableElement> rows = table.getChildren();
        if( index < rows.size() )
        {
          return ( (RowElement)rows.get( index ) ).getCells();
        }
        // Rows are numbered globally across pages: subtract each page's row count until the index
        // falls within one page.
        index -= rows.size();
      }
      return null;
    }
    return getColumnCells( index );
  }

  /**
   * Get the cell at the given row/column
   * @param isRow true=first index is the row index , false=first index is the column index
   * @param index the first index
   * @param otherIndex the second index
   * @return cell or null
   */
  public CellElement getCell( boolean isRow, int index, int otherIndex )
  {
    int rowIndex = isRow ? index : otherIndex;
    int colIndex = isRow ? otherIndex : index;
    List<CellElement> cells = getCells( true, rowIndex );
    // Only the upper bound of the column is checked here. A negative column index raises an
    // exception from the list.
    return cells != null && colIndex < cells.size() ? cells.get( colIndex ) : null;
  }

  /**
   * The internal list is returned directly, so changes made through it affect this table.
   */
  public List<TableElement> getTables()
  {
    return tables;
  }

}

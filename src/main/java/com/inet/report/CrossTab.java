package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.list.StringIntMap;
import com.inet.report.list.ListHelper;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;

/**
 * The CrossTab element can be used to analyze data sources with two dimensions. It consists of row and column headers
 * and a body whose cells show {@link SummaryField} values.
 */
@PublicApi
public class CrossTab extends Element implements BorderProperties, HyperlinkProperties, ReferenceHolder
{

  private final CrossTabDescriptionSection descriptionSection;

  @Nonnull
  private final CrossTabBoundsChecker changeListener = new CrossTabBoundsChecker( this );
  @Nonnull
  private CrossTabHeaderList columns;
  @Nonnull
  private CrossTabHeaderList rows;
  @Nonnull
  private final CrossTabBody body;
  @Nonnull
  private final CrossTabOptions options;
  /**
   * Grand total suppress settings read from XML; applied when the end tag of the element is parsed.
   */
  private transient GrandTotalState pendingGrandTotals;
  @Nonnull
  private final ArrayList<CrossTabGridLineFormat> gridLineFormats;

  static enum CrossTabAttribute
  {
    /**
     * Default to avoid NPE.
     */
    DefaultAttribute,
    /**
     * Controls the visibility of the cross tab grid.
     */
    ShowGrid,
    /**
     * Class {@link CrossTabHeaderList} attribute {@link CrossTabHeaderList#getIndentLabel() }.
     */
    IndentRowLabel,
    /**
     * Class {@link CrossTabHeaderList} attribute {@link CrossTabHeaderList#getIndentLabelSize() }.
     */
    IndentRowLabelSize,
    /**
     * Class {@link CrossTabHeaderList} attribute {@link CrossTabHeaderList#getIndentLabel() }.
     */
    IndentColumnLabel,
    /**
     * Class {@link CrossTabHeaderList} attribute {@link CrossTabHeaderList#getIndentLabelSize() }.
     */
    IndentColumnLabelSize,
    /**
     * Property {@link CrossTabOptions#setWrapEnabled(boolean) } property for crosstab option.
     */
    AllowWrapHorizontalSplit,

    // Grand totals can be suppressed per row and/or column.
    SuppressColumnGrandTotals,
    SuppressRowGrandTotals,

    SuppressEmptyColumns,
    SuppressEmptyRows,

    RepeatRowLabels,
    RepeatColumnLabels,
    
    RowTotalOnTop,
    ColumnTotalOnLeft,
    
    SuppressGroupLabel,
    SuppressSubTotal,
    BackgroundColor,
    
    LeftInset, RightInset, TopInset, BottomInset,
    
    /**
     * Tag for crosstab property formula.
     */
    PropertyFormula,
    
    /**
     * Defines if totals should be shown horizontal or vertical.
     */
    SummaryHorizontal
  }

  /**
   * Holds suppress grand total values and formulas read from XML until the headers that own them
   * exist.
   */
  private static final class GrandTotalState
  {
    private FormulaField suppressColumnGrandTotalsFormula;
    private FormulaField suppressRowGrandTotalsFormula;
    private boolean suppressColumnGrandTotals;
    private boolean suppressRowGrandTotals;
  }

  private static final ListHelper defaultValues = new ListHelper();
  /**
   * Properties stored here default to true: showGrid, allowVerticalSplit and id 462. All others
   * count as their type's default when writeProperties compares them.
   */
  static
  {
    defaultValues.put( 448, Boolean.TRUE );
    defaultValues.put( 474, Boolean.TRUE );
    defaultValues.put( 462, Boolean.TRUE );
  }
  
  CrossTab( RendererBase renderer, Section parentSection )
  {
    super( 49, renderer, parentSection );
    this.descriptionSection = new CrossTabDescriptionSection( this );
    this.columns = new CrossTabHeaderList( this );
    this.rows = new CrossTabHeaderList( this );
    this.body = new CrossTabBody( this );
    this.options = new CrossTabOptions( this );
    this.gridLineFormats = new ArrayList<>();
    addPropertyChangeListener( this.changeListener );
  }

  /**
   * Create a cross tab pre initialized with one row and one column header and with the given summary field in the
   * body (or an empty cell if no summary field is given). The summary field is set bold.
   *
   * @param renderer {@link RendererBase} renderer
   * @param parentSection {@link Section}
   * @param xpos int X position
   * @param ypos int Y position
   * @param summaryField {@link SummaryField} to use for the body
   */
  CrossTab( RendererBase renderer, Section parentSection, int xpos, int ypos, SummaryField summaryField )
  {
    // The listener stays disabled while headers and the summary field are added, so layout runs
    // only once, after everything is set up.
    this( renderer, parentSection );

    // Adds one empty row header and one empty column header, giving a single body cell.
    this.columns.add( (Field)null );
    this.rows.add( (Field)null );

    if( summaryField != null )
    {
      this.body.addSummaryField( summaryField );
      CrossTabBodyCell cell = this.body.getCell( 0 );
      cell.getFieldElement( 0 ).setBold( true );
    }

    setX( xpos );
    setY( ypos );

    this.changeListener.setEnabled( true );
    this.changeListener.horizontalBoundsChanged();
    this.changeListener.verticalBoundsChanged();
  }

  public CrossTabDescriptionSection getDescriptionSection()
  {
    return descriptionSection;
  }

  CrossTabBoundsChecker getBoundsChecker()
  {
    return this.changeListener;
  }

  public CrossTabHeaderList getColumns()
  {
    return this.columns;
  }

  public CrossTabHeaderList getRows()
  {
    return this.rows;
  }

  /**
   * Exchanges the row and column lists and the row/column link of every cell. Sizes are saved
   * before the re-layout and written back afterwards, so row headers keep their widths and column
   * headers their heights, and all body cells take the field sizes of one reference cell.
   */
  public void swapHeaders()
  {
    CrossTabHeaderList newColumns = this.rows;
    this.rows = this.columns;
    this.columns = newColumns;
    for( int i = 0; i < this.body.getCellCount(); i++ )
    {
      CrossTabBodyCell cell = this.body.getCell( i );
      CrossTabHeader newColumn = cell.getRow();
      cell.setRow( cell.getColumn() );
      cell.setColumn( newColumn );
    }
    // Sizes must be read before resetElement and before layout, because both replace or recompute
    // them.
    int[] rowWidth = new int[this.rows.size()];
    for( int i = 0; i < rowWidth.length; i++ )
    {
      CrossTabHeader header = this.rows.get( i );
      rowWidth[i] = header.getText().getWidth();
      header.resetElement();
    }
    int[] columnHeights = new int[this.columns.size()];
    for( int i = 0; i < columnHeights.length; i++ )
    {
      CrossTabHeader header = this.columns.get( i );
      columnHeights[i] = header.getText().getHeight();
      header.resetElement();
    }
    // The reference cell is taken at the last row and column index of the swapped lists. Its field
    // element count also serves as the count for every other cell.
    CrossTabBodyCell topLeft = this.body.getCell( rowWidth.length - 1, columnHeights.length - 1 );
    int[] width = new int[topLeft.getFieldElementCount()];
    int[] height = new int[width.length];
    for( int i = 0; i < width.length; i++ )
    {
      FieldElement fe = topLeft.getFieldElement( i );
      width[i] = fe.getWidth();
      height[i] = fe.getHeight();
    }
    this.changeListener.horizontalBoundsChanged();
    this.changeListener.verticalBoundsChanged();
    for( int i = 0; i < rowWidth.length; i++ )
    {
      FieldElement fe = this.rows.get( i ).getFieldElement();
      if( fe != null )
      {
        fe.setWidth( rowWidth[i] );
      }
    }
    for( int i = 0; i < columnHeights.length; i++ )
    {
      FieldElement fe = this.columns.get( i ).getFieldElement();
      if( fe != null )
      {
        fe.setHeight( columnHeights[i] );
      }
    }
    // Assumes each body cell has at least as many field elements as the reference cell; otherwise
    // getFieldElement(j) is asked for an index beyond that cell's elements.
    for( int i = 0; i < body.getCellCount(); i++ )
    {
      CrossTabBodyCell cell = body.getCell( i );
      for( int j = 0; j < width.length; j++ )
      {
        FieldElement fe = cell.getFieldElement( j );
        fe.setWidth( width[j] );
        fe.setHeight( height[j] );
      }
    }
  }

  public CrossTabOptions getOptions()
  {
    return this.options;
  }

  public CrossTabBody getBody()
  {
    return this.body;
  }

  /**
   * Returns the row element of the old API at the given index.
   *
   * @param index the index of the row [0..{@link #getRowCount()}]
   * @return the row at index
   * @deprecated use {@link #getRows()}
   */
  @Deprecated
  public CrossTabRow getRow( int index )
  {
    return (CrossTabRow)this.rows.get( index ).getOldRowColumn();
  }

  /**
   * Returns the column element of the old API at the given index.
   *
   * @param index the index of the column [0..{@link #getColumnCount()}]
   * @return the column at index
   * @deprecated use {@link #getColumns()}
   */
  @Deprecated
  public CrossTabColumn getColumn( int index )
  {
    return (CrossTabColumn)this.columns.get( index ).getOldRowColumn();
  }

  /**
   * Returns the number of rows in the crosstab table.
   *
   * @return the number of rows
   * @deprecated use {@link #getRows()}
   */
  @Deprecated
  public int getRowCount()
  {
    return this.rows.size();
  }

  /**
   * Returns the number of columns in the crosstab table.
   *
   * @return the number of columns
   * @deprecated use {@link #getColumns()}
   */
  @Deprecated
  public int getColumnCount()
  {
    return this.columns.size();
  }

  /**
   * Returns if the row labels are indented.
   *
   * @return true if the row labels are indented
   * @deprecated use {@link CrossTabHeaderList#getIndentLabel()} of {@link #getRows()}
   */
  @Deprecated
  public boolean getIndentRowLabel()
  {
    return this.rows.getIndentLabel();
  }

  /**
   * Returns the size of the indent of the row labels.
   *
   * @return the indent size
   * @deprecated use {@link CrossTabHeaderList#getIndentLabelSize()} of {@link #getRows()}
   */
  @Deprecated
  public int getIndentRowLabelSize()
  {
    return this.rows.getIndentLabelSize();
  }

  /**
   * Returns the cell of the old API at the given index of the body.
   *
   * @param index the index of the cell [0..{@link #getCellCount()}]
   * @return the cell at index
   * @deprecated use {@link #getBody()}
   */
  @Deprecated
  public CrossTabCell getCell( int index )
  {
    return this.body.getCell( index ).getOldCell();
  }

  /**
   * Returns the number of cells in the crosstab table.
   *
   * @return the number of cells
   * @deprecated use {@link #getBody()}
   */
  @Deprecated
  public int getCellCount()
  {
    return this.body.getCellCount();
  }

  /**
   * Returns if the column grand totals should be suppressed; kept on the grand total of the rows.
   *
   * @return true if the column grand totals are suppressed
   * @deprecated use {@link CrossTabHeader#getSuppressTotal()}
   */
  @Deprecated
  public boolean getSuppressColumnGrandTotals()
  {
    return this.rows.getGrandTotal().getSuppressTotal();
  }

  /**
   * Returns the formula that suppresses the column grand totals.
   *
   * @return the formula or null
   * @deprecated use {@link CrossTabHeader#getSuppressTotalFormula()}
   */
  @Deprecated
  public FormulaField getSuppressColumnGrandTotalsFormula()
  {
    return this.rows.getGrandTotal().getSuppressTotalFormula();
  }

  /**
   * {@inheritDoc}
   * <p/>
   * <em>CrossTab does not support this function.</em>
   */
  @Override
  public void setWidth( int w )
  {
    // crosstab does not support this function
  }

  /**
   * {@inheritDoc}
   * <p/>
   * <em>CrossTab does not support this function.</em>
   */
  @Override
  public void setHeight( int h )
  {
    // crosstab does not support this function
  }

  /**
   * Returns clones, so changes to the returned array do not reach the cross tab until they are
   * passed to setCrossTabGridLineFormat. The default list is filled first, so the result is never
   * empty. If cloning fails, that slot stays null.
   */
  /**
   * Returns the width of a grid line, 0 if the line has no style.
   *
   * @param idx the index of the grid line format
   * @return the width in report units
   */
  int getGridLineWidth( int idx )
  {
    CrossTabGridLineFormat.initDefaultGridLineStyle( this.gridLineFormats );
    CrossTabGridLineFormat format = this.gridLineFormats.get( idx );
    return format.style == 0 ? 0 : format.width;
  }

  public CrossTabGridLineFormat[] getCrossTabGridLineFormat()
  {
    CrossTabGridLineFormat.initDefaultGridLineStyle( this.gridLineFormats );
    CrossTabGridLineFormat[] result = new CrossTabGridLineFormat[this.gridLineFormats.size()];
    for( int i = 0; i < result.length; i++ )
    {
      try
      {
        result[i] = (CrossTabGridLineFormat)this.gridLineFormats.get( i ).clone();
      } catch( CloneNotSupportedException e )
      {
        BaseUtils.printStackTrace( e );
      }
    }
    return result;
  }

  /**
   * null restores the default grid lines. At most 16 entries are copied; extra entries are
   * ignored. Each entry is cloned, so the caller's array stays independent. A null entry causes a
   * NullPointerException.
   */
  public void setCrossTabGridLineFormat( CrossTabGridLineFormat[] gridLines )
  {
    this.gridLineFormats.clear();
    if( gridLines == null )
    {
      CrossTabGridLineFormat.initDefaultGridLineStyle( this.gridLineFormats );
    }
    else
    {
      int len = 16;
      if( gridLines.length < 16 )
      {
        len = gridLines.length;
      }
      for( int i = 0; i < len; ++i )
      {
        try
        {
          this.gridLineFormats.add( (CrossTabGridLineFormat)gridLines[i].clone() );
        } catch( CloneNotSupportedException e1 )
        {
          throw new IllegalArgumentException( e1 );
        }
      }
    }
    // layout again so that the new grid line styles are applied
    this.changeListener.horizontalBoundsChanged();
    this.changeListener.verticalBoundsChanged();
  }

  void addGridLineFormat( CrossTabGridLineFormat gridLineFormat )
  {
    this.gridLineFormats.add( gridLineFormat );
  }

  @Override
  public List<FormulaField> getPropertyFormulas()
  {
    List<FormulaField> result = super.getPropertyFormulas();
    // sub element can have formulas too
    this.rows.collectFormulas( result );
    this.columns.collectFormulas( result );
    return result;
  }

  /**
   * Only values that differ from the defaults in defaultValues are written, using the property ids
   * from registerPropertyIds, which keeps the XML small. Formulas are written whenever they are
   * set. The CrossTabProperties tags are always written, even when empty.
   */
  private void writeProperties( PrintWriter pw, int level )
  {
    String indent = BaseUtils.getIndent( level );
    level++;
    StringBuilder sb = new StringBuilder();
    if( !defaultValues.equalsBoolean( 448, this.options.getShowGrid() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.ShowGrid.name(), CoderXML.printBoolean( this.options.getShowGrid() ) );
    }
    // The column grand total is kept on the row list and the row grand total on the column list;
    // applyPendingGrandTotals reads them back the same way.
    CrossTabHeader columnGrandTotal = this.rows.getGrandTotal();
    if( !defaultValues.equalsBoolean( 449, columnGrandTotal.getSuppressTotal() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.SuppressColumnGrandTotals.name(), CoderXML.printBoolean( columnGrandTotal.getSuppressTotal() ) );
    }
    if( columnGrandTotal.getSuppressTotalFormula() != null )
    {
      columnGrandTotal.getSuppressTotalFormula().savePropertyFormulaXML2( sb, level, "suppressColumnGrandTotals" );
    }
    CrossTabHeader rowGrandTotal = this.columns.getGrandTotal();
    if( !defaultValues.equalsBoolean( 450, rowGrandTotal.getSuppressTotal() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.SuppressRowGrandTotals.name(), CoderXML.printBoolean( rowGrandTotal.getSuppressTotal() ) );
    }
    if( rowGrandTotal.getSuppressTotalFormula() != null )
    {
      rowGrandTotal.getSuppressTotalFormula().savePropertyFormulaXML2( sb, level, "suppressRowGrandTotals" );
    }
    if( !defaultValues.equalsBoolean( 453, this.options.getRepeatRowLabels() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.RepeatRowLabels.name(), CoderXML.printBoolean( this.options.getRepeatRowLabels() ) );
    }
    if( !defaultValues.equalsBoolean( 462, this.options.getRepeatColumnLabels() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.RepeatColumnLabels.name(), CoderXML.printBoolean( this.options.getRepeatColumnLabels() ) );
    }
    if( !defaultValues.equalsBoolean( 454, this.columns.getSuppressEmptyLines() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.SuppressEmptyColumns.name(), CoderXML.printBoolean( this.columns.getSuppressEmptyLines() ) );
    }
    if( this.columns.getSuppressEmptyLinesFormula() != null )
    {
      this.columns.getSuppressEmptyLinesFormula().savePropertyFormulaXML2( sb, level, "suppressEmptyColumns" );
    }
    if( !defaultValues.equalsBoolean( 455, this.rows.getSuppressEmptyLines() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.SuppressEmptyRows.name(), CoderXML.printBoolean( this.rows.getSuppressEmptyLines() ) );
    }
    if( this.rows.getSuppressEmptyLinesFormula() != null )
    {
      this.rows.getSuppressEmptyLinesFormula().savePropertyFormulaXML2( sb, level, "suppressEmptyRows" );
    }
    
    if( !defaultValues.equalsBoolean( 466, this.columns.getTotalOnStart() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.ColumnTotalOnLeft.name(), CoderXML.printBoolean( this.columns.getTotalOnStart() ) );
    }
    if( this.columns.getTotalOnStartFormula() != null )
    {
      this.columns.getTotalOnStartFormula().savePropertyFormulaXML2( sb, level, "columnTotalOnTop" );
    }
    
    if( !defaultValues.equalsBoolean( 465, this.rows.getTotalOnStart() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.RowTotalOnTop.name(), CoderXML.printBoolean( this.rows.getTotalOnStart() ) );
    }
    if( this.rows.getTotalOnStartFormula() != null )
    {
      this.rows.getTotalOnStartFormula().savePropertyFormulaXML2( sb, level, "rowTotalOnLeft" );
    }
    
    if( !defaultValues.equalsBoolean( 2001, this.rows.getIndentLabel() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.IndentRowLabel.name(), CoderXML.printBoolean( this.rows.getIndentLabel() ) );
    }
    if( !defaultValues.equalsInt( 1002, this.rows.getIndentLabelSize() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.IndentRowLabelSize.name(), CoderXML.printInteger( this.rows.getIndentLabelSize() ) );
    }
    if( !defaultValues.equalsBoolean( 2002, this.columns.getIndentLabel() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.IndentColumnLabel.name(), CoderXML.printBoolean( this.columns.getIndentLabel() ) );
    }
    if( !defaultValues.equalsInt( 2003, this.columns.getIndentLabelSize() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.IndentColumnLabelSize.name(), CoderXML.printInteger( this.columns.getIndentLabelSize() ) );
    }
    if( !defaultValues.equalsBoolean( 474, this.options.getWrapEnabled() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.AllowWrapHorizontalSplit.name(), CoderXML.printBoolean( this.options.getWrapEnabled() ) );
    }
    if( !defaultValues.equalsBoolean( 473, this.options.getSummaryHorizontal() ) )
    {
      CoderXML.printAttributeXML2( sb, level, CrossTabAttribute.SummaryHorizontal.name(), CoderXML.printBoolean( this.options.getSummaryHorizontal() ) );
    }

    if( this.gridLineFormats.size() > 0 )
    {
      CrossTabGridLineFormat.printStyleXML2( sb, level, this.gridLineFormats );
    }

    pw.print( indent + '<' + "CrossTabProperties" + '>' + '\n' );
    if( sb.length() > 0 )
    {
      pw.print( sb );
    }
    // write format closing tag
    pw.print( indent + '<' + "/" + "CrossTabProperties" + '>' + '\n' );
  }

  /**
   * Write order matters for reading: properties come first so their values are buffered before
   * headers and cells are parsed. Rows are written before columns and cells last, in the order the
   * loader's linking expects.
   */
  @Override
  void saveXML2( PrintWriter pw, int level )
  {
    String indent = BaseUtils.getIndent( level );
    level++;

    pw.print( indent + '<' + "Element" + CoderXML.printParameter( "type", getTypeAsString() ) + printSizeAndPosition() + '>' + '\n' );

    writeProperties( pw, level );

    printCommonPropertiesXML2( pw, level, Element.defaultAttributes );

    printBorderPropertiesXML2( pw, level, Element.defaultAttributes );

    printHyperlinkPropertiesXML2( pw, level );

    // write cross tab section header
    this.descriptionSection.saveXML2( pw, level );

    // write summary fields
    int titleCellsCount = this.body.getSummaryFieldsCount();
    if( titleCellsCount > 0 )
    {
      // write summary fields tag
      pw.print( indent + '<' + "SummaryFields" + '>' + '\n' );
      // write subelements
      for( int i = 0; i < titleCellsCount; i++ )
      {
        SummaryField summaryField = this.body.getSummaryField( i );
        summaryField.saveXML2( pw, level );
      }
      // write summary fields closing tag
      pw.print( indent + '<' + '/' + "SummaryFields" + '>' + '\n' );
    }

    // write crosstab headers
    int rowCellsCount = this.rows.size();
    for( int i = 0; i < rowCellsCount; i++ )
    {
      CrossTabHeader header = this.rows.get( i );
      header.writeElement( pw, level );
    }

    int columnCellsCount = this.columns.size();
    for( int i = 0; i < columnCellsCount; i++ )
    {
      CrossTabHeader header = this.columns.get( i );
      header.writeElement( pw, level );
    }

    // write cross tab cells
    int cellsCount = this.body.getCellCount();
    for( int i = 0; i < cellsCount; i++ )
    {
      CrossTabBodyCell cell = this.body.getCell( i );
      cell.saveXML2( pw, level );
    }
    // write element closing tag
    pw.print( indent + '<' + '/' + "Element" + '>' + '\n' );
  }

  @Override
  public final void setReferences()
  {
    super.setReferences();
    this.rows.setReferences();
    this.columns.setReferences();
    this.body.setReferences();
    this.descriptionSection.setReferences();
  }

  @Override
  public final void resetReferences()
  {
    super.resetReferences();
    this.rows.resetReferences();
    this.columns.resetReferences();
    this.body.resetReferences();
    this.descriptionSection.resetReferences();
  }

  /**
   * This method is called from a child cell in a crosstab to get the thickness of a grid line.
   *
   * @param sideIndex int index of the grid line
   * @return the thickness of the grid line, 0 if the grid is not shown
   */
  int getGridLineThickness( int sideIndex )
  {
    if( !this.options.getShowGrid() )
    {
      return 0;
    }
    else
    {
      // make sure the default lines exist
      CrossTabGridLineFormat.initDefaultGridLineStyle( this.gridLineFormats );
      CrossTabGridLineFormat format = this.gridLineFormats.get( sideIndex );
      switch( format.style )
      {
        case 0:
          return 0;
        case 2:
          return format.width * 3;
        default:
          return format.width;
      }
    }
  }

  // if the xml was loaded the headers and cells are initally created without
  // cross reference so we need to match them by position
  private void linkCellsToHeaders()
  {
    // header fields must not grow
    disableGrow( this.rows );
    disableGrow( this.columns );
    this.body.canonical();
    // A zero or negative size means the loaded section gave no usable size, so the width is taken
    // from the rows' grand total text and the height from the columns' grand total text.
    if( this.descriptionSection.width <= 0 || this.descriptionSection.height <= 0 )
    {
      // size the description section from the grand totals
      this.descriptionSection.width = this.rows.getGrandTotal().getText().getWidth();
      this.descriptionSection.height = this.columns.getGrandTotal().getText().getHeight();
    }
    // no summary fields -> use rows and columns
    if( this.body.getSummaryFieldsCount() == 0 )
    {
      int k = 0;
      for( int j = this.columns.size() - 1; j >= 0; j-- )
      {
        CrossTabHeader column = this.columns.get( j );
        for( int i = rows.size() - 1; i >= 0; i-- )
        {
          CrossTabHeader row = this.rows.get( i );
          CrossTabBodyCell cell = this.body.getCell( k++ );
          cell.setRow( row );
          cell.setColumn( column );
        }
      }
    }
    else
    {
      // With summary fields, each still unlinked cell takes the first row whose vertical span
      // overlaps its own and the first column whose horizontal span overlaps its own. If nothing
      // overlaps, the header stays null.
      for( int i = 0; i < this.body.getCellCount(); i++ )
      {
        CrossTabBodyCell cell = this.body.getCell( i );
        if( cell.getRow() == null )
        {
          for( int j = 0; j < this.rows.size(); j++ )
          {
            CrossTabHeader row = this.rows.get( j );
            if( overlaps( cell.getY(), cell.getHeight(), row.getY(), row.getHeight() ) )
            {
              cell.setRow( row );
              break;
            }
          }
        }
        if( cell.getColumn() == null )
        {
          for( int j = 0; j < this.columns.size(); j++ )
          {
            CrossTabHeader column = this.columns.get( j );
            if( overlaps( cell.getX(), cell.getWidth(), column.getX(), column.getWidth() ) )
            {
              cell.setColumn( column );
              break;
            }
          }
        }
      }
    }
  }

  private void disableGrow( CrossTabHeaderList list )
  {
    for( int i = 0; i < list.size(); ++i )
    {
      CrossTabHeader crossTabHeader = list.get( i );
      FieldElement fe = crossTabHeader.getFieldElement();
      if( fe != null )
      {
        fe.setCanGrow( false );
      }
    }
  }

  /**
   * Half-open ranges [pos, pos + size) overlap if either one starts inside the other. For example,
   * 0/10 and 10/5 do not overlap, while 0/10 and 9/5 do. A zero size never contains another
   * range's start.
   */
  private boolean overlaps( int pos1, int size1, int pos2, int size2 )
  {
    if( pos1 <= pos2 && pos2 < pos1 + size1 || pos2 <= pos1 && pos1 < pos2 + size2 )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Maps the XML property names to the numeric ids used by defaultValues, applyProperty and
   * applyFormulaField.
   */
  static void registerPropertyIds( StringIntMap defaultProperties )
  {
    defaultProperties.put( "showGrid", 448 );
    defaultProperties.put( "suppressColumnGrandTotals", 449 );
    defaultProperties.put( "suppressRowGrandTotals", 450 );
    defaultProperties.put( "suppressGroupLabel", 451 );
    defaultProperties.put( "suppressGroupTotal", 452 );
    defaultProperties.put( "repeatRowLabels", 453 );
    defaultProperties.put( "suppressEmptyColumns", 454 );
    defaultProperties.put( "suppressEmptyRows", 455 );
    defaultProperties.put( "marginX", 460 );
    defaultProperties.put( "marginY", 461 );
    defaultProperties.put( "rowTotalOnLeft", 465 );
    defaultProperties.put( "columnTotalOnTop", 466 );
    defaultProperties.put( "indentRowLabel", 2001 );
    defaultProperties.put( "indentRowLabelSize", 1002 );
    defaultProperties.put( "allowVerticalSplit", 474 );
  }

  @Deprecated
  void applyProperty( int crosstabPropertyToken, String value )
  {
    switch( crosstabPropertyToken )
    {
      case 448:
        this.options.setShowGrid( Boolean.parseBoolean( value ) );
        break;
      case 449:
        getPendingGrandTotals().suppressColumnGrandTotals = Boolean.parseBoolean( value );
      break;
      case 450:
        getPendingGrandTotals().suppressRowGrandTotals = Boolean.parseBoolean( value );
      break;
      case 453:
        this.options.setRepeatRowLabels( Boolean.parseBoolean( value ) );
      break;
      case 454:
        this.columns.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
        break;
      case 455:
        this.rows.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
        break;

      case 465:
        this.rows.setTotalOnStart( Boolean.parseBoolean( value ) );
        break;
      case 466:
        this.columns.setTotalOnStart( Boolean.parseBoolean( value ) );
        break;
      case 474:
        this.options.setWrapEnabled( Boolean.parseBoolean( value ) );
      break;
      case 1002:
        this.rows.setIndentLabelSize( Integer.parseInt( value ) );
      break;
      case 2001:
        this.rows.setIndentLabel( Boolean.parseBoolean( value ) );
      break;
    }
  }

  /**
   * Runs once the Element end tag is parsed. Grand total settings are buffered until then because
   * the grand total headers of rows and columns may not exist yet while the properties block is
   * read. Linking and enabling the listener come last, so no layout runs against half-parsed
   * headers.
   */
  void applyPendingGrandTotals()
  {
    if( this.pendingGrandTotals != null )
    {
      CrossTabHeader columnGrandTotal = this.rows.getGrandTotal();
      columnGrandTotal.setSuppressTotal( this.pendingGrandTotals.suppressColumnGrandTotals );
      columnGrandTotal.setSuppressTotalFormula( this.pendingGrandTotals.suppressColumnGrandTotalsFormula );

      CrossTabHeader rowGrandTotal = this.columns.getGrandTotal();
      rowGrandTotal.setSuppressTotal( this.pendingGrandTotals.suppressRowGrandTotals );
      rowGrandTotal.setSuppressTotalFormula( this.pendingGrandTotals.suppressRowGrandTotalsFormula );
      // Clearing the buffer makes a second call leave the grand totals alone, though it still
      // links cells and enables the listener again.
      this.pendingGrandTotals = null;
    }
    linkCellsToHeaders();
    this.changeListener.setEnabled( true );
  }

  /**
   * Adds an unlinked body cell while a report of the old XML format is read. The cell is linked to
   * its row and column by {@link #initCrossTab()}.
   *
   * @return the old API wrapper of the new cell
   */
  @Deprecated
  CrossTabCell addCrossTabCell()
  {
    return this.body.addCell().getOldCell();
  }

  /**
   * Adds an empty column header while a report of the old XML format is read.
   *
   * @return the old API element of the new column
   */
  @Deprecated
  CrossTabColumn addCrossTabColumn()
  {
    return (CrossTabColumn)this.columns.addEmptyHeader().getOldRowColumn();
  }

  /**
   * Adds an empty row header while a report of the old XML format is read.
   *
   * @return the old API element of the new row
   */
  @Deprecated
  CrossTabRow addCrossTabRow()
  {
    return (CrossTabRow)this.rows.addEmptyHeader().getOldRowColumn();
  }

  /**
   * Called by the old XML format parser at the end of the cross tab element: applies buffered
   * grand total settings, links the cells to their headers and enables the bounds checker.
   */
  void initCrossTab()
  {
    applyPendingGrandTotals();
  }

  @Override
  public NodeParser parseElement( XMLTag groupName,
                                  String tag,
                                  Attributes attr,
                                  Map<String, Object> state )
    throws FatalParserException
  {
    NodeParser result = null;
    if( groupName != null )
    {
      switch( groupName )
      {
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
        case TextProperties:
        {
          return super.parseElement( groupName, tag, attr, state );
        }
        default:
          break;
      }
    }
    // Tags not listed below are treated as single-value attributes of the cross tab. Their errors
    // are printed and otherwise ignored, so one bad value does not stop loading.
    XMLTag childTag = XMLTag.getValueOf( tag );
    switch( childTag )
    {
      case CrosstabSection:
      {
        int[] bounds = ParserUtils.readXYWidthHeight( attr );
        this.descriptionSection.setBounds( bounds );
        result = this.descriptionSection;
      }
      break;
      case Field:
      {
        String fieldType = attr.getValue( "type" );
        if( fieldType != null )
        {
          // read the value type
          String vType = attr.getValue( "valueType" );
          int valueType = -1;
          if( vType != null )
          {
            // A non-numeric valueType throws a NumberFormatException here, unlike the attributes
            // handled in applyAttribute.
            valueType = Integer.valueOf( vType );
          }

          if( fieldType.equals( "SummaryField" ) )
          {
            SummaryField spf = new SummaryField( renderer );
            spf.setValueType( valueType );
            this.body.addSummaryField( spf );
            result = spf;
          }
        }
      }
      break;
      // The formula is initialised with the text "0" and then emptied. The text nested in the tag
      // is expected to fill it. The owning property is found through propertyType and resolved in
      // applyFormulaField.
      case PropertyFormula:
        FormulaField owner = new FormulaField( renderer );
        owner.setFormulaType( 3 );
        owner.setFormulaWithoutParsing( "0" );
        setPropertyFormulaType( owner, 3, "" );
        owner.setFormulaWithoutParsing( "" );
        String propertyType = attr.getValue( "propertyType" );
        if( propertyType != null )
        {
          owner.propertyType = PropertyConstants.toToken( propertyType );
        }
        result = owner;
        break;
      case GridLineStyle:
        parseGridLineFormat( attr );
        break;
      case Element:
      {
        String elementType = attr.getValue( "type" );
        if( elementType != null )
        {
          // Unknown element types fall back to DefaultElementType and return no sub-parser, so
          // their content is not read into the cross tab.
          CrossTabElementType type = CrossTabElementType.DefaultElementType;
          try
          {
            type = CrossTabElementType.valueOf( elementType );
          } catch( IllegalArgumentException rte )
          {
            // not a predefined value - ignore
          }
          int[] bounds = ParserUtils.readXYWidthHeight( attr );
          switch( type )
          {
            case CrosstabRow:
              // Headers and cells are added in document order without links. Linking happens in
              // linkCellsToHeaders when the Element end tag arrives.
              CrossTabHeader row = this.rows.addEmptyHeader();
              row.setBounds( bounds );
              result = row;
              break;
            case CrosstabColumn:
              CrossTabHeader column = this.columns.addEmptyHeader();
              column.setBounds( bounds );
              result = column;
              break;
            case CrosstabCell:
              CrossTabBodyCell cell = this.body.addCell();
              cell.setBounds( bounds );
              result = cell;
              break;
            default:
              break;
          }
        }
      }
      break;
      case CrossTabProperties:
      case SummaryFields:
        break;
      default:
        try
        {
          applyAttribute( tag, attr );
        } catch( Exception e )
        {
          BaseUtils.printStackTrace( e );
        }
        break;
    }
    return result;
  }

  @Override
  public void parseEndElement( XMLTag groupName, String tagName, Map<String, Object> state )
    throws FatalParserException
  {
    XMLTag childTag = XMLTag.getValueOf( tagName );
    if( childTag == XMLTag.Element )
    {
      applyPendingGrandTotals();
    }
  }

  enum CrossTabElementType
  {
    DefaultElementType, CrosstabRow, CrosstabColumn, CrosstabCell
  }

  private void parseGridLineFormat( Attributes attr )
  {
    // Grid line entries without an id are skipped. A non-numeric id throws a NumberFormatException
    // to the caller.
    String idText = attr.getValue( AbstractLineElement.LineProperties.Id.name().toLowerCase() );
    if( idText == null )
    {
      return;
    }
    int id = Integer.parseInt( idText );
    CrossTabGridLineFormat gridFormat = new CrossTabGridLineFormat();

    // Any parse error keeps the values set so far. Missing or out-of-range style becomes 1,
    // missing width becomes 20, a given width is raised to at least 10, and missing color becomes
    // 0.
    try
    {
      String idx = attr.getValue( AbstractLineElement.LineProperties.Style.name().toLowerCase() );
      if( idx == null || idx.trim().length() == 0 )
      {
        gridFormat.style = 1;
      }
      else
      {
        gridFormat.style = Integer.parseInt( idx );
        if( gridFormat.style < 0 || gridFormat.style > 4 )
        {
          gridFormat.style = 1;
        }
      }

      idx = attr.getValue( AbstractLineElement.LineProperties.LineWidth.name().toLowerCase() );
      if( idx == null || idx.trim().length() == 0 )
      {
        gridFormat.width = 20;
      }
      else
      {
        gridFormat.width = Math.max( Integer.parseInt( idx ), 10 );
      }

      idx = attr.getValue( AbstractLineElement.LineProperties.Color.name().toLowerCase() );
      if( idx == null || idx.trim().length() == 0 )
      {
        gridFormat.color = 0;
      }
      else
      {
        gridFormat.color = Integer.parseInt( idx );
      }
    }
    catch( Exception exc2 )
    {
      // do nothing
    }

    // Defaults are filled first, so an id can only replace an existing slot. Ids outside the list
    // are dropped without notice.
    CrossTabGridLineFormat.initDefaultGridLineStyle( this.gridLineFormats );

    if( id >= 0 && id < this.gridLineFormats.size() )
    {
      gridLineFormats.set( id, gridFormat );
      return;
    }
  }

  private void applyAttribute( String attributeName, Attributes attr )
    throws ReportException
  {
    // Entries without a value attribute, or with an unknown name, leave the cross tab unchanged.
    // Integer values that are not numeric throw, and the caller prints and ignores that exception.
    String attributeValue = attr.getValue( "value" );
    if( attributeValue == null )
    {
      return;
    }
    CrossTabAttribute token = CrossTabAttribute.DefaultAttribute;
    try
    {
      token = CrossTabAttribute.valueOf( attributeName );
    } catch( IllegalArgumentException e )
    {
      // cross tab property name is unknown, just ignore it, ...
    }
    switch( token )
    {
      case ShowGrid:
        this.options.setShowGrid( Boolean.parseBoolean( attributeValue ) );
        break;
      case SuppressColumnGrandTotals:
        getPendingGrandTotals().suppressColumnGrandTotals = Boolean.parseBoolean( attributeValue );
      break;
      case SuppressRowGrandTotals:
        getPendingGrandTotals().suppressRowGrandTotals = Boolean.parseBoolean( attributeValue );
      break;
      case RepeatRowLabels:
        this.options.setRepeatRowLabels( Boolean.parseBoolean( attributeValue ) );
        break;
      case RepeatColumnLabels:
        this.options.setRepeatColumnLabels( Boolean.parseBoolean( attributeValue ) );
        break;
      case SuppressEmptyColumns:
        this.columns.setSuppressEmptyLines( Boolean.parseBoolean( attributeValue ) );
        break;
      case SuppressEmptyRows:
        this.rows.setSuppressEmptyLines( Boolean.parseBoolean( attributeValue ) );
        break;
      case RowTotalOnTop:
        this.rows.setTotalOnStart( Boolean.parseBoolean( attributeValue ) );
        break;
      case ColumnTotalOnLeft:
        this.columns.setTotalOnStart( Boolean.parseBoolean( attributeValue ) );
        break;

      case IndentRowLabel:
        this.rows.setIndentLabel( Boolean.parseBoolean( attributeValue ) );
        break;
      case IndentRowLabelSize:
        this.rows.setIndentLabelSize( Integer.parseInt( attributeValue ) );
        break;
      case IndentColumnLabel:
        this.columns.setIndentLabel( Boolean.parseBoolean( attributeValue ) );
        break;
      case IndentColumnLabelSize:
        this.columns.setIndentLabelSize( Integer.parseInt( attributeValue ) );
        break;
      case AllowWrapHorizontalSplit:
        this.options.setWrapEnabled( Boolean.parseBoolean( attributeValue ) );
        break;
      case SummaryHorizontal:
        this.options.setSummaryHorizontal( Boolean.parseBoolean( attributeValue ) );
        break;
      default:
        break;
    }
  }

  @Override
  void setPropertyFormulaNew( FormulaField field )
  {
    switch( field.propertyType )
    {
      // Suppress grand total formulas are only buffered here and attached in
      // applyPendingGrandTotals. Resetting the token to 0 stops the same formula from being
      // applied as an ordinary property formula.
      case 449:
        getPendingGrandTotals().suppressColumnGrandTotalsFormula = field;
        field.propertyType = 0;
      break;
      case 450:
        getPendingGrandTotals().suppressRowGrandTotalsFormula = field;
        field.propertyType = 0;
      break;
      case 454:
        this.columns.setSuppressEmptyLinesFormula( field );
        break;
      case 455:
        this.rows.setSuppressEmptyLinesFormula( field );
        break;
      case 465:
        this.rows.setTotalOnStartFormula( field );
      break;
      
      case 466:
        this.columns.setTotalOnStartFormula( field );
      break;
      
      // Tokens not handled here fall through to the element's own property formulas.
      default:
        super.setPropertyFormulaNew( field );
    }
  }

  /**
   * Register a validation callback that attaches the property change listeners again after deserialization.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    // The validation callback runs only after the whole object graph has been read, so rows,
    // columns and body are fully restored before the listeners are attached again. Priority 0 is
    // the lowest ordering value passed to the stream.
    in.registerValidation( new ObjectInputValidation()
    {
      @Override
      public void validateObject() throws InvalidObjectException
      {
        addPropertyChangeListener( changeListener );
        rows.attachListeners();
        columns.attachListeners();
        body.registerBoundsChecker();
      }
    }, 0 );
    // Field values are restored here, so the callback registered above must not rely on any state
    // until validateObject runs.
    in.defaultReadObject();
  }

  private GrandTotalState getPendingGrandTotals()
  {
    if( this.pendingGrandTotals == null )
    {
      this.pendingGrandTotals = new GrandTotalState();
    }
    return pendingGrandTotals;
  }

  @Override
  public List<? extends ReportComponent> getSubComponents()
  {
    List<ReportComponent> result = new ArrayList<ReportComponent>();
    // Header
    result.add( this.getDescriptionSection() );
    // row header
    for( int i = 0; i < this.rows.size(); i++ )
    {
      FieldElement fe = this.rows.get( i ).getFieldElement();
      if( fe != null )
      {
        result.add( fe );
      }
    }
    // column header
    for( int i = 0; i < this.columns.size(); i++ )
    {
      FieldElement fe = this.columns.get( i ).getFieldElement();
      if( fe != null )
      {
        result.add( fe );
      }
    }
    // cells
    for( int i = 0; i < this.rows.size(); i++ )
    {
      for( int j = 0; j < this.columns.size(); j++ )
      {
        CrossTabBodyCell cell = this.body.getCell( i, j );
        for( int k = 0; k < cell.getFieldElementCount(); k++ )
        {
          result.add( cell.getFieldElement( k ) );
        }
      }
    }
    return result;
  }
}

package com.inet.report;

import com.inet.lib.list.StringIntMap;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.IntBooleanMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.UrlResolver;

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
 * Represents a cross-tabulated field element
 */
public class CrossTab extends Element implements BorderProperties, HyperlinkProperties, ReferenceHolder {

  /**
   * Created in the constructor and owned by this crosstab. It is written to XML before summary
   * fields and headers.
   */
  private final CrossTabDescriptionSection descriptionSection;

  @Nonnull
  private final CrossTabRefresher propertyListener = new CrossTabRefresher( this );

  /**
   * Headers on top of the crosstab containing labels and statistical values.
   */
  @Nonnull
  private CrossTabHeaderList columns;

  /**
   * Headers on the left side of the crosstab containing labels and statistical values.
   */
  @Nonnull
  private CrossTabHeaderList rows;

  /**
   * Container of the content in the central region of the crosstab.
   */
  @Nonnull
  private final CrossTabBody body;

  /**
   * Appearance options for the crosstab.
   */
  @Nonnull
  private final CrossTabOptions options;

  /**
   * The section tree of the crosstab must be fully loaded before the grand total settings can be applied. Therefore,
   * we store that property and apply it after loading the full section tree.
   */
  private transient PendingGrandTotals pendingGrandTotals;

  /**
   * Styling of the grid lines for the crosstab edges.
   */
  @Nonnull
  private final ArrayList<CrossTabGridLineFormat> gridLineFormats;

  /**
   * Holds boolean defaults for ids 448, 474 and 462, all true. A property equal to its stored
   * default is not written to XML.
   */
  private static final IntBooleanMap propertyDefaults;
  static {
    propertyDefaults = new IntBooleanMap();
    propertyDefaults.put( 448, true );
    propertyDefaults.put( 474, true );
    propertyDefaults.put( 462, true );
  }

  /**
   * Creates a crossTabField
   * 
   * @param context Report context in which this object is to be used.
   * @param section The section to which this object is added.
   */
  CrossTab( ReportContext context, Section section ) {
    // Registers the listener here but does not enable it. Loading enables it in
    // applyPendingGrandTotals only after the section tree is linked.
    super( 49, context, section );
    descriptionSection = new CrossTabDescriptionSection( this );
    columns = new CrossTabHeaderList( this );
    rows = new CrossTabHeaderList( this );
    body = new CrossTabBody( this );
    options = new CrossTabOptions( this );
    gridLineFormats = new ArrayList<CrossTabGridLineFormat>();
    addPropertyChangeListener( propertyListener );
  }

  /**
   * Builds a ready-to-use crosstab with one empty column header and one empty row header. An
   * optional summary field is shown bold in the first cell.
   */
  CrossTab( ReportContext context, Section section, int x,
             int y, SummaryField summaryField ) {
    this( context, section );
    columns.add( (Field)null );
    rows.add( (Field)null );
    if( summaryField != null ) {
      body.addSummaryField( summaryField );
      body.getCell( 0 ).getFieldElement( 0 ).setBold( true );
    }
    this.setX( x );
    this.setY( y );
    // Enabled only after headers, summary and position are in place. The layout is then built once
    // from the complete state.
    propertyListener.setEnabled(true);
    propertyListener.clearLayoutCache();
    propertyListener.rebuildLayout();
  }

  /**
   * Return the section element device.
   * 
   * @return {@link CrossTabDescriptionSection}
   */
  public CrossTabDescriptionSection getDescriptionSection() {
    return descriptionSection;
  }

  CrossTabRefresher getPropertyListener() {
    return propertyListener;
  }

  /**
   * Return the headers from the columns.
   * 
   * @return {@link CrossTabHeaderList}
   */
  public CrossTabHeaderList getColumns() {
    return columns;
  }

  /**
   * Return the headers from the rows.
   * 
   * @return {@link CrossTabHeaderList}
   */
  public CrossTabHeaderList getRows() {
    return rows;
  }

  /**
   * Swap the row headers with the columns headers including all sub-headers.
   */
  public void swapHeaders() {
    // Only the list references are exchanged. From here on "rows" is the former column list and
    // "columns" is the former row list.
    CrossTabHeaderList temp = rows;
    this.rows = this.columns;
    this.columns = temp;

    // Each body cell swaps its row and column header too, so the cells keep pointing at the same
    // header objects after the lists are exchanged.
    for( int i = 0; i < this.body.getCellCount(); i++ ) {
      CrossTabBodyCell cell = this.body.getCell( i );
      CrossTabHeader tempCell = cell.getRow();
      cell.setRow( cell.getColumn() );
      cell.setColumn( tempCell );
    }

    // The label widths of the new rows and heights of the new columns are saved before
    // clearElement, because rebuildLayout recreates the labels with layout sizes.
    int[] rowWidths = new int[rows.size()];
    for( int i = 0; i < rowWidths.length; i++ ) {
      CrossTabHeader row = rows.get( i );
      rowWidths[i] = row.getText().getWidth();
      row.clearElement();
    }
    int[] columnHeights = new int[columns.size()];
    for( int i = 0; i < columnHeights.length; i++ ) {
      CrossTabHeader column = columns.get( i );
      columnHeights[i] = column.getText().getHeight();
      column.clearElement();
    }
    // The sizes are copied from the cell at the last row and last column of the swapped layout.
    // That cell is the template applied to every cell after the rebuild.
    CrossTabBodyCell bodyCell = body.getCell( rowWidths.length - 1, columnHeights.length - 1 );
    int[] bodyCellWidth = new int[bodyCell.getFieldElementCount()];
    int[] bodyCellHeight = new int[bodyCellWidth.length];
    // Each field element's width and height are kept per field index. An example is field 0 at
    // 1200x300 and field 1 at 800x300.
    for( int i = 0; i < bodyCellWidth.length; i++ ) {
      FieldElement fieldElement = bodyCell.getFieldElement( i );
      bodyCellWidth[i] = fieldElement.getWidth();
      bodyCellHeight[i] = fieldElement.getHeight();
    }

    // The cached layout must be dropped before rebuilding, or the old orientation would be reused.
    propertyListener.clearLayoutCache();
    propertyListener.rebuildLayout();

    // Saved sizes go back to the recreated labels. Headers without a label element after the
    // rebuild are skipped.
    for( int i = 0; i < rowWidths.length; i++ ) {
      FieldElement e = rows.get( i ).getFieldElement();
      if( e != null ) {
        e.setWidth( rowWidths[i] );
      }
    }
    for( int i = 0; i < columnHeights.length; i++ ) {
      FieldElement e = columns.get( i ).getFieldElement();
      if( e != null ) {
        e.setHeight( columnHeights[i] );
      }
    }
    // Every cell receives the template sizes by field index. Each cell is assumed to have at least
    // as many field elements as the template cell.
    for( int i = 0; i < this.body.getCellCount(); i++ ) {
      bodyCell = body.getCell( i );
      for( int j = 0; j < bodyCellWidth.length; j++ ) {
        FieldElement fieldElement = bodyCell.getFieldElement( j );
        fieldElement.setWidth( bodyCellWidth[j] );
        fieldElement.setHeight( bodyCellHeight[j] );
      }
    }
  }

  /**
   * Returns the options of the crosstab
   * 
   * @return {@link CrossTabOptions}
   */
  public CrossTabOptions getOptions() {
    return options;
  }

  /**
   * Return the body from the crosstab where the data and summary fields are related to the header.
   * 
   * @return {@link CrossTabBody}
   */
  public CrossTabBody getBody() {
    return this.body;
  }

  /**
   * Remove the column at {@code index}
   * 
   * @param index the 0 based index of the column, that is to be removed.
   * @throws ReportException No, is always throw in old deprecated API. New API do not throw this.
   * @deprecated use {@link #getColumns()} and {@link #getBody()}. The old API doesn't work correctly with composite headers with
   *             multiple sub-headers, so it is not recommended for use at all..
   */
  @Deprecated
  public void dropColumn( int index ) throws ReportException {
    columns.remove(index );
  }

  /**
   * Size comes from the layout. Direct width changes are ignored.
   */
  @Override
  public void setWidth( int width ) {
    // not supported in depricated api and absolutly no public meaning.
  }

  /**
   * Remove the row at {@code row}
   * 
   * @param row the 0 based index of the row, that is to be removed.
   * @throws ReportException No, is always throw in old deprecated API. New API do not throw this.
   * @deprecated use {@link #getRows()} and {@link #getBody()}. The old API doesn't work correctly with composite headers with
   *             multiple sub-headers, so it is not recommended for use at all..
   */
  @Deprecated
  public void dropRow( int row ) throws ReportException {
    rows.remove(row );
  }

  /**
   * Size comes from the layout. Direct height changes are ignored.
   */
  @Override
  public void setHeight( int height ) {
    // not supported in depricated api and absolutly no public meaning.
  }

  /**
   * Returns the Row element object at the specified index.
   * 
   * @param index the index of the row element to return [0..{@link #getRowCount()}]
   * @return the selected row object at index
   * @exception ArrayIndexOutOfBoundsException if index is out of bounds
   * @deprecated use {@link #getRows()} and {@link #getBody()}. The old API doesn't work correctly with composite headers with
   *             multiple sub-headers, so it is not recommended for use at all..
   */
  @Deprecated
  public CrossTabRow getRow( int index ) {
    return (CrossTabRow)rows.get(index).getOrCreateElement();
  }

  /**
   * Returns the Column element object at the specified index.
   * 
   * @param index the index of the column element to return [0..{@link #getColumnCount()}]
   * @return the selected column object at index
   * @exception ArrayIndexOutOfBoundsException if index is out of bounds
   * @deprecated use {@link #getColumns()} and {@link #getBody()}. The old API doesn't work correctly with composite headers with
   *             multiple sub-headers, so it is not recommended for use at all..
   */
  @Deprecated
  public CrossTabColumn getColumn( int index ) {
    return (CrossTabColumn)columns.get(index).getOrCreateElement();
  }

  /**
   * Returns the cell form the crosstab table at the specified index. The count starts at the top left, go left to
   * right, and start with cell (0,0) if there are already informations defined for the crosstab.
   * 
   * @param index the index of the cell to return [0..{@link #getCellCount()}]
   * @return the selected cell object at index
   * @exception ArrayIndexOutOfBoundsException if index is out of bounds
   * @deprecated use {@link #getBody()}. The old API doesn't work correctly with composite headers with multiple sub-headers,
   *             so it is not recommended for use at all.
   */
  @Deprecated
  public CrossTabCell getCell( int index ) {
    return body.getCell(index).getCrossTabCell();
  }

  /**
   * Returns the number of rows in the crosstab table.
   * 
   * @return the number of rows in the table.
   * @deprecated use {@link #getRows()} and {@link #getBody()}. The old API doesn't work correctly with composite headers with
   *             multiple sub-headers, so it is not recommended for use at all..
   */
  @Deprecated
  public int getRowCount() {
    return this.rows.size();
  }

  /**
   * Returns the number of columns in the crosstab table.
   * 
   * @return the number of columns in the table.
   * @deprecated use {@link #getColumns()} and {@link #getBody()}. The old API doesn't work correctly with composite headers
   *             with multiple sub-headers, so it is not recommended for use at all..
   */
  @Deprecated
  public int getColumnCount() {
    return this.columns.size();
  }

  /**
   * Returns the number of cells in the crosstab table.
   * 
   * @return the number of cells in the table.
   * @deprecated use {@link #getBody()}. The old API doesn't work correctly with composite headers with multiple sub-headers,
   *             so it is not recommended for use at all.
   */
  @Deprecated
  public int getCellCount() {
    return body.getCellCount();
  }

  /**
   * Returns the SummaryField at the specified index. This reference it self share with the internal crossTab summaryField.
   * 
   * @param index the index of the SummaryField to return [0..{@link #getSummaryFieldsCount()}]
   * @return the selected SummaryField at index
   * @exception ArrayIndexOutOfBoundsException if index is out of bounds
   * @deprecated use {@link #getBody()}. The old API doesn't work correctly with composite headers with multiple sub-headers,
   *             so it is not recommended for use at all.
   */
  @Deprecated
  public SummaryField getSummaryField( int index ) {
    return body.getSummaryField(index);
  }

  /**
   * Returns the number of SummaryFields in the crosstab .
   * 
   * @return the number of SummaryFields.
   * @deprecated use {@link #getBody()}. The old API doesn't work correctly with composite headers with multiple sub-headers,
   *             so it is not recommended for use at all.
   */
  @Deprecated
  public int getSummaryFieldsCount() {
    return body.getSummaryFieldsCount();
  }

  /**
   * Set the color with which the overall column total is filled.
   * 
   * @param color color with which the overall column total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public void setColumnGrandTotalColor( int color ) {
    columns.getGrandTotal().setBackColor(color);
  }

  /**
   * Returns the color with which the overall column total is filled.
   * 
   * @return the color with which the overall column total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public int getColumnGrandTotalColor() {
    return columns.getGrandTotal().getBackColor();
  }

  /**
   * Set the formula which calculates the color with which the overall column total is filled.
   * 
   * @param fBackColor Formula that calculates the color with which the overall column total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public void setColumnGrandTotalColorFormula( FormulaField fBackColor ) {
    columns.getGrandTotal().setBackColorFormula(fBackColor);
  }

  /**
   * Returns the formula, which calculates the color with which the overall column total is filled.
   * 
   * @return the formula, which calculates the color with which the overall column total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public FormulaField getColumnGrandTotalColorFormula() {
    return columns.getGrandTotal().getBackColorFormula();
  }

  /**
   * Sets the status of the grid.
   * 
   * @param show true if grid displays
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public void setShowGrid( boolean show ) {
    options.setShowGrid( show );
  }

  /**
   * Returns status of the grid.
   * 
   * @return true if grid displays
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public boolean getShowGrid() {
    return options.getShowGrid();
  }

  /**
   * Set if the row grand totals should be suppressed.
   * 
   * @param suppress true if the row grand totals should be supressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   */
  @Deprecated
  public void setSuppressRowGrandTotals( boolean suppress ) {
    // The row grand totals setting is stored on the columns' grand total header.
    columns.getGrandTotal().setSuppressTotal(suppress);
  }

  /**
   * Returns if the row grand totals should be suppressed.
   * 
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   * @return true if the row grand totals should be suppress
   */
  @Deprecated
  public boolean getSuppressRowGrandTotals() {
    return columns.getGrandTotal().getSuppressTotal();
  }

  /**
   * Sets or calculates if the row grand totals should be suppressed.
   * 
   * @param fSuppress Formula that calculates if the row grand totals should be suppressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   */
  @Deprecated
  public void setSuppressRowGrandTotalsFormula( FormulaField fSuppress ) {
    columns.getGrandTotal().setSuppressTotalFormula( fSuppress );
  }

  /**
   * Returns the Formula that suppressed the row grand totals.
   * 
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   * @return the Formula that suppressed the row grand totals.
   */
  @Deprecated
  public FormulaField getSuppressRowGrandTotalsFormula() {
    return columns.getGrandTotal().getSuppressTotalFormula();
  }

  /**
   * Set if the column grand totals should be suppressed.
   * 
   * @param suppress true if the column grand totals should be supressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   */
  @Deprecated
  public void setSuppressColumnGrandTotals( boolean suppress ) {
    // The column grand totals setting is stored on the rows' grand total header.
    rows.getGrandTotal().setSuppressTotal( suppress );
  }

  /**
   * Returns if the column grand totals should be suppressed.
   * 
   * @return true if the column grand totals should be suppress
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   */
  @Deprecated
  public boolean getSuppressColumnGrandTotals() {
    return rows.getGrandTotal().getSuppressTotal();
  }

  /**
   * Sets or calculates if the column grand totals should be suppressed.
   * 
   * @param fSuppress Formula that calculates if the column grand totals should be suppress
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   */
  @Deprecated
  public void setSuppressColumnGrandTotalsFormula( FormulaField fSuppress ) {
    rows.getGrandTotal().setSuppressTotalFormula( fSuppress );
  }

  /**
   * Returns the Formula that suppressed the column grand totals.
   * 
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setSuppressTotal}.
   * @return the Formula that suppressed the column grand totals.
   */
  @Deprecated
  public FormulaField getSuppressColumnGrandTotalsFormula() {
    return rows.getGrandTotal().getSuppressTotalFormula();
  }

  /**
   * Sets the color with which the overall row total is filled.
   * 
   * @param color color with which the overall row total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public void setRowGrandTotalColor( int color ) {
    rows.getGrandTotal().setBackColor( color );
  }

  /**
   * Returns the color with which the overall row total is filled.
   * 
   * @return the color with which the overall row total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public int getRowGrandTotalColor() {
    return rows.getGrandTotal().getBackColor();
  }

  /**
   * Sets the Formula, which calculates the color with which the overall row total is filled.
   * 
   * @param fBackColor The Formula which calculates the color with which the overall row total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public void setRowGrandTotalColorFormula( FormulaField fBackColor ) {
    rows.getGrandTotal().setBackColorFormula( fBackColor );
  }

  /**
   * Returns the Formula, which calculates the color with which the overall row total is filled.
   * 
   * @return the Formula, which calculates the color with which the overall row total is filled
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeader#setCalculated}.
   */
  @Deprecated
  public FormulaField getRowGrandTotalColorFormula() {
    return rows.getGrandTotal().getBackColorFormula();
  }

  /**
   * Returns whether or not to place the total column on the left
   * 
   * @return true for left, false for right
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getTotalOnStart}.
   */
  @Deprecated
  public boolean getColumnTotalOnLeft() {
    return columns.getTotalOnStart();
  }

  /**
   * Sets whether or not to place the total column on the left side.
   * 
   * @param onLeft true for left, false for right
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setTotalOnStart}.
   */
  @Deprecated
  public void setColumnTotalOnLeft( boolean onLeft ) {
    columns.setTotalOnStart(onLeft);
  }

  /**
   * Sets the formula that controls whether or not to place the total column on the left.
   * 
   * @param columnTotalOnLeft formula that controls whether the totals or on the left
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setTotalOnStartFormula}.
   */
  @Deprecated
  public void setColumnTotalOnLeftFormula( FormulaField columnTotalOnLeft ) {
    columns.setTotalOnStartFormula(columnTotalOnLeft);
  }

  /**
   * Returns the formula that controls whether or not to place the total column on the left.
   * 
   * @return the formula that controls whether or not to place the total column on the left
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getTotalOnStart}.
   */
  @Deprecated
  public FormulaField getColumnTotalOnLeftFormula() {
    return columns.getTotalOnStartFormula();
  }

  /**
   * Sets whether or not to place the total row on the top or bottom of the report.
   * 
   * @param onTop true for top, false for bottom
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setTotalOnStart}.
   */
  @Deprecated
  public void setRowTotalOnTop( boolean onTop ) {
    rows.setTotalOnStart(onTop);
  }

  /**
   * Returns whether or not to place the total row on the top or bottom of the report.
   * 
   * @return true for top, false for bottom
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getTotalOnStart}.
   */
  @Deprecated
  public boolean getRowTotalOnTop() {
    return rows.getTotalOnStart();
  }

  /**
   * Sets the formula that controls whether or not to place the total columns at the top of report.
   * 
   * @param columnTotalOnTop formula that controls whether the totals or on the top
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setTotalOnStartFormula}.
   */
  @Deprecated
  public void setRowTotalOnTopFormula( FormulaField columnTotalOnTop ) {
    rows.setTotalOnStartFormula(columnTotalOnTop);
  }

  /**
   * Returns the formula that controls whether or not to place the total row on the top of report.
   * 
   * @return the formula that controls whether or not to place the total row on the top of report
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getTotalOnStartFormula}.
   */
  @Deprecated
  public FormulaField getRowTotalOnTopFormula() {
    return rows.getTotalOnStartFormula();
  }

  /**
   * Sets whether or not to repeat the row labels every column.
   * 
   * @param repeat true if the row labels should be repeated for ever column
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabOptions}.
   */
  @Deprecated
  public void setRepeatRowLabels( boolean repeat ) {
    this.options.setRepeatRowLabels(repeat);
  }

  /**
   * Returns whether or not to repeat the row labels every column.
   * 
   * @return true if the row labels should be repeated for ever column
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabOptions}.
   */
  @Deprecated
  public boolean getRepeatRowLabels() {
    return this.options.getRepeatRowLabels();
  }

  /**
   * Returns if empty columns should be suppressed in the crosstab definition.
   * 
   * @return Returns true if empty columns should be suppressed in the crosstab definition.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getSuppressEmptyLines}.
   */
  @Deprecated
  public boolean getSuppressEmptyColumns() {
    return columns.getSuppressEmptyLines();
  }

  /**
   * Sets if empty columns should be suppressed in the crosstab definition.
   * 
   * @param suppressEmptyColumns if empty columns should be suppressed in the crosstab definition
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setSuppressEmptyLines}.
   */
  @Deprecated
  public void setSuppressEmptyColumns( boolean suppressEmptyColumns ) {
    columns.setSuppressEmptyLines(suppressEmptyColumns);
  }

  /**
   * Sets the formula that defines when the columns line should be suppressed.
   * 
   * @param suppressEmptyColumns the formula that defines when the columns line should be suppressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setSuppressEmptyLinesFormula}.
   */
  @Deprecated
  public void setSuppressEmptyColumnsFormula( FormulaField suppressEmptyColumns ) {
    columns.setSuppressEmptyLinesFormula(suppressEmptyColumns);
  }

  /**
   * Returns the formula that defines when the columns line should be suppressed.
   * 
   * @return the formula that defines when the columns line should be suppressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getSuppressEmptyLinesFormula}.
   */
  @Deprecated
  public FormulaField getSuppressEmptyColumnsFormula() {
    return columns.getSuppressEmptyLinesFormula();
  }

  /**
   * Returns if empty rows should be suppressed in the crosstab definition.
   * 
   * @return Returns true if empty rows should be suppressed in the crosstab definition.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getSuppressEmptyLines}.
   */
  @Deprecated
  public boolean getSuppressEmptyRows() {
    return rows.getSuppressEmptyLines();
  }

  /**
   * Sets if empty rows should be suppressed in the crosstab definition.
   * 
   * @param suppressEmptyRows if empty rows should be suppressed in the crosstab definition
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setSuppressEmptyLines}.
   */
  @Deprecated
  public void setSuppressEmptyRows( boolean suppressEmptyRows ) {
    rows.setSuppressEmptyLines(suppressEmptyRows);
  }

  /**
   * Sets the formula that defines when the row line should be suppressed.
   * 
   * @param suppressEmptyRows the formula that defines when the row line should be suppressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#setSuppressEmptyLinesFormula}.
   */
  @Deprecated
  public void setSuppressEmptyRowsFormula( FormulaField suppressEmptyRows ) {
    rows.setSuppressEmptyLinesFormula(suppressEmptyRows);
  }

  /**
   * Returns the formula that defines when the rows line should be suppressed.
   * 
   * @return the formula that defines when the rows line should be suppressed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link CrossTabHeaderList#getSuppressEmptyLinesFormula}.
   */
  @Deprecated
  public FormulaField getSuppressEmptyRowsFormula() {
    return rows.getSuppressEmptyLinesFormula();
  }

  /**
   * Returns if the cell margin is different to zero.
   * 
   * @return true if it is
   * @deprecated The old API cannot handle the multiple combination of configuration, so it should be not used at all, use
   *             {@link #getOptions()}
   */
  @Deprecated
  public boolean getShowCellMargins() {
    return options.getCellMarginsX() > 0 || options.getCellMarginsY() > 0;
  }

  /**
   * Set if the cell margins should be set to zero. The old API cannot handle the multiple combination of configuration, so it
   * should be not used at all.
   * 
   * @param showCellMargins sets the margins to zero if false
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions()}.
   */
  @Deprecated
  public void setShowCellMargins( boolean showCellMargins ) {
    // The margin is either 100 on both axes or 0. getShowCellMargins reports true when either axis
    // is above 0.
    int newMargin = showCellMargins ? 100 : 0;
    options.setCellMarginsX( newMargin );
    options.setCellMarginsY( newMargin );
  }

  /**
   * Set if columns should be kept on the same page. The old API cannot handle the multiple combination of configuration, so
   * it should be not used at all.
   * 
   * @param keepColumnsTogether if all columns should be on the same page
   * @deprecated The function should be not used any more.
   */
  @Deprecated
  public void setKeepColumnsTogether( boolean keepColumnsTogether ) {
    // variable is no more in use
  }

  /**
   * Returns if columns should be kept on the same page. The old API cannot handle the multiple combination of configuration,
   * so it should be not used at all.
   * 
   * @return true, keep columns together
   * @deprecated The old API cannot handle the multiple combination of configuration, so it should be not used at all, use
   *             {@link #getOptions()} and {@link #setKeepTogether}.
   */
  @Deprecated
  public boolean getKeepColumnsTogether() {
    // Always true, matching the no-op setter.
    return true;
  }

  /**
   * Sets whether it is allowed wrap the crosstab vertically.
   * 
   * @param wrapEnabled Set allowed vertical wrap
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public void setWrapEnabled ( boolean wrapEnabled ) {
    options.setWrapEnabled ( wrapEnabled );
  }

  /**
   * Return whether it is allowed wrap the crosstab vertically.
   * 
   * @return if vertical wrap allowed
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public boolean getWrapEnabled () {
    return options.getWrapEnabled();
  }

  /**
   * Returns if the row headings are indent when drawn.
   * 
   * @return if the row headings are indent when drawn
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public boolean getIndentRowLabel() {
    return rows.getIndentLabel();
  }

  /**
   * Set the label indendation on or off.
   * 
   * @param indent the label indendation on if true, else off
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public void setIndentRowLabel( boolean indent ) {
    rows.setIndentLabel(indent);
  }

  /**
   * Returns the absolute values of the indention.
   * 
   * @return the absolute values of the indention.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public int getIndentRowLabelSize() {
    return rows.getIndentLabelSize();
  }

  /**
   * Set the indention size for the labels.
   * 
   * @param indentSize new size of the indention.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getOptions}.
   */
  @Deprecated
  public void setIndentRowLabelSize( int indentSize  ) {
    rows.setIndentLabelSize(indentSize);
  }

  /**
   * Appends the designated field to the existing crosstab fields as the new column and returns the created
   * {@link CrossTabColumn}.
   * 
   * @param field Column field.
   * @return the created column.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getColumns}.
   */
  @Deprecated
  public CrossTabColumn appendColumn( Field field ) {
    return (CrossTabColumn)columns.add( field ).getOrCreateElement();
  }

  /**
   * Appends the designated field to the existing crosstab fields as a new row and returns the created {@link CrossTabRow}.
   * 
   * @param field Row field.
   * @return the created row
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getRows}.
   */
  @Deprecated
  public CrossTabRow appendRow( Field field ) {
    return (CrossTabRow)rows.add( field ).getOrCreateElement();
  }

  /**
   * Create a new cell for the body of the crosstab type.
   * 
   * @return the new cell.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getBody}.
   */
  @Deprecated
  CrossTabCell createCell() {
    return body.addCell().getCrossTabCell();
  }

  /**
   * Creates a column element an define the field.
   * 
   * @return create column
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getColumns}.
   */
  @Deprecated
  CrossTabColumn createColumn() {
    return (CrossTabColumn)columns.addEmptyHeader().getOrCreateElement();
  }

  /**
   * Creates a row element an define the field.
   * 
   * @return create row
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getRows}.
   */
  @Deprecated
  CrossTabRow createRow() {
    return (CrossTabRow)rows.addEmptyHeader().getOrCreateElement();
  }

  /**
   * Creates a summary field for the designated field. The settings of the crosstab-field must be correct - e.g. the
   * value type of the field must fit the summary type. The created field won't be displayed and is just defining a data
   * source.
   * 
   * @param field Field of the data source with which summary fields are associated.
   * @param summaryType type of the summary
   * @return {@link SummaryField}
   * @throws ReportException is thrown in following cases: <li>invalid type of the summary.</li>
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getBody}.
   */
  @Deprecated
  public SummaryField addSummaryField( Field field, int summaryType ) throws ReportException {
    SummaryField summaryField = new SummaryField(reportContext);
    summaryField.setName( field.getName() );
    summaryField.setField( field );
    // The type is checked only after name and field were set. An invalid type still throws before
    // the field is returned, so nothing is added.
    summaryField.valueIndex = 0;
    // Valid summary types are 0 to 20 inclusive.
    if( summaryType < 0 || summaryType > 20 ) {
      throw ReportExceptionFactory.createReportException( ErrorCode.wrongSummaryType );
    }
    summaryField.summaryType = summaryType;
    // The field is only created here. appendSummaryField adds it to the body.
    summaryField.setSummaryFieldType( 1 );
    return summaryField;
  }

  /**
   * Adds the designated summary-field to the crosstab-field. The settings of the crosstab-field must be correct - e.g. the
   * value type of the field must fit the summary type. The added field is also visualized at the field.
   * 
   * @param field Field of the data source with which summary fields are associated.
   * @param summaryType type of the summary to be added.
   * @throws ReportException is thrown in following cases: <li>invalid type of the summary.</li>
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getBody}.
   */
  @Deprecated
  public void appendSummaryField( Field field, int summaryType ) throws ReportException {
    appendSummaryField( addSummaryField( field, summaryType ) );
  }

  /**
   * Appends the designated summary-field to the existing crosstab-field. The value type of the summary-field must fit the
   * summary type.
   * 
   * @param summaryField this field is the SummaryField to be added.
   * @throws NullPointerException is thrown, if the field-field is null.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getBody}.
   */
  @Deprecated
  public void appendSummaryField( SummaryField summaryField ) throws NullPointerException {
    body.addSummaryField( summaryField );
  }

  /**
   * <p>
   * Gets an Array with copies of the Crosstab GridLineFormats.
   * </p>
   * 
   * @return Array with the GridLineFormats
   */
  public CrossTabGridLineFormat[] getCrossTabGridLineFormat() {
    // The internal list is normalized before copying, so callers always see the full list.
    CrossTabGridLineFormat.normalizeList( gridLineFormats );
    CrossTabGridLineFormat[] result = new CrossTabGridLineFormat[gridLineFormats.size()];
    for( int i = 0; i < result.length; i++ ) {
      try {
        // Copies are returned so callers cannot change the stored formats. A clone failure is
        // logged and leaves that slot null.
        result[i] = (CrossTabGridLineFormat)gridLineFormats.get(i).clone();
      } catch( CloneNotSupportedException e ) {
        BaseUtils.printStackTrace( e );
      }
    }
    return result;
  }

  /**
   * <p>
   * Sets an Array with Crosstab GridLineFormats. Copies of at most 16 formats are stored.
   * </p>
   * 
   * @param CrossTabGridLineFormats Array with CrossTabGridLineFormats
   */
  public void setCrossTabGridLineFormat( CrossTabGridLineFormat[] CrossTabGridLineFormats ) {
    // The list is emptied first, so the passed array fully replaces the old formats.
    gridLineFormats.clear();
    // A null array resets to the normalized default list instead of leaving it empty.
    if( CrossTabGridLineFormats == null ) {
      CrossTabGridLineFormat.normalizeList( gridLineFormats );
    } else {
      // At most 16 formats are kept and further entries are ignored. Each kept entry is cloned, so
      // later changes to the caller's objects do not affect the crosstab.
      int len = ( CrossTabGridLineFormats.length < 16
        ? CrossTabGridLineFormats.length
        : 16 );
      for( int i = 0; i < len; i++ ) {
        try {
          gridLineFormats.add( (CrossTabGridLineFormat)CrossTabGridLineFormats[i].clone() );
        } catch( CloneNotSupportedException e ) {
          // A format that cannot be cloned aborts with IllegalArgumentException after the list was
          // already cleared and partly filled.
          throw new IllegalArgumentException( e );
        }
      }
    }
    // The layout depends on the line formats, so it is rebuilt after every change.
    propertyListener.clearLayoutCache();
    propertyListener.rebuildLayout();
  }

  /**
   * Adds the format without cloning or limit and without a layout rebuild.
   */
  void addGridLineFormat( CrossTabGridLineFormat line ) {
    gridLineFormats.add( line );
  }

  /**
   * Removes a summary field from the crosstab at a specified index.
   * 
   * @param summaryIndex Index of the summary field to be removed.
   * @throws ReportException is not expected.
   * @deprecated The old API doesn't work correctly with composite headers with multiple sub-headers, so it is not recommended
   *             for use at all, use {@link #getBody}.
   */
  @Deprecated
  public void dropSummaryField( int summaryIndex ) throws ReportException {
    body.removeSummaryField( summaryIndex );
  }

  /**
   * Returns a list with all direct element property formulas.
   * 
   * @return the list with the formulas
   */
  @Override
  public List<FormulaField> getPropertyFormulas() {
    // Header formulas are appended to the base element's list, rows first, then columns.
    List<FormulaField> list = super.getPropertyFormulas();
    rows.collectFormulas( list );
    columns.collectFormulas( list );
    return list;
  }

  void writeCrossTabProperties( PrintWriter textWriter, int level ) {
    String lb = BaseUtils.getIndent( level );
    level ++;
    StringBuilder sb = new StringBuilder();
    // An attribute is written only when its value differs from the entry stored in
    // propertyDefaults. Show grid, wrap and repeat column labels are omitted when true.
    if( !propertyDefaults.containsBooleanValue( 448, options.getShowGrid() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.ShowGrid.name(), XmlUtil.printBoolean( options.getShowGrid() ) );
    }
    // Suppression of the rows' grand total is written as suppressColumnGrandTotals. The columns'
    // grand total below is written as suppressRowGrandTotals, matching how they are read back.
    CrossTabHeader grandTotal = rows.getGrandTotal();
    if( !propertyDefaults.containsBooleanValue( 449, grandTotal.getSuppressTotal() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.SuppressColumnGrandTotals.name(),
        XmlUtil.printBoolean( grandTotal.getSuppressTotal() ) );
    }
    // Formulas are written whenever present, independent of the boolean value.
    if( grandTotal.getSuppressTotalFormula() != null ) {
      grandTotal.getSuppressTotalFormula().appendProperty( sb, level, "suppressColumnGrandTotals" );
    }
    grandTotal = columns.getGrandTotal();
    if( !propertyDefaults.containsBooleanValue( 450, grandTotal.getSuppressTotal() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.SuppressRowGrandTotals.name(),
        XmlUtil.printBoolean( grandTotal.getSuppressTotal() ) );
    }
    if( grandTotal.getSuppressTotalFormula() != null ) {
      grandTotal.getSuppressTotalFormula().appendProperty( sb, level, "suppressRowGrandTotals" );
    }
    if( !propertyDefaults.containsBooleanValue( 453, options.getRepeatRowLabels() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.RepeatRowLabels.name(), XmlUtil.printBoolean( options
        .getRepeatRowLabels() ) );
    }
    if( !propertyDefaults.containsBooleanValue( 462, options.getRepeatColumnLabels() ) ) {
      XmlUtil
        .appendAttribute( sb, level, AttributeName.RepeatColumnLabels.name(),
          XmlUtil.printBoolean( options.getRepeatColumnLabels() ) );
    }
    if( !propertyDefaults.containsBooleanValue( 454, columns.getSuppressEmptyLines() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.SuppressEmptyColumns.name(), XmlUtil
        .printBoolean( columns.getSuppressEmptyLines() ) );
    }
    if( columns.getSuppressEmptyLinesFormula() != null ) {
      columns.getSuppressEmptyLinesFormula().appendProperty( sb, level, "suppressEmptyColumns" );
    }
    if( !propertyDefaults.containsBooleanValue( 455, rows.getSuppressEmptyLines() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.SuppressEmptyRows.name(), XmlUtil.printBoolean( rows
        .getSuppressEmptyLines() ) );
    }
    if( rows.getSuppressEmptyLinesFormula() != null ) {
      rows.getSuppressEmptyLinesFormula().appendProperty( sb, level, "suppressEmptyRows" );
    }
    if( !propertyDefaults.containsBooleanValue( 466, columns.getTotalOnStart() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.ColumnTotalOnLeft.name(), XmlUtil.printBoolean( columns
        .getTotalOnStart() ) );
    }
    if( columns.getTotalOnStartFormula() != null ) {
      // The column total-on-start formula is written under "columnTotalOnTop". The row
      // total-on-start formula below is written under "rowTotalOnLeft", the keys that
      // registerAttributeIds maps to 466 and 465.
      columns.getTotalOnStartFormula().appendProperty( sb, level, "columnTotalOnTop" );
    }
    if( !propertyDefaults.containsBooleanValue( 465, rows.getTotalOnStart() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.RowTotalOnTop.name(), XmlUtil
        .printBoolean( rows.getTotalOnStart() ) );
    }
    if( rows.getTotalOnStartFormula() != null ) {
      rows.getTotalOnStartFormula().appendProperty( sb, level, "rowTotalOnLeft" );
    }
    if( !propertyDefaults.containsBooleanValue( 2001, rows.getIndentLabel() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.IndentRowLabel.name(), XmlUtil.printBoolean( rows
        .getIndentLabel() ) );
    }
    if( !propertyDefaults.containsIntValue( 1002, rows.getIndentLabelSize() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.IndentRowLabelSize.name(), XmlUtil.formatInt( rows
        .getIndentLabelSize() ) );
    }
    if( !propertyDefaults.containsBooleanValue( 2002, columns.getIndentLabel() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.IndentColumnLabel.name(), XmlUtil.printBoolean( columns
        .getIndentLabel() ) );
    }
    if( !propertyDefaults.containsIntValue( 2003, columns.getIndentLabelSize() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.IndentColumnLabelSize.name(), XmlUtil.formatInt( columns
        .getIndentLabelSize() ) );
    }
    if( !propertyDefaults.containsBooleanValue( 474, options.getWrapEnabled() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.AllowWrapHorizontalSplit.name(), XmlUtil.printBoolean( options
        .getWrapEnabled() ) );
    }
    if( !propertyDefaults.containsBooleanValue( 473, options.getSummaryHorizontal() ) ) {
      XmlUtil.appendAttribute( sb, level, AttributeName.SummaryHorizontal.name(), XmlUtil.printBoolean( options
        .getSummaryHorizontal() ) );
    }
    // Grid lines are written only when at least one format is stored.
    if( gridLineFormats.size() > 0 ) {
      CrossTabGridLineFormat.writeGridLines( sb, level, gridLineFormats );
    }

    // The CrossTabProperties tag is always written, even when it has no content.
    textWriter.print( lb+'<'+"CrossTabProperties"+'>'+'\n' );
    if( sb.length() > 0 ) {
      textWriter.print( sb );
    }
    textWriter.print( lb+'<'+'/'+"CrossTabProperties"+'>'+'\n' );
  }

  @Override
  void writeXml( PrintWriter printWriter, int level ) {
    String lb = BaseUtils.getIndent( level );
    level ++;
    // The write order is properties, border, hyperlink, common properties, description, summary
    // fields, rows, columns, then cells. Summary fields come before the cells that use them.
    printWriter.print( lb+'<'+"Element"+XmlUtil.attribute( "type", getTypeAsString() )+getAttributeText()+'>'+'\n' );
    writeCrossTabProperties( printWriter, level );
    writeBorderProperties( printWriter, level, commonProperties );
    writeHyperlinkProperties( printWriter, level, commonProperties );
    writeCommonProperties( printWriter, level );
    descriptionSection.writeXml( printWriter, level );
    int cntSum = body.getSummaryFieldsCount();
    // The SummaryFields wrapper is left out when there are none.
    if( cntSum > 0 ) {
      printWriter.print( lb+'<'+"SummaryFields"+'>'+'\n' );
      for( int i=0; i<cntSum; i++ ) {
        body.getSummaryField( i ).writeXml( printWriter, level );
      }
      printWriter.print( lb+'<'+'/'+"SummaryFields"+'>'+'\n' );
    }
    for( int i=0; i<rows.size(); i++ ) {
      rows.get( i ).writeElement( printWriter, level );
    }
    for( int i=0; i<columns.size(); i++ ) {
      columns.get( i ).writeElement( printWriter, level );
    }
    for( int i=0; i<body.getCellCount(); i++ ) {
      body.getCell( i ).writeXml( printWriter, level );
    }
    printWriter.print( lb+'<'+'/'+"Element"+'>'+'\n' );
  }

  /**
   * Sets the references to all referenced fields for this crosstab.
   * 
   * @see com.inet.report.Element#setReferences()
   */
  @Override
  public final void setReferences() {
    // References are set on the base element, then on rows, columns, body and description in that
    // order. resetReferences below mirrors it.
    super.setReferences();
    rows.setReferences();
    columns.setReferences();
    this.body.setReferences();
    this.descriptionSection.setReferences();
  }

  /**
   * Resets the references to all referenced fields for this field. E.g. a SummaryField reset to the {@link Field}. Note:
   * reportClient has to call resetReferences to break circular references.
   * 
   * @see com.inet.report.Element#resetReferences()
   */
  @Override
  public final void resetReferences() {
    super.resetReferences();
    rows.resetReferences();
    columns.resetReferences();
    this.body.resetReferences();
    this.descriptionSection.resetReferences();
  }

  /**
   * Returns the border width of the line border for a crosstab element
   * 
   * @param linePos The index of the grid line to be returned.
   * @return Returns the rendering thickness of the given line
   */
  int getGridLineThickness( int linePos ) {
    // With the grid hidden every line has thickness 0, whatever its format.
    if ( !options.getShowGrid() ) {
      return 0;
    }
    // Normalized before indexing, so linePos must be a valid index of the normalized list.
    CrossTabGridLineFormat.normalizeList( gridLineFormats );
    CrossTabGridLineFormat cglf = gridLineFormats.get( linePos );
    // Style 0 draws nothing and style 2 uses three times the width, so width 20 gives 60. Every
    // other style uses the width as is.
    switch( cglf.style ) {
      case 0:
        return 0;
      case 2:
        return 3*cglf.width;
      default:
        return cglf.width;
    }
  }

  /**
   * Prepares the body for rendering after loading. Labels stop growing, the description gets a
   * minimum size, and every body cell is bound to a row header and a column header.
   */
  private void linkCellsToHeaders() {
    disableGrowOnLabels( rows );
    disableGrowOnLabels( columns );
    body.prepareCells();

    // A description with zero or negative width or height is sized from the grand total labels.
    // Width comes from the row grand total and height from the column grand total.
    if( descriptionSection.width <= 0 || descriptionSection.height <= 0 ) {
      // set mini size for the description to show the grand totals
      descriptionSection.width = rows.getGrandTotal().getText().getWidth();
      descriptionSection.height = columns.getGrandTotal().getText().getHeight();
    }
    // Without summary fields the cells are bound by their stored order. Otherwise each cell is
    // matched geometrically to the header whose range overlaps it.
    if( body.getSummaryFieldsCount() == 0 ) {
      // Mapping row and columns to the crosstab cells in old order
      int cell = 0;
      // Both loops run from the last header back to the first, so cell 0 gets the last column and
      // the last row. With 2 columns and 2 rows: cell0=(c1,r1), cell1=(c1,r0), cell2=(c0,r1),
      // cell3=(c0,r0). The body must hold at least columns*rows cells.
      for( int column = columns.size()-1; column >= 0; column-- ) {
        CrossTabHeader headerColumn = columns.get(column);
        for( int row = rows.size()-1; row >= 0; row-- ) {
          CrossTabHeader headerRow = rows.get(row);
          CrossTabBodyCell bodyCell = body.getCell(cell++);
          bodyCell.setRow(headerRow);
          bodyCell.setColumn(headerColumn);
        }
      }
    } else {
      // Mapping row and columns to the crosstab cells
      for( int i = 0; i < body.getCellCount(); i++ ) {
        CrossTabBodyCell cell = body.getCell( i );
        // Only unbound cells are matched, so a row or column set earlier is kept. The first header
        // in list order that overlaps the cell wins.
        if( cell.getRow() == null ) {
          for( int j = 0; j < rows.size(); j++ ) {
            CrossTabHeader header = rows.get( j );
            // The match uses the vertical range for rows and the horizontal range for columns. A
            // cell that overlaps no header keeps a null row or column.
            if( overlaps( cell.getY(), cell.getHeight(), header.getY(), header.getHeight() ) ) {
              cell.setRow( header );
              break;
            }
          }
        }
        if( cell.getColumn() == null ) {
          for( int j = 0; j < columns.size(); j++ ) {
            CrossTabHeader header = columns.get( j );
            if( overlaps( cell.getX(), cell.getWidth(), header.getX(), header.getWidth() ) ) {
              cell.setColumn( header );
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Labels may not grow, so header sizes stay fixed for the overlap-based cell linking.
   */
  private void disableGrowOnLabels( CrossTabHeaderList headers ) {
    for( int i = 0; i < headers.size(); i++ ) {
      FieldElement label = headers.get( i ).getFieldElement();
      if( label != null ) {
        label.setCanGrow( false );
      }
    }
  }

  /**
   * Treats each range as half-open, [x, x+width). Touching ranges do not overlap: x1=0,w1=100
   * against x2=100 gives false, while x2=99 gives true. A range of width 0 never contains the
   * other's start.
   */
  private boolean overlaps( final int x1, final int width1, final int x2, final int width2 ) {
    // one range starts inside the other
    if( ( x1 <= x2 && x2 < x1 + width1 ) || ( x2 <= x1 && x1 < x2 + width2 ) ) {
      return true;
    }
    return false;
  }

  // ////////////// Persistence section start

  static enum ElementType {
    DefaultElementType,
    CrosstabRow,
    CrosstabColumn,
    CrosstabCell,
  };

  /**
   * Maps the XML attribute names to the numeric property ids used by setPropertyValue,
   * setPropertyFormula and propertyDefaults.
   */
  static void registerAttributeIds( StringIntMap attribMap ) {
    attribMap.put( "showGrid", 448 );
    attribMap.put( "suppressColumnGrandTotals", 449 );
    attribMap.put( "suppressRowGrandTotals", 450 );
    attribMap.put( "suppressGroupLabel", 451 );
    attribMap.put( "suppressGroupTotal", 452 );
    attribMap.put( "repeatRowLabels", 453 );
    attribMap.put( "suppressEmptyColumns", 454 );
    attribMap.put( "suppressEmptyRows", 455 );
    attribMap.put( "marginX", 460 );
    attribMap.put( "marginY", 461 );
    attribMap.put( "rowTotalOnLeft", 465 );
    attribMap.put( "columnTotalOnTop", 466 );
    attribMap.put( "indentRowLabel", 2001 );
    attribMap.put( "indentRowLabelSize", 1002 );

    attribMap.put( "allowVerticalSplit", 474 );
  }

  enum AttributeName {
    DefaultAttribute,
    ShowGrid,
    IndentRowLabel,
    IndentRowLabelSize,
    IndentColumnLabel,
    IndentColumnLabelSize,
    AllowWrapHorizontalSplit,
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
    LeftInset,
    RightInset,
    TopInset,
    BottomInset,
    PropertyFormula,
    SummaryHorizontal;
  }

  /**
   * Sets the propertyID to store the value for the element.
   * 
   * @param propertyID The propertyID of the element.
   * @param value The value of the property.
   */
  @Deprecated
  void setPropertyValue( int propertyID, String value ) {
    // Ids without a case here, such as 451, 452, 460 and 461, are ignored.
    switch( propertyID ) {
      case 448:
        options.setShowGrid( Boolean.parseBoolean( value ) );
        return;
      case 449:
        // Grand total suppression is only recorded here. It is applied at the end of the element
        // because the grand total headers are not ready yet.
        getPendingGrandTotals().columnGrandTotalsSuppressed = Boolean.parseBoolean( value );
        return;
      case 450:
        getPendingGrandTotals().rowGrandTotalsSuppressed = Boolean.parseBoolean( value );
        return;
      case 453:
        options.setRepeatRowLabels( Boolean.parseBoolean( value ) );
        return;
      case 454:
        columns.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
        return;
      case 455:
        rows.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
        return;
      case 465:
        rows.setTotalOnStart( Boolean.parseBoolean( value ) );
        return;
      case 466:
        columns.setTotalOnStart( Boolean.parseBoolean( value ) );
        return;
      case 2001:
        rows.setIndentLabel( Boolean.parseBoolean( value ) );
        return;
      case 1002:
        // A non-numeric size throws NumberFormatException.
        rows.setIndentLabelSize( Integer.parseInt( value ) );
        return;
      case 474:
        options.setWrapEnabled( Boolean.parseBoolean( value ) );
        return;
    }
  }

  /**
   * Called when the crosstab Element tag ends, once the full section tree is loaded. Grand total
   * settings collected during parsing are applied here.
   */
  void applyPendingGrandTotals() {
    if( pendingGrandTotals!=null ) {
       // The "column" grand total values go to the rows' grand total and the "row" values go to
       // the columns' grand total. This matches the deprecated getters and the XML writer.
       CrossTabHeader grandTotal = rows.getGrandTotal();
       grandTotal.setSuppressTotal( pendingGrandTotals.columnGrandTotalsSuppressed );
       grandTotal.setSuppressTotalFormula( pendingGrandTotals.columnGrandTotalsFormula );
       grandTotal = columns.getGrandTotal();
       grandTotal.setSuppressTotal( pendingGrandTotals.rowGrandTotalsSuppressed );
       grandTotal.setSuppressTotalFormula( pendingGrandTotals.rowGrandTotalsFormula );
       // Cleared so a later call does not reapply stale values. Linking and enabling the listener
       // still run on every call.
       pendingGrandTotals = null;
    }
    linkCellsToHeaders();
    // The refresher is enabled last so the property changes made while loading and linking are in
    // place first.
    propertyListener.setEnabled( true );
  }


  @Override
  public NodeParser parseElement( XMLTag elementTagID,
                                  String name,
                                  Attributes attrs,
                                  Map<String,Object> context ) throws FatalParserException {
    // Shared property tags are handled by the base element and only they return early.
    if( elementTagID!=null ) {
      switch( elementTagID ) {
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
        case TextProperties:
          return super.parseElement( elementTagID, name, attrs, context );
      }
    }
    NodeParser nodeParser = null;
    XMLTag elementID = XMLTag.getValueOf( name );
    switch( elementID ) {
      case CrossTabProperties:
        // the new reading stream doesn't require any handling, the attributes are self describing
        break;
      case Field:
        // Only Field tags of type SummaryField create anything. Other field types return no
        // parser, so their content is not handled here.
        String classID = attrs.getValue( "type" ); //$NON-NLS-1$
        if( classID != null ) {
          String type = attrs.getValue( "valueType" ); //$NON-NLS-1$
          // A missing valueType is passed on as -1. A non-numeric one throws
          // NumberFormatException.
          int valueType = -1;
          if( type != null ) {
            valueType = Integer.valueOf( type );
          }
          if( classID.equals( "SummaryField" ) ) { //$NON-NLS-1$
            SummaryField summaryField = new SummaryField(reportContext);
            summaryField.setValueType( valueType );
            // Summary fields are added in document order, which is the index order the cells rely
            // on.
            body.addSummaryField( summaryField );
            nodeParser = summaryField;
          }
        }
        break;
      case CrosstabSection: {
        // it is the crosstab description
        int[] bounds = UrlResolver.parseBounds( attrs );
        descriptionSection.setBounds(bounds);
        nodeParser = descriptionSection;
        break;
      }
      case Element:
        String attrValue = attrs.getValue( "type" ); //$NON-NLS-1$
        if( attrValue != null ) {
          ElementType elementType = ElementType.DefaultElementType;
          try {
            // Unknown element types fall back to the default type and get no parser. That element
            // and its children are skipped.
            elementType = ElementType.valueOf( attrValue );
          } catch( IllegalArgumentException ex ) {
            // do nothing - keep the default
          }
          int[] bounds = UrlResolver.parseBounds( attrs );
          switch( elementType ) {
            case CrosstabColumn: {
              // Headers and cells are appended in document order with their parsed bounds. The
              // bounds are later used to link cells to headers by overlap.
              CrossTabHeader column = columns.addEmptyHeader();
              column.setBounds(bounds);
              nodeParser = column;
            } break;
            case CrosstabRow: {
              CrossTabHeader row = rows.addEmptyHeader();
              row.setBounds(bounds);
              nodeParser = row;
            } break;
            case CrosstabCell: {
              CrossTabBodyCell cell = body.addCell();
              cell.setBounds(bounds);
              nodeParser = cell;
            } break;
            default:
              break;
          }
        }
        break;
      case PropertyFormula:
        FormulaField formula = new FormulaField(reportContext);
        // The formula is created as a property formula. Its text is set to "0" only around
        // setFormulaSource and then emptied, so the parsed content supplies the real text.
        formula.setFormulaType( 3 );
        formula.setText( "0" ); //$NON-NLS-1$
        setFormulaSource( formula, 3, "" ); //$NON-NLS-1$
        formula.setText( "" ); //$NON-NLS-1$
        classID = attrs.getValue( "propertyType" ); //$NON-NLS-1$
        if( classID != null ) {
          // The propertyType name becomes the numeric id that setPropertyFormula switches on.
          formula.propertyId = PropertyConstants.toToken( classID );
        }
        return formula;
      case GridLineStyle:
        parseGridLine( attrs );
        break;
      case SummaryFields:
        // the new reading stream doesn't require any handling, the attributes are self describing
        break;
      default:
        // Any other tag is treated as a single attribute. Errors while applying it are logged and
        // parsing continues.
        try {
          parseAttribute( name, attrs );
        } catch( Exception ex ) {
          BaseUtils.printStackTrace( ex );
        }
        break;
    }
    return nodeParser;
  }

  @Override
  public void parseEndElement( XMLTag elemID, String name, Map<String,Object> context ) throws FatalParserException {
    // Only the end of an Element tag triggers applying the grand totals and linking. A nested
    // header or cell Element also triggers it, and the final call wins.
    if( XMLTag.getValueOf( name )==XMLTag.Element ) {
      applyPendingGrandTotals();
    }
  }

  /**
   * Replaces one entry of the normalized grid line list with the format read from the attributes.
   * A missing id leaves the list unchanged.
   */
  private void parseGridLine( Attributes attrs ) {
    final String idName = AbstractLineElement.LineAttribute.Id.name().toLowerCase();
    String paramVal = attrs.getValue( idName );
    if( paramVal == null ) {
      return;
    }
    // The id is parsed outside the try, so a non-numeric id throws NumberFormatException to the
    // caller.
    int id = Integer.parseInt( paramVal );
    CrossTabGridLineFormat cgl = new CrossTabGridLineFormat();
    try {
      final String styleName = AbstractLineElement.LineAttribute.Style.name().toLowerCase();
      paramVal = attrs.getValue( styleName );
      if( paramVal == null || paramVal.trim().length() == 0 ) {
        // attribute missing, use the default style
        cgl.style = 1;
      } else {
        // Styles outside 0..4 fall back to the default style 1.
        cgl.style = Integer.parseInt( paramVal );
        if( cgl.style < 0 || cgl.style > 4 ) {
          cgl.style = 1;
        }
      }
      final String linewidthName = AbstractLineElement.LineAttribute.LineWidth.name().toLowerCase();
      paramVal = attrs.getValue( linewidthName );
      if( paramVal == null || paramVal.trim().length() == 0 ) {
        // attribute missing, use the default width
        cgl.width = 20;
      } else {
        // The width is raised to at least 10, so "5" becomes 10 and "30" stays 30. A missing width
        // defaults to 20.
        cgl.width = Math.max( Integer.parseInt( paramVal ), 10 );
      }
      final String colorName = AbstractLineElement.LineAttribute.Color.name().toLowerCase();
      paramVal = attrs.getValue( colorName );
      if( paramVal == null || paramVal.trim().length() == 0 ) {
        // attribute missing, use the default color
        cgl.color = 0;
      } else {
        cgl.color = Integer.parseInt( paramVal );
      }
    } catch( Exception ex ) {
      // keep the values read so far
    }

    // Normalizing first makes the list have its full set of entries, so a valid id can be replaced
    // in place. Ids outside the list are silently dropped.
    CrossTabGridLineFormat.normalizeList( gridLineFormats );
    if( id >= 0 && id < gridLineFormats.size() ) {
      gridLineFormats.set( id, cgl );
    }
  }

  private void parseAttribute( String name, Attributes attrs ) throws ReportException {
    String value = attrs.getValue( "value" ); //$NON-NLS-1$
    // Tags without a value attribute are ignored.
    if( value == null ) {
      return;
    }
    AttributeName attributeName = AttributeName.DefaultAttribute;
    try {
      // Unknown attribute names map to the default and are ignored by the switch below.
      attributeName = AttributeName.valueOf( name );
    } catch( IllegalArgumentException ex ) {
      // do nothing - keep the default
    }
    switch( attributeName ) {
      case ShowGrid:
        options.setShowGrid( Boolean.parseBoolean( value ) );
        break;
      case SuppressColumnGrandTotals:
        getPendingGrandTotals().columnGrandTotalsSuppressed = Boolean.parseBoolean( value );
        break;
      case SuppressRowGrandTotals:
        getPendingGrandTotals().rowGrandTotalsSuppressed = Boolean.parseBoolean( value );
        break;
      case RepeatRowLabels:
        options.setRepeatRowLabels( Boolean.parseBoolean( value ) );
        break;
      case RepeatColumnLabels:
        options.setRepeatColumnLabels( Boolean.parseBoolean( value ) );
        break;
      case SuppressEmptyColumns:
        columns.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
        break;
      case SuppressEmptyRows:
        rows.setSuppressEmptyLines( Boolean.parseBoolean( value ) );
        break;
      case RowTotalOnTop:
        rows.setTotalOnStart( Boolean.parseBoolean( value ) );
        break;
      case ColumnTotalOnLeft:
        columns.setTotalOnStart( Boolean.parseBoolean( value ) );
        break;
      case IndentRowLabel:
        rows.setIndentLabel( Boolean.parseBoolean( value ) );
        break;
      case IndentRowLabelSize:
        // A non-numeric size throws ReportException's caller path. The exception propagates and
        // parseElement logs it.
        rows.setIndentLabelSize( Integer.parseInt( value ) );
        break;
      case IndentColumnLabel:
        columns.setIndentLabel( Boolean.parseBoolean( value ) );
        break;
      case IndentColumnLabelSize:
        columns.setIndentLabelSize( Integer.parseInt( value ) );
        break;
      case AllowWrapHorizontalSplit:
        options.setWrapEnabled( Boolean.parseBoolean( value ) );
        break;
      case SummaryHorizontal:
        options.setSummaryHorizontal( Boolean.parseBoolean( value ) );
        break;
      default:
        break;
    }
  }

  /**
   * Assigns a parsed property formula to the matching crosstab property.
   * 
   * @param formulaField the parsed property formula
   */
  @Override
  void setPropertyFormula( FormulaField formulaField ) {
    switch( formulaField.propertyId ) {
      // Grand total formulas are parked until the end of the element. Their propertyId is reset to
      // 0 once stored there.
      case 449: {
        getPendingGrandTotals().columnGrandTotalsFormula = formulaField;
        formulaField.propertyId = 0;
        break;
      }
      case 450: {
        getPendingGrandTotals().rowGrandTotalsFormula = formulaField;
        formulaField.propertyId = 0;
        break;
      }
      case 454:
        columns.setSuppressEmptyLinesFormula( formulaField );
        break;
      case 455:
        rows.setSuppressEmptyLinesFormula( formulaField );
        break;
      case 465:
        rows.setTotalOnStartFormula( formulaField );
        break;
      case 466:
        columns.setTotalOnStartFormula( formulaField );
        break;
      // Ids not belonging to the crosstab go to the base element.
      default:
        super.setPropertyFormula( formulaField );
        break;
    }
  }

  // ////////////// Persistence section end

  // ///// Swapping of fields for serialisation

  /**
   * reconstruction of the cross tab.
   * 
   * @param stream read stream
   * @throws IOException in case of a read error
   * @throws ClassNotFoundException reconstruction of the internal elements is not possible
   */
  private void readObject( ObjectInputStream stream ) throws IOException, ClassNotFoundException {
    stream.registerValidation( new ObjectInputValidation() {
      @Override
      public void validateObject() throws InvalidObjectException {
        // Listeners are reattached in a validation callback. It runs after the whole object graph
        // is read, when rows, columns and body are fully restored.
        CrossTab.this.addPropertyChangeListener( CrossTab.this.propertyListener );
        CrossTab.this.rows.registerListeners();
        CrossTab.this.columns.registerListeners();
        CrossTab.this.body.registerListeners();
      }
    }, 0 );
    // The validation is registered before the default read so it is queued for this object. It
    // fires once the outermost readObject completes.
    stream.defaultReadObject();
  }

  /**
   * Holds grand total values parsed before the headers exist. The fields are applied and discarded
   * in applyPendingGrandTotals.
   */
  private static final class PendingGrandTotals {
    private FormulaField columnGrandTotalsFormula;
    private FormulaField rowGrandTotalsFormula;
    private boolean columnGrandTotalsSuppressed;
    private boolean rowGrandTotalsSuppressed;
  }

  /**
   * Created lazily on the first grand total attribute or formula. It stays null when the XML has
   * none, and then applyPendingGrandTotals leaves the grand totals untouched.
   */
  private PendingGrandTotals getPendingGrandTotals() {
    if( pendingGrandTotals == null ) {
      pendingGrandTotals = new PendingGrandTotals();
    }
    return pendingGrandTotals;
  }

}

/*
 * Turns a crosstab definition into a laid-out grid of cells ready for rendering. The row groups,
 * followed by the column groups, are handed to the grouped row source, and the body summary fields
 * become its initial summaries. render() adds a grand total and one per-group copy of each
 * summary, evaluates them over the report rows, and then calls createRenderData. createRenderData
 * builds one header tree for rows and one for columns, fills the cell matrix by intersecting their
 * row index lists, and passes everything with the derived options to CrossTabLayoutFactory. The
 * row cursor's current index and conversion flag are changed during the build and restored
 * afterwards.
 */
package com.inet.report.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabHelper;
import com.inet.report.CrossTabOptions;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.GroupedRowSource;
import com.inet.report.PropertyFormulaEvaluator;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.report.ReportContext2;
import com.inet.report.ReportContext;
import com.inet.report.config.ConfigValue;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.RowCursor;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.CrossTabStyles;
import com.inet.report.renderer.ElementVisibility;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.crosstab.CrossTabLayoutFactory;
import com.inet.report.renderer.crosstab.CrossTabRenderTarget;
import com.inet.report.renderer.crosstab.CrossTabSpanCell;
import com.inet.report.renderer.crosstab.CrossTabCell2;
import com.inet.report.renderer.crosstab.CrossTabElementCell;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.thread.RenderSessionHolder;
import com.inet.report.rowsource.GroupRowSourceFactory;
import com.inet.report.rowsource.RowSource;
import com.inet.report.summary.SummaryCalculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Generates pre rendered data for crosstabs.
 */
public class CrossTabDataBuilder extends GroupedRowSource
{

  /**
   * Supplies the group levels, the summary fields and the axis accessors. Its summary order
   * defines the summaryIdx used in the temporary summary names.
   */
  private final CrossTabSource source;

  /**
   * Used for group boundaries, summary creation and all visual options. It is not used for the
   * group structure, which comes from source.
   */
  private final CrossTab crossTab;

  /**
   * Shared across all instances. Only a positive value enforces a limit; zero or a negative value
   * disables the cell-count check in buildCells.
   */
  private static final ConfigValue<Integer> cellLimit = new ConfigValue<>( ConfigKey.CROSSTAB_CELL_LIMIT );

  /**
   * Creates a new instance
   * 
   * @param context reportContext
   * @param source The source descriptor of the crosstab.
   * @param crossTab The crosstab object needed for some formatting attributes.
   */
  public CrossTabDataBuilder( @Nonnull ReportContext context, @Nonnull CrossTabSource source,
                              @Nonnull CrossTab crossTab )
  {
    // Group order matters: row groups come first, so createRenderData can take groups 0 to
    // rowLevelCount-1 for rows and the rest for columns.
    super( context, buildGroups( source ), buildSummaryFields( source ) );
    this.source = source;
    this.crossTab = crossTab;
  }

  /**
   * Null groups are skipped, so the resulting array can be shorter than the row level count plus
   * the column level count.
   */
  private static Group[] buildGroups( CrossTabSource source )
  {
    List<Group> groups = new ArrayList<
>();
    for( int i = 0; i < source.getRowLevelCount(); i++ )
    {
      Group group = source.getRowGroup( i );
      if( group != null )
      {
        groups.add( group );
      }
    }
    for( int i = 0; i < source.getColumnLevelCount(); i++ )
    {
      Group group = source.getColumnGroup( i );
      if( group != null )
      {
        groups.add( group );
      }
    }
    return groups.toArray( new Group[groups.size()] );
  }

  /**
   * Copies the summaries in source order, so array index i here matches summary index i in
   * buildCells.
   */
  private static SummaryField[] buildSummaryFields( CrossTabSource source )
  {
    SummaryField[] fields = new SummaryField[source.getSummaryFieldsCount()];
    for( int i = 0; i < fields.length; i++ )
    {
      fields[i] = source.getSummaryField( i );
    }
    return fields;
  }

  /**
   * Creates pre-rendered crosstab data from a report definition.
   * 
   * @param renderer the target of the created layout
   * @return A crosstab layout.
   * @throws ReportException if there is an error during rendering.
   */
  @Nonnull
  public CrossTabLayout render( CrossTabRenderTarget renderer ) throws ReportException
  {
    ReportContext context = getReportContext();

    RowCursor rc = context.getRowCursor();
    // The cursor index and conversion flag are saved here and restored in the finally block, even
    // when the build throws.
    final int oldCurrentRowIndex = rc.getCurrentRowIndex();
    final boolean oldDisableConvertValues = rc.isDisableConvertValues();
    rc.setDisableConvertValues( false );
    try
    {
      // Only elements 0 and 1 are used, as the row range that the group row source covers.
      final int[] boundaries = CrossTabHelper.getGroupBoundaries( crossTab );

      // prepare summaryfields for row total and group sums
      prepareSummaries();
      // The group source must be set before any summaries are evaluated or any group is read
      // below.
      setGroupSource( GroupRowSourceFactory.create( rc.getSource(), this, boundaries[0], boundaries[1] ) );

      SummaryField[] summaries = getSummaryFields();
      List<SummaryField> createdSums = new ArrayList<
>();

      // Creates one total summary without a group plus one summary per group for each summary. For
      // example, 2 summaries and 3 groups add 2 × (1 + 3) = 8 fields.
      for( int summaryIdx = 0; summaryIdx < summaries.length; summaryIdx++ )
      {
        SummaryField summary = summaries[summaryIdx];
        // This contains the total sum, disconnected from any group.
        SummaryField totalSum = CrossTabHelper.createSummaryField( context, crossTab, summary,
                                                                   buildTemporaryName( true, summaryIdx, 0 ) );
        totalSum.setGroup( null );
        createdSums.add( totalSum );
        for( int i = 0; i < getGroupCount(); i++ )
        {
          Group group = getGroup( i );
          SummaryField groupSum = CrossTabHelper.createSummaryField( context, crossTab, summary,
                                                                     buildTemporaryName( false, summaryIdx, i ) );
          groupSum.setGroup( group );
          // When the group's sort is 4 and it has a BySummaryOrder, the first summary in that
          // order is replaced with the new per-group summary, so the group sorts by the crosstab's
          // own copy.
          if( group.getSort() == 4 && group.getBySummaryOrder() != null )
          {
            BySummaryOrder order = group.getBySummaryOrder();
            order.removeSummaryField( 0 );
            order.addSummaryField( groupSum );
          }
          createdSums.add( groupSum );
        }
      }
      SummaryField[] additionalSums = createdSums.toArray( new SummaryField[createdSums.size()] );

      addSummaryFields( additionalSums );
      // Rewinds the rows so the evaluation reads them from the start.
      getRowSource().rewind();

      evaluateSummaries( getSummaryFields() );
      // A second full pass over the rows runs only when some summaries depend on others and the
      // base class asks for it.
      if( hasDependentSummaries() && needsSecondPass() )
      {
        getRowSource().rewind();
        // reevaluate domain of aggregates that depend on other aggregates (sum)
        evaluateSummaries( getSummaryFields() );
      }

      return createRenderData( renderer );
    }
    catch( ReportException e )
    {
      // Only ReportException is wrapped with the crosstab error code; other exceptions pass
      // through unchanged.
      throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.CrosstabDataFailed );
    }
    finally
    {
      rc.setCurrentRowIndex( oldCurrentRowIndex );
      rc.setDisableConvertValues( oldDisableConvertValues );
    }
  }

  /**
   * Produces names such as "CrosstabTemporaryTotal 1 " and "CrosstabTemporary 1 2 ". The trailing
   * space keeps the prefix lookup in getSummaryField for group 2 from matching the name for group
   * 21.
   */
  private static String buildTemporaryName( boolean total, int summaryIdx, int groupIdx )
  {
    return total ? ( "CrosstabTemporaryTotal " + summaryIdx + " " ) : ( "CrosstabTemporary " + summaryIdx + " "
        + groupIdx + " " );
  }

  @Nonnull
  private CrossTabLayout createRenderData( CrossTabRenderTarget renderer ) throws ReportException
  {
    // The row tree gets no totals. The column tree gets totals only when at least one column group
    // exists, that is, when rowLevelCount is less than the group count.
    CrossTabHeaderTree rows = new CrossTabHeaderTree( CrossTabHeaderTree.Axis.Row );
    int rowLevelCount = source.getRowLevelCount();
    rows.build( this, source, 0, rowLevelCount );
    rows.layout( source );
    CrossTabHeaderTree columns = new CrossTabHeaderTree( CrossTabHeaderTree.Axis.Column );
    columns.build( this, source, rowLevelCount, getGroupCount() );
    if( rowLevelCount < getGroupCount() )
    {
      columns.addTotals();
    }
    columns.layout( source );
    // Both trees must be laid out before buildCells, because layout assigns the cell indices used
    // as matrix coordinates.
    final CrossTabCell2[][] cells = buildCells( rows, columns );
    final List<CrossTabSpanCell> rowHeaders = rows.getLabels();
    final List<CrossTabSpanCell> columnHeaders = columns.getLabels();
    final int summaryFieldCount = source.getSummaryFieldsCount();
    final com.inet.report.renderer.crosstab.CrossTabOptions crosstabFormat = createCrossTabFormat();

    // Takes the row source from the current render session, not the one this builder iterates.
    final RowSource rowSource = RenderSessionHolder.getSession().bind( (ReportContext2)null ).getRowSource();

    return CrossTabLayoutFactory.createLayout( source.getDescriptionSection(), rowHeaders, columnHeaders, cells,
                                               summaryFieldCount, crosstabFormat, rowSource, renderer );
  }

  /**
   * Calculate the summary field value, using precalculated data. It uses the values of the given rows to derive the
   * summary value for a single summary field.
   * 
   * @param summaryField - the summary field to calculate.
   * @param indices - the list of row indices 
   * @return the aggregate result.
   * @throws ReportException
   */
  private Object calculateSummary( SummaryField summaryField, List<Integer> indices )
      throws ReportException
  {
    // Visits each listed row and collects the summary's field value and, if present, its second
    // field value. SummaryCalculator then aggregates over positions 0 to count. For example,
    // indices [4, 7] lead to moveToRow(5) and moveToRow(8), because moveToRow is passed index + 1.
    Object[] sums = new Object[indices.size()];
    Object[] sums2nd = new Object[indices.size()];
    for( int i = 0; i < sums.length; i++ )
    {
      moveToRow( indices.get( i ) + 1 );
      sums[i] = getFieldValue( true, summaryField.getField() );
      if( summaryField.getField2nd() != null )
      {
        sums2nd[i] = getFieldValue( true, summaryField.getField2nd() );
      }
    }
    // get column total or row total. The caller has to ensure that he does not ask for grand totals.
    int matchCount = sums.length;
    return SummaryCalculator.calculate( summaryField.getSummaryOperation(), sums, sums2nd, 0, matchCount,
                                        summaryField.getSummaryNth() );
  }

  /**
   * Keeps the order and any duplicates of the first list. The second list is put into a HashSet
   * for lookups. For example, [1, 3, 5] and [5, 3, 9] give [3, 5].
   */
  private List<Integer> intersectIndices( List<Integer> indices, List<Integer> indices2 )
  {
    List<Integer> list = new ArrayList<
>();
    Set<Integer> set = new HashSet<
>( indices2 );
    for( Integer i : indices )
    {
      if( set.contains( i ) )
      {
        list.add( i );
      }
    }
    return list;
  }

  /**
   * Using two trees to designate rows and columns of cells, create a matrix of data used to fill the actual body of the
   * crosstab. The tricky part is to count the aggregate values correctly. Group counts are derived during crosstab
   * building, but if any totals are involved, we have to repeat the group logic.
   * 
   * @param rows Row headers.
   * @param columns Column headers.
   * @return A matrix of cells with their data, group counts and group aggregate values.
   * @throws ReportException 
   */
  @Nonnull
  private CrossTabCell2[][] buildCells( CrossTabHeaderTree rows, CrossTabHeaderTree columns )
      throws ReportException
  {
    final RowSource rc = getRowSource();
    final int numRows = rows.getCellCount();
    final int numColumns = columns.getCellCount();

    // An empty axis on either side yields an outer array of length 0, and no limit check takes
    // place.
    if( numRows == 0 )
    {
      BaseUtils.info( "Crosstab has no rows" );
      return new CrossTabCell2[0][];
    }
    if( numColumns == 0 )
    {
      BaseUtils.info( "Crosstab has no columns" );
      return new CrossTabCell2[0][];
    }
    int limit = cellLimit.get().intValue();
    // For example, 300 rows × 400 columns = 120000 cells, which throws when the limit is 100000.
    if( limit > 0 && numRows * numColumns > limit )
    {
      throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabCellLimit,
                                                                                  numRows, numColumns,
                                                                                  cellLimit.get() );
    }
    final CrossTabCell2[][] cells2d = new CrossTabCell2[numRows][numColumns];
    final Set<Map.Entry<CrossTabHeaderValue, CrossTabNode>> rowCells = rows.getCellEntries();
    final Set<Map.Entry<CrossTabHeaderValue, CrossTabNode>> columnCells = columns.getCellEntries();
    final int summaryFieldCount = source.getSummaryFieldsCount();

    // Visits every pair of row entry and column entry. Each cell lands at the pair's assigned cell
    // indices, so the matrix is filled only where the trees assigned indices.
    for( Map.Entry<CrossTabHeaderValue, CrossTabNode> rowEntry : rowCells )
    {
      final CrossTabHeaderValue rowHeader = rowEntry.getKey();
      final List<Integer> rowIndices = rowEntry.getValue().getRowIndices();

      for( Map.Entry<CrossTabHeaderValue, CrossTabNode> columnEntry : columnCells )
      {
        final CrossTabHeaderValue columnHeader = columnEntry.getKey();
        final List<Integer> columnIndices = columnEntry.getValue().getRowIndices();

        final List<Integer> intersect = intersectIndices( rowIndices, columnIndices );

        // -1 marks a cell without any matching row
        int curRowIndex = intersect.isEmpty() ? -1 : intersect.get( 0 );
        // The cursor is placed on the first shared row so that reading a group summary returns the
        // value for this cell's groups.
        rc.setCurrentRow( curRowIndex );

        CrossTabElementCell[] currentCell = new CrossTabElementCell[summaryFieldCount];

        for( int summaryIndex = 0; summaryIndex < summaryFieldCount; ++summaryIndex )
        {
          final String summaryName =
              buildTemporaryName( false, summaryIndex, getGroupCount() - 1 );
          Object value;
          // With no shared row, the value is null. If either header is text, the value is
          // recomputed from the shared rows. Otherwise the value comes from the per-group summary
          // of the innermost group (index groupCount - 1) at the current row.
          if( curRowIndex == -1 )
          {
            value = null;
          }
          else if( rowHeader.isText() || columnHeader.isText() )
          {
            value = calculateSummary( source.getSummaryField( summaryIndex ), intersect );
          }
          else
          {
            value = getFieldValue( false, getSummaryField( summaryName ) );
          }
          // The element is always looked up through the row axis accessor, using both headers'
          // level indices.
          FieldElement fe =
              source.getAxis( CrossTabHeaderTree.Axis.Row ).getFieldElement2( rowHeader.getSummaryIndex(), columnHeader.getSummaryIndex(), summaryIndex );
          // A null value gets a type default: value types 6 and 7 become 0, type 8 becomes false,
          // and any other type becomes an empty string.
          if( value == null )
          {
            switch( fe.getField().getValueType() )
            {
              case 6:
              case 7:
                value = Integer.valueOf( 0 );
                break;
              case 8:
                value = Boolean.FALSE;
                break;
              default:
                value = "";
                break;
            }
          }
          // curRowIndex is stored with the cell and is -1 when no row matched.
          final CrossTabElementCell cell = new CrossTabElementCell( value, fe, curRowIndex );
          currentCell[summaryIndex] = cell;
        }
        final CrossTabCell2 cell = new CrossTabCell2( currentCell );
        cells2d[rowHeader.getCellIndex()][columnHeader.getCellIndex()] = cell;
      }
    }

    return cells2d;
  }

  /**
   * Returns the first summary whose name starts with the given prefix, in summary field order, and
   * throws IllegalStateException if none matches.
   */
  private SummaryField getSummaryField( final String summaryName )
  {
    for( SummaryField summary : getSummaryFields() )
    {
      if( summary.getName().startsWith( summaryName ) )
      {
        return summary;
      }
    }
    throw new IllegalStateException( "SummaryField " + summaryName + " not found" );
  }

  /**
   * Creates the renderer {@link com.inet.report.renderer.crosstab.CrossTabOptions} from the report
   * {@link com.inet.report.CrossTabOptions}.
   * 
   * @return the crosstab format to use.
   */
  private com.inet.report.renderer.crosstab.CrossTabOptions createCrossTabFormat()
  {
    final com.inet.report.renderer.crosstab.CrossTabOptions ctf = new com.inet.report.renderer.crosstab.CrossTabOptions();
    CrossTab xtab = crossTab;
    // The same tooltip value is also used as the alternative text.
    ctf.setTooltip( ElementVisibility.getTooltip( xtab ) );
    ctf.setAlternativeText( ElementVisibility.getTooltip( xtab ) );

    CrossTabHeaderList rows = xtab.getRows();
    ctf.setIndentRowLabels( rows.getIndentLabel() );
    ctf.setRowIndentSize( rows.getIndentLabelSize() );
    ctf.setSuppressEmptyRows( rows.getSuppressEmptyLines() );

    CrossTabHeaderList columns = xtab.getColumns();
    ctf.setIndentColumnLabels( columns.getIndentLabel() );
    ctf.setColumnIndentSize( columns.getIndentLabelSize() );
    ctf.setSuppressEmptyColumns( columns.getSuppressEmptyLines() );

    CrossTabOptions options = xtab.getOptions();
    ctf.setSummaryHorizontal( options.getSummaryHorizontal() );

    final int cellMarginWidth = options.getCellMarginsX();
    final int cellMarginHeight = options.getCellMarginsY();
    // Margins are shown when either margin is positive, and both values are passed on unchanged.
    ctf.setShowCellMargins( cellMarginWidth > 0 || cellMarginHeight > 0 );
    ctf.setCellMarginX( cellMarginWidth );
    ctf.setCellMarginY( cellMarginHeight );
    ctf.setRepeatColumnLabels( options.getRepeatColumnLabels() );
    ctf.setRepeatRowLabels( options.getRepeatRowLabels() );
    ctf.setWrapEnabled( options.getWrapEnabled() );

    // Total placement and grand-total suppression come from CrossTabStyles, based on each axis's
    // header list and grand total.
    ctf.setColumnTotalOnLeft( CrossTabStyles.isTotalOnStart( columns ) );
    ctf.setRowTotalOnTop( CrossTabStyles.isTotalOnStart( rows ) );
    ctf.setSuppressRowGrandTotals( CrossTabStyles.isTotalSuppressed( rows.getGrandTotal() ) );
    ctf.setSuppressColumnGrandTotals( CrossTabStyles.isTotalSuppressed( columns.getGrandTotal() ) );
    ctf.setShowGrid( options.getShowGrid() );
    // The grid line format is copied only when the grid is shown.
    if( options.getShowGrid() )
    {
      ctf.setGridLineFormat( xtab.getCrossTabGridLineFormat() );
    }

    // Colors and drop shadow are resolved by PropertyFormulaEvaluator from the formula, the stored
    // property value and the crosstab field.
    final int backColor =
        PropertyFormulaEvaluator.evaluateIntProperty( xtab.getBackColorFormula(), xtab.getBackColor(), xtab.getField() );
    final int foreColor =
        PropertyFormulaEvaluator.evaluateIntProperty( xtab.getForeColorFormula(), xtab.getForeColor(), xtab.getField() );

    final boolean dropShadow =
        PropertyFormulaEvaluator.evaluateBooleanProperty( xtab.getDropShadowFormula(), xtab.isDropShadow(), xtab.getField() );
    final int topBorder = xtab.getTopLineStyle();
    final int bottomBorder = xtab.getBottomLineStyle();
    final int leftBorder = xtab.getLeftLineStyle();
    final int rightBorder = xtab.getRightLineStyle();
    // The constructor takes borders in the order top, left, bottom, right, which differs from the
    // order in which they are read above.
    final BorderStyle style =
        new BorderStyle( topBorder, leftBorder, bottomBorder, rightBorder, 20, foreColor,
                                              backColor, dropShadow, 0, 0, 0 );
    ctf.setBorder( style );
    return ctf;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object getValueAt( boolean total, int column ) throws ReportException
  {
    // The total flag is ignored, and the raw value is always requested with false.
    return getRawValueAt( false, column );
  }

}

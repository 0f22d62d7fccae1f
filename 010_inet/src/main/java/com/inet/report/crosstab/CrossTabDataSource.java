/*
 * Drives the data side of a crosstab by treating its row and column groups as the grouping levels
 * of a grouped row source. render swaps in temporary grand-total and subtotal copies of each body
 * summary and fetches the rows within the crosstab's range so those summaries get computed. It
 * then hands off to buildResult, which builds a row tree and a column tree and fills a cell grid
 * by intersecting the record indexes of every row leaf with every column leaf. The headers, cells
 * and renderer options are passed to CrossTabModelFactory. render saves the report data's current
 * row and selection flag and restores them afterwards, because the same grouped data is
 * repositioned during this work.
 */
package com.inet.report.crosstab;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.ChartHelper;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.FieldElement;
import com.inet.report.FormulaEvaluator;
import com.inet.report.Group;
import com.inet.report.GroupedRowSource;
import com.inet.report.GroupedRowSource2;
import com.inet.report.ReportContext;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.CrossTabRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.crosstab.CrossTabCell2;
import com.inet.report.renderer.crosstab.CrossTabCellArray;
import com.inet.report.renderer.crosstab.CrossTabContext;
import com.inet.report.renderer.crosstab.CrossTabModelFactory;
import com.inet.report.renderer.crosstab.CrossTabOptions2;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.rowsource.FilterRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.summary.SummaryCalculator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Row source that provides the data of a crosstab.
 */
public class CrossTabDataSource extends GroupedRowSource2 {

  /**
   * Supplies the groups, summary fields, description section and cell layouts that every later
   * step reads.
   */
  private final CrossTabModel2 model;

  private final CrossTab crossTab;

  /* cell limit = 0 means no limit! */
  private static final ConfigValue<Integer> cellLimit = new ConfigValue<Integer>( ConfigKey.CROSSTAB_CELL_LIMIT );

  /**
   * @param source the report data
   * @param model the crosstab model
   * @param crossTab the element of the crosstab
   */
  public CrossTabDataSource( @Nonnull ReportContext source, @Nonnull CrossTabModel2 model, @Nonnull CrossTab crossTab ) {
    // Row groups come before column groups in the level array, so the first getRowGroupCount
    // levels belong to the row axis, which buildResult relies on when splitting the trees.
    super( source, collectGroups( model ), collectSummaryFields( model ) );
    this.model = model;
    this.crossTab = crossTab;
  }

  /**
   * Null groups are skipped, so the array can be shorter than the row and column counts added
   * together. For example, 2 row groups and 1 column group give 3 levels, with the row groups at 0
   * and 1 and the column group at 2.
   */
  private static Group[] collectGroups( CrossTabModel2 model ) {
    List<Group> groups = new ArrayList<Group>();
    for( int i = 0; i < model.getRowGroupCount(); i++ ) {
      Group group = model.getRowGroup( i );
      if( group != null ) {
        groups.add( group );
      }
    }
    for( int i = 0; i < model.getColumnGroupCount(); i++ ) {
      Group group = model.getColumnGroup( i );
      if( group != null ) {
        groups.add( group );
      }
    }
    return groups.toArray( new Group[groups.size()] );
  }

  /**
   * Keeps the model's order, so index i here is the same summaryIndex used by render, buildCells
   * and the temporary field names.
   */
  private static SummaryField[] collectSummaryFields( CrossTabModel2 model ) {
    SummaryField[] result = new SummaryField[model.getSummaryFieldsCount()];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = model.getSummaryField( i );
    }
    return result;
  }

  /**
   * @param context the crosstab context
   * @return the crosstab model for the renderer
   * @throws ReportException error during render process
   */
  @Nonnull
  public com.inet.report.renderer.crosstab.CrossTabModel render( CrossTabContext context ) throws ReportException {
    // temporary save the row index and disable selection
    ReportContext context2 = getRenderer();
    // The current row and the selection flag are recorded before filtering and seeking, and the
    // finally block puts both back even when an exception is thrown.
    GroupedRowSource data = context2.getReportData();
    int origRowIndex = data.getCurrentRowIndex();
    boolean isSelectionEnabled = data.isSelectionEnabled();
    data.setSelectionEnabled( false );
    try {
      // Only the rows between the two bounds from ChartHelper reach this source, because the
      // report's row source is wrapped in a range filter.
      int[] range = ChartHelper.getCrossTabRange( crossTab );
      prepareBySummaryGroups();
      setRowSource( FilterRowSource.createRange( data.getRowSource(), this, range[0], range[1] ) );
      // create temporary summary fields
      SummaryField[] sumFields = getSums();
      List<SummaryField> temporarySums = new ArrayList<SummaryField>();
      // Each body summary gets one grand total with no group, plus one subtotal for each group
      // level. With 2 summaries and 3 levels that makes 2 * (1 + 3) = 8 temporary fields, named
      // for example "CrosstabTemporaryTotal 0 " and "CrosstabTemporary 1 2 ".
      for( int summaryIndex = 0; summaryIndex < sumFields.length; summaryIndex++ ) {
        SummaryField sumField = sumFields[summaryIndex];
        // Grand total
        SummaryField temporarySum =
            ChartHelper.createPrefixedSummaryField( context2,
                                                    crossTab,
                                                    sumField,
                                                    summaryFieldName( true, summaryIndex, 0 ) );
        temporarySum.setGroup( null );
        temporarySums.add( temporarySum );
        for( int i = 0; i < getGroupCount(); i++ ) {
          Group group = getGroup( i );
          // Subtotals
          temporarySum =
              ChartHelper.createPrefixedSummaryField( context2, crossTab, sumField, summaryFieldName( false,
                                                                                                     summaryIndex,
                                                                                                     i ) );
          temporarySum.setGroup( group );
          // BySummary
          if( group.getSort() == 4 && group.getBySummaryOrder() != null ) {
            BySummaryOrder sumOrder = group.getBySummaryOrder();
            sumOrder.removeSummaryField( 0 );
            sumOrder.addSummaryField( temporarySum );
          }
          temporarySums.add( temporarySum );
        }
      }
      // From here on getSums returns only the temporary fields. getSummaryField searches this list
      // by name.
      setSums( temporarySums.toArray( new SummaryField[temporarySums.size()] ) );

      // reads the first row
      getRowSource().fetchNext();

      // Summaries are computed only after the first row has been fetched.
      calculateSummaries( getSums() ); // computes subtotal and overall
      /*
       * if grouping by summary fields is used and the group is sorted, one more row is read
       * and the summaries are computed again
       */
      if( isBySummaryPrepared() && isSorted() ) {
        // A prepared and sorted by-summary grouping needs one more fetch and a second summary pass
        // before the results are complete.
        getRowSource().fetchNext();
        calculateSummaries( getSums() ); // computes subtotal and overall
      }
      return buildResult( context );
    } catch( ReportException e ) {
      // Any ReportException from the steps above is rethrown as CrosstabDataFailed with the
      // original as cause and with no message parameters.
      Object[] parameter = new Object[0];
      throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.CrosstabDataFailed, parameter );
    } finally {
      // restore row and selection
      data.seekRow( origRowIndex );
      data.setSelectionEnabled( isSelectionEnabled );
    }

  }

  /**
   * The trailing space matters because getSummaryField matches by prefix. Without it,
   * "CrosstabTemporary 0 1" would also match the field for group 10.
   */
  private static String summaryFieldName( boolean total, int summaryIndex, int groupIndex ) {
    if( total ) {
      return "CrosstabTemporaryTotal " + summaryIndex + " ";
    }
    return "CrosstabTemporary " + summaryIndex + " " + groupIndex + " ";
  }

  /**
   * @param context the crosstab context
   * @return the crosstab result
   * @throws ReportException error during render process
   */
  @Nonnull
  private com.inet.report.renderer.crosstab.CrossTabModel buildResult( CrossTabContext context )
          throws ReportException {
    // build row head list
    CrossTabTree firstTree = new CrossTabTree( CrossTabTree.Axis.Row );
    // The row tree is built from levels starting at 0, and the column tree from levels starting at
    // the row group count. This matches the order used by collectGroups.
    int firstTreeGroupCount = model.getRowGroupCount();
    firstTree.build( this, model, 0, firstTreeGroupCount );
    firstTree.layout( model );

    // build columns head list
    CrossTabTree secondTree = new CrossTabTree( CrossTabTree.Axis.Column );
    int secondTreeGroupCount = getGroupCount();
    secondTree.build( this, model, firstTreeGroupCount, secondTreeGroupCount );
    // The column tree is sorted only when the source has more levels than the model has row
    // groups, for example 2 row groups and 3 levels.
    if( firstTreeGroupCount < secondTreeGroupCount ) {
      secondTree.sort();
    }
    secondTree.layout( model );

    // build crosstab cells
    CrossTabCellArray[][] cells = buildCells( firstTree, secondTree );

    List rowHeader = firstTree.getLabels();
    List columnHeader = secondTree.getLabels();

    int summaryCount = model.getSummaryFieldsCount();
    CrossTabOptions2 options = createRendererOptions();

    // The renderer receives the row source of the current session's data provider, which is not
    // the filtered source of this object.
    RowSource rs = SessionLocator.getCurrent().getDataProvider( null ).getRowSource();

    return CrossTabModelFactory.create( model.getDescriptionSection(), rowHeader, columnHeader, cells, summaryCount,
                                        options, rs, context );
  }

  /**
   * Record indexes are shifted by one for seekRow, so records [4, 7] are read at rows 5 and 8.
   * Both value arrays are then summarized over their full length using the field's nth parameter.
   * The second field is read only when one is set, and values2 otherwise stays all null.
   */
  private Object summarizeCell( SummaryField sum, List<Integer> recordList ) throws ReportException {
    Object[] values = new Object[recordList.size()];
    Object[] values2 = new Object[recordList.size()];
    for( int i = 0; i < values.length; i++ ) {
      seekRow( recordList.get( i ).intValue() + 1 );
      values[i] = getFieldValue( true, sum.getField() );
      if( sum.getField2nd() != null ) {
        values2[i] = getFieldValue( true, sum.getField2nd() );
      }
    }
    return SummaryCalculator.calculateSummary( sum.getSummaryOperation(),
                                               values,
                                               values2,
                                               0,
                                               recordList.size(),
                                               sum.getSummaryNth() );
  }

  /**
   * The result keeps the order and any duplicates of the first list, and membership is tested
   * through a hash set. For example, [1, 3, 5] intersected with [5, 1] gives [1, 5].
   */
  private List<Integer> intersect( List<Integer> indexList1, List<Integer> indexList2 ) {
    List<Integer> idx = new ArrayList<Integer>();
    HashSet<Integer> indexSet2 = new HashSet<Integer>( indexList2 );
    for( Integer index : indexList1 ) {
      if( indexSet2.contains( index ) ) {
        idx.add( index );
      }
    }
    return idx;
  }

  /**
   * @param firstTree tree of first axis (rows)
   * @param secondTree tree of second axis (columns)
   * @return the array of cells
   * @throws ReportException any error to access the row
   */
  @Nonnull
  private CrossTabCellArray[][] buildCells( CrossTabTree firstTree, CrossTabTree secondTree ) throws ReportException {
    RowSource reportRowSource = getRowSource();
    int rowSize = firstTree.getCellCount();
    int colSize = secondTree.getCellCount();

    // An empty axis yields an empty outer array instead of a grid, and only logs an info message.
    if( rowSize == 0 ) {
      BaseUtils.info( "Crosstab has no rows" );
      return new CrossTabCellArray[0][];
    }
    if( colSize == 0 ) {
      BaseUtils.info( "Crosstab has no columns" );
      return new CrossTabCellArray[0][];
    }
    int limitedCells = cellLimit.get();
    // A limit of 0 or below disables the check. With a limit of 4000, a grid of 100 rows by 50
    // columns (5000 cells) throws CrosstabCellLimit with both sizes and the limit.
    if( limitedCells > 0 && rowSize * colSize > limitedCells ) {
      throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabCellLimit,
                                                          rowSize,
                                                          colSize,
                                                          cellLimit.get() );
    }
    CrossTabCellArray[][] cells = new CrossTabCellArray[rowSize][colSize];

    Set<Map.Entry<GroupKey, TreeNode>> firstLeafs = firstTree.getLeafEntries();
    Set<Map.Entry<GroupKey, TreeNode>> secondLeafs = secondTree.getLeafEntries();
    int summaryCount = model.getSummaryFieldsCount();

    for( Map.Entry<GroupKey, TreeNode> firstLeafEntry : firstLeafs ) {
      GroupKey firstLeaf = firstLeafEntry.getKey();
      List<Integer> rowIdxList = firstLeafEntry.getValue().collectRowIndexes();
      for( Map.Entry<GroupKey, TreeNode> secondLeafEntry : secondLeafs ) {
        GroupKey secondLeaf = secondLeafEntry.getKey();
        List<Integer> colIdxList = secondLeafEntry.getValue().collectRowIndexes();
        List<Integer> intersection = intersect( rowIdxList, colIdxList );
        // value for matching the row-column
        int cellRowIndex = intersection.isEmpty() ? -1 : intersection.get( 0 ).intValue(); // take any matching row

        reportRowSource.seek( cellRowIndex );

        CrossTabCell2[] cellList = new CrossTabCell2[summaryCount];
        for( int summaryIndex = 0; summaryIndex < summaryCount; summaryIndex++ ) {
          Object value;
          if( cellRowIndex == -1 ) {
            value = null; // empty
          } else {
            // If either leaf is a total, the value is recomputed from the original body summary
            // over the shared records. Otherwise it is read from the deepest-level temporary
            // subtotal at the positioned row.
            boolean isLeaf = firstLeaf.isTotal() || secondLeaf.isTotal();
            if( isLeaf ) {
              value = summarizeCell( model.getSummaryField( summaryIndex ), intersection );
            } else {// search for the correct summary value
              String name = summaryFieldName( false, summaryIndex, getGroupCount() - 1 );
              SummaryField sf = getSummaryField( name );
              value = getFieldValue( false, sf );
            }
          }
          // The cell element is always taken from the row-axis layout and is chosen by both leaf
          // levels and the summary index.
          FieldElement fe = model.getLayout( CrossTabTree.Axis.Row ).getCellElement( firstLeaf.getLevel(),
                                                                                     secondLeaf.getLevel(),
                                                                                     summaryIndex );
          // Empty values get a default by field value type: 0 for types 6 and 7, false for type 8,
          // and an empty string for every other type.
          if( value == null ) {
            // default value depending on the value type of the field
            switch( fe.getField().getValueType() ) {
              case 6:
              case 7:
                value = Integer.valueOf( 0 );
                break;
              case 8:
                value = Boolean.FALSE;
                break;
              default:
                value = "";
            }
          }
          CrossTabCell2 cell = new CrossTabCell2( value, fe, cellRowIndex );
          cellList[summaryIndex] = cell;
        }
        // Each cell is placed by the leaves' cell indexes, not by the order in which the leaf sets
        // are iterated.
        cells[firstLeaf.getCellIndex()][secondLeaf.getCellIndex()] =
            new CrossTabCellArray( cellList );
      }
    }
    return cells;
  }

  /**
   * Returns the first temporary sum whose name starts with the given name, and throws
   * IllegalStateException if there is none.
   */
  private SummaryField getSummaryField( String name ) {
    for( SummaryField summaryField : getSums() ) {
      if( summaryField.getName().startsWith( name ) ) {
        return summaryField;
      }
    }
    throw new IllegalStateException( "SummaryField " + name + " not found" );
  }

  /**
   * @return the renderer options
   */
  private CrossTabOptions2 createRendererOptions() {
    // Copies crosstab settings into renderer options. The row header list's indent flag, indent
    // size and suppress-empty flag feed indent, padding and alternate shading. The column header
    // list's same three values feed reverse order, max level and compact.
    CrossTabOptions2 options = new CrossTabOptions2();

    CrossTab ctab = crossTab;
    options.setRowHeaderText( RenderingHelper.getToolTipsText( ctab ) );
    options.setColumnHeaderText( RenderingHelper.getToolTipsText( ctab ) );

    CrossTabHeaderList rowHeader = ctab.getRows();
    options.setIndentRowLabels( rowHeader.getIndentLabel() );
    options.setPadding( rowHeader.getIndentLabelSize() );
    options.setAlternateShading( rowHeader.getSuppressEmptyLines() );

    CrossTabHeaderList columnHeader = ctab.getColumns();
    options.setReverseOrder( columnHeader.getIndentLabel() );
    options.setMaxLevel( columnHeader.getIndentLabelSize() );
    options.setCompact( columnHeader.getSuppressEmptyLines() );

    CrossTabOptions ctabOptions = ctab.getOptions();
    options.setSummaryHorizontal( ctabOptions.getSummaryHorizontal() );
    int cellMarginsX = ctabOptions.getCellMarginsX();
    int cellMarginsY = ctabOptions.getCellMarginsY();
    // Borders are shown when either cell margin is positive, and the two margins also serve as the
    // minimum column width and row height.
    options.setShowBorders( cellMarginsX > 0 || cellMarginsY > 0 );
    options.setMinColumnWidth( cellMarginsX );
    options.setMinRowHeight( cellMarginsY );
    options.setShowSummaries( ctabOptions.getRepeatColumnLabels() );
    options.setHasSummary( ctabOptions.getRepeatRowLabels() );
    options.setWrapEnabled( ctabOptions.getWrapEnabled() );

    options.setShowOuterBorder( CrossTabRenderUtils.isTotalOnStart( columnHeader ) );
    options.setShowInnerBorder( CrossTabRenderUtils.isTotalOnStart( rowHeader ) );

    options.setRepeatHeader( CrossTabRenderUtils.isSuppressTotal( rowHeader.getGrandTotal() ) );
    options.setRepeatFooter( CrossTabRenderUtils.isSuppressTotal( columnHeader.getGrandTotal() ) );
    options.setShowGrid( ctabOptions.getShowGrid() );
    // The grid line format is passed only when the grid is enabled.
    if( ctabOptions.getShowGrid() ) {
      options.setGridLines( ctab.getCrossTabGridLineFormat() );
    }

    // Colors and the drop shadow are evaluated through their formulas, with the stored property
    // passed to the evaluator together with the crosstab's field.
    int backColor =
        FormulaEvaluator.evaluateInt( ctab.getBackColorFormula(), ctab.getBackColor(), ctab.getField() );
    int foreColor =
        FormulaEvaluator.evaluateInt( ctab.getForeColorFormula(), ctab.getForeColor(), ctab.getField() );
    boolean dropShadow =
        FormulaEvaluator.evaluateBoolean( ctab.getDropShadowFormula(), ctab.isDropShadow(), ctab.getField() );

    int borderTop = ctab.getTopLineStyle();
    int borderLeft = ctab.getLeftLineStyle();
    int borderBottom = ctab.getBottomLineStyle();
    int borderRight = ctab.getRightLineStyle();
    // The four border line styles, the evaluated colors and the shadow flag form the cell style.
    options.setCellStyle( new DocStyle( borderTop, borderLeft, borderBottom, borderRight, 20, foreColor, backColor, dropShadow, 0, 0, 0 ) );
    return options;
  }

  /**
   * The display value of the level is used as the group value.
   */
  @Override
  public Object getGroupValue( boolean includeOnDemandSubreports, int level ) throws ReportException {
    return getGroupDisplayValue( false, level );
  }

}

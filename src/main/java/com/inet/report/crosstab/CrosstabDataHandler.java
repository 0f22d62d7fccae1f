package com.inet.report.crosstab;

import com.inet.config.ConfigValue;
import com.inet.report.AbstractDataHandler;
import com.inet.report.BaseUtils;
import com.inet.report.BySummaryOrder;
import com.inet.report.ChartUtils;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.FieldElement;
import com.inet.report.Group;
import com.inet.report.PropertiesUtils;
import com.inet.report.RendererBase;
import com.inet.report.ReportDataHandler;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.SummaryField;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.renderer.CrossTabUtils;
import com.inet.report.renderer.GeneralPropertiesUtils;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelFactory;
import com.inet.report.renderer.crosstab.CrosstabModelProperties;
import com.inet.report.renderer.crosstab.CrosstabModelResult;
import com.inet.report.renderer.crosstab.CrosstabModelResultValue;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.rowsource.FilterRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.summary.SummaryEvaluator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Creates a {@link CrosstabModel} from the groups and summary fields of a crosstab element.
 *
 */
public class CrosstabDataHandler extends AbstractDataHandler
{
    private final ICrosstabDataProperties ctDataProps;

    private final CrossTab ct;

    private static final ConfigValue<Integer> CROSSTAB_CELL_LIMIT = new ConfigValue<>( ConfigKey.CROSSTAB_CELL_LIMIT );

    /**
     * Creates a crosstab dataprovider
     *
     * @param report the renderer of the report
     * @param ctDataProps the crosstab data properties
     * @param ct the crosstab element
     */
    public CrosstabDataHandler( @Nonnull RendererBase report, @Nonnull ICrosstabDataProperties ctDataProps,
            @Nonnull CrossTab ct )
    {
        // Row groups come first and column groups after them, in design order; createModel splits
        // the group indexes at getRowGroupCount() and relies on this order.
        super( report, getGroups( ctDataProps ), getSums( ctDataProps ) );
        this.ctDataProps = ctDataProps;
        this.ct = ct;
    }

    /**
     * Null groups are left out, so the result can be shorter than the row and column group counts
     * added up.
     */
    private static Group[] getGroups( ICrosstabDataProperties ctDataProps )
    {
        List<Group> groups = new ArrayList<>();
        for( int i = 0; i < ctDataProps.getRowGroupCount(); i++ )
        {
            Group g = ctDataProps.getRowGroup( i );
            if( g != null )
            {
                groups.add( g );
            }
        }
        for( int i = 0; i < ctDataProps.getColumnGroupCount(); i++ )
        {
            Group g = ctDataProps.getColumnGroup( i );
            if( g != null )
            {
                groups.add( g );
            }
        }
        return groups.toArray( new Group[groups.size()] );
    }

    /**
     * One entry per summary field of the body, in body order, taken as returned.
     */
    private static SummaryField[] getSums( ICrosstabDataProperties ctDataProps )
    {
        SummaryField[] sums = new SummaryField[ctDataProps.getSummaryFieldsCount()];
        for( int i = 0; i < sums.length; i++ )
        {
            sums[i] = ctDataProps.getSummaryField( i );
        }
        return sums;
    }

    /**
     * Creates the crosstab model
     *
     * @param crosstabProperties the modeltype specific properties of the crosstab adornment like line indexes,
     *            abbreviate setting, ...
     * @return the model created by the factory
     * @throws ReportException error
     */
    @Nonnull
    public CrosstabModel createRenderingModel( AdornmentProperties crosstabProperties ) throws ReportException
    {
        RendererBase report = getReport();
        final ReportDataHandler dp = report.getDataProvider();
        // The row position and the last-value-cache flag of the report's data provider are changed
        // below and restored in the finally block, even when an exception is thrown.
        int defaultRowPosition = dp.getRowPosition();
        boolean useLastValueCache = dp.isUseLastValueCache();
        // The cache stays off because getSummaryResult reads field values by jumping to arbitrary
        // row positions.
        dp.setUseLastValueCache( false );

        try
        {
            int[] firstLastRowOfSubData = ChartUtils.getFirstLastRowOfSubData( ct );

            // Groups must be complete before the sub row source is created for the rows between
            // the first and last row of the sub data.
            completeGroupsImpl();
            RowSource parentRowSource = dp.getRowSource();
            setRowSource( FilterRowSource.createSubRowSource( parentRowSource, this, firstLastRowOfSubData[0],
                firstLastRowOfSubData[1] ) );
            // create new groups and SummaryFields
            SummaryField[] oldSums = getSums();
            List<SummaryField> newSums = new ArrayList<>();
            // Every original summary gets one grand-total proxy and then one proxy per group. With
            // 2 summaries and 3 groups that makes 2 * (1 + 3) = 8 proxy fields, found again later
            // by name prefix.
            for( int i = 0; i < oldSums.length; i++ )
            {
                SummaryField sum = oldSums[i];
                // first make sure to add at first the grand total summary
                SummaryField newSum =
                    ChartUtils.createProxySummaryField( report, ct, sum, getSumNamePrefix( true, i, 0 ) );
                // mark as crosstab total summary field
                newSum.setGroup( null );
                newSums.add( newSum );

                for( int groupIdx = 0; groupIdx < getGroupCount(); groupIdx++ )
                {
                    Group group = getGroup( groupIdx );
                    newSum = ChartUtils.createProxySummaryField( report, ct, sum, getSumNamePrefix( false, i, groupIdx ) );
                    newSum.setGroup( group );
                    // update the by summary order if necessary (sort type 4)
                    if( group.getSort() == 4 && group.getBySummaryOrder() != null )
                    {
                        // replace the first summary field of the by summary order with the new summary field
                        BySummaryOrder order = group.getBySummaryOrder();
                        // The by-summary order then refers to the proxy field, which is calculated
                        // over this handler's row source.
                        order.removeSummaryField( 0 );
                        order.addSummaryField( newSum );
                    }
                    newSums.add( newSum );
                }
            }
            setSums( newSums.toArray( new SummaryField[newSums.size()] ) );

            // sort the rowsource
            getRowSource().sort();

            // calculate the summaries
            calcSummaryFields( getSums() );

            // A by-summary order can only sort once the summary values exist, so sorting and
            // calculating run a second time.
            if( hasBySummaryOrder() && hasSummaryData() )
            {
                // there is a by summary order defined - rerun sort and calculate summaries
                getRowSource().sort();
                calcSummaryFields( getSums() );
            }

            return createModel( crosstabProperties );
        }
        catch( ReportException e )
        {
            // Any report error is wrapped so that it is reported as a crosstab data failure.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.CrosstabDataFailed,
                new Object[]
                {} );
        }
        finally
        {
            // recover the RowPosition
            dp.setRowPosition( defaultRowPosition );
            dp.setUseLastValueCache( useLastValueCache );
        }
    }

    /**
     * The trailing space keeps prefixes unique under startsWith. "CrosstabTemporary 1 1 " does not
     * match a name starting with "CrosstabTemporary 1 10 ", and "CrosstabTemporaryTotal" never
     * matches "CrosstabTemporary ".
     */
    private static String getSumNamePrefix( boolean totalSum, int index, int groupIdx )
    {
        if( totalSum )
        {
            return "CrosstabTemporaryTotal " + index + " ";
        }
        return "CrosstabTemporary " + index + " " + groupIdx + " ";
    }

    /**
     * Builds the row and column trees from the split group range, fills the cell matrix and hands
     * everything to the model factory.
     */
    @Nonnull
    private CrosstabModel createModel( AdornmentProperties crosstabProperties ) throws ReportException
    {
        //filling up row entries
        GroupValuesTree rowValuesTree = new GroupValuesTree( GroupValuesTree.Type.Row );
        int start = 0;
        int end = ctDataProps.getRowGroupCount();
        rowValuesTree.initData( this, ctDataProps, start, end );
        rowValuesTree.appendTotals( ctDataProps );

        //filling up column entries
        GroupValuesTree columnValuesTree = new GroupValuesTree( GroupValuesTree.Type.Column );
        // Column groups follow the row groups, so the column range is [rowGroupCount, groupCount).
        start = end;
        end = getGroupCount();
        columnValuesTree.initData( this, ctDataProps, start, end );

        //sort the column keys only if there are column groups
        if( end - start > 0 )
        {
            columnValuesTree.sortKeys();
        }
        // Totals are appended after sorting, so they keep their place at the end of the column
        // keys.
        columnValuesTree.appendTotals( ctDataProps );

        CrosstabModelResult[][] values = createMatrix( rowValuesTree, columnValuesTree );

        List rowLabels = rowValuesTree.getLabels();
        List columnLabels = columnValuesTree.getLabels();
        int summaryCount = ctDataProps.getSummaryFieldsCount();

        CrosstabModelProperties properties = getProperties();
        // The model gets the row source of the current session's data provider, not the filtered
        // sub row source of this handler.
        RowSource rowSource = SessionLocator.getCurrent().getDataProvider( null ).getRowSource();

        return CrosstabModelFactory.create( ctDataProps.getDescriptionSection(), rowLabels, columnLabels, values,
            summaryCount, properties, rowSource, crosstabProperties );
    }

    /**
     * Calculate the summary value inside the given rows.<br>
     * This function is similar to the {@link SummaryEvaluator} but with direct access to the values.
     *
     * @param field the summaryfield which should be used
     * @param rows the rows (indexes) to use
     * @return the summary value
     * @throws ReportException if something went wrong
     */
    private Object getSummaryResult( SummaryField field, List<Integer> rows ) throws ReportException
    {
        // values2 is only filled when a second field exists; otherwise its entries stay null.
        Object[] values = new Object[rows.size()];
        Object[] values2 = new Object[rows.size()];
        for( int i = 0; i < values.length; i++ )
        {
            // get the first value of a row - cache is disabled in createRenderingModel() 
            setRowPosition( rows.get( i ).intValue() + 1 );
            values[i] = getFieldValueByField( true, field.getField() );
            if( field.getField2nd() != null )
            {
                values2[i] = getFieldValueByField( true, field.getField2nd() );
            }

        }

        return SummaryEvaluator.evaluateStatic( field.getSummaryOperation(), values, values2, 0, rows.size(),
            field.getSummaryNth() );
    }

    /**
     * Finds the intersection of two given lists with rows.
     *
     * @param rows the first list of row indexes
     * @param otherRows the second list of row indexes
     * @return the rows of the first list which are also part of the second list, in the order of the first list
     */
    private List<Integer> getCommonRows( List<Integer> rows, List<Integer> otherRows )
    {
        // The HashSet lookup keeps this linear in the size of both lists. The order and any
        // duplicates of the first list are kept.
        List<Integer> result = new ArrayList<Integer>();
        HashSet<Integer> otherRowsL = new HashSet<Integer>( otherRows );
        for( Integer integer : rows )
        {
            if( otherRowsL.contains( integer ) )
            {
                result.add( integer );
            }
        }
        return result;
    }

    /**
     * Returns a [rowCells][columnCells] matrix indexed by the keys' cell indexes, or an empty
     * matrix when there are no row cells or no column cells.
     */
    @Nonnull
    private CrosstabModelResult[][] createMatrix( GroupValuesTree rowTree, GroupValuesTree colTree )
            throws ReportException
    {
        RowSource rsm = getRowSource();
        int rl = rowTree.getCellCount();
        int cl = colTree.getCellCount();

        if( rl == 0 )
        {
            BaseUtils.info( "Crosstab has no rows" );
            return new CrosstabModelResult[0][];
        }
        else if( cl == 0 )
        {
            BaseUtils.info( "Crosstab has no columns" );
            return new CrosstabModelResult[0][];
        }
        int crosstabCellLimit = CROSSTAB_CELL_LIMIT.get();
        // A limit of 0 or less turns the check off. With a limit of 10000, 200 row cells times 60
        // column cells (12000) throws.
        if( crosstabCellLimit > 0 && ( rl * cl ) > crosstabCellLimit )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.CrosstabCellLimit, rl, cl,
                CROSSTAB_CELL_LIMIT.get() );
        }

        CrosstabModelResult[][] result = new CrosstabModelResult[rl][cl];

        Set<Map.Entry<GroupKey, IGroupValue>> rowGroupValuesSet = rowTree.getLastLevelEntrySet();
        Set<Map.Entry<GroupKey, IGroupValue>> colGroupValuesSet = colTree.getLastLevelEntrySet();

        int summaryFieldLength = ctDataProps.getSummaryFieldsCount();

        for( Map.Entry<GroupKey, IGroupValue> rowGroupValuesEntry : rowGroupValuesSet )
        {
            GroupKey rowKey = rowGroupValuesEntry.getKey();
            List<Integer> rowRowIdxs = rowGroupValuesEntry.getValue().getRecords();
            // use the row position of the first row to get the values not needed by the row-group-index (outer rowsource)
            for( Map.Entry<GroupKey, IGroupValue> colGroupValuesEntry : colGroupValuesSet )
            {
                GroupKey colKey = colGroupValuesEntry.getKey();
                List<Integer> colRowIdxs = colGroupValuesEntry.getValue().getRecords();
                List<Integer> commonRows = getCommonRows( rowRowIdxs, colRowIdxs );
                // -1 marks a cell with no rows in both the row and the column value. Such a cell
                // gets only default values.
                int defaultRow = commonRows.isEmpty() ? -1 : commonRows.get( 0 );
                rsm.setRowPosition( defaultRow );

                CrosstabModelResultValue[] model = new CrosstabModelResultValue[summaryFieldLength];
                for( int i = 0; i < summaryFieldLength; i++ )
                {
                    // Inner cells use the proxy summary of the innermost group (index groupCount -
                    // 1), which is already calculated and is read at the first common row.
                    String sumNamePrefix = getSumNamePrefix( false, i, getGroupCount() - 1 );
                    Object value = null;
                    if( defaultRow == -1 )
                    {
                        // no common rows - go on with empty values
                    }
                    else if( !rowKey.isTotal() && !colKey.isTotal() )
                    {
                        value = getFieldValueByField( false, getSummaryField( sumNamePrefix ) );
                    }
                    else
                    {
                        // totals are calculated directly over the common rows
                        value = getSummaryResult( ctDataProps.getSummaryField( i ), commonRows );
                    }

                    FieldElement fieldElement = ctDataProps.getElements( GroupValuesTree.Type.Row )
                            .getSummaryFieldElement( rowKey.getDesignGroupIndex(), colKey.getDesignGroupIndex(), i );

                    // Every cell ends up with a non-null value, chosen by the value type of the
                    // cell's field element.
                    if( value == null )
                    {
                        // default value depending on the value type of the field
                        switch( fieldElement.getField().getValueType() )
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

                    model[i] = new CrosstabModelResultValue( value, fieldElement, defaultRow );
                }

                // The keys' cell indexes decide the position, not the order of iteration over the
                // entry sets.
                result[rowKey.getCellIndex()][colKey.getCellIndex()] = new CrosstabModelResult( model );
            }
        }

        return result;
    }

    /**
     * @param sumNamePrefix a prefix of the summary field
     * @return the complete summary field identified by the prefix
     */
    private SummaryField getSummaryField( String sumNamePrefix )
    {
        // The first field whose name starts with the prefix wins. An unknown prefix is a state
        // error, not an empty result.
        for( SummaryField summaryField : getSums() )
        {
            if( summaryField.getName().startsWith( sumNamePrefix ) )
            {
                return summaryField;
            }
        }
        throw new IllegalStateException( "SummaryField " + sumNamePrefix + " not found" );
    }

    private CrosstabModelProperties getProperties()
    {
        CrosstabModelProperties result = new CrosstabModelProperties();
        CrossTab crosstab = ct;
        result.setTooltip( GeneralPropertiesUtils.evalToolTip( crosstab ) );
        result.setHyperlink( GeneralPropertiesUtils.evalToolTip( crosstab ) );

        // Rows properties
        CrossTabHeaderList rows = crosstab.getRows();
        result.setIndentLeftLabel( rows.getIndentLabel() );
        result.setIndentLeftLabelSize( rows.getIndentLabelSize() );
        result.setSuppressEmptyRows( rows.getSuppressEmptyLines() );

        // Columns properties
        CrossTabHeaderList cols = crosstab.getColumns();
        result.setIndentTopLabel( cols.getIndentLabel() );
        result.setIndentTopLabelSize( cols.getIndentLabelSize() );
        result.setSuppressEmptyColumns( cols.getSuppressEmptyLines() );

        // options properties
        CrossTabOptions options = crosstab.getOptions();

        // evaluate Summaries on horizontal
        final boolean summaryHorizontal = options.getSummaryHorizontal();
        result.setSummaryHorizontal( summaryHorizontal );

        int margin_x = options.getCellMarginsX();
        int margin_y = options.getCellMarginsY();
        // Cell margins are shown as soon as either margin is positive.
        result.setShowCellMargins( margin_x > 0 || margin_y > 0 );
        result.setHorizontalMargin( margin_x );
        result.setVerticalMargin( margin_y );

        result.setRepeatTopLabels( options.getRepeatColumnLabels() );
        result.setRepeatLeftLabels( options.getRepeatRowLabels() );

        result.setWrapEnabled( options.getWrapEnabled() );

        result.setColumnTotalOnLeft( CrossTabUtils.evalTotalOnStart( cols ) );
        result.setRowTotalOnTop( CrossTabUtils.evalTotalOnStart( rows ) );

        // Suppress the grand total of the rows
        result.setSuppressRowGrandTotals( CrossTabUtils.evalSuppressTotal( rows.getGrandTotal() ) );
        // Suppress the grand total of the columns
        result.setSuppressColumnGrandTotals( CrossTabUtils.evalSuppressTotal( cols.getGrandTotal() ) );

        // if showGrid is set, gridlines have to be set
        result.setShowGrid( options.getShowGrid() );
        if( options.getShowGrid() )
        {
            result.setGridLines( crosstab.getCrossTabGridLineFormat() );
        }

        int backColor = PropertiesUtils.evalIntegerProperty( crosstab.getBackColorFormula(), crosstab.getBackColor(),
            crosstab.getField() );
        int foreColor = PropertiesUtils.evalIntegerProperty( crosstab.getForeColorFormula(), crosstab.getForeColor(),
            crosstab.getField() );
        boolean dropshadow = PropertiesUtils.evalBooleanProperty( crosstab.getDropShadowFormula(),
            crosstab.isDropShadow(), crosstab.getField() );

        int tlineStyle = crosstab.getTopLineStyle();
        int lineStyleL = crosstab.getLeftLineStyle();
        int lineStyleB = crosstab.getBottomLineStyle();
        int lineStyleR = crosstab.getRightLineStyle();
        result.setAdornment( new Adornment( tlineStyle, lineStyleL, lineStyleB, lineStyleR, 20, foreColor, backColor,
            dropshadow, 0, 0, 0 ) );
        return result;
    }

    /**
     * The defaultPosition flag is ignored; the group name value is always read at the current row
     * position.
     */
    @Override
    public Object getGroupValue( boolean defaultPosition, int groupIdx ) throws ReportException
    {
        // always return the group name value of the current row
        return getGroupNameValue( false, groupIdx );
    }
}

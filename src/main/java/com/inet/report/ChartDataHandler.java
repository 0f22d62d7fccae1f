/*
 * Turns the report rows that belong to one chart into a JFreeChart dataset, and optionally a
 * per-group color list. The constructor reads the plot's style, dataset, summary mode and color
 * settings. getData then narrows the report's row source to the chart's row range and gets summary
 * stores in one of two ways: it sorts and aggregates the rows itself, or it copies the renderer's
 * stores. Next, createDataset dispatches on dataset class and style to one builder, and
 * calculateColorSequence fills the color list. Each builder walks the shared row source, picking
 * rows by their group change marks, and reads values from the summary stores indexed by row
 * position. The color list and group name container are only meaningful after getData has run.
 */
package com.inet.report;

import com.inet.jfree.chart.labels.GroupNameValuesContainer;
import com.inet.jfree.data.category.InetCategoryDataset;
import com.inet.jfree.data.category.StackedCategoryDataset;
import com.inet.report.chart.jfree.data.IntervalCategoryTable;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import com.inet.jfree.data.time.HistogramTimeSeries;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimeSeries;
import com.inet.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import com.inet.jfree.data.time.Week;
import org.jfree.data.time.Year;
import com.inet.jfree.data.xy.BubbleXYZDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import com.inet.jfree.data.xy.InetSeriesDataset;
import com.inet.jfree.data.xy.PolarXYDataset;
import com.inet.jfree.data.xy.ScatterXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.inet.jfree.data.xy.XYZSeries;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.chart.ChartRenderer;
import com.inet.report.chart.ColorFormulaList;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetUtilities;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupNameWrapper;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.ContinuousStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.rowsource.FilterRowSource;
import com.inet.report.rowsource.OriginalObject;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceComparator;
import com.inet.report.rowsource.SummaryObject;
import com.inet.report.rowsource.WrappedGroupValueForDate;
import com.inet.report.rowsource.WrappedGroupValueForString;
import com.inet.report.summary.Aggregator;
import com.inet.report.summary.Store;
import com.inet.report.summary.StoreRunning;
import com.inet.report.summary.StoreRunningAll;
import com.inet.report.summary.StoreSingular;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A DataHandler for the charts.
 */
public class ChartDataHandler extends AbstractDataHandler {

    /**
     * Mark that the row source reports for a row where the outer (category) group changes. Grouped
     * builders take exactly one data point per row with this mark. In two-group charts such a row
     * also falls through to the series handling, so it counts as a series change too.
     */
    private static final int GROUP_CHANGE_MARK_CATEGORY = 1;

    /**
     * Mark for a row where only the inner (series) group changes. Rows with any other mark,
     * including 0, are skipped by the grouped builders.
     */
    private static final int GROUP_CHANGE_MARK_SERIES = 2;

    /**
     * Group index of the category group. It is passed to getGroup, getGroupValue and
     * getGroupNameValue, and to GroupNameWrapper for labels.
     */
    public static final int TYPE_GROUP_CATEGORY = 0;

    /**
     * Group index of the series group, the second group when the chart has two.
     */
    public static final int TYPE_GROUP_SERIES = 1;

    /**
     * Chart taken from the dataset. It supplies formatting properties (time zone, locale, first
     * day of week), the plot and its category axis, the global color index and the shared map from
     * group values to colors.
     */
    private final Chart2 chart;

    /**
     * Plot style; together with the dataset class it decides which builder createDataset calls.
     */
    private final ChartStyle style;

    /**
     * Chart dataset definition; its class (standard, XY, Gantt, stock) picks the family of
     * JFreeChart dataset built.
     */
    private final BaseDataset dataset;

    /**
     * Color sequence used by getColor. It is filled only when the plot has a color formula or the
     * chart has a group color map, which are also the only situations in which
     * calculateColorSequence reaches getColor.
     */
    private Color[] colors;

    /**
     * Data color formula of the plot; stays null when neither a formula nor a chart color map
     * exists, and calculateColorSequence treats null as "no formula".
     */
    private FormulaField colorFormula;

    // the colors of the groups in the chart
    private ColorFormulaList formulaColors;

    // the values of the groups in the chart
    private GroupNameValuesContainer groupNameValues;

    // 0: one value for all records, 1: a value for each record, 2: values per group
    private int summaryType;

    /**
     * True only when the plot asks for equal colors for equal groups and the chart sits in a group
     * header or footer; it enables use of the chart's shared color map.
     */
    private boolean hasSameColorsForSameGroups = false;

    /**
     * Creates a new ChartDataHandler.
     *
     * @param chartPlot AbstractPlot
     */
    public ChartDataHandler( AbstractPlot chartPlot ) {
        // The base handler receives the engine's renderer plus the groups and summary fields
        // derived from the plot's dataset; these are what getGroup, getGroupCount and getSums
        // return for the rest of this class.
        super( getRenderer( chartPlot ), DatasetUtilities.getGroupsFromDataset( chartPlot.getDataset() ), DatasetUtilities
            .getSumsFromDataset( chartPlot.getDataset() ) );

        style = chartPlot.getStyle();
        this.dataset = chartPlot.getDataset();
        chart = dataset.getChart();

        // Summary mode: 0 yields one value per summary for all rows, 1 yields a value per record,
        // 2 yields values per group change. Every builder branches on this value before it looks
        // at the group count.
        summaryType = DatasetUtilities.getSumType( dataset );

        // A color sequence is needed only if colors will be computed per group, either by a
        // formula or through the chart's shared map; otherwise colors stays null.
        if ( chartPlot.getColorFormula() != null || chart.getMapColorsToGroupValues() != null ) {

            // copy the color sequence
            if ( chartPlot.getColorSequence() != null ) {
                // Array clone, so the plot's own sequence is not shared with this handler; the
                // default sequence is cloned for the same reason.
                colors = chartPlot.getColorSequence().clone();
            } else {
                colors = AbstractPlot.DEFAULT_COLOR_SEQUENCE.clone();
            }

            colorFormula = chartPlot.getColorFormula();
        }

        // Both conditions must hold, so a plot asking for equal colors outside a group header or
        // footer leaves this false.
        hasSameColorsForSameGroups = chartPlot.isSameColorsForSameGroups() && DChartUtilities.isInGroupHeaderFooter( chart );
    }

    /**
     * Static because it is evaluated inside the super(...) call, before instance fields exist; it
     * walks plot, dataset, chart and engine to the renderer.
     */
    private static RendererBase<?> getRenderer( AbstractPlot chartPlot ) {
        return chartPlot.getDataset().getChart().getEngine().renderer;
    }

    /**
     * Builds the JFreeChart dataset for the chart. It returns null when the chart's row range is
     * empty, or when the dataset class matches no builder. Any ReportException is rethrown wrapped
     * with the chart-data error code. The data provider's row position and last-value cache flag
     * are always restored, so the report renderer continues where it was.
     */
    public Dataset getData() throws ReportException {
        Dataset chartDataset = null;
        RendererBase<?> renderer = (RendererBase<?>)getReport();
        ReportDataHandler dataProvider = renderer.getDataProvider();
        // Saved here and restored in the finally block. The chart reads the same provider rows,
        // which moves the provider's position, and the early return for empty data must also
        // restore it.
        int savedRowPos = dataProvider.getRowPosition();
        boolean savedUseLastValueCache = dataProvider.isUseLastValueCache();
        // The last-value cache is switched off while the chart re-reads rows; the saved flag is
        // put back afterwards.
        dataProvider.setUseLastValueCache( false );
        try {
            // Inclusive first and last provider row of the chart's data. For example, 10 and 14
            // describe five rows.
            int[] firstLastRows = ChartUtils.getFirstLastRowOfSubData( chart );
            // Binds every summary field to the innermost chart group before the row source is
            // built and sums are computed.
            completeGroupsImpl();

            // evaluate the data-source from "chart-view"
            setRowSource( FilterRowSource.createSubRowSource( dataProvider.getRowSource(), this, firstLastRows[0],
                firstLastRows[1] ) );

            // if data are empty
            if ( getRowSource() == null || getRowSource().getRowCount() == 0 ) {
                // Empty chart data returns a null dataset; the finally block still restores the
                // provider state.
                BaseUtils.info( "[ChartData] The data source is empty" );
                return null;
            }

            // must the original report data be sorted?
            boolean hasSameData = ChartUtils.hasSameData( chart, renderer ) && summaryType != 1;
            if ( !hasSameData ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Chart] sort and create own dataset." );
                }
                SummaryField[] originalFields = getSums();
                // For a by-summary-order sort with two groups, proxy summary fields are built for
                // the first group's order so they are computed together with the chart's own sums.
                if ( hasBySummaryOrder() && getGroupCount() > 1 ) {
                    BySummaryOrder by = getGroup( 0 ).getBySummaryOrder();
                    if ( by != null ) {
                        int len = by.getSummaryFieldCount();
                        SummaryField[] f = new SummaryField[len];
                        for ( int i = 0; i < len; i++ ) {
                            // Each pass takes the current first field, replaces it with a proxy
                            // appended at the end, and records the proxy. For fields A,B the order
                            // goes A,B then B,A' then A',B', so the proxies keep the given order.
                            SummaryField sf = by.getSummaryField( 0 );
                            sf = ChartUtils.createProxySummaryField( getReport(), chart, sf, "Temporary" );
                            sf.setGroup( getGroup( 0 ) );
                            by.removeSummaryField( 0 );
                            by.addSummaryField( sf );
                            f[i] = sf;
                        }
                        // The sums array becomes proxies followed by the chart's own fields. For
                        // example, 2 proxies and 3 fields give 5 entries, with the chart fields at
                        // indexes 2 to 4.
                        setSums( new SummaryField[len + originalFields.length] );
                        System.arraycopy( f, 0, getSums(), 0, f.length );
                        System.arraycopy( originalFields, 0, getSums(), f.length, originalFields.length );
                    }
                }

                // sort the data-source
                getRowSource().sort();

                // calculate the Summary-values
                if ( getSums() != null && getSums().length > 0 ) {
                    // Fills summaryResults in the same order as getSums(), one store per field;
                    // any other mode value leaves the results untouched.
                    switch ( summaryType ) {
                        case 0:
                            calcSummaryFieldsForAllRecords( getSums() );
                            break;
                        case 1:
                            calcSummaryFieldsForEachRecords( getSums() );
                            break;
                        case 2:
                            calcSummaryFields( getSums() );
                            break;
                    }
                }
                // Once summary values exist, a by-summary-order sort can take effect: the rows are
                // sorted again, and grouped summaries are recomputed because the row positions
                // moved.
                if ( hasBySummaryOrder() && hasSummaryData() ) {
                    getRowSource().sort();
                    calcSummaryFields( getSums() );
                }

                // Fields flagged to show percentages and having value type 6 or 7 get their store
                // replaced by one holding each value's share of the total, see
                // calcProcentageOfObjects.
                for ( int i = 0; i < getSums().length; i++ ) {
                    SummaryField sf = getSums()[i];
                    if ( sf != null && sf.getShowPercentVal() ) {
                        if ( sf.getValueType() == 6 || sf.getValueType() == 7 ) {
                            getSummaryResults()[i] = calcProcentageOfObjects( getSummaryResults()[i], getGroupCount() );
                        }
                    }
                }

                // The proxy fields are dropped again. The chart's own fields come back, and only
                // the trailing stores that belong to them are kept.
                if ( hasBySummaryOrder() && getGroupCount() > 1 ) {
                    setSums( originalFields );
                    Store[] list = new Store[originalFields.length];
                    for ( int i = 0; i < list.length; i++ ) {
                        // Takes the last stores in order. With 5 stores and 3 fields, indexes 2, 3
                        // and 4 become 0, 1 and 2.
                        list[i] = getSummaryResults()[getSummaryResults().length - list.length + i];
                    }
                    setSummaryResults( list );
                    for ( int i = 0; i < getSums().length; i++ ) {
                        getSums()[i].setNameIdx( -1 );
                    }
                }
            } else { // use the original report data (create for each chart an own fields)
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Chart] use the original report data." );
                }
                // Number of rows in the chart's inclusive range; first 10 and last 14 give 5.
                int countRows = firstLastRows[1] - firstLastRows[0] + 1;
                setSummaryResults( new Store[getSums().length] );
                for ( int i = 0; i < getSums().length; i++ ) {
                    Store sf = null; // old sf
                    // Finds the renderer summary equal to this chart field. If none matches, the
                    // result entry for this field stays null.
                    for ( int j = 0; j < renderer.summaryFields.length; j++ ) {
                        if ( ChartUtils.equalSum( getSums()[i], renderer.summaryFields[j] ) ) {
                            sf = dataProvider.getSummaryResults()[j];
                            break;
                        }
                    }
                    if ( sf != null ) {
                        // A singular store holds one value for all rows and can be shared as is.
                        // Running stores are copied into a new store re-indexed from zero, so
                        // renderer row 12 with first row 10 lands at index 2.
                        if ( sf instanceof StoreSingular ) {
                            getSummaryResults()[i] = sf;
                        } else {
                            StoreRunning resultList = new StoreRunning();
                            for ( int j = 0; j < countRows; j++ ) {
                                resultList.addValue( sf.getValue( j + firstLastRows[0] ), j );
                            }
                            getSummaryResults()[i] = resultList;
                        }
                    }
                }

                // Sort should be "by sort order" then sort again (it's done in the footer/header)
                for ( int i = 0; i < getGroupCount(); i++ ) {
                    // For each chart group with sort value 4 that equals a renderer group, the
                    // renderer's computed by-summary values for the chart's row range are copied,
                    // re-indexed from zero, into the chart group's order. Summary data is then
                    // flagged as present.
                    if ( this.getGroup( i ).getSort() == 4 ) {
                        for ( int j = 0; j < renderer.getGroupCount(); j++ ) {
                            if ( ChartUtils.equalGroup( getGroup( i ), renderer.getGroup( j ) ) ) {
                                Object[] allRenderGroupValues = renderer.getGroup( j ).getBySummaryOrder()
                                    .getCalculatedSummaryValues();

                                BySummaryOrder bySummaryOrder = this.getGroup( i ).getBySummaryOrder();

                                Object[] groupValuesOfChart = new Object[countRows];
                                for ( int k = 0; k < countRows; k++ ) {
                                    groupValuesOfChart[k] = allRenderGroupValues[k + firstLastRows[0]];
                                }
                                bySummaryOrder.resetSummaryValues( groupValuesOfChart );

                                setHasSummaryData( true );
                                break;
                            }
                        }
                    }
                }

                getRowSource().handleSortedData();
            }

            // The dataset is built before the colors because calculateColorSequence walks the same
            // row source and summary results and needs the group values in their final order.
            chartDataset = createDataset();
            calculateColorSequence();
        } catch ( ReportException e ) {
            // Wraps the cause with the chart-data error code and no message arguments.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.ChartDataFailed, new Object[] {} );
        } finally {
            dataProvider.setRowPosition( savedRowPos );
            dataProvider.setUseLastValueCache( savedUseLastValueCache );
        }

        return chartDataset;
    }

    @Override
    protected void completeGroupsImpl() {
        // After the base class completes the groups, every summary is bound to the innermost
        // group: group 1 with two groups, group 0 with one, and none is changed when there are no
        // groups.
        super.completeGroupsImpl();

        // the summary fields are bound to the innermost chart group
        Group chartGroup = null;
        if ( getGroupCount() == 2 ) {
            chartGroup = getGroup( 1 );
        } else if ( getGroupCount() == 1 ) {
            chartGroup = getGroup( 0 );
        }

        if ( chartGroup != null ) {
            for ( int i = 0; i < getSums().length; i++ ) {
                // all categories for a group must be used for the summary
                getSums()[i].setGroup( chartGroup );
            }
        }
    }

    /**
     * calculateSummaryFields
     *
     * @param fields SummaryField[]
     * @throws ReportException Exception
     */
    private void calcSummaryFieldsForAllRecords( SummaryField[] fields ) throws ReportException {
        // Aggregates each field once over all chart rows with running totals off, giving one value
        // per field, which the mode 0 builders read at index 0.
        setRowPosition( 0 );
        // A fresh result array replaces any earlier one; its indexes match the given fields.
        setSummaryResults( new Store[fields.length] );

        for ( int i = 0; i < fields.length; i++ ) {
            SummaryField field = fields[i];
            field.setRunningTotal( false );
            getSummaryResults()[i] = getSummaryFieldResult( field );
        }

        setHasSummaryData( true );
        // Resets the position so the next reader of the row source starts at the first row.
        setRowPosition( 0 );
    }

    /**
     * calculateSummaryFieldsForEachRecord
     *
     * @param fields SummaryField[]
     * @throws ReportException Exception
     */
    private void calcSummaryFieldsForEachRecords( SummaryField[] fields ) throws ReportException {
        // Per-record mode with running totals on. For the first listed operation codes the raw
        // field value of each row is copied. The second list gets a single stored 0, the third a
        // single stored 1, and all others are aggregated normally.
        setRowPosition( 0 );
        setSummaryResults( new Store[fields.length] );

        for ( int i = 0; i < fields.length; i++ ) {
            SummaryField field = fields[i];
            field.setRunningTotal( true );
            switch ( field.getSummaryOperation() ) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 13:
                case 14:
                case 17:
                case 19:
                case 20:
                    // Raw per-row values keyed by row position, so builders can read
                    // summaryResults[i].getValue(rowPos) directly.
                    getSummaryResults()[i] = copyValues( field.getField() );
                    break;
                case 2:
                case 3:
                case 7:
                case 8:
                case 11: {
                    // A singular store holding the constant 0 at index 0.
                    StoreSingular countValue = new StoreSingular();
                    countValue.addValue( 0, 0 );
                    getSummaryResults()[i] = countValue;
                }
                    break;
                case 6:
                case 9: {
                    // A singular store holding the constant 1 at index 0.
                    StoreSingular countValue = new StoreSingular();
                    countValue.addValue( 1, 0 );
                    getSummaryResults()[i] = countValue;
                }
                    break;
                default:
                    getSummaryResults()[i] = getSummaryFieldResult( field );
                    break;
            }
        }

        setHasSummaryData( true );
        setRowPosition( 0 );
    }

    /**
     * In the RunningTotolFields all original values (runningTotal) are need. This method copy this values form the original data.
     *
     * @param rawField Field
     * @return StoreRunningAll
     */
    private Store copyValues( Field rawField ) throws ReportException {
        // Walks every row of the chart's row source and stores the field's value under that row's
        // position; the position is reset before and after the walk.
        setRowPosition( 0 );

        StoreRunningAll resultList = new StoreRunningAll();
        RowSource source = getRowSource();

        while ( source.next() ) {
            resultList.addValue( getFieldValueByField( false, rawField ), source.getRowPosition() );
        }

        setRowPosition( 0 );
        return resultList;
    }

    /**
     * Extracts the result from the (temporary) SummaryField
     *
     * @param field SummaryField
     * @throws ReportException Exception
     */
    private Store getSummaryFieldResult( SummaryField field ) throws ReportException {
        // One aggregator per field, sized to the row count. It is fed every row of the chart's row
        // source and then closed with one past the position the source reports after the walk. The
        // summary mode is passed as both mode arguments.
        Aggregator summaryField = new Aggregator( this, getReport().getFormula().getFormulaUtils(), false, getRowCount() );
        setRowPosition( 0 );

        summaryField.addSummaryField( field, summaryType, summaryType );
        summaryField.init();

        RowSource source = getRowSource();

        while ( source.next() ) {
            summaryField.recalculate( summaryType );
        }

        summaryField.done( source.getRowPosition() + 1 );

        setRowPosition( 0 );
        // The aggregator keeps results keyed by field; the entry for this field is returned.
        return summaryField.getResults().get( field );
    }

    /**
     * Create a JFreeChart Dataset from the chart dataset
     */
    private Dataset createDataset() throws ReportException {
        // Dispatch: standard datasets pick polar, pie, continuous number, continuous date or
        // category by style; XY gives scatter or bubble; Gantt and stock have their own builders.
        if ( dataset instanceof StandardDataset ) {
            if ( style instanceof PolarStyle ) {
                return getPolarDataset();
            } else if ( style instanceof PieStyle ) {
                return getPieDataset();
            } else {
                if ( style instanceof ContinuousStyle ) {
                    if ( ( (ContinuousStyle)style ).isNumber() ) {
                        return getContinuousNumberDataset();
                    } else {
                        return getContinuousDateDataset();
                    }
                } else {
                    return getCategoryDataset();
                }
            }
        } else if ( dataset instanceof XYDataset ) {
            return getScatterAndBubbleDataset();
        } else if ( dataset instanceof GanttDataset ) {
            return getGanttIntervalCategoryDataset();
        } else if ( dataset instanceof StockDataset ) {
            return getStockDataset();
        }
        // Dataset classes not listed above produce no JFreeChart dataset.
        return null;
    }

    /**
     * Create a JFreeChart Dataset
     *
     * @return Dataset
     */
    private Dataset getCategoryDataset() throws ReportException {
        // Fill the new dataset
        InetCategoryDataset data2 = null;
        // Percent line styles get a stacked dataset with the percent flag, stacked line styles one
        // without it, and every other style a plain category dataset.
        if ( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            data2 = new StackedCategoryDataset( true );
        } else if ( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            data2 = new StackedCategoryDataset( false );
        } else {
            data2 = new InetCategoryDataset();
        }
        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        // one record for all values or only groups
        if ( summaryType == 0 ) {
            for ( int i = 0; i < summaryResults.length; i++ ) {
                data2.addValue( (Number)summaryResults[i].getValue( 0 ), getSums()[i].getName(), "" );
            }
        } else if ( summaryType == 1 ) {
            int[] groupNumbers = null;
            Comparable<?> label = null;
            // Per-record mode expects the dataset to be a ForEachRecordDataset; the optional label
            // field names each record's category.
            Field labelField = ( (ForEachRecordDataset)dataset ).getLabelField();

            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                // With a label field, the category key is a wrapper around the row position that
                // shows the label field's value. Without one, the row position itself is the key.
                if ( labelField != null ) {
                    GroupNameWrapper gnw = new GroupNameWrapper( this, new Integer( rowPos ), TYPE_GROUP_CATEGORY );
                    gnw.setUseCustomName( true, getFieldValueByField( false, labelField ) );
                    label = gnw;
                } else {
                    label = rowPos;
                }

                // add the value for every series
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    data2.addValue( (Number)summaryResults[i].getValue( rowPos ), getSums()[i].getName(), label );
                }
            }
        } else if ( getGroupCount() == 1 ) {
            while ( source.next() ) {
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY:
                        for ( int i = 0; i < summaryResults.length; i++ ) {
                            data2.addValue( (Number)summaryResults[i].getValue( source.getRowPosition() ), getSums()[i]
                                .getName(), getComparableValue( 0 ) );
                        }
                        break;
                }
            }
        } else if ( getGroupCount() == 2 ) {
            Comparable<?> label = null;
            // Series group sort values 0 and 1 turn on re-sorting. Category labels and distinct
            // series names are collected so the dataset can be rebuilt with the series in that
            // sorted order.
            int sort = this.getGroup( ChartDataHandler.TYPE_GROUP_SERIES ).getSort();
            boolean sort2 = sort == 1 || sort == 0;
            ArrayList<Comparable<?>> rowLabelList = new ArrayList<>();
            ArrayList<Object> columnLabelList = new ArrayList<>();

            while ( source.next() ) {
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    // A category change records the new category label and falls through, so the
                    // same row also adds its series values under that category.
                    case GROUP_CHANGE_MARK_CATEGORY:
                        label = getComparableValue( 0 );
                        if ( sort2 ) {
                            rowLabelList.add( label );
                        }
                    //$FALL-THROUGH$
                    case GROUP_CHANGE_MARK_SERIES:

                        // add the value for every series
                        for ( int i = 0; i < summaryResults.length; i++ ) {
                            // The row key is the series group label and the column key is the
                            // current category label; the value is read at the current row
                            // position.
                            data2.addValue( (Number)summaryResults[i].getValue( source.getRowPosition() ), getComparableValue( 1 ),
                                label );
                        }
                        if ( sort2 ) {
                            // Distinct raw series group names are collected in first-seen order
                            // and sorted later by writeSortedData.
                            Object column = getGroupNameValue( false, TYPE_GROUP_SERIES );
                            if ( !columnLabelList.contains( column ) ) {
                                columnLabelList.add( column );
                            }
                        }
                    // Rows without a category or series mark add nothing.
                    default:
                        break;
                }
            }
            if ( sort2 ) { // calculate the correct data-model for the chart
                data2 = writeSortedData( data2, rowLabelList, columnLabelList );
            }
        }

        return data2;
    }

    /**
     * Write the values to the chart-data
     */
    private InetCategoryDataset writeSortedData( InetCategoryDataset dataset, ArrayList<Comparable<?>> rowKeys,
            ArrayList<?> columnKeysIn ) {
        // Fill the new dataset
        InetCategoryDataset data = null;
        // The same style choice as in getCategoryDataset, so the rebuilt dataset keeps the stacked
        // or percent behaviour.
        if ( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            data = new StackedCategoryDataset( true );
        } else if ( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            data = new StackedCategoryDataset( false );
        } else {
            data = new InetCategoryDataset();
        }
        setRowPosition( 0 );
        ArrayList<Comparable<?>> columnKeys = new ArrayList<>();

        // Series labels are sorted and converted to label strings; series sort value 0 keeps
        // ascending order, anything else reverses it.
        columnKeys = sortLabelsOfSecondGroup( columnKeysIn, this.getGroup( ChartDataHandler.TYPE_GROUP_SERIES )
            .getSort() == 0 );

        // Cells are inserted category by category and, within each, in sorted series order, so the
        // new dataset's key order follows the sort. For categories A,B and series x,y the order is
        // (x,A),(y,A),(x,B),(y,B).
        for ( int i = 0; i < rowKeys.size(); i++ ) {
            for ( int j = 0; j < columnKeys.size(); j++ ) {
                // In the incoming dataset the series labels are row keys and the categories are
                // column keys, so the series label is looked up as a row and the category as a
                // column.
                int extractKey = dataset.getRowIndex( columnKeys.get( j ) );
                int rowKey = dataset.getColumnIndex( rowKeys.get( i ) );
                Number value = null;
                // An index of -1 means that series never appeared in that category. The cell is
                // still added, with a null value, so every category carries every series.
                if ( extractKey != -1 && rowKey != -1 ) {
                    value = dataset.getValue( extractKey, rowKey );
                }
                data.addValue( value, columnKeys.get( j ), rowKeys.get( i ) );
            }
        }

        return data;
    }

    /**
     * Sorts the labels with the row source comparator, then converts each to its display label. A
     * true flag keeps ascending order; false walks the sorted array backwards, so a, b, c becomes
     * c, b, a.
     */
    private ArrayList<Comparable<?>> sortLabelsOfSecondGroup( ArrayList<?> unsortedLabels, boolean reservedOrder ) {
        Object[] labelsArray = unsortedLabels.toArray();
        Arrays.sort( labelsArray, new RowSourceComparator() );
        ArrayList<Comparable<?>> sortLabels = new ArrayList<>( labelsArray.length );

        if ( reservedOrder ) {
            for ( int i = 0; i < labelsArray.length; i++ ) {
                int idx = i;
                sortLabels.add( ChartUtils.convertLabelToString( labelsArray[idx], TYPE_GROUP_SERIES, this ) );
            }
        } else {
            int countElements = labelsArray.length - 1;
            for ( int i = 0; i < labelsArray.length; i++ ) {
                int idx = countElements - i;
                sortLabels.add( ChartUtils.convertLabelToString( labelsArray[idx], TYPE_GROUP_SERIES, this ) );
            }
        }

        return sortLabels;
    }

    private Dataset getContinuousNumberDataset() throws ReportException {
        // Bar and line styles use an XY series collection; any other continuous number style is
        // treated as an area style and uses a table dataset.
        if ( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle ) {
            return getContinuousBarLineNumberDataset();
        } else {
            return getContinuousAreaNumberDataset();
        }
    }

    /**
     * Create a Dataset for continuous bar and line charts with numeric values
     */
    private Dataset getContinuousBarLineNumberDataset() throws ReportException {
        XYSeriesCollection data2 = new XYSeriesCollection();
        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        // one record for all values or only groups
        if ( summaryType == 0 ) {
            // create a series for each calculation
            for ( int i = 0; i < summaryResults.length; i++ ) {
                XYSeries xySeries = new XYSeries( getSums()[i].getName() );
                // Mode 0: one series per summary holding a single point at x = 0.
                xySeries.add( new Double( 0.0D ), (Number)summaryResults[i].getValue( 0 ), false );
                data2.addSeries( xySeries );
            }
        } else if ( summaryType == 1 ) {
            int[] groupNumbers = null;
            int count = 0;

            // Per-record mode: x is the row position. Series i is created on the first row, and
            // getSeries(i) relies on series being created in summary order.
            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                Integer key = new Integer( rowPos );

                // add the value for every series
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    XYSeries xySeries = null;
                    if ( data2.getSeriesCount() <= i ) { // in the first iteration create the series
                        xySeries = new XYSeries( getSums()[i].getName() );
                        data2.addSeries( xySeries );
                    }
                    xySeries = data2.getSeries( i );
                    xySeries.add( key, (Number)summaryResults[i].getValue( rowPos ), false );
                }
                count++;
            }
        } else {
            // A new container records, for each plotted point, the series index, item index and
            // category label, so axis labels can show group names for numeric x values.
            groupNameValues = new GroupNameValuesContainer();

            if ( getGroupCount() == 1 ) {
                int count = 0;

                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY:
                            // add the value for every series
                            for ( int i = 0; i < summaryResults.length; i++ ) {
                                XYSeries xySeries = null;
                                if ( data2.getSeriesCount() <= i ) { // in the first iteration create the series
                                    xySeries = new XYSeries( getSums()[i].getName() );
                                    data2.addSeries( xySeries );
                                }
                                xySeries = data2.getSeries( i );
                                // The group's numeric value is the x coordinate. Non-numeric
                                // groups fall back to their category number, so the third category
                                // becomes 2.0. A null value skips the point and records no label.
                                Number value = getNumberValue( TYPE_GROUP_CATEGORY, count );

                                if ( value != null ) {
                                    // The item index recorded is the series' item count before the
                                    // point is added.
                                    groupNameValues.add(
                                        i,
                                        xySeries.getItemCount(),
                                        getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                                    xySeries.add( value, (Number)summaryResults[i].getValue( source.getRowPosition() ), false );
                                }
                            }
                            count++;
                            break;
                    }
                }
            } else if ( getGroupCount() == 2 ) {
                // Two groups: the x value set on a category change row carries over to the
                // following series rows of the same category. A null value skips those rows
                // through continue, which moves to the next row.
                Number value = null;
                int count = 0;
                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY:
                            value = getNumberValue( TYPE_GROUP_CATEGORY, count );
                        case GROUP_CHANGE_MARK_SERIES: {
                            if ( value == null ) {
                                continue;
                            }

                            // find or create the series
                            int indexSeries = data2.getSeriesCount();
                            XYSeries xySeries = null;
                            boolean isFound = false;
                            Comparable<?> seriesKey = getComparableValue( TYPE_GROUP_SERIES );
                            for ( int i = 0; i < data2.getSeriesCount(); i++ ) {
                                if ( seriesKey.equals( data2.getSeriesKey( i ) ) ) {
                                    isFound = true;
                                    indexSeries = i;
                                    xySeries = data2.getSeries( indexSeries );
                                    break;
                                }
                            }
                            if ( !isFound ) {
                                xySeries = new XYSeries( seriesKey );
                                data2.addSeries( xySeries );
                            }

                            groupNameValues.add(
                                indexSeries,
                                xySeries.getItemCount(),
                                getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                            // Only the first summary's value is plotted when two groups are
                            // present; the series group value names the series.
                            xySeries.add( value, (Number)summaryResults[0].getValue( source.getRowPosition() ),
                                false );
                            count++;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        return data2;
    }

    private Dataset getContinuousAreaNumberDataset() throws ReportException {
        // Table dataset for area styles; its series are created with autosort on and duplicate x
        // values off, as that dataset requires.
        DefaultTableXYDataset data2 = new DefaultTableXYDataset();
        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        if ( this.summaryType == 0 ) {
            // create a series for each calculation
            for ( int i = 0; i < summaryResults.length; i++ ) {
                XYSeries xySeries = new XYSeries( getSums()[i].getName(), true, false );
                // Mode 0: one series per summary with a single point at x = 0.
                xySeries.add( new Double( 0.D ), (Number)summaryResults[i].getValue( 0 ), false );
                data2.addSeries( xySeries );
            }
        } else if ( this.summaryType == 1 ) {
            int[] groupNumbers = null;
            int count = 0;
            ArrayList<XYSeries> xySeriesList = new ArrayList<>();

            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                Integer key = new Integer( rowPos );

                // add the value for every series
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    XYSeries xySeries = null;
                    String seriesKey = getSums()[i].getName();
                    // Series are looked up by summary name in a local list, created when missing,
                    // and added to the dataset only after all points are in.
                    for ( int j = 0; j < xySeriesList.size(); j++ ) {
                        if ( seriesKey.equals( xySeriesList.get( j ).getKey() ) ) {
                            xySeries = xySeriesList.get( j );
                            break;
                        }
                    }

                    if ( xySeries == null ) { // in the first call create the series
                        xySeries = new XYSeries( seriesKey, true, false );
                        xySeriesList.add( xySeries );
                    }
                    xySeries.add( key, (Number)summaryResults[i].getValue( rowPos ), false );
                }
            }

            for ( XYSeries xySeries : xySeriesList ) {
                data2.addSeries( xySeries );
            }
        } else {
            // A new group-name container, filled the same way as for bar and line charts.
            groupNameValues = new GroupNameValuesContainer();

            if ( getGroupCount() == 1 ) {
                int count = 0;
                ArrayList<XYSeries> xySeriesList = new ArrayList<>();

                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY:
                            // add the value for every series
                            for ( int i = 0; i < summaryResults.length; i++ ) {
                                XYSeries xySeries = null;
                                String seriesKey = getSums()[i].getName();
                                for ( int j = 0; j < xySeriesList.size(); j++ ) {
                                    if ( seriesKey.equals( xySeriesList.get( j ).getKey() ) ) {
                                        xySeries = xySeriesList.get( j );
                                        break;
                                    }
                                }

                                if ( xySeries == null ) { // in the first iteration create the series
                                    xySeries = new XYSeries( seriesKey, true, false );
                                    xySeriesList.add( xySeries );
                                }
                                // Non-numeric groups use the category number as x, and null values
                                // are skipped, as in getContinuousBarLineNumberDataset.
                                Number value = getNumberValue( TYPE_GROUP_CATEGORY, count );
                                if ( value != null ) {
                                    groupNameValues.add(
                                        i,
                                        xySeries.getItemCount(),
                                        getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                                    xySeries.add( value, (Number)summaryResults[i].getValue( source.getRowPosition() ), false );
                                }
                            }
                            count++;
                            break;
                    }
                }

                for ( XYSeries xySeries : xySeriesList ) {
                    data2.addSeries( xySeries );
                }
            } else if ( getGroupCount() == 2 ) {
                Number value = null;
                int count = 0;
                ArrayList<XYSeries> xySeriesList = new ArrayList<>();
                // Maps consecutive indexes to category labels, only for categories with a non-null
                // x value; the same map is later registered once per series.
                HashMap<Integer, String> groupNames = new HashMap<>();
                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY: {
                            value = getNumberValue( TYPE_GROUP_CATEGORY, count );
                            if ( value != null ) {
                                // The key is the map's size before insertion, so the first
                                // labelled category gets 0, the next 1, and so on.
                                groupNames.put( groupNames.size(), getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                            }
                        }
                        case GROUP_CHANGE_MARK_SERIES: {
                            if ( value == null ) {
                                continue;
                            }

                            XYSeries xySeries = null;
                            // Series are keyed by the series group value and created on first
                            // sight; only the first summary's value is plotted.
                            Comparable<?> seriesKey = getComparableValue( TYPE_GROUP_SERIES );
                            for ( int i = 0; i < xySeriesList.size(); i++ ) {
                                if ( seriesKey.equals( xySeriesList.get( i ).getKey() ) ) {
                                    xySeries = xySeriesList.get( i );
                                    break;
                                }
                            }
                            if ( xySeries == null ) {
                                xySeries = new XYSeries( seriesKey, true, false );
                                xySeriesList.add( xySeries );
                            }

                            xySeries.add( value, (Number)summaryResults[0].getValue( source.getRowPosition() ), true );
                            count++;
                        }
                        default:
                            break;
                    }
                }
                for ( int i = 0; i < xySeriesList.size(); i++ ) {
                    // Each series gets the same category label map.
                    groupNameValues.addSeries( groupNames );
                }
                for ( XYSeries xySeries : xySeriesList ) {
                    data2.addSeries( xySeries );
                }
            }
        }
        // Updates the table so each series has an entry for every x value that occurs in any
        // series, keeping the table's columns aligned.
        data2.updateXPoints();
        return data2;
    }

    /**
     * Evaluates the Date-Values for the Dataset
     */
    private Dataset getContinuousDateDataset() throws ReportException {
        // Bar and line styles use a time series collection; other continuous date styles use a
        // time table.
        if ( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle ) {
            return getContinuousBarLineDateDataset();
        } else {
            return getContinuousAreaDateDataset();
        }
    }

    private Dataset getContinuousBarLineDateDataset() throws ReportException {
        FormatingProperties formatingProperties = ChartUtils.getFormatingProperties( chart );
        // The collection uses the chart's time zone, locale and first day of week, so periods are
        // computed the way the chart displays them.
        TimeSeriesCollection data2 = new TimeSeriesCollection( null, formatingProperties.getTimeZone(), formatingProperties
            .getLocale(), formatingProperties.getFirstDayOfWeek() );
        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        if ( summaryType == 0 ) {
            // create a series for each calculation
            for ( int i = 0; i < summaryResults.length; i++ ) {
                TimeSeries timeSeries = getTimeSeries( getSums()[i].getName(), 0 );
                // Mode 0: one series per summary with a single daily point at the epoch.
                timeSeries.add( new Day( new Date( 0 ) ), (Number)summaryResults[i].getValue( 0 ), false );
                data2.addSeries( timeSeries );
            }
        } else if ( summaryType == 1 ) {
            int count = 0;
            while ( source.next() ) {
                int rowPos = source.getRowPosition();

                // add the value for every series
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    TimeSeries timeSeries = null;
                    if ( data2.getSeriesCount() <= i ) { //in the first iteration create series
                        timeSeries = getTimeSeries( getSums()[i].getName(), 0 );
                        data2.addSeries( timeSeries );
                    }
                    timeSeries = data2.getSeries( i );
                    // Per-record mode turns each row position into a day after the epoch, so row 3
                    // becomes 3 × 86,400,000 ms. The 24L keeps the product in long arithmetic.
                    timeSeries.add( new Day( new Date( rowPos * 24L * 60 * 60 * 1000 ) ), (Number)summaryResults[i].getValue(
                        rowPos ), false );
                }
                count++;
            }
        } else {
            groupNameValues = new GroupNameValuesContainer();
            // The first group's section setting picks the period class (day, week, month, and so
            // on) of every point and series.
            Group group = getGroup( 0 );
            if ( getGroupCount() == 1 ) {
                int count = 0;
                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY:
                            // add the value for every series
                            Date value = getDateValue( TYPE_GROUP_CATEGORY, count );
                            if ( value == null ) {
                                continue;
                            }

                            for ( int i = 0; i < summaryResults.length; i++ ) {
                                TimeSeries timeSeries = null;
                                if ( data2.getSeriesCount() <= i ) {
                                    // A series' period class must match the periods added to it,
                                    // so the series is created with the same section as the
                                    // points.
                                    timeSeries = getTimeSeries( getSums()[i].getName(), group.getSectionWillBePrinted() );
                                    data2.addSeries( timeSeries );
                                }
                                timeSeries = data2.getSeries( i );
                                timeSeries.add( getRegularTimePeriod( value, group.getSectionWillBePrinted() ), (Number)summaryResults[i]
                                    .getValue( source.getRowPosition() ), false );
                                // Unlike the number datasets, the recorded item index is the
                                // category number, not the series' item count.
                                groupNameValues.add( i, count, getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                            }
                            count++;
                            break;
                    }
                }
            } else if ( getGroupCount() == 2 ) {
                // Two groups: the period computed on a category change row carries over to its
                // series rows; rows before the first valid period are skipped through continue.
                RegularTimePeriod period = null;
                int count = 0;
                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY: {
                            Date value = getDateValue( TYPE_GROUP_CATEGORY, count );
                            if ( value != null ) {
                                period = getRegularTimePeriod( value, group.getSectionWillBePrinted() );
                            }
                        }
                        case GROUP_CHANGE_MARK_SERIES:
                            if ( period == null ) {
                                continue;
                            }

                            int indexSeries = data2.getSeriesCount();
                            TimeSeries timeSeries = null;
                            boolean isFound = false;
                            Comparable<?> seriesKey = getComparableValue( TYPE_GROUP_SERIES );
                            for ( int i = 0; i < data2.getSeriesCount(); i++ ) {
                                if ( seriesKey.equals( data2.getSeriesKey( i ) ) ) {
                                    isFound = true;
                                    indexSeries = i;
                                    timeSeries = data2.getSeries( i );
                                    break;
                                }
                            }
                            if ( !isFound ) {
                                // A new series is named by the series group value and uses the
                                // same period class as the points added to it.
                                timeSeries = getTimeSeries( seriesKey.toString(), group.getSectionWillBePrinted() );
                                data2.addSeries( timeSeries );
                            }
                            timeSeries.add( period, (Number)summaryResults[0].getValue( source.getRowPosition() ),
                                false );
                            // The point was just added, so its item index is the item count minus
                            // one.
                            groupNameValues.add(
                                indexSeries,
                                timeSeries.getItemCount() - 1,
                                getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                            count++;
                        default:
                            break;
                    }
                }
            }
            // Only for the plain line-date style are series whose summary operation breaks to zero
            // wrapped as histogram series together with their label map; all other series are kept
            // as they are.
            if ( style == ContinuousLineStyle.LINE_DATE ) {
                TimeSeriesCollection data3 = new TimeSeriesCollection( null, formatingProperties.getTimeZone(), formatingProperties
                    .getLocale(), formatingProperties.getFirstDayOfWeek() );
                for ( int i = 0; i < data2.getSeriesCount(); i++ ) {
                    if ( isBreakToZeroOperation( i ) ) {
                        data3.addSeries( new HistogramTimeSeries( data2.getSeries( i ), groupNameValues.getSeries( i ) ) );
                    } else {
                        data3.addSeries( data2.getSeries( i ) );
                    }
                }
                return data3;
            }
        }

        return data2;
    }

    /**
     * Decides per series whether gaps should drop to zero. With one group each series belongs to
     * its own summary, otherwise all series come from the first summary. Operation codes 0, 6 and
     * 9 return true.
     */
    private boolean isBreakToZeroOperation( int seriesIndex ) {
        int operation = 0;
        if ( getGroupCount() == 1 ) {
            operation = getSums()[seriesIndex].getSummaryOperation();
        } else {
            operation = getSums()[0].getSummaryOperation();
        }
        return operation == 0 || operation == 6 || operation == 9;
    }

    private Dataset getContinuousAreaDateDataset() throws ReportException {
        // Time table for area date styles; add(period, y, series name, notify) puts one cell per
        // period and series.
        TimeTableXYDataset data2 = new TimeTableXYDataset();
        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        if ( summaryType == 0 ) {
            for ( int i = 0; i < summaryResults.length; i++ ) {
                // Mode 0: each summary adds one value at the epoch day, under its own name as
                // series key.
                data2.add( new Day( new Date( 0 ) ), (Number)summaryResults[i].getValue( 0 ), getSums()[i].getName(), true );
            }
        } else if ( summaryType == 1 ) {
            int count = 0;
            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    // Per-record mode: row position n becomes the day n days after the epoch, one
                    // value per summary.
                    data2.add( new Day( new Date( rowPos * 24L * 60 * 60 * 1000 ) ), (Number)summaryResults[i].getValue( rowPos ),
                        getSums()[i].getName(), true );
                }
                count++;
            }
        } else {
            Group group = getGroup( 0 );
            groupNameValues = new GroupNameValuesContainer();

            if ( getGroupCount() == 1 ) {
                int count = 0;
                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        // One group: each category row with a valid date adds a value per summary
                        // at that period and records the category label under the category number.
                        case GROUP_CHANGE_MARK_CATEGORY: {
                            Date value = getDateValue( TYPE_GROUP_CATEGORY, count );
                            if ( value == null ) {
                                continue;
                            }

                            for ( int i = 0; i < summaryResults.length; i++ ) {
                                data2.add(
                                    getRegularTimePeriod( value, group.getSectionWillBePrinted() ),
                                    (Number)summaryResults[i].getValue( source.getRowPosition() ),
                                    getSums()[i].getName(),
                                    true );
                                groupNameValues.add( i, count, getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                            }
                            count++;
                        }
                        default:
                            break;
                    }
                }
            } else if ( getGroupCount() == 2 ) {
                RegularTimePeriod period = null;
                int count = 0;
                while ( source.next() ) {
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY: {
                            Date value = getDateValue( TYPE_GROUP_CATEGORY, count );
                            if ( value != null ) {
                                period = getRegularTimePeriod( value, group.getSectionWillBePrinted() );
                            }
                        }
                        //$FALL-THROUGH$
                        case GROUP_CHANGE_MARK_SERIES: {
                            if ( period == null ) {
                                continue;
                            }

                            // The series key is the series group value as text; the value is added
                            // first and the series index is then searched by key, falling back to
                            // 0.
                            String seriesKey = getComparableValue( TYPE_GROUP_SERIES ).toString();
                            data2.add( period, (Number)summaryResults[0].getValue( source.getRowPosition() ), seriesKey, true );
                            int indexSeries = 0;
                            for ( int j = 0; j < data2.getSeriesCount(); j++ ) {
                                if ( data2.getSeriesKey( j ).equals( seriesKey ) ) {
                                    indexSeries = j;
                                    break;
                                }
                            }
                            // The recorded item index is the table's last item index after the
                            // add.
                            groupNameValues.add( indexSeries, data2.getItemCount() - 1, getComparableValue( TYPE_GROUP_CATEGORY )
                                .toString() );
                            count++;
                        }
                        default:
                            break;
                    }
                }
            }
            // Grouped area data is passed through the histogram step, which inserts zero points
            // for break-to-zero series.
            data2 = getHistogramAreaDataset( data2 );
        }
        return data2;
    }

    /**
     * Copies the time table into one that uses the chart's time zone and locale. For break-to-zero
     * series it adds a zero at the period just before and just after each value whose neighbour is
     * not adjacent. Monthly items Jan and Apr become Jan, Feb 0, Mar 0, Apr. Label indexes are
     * renumbered to the new positions.
     */
    private TimeTableXYDataset getHistogramAreaDataset( TimeTableXYDataset dataset ) {
        FormatingProperties formatingProperties = ChartUtils.getFormatingProperties( chart );
        TimeTableXYDataset data3 = new TimeTableXYDataset( formatingProperties.getTimeZone(), formatingProperties.getLocale() );
        for ( int i = 0; i < dataset.getSeriesCount(); i++ ) {
            HashMap<Integer, String> groupNames = groupNameValues.getSeries( i );
            HashMap<Integer, String> groupNamesNew = null;
            int newCount = 0;
            // The loop runs over the table's item count, which is the same for every series.
            for ( int j = 0; j < dataset.getItemCount(); j++ ) {
                if ( isBreakToZeroOperation( i ) ) {
                    RegularTimePeriod timePeriod = (RegularTimePeriod)dataset.getTimePeriod( j );
                    if ( j > 0 ) {
                        RegularTimePeriod previousPeriod = timePeriod.previous();
                        // A gap is present when the previous item's period lies before the period
                        // immediately preceding this one.
                        if ( dataset.getTimePeriod( j - 1 ).compareTo( previousPeriod ) < 0 ) {
                            // The counter advances only when the zero point adds a new period. If
                            // the previous value's trailing zero already sits on that period, the
                            // slot is shared.
                            if ( !previousPeriod.equals( data3.getTimePeriod( data3.getItemCount() - 1 ) ) ) {
                                newCount++;
                            }
                            data3.add( previousPeriod, 0D, (String)dataset.getSeriesKey( i ), true );
                        }
                    }
                    Integer key = j;
                    // Labels are moved from the item index of the incoming table to the running
                    // index newCount, so they still point at the same value after zeros are
                    // inserted.
                    if ( groupNames.containsKey( key ) ) {
                        String groupName = groupNames.get( key );
                        if ( groupNamesNew == null ) {
                            groupNamesNew = new HashMap<>();
                        }
                        groupNamesNew.put( newCount, groupName );
                    }
                    data3.add( dataset.getTimePeriod( j ), dataset.getY( i, j ), (String)dataset.getSeriesKey( i ), true );
                    newCount++;
                    if ( j < dataset.getItemCount() - 1 ) {
                        RegularTimePeriod nextPeriod = timePeriod.next();
                        // A gap after this item is present when the next item's period lies beyond
                        // the period immediately following this one; a zero is then added at that
                        // following period.
                        if ( dataset.getTimePeriod( j + 1 ).compareTo( nextPeriod ) > 0 ) {
                            if ( !nextPeriod.equals( data3.getTimePeriod( data3.getItemCount() - 1 ) ) ) {
                                newCount++;
                            }
                            data3.add( nextPeriod, 0D, (String)dataset.getSeriesKey( i ), true );
                        }
                    }
                } else {
                    data3.add( dataset.getTimePeriod( j ), dataset.getY( i, j ), (String)dataset.getSeriesKey( i ), true );
                }
            }
            // The existing label map is cleared and refilled in place, so the group-name container
            // sees the renumbered indexes; series with no labels keep their map unchanged.
            if ( groupNamesNew != null ) {
                groupNames.keySet().clear();
                groupNames.putAll( groupNamesNew );
            }
        }

        return data3;
    }

    /**
     * Builds a period for the current time only to obtain its class. The series then accepts
     * periods of exactly that class, the same one getRegularTimePeriod returns for this section.
     */
    private TimeSeries getTimeSeries( String title, int section ) {
        RegularTimePeriod timePeriod = getRegularTimePeriod( new Date(), section );
        return new TimeSeries( title, timePeriod.getClass() );
    }

    /**
     * Maps the group section to a period type using the chart's time zone and locale: 0 day, 1 to
     * 3 week, 4 and 6 month, 5 quarter, 7 year, 8 second, 9 minute, 10 and 11 hour; any other
     * value falls back to day.
     */
    private RegularTimePeriod getRegularTimePeriod( Date dateValue, int section ) {
        FormatingProperties formatingProperties = ChartUtils.getFormatingProperties( chart );
        switch ( section ) {
            case 0:
                return new Day( dateValue, formatingProperties.getTimeZone() );
            case 1:
                return new Week( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties
                    .getFirstDayOfWeek() );
            case 2:
                return new Week( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties
                    .getFirstDayOfWeek() );
            case 3:
                return new Week( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties
                    .getFirstDayOfWeek() );
            case 4:
                return new Month( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
            case 5:
                return new Quarter( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
            case 6:
                return new Month( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
            case 7:
                return new Year( dateValue, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
            case 8:
                return new Second( dateValue, formatingProperties.getTimeZone() );
            case 9:
                return new Minute( dateValue, formatingProperties.getTimeZone() );
            case 10:
                return new Hour( dateValue, formatingProperties.getTimeZone() );
            case 11:
                return new Hour( dateValue, formatingProperties.getTimeZone() );
        }
        return new Day( dateValue, formatingProperties.getTimeZone() );
    }

    private Dataset getPolarDataset() throws ReportException {
        // The stacked polar style makes the dataset stack series values.
        boolean isStacked = style.equals( PolarStyle.POLAR_STACKED );
        PolarXYDataset data2 = new PolarXYDataset( isStacked );

        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        if ( summaryType == 0 ) {
            // create a series for each calculation
            for ( int i = 0; i < summaryResults.length; i++ ) {
                XYSeries xySeries = new XYSeries( getSums()[i].getName() );
                // Mode 0: each summary becomes a series with one point, x being the summary value
                // and y zero.
                xySeries.add( (Number)summaryResults[i].getValue( 0 ), new Double( 0.D ) );
                data2.addSeries( xySeries );
            }
        } else if ( summaryType == 1 ) {
            for ( int i = 0; i < summaryResults.length; i++ ) {
                int count = 0;
                // create a series for each calculation
                XYSeries xySeries = new XYSeries( getSums()[i].getName() );
                // Per-record mode: each summary re-walks all rows and places row n at the angle
                // ChartUtils computes for n out of the row count. Categories are labelled "0" to
                // "n-1".
                double countRows = source.getRowCount();
                setRowPosition( 0 );
                while ( source.next() ) {
                    int rowPos = source.getRowPosition();
                    xySeries.add( ChartUtils.getRadianValue( rowPos, countRows ), (Number)summaryResults[i].getValue( rowPos ) );
                }
                data2.addSeries( xySeries );
            }
            String[] labels = new String[source.getRowCount()];
            for ( int i = 0; i < labels.length; i++ ) {
                labels[i] = String.valueOf( i );
            }
            data2.setCategories( labels );
        } else if ( getGroupCount() == 1 ) {
            // First pass over the rows collects category labels, which gives the number of
            // categories used to spread the angles.
            StringList labelList = new StringList();
            while ( source.next() ) {
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY:
                        labelList.addElement( getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                        break;
                }
            }

            double countRows = labelList.size();
            for ( int i = 0; i < summaryResults.length; i++ ) {
                int count = 0;
                XYSeries xySeries = new XYSeries( getSums()[i].getName() );
                setRowPosition( 0 );
                // Second pass per summary: the k-th category row is placed at the angle for k out
                // of the category count, so categories are spaced evenly regardless of row
                // positions.
                int count2 = 0;
                while ( source.next() ) {
                    int rowPos = source.getRowPosition();
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY:
                            xySeries.add(
                                ChartUtils.getRadianValue( count2++, countRows ),
                                (Number)summaryResults[i].getValue( rowPos ) );
                    }
                }
                data2.addSeries( xySeries );
            }
            data2.setCategories( labelList.toArray() );
        } else if ( getGroupCount() == 2 ) {
            StringList labels = new StringList();
            ArrayList<Comparable<?>> seriesList = new ArrayList<>();
            IntList groupNumbers = new IntList();
            IntList rowNumbers = new IntList();
            // Starts at -1 so the first category change makes it 0. For rows cat A/x, A/y, B/x the
            // recorded category numbers are 0, 0 and 1.
            int countSeries = -1; // is also the groupNumber
            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY:
                        // A category change row also falls through to record its series entry, so
                        // each category's first series is not lost.
                        labels.addElement( getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                        countSeries++;
                    case GROUP_CHANGE_MARK_SERIES:
                        seriesList.add( getComparableValue( TYPE_GROUP_SERIES ) );
                        rowNumbers.addElement( rowPos );
                        groupNumbers.addElement( countSeries );
                        break;
                }
            }
            setRowPosition( 0 );

            double countRows = labels.size();
            for ( int i = 0; i < seriesList.size(); i++ ) {
                // Finds the series for this key or appends a new one, then adds the first
                // summary's value at the angle of the row's category.
                XYSeries xySeries = getSeries( seriesList.get( i ), data2 );
                int rowPos = rowNumbers.elementAt( i );
                xySeries.add(
                    ChartUtils.getRadianValue(
                        groupNumbers.elementAt( i ),
                        countRows ),
                        (Number)summaryResults[0].getValue( rowPos ) );
            }
            // the x-values of all categories
            Double[] values = new Double[labels.size()];
            for ( int i = 0; i < countRows; i++ ) {
                values[i] = ChartUtils.getRadianValue( i, countRows );
            }

            // add 0-values if the XYSeries has no value for a special group
            for ( int i = 0; i < data2.getSeriesCount(); i++ ) {
                XYSeries series = data2.getSeries( i );
                for ( int j = 0; j < values.length; j++ ) {
                    if ( !ChartUtils.containsXYSeries( series, values[j] ) ) {
                        series.add( values[j], new Double( 0 ) );
                    }
                }
            }
            data2.setCategories( labels.toArray() );
        }

        return data2;
    }

    /**
     * Create a Dataset for scatter and bubble charts
     */
    private Dataset getScatterAndBubbleDataset() throws ReportException {
        // The scatter style uses a scatter dataset; every other XY style uses a bubble dataset
        // with a z value.
        boolean isScatterPlot = style.equals( XYStyle.SCATTER );
        InetSeriesDataset data2 = null;
        if ( isScatterPlot ) {
            data2 = new ScatterXYDataset();
        } else {
            data2 = new BubbleXYZDataset();
        }
        setRowPosition( 0 );

        RowSource source = getRowSource();

        // one record for all values or only groups
        if ( summaryType == 0 ) {
            // Mode 0: one series titled with the chart's header title and one point from the first
            // stored values.
            XYSeries xySeries = ChartUtils.createSeries(
                isScatterPlot,
                ChartRenderer.getTitleResult( chart.getHeaderTitle() ) );
            appendToSeries( isScatterPlot, xySeries, getSummaryResults(), 0 );
            data2.addSeries( xySeries );
        } else if ( summaryType == 1 ) {
            // Per-record mode: one series per row, keyed by row position, with one point from that
            // row's values.
            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                XYSeries xySeries = ChartUtils.createSeries( isScatterPlot, new Integer( rowPos ) );

                appendToSeries( isScatterPlot, xySeries, getSummaryResults(), rowPos );
                data2.addSeries( xySeries );
            }
        } else if ( getGroupCount() == 1 ) {
            while ( source.next() ) {
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY:
                        XYSeries xySeries = ChartUtils.createSeries(
                            isScatterPlot,
                            getComparableValue( TYPE_GROUP_CATEGORY ).toString() );

                        appendToSeries( isScatterPlot, xySeries, getSummaryResults(), source.getRowPosition() );
                        data2.addSeries( xySeries );
                        break;
                }
            }
        }
        return (Dataset)data2;
    }

    /**
     * Creates the Dataset for Gantt charts
     *
     * @return TaskSeriesCollection
     */
    private Dataset getGanttIntervalCategoryDataset() throws ReportException {
        // Task collection for Gantt charts; tasks are built from the first two summaries as start
        // and end dates.
        TaskSeriesCollection data2 = new TaskSeriesCollection();
        setRowPosition( 0 );
        RowSource source = getRowSource();

        // one record for all values or only groups
        if ( summaryType == 1 ) {
            // Per-record mode: a single series with one task per row, titled by the row position.
            TaskSeries taskSeries = new TaskSeries( "Gantt" );

            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                appendToTaskSeries( taskSeries, getSummaryResults(), String.valueOf( rowPos ), rowPos );
            }
            data2.add( taskSeries );
        } else if ( getGroupCount() == 1 ) {
            Field groupDefinition = getGroup( 0 ).getField();
            String previous = "";
            String fieldName = "";
            // The series is named by the group field: a database field uses its short name, other
            // fields their name.
            if ( groupDefinition instanceof DatabaseField ) {
                fieldName = ( (DatabaseField)groupDefinition ).getShortName();
            } else {
                fieldName = groupDefinition.getName();
            }
            TaskSeries taskSeries = new TaskSeries( fieldName );

            while ( source.next() ) {
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    // One group: each category row adds a task titled by the category label; this
                    // case then falls into the default break.
                    case GROUP_CHANGE_MARK_CATEGORY: {
                        appendToTaskSeries(
                            taskSeries,
                            getSummaryResults(),
                            getComparableValue( TYPE_GROUP_CATEGORY ).toString(),
                            source.getRowPosition() );
                    }
                    default:
                        break;
                }
            }
            data2.add( taskSeries );
        } else if ( getGroupCount() == 2 ) {
            TaskSeries taskSeries = null;
            while ( source.next() ) {
                switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                    // Two groups: each category change starts a new task series named by the
                    // category; execution falls into the default branch, so that row and every
                    // following row append a task titled by its series group value.
                    case GROUP_CHANGE_MARK_CATEGORY: {
                        taskSeries = new TaskSeries( getComparableValue( TYPE_GROUP_CATEGORY ).toString() );
                        data2.add( taskSeries );
                    }
                    default:
                        appendToTaskSeries(
                            taskSeries,
                            getSummaryResults(),
                            getComparableValue( TYPE_GROUP_SERIES ).toString(),
                            source.getRowPosition() );
                }
            }
        }

        // With an inverted category axis, the series order and the task order inside each series
        // are both reversed, built into a new collection.
        if ( ( (GanttPlot)chart.getPlot() ).getCategoryAxis().isInverseOrder() ) {
            TaskSeriesCollection data3 = new TaskSeriesCollection();
            for ( int i = data2.getSeriesCount() - 1; i >= 0; i-- ) {
                TaskSeries temp = data2.getSeries( i );
                TaskSeries temp2 = new TaskSeries( (String)temp.getKey() );
                List<?> items = temp.getTasks();
                for ( int j = items.size() - 1; j >= 0; j-- ) {
                    temp2.add( (Task)items.get( j ) );
                }
                data3.add( temp2 );
            }
            return data3;
        }

        return data2;
    }

    /**
     * creates the Datasets for stock charts.
     *
     * @return StockCategoryDataset
     */
    private Dataset getStockDataset() throws ReportException {
        // The high-low style needs only high and low lists; the open and close lists stay null and
        // copyStockValue skips them.
        boolean isHighLow = style.equals( StockStyle.STOCK_HIGH_LOW );

        // variables for the values
        ArrayList<Number> highValueList = new ArrayList<>();
        ArrayList<Number> lowValueList = new ArrayList<>();
        ArrayList<Number> openValueList = null;
        ArrayList<Number> closeValueList = null;
        if ( !isHighLow ) {
            openValueList = new ArrayList<>();
            closeValueList = new ArrayList<>();
        }
        ArrayList<Comparable<?>> datesList = new ArrayList<>();

        setRowPosition( 0 );
        RowSource source = getRowSource();

        // one record for all values or only groups
        if ( summaryType == 0 ) {
            // Mode 0: one category with an empty label and the values at index 0.
            datesList.add( "" );
            copyStockValue( 0, getSummaryResults(), highValueList, lowValueList, openValueList, closeValueList );
        } else if ( summaryType == 1 ) {
            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                // Per-record mode: the row position is the category key.
                datesList.add( new Integer( rowPos ) );
                copyStockValue( rowPos, getSummaryResults(), highValueList, lowValueList, openValueList, closeValueList );
            }
        } else if ( getGroupCount() == 1 ) {
            while ( source.next() ) {
                int rowPos = source.getRowPosition();
                switch ( source.getGroupChangeMarksElement( rowPos ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY:
                        // One group: one category per category change row, keyed by its group
                        // label.
                        datesList.add( getComparableValue( TYPE_GROUP_CATEGORY ) );
                        copyStockValue(
                            rowPos,
                            getSummaryResults(),
                            highValueList,
                            lowValueList,
                            openValueList,
                            closeValueList );
                        break;
                }
            }
        }

        // Each value array holds exactly one series, the stock series.
        Number[][] highValues = new Number[1][];
        Number[][] lowValues = new Number[1][];
        Number[][] openValues = new Number[1][];
        Number[][] closeValues = new Number[1][];

        ArrayList<Number> tempArrayList[] = null;
        if ( isHighLow ) {
            // Raw array creation, since Java cannot create arrays of a generic type; the same
            // lists are referenced, not copied.
            tempArrayList = new ArrayList[] {
                highValueList, lowValueList
            };
        } else {
            tempArrayList = new ArrayList[] {
                highValueList, lowValueList, openValueList, closeValueList
            };
        }

        ArrayList<Number>[] inArrayList = tempArrayList;

        // With an inverted category axis each value list and the category keys are reversed into
        // new lists, so values stay matched to their categories.
        if ( ( (StockPlot)chart.getPlot() ).getCategoryAxis().isInverseOrder() ) {
            for ( int i = 0; i < tempArrayList.length; i++ ) {
                ArrayList<Number> temp = new ArrayList<>( inArrayList[i].size() );
                for ( int j = inArrayList[i].size() - 1; j >= 0; j-- ) {
                    temp.add( inArrayList[i].get( j ) );
                }
                inArrayList[i] = temp;
            }

            ArrayList<Comparable<?>> temp2 = new ArrayList<>( datesList.size() );
            for ( int j = datesList.size() - 1; j >= 0; j-- ) {
                temp2.add( datesList.get( j ) );
            }
            datesList = temp2;
        }

        IntervalCategoryTable data = null;
        if ( isHighLow ) {
            // The table takes the high and low arrays, plus open and close for the full style, and
            // its single series key is the first summary's name.
            highValues[0] = inArrayList[0].toArray( new Number[inArrayList[0].size()] );
            lowValues[0] = inArrayList[1].toArray( new Number[inArrayList[1].size()] );
            data = new IntervalCategoryTable( highValues, lowValues );
        } else {
            highValues[0] = inArrayList[0].toArray( new Number[inArrayList[0].size()] );
            lowValues[0] = inArrayList[1].toArray( new Number[inArrayList[1].size()] );
            openValues[0] = inArrayList[2].toArray( new Number[inArrayList[2].size()] );
            closeValues[0] = inArrayList[3].toArray( new Number[inArrayList[3].size()] );
            data = new IntervalCategoryTable( highValues, lowValues, openValues, closeValues );
        }
        data.setCategoryKeys( datesList.toArray( new Comparable[datesList.size()] ) );
        data.setSeriesKeys( new String[] {
            getSums()[0].getName()
        } );

        return data;
    }

    /**
     * PieDatasets
     *
     * @return PieDataset
     */
    private Dataset getPieDataset() throws ReportException {
        // Pie dataset keyed by slice name. Setting a key that already exists replaces its value,
        // so duplicate labels keep the last value.
        DefaultPieDataset data2 = new DefaultPieDataset();
        setRowPosition( 0 );

        RowSource source = getRowSource();
        Store[] summaryResults = getSummaryResults();

        // one record for all values or only groups
        if ( summaryType == 0 ) {
            // create a section for each calculation
            for ( int i = 0; i < summaryResults.length; i++ ) {
                // Mode 0: one slice per summary with its single value.
                data2.setValue( getSums()[i].getName(), (Number)summaryResults[i].getValue( 0 ) );
            }
        } else if ( summaryType == 1 ) {
            // Per-record mode: with several summaries, each summary becomes one slice valued at
            // index 0; with one summary, each row becomes a slice named by its position.
            if ( getSums().length > 1 ) {
                // create a section for each calculation
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    data2.setValue( getSums()[i].getName(), (Number)summaryResults[i].getValue( 0 ) );
                }
            } else {
                while ( source.next() ) {
                    int rowPos = source.getRowPosition();
                    Comparable<?> name = new Integer( rowPos );
                    data2.setValue( name, (Number)summaryResults[0].getValue( rowPos ) );
                }
            }
        } else if ( getGroupCount() == 1 ) {
            if ( getSums().length > 1 ) {
                // One group with several summaries: each summary becomes one slice whose value is
                // the sum over all row indexes, skipping nulls. Values 2, null and 5 give 7.
                for ( int i = 0; i < summaryResults.length; i++ ) {
                    double count = 0;
                    for ( int j = 0; j < source.getRowCount(); j++ ) {
                        if ( summaryResults[i].getValue( j ) != null ) {
                            count += ( (Number)summaryResults[i].getValue( j ) ).doubleValue();
                        }
                    }
                    data2.setValue( getSums()[i].getName(), count );
                }
            } else {
                // One group with one summary: one slice per category change row, named by the
                // category label.
                while ( source.next() ) {
                    int rowPos = source.getRowPosition();
                    switch ( source.getGroupChangeMarksElement( source.getRowPosition() ) ) {
                        case GROUP_CHANGE_MARK_CATEGORY:
                            Comparable<?> name = getComparableValue( TYPE_GROUP_CATEGORY );
                            data2.setValue( name, (Number)summaryResults[0].getValue( rowPos ) );
                            break;
                    }
                }
            }
        }

        return data2;
    }

    /**
     * Calculates the values for the datasets
     */
    private static void copyStockValue( int pos, Store[] summaryResults, ArrayList<Number> highValueList,
            ArrayList<Number> lowValueList, ArrayList<Number> openValueList, ArrayList<Number> closeValueList ) {
        // Order of the summary fields matters: the first is the low value, the second the high,
        // the third open and the fourth close; open and close are read only when their lists
        // exist.
        lowValueList.add( (Number)summaryResults[0].getValue( pos ) );
        highValueList.add( (Number)summaryResults[1].getValue( pos ) );
        if ( openValueList != null ) {
            openValueList.add( (Number)summaryResults[2].getValue( pos ) );
        }
        if ( closeValueList != null ) {
            closeValueList.add( (Number)summaryResults[3].getValue( pos ) );
        }
    }

    /**
     * Create or return the series defined for this section
     */
    private static XYSeries getSeries( Comparable<?> seriesKey, PolarXYDataset dataset ) {
        // find the right series
        for ( int i = 0; i < dataset.getSeriesCount(); i++ ) {
            // Series are matched by key equality; a key not yet present gets a new series appended
            // to the dataset.
            if ( dataset.getSeries( i ).getKey().equals( seriesKey ) ) {
                return dataset.getSeries( i );
            }
        }

        // if not existing create a new one and add it
        XYSeries result = new XYSeries( seriesKey );
        dataset.addSeries( result );
        return result;
    }

    /**
     * gets the label from the section.
     */
    private Comparable<?> getComparableValue( int groupIndex ) throws ReportException {
        // Raw group name value of the given group at the current row, converted to the chart's
        // label form by ChartUtils.
        Object label = getGroupNameValue( false, groupIndex );
        return ChartUtils.convertLabelToString( label, groupIndex, this );
    }

    /**
     * return a number from the given group into the report.
     */
    private Number getNumberValue( int groupIndex, int currentNumber ) throws ReportException {
        // Unwraps the group value. The "other" summary group becomes 0, summary and plain wrappers
        // yield their group value, and null stays null.
        Object value = getGroupValue( false, groupIndex );
        if ( value instanceof SummaryObject ) {
            SummaryObject summaryObject = (SummaryObject)value;
            if ( summaryObject.getIsOther() ) {
                value = new Double( 0D );
            } else {
                value = summaryObject.getGroupValue();
            }
        }

        if ( value instanceof OriginalObject ) {
            value = ( (OriginalObject)value ).getGroupValue();
        }

        if ( value == null ) {
            return null;
        } else if ( value instanceof Number ) {
            return (Number)value;
        }
        // Any non-numeric group value is replaced by the category number, so categories are spaced
        // one apart; the fifth text category gets x = 4.0.
        return new Double( currentNumber );
    }

    private Date getDateValue( int groupIndex, int count ) throws ReportException {
        // Unwraps summary, plain and date wrappers. The "other" group yields null so callers skip
        // it, and a real Date is returned as is.
        Object returnValue = getGroupValue( false, groupIndex );
        if ( returnValue instanceof SummaryObject ) {
            SummaryObject summaryObject = (SummaryObject)returnValue;
            if ( summaryObject.getIsOther() ) {
                returnValue = null;
            } else {
                returnValue = summaryObject.getGroupValue();
            }
        }

        if ( returnValue instanceof OriginalObject ) {
            returnValue = ( (OriginalObject)returnValue ).getGroupValue();
        }

        if ( returnValue instanceof WrappedGroupValueForDate ) {
            returnValue = ( (WrappedGroupValueForDate)returnValue ).getGroupValue();
        }

        if ( returnValue == null ) {
            return null;
        } else if ( returnValue instanceof Date ) {
            return (Date)returnValue;
        }

        // Non-date values become a synthetic date at count steps after the epoch, with the step
        // chosen by the group index. Callers in this class pass the category index 0, so the step
        // is one day: count 3 gives 3 × 86,400,000 ms.
        long millisPerDay = 24L * 60 * 60 * 1000;
        long calElem = 0;
        switch ( groupIndex ) {
            default:
            case 0:
                calElem = millisPerDay;
                break;
            case 1:
                calElem = 7 * millisPerDay;
                break;
            case 2:
                calElem = 7 * millisPerDay;
                break;
            case 3:
                calElem = 7 * millisPerDay;
                break;
            case 4:
                calElem = 30 * millisPerDay;
                break;
            case 5:
                calElem = 90 * millisPerDay;
                break;
            case 6:
                calElem = 30 * millisPerDay;
                break;
            case 7:
                calElem = 365 * millisPerDay;
                break;
            case 8:
                calElem = 1000;
                break;
            case 9:
                calElem = 60 * 1000L;
                break;
            case 10:
                calElem = 60 * 60 * 1000L;
                break;
            case 11:
                calElem = 60 * 60 * 1000L;
                break;
        }
        // count is int and calElem long, so the product is computed in long arithmetic.
        return new Date( ( count * calElem ) );
    }

    /**
     * Gets the ColorSequence.
     * @return the ColorSequence
     */
    public ColorFormulaList getColorFormulaSequence() {
        // Null until calculateColorSequence builds a list; it is rebuilt on each getData that
        // computes colors.
        return formulaColors;
    }

    /**
     * Gets the container with the GroupName values.
     * @return GroupNameValuesContainer the GroupName values.
     */
    public GroupNameValuesContainer getGroupNameValuesContainer() {
        // Assigned only by the grouped branches of the continuous number and date builders;
        // otherwise it keeps its previous value, which is null at first.
        return groupNameValues;
    }

    /**
     * Create the color sequence of for the chart plot
     */
    private void calculateColorSequence() throws ReportException {
        // Nothing is colored unless a color formula exists or equal colors for equal groups is
        // active; formulaColors then keeps its previous value.
        if ( colorFormula == null && !hasSameColorsForSameGroups ) {
            return;
        }

        HashMap<Comparable<?>, Color> mapColorsToGroupValues2 = null;
        // The chart's shared map is used only when equal group colors are on and groups exist;
        // entries added here are reused when the chart is drawn again with the same groups.
        if ( hasSameColorsForSameGroups && getGroupCount() != 0 ) {
            mapColorsToGroupValues2 = this.chart.getMapColorsToGroupValues();
        }

        boolean useColorFormula = true;

        if ( colorFormula == null ) {
            useColorFormula = false;
        } else {// calculate the current color
            // The formula is prepared with default attribute 1 and the first summary as current
            // field. Unless it is non-empty and has value type 6, it is not used for coloring.
            colorFormula.setDefaultAttribute( 1 );
            colorFormula.setCurrentField( getSums()[0] );
            if ( colorFormula.isEmpty() || colorFormula.getValueType() != 6 ) {
                useColorFormula = false;
            }
        }
        // Without a usable formula and without a shared map there is nothing to compute.
        if ( !useColorFormula && mapColorsToGroupValues2 == null ) {
            return;
        }

        // A fresh list per call; the set* helpers below add to it, so it must exist before they
        // run.
        formulaColors = new ColorFormulaList();
        setRowPosition( 0 );

        // set the colors for every group-change. if the list will be not null, so this colors
        // will be used for all charts
        if ( getGroupCount() == 1 ) {
            sameColorsForOneGroup( mapColorsToGroupValues2, useColorFormula );
        } else if ( getGroupCount() == 2 ) {
            sameColorsForTwoGroups( mapColorsToGroupValues2, useColorFormula );
        } else {
            colorsWithoutGroups( useColorFormula );
        }
    }

    /**
     * Colors the innermost group values in row order. A value found in the shared map keeps its
     * color. Otherwise the formula decides, and its result is stored in the map. Without a
     * formula, the sequence color at the chart's global color index is stored and used.
     */
    private void sameColorsForOneGroup( HashMap<Comparable<?>, Color> mapColorsToGroupValues2, boolean useColorFormula )
            throws ReportException {
        int count = 0;

        RowSource source = getRowSource();
        while ( source.next() ) {
            // In grouped mode only category or series change rows get a color; other rows are
            // skipped without advancing the counter.
            if ( summaryType == 2 ) {
                byte currentChangeGroupMark = source.getGroupChangeMarksElement( source.getRowPosition() );
                if ( currentChangeGroupMark != GROUP_CHANGE_MARK_CATEGORY && currentChangeGroupMark != GROUP_CHANGE_MARK_SERIES ) {
                    continue;
                }
            }
            @SuppressWarnings("unchecked")
            Comparable<Object> value = (Comparable<Object>)getGroupValue( false, getGroupCount() - 1 );
            if ( mapColorsToGroupValues2 != null && mapColorsToGroupValues2.containsKey( value ) ) {
                setColor( mapColorsToGroupValues2.get( value ), value );
            } else if ( useColorFormula ) {
                int colorValue = getColorFormulaResult( count );
                setColor( ColorUtils.toJavaColor( colorValue ), value );
                if ( mapColorsToGroupValues2 != null ) {
                    mapColorsToGroupValues2.put( value, ColorUtils.toJavaColor( colorValue ) );
                }
            } else if ( mapColorsToGroupValues2 != null ) { // use the color sequence
                Color value2 = getColor( chart.getGlobalColorIndex() );
                mapColorsToGroupValues2.put( value, value2 );
                setColor( value2, value );
            }

            // The counter is the formula's position argument, so the third colored group passes 2.
            count++;

            // Mode 0 has a single value, so only the first row is colored.
            if ( summaryType == 0 ) {
                break;
            }
        }
    }

    /**
     * Colors the series values of a two-group chart. Each series value is colored once per chart,
     * tracked in the local list. A map color is used the first time the value appears, and new
     * colors come from the formula or the sequence and are stored in the map.
     */
    private void sameColorsForTwoGroups( HashMap<Comparable<?>, Color> mapColorsToGroupValues2, boolean useColorFormula )
            throws ReportException {
        int count = 0;
        ArrayList<Comparable<?>> notStandardColorSeries = new ArrayList<>();

        RowSource source = getRowSource();
        while ( source.next() ) {
            if ( summaryType == 2 ) {
                byte currentChangeGroupMark = source.getGroupChangeMarksElement( source.getRowPosition() );
                // The formula counter restarts at each category change, so it passes the series'
                // position within the current category.
                if ( getGroupCount() > 1 && currentChangeGroupMark == GROUP_CHANGE_MARK_CATEGORY ) {
                    count = 0;
                }
                if ( currentChangeGroupMark != GROUP_CHANGE_MARK_CATEGORY && currentChangeGroupMark != GROUP_CHANGE_MARK_SERIES ) {
                    continue;
                }
            }

            @SuppressWarnings("unchecked")
            Comparable<Object> value = (Comparable<Object>)getGroupValue( false, getGroupCount() - 1 );

            // The local list makes the map color apply only once per value in this chart; later
            // rows of the same series leave the entry as it is.
            if ( mapColorsToGroupValues2 != null && mapColorsToGroupValues2.containsKey( value )
                && !notStandardColorSeries.contains( value ) ) { // It's needed, for a second chart with the same groups
                setColor( mapColorsToGroupValues2.get( value ), value );
                notStandardColorSeries.add( value );
            } else { // use the color sequence or the color formula
                Color value2 = null;
                if ( useColorFormula ) {
                    value2 = ColorUtils.toJavaColor( getColorFormulaResult( count ) );
                } else if ( mapColorsToGroupValues2 != null && !mapColorsToGroupValues2.containsKey( value ) ) {
                    value2 = getColor( chart.getGlobalColorIndex() );
                }

                // A value already colored in this chart is not added again, so repeated series
                // across categories keep their first color.
                if ( !notStandardColorSeries.contains( value ) ) {
                    setColor( value2, value );
                    notStandardColorSeries.add( value );
                    if ( mapColorsToGroupValues2 != null ) {
                        mapColorsToGroupValues2.put( value, value2 );
                    }
                }
            }

            count++;

            if ( summaryType == 0 ) {
                break;
            }
        }
    }

    /**
     * Without groups only a formula can color. Each row gets the formula's color keyed by a string
     * wrapper of its row position; mode 0 colors only the first row.
     */
    private void colorsWithoutGroups( boolean useColorFormula ) throws ReportException {
        if ( !useColorFormula ) {
            return;
        }

        RowSource source = getRowSource();
        while ( source.next() ) {
            int rowPos = source.getRowPosition();
            int colorValue = 0;
            colorValue = getColorFormulaResult( rowPos );
            WrappedGroupValueForString type = new WrappedGroupValueForString();
            type.setGroupValue( String.valueOf( rowPos ) );
            setColor( ColorUtils.toJavaColor( colorValue ), type );

            if ( summaryType == 0 ) {
                break;
            }
        }
    }

    /**
     * Use the DataColorFormula to calculate a color using the current values.
     * @param currentCount int
     * @return int
     * @throws ReportException if the prompt value can't be set
     */
    private int getColorFormulaResult( int currentCount ) throws ReportException {
        // A prompt field carries the current row's first summary value into the formula as its
        // current field. Gantt styles use prompt type 15, all others type 6.
        PromptField currentField = new PromptField( getReport() );

        if ( style instanceof GanttStyle ) {
            currentField.setPromptType( 15 );
        } else {
            currentField.setPromptType( 6 );
        }

        currentField.setAllowMultipleValues( false );
        try {
            currentField.setDiscreteOrRangeType( 0 );
            // Any failure while setting the prompt value is rethrown as a ReportException with
            // that cause.
            currentField.setPromptValue( getSummaryResults()[0].getValue( getRowSource().getRowPosition() ) );
        } catch ( Exception ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }

        // The default attribute is the sequence color at the given position, converted to the
        // report's color format.
        int currentColor = ColorUtils.toCcColor( getColor( currentCount ) );
        // calculate the current color
        colorFormula.setDefaultAttribute( currentColor );
        colorFormula.setCurrentField( currentField );

        int colorValue = evalColorFormula( colorFormula, this, getReport() );
        // use a new base color for negative numbers
        if ( colorValue < 0 ) {
            colorValue = ColorUtils.toCcColor( getColor( -colorValue ) );
        }

        return colorValue;
    }

    /**
     * Evaluates the color formula with a custom formula runner. The default color is returned for
     * an empty formula, a missing compiled tree, a null or non-numeric result, or any exception. A
     * null formula gives 0.
     */
    private int evalColorFormula( FormulaField formulaField, AbstractDataHandler dataHandler, RendererBase<?> renderer ) {
        if ( formulaField == null ) {
            return 0;
        }
        // The default attribute is expected to be numeric; its int value is the fallback color.
        Number defaultColor = (Number)formulaField.getDefaultAttribute();
        int defaultColorCC = defaultColor.intValue();
        try {
            if ( formulaField.getFormula() == null || formulaField.getFormula().length() <= 0 ) {
                return defaultColorCC;
            }
            // The runner is bound to this handler, the renderer, the formula's current field and
            // the default color before parsing.
            CustomFormulaRunner customFormulaRunner = new CustomFormulaRunner( dataHandler, renderer, formulaField
                .getCurrentField(), defaultColor );
            customFormulaRunner.setCurrentFmField( formulaField );
            customFormulaRunner.parse();

            // evaluate the value of the formula
            Object result = formulaField.eval( formulaField.getCurrentField(), defaultColor, customFormulaRunner );

            // without a compiled expression the default color is used
            if ( formulaField.getFormulaTree() == null ) {
                return defaultColorCC;
            }

            if ( result == null ) {
                return defaultColorCC;
            }

            if ( !( result instanceof Number ) ) {
                // A non-numeric result is logged with the formula and the value, then the default
                // color is used.
                BaseUtils.info( Msg.getMsg( "InvalidFormInteger", formulaField, result ) );
                return defaultColorCC;
            }
            return ( (Number)result ).intValue();
        } catch ( Exception ex ) {
            // Exceptions are logged and replaced by the default color, so coloring never aborts
            // the chart.
            BaseUtils.printStackTrace( ex );
            return defaultColorCC;
        }
    }

    private Color getColor( int index ) {
        // Wraps around the sequence: index 7 with 5 colors gives colors[2].
        return colors[index % colors.length];
    }

    private void setColor( Color color, Comparable<Object> groupValue ) {
        // Records the color for this group value in formulaColors, which calculateColorSequence
        // creates before any call.
        formulaColors.add( groupValue, color );
    }

    /**
     * Create the series for a XY-Dataset
     */
    private static void appendToSeries( boolean isScatterPlot, XYSeries xySeries, Store[] summaryResults, int count ) {
        // Store 0 gives x, store 1 gives y and store 2 gives z. With fewer than two stores, all
        // three read store 0; with a single summary s the point is (s, s) or (s, s, s).
        int resultX = 0;
        int resultY = 1;
        int resultZ = 2;

        if ( summaryResults.length < 2 ) {
            resultY = 0;
            resultZ = 0;
        }

        Number value = (Number)summaryResults[resultX].getValue( count );
        // Missing values become 0, so every row or group adds a point.
        if ( value == null ) {
            value = new Double( 0.D );
        }
        Number value2 = (Number)summaryResults[resultY].getValue( count );
        if ( value2 == null ) {
            value2 = new Double( 0.D );
        }
        // a scatter plot has only x and y values
        if ( isScatterPlot ) {
            xySeries.add( value, value2 );
        } else {
            Number value3 = (Number)summaryResults[resultZ].getValue( count );
            if ( value3 == null ) {
                value3 = new Double( 0.D );
            }
            ( (XYZSeries)xySeries ).add( value, value2, value3 );
        }
    }

    /**
     * Appends a task to the task series
     */
    private static void appendToTaskSeries( TaskSeries taskSeries, Store[] summaryResults, String title, int count ) {
        // The first two summaries are read as dates. If either is null no task is added. Otherwise
        // the earlier becomes the start, so the dates 5 May and 1 May give 1 May to 5 May.
        Date date1 = (Date)summaryResults[0].getValue( count );
        Date date2 = (Date)summaryResults[1].getValue( count );

        if ( date1 != null && date2 != null ) {
            Date start = date1.before( date2 ) ? date1 : date2;
            Date end = date1.before( date2 ) ? date2 : date1;

            Task taskValue = new Task( title, new SimpleTimePeriod( start, end ) );
            // A third summary, when present, gives the task's completion as a double.
            if ( summaryResults.length > 2 ) {
                taskValue.setPercentComplete( ChartUtils.getDoubleValue( summaryResults[2].getValue( count ) ) );
            }

            taskSeries.add( taskValue );
        }
    }

    /**
     * Calculate the Procentage of the summary of all values from every section and will replace the current values.
     */
    private Store calcProcentageOfObjects( Store resultList, int maxNumberGroups ) {
        // Returns a new store of the same class holding each value as a percentage of the total.
        // If the class cannot be created through its no-argument constructor, the error is logged
        // and the given store is returned unchanged.
        int countRows = getRowSource().getRowCount();
        double sum = 0.D;
        Store resultList2 = null;
        try {
            resultList2 = resultList.getClass().newInstance();
        } catch ( Exception ex ) {
            BaseUtils.error( "Cannot instance the Store class" );
            return resultList;
        }

        // sum the values of the rows with a group change
        for ( int count = 0; count < countRows; count++ ) {
            // In grouped mode only rows with a change mark between 1 and the group count are
            // summed and written; other rows get no entry.
            if ( summaryType == 2 ) {
                byte currentChangeGroupMark = getRowSource().getGroupChangeMarksElement( count );
                if ( currentChangeGroupMark == 0 || currentChangeGroupMark > maxNumberGroups ) {
                    continue;
                }
            }

            sum += ChartUtils.getDoubleValue( resultList.getValue( count ) );
        }

        //createNewResultList
        for ( int count = 0; count < countRows; count++ ) {
            if ( summaryType == 2 ) {
                byte currentChangeGroupMark = getRowSource().getGroupChangeMarksElement( count );
                if ( currentChangeGroupMark == 0 || currentChangeGroupMark > maxNumberGroups ) {
                    continue;
                }
            }
            // Each value is divided by the total and multiplied by 100: values 1 and 3 give 25 and
            // 75.
            resultList2.addValue( new Double( ChartUtils.getDoubleValue( resultList.getValue( count ) ) / sum * 100.D ), count );
        }
        return resultList2;
    }

    /**
     * Returns subtotal-number.
     * @return int
     */
    @Override
    public int getCurrentGroupNumber() {
        // In grouped mode counts the rows up to and including the current one that carry a change
        // mark within the group count; row 0 always counts once. Marks 1, 0, 2, 1 at position 3
        // give 3. Other modes always return 1.
        RowSource source = getRowSource();
        if ( summaryType == 2 ) {
            int countGroups = getGroupCount();
            int count = 0;
            for ( int pos = 0; pos <= source.getRowPosition(); pos++ ) {
                byte currentChangeGroupMark = source.getGroupChangeMarksElement( pos );
                boolean hasChanged = currentChangeGroupMark > 0 && currentChangeGroupMark <= countGroups;
                if ( hasChanged || pos == 0 ) {
                    count++;
                }
            }
            return count;
        }
        return 1;
    }
}

/*
 * Turns the rows of a chart's report section into a JFreeChart dataset and an optional per-key
 * color map. buildDataset limits the report's record set to the chart's section row range. It then
 * either computes the summaries again over those rows, or copies matching summary results and
 * by-summary sort values from the report. Next it picks one builder by dataset kind and plot
 * style, and finally applies group colors or the color formula. The builders share the summary
 * results, the sums, valueMode and the row cursor, and each one rewinds with seekRow(0) before it
 * walks the rows. The group labels and color map they fill are read through getGroupNameValues and
 * getColorMap once buildDataset has returned.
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
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.time.Week;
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
import com.inet.report.chart.IndexedPaintList;
import com.inet.report.chart.JFreeChartBuilder;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetHelper;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupKey;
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
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowComparer;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceArray;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.summary.IndexedSummaryStore;
import com.inet.report.summary.SingleValueStore;
import com.inet.report.summary.SortedSummaryStore;
import com.inet.report.summary.SummaryEngine;
import com.inet.report.summary.SummaryStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the report data of a chart plot into a JFreeChart dataset.
 */
public class PlotDataLoader extends GroupedRowSource2 {

    /**
     * Owning chart; it supplies the formatting properties, the chart-wide color map, the counter
     * for new colors and the plot whose category axis decides inverse order for Gantt and stock
     * charts.
     */
    private final Chart2 chart;
    /**
     * Plot style; together with the concrete type of baseDataset it decides which create method
     * builds the dataset and which JFreeChart dataset class is used.
     */
    private final ChartStyle style;
    private final BaseDataset baseDataset;
    /**
     * Own copy of the plot's color sequence, or of the default sequence. It is set only when a
     * color formula or a chart color map exists at construction, and getColor reads it modulo its
     * length.
     */
    private Color[] colors;
    private FormulaField colorFormula;
    /**
     * Stays null until applyColorFormula gets past its early returns; it then maps series keys to
     * paints and is handed out by getColorMap.
     */
    private IndexedPaintList colorMap;
    /**
     * Series index and item index mapped to a group label text. Only the continuous and time
     * builders create it, and only in grouped mode; other builders leave it null or keep an
     * earlier value.
     */
    private GroupNameValuesContainer labels;
    /**
     * Taken from DatasetHelper.getGroupCount. The builders read one value at row 0 when it is 0,
     * one value per row position when it is 1, and filter rows by group flag otherwise. It also
     * selects the summary routine in buildDataset.
     */
    private int valueMode;
    /**
     * Set only when the plot asks for the same colors for the same groups and the chart sits in a
     * group header or footer; it turns on reuse of the chart's color map in applyColorFormula.
     */
    private boolean sameColorsForGroups = false;

    /**
     * @param plot the plot
     */
    public PlotDataLoader( AbstractPlot plot ) {
        // The parent row source gets the report context, the groups and the summary fields of the
        // plot's dataset before any field of this class is set.
        super( getReportContext( plot ), DatasetHelper.getGroups( plot.getDataset() ),
                DatasetHelper.getSummaryFields( plot.getDataset() ) );
        style = plot.getStyle();
        baseDataset = plot.getDataset();
        chart = baseDataset.getChart();
        valueMode = DatasetHelper.getGroupCount( baseDataset );

        //color
        if( plot.getColorFormula() != null || chart.getColorMap() != null ) {
            if( plot.getColorSequence() != null ) {
                // Array clone gives the loader its own array, so the plot's sequence and the
                // shared default sequence are not the arrays indexed later.
                this.colors = plot.getColorSequence().clone();
            } else {
                colors = AbstractPlot.DEFAULT_COLOR_SEQUENCE.clone();
            }
            colorFormula = plot.getColorFormula();
        }
        // Both conditions must hold; outside a group header or footer, shared group colors stay
        // off even if the plot requests them.
        this.sameColorsForGroups = plot.isSameColorsForSameGroups() && DChartUtilities.isInGroupHeaderFooter( chart );
    }

    /**
     * Static because it is evaluated inside the super constructor call, before this instance's
     * fields exist; it reaches the report context through the dataset, its chart and the chart's
     * engine.
     */
    @SuppressWarnings("resource")
    private static ReportContext<?> getReportContext( AbstractPlot plot ) {
        return plot.getDataset().getChart().getEngine().reportContext;
    }

    /**
     * Returns an chart dataset for the current report data or null.
     * 
     * @return a {@link Dataset}
     * @throws ReportException ReportException
     */
    public Dataset buildDataset() throws ReportException {
        Dataset dataset = null;
        ReportContext renderer = getRenderer();
        RecordSet recordSet = renderer.getReportData();
        // The record set's cursor and paging state are saved here and restored in the finally
        // block, so building the chart leaves the report's own cursor and selection as they were,
        // even when an exception is thrown.
        int currentPosition = recordSet.getCurrentRowIndex();
        boolean isPaging = recordSet.isPaging();

        // Selection is switched off while the chart walks and filters the rows; the finally block
        // switches it back on only if paging was on before.
        recordSet.setSelectionEnabled( false );
        try {
            // evaluates the range of the section
            int[] range = ChartHelper.getSectionRowRange( chart );

            // if necessary finds sums that are used for sorting the groups
            prepareBySummaryGroups();

            // set the compatible rowsource
            setRowSource( FilterRowSource.create( recordSet.getRowSource(), this, range[0], range[1] ) );

            // validate rowsource
            if( getRowSource() == null || getRowSource().getRowCount() == 0 ) {
                // An empty or missing filtered row source gives null instead of an empty dataset,
                // so callers of buildDataset must accept null.
                BaseUtils.info( "[ChartData] The data source is empty" );
                return null;
            }

            // Report summaries are reused only when ChartHelper finds the chart compatible with
            // the report and valueMode is not 1; the per-record mode always computes its own
            // values.
            boolean useReportData = ChartHelper.isCompatibleChart( chart, renderer ) && valueMode != 1;
            if( !useReportData ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Chart] sort and create own dataset." );
                }

                // Prepare the sums of the dataset
                SummaryField[] backup = getSums();
                // With groups sorted by summary and more than one group, the first group's
                // BySummaryOrder fields are rotated. Each pass takes index 0, adds a prefixed
                // temporary copy bound to group 0 at the end, and drops the original. For [A,B]
                // this gives [B,A'] and then [A',B'], so the order is kept.
                if( isBySummaryPrepared() && getGroupCount() > 1 ) {
                    BySummaryOrder order = getGroup( 0 ).getBySummaryOrder();
                    if( order != null ) {
                        int srcCount = order.getSummaryFieldCount();
                        SummaryField[] temp = new SummaryField[srcCount];
                        for( int i = 0; i < srcCount; i++ ) {
                            SummaryField sum = order.getSummaryField( 0 );
                            sum = ChartHelper.createPrefixedSummaryField( getRenderer(), chart, sum, "Temporary" );
                            sum.setGroup( getGroup( 0 ) );
                            order.removeSummaryField( 0 );
                            order.addSummaryField( sum );
                            temp[i] = sum;
                        }

                        // The temporary sums come first and the original sums follow. For example,
                        // 2 temporaries and 3 originals give a 5-slot array: slots 0 and 1 hold
                        // temporaries, slots 2 to 4 hold originals.
                        SummaryField[] newSums = new SummaryField[srcCount + backup.length];
                        setSums( newSums );
                        System.arraycopy( temp, 0, getSums(), 0, temp.length );
                        System.arraycopy( backup, 0, getSums(), temp.length, backup.length );
                    }
                }

                //local summary processing
                getRowSource().fetchNext(); //We need the first record
                // Each summary routine builds a new results array in the order of getSums. For a
                // valueMode other than 0, 1 or 2, no routine runs here.
                if( getSums() != null && getSums().length > 0 ) {
                    switch( valueMode ) {
                        case 0:
                            summarizeFields( getSums() );
                            break;
                        case 1:
                            summarizeRunningTotals( getSums() );
                            break;
                        case 2:
                            calculateSummaries( getSums() );
                            break;
                        default:
                    }
                }

                // sort if necessary
                if( isBySummaryPrepared() && isSorted() ) {
                    // Only when by-summary sorting was prepared and the row source reports sorted
                    // does it fetch the first record again and calculate the summaries over all
                    // sums once more.
                    getRowSource().fetchNext(); //We need the first record
                    calculateSummaries( getSums() );
                }

                // eval the specials
                for( int i = 0; i < getSums().length; i++ ) {
                    // The percent option is applied only to sums with value type 6 or 7;
                    // computePercent replaces their result store with the share of each row in the
                    // total.
                    SummaryField sum = getSums()[i];
                    if( sum != null && sum.getShowPercentVal() && (sum.getValueType() == 6 || sum.getValueType() == 7) ) {
                        getSummaryResults()[i] = computePercent( getSummaryResults()[i], getGroupCount() );
                    }
                }

                // remove the special sort of the Groups if necessary
                if( isBySummaryPrepared() && getGroupCount() > 1 ) {
                    // The original sums are restored. Their results sit at the tail because the
                    // temporaries were placed first: with 5 results and 3 originals, results 2, 3
                    // and 4 are kept, in order.
                    setSums( backup );
                    // remove the additional sums
                    SummaryStore[] oldRes = new SummaryStore[backup.length];
                    for( int i = 0; i < oldRes.length; i++ ) {
                        oldRes[i] = getSummaryResults()[getSummaryResults().length - oldRes.length + i];
                    }
                    setSummaryResults( oldRes );

                    // set the index
                    for( int i = 0; i < getSums().length; i++ ) {
                        // Each restored sum gets index -1 after the temporaries were removed from
                        // the arrays.
                        getSums()[i].setIndex( -1 );
                    }
                }
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Chart] use the original report data." );
                }

                // The section range is inclusive: a range of 10 to 14 gives 5 rows.
                int rowCount = range[1] - range[0] + 1;

                // set the summary results
                setSummaryResults( new SummaryStore[getSums().length] );
                // Each chart sum is matched to a report summary with
                // ChartHelper.isSameSummaryField; a sum with no match keeps a null result store.
                for( int i = 0; i < getSums().length; i++ ) {
                    SummaryStore sr = null;
                    for( int t = 0; t < renderer.summaryFields.length; t++ ) {
                        // search for the same summary
                        if( ChartHelper.isSameSummaryField( getSums()[i], renderer.summaryFields[t] ) ) {
                            sr = recordSet.getSummaryResults()[t];
                            break;
                        }
                    }
                    if( sr != null ) {
                        // A SingleValueStore is reused as it is. Any other store is copied so the
                        // section's first row becomes local row 0: with a range starting at 10,
                        // report row 12 lands at local row 2.
                        if( sr instanceof SingleValueStore ) {
                            // only the section are changed. We can reduce the resultes
                            getSummaryResults()[i] = sr;
                        } else {
                            SortedSummaryStore sst = new SortedSummaryStore( null ); // do not set the index
                            for( int j = 0; j < rowCount; j++ ) {
                                sst.setValue( sr.getValue( j + range[0] ), j );
                            }
                            getSummaryResults()[i] = sst;
                        }
                    }
                }

                // set the sorting for groups sorted by summary
                for( int i = 0; i < getGroupCount(); i++ ) {
                    // For each group with sort mode 4, the sort values of the matching report
                    // group are cut to the section in the same way, and the row source is marked
                    // sorted.
                    if( getGroup( i ).getSort() == 4 ) {
                        for( int g = 0; g < renderer.getGroupCount(); g++ ) {
                            if( ChartHelper.isSameGroup( getGroup( i ), renderer.getGroup( g ) ) ) {
                                Object[] fullSort = renderer.getGroup( g ).getBySummaryOrder().getSortValues();
                                BySummaryOrder order = getGroup( i ).getBySummaryOrder();
                                // we need only the section
                                Object[] sort = new Object[rowCount];
                                for( int j = 0; j < rowCount; j++ ) {
                                    sort[j] = fullSort[j + range[0]];
                                }
                                order.setSortValues( sort );
                                setSorted( true );
                                break;
                            }
                        }
                    }
                }

                // In this branch the rows are loaded without any local summary pass, because the
                // results were copied from the report above.
                getRowSource().load();
            }

            // create the style dependend dataset
            dataset = createDatasetForStyle();

            // color from formula
            applyColorFormula();
        } catch( ReportException e ) {
            // Any ReportException from loading or building is wrapped with the chart-data error
            // code; the finally block still restores the record set.
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.ChartDataFailed );
        } finally {
            recordSet.seekRow( currentPosition );
            recordSet.setSelectionEnabled( isPaging );
        }

        return dataset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void prepareBySummaryGroups() {
        // After the parent's preparation, every sum is bound to the innermost group: group 1 with
        // two groups, group 0 with one. With no groups or more than two, the sums keep their
        // groups.
        super.prepareBySummaryGroups();

        // set the summaries to the last group
        Group g = null;
        if( getGroupCount() == 2 ) {
            g = getGroup( 1 );
        } else if( getGroupCount() == 1 ) {
            g = getGroup( 0 );
        }
        if( g != null ) {
            for( int i = 0; i < getSums().length; i++ ) {
                getSums()[i].setGroup( g );
            }
        }

    }

    /**
     * Each field is summarized by its own createSummary pass with running totals off. The row
     * source is marked sorted and rewound, so the builders start at the first row.
     */
    private void summarizeFields( SummaryField[] fields ) throws ReportException {
        // initialize
        seekRow( 0 );
        setSummaryResults( new SummaryStore[fields.length] );
        for( int fc = 0; fc < fields.length; fc++ ) {
            SummaryField field = fields[fc];
            field.setRunningTotal( false );
            getSummaryResults()[fc] = createSummary( field );
        }

        setSorted( true );

        // cleanup
        seekRow( 0 );
    }

    /**
     * Per-record mode. Operations 0, 1, 4, 5, 13, 14, 17, 19 and 20 take the raw field value of
     * each row; 2, 3, 7, 8 and 11 get a single 0 stored at position 0; 6 and 9 get a single 1; any
     * other operation runs a full createSummary pass.
     */
    private void summarizeRunningTotals( SummaryField[] fields ) throws ReportException {
        // initialize

        seekRow( 0 );
        setSummaryResults( new SummaryStore[fields.length] );
        for( int fc = 0; fc < fields.length; fc++ ) {
            SummaryField field = fields[fc];
            field.setRunningTotal( true );
            switch( field.getSummaryOperation() ) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 13:
                case 14:
                case 17:
                case 19:
                case 20:
                    getSummaryResults()[fc] = summarizeDatabaseField( field.getField() );
                    break;
                case 2:
                case 3:
                case 7:
                case 8:
                case 11:
                    SingleValueStore value = new SingleValueStore( null );
                    value.setValue( 0, 0 );
                    getSummaryResults()[fc] = value;
                    break;
                case 6:
                case 9:
                    value = new SingleValueStore( null );
                    value.setValue( 1, 0 );
                    getSummaryResults()[fc] = value;
                    break;
                default:
                    getSummaryResults()[fc] = createSummary( field );
            }
        }

        setSorted( true );

        // cleanup
        seekRow( 0 );
    }

    /**
     * @param field a {@link Field}
     * @return a summary of the result
     * @throws ReportException ReportException
     */
    private SummaryStore summarizeDatabaseField( Field field ) throws ReportException {
        // Each row's field value is stored at that row's position, so results can be read later by
        // row position; null values are stored as they come.
        seekRow( 0 );
        IndexedSummaryStore store = new IndexedSummaryStore( null );
        RowSource rs = getRowSource();
        while( rs.next() ) {
            Object value = getFieldValue( false, field );
            store.setValue( value, rs.getPosition() );
        }
        seekRow( 0 );
        return store;
    }

    /**
     * @param field a {@link SummaryField}
     * @return the calculated summary
     * @throws ReportException ReportException
     */
    private SummaryStore createSummary( SummaryField field ) throws ReportException {
        // A fresh SummaryEngine is built over this row source with the formula context's
        // evaluation context and the row count. valueMode is passed as both level arguments, every
        // row is processed, and the group is closed at one past the final position. The result is
        // the store kept for this field.
        SummaryEngine engine = new SummaryEngine( this, getRenderer().getFormulaContext().getEvaluationContext(), false, getRowCount() );
        seekRow( 0 );
        engine.addSummary( field, valueMode, valueMode );
        engine.init();
        RowSource rs = getRowSource();
        while( rs.next() ) {
            engine.processRow( valueMode );
        }
        engine.endGroup( rs.getPosition() + 1 );
        seekRow( 0 );
        return (SummaryStore)engine.getValues().get( field );
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    @SuppressWarnings("deprecation")
    private Dataset createDatasetForStyle() throws ReportException {
        // Standard datasets pick polar, pie, continuous numeric, continuous date or category
        // output by style. XY, Gantt and stock datasets each have their own builder, and any other
        // dataset type gives null.
        Dataset dataset;
        if( baseDataset instanceof StandardDataset ) {
            if( style instanceof PolarStyle ) {
                dataset = createPolarDataset();
            } else if( style instanceof PieStyle ) {
                dataset = createPieDataset();
            } else if( style instanceof ContinuousStyle ) {
                if( ((ContinuousStyle)style).isNumber() ) {
                    dataset = createContinuousDataset();
                } else {
                    dataset = createTimeDataset();
                }
            } else {
                dataset = createCategoryDataset();
            }
        } else if( baseDataset instanceof XYDataset ) {
            dataset = createScatterDataset();
        } else if( baseDataset instanceof GanttDataset ) {
            dataset = createGanttDataset();
        } else if( baseDataset instanceof StockDataset ) {
            dataset = createStockDataset();
        } else {
            dataset = null;
        }
        return dataset;
    }

    /**
     * Builds a category dataset in one of three shapes: one column of sums, one column per record,
     * or one column per first-level group with group-2 values as rows.
     */
    @SuppressWarnings("deprecation")
    private Dataset createCategoryDataset() throws ReportException {
        // The percent line styles get a stacked dataset built with true, the stacked line styles
        // one built with false, and all other styles a plain category dataset.
        InetCategoryDataset dataset = null;
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            dataset = new StackedCategoryDataset( true );
        } else if( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            dataset = new StackedCategoryDataset( false );
        } else {
            dataset = new InetCategoryDataset();
        }

        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();
        // Single-value mode: each sum becomes a row keyed by its name, in one category whose key
        // is the empty string.
        if( valueMode == 0 ) {
            for( int i = 0; i < results.length; i++ ) {
                dataset.addValue( (Number)results[i].getValue( 0 ), getSums()[i].getName(), "" );
            }
        } else if( valueMode == 1 ) {
            // Per-record mode expects a ForEachRecordDataset. Each record is a category. With a
            // label field, the key is a GroupKey named by that field's value, read from the
            // report's record set rather than from this row source. Without one, the key is the
            // row position.
            Comparable<?> categoryKey = null;
            Field labelField = ((ForEachRecordDataset)baseDataset).getLabelField();
            while( rs.next() ) {
                int index = rs.getPosition();
                if( labelField != null ) {
                    GroupKey key = new GroupKey( this, Integer.valueOf( index ), 0 );
                    key.setGroupName( true, getRenderer().getReportData().getFieldValue( false, labelField ) );
                    categoryKey = key;
                } else {
                    categoryKey = Integer.valueOf( index );
                }

                for( int v = 0; v < results.length; v++ ) {
                    Object d = results[v].getValue( index );
                    dataset.addValue( (Number)d, getSums()[v].getName(), categoryKey );
                }
            }
        } else if( getGroupCount() == 1 ) {
            // With one group, only rows flagged 1 add values; each sum is a row and the group's
            // display value is the column.
            while( rs.next() ) {
                if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                    for( int i = 0; i < results.length; i++ ) {
                        dataset.addValue( (Number)results[i].getValue( rs.getPosition() ), getSums()[i].getName(), getCategoryKey( 0 ) );
                    }
                }
            }
        } else if( getGroupCount() == 2 ) {
            // Group-2 values are collected for reordering only when group 1 has sort mode 0 or 1.
            Comparable<?> categoryKey = null;
            int sort = getGroup( 1 ).getSort();
            boolean sorted = sort == 1 || sort == 0;
            ArrayList<Comparable<?>> valuesOfGroup1 = new ArrayList<>();
            ArrayList<Object> valuesOfGroup2 = new ArrayList<>();
            while( rs.next() ) {
                // A row flagged 1 starts a new column from group 0. Rows flagged 1 or 2 then add
                // values under the current column with group 1's key as the row. All other flags
                // are skipped before anything is added.
                switch( rs.getRowFlags( rs.getPosition() ) ) {
                    case 1:
                        categoryKey = getCategoryKey( 0 );
                        if( sorted ) {
                            valuesOfGroup1.add( categoryKey );
                        }
                        break;
                    case 2:
                        break;
                    default:
                        continue;
                }
                for( int i = 0; i < results.length; i++ ) {
                    dataset.addValue( (Number)results[i].getValue( rs.getPosition() ), getCategoryKey( 1 ), categoryKey );
                }
                if( sorted ) {
                    // Distinct group-1 display values are kept in the order first seen; they are
                    // sorted in buildGroupedCategoryDataset.
                    Object mainCat = getGroupDisplayValue( false, 1 );
                    if( !valuesOfGroup2.contains( mainCat ) ) {
                        valuesOfGroup2.add( mainCat );
                    }
                }
            }

            // create the new grouped Dataset
            if( sorted ) {
                // Rebuilding puts the subcategories in sorted order and gives every column a cell
                // for every subcategory.
                dataset = buildGroupedCategoryDataset( dataset, valuesOfGroup1, valuesOfGroup2 );
            }
        }

        return dataset;
    }

    /**
     * Creates a CategoryDataset with the subcategories in sorted order.
     * 
     * @param orig the original dataset
     * @param valuesOfGroup1 an arraylist containing the main categories
     * @param valuesOfGroup2 an arraylist containing the subcategories
     * @return the Dataset
     */
    @SuppressWarnings("deprecation")
    private InetCategoryDataset buildGroupedCategoryDataset( InetCategoryDataset orig, ArrayList<Comparable<?>> valuesOfGroup1, ArrayList valuesOfGroup2 ) {
        // The same style rules as createCategoryDataset pick the dataset class, so the rebuilt
        // dataset keeps its stacked or percent behavior.
        InetCategoryDataset dataset = null;
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            dataset = new StackedCategoryDataset( true );
        } else if( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            dataset = new StackedCategoryDataset( false );
        } else {
            dataset = new InetCategoryDataset();
        }

        seekRow( 0 );

        // Fill the valueLists
        ArrayList<Comparable<?>> sortedSubCategories = sortGroupKeys( valuesOfGroup2, getGroup( 1 ).getSort() == 0 );
        // Every category and subcategory pair is added, and a pair absent from the original gets
        // null. For categories A and B with only (A,x) present, the pairs (A,y), (B,x) and (B,y)
        // are added as null.
        for( int i = 0; i < valuesOfGroup1.size(); i++ ) { // the (main)categories
            for( int j = 0; j < sortedSubCategories.size(); j++ ) { // the subcategories
                int orig_r = orig.getRowIndex( sortedSubCategories.get( j ) );
                int orig_c = orig.getColumnIndex( valuesOfGroup1.get( i ) );
                Number value;
                if( orig_r != -1 && orig_c != -1 ) {
                    value = orig.getValue( orig_r, orig_c );
                } else {
                    value = null;
                }

                dataset.addValue( value, sortedSubCategories.get( j ), valuesOfGroup1.get( i ) );
            }
        }
        return dataset;
    }

    /**
     * Sorts the given Values
     * 
     * @param list the ArrayList the values are stored in
     * @param asc if true it sorts ascending - descending otherwise
     * @return sorted ArrayList
     */
    @SuppressWarnings("unchecked")
    private ArrayList<Comparable<?>> sortGroupKeys( ArrayList<?> list, boolean asc ) {
        // The raw values are sorted with RowComparer and then each is turned into a comparable key
        // for group 1. Descending order reads the sorted array backwards: [b,a,c] becomes [a,b,c],
        // then [c,b,a].
        Object[] arr = list.toArray();
        Arrays.sort( arr, new RowComparer() );

        ArrayList<Comparable<?>> result = new ArrayList<>( arr.length );

        if( asc ) {
            for( int i = 0; i < arr.length; i++ ) {
                result.add( ChartHelper.toComparable( arr[i], 1, this ) );
            }
        } else { // descending
            int max = arr.length - 1;
            for( int i = 0; i < arr.length; i++ ) {
                result.add( ChartHelper.toComparable( arr[max - i], 1, this ) );
            }
        }

        return result;
    }

    /**
     * Continuous bar and line styles get an XYSeriesCollection; any other continuous numeric style
     * gets a table dataset whose series share their x values.
     */
    private Dataset createContinuousDataset() throws ReportException {

        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle ) {
            return createXYSeriesDataset();
        }

        return createTableXYDataset();
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createXYSeriesDataset() throws ReportException {
        // Series index v always matches sum index v in the non-group modes, because the series are
        // created in sum order.
        XYSeriesCollection dataset = new XYSeriesCollection();

        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();
        if( valueMode == 0 ) {
            // Single-value mode: one series per sum, holding a single point at x 0.
            for( int i = 0; i < results.length; i++ ) {
                XYSeries series = new XYSeries( getSums()[i].getName() );
                Object x = new Double( 0 );
                Object y = results[i].getValue( 0 );
                series.add( (Number)x, (Number)y, false );
                dataset.addSeries( series );
            }
        } else if( valueMode == 1 ) {
            // Per-record mode: the row position is the x value, so record 3 plots at x 3.0.
            while( rs.next() ) {
                int index = rs.getPosition();
                Comparable<?> categoryKey = Integer.valueOf( index );

                for( int v = 0; v < results.length; v++ ) {

                    XYSeries series = null;

                    // The series for sum v is created on the first row and fetched by index on
                    // later rows.
                    if( dataset.getSeriesCount() <= v ) {
                        series = new XYSeries( getSums()[v].getName() );
                        dataset.addSeries( series );
                    }

                    series = dataset.getSeries( v );
                    Number x = (Number)categoryKey;
                    Number y = (Number)results[v].getValue( index );
                    series.add( x, y, false );
                }
            }
        } else {

            // With one group, x comes from group 0's value. A null value skips the point and its
            // label, but catIndex still counts the row.
            labels = new GroupNameValuesContainer();
            if( getGroupCount() == 1 ) {
                int catIndex = 0;
                while( rs.next() ) {
                    if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                        for( int v = 0; v < results.length; v++ ) {
                            XYSeries series = null;
                            if( dataset.getSeriesCount() <= v ) {
                                series = new XYSeries( getSums()[v].getName() );
                                dataset.addSeries( series );
                            }

                            series = dataset.getSeries( v );
                            Number x = getNumberValue( 0, catIndex );
                            if( x == null ) {
                                continue;
                            }
                            Number y = (Number)results[v].getValue( rs.getPosition() );
                            // The label is stored before the add, so the series' current item
                            // count is the index of the point about to be added: with 3 items, the
                            // label goes to item 3.
                            labels.add( v, series.getItemCount(), getCategoryKey( 0 ).toString() );
                            series.add( x, y, false );
                        }
                        catIndex++;
                    }
                }
            } else if( getGroupCount() == 2 ) {
                // With two groups, x is set from group 0 on each row flagged 1 and reused by the
                // rows flagged 2 that follow. Rows are skipped while x is null.
                Number x = null;
                int catIndex = 0;
                while( rs.next() ) {
                    switch( rs.getRowFlags( rs.getPosition() ) ) {
                        case 1:
                            x = getNumberValue( 0, catIndex );
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }

                    if( x == null ) {
                        continue;
                    }

                    XYSeries series = null;
                    // A group-1 key gets one series. When no series matches, index stays at the
                    // series count before the add, which becomes the new series' index. Only the
                    // first sum's values are plotted.
                    int index = dataset.getSeriesCount();
                    Comparable<?> key = getCategoryKey( 1 );
                    for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                        if( key.equals( dataset.getSeriesKey( i ) ) ) {
                            series = dataset.getSeries( i );
                            index = i;
                            break;
                        }
                    }
                    if( series == null ) {
                        series = new XYSeries( key );
                        dataset.addSeries( series );
                    }
                    labels.add( index, series.getItemCount(), getCategoryKey( 0 ).toString() );

                    Number y = (Number)results[0].getValue( rs.getPosition() );
                    series.add( x, y, false );
                    catIndex++;
                }
            }
        }

        return dataset;
    }

    /**
     * Returns 1 outside grouped mode. In grouped mode it counts the rows from 0 to the current
     * position that are row 0 or flagged 1 up to the group count. Flags [1,2,0,2] at position 3
     * with 2 groups count rows 0, 1 and 3, giving 3.
     */
    @Override
    public int getRowIncrement() {
        RowSource rs = getRowSource();
        if( valueMode == 2 ) {
            int groupCount = getGroupCount();
            int count = 0;
            for( int i = 0; i <= rs.getPosition(); i++ ) {
                byte flag = rs.getRowFlags( i );
                boolean isGroupDetail = flag > 0 && flag <= groupCount;
                if( isGroupDetail || i == 0 ) {
                    count++;
                }
            }
            return count;
        } else {
            return 1;
        }
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createTableXYDataset() throws ReportException {
        // Each series is built with auto-sort on and duplicate x values off; DefaultTableXYDataset
        // needs its series to refuse duplicate x values.
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();

        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();
        if( valueMode == 0 ) {
            // Single-value mode: one series per sum, holding one point at x 0.
            for( int i = 0; i < results.length; i++ ) {
                XYSeries series = new XYSeries( getSums()[i].getName(), true, false );
                Object x = new Double( 0 );
                Object y = results[i].getValue( 0 );
                series.add( (Number)x, (Number)y, false );
                dataset.addSeries( series );
            }
        } else if( valueMode == 1 ) {
            // The series are looked up by sum name and added to the dataset only after the loop,
            // so two sums with the same name share one series.
            ArrayList<XYSeries> series = new ArrayList<>();
            XYSeries currentSeries = null;
            while( rs.next() ) {
                int index = rs.getPosition();
                Comparable<?> categoryKey = Integer.valueOf( index );

                for( int v = 0; v < results.length; v++ ) {

                    currentSeries = null;

                    String key = getSums()[v].getName();
                    for( int i = 0; i < series.size(); i++ ) {
                        XYSeries s = series.get( i );
                        if( key.equals( s.getKey() ) ) {
                            currentSeries = s;
                            break;
                        }
                    }
                    if( currentSeries == null ) {
                        currentSeries = new XYSeries( key, true, false );
                        series.add( currentSeries );
                    }

                    Number x = (Number)categoryKey;
                    Number y = (Number)results[v].getValue( index );
                    currentSeries.add( x, y, false );
                }
            }
            for( XYSeries s : series ) {
                dataset.addSeries( s );
            }
        } else {

            // With one group, the series are matched by sum name as above. A null x skips the
            // point, and catIndex still advances for the row.
            labels = new GroupNameValuesContainer();
            if( getGroupCount() == 1 ) {
                int catIndex = 0;
                ArrayList<XYSeries> series = new ArrayList<>();
                XYSeries currentSeries = null;

                while( rs.next() ) {
                    if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                        for( int v = 0; v < results.length; v++ ) {
                            currentSeries = null;

                            String key = getSums()[v].getName();
                            for( int i = 0; i < series.size(); i++ ) {
                                XYSeries s = series.get( i );
                                if( key.equals( s.getKey() ) ) {
                                    currentSeries = s;
                                    break;
                                }
                            }
                            if( currentSeries == null ) {
                                currentSeries = new XYSeries( key, true, false );
                                series.add( currentSeries );
                            }

                            Number x = getNumberValue( 0, catIndex );
                            if( x == null ) {
                                continue;
                            }
                            Number y = (Number)results[v].getValue( rs.getPosition() );
                            labels.add( v, currentSeries.getItemCount(), getCategoryKey( 0 ).toString() );
                            currentSeries.add( x, y, false );
                        }
                        catIndex++;
                    }
                }
                for( XYSeries s : series ) {
                    dataset.addSeries( s );
                }
            } else if( getGroupCount() == 2 ) {
                Number x = null;
                int catIndex = 0;
                ArrayList<XYSeries> series = new ArrayList<>();
                // Map from running index to group-0 label, filled only for rows flagged 1 whose x
                // is numeric; it becomes the shared label list of every series.
                HashMap<Integer, String> s = new HashMap<>();
                XYSeries currentSeries = null;

                while( rs.next() ) {
                    switch( rs.getRowFlags( rs.getPosition() ) ) {
                        case 1:
                            x = getNumberValue( 0, catIndex );
                            if( x != null ) {
                                s.put( Integer.valueOf( s.size() ), getCategoryKey( 0 ).toString() );
                            }
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }

                    if( x == null ) {
                        continue;
                    }

                    currentSeries = null;
                    Comparable<?> key = getCategoryKey( 1 );
                    for( int i = 0; i < series.size(); i++ ) {
                        XYSeries stemp = series.get( i );
                        if( key.equals( stemp.getKey() ) ) {
                            currentSeries = stemp;
                            break;
                        }
                    }
                    if( currentSeries == null ) {
                        currentSeries = new XYSeries( key, true, false );
                        series.add( currentSeries );
                    }

                    Number y = (Number)results[0].getValue( rs.getPosition() );
                    // Here the point is added with notification on, unlike the other branches.
                    currentSeries.add( x, y, true );
                    catIndex++;
                }
                // The same label map is added once per series, so every series index reads the
                // same group-0 labels.
                for( int i = 0; i < series.size(); i++ ) {
                    labels.addSeries( s );
                }

                for( XYSeries stemp : series ) {
                    dataset.addSeries( stemp );
                }
            }
        }
        // updateXPoints gives each series every x value found in any series, which the table
        // dataset needs to line the series up.
        dataset.updateXPoints();
        return dataset;
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createTimeDataset() throws ReportException {

        // Bar and line date styles get a TimeSeriesCollection; other date styles get a
        // TimeTableXYDataset.
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle ) {
            return createTimeSeriesDataset();
        }

        return createTimeTableDataset();
    }

    private Dataset createTimeSeriesDataset() throws ReportException {
        FormatingProperties formatingProperties = ChartHelper.createFormatingProperties( chart );
        // The collection takes the chart's time zone, locale and first day of week, so periods are
        // cut as the chart is formatted.
        TimeSeriesCollection dataset = new TimeSeriesCollection( null, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties.getFirstDayOfWeek() );

        int catIndex = 0;
        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();

        if( valueMode == 0 ) {
            // Single-value mode: one point per sum on the day containing the epoch.
            for( int i = 0; i < results.length; i++ ) {
                TimeSeries series = createTimeSeries( getSums()[i].getName(), 0 );

                Object x = new Day( new Date( 0L ) );
                Object y = results[i].getValue( 0 );

                series.add( (RegularTimePeriod)x, (Number)y, false );
                dataset.addSeries( series );
            }
        } else if( valueMode == 1 ) {
            while( rs.next() ) {
                int index = rs.getPosition();

                for( int v = 0; v < results.length; v++ ) {
                    TimeSeries series = null;
                    if( dataset.getSeriesCount() <= v ) {
                        series = createTimeSeries( getSums()[v].getName(), 0 );
                        dataset.addSeries( series );
                    }
                    series = dataset.getSeries( v );
                    // Per-record mode places record n n days after the epoch: record 2 is at 2 ×
                    // 86400000 ms.
                    RegularTimePeriod x = new Day( new Date( index * 86400000L ) );
                    Number y = (Number)results[v].getValue( index );
                    series.add( x, y, false );
                }
            }
        } else {
            labels = new GroupNameValuesContainer();
            // The period granularity comes from group 0's getSectionWillBePrinted value through
            // toTimePeriod; createTimeSeries gives the series the same period class.
            Group g = getGroup( 0 );
            if( getGroupCount() == 1 ) {
                while( rs.next() ) {
                    if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                        // A null date skips the row before catIndex advances, so it uses no label
                        // slot.
                        Date date = getDateValue( 0, catIndex );
                        if( date == null ) {
                            continue;
                        }

                        for( int v = 0; v < results.length; v++ ) {
                            TimeSeries series = null;
                            if( dataset.getSeriesCount() <= v ) {
                                series = createTimeSeries( getSums()[v].getName(), g.getSectionWillBePrinted() );
                                dataset.addSeries( series );
                            }
                            series = dataset.getSeries( v );
                            RegularTimePeriod x = toTimePeriod( date, g.getSectionWillBePrinted() );
                            Number y = (Number)results[v].getValue( rs.getPosition() );
                            series.add( x, y, false );
                            // Labels here are keyed by category index rather than by item count.
                            labels.add( v, catIndex, getCategoryKey( 0 ).toString() );
                        }
                        catIndex++;
                    }
                }
            } else if( getGroupCount() == 2 ) {
                // x keeps the period of the last row flagged 1 that had a date, and rows flagged 2
                // reuse it; rows before any dated group are skipped.
                RegularTimePeriod x = null;
                while( rs.next() ) {
                    switch( rs.getRowFlags( rs.getPosition() ) ) {
                        case 1:
                            Date date = getDateValue( 0, catIndex );
                            if( date != null ) {
                                x = toTimePeriod( date, g.getSectionWillBePrinted() );
                            }
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }

                    if( x == null ) {
                        continue;
                    }

                    TimeSeries series = null;
                    int index = dataset.getSeriesCount();
                    Comparable<?> key = getCategoryKey( 1 );
                    for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                        if( key.equals( dataset.getSeriesKey( i ) ) ) {
                            series = dataset.getSeries( i );
                            index = i;
                            break;
                        }
                    }
                    if( series == null ) {
                        series = createTimeSeries( key.toString(), g.getSectionWillBePrinted() );
                        dataset.addSeries( series );
                    }

                    Number y = (Number)results[0].getValue( rs.getPosition() );
                    series.add( x, y, false );
                    // After the add, the label goes to the series' last item index.
                    labels.add( index, series.getItemCount() - 1, getCategoryKey( 0 ).toString() );
                    catIndex++;
                }
            }

            // Only the LINE_DATE style constant, compared by identity, rebuilds the collection.
            // Series for which isSummedSeries is true are wrapped in HistogramTimeSeries with
            // their labels; the others are copied as they are.
            if( style == ContinuousLineStyle.LINE_DATE ) {
                TimeSeriesCollection dataset2 = new TimeSeriesCollection( null, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties.getFirstDayOfWeek() );
                for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                    if( isSummedSeries( i ) ) {
                        dataset2.addSeries( new HistogramTimeSeries( dataset.getSeries( i ), labels.getSeries( i ) ) );
                    } else {
                        dataset2.addSeries( dataset.getSeries( i ) );
                    }
                }
                dataset = dataset2;
            }
        }
        return dataset;
    }

    /**
     * @param i index
     * @return true if the summary operation of the given series is 0, 6 or 9
     */
    private boolean isSummedSeries( int i ) {
        // With one group, series i stands for sum i; with two groups all series come from the
        // first sum, so its operation decides for every series.
        int op;
        if( getGroupCount() == 1 ) {
            op = getSums()[i].getSummaryOperation();
        } else {
            op = getSums()[0].getSummaryOperation();
        }
        return op == 0 || op == 6 || op == 9;
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     * @see #createTimeDataset()
     */
    private Dataset createTimeTableDataset() throws ReportException {
        // Table rows are periods and columns are series keys; each add uses notification on.
        TimeTableXYDataset dataset = new TimeTableXYDataset();

        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();

        if( valueMode == 0 ) {
            for( int i = 0; i < results.length; i++ ) {
                // Single-value mode: every sum is stored on the epoch day under its own name.
                dataset.add( new Day( new Date( 0L ) ), (Number)results[i].getValue( 0 ), getSums()[i].getName(), true );
            }
        } else if( valueMode == 1 ) {
            while( rs.next() ) {
                int index = rs.getPosition();
                for( int v = 0; v < results.length; v++ ) {
                    // Per-record mode: record n is placed n days after the epoch, one column per
                    // sum name.
                    dataset.add( new Day( new Date( index * 86400000L ) ), (Number)results[v].getValue( index ), getSums()[v].getName(), true );
                }
            }
        } else {
            Group g = getGroup( 0 );
            labels = new GroupNameValuesContainer();
            if( getGroupCount() == 1 ) {
                int cat = 0;
                while( rs.next() ) {
                    if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                        // A null date skips the group row without advancing cat, so labels stay
                        // contiguous.
                        Date date = getDateValue( 0, cat );
                        if( date == null ) {
                            continue;
                        }

                        for( int v = 0; v < results.length; v++ ) {
                            dataset.add( toTimePeriod( date, g.getSectionWillBePrinted() ), (Number)results[v].getValue( rs.getPosition() ), getSums()[v].getName(), true );
                            labels.add( v, cat, getCategoryKey( 0 ).toString() );
                        }
                        cat++;
                    }
                }
            } else if( getGroupCount() == 2 ) {
                RegularTimePeriod x = null;
                int cat = 0;
                while( rs.next() ) {
                    switch( rs.getRowFlags( rs.getPosition() ) ) {
                        case 1:
                            Date date = getDateValue( 0, cat );
                            if( date != null ) {
                                x = toTimePeriod( date, g.getSectionWillBePrinted() );
                            }
                            break;
                        case 2:
                            break;
                        default:
                            continue;
                    }

                    if( x == null ) {
                        continue;
                    }

                    String key = getCategoryKey( 1 ).toString();
                    dataset.add( x, (Number)results[0].getValue( rs.getPosition() ), key, true );
                    // The series index is found after the add by scanning keys, and stays 0 if no
                    // key matches.
                    int index = 0;
                    for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                        if( dataset.getSeriesKey( i ).equals( key ) ) {
                            index = i;
                            break;
                        }
                    }
                    // The label is keyed by the dataset's last item index at the moment of the
                    // add.
                    labels.add( index, dataset.getItemCount() - 1, getCategoryKey( 0 ).toString() );
                    cat++;
                }

            }
            // Gap filling runs only in grouped mode; it uses and rewrites the labels filled above.
            dataset = fillTimeGaps( dataset );
        }

        return dataset;

    }

    /**
     * There are gaps between the values in the TimeTableDataset, so fill them with 0
     * 
     * @param orig the original Dataset with the gaps
     * @return the dataset without gaps
     */
    private TimeTableXYDataset fillTimeGaps( TimeTableXYDataset orig ) {
        // The result keeps the chart's time zone and locale. Series for which isSummedSeries is
        // true get zeros on the periods next to each gap; other series are copied unchanged.
        FormatingProperties formatingProperties = ChartHelper.createFormatingProperties( chart );
        TimeTableXYDataset dataset = new TimeTableXYDataset( formatingProperties.getTimeZone(), formatingProperties.getLocale() );
        HashMap<Integer, String> oldLabels, newLabels;

        for( int i = 0; i < orig.getSeriesCount(); i++ ) {
            oldLabels = labels.getSeries( i );
            newLabels = null;
            int itemCount = 0;

            for( int j = 0; j < orig.getItemCount(); j++ ) {

                // itemCount follows each point's new position in the series so its label can be
                // moved. For January and March, February gets a zero while January is handled, so
                // January keeps label 0 and March moves to label 2.
                if( isSummedSeries( i ) ) {
                    RegularTimePeriod x = (RegularTimePeriod)orig.getTimePeriod( j );
                    if( j > 0 ) {
                        RegularTimePeriod previousPeriod = x.previous();
                        if( orig.getTimePeriod( j - 1 ).compareTo( previousPeriod ) < 0 ) {
                            // A zero period already added as the last dataset period is not
                            // counted again, which keeps itemCount in line with the real
                            // positions.
                            if( !previousPeriod.equals( dataset.getTimePeriod( dataset.getItemCount() - 1 ) ) ) {
                                itemCount++;
                            }
                            dataset.add( previousPeriod, Double.valueOf( 0 ), (String)orig.getSeriesKey( i ), true );
                        }
                    }

                    Integer k = Integer.valueOf( j );
                    if( oldLabels.containsKey( k ) ) {
                        String value = (String)oldLabels.get( k );
                        if( newLabels == null ) {
                            newLabels = new HashMap<>();
                        }
                        newLabels.put( Integer.valueOf( itemCount ), value );
                    }
                    dataset.add( orig.getTimePeriod( j ), orig.getY( i, j ), (String)orig.getSeriesKey( i ), true );
                    itemCount++;

                    // Only the periods next to a gap are filled: January and June give zeros in
                    // February and May, and March and April stay empty.
                    if( j < orig.getItemCount() - 1 ) {
                        RegularTimePeriod nextPeriod = x.next();
                        if( orig.getTimePeriod( j + 1 ).compareTo( nextPeriod ) > 0 ) {
                            if( !nextPeriod.equals( dataset.getTimePeriod( dataset.getItemCount() - 1 ) ) ) {
                                itemCount++;
                            }
                            dataset.add( nextPeriod, Double.valueOf( 0 ), (String)orig.getSeriesKey( i ), true );
                        }
                    }
                } else { // move all values
                    dataset.add( orig.getTimePeriod( j ), orig.getY( i, j ), (String)orig.getSeriesKey( i ), true );
                }
            }
            if( newLabels != null ) {
                // The label map is rewritten in place, so the labels container keeps the same map
                // object with the new positions.
                oldLabels.keySet().clear();
                oldLabels.putAll( newLabels );
            }

        }
        return dataset;
    }

    /**
     * The current date is only used to learn which RegularTimePeriod subclass the level maps to;
     * the series then accepts periods of that class.
     */
    private TimeSeries createTimeSeries( String key, int rollDownLevel ) {
        RegularTimePeriod x = toTimePeriod( new Date(), rollDownLevel );
        return new TimeSeries( key, x.getClass() );
    }

    /**
     * Levels 1, 2 and 3 map to Week, 4 and 6 to Month, 5 to Quarter, 7 to Year, 8 to Second, 9 to
     * Minute, and 10 and 11 to Hour. Level 0 and unknown levels give Day. Every period uses the
     * chart's time zone, and the week, month, quarter and year periods also use its locale.
     */
    private RegularTimePeriod toTimePeriod( Date date, int rollDownLevel ) {
        RegularTimePeriod x;
        FormatingProperties formatingProperties = ChartHelper.createFormatingProperties( chart );
        switch( rollDownLevel ) {
            case 0:
                x = new Day( date, formatingProperties.getTimeZone() );
                break;
            case 1:
                x = new Week( date, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties.getFirstDayOfWeek() );
                break;
            case 2:
                x = new Week( date, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties.getFirstDayOfWeek() );
                break;
            case 3:
                x = new Week( date, formatingProperties.getTimeZone(), formatingProperties.getLocale(), formatingProperties.getFirstDayOfWeek() );
                break;
            case 4:
                x = new Month( date, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
                break;
            case 5:
                x = new Quarter( date, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
                break;
            case 6:
                x = new Month( date, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
                break;
            case 7:
                x = new Year( date, formatingProperties.getTimeZone(), formatingProperties.getLocale() );
                break;
            case 8:
                x = new Second( date, formatingProperties.getTimeZone() );
                break;
            case 9:
                x = new Minute( date, formatingProperties.getTimeZone() );
                break;
            case 10:
                x = new Hour( date, formatingProperties.getTimeZone() );
                break;
            case 11:
                x = new Hour( date, formatingProperties.getTimeZone() );
                break;
            default:
                x = new Day( date, formatingProperties.getTimeZone() );
                break;
        }
        return x;

    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createPolarDataset() throws ReportException {
        // POLAR_STACKED alone turns on stacking; each series point pairs an angle from
        // ChartHelper.toAngle with a value.
        PolarXYDataset dataset = new PolarXYDataset( style.equals( PolarStyle.POLAR_STACKED ) );
        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();
        if( valueMode == 0 ) {
            // Single-value mode: each sum gives one point whose x is the sum value and whose y is
            // 0.
            for( int i = 0; i < results.length; i++ ) {
                XYSeries series = new XYSeries( getSums()[i].getName() );
                series.add( (Number)results[i].getValue( 0 ), new Double( 0 ) );
                dataset.addSeries( series );
            }
        } else if( valueMode == 1 ) {
            for( int v = 0; v < results.length; v++ ) {
                XYSeries series = null;

                series = new XYSeries( getSums()[v].getName() );

                double complete = rs.getRowCount();

                // Each sum walks the rows again, so the cursor is rewound before each pass; the
                // angle spreads row positions over the row count.
                seekRow( 0 );
                while( rs.next() ) {
                    int index = rs.getPosition();
                    Double x = ChartHelper.toAngle( index, complete );
                    Object y = results[v].getValue( index );
                    series.add( x, (Number)y );
                }
                dataset.addSeries( series );
            }
            // Per-record categories are the row positions as text: "0", "1" and so on.
            String[] categories = new String[rs.getRowCount()];
            for( int i = 0; i < categories.length; i++ ) {
                categories[i] = String.valueOf( i );
            }

            dataset.setCategories( categories );
        } else if( getGroupCount() == 1 ) {
            // The first pass collects the labels of the rows flagged 1, and their count sets the
            // angle step. Each later pass gives the k-th group row the k-th angle.
            StringList categories = new StringList();
            while( rs.next() ) {
                if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                    Comparable<?> key = getCategoryKey( 0 );
                    categories.addElement( key.toString() );
                }
            }
            double complete = categories.size();
            for( int v = 0; v < results.length; v++ ) {

                XYSeries series = new XYSeries( getSums()[v].getName() );

                seekRow( 0 );
                int catIndex = 0;
                while( rs.next() ) {
                    int rowPos = rs.getPosition();
                    if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                        Double x = ChartHelper.toAngle( catIndex++, complete );
                        Object y = results[v].getValue( rowPos );
                        series.add( x, (Number)y );
                    }
                }
                dataset.addSeries( series );
            }

            dataset.setCategories( categories.toArray() );
        } else if( getGroupCount() == 2 ) {
            StringList categories = new StringList();
            ArrayList<Comparable<?>> categories2 = new ArrayList<>();
            IntList rows = new IntList();
            IntList sectionRows = new IntList();
            // catIndex starts at -1 so the first row flagged 1 becomes category 0. Each row
            // flagged 1 or 2 records its group-1 key, its row position and the ordinal of its
            // outer category.
            int catIndex = -1;
            while( rs.next() ) {
                int row = rs.getPosition();
                switch( rs.getRowFlags( rs.getPosition() ) ) {
                    case 1:
                        categories.addElement( getCategoryKey( 0 ).toString() );
                        catIndex++;
                        break;
                    case 2:
                        break;
                    default:
                        continue;
                }
                categories2.add( getCategoryKey( 1 ) );
                rows.addElement( row );
                sectionRows.addElement( catIndex );
            }
            seekRow( 0 );
            double complete = categories.size();
            for( int i = 0; i < categories2.size(); i++ ) {
                // Points go to one series per group-1 key, created on first use; only the first
                // sum's values are plotted.
                XYSeries series = findOrCreatePolarSeries( categories2.get( i ), dataset );
                int rowPos = rows.elementAt( i );
                Double x = ChartHelper.toAngle( sectionRows.elementAt( i ), complete );
                Object y = results[0].getValue( rowPos );
                series.add( x, (Number)y );
            }
            // add zero values for the missing categories of each series
            Double[] seriesXs = new Double[categories.size()];
            for( int j = 0; j < complete; j++ ) {
                seriesXs[j] = ChartHelper.toAngle( j, complete );
            }
            for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
                XYSeries series = dataset.getSeries( i );
                for( int j = 0; j < seriesXs.length; j++ ) {
                    if( !ChartHelper.containsX( series, seriesXs[j] ) ) {
                        series.add( seriesXs[j], new Double( 0 ) );
                    }
                }
            }

            dataset.setCategories( categories.toArray() );
        }
        return dataset;
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createScatterDataset() throws ReportException {
        // The XY style SCATTER gives a ScatterXYDataset and any other style a bubble dataset.
        // Every series holds one point built by addXYValues.
        boolean isScatter = style.equals( XYStyle.SCATTER );
        InetSeriesDataset dataset;
        if( isScatter ) {
            dataset = new ScatterXYDataset();
        } else {
            dataset = new BubbleXYZDataset();
        }

        seekRow( 0 );
        RowSource rs = getRowSource();
        if( valueMode == 0 ) {
            // Single-value mode: one series named after the chart's header title.
            XYSeries series = ChartHelper.createXYSeries( isScatter, JFreeChartBuilder.getTitleText( chart.getHeaderTitle() ) );
            addXYValues( isScatter, series, getSummaryResults(), 0 );
            dataset.addSeries( series );
        } else if( valueMode == 1 ) {
            while( rs.next() ) {
                int index = rs.getPosition();
                // Per-record mode: one series per record, named by its row position.
                XYSeries series = ChartHelper.createXYSeries( isScatter, Integer.valueOf( index ) );
                addXYValues( isScatter, series, getSummaryResults(), index );
                dataset.addSeries( series );
            }
        } else if( getGroupCount() == 1 ) {
            // With one group, one series per row flagged 1, named by the group display value. With
            // two groups no series is added.
            while( rs.next() ) {
                if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                    XYSeries series = ChartHelper.createXYSeries( isScatter, getCategoryKey( 0 ).toString() );
                    addXYValues( isScatter, series, getSummaryResults(), rs.getPosition() );
                    dataset.addSeries( series );
                }
            }
        }

        return (Dataset)dataset;
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createGanttDataset() throws ReportException {
        // Each task spans the dates of the first two summaries, as built by addTask.
        TaskSeriesCollection dataset = new TaskSeriesCollection();
        seekRow( 0 );
        RowSource rs = getRowSource();
        if( valueMode == 1 ) {
            // Per-record mode: one series named "Gantt", with one task per record named by its row
            // position.
            TaskSeries series = new TaskSeries( "Gantt" );
            while( rs.next() ) {
                int index = rs.getPosition();
                addTask( series, getSummaryResults(), String.valueOf( index ), index );
            }
            dataset.add( series );
        } else if( getGroupCount() == 1 ) {
            // With one group, the single series is named by the group field's short name for
            // database fields, or by its name for other fields.
            Field field = getGroup( 0 ).getField();
            String fieldShortName = ""; //$NON-NLS-1$
            if( field instanceof DatabaseField ) {
                fieldShortName = ((DatabaseField)field).getShortName();
            } else {
                fieldShortName = field.getName();
            }
            TaskSeries series = new TaskSeries( fieldShortName );
            while( rs.next() ) {
                if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                    addTask( series, getSummaryResults(), getCategoryKey( 0 ).toString(), rs.getPosition() );
                }
            }
            dataset.add( series );
        } else if( getGroupCount() == 2 ) {
            TaskSeries series = null;

            // With two groups, each row flagged 1 starts a new series named by group 0. Every row
            // then adds a task named by group 1 to the current series.
            while( rs.next() ) {
                if( rs.getRowFlags( rs.getPosition() ) == 1 ) {
                    series = new TaskSeries( getCategoryKey( 0 ).toString() );
                    dataset.add( series );
                }
                addTask( series, getSummaryResults(), getCategoryKey( 1 ).toString(), rs.getPosition() );
            }
        }

        /* reverse the order */
        if( ((GanttPlot)chart.getPlot()).getCategoryAxis().isInverseOrder() ) {
            TaskSeriesCollection dataset2 = new TaskSeriesCollection();
            for( int s = dataset.getSeriesCount() - 1; s >= 0; s-- ) {
                TaskSeries series = dataset.getSeries( s );
                TaskSeries series2 = new TaskSeries( (String)series.getKey() );
                List<?> tasks = series.getTasks();
                for( int t = tasks.size() - 1; t >= 0; t-- ) {
                    series2.add( (Task)tasks.get( t ) );
                }
                dataset2.add( series2 );
            }
            dataset = dataset2;
        }

        return dataset;
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createStockDataset() throws ReportException {
        // The high-low style keeps only high and low values; other styles also collect volume and
        // open, which addStockValues fills only when those lists exist.
        boolean isHighLow = style.equals( StockStyle.STOCK_HIGH_LOW );
        ArrayList<Number> high = new ArrayList<>();
        ArrayList<Number> low = new ArrayList<>();
        ArrayList<Number> volume = null;
        ArrayList<Number> open = null;
        ArrayList<Comparable<?>> keys = new ArrayList<>();
        if( !isHighLow ) {
            volume = new ArrayList<>();
            open = new ArrayList<>();
        }

        seekRow( 0 );
        RowSource rs = getRowSource();
        if( valueMode == 0 ) {
            // Single-value mode: one category with an empty key, filled from row 0.
            keys.add( "" ); //$NON-NLS-1$
            addStockValues( 0, getSummaryResults(), high, low, volume, open );
        } else if( valueMode == 1 ) {
            while( rs.next() ) {
                int index = rs.getPosition();
                keys.add( index );
                addStockValues( index, getSummaryResults(), high, low, volume, open );
            }
        } else if( getGroupCount() == 1 ) {
            while( rs.next() ) {
                int index = rs.getPosition();
                if( rs.getRowFlags( index ) == 1 ) {
                    keys.add( getCategoryKey( 0 ) );
                    addStockValues( index, getSummaryResults(), high, low, volume, open );
                }
            }
        }

        /* reverse the order */
        if( ((StockPlot)chart.getPlot()).getCategoryAxis().isInverseOrder() ) {
            ArrayList<Number> tempHigh = new ArrayList<>( high.size() );
            for( int s = high.size() - 1; s >= 0; s-- ) {
                tempHigh.add( high.get( s ) );
            }
            high = tempHigh;

            ArrayList<Number> tempLow = new ArrayList<>( low.size() );
            for( int s = low.size() - 1; s >= 0; s-- ) {
                tempLow.add( low.get( s ) );
            }
            low = tempLow;

            if( volume != null ) {
                ArrayList<Number> tempVolume = new ArrayList<>( volume.size() );
                for( int s = volume.size() - 1; s >= 0; s-- ) {
                    tempVolume.add( volume.get( s ) );
                }
                volume = tempVolume;
            }

            if( open != null ) {
                ArrayList<Number> tempOpen = new ArrayList<>( open.size() );
                for( int s = open.size() - 1; s >= 0; s-- ) {
                    tempOpen.add( open.get( s ) );
                }
                open = tempOpen;
            }

            ArrayList<Comparable<?>> tempKeys = new ArrayList<>( keys.size() );
            for( int s = keys.size() - 1; s >= 0; s-- ) {
                tempKeys.add( keys.get( s ) );
            }
            keys = tempKeys;
        }

        IntervalCategoryTable dataset = null;
        // The table has exactly one series, named after the first sum.
        Number[][] h = new Number[1][high.size()];
        Number[][] l = new Number[1][low.size()];
        if( isHighLow ) {
            h[0] = high.toArray( new Number[high.size()] );
            l[0] = low.toArray( new Number[low.size()] );
            dataset = new IntervalCategoryTable( h, l );
        } else {
            h[0] = high.toArray( new Number[high.size()] );
            l[0] = low.toArray( new Number[low.size()] );
            Number[][] v = new Number[1][volume.size()];
            Number[][] o = new Number[1][open.size()];
            v[0] = volume.toArray( new Number[volume.size()] );
            o[0] = open.toArray( new Number[open.size()] );
            dataset = new IntervalCategoryTable( h, l, v, o );
        }

        dataset.setCategoryKeys( keys.toArray( new Comparable[keys.size()] ) );
        String[] seriesKeys = new String[] { getSums()[0].getName() };
        dataset.setSeriesKeys( seriesKeys );

        return dataset;
    }

    /**
     * @return a Dataset
     * @throws ReportException ReportException
     */
    private Dataset createPieDataset() throws ReportException {
        // Slice keys must be distinct. Setting a value for a key that already exists replaces it,
        // so two sums with the same name give one slice.
        DefaultPieDataset dataset = new DefaultPieDataset();

        seekRow( 0 );
        RowSource rs = getRowSource();
        SummaryStore[] results = getSummaryResults();
        if( valueMode == 0 ) {
            for( int i = 0; i < results.length; i++ ) {
                dataset.setValue( getSums()[i].getName(), (Number)results[i].getValue( 0 ) );
            }
        } else if( valueMode == 1 ) {
            // Per-record mode with several sums gives one slice per sum from row 0; with one sum,
            // one slice per record keyed by its row position.
            if( getSums().length > 1 ) {
                for( int v = 0; v < results.length; v++ ) {
                    dataset.setValue( getSums()[v].getName(), (Number)results[v].getValue( 0 ) );
                }
            } else {
                while( rs.next() ) {
                    int index = rs.getPosition();
                    dataset.setValue( Integer.valueOf( index ), (Number)results[0].getValue( index ) );
                }
            }
        } else if( getGroupCount() == 1 ) {
            if( getSums().length > 1 ) {
                for( int v = 0; v < results.length; v++ ) {
                    // With one group and several sums, each slice is the total of all non-null
                    // values over every row index, with no filtering by row flag.
                    double sum = 0;
                    for( int r = 0; r < rs.getRowCount(); r++ ) {
                        if( results[v].getValue( r ) != null ) {
                            sum += ((Number)results[v].getValue( r )).doubleValue();
                        }
                    }
                    dataset.setValue( getSums()[v].getName(), sum );
                }
            } else {

                // With one group and one sum, each row flagged 1 becomes a slice keyed by its
                // group display value.
                while( rs.next() ) {
                    int index = rs.getPosition();
                    if( rs.getRowFlags( index ) == 1 ) {
                        dataset.setValue( getCategoryKey( 0 ), (Number)results[0].getValue( index ) );
                    }
                }
            }
        }

        return dataset;
    }

    /**
     * @param index the row of the resultset
     * @param results the array of the summary results
     * @param high the list containing the high values
     * @param low the list containing the low values
     * @param volume the list containing the volume values
     * @param open the list containing the open values
     */
    private static void addStockValues( int index, SummaryStore[] results, ArrayList<Number> high, ArrayList<Number> low, ArrayList<Number> volume, ArrayList<Number> open ) {
        // Results are read by position: 0 is low, 1 is high, 2 is volume and 3 is open. The stock
        // dataset therefore needs 2 or 4 sums in that order.
        low.add( (Number)results[0].getValue( index ) );
        high.add( (Number)results[1].getValue( index ) );
        if( volume != null ) {
            volume.add( (Number)results[2].getValue( index ) );
        }
        if( open != null ) {
            open.add( (Number)results[3].getValue( index ) );
        }
    }

    /**
     * Linear search by key equality; a new series is appended when no key matches.
     */
    private static XYSeries findOrCreatePolarSeries( Comparable<?> key, PolarXYDataset dataset ) {
        for( int i = 0; i < dataset.getSeriesCount(); i++ ) {
            if( dataset.getSeries( i ).getKey().equals( key ) ) {
                return dataset.getSeries( i );
            }
        }
        XYSeries series = new XYSeries( key );
        dataset.addSeries( series );
        return series;
    }

    /**
     * Create the category key for the given group index.
     * 
     * @param group the group index
     * @return the category key for the given group
     * @throws ReportException if the group value not exist
     */
    private Comparable<?> getCategoryKey( int group ) throws ReportException {
        // The display value of the current row's group is turned into a chart key by
        // ChartHelper.toComparable for that group index.
        Object value = getGroupDisplayValue( false, group );
        return ChartHelper.toComparable( value, group, this );
    }

    /**
     * GroupKey2 and OriginalSortKey wrappers are unwrapped, and an "other" group key counts as 0.
     * A null value gives null. A non-numeric value falls back to its ordinal: a text group at
     * index 3 plots at 3.0.
     */
    private Number getNumberValue( int group, int row ) throws ReportException {
        Object value = getGroupValue( false, group );
        if( value instanceof GroupKey2 ) {
            GroupKey2 gk = (GroupKey2)value;
            if( gk.isOther() ) {
                value = Double.valueOf( 0 );
            } else {
                value = gk.getValue();
            }
        }
        if( value instanceof OriginalSortKey ) {
            value = ((OriginalSortKey)value).getValue();
        }

        if( value == null ) {
            return null;
        }
        if( value instanceof Number ) {
            return (Number)value;
        }

        return Double.valueOf( row );
    }

    /**
     * The first argument is both the group index read and the step selector; every shown caller
     * passes 0, so group 0 is read with a one-day step.
     */
    private Date getDateValue( int type, int cat ) throws ReportException {
        Object value = getGroupValue( false, type );
        if( value instanceof GroupKey2 ) {
            GroupKey2 gk = (GroupKey2)value;
            // Unlike getNumberValue, an "other" key gives null here, so the caller skips that row.
            if( gk.isOther() ) {
                value = null;
            } else {
                value = gk.getValue();
            }
        }
        if( value instanceof OriginalSortKey ) {
            value = ((OriginalSortKey)value).getValue();
        }
        if( value instanceof RowSourceArray ) {
            value = ((RowSourceArray)value).getValue();

        }

        if( value == null ) {
            return null;
        }
        // A non-date value becomes a synthetic date of cat × step after the epoch: with a one-day
        // step, category 5 lands 5 days after the epoch.
        if( value instanceof Date ) {
            return (Date)value;
        }
        // else create a date
        long d = 0;
        long second = 1000;
        long minute = 60 * second;
        long hour = 60 * minute;
        long day = 24 * hour;
        long group = 0;
        switch( type ) {
            case 0:
                group = day;
                break;
            case 1:
                group = 7 * day;
                break;
            case 2:
                group = 7 * day;
                break;
            case 3:
                group = 7 * day;
                break;
            case 4:
                group = 30 * day;
                break;
            case 5:
                group = 90 * day;
                break;
            case 6:
                group = 30 * day;
                break;
            case 7:
                group = 365 * day;
                break;
            case 8:
                group = second;
                break;
            case 9:
                group = minute;
                break;
            case 10:
                group = hour;
                break;
            case 11:
                group = hour;
                break;
            default:
                group = day;
        }
        return new Date( cat * group + d );
    }

    /**
     * @return the color map of the chart, may be null if no colors are specified
     */
    public IndexedPaintList getColorMap() {
        // Null until applyColorFormula has built a map, and null when no formula and no shared
        // group colors apply.
        return colorMap;
    }

    /**
     * 
     * @return the labels for the groups
     */
    public GroupNameValuesContainer getGroupNameValues() {
        // Filled only by the continuous and time builders in grouped mode; otherwise it stays null
        // or keeps an earlier value.
        return labels;
    }

    /**
     * Applying a formula to set the background color of a whole group according to the expression's value.
     * 
     * @throws ReportException ReportException
     */
    private void applyColorFormula() throws ReportException {
        // Nothing happens with neither a color formula nor shared group colors.
        if( colorFormula == null && !sameColorsForGroups ) {
            return;
        }

        HashMap<Comparable<?>, Color> oldColorMap = null;
        // The chart's own map is used, so colors added here are stored in it for later loaders of
        // the same chart.
        if( sameColorsForGroups && getGroupCount() != 0 ) {
            // get the old color map
            oldColorMap = chart.getColorMap();
        }

        //check is the formula is valid
        boolean formula = true;
        if( colorFormula == null ) {
            formula = false;
        } else {
            // The formula is checked against the first sum with default attribute 1; it counts
            // only if it is not empty and has value type 6.
            colorFormula.setDefaultAttribute( 1 );
            colorFormula.setCurrentField( getSums()[0] );
            if( colorFormula.isEmpty() || colorFormula.getValueType() != 6 ) {
                formula = false;
            }
        }

        // Without a usable formula, colors are still assigned when a shared map exists.
        if( !formula ) {
            if( oldColorMap == null ) {
                // we need nothing to do
                return;
            }
        }

        // Color assignment walks the rows again from the start. One group colors per row, two
        // groups per group key, and any other count per record.
        colorMap = new IndexedPaintList();
        seekRow( 0 );
        //
        // we can handle by rows, groups and records
        if( getGroupCount() == 1 ) {
            assignColorsPerRow( oldColorMap, formula );
        } else if( getGroupCount() == 2 ) {
            assignColorsPerGroup( oldColorMap, formula );
        } else {
            assignColorsPerRecord( formula );
        }
    }

    /**
     * In grouped mode only rows flagged 1 or 2 are colored. The key is the innermost group's
     * value. A color already in the shared map wins, then the formula, then the next sequence
     * color from the chart counter. colorMenge counts the handled rows and gives the formula's
     * default color position.
     */
    private void assignColorsPerRow( HashMap<Comparable<?>, Color> oldColorMap, boolean formula ) throws ReportException {
        int colorMenge = 0;
        RowSource rs = getRowSource();
        while( rs.next() ) {
            if( valueMode == 2 ) {
                byte flag = rs.getRowFlags( rs.getPosition() );
                if( flag != 1 && flag != 2 ) {
                    continue;
                }
            }
            Comparable<Object> key = (Comparable<Object>)getGroupValue( false, getGroupCount() - 1 );
            if( oldColorMap != null && oldColorMap.containsKey( key ) ) {
                setSeriesColor( oldColorMap.get( key ), key );
            } else if( formula ) {
                int newColor = getFormulaColor( colorMenge );
                setSeriesColor( ColorUtils.toJavaColor( newColor ), key );
                if( oldColorMap != null ) {
                    oldColorMap.put( key, ColorUtils.toJavaColor( newColor ) );
                }
            } else if( oldColorMap != null ) {
                Color color = getColor( chart.nextCounter() );
                oldColorMap.put( key, color );
                setSeriesColor( color, key );
            }
            colorMenge++;
            // Single-value mode has just one series to color, so the first row is enough.
            if( valueMode == 0 ) {
                break;
            }
        }
    }

    /**
     * Each innermost group key is colored once, tracked in groups0List. The counter restarts on
     * every row flagged 1, so default colors repeat in each outer group.
     */
    private void assignColorsPerGroup( HashMap<Comparable<?>, Color> oldColorMap, boolean formula ) throws ReportException {
        int colorMenge = 0;
        ArrayList<Comparable<?>> groups0List = new ArrayList<>();
        RowSource rs = getRowSource();
        while( rs.next() ) {
            if( valueMode == 2 ) {
                byte flag = rs.getRowFlags( rs.getPosition() );
                if( getGroupCount() > 1 && flag == 1 ) {
                    colorMenge = 0; // reset the counter
                }
                if( flag != 1 && flag != 2 ) {
                    continue;
                }
            }
            Comparable<Object> g0 = (Comparable<Object>)getGroupValue( false, getGroupCount() - 1 );
            if( oldColorMap != null && oldColorMap.containsKey( g0 ) && !groups0List.contains( g0 ) ) {
                setSeriesColor( oldColorMap.get( g0 ), g0 );
                groups0List.add( g0 );
            } else {
                Color color = null;
                if( formula ) {
                    int newColor = getFormulaColor( colorMenge );
                    color = ColorUtils.toJavaColor( newColor );
                } else if( oldColorMap != null && !oldColorMap.containsKey( g0 ) ) {
                    color = getColor( chart.nextCounter() );
                }
                if( !groups0List.contains( g0 ) ) {
                    setSeriesColor( color, g0 );
                    groups0List.add( g0 );
                    if( oldColorMap != null ) {
                        oldColorMap.put( g0, color );
                    }
                }
            }
            colorMenge++;
            if( valueMode == 0 ) {
                break;
            }
        }
    }

    /**
     * Only a formula can color single records; the key is a RowSourceObject whose text is the row
     * position, and that position also picks the default color.
     */
    private void assignColorsPerRecord( boolean formula ) throws ReportException {
        if( !formula ) {
            return;
        }
        RowSource rs = getRowSource();
        while( rs.next() ) {
            int index = rs.getPosition();
            int newColor = getFormulaColor( index );
            Color color = ColorUtils.toJavaColor( newColor );
            RowSourceObject key = new RowSourceObject();
            key.setText( String.valueOf( index ) );
            setSeriesColor( color, key );
            if( valueMode == 0 ) {
                break;
            }
        }
    }

    /**
     * @param colorPosition the color index for the color evaluation
     * @return the evaluated color value
     * @throws ReportException ReportException
     */
    private int getFormulaColor( int colorPosition ) throws ReportException {
        // The current row's first summary value is wrapped in a single-value prompt field, type 15
        // for Gantt styles and 6 otherwise, so the formula reads it as its current field.
        PromptField current = new PromptField( getRenderer() );
        if( style instanceof GanttStyle ) {
            current.setPromptType( 15 );
        } else {
            current.setPromptType( 6 );
        }
        current.setAllowMultipleValues( false );
        try {
            current.setDiscreteOrRangeType( 0 );
            current.setPromptValue( getSummaryResults()[0].getValue( getRowSource().getPosition() ) );
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
        // default color and value
        int defaultColor = ColorUtils.toCcColor( getColor( colorPosition ) );
        // set the default value for the formula
        colorFormula.setDefaultAttribute( defaultColor );
        // place the prompt field into the formula
        colorFormula.setCurrentField( current );
        // The sequence color at colorPosition is the formula's default. A negative result -n picks
        // sequence color n: -2 gives colors[2 % length].
        int newColor = evaluateColorFormula( colorFormula, this, getRenderer() );
        if( newColor < 0 ) {
            newColor = ColorUtils.toCcColor( getColor( -newColor ) );
        }
        return newColor;
    }

    /**
     * Evaluate the given formula and return the integer value.
     * 
     * @param field the formula field
     * @param rs the row source the formula is evaluated on
     * @param rec the report context
     * @return result of the formula
     */
    private int evaluateColorFormula( FormulaField field, GroupedRowSource2 rs, ReportContext<?> rec ) {
        // A null field gives 0. An empty formula, a missing formula tree or a null result gives
        // the default attribute. A Number result is truncated to int. Any other result is logged
        // and gives the default, and exceptions are printed and also give the default.
        if( field == null ) {
            return 0;
        }
        Number defaultAttribute = (Number)field.getDefaultAttribute();
        int color = defaultAttribute.intValue();
        try {

            FormulaField currentField = field;
            if( currentField.getFormula() == null || currentField.getFormula().length() <= 0 ) {
                return color;
            }

            // init the engine
            FormulaEvaluation fce = new FormulaEvaluation( rs, rec, currentField.getCurrentField(), defaultAttribute );
            fce.setFormulaField( currentField );

            fce.parse();
            // evaluate the formula
            Object result = currentField.evaluateWith( currentField.getCurrentField(), defaultAttribute, fce );
            if( currentField.getFormulaTree() == null || result == null ) {
                return color;
            }
            if( result instanceof Number ) {
                return ((Number)result).intValue();
            }
            BaseUtils.info( Msg.getMsg( "InvalidFormInteger", field, result ) );
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }
        return color;
    }

    /**
     * The position wraps around the sequence: with 10 colors, position 12 gives colors[2].
     */
    private Color getColor( int position ) {
        return colors[position % colors.length];
    }

    private void setSeriesColor( Color color, Comparable<Object> key ) {
        colorMap.addPaint( key, color );
    }

    /**
     * @param isScatter true if scatterplot, false if bubbleplot
     * @param series the series to add to
     * @param results the summaries
     * @param position the row
     */
    private static void addXYValues( boolean isScatter, XYSeries series, SummaryStore[] results, int position ) {
        // With at least two results, x comes from result 0, y from result 1 and z from result 2.
        // With fewer, all three come from result 0. Null values become 0.
        int length = 2;
        int start = 1;
        if( results.length < 2 ) {
            length = 0;
            start = 0;
        }

        Number x = (Number)results[0].getValue( position );
        if( x == null ) {
            x = Double.valueOf( 0 );
        }
        Number y = (Number)results[start].getValue( position );
        if( y == null ) {
            y = Double.valueOf( 0 );
        }
        if( isScatter ) {
            series.add( x, y );
        } else {
            // For bubbles the series must be an XYZSeries to take the z value.
            Number z = (Number)results[length].getValue( position );
            if( z == null ) {
                z = Double.valueOf( 0 );
            }
            ((XYZSeries)series).add( x, y, z );
        }
    }

    /**
     * @param series the series to add to
     * @param results the summaries
     * @param key the category name
     * @param position the row
     */
    private static void addTask( TaskSeries series, SummaryStore[] results, String key, int position ) {
        // The first two results must be dates, and a null in either skips the task. The earlier
        // date is always the start, and a third result gives the percent complete.
        Date t1 = (Date)results[0].getValue( position );
        Date t2 = (Date)results[1].getValue( position );
        if( t1 == null || t2 == null ) {
            return;
        }
        Date start = (t1.before( t2 ) ? t1 : t2);
        Date end = (t1.before( t2 ) ? t2 : t1);
        Task dataItem = new Task( key, new SimpleTimePeriod( start, end ) );
        if( results.length > 2 ) {
            double percent = ChartHelper.toDouble( results[2].getValue( position ) );
            dataItem.setPercentComplete( percent );
        }
        series.add( dataItem );
    }

    /**
     * Compute the percent value.
     *
     * @param summaryStore the original values
     * @param gc the group count
     * @return new values where the original values per row are changed to the percent fraction.
     */
    private SummaryStore computePercent( SummaryStore summaryStore, int gc ) {
        // Two passes: the first totals all counted rows, the second stores each value as a
        // percentage of that total. Values 1 and 3 give 25 and 75. In grouped mode, rows flagged 0
        // or above gc are skipped in both passes and stay unset in the empty clone.
        RowSource rs = getRowSource();
        int size = rs.getRowCount();
        // first we find the sum value
        double sum = 0;

        SummaryStore result = summaryStore.cloneEmpty();

        for( int row = 0; row < size; row++ ) {
            if( valueMode == 2 ) {
                byte flag = rs.getRowFlags( row );
                if( flag == 0 || flag > gc ) {
                    continue;
                }
            }

            Double d = Double.valueOf( ChartHelper.toDouble( summaryStore.getValue( row ) ) );
            sum += d.doubleValue();
        }

        for( int row = 0; row < size; row++ ) {
            if( valueMode == 2 ) {
                byte flag = rs.getRowFlags( row );
                if( flag == 0 || flag > gc ) {
                    continue;
                }
            }

            Double d = Double.valueOf( (ChartHelper.toDouble( summaryStore.getValue( row ) ) / sum) * 100 );
            result.setValue( d, row );
        }

        return result;

    }

}

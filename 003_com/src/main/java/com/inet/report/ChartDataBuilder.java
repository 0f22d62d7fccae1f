/*
 * Turns a report chart's data into a JFreeChart Dataset that matches the chart's dataset kind and
 * plot style. The constructor reads the style, the dataset definition, the groups, the summary
 * fields and the colour settings from the plot. createDataset opens a RowSource over the chart's
 * row range and fills one SummaryStore per summary field. It does this either with its own summary
 * passes or by slicing the report's existing summary results. It then hands over to one dataset
 * builder and to applyColors. The row source and the SummaryCalculator call back into this object
 * for field values, group values and row counts. The rowSource and summaryStores fields exist only
 * while createDataset runs, while colorMap and labelRegistry stay readable after it returns.
 */
package com.inet.report;

import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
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
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.chart.ChartColorMap;
import com.inet.report.chart.ChartDrawer;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.dataset.DatasetUtils;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupSeriesKey;
import com.inet.report.chart.jfree.data.FilledTimeSeries;
import com.inet.report.chart.jfree.data.MutableXYDataset;
import com.inet.report.chart.jfree.data.PercentCategoryDataset;
import com.inet.report.chart.jfree.data.RadarSeriesCollection;
import com.inet.report.chart.jfree.data.RangeTrackingDataset;
import com.inet.report.chart.jfree.data.ReversibleCategoryDataset;
import com.inet.report.chart.jfree.data.ScatterSeries;
import com.inet.report.chart.jfree.data.StockDatasetAdapter;
import com.inet.report.chart.jfree.data.ZDataset;
import com.inet.report.chart.jfree.label.LabelRegistry;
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
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.rowsource.CollationComparator;
import com.inet.report.rowsource.DateKey;
import com.inet.report.rowsource.GroupSortKey;
import com.inet.report.rowsource.NullValue;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.rowsource.StringKey;
import com.inet.report.rowsource.ValueHolder;
import com.inet.report.summary.ConstantSummaryStore;
import com.inet.report.summary.ListSummaryStore;
import com.inet.report.summary.MapSummaryStore;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryContainer;
import com.inet.report.summary.SummaryListener;
import com.inet.report.summary.SummaryStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DataSource2, so the row source and the summary calculator can read fields, groups and
 * rows through this builder. It also implements SummaryListener, but the onSummaryElement callback
 * does nothing. One instance is tied to one plot through the final fields set in the constructor.
 */
public class ChartDataBuilder implements DataSource2, SummaryListener {
    /**
     * Row flag value at which the builders read a new key of group 0 and add that row's summary
     * values. With one group, only rows carrying this flag produce categories, x values, angles,
     * slices, tasks or colours, and every other row is skipped.
     */
    private static final int GROUP_CHANGE_MARK_CATEGORY = 1;

    /**
     * Row flag value that, with two groups, adds a value keyed by group 1 under the group-0 key
     * read at the last flag-1 row. Builders skip rows whose flag is neither this value nor
     * GROUP_CHANGE_MARK_CATEGORY.
     */
    private static final int GROUP_CHANGE_MARK_SERIES = 2;

    /**
     * Grouping type in which every summary store is read at row 0 only. Each summary field
     * therefore gives exactly one value, so several builders place it at an empty-string category,
     * at x 0 or on the epoch day.
     */
    public static final int TYPE_GROUP_CATEGORY = 0;

    /**
     * Grouping type in which every row of the range becomes its own point, keyed by its 0-based
     * row index. With this type createDataset never reuses the report's summary results and
     * computes values with calculateRunningTotals. The code also uses a literal grouping type 2,
     * for data grouped by the chart groups and read through the row flags.
     */
    public static final int TYPE_GROUP_SERIES = 1;

    /**
     * Representing Null value
     */
    private static final NullValue NULL_VALUE = new NullValue();

    /** the same colors for same group header will be used */
    private boolean sameColorsForGroups;

    /**
     * Exists only while createDataset runs and is set to null in its finally block. getRowCount
     * and getRowNumber tolerate null, but getObject, setRowCursor callers and every builder need
     * it to be set.
     */
    private transient RowSource rowSource;

    /**
     * Chart that owns the dataset definition. It supplies the engine, the row range, the series
     * colour map, the header title, the plot and the formatting properties.
     */
    private final Chart2 chart;

    /**
     * Together with the class of dataset, decides in createDatasetForPlot which builder produces
     * the dataset. Several builders also compare it against single style constants.
     */
    private final ChartStyle style;

    /**
     * Dataset definition of the plot. Its class chooses standard, XY, Gantt or stock building, and
     * DatasetUtils derives the groups, the summary fields and the grouping type from it.
     */
    private final BaseDataset dataset;

    /**
     * Report context of the chart's engine. Its data cursor supplies column types, field values,
     * group sort keys and summary stores, and createDataset saves and restores the cursor state
     * around its work.
     */
    private final ReportRenderer renderer;

    /**
     * Chart groups, in order from outer to inner. Builders handle only one or two groups, with
     * groups[0] giving categories and groups[1] giving series.
     */
    private final Group[] groups;

    /**
     * Colour sequence, copied only when a colour formula or chart series colours exist. getColor
     * cycles through it by index modulo its length, so it must be non-null whenever applyColors
     * gets past its early returns.
     */
    private Color[] colors;

    /**
     * Colour formula of the plot, or null. applyColors evaluates it per row or category through
     * evaluateColorAt to decide item colours.
     */
    private FormulaField colorFormula;

    /**
     * Kept index-aligned with summaryStores. createDataset may swap in a longer array with copies
     * of by-summary-order fields in front and restores this array before building the dataset.
     */
    private SummaryField[] summaryFields;

    /**
     * One store per summary field at the same index, giving the value per row index. Grouping type
     * 0 reads index 0 only. Built during createDataset and set to null in its finally block.
     */
    private SummaryStore[] summaryStores;

    /**
     * Once true, getFieldValue and getGroupValue use this builder's computed results for
     * by-summary-ordered groups instead of the data cursor. Nothing in this class sets it back to
     * false.
     */
    private boolean summaryComputed;

    /**
     * Set by prepareGroups when any group has sort 4 and a by-summary order. It enables the
     * two-pass calculation and the prepending of order fields in createDataset.
     */
    private boolean hasBySummaryOrderGroup = false;

    /**
     * Colour per item or series index, filled by applyColors and read through getColorMap. It
     * stays null when no colour formula or same-group colouring applies.
     */
    private ChartColorMap colorMap;

    /**
     * Created only by the continuous and time builders for grouped data. It maps a series index
     * and an item index to the group-0 category text, because those x values are numbers or dates
     * rather than names.
     */
    private LabelRegistry labelRegistry;

    /**
     * Grouping type from DatasetUtils. Value 0 or 1 matches the public constants, and value 2
     * makes builders walk the row flags group by group.
     */
    private int groupingType;

    /**
     * Creates and initializes a <code>ChartDataBuilder</code> object.
     * 
     * @param plot the plot object with the properties.
     */
    public ChartDataBuilder( AbstractPlot plot ) {
        // All plot-derived state is read once here, so later changes to the plot do not reach an
        // existing builder.
        style = plot.getStyle();
        dataset = plot.getDataset();
        chart = dataset.getChart();
        // Uses the engine's own report context, so this builder shares the report's data cursor.
        // That sharing is why createDataset saves and restores the cursor state.
        renderer = chart.getEngine().reportContext;
        groups = DatasetUtils.getGroups( dataset );
        summaryFields = DatasetUtils.getSummaryFields( dataset );
        groupingType = DatasetUtils.getGroupingType( dataset );

        // Colours are prepared only when something can change them. When neither a formula nor
        // series colours exist, colors stays null, and applyColors returns before calling
        // getColor.
        if( plot.getColorFormula() != null || chart.getSeriesColors() != null ) {
            if( plot.getColorSequence() != null ) {
                // Keeps a private copy of the plot's sequence, falling back to the default
                // sequence when the plot has none.
                colors = plot.getColorSequence().clone();
            } else {
                colors = AbstractPlot.DEFAULT_COLOR_SEQUENCE.clone();
            }
            colorFormula = plot.getColorFormula();
        }

        // Same-colour mode needs both the plot option and a chart placed in a group header or
        // footer. Otherwise applyColors ignores the chart's series colours.
        sameColorsForGroups = plot.isSameColorsForSameGroups() && DChartUtilities.isInGroupHeaderFooter( chart );
    }

    /**
     * The chart's row source has no group tree, so no node is given. The neighbouring overrides
     * are likewise empty or return null because the builder is read-only towards the data.
     */
    @Override
    public GroupTreeNode getGroupTreeNode( int i, StringBuffer unsupportedName, boolean loadChildren, Object obj ) {
        return null;
    }

    @Override
    public void onRangeChanged( int newFirstRow, int newLastRow, int oldFirstRow, int oldLastRow ) {
    }

    @Override
    public void writeValue( Object value, int colIdx, StringBuffer fieldProc ) throws ReportException {
    }

    @Override
    public Object readValue( Object value, int colIdx, StringBuffer fieldProc, StringBuffer nameProc ) {
        return null;
    }

    /**
     * Callback through which the row source fills the by-summary-order results of group groupNo.
     */
    @Override
    public void addGroupValue( int groupNo, GroupSortKey value, int rowCount, int startRow, boolean fillFirstNull,
            int firstRow ) {
        BySummaryOrder order = groups[groupNo].getBySummaryOrder();
        // With fillFirstNull, a new result array of length firstRow replaces any earlier results
        // before this value is passed on.
        if( fillFirstNull ) {
            order.setResults( new Object[firstRow] );
        }
        // Passes the key together with its row count and start row to the order, which records it
        // in its results.
        order.fillResults( value, rowCount, startRow );
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isRowGrouped() {
        return false;
    }

    /**
     * Column types come from the report's data cursor, because the chart rows are a range of those
     * columns.
     */
    @Override
    public int getColumnType( int colIdx ) {
        return renderer.getDataCursor().getColumnType( colIdx );
    }

    @Override
    public IntList getGroupColumns() {
        return new IntList( 0 );
    }

    @Override
    public boolean isDataSorted() {
        return false;
    }

    @Override
    public Engine getEngine() {
        return renderer.getEngine();
    }

    /**
     * Resolves a field value at the current row source position by type code. Type 16 is read as a
     * prompt value. Type 11 is read from this builder's stores or from the cursor, type 13 is
     * evaluated as a formula, types 14 and 17 come from the row source column, and any other type
     * gives null.
     */
    @Override
    public Object getFieldValue( boolean cloned, Field field ) throws ReportException {
        try {
            // A null field yields null before any type dispatch, and so before any error handling.
            if( field == null ) {
                return null;
            }
            Object fieldValue;
            switch( field.type ) {
            case 16:
                fieldValue = ((PromptField)field).getValue();
                break;
            case 11:
                // A summary field is read from this builder's own stores at the current row only
                // after summaries are computed and a by-summary-ordered group exists. Otherwise,
                // and when the name is not found, it comes from the data cursor.
                if( field instanceof AbstractSummaryField && summaryComputed && hasBySummaryOrderGroup ) {
                    int index = field.getIndex();
                    // A negative index means not yet resolved. The index is then looked up by name
                    // among summaryFields and cached on the field, and createDataset resets it to
                    // -1 after swapping the summary arrays.
                    if( index < 0 ) {
                        field.setIndex( indexOfSummaryField( field ) );
                        index = field.getIndex();
                    }
                    if( index >= 0 ) {
                        // A matching field whose store is missing, or a null store array, gives
                        // null instead of falling back to the cursor.
                        return summaryStores == null || summaryStores[index] == null ? null : summaryStores[index]
                                .getValue( rowSource.getRow() );
                    }
                }
                fieldValue = renderer.getDataCursor().getFieldValue( cloned, field );
                break;
            // The formula is evaluated with this builder as its data source, so fields it
            // references resolve through this same method at the same row.
            case 13:
                FormulaField templateField = (FormulaField)field;
                FormulaFieldEvaluator e = new FormulaFieldEvaluator( this, renderer, templateField );
                e.setFormulaField( templateField );
                e.parse();
                return templateField.evaluateWith( null, null, e );
            case 14:
            case 17: {
                // the value is read directly from the column of the row source
                int column = field.getIndex();
                // The column index is resolved once through the data cursor and cached on the
                // field. getObject then needs a non-null rowSource.
                if( column < 0 ) {
                    field.setIndex( renderer.getDataCursor().getFieldIndex( field ) );
                    column = field.getIndex();
                }
                return getObject( column );
            }
            default:
                fieldValue = null;
            }
            return fieldValue;
        } catch( FieldEvaluationException e ) {
            // Field evaluation errors pass through unchanged, so they are not turned into the
            // error-message value below.
            throw e;
        } catch( Throwable e ) {
            // For cloned reads any other failure becomes a ReportException. Otherwise the stack
            // trace is printed, the engine stores the message, and that message is returned as the
            // field value, so building goes on.
            if( cloned ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            BaseUtils.printStackTrace( e );

            renderer.getEngine().setErrorMsg( e.getMessage() );
            return renderer.getEngine().getErrorMsg();
        }
    }

    /**
     * Returns the index of the summary field. If the summary field could not found it returns -1.
     * 
     * @param field the summary field with the index.
     * @return the index of the summary field.
     */
    private final int indexOfSummaryField( Field field ) {
        // Matches by name only, and only for type 11 fields. The first match wins, so with summary
        // fields named A and B, a field named B gives 1 and an unknown name gives -1.
        if( field != null && field.type == 11 ) {
            for( int i = 0; i < summaryFields.length; i++ ) {
                String name = field.getName();
                if( name != null && name.equals( summaryFields[i].getName() ) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public boolean isCascading() {
        return false;
    }

    @Override
    public Group getGroup( int index ) {
        Group group = null;
        // An out-of-range index logs an error and returns null instead of throwing, unlike
        // getBySummaryOrder below.
        if( index >= 0 && index < getGroupCount() ) {
            group = groups[index];
        } else {
            BaseUtils.error( "wrong 'index' for chart groups array" );
        }
        return group;
    }

    /**
     * Returns the 'by summary' order of the group with the given index.
     * 
     * @param index the index of the group.
     * @return the 'by summary' order of the group
     */
    public BySummaryOrder getBySummaryOrder( int index ) {
        // Unlike getGroup, a missing group array or a bad index throws an error here.
        if( groups != null && index >= 0 && index < groups.length ) {
            return groups[index].getBySummaryOrder();
        } else {
            throw ErrorFactory.create( "BySummaryOrder not exist or 'index' is out of range: " + index, null );
        }
    }

    @Override
    public int getGroupCount() {
        // A missing group array is logged and counted as zero groups, so getGroup then rejects
        // every index.
        if( groups == null ) {
            BaseUtils.error( "Chart groups array is not initialized." );
            return 0;
        }
        return groups.length;
    }

    @Override
    public int getSortDirection( int i ) {
        return groups[i].getSortDirection();
    }

    /**
     * Builds the key of group index at the current row. Date groups get a DateKey, plain strings
     * get a StringKey, and the group's sort direction then decides the final form.
     */
    @Override
    public Object getGroupValue( boolean cloned, int index ) throws ReportException {
        Group group = groups[index];
        Object rawKey;
        // For date groups the key carries three things: the date part selected by the group's
        // section as its value, the text formatted with the renderer's time zone and locale, and
        // the date itself.
        if( group.isDate() ) {
            Object value = getFieldValue( cloned, group.getField() );
            if( value != null ) {
                DateKey dateKey = new DateKey();
                FormulaCalendar cal = renderer.getFormulaEnvironment().getCalendar();
                // Only the first element of the date parts computed for the section is used as the
                // key's value.
                dateKey.setValue( cal.getDateParts( group.getSectionWillBePrinted(), value )[0] );
                Object text = group.formatDateValue( value, new FormatingProperties( renderer.getTimeZone(),
                        renderer.locale ), cal, cloned );
                dateKey.setDisplayValue( text );
                // Numbers and strings are turned into a Date through the formula calendar before
                // the DateKey stores them.
                if( value instanceof Number || value instanceof String ) {
                    value = cal.toDate( value );
                }
                dateKey.setDate( (Date)value );
                rawKey = dateKey;
            } else {
                rawKey = null;
            }
        } else {
            rawKey = getFieldValue( cloned, group.getField() );
        }
        // Strings from the non-date path become StringKey objects. DateKey values and all other
        // types are left as they are.
        if( rawKey instanceof String ) {
            StringKey stringKey = new StringKey();
            stringKey.setText( (String)rawKey );
            rawKey = stringKey;
        }

        // Sort direction 3 returns the cursor's group sort key and drops rawKey. Direction 4 with
        // computed summaries goes through sortByGroupSummary. Direction 2 wraps rawKey with the
        // 1-based row number in a ValueHolder. Every other direction returns rawKey.
        int sortDirection = group.getSortDirection();
        if( sortDirection == 3 ) {
            return renderer.getDataCursor().getGroupSortKey( group );
        } else if( sortDirection == 4 && summaryComputed && hasBySummaryOrderGroup ) {
            return sortByGroupSummary( group, index, rawKey );
        } else if( sortDirection == 2 ) {
            rawKey = ValueHolder.create( 2, rawKey, getRowNumber() );
        }
        return rawKey;
    }

    /**
     * Sets this builder as the order's row cursor so it can read rows, then lets the data cursor
     * build the value sorted by summary. A group without an order fails with BySummaryOrderIsNull,
     * naming the group's text.
     */
    private Object sortByGroupSummary( Group group, int index, Object value ) throws ReportException {
        BySummaryOrder order = group.getBySummaryOrder();
        if( order == null ) {
            Object[] params = new Object[] { group.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.BySummaryOrderIsNull, params );
        }
        order.setRowCursor( this );
        return renderer.getDataCursor().getSortedGroupValue( this, group, index, value );
    }

    @Override
    public boolean isSummaryComputed() {
        return summaryComputed;
    }

    @Override
    public Object getObject( int i ) {
        // Has no null check, unlike getRowCount, so it is only valid while createDataset holds a
        // row source.
        return rowSource.getObject( i );
    }

    @Override
    public int getRowCount() {
        // Gives 0 outside createDataset, when no row source exists.
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    @Override
    public int getRowNumber() {
        // Row numbers are 1-based, so row index 0 gives 1. Without a row source the result is 0.
        // getGroupValue uses this number for sort direction 2.
        return rowSource == null ? 0 : rowSource.getRow() + 1;
    }

    /**
     * The row source for the chart
     * 
     * @return loaded row source
     */
    public RowSource getRowSource() {
        return rowSource;
    }

    @Override
    public int getGroupLevel( int i ) throws ReportException {
        return 0;
    }

    @Override
    public Object getGroupName( int i ) throws ReportException {
        return null;
    }

    @Override
    public boolean isIncludeAll() {
        return true;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    public boolean isGroupDescending( int i ) {
        return false;
    }

    @Override
    public boolean hasCustomGroupName( int i ) {
        // A non-zero custom group name field makes getRawKey wrap the key in a GroupSeriesKey that
        // resolves the custom name.
        return groups[i].getCustomizeGroupNameField() != 0;
    }

    /**
     * Sets the cursor of the row source to the row before the given row, so that the next call of next() moves to
     * the given row.
     * 
     * @param row the row of the row cursor
     */
    public void setRowCursor( int row ) {
        // Setting row - 1 means setRowCursor(0) rewinds, so the next next() reads row 0. Every
        // builder and summary pass rewinds like this before its loop. Without a row source the
        // call does nothing.
        if( rowSource != null ) {
            rowSource.setRow( row - 1 );
        }
    }

    /**
     * Lets a caller supply a row source directly. createDataset replaces it with its own and sets
     * it to null when it finishes.
     */
    public void setRowSource( RowSource rowSource ) {
        this.rowSource = rowSource;
    }

    /**
     * Returns the <code>ReportRenderer</code> object.
     * 
     * @return the <code>ReportRenderer</code> object.
     */
    public ReportRenderer getRenderer() {
        return renderer;
    }

    /**
     * Creates a dataset based on supplied row source.
     * 
     * @return a <code>Dataset</code> object with data, or null if the data source is empty.
     * @throws ReportException if the data could not be read or the dataset could not be created.
     */
    public Dataset createDataset() throws ReportException {

        // save the current state of the chart related object, before we are going to use them.
        // we have to restore the state in the end of the method.
        DataCursor datacursor = renderer.getDataCursor();
        // The report's cursor position and flag are saved because this method moves the shared
        // cursor. The finally block restores both even when building fails.
        int saveRowCursor = datacursor.getRowCursor();
        boolean saveFlag = datacursor.isFlagSet();
        // The cursor flag stays cleared for the whole chart read and gets its saved value back at
        // the end.
        datacursor.setFlagValue( false );

        try {
            // Holds the first and last cursor row used by the chart, both inclusive, as rowCount
            // below computes last - first + 1.
            int[] rowRange = ChartUtils.getRowRange( chart );

            // Must run before the summary passes. It sets hasBySummaryOrderGroup and gives the
            // summary fields their group, and both of these steer the passes.
            prepareGroups();

            // This builder is passed as the callback data source, so the row source reads fields
            // and groups through the methods above.
            rowSource = RowSourceFactory.create( datacursor.getSourceData(), this, rowRange[0], rowRange[1] );
            // No rows gives null instead of an empty dataset, and the finally block still restores
            // the cursor.
            if( rowSource == null || rowSource.getRowCount() == 0 ) {
                BaseUtils.info( "[ChartData] The data source is empty" );
                return null;
            }
            // Reusing the report's computed summaries is allowed only when ChartUtils permits it
            // and the grouping is not per record. Otherwise this builder sorts the rows and
            // calculates its own summaries.
            boolean useOriginalData = ChartUtils.canUseOriginalData( chart, renderer ) && groupingType != TYPE_GROUP_SERIES;
            if( !useOriginalData ) {
                // Create a prepared data subset for data source of the chart.
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Chart] sort and create own dataset." );
                }
                SummaryField[] fields = summaryFields;
                // With by-summary order on the first of several groups, the order's summary fields
                // are copied, given group 0, and put in front of the chart's own fields, so one
                // pass computes both. Example: one order field and two chart fields give [copy,
                // f0, f1].
                if( hasBySummaryOrderGroup && groups.length > 1 ) {
                    BySummaryOrder by = groups[0].getBySummaryOrder();
                    if( by != null ) {
                        int count = by.getSummaryFieldCount();
                        SummaryField[] newSummaryFields = new SummaryField[count];
                        for( int i = 0; i < count; i++ ) {
                            // Index 0 is always taken because each round removes it and appends
                            // the copy. For an order [a, b], after two rounds the order holds [a',
                            // b'] in the same sequence.
                            SummaryField sf = by.getSummaryField( 0 );
                            sf = ChartUtils.copySummaryField( chart, sf, "Temporary" );
                            sf.setGroup( groups[0] );
                            by.removeSummaryField( 0 );
                            by.addSummaryField( sf );
                            newSummaryFields[i] = sf;
                        }
                        // the summary fields of the sort order come first
                        summaryFields = new SummaryField[count + summaryFields.length];
                        System.arraycopy( newSummaryFields, 0, summaryFields, 0, newSummaryFields.length );
                        System.arraycopy( fields, 0, summaryFields, newSummaryFields.length, fields.length );
                    }
                }
                // The row source is prepared before the first summary pass, and it is prepared
                // again before the second pass below.
                rowSource.prepareRender();
                // Calculate summaries in the first pass
                if( summaryFields != null && summaryFields.length > 0 ) {
                    // The grouping type selects the pass. Type 0 computes one total per field,
                    // type 1 stores per-row values or constants, and type 2 computes all fields in
                    // one pass with group levels. Each pass replaces summaryStores and sets
                    // summaryComputed.
                    switch( groupingType ) {
                    case TYPE_GROUP_CATEGORY:
                        calculateSummary( summaryFields );
                        break;
                    case TYPE_GROUP_SERIES:
                        calculateRunningTotals( summaryFields );
                        break;
                    case 2:
                        calculateRunningSummary( summaryFields );
                        break;
                    default:
                        break;
                    }
                }
                // This pass runs with summaryComputed already true, so any group or summary-field
                // values read during it come from the first pass's stores. The stores are replaced
                // only when the pass ends.
                if( hasBySummaryOrderGroup && summaryComputed ) {
                    // resets for second pass
                    rowSource.prepareRender();
                    calculateRunningSummary( summaryFields );
                }
                // Fields shown as percent with value type 6 or 7 get their store replaced by each
                // value's share of the total, with the group count limiting which flagged rows
                // count.
                for( int i = 0; i < summaryFields.length; i++ ) {
                    SummaryField sf = summaryFields[i];
                    if( sf != null && sf.getShowPercentVal() ) {
                        int valueType = sf.getValueType();
                        if( valueType == 6 || valueType == 7 ) {
                            summaryStores[i] = calculatePercentStore( summaryStores[i], this.groups.length );
                        }
                    }
                }

                // The copies were put in front, so the chart's own stores are the last
                // fields.length entries. With 3 stores and 2 fields, stores 1 and 2 are kept.
                // Indexes go back to -1 so getFieldValue looks them up again.
                if( hasBySummaryOrderGroup && groups.length > 1 ) {
                    // restore the original summary fields and their stores
                    summaryFields = fields;
                    SummaryStore[] newStores = new SummaryStore[fields.length];
                    for( int i = 0; i < newStores.length; i++ ) {
                        newStores[i] = summaryStores[summaryStores.length - newStores.length + i];
                    }
                    summaryStores = newStores;
                    for( int i = 0; i < summaryFields.length; i++ ) {
                        summaryFields[i].setIndex( -1 );
                    }
                }

            } else {
                // Use the original report data Fields + detail row count.
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Chart] use the original report data." );
                }
                // The chart rows are a slice of the report rows. For example, rows 10 through 19
                // give 10 rows, which are reindexed from 0.
                int rowCount = rowRange[1] - rowRange[0] + 1;
                // Summary fields.
                summaryStores = new SummaryStore[summaryFields.length];
                // Each chart summary field is matched against the report's summary definitions. A
                // matched constant store is shared as it is. Any other store is copied into a
                // MapSummaryStore so chart row j reads report row j + first row. An unmatched
                // field keeps a null store.
                for( int i = 0; i < summaryFields.length; i++ ) {
                    SummaryStore store = null;
                    for( int j = 0; j < renderer.summaryFieldDefs.length; j++ ) {
                        if( ChartUtils.matchesSummaryField( summaryFields[i], renderer.summaryFieldDefs[j] ) ) {
                            store = datacursor.getSummaryStores()[j];
                            break;
                        }
                    }
                    if( store != null ) {
                        if( store instanceof ConstantSummaryStore ) {
                            summaryStores[i] = store;
                        } else {
                            MapSummaryStore mapStore = new MapSummaryStore();
                            for( int j = 0; j < rowCount; j++ ) {
                                mapStore.put( store.getValue( j + rowRange[0] ), j );
                            }
                            summaryStores[i] = mapStore;
                        }
                    }
                }

                // For groups sorted by summary, the matching report group's results are cut to the
                // chart's row range. summaryComputed is then set, so later group values use that
                // sorted order.
                for( int i = 0; i < groups.length; i++ ) {
                    if( groups[i].getSort() == 4 ) {
                        for( int j = 0; j < renderer.getGroupCount(); j++ ) {
                            if( ChartUtils.matchesGroup( groups[i], renderer.getGroup( j ) ) ) {
                                Object[] oldValues = renderer.getGroup( j ).getBySummaryOrder().getResults();
                                BySummaryOrder newBySummary = groups[i].getBySummaryOrder();

                                Object[] newValues = new Object[rowCount];
                                for( int k = 0; k < rowCount; k++ ) {
                                    newValues[k] = oldValues[k + rowRange[0]];
                                }
                                newBySummary.setResults( newValues );
                                summaryComputed = true;
                                break;
                            }
                        }
                    }
                }
                // Only this path calls finish on the row source here, after the stores and sort
                // results have been copied.
                rowSource.finish();
            }

            // Create the dataset for the plot
            Dataset newDataset = createDatasetForPlot();
            // Must run before the finally block, because the colour pass walks rowSource and reads
            // summaryStores, and both are cleared there.
            applyColors();

            return newDataset;
        } catch( ReportException e ) {
            // Only ReportExceptions are wrapped under ChartDataFailed. Runtime exceptions leave
            // unwrapped, though the finally block still runs.
            Object[] params = new Object[] {};
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.ChartDataFailed, params );
        } finally {
            // Reset the state of the data source.
            datacursor.setRowCursor( saveRowCursor );
            datacursor.setFlagValue( saveFlag );
            // Row data and stores are dropped once the dataset exists, so getRowCount and
            // getRowNumber return 0 again until the next call.
            rowSource = null;
            summaryStores = null;
        }
    }

    private void prepareGroups() throws ReportException {
        for( int i = 0; i < groups.length; i++ ) {
            Group group = groups[i];
            // For each group sorted by summary, this flags the two-pass mode and clears old
            // results. It also renames order fields whose field name and operation match a chart
            // summary field to that field's name, so indexOfSummaryField finds them by name.
            if( group.getSort() == 4 && group.bySummaryOrder != null ) {
                hasBySummaryOrderGroup = true;
                BySummaryOrder order = group.getBySummaryOrder();
                order.setResults( null );

                for( int j = 0; j < order.getSummaryFieldCount(); j++ ) {
                    SummaryField sf = order.getSummaryField( j );
                    for( int k = 0; k < this.summaryFields.length; k++ ) {
                        if( sf.getField().getName().equals( this.summaryFields[k].getField().getName() ) ) {
                            if( sf.getSummaryOperation() == (this.summaryFields[k].getSummaryOperation()) ) {
                                // has to use the same name
                                sf.setName( this.summaryFields[k].getName() );
                            }
                        }
                    }
                }
            }
        }

        // assign the innermost group to all summary fields
        Group diagramGroup = null;
        // Only one or two groups get a diagram group, with two taking groups[1] and one taking
        // groups[0]. With no groups, or more than two, the summary fields keep the group they
        // already have.
        if( groups.length == 2 )
            diagramGroup = groups[1];
        else if( groups.length == 1 ) {
            diagramGroup = groups[0];
        }
        if( diagramGroup != null ) {
            for( int i = 0; i < this.summaryFields.length; i++ ) {
                summaryFields[i].setGroup( diagramGroup );
            }
        }
    }

    /*
     * Calculates the summaries of all fields in one pass with their group levels.
     */
    private void calculateRunningSummary( SummaryField[] summaryFields ) throws ReportException {
        // One calculator covers all fields together, sized by the row count. Rows are then fed to
        // it in order.
        SummaryCalculator calculator = new SummaryCalculator( this, renderer.getFormulaEnvironment().getCalendar(),
                false, getRowCount() );
        setRowCursor( 0 );

        // Running totals are switched off. Each field is added with its level from indexOfGroup: 0
        // when its group is not a chart group, i + 1 when it is groups[i].
        for( SummaryField sf : summaryFields ) {
            sf.setRunningTotal( false );
            calculator.addField( sf, indexOfGroup( sf ), 0 );
        }
        // Calculate and store the data.
        calculator.init();
        int lastRow = 0;
        // Each row is passed with its row flags, so the calculator sees where group values change.
        while( rowSource.next() ) {
            lastRow = rowSource.getRow();
            calculator.accumulate( rowSource.getFlags( lastRow ) );
        }
        // The calculator is told the row count as the last row index + 1, so rows 0 to 9 give 10.
        calculator.finish( lastRow + 1 );
        // The calculator keys stores by the SummaryField object. Copying them in field order keeps
        // summaryStores aligned with summaryFields.
        Map stores = calculator.getStores();
        summaryStores = new SummaryStore[summaryFields.length];
        for( int i = 0; i < summaryFields.length; i++ ) {
            summaryStores[i] = (SummaryStore)stores.get( summaryFields[i] );
        }
        // Marks results as usable for getFieldValue and getGroupValue and rewinds for the builder
        // that follows.
        summaryComputed = true;
        setRowCursor( 0 );
    }

    /**
     * Calculates every summary field separately.
     * 
     * @param summaryFields summary fields to calculate
     * @throws ReportException if a value could not be read.
     */
    private void calculateSummary( SummaryField[] summaryFields ) throws ReportException {
        // Every field gets its own full pass through calculateSummaryField, with running totals
        // off, and the stores are placed at the field's position.
        setRowCursor( 0 );
        summaryStores = new SummaryStore[summaryFields.length];
        for( int i = 0; i < summaryFields.length; i++ ) {
            SummaryField sf = summaryFields[i];
            sf.setRunningTotal( false );
            summaryStores[i] = calculateSummaryField( sf );
        }
        summaryComputed = true;
        setRowCursor( 0 );
    }

    /**
     * Builds per-row values for grouping type 1, where each record is its own point, with running
     * totals switched on for every field.
     */
    private void calculateRunningTotals( SummaryField[] summaryFields ) throws ReportException {
        setRowCursor( 0 );
        summaryStores = new SummaryStore[summaryFields.length];
        for( int i = 0; i < summaryFields.length; i++ ) {
            SummaryField sf = summaryFields[i];
            sf.setRunningTotal( true );

            // Operations in the first list store the raw field value of every row. The second list
            // stores a constant 0 and the third a constant 1, both put at row 0. Any other
            // operation gets a full calculator pass.
            switch( sf.getSummaryOperation() ) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 13:
            case 14:
            case 17:
            case 19:
            case 20:
                summaryStores[i] = collectFieldValues( sf.getField() );
                break;
            case 2:
            case 3:
            case 7:
            case 8:
            case 11:
                ConstantSummaryStore constStore = new ConstantSummaryStore();
                constStore.put( Integer.valueOf( 0 ), 0 );
                summaryStores[i] = constStore;
                break;
            case 6:
            case 9:
                constStore = new ConstantSummaryStore();
                constStore.put( Integer.valueOf( 1 ), 0 );
                summaryStores[i] = constStore;
                break;
            default:
                summaryStores[i] = calculateSummaryField( sf );
            }

        }
        summaryComputed = true;
        setRowCursor( 0 );
    }

    /**
     * Reads the field at every row into a list store keyed by row index. It rewinds before and
     * after, so the caller's next loop starts at row 0.
     */
    private SummaryStore collectFieldValues( Field field ) throws ReportException {
        setRowCursor( 0 );
        ListSummaryStore store = new ListSummaryStore();
        while( rowSource.next() ) {
            store.put( getFieldValue( false, field ), rowSource.getRow() );
        }
        setRowCursor( 0 );
        return store;
    }

    /**
     * Calculation and stores the data for a summary field.
     * 
     * @param sf a summary field.
     * @return the store <code>SummaryStore</code> object with the data.
     * @throws ReportException if the calculation failed.
     */
    private SummaryStore calculateSummaryField( SummaryField sf ) throws ReportException {
        // A fresh calculator is used for each field, so fields do not share state.
        SummaryCalculator calculator = new SummaryCalculator( this, renderer.getFormulaEnvironment().getCalendar(),
                false, getRowCount() );
        setRowCursor( 0 );

        // The grouping type is used as the field's group level here and, below, as the value
        // passed to every accumulate call in place of row flags.
        calculator.addField( sf, groupingType, groupingType );

        // Calculate and store the data.
        calculator.init();
        while( rowSource.next() ) {
            calculator.accumulate( groupingType );
        }
        // The row index the source reports after the loop, plus one, is passed as the row count.
        calculator.finish( rowSource.getRow() + 1 );

        setRowCursor( 0 );

        return (SummaryStore)calculator.getStores().get( sf );
    }

    /**
     * Compares groups by identity and returns the 1-based position, or 0 when the field's group is
     * not a chart group. For groups [g0, g1] and a field in g1 the result is 2. If a group appears
     * twice, the last match wins.
     */
    private int indexOfGroup( SummaryField sf ) {
        Group group = sf.getGroup();
        int groupIndex = 0;
        for( int i = 0; i < groups.length; i++ ) {
            if( groups[i] == group )
                groupIndex = i + 1;
        }
        return groupIndex;
    }

    /**
     * Creates the <code>Dataset</code> that fits the dataset type and the chart style.
     * 
     * @return a <code>Dataset</code> object.
     * @throws ReportException if creation of dataset failed.
     */
    private Dataset createDatasetForPlot() throws ReportException {

        // A standard dataset is built by style: polar, pie, numeric continuous, date continuous,
        // or category by default. The XY, Gantt and stock datasets each have their own builder,
        // and any other dataset class gives null.
        if( dataset instanceof StandardDataset ) {
            if( style instanceof PolarStyle ) {
                return createPolarDataset();
            }
            if( style instanceof PieStyle ) {
                return createPieDataset();
            }
            if( style instanceof ContinuousStyle ) {
                if( ((ContinuousStyle)style).isNumber() ) {
                    return createContinuousDataset();
                }
                return createTimeDataset();
            }
            return createCategoryDataset();
        } else if( dataset instanceof XYDataset ) {
            return createScatterDataset();
        } else if( dataset instanceof GanttDataset ) {
            return createGanttDataset();
        } else if( dataset instanceof StockDataset ) {
            return createStockDataset();
        }
        return null;
    }

    /**
     * Creates a category dataset.
     * 
     * @return the category dataset of the chart.
     * @throws ReportException if a value could not be read.
     */
    private Dataset createCategoryDataset() throws ReportException {
        // The dataset class follows the line style. Percent styles get
        // PercentCategoryDataset(true), stacked styles get PercentCategoryDataset(false), and all
        // others get a plain reversible dataset. createPivotedCategoryDataset repeats this choice.
        ReversibleCategoryDataset defaultDataset = null;

        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            defaultDataset = new PercentCategoryDataset( true );
        } else if( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            defaultDataset = new PercentCategoryDataset( false );
        } else {
            defaultDataset = new ReversibleCategoryDataset();
        }
        setRowCursor( 0 );

        // Grouping type 0 adds one value per summary field, read at row 0, with the field name as
        // series and a single empty-string category.
        if( groupingType == TYPE_GROUP_CATEGORY ) {
            for( int i = 0; i < summaryStores.length; i++ ) {
                defaultDataset.addValue( (Number)summaryStores[i].getValue( 0 ), summaryFields[i].getName(), "" );
            }
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            int row = 0;
            Comparable key = null;
            // Per-record grouping makes one category per row. With a label field the key is a
            // GroupSeriesKey holding the row index and the label value read from the data cursor.
            // Without one the key is just the row index.
            Field field = ((ForEachRecordDataset)dataset).getLabelField();
            while( rowSource.next() ) {
                row = rowSource.getRow();
                if( field != null ) {
                    key = new GroupSeriesKey( this, Integer.valueOf( row ), 0 );
                    ((GroupSeriesKey)key).setResolvedName( true, renderer.getDataCursor()
                            .getFieldValue( false, field ) );
                } else {
                    key = Integer.valueOf( row );
                }
                // add values for every group
                for( int i = 0; i < summaryStores.length; i++ ) {
                    Number value = (Number)summaryStores[i].getValue( row );
                    defaultDataset.addValue( value, summaryFields[i].getName(), key );
                }
            }
        } else if( groups.length == 1 ) {
            // One group: only flag-1 rows add values, under group 0's category key, with one
            // series per summary field.
            while( rowSource.next() ) {
                if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                    for( int i = 0; i < summaryStores.length; i++ ) {
                        defaultDataset.addValue( (Number)summaryStores[i].getValue( rowSource.getRow() ),
                                summaryFields[i].getName(), getCategoryKey( 0 ) );
                    }
                }
            }
        } else if( groups.length == 2 ) {
            // Two groups: series come from group 1 and categories from group 0, read through the
            // row flags.
            ArrayList<Comparable> firstLabel = null;
            ArrayList<Object> secondLabel = null;
            Comparable secondKey = null;
            // the data is pivoted only for the sort orders 0 and 1 of the second group
            boolean pivot = groups[1].getSort() == 1
                    || groups[1].getSort() == 0;
            // Pivoting first records the group-0 keys in reading order and the distinct raw
            // group-1 keys. The dataset is then rebuilt with sorted series.
            if( pivot ) {
                firstLabel = new ArrayList<Comparable>();
                secondLabel = new ArrayList<Object>();
            }

            // Add the summary field values to the dataset in the flags.
            while( rowSource.next() ) {
                // A flag-1 row reads a new group-0 key and then adds values. A flag-2 row adds
                // under the last key. Any other flag skips the row. secondKey stays null until the
                // first flag-1 row.
                switch( rowSource.getFlags( rowSource.getRow() ) ) {
                case GROUP_CHANGE_MARK_CATEGORY: // Add category key & flags for the summary fields.
                    secondKey = getCategoryKey( 0 );
                    if( pivot ) {
                        firstLabel.add( secondKey );
                    }
                    break;
                case GROUP_CHANGE_MARK_SERIES:
                    break;
                default:
                    continue;
                }

                // Each store's value goes into the cell whose series key is group 1's category key
                // and whose category is the current group-0 key.
                for( int i = 0; i < summaryStores.length; i++ ) {
                    defaultDataset.addValue( (Number)summaryStores[i].getValue( rowSource.getRow() ),
                            getCategoryKey( 1 ), secondKey );
                }
                if( pivot ) {
                    // The raw key is kept instead of the comparable form so sortedLabels can order
                    // it. contains uses equals, so each group-1 value is listed once.
                    Object y = getRawKey( 1 );
                    if( !secondLabel.contains( y ) ) {
                        // prevent duplicate columns
                        secondLabel.add( y );
                    }
                }
            }
            // The pivot replaces the dataset built in reading order with one whose series follow
            // the sorted group-1 labels.
            if( pivot ) {
                defaultDataset = createPivotedCategoryDataset( defaultDataset, firstLabel, secondLabel );
            }
        }
        return defaultDataset;
    }

    private ReversibleCategoryDataset createPivotedCategoryDataset( ReversibleCategoryDataset dataset,
            ArrayList<Comparable> firstLabel, ArrayList secondLabel ) {
        ReversibleCategoryDataset result = null;

        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            result = new PercentCategoryDataset( true );
        } else if( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            result = new PercentCategoryDataset( false );
        } else {
            result = new ReversibleCategoryDataset();
        }

        setRowCursor( 0 );

        int firstIndex;
        int secondIndex;

        ArrayList<Comparable> reversedFirstLabel = new ArrayList<Comparable>();
        ArrayList<Comparable> reversedSecondLabel = null;
        // Group-1 labels are sorted by collation. Sort 0 of the second group gives ascending order
        // and any other sort gives descending.
        reversedSecondLabel = sortedLabels( secondLabel, groups[1].getSort() == 0 );

        // Add the summary field values to the dataset.
        for( int i = 0; i < firstLabel.size(); i++ ) {
            // For each category in reading order, every sorted series gets a cell. A cell missing
            // from the source dataset is added as null, so all series share the categories. With
            // categories A, B and series x, y, the order is (x,A), (y,A), (x,B), (y,B).
            for( int j = 0; j < reversedSecondLabel.size(); j++ ) {
                firstIndex = dataset.getRowIndex( reversedSecondLabel.get( j ) );
                secondIndex = dataset.getColumnIndex( firstLabel.get( i ) );

                Number value = null;
                // Looks up the row by series key and the column by category key in the source.
                // Either index being -1 leaves the value null.
                if( firstIndex != -1 && secondIndex != -1 ) {
                    value = dataset.getValue( firstIndex, secondIndex );
                }
                result.addValue( value, reversedSecondLabel.get( j ), firstLabel.get( i ) );
            }
        }

        return result;
    }

    private ArrayList<Comparable> sortedLabels( ArrayList label, boolean asc ) {
        Object[] array = label.toArray();
        // Sorts a copy of the raw labels with CollationComparator, so the source list is left
        // unchanged.
        Arrays.sort( array, new CollationComparator() );
        ArrayList<Comparable> result = new ArrayList<Comparable>( array.length );

        // Descending order reads the sorted array backwards. Each label is turned into a
        // comparable key with 1 passed as the group index argument.
        if( asc ) {
            for( int i = 0; i < array.length; i++ )
                result.add( ChartUtils.toComparable( array[i], GROUP_CHANGE_MARK_CATEGORY, this ) );
        } else {
            for( int i = array.length - 1, z = 0; i >= 0; i--, z++ )
                result.add( ChartUtils.toComparable( array[i], GROUP_CHANGE_MARK_CATEGORY, this ) );
        }
        return result;
    }

    /**
     * Continuous bar and line styles use an XYSeriesCollection. Any other numeric continuous style
     * uses a DefaultTableXYDataset, which aligns x values across series.
     */
    private Dataset createContinuousDataset() throws ReportException {
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle ) {
            return createContinuousXYDataset();
        }
        return createContinuousXYDataset0();
    }

    /**
     * Creates contiguous (not discrete) XY-series dataset. In contrast to scatter plot there is no value in the Z axis.
     * 
     * @return an <code>XYSeriesCollection</code> object.
     * @throws ReportException if a value could not be read.
     */
    private Dataset createContinuousXYDataset() throws ReportException {
        // Builds numeric-x series for continuous bar and line styles. Grouped data also records
        // the group-0 category text in labelRegistry for every point.
        Dataset resultDataset = null;

        XYSeriesCollection xyDataset = new XYSeriesCollection();
        setRowCursor( 0 );

        // Grouping type 0 gives each summary field a single point at x 0, with the row-0 value as
        // y.
        if( groupingType == TYPE_GROUP_CATEGORY ) {
            for( int i = 0; i < summaryStores.length; i++ ) {
                XYSeries series = new XYSeries( summaryFields[i].getName() );
                series.add( new Double( 0 ), (Number)summaryStores[i].getValue( 0 ), false );
                xyDataset.addSeries( series );
            }
            resultDataset = xyDataset;
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // Per-record grouping uses the row index as x. Series are created on first use in
            // summary-field order, so series i always matches store i.
            int row = 0;
            Integer xValue = null;
            // add values for every group
            while( rowSource.next() ) {
                row = rowSource.getRow();
                xValue = new Integer( row );
                for( int i = 0; i < summaryStores.length; i++ ) {
                    if( xyDataset.getSeriesCount() <= i ) {
                        xyDataset.addSeries( new XYSeries( summaryFields[i].getName() ) );
                    }
                    XYSeries s = xyDataset.getSeries( i );
                    Number value = (Number)summaryStores[i].getValue( row );
                    s.add( xValue, value, false );
                }
            }
            resultDataset = xyDataset;
        } else {
            // Labels are needed because the x values are numbers, while the axis should show the
            // group-0 category text for each point.
            labelRegistry = new LabelRegistry();
            if( groups.length == 1 ) {
                int index = 0;
                while( rowSource.next() ) {
                    if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                        for( int i = 0; i < summaryStores.length; i++ ) {
                            if( xyDataset.getSeriesCount() <= i ) {
                                xyDataset.addSeries( new XYSeries( summaryFields[i].getName() ) );
                            }
                            XYSeries s = xyDataset.getSeries( i );
                            // x comes from getNumberValue. A numeric group value is used as it is,
                            // an others bucket gives 0, and a non-numeric value gives its category
                            // position. A null group value skips the point and its label.
                            Number x = getNumberValue( 0, index );
                            if( x != null ) {
                                // The label is registered before adding, so its item index equals
                                // the series' item count before the new point.
                                labelRegistry.addLabel( i, s.getItemCount(), getCategoryKey( 0 ).toString() );
                                s.add( x, (Number)summaryStores[i].getValue( rowSource.getRow() ), false );
                            }
                        }
                        index++;
                    }
                }
            } else if( groups.length == 2 ) { // Add the summary field values to the dataset in the flags.
                // Two groups plot only the first summary store. Series are keyed by group 1's
                // category key and x comes from group 0. A flag-2 row reuses the last x, and index
                // counts added points rather than categories.
                Number x = null;
                int index = 0;
                while( rowSource.next() ) {
                    switch( rowSource.getFlags( rowSource.getRow() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY: // Add category key
                        x = getNumberValue( 0, index );
                        // A flag-1 row without a numeric-capable x skips the whole row, so it adds
                        // neither the point nor its label.
                        if( x == null ) {
                            continue;
                        }
                        // no break, add also summary value for group
                    case GROUP_CHANGE_MARK_SERIES: {
                        // Add summary value for field, if is already exists, add value to series, otherwise create an
                        // new series and add value.
                        int results = xyDataset.getSeriesCount();
                        // results starts at the series count, which is the index a series appended
                        // below receives for its label.
                        XYSeries s = null;
                        Comparable series = getCategoryKey( 1 );
                        for( int i = 0; i < xyDataset.getSeriesCount(); i++ ) {
                            if( series.equals( xyDataset.getSeriesKey( i ) ) ) {
                                s = xyDataset.getSeries( i );
                                results = i;
                                break;
                            }
                        }
                        if( s == null ) {
                            s = new XYSeries( series );
                            xyDataset.addSeries( s );
                        }
                        labelRegistry.addLabel( results, s.getItemCount(), getCategoryKey( 0 ).toString() );
                        // The value is added with notify false, because the collection is handed
                        // over only after it is complete.
                        s.add( x, (Number)summaryStores[0].getValue( rowSource.getRow() ), false );
                        index++;
                        break;
                    }
                    default:
                        continue;
                    }
                }
            }
            resultDataset = xyDataset;
        }
        return resultDataset;
    }

    /**
     * Creates contiguous (not discrete) XY-series dataset. In contrast to scatter plot there is no value in the Z axis.
     * 
     * @return a <code>DefaultTableXYDataset</code> object.
     * @throws ReportException if a value could not be read.
     */
    private Dataset createContinuousXYDataset0() throws ReportException {
        // Variant for the other numeric continuous styles using a DefaultTableXYDataset. It keeps
        // every series in a list until filling is done, then adds them and aligns their x values.
        Dataset resultDataset = null;

        DefaultTableXYDataset xyDataset = new DefaultTableXYDataset();
        setRowCursor( 0 );

        if( groupingType == TYPE_GROUP_CATEGORY ) {
            for( int i = 0; i < summaryStores.length; i++ ) {
                // Series are auto-sorted and do not allow duplicate x values, which
                // DefaultTableXYDataset requires of every series it accepts.
                XYSeries series = new XYSeries( summaryFields[i].getName(), true, false );
                series.add( new Double( 0 ), (Number)summaryStores[i].getValue( 0 ), false );
                xyDataset.addSeries( series );
            }
            resultDataset = xyDataset;
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            int row = 0;
            Integer xValue = null;
            // Series are found by summary field name in a plain list and added to the table
            // dataset only after all rows are read.
            ArrayList seriesLs = new ArrayList();
            // add values for every group
            while( rowSource.next() ) {
                // The row index is the x value, so row 4 gives a point at x 4 in every series.
                row = rowSource.getRow();
                xValue = new Integer( row );
                for( int i = 0; i < summaryStores.length; i++ ) {
                    XYSeries seriesObj = null;
                    String p = summaryFields[i].getName();
                    for( int j = 0; j < seriesLs.size(); j++ ) {
                        if( p.equals( ((XYSeries)seriesLs.get( j )).getKey() ) ) {
                            seriesObj = (XYSeries)seriesLs.get( j );
                            break;
                        }
                    }
                    if( seriesObj == null ) {
                        seriesObj = new XYSeries( p, true, false );
                        seriesLs.add( seriesObj );
                    }
                    Number value = (Number)summaryStores[i].getValue( row );
                    seriesObj.add( xValue, value, false );
                }
            }
            for( XYSeries series : (ArrayList<XYSeries>)seriesLs )
                xyDataset.addSeries( series );
            resultDataset = xyDataset;
        } else {
            // Grouped data records the category text of every point in labelRegistry, because x
            // holds numbers or category positions.
            labelRegistry = new LabelRegistry();
            if( groups.length == 1 ) {
                int index = 0;
                ArrayList seriesLs = new ArrayList();
                while( rowSource.next() ) {
                    if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                        for( int i = 0; i < summaryStores.length; i++ ) {
                            XYSeries seriesObj = null;
                            String p = summaryFields[i].getName();
                            for( int j = 0; j < seriesLs.size(); j++ ) {
                                if( p.equals( ((XYSeries)seriesLs.get( j )).getKey() ) ) {
                                    seriesObj = (XYSeries)seriesLs.get( j );
                                    break;
                                }
                            }
                            if( seriesObj == null ) {
                                seriesObj = new XYSeries( p, true, false );
                                seriesLs.add( seriesObj );
                            }

                            // The x value and label are computed per summary field. With a null
                            // group value, every field skips this category, but index still
                            // advances.
                            Number x = getNumberValue( 0, index );
                            if( x != null ) {
                                labelRegistry.addLabel( i, seriesObj.getItemCount(), getCategoryKey( 0 ).toString() );
                                seriesObj.add( x, (Number)summaryStores[i].getValue( rowSource.getRow() ), false );
                            }
                        }
                        index++;
                    }
                }
                for( XYSeries series : (ArrayList<XYSeries>)seriesLs )
                    xyDataset.addSeries( series );
            } else if( groups.length == 2 ) { // Add the summary field values to the dataset in the flags.
                // Two groups: series are keyed by group 1 and only the first store is plotted.
                // Labels are kept per category instead of per point.
                Number x = null;
                ArrayList seriesLs = new ArrayList();
                HashMap labForRows = new HashMap();
                int index = 0;
                while( rowSource.next() ) {
                    switch( rowSource.getFlags( rowSource.getRow() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY: // Add category key
                        x = getNumberValue( 0, index );
                        if( x == null ) {
                            continue;
                        }
                        // Each new category adds its text under the next integer key, so the third
                        // category is stored at key 2.
                        labForRows.put( labForRows.size(), getCategoryKey( 0 ).toString() );

                        // no break, add also summary value for group
                    case GROUP_CHANGE_MARK_SERIES: {
                        // Add summary value for field, if is already exists, add value to series, otherwise create an
                        // new series and add value.
                        XYSeries s = null;
                        Comparable series = getCategoryKey( 1 );
                        for( int i = 0; i < seriesLs.size(); i++ ) {
                            if( series.equals( ((XYSeries)seriesLs.get( i )).getKey() ) ) {
                                s = (XYSeries)seriesLs.get( i );
                                break;
                            }
                        }
                        if( s == null ) {
                            s = new XYSeries( series, true, false );
                            seriesLs.add( s );
                        }
                        // A flag-2 row reuses the x of the last valid flag-1 row.
                        Number yValue = (Number)summaryStores[0].getValue( rowSource.getRow() );
                        s.add( x, yValue, true );
                        index++;
                        break;
                    }
                    default:
                        continue;
                    }
                }
                // The same category-label map is registered once per series built.
                for( int i = 0; i < seriesLs.size(); i++ ) {
                    labelRegistry.addLabels( labForRows );
                }
                for( XYSeries series : (ArrayList<XYSeries>)seriesLs )
                    xyDataset.addSeries( series );
            }
            resultDataset = xyDataset;
        }
        // Brings all series onto the shared set of x values, so the table holds a cell for every x
        // in every series.
        xyDataset.updateXPoints();
        return resultDataset;
    }

    /**
     * Date continuous bar and line styles use a TimeSeriesCollection, and the other date styles
     * use a TimeTableXYDataset.
     */
    private Dataset createTimeDataset() throws ReportException {
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle ) {
            return createContinuousTimeSeriesDataset();
        }
        return createTimeTableDataset();
    }

    /**
     * Creates the dataset for the time axis.
     * 
     * @return the <code>Dataset</code> object with the time values.
     * @throws ReportException if a value could not be read.
     */
    private Dataset createContinuousTimeSeriesDataset() throws ReportException {
        // The chart's formatting properties give the time zone, locale and first day of week used
        // for the collection and for every period created below.
        FormatingProperties fp = ChartUtils.getFormatingProperties( chart );
        TimeSeriesCollection resultDataset = new TimeSeriesCollection( null, fp.getTimeZone(), fp.getLocale(),
                fp.getFirstDayOfWeek() );
        setRowCursor( 0 );

        if( groupingType == TYPE_GROUP_CATEGORY ) {
            for( int i = 0; i < summaryStores.length; i++ ) {
                TimeSeries series = createTimeSeries( summaryFields[i].getName(), 0 );
                // Grouping type 0 puts each field's single value on the day of epoch 0, because
                // there is no date value to use.
                series.add( new Day( new Date( 0 ) ), (Number)summaryStores[i].getValue( 0 ), false );
                resultDataset.addSeries( series );
            }
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // add values for every group
            while( rowSource.next() ) {
                int row = rowSource.getRow();
                for( int i = 0; i < summaryStores.length; i++ ) {
                    if( resultDataset.getSeriesCount() <= i ) {
                        resultDataset.addSeries( createTimeSeries( summaryFields[i].getName(), 0 ) );
                    }
                    TimeSeries series = resultDataset.getSeries( i );
                    Number value = (Number)summaryStores[i].getValue( row );
                    // Per-record grouping turns row r into the day r days after epoch 0. Row 2,
                    // for instance, sits at 2 × 86,400,000 ms.
                    series.add( new Day( new Date( row * 24 * 3600L * 1000L ) ), value, false );
                }
            }
        } else {
            labelRegistry = new LabelRegistry();
            if( groups.length == 1 ) {
                int index = 0;
                while( rowSource.next() ) {
                    if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                        // A category without a usable date is skipped without advancing index, so
                        // label positions count plotted categories only.
                        Date date = getDateValue( 0, index );
                        if( date == null ) {
                            continue;
                        }
                        for( int i = 0; i < summaryStores.length; i++ ) {
                            if( resultDataset.getSeriesCount() <= i ) {
                                // The series period class follows group 0's section, so every
                                // period added below must come from the same section.
                                resultDataset.addSeries( createTimeSeries( summaryFields[i].getName(), groups[0]
                                        .getSectionWillBePrinted() ) );
                            }
                            TimeSeries series = resultDataset.getSeries( i );
                            RegularTimePeriod value = createTimePeriod( date, groups[0].getSectionWillBePrinted() );
                            series.add( value, (Number)summaryStores[i].getValue( rowSource.getRow() ), false );
                            // The label's item index is the category position index, shared by all
                            // series.
                            labelRegistry.addLabel( i, index, getCategoryKey( 0 ).toString() );
                        }
                        index++;
                    }
                }
            } else if( groups.length == 2 ) {
                // Two groups plot only the first summary store. Series are keyed by group 1's
                // category key, and periods come from group 0.
                RegularTimePeriod date = null;
                int index = 0;
                while( rowSource.next() ) {
                    switch( rowSource.getFlags( rowSource.getRow() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY: // Add category key
                        Date dt = getDateValue( 0, index );
                        if( dt == null )
                            continue;
                        // The period is kept across rows, so flag-2 rows reuse the period of the
                        // last valid flag-1 row.
                        date = createTimePeriod( dt, groups[0].getSectionWillBePrinted() );
                        // no break, add also summary value for the group
                    case GROUP_CHANGE_MARK_SERIES: // Add summary value for field.
                        // If is already exists, add value to series, otherwise create an new series and add value.
                        int resultIndex = resultDataset.getSeriesCount();
                        // The series index defaults to the series count, which is the index of a
                        // series appended below.
                        TimeSeries series = null;
                        Comparable seriesKey = getCategoryKey( 1 );
                        for( int i = 0; i < resultDataset.getSeriesCount(); i++ ) {
                            if( seriesKey.equals( resultDataset.getSeriesKey( i ) ) ) {
                                series = resultDataset.getSeries( i );
                                resultIndex = i;
                                break;
                            }
                        }
                        if( series == null ) {
                            series = createTimeSeries( seriesKey.toString(), groups[0].getSectionWillBePrinted() );
                            resultDataset.addSeries( series );
                        }
                        series.add( date, (Number)summaryStores[0].getValue( rowSource.getRow() ), false );
                        // The label goes to the item index just added, which is the series' item
                        // count minus one.
                        labelRegistry.addLabel( resultIndex, series.getItemCount() - 1, getCategoryKey( 0 ).toString() );
                        index++;
                        break;
                    default:
                        continue;
                    }
                }
            }

            // Only for grouped data and the exact LINE_DATE style constant: series whose summary
            // operation passes isSummaryCumulative are wrapped in FilledTimeSeries with their
            // labels, and the other series are copied as they are.
            if( style == ContinuousLineStyle.LINE_DATE ) {
                TimeSeriesCollection newResultDataset = new TimeSeriesCollection( null, fp.getTimeZone(),
                        fp.getLocale(), fp.getFirstDayOfWeek() );
                for( int f = 0; f < resultDataset.getSeriesCount(); f++ ) {
                    if( isSummaryCumulative( f ) ) {
                        newResultDataset.addSeries( new FilledTimeSeries( resultDataset.getSeries( f ), labelRegistry
                                .getLabels( f ) ) );
                    } else {
                        newResultDataset.addSeries( resultDataset.getSeries( f ) );
                    }
                }
                resultDataset = newResultDataset;
            }
        }
        return resultDataset;
    }

    private boolean isSummaryCumulative( int seriesIndex ) {
        int operation;
        // With one group, series i comes from summary field i. With two groups, every series comes
        // from field 0, because only the first store is plotted.
        if( groups.length == 1 ) {
            operation = summaryFields[seriesIndex].getSummaryOperation();
        } else {
            operation = summaryFields[0].getSummaryOperation();
        }
        // Only operation codes 0, 6 and 9 return true. Those series get zero filling in
        // fillGapsInTimeTable and FilledTimeSeries wrapping for LINE_DATE.
        return operation == 0 || operation == 6
                || operation == 9;
    }

    /**
     * Builds the TimeTableXYDataset for the date styles that are not continuous bar or line, using
     * the same keys as the time-series builder.
     */
    private Dataset createTimeTableDataset() throws ReportException {
        TimeTableXYDataset xyDataset = new TimeTableXYDataset();
        setRowCursor( 0 );

        if( groupingType == TYPE_GROUP_CATEGORY ) {
            for( int i = 0; i < summaryStores.length; i++ ) {
                // The table is keyed by period and series name. Grouping type 0 places every field
                // on the epoch-0 day, and per-record grouping places row r on day r.
                xyDataset.add( new Day( new Date( 0 ) ), (Number)summaryStores[i].getValue( 0 ),
                        summaryFields[i].getName(), true );
            }
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // add values for every group
            while( rowSource.next() ) {
                int row = rowSource.getRow();
                for( int i = 0; i < summaryStores.length; i++ ) {
                    xyDataset.add( new Day( new Date( row * 24 * 3600L * 1000L ) ),
                            (Number)summaryStores[i].getValue( row ), summaryFields[i].getName(), true );
                }
            }
        } else {
            labelRegistry = new LabelRegistry();
            if( groups.length == 1 ) {
                int index = 0;
                while( rowSource.next() ) {
                    if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                        // A null date skips the category without advancing index, the same way the
                        // time-series builder does.
                        Date date = getDateValue( 0, index );
                        if( date == null ) {
                            continue;
                        }
                        for( int i = 0; i < summaryStores.length; i++ ) {
                            // Each field's value goes into the cell for the group-0 period and the
                            // field name as series.
                            xyDataset.add( createTimePeriod( date, groups[0].getSectionWillBePrinted() ),
                                    (Number)summaryStores[i].getValue( rowSource.getRow() ), summaryFields[i].getName(),
                                    true );
                            labelRegistry.addLabel( i, index, getCategoryKey( 0 ).toString() );
                        }
                        index++;
                    }
                }
            } else if( groups.length == 2 ) {
                // Two groups use the first store only, with series named by group 1's category key
                // and the period taken from the last valid flag-1 row.
                RegularTimePeriod date = null;
                int index = 0;
                // Add the summary field values to the dataset in the flags.
                while( rowSource.next() ) {
                    switch( rowSource.getFlags( rowSource.getRow() ) ) {
                    case GROUP_CHANGE_MARK_CATEGORY: // Add category key
                        Date dt = getDateValue( 0, index );
                        if( dt == null )
                            continue;
                        date = createTimePeriod( dt, groups[0].getSectionWillBePrinted() );
                        // no break, add also summary value for group
                    case GROUP_CHANGE_MARK_SERIES:
                        String seriesKey = getCategoryKey( 1 ).toString();
                        xyDataset.add( date, (Number)summaryStores[0].getValue( rowSource.getRow() ), seriesKey, true );

                        // The series index is looked up by name after adding, and it stays 0 if no
                        // key matches.
                        int resultIndex = 0;
                        for( int i = 0; i < xyDataset.getSeriesCount(); i++ ) {
                            if( xyDataset.getSeriesKey( i ).equals( seriesKey ) ) {
                                resultIndex = i;
                                break;
                            }
                        }
                        // The label is recorded under the table's current item count minus one as
                        // its item index.
                        labelRegistry.addLabel( resultIndex, xyDataset.getItemCount() - 1, getCategoryKey( 0 ).toString() );
                        index++;
                        break;
                    default:
                        continue;
                    }
                }
            }
            // Gap filling runs only for grouped data, after all labels are registered, because it
            // renumbers them.
            xyDataset = fillGapsInTimeTable( xyDataset );
        }

        return xyDataset;
    }

    /**
     * Fill zeros where the gaps are in time table for x-axis
     * 
     * @param oldDataset the dataset with gaps
     * @return the new dataset without gaps
     */
    private TimeTableXYDataset fillGapsInTimeTable( TimeTableXYDataset oldDataset ) {
        // The new table uses the chart's time zone and locale, so the previous and next periods
        // line up with the report's calendar.
        FormatingProperties props = ChartUtils.getFormatingProperties( chart );
        TimeTableXYDataset newDataset = new TimeTableXYDataset( props.getTimeZone(), props.getLocale() );

        // For every series with an operation that isSummaryCumulative accepts, each gap to a
        // neighbouring item gets a zero at the period just before and just after. Other series are
        // copied unchanged. Example: months Jan and Apr give Jan, Feb 0, Mar 0, Apr.
        for( int r = 0; r < oldDataset.getSeriesCount(); r++ ) {
            HashMap categoryLabels = labelRegistry.getLabels( r );
            HashMap indexMap = null;
            int index = 0;
            for( int i = 0; i < oldDataset.getItemCount(); i++ ) {
                if( isSummaryCumulative( r ) ) {
                    RegularTimePeriod tp = (RegularTimePeriod)oldDataset.getTimePeriod( i );

                    // If the item before lies earlier than the previous period, a zero is written
                    // at that previous period.
                    if( i > 0 ) {
                        RegularTimePeriod prevTP = tp.previous();
                        if( oldDataset.getTimePeriod( i - 1 ).compareTo( prevTP ) < 0 ) {
                            // index counts the rows of the new series so the labels can be
                            // remapped. It does not advance when the zero period was already added
                            // last. Example: with Jan and Mar, Feb gets its zero after Jan, and at
                            // Mar the same Feb cell is written again.
                            if( !prevTP.equals( newDataset.getTimePeriod( newDataset.getItemCount() - 1 ) ) ) {
                                index++;
                            }
                            newDataset.add( prevTP, Double.valueOf( 0 ), (String)oldDataset.getSeriesKey( r ), true );
                        }
                    }
                    // A label registered for old item i moves to the position the item now has in
                    // the new series.
                    Integer refItemIndex = i;
                    if( categoryLabels.containsKey( refItemIndex ) ) {
                        // old label to a new index
                        String refLabel = (String)categoryLabels.get( refItemIndex );
                        if( indexMap == null ) {
                            indexMap = new HashMap();
                        }
                        indexMap.put( index, refLabel );
                    }
                    newDataset.add( oldDataset.getTimePeriod( i ), oldDataset.getY( r, i ),
                            (String)oldDataset.getSeriesKey( r ), true );
                    index++;

                    // fill the gap after the current period
                    if( i < oldDataset.getItemCount() - 1 ) {
                        // If the next item lies beyond the next period, a zero goes at that next
                        // period, so the series falls to zero across missing periods.
                        RegularTimePeriod nextTP = tp.next();
                        if( oldDataset.getTimePeriod( i + 1 ).compareTo( nextTP ) > 0 ) {
                            if( !nextTP.equals( newDataset.getTimePeriod( newDataset.getItemCount() - 1 ) ) ) {
                                index++;
                            }
                            newDataset.add( nextTP, Double.valueOf( 0 ), (String)oldDataset.getSeriesKey( r ), true );
                        }
                    }

                } else {
                    // Series without those operation codes are copied period by period, with no
                    // zeros inserted.
                    newDataset.add( oldDataset.getTimePeriod( i ), oldDataset.getY( r, i ),
                            (String)oldDataset.getSeriesKey( r ), true );
                }

            }
            // The returned label map is cleared and refilled with the new positions, so lookups by
            // item index match the gap-filled table.
            if( indexMap != null ) {
                categoryLabels.keySet().clear();
                categoryLabels.putAll( indexMap );
            }
        }

        return newDataset;
    }

    /**
     * Only the period class matters here. A period built from the current time picks the class for
     * the section, and the series then accepts only periods of that class.
     */
    private TimeSeries createTimeSeries( String name, int section ) {
        RegularTimePeriod period = createTimePeriod( new Date(), section );
        return new TimeSeries( name, period.getClass() );
    }

    private RegularTimePeriod createTimePeriod( Date date, int section ) {
        FormatingProperties fp = ChartUtils.getFormatingProperties( chart );

        // Section codes map to periods: 0 Day, 1 to 3 Week, 4 and 6 Month, 5 Quarter, 7 Year, 8
        // Second, 9 Minute, 10 and 11 Hour, and anything else Day. Every period uses the chart's
        // time zone, and weeks also use the locale and first day of week.
        switch( section ) {
        case 0:
            return new Day( date, fp.getTimeZone() );
        case 1:
            return new Week( date, fp.getTimeZone(), fp.getLocale(), fp.getFirstDayOfWeek() );
        case 2:
            return new Week( date, fp.getTimeZone(), fp.getLocale(), fp.getFirstDayOfWeek() );
        case 3:
            return new Week( date, fp.getTimeZone(), fp.getLocale(), fp.getFirstDayOfWeek() );
        case 4:
            return new Month( date, fp.getTimeZone(), fp.getLocale() );
        case 5:
            return new Quarter( date, fp.getTimeZone(), fp.getLocale() );
        case 6:
            return new Month( date, fp.getTimeZone(), fp.getLocale() );
        case 7:
            return new Year( date, fp.getTimeZone(), fp.getLocale() );
        case 8:
            return new Second( date, fp.getTimeZone() );
        case 9:
            return new Minute( date, fp.getTimeZone() );
        case 10:
            return new Hour( date, fp.getTimeZone() );
        case 11:
            return new Hour( date, fp.getTimeZone() );
        default:
            return new Day( date, fp.getTimeZone() );
        }
    }

    private Dataset createPolarDataset() throws ReportException {
        // The radar collection stacks its series only for the exact POLAR_STACKED style.
        RadarSeriesCollection radarDataset = new RadarSeriesCollection( style.equals( PolarStyle.POLAR_STACKED ) );
        setRowCursor( 0 );
        if( groupingType == TYPE_GROUP_CATEGORY ) {
            for( int i = 0; i < summaryStores.length; i++ ) {
                XYSeries xySeries = new XYSeries( summaryFields[i].getName() );
                // Grouping type 0 gives each field one point, with the row-0 value as x and 0 as
                // y.
                xySeries.add( (Number)summaryStores[i].getValue( 0 ), new Double( 0 ) );
                radarDataset.addSeries( xySeries );
            }
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // Per-record grouping gives each field one point per row, at angle toAngle(row, row
            // count). Each store is read in its own rewound pass.
            for( int i = 0; i < summaryStores.length; i++ ) {
                XYSeries xySeries = new XYSeries( summaryFields[i].getName() );
                double seriesCount = rowSource.getRowCount();
                setRowCursor( 0 );
                while( rowSource.next() ) {
                    int row = rowSource.getRow();
                    xySeries.add( ChartUtils.toAngle( row, seriesCount ), (Number)summaryStores[i].getValue( row ) );
                }
                radarDataset.addSeries( xySeries );
            }
            // Angle names are the row indexes as text, starting at "0".
            String[] angles = new String[rowSource.getRowCount()];
            for( int i = 0; i < angles.length; i++ ) {
                angles[i] = String.valueOf( i );
            }
            radarDataset.setAngleNames( angles );
        } else if( groups.length == 1 ) {
            // One group: a first pass collects the category names. Then, per store, a rewound pass
            // adds one point per category at toAngle(position, category count).
            StringList angles = new StringList();
            while( rowSource.next() ) {
                if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                    angles.addElement( getCategoryKey( 0 ).toString() );
                }
            }
            double seriesCount = angles.size();
            for( int i = 0; i < summaryStores.length; i++ ) {
                XYSeries xySeries = new XYSeries( summaryFields[i].getName() );
                setRowCursor( 0 );
                int index = 0;
                while( rowSource.next() ) {
                    int row = rowSource.getRow();
                    if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                        xySeries.add( ChartUtils.toAngle( index++, seriesCount ), (Number)summaryStores[i]
                                .getValue( row ) );
                    }
                }
                radarDataset.addSeries( xySeries );
            }
            radarDataset.setAngleNames( angles.toArray() );
        } else if( groups.length == 2 ) {
            // Two groups: the first pass records, for each flagged row, its group-1 key, its row
            // and its category position. category starts at -1, so the first flag-1 row gives
            // position 0.
            StringList angles = new StringList();
            ArrayList<Comparable> label = new ArrayList<Comparable>();
            IntList rowNumber = new IntList();
            IntList categoryNumbers = new IntList();
            // Add the summary field values to the dataset in the flags.
            int category = -1;
            while( rowSource.next() ) {
                int row = rowSource.getRow();
                switch( rowSource.getFlags( rowSource.getRow() ) ) {
                case GROUP_CHANGE_MARK_CATEGORY: // Add category key
                    angles.addElement( getCategoryKey( 0 ).toString() );
                    category++;
                    // no break, add also summary value for the group
                case GROUP_CHANGE_MARK_SERIES:
                    label.add( getCategoryKey( 1 ) );
                    rowNumber.addElement( row );
                    categoryNumbers.addElement( category );
                    break;
                default:
                    continue;
                }
            }
            setRowCursor( 0 );
            double seriesCount = angles.size();
            // Points go into the series named by group 1, created on first use, using the first
            // store's value at the recorded row.
            for( int i = 0; i < label.size(); i++ ) {
                XYSeries series = getOrCreateSeries( label.get( i ), radarDataset );
                int row = rowNumber.elementAt( i );
                series.add( ChartUtils.toAngle( categoryNumbers.elementAt( i ), seriesCount ),
                        (Number)summaryStores[0].getValue( row ) );
            }

            // One angle per category, which the padding below uses to give every series a value at
            // every angle.
            Double[] allX = new Double[angles.size()];
            for( int i = 0; i < seriesCount; i++ ) {
                allX[i] = ChartUtils.toAngle( i, seriesCount );
            }

            //in polar chart if series does not have enough values chart cannot draw it 
            //so insert zero for the missing one
            for( int i = 0; i < radarDataset.getSeriesCount(); i++ ) {
                XYSeries series = radarDataset.getSeries( i );
                for( int j = 0; j < allX.length; j++ ) {
                    if( !ChartUtils.containsX( series, allX[j] ) ) {
                        series.add( allX[j], new Double( 0 ) );
                    }
                }
            }
            radarDataset.setAngleNames( angles.toArray() );
        }
        return radarDataset;
    }

    /**
     * Creates XY scatter or bubble dataset.
     * 
     * @return a <code>Dataset</code> object with the data.
     * @throws ReportException if a value could not be read.
     */
    private Dataset createScatterDataset() throws ReportException {
        // The exact SCATTER style uses RangeTrackingDataset with plain x/y points. Every other XY
        // style uses ZDataset, which adds z values.
        boolean isScatterPlot = style.equals( XYStyle.SCATTER );
        MutableXYDataset xyDataset = null;
        if( isScatterPlot ) {
            xyDataset = new RangeTrackingDataset();
        } else {
            xyDataset = new ZDataset();
        }
        setRowCursor( 0 );

        if( groupingType == TYPE_GROUP_CATEGORY ) {
            // 	Add the summary field values to the dataset.
            XYSeries s = ChartUtils.createSeries( isScatterPlot, ChartDrawer.getTitle( chart.getHeaderTitle() ) );
            addXYValues( isScatterPlot, s, summaryStores, 0 );
            xyDataset.addSeries( s );
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // add values for every group
            while( rowSource.next() ) {
                // Per-record grouping gives one series per row, keyed by the row index, with a
                // single point from that row.
                int row = rowSource.getRow();
                XYSeries s = ChartUtils.createSeries( isScatterPlot, new Integer( row ) );
                addXYValues( isScatterPlot, s, summaryStores, row );
                xyDataset.addSeries( s );
            }
        } else if( groups.length == 1 ) {
            // Add the summary field values to the dataset in the flags.
            while( rowSource.next() ) {
                // One group gives one series per category, keyed by its text, with a single point
                // from the flagged row.
                if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                    XYSeries s = ChartUtils.createSeries( isScatterPlot, getCategoryKey( 0 ).toString() );
                    addXYValues( isScatterPlot, s, summaryStores, rowSource.getRow() );
                    xyDataset.addSeries( s );
                }
            }
        }
        return xyDataset;
    }

    private Dataset createGanttDataset() throws ReportException {

        TaskSeriesCollection xyDataset = new TaskSeriesCollection();
        setRowCursor( 0 );

        // Per-record grouping gives a single series named "Gantt" with one task per row, named by
        // the row index.
        if( groupingType == TYPE_GROUP_SERIES ) {
            // add values for every group
            TaskSeries series = new TaskSeries( "Gantt" );
            while( rowSource.next() ) {
                int row = rowSource.getRow();
                addTask( series, summaryStores, String.valueOf( row ), row );
            }
            xyDataset.add( series );
        } else if( groups.length == 1 ) {
            // One group: the series is named after the group field, using a database field's short
            // name, and each flagged row adds a task named by its category.
            Field field = groups[0].getField();
            String seriesName = "";
            if( field instanceof DatabaseField ) {
                seriesName = ((DatabaseField)field).getShortName();
            } else {
                seriesName = field.getName();
            }
            TaskSeries series = new TaskSeries( seriesName );
            while( rowSource.next() ) {
                if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                    addTask( series, summaryStores, getCategoryKey( 0 ).toString(), rowSource.getRow() );
                }
            }
            xyDataset.add( series );
        } else if( groups.length == 2 ) {
            // Add the summary field values to the dataset in the flags.
            TaskSeries series = null;
            // Two groups: each flag-1 row opens a new task series named by group 0's key. Every
            // row, whatever its flag, then adds a task named by group 1's key to the current
            // series.
            while( rowSource.next() ) {
                if( rowSource.getFlags( rowSource.getRow() ) == GROUP_CHANGE_MARK_CATEGORY ) {
                    // Add category key
                    series = new TaskSeries( getCategoryKey( 0 ).toString() );
                    xyDataset.add( series );
                } // else => add also summary value for group
                addTask( series, summaryStores, getCategoryKey( 1 ).toString(), rowSource.getRow() );
            }
        }

        // With inverse category order, both the series and the tasks inside each series are copied
        // in reverse order into a new collection.
        if( ((GanttPlot)chart.getPlot()).getCategoryAxis().isInverseOrder() ) {
            TaskSeriesCollection reversedDataset = new TaskSeriesCollection();
            for( int i = xyDataset.getSeriesCount() - 1; i >= 0; i-- ) {
                TaskSeries tmp = xyDataset.getSeries( i );
                TaskSeries tmp1 = new TaskSeries( (String)tmp.getKey() );
                List<Task> taskList = tmp.getTasks();
                for( int z = taskList.size() - 1; z >= 0; z-- ) {
                    Task task = taskList.get( z );
                    tmp1.add( task );
                }
                reversedDataset.add( tmp1 );
            }
            return reversedDataset;
        }
        return xyDataset;
    }

    private Dataset createStockDataset() throws ReportException {
        // The exact STOCK_HIGH_LOW style keeps only the high and low lists. Open and close stay
        // null, so they are neither collected nor passed to the adapter.
        boolean isHighLowPlot = style.equals( StockStyle.STOCK_HIGH_LOW );
        List highdata = new ArrayList();
        List lowdata = new ArrayList();
        List opendata = null;
        List closedata = null;

        if( !isHighLowPlot ) {
            opendata = new ArrayList();
            closedata = new ArrayList();
        }

        List<Comparable> dates = new ArrayList<Comparable>();

        // Add the summary field values to the dataset.
        setRowCursor( 0 );
        // Grouping type 0 gives one category with an empty-string key and values from row 0.
        if( groupingType == TYPE_GROUP_CATEGORY ) {
            dates.add( "" );
            collectStockValues( 0, summaryStores, highdata, lowdata, opendata, closedata );
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // add values for every group
            while( rowSource.next() ) {
                // Per-record grouping gives one category per row, keyed by its index.
                int row = rowSource.getRow();
                dates.add( Integer.valueOf( row ) );
                collectStockValues( row, summaryStores, highdata, lowdata, opendata, closedata );
            }
        } else if( groups.length == 1 ) {
            // Add the summary field values to the dataset in the flags.
            while( rowSource.next() ) {
                // One group gives one category per flag-1 row, keyed by group 0's category key.
                int row = rowSource.getRow();
                if( rowSource.getFlags( row ) == GROUP_CHANGE_MARK_CATEGORY ) {
                    dates.add( getCategoryKey( 0 ) );
                    collectStockValues( row, summaryStores, highdata, lowdata, opendata, closedata );
                }
            }
        }

        StockDatasetAdapter dataset;
        // reverse the order for an inverted category axis
        if( ((StockPlot)chart.getPlot()).getCategoryAxis().isInverseOrder() ) {

            // Every value list and the category keys are reversed by copying backwards, so values
            // and keys stay aligned under an inverted axis.
            if( opendata != null ) {
                ArrayList tmpOpenData = new ArrayList( opendata.size() );
                for( int i = opendata.size() - 1; i >= 0; i-- ) {
                    tmpOpenData.add( opendata.get( i ) );
                }
                opendata = tmpOpenData;
            }

            if( closedata != null ) {
                ArrayList tmpCloseData = new ArrayList( closedata.size() );
                for( int i = closedata.size() - 1; i >= 0; i-- ) {
                    tmpCloseData.add( closedata.get( i ) );
                }
                closedata = tmpCloseData;
            }

            ArrayList tmpHighData = new ArrayList( highdata.size() );
            for( int i = highdata.size() - 1; i >= 0; i-- ) {
                tmpHighData.add( highdata.get( i ) );
            }
            highdata = tmpHighData;

            ArrayList tmpLowData = new ArrayList( lowdata.size() );
            for( int i = lowdata.size() - 1; i >= 0; i-- ) {
                tmpLowData.add( lowdata.get( i ) );
            }
            lowdata = tmpLowData;

            ArrayList tmpCatLabels = new ArrayList( dates.size() );
            for( int z = dates.size() - 1; z >= 0; z-- ) {
                tmpCatLabels.add( dates.get( z ) );
            }
            dates = tmpCatLabels;
        }

        // The adapter holds a single series, so each list becomes row 0 of a one-row array. The
        // series key is the first summary field's name.
        Number[][] h = new Number[1][highdata.size()];
        Number[][] l = new Number[1][lowdata.size()];
        if( isHighLowPlot ) {
            h[0] = (Number[])highdata.toArray( new Number[highdata.size()] );
            l[0] = (Number[])lowdata.toArray( new Number[lowdata.size()] );
            dataset = new StockDatasetAdapter( h, l );
        } else {
            h[0] = (Number[])highdata.toArray( new Number[highdata.size()] );
            l[0] = (Number[])lowdata.toArray( new Number[lowdata.size()] );

            Number[][] o = new Number[1][opendata.size()];
            Number[][] c = new Number[1][closedata.size()];
            o[0] = (Number[])opendata.toArray( new Number[opendata.size()] );
            c[0] = (Number[])closedata.toArray( new Number[closedata.size()] );

            dataset = new StockDatasetAdapter( h, l, o, c );
        }
        dataset.setCategoryKeys( dates.toArray( new Comparable[dates.size()] ) );
        dataset.setSeriesKeys( new String[] { summaryFields[0].getName() } );
        return dataset;
    }

    private static void collectStockValues( int index, SummaryStore[] storage, List highdata, List lowdata,
            List opendata, List closedata ) {
        // The store order is fixed: store 0 gives low, 1 high, 2 open and 3 close. index is the
        // row read from each store.
        lowdata.add( storage[0].getValue( index ) );
        highdata.add( storage[1].getValue( index ) );
        if( opendata != null ) {
            opendata.add( storage[2].getValue( index ) );
        }
        if( closedata != null ) {
            closedata.add( storage[3].getValue( index ) );
        }
    }

    /**
     * Returns the series with the given key and creates it if the dataset does not contain it.
     * 
     * @param key the key of the series
     * @param radarDataset the dataset with the series
     * @return the series with the key
     */
    private static XYSeries getOrCreateSeries( Comparable key, RadarSeriesCollection radarDataset ) {
        // A linear search by equals on the series key. A new series is appended to the collection
        // when none matches.
        for( int i = 0; i < radarDataset.getSeriesCount(); i++ ) {
            if( radarDataset.getSeries( i ).getKey().equals( key ) ) {
                return radarDataset.getSeries( i );
            }
        }
        XYSeries series = new XYSeries( key );
        radarDataset.addSeries( series );
        return series;
    }

    private Dataset createPieDataset() throws ReportException {
        DefaultPieDataset pieDataset = new DefaultPieDataset();
        setRowCursor( 0 );
        // Grouping type 0 gives one slice per summary field, with its row-0 value.
        if( groupingType == TYPE_GROUP_CATEGORY ) {
            // add detail values for every series
            for( int i = 0; i < summaryStores.length; i++ ) {
                pieDataset.setValue( summaryFields[i].getName(), (Number)summaryStores[i].getValue( 0 ) );
            }
        } else if( groupingType == TYPE_GROUP_SERIES ) {
            // Per-record grouping with several fields gives one slice per field from row 0 only.
            // With one field it gives one slice per row, keyed by the row index.
            if( summaryFields.length > 1 ) {
                for( int i = 0; i < summaryStores.length; i++ ) {
                    pieDataset.setValue( summaryFields[i].getName(), (Number)summaryStores[i].getValue( 0 ) );
                }
            } else {
                // add detail values for every group
                while( rowSource.next() ) {
                    int row = rowSource.getRow();
                    pieDataset.setValue( new Integer( row ), (Number)summaryStores[0].getValue( row ) );
                }
            }
        } else if( groups.length == 1 ) {
            // Add the summary field values to the dataset in the flags.
            if( summaryFields.length > 1 ) {
                // One group with several fields: each slice is the sum of all non-null values over
                // every row, whatever its flag.
                for( int i = 0; i < summaryStores.length; i++ ) {
                    double sum = 0;
                    for( int j = 0; j < rowSource.getRowCount(); j++ ) {
                        if( summaryStores[i].getValue( j ) != null ) {
                            sum = sum + ((Number)summaryStores[i].getValue( j )).doubleValue();
                        }
                    }
                    pieDataset.setValue( summaryFields[i].getName(), sum );
                }
            } else {
                // One group with one field gives a slice per flagged row, keyed by the category. A
                // repeated key replaces the earlier slice.
                while( rowSource.next() ) {
                    int row = rowSource.getRow();
                    if( rowSource.getFlags( row ) == GROUP_CHANGE_MARK_CATEGORY ) {
                        pieDataset.setValue( getCategoryKey( 0 ), (Number)summaryStores[0].getValue( row ) );
                    }
                }
            }
        }
        return pieDataset;
    }

    /**
     * Add values from the summary stores to XYSeries object
     * 
     * @param isScatterPlot true for a scatter plot, false for a plot with z values
     * @param series XYSeries object
     * @param storage array of SummaryStore
     * @param index index
     */
    private static void addXYValues( boolean isScatterPlot, XYSeries series, SummaryStore[] storage, int index ) {
        // Store 0 gives x, store 1 gives y and store 2 gives z. With fewer than two stores all
        // three read store 0, so a single store holding 5 gives x = y = 5, and z = 5 for bubbles.
        int yIndex = 1;
        int zIndex = 2;
        if( storage.length < 2 ) {
            yIndex = 0;
            zIndex = 0;
        }
        // Missing values become 0 instead of skipping the point, so every series gets exactly one
        // point.
        Number x = (Number)storage[0].getValue( index );
        if( x == null ) {
            x = new Double( 0 );
        }
        Number y = (Number)storage[yIndex].getValue( index );
        if( y == null ) {
            y = new Double( 0 );
        }
        // Scatter series take only x and y. Any other style adds the point with its z value
        // through ScatterSeries.
        if( isScatterPlot ) {
            series.add( x, y );
        } else {
            Number z = (Number)storage[zIndex].getValue( index );
            if( z == null ) {
                z = new Double( 0 );
            }
            ((ScatterSeries)series).addWithZ( x, y, z );
        }
    }

    private static void addTask( TaskSeries series, SummaryStore[] storage, String seriesKey, int row ) {

        // Stores 0 and 1 hold the task's two dates, and if either is null at this row no task is
        // added.
        Date firstDate = (Date)(storage[0].getValue( row ));
        Date secondDate = (Date)(storage[1].getValue( row ));
        if( firstDate == null || secondDate == null ) {
            return;
        }

        // The dates are ordered so the period never runs backwards. Dates 5 and 2 both give a
        // period from 2 to 5.
        Date startDate = firstDate.before( secondDate ) ? firstDate : secondDate;
        Date endDate = firstDate.before( secondDate ) ? secondDate : firstDate;

        Task task = new Task( seriesKey, new SimpleTimePeriod( startDate, endDate ) );

        if( storage.length > 2 ) {
            // percent complete
            task.setPercentComplete( ChartUtils.toDouble( storage[2].getValue( row ) ) );
        }
        series.add( task );
    }

    /**
     * Creates a store with the values as percent of their total.
     * 
     * @param storage original store
     * @param groupCount number of used groups
     * @return new store containing pre-calculated percent values
     */
    private SummaryStore calculatePercentStore( SummaryStore storage, int groupCount ) {
        // Replaces each value with its share of the total, in percent, in a new store of the same
        // class.
        int rowCount = rowSource.getRowCount();
        SummaryStore newStore = null;
        try {
            // The new store comes from the store class's no-argument constructor. If that fails
            // the error is logged and the store is returned unchanged.
            newStore = (SummaryStore)storage.getClass().newInstance();
        } catch( Exception ex ) {
            BaseUtils.error( "Cannot instance the Store class" );
            return storage;
        }
        // first find total
        double total = 0;
        // For grouping type 2, only rows with a flag from 1 to the group count are summed, so rows
        // inside a group are left out. With values 20 and 30 on counted rows, the total is 50.
        for( int j = 0; j < rowCount; j++ ) {
            if( groupingType == 2 ) {
                byte flags = rowSource.getFlags( j );
                if( flags == 0 || flags > groupCount ) {
                    continue;
                }
            }
            double value = ChartUtils.toDouble( storage.getValue( j ) );
            total += value;
        }

        // The same rows are visited again, so only counted rows get a percent entry. In the
        // example above, 20 and 30 become 40 and 60.
        for( int j = 0; j < rowCount; j++ ) {
            if( groupingType == 2 ) {
                byte flags = rowSource.getFlags( j );
                if( flags == 0 || flags > groupCount ) {
                    continue;
                }
            }
            Double value = new Double( ChartUtils.toDouble( storage.getValue( j ) ) / total * 100 );
            newStore.put( value, j );
        }
        return newStore;
    }

    @Override
    public void onSummaryElement( SummaryContainer summaryContainer ) throws ReportException {

    }

    @Override
    public boolean isUnlimited() {
        // Takes the page limit setting from the renderer.
        return renderer.isUnlimitedPages();
    }

    @Override
    public int getFirstRow() {
        // Chart rows are always addressed from 0, because the row source starts at the chart's
        // first row.
        return 0;
    }

    @Override
    public int countVisibleRows() {
        // For grouping type 2, counts the rows from 0 through the current row whose flag lies
        // between 1 and the group count, and always counts row 0. Flags [0, 1, 0, 2] at row 3 with
        // two groups give 3. Other types report 1.
        if( groupingType == 2 ) {
            int groupCount = groups.length;
            int startRow = 0;
            int count = 0;
            for( int i = startRow; i <= rowSource.getRow(); i++ ) {
                byte flags = rowSource.getFlags( i );
                if( (flags > 0 && flags <= groupCount) || i == 0 ) {
                    count++;
                }
            }
            return count;
        }
        return 1;
    }

    @Override
    public boolean supportsRandomAccess() {
        // Random access holds because setRowCursor can place the row source at any row.
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public ChartColorMap getColorMap() {
        // Filled by applyColors during createDataset. It stays null if no colour formula or
        // same-group colouring applied.
        return colorMap;
    }

    public LabelRegistry getLabelRegistry() {
        // Holds the labels from the last continuous or time build of grouped data, and is null
        // until such a build runs.
        return labelRegistry;
    }

    private void applyColors() throws ReportException {

        // Nothing to colour without a formula and without same-group colours, so colorMap stays
        // null.
        if( colorFormula == null && sameColorsForGroups == false ) {
            return;
        }

        // Same-group colours need at least one group. They use, and add to, the map returned by
        // the chart's getSeriesColors.
        boolean useSameColorsForGroups = !( groups.length == 0 || sameColorsForGroups == false );
        HashMap<Comparable, Color> sameColorForGroups = null;
        if( useSameColorsForGroups ) {
            sameColorForGroups = chart.getSeriesColors();
        }

        boolean useColorFormula = true;
        if( colorFormula == null ) {
            useColorFormula = false;
        } else {
            // The formula is prepared with data context 1 and the first summary field, and is then
            // used only if it is not empty and its value type is 6.
            colorFormula.setDataContext( Integer.valueOf( 1 ) );
            colorFormula.setCurrentField( summaryFields[0] );
            if( colorFormula.isEmpty() || colorFormula.getValueType() != 6 ) {
                useColorFormula = false;
            }
        }

        // If the series colour map is null and no formula is usable, there is nothing to apply.
        if( useColorFormula == false && sameColorForGroups == null ) {
            return;
        }

        colorMap = new ChartColorMap();

        setRowCursor( 0 );

        // One group: one colour index per visited row, counting only rows flagged 1 or 2 for
        // grouping type 2. Grouping type 0 stops after the first row, so only index 0 is coloured.
        if( groups.length == 1 ) {
            int indexOfColor = 0;
            while( rowSource.next() ) {
                if( groupingType == 2 ) {
                    byte flags = rowSource.getFlags( rowSource.getRow() );
                    if( (flags != GROUP_CHANGE_MARK_CATEGORY && flags != GROUP_CHANGE_MARK_SERIES) ) {
                        continue;
                    }
                }
                Comparable groupValue = null;
                // The group value is read only when a series colour map is in use. The innermost
                // group is used, which here is group 0.
                if( sameColorForGroups != null )
                    groupValue = (Comparable)getGroupValue( false, groups.length - 1 );

                // A group value already in the map reuses its colour, so the same group keeps one
                // colour across charts that share the map.
                if( sameColorForGroups != null && sameColorForGroups.containsKey( groupValue ) ) {
                    setColor( sameColorForGroups.get( groupValue ), indexOfColor );
                } else {
                    // The formula's colour is written only when it differs from the sequence
                    // colour at that index. It is also stored for the group value, so later rows
                    // with that value reuse it.
                    if( useColorFormula == true ) {
                        int ccColor = RDC.toCcColor( getColor( indexOfColor ) );
                        int color = evaluateColorAt( indexOfColor );
                        Color jColor = RDC.toJavaColor( color );
                        if( ccColor != color ) {
                            setColor( jColor, indexOfColor );
                        }
                        if( sameColorForGroups != null )
                            sameColorForGroups.put( groupValue, RDC.toJavaColor( color ) );
                    } else if( sameColorForGroups != null ) {
                        // Without a formula, an unknown group value takes the sequence colour at
                        // the chart's next counter position, and that colour is remembered for the
                        // value.
                        Color color = getColor( chart.nextCounter() );
                        sameColorForGroups.put( groupValue, color );
                        setColor( color, indexOfColor );
                    }

                }
                indexOfColor++;
                if( groupingType == TYPE_GROUP_CATEGORY ) {
                    break;
                }
            }
        } else if( groups.length == 2 ) {
            // Two groups colour by distinct group-1 value. The colour map position is the number
            // of values already coloured, while indexOfColor counts rows for the formula.
            int indexOfColor = 0;
            ArrayList<Comparable> alreadyColored = new ArrayList<Comparable>();
            while( rowSource.next() ) {
                if( groupingType == 2 ) {
                    byte flags = rowSource.getFlags( rowSource.getRow() );
                    // indexOfColor restarts at each flag-1 row, so the formula sees the position
                    // within the current category.
                    if( groups.length > 1 ) {
                        if( flags == GROUP_CHANGE_MARK_CATEGORY )
                            indexOfColor = 0;
                    }
                    if( (flags != GROUP_CHANGE_MARK_CATEGORY && flags != GROUP_CHANGE_MARK_SERIES) ) {
                        continue;
                    }
                }

                Comparable currentGroupValue = (Comparable)getGroupValue( false, groups.length - 1 );
                // have to set the same color for all groups.
                if( sameColorForGroups != null && sameColorForGroups.containsKey( currentGroupValue )
                        && !alreadyColored.contains( currentGroupValue ) ) {
                    // The first time a group-1 value with a stored colour appears, it takes that
                    // colour at the next free position. Later rows with the value are skipped.
                    setColor( sameColorForGroups.get( currentGroupValue ), alreadyColored.size() );

                    alreadyColored.add( currentGroupValue );
                } else {
                    // Other values get the formula colour or, without a formula and when not yet
                    // in the map, the next counter colour.
                    Color values = null;
                    if( useColorFormula == true )
                        values = RDC.toJavaColor( evaluateColorAt( indexOfColor ) );
                    else if( sameColorForGroups != null && sameColorForGroups.containsKey( currentGroupValue ) == false )
                        values = getColor( chart.nextCounter() );

                    // Each distinct value is coloured only once, and the colour is saved in the
                    // series colour map when one is used.
                    if( alreadyColored.contains( currentGroupValue ) == false ) {
                        setColor( values, alreadyColored.size() );
                        alreadyColored.add( currentGroupValue );
                        if( sameColorForGroups != null )
                            sameColorForGroups.put( currentGroupValue, values );
                    }

                }
                indexOfColor++;
                if( groupingType == TYPE_GROUP_CATEGORY ) {
                    break;
                }
            }
        } else if( useColorFormula == true ) {
            // No groups: the formula colour is applied per row index, only where it differs from
            // the sequence colour. Grouping type 0 stops after row 0.
            while( rowSource.next() ) {
                int row = rowSource.getRow();
                int ccColor = RDC.toCcColor( getColor( row ) );
                int color = evaluateColorAt( row );
                Color jColor = RDC.toJavaColor( color );
                if( ccColor != color ) {
                    setColor( jColor, row );
                }
                if( groupingType == TYPE_GROUP_CATEGORY ) {
                    break;
                }
            }
        }
    }

    /**
     * Evaluate user defined color formula.
     * 
     * @param indexOfColor index to the color list
     * 
     * @return color as integer
     * @throws ReportException if the insert prompt value failed.
     */
    private int evaluateColorAt( int indexOfColor ) throws ReportException {
        // The formula's current field is a temporary single-value prompt holding the first store's
        // value at the current row. The prompt type is 15 for Gantt styles and 6 otherwise.
        PromptField promptField = new PromptField( renderer );
        if( style instanceof GanttStyle ) {
            promptField.setPromptType( 15 );
        } else {
            promptField.setPromptType( 6 );
        }
        promptField.setAllowMultipleValues( false );
        try {
            promptField.setDiscreteOrRangeType( 0 );
            promptField.setPromptValue( summaryStores[0].getValue( rowSource.getRow() ) );
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }

        // The sequence colour is given as data context, and evaluateColorIndex returns it as the
        // fallback result.
        int ccColor = RDC.toCcColor( getColor( indexOfColor ) );
        colorFormula.setDataContext( Integer.valueOf( ccColor ) );
        colorFormula.setCurrentField( promptField );
        // A non-negative result is used as the colour. A negative result -k selects sequence
        // colour k, wrapping by length, so -2 with 6 colours gives colours[2].
        int color = evaluateColorIndex( colorFormula, this, renderer );
        if( color < 0 ) {
            // negative value is an index into series color array
            return RDC.toCcColor( getColor( -color ) );
        }
        return color;
    }

    private int evaluateColorIndex( FormulaField colorField, ChartDataBuilder parentDataSource,
            ReportRenderer reportContext ) {
        // The fallback colour is the data context set by evaluateColorAt.
        Number currentColor = (Number)colorField.getDataContext();
        int color = currentColor.intValue();
        try {
            // An empty formula, a formula without a tree, a null result, a non-number result
            // (which is logged) or any exception all give the fallback colour. Only a Number
            // result gives its int value.
            if( colorField == null || colorField.getFormula() == null || colorField.getFormula().length() <= 0 ) {
                return color;
            }
            FormulaFieldEvaluator e = new FormulaFieldEvaluator( parentDataSource, reportContext, colorField, colorField
                    .getCurrentField(), currentColor );
            e.setFormulaField( colorField );
            e.parse();
            Object obj = colorField.evaluateWith( colorField.getCurrentField(), currentColor, e );

            if( colorField.getFormulaTree() == null ) {
                return color;
            } else if( obj == null ) {
                return color;
            } else if( !(obj instanceof Number) ) {
                BaseUtils.info( LocalizedMessages.getMsg( "InvalidFormInteger", colorField, obj ) );
                return color;
            }
            return ((Number)obj).intValue();
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        return color;
    }

    private Color getColor( int index ) {
        // The index wraps around the sequence, so index 7 with 5 colours gives colors[2].
        return colors[index % colors.length];
    }

    private void setColor( Color color, int indexOfColor ) {
        // Requires colorMap to have been created by applyColors first.
        colorMap.put( indexOfColor, color );
    }

    /**
     * Returns the category key for the group.
     * 
     * @param index the group index for which the category key is detected.
     * @return the category key as <code>Comparable</code> object.
     * @throws ReportException if a value could not be read.
     */
    private Comparable getCategoryKey( int index ) throws ReportException {
        // The raw key of the group is turned into the comparable form used as a category or series
        // key.
        return ChartUtils.toComparable( getRawKey( index ), index, this );
    }

    private Object getRawKey( int index ) throws ReportException {
        // A null group value is replaced by the shared NULL_VALUE, so null groups still get a
        // category.
        Object value = getGroupValue( false, index );
        if( value == null ) {
            value = NULL_VALUE;
        }
        // For custom group names the value is wrapped in a GroupSeriesKey with the current row
        // index as its group level, and its name is resolved immediately.
        if( hasCustomGroupName( index ) ) {
            GroupSeriesKey seriesKey = new GroupSeriesKey( this, value, index );
            seriesKey.setGroupLevel( rowSource.getRow() );
            seriesKey.resolveName();
            value = seriesKey;
        }
        return value;
    }

    /**
     * Returns the current group value as {@link Number}.
     * 
     * @param index the group index for which the number value is detected.
     * @param position the value returned if the group value is not a number.
     * @return The current Number value
     * @throws ReportException if a value could not be read.
     */
    private Number getNumberValue( int index, int position ) throws ReportException {
        // Unwraps the group value step by step. An others bucket gives 0, a GroupSortKey gives its
        // value, and a ValueHolder gives its content.
        Object value = getGroupValue( false, index );
        if( value instanceof GroupSortKey ) {
            GroupSortKey groupKey = (GroupSortKey)value;
            if( groupKey.isOtherFlag() ) {
                value = new Double( 0 );
            } else {
                value = ((GroupSortKey)value).getValue();
            }
        }
        if( value instanceof ValueHolder ) {
            value = ((ValueHolder)value).getValue();
        }

        // A null value makes the caller skip the point. A Number is used as it is.
        if( value == null ) {
            return null;
        } else if( value instanceof Number ) {
            return (Number)value;
        } else {
            // A non-numeric value falls back to its position, so a text category at position 3
            // plots at x 3.0.
            return new Double( position );
        }
    }

    /**
     * Returns the current date value used for the X-axis.
     * 
     * @param index the group index for which the date is detected.
     * @param position the position used to build a date if the group value is not a date.
     * @return the current value as <code>Date</code> object.
     * @throws ReportException if a value could not be read.
     */
    private Date getDateValue( int index, int position ) throws ReportException {
        // Unwraps like getNumberValue, with two differences: an others bucket gives null, so the
        // caller skips it, and a DateKey gives its stored value.
        Object value = getGroupValue( false, index );
        if( value instanceof GroupSortKey ) {
            GroupSortKey groupKey = (GroupSortKey)value;
            if( groupKey.isOtherFlag() ) {
                value = null;
            } else {
                value = ((GroupSortKey)value).getValue();
            }
        }
        if( value instanceof ValueHolder ) {
            value = ((ValueHolder)value).getValue();
        }
        if( value instanceof DateKey ) {
            value = ((DateKey)value).getValue();
        }
        if( value == null ) {
            return null;
        } else if( value instanceof Date ) {
            return (Date)value;
        } else {
            // A value that is not a Date is placed at position × interval milliseconds after epoch
            // 0. The interval depends on index: 0 gives a day, 1 to 3 seven days, 4 and 6 thirty
            // days, 5 ninety, 7 365, 8 a second, 9 a minute, and 10 and 11 an hour.
            long interval = 0;
            final long SECOND = 1000;
            final long MINUTE = 60 * SECOND;
            final long HOUR = 60 * MINUTE;
            final long DAY = 24 * HOUR;
            switch( index ) {
            case 0:
                interval = DAY;
                break;
            case 1:
                interval = 7 * DAY;
                break;
            case 2:
                interval = 7 * DAY;
                break;
            case 3:
                interval = 7 * DAY;
                break;
            case 4:
                interval = 30 * DAY;
                break;
            case 5:
                interval = 90 * DAY;
                break;
            case 6:
                interval = 30 * DAY;
                break;
            case 7:
                interval = 365 * DAY;
                break;
            case 8:
                interval = SECOND;
                break;
            case 9:
                interval = MINUTE;
                break;
            case 10:
                interval = HOUR;
                break;
            case 11:
                interval = HOUR;
                break;
            default:
                interval = DAY;
                break;
            }
            // For index 0 and position 3 this gives 3 × 86,400,000 = 259,200,000 ms after epoch 0.
            return new Date( position * interval );
        }
    }

}

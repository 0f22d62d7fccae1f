/*
 * Builds a JFreeChart dataset for one chart plot by reading the report engine's rows and, when
 * needed, computing the chart's own summaries. createDataset is the entry point. It makes this
 * object the engine's alternate data source and narrows the engine's row source to the chart's
 * page range. It then computes summary value series or copies them from the report, picks one of
 * the create...Dataset builders by dataset and style type, and assigns series colors. Row source
 * and summary values exist only during that call, while the color palette it builds stays readable
 * through getColorPalette.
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
import com.inet.report.chart.ChartBuilder;
import com.inet.report.chart.IndexColorList;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.DatasetReader;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttDataset;
import com.inet.report.chart.dataset.StandardDataset;
import com.inet.report.chart.dataset.StockDataset;
import com.inet.report.chart.dataset.XYDataset;
import com.inet.report.chart.jfree.GroupRowKey;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.BubbleSeries;
import com.inet.report.chart.jfree.data.FlagCategoryDataset;
import com.inet.report.chart.jfree.data.IntervalCategoryTable;
import com.inet.report.chart.jfree.data.LabeledXYDataset;
import com.inet.report.chart.jfree.data.NoisyXYSeriesCollection;
import com.inet.report.chart.jfree.data.PercentCategoryDataset;
import com.inet.report.chart.jfree.data.SeriesDataset;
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
import com.inet.report.rowsource.GroupSortBySummary;
import com.inet.report.rowsource.GroupValue;
import com.inet.report.rowsource.NullMarker;
import com.inet.report.rowsource.ObjectComparator;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.rowsource.StringValue;
import com.inet.report.rowsource.WrappedValue;
import com.inet.report.summary.IndexedValueList;
import com.inet.report.summary.LastSummary;
import com.inet.report.summary.SummaryCalculator2;
import com.inet.report.summary.SummaryListener;
import com.inet.report.summary.SummaryRowListener;
import com.inet.report.summary.TimedValueStore;
import com.inet.report.summary.ValueSeries;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class reads and calculates the data for JFreeCharts from the report engine state (all data, summaries and the
 * current position).
 */
public class PlotDataBuilder implements SummaryRowListener
{

    /**
     * Shared by all instances; getKeyValue puts it in place of a null group value, so every
     * category has a non-null key and a label.
     */
    private static final NullMarker nullValue = new NullMarker(); // gives labels for null group value
    /**
     * Taken from the dataset in the constructor; it supplies the engine, the reference map, the
     * page range and the plot whose axes decide inverse ordering.
     */
    private final Chart2 chart; // the current chart
    /**
     * Checked with instanceof and equals in the builders to choose the JFreeChart dataset class
     * and the stacked or percent variants.
     */
    private final ChartStyle style; // the chart style
    /**
     * Its concrete type (standard, XY, Gantt or stock) selects the builder in createChartDataset.
     */
    private final BaseDataset dataset; // the dataset with the chart data definitions
    /**
     * The report's engine state; createDataset redirects its data access to this builder and
     * restores it in a finally block.
     */
    private final Report engine;
    /**
     * Chart groups in order: index 0 is the outer group and index 1 the inner one. Most builders
     * handle only one or two groups.
     */
    private final Group[] groups; // array of groups
    /**
     * May be replaced during createDataset by a longer array with temporary sort-by-summary fields
     * in front, and is restored before the dataset is built.
     */
    private SummaryField[] summaryFields; // array of summary fields, it may be used only for chart data
    /**
     * Set for the duration of createDataset to the page-range slice of the engine rows and null
     * outside it, so getTotalRecordCount and getCurrentIndex return 0 then.
     */
    private transient RowSource rowSource;

    /**
     * Set once summary values exist; getFieldValue and getGroupValue check it before reading
     * computed summaries or sort-by-summary values.
     */
    private boolean summariesComputed;
    /**
     * Set by prepareSortedGroups when a group sorts by summary and has a sort key; nothing in this
     * class sets it back to false.
     */
    private boolean hasSortBySummary = false;

    /**
     * One value series per entry of summaryFields, at the same index. It is filled by the compute
     * methods or copied from the report, and set to null when createDataset ends.
     */
    private ValueSeries[] summaryValues;
    /**
     * Allocated only when a color formula or a reference map exists; getPaletteColor reads it
     * modulo its length.
     */
    private Color[] colorSequence; // color sequence of chart
    private FormulaField colorFormula; // color formula of chart

    /**
     * Created by applyColors only when a formula or a reference map supplies colors; otherwise it
     * stays null or keeps an earlier value.
     */
    private IndexColorList colorPalette; // color palette to apply to charts

    /**
     * Read from the dataset. 0 selects simple summaries, 1 running totals per record and 2 running
     * summaries; the builders handle any other value by the group count.
     */
    private int dataMode; // defines how the dataset for the current chart must be created

    // true if charts in a group header or footer should use the same colors for the same group values
    private boolean sameColorsForGroups = false;

    /**
     * create a postprocessor for a plot
     * 
     * @param plot the current plot.
     */
    public PlotDataBuilder( AbstractPlot plot )
    {
        // Everything the builder needs is read from the plot once here; groups, summary fields and
        // data mode come through DatasetReader from the dataset.
        this.style = plot.getStyle();
        this.dataset = plot.getDataset();
        this.chart = dataset.getChart();
        this.engine = chart.getEngine().engineState;
        this.groups = DatasetReader.getGroups( dataset );
        this.summaryFields = DatasetReader.getSummaryFields( dataset );
        this.dataMode = DatasetReader.getDataMode( dataset );

        // A color sequence is needed only when colors are computed, that is, with a color formula
        // or a shared reference map. The array is cloned so this builder holds its own copy.
        if( plot.getColorFormula() != null || chart.getReferenceMap() != null )
        {
            if( plot.getColorSequence() != null )
            {
                this.colorSequence = plot.getColorSequence().clone();
            }
            else
            {
                this.colorSequence = AbstractPlot.DEFAULT_COLOR_SEQUENCE.clone();
            }
            this.colorFormula = plot.getColorFormula();
        }
        // Shared colors per group value apply only when the plot asks for them and the chart sits
        // in a group header or footer; applyColors tests this flag.
        sameColorsForGroups = plot.isSameColorsForSameGroups() && DChartUtilities.isInGroupHeaderFooter( chart );
    }

    /**
     * Returns null: the chart pass builds no group tree.
     */
    public GroupTreeNode createGroupValue( int level, StringBuffer subLevels, boolean recordNumbers, Object idNum )
    {
        return null;
    }

    public void setGroupBounds( final int groupLevel, final int groupPosition, final int groupLength,
                                final int recordCount )
    {
        // nothing
    }

    public void onGroupValue( Object value, int position, StringBuffer subIndex ) throws ReportException
    {

    }

    public Object formatGroupValue( Object value, int position, StringBuffer subIndex, StringBuffer alias )
    {
        return null;
    }

    /**
     * adds the given group value to the list of sortby summary values
     * 
     * @param level the group level, whose sortby summary values the given temporary summary should be merged in.
     */
    public void addGroupValues( final int level, GroupSortBySummary gsbsValue, final int firstRecordIndex,
                                final int recordLength, final boolean isIdGroup, final int uniqueIndex )
    {
        // For an id group the value array is first replaced by an empty array of uniqueIndex
        // slots; fillValues then copies the temporary values of the record range into it.
        final BySummaryOrder bySO = groups[level].getBySummaryOrder();
        if( isIdGroup )
        {
            bySO.setValues( new Object[uniqueIndex] );
        }
        // copy values according to their index
        bySO.fillValues( gsbsValue, firstRecordIndex, recordLength );
    }

    /**
     * @see Report
     */
    public boolean isTotalsOnly()
    {
        return false;
    }

    /**
     * Indicates if the data source is a crosstab type.
     * 
     * @return always false
     */
    public boolean isCrosstab()
    {
        return false;
    }

    public int getGroupRowCount( int level )
    {
        return engine.getWidthAt( level );
    }

    /**
     * An empty index list: the chart data has no sections.
     */
    public IntList getSectionIndexes()
    {
        return new IntList( 0 );
    }

    public boolean hasRecords()
    {
        return engine.isConvertNulls();
    }

    public boolean isSummaryPending()
    {
        return false;
    }

    public Engine getEngine()
    {
        return engine.getEngine();
    }

    /**
     * Resolves a field for the chart's current row. Type 11 fields are read from the chart's
     * computed summaries once sort-by-summary values exist, and from the engine otherwise. Type 13
     * is evaluated as a formula, types 14 and 17 read the current record, and type 16 gives the
     * prompt value. A null field or any other type gives null.
     */
    public Object getFieldValue( final boolean useNumber, final Field field ) throws ReportException
    {
        try
        {
            if( field == null )
            {
                return null;
            }

            switch( field.type )
            {
                case 11 :
                    // The chart's own summaries are used only when a sort-by-summary group exists
                    // and they have been computed; otherwise the engine supplies the value.
                    if( summariesComputed && hasSortBySummary )
                    {
                        int pos = field.getPos();
                        // A negative position means the index is not resolved yet, so it is looked
                        // up by name in summaryFields and cached on the field. The lookup can
                        // still yield -1, which returns null below.
                        if( pos < 0 )
                        {
                            field.setPos( getSummaryFieldIndex( field ) );
                            pos = field.getPos();
                        }
                        if( summaryValues != null && pos >= 0 && summaryValues[pos] != null )
                        {
                            // The value is taken at the row source's current position, so the
                            // caller must have moved to the row first.
                            return summaryValues[pos].getValue( rowSource.getPosition() );
                        }
                        return null;
                    }
                    return engine.getFieldValue( useNumber, field );
                case 13 :
                    // Evaluated against the engine state, which reads its data through this
                    // builder while useAltData is set.
                    return ((FormulaField)field).evaluate( engine, null, null );
                case 14 :
                // Both types read a column of the current record; the column index is resolved
                // through the engine once and cached on the field.
                case 17 :
                {
                    int pos = field.getPos();
                    if( pos < 0 )
                    {
                        field.setPos( engine.getFieldIndex( field ) );
                        pos = field.getPos();
                    }
                    return getRecordValue( pos );
                }
                case 16 :
                    return ((PromptField)field).getValue();
            }
            return null;
        }
        catch( PageTotal ex )
        {
            throw ex;
        }
        catch( Throwable t )
        {
            // For display values the error is logged and its message returned as the field value,
            // so the chart still gets data. For numeric values the error is wrapped and thrown.
            if( !useNumber )
            {
                BaseUtils.printStackTrace( t );
                engine.getEngine().setErrorMsg( t.getMessage() );
                return engine.getEngine().getErrorMsg();
            }
            throw EngineReportExceptionFactory.createWrapException( engine.getEngine(), t );
        }
    }

    /**
     * Finds the chart summary field whose name equals the name of a type 11 field. It returns -1
     * for null, for other types or when nothing matches. Names must match exactly, which is why
     * prepareSortedGroups renames sort-by-summary fields to the chart's names.
     */
    private final int getSummaryFieldIndex( Field f )
    {
        if( f != null && f.type == 11 )
        {
            for( int i = 0; i < summaryFields.length; i++ )
            {
                String name = f.getName();
                if( name != null && name.equals( summaryFields[i].getName() ) )
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isPageBreakEnabled()
    {
        return false;
    }

    /**
     * An out-of-range index is logged and yields null instead of an exception.
     */
    public Group getGroup( int i )
    {
        Group g = null;
        if( (i >= 0) && (i < getGroupCount()) )
        {
            g = groups[i];
        }
        else
        {
            BaseUtils.logError( "wrong 'index' for chart groups array" );
        }
        return g;
    }

    /**
     * Returns the sort by summary settings of the group at the given index.
     */
    public BySummaryOrder getBySummaryOrder2( int i )
    {
        // Unlike getGroup, a missing group array or a bad index throws here.
        if( (groups == null) || (i < 0) || (i >= groups.length) )
        {
            throw ReportNameExceptionFactory.argumentEmptyException( engine.getEngine(),
                                                                     "BySummaryOrder not exist or 'index' is out of range: " + i );
        }
        return groups[i].getBySummaryOrder();
    }

    /**
     * A null group array is logged and counts as zero groups.
     */
    public int getGroupCount()
    {
        if( groups == null )
        {
            BaseUtils.logError( "Chart groups array is not initialized." );
            return 0;
        }
        return groups.length;
    }

    public int getGroupLength( int groupIndex )
    {
        return groups[groupIndex].getSortType();
    }

    /**
     * Builds the group key of the current row. A date group wraps the converter's key, the group
     * field's value and the date in a GroupValue, and a String key is wrapped in a StringValue.
     * The sort type then decides: 3 returns the engine's specified value, 4 returns the
     * sort-by-summary value once summaries exist, and 2 wraps the key with the 1-based record
     * index.
     */
    public Object getGroupValue( boolean isGroup, int index ) throws ReportException
    {
        Group g = groups[index];
        Object key = null;

        if( g.dateField != null )
        {
            // Strings and numbers from the date field are converted to a Date before the cast
            // below.
            Object dateval = getFieldValue( isGroup, g.dateField );
            if( dateval != null )
            {
                GroupValue gval = new GroupValue();
                gval.setValue( engine.converters.getConverter().toKey( g.getSectionWillBePrinted(), dateval ) );
                gval.setKey( getFieldValue( isGroup, g.groupField ) );
                if( (dateval instanceof Number) || (dateval instanceof String) )
                {
                    dateval = engine.converters.getConverter().toDate( dateval );
                }
                gval.setDate( (Date)dateval );
                key = gval;
            }
        }
        else
        {
            key = getFieldValue( isGroup, g.groupField );
        }

        if( key instanceof String )
        {
            StringValue gval = new StringValue();
            gval.setText( (String)key );
            key = gval;
        }

        final int sortType = g.getSortType();
        // With sort type 4 the plain key is returned while summariesComputed is still false, as
        // during the first summary pass.
        if( sortType == 3 )
        {
            return engine.getSpecifiedValue( g );
        }
        else if( sortType == 4 )
        {
            if( (summariesComputed) && hasSortBySummary )
            {
                return getBySummaryValue( g, index, key );
            }
        }
        else if( sortType == 2 )
        {
            key = Report.wrapGroupValue( 2, key, getCurrentIndex() );
        }
        return key;
    }

    /** Get the result of the sort by summary function. */
    private Object getBySummaryValue( Group g, int index, Object key ) throws ReportException
    {
        // A group sorted by summary must carry a BySummaryOrder; without one a ReportException is
        // thrown.
        final BySummaryOrder sbs = g.getBySummaryOrder();
        if( sbs == null )
        {
            throw EngineReportExceptionFactory.createReportException( engine.getEngine(),
                                                                      "Group sort by summary parameter is not defined in this group" );
        }

        // The order object gets this builder as its context before the engine computes the value
        // for the key.
        sbs.setContext( this );
        return engine.getSummaryValue( this, g, index, key );
    }

    public boolean hasSummaries()
    {
        return summariesComputed;
    }

    /**
     * Reads the given column of the current row, with hasRecords() as the second argument.
     */
    public Object getRecordValue( final int position )
    {
        return rowSource.getValue( position, hasRecords() );
    }

    /**
     * 
     * @see Report
     */
    public int getTotalRecordCount()
    {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    /**
     * 
     * @see Report
     */
    public int getCurrentIndex()
    {
        // Row source positions are 0-based and -1 before the first row; adding 1 gives a 1-based
        // index, so after moveTo(0) this returns 0.
        return rowSource == null ? 0 : rowSource.getPosition() + 1;
    }

    /** @see Report */
    public RowSource getRowSource()
    {
        return rowSource;
    }

    /**
     * 
     * @see Report
     */
    public int getOffset()
    {
        return 0;
    }

    public int getSortIndex( int level ) throws ReportException
    {
        return 0;
    }

    public Object getGroupValueAt( int index ) throws ReportException
    {
        return null;
    }

    /**
     * Detail rows always count as visible, and summaries as hidden, for this data source.
     */
    public boolean isDetailVisible()
    {
        return true;
    }

    public boolean isEmptyDataSource()
    {
        return false;
    }

    public boolean isSummaryVisible( int summary )
    {
        return false;
    }

    public boolean isCustomizeGroupName( int index )
    {
        // True when the group has a non-zero customize-name setting; getKeyValue then wraps the
        // key in a GroupRowKey.
        return groups[index].getCustomizeGroupNameField() != 0;
    }

    /**
     * see Report
     */
    public void moveTo( int position )
    {
        // Counterpart of getCurrentIndex: the 1-based position is turned into a 0-based one.
        // moveTo(0) sets -1, before the first row, which is how every builder loop starts.
        if( rowSource != null )
        {
            rowSource.setPosition( position - 1 );
        }
    }

    /**
     * see Report
     */
    public void setRowSource( RowSource rowSource )
    {
        this.rowSource = rowSource;
    }

    /**
     * Always throws, wrapping message and cause into an engine ReportException.
     */
    public void throwReportException( String message, Throwable cause ) throws ReportException
    {
        throw EngineReportExceptionFactory.createReportExceptionCause( engine.getEngine(), message, cause );
    }

    public Report getReportEngine()
    {
        return engine;
    }

    /**
     * For the given chart the data will be carried out in the new / altered data array depending on the state and the
     * chart mode.
     */
    public Dataset createDataset() throws ReportException
    {
        // Works in four steps: redirect the engine to this builder, slice the rows to the chart's
        // page range, obtain summary value series, then build the JFreeChart dataset and its
        // colors. An empty range returns null. Any ReportException is wrapped with a chart
        // message, and the engine state is restored in every case.
        Dataset dataset = null;
        // While useAltData is set, the engine reads values through this builder, so formulas and
        // summaries see the chart's rows.
        engine.useAltData = true; // set the alternate data source in use
        engine.altSource = this;
        // Position and filter flag are saved so the finally block can restore them; the filter is
        // switched off so the chart reads every row of its range.
        int posFunc = engine.savePosition();
        boolean filterFunc = engine.filterActive;
        engine.filterActive = false;

        try
        {
            // rows holds the first and last row of the range, both inclusive.
            int[] rows = ChartHelper.getPageRange( this.chart );
            // Must run before any summary is computed: it marks sort-by-summary groups, clears
            // their old values and binds the summary fields to the innermost group.
            prepareSortedGroups();
            rowSource = RowSourceFactory.createRange( engine.getRowSource(), this, rows[0], rows[1] );

            // return the empty chart for an empty data source
            if( (rowSource == null) || (rowSource.getRowCount() == 0) )
            {
                BaseUtils.logInfo( "[ChartData] The data source is empty" );
                return null;
            }
            // When the chart's layout matches the report and the chart is not per record, the
            // report's computed summaries are reused; otherwise the chart computes its own.
            boolean isEqual = ChartHelper.isLayoutCompatible( chart, engine ) && this.dataMode != 1;
            if( !isEqual )
            {
                if( BaseUtils.isDebugEnabled() )
                {
                    BaseUtils.logDebug( "[Chart] sort and create own dataset." );
                }
                SummaryField[] tempFields = summaryFields;
                // With two or more groups and a sort-by-summary outer group, that group's summary
                // fields are swapped for temporary copies and put in front of the chart's fields.
                // This way they are computed in the same pass as the chart's own fields.
                if( hasSortBySummary && groups.length > 1 )
                {
                    BySummaryOrder bso = groups[0].getBySummaryOrder();
                    if( bso != null )
                    {
                        int fieldCount = bso.getSummaryFieldCount();
                        SummaryField[] psf = new SummaryField[fieldCount];
                        // Each pass takes the first field, removes it and appends its copy, so
                        // after fieldCount passes every field has been replaced once and the order
                        // is kept. For fields A, B the list goes A B, then B A', then A' B'.
                        for( int k = 0; k < fieldCount; k++ )
                        {
                            /*
                             * The SummaryField is a part of the fields list of the chart, it must be copied as a
                             * temporary field.
                             */
                            SummaryField sf = bso.getSummaryField( 0 );
                            SummaryField tempSumField = ChartHelper.copySummaryFieldWithPrefix( chart, sf,
                                                                                                "Temporary" );
                            tempSumField.setGroup( groups[0] );

                            bso.removeSummaryField( 0 );
                            bso.addSummaryField( tempSumField );
                            psf[k] = tempSumField;
                        }

                        // sort the summary fields to calculate the by summary group values first
                        summaryFields = new SummaryField[fieldCount + tempFields.length];
                        System.arraycopy( psf, 0, summaryFields, 0, psf.length );
                        System.arraycopy( tempFields, 0, summaryFields, psf.length, tempFields.length );
                    }
                }
                rowSource.next();
                if( summaryFields != null && summaryFields.length > 0 )
                {
                    switch( dataMode )
                    {
                        case 0 :
                            computeSimpleSummaries( summaryFields );
                            break;
                        case 1 :
                            computeRunningTotals( summaryFields );
                            break;
                        case 2 :
                            computeRunningSummaries( summaryFields );
                            break;
                    }
                }

                // A second running-summary pass follows once the first has set summariesComputed,
                // so the sort-by-summary branches of getFieldValue and getGroupValue are active
                // during it.
                if( (hasSortBySummary) && (summariesComputed) )
                {
                    rowSource.next();
                    computeRunningSummaries( summaryFields );
                }
                // Fields shown as percent with value type 6 or 7 get their series replaced by
                // percentages, summed over rows up to the group level groups.length.
                for( int i = 0; i < summaryFields.length; i++ )
                {
                    SummaryField f = summaryFields[i];
                    if( f != null
                        && f.getShowPercentVal()
                        && (f.getValueType() == 6 || f.getValueType() == 7) )
                    {
                        ValueSeries percentValues = computePercent( summaryValues[i], groups.length );
                        summaryValues[i] = percentValues;
                    }
                }
                // The temporary fields are dropped again. Every cached position is reset to -1
                // because positions no longer match the restored array, and getFieldValue resolves
                // them again by name.
                if( hasSortBySummary && groups.length > 1 )
                {
                    summaryFields = tempFields;
                    for( int j = 0; j < summaryFields.length; j++ )
                    {
                        summaryFields[j].setPos( -1 );
                    }
                }
            }
            else
            {
                if( BaseUtils.isDebugEnabled() )
                {
                    BaseUtils.logDebug( "[Chart] use the original report data." );
                }
                // The report's series are indexed over all report rows, while the chart needs them
                // indexed from 0. For rows 10 to 19 the count is 10, and chart index k reads
                // report index k+10.
                int rowCount = rows[1] - rows[0] + 1;
                this.summaryValues = new ValueSeries[this.summaryFields.length];
                SummaryField f1;
                ValueSeries sv;
                for( int s = 0; s < this.summaryFields.length; s++ )
                {
                    f1 = this.summaryFields[s];
                    sv = null;
                    // Each chart summary is matched to an equal report summary; an unmatched one
                    // leaves a null series.
                    for( int j = 0; j < engine.reportSummaryFields.length; j++ )
                    {
                        SummaryField f2 = engine.reportSummaryFields[j];
                        if( ChartHelper.isSameSummaryField( f1, f2 ) )
                        {
                            sv = engine.reportSummaryValues[j];
                            break;
                        }
                    }
                    if( sv != null )
                    {
                        // A LastSummary is reused as it is; any other series is copied into a
                        // TimedValueStore shifted to the range.
                        if( sv instanceof LastSummary )
                        {
                            this.summaryValues[s] = sv;
                        }
                        else
                        {
                            TimedValueStore store = new TimedValueStore();
                            for( int k = 0; k < rowCount; k++ )
                            {
                                store.put( sv.getValue( k + rows[0] ), k );
                            }
                            this.summaryValues[s] = store;
                        }
                    }
                }
                Group g1;
                Group g2;
                // Sort-by-summary values of matching report groups are copied into the chart's
                // groups, shifted by rows[0] like the summaries. summariesComputed is set so
                // getGroupValue uses them.
                for( int f = 0; f < groups.length; f++ )
                {
                    g1 = groups[f];
                    if( g1.getSort() == 4 )
                    {
                        for( int r = 0; r < engine.getGroupCount(); r++ )
                        {
                            g2 = engine.getGroup2( r );
                            if( ChartHelper.isSameGroup( g1, g2 ) )
                            {
                                BySummaryOrder bso = g2.getBySummaryOrder();
                                Object[] sValues = bso.getValues();

                                BySummaryOrder bso2 = g1.getBySummaryOrder();
                                Object[] gsbsValues;
                                gsbsValues = new Object[rowCount];
                                for( int s = 0; s < rowCount; s++ )
                                {
                                    gsbsValues[s] = sValues[s + rows[0]];
                                }
                                bso2.setValues( gsbsValues );
                                summariesComputed = true;
                                break;
                            }
                        }
                    }
                }
                rowSource.close();
            }
            // The dataset is built here, before the finally block clears rowSource and
            // summaryValues, which every builder reads.
            dataset = createChartDataset();
            applyColors();
        }
        catch( ReportException e )
        {
            throw EngineReportExceptionFactory.createReportExceptionCause( chart.getEngine(),
                                                                           "[ChartData] Data processing failed.", e );
        }
        finally
        { // don't leave an exception uncaught
            // Runs on success, on an empty range and on failure alike, so the engine never keeps
            // this builder as its data source.
            engine.restorePosition( posFunc );
            engine.filterActive = filterFunc;
            rowSource = null;
            summaryValues = null;
            engine.useAltData = false;
            engine.altSource = null;
        }
        return dataset;
    }

    /**
     * For each group sorted by summary with a sort key, hasSortBySummary is set and the old values
     * are cleared. Each of that group's summary fields takes the name of a chart summary field
     * with the same source field and operation. Then, with one or two groups, every chart summary
     * field is bound to the innermost group; with none or more than two, the fields keep their
     * groups.
     */
    private void prepareSortedGroups() throws ReportException
    {
        for( int i = 0; i < groups.length; i++ )
        {
            Group g = groups[i];
            if( g.getSort() == 4 && g.sortKey != null )
            {
                hasSortBySummary = true;
                BySummaryOrder bso = g.getBySummaryOrder();
                bso.setValues( (Object[])null );
                for( int j = 0; j < bso.getSummaryFieldCount(); j++ )
                {
                    SummaryField sf = bso.getSummaryField( j );
                    for( int k = 0; k < summaryFields.length; k++ )
                    {
                        // A match needs both the same source field name and the same summary
                        // operation; the renaming lets getSummaryFieldIndex find the value by
                        // name.
                        if( sf.getField().getName().equals( summaryFields[k].getField().getName() ) )
                        {
                            if( sf.getSummaryOperation() == summaryFields[k].getSummaryOperation() )
                            {
                                sf.setName( summaryFields[k].getName() );
                            }
                        }
                    }
                }
            }
        }

        // set the last group to all summary fields
        Group lastGroup = null;
        if( groups.length == 2 )
        {
            SummaryField f1;
            lastGroup = groups[1];
            for( int i = 0; i < summaryFields.length; i++ )
            {
                f1 = summaryFields[i];
                f1.setGroup( lastGroup );
            }
        }
        else if( groups.length == 1 )
        {
            SummaryField f1;
            lastGroup = groups[0];
            for( int i = 0; i < summaryFields.length; i++ )
            {
                f1 = summaryFields[i];
                f1.setGroup( lastGroup );
            }
        }
    }

    /**
     * Computes all fields in one SummaryCalculator2 pass, each at the level given by
     * getGroupLevel, and stores the results in summaryValues in field order. The calculator is fed
     * the column type of each row. The row source is rewound before and after.
     */
    private void computeRunningSummaries( final SummaryField[] summaryFields ) throws ReportException
    {
        SummaryCalculator2 calculator = new SummaryCalculator2( this, engine.converters.getConverter(), false,
                                                                getTotalRecordCount() );
        moveTo( 0 );
        for( SummaryField field : summaryFields )
        {
            field.setRunningTotal( false );
            calculator.addSummary( field, getGroupLevel( field ), 0 );
        }

        /* start the summary calculation */
        calculator.startAll();
        int i = 0;
        while( rowSource.isEmpty() )
        {
            i = rowSource.getPosition();
            byte p = rowSource.getColumnType( i );
            calculator.accumulate( p );
        }
        // i holds the last position visited, so i+1 is the number of rows read.
        calculator.finish( i + 1 );
        Map< SummaryField, ValueSeries> results = calculator.getResults();
        summaryValues = new ValueSeries[summaryFields.length];
        for( int s = 0; s < summaryFields.length; s++ )
        {
            // Results are keyed by field object; a field absent from the results leaves a null
            // entry.
            summaryValues[s] = results.get( summaryFields[s] );
        }
        summariesComputed = true;
        moveTo( 0 );
    }

    /**
     * Computes each field separately over all rows with running totals off, one calculator per
     * field through computeSummary.
     */
    private void computeSimpleSummaries( SummaryField[] summaryFields ) throws ReportException
    {
        moveTo( 0 );
        summaryValues = new ValueSeries[summaryFields.length];
        SummaryField f;
        for( int s = 0; s < summaryFields.length; s++ )
        {
            f = summaryFields[s];
            f.setRunningTotal( false );
            summaryValues[s] = computeSummary( f );
        }
        summariesComputed = true;
        moveTo( 0 );
    }

    /**
     * Builds per-record values with running totals on. Depending on the summary operation, a field
     * shows the raw field value of each record, a constant 0, a constant 1 or a full summary from
     * computeSummary. The constants are stored at index 0 of a LastSummary.
     */
    private void computeRunningTotals( SummaryField[] summaryFields ) throws ReportException
    {
        moveTo( 0 );
        summaryValues = new ValueSeries[summaryFields.length];
        SummaryField f;
        LastSummary lv;
        for( int s = 0; s < summaryFields.length; s++ )
        {
            f = summaryFields[s];
            f.setRunningTotal( true );
            switch( f.getSummaryOperation() )
            {
                case 0 :
                case 1 :
                case 4 :
                case 5 :
                case 13 :
                case 14 :
                case 17 :
                case 19 :
                case 20 :
                    // These operations plot the underlying field's value of every record.
                    summaryValues[s] = computeFieldValues( f.getField() );
                    break;
                case 2 :
                case 3 :
                case 7 :
                case 8 :
                case 11 :
                    // These operations get a LastSummary holding 0; the next group of operations
                    // gets 1.
                    lv = new LastSummary();
                    lv.store( Integer.valueOf( 0 ), 0 );
                    summaryValues[s] = lv;
                    break;
                case 6 :
                case 9 :
                    lv = new LastSummary();
                    lv.store( Integer.valueOf( 1 ), 0 );
                    summaryValues[s] = lv;
                    break;
                default :
                    summaryValues[s] = computeSummary( f );
                    break;
            }
        }
        summariesComputed = true;
        moveTo( 0 );
    }

    /**
     * Stores the field's value for each row at that row's position. Values are read in display
     * form (useNumber false), so a failing field stores its error message instead of throwing.
     */
    private ValueSeries computeFieldValues( Field f ) throws ReportException
    {
        moveTo( 0 );
        IndexedValueList values = new IndexedValueList();
        while( rowSource.isEmpty() )
        {
            values.store( getFieldValue( false, f ), rowSource.getPosition() );
        }
        moveTo( 0 );
        return values;
    }

    /**
     * Runs one SummaryCalculator2 over all rows for a single field and returns its series; the
     * data mode is passed both as the level values and as the argument to accumulate on each row.
     */
    private ValueSeries computeSummary( SummaryField f ) throws ReportException
    {
        SummaryCalculator2 calculator = new SummaryCalculator2( this, engine.converters.getConverter(), false,
                                                                getTotalRecordCount() );
        moveTo( 0 );
        calculator.addSummary( f, dataMode, dataMode );

        calculator.startAll();
        while( rowSource.isEmpty() )
        {
            calculator.accumulate( dataMode );
        }

        int pos = rowSource.getPosition();
        calculator.finish( pos + 1 );
        moveTo( 0 );
        Map< SummaryField, ValueSeries> results = calculator.getResults();
        return results.get( f );
    }

    /**
     * Returns the 1-based level of the field's group among the chart groups, or 0 when it is none
     * of them; a field bound to groups[1] gives 2. Groups are compared by identity.
     */
    private int getGroupLevel( SummaryField f )
    {
        Group g = f.getGroup();
        int groupLevel = 0;
        for( int i = 0; i < groups.length; i++ )
        {
            if( groups[i] == g )
            {
                groupLevel = i + 1;
            }
        }
        return groupLevel;
    }

    /**
     * Chooses the builder by dataset type first and, for a standard dataset, by style: polar, pie,
     * continuous with a numeric or time axis, or category. Any other dataset type gives null.
     */
    private Dataset createChartDataset() throws ReportException
    {
        if( dataset instanceof StandardDataset )
        {
            if( style instanceof PolarStyle )
            {
                return createPolarDataset();
            }
            if( style instanceof PieStyle )
            {
                return createPieDataset();
            }
            if( style instanceof ContinuousStyle )
            {
                if( ( (ContinuousStyle)style ).isNumber() )
                {
                    return createXYDataset();
                }
                return createTimeDataset();
            }
            return createCategoryDataset();
        }
        if( dataset instanceof XYDataset )
        {
            return createXYGroupDataset();
        }
        if( dataset instanceof GanttDataset )
        {
            return createGanttDataset();
        }
        if( dataset instanceof StockDataset )
        {
            return createStockDataset();
        }
        return null;
    }

    /**
     * Creates the dataset for the category charts: (outer) categories, inner categories and group categories
     * 
     * @return CategoryDataset, or null
     * @throws ReportException if the the operation was stopped
     */
    private Dataset createCategoryDataset() throws ReportException
    {
        Object oldGroup = null;

        FlagCategoryDataset dataset;
        // Percent and stacked line styles need a PercentCategoryDataset, with true and false
        // selecting its two variants; reorderCategories repeats the same choice.
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) )
        {
            dataset = new PercentCategoryDataset( true );
        }
        else if( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) )
        {
            dataset = new PercentCategoryDataset( false );
        }
        else
        {
            dataset = new FlagCategoryDataset();
        }

        // moveTo(0) places the row source before the first row so the loops below read every row.
        moveTo( 0 );
        // Mode 0 puts one value per summary, taken at index 0, into a single column with an empty
        // key.
        if( dataMode == 0 )
        {
            for( int i = 0; i < summaryValues.length; i++ )
            {
                dataset.addValue( (Number)summaryValues[i].getValue( 0 ), summaryFields[i].getName(), "" );
            }
        }
        else if( dataMode == 1 )
        {
            int colCount = 0;
            Object colKey = null;
            // Per record, the column key is the record position, or a GroupRowKey labeled with the
            // label field's value when a label field is set.
            Field labelField = ( (ForEachRecordDataset)this.dataset ).getLabelField();
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                if( labelField != null )
                {
                    GroupRowKey key = new GroupRowKey( this, new Integer( i ), 0 );
                    key.setGroupName( true, engine.getFieldValue( false, labelField ) );
                    colKey = key;
                }
                else
                {
                    colKey = new Integer( i );
                }
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    dataset.addValue( (Number)summaryValues[s].getValue( i ), summaryFields[s].getName(), (Comparable)colKey );
                }
            }
        }
        else if( groups.length == 1 )
        {
            while( rowSource.isEmpty() )
            {
                // Only rows of column type 1 are used; each summary is a row key and the group
                // value the column key.
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    for( int s = 0; s < summaryValues.length; s++ )
                    {
                        dataset.addValue( (Number)summaryValues[s].getValue( rowSource.getPosition() ),
                                          summaryFields[s].getName(), getCategoryKey( 0 ) );
                    }
                }
            }
        }
        else if( groups.length == 2 )
        {
            Object rowvalue = null;
            Object columnValue;
            // Reordering applies only when the inner group's sort is 0 or 1. For it, outer values
            // in encounter order and distinct inner values are collected for reorderCategories.
            boolean isOrdered = groups[1].getSort() == 1
                                || groups[1].getSort() == 0;
            ArrayList<Object> rows = new ArrayList<Object>();
            ArrayList<Object> columns = new ArrayList<Object>();

            while( rowSource.isEmpty() )
            {
                switch( rowSource.getColumnType( rowSource.getPosition() ) )
                {
                    // A type 1 row starts a new outer value and falls through, so type 1 and type
                    // 2 rows both add values, while any other type skips the row. A type 2 row
                    // keeps the outer value of the type 1 row before it.
                    case 1 :
                        rowvalue = ChartDataBuilder.toComparable( getKeyValue( 0 ), 0, this );
                        if( isOrdered )
                        {
                            rows.add( rowvalue );
                        }
                    case 2 : // intentional fall through
                        break;
                    default :
                        continue;
                }

                // The inner group key is the series (row key) and the outer value the category
                // (column key).
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    dataset.addValue( (Number)summaryValues[s].getValue( rowSource.getPosition() ),
                                      ChartDataBuilder.toComparable( getKeyValue( 1 ), 1, this ),
                                      (Comparable)rowvalue );
                }

                if( isOrdered )
                {
                    columnValue = getKeyValue( 1 );
                    // contains uses equals, so each inner value is listed once even when it occurs
                    // under many outer values.
                    if( !columns.contains( columnValue ) )
                    {
                        columns.add( columnValue );
                    }
                }
            }

            if( isOrdered )
            {
                dataset = reorderCategories( dataset, rows, columns );
            }
        }
        return dataset;
    }

    /**
     * Rebuilds the category dataset with categories in the collected outer order and series in
     * sorted inner order. Every pair of series and category gets an entry, with null where the
     * original had no value, so all series share every category.
     */
    private FlagCategoryDataset reorderCategories( FlagCategoryDataset org, ArrayList rows, ArrayList columns )
    {
        Object colKey = null;
        FlagCategoryDataset dataset;
        if( style.equals( LineStyle.LINE_PERCENT ) || style.equals( LineStyle.LINE_MARKER_PERCENT ) )
        {
            dataset = new PercentCategoryDataset( true );
        }
        else if( style.equals( LineStyle.LINE_STACKED ) || style.equals( LineStyle.LINE_MARKER_STACKED ) )
        {
            dataset = new PercentCategoryDataset( false );
        }
        else
        {
            dataset = new FlagCategoryDataset();
        }

        moveTo( 0 );
        ArrayList<Comparable> rowNames = new ArrayList<Comparable>();
        // Sort 0 lists the inner keys ascending and sort 1 descending.
        ArrayList<Comparable> colNames = sortedCategoryKeys( columns, groups[1].getSort() == 0 );

        for( int i = 0; i < rows.size(); i++ )
        {
            for( int j = 0; j < colNames.size(); j++ )
            {
                // In the original dataset inner keys are row keys and outer values column keys, so
                // the lookups cross over; -1 means the pair never occurred.
                int row = org.getRowIndex( (Comparable)colNames.get( j ) );
                int col = org.getColumnIndex( (Comparable)rows.get( i ) );
                Number value = null;
                if( row != -1 && col != -1 )
                {
                    value = org.getValue( row, col );
                }
                dataset.addValue( value, (Comparable)colNames.get( j ), (Comparable)rows.get( i ) );
            }
        }
        return dataset;
    }

    /**
     * Sorts with ObjectComparator and converts each key with toComparable for group index 1; when
     * ascending is false the sorted array is read backwards. For b, a, c this gives a, b, c or c,
     * b, a.
     */
    private ArrayList sortedCategoryKeys( ArrayList keys, boolean ascending )
    {
        Object[] array = keys.toArray();
        Arrays.sort( array, new ObjectComparator() );

        ArrayList<Comparable> sorted = new ArrayList<Comparable>( array.length );
        if( ascending )
        {
            for( int i = 0; i < array.length; i++ )
            {
                sorted.add( ChartDataBuilder.toComparable( array[i], 1, this ) );
            }
        }
        else
        {
            int count = array.length - 1;
            for( int i = 0; i < array.length; i++ )
            {
                sorted.add( ChartDataBuilder.toComparable( array[count - i], 1, this ) );
            }
        }
        return sorted;
    }

    /**
     * Continuous bar and line styles get an XYSeriesCollection; other numeric continuous styles
     * get a DefaultTableXYDataset.
     */
    private Dataset createXYDataset() throws ReportException
    {
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle )
        {
            return createXYSeriesCollection();
        }
        return createTableXYDataset();
    }

    private Dataset createXYSeriesCollection() throws ReportException
    {
        XYSeriesCollection dataset = new XYSeriesCollection();
        moveTo( 0 );
        // Mode 0 plots each summary as a single point at x = 0.
        if( dataMode == 0 )
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                XYSeries series = new XYSeries( summaryFields[s].getName() );
                series.add( new Double( 0 ), (Number)summaryValues[s].getValue( 0 ), false );
                dataset.addSeries( series );
            }
        }
        else if( dataMode == 1 )
        {
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                Integer idx = new Integer( i );
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    Object value = null;
                    // Series are created lazily in summary order, so series index s always belongs
                    // to summary s.
                    if( dataset.getSeriesCount() <= s )
                    {
                        dataset.addSeries( new XYSeries( summaryFields[s].getName() ) );
                    }
                    XYSeries series = dataset.getSeries( s );
                    // The record position serves as x.
                    series.add( idx, (Number)summaryValues[s].getValue( i ), false );
                }
            }
        }
        else if( groups.length == 1 )
        {
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    for( int s = 0; s < summaryValues.length; s++ )
                    {
                        Object value = null;
                        if( dataset.getSeriesCount() <= s )
                        {
                            dataset.addSeries( new XYSeries( summaryFields[s].getName() ) );
                        }
                        XYSeries series = dataset.getSeries( s );
                        // x is the group value when it is a number, otherwise the running count of
                        // group rows, so groups A, B, C get x 0, 1, 2. A null value skips the
                        // point.
                        Number x = getNumberValue( 0, cCount );
                        if( x != null )
                        {
                            series.add( x, (Number)summaryValues[s].getValue( rowSource.getPosition() ), false );
                        }
                    }
                    cCount++;
                }
            }
        }
        else if( groups.length == 2 )
        {
            Number x = null;
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                switch( rowSource.getColumnType( rowSource.getPosition() ) )
                {
                    // A type 1 row sets x from the outer group and falls through, and a null x
                    // skips the row; type 2 rows reuse the last x set.
                    case 1 :
                        x = getNumberValue( 0, cCount );
                        if( x == null )
                        {
                            continue;
                        }
                    case 2 :
                        break;
                    default :
                        continue;
                }
                XYSeries series = null;
                Comparable rowKey;

                // One series per inner group key, found by searching the existing series; only the
                // first summary is plotted.
                rowKey = getCategoryKey( 1 );
                for( int j = 0; j < dataset.getSeriesCount(); j++ )
                {
                    if( rowKey.equals( dataset.getSeriesKey( j ) ) )
                    {
                        series = dataset.getSeries( j );
                    }
                }
                if( series == null )
                {
                    series = new XYSeries( rowKey );
                    dataset.addSeries( series );
                }
                series.add( x, (Number)summaryValues[0].getValue( rowSource.getPosition() ), false );
                cCount++;
            }
        }
        return dataset;
    }

    /**
     * Creates the XYdataset
     * 
     * @return TableXYDataset, or null
     */
    private Dataset createTableXYDataset() throws ReportException
    {
        DefaultTableXYDataset dataset = new DefaultTableXYDataset();
        moveTo( 0 );
        if( dataMode == 0 )
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                // XYSeries(key, true, false) sorts by x and disallows duplicate x values, as
                // DefaultTableXYDataset requires of its series.
                XYSeries series = new XYSeries( summaryFields[s].getName(), true, false );
                series.add( new Double( 0 ), (Number)summaryValues[s].getValue( 0 ), false );
                dataset.addSeries( series );
            }
        }
        else if( dataMode == 1 )
        {
            int cCount = 0;
            // Series are gathered in a list and found by name during the loop, then added to the
            // dataset after it.
            ArrayList listSeries = new ArrayList();
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                Integer idx = new Integer( i );
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    XYSeries series = null;
                    String seriesName = summaryFields[s].getName();
                    for( int j = 0; j < listSeries.size(); j++ )
                    {
                        if( seriesName.equals( ( (XYSeries)listSeries.get( j ) ).getKey() ) )
                        {
                            series = (XYSeries)listSeries.get( j );
                            break;
                        }
                    }
                    if( series == null )
                    {
                        series = new XYSeries( seriesName, true, false );
                        listSeries.add( series );
                    }
                    series.add( idx, (Number)summaryValues[s].getValue( i ), false );
                }
            }
            for( XYSeries series : (ArrayList<XYSeries>)listSeries )
            {
                dataset.addSeries( series );
            }
        }
        else if( groups.length == 1 )
        {
            int cCount = 0;
            ArrayList listSeries = new ArrayList();
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    for( int s = 0; s < summaryValues.length; s++ )
                    {
                        XYSeries series = null;
                        String seriesName = summaryFields[s].getName();

                        for( int j = 0; j < listSeries.size(); j++ )
                        {
                            if( seriesName.equals( ( (XYSeries)listSeries.get( j ) ).getKey() ) )
                            {
                                series = (XYSeries)listSeries.get( j );
                                break;
                            }
                        }
                        if( series == null )
                        {
                            series = new XYSeries( seriesName, true, false );
                            listSeries.add( series );
                        }
                        // As in createXYSeriesCollection, x is the numeric group value or else the
                        // group row count, and a null value adds no point.
                        Number x = getNumberValue( 0, cCount );
                        if( x != null )
                        {
                            series.add( x, (Number)summaryValues[s].getValue( rowSource.getPosition() ), false );
                        }
                    }
                    cCount++;
                }
            }
            for( XYSeries series : (ArrayList<XYSeries>)listSeries )
            {
                dataset.addSeries( series );
            }
        }
        else if( groups.length == 2 )
        {
            Number x = null;
            int cCount = 0;
            ArrayList listSeries = new ArrayList();
            while( rowSource.isEmpty() )
            {
                switch( rowSource.getColumnType( rowSource.getPosition() ) )
                {
                    case 1 :
                        x = getNumberValue( 0, cCount );
                        if( x == null )
                        {
                            continue;
                        }
                    case 2 :
                        break;
                    default :
                        continue;
                }
                XYSeries series = null;
                // One series per inner group key, looked up by key in the list; only the first
                // summary is plotted.
                Comparable rowKey = getCategoryKey( 1 );
                for( int j = 0; j < listSeries.size(); j++ )
                {
                    if( rowKey.equals( ( (XYSeries)listSeries.get( j ) ).getKey() ) )
                    {
                        series = (XYSeries)listSeries.get( j );
                        break;
                    }
                }
                if( series == null )
                {
                    series = new XYSeries( rowKey, true, false );
                    listSeries.add( series );
                }
                series.add( x, (Number)summaryValues[0].getValue( rowSource.getPosition() ), true );
                cCount++;
            }
            for( XYSeries series : (ArrayList<XYSeries>)listSeries )
            {
                dataset.addSeries( series );
            }
        }
        // updateXPoints aligns the x values of all series in the table dataset.
        dataset.updateXPoints();
        return dataset;
    }

    /**
     * Same split as createXYDataset, for time axes.
     */
    private Dataset createTimeDataset() throws ReportException
    {
        if( style instanceof ContinuousBarStyle || style instanceof ContinuousLineStyle )
        {
            return createTimeSeriesCollection();
        }
        return createTimeTableDataset();
    }

    private Dataset createTimeSeriesCollection() throws ReportException
    {
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        moveTo( 0 );
        if( dataMode == 0 )
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                TimeSeries series = createTimeSeries( summaryFields[s].getName(), 0 );
                // Mode 0 places each summary on a single Day at the epoch.
                series.add( new Day( new Date( 0 ) ), (Number)summaryValues[s].getValue( 0 ), false );
                dataset.addSeries( series );
            }
        }
        else if( dataMode == 1 )
        {
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    Object value = null;
                    if( dataset.getSeriesCount() <= s )
                    {
                        dataset.addSeries( createTimeSeries( summaryFields[s].getName(), 0 ) );
                    }
                    TimeSeries series = dataset.getSeries( s );
                    // The record position becomes a day: i times 86,400,000 ms, so position 2
                    // lands two days after the epoch and each record gets its own Day.
                    series.add( new Day( new Date( i * ( 24L * 60 * 60 * 1000 ) ) ), (Number)summaryValues[s].getValue( i ),
                                false );
                }
            }
        }
        else if( groups.length == 1 )
        {
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    // getDateValue gives the group's date, or a synthetic date from the group row
                    // count when the value is no date. A null result skips the row without
                    // counting it.
                    Date date = getDateValue( 0, cCount );
                    if( date == null )
                    {
                        continue;
                    }
                    for( int s = 0; s < summaryValues.length; s++ )
                    {
                        Object value = null;
                        if( dataset.getSeriesCount() <= s )
                        {
                            // The series' period class and each point's period both come from the
                            // outer group's getSectionWillBePrinted value, so they match.
                            dataset.addSeries( createTimeSeries( summaryFields[s].getName(),
                                                                 groups[0].getSectionWillBePrinted() ) );
                        }
                        TimeSeries series = dataset.getSeries( s );
                        series.add( createTimePeriod( date, groups[0].getSectionWillBePrinted() ),
                                    (Number)summaryValues[s].getValue( rowSource.getPosition() ), false );
                    }
                    cCount++;
                }
            }
        }
        else if( groups.length == 2 )
        {
            RegularTimePeriod period = null;
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                switch( rowSource.getColumnType( rowSource.getPosition() ) )
                {
                    case 1 :
                        Date date = getDateValue( 0, cCount );
                        if( date == null )
                        {
                            continue;
                        }
                        // A type 1 row computes the period from the outer group and falls through,
                        // and a row without a date is skipped; type 2 rows reuse the last period.
                        period = createTimePeriod( date, groups[0].getSectionWillBePrinted() );
                    case 2 :
                        break;
                    default :
                        continue;
                }
                TimeSeries series = null;
                Comparable key;

                // Series are keyed by the inner group key, and the series name is its string form.
                key = getCategoryKey( 1 );
                for( int j = 0; j < dataset.getSeriesCount(); j++ )
                {
                    if( key.equals( dataset.getSeriesKey( j ) ) )
                    {
                        series = dataset.getSeries( j );
                    }
                }
                if( series == null )
                {
                    series = createTimeSeries( key.toString(), groups[0].getSectionWillBePrinted() );
                    dataset.addSeries( series );
                }
                series.add( period, (Number)summaryValues[0].getValue( rowSource.getPosition() ), false );
                cCount++;
            }
        }
        return dataset;
    }

    private Dataset createTimeTableDataset() throws ReportException
    {
        TimeTableXYDataset dataset = new TimeTableXYDataset();
        moveTo( 0 );
        if( dataMode == 0 )
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                // Each summary is its own series named after the field, with a notify flag of
                // true.
                dataset.add( new Day( new Date( 0 ) ), (Number)summaryValues[s].getValue( 0 ), summaryFields[s].getName(),
                             true );
            }
        }
        else if( dataMode == 1 )
        {
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    dataset.add( new Day( new Date( i * ( 24L * 60 * 60 * 1000 ) ) ), (Number)summaryValues[s].getValue( i ),
                                 summaryFields[s].getName(), true );
                }
            }
        }
        else if( groups.length == 1 )
        {
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    Date date = getDateValue( 0, cCount );
                    if( date == null )
                    {
                        continue;
                    }
                    for( int s = 0; s < summaryValues.length; s++ )
                    {
                        dataset.add( createTimePeriod( date, groups[0].getSectionWillBePrinted() ),
                                     (Number)summaryValues[s].getValue( rowSource.getPosition() ),
                                     summaryFields[s].getName(), true );
                    }
                    cCount++;
                }
            }
        }
        else if( groups.length == 2 )
        {
            RegularTimePeriod period = null;
            int cCount = 0;
            while( rowSource.isEmpty() )
            {
                switch( rowSource.getColumnType( rowSource.getPosition() ) )
                {
                    case 1 :
                        Date date = getDateValue( 0, cCount );
                        if( date == null )
                        {
                            continue;
                        }
                        period = createTimePeriod( date, groups[0].getSectionWillBePrinted() );
                    case 2 :
                        break;
                    default :
                        continue;
                }
                // The inner group key's text names the series, and the period of the last type 1
                // row places the value.
                dataset.add( period, (Number)summaryValues[0].getValue( rowSource.getPosition() ),
                             getCategoryKey( 1 ).toString(), true );
                cCount++;
            }
        }
        return dataset;
    }

    /**
     * Maps the time code to the series' period class: 0 Day, 1 to 3 Week, 4 and 6 Month, 5
     * Quarter, 7 Year, 8 Second, 9 Minute, 10 and 11 Hour. Any other code leaves the class to the
     * TimeSeries default.
     */
    private static TimeSeries createTimeSeries( String key, int time )
    {
        switch( time )
        {
            case 0 :
                return new TimeSeries( key, Day.class );
            case 1 :
                return new TimeSeries( key, Week.class );
            case 2 :
                return new TimeSeries( key, Week.class );
            case 3 :
                return new TimeSeries( key, Week.class );
            case 4 :
                return new TimeSeries( key, Month.class );
            case 5 :
                return new TimeSeries( key, Quarter.class );
            case 6 :
                return new TimeSeries( key, Month.class );
            case 7 :
                return new TimeSeries( key, Year.class );
            case 8 :
                return new TimeSeries( key, Second.class );
            case 9 :
                return new TimeSeries( key, Minute.class );
            case 10 :
                return new TimeSeries( key, Hour.class );
            case 11 :
                return new TimeSeries( key, Hour.class );
            default :
                return new TimeSeries( key );
        }
    }

    /**
     * Creates the period containing the date, with the same mapping as createTimeSeries for codes
     * 0 to 11 and Day for any other code.
     */
    private static RegularTimePeriod createTimePeriod( Date date, int time )
    {
        switch( time )
        {
            case 0 :
                return new Day( date );
            case 1 :
                return new Week( date );
            case 2 :
                return new Week( date );
            case 3 :
                return new Week( date );
            case 4 :
                return new Month( date );
            case 5 :
                return new Quarter( date );
            case 6 :
                return new Month( date );
            case 7 :
                return new Year( date );
            case 8 :
                return new Second( date );
            case 9 :
                return new Minute( date );
            case 10 :
                return new Hour( date );
            case 11 :
                return new Hour( date );
            default :
                return new Day( date );
        }
    }

    /**
     * Creates the dataset for the polar charts: categories as Strings and Doubles, series as column...
     * 
     * @return the polar dataset
     * @throws ReportException if the the operation was stopped
     */
    private Dataset createPolarDataset() throws ReportException
    {
        // The stacked polar style makes the LabeledXYDataset stack its series.
        boolean isStacked = style.equals( PolarStyle.POLAR_STACKED );
        LabeledXYDataset dataset = new LabeledXYDataset( isStacked ); // (outer) categories and Strings

        moveTo( 0 );
        if( dataMode == 0 )
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                XYSeries series = new XYSeries( summaryFields[s].getName() );
                // Mode 0 adds a single point per summary, with the summary value as x and 0 as y.
                series.add( (Number)summaryValues[s].getValue( 0 ), new Double( 0 ) );
                dataset.addSeries( series );
            }
        }
        else if( dataMode == 1 ) // degree as String
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                int cCount = 0;
                XYSeries series = new XYSeries( summaryFields[s].getName() );
                // Angles come from ChartHelper.toDegrees with the record position and the row
                // count. The tick labels are the positions as strings, one per row.
                double max = rowSource.getRowCount();
                // Each summary reads all rows again, so the row source is rewound for every
                // series.
                moveTo( 0 );
                while( rowSource.isEmpty() )
                {
                    int i = rowSource.getPosition();
                    series.add( ChartHelper.toDegrees( i, max ), (Number)summaryValues[s].getValue( i ) );
                }
                dataset.addSeries( series );
            }
            String[] labels = new String[rowSource.getRowCount()];
            for( int i = 0; i < labels.length; i++ )
            {
                labels[i] = String.valueOf( i );
            }
            dataset.createTicks( labels );
        }
        else if( groups.length == 1 )
        {
            // Two passes: the first collects one tick label per group row so the number of angles
            // is known, and the second places each summary's values at successive angles.
            StringList columnNames = new StringList();
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    columnNames.addElement( getCategoryKey( 0 ).toString() );
                }
            }
            double max = columnNames.size();

            for( int s = 0; s < summaryValues.length; s++ )
            {
                int cCount = 0;
                XYSeries series = new XYSeries( summaryFields[s].getName() );
                moveTo( 0 );
                int columnCount = 0;
                while( rowSource.isEmpty() )
                {
                    int i = rowSource.getPosition();
                    if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                    {
                        series.add( ChartHelper.toDegrees( columnCount++, max ),
                                    (Number)summaryValues[s].getValue( i ) );
                    }
                }
                dataset.addSeries( series );
            }
            dataset.createTicks( columnNames.toArray() );
        }
        else if( groups.length == 2 )
        {
            // A single pass records, for every type 1 or type 2 row, its inner key, row position
            // and outer column index. The series are built afterwards, once the column count for
            // the angles is known.
            StringList columnNames = new StringList();
            ArrayList rowKeys = new ArrayList();
            IntList summaryIndices = new IntList();
            IntList columnIndices = new IntList();
            int column = -1;
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                switch( rowSource.getColumnType( rowSource.getPosition() ) )
                {
                    case 1 :
                        columnNames.addElement( getCategoryKey( 0 ).toString() );
                        // column counts type 1 rows; starting at -1 makes the first outer group
                        // column 0.
                        column++;
                    case 2 : // intentional fall through
                        break;
                    default :
                        continue;
                }
                Object rowKey = getCategoryKey( 1 );
                rowKeys.add( rowKey );
                summaryIndices.addElement( i );
                columnIndices.addElement( column );
            }
            moveTo( 0 );

            double max = columnNames.size();

            for( int i = 0; i < rowKeys.size(); i++ )
            {
                Object key = rowKeys.get( i );
                XYSeries series = findOrCreateSeries( (Comparable)key, dataset );
                int summaryIndex = summaryIndices.elementAt( i );
                series.add( ChartHelper.toDegrees( columnIndices.elementAt( i ), max ),
                            (Number)summaryValues[0].getValue( summaryIndex ) );
            }
            // Each outer column's angle is computed once here for the membership check below.
            Double[] xValue = new Double[columnNames.size()];
            for( int i = 0; i < max; i++ )
            {
                xValue[i] = ChartHelper.toDegrees( i, max );
            }
            // fill the missing angles of every series with zero
            for( int i = 0; i < dataset.getSeriesCount(); i++ )
            {
                XYSeries series = dataset.getSeries( i );
                for( int j = 0; j < xValue.length; j++ )
                {
                    if( !ChartHelper.containsX( series, xValue[j] ) )
                    {
                        series.add( xValue[j], new Double( 0 ) );
                    }
                }
            }
            dataset.createTicks( columnNames.toArray() );
        }
        return dataset;
    }

    /**
     * Creates the XY dataset for three values (x, y and z)
     * 
     * @return XYDataset, or null
     * @throws ReportException if the the operation was stopped
     */
    private Dataset createXYGroupDataset() throws ReportException
    {
        // Only the scatter style uses plain XY points; every other XY style builds bubbles with a
        // z value.
        boolean noBubble = style.equals( XYStyle.SCATTER );
        SeriesDataset dataset = null;
        if( noBubble )
        {
            dataset = new NoisyXYSeriesCollection();
        }
        else
        {
            dataset = new BubbleDataset();
        }

        moveTo( 0 );
        if( dataMode == 0 ) // single x, y, z values
        {
            // Mode 0 builds one series named after the chart's header title text.
            XYSeries serie = ChartDataBuilder.createSeries( noBubble, ChartBuilder.getTitleText( chart.getHeaderTitle() ) );
            addXYValues( noBubble, serie, summaryValues, 0 );
            dataset.addXYSeries( serie );
        }
        else if( dataMode == 1 ) // accumulate series
        {
            XYSeries serie;
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                // One series per record, named by its position.
                serie = ChartDataBuilder.createSeries( noBubble, new Integer( i ) );
                addXYValues( noBubble, serie, summaryValues, i );
                dataset.addXYSeries( serie );
            }
        }
        else if( groups.length == 1 ) // group base categories
        {
            XYSeries serie;
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    // One series per outer group row, named by the group key. With two groups
                    // nothing is added and the dataset stays empty.
                    serie = ChartDataBuilder.createSeries( noBubble, getCategoryKey( 0 ).toString() );
                    addXYValues( noBubble, serie, summaryValues, rowSource.getPosition() );
                    dataset.addXYSeries( serie );
                }
            }
        }

        return dataset;
    }

    /**
     * Creates the dataset for a Gantt chart
     * 
     * @return GanttDataset, or null
     * @throws ReportException if the the operation was stopped
     */
    private Dataset createGanttDataset() throws ReportException
    {
        TaskSeriesCollection dataset = new TaskSeriesCollection();
        moveTo( 0 );
        if( dataMode == 1 ) // one series, use each record
        {
            TaskSeries series = new TaskSeries( "Gantt" );
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                addTask( series, summaryValues, String.valueOf( i ), i );
            }
            dataset.add( series );
        }
        else if( groups.length == 1 ) // one series named after the group field, categories from the group values
        {
            // The series name is the database field's short name, or the field name for any other
            // field type.
            Field field = groups[0].getField();
            String groupName = "";
            String seriesName;
            if( field instanceof DatabaseField )
            {
                seriesName = ( (DatabaseField)field ).getShortName();
            }
            else
            {
                seriesName = field.getName();
            }
            TaskSeries series = new TaskSeries( seriesName );
            while( rowSource.isEmpty() )
            {
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                {
                    addTask( series, summaryValues, getCategoryKey( 0 ).toString(), rowSource.getPosition() );
                }
            }
            dataset.add( series );
        }
        else if( groups.length == 2 ) // one series per value of the first group
        {
            TaskSeries series = null;
            while( rowSource.isEmpty() )
            {
                // Each type 1 row opens a new series for the outer group value. Every row, this
                // one included, then adds a task named by the inner group key to the current
                // series.
                if( rowSource.getColumnType( rowSource.getPosition() ) == 1 )
                { // series
                    series = new TaskSeries( getCategoryKey( 0 ).toString() );
                    dataset.add( series );
                }
                addTask( series, summaryValues, getCategoryKey( 1 ).toString(), rowSource.getPosition() );
            }
        }
        // For an inverted category axis, both the series order and the task order within each
        // series are reversed into a new collection.
        if( ( (GanttPlot)chart.getPlot() ).getCategoryAxis().isInverseOrder() )
        {
            TaskSeriesCollection inverse = new TaskSeriesCollection();
            for( int i = dataset.getSeriesCount() - 1; i >= 0; i-- )
            {
                TaskSeries series2 = dataset.getSeries( i );
                TaskSeries inverse2 = new TaskSeries( (String)series2.getKey() );
                List tasks = series2.getTasks();
                for( int j = tasks.size() - 1; j >= 0; --j )
                {
                    inverse2.add( (Task)tasks.get( j ) );
                }
                inverse.add( inverse2 );
            }
            dataset = inverse;
        }
        return dataset;
    }

    /**
     * Creates the OHLC dataset for stock charts
     * 
     * @return OHLCDataset, or null
     * @throws ReportException if the the operation was stopped
     */
    private Dataset createStockDataset() throws ReportException
    {
        // The high-low style uses only high and low; the other styles also fill open and close
        // lists, which stay null otherwise.
        boolean isHLC = style.equals( StockStyle.STOCK_HIGH_LOW );
        ArrayList high = new ArrayList();
        ArrayList low = new ArrayList();
        ArrayList open = null;
        ArrayList close = null;
        if( !isHLC )
        {
            open = new ArrayList();
            close = new ArrayList();
        }
        ArrayList keys = new ArrayList();

        moveTo( 0 );
        if( dataMode == 0 )
        {
            keys.add( "" );
            // Mode 0 gives a single category with an empty key.
            addStockValues( 0, summaryValues, high, low, open, close );
        }
        else if( dataMode == 1 )
        {
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                keys.add( new Integer( i ) );
                addStockValues( i, summaryValues, high, low, open, close );
            }
        }
        else if( groups.length == 1 )
        {
            while( rowSource.isEmpty() )
            {
                int i = rowSource.getPosition();
                if( rowSource.getColumnType( i ) == 1 )
                {
                    keys.add( getCategoryKey( 0 ) );
                    addStockValues( i, summaryValues, high, low, open, close );
                }
            }
        }

        String key = null;
        StockPlot plot = (StockPlot)chart.getPlot();
        // An inverted category axis reverses all value lists and the keys together, so they stay
        // aligned by index.
        if( plot.getCategoryAxis().isInverseOrder() )
        {
            ArrayList inkeys = new ArrayList( high.size() );
            for( int i = high.size() - 1; i >= 0; i-- )
            {
                inkeys.add( high.get( i ) );
            }
            high = inkeys;
            inkeys = new ArrayList( low.size() );
            for( int i = low.size() - 1; i >= 0; i-- )
            {
                inkeys.add( low.get( i ) );
            }
            low = inkeys;
            if( open != null )
            {
                inkeys = new ArrayList( open.size() );
                for( int i = open.size() - 1; i >= 0; i-- )
                {
                    inkeys.add( open.get( i ) );
                }
                open = inkeys;
            }
            if( close != null )
            {
                inkeys = new ArrayList( close.size() );
                for( int i = close.size() - 1; i >= 0; i-- )
                {
                    inkeys.add( close.get( i ) );
                }
                close = inkeys;
            }
            inkeys = new ArrayList( keys.size() );
            for( int i = keys.size() - 1; i >= 0; i-- )
            {
                inkeys.add( keys.get( i ) );
            }
            keys = inkeys;
        }

        Number[][] openVal;
        Number[][] closeVal;
        // IntervalCategoryTable takes one row per series; this chart has a single series, so each
        // array has one row holding every category value.
        Number[][] highVal = new Number[1][high.size()];
        Number[][] lowVal = new Number[1][low.size()];
        IntervalCategoryTable dataset;
        if( isHLC )
        {
            highVal[0] = (Number[])high.toArray( new Number[high.size()] );
            lowVal[0] = (Number[])low.toArray( new Number[low.size()] );
            dataset = new IntervalCategoryTable( highVal, lowVal );
        }
        else
        {
            highVal[0] = (Number[])high.toArray( new Number[high.size()] );
            lowVal[0] = (Number[])low.toArray( new Number[low.size()] );
            openVal = new Number[1][open.size()];
            closeVal = new Number[1][close.size()];
            openVal[0] = (Number[])open.toArray( new Number[open.size()] );
            closeVal[0] = (Number[])close.toArray( new Number[close.size()] );
            dataset = new IntervalCategoryTable( highVal, lowVal, openVal, closeVal );
        }
        dataset.setCategoryKeys( (Comparable[])keys.toArray( new Comparable[keys.size()] ) );
        // The single series is named after the first summary field.
        dataset.setSeriesKeys( new String[] {summaryFields[0].getName()} );

        return dataset;
    }

    /**
     * Creates the pie dataset
     * 
     * @return PieDataset, or null
     * @throws ReportException if the the operation was stopped
     */
    private Dataset createPieDataset() throws ReportException
    {
        DefaultPieDataset dataset = new DefaultPieDataset();
        moveTo( 0 );
        if( dataMode == 0 )
        {
            for( int s = 0; s < summaryValues.length; s++ )
            {
                dataset.setValue( summaryFields[s].getName(), (Number)summaryValues[s].getValue( 0 ) );
            }
        }
        else if( dataMode == 1 )
        {
            // Per record with several summaries, each summary is one slice using only its value at
            // index 0. With a single summary each record is a slice keyed by its position.
            if( summaryFields.length > 1 )
            {
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    dataset.setValue( summaryFields[s].getName(), (Number)summaryValues[s].getValue( 0 ) );
                }
            }
            else
            {
                while( rowSource.isEmpty() )
                {
                    int i = rowSource.getPosition();
                    dataset.setValue( new Integer( i ), (Number)summaryValues[0].getValue( i ) );
                }
            }
        }
        else if( groups.length == 1 )
        {
            // With several summaries each slice is the sum of one summary's non-null values over
            // all rows, whatever their column type.
            if( summaryFields.length > 1 )
            {
                for( int s = 0; s < summaryValues.length; s++ )
                {
                    double sum = 0;
                    for( int i = 0; i < rowSource.getRowCount(); i++ )
                    {
                        if( summaryValues[s].getValue( i ) != null )
                        {
                            sum += ( (Number)summaryValues[s].getValue( i ) ).doubleValue();
                        }
                    }
                    dataset.setValue( summaryFields[s].getName(), sum );
                }
            }
            else
            {
                while( rowSource.isEmpty() )
                {
                    int i = rowSource.getPosition();
                    if( rowSource.getColumnType( i ) == 1 )
                    {
                        // DefaultPieDataset.setValue replaces the value of an existing key, so a
                        // repeated group key keeps the last value.
                        dataset.setValue( getCategoryKey( 0 ), (Number)summaryValues[0].getValue( i ) );
                    }
                }
            }
        }
        return dataset;
    }

    /**
     * Summaries are read in a fixed order: index 0 low, 1 high, 2 open and 3 close. Open and close
     * are read only when their lists exist.
     */
    private static void addStockValues( int i, ValueSeries[] summary, ArrayList high, ArrayList low, ArrayList open,
                                        ArrayList close )
    {
        low.add( summary[0].getValue( i ) );
        high.add( summary[1].getValue( i ) );
        if( open != null )
        {
            open.add( summary[2].getValue( i ) );
        }
        if( close != null )
        {
            close.add( summary[3].getValue( i ) );
        }
    }

    /**
     * Linear search by equals over the dataset's series; when none matches, a new series is added
     * to the dataset.
     */
    private static XYSeries findOrCreateSeries( Comparable key, LabeledXYDataset qds )
    {
        XYSeries series;
        for( int j = 0; j < qds.getSeriesCount(); j++ )
        {
            if( qds.getSeries( j ).getKey().equals( key ) )
            {
                return qds.getSeries( j );
            }
        }
        series = new XYSeries( key );
        qds.addSeries( series );
        return series;
    }

    /**
     * Converts the current row's key for the group into a Comparable through
     * ChartDataBuilder.toComparable.
     */
    private Comparable getCategoryKey( int groupIndex ) throws ReportException
    {
        return ChartDataBuilder.toComparable( getKeyValue( groupIndex ), groupIndex, this );
    }

    /** get the group value from the rowsource and handle some special cases */
    private Object getKeyValue( int groupIndex ) throws ReportException
    {
        // A null group value becomes the shared NullMarker, so null groups still get a category
        // and a label.
        Object key = getGroupValue( false, groupIndex );
        if( key == null )
        {
            key = nullValue;
        }
        // With a customized group name, the key is wrapped in a GroupRowKey that records the
        // current row position and resolves the display name.
        if( isCustomizeGroupName( groupIndex ) )
        {
            GroupRowKey grKey = new GroupRowKey( this, key, groupIndex );
            grKey.setLevel( rowSource.getPosition() );
            grKey.resolveGroupName();
            key = grKey;
        }
        return key;
    }

    /** get the group value as a Number, other values were wrapped in a double value */
    private Number getNumberValue( int groupIndex, int wrappedValue ) throws ReportException
    {
        Object value = getGroupValue( false, groupIndex );
        // The 'other' bucket of a sort-by-summary group gets x = 0; other sort-by-summary values
        // are unwrapped.
        if( value instanceof GroupSortBySummary )
        {
            GroupSortBySummary oid = (GroupSortBySummary)value;
            if( oid.isOther() )
            {
                value = new Double( 0 );
            }
            else
            {
                value = oid.getValue();
            }
        }
        if( value instanceof WrappedValue )
        {
            value = ( (WrappedValue)value ).getKey();
        }
        if( value == null )
        {
            return null;
        }
        else if( value instanceof Number )
        {
            return (Number)value;
        }
        else
        {
            // A non-numeric value uses the caller's ordinal as x, so the third group row gets 2.0.
            return new Double( wrappedValue );
        }
    }

    /**
     * Returns the group's date for the current row after unwrapping sort-by-summary, wrapped and
     * GroupValue keys; null and the 'other' bucket give null. A non-date value yields a synthetic
     * date of wrappedValue steps, where groupIndex picks the step. With groupIndex 0 the step is a
     * day, so ordinal 3 gives 3 × 86,400,000 ms after the epoch.
     */
    private Date getDateValue( int groupIndex, int wrappedValue ) throws ReportException
    {
        long defaultDelta;
        final long sec = 1000;
        final long minutes = 60 * sec;
        final long hours = 60 * minutes;
        final long days = 24 * hours;
        final long weeks = 7 * days;
        // Months, quarters and years use fixed lengths of 30, 90 and 365 days, so these steps only
        // approximate calendar units.
        final long months = 30 * days;
        final long quarts = 90 * days;
        final long years = 365 * days;
        switch( groupIndex )
        {
            case 0 :
                defaultDelta = days;
                break;
            case 1 :
                defaultDelta = weeks;
                break;
            case 2 :
                defaultDelta = weeks;
                break;
            case 3 :
                defaultDelta = weeks;
                break;
            case 4 :
                defaultDelta = months;
                break;
            case 5 :
                defaultDelta = quarts;
                break;
            case 6 :
                defaultDelta = months;
                break;
            case 7 :
                defaultDelta = years;
                break;
            case 8 :
                defaultDelta = sec;
                break;
            case 9 :
                defaultDelta = minutes;
                break;
            case 10 :
                defaultDelta = hours;
                break;
            case 11 :
                defaultDelta = hours;
                break;
            default :
                defaultDelta = days;
                break;
        }
        Object value = getGroupValue( false, groupIndex );
        if( value instanceof GroupSortBySummary )
        {
            GroupSortBySummary oid = (GroupSortBySummary)value;
            if( oid.isOther() )
            {
                // Other group
                value = null;
            }
            else
            {
                value = oid.getValue();
            }
        }
        if( value instanceof WrappedValue )
        {
            value = ( (WrappedValue)value ).getKey();
        }
        if( value instanceof GroupValue )
        {
            value = ( (GroupValue)value ).getKey();
        }
        if( value == null )
        {
            return null;
        }
        else if( value instanceof Date )
        {
            return (Date)value;
        }
        else
        {
            return new Date( wrappedValue * defaultDelta );
        }
    }

    /**
     * Returns the color palette for the current chart.
     */
    public IndexColorList getColorPalette()
    {
        return colorPalette;
    }

    /**
     * Fills colorPalette with series colors, and does nothing without a color formula and without
     * shared group colors. The formula is used only when it is non-empty and of value type 6, and
     * a failing check just disables it. Shared colors come from the chart's reference map, keyed
     * by group value. The work then splits by group count: one group, two groups, or otherwise
     * formula only.
     */
    private void applyColors() throws ReportException
    {
        if( colorFormula == null && !sameColorsForGroups )
        {
            return;
        }
        // hold a list of group names with associated colors for the
        // group value color binding
        HashMap refMap = null;
        if( sameColorsForGroups && groups.length != 0 )
        {
            refMap = chart.getReferenceMap();
        }

        boolean isSeries = true;
        if( colorFormula == null )
        {
            isSeries = false;
        }
        else
        {
            try
            {
                // The formula gets the first summary field as its current field before its type is
                // checked.
                colorFormula.defaultAttribut = 1;
                colorFormula.currentField = summaryFields[0];
                if( colorFormula.isEmpty() || colorFormula.getValueType() != 6 )
                {
                    isSeries = false;
                }
            }
            catch( ReportException e )
            {
                if( BaseUtils.isDebugEnabled() )
                {
                    BaseUtils.logDebug( "[Chart] Color formula is corrupt or has not number value type." );
                }
                isSeries = false;
            }
        }

        // With neither a usable formula nor a reference map there is nothing to color, so no
        // palette is created.
        if( !isSeries && refMap == null )
        {
            return;
        }

        colorPalette = new IndexColorList();
        moveTo( 0 );

        if( groups.length == 1 )
        {
            colorSingleLevel( refMap, isSeries );
        }
        else if( groups.length == 2 )
        {
            colorMultiLevel( refMap, isSeries );
        }
        else
        {
            colorFromFormula( isSeries );
        }
    }

    /**
     * Calculate Colors for one Group
     */
    private void colorSingleLevel( HashMap refMap, boolean isSeries ) throws ReportException
    {
        // Gives each row a color at series index colCount. A color already stored for the group
        // value wins, then the formula's color, then a new palette color from chart.nextId() that
        // is remembered. In mode 2 only type 1 and 2 rows count; in mode 0 the loop stops after
        // the first row.
        int colCount = 0;
        Color color;
        int ccolor;
        while( rowSource.isEmpty() )
        {
            if( dataMode == 2 )
            {
                byte colType = rowSource.getColumnType( rowSource.getPosition() );
                if( colType != 1 && colType != 2 )
                {
                    continue;
                }
            }

            Comparable key = null;
            if( refMap != null )
            {
                key = (Comparable)getGroupValue( false, groups.length - 1 );
            }

            if( refMap != null && refMap.containsKey( key ) )
            {
                color = (Color)refMap.get( key );
                setSeriesColor( color, colCount );
            }
            else if( isSeries )
            { // with colorFormula
                // defColor is the default for this index; when the formula returns the same value
                // the series keeps its default and no palette entry is written.
                int defColor = RDC.toCcColor( getPaletteColor( colCount ) );
                ccolor = evaluateColor( colCount );
                color = RDC.toJavaColor( ccolor );

                if( defColor != ccolor )
                {
                    setSeriesColor( color, colCount );
                } // else use default color

                if( refMap != null )
                {
                    // The formula result is stored under the group value, so this value keeps that
                    // color from now on.
                    refMap.put( key, RDC.toJavaColor( ccolor ) );
                }
            }
            else if( refMap != null )
            { // group name not found yet in this chart: add to hashMap
                color = getPaletteColor( chart.nextId() );
                refMap.put( key, color );
                setSeriesColor( color, colCount );
            }

            colCount++;
            if( dataMode == 0 )
            {
                break;
            }
        }
    }

    /**
     * Calculate Colors for two Groups
     */
    private void colorMultiLevel( HashMap refMap, boolean isSeries ) throws ReportException
    {
        // Colors the series of the inner group. defined lists inner keys in the order they got a
        // series index, so a key's index is defined.size() when first seen. In mode 2, secCount
        // restarts at each type 1 row, so the formula is evaluated with the position inside the
        // current outer group.
        int secCount = 0;
        Color color;
        Comparable key;
        ArrayList defined = new ArrayList();

        while( rowSource.isEmpty() )
        {
            if( dataMode == 2 )
            {
                byte colType = rowSource.getColumnType( rowSource.getPosition() );
                if( groups.length > 1 && colType == 1 )
                {
                    secCount = 0; // new series -> new color sequence
                }
                if( colType == 1 || colType == 2 )
                { } // ok
                else
                {
                    continue;
                }
            }

            key = (Comparable)getGroupValue( false, groups.length - 1 );

            // A stored color is used only the first time the key appears in this chart; later rows
            // with the same key change nothing.
            if( refMap != null && refMap.containsKey( key ) && !defined.contains( key ) )
            {
                color = (Color)refMap.get( key );
                setSeriesColor( color, defined.size() );
                defined.add( key );
            }
            else
            {
                color = null;
                if( isSeries )
                { // with colorFormula
                    color = RDC.toJavaColor( evaluateColor( secCount ) );
                }
                else if( refMap != null && !refMap.containsKey( key ) )
                { // group name not found yet in this chart: add to hashMap
                    // Without a formula, a key unknown to the map gets the next palette color; a
                    // key already in the map and already defined gets none.
                    color = getPaletteColor( chart.nextId() );
                }
                if( !defined.contains( key ) )
                {
                    setSeriesColor( color, defined.size() );
                    defined.add( key );
                    if( refMap != null )
                    { // group name not found yet in this chart
                        refMap.put( key, color );
                    }
                }
            }

            secCount++;
            if( dataMode == 0 )
            {
                break;
            }
        } // end while (loop for group column names)
    }

    /**
     * Calculate Colors for more than two Groups
     */
    private void colorFromFormula( boolean isFormula ) throws ReportException
    {
        // Used with no groups or more than two: each row's position is its series index, and the
        // formula color is written only when it differs from the default palette color. Without a
        // usable formula nothing is colored.
        if( !isFormula )
        {
            return; // do nothing
        }
        Color color;
        int ccolor;
        while( rowSource.isEmpty() )
        {
            int i = rowSource.getPosition();
            int defColor = RDC.toCcColor( getPaletteColor( i ) );
            ccolor = evaluateColor( i );
            color = RDC.toJavaColor( ccolor );
            if( defColor != ccolor )
            {
                setSeriesColor( color, i );
            } // else use default color
            if( dataMode == 0 )
            {
                break;
            }
        }
    }

    /**
     * Gets the color for a value out of the summary values, creates a prompt with this value and passes it to the
     * formula
     * 
     * @param index the index of the value
     * @return the defined color for index
     * @throws ReportException if the the operation was stopped
     */
    private int evaluateColor( int index ) throws ReportException
    { // value for colorFormula
        PromptField colorPrompt = new PromptField( engine );
        // Gantt charts use prompt type 15 and all others type 6, with a single discrete value
        // taken from the first summary at the current row.
        if( style instanceof GanttStyle )
        {
            colorPrompt.setPromptType( 15 );
        }
        else
        {
            colorPrompt.setPromptType( 6 );
        }
        colorPrompt.setAllowMultipleValues( false );
        try
        {
            colorPrompt.setDiscreteOrRangeType( 0 );
            colorPrompt.setPromptValue( summaryValues[0].getValue( rowSource.getPosition() ) );
        }
        catch( Exception e )
        {
            // Any failure while setting up the prompt becomes one ReportException, without the
            // original cause.
            throw ReportExceptionFactory.createExceptionForMessage( "[Chart] setting of color prompt invalid." );
        }

        int defColor = RDC.toCcColor( getPaletteColor( index ) );
        // The formula receives the default color of the index and may return it, another color, or
        // a negative number.
        defColor = Element.promptColor( engine, colorFormula, defColor, colorPrompt );

        // A result of -3, for example, selects getPaletteColor(3), the fourth color of the
        // sequence.
        if( defColor < 0 )
        {
            defColor = RDC.toCcColor( getPaletteColor( -defColor ) );
        } // a negative result is an index in the color sequence
        return defColor;
    }

    /**
     * Returns a color from the color sequence.
     */
    private Color getPaletteColor( int series )
    {
        // The index wraps around the sequence: with 8 colors, series 10 gives index 2.
        return colorSequence[series % colorSequence.length];
    }

    /**
     * Sets the color at the given index
     * 
     * @param color the color value
     * @param index the index value
     */
    private void setSeriesColor( Color color, int index )
    {
        // The color is stored at the series index in the palette that callers read through
        // getColorPalette.
        colorPalette.addColor( index, color );
    }

    public boolean isAllowEmpty()
    {
        return this.engine.isEnabled();
    }

    /**
     * Adds the x and y values (and for bubble series the z value) at the given index to the series. Missing values
     * are added as zero.
     */
    private static void addXYValues( boolean simpleXY, XYSeries series, ValueSeries[] summary, int index )
    {
        // With fewer than two summaries, x, y and z all come from the first summary; otherwise x
        // is summary 0, y summary 1 and z summary 2.
        int yIndex = 1;
        int zIndex = 2;
        if( summary.length < 2 )
        { // you need at least two values for a dataset
            yIndex = 0;
            zIndex = 0;
        }

        // ChartDataBuilder.toNumber converts the raw value, and a null result becomes 0, so a
        // point is still added.
        Number x = ChartDataBuilder.toNumber( summary[0].getValue( index ) );
        if( x == null )
        {
            x = new Double( 0 );
        }

        Number y = ChartDataBuilder.toNumber( summary[yIndex].getValue( index ) );
        if( y == null )
        {
            y = new Double( 0 );
        }

        if( simpleXY )
        {
            series.add( x, y );
        }
        else
        {
            Number z = ChartDataBuilder.toNumber( summary[zIndex].getValue( index ) ); // bubble size
            if( z == null )
            {
                z = new Double( 0 );
            }
            ( (BubbleSeries)series ).addZValue( x, y, z );
        }
    }

    private static void addTask( TaskSeries series, ValueSeries[] summary, String task, int index )
    {
        // Start and end come from summaries 0 and 1; a record with either one null adds no task.
        Date start = (Date)summary[0].getValue( index );
        Date end = (Date)summary[1].getValue( index );
        if( start != null && end != null )
        {
            // The dates are put in order, so a reversed range still gives a valid period; equal
            // dates are swapped too, which changes nothing.
            if( !start.before( end ) )
            { // the earlier date is the start of the period
                Date temp = start;
                start = end;
                end = temp;
            }
            Task ganttTask = new Task( task, new SimpleTimePeriod( start, end ) );
            if( summary.length > 2 )
            { // percent value also defined
                ganttTask.setPercentComplete( ChartDataBuilder.toDouble( summary[2].getValue( index ) ) );
            }
            series.add( ganttTask );
        }
    }

    /**
     * Calculates percentage of a certain value series.
     * 
     * @param sv the series to calculate
     * @param groupLevel the group level up to which the series value is summaries
     * @return a new ValueSeries object with the percent values, or the given series if it can't be instantiated
     */
    private ValueSeries computePercent( ValueSeries sv, int groupLevel )
    {
        int max = rowSource.getRowCount();
        ValueSeries vs = null;
        try
        {
            // A new empty series of the same class receives the percentages; if it can't be
            // created, the input series is returned unchanged.
            vs = sv.getClass().newInstance();
        }
        catch( Exception e )
        {
            BaseUtils.logError( "Cannot instance the Store class" );
            return sv;
        }

        double sum = 0;
        int i;
        for( i = 0; i < max; i++ )
        {
            // In mode 2, rows of column type 0 or above groupLevel are left out of both the sum
            // and the result; with two groups, types 1 and 2 count.
            if( dataMode == 2 )
            {
                byte colType = rowSource.getColumnType( i );
                if( colType == 0 || colType > groupLevel )
                {
                    continue;
                }
            }
            sum += ChartDataBuilder.toDouble( sv.getValue( i ) );
        }

        for( int j = 0; j < max; j++ )
        {
            if( dataMode == 2 )
            {
                byte colType = rowSource.getColumnType( j );
                if( colType == 0 || colType > groupLevel )
                {
                    continue;
                }
            }
            // Each value becomes its share of the sum times 100, so 25 of a sum of 200 gives 12.5.
            // A sum of 0 yields NaN or infinite values by double arithmetic.
            vs.store( new Double( ChartDataBuilder.toDouble( sv.getValue( j ) ) / sum * 100 ), j );
        }
        return vs;
    }

    @Override
    public void onRow( SummaryListener listener ) throws ReportException
    {
        //nothing to do here
    }

}

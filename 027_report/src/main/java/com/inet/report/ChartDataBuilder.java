/*
 * Turns report rows into chart data. initSummaries opens a row source over a row range, computes
 * summary values per row, per group block or as a grand total, and collects the distinct group
 * keys of each level. calcDoubleGroupSummaries reads one summary field from the report's own row
 * source instead. Both finish in calcDataset, which either writes x/y arrays into the chart or
 * fills the JFreeChart dataset passed to the constructor. The steps share state through fields:
 * summaryValues, valueLists, groups and the summarySorted/groupSorted flags. Row status decides
 * which rows become chart points: a status from 1 up to the level limit starts a new group block,
 * and status 0 continues the current block.
 */
package com.inet.report;

import com.inet.jfree.chart.NullComparable;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.category.IntervalCategoryDataset;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import com.inet.report.chart.jfree.GroupValue;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.BubbleSeries;
import com.inet.report.chart.jfree.data.ScatterDataset;
import com.inet.report.chart.jfree.data.ScatterPlotDataset;
import com.inet.report.chart.jfree.data.XYChartDataset;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.FieldList;
import com.inet.report.list.HandleList;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;
import com.inet.report.rowsource.DateValue;
import com.inet.report.rowsource.GroupSummaryKey;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.rowsource.StringSortKey;
import com.inet.report.rowsource.ValueComparator;

import java.sql.Time;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * This class implements the data retrieval for chart data.
 */
public final class ChartDataBuilder implements ChartDataSource
{

    /**
     * Object representing the null value in the value lists.
     */
    private static final NullComparable NULL_KEY = new NullComparable();

    // set once the summary values have been calculated by calcSummaryFields
    private boolean summarySorted = false;

    /**
     * Set when a group sorts by summary, meaning getSort() is 4. When both this and summarySorted
     * are true, getFieldValue serves summary fields from the precomputed arrays, and getGroupValue
     * returns the group summary as the key.
     */
    private boolean groupSorted = false;

    /**
     * Supplies the fields, groups, summary fields, style and series names, and receives the x/y
     * data and flags in the y-data path.
     */
    private final Chart chart;

    /**
     * Source of field values, report groups, group summaries, locale and engine; initSummaries
     * sets its chart flags while it runs and restores them afterwards.
     */
    private final ReportContext processor;

    /**
     * Either created by initSummaries over a row range, which clears it again in its finally
     * block, or taken from the report by calcDoubleGroupSummaries. getRowCount and getRowIndex
     * return 0 while it is null.
     */
    private transient RowSource rowSource;

    /**
     * Group levels of the chart, index 0 being the outer level; the array length selects the
     * branch of every dataset builder (0, 1 or 2 groups).
     */
    private Group[] groups;

    // 0: grand total, 1: for each record, 2: on change of group
    private int summaryMode = 2;

    /**
     * Defines how null values should be handled when retrieving data from the row source.
     */
    private final boolean ignoreNulls;

    // array of distinct values for each level
    HandleList valueLists;

    // summary values per summary field and row
    private Object[][] summaryValues;

    // summary values of the first group level per summary field and row
    private Object[][] groupSummaryValues;

    /**
     * Written by getGroupSummary; getFieldValue reads groupSummaryValues instead of summaryValues
     * while it is 0 and there is more than one group.
     */
    private int currentGroupIndex;

    /**
     * When null, calcDataset writes y data into the chart; otherwise the filled dataset replaces
     * this field.
     */
    private Dataset dataset;

    /**
     * Constructor
     * 
     * @param chart the chart to build the data for
     * @param processor the report context that delivers the values
     * @param inputDataset the dataset to fill, or null if the y data of the chart should be set
     */
    public ChartDataBuilder( Chart chart, final ReportContext processor, Dataset inputDataset )
    {
        // The processor is only stored here; no data is read until initSummaries or
        // calcDoubleGroupSummaries is called.
        this.chart = chart;
        this.processor = processor;
        this.dataset = inputDataset;

        // A chart without fields gets a fresh empty field list and group list, so later size() and
        // isEmpty() calls need no null check and no groups are built.
        if( chart.fieldList == null || chart.fieldList.isEmpty() )
        {
            chart.fieldList = new FieldList();
            chart.groupList = new ObjectList();
        }

        // Copies the chart's groups into an array in list order; a null group list leaves an empty
        // array.
        if( chart.groupList != null )
        {
            groups = new Group[chart.groupList.size()];
            for( int i = 0; i < groups.length; i++ )
            {
                groups[i] = (Group)chart.groupList.get( i );
            }
        }
        else
        {
            groups = new Group[0];
        }

        // The change type of the first summary field sets summaryMode for the whole chart; later
        // summary fields are not consulted.
        SummaryField[] summaryFields = chart.summaryFields;
        if( summaryFields != null && summaryFields.length > 0 )
        {
            summaryMode = summaryFields[0].changeType;
            // "On change of" with no grouping field cannot form groups, so the mode falls back to
            // 1. Every summary field of the chart is rewritten to change type 1 as well, which
            // changes the chart itself and not just this builder.
            if( chart.fieldList.isEmpty() && summaryMode == 2 )
            {
                // if there are no values don't force group calculation
                ReportViewerSupport.logError( "By option \"On Change Of\" must be specified at least one field" );
                summaryMode = 1;
                for( int i = 0; i < summaryFields.length; i++ )
                {
                    summaryFields[i].changeType = 1;
                }
            }
        }
        // Read once; every value lookup through getValueAt passes this flag to the row source.
        ignoreNulls = processor.isIgnoreNulls();
    }

    /**
     * @see com.inet.report.ChartDataSource#setRowSource(com.inet.report.rowsource.RowSource)
     */
    public final void setRowSource( RowSource source )
    {
        rowSource = source;
    }

    /**
     * @see com.inet.report.ChartDataSource#getRowSource()
     */
    public final RowSource getRowSource()
    {
        return rowSource;
    }

    /**
     * Returns the dataset of this builder.
     * 
     * @return the dataset
     */
    final Dataset getDataset()
    {
        return dataset;
    }

    /**
     * Gets the value from the current row of the row source at the index of the supplied DatabaseField. The
     * DatabaseField needs to be resolved against the rowSource, otherwise the returned result is undefined!
     * 
     * @param index the index, as returned by field.getIndex().
     * @return the current value
     * @throws ReportException thrown when database pulled failed
     */
    final Object getValueAt( int index ) throws ReportException
    {
        // The index must come from the same row source, as resolved by
        // processor.resolveFieldIndex; getFieldValue caches it in field.sourceIndex.
        return rowSource.getValue( index, ignoreNulls );
    }

    /**
     * Returns the row count.
     * 
     * @return the row count
     */
    public final int getRowCount()
    {
        if( rowSource == null )
        {
            return 0;
        }
        return rowSource.getRowCount();
    }

    /**
     * Returns the 1-based index of the current row.
     * 
     * @return the current row.
     */
    public final int getRowIndex()
    {
        if( rowSource == null )
        {
            return 0;
        }
        // The row source counts from 0, so row 0 is reported as 1. moveRowSource subtracts 1
        // again, so moveRowSource(getRowIndex()) stays on the same row.
        return rowSource.getCurrentRow() + 1;
    }

    /**
     * @see com.inet.report.ChartDataSource#isSortable()
     */
    public final boolean isSortable()
    {
        return false;
    }

    /**
     * @see com.inet.report.ChartDataSource#isSummaryEnabled()
     */
    public final boolean isSummaryEnabled()
    {
        return true;
    }

    /**
     * @see com.inet.report.ChartDataSource#isCrossTab()
     */
    public final boolean isCrossTab()
    {
        return false;
    }

    /**
     * @see com.inet.report.ChartDataSource#isFirstPass()
     */
    public final boolean isFirstPass()
    {
        return false;
    }

    /**
     * @see com.inet.report.ChartDataSource#isRecalculating()
     */
    public final boolean isRecalculating()
    {
        return false;
    }

    /**
     * @see com.inet.report.ChartDataSource#createOrderList()
     */
    public final IntList createOrderList()
    {
        // No ordering is produced; an empty list with capacity 0 is returned.
        return new IntList( 0 );
    }

    /**
     * @see com.inet.report.ChartDataSource#createNode(int, java.lang.StringBuffer, boolean, java.lang.Object)
     */
    public final SortColumn createNode( int positionInList, StringBuffer key, boolean isGroupData, Object value )
    {
        return null;
    }

    /**
     * @see com.inet.report.ChartDataSource#appendValue(java.lang.Object, int, java.lang.StringBuffer)
     */
    public final void appendValue( final Object value, int size, StringBuffer key ) throws ReportException
    {
        // nothing to do
    }

    /**
     * @see com.inet.report.ChartDataSource#isDetailBased()
     */
    public final boolean isDetailBased()
    {
        return false;
    }

    /**
     * @see com.inet.report.ChartDataSource#getGroupValue(boolean, int)
     */
    public final Object getGroupValue( boolean returnDefaultValues, int groupIdx ) throws ReportException
    {
        // An out-of-range index is only logged; the array access that follows still uses it.
        if( groupIdx < 0 || groupIdx >= groups.length )
        {
            ReportViewerSupport.logWarning( "Groups in this Chart may not have been initialized" );
        }
        Group group = groups[groupIdx];
        Object result = null;
        // Groups with an original field, such as date groupings, produce a DateValue key. It holds
        // a group key computed from the print-section setting and the original value, the value of
        // the group field for display, and the original value as a Date.
        if( group.originalField != null )
        {
            Object keyValue = getFieldValue( returnDefaultValues, group.originalField );
            if( keyValue != null )
            {
                DateValue summaryKey = new DateValue();
                summaryKey.setGroupKey( FormulaErrors.calcGroupKey( group.getSectionWillBePrinted(), keyValue ) );

                summaryKey.setFieldValue( getFieldValue( returnDefaultValues, group.field ) );
                // setDate needs a java.util.Date, so numbers and strings are first converted
                // through FormulaErrors.toDate. A null original value leaves the result null.
                if( keyValue instanceof Number || keyValue instanceof String )
                {
                    keyValue = FormulaErrors.toDate( keyValue );
                }

                summaryKey.setDate( (java.util.Date)keyValue );
                result = summaryKey;
            }
        }
        else
        {
            result = getFieldValue( returnDefaultValues, group.field );
        }

        // String keys are wrapped in StringSortKey; formatValue later turns such a key back into
        // its text.
        if( result instanceof String )
        {
            StringSortKey key = new StringSortKey();
            key.setText( (String)result );
            result = key;
        }

        // Sort direction 3 hands the whole lookup to the processor and discards the value computed
        // above.
        int groupSort = group.resolveSortDirection();
        if( groupSort == 3 )
        {
            return processor.resolveGroupValue( group );
        }
        else
        {
            // Only when the summaries have been computed and a group sorts by summary is the key
            // replaced by the group summary value.
            if( groupSort == 4 && summarySorted && groupSorted )
            {
                // when the summary is code based, the key for a group is the
                // summary value
                return getGroupSummary( group, groupIdx, result );
            }
        }

        // With sort direction 2 the key is converted together with the current 1-based row index.
        if( groupSort == 2 )
        {
            result = ReportContext.convertValue( result, getRowIndex() );
        }

        return result;
    }

    /**
     * @see com.inet.report.ChartDataSource#toComparable(java.lang.Object, int)
     */
    public final Comparable toComparable( Object vobject, int groupIdx )
    {
        // GroupValue keys already carry their resolved name and are returned as they are.
        if( vobject instanceof GroupValue )
        {
            return (GroupValue)vobject;
        }
        Object value = vobject;
        if( value instanceof GroupSummaryKey )
        {
            GroupSummaryKey gsk = (GroupSummaryKey)value;
            // The bucket that collects the remaining groups is labelled with the "other" name of
            // the group's BySummaryOrder; every other summary key is replaced by its wrapped
            // value.
            if( gsk.isOther() )
            {
                value = getBySummaryOrderOf( groupIdx ).getOtherName();
            }
            else
            {
                value = gsk.getValue();
            }
        }

        if( value instanceof OriginalSortKey )
        {
            value = ( (OriginalSortKey)value ).getValue();
        }

        // Null markers are returned unchanged; every other value is turned into its formatted
        // string, so two keys with equal text compare equal.
        if( value instanceof NullComparable )
        {
            return (NullComparable)value;
        }
        return formatValue( value );
    }

    /**
     * @see com.inet.report.ChartDataSource#addGroupValue(java.lang.Object, int, java.lang.StringBuffer,
     *      java.lang.StringBuffer)
     */
    public final Object addGroupValue( Object groupKey, int level, StringBuffer longKey, StringBuffer shortKey )
            throws ReportException
    {
        // The level lists are created on first use; their number is not fixed by the group count,
        // because calcSingleSummaryFields uses one level per summary field.
        if( valueLists == null )
        {
            valueLists = new HandleList( groups.length );
        }
        // Example: level 2 with no lists yet adds empty lists for levels 0, 1 and 2, so get(level)
        // below always succeeds.
        if( valueLists.size() <= level )
        {
            for( int i = valueLists.size(); i <= level; i++ )
            {
                valueLists.add( new ObjectList() );
            }
        }

        ObjectList firstAddedValueList = valueLists.get( level );
        Object newKey = groupKey;

        // Custom group names are only wrapped when a dataset is being filled; in the y-data path
        // getXData formats the raw keys instead.
        if( dataset != null && groups != null && groups.length > level && hasCustomGroupName( level ) )
        {
            newKey = new GroupValue( this, groupKey, level );
        }

        // Null is stored as NULL_KEY so the list can hold and later find the null group;
        // wrapGroupValue and calcYData make the same substitution before their lookups.
        if( newKey == null )
        {
            newKey = NULL_KEY;
        }

        // Each level list keeps its keys in first-seen order and drops duplicates. The possibly
        // wrapped key is returned so callers can set its sequence.
        if( !firstAddedValueList.contains( newKey ) )
        {
            firstAddedValueList.add( newKey );
        }

        return newKey;
    }

    /**
     * @see com.inet.report.ChartDataSource#throwError(java.lang.String, java.lang.Throwable)
     */
    public final void throwError( String errorKey, Throwable e ) throws ReportException
    {
        // Never returns normally; the error key and cause are turned into a ReportException of the
        // processor's engine.
        throw ReportExceptionFactory.createReportExceptionCause( processor.getEngine(), errorKey, e );
    }

    /**
     * @see com.inet.report.ChartDataSource#getGroupType(int)
     */
    public final int getGroupType( int index )
    {
        return groups[index].resolveSortDirection();
    }

    /**
     * @see com.inet.report.ChartDataSource#getValidGroupCount()
     */
    public final int getValidGroupCount()
    {
        // Only a null array is reported; an empty array yields 0 without a warning.
        if( groups == null )
        {
            ReportViewerSupport.logWarning( "validGroupsAreaPairs may not have been initialized" );
            return 0;
        }
        return groups.length;
    }

    /**
     * @see com.inet.report.ChartDataSource#getValidGroup(int)
     */
    public final Group getValidGroup( int index )
    {
        // Invalid indexes are logged and return null instead of throwing, unlike
        // getBySummaryOrderOf.
        if( index < 0 || index >= getValidGroupCount() )
        {
            ReportViewerSupport.logWarning( "wrong 'index' for validGroupsAreaPairs" );
            return null;
        }
        return groups[index];
    }

    /**
     * @see com.inet.report.ChartDataSource#isGroupSkipped(int)
     */
    public final boolean isGroupSkipped( int groupIdx )
    {
        return false;
    }

    /**
     * Used by toComparable to label the "other" bucket; an invalid index or missing groups raise
     * an exception.
     */
    private BySummaryOrder getBySummaryOrderOf( int groupIdx )
    {
        if( groups == null || groupIdx < 0 || groupIdx >= groups.length )
        {
            throw ExceptionFactory.argumentIsEmptyException( processor.getEngine(), "BySummaryOrder not exist" );
        }
        return groups[groupIdx].getBySummaryOrder();
    }

    /**
     * @see com.inet.report.ChartDataSource#hasCustomGroupName(int)
     */
    public final boolean hasCustomGroupName( int groupIdx )
    {
        // A non-zero customize setting means the group's keys are shown through GroupValue
        // objects, built in addGroupValue and wrapGroupValue.
        if( groups[groupIdx].getCustomizeGroupNameField() != 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * @see com.inet.report.ChartDataSource#getFieldLevel(int)
     */
    public final int getFieldLevel( int level ) throws ReportException
    {
        return processor.getFieldLevel( level );
    }

    /**
     * @see com.inet.report.ChartDataSource#isChanged()
     */
    public final boolean isChanged()
    {
        // Becomes true once calcSummaryFields has run and stays true.
        return summarySorted;
    }

    /*
     * @see com.inet.report.ChartDataSource#moveRowSource(int)
     */
    public final void moveRowSource( final int newRow )
    {
        // Takes a 1-based row. moveRowSource(0) moves the source to -1, in front of the first row,
        // which the nextRow() loops in the summary calculations rely on; moveRowSource(1) moves to
        // row 0.
        if( rowSource != null )
        {
            rowSource.moveTo( newRow - 1 );
        }
    }

    /*
     * @see com.inet.report.ChartDataSource#onRowChange(int, int, int, int)
     */
    public final void onRowChange( int level, int maxCounterValue, int currentGroup, int currentDetail )
    {

    }

    /**
     * @see com.inet.report.ChartDataSource#getSummaryCount()
     */
    public final int getSummaryCount()
    {
        return 0;
    }

    /**
     * @see com.inet.report.ChartDataSource#getLevelCount(int)
     */
    public final int getLevelCount( int level ) throws ReportException
    {
        return 0;
    }

    /**
     * @see com.inet.report.ChartDataSource#addSummaryRow(int, GroupSummaryKey, int, int, boolean, int)
     */
    public final void addSummaryRow( int groupIndex, GroupSummaryKey key, int groupStartIndex, int groupEndIndex,
            boolean accepted, int summaryFieldIndex )
    {
        // If accepted, the summary order's cache is replaced by a new array whose length is the
        // summaryFieldIndex argument. The row range is recorded whether or not the row was
        // accepted.
        BySummaryOrder bySummaryOrder = groups[groupIndex].getBySummaryOrder();
        if( accepted )
        {
            bySummaryOrder.cachedValues = new Object[summaryFieldIndex];
        }
        bySummaryOrder.addRow( key, groupStartIndex, groupEndIndex );
    }

    /**
     * @see com.inet.report.ChartDataSource#getNullValue(int)
     */
    public final Object getNullValue( int level ) throws ReportException
    {
        return null;
    }

    /**
     * Computes summaries for the rows from startRow to endRow and fills the chart or dataset. This
     * object is registered in the processor as the active chart data while the computation runs.
     */
    final void initSummaries( int startRow, int endRow ) throws ReportException
    {
        processor.chartRunning = true;
        processor.activeChartData = this;
        // The processor's keepRowSources flag is switched off for the duration and restored in the
        // finally block, even if an exception occurs.
        boolean store = processor.keepRowSources;
        processor.keepRowSources = false;
        try
        {
            // Groups must exist before the row source is created, because the factory receives
            // this builder as its data source.
            initGroups();
            rowSource = RowSourceFactory.create( processor.getRowSource(), this, true, startRow, endRow );
            rowSource.processRow();

            // Each mode fills summaryValues with one entry per row; only the grouping differs.
            switch ( summaryMode )
            {
                case 1:
                    calcSingleSummaryFields();
                    break;
                // With a level limit of 0 no row status ends a block, so each summary is computed
                // over all rows and written to every row. The single key 1 gives level 0 exactly
                // one category. Example: 5 rows with a sum of 40 gives 40 in all 5 entries.
                case 0:
                    calcSummaryFields( chart.summaryFields, 0, true );
                    addGroupValue( new Integer( 1 ), 0, null, null );
                    break;
                // Blocks break at any group change of levels 1 through the group count, so every
                // row of a group holds that group's summary.
                case 2:
                    calcSummaryFields( chart.summaryFields, groups.length, true );
                    break;
                default:
                    break;
            }

            // Returns to the first row before any second pass or dataset build reads the current
            // row.
            moveRowSource( 1 );
            // When groups sort by summary, the summaries are computed a second time. The collected
            // keys are dropped, because group keys are now derived from summary values.
            if( groupSorted && summarySorted )
            {
                valueLists = null;
                // With nested groups, the summary fields of the outer group's summary order are
                // computed with level limit 1, giving one block per outer group. They go into
                // groupSummaryValues, because alwaysUseCalc is false.
                if( groups.length > 1 )
                {
                    BySummaryOrder second = groups[0].getBySummaryOrder();
                    if( second != null )
                    {
                        SummaryField[] firstSummaryArray = new SummaryField[second.getSummaryFieldCount()];
                        for( int i = 0; i < firstSummaryArray.length; i++ )
                        {
                            firstSummaryArray[i] = second.getSummaryField( i );
                        }
                        calcSummaryFields( firstSummaryArray, 1, false );
                    }
                }

                rowSource.processRow();

                // Recomputes the chart's own summaries now that summarySorted is set, so summary
                // fields inside them are read from the precomputed arrays.
                calcSummaryFields( chart.summaryFields, groups.length, true );
            }

            calcDataset( 0, false );
        }
        finally
        {
            // The row source and per-row summaries are released and the processor flags restored
            // on every exit. Only the chart data or dataset built by calcDataset remains.
            rowSource = null;
            summaryValues = null;
            processor.chartRunning = false;
            processor.activeChartData = null;
            processor.keepRowSources = store;
        }
    }

    /**
     * Builds data for a chart whose first field is a summary field of a report group. The row
     * range is taken from the report's own row source, and the processor state is restored
     * afterwards.
     */
    final void calcDoubleGroupSummaries( int startRow, int endRow ) throws ReportException
    {
        // The first chart field must be a SummaryField; a different type fails with a
        // ClassCastException.
        SummaryField summField = (SummaryField)chart.fieldList.get( 0 );
        int oldSL = processor.saveState();
        try
        {
            // The report's own row source is used, so the row positions read below are absolute
            // record indexes.
            rowSource = processor.getRowSource();
            if( chart.getIsDoubleGroup() )
            {
                // For a double-group chart the outer group is the last report group that has a
                // field and comes before the summary's group. Example: report groups A, one
                // without a field, B, C with the summary on C gives groups B and C. If C were
                // first, only C remains.
                Group firstGroup = summField.getGroup();
                if( firstGroup == null )
                {
                    throw ReportExceptionFactory.createReportException( processor.getEngine(),
                                                                        "The SummaryField has no group" );
                }
                Group secondGroup = null;

                // the last report group with a field before the group of the summary field
                for( int i = 0; i < processor.reportGroups.length; i++ )
                {
                    if( processor.reportGroups[i].field == null )
                    {
                        continue;
                    }
                    if( firstGroup.equals( processor.reportGroups[i] ) )
                    {
                        break;
                    }
                    secondGroup = processor.reportGroups[i];
                }

                if( secondGroup != null )
                {
                    this.groups = new Group[2];
                    this.groups[0] = secondGroup;
                    this.groups[1] = firstGroup;
                }
                else
                {
                    this.groups = new Group[1];
                    this.groups[0] = firstGroup;
                }
            }
            else
            {
                Group firstGroup = summField.getGroup();
                if( firstGroup == null )
                {
                    throw ReportExceptionFactory.createReportException( processor.getEngine(),
                                                                        "The SummaryField has no group" );
                }

                this.groups = new Group[1];
                this.groups[0] = firstGroup;
            }

            // The chart's group list is rebuilt from the groups chosen here, replacing whatever it
            // held.
            this.chart.groupList = new ObjectList( 2 );
            if( groups != null && groups.length != 0 )
            {
                for( int i = 0; i < groups.length; i++ )
                {
                    // A group sorting by summary turns on both flags at once; here no
                    // precomputation step sets summarySorted.
                    if( groups[i].getSort() == 4 )
                    {
                        groupSorted = true;
                        summarySorted = true;
                    }
                    this.chart.groupList.add( groups[i] );
                }
            }

            // Clamps the range to the existing records. Example: start -3, end 100 and 50 records
            // read rows 0 to 49, giving a capacity of 50.
            int startRowIdx = startRow > 0 ? startRow : 0;
            int endRowIdx = endRow < processor.getRecordCount() - 1 ? endRow : processor.getRecordCount() - 1;
            int capacity = endRowIdx - startRowIdx + 1;

            // Only one series is built here, holding the summary value of each row in the clamped
            // range.
            this.summaryValues = new Object[1][capacity];

            for( int i = 0; i < capacity; i++ )
            {
                int rowIndex = i + startRowIdx;
                // Positions the report's row source at the absolute record, so the summary and
                // group values below are those of that record.
                processor.getRowSource().moveTo( rowIndex );

                summaryValues[0][i] = processor.getFieldValue( false, summField );
                for( int ii = 0; ii < groups.length; ii++ )
                {
                    // Each level collects its distinct keys; wrapped keys remember the absolute
                    // row as their sequence so their names can be resolved later.
                    Object newKey = addGroupValue( getGroupValue( false, ii ), ii, null, null );
                    if( newKey instanceof GroupValue )
                    {
                        ( (GroupValue)newKey ).setSequence( rowIndex );
                    }
                }
            }

            // Row statuses are looked up at index plus startRowIdx, because summaryValues starts
            // at that record.
            calcDataset( startRowIdx, true );
        }
        finally
        {
            // Runs even on failure, so the report continues from the state saved before the chart
            // read its rows.
            processor.restoreState( oldSL );
        }

    }

    /**
     * Creates the groups from the chart fields if needed and resets the summary sort caches.
     */
    private void initGroups()
    {
        // With no groups but with chart fields, one group is created per field, in field order.
        if( groups == null )
        {
            groups = new Group[0];
        }
        if( groups.length == 0 && !chart.fieldList.isEmpty() )
        {
            groups = new Group[chart.fieldList.size()];
            for( int i = 0; i < groups.length; i++ )
            {
                Group group = new Group( processor.getEngine() );
                group.setGroupType( 1 );
                group.setField( chart.fieldList.get( i ) );
                groups[i] = group;
            }
        }
        for( int i = 0; i < groups.length; i++ )
        {
            Group group = groups[i];
            // Groups sorting by summary mark groupSorted, and their cached summary values are
            // cleared so results from an earlier run are not reused.
            if( group.getSort() == 4 && group.bySummaryOrder != null )
            {
                groupSorted = true;
                group.bySummaryOrder.cachedValues = null;
            }
            // For data type 44 each group's field is reset to the chart field at the same index,
            // so the field list must be at least as long as the group array.
            if( chart.getDataType() == 44 )
            {
                group.setField( chart.fieldList.get( i ) );
            }
        }
    }

    /**
     * @see com.inet.report.ChartDataSource#getFieldValue(boolean, Field)
     */
    public final Object getFieldValue( boolean returnDefaultValues, Field field ) throws ReportException
    {
        try
        {
            // A null field falls through to the final return of null.
            if( field != null )
            {
                switch ( field.type )
                {
                    case 11:
                    {
                        // Summary fields are served from the precomputed arrays once both flags
                        // are set. Their position in chart.summaryFields is resolved once and
                        // cached in the field, and the current row selects the entry.
                        if( summarySorted && groupSorted )
                        {
                            int index = field.sourceIndex;
                            if( index < 0 )
                            {
                                field.sourceIndex = index = getChartSourceIndex2( field );
                            }

                            if( summaryValues != null && summaryValues[index] != null )
                            {
                                // While getGroupSummary works on the outer level of nested groups,
                                // the outer-level summaries from groupSummaryValues are returned.
                                if( groups.length > 1 && currentGroupIndex == 0 )
                                {
                                    return groupSummaryValues[index][rowSource.getCurrentRow()];
                                }
                                return summaryValues[index][rowSource.getCurrentRow()];
                            }
                            return null;
                        }
                        return processor.getFieldValue( returnDefaultValues, field );
                    }
                    case 13:
                        // Formula fields are evaluated against the processor's current state, not
                        // read from the row source.
                        FormulaField ff = (FormulaField)field;
                        return ff.evaluate( processor, null, null );
                    case 14:
                        break;
                    case 16:
                        return ( (PromptField)field ).getValue();
                    case 17:
                        // without a row source the SQL expression is returned as text
                        if( rowSource == null )
                        {
                            return '(' + ( (SQLField)field ).sqlText + ')';
                        }
                        break;
                    default:
                        return null;
                }

                // Database fields and SQL fields with a row source are read by source index. The
                // index is resolved once through the processor and cached on the field.
                int index = field.sourceIndex;
                if( index < 0 )
                {
                    field.sourceIndex = index = processor.resolveFieldIndex( field );
                }

                return getValueAt( index );
            }
        }
        catch( CancelException e )
        {
            // Cancellation is passed on unchanged instead of being turned into an error value
            // below.
            throw e;
        }
        catch( Throwable e )
        {
            // When default values are requested the failure is thrown as a wrapped
            // ReportException. Otherwise it is logged, stored in the engine and its message
            // returned in place of the value, so a String can reach the chart data.
            if( returnDefaultValues )
            {
                throw ReportExceptionFactory.createWrapException( processor.getEngine(), e );
            }
            ReportViewerSupport.logTrace( e );
            processor.getEngine().setErrorMsg( e.getMessage() );

            return processor.getEngine().getErrorMsg();
        }

        return null;
    }

    /**
     * Computes one summary per block of rows and writes it into every row of the block. Blocks end
     * at rows whose status is 1 to maxLevel. alwaysUseCalc selects summaryValues, or
     * groupSummaryValues for the outer-group pass.
     */
    private void calcSummaryFields( SummaryField[] summaryFields, int maxLevel, boolean alwaysUseCalc )
            throws ReportException
    {
        if( summaryFields == null )
        {
            summaryFields = new SummaryField[0];
        }

        // Sizes the result by the current row source, so it must be set before this call.
        final int rowCount = getRowCount();
        final int summarySize = summaryFields.length;

        try
        {
            // The chosen target array is always replaced, even when no summary gets computed; too
            // little memory is reported as a ReportException.
            if( alwaysUseCalc )
            {
                summaryValues = new Object[summarySize][rowCount];
            }
            else
            {
                groupSummaryValues = new Object[summarySize][rowCount];
            }
        }
        catch( OutOfMemoryError e )
        {
            throw ReportExceptionFactory.createReportExceptionCause( processor.getEngine(),
                                                                     "Not enough memory for calcSummaryFields", e );
        }

        // With no rows the empty arrays remain and summarySorted is not set, because this returns
        // before the end of the method.
        if( rowCount == 0 )
        {
            return;
        }

        SummaryField summaryField;

        // build value array for summary fields and calculate the summaries per group block
        Object[] rawValues = new Object[rowCount];
        Object[] optionalRaw = null;
        for( int i = 0; i < summarySize; i++ )
        {
            summaryField = summaryFields[i];
            // Fields computed by the database or not in use are skipped; their entries stay null,
            // which fillNullValues later turns into 0.0 in the y-data path.
            if( summaryField.isExecutableOnDatabase() || !summaryField.isUsed() )
            {
                continue;
            }
            Field field = summaryField.getField();
            Field field2nd = summaryField.field2nd;
            // Only fields with a database, formula or SQL field as primary or second field are
            // summarised here. An SQL field additionally needs a value type accepted by
            // isDatabaseCommand.
            if( !( field instanceof DatabaseField || field2nd instanceof DatabaseField || field instanceof FormulaField
                    || field2nd instanceof FormulaField || field instanceof SQLField || field2nd instanceof SQLField )
                || field instanceof SQLField && !ReportViewerSupport.isDatabaseCommand( field.getValueType() )
                || field2nd instanceof SQLField && !ReportViewerSupport.isDatabaseCommand( field2nd.getValueType() ) )
            {
                continue;
            }
            if( field == null )
            {
                continue;
            }
            // The buffer for the second field is created the first time it is needed and reused
            // for later fields; rawValues is likewise shared and overwritten per field.
            if( field2nd != null && optionalRaw == null )
            {
                optionalRaw = new Object[rowCount];
            }
            int type = summaryField.summaryOperation;

            // read the raw values of all rows
            moveRowSource( 0 );
            // The loop relies on moveRowSource(0) placing the source before the first row, so
            // every row from 0 is read exactly once.
            while( rowSource.nextRow() )
            {
                int index = getRowIndex() - 1;
                rawValues[index] = getFieldValue( false, field );
                if( field2nd != null )
                {
                    optionalRaw[index] = getFieldValue( false, field2nd );
                }
            }

            int lastPos;
            // Example with 6 rows, maxLevel 1 and statuses 1,0,0,2,1,0: from row 0 the scan skips
            // rows 1 and 2 (status 0) and row 3 (status 2 is above 1), and stops at row 4. The
            // blocks are rows 0–3 and rows 4–5.
            for( int start = 0; start < rowCount; start = lastPos )
            {
                // calculate blocks of given group level
                lastPos = start + 1;
                while( lastPos < rowCount )
                {
                    if( rowSource.getRowStatus( lastPos ) == 0 || rowSource.getRowStatus( lastPos ) > maxLevel )
                    {
                        lastPos++;
                    }
                    else
                    {
                        break;
                    }
                }
                // The calculator receives the whole raw array with the block bounds, as start
                // inclusive and lastPos exclusive, plus the field's nth-value setting.
                Object result = processor.summaries.calculator.calculate( type, rawValues, optionalRaw, start, lastPos,
                                                                          summaryField.summaryNth );
                if( alwaysUseCalc )
                {
                    Arrays.fill( summaryValues[i], start, lastPos, result );
                }
                else
                {
                    Arrays.fill( groupSummaryValues[i], start, lastPos, result );
                }
            }

        }

        // Marks summaries as available and places the source in front of the first row again.
        summarySorted = true;
        moveRowSource( 0 );
    }

    /**
     * Per-record mode: each summary field keeps the raw value of every row, without block
     * calculation and without the field-type filter of calcSummaryFields.
     */
    private void calcSingleSummaryFields() throws ReportException
    {
        SummaryField[] summaryFields = chart.summaryFields;
        if( summaryFields == null )
        {
            summaryFields = new SummaryField[0];
        }

        final int rowCount = getRowCount();
        final int summarySize = summaryFields.length;

        try
        {
            summaryValues = new Object[summarySize][rowCount];
        }
        catch( OutOfMemoryError e )
        {
            throw ReportExceptionFactory.createReportExceptionCause( processor.getEngine(),
                                                                     "Not enough memory for calcSummaryFields", e );
        }

        if( rowCount == 0 )
        {
            return;
        }

        SummaryField summaryField;

        for( int i = 0; i < summarySize; i++ )
        {
            // build value array for summary fields
            summaryField = summaryFields[i];
            if( summaryField.isExecutableOnDatabase() || !summaryField.isUsed() )
            {
                continue;
            }

            Field field = summaryField.getField();

            moveRowSource( 0 );
            while( rowSource.nextRow() )
            {
                // Values are stored by the source's 0-based row, so summaryValues[i][r] belongs to
                // row r.
                summaryValues[i][rowSource.getCurrentRow()] = getFieldValue( false, field );
                // Row numbers become the category keys; summary field i fills level list i, so
                // each field gets its own list of row numbers.
                addGroupValue( new Integer( rowSource.getCurrentRow() ), i, null, null );
            }
        }
        moveRowSource( 0 );
    }

    /**
     * Replaces every null summary entry in place with a shared Double 0.0, so later numeric
     * conversion gives 0 for skipped fields or empty values.
     */
    private void fillNullValues()
    {
        if( summaryValues == null )
        {
            return;
        }
        Double nullValue = new Double( 0.0 );
        for( int i = 0; i < summaryValues.length; i++ )
        {
            Object[] values = summaryValues[i];
            if( values == null )
            {
                continue;
            }
            for( int j = 0; j < values.length; j++ )
            {
                if( values[j] == null )
                {
                    values[j] = nullValue;
                }
            }
        }
    }

    /**
     * Calculates the chart data, either as y data of the chart or as dataset.
     */
    private void calcDataset( int startRow, boolean doubleGroup ) throws ReportException
    {
        if( dataset == null )
        {
            calcYData( startRow, doubleGroup );
        }
        else
        {
            dataset = buildDataset( startRow, doubleGroup );
        }
    }

    /**
     * Calculates the x and y data of the chart.
     */
    private void calcYData( int startRow, boolean doubleGroup ) throws ReportException
    {
        // Builds the chart's y values, the x labels and optional cell flags from summaryValues and
        // valueLists; both are needed, otherwise empty data is set.
        double[][] yData = null;
        if( summaryValues != null && valueLists != null )
        {
            fillNullValues();

            int mask = 0;
            boolean[][] flags = null;
            int maxLevel = 0;
            // For double-group data the level limit is the 1-based position of the inner group
            // among the report groups that have a field. Otherwise it is 1 for a grand total and
            // the group count in the other modes.
            if( doubleGroup )
            {
                Group scrollGroup = groups[groups.length - 1];
                Group[] allGroups = processor.reportGroups;

                maxLevel = indexOfGroup( scrollGroup, allGroups );
            }
            else
            {
                maxLevel = summaryMode == 0 ? 1 : groups.length;
            }

            // With fewer than two groups each summary field becomes one series. It keeps the entry
            // of every block-start row, or every entry in per-record mode. Example: statuses 1,0,1
            // with limit 1 keep rows 0 and 2.
            if( groups.length < 2 )
            {
                yData = new double[summaryValues.length][];
                // one series per summary field
                for( int i = 0; i < summaryValues.length; i++ )
                {
                    // create filtered summary value array
                    ObjectList yList = new ObjectList( valueLists.get( 0 ).size() );
                    // Row statuses are looked up at j + startRow, because summaryValues may begin
                    // at a later record of the row source.
                    for( int j = 0; j < summaryValues[i].length; j++ )
                    {
                        byte status = rowSource.getRowStatus( j + startRow );
                        if( ( status != 0 && status <= maxLevel ) || summaryMode == 1 )
                        {
                            yList.add( summaryValues[i][j] );
                        }
                    }

                    yData[i] = new double[yList.size()];
                    for( int j = 0; j < yList.size(); j++ )
                    {
                        yData[i][j] = toDouble( yList.get( j ) );
                    }
                    // Percentages are only applied for fields of type 14 or 13 whose show-percent
                    // option is set, and they are taken over the kept values only.
                    if( chart.summaryFields != null && chart.summaryFields.length > i )
                    {
                        if( chart.summaryFields[i].getField() != null )
                        {
                            if( ( chart.summaryFields[i].getField().type == 14
                                    || chart.summaryFields[i].getField().type == 13 )
                                    && chart.summaryFields[i].getShowPercentVal() )
                            {
                                yData[i] = toPercentages( yData[i], false, 0, 0 );
                            }
                        }
                    }
                }
            }

            // create a 2-dimensional array for double group
            else
            {
                // sort the values of the second group level
                ObjectList innerLevel = sortGroupValues( valueLists.get( 1 ) );
                // Level 1 is replaced by its sorted copy; with exactly two level lists the sorted
                // list lands back at index 1.
                valueLists.removeAt( 1 );
                valueLists.add( innerLevel );

                // One row per inner key and one column per outer key; only the first summary field
                // is charted. Cells without data stay 0.
                yData = new double[valueLists.get( 1 ).size()][valueLists.get( 0 ).size()];
                double[] values = new double[summaryValues[0].length];
                for( int i = 0; i < values.length; i++ )
                {
                    values[i] = toDouble( summaryValues[0][i] );
                }
                // Here the percentage total includes only block-start rows within the level limit.
                if( chart.summaryFields != null && chart.summaryFields.length > 0 )
                {
                    if( chart.summaryFields[0].getField() != null )
                    {
                        if( ( chart.summaryFields[0].getField().type == 14 || chart.summaryFields[0].getField().type == 13 )
                                && chart.summaryFields[0].getShowPercentVal() )
                        {
                            values = toPercentages( values, true, maxLevel, startRow );
                        }
                    }
                }

                // For these styles a flag matrix records which cells received a value, so cells
                // left at 0 can be told apart from cells that were never written.
                int styl = chart.getStyle();
                if( styl == 266 || styl == 269 || styl == 268 || styl == 271 || styl == 267 || styl == 270 )
                {
                    mask = 1;
                    flags = new boolean[valueLists.get( 1 ).size()][valueLists.get( 0 ).size()];
                }

                // Each block-start row is visited again: the source moves there, its outer and
                // inner keys are read and looked up in the level lists, and its value is stored in
                // that cell.
                for( int i = 0; i < values.length; i++ )
                {
                    byte status = rowSource.getRowStatus( i + startRow );
                    if( status == 0 || status > maxLevel )
                    {
                        continue;
                    }
                    rowSource.moveTo( i + startRow );
                    int outerPos, innerPos;

                    // Null keys are looked up as NULL_KEY, matching how addGroupValue stored them.
                    Object outerKey = getGroupValue( false, 0 );
                    if( outerKey == null )
                    {
                        outerKey = NULL_KEY;
                    }
                    outerPos = valueLists.get( 0 ).indexOf( outerKey );
                    Object innerKey = getGroupValue( false, 1 );
                    if( innerKey == null )
                    {
                        innerKey = NULL_KEY;
                    }
                    innerPos = valueLists.get( 1 ).indexOf( innerKey );
                    // Keys not found in the lists (index -1) or outside the matrix are skipped
                    // instead of failing.
                    if( innerPos < 0 || innerPos >= yData.length )
                    {
                        continue;
                    }
                    if( outerPos < 0 || outerPos >= yData[innerPos].length )
                    {
                        continue;
                    }
                    // Example: outer keys X, Y and inner keys a, b; a row with keys X and b writes
                    // yData[1][0].
                    yData[innerPos][outerPos] = values[i];
                    if( mask != 0 )
                    {
                        flags[innerPos][outerPos] = true;
                    }
                }
            }
            // getXData turns the level lists into label strings in place, so all key lookups above
            // must happen before this call. Level 0 gives the x labels.
            String[] xValues = getXData()[0];
            chart.setFlags( flags );
            chart.setXData( xValues );
        }
        else
        {
            // Without data the chart gets one empty series, no labels and one empty list per
            // group, so later readers find consistent empty state.
            yData = new double[1][];
            yData[0] = new double[0];
            // create empty value lists for each group
            valueLists = new HandleList( groups.length );
            for( int i = 0; i < groups.length; i++ )
            {
                valueLists.add( new ObjectList() );
            }

            chart.setXData( new String[0] );
        }
        chart.setYData( yData );
    }

    /**
     * Returns a new list ordered by ValueComparator, reversed when the inner group's sort setting
     * is 1. Example: b, a, c becomes a, b, c, or c, b, a when reversed.
     */
    private ObjectList sortGroupValues( ObjectList list )
    {
        Object[] sortArray = list.toArray();
        Arrays.sort( sortArray, new ValueComparator() );
        ObjectList result = new ObjectList( sortArray.length );
        if( groups[1].getSort() == 1 )
        {
            int last = sortArray.length - 1;
            for( int i = 0; i < sortArray.length; i++ )
            {
                result.add( sortArray[last - i] );
            }
        }
        else
        {
            for( int i = 0; i < sortArray.length; i++ )
            {
                result.add( sortArray[i] );
            }
        }
        return result;
    }

    /**
     * Creates the array of x-axis labels as array of strings.
     */
    private String[][] getXData() throws ReportException
    {
        // Produces one label array per level. GroupValue entries are resolved and use their own
        // text; other keys go through toComparable and formatValue.
        if( valueLists == null || valueLists.size() == 0 || valueLists.get( 0 ) == null )
        {
            return new String[0][];
        }
        String[][] strings = new String[valueLists.size()][];
        for( int i = 0; i < valueLists.size(); i++ )
        {
            ObjectList list = valueLists.get( i );
            if( list == null )
            {
                strings[i] = new String[0];
                continue;
            }
            strings[i] = new String[list.size()];
            for( int j = 0; j < list.size(); j++ )
            {
                Object entry;
                String newEntry;
                Object listObj = list.get( j );
                if( listObj instanceof GroupValue )
                {
                    GroupValue gv = (GroupValue)listObj;
                    gv.resolve();
                    newEntry = gv.toString();
                }
                else
                {
                    entry = toComparable( list.get( j ), i );
                    newEntry = entry.toString();
                }
                strings[i][j] = newEntry;
                // Each list entry is replaced by its label, so after this call valueLists holds
                // strings instead of keys.
                list.set( newEntry, j );
            }
        }
        return strings;
    }

    /**
     * The endRow argument is the level limit computed by buildDataset, and row status is compared
     * against it. Summary values must be Numbers or null, because they are cast directly.
     */
    private CategoryDataset buildCategoryDataset( int startRow, int endRow )
    {
        DefaultCategoryDataset ds = (DefaultCategoryDataset)dataset;
        Object value = null;
        String[] seriesKeys = null;
        switch ( groups.length )
        {
            // Without groups: a grand total gives one value per field in a single category named
            // by the empty string.
            case 0:
                seriesKeys = chart.getSeriesNames();
                if( summaryMode == 0 )
                {
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        ds.addValue( (Number)summaryValues[i][0], seriesKeys[i], "" );
                    }
                }
                else if( summaryMode == 1 )
                {
                    // Per record, each row index becomes a category. For multi-series charts row
                    // and column keys are swapped, so each row index becomes a series and the
                    // field name the category.
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        for( int j = 0; j < summaryValues[i].length; j++ )
                        {
                            if( isMultiSeries() )
                            {
                                ds.addValue( (Number)summaryValues[i][j], new Integer( j ), seriesKeys[i] );
                            }
                            else
                            {
                                ds.addValue( (Number)summaryValues[i][j], seriesKeys[i], new Integer( j ) );
                            }
                        }
                    }
                }
                break;
            // One group: p walks the level-0 key list in step with the block-start rows, so the
            // n-th block-start row gets the n-th collected key.
            case 1:
                try
                {
                    seriesKeys = chart.getSeriesNames();
                    ObjectList vl = valueLists.get( 0 );
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        int p = 0;
                        for( int j2 = 0; j2 < summaryValues[i].length; j2++ )
                        {
                            byte status = rowSource.getRowStatus( j2 + startRow );
                            if( status != 0 && status <= endRow )
                            {
                                // The wrapped key gets the relative row j2 as its sequence.
                                Comparable ky = toComparable( wrapGroupValue( 0, vl.get( p ), j2 ), 0 );
                                if( isMultiSeries() )
                                {
                                    ds.addValue( (Number)summaryValues[i][j2], ky, seriesKeys[i] );
                                }
                                else
                                {
                                    ds.addValue( (Number)summaryValues[i][j2], seriesKeys[i], ky );
                                }
                                p++;
                            }
                        }
                    }
                }
                catch( ReportException e )
                {
                    // A failure is only logged; the dataset is returned with whatever was added
                    // before it.
                    ReportViewerSupport.logWarning( "Error while creating chart with single group" );
                    e.printStackTrace();
                }

                break;
            // Two groups: inner keys are sorted only for sort settings 1 and 0, and custom names
            // are resolved for all of them before filling.
            case 2:
                Group currentGroup = getValidGroup( 1 );
                ObjectList valList = valueLists.get( 1 );
                boolean ascending = currentGroup.getSort() == 1 || currentGroup.getSort() == 0;
                if( ascending )
                {
                    valList = sortGroupValues( valList );
                }
                try
                {
                    addAllGroupValues( valList );
                    // Stacked styles use a complete outer-by-inner matrix; all other styles add
                    // values row by row.
                    if( ChartUtil.isStackedStyle( chart.getStyle() ) )
                    {
                        ds = fillCrossCategoryDataset( ds, startRow, endRow, valList );
                    }
                    else
                    {
                        ds = fillCategoryDataset( ds, startRow, endRow, valList, ascending );
                    }
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return ds;
    }

    /**
     * Adds one value per block-start row, with the inner key as series and the outer key as
     * category. With sorted inner keys, missing series before the current one are first added as
     * null for the current category.
     */
    private DefaultCategoryDataset fillCategoryDataset( DefaultCategoryDataset ds, int startRow, int endRow,
            ObjectList valList, boolean ascending ) throws ReportException
    {
        Object[] rawValues = summaryValues[0];
        boolean[] rowComplete = null;

        for( int j = 0; j < rawValues.length; j++ )
        {
            byte status = rowSource.getRowStatus( j + startRow );
            if( status == 0 || status > endRow )
            {
                continue;
            }
            // Row statuses and positions in the source are absolute, so the relative index j is
            // shifted by startRow.
            int mapPos = j + startRow;
            rowSource.moveTo( mapPos );

            Object outerKey = wrapGroupValue( 0, getGroupValue( false, 0 ), mapPos );
            Object innerKey = wrapGroupValue( 1, getGroupValue( false, 1 ), mapPos );

            // A status below the level limit marks a change of the outer group, which starts a new
            // category and resets the record of which series it already has.
            if( status < endRow )
            {
                rowComplete = new boolean[valList.size()];
            }
            int curPos = valList.indexOf( innerKey );
            // Example: sorted series a, b, c, and category X only has a row for c: a and b are
            // added as null for X first, then c gets its value, so the series appear in sorted
            // order.
            if( ascending )
            {
                for( int k = 0; k < curPos; k++ )
                {
                    if( rowComplete[k] == false )
                    {
                        ds.addValue( (Number)null, toComparable( valList.get( k ), 1 ), toComparable( outerKey, 0 ) );
                        rowComplete[k] = true;
                    }
                }
            }

            // Values go through toNumber, so a non-numeric summary value fails here.
            ds.addValue( toNumber( rawValues[j] ), toComparable( innerKey, 1 ), toComparable( outerKey, 0 ) );
            if( curPos >= 0 )
            {
                rowComplete[curPos] = true;
            }
        }
        return ds;
    }

    /**
     * Collects the values into a matrix of outer by inner positions and then adds every cell, so
     * inner/outer pairs without data appear with value 0.
     */
    private DefaultCategoryDataset fillCrossCategoryDataset( DefaultCategoryDataset ds, int startRow, int endRow,
            ObjectList valList ) throws ReportException
    {
        Object[] rawValues = summaryValues[0];
        // The matrix is sized by the full key lists; unfilled cells keep their default of 0.0.
        double[][] values = new double[valueLists.get( 0 ).size()][valueLists.get( 1 ).size()];
        ObjectList xValues = new ObjectList( valueLists.get( 0 ).size() );
        for( int i = 0; i < rawValues.length; i++ )
        {
            byte status = rowSource.getRowStatus( i + startRow );
            if( status == 0 || status > endRow )
            {
                continue;
            }
            int mapPos = i + startRow;
            rowSource.moveTo( mapPos );
            Object o;
            o = getGroupValue( false, 0 );
            o = wrapGroupValue( 0, o, mapPos );

            // A change of the outer group appends its key, and the last appended key is the
            // category for the following rows.
            if( status < endRow )
            {
                xValues.add( o );
            }

            o = getGroupValue( false, 1 );
            o = wrapGroupValue( 1, o, mapPos );
            int curPos = xValues.size() - 1;
            int mapPosGroup2 = valList.indexOf( o );
            // Example: outer X with rows for a=2 and c=5 over series a, b, c fills the X row with
            // 2, 0 and 5.
            values[curPos][mapPosGroup2] = toDouble( rawValues[i] );
        }

        for( int x = 0; x < values.length; x++ )
        {
            for( int y = 0; y < values[x].length; y++ )
            {
                ds.addValue( values[x][y], toComparable( valList.get( y ), 1 ), toComparable( xValues.get( x ), 0 ) );
            }
        }
        return ds;
    }

    /**
     * Fills pie slices; endRow is the level limit from buildDataset. Values are cast to Number, so
     * they must be numeric or null.
     */
    private PieDataset buildPieDataset( int startRow, int endRow )
    {
        DefaultPieDataset ds = (DefaultPieDataset)dataset;
        Object value = null;
        String[] seriesKeys = null;
        switch ( groups.length )
        {
            // Without groups: a grand total gives one slice per field, named by its series name.
            case 0:
                seriesKeys = chart.getSeriesNames();
                if( summaryMode == 0 )
                {
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        ds.setValue( seriesKeys[i], (Number)summaryValues[i][0] );
                    }
                }
                else if( summaryMode == 1 )
                {
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        // A single field gives one slice per row, keyed by the row index.
                        if( summaryValues.length == 1 )// a single serie, show values
                        {
                            for( int j = 0; j < summaryValues[i].length; j++ )
                            {
                                ds.setValue( new Integer( j ), (Number)summaryValues[i][j] );
                            }
                        }
                        else// multiple series, show first value of each series
                        {
                            // With several fields, each field gives one slice holding the value of
                            // its first row; null counts as 0.
                            double dVal = toDouble( summaryValues[i][0] );
                            ds.setValue( seriesKeys[i], dVal );
                        }
                    }
                }
                break;
            // With one group, a single field gives one slice per block-start row, named by the
            // matching level-0 key.
            case 1:
                try
                {
                    seriesKeys = chart.getSeriesNames();
                    ObjectList vl = valueLists.get( 0 );
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        int p = 0;
                        if( summaryValues.length == 1 )// a single serie, show values
                        {
                            for( int j2 = 0; j2 < summaryValues[i].length; j2++ )
                            {
                                byte status = rowSource.getRowStatus( j2 + startRow );
                                if( status != 0 && status <= endRow )
                                {
                                    Comparable ky = toComparable( wrapGroupValue( 0, vl.get( p ), j2 ), 0 );
                                    ds.setValue( ky, (Number)summaryValues[i][j2] );
                                    p++;
                                }
                            }
                        }
                        else// multiple series, show series total
                        {
                            // With several fields, each field gives one slice whose value is the
                            // sum of all its entries.
                            double dVal = 0.0;
                            for( int j2 = 0; j2 < summaryValues[i].length; j2++ )
                            {
                                dVal += toDouble( summaryValues[i][j2] );
                            }
                            ds.setValue( seriesKeys[i], dVal );
                        }
                    }
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with single group" );
                    e.printStackTrace();
                }
                break;
            // With two groups, one slice per inner key holds the sum of that key's values over all
            // outer groups.
            case 2:
                Group currentGroup = getValidGroup( 1 );
                ObjectList valList = valueLists.get( 1 );
                boolean ascending = currentGroup.getSort() == 1 || currentGroup.getSort() == 0;
                if( ascending )
                {
                    valList = sortGroupValues( valList );
                }
                Object[] rawValues = summaryValues[0];
                try
                {
                    addAllGroupValues( valList );

                    // sum of the values per value of the second group
                    double[] values = new double[valList.size()];
                    for( int i = 0; i < rawValues.length; i++ )
                    {
                        byte status = rowSource.getRowStatus( i + startRow );
                        if( status == 0 || status > endRow )
                        {
                            continue;
                        }
                        int mapPos = i + startRow;
                        rowSource.moveTo( mapPos );
                        Object o;
                        o = getGroupValue( false, 0 );
                        // The outer key is wrapped only for the name resolution this performs; the
                        // result is not used.
                        wrapGroupValue( 0, o, mapPos );
                        o = getGroupValue( false, 1 );
                        int mapPosGroup2 = valList.indexOf( wrapGroupValue( 1, o, mapPos ) );
                        // Null values add nothing. Example: X/a=2, Y/a=3, X/b=1 gives slices a=5
                        // and b=1.
                        if( rawValues[i] != null )
                        {
                            values[mapPosGroup2] += toDouble( rawValues[i] );
                        }
                    }
                    for( int x = 0; x < valList.size(); x++ )
                    {
                        ds.setValue( toComparable( valList.get( x ), 1 ), values[x] );
                    }
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
        return ds;
    }

    /**
     * Converts the summary values to percentages if requested and fills the dataset depending on its type.
     * 
     * @param startRow the start row, used to look up the row status
     * @param doubleGroup true if the values were calculated by calcDoubleGroupSummaries
     * @return the dataset
     * @throws ReportException
     */
    private Dataset buildDataset( int startRow, boolean doubleGroup ) throws ReportException
    {
        // Filling is skipped and the dataset returned unchanged unless at least one series with at
        // least one entry exists.
        if( summaryValues != null && valueLists != null && summaryValues.length != 0 && summaryValues[0].length != 0 )
        {
            int maxLevel;
            // Uses the same level limit as calcYData, except that a single-block grand total gets
            // the group count, which is 0.
            if( doubleGroup )
            {
                maxLevel = indexOfGroup( groups[groups.length - 1], processor.reportGroups );
            }
            else
            {
                maxLevel = groups.length;
            }
            for( int i = 0; i < summaryValues.length; i++ )
            {
                boolean showPercentVal;
                // Double-group data reads its show-percent setting from the chart's field list,
                // because the summary there comes from that list; otherwise from
                // chart.summaryFields.
                if( doubleGroup )
                {
                    showPercentVal = ( (SummaryField)chart.fieldList.get( i ) ).getShowPercentVal();
                }
                else
                {
                    showPercentVal = chart.summaryFields[i].getShowPercentVal();
                }
                if( showPercentVal )
                {
                    // Percentages replace the series' entries in place, before any builder reads
                    // them.
                    summaryValues[i] = toPercentageValues( summaryValues[i], maxLevel, startRow );
                }
            }
            // IntervalCategoryDataset extends CategoryDataset in JFreeChart, so it must be tested
            // first to reach the Gantt builder.
            if( dataset instanceof IntervalCategoryDataset )
            {
                return buildGanttDataset( startRow, doubleGroup );
            }
            if( dataset instanceof CategoryDataset )
            {
                return buildCategoryDataset( startRow, maxLevel );
            }
            if( dataset instanceof PieDataset )
            {
                return buildPieDataset( startRow, maxLevel );
            }
            if( dataset instanceof ScatterPlotDataset )
            {
                return buildScatterDataset( startRow, maxLevel );
            }
            if( dataset instanceof XYDataset )
            {
                return buildXYDataset( startRow, maxLevel );
            }
            // Any other dataset type is logged and returned without data.
            ReportViewerSupport.logInfo( (Object)"Unknown type of Dataset" );
            return dataset;
        }
        return dataset;
    }

    /**
     * Builds Gantt tasks: series 0 holds the start dates, series 1 the end dates, and an optional
     * series 2 the completion. With double-group data no task is added.
     */
    private IntervalCategoryDataset buildGanttDataset( int startRow, boolean doubleGroup ) throws ReportException
    {
        // Fails with a ReportException unless there are at least two series and both of the first
        // two y-axis fields have value type 9, 10 or 15.
        if( summaryValues.length < 2 )
        {
            throw new ReportException( "A gantt chart needs at least two 'show value' date or time fields", 0 );
        }
        int dataTyp1 = chart.getYAxisSource( 0 ).getField().getValueType();
        if( dataTyp1 != 9 && dataTyp1 != 10 && dataTyp1 != 15 )
        {
            throw new ReportException( "The first 'show value' fields is not a date or time ", 0 );
        }
        int dataTyp2 = chart.getYAxisSource( 1 ).getField().getValueType();
        if( dataTyp2 != 9 && dataTyp2 != 10 && dataTyp2 != 15 )
        {
            throw new ReportException( "The second 'show value' fields is not a date or time ", 0 );
        }
        TaskSeriesCollection taskSeriescollection = (TaskSeriesCollection)dataset;
        if( !doubleGroup )
        {
            int currentLevel = groups.length;
            switch ( groups.length )
            {
                case 0:
                {
                    // Without groups, tasks are only built per record: one task per row, named by
                    // its row index.
                    if( summaryMode == 1 )
                    {
                        TaskSeries taskSeries = new TaskSeries( "Gantt" );
                        int s1 = 0;
                        for( int i = 0; i < summaryValues[0].length; i++ )
                        {
                            Date collectionName = (Date)summaryValues[0][i];
                            Date dataValue = (Date)summaryValues[1][i];
                            if( collectionName != null && dataValue != null )
                            {
                                // Rows whose start or end is null are left out; the date values
                                // are cast directly to Date.
                                Task t = new Task( String.valueOf( i ), new SimpleTimePeriod( collectionName, dataValue ) );
                                if( summaryValues.length > 2 )
                                {
                                    t.setPercentComplete( toDouble( summaryValues[2][i] ) );
                                }
                                taskSeries.add( t );
                            }
                        }
                        taskSeriescollection.add( taskSeries );
                    }
                    break;
                }
                // One group: a single series named after the group field, using the short name for
                // database fields. Each block-start row becomes a task named by its group label.
                case 1:
                    try
                    {
                        Field field = getValidGroup( 0 ).getField();
                        String fieldName = new String();
                        if( field instanceof DatabaseField )
                        {
                            fieldName = ( (DatabaseField)field ).getShortName();
                        }
                        else
                        {
                            fieldName = field.getName();
                        }
                        TaskSeries taskSeries = new TaskSeries( fieldName );
                        ObjectList xValues = valueLists.get( 0 );
                        int currPos = 0;
                        for( int i = 0; i < summaryValues[0].length; i++ )
                        {
                            byte status = rowSource.getRowStatus( i + startRow );
                            if( status != 0 && status <= currentLevel )
                            {
                                Object value = wrapGroupValue( 0, xValues.get( currPos ), i );
                                String xValue = toText( value, 0 );
                                Date collectionName = (Date)summaryValues[0][i];
                                Date dataValue = (Date)summaryValues[1][i];
                                if( collectionName != null && dataValue != null )
                                {
                                    Task t = new Task( xValue, new SimpleTimePeriod( collectionName, dataValue ) );
                                    if( summaryValues.length > 2 )
                                    {
                                        t.setPercentComplete( toDouble( summaryValues[2][i] ) );
                                    }
                                    taskSeries.add( t );
                                }
                                // The key position advances even when a task is skipped for a
                                // missing date, so the labels stay aligned with the block-start
                                // rows.
                                currPos++;
                            }
                        }
                        taskSeriescollection.add( taskSeries );
                    }
                    catch( ReportException e )
                    {
                        ReportViewerSupport.logWarning( "Error while creating chart with single group" );
                        e.printStackTrace();
                    }
                    break;
                // Two groups: each outer group becomes a series and each inner block a task inside
                // it.
                case 2:
                    try
                    {
                        TaskSeries taskSeries = null;
                        for( int i = 0; i < summaryValues[0].length; i++ )
                        {
                            byte status = rowSource.getRowStatus( i + startRow );
                            if( status == 0 || status > currentLevel )
                            {
                                continue;
                            }
                            int mapPos = i + startRow;
                            rowSource.moveTo( mapPos );
                            Object outerXValue = getGroupValue( false, 0 );
                            outerXValue = wrapGroupValue( 0, outerXValue, mapPos );
                            Object smallXValue = getGroupValue( false, 1 );
                            smallXValue = wrapGroupValue( 1, smallXValue, mapPos );
                            // a new series starts with each value of the outer group
                            if( status == currentLevel - 1 )
                            {
                                // The series is added to the collection when it is created, so
                                // tasks added to it afterwards show up in the collection.
                                taskSeries = new TaskSeries( toText( outerXValue, 0 ) );
                                taskSeriescollection.add( taskSeries );
                            }
                            Date collectionName = (Date)summaryValues[0][i];
                            Date dataValue = (Date)summaryValues[1][i];
                            if( collectionName != null && dataValue != null )
                            {
                                Task t = new Task( toText( smallXValue, 1 ), new SimpleTimePeriod( collectionName, dataValue ) );
                                if( summaryValues.length > 2 )
                                {
                                    t.setPercentComplete( toDouble( summaryValues[2][i] ) );
                                }
                                taskSeries.add( t );
                            }
                        }
                    }
                    catch( ReportException e )
                    {
                        ReportViewerSupport.logWarning( "Error while creating chart with double groups" );
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
        return taskSeriescollection;
    }

    /**
     * Fills the XY dataset with one series per summary field, or per value of the second group.
     * 
     * @param startRow the start row, used to look up the row status
     * @param endRow the highest group level of the rows that are added
     * @return the dataset
     */
    private XYDataset buildXYDataset( int startRow, int endRow )
    {
        // Fills XY series; the endRow argument is the level limit from buildDataset. The x
        // positions come from ChartUtil.toXValue, and the x labels are passed separately.
        XYChartDataset xDataset = (XYChartDataset)dataset;

        Object value = null;
        String[] seriesKeys = null;
        int currentLevel = groups.length;
        switch ( currentLevel )
        {
            case 0:
                seriesKeys = chart.getSeriesNames();
                // A grand total gives each field a series with one point at position 0 of 1.
                if( summaryMode == 0 )
                {
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        XYSeries iCat = new XYSeries( seriesKeys[i] );
                        iCat.add( ChartUtil.toXValue( 0, 1.0 ), toNumber( summaryValues[i][0] ) );
                        xDataset.addSeries( iCat );
                    }
                }
                else if( summaryMode == 1 )
                {
                    // Per record, each row becomes a point; count is the number of rows, and the
                    // labels are the row indexes "0", "1", and so on.
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        XYSeries iCat = new XYSeries( seriesKeys[i] );
                        double count = summaryValues[i].length;
                        for( int j = 0; j < summaryValues[i].length; j++ )
                        {
                            iCat.add( ChartUtil.toXValue( j, count ), toNumber( summaryValues[i][j] ) );
                        }
                        xDataset.addSeries( iCat );
                    }
                    String[] strings = new String[summaryValues[0].length];
                    for( int i = 0; i < strings.length; i++ )
                    {
                        strings[i] = new Integer( i ).toString();
                    }
                    xDataset.setXLabels( strings );
                }
                break;
            // One group: each block-start row becomes a point. count is the number of collected
            // level-0 keys, so the positions match the labels.
            case 1:
                try
                {
                    seriesKeys = chart.getSeriesNames();
                    ObjectList vl = valueLists.get( 0 );
                    StringList xStrings = new StringList();
                    double count = vl.size();
                    for( int i = 0; i < summaryValues.length; i++ )
                    {
                        XYSeries iCat = new XYSeries( seriesKeys[i] );
                        int p = 0;
                        for( int j2 = 0; j2 < summaryValues[i].length; j2++ )
                        {
                            byte status = rowSource.getRowStatus( j2 + startRow );
                            if( status != 0 && status <= endRow )
                            {
                                // Labels are collected only during the first field's pass, so each
                                // group is listed once even with several series.
                                if( i == 0 )
                                {
                                    Comparable ky = toComparable( wrapGroupValue( 0, vl.get( p ), j2 ), 0 );
                                    String xString = ky.toString();
                                    xStrings.add( xString );
                                }
                                iCat.add( ChartUtil.toXValue( p, count ), toNumber( summaryValues[i][j2] ) );
                                p++;
                            }
                        }
                        xDataset.addSeries( iCat );
                    }
                    xDataset.setXLabels( xStrings.toArray() );
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with single group" );
                    e.printStackTrace();
                }
                break;
            // Two groups: one series per inner key, created when the key is first seen. The outer
            // group gives the x position of each point.
            case 2:
                ObjectList valList = valueLists.get( 1 );
                XYSeries[] iCat = new XYSeries[valList.size()];
                StringList xStrings = new StringList();
                Object[] rawValues = summaryValues[0];
                double count = valueLists.get( 0 ).size();
                // Starts at -1, so the first outer change moves it to position 0.
                int xPos = -1;
                try
                {
                    addAllGroupValues( valList );
                    Double[] xValues = new Double[valueLists.get( 0 ).size()];
                    for( int i = 0; i < rawValues.length; i++ )
                    {
                        byte status = rowSource.getRowStatus( i + startRow );
                        if( status == 0 || status > endRow )
                        {
                            continue;
                        }
                        int mapPos = i + startRow;
                        rowSource.moveTo( mapPos );
                        Object o;
                        o = getGroupValue( false, 0 );
                        o = wrapGroupValue( 0, o, mapPos );
                        // a new x position starts with each value of the outer group
                        if( status != 0 && status <= endRow - 1 )
                        {
                            // Each change of the outer group opens the next x position and records
                            // its label and x value.
                            xPos++;
                            xStrings.add( toComparable( o, 0 ).toString() );
                            xValues[xPos] = ChartUtil.toXValue( xPos, count );
                        }

                        o = getGroupValue( false, 1 );
                        o = wrapGroupValue( 1, o, mapPos );
                        // The wrapped inner key must match an entry of the level-1 list, whose
                        // index selects the series.
                        int mapPosGroup2 = valList.indexOf( o );
                        if( iCat[mapPosGroup2] == null )
                        {
                            iCat[mapPosGroup2] = new XYSeries( toComparable( o, 1 ).toString() );
                        }
                        iCat[mapPosGroup2].add( ChartUtil.toXValue( xPos, count ), toNumber( rawValues[i] ) );
                    }

                    // Every series gets a point at every x position, and positions without data
                    // are added with value 0. Example: a series with points only at positions 0
                    // and 2 of 3 gets a 0 at position 1.
                    for( int j = 0; j < iCat.length; j++ )
                    {
                        XYSeries ss = iCat[j];
                        for( int i = 0; i < xValues.length; i++ )
                        {
                            if( !ChartUtil.containsX( ss, xValues[i] ) )
                            {
                                ss.add( xValues[i], new Double( 0.0 ) );
                            }
                        }
                        xDataset.addSeries( ss );
                    }
                    xDataset.setXLabels( xStrings.toArray() );
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        return xDataset;
    }

    /**
     * Style 1862 builds a scatter dataset and style 2394 a bubble dataset. Without two groups they
     * need at least two or three series respectively, otherwise a ReportException is thrown.
     */
    private ScatterPlotDataset buildScatterDataset( int startRow, int endRow ) throws ReportException
    {
        ScatterPlotDataset result = null;
        boolean isScatter = false;
        if( chart.getStyle() == 1862 )
        {
            if( groups.length < 2 && summaryValues.length < 2 )
            {
                throw new ReportException( "A scatter chart needs at least two 'show value' fields", 0 );
            }
            result = (ScatterDataset)dataset;
            isScatter = true;
        }
        else if( chart.getStyle() == 2394 )
        {
            if( groups.length < 2 && summaryValues.length < 3 )
            {
                throw new ReportException( "A bubble chart needs at least three 'show value' fields", 0 );
            }
            result = (BubbleDataset)dataset;
        }

        switch ( groups.length )
        {
            // Without groups: a grand total makes one series titled by the chart title with a
            // single point from row 0.
            case 0:
                if( summaryMode == 0 )
                {
                    XYSeries iCat = createXYSeries( isScatter, chart.getTitle() );
                    addSeriesPoint( isScatter, iCat, summaryValues, 0 );
                    result.appendSeries( iCat );
                }
                else if( summaryMode == 1 )
                {
                    // Per record, every row becomes its own series, named by the row index, with
                    // one point.
                    for( int p = 0; p < summaryValues[0].length; p++ )
                    {
                        Comparable ky = new Integer( p );
                        XYSeries iCat = createXYSeries( isScatter, ky );
                        addSeriesPoint( isScatter, iCat, summaryValues, p );
                        result.appendSeries( iCat );
                    }
                }
                break;
            // One group: every block-start row becomes its own series, named by its group label,
            // holding the point of that row.
            case 1:
                try
                {
                    ObjectList vl = valueLists.get( 0 );
                    int p = 0;
                    for( int i = 0; i < summaryValues[0].length; i++ )
                    {
                        byte status = rowSource.getRowStatus( i + startRow );
                        if( status != 0 && status <= endRow )
                        {
                            Comparable ky = toComparable( wrapGroupValue( 0, vl.get( p ), i ), 0 );
                            String xString = ky.toString();
                            XYSeries iCat = createXYSeries( isScatter, xString );
                            addSeriesPoint( isScatter, iCat, summaryValues, i );
                            p++;
                            result.appendSeries( iCat );
                        }
                    }
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with single group" );
                    e.printStackTrace();
                }
                break;
            // Two groups: series follow the outer keys of the level-0 list, and all inner rows of
            // an outer group add their points to that group's series.
            case 2:
                ObjectList valList = valueLists.get( 0 );
                XYSeries[] iCat = new XYSeries[valList.size()];
                Object[] rawValues = summaryValues[0];
                try
                {
                    addAllGroupValues( valList );
                    int iCatPos = 0;
                    for( int i = 0; i < rawValues.length; i++ )
                    {
                        byte status = rowSource.getRowStatus( i + startRow );
                        if( status == 0 || status > endRow )
                        {
                            continue;
                        }
                        int mapPos = i + startRow;
                        rowSource.moveTo( mapPos );
                        Object o = getGroupValue( false, 0 );
                        o = wrapGroupValue( 0, o, mapPos );
                        // Called only for the name resolution of the inner key; the result is not
                        // used.
                        wrapGroupValue( 1, getGroupValue( false, 1 ), mapPos );
                        // a new series starts with each value of the outer group
                        if( status == endRow - 1 )
                        {
                            // A row that opens an outer group selects that group's series,
                            // creating it on first sight; later rows reuse the series selected
                            // last.
                            iCatPos = valList.indexOf( o );
                            if( iCat[iCatPos] == null )
                            {
                                Comparable ky = toComparable( o, 0 );
                                iCat[iCatPos] = createXYSeries( isScatter, ky.toString() );
                            }
                        }

                        // Coordinates come from summary series 0, 1 and 2 at row i.
                        addSeriesPoint( isScatter, iCat[iCatPos], summaryValues, i );
                    }

                    for( int j = 0; j < iCat.length; j++ )
                    {
                        result.appendSeries( iCat[j] );
                    }
                }
                catch( ReportException e )
                {
                    ReportViewerSupport.logWarning( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Scatter charts use plain XYSeries; every other style gets a BubbleSeries so a size can be
     * added.
     */
    private static XYSeries createXYSeries( boolean isScatter, Comparable key )
    {
        if( isScatter )
        {
            return new XYSeries( key );
        }
        else
        {
            return new BubbleSeries( key );
        }
    }

    /**
     * Adds the point of row p: x from series 0, y from series 1, bubble size from series 2.
     */
    private static void addSeriesPoint( boolean isScatter, XYSeries iCat, Object[][] field, int p )
    {
        int yField = 1;
        int bubbleField = 2;
        // With a single series all coordinates come from series 0. Example: value 4 gives the
        // point (4, 4), or the bubble (4, 4, 4).
        if( field.length < 2 )
        {
            yField = 0;
            bubbleField = 0;
        }

        // Null coordinates become 0.0, so a row is never dropped for a missing value.
        Number x = toNumber( field[0][p] );
        if( x == null )
        {
            x = new Double( 0.0 );
        }
        Number y = toNumber( field[yField][p] );
        if( y == null )
        {
            y = new Double( 0.0 );
        }
        if( isScatter )
        {
            iCat.add( x, y );
            return;
        }
        Number z = toNumber( field[bubbleField][p] );
        if( z == null )
        {
            z = new Double( 0.0 );
        }
        ( (BubbleSeries)iCat ).add( x, y, z );
    }

    /**
     * Null counts as 0.0; any other value must be a Number, otherwise the cast in toNumber throws
     * a ClassCastException.
     */
    private static double toDouble( Object value )
    {
        if( value == null )
        {
            return 0.0;
        }
        return toNumber( value ).doubleValue();
    }

    /**
     * A plain cast: null stays null, and non-numbers throw a ClassCastException.
     */
    private static Number toNumber( Object value )
    {
        return (Number)value;
    }

    private String toText( Object value, int groupIndex )
    {
        return toComparable( value, groupIndex ).toString();
    }

    /**
     * Resolves custom names for every key of a list, always as level 1 and row 0. Existing
     * GroupValue keys are resolved in place, and wrappers created for plain keys are discarded.
     */
    private void addAllGroupValues( ObjectList list ) throws ReportException
    {
        for( int i = 0; i < list.size(); i++ )
        {
            wrapGroupValue( 1, list.get( i ), 0 );
        }
    }

    /**
     * Wraps a group value in a resolved GroupValue if the group has a customized group name.
     * 
     * @param level the group level
     * @param value the group value
     * @param row the row of the value
     * @return the wrapped value, the value itself or NULL_KEY for null
     */
    private Object wrapGroupValue( int level, Object value, int row ) throws ReportException
    {
        // An existing GroupValue keeps its sequence; only a newly created one gets the given row.
        Object result;
        if( hasCustomGroupName( level ) )
        {
            GroupValue groupValue;
            if( value instanceof GroupValue )
            {
                groupValue = (GroupValue)value;
            }
            else
            {
                groupValue = new GroupValue( this, value, level );
                groupValue.setSequence( row );
            }
            groupValue.resolve();
            result = groupValue;
        }
        else
        {
            result = value;
        }
        // Null becomes NULL_KEY, as in addGroupValue, so the lookups in the level lists find the
        // null group.
        if( result == null )
        {
            result = NULL_KEY;
        }
        return result;
    }

    /**
     * Decides whether category datasets use row indexes or group keys as series. This is only the
     * case for category styles with a non-zero data type and exactly one data field, and, if there
     * are groups, exactly one group.
     */
    private boolean isMultiSeries()
    {
        int style = chart.getStyle();
        if( !ChartUtil.isCategoryStyle( style ) )
        {
            return false;
        }
        boolean multiSeries = false;
        if( chart.getDataType() != 0 )
        {
            if( chart.groupList != null && chart.groupList.size() != 0 )
            {
                if( chart.groupList.size() == 1 && chart.getDataFieldCount() == 1 )
                {
                    multiSeries = true;
                }
            }
            else if( chart.getDataFieldCount() == 1 )
            {
                multiSeries = true;
            }
        }
        return multiSeries;
    }

    /**
     * Converts the values to percentages of their total. If filtered, only rows up to the given group level are
     * used.
     */
    private double[] toPercentages( double[] values, boolean filtered, int maxLevel, int startRow )
    {
        // Converts the values in place into shares of their total. With filtering, only
        // block-start rows within maxLevel count toward the total and get converted. Example: 2
        // and 6 unfiltered become 25 and 75.
        if( values == null )
        {
            return values;
        }
        double total = 0.0;
        for( int i = 0; i < values.length; i++ )
        {
            byte status;
            if( !filtered || ( status = rowSource.getRowStatus( i + startRow ) ) != 0 && status <= maxLevel )
            {
                total += values[i];
            }
        }
        for( int i = 0; i < values.length; i++ )
        {
            byte status;
            if( !filtered || ( status = rowSource.getRowStatus( i + startRow ) ) != 0 && status <= maxLevel )
            {
                values[i] = values[i] / total * 100.0;
            }
        }
        return values;
    }

    /**
     * Converts the values of the rows up to the given group level to percentages of their total.
     */
    private Object[] toPercentageValues( Object[] values, int maxLevel, int startRow )
    {
        // Converts the Object series in place: rows within the level limit are summed, with null
        // as 0, and replaced by their percentage as a Double. All other rows stay unchanged.
        double total = 0.0;
        for( int i = 0; i < values.length; i++ )
        {
            byte status = rowSource.getRowStatus( i + startRow );
            if( status != 0 && status <= maxLevel )
            {
                total += toDouble( values[i] );
            }
        }
        for( int i = 0; i < values.length; i++ )
        {
            byte status = rowSource.getRowStatus( i + startRow );
            if( status != 0 && status <= maxLevel )
            {
                values[i] = new Double( toDouble( values[i] ) / total * 100.0 );
            }
        }
        return values;
    }

    /**
     * Returns the 1-based level of the group among the groups with a field, or 1 if it is not found.
     */
    static int indexOfGroup( Group group, Group[] allGroups )
    {
        // Example: groups A without a field, B, C; looking up C finds index 2 with one group
        // skipped and gives level 2. Groups that are not found give 1.
        int skipped = 0;
        for( int i = 0; i < allGroups.length; i++ )
        {
            if( allGroups[i].getField() == null )
            {
                skipped++;
            }
            else if( group.equals( allGroups[i] ) )
            {
                return i - skipped + 1;
            }
        }
        return 1;
    }

    /**
     * Records the level for getFieldValue and links the group's summary order back to this builder
     * before the processor computes the summary key. A group without a summary order is an error.
     */
    private Object getGroupSummary( Group group, int n, Object value ) throws ReportException
    {
        currentGroupIndex = n;
        BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
        if( bySummaryOrder == null )
        {
            throw ReportExceptionFactory.createReportException( processor.getEngine(),
                                                                "Group sort by summary is not defined for this group" );
        }
        bySummaryOrder.dataBuilder = this;
        return processor.getGroupSummary( this, group, n, value );
    }

    /**
     * Finds the position of a summary field in chart.summaryFields by comparing chart source
     * indexes. Any other field type, no summary fields or no match gives -1.
     */
    private final int getChartSourceIndex2( Field field )
    {
        if( field != null )
        {
            switch ( field.type )
            {
                case 11:
                    if( chart.summaryFields == null )
                    {
                        return -1;
                    }
                    for( int i = 0; i < chart.summaryFields.length; i++ )
                    {
                        if( ( (SummaryField)field ).getChartSourceIndex() == chart.summaryFields[i].getChartSourceIndex() )
                        {
                            return i;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Formats a single value to string.
     * 
     * @param value The value object.
     * @return a string representation of the value.
     */
    private final String formatValue( Object value )
    {
        // Arrays are shown by their first element; an empty array gives the empty string.
        if( value instanceof Object[] )
        {
            if( ( (Object[])value ).length > 0 )
            {
                value = ( (Object[])value )[0];
            }
            else
            {
                return "";
            }
        }

        if( value == null )
        {
            return "";
        }

        if( value instanceof Number )
        {
            // Integers and longs are printed without locale formatting; other numbers use the
            // report locale. Example: 1234.5 with an English locale gives "1,234.5".
            if( value instanceof Integer || value instanceof Long )
            {
                return value.toString();
            }
            NumberFormat nf = NumberFormat.getNumberInstance( processor.locale );
            return nf.format( value );
        }
        // Time and java.sql.Date extend java.util.Date, so they must be tested before it to get a
        // time-only or date-only format.
        if( value instanceof Time )
        {
            return DateFormat.getTimeInstance( DateFormat.MEDIUM, processor.locale ).format( value );
        }
        if( value instanceof java.sql.Date )
        {
            return DateFormat.getDateInstance( DateFormat.MEDIUM, processor.locale ).format( value );
        }
        if( value instanceof java.util.Date )
        {
            return DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, processor.locale ).format(
                                                                                                                    value );
        }
        // Byte arrays are decoded with the platform's default charset.
        if( value instanceof byte[] )
        {
            return new String( (byte[])value );
        }
        // Booleans are shown with the engine's localized texts for true and false.
        if( value instanceof Boolean )
        {
            if( (Boolean)value )
            {
                return processor.getEngine().getMsg( "True" );//$NON-NLS-1$
            }
            return processor.getEngine().getMsg( "False" );//$NON-NLS-1$
        }
        // Date keys from getGroupValue show their display value, and string keys their text.
        if( value instanceof DateValue )
        {
            return ( (DateValue)value ).getDisplayValue().toString();
        }
        if( value instanceof StringSortKey )
        {
            return ( (StringSortKey)value ).getValue().toString();
        }

        return String.valueOf( value );
    }

    /*
     * @see com.inet.report.ChartDataSource#getEngine()
     */
    @Override
    public final Engine getEngine()
    {
        return processor.getEngine();
    }

}

package com.inet.report;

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
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.report.chart.jfree.data.BubbleDataset;
import com.inet.report.chart.jfree.data.BubbleSeries;
import com.inet.report.chart.jfree.data.LabeledXYDataset;
import com.inet.report.chart.jfree.data.NoisyXYSeriesCollection;
import com.inet.report.chart.jfree.data.SeriesDataset;
import com.inet.report.chart.jfree.GroupRowKey;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.GroupSortBySummary;
import com.inet.report.rowsource.GroupValue;
import com.inet.report.rowsource.NullMarker;
import com.inet.report.rowsource.ObjectComparator;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceFactory;
import com.inet.report.rowsource.StringValue;
import com.inet.report.rowsource.WrappedValue;

import java.sql.Time;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * A special {@link com.inet.report.ChartSource} which calculate the chart data
 */
public class ChartDataBuilder implements ChartSource
{
    private final static NullMarker nullValue = new NullMarker();

    /** The chart */
    private final Chart chart;

    /** The ReportContext */
    private final ReportContext2 reportContext;

    /** The {@link RowSource} */
    private transient RowSource rowCursor;

    /** All groups by this chart */
    private Group[] groups;

    /** True if the cached summary values can be used for the sort by summary */
    private boolean sortedBySummary = false;

    /**
     * On change mode: <code>0</code> for a single value over all rows,
     * <code>1</code> for each record, <code>2</code> (default) on change of
     * the group fields
     */
    private int onChangeMode = 2;

    /** Cached flag of the report context which is passed when reading row values */
    private final boolean useLocale;

    /** The dataset values */
    private Dataset dataset;

    /** The contained group values */
    ArrayList groupValues;

    /** True if there are GroupSortBy's */
    private boolean hasSortBySummary = false;

    /**
     * The summary field values, first index is the field, second the row index
     */
    private Object[][] summaryValues;

    /** Summary values of the second by summary sort option */
    private Object[][] secondarySummaryValues;

    /** The current group number while evaluating the group sort by summary */
    private int currentGroupIndex;

    /**
     * CTOR
     * @param chart the chart model
     * @param reportContext the report context
     * @param dataset the dataset to fill, can be null
     */
    public ChartDataBuilder( Chart chart, ReportContext2 reportContext, Dataset dataset )
    {
        this.chart = chart;
        this.reportContext = reportContext;
        this.dataset = dataset;
        // When no on-change fields are set, the group list is replaced with an empty one, so the
        // chart has no groups.
        if( chart.onChangeFields == null || chart.onChangeFields.isEmpty() )
        {
            chart.onChangeFields = new FieldList();
            chart.groupList = new ObjectList();
        }
        if( chart.groupList != null )
        {
            groups = new Group[chart.groupList.size()];
            for( int i = 0; i < groups.length; i++ )
            {
                groups[i] = (Group)chart.groupList.elementAt( i );
            }

        }
        else
        {
            groups = new Group[0];
        }

        //set onChange value
        SummaryField[] summaryFields = chart.summaryFields;
        if( summaryFields != null && summaryFields.length > 0 )
        {
            onChangeMode = summaryFields[0].onChangeType;
            // Mode 2 needs at least one on-change field. Without one, the chart falls back to mode
            // 1 (one value per record), and every summary field is switched to that mode as well.
            if( chart.onChangeFields.isEmpty() && onChangeMode == 2 )
            {
                BaseUtils.warning( "By option "
                    + "\"On Change Of\" must be specified at least one field" );

                onChangeMode = 1;
                for( int i = 0; i < summaryFields.length; i++ )
                {
                    summaryFields[i].onChangeType = 1;
                }
            }
        }
        this.useLocale = reportContext.useLocale();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRowCursor( RowSource cursor )
    {
        this.rowCursor = cursor;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowSource getRowCursor()
    {
        return rowCursor;
    }

    /**
     * Returns the dataset.
     * @return the dataset
     */
    Dataset getDataset()
    {
        return dataset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt( int index )
    {
        return rowCursor.getValue( index, useLocale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount()
    {
        return rowCursor == null ? 0 : rowCursor.getRowCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCurrentRow()
    {
        // The current row is counted from 1 (position + 1), and it is 0 when there is no cursor.
        return rowCursor == null ? 0 : rowCursor.getPosition() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isCumulative()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isVisible()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isRepeating()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final IntList getEmptyList()
    {
        return new IntList(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isSkipped()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getGroupValue( boolean goon, int index ) throws ReportException
    {
        // BaseUtils.error does not return early here, so a bad index still fails on the array
        // access below.
        if( index < 0 || index >= groups.length )
        {
            BaseUtils.error( "Groups in this Chart may not have been initialized" );
        }

        Group group = groups[index];
        Object tmp = null;

        //if this is a group by date
        if( group.dateField != null )
        {
            tmp = getFieldValue( goon, group.dateField );
            if( tmp != null )
            {
                GroupValue groupValue = new GroupValue();
                groupValue.setGroupValue( reportContext.calculationContext.getCalculator().convert(
                    group.getSectionWillBePrinted(), tmp ) );
                groupValue.setFieldValue( getFieldValue( goon, group.groupField ) );
                // Numeric and string date values are converted to a Date before being stored, so
                // setDate always receives a Date.
                if( tmp instanceof Number || tmp instanceof String )
                {
                    tmp = reportContext.calculationContext.getCalculator().toDate( tmp );
                }
                groupValue.setDate( (Date)tmp );
                tmp = groupValue;
            }
        }
        else
        {
            tmp = getFieldValue( goon, group.groupField );
        }

        //wrap strings into a StringValue object
        if( tmp instanceof String )
        {
            StringValue output = new StringValue();
            output.setValue( (String)tmp );
            tmp = output;
        }

        int groupType = group.getGroupMode();

        if( groupType == 3 )
        {
            return reportContext.getCustomGroupValue( group );
        }
        else if( groupType == 4 ) //group by summary
        {
            // Group values taken from the summary are used only once both summary flags are set;
            // before that, the plain value is returned.
            if( sortedBySummary && hasSortBySummary )
            {
                return getGroupSummary( group, index, tmp );
            }
        }
        else if( groupType == 2 )
        {
            tmp = ReportContext2.convertGroupValue( 2, tmp, getCurrentRow() );
        }

        return tmp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object addGroupItem( Object key, int groupIndex, StringBuffer startDate, StringBuffer endDate )
    {
        //Create the group items object list for group
        if( groupValues == null )
        {
            groupValues = new ArrayList( this.groups.length );
        }

        // The per-group lists grow on demand, so groupIndex can be higher than any index seen so
        // far. Example: index 2 on an empty list adds three lists.
        if( groupValues.size() <= groupIndex )
        {
            for( int i = groupValues.size(); i <= groupIndex; i++ )
            {
                //fill the missing groups
                groupValues.add( new ObjectList() );
            }
        }

        ObjectList groupValues_ = (ObjectList)groupValues.get( groupIndex );
        Object result = null;
        if( dataset != null && groups != null && groups.length > groupIndex && hasCustomGroupName( groupIndex ) )
        {
            result = new GroupRowKey( this, key, groupIndex );
        }
        else
        {
            result = key;
        }

        // Null keys are replaced with the shared NullMarker, so a null group appears only once and
        // works with contains and indexOf.
        if( result == null )
        {
            result = nullValue;
        }
        // Each list keeps its values in order of first appearance and without duplicates; that
        // order is the order of the categories.
        if( !groupValues_.contains( result ) )
        {
            groupValues_.addElement( result );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void throwReportError( String errorMessage, Throwable e ) throws ReportException
    {
        throw EngineReportExceptionFactory.createReportExceptionCause( reportContext.getEngine(), errorMessage, e );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupLevel( int groupNumber )
    {
        return groups[groupNumber].getGroupMode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupCount()
    {
        if( groups == null )
        {
            BaseUtils.error( "validGroupsAreaPairs may not have been initialized" );
            return 0;
        }
        return groups.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Group getGroup( int index )
    {
        Group result = null;
        if( index < 0 || index >= getGroupCount() )
        {
            BaseUtils.error( "wrong 'index' for validGroupsAreaPairs" );
        }
        else
        {
            result = groups[index];
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAccumulating( int index )
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BySummaryOrder getSummaryOrder( int index )
    {
        if( groups != null && index >= 0 && index < groups.length )
        {
            return groups[index].getBySummaryOrder();
        }
        else
        {
            throw ArgumentExceptions.argumentEmptyException( reportContext.getEngine(), "BySummaryOrder not exist" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasCustomGroupName( int index )
    {
        return groups[index].getCustomizeGroupNameField() != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCrossTab()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectGroupValue( Object key, int groupIndex, StringBuffer startDate ) throws ReportException
    {
        //not needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupTreeNode buildSummary( int rbOrSbSummariesCount, StringBuffer cacheBoxSummaryFieldOptions, boolean isGrandTotal, Object[] values )
    {
        return null; //not needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addSummaryRow( int grCount, GroupSortBySummary groupSort, int endIt, int startIt, boolean putval, int rowCount )
    {
        BySummaryOrder binfo = groups[grCount].getBySummaryOrder();
        if( putval )
        {
            binfo.setValues( new Object[rowCount] );
        }
        binfo.addRow( groupSort, endIt, startIt );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRowAdvance( int out, int v, int order, int rb_sb_summary_Cnt )
    {
        // not needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSortedBySummary()
    {
        return sortedBySummary;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getPendingValue( int arg0 ) throws ReportException
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndexAt( int index ) throws ReportException
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDepth()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getFieldIndex( int resultFieldIndex )
    {
        return reportContext.mapFieldIndex( resultFieldIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPrintable()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void advanceRows( int pos )
    {
        if( rowCursor != null )
        {
            // RowSource positions start at 0, while advanceRows counts from 1; advanceRows(0) puts
            // the cursor before the first row, so next() moves it to row 0.
            rowCursor.setPosition( pos - 1 );
        }
    }

    /**
     * Generate the chart model. This will drop all previous data from this model.
     */
    void generateChart( int start, int end ) throws ReportException
    {
        reportContext.chartRendering = true;
        reportContext.chartSource = this;
        boolean b = reportContext.evaluationEnabled;
        // Evaluation stays switched off while the chart data is built, and the earlier value is
        // put back in finally.
        reportContext.evaluationEnabled = false;
        try
        {
            // Called to evaluate the configure.
            initGroups();

            // set initial values ( position )
            this.rowCursor = RowSourceFactory.create( reportContext.getRowSource(), this, start, end );
            rowCursor.reset();

            // calc summary values.
            switch( onChangeMode )
            {
                case 0 :
                {
                    calcSummaryFields( chart.summaryFields, 0, true );
                    // Mode 0 has a single value over all rows, so one fixed group item is added to
                    // give one category.
                    addGroupItem( new Integer( 1 ), 0, null, null );
                    break;
                }
                case 1 :
                {
                    calcSimpleSummaries();
                    break;
                }
                case 2 :
                {
                    calcSummaryFields( chart.summaryFields, groups.length, true );
                    break;
                }
                default :
                    break;
            }
            // Leaves the cursor on the first row.
            advanceRows( 1 );

            // recalculate the values if sort by summary is used
            if( hasSortBySummary && sortedBySummary )
            {
                // Group values collected in the first pass are dropped, because the group order
                // can change once the summaries are known; the second pass collects them again.
                groupValues = null;
                if( groups.length > 1 )
                {
                    BySummaryOrder bySummaryOrder = groups[0].getBySummaryOrder();
                    if( bySummaryOrder != null )
                    {
                        SummaryField[] summaryFields = new SummaryField[bySummaryOrder.getSummaryFieldCount()];
                        for( int i = 0; i < summaryFields.length; i++ )
                        {
                            summaryFields[i] = bySummaryOrder.getSummaryField( i );
                        }
                        // The secondary cache holds the summaries of the outer group, taken at
                        // level 1. getFieldValue reads it while the outer group (index 0) is
                        // evaluated in a multi-group chart.
                        calcSummaryFields( summaryFields, 1, false );
                    }
                }

                // The cursor has to be rewound before the summaries are computed again, because
                // the value loops read it from the start.
                rowCursor.reset();
                calcSummaryFields( chart.summaryFields, groups.length, true );
            }
            buildChartDataset( 0, false );
        }
        finally
        {
            // Clearing these in finally means no cursor or summary cache stays behind, even when
            // an exception is thrown, and the report context flags get their earlier values back.
            this.rowCursor = null;
            summaryValues = null;
            reportContext.chartRendering = false;
            this.reportContext.chartSource = null;
            reportContext.evaluationEnabled = b;
        }
    }

    /**
     * Calculate the dataset from the group of the first summary field of the chart.
     */
    void buildDataset( int startPos, int endPos ) throws ReportException
    {
        SummaryField summaryField = (SummaryField)chart.onChangeFields.get( 0 );
        int rowStart = reportContext.getRowPosition();
        try
        {
            this.rowCursor = reportContext.getRowSource();

            if( chart.getIsDoubleGroup() )
            {
                //Double groups
                Group summary = summaryField.getGroup();
                if( summary == null )
                {
                    throw EngineReportExceptionFactory.createReportException( reportContext.getEngine(), "The SummaryField has no group" );
                }

                // the last group with a field before the group of the summary
                Group other = null;
                // Finds the last report group with a field that comes before the summary's group.
                // If none comes before it, only the summary's group is used.
                for( int i = 0; i < reportContext.reportGroups.length; i++ )
                {
                    if( reportContext.reportGroups[i].groupField == null )
                    {
                        continue;
                    }
                    if( summary.equals( reportContext.reportGroups[i] ) )
                    {
                        break;
                    }
                    other = reportContext.reportGroups[i];
                }

                if( other != null )
                {
                    groups = new Group[2];
                    groups[0] = other;
                    groups[1] = summary;
                }
                else
                {
                    groups = new Group[1];
                    groups[0] = summary;
                }
            }
            else
            {
                //Single group
                Group summary = summaryField.getGroup();
                if( summary == null )
                {
                    throw EngineReportExceptionFactory.createReportException( reportContext.getEngine(), "The SummaryField has no group" );
                }
                groups = new Group[1];
                groups[0] = summary;
            }

            chart.groupList = new ObjectList( 2 );
            if( groups != null && groups.length != 0 )
            {
                for( int i = 0; i < groups.length; i++ )
                {
                    if( groups[i].getSort() == 4 )
                    {
                        hasSortBySummary = true;
                        sortedBySummary = true;
                    }

                    chart.groupList.addElement( groups[i] );
                }
            }

            //calculate start index
            int start = startPos > 0 ? startPos : 0;

            //calculate end index
            int end = endPos < ( reportContext.getRowCount() - 1 ) ? endPos : reportContext.getRowCount() - 1;
            end = end - start + 1;//length of the summaryValues

            summaryValues = new Object[1][end];
            for( int rowNumber = 0; rowNumber < end; rowNumber++ )
            {
                int pos = start + rowNumber;
                reportContext.getRowSource().setPosition( pos );
                summaryValues[0][rowNumber] = reportContext.getFieldValue( false, summaryField );
                for( int i = 0; i < groups.length; i++ )
                {
                    Object ret = addGroupItem( getGroupValue( false, i ), i, null, null );
                    // A GroupRowKey records the absolute row, so that its name can be resolved
                    // against that row later.
                    if( ret instanceof GroupRowKey )
                    {
                        ( (GroupRowKey)ret ).setLevel( pos );
                    }
                }
            }

            buildChartDataset( start, true );
        }
        finally
        {
            // The report row position is restored even when building fails.
            reportContext.setRowPosition( rowStart );
        }
    }

    private void initGroups()
    {
        if( groups == null )
        {
            groups = new Group[0];
        }
        // If no groups are configured, one group is made for each on-change field.
        if( groups.length == 0 && !chart.onChangeFields.isEmpty() )
        {
            groups = new Group[chart.onChangeFields.size()];
            for( int i = 0; i < groups.length; i++ )
            {
                Group group = new Group( reportContext.getEngine() );
                group.setGroupType( 1 );
                group.setField( (Field)chart.onChangeFields.get( i ) );
                groups[i] = group;
            }
        }
        for( int i = 0; i < groups.length; i++ )
        {
            Group group = groups[i];
            if( group.getSort() == 4 )
            {
                if( group.bySummaryOrder != null )
                {
                    hasSortBySummary = true;
                    // Values sorted by summary left from an earlier run are cleared.
                    group.bySummaryOrder.setValues( (Object[])null );
                }
            }
            // For data type 44, each group's field is replaced with the on-change field at the
            // same index, so there must be at least as many on-change fields as groups.
            if( chart.getDataType() == 44 )
            {
                group.setField( (Field)chart.onChangeFields.get( i ) );
            }
        }
    }

    /**
     * Get the value of the field.
     */
    public final Object getFieldValue( boolean goon, Field f ) throws ReportException
    {
        try
        {
            if( f == null )
            {
                return null;
            }
            switch( f.type )
            {
                case 13 : // formula field
                {
                    return ( (FormulaField)f ).evaluate( reportContext, null, null );
                }
                case 17 : // SQL field
                {
                    if( rowCursor != null )
                    {
                        break; // evaluate the resultset position
                    }
                    // With no cursor, an SQL field yields its expression in parentheses instead of
                    // a value.
                    return '(' + ( (SQLField)f ).sqlExpression + ')';
                }
                case 14 :
                {
                    break; // evaluate the resultset position
                }
                case 11 : // summary field
                {
                    // use the cached summary values while sorting by summary
                    if( sortedBySummary && hasSortBySummary )
                    {
                        int pos = f.getPos();
                        if( pos < 0 )
                        {
                            // The position is cached on the field the first time it is needed.
                            // getSummaryIndex can return -1 when no chart summary has the same
                            // source index; the array access below would then fail.
                            f.setPos( getSummaryIndex( f ) );
                            pos = f.getPos();
                        }
                        if( summaryValues != null && summaryValues[pos] != null )
                        {
                            // When the outer group is evaluated in a chart with more than one
                            // group, the outer group's summaries are used instead of the innermost
                            // ones.
                            if( groups.length > 1 && currentGroupIndex == 0 )
                            {
                                // This indexes by the current cursor position, so the cursor must
                                // sit on the row being grouped.
                                return secondarySummaryValues[pos][rowCursor.getPosition()];
                            }
                            return summaryValues[pos][rowCursor.getPosition()];
                        }
                        return null;
                    }
                    return reportContext.getFieldValue( goon, f );
                }
                case 16 : // prompt field
                {
                    return ( (PromptField)f ).getValue();
                }
                default :
                {
                    return null;
                }
            }
            // This is reached only for SQL fields read from a cursor and for fields of type 14.
            // Their resultset column is looked up once and then cached on the field.
            int pos = f.getPos();
            if( pos < 0 )
            {
                f.setPos( reportContext.getFieldPosition( f ) );
                pos = f.getPos();
            }
            return getValueAt( pos );
        }
        catch( FatalReportException re )
        {
            throw re;
        }
        catch( Throwable e )
        {
            // When goon is false, errors do not stop the run: the message is recorded on the
            // engine and returned in place of the value. A FatalReportException is always
            // rethrown.
            if( goon )
            {
                throw EngineReportExceptionFactory.createWrapException( reportContext.getEngine(), e );
            }
            BaseUtils.printStackTrace( e );
            reportContext.getEngine().setErrorMsg( e.getMessage() );
            return reportContext.getEngine().getErrorMsg();
        }
    }

    private void calcSummaryFields( SummaryField[] summaryFields, int groupLevel, boolean needDefArray ) throws ReportException
    {
        if( summaryFields == null )
        {
            summaryFields = new SummaryField[0];
        }
        int rowCount = getRowCount();
        int sfAnzahl = summaryFields.length;
        try
        {
            if( needDefArray )
            {
                summaryValues = new Object[sfAnzahl][rowCount];
            }
            else
            {
                secondarySummaryValues = new Object[sfAnzahl][rowCount];
            }
        }
        catch( OutOfMemoryError e )
        {
            throw EngineReportExceptionFactory.createReportExceptionCause( reportContext.getEngine(), "Not enough memory for calcSummaryFields", e );
        }
        // The arrays are created even when there are no rows, so the code that follows always
        // finds one entry per field.
        if( rowCount == 0 )
        {
            return;
        }

        // Calc summaryfields
        Object[] values = new Object[rowCount];
        Object[] values2 = null;
        for( int queue = 0; queue < sfAnzahl; queue++ )
        {
            SummaryField summaryField = summaryFields[queue];
            if( summaryField.isExcluded() || !( summaryField.isUsed() ) )
            {
                continue;
            }
            Field valueField1 = summaryField.getField();
            Field valueField2 = summaryField.secondField;

            // Only database, formula and SQL fields are summarized; the other fields keep null and
            // later become 0 in fillNullSummaries.
            if( !( valueField1 instanceof DatabaseField ) && !( valueField2 instanceof DatabaseField )
                && !( valueField1 instanceof FormulaField ) && !( valueField2 instanceof FormulaField )
                && !( valueField1 instanceof SQLField ) && !( valueField2 instanceof SQLField ) )
            {
                continue; //only for database, formula and SQL fields
            }

            if( ( valueField1 instanceof SQLField ) && !ReportConfig.isResolvedValueType( valueField1.getValueType() ) )
            {
                continue; // only for resolved SQL fields
            }
            if( ( valueField2 instanceof SQLField ) && !ReportConfig.isResolvedValueType( valueField2.getValueType() ) )
            {
                continue; // only for resolved SQL fields
            }

            if( valueField1 == null )
            {
                continue;
            }

            // values and values2 are shared by all fields and overwritten row by row; every row is
            // written again for each field before it is summarized.
            if( valueField2 != null && values2 == null )
            {
                values2 = new Object[rowCount];
            }
            int summaryType = summaryField.operation;
            advanceRows( 0 );
            while( rowCursor.next() )
            {
                int arrayIndex = getCurrentRow() - 1;
                values[arrayIndex] = getFieldValue( false, valueField1 );
                if( valueField2 != null )
                {
                    values2[arrayIndex] = getFieldValue( false, valueField2 );
                }
            }
            /* now build the summaries and push them to the summary value cache */
            for( int beginIdx = 0, endIdx; beginIdx < rowCount; beginIdx = endIdx )
            {
                endIdx = beginIdx + 1;
                // A block runs from beginIdx up to the next row whose group level is non-zero and
                // at most groupLevel, which means a group of that level or an outer one starts
                // there. With groupLevel 0 no row can stop the scan, so one summary covers all
                // rows.
                while( endIdx < rowCount && !( rowCursor.getGroupLevel( endIdx ) != 0 && rowCursor.getGroupLevel( endIdx ) <= groupLevel ) )
                {
                    endIdx++;
                }
                // Every row of the block gets the same summary value, so later code can read the
                // value of any row in a group. Example: rows 0..4 with new groups starting at rows
                // 0 and 3 give blocks [0,3) and [3,5).
                Object summaryValue = reportContext.calculationContext.getCalculator().summarize( summaryType, values, values2, beginIdx, endIdx,
                    summaryField.operationParameter );
                if( needDefArray )
                {
                    Arrays.fill( summaryValues[queue], beginIdx, endIdx, summaryValue );
                }
                else
                {
                    Arrays.fill( secondarySummaryValues[queue], beginIdx, endIdx, summaryValue );
                }
            }
        }
        // From here on, summary fields read during grouping come from the cached arrays and not
        // from the report context, which is what makes the later sort by summary possible.
        sortedBySummary = true;
        advanceRows( 0 );
    }

    /**
     * Build the summaries also without groups, the values are taken record by record.
     */
    private void calcSimpleSummaries() throws ReportException
    {
        SummaryField[] summaryFields = chart.summaryFields;
        if( summaryFields == null )
        {
            summaryFields = new SummaryField[0];
        }
        int rowCount = getRowCount();
        int sfAnzahl = summaryFields.length;
        try
        {
            summaryValues = new Object[sfAnzahl][rowCount];
        }
        catch( OutOfMemoryError e )
        {
            throw EngineReportExceptionFactory.createReportExceptionCause( reportContext.getEngine(), "Not enough memory for calcSummaryFields", e );
        }
        if( rowCount == 0 )
        {
            return;
        }

        for( int queue = 0; queue < sfAnzahl; queue++ )
        {
            SummaryField summaryField = summaryFields[queue];
            if( summaryField.isExcluded() || !( summaryField.isUsed() ) )
            {
                continue;
            }
            Field valueField1 = summaryField.getField();
            advanceRows( 0 );
            while( rowCursor.next() )
            {
                // In record mode each row stores its raw value, and the row position is added as a
                // group key for each summary index.
                summaryValues[queue][rowCursor.getPosition()] = getFieldValue( false, valueField1 );
                addGroupItem( new Integer( rowCursor.getPosition() ), queue, null, null );
            }
        }
        advanceRows( 0 );
    }

    /**
     * Replaces all null summary values with 0.
     */
    private void fillNullSummaries()
    {
        if( summaryValues == null )
        {
            return;
        }
        Double nill = new Double( 0 );
        for( int i = 0; i < summaryValues.length; i++ )
        {
            Object[] current = summaryValues[i];
            if( current != null )
            {
                for( int j = 0; j < current.length; j++ )
                {
                    if( current[j] == null )
                    {
                        current[j] = nill;
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Builds a dataset (including any necessary X-Axis labels) from the summary
     * values and possible "On change of"/"Grouped by" categories.
     * </p>
     * @param rowStart the first row
     * @param fill true if the values were built from the group of a summary field
     * @throws ReportException
     */
    private void buildChartDataset(int rowStart, boolean fill) throws ReportException
    {

        // With no dataset given, the results go into the chart model as plain x labels and y
        // arrays; with a dataset, a new filled dataset replaces the field, so the caller must read
        // getDataset() afterwards.
        if( dataset == null )
        {
            fillYData(rowStart, fill);
        }
        else
        {
            // reassign dataset
            dataset = createDataset(rowStart, fill);
        }
    }

    /**
     * Sets the x and y data of the chart.
     * @param rowStart the first row
     * @param fill true if the values were built from the group of a summary field
     * @throws ReportException
     */
    private void fillYData( int rowStart, boolean fill ) throws ReportException
    {
        double[][] yValues = null;
        if( summaryValues != null && groupValues != null )
        {
            // Nulls are changed to 0 so that the double conversion below has a value for every
            // row.
            fillNullSummaries(); //must have a value different from null

            int conditionLevel = 1;
            boolean[][] drawIt = null;
            if( fill )
            {
                // When building from a summary's group, the level counted is that group's position
                // among the report groups that have a field.
                conditionLevel = getGroupIndex( groups[groups.length - 1], reportContext.reportGroups );
            }
            else
            {
                if( onChangeMode == 0 )
                {
                    conditionLevel = 1;
                }
                else
                {
                    conditionLevel = groups.length;
                }
            }

            if( groups.length < 2 )
            {
                /*
                 * no groups or single Group according the grouping there may be
                 * more than one dataset.
                 */
                yValues = new double[summaryValues.length][];
                for( int dsIndex = 0; dsIndex < summaryValues.length; dsIndex++ )
                {
                    //compute row cout for this dataset,
                    int rowCt = ( (ObjectList)groupValues.get( 0 ) ).size();
                    ObjectList thisRow = new ObjectList( rowCt );

                    for( int row = 0; row < summaryValues[dsIndex].length; row++ )
                    {
                        byte level = rowCursor.getGroupLevel( row + rowStart );
                        // Only rows that start a group at conditionLevel or an outer level are
                        // used, because these hold one summary per group. In mode 1 every row is
                        // kept.
                        if( level == 0 || level > conditionLevel )
                        {
                            if( onChangeMode != 1 )
                            {
                                //all values are used only for the mode by record
                                continue;
                            }
                        }
                        thisRow.addElement( summaryValues[dsIndex][row] );
                    }
                    yValues[dsIndex] = new double[thisRow.size()];
                    for( int row = 0; row < thisRow.size(); row++ )
                    {
                        yValues[dsIndex][row] = toDouble( thisRow.elementAt( row ) );
                    }
                    if( chart.summaryFields != null
                            && chart.summaryFields.length > dsIndex
                            && chart.summaryFields[dsIndex].getField() != null
                            && ( chart.summaryFields[dsIndex].getField().type == 14
                            || chart.summaryFields[dsIndex].getField().type == 13 )
                            && chart.summaryFields[dsIndex].getShowPercentVal() )
                    {
                        // Percent values apply only to fields of type 13 or 14; each series is
                        // scaled to a total of 100.
                        yValues[dsIndex] = toPercentages( yValues[dsIndex], false, 0, 0 );
                    }
                }
            }
            else
            {
                //Double group - category and group created according groupValues table
                ObjectList secondaryGroups = sortGroupValues( (ObjectList)groupValues.get( 1 ) );
                // The second group's list is replaced by its sorted copy, which sets the order of
                // the series.
                groupValues.remove( 1 );
                groupValues.add( secondaryGroups );

                //If a second summary is there it will currently be ignored
                yValues = new double[( (ObjectList)groupValues.get( 1 ) ).size()][( (ObjectList)groupValues.get( 0 ) ).size()];
                double[] values1 = new double[summaryValues[0].length];
                for( int i = 0; i < values1.length; i++ )
                {
                    values1[i] = toDouble( summaryValues[0][i] );
                }
                // if the first summary shows percent values
                // then all the values are normalized
                if( chart.summaryFields != null && chart.summaryFields.length > 0
                        && chart.summaryFields[0].getField() != null
                        && ( chart.summaryFields[0].getField().type == 14
                        || chart.summaryFields[0].getField().type == 13 )
                        && chart.summaryFields[0].getShowPercentVal() )
               {
                   values1 = toPercentages( values1, true, conditionLevel, rowStart );
               }

                // check if a style with fill flags is in use
                int style = chart.getStyle();
                boolean needFillFlags = false;
                // Only these styles get per-cell draw flags, so an empty cell can be told apart
                // from a real 0.
                if( ( style == 266 )
                        || ( style == 269 )
                        || ( style == 268 )
                        || ( style == 271 )
                        || ( style == 267 )
                        || ( style == 270 ) )
                {
                    needFillFlags = true;
                    drawIt = new boolean[( (ObjectList)groupValues.get( 1 ) ).size()][( (ObjectList)groupValues.get( 0 ) ).size()];
                }

                //populate the values
                for( int row = 0; row < values1.length; row++ )
                {
                    byte level = rowCursor.getGroupLevel( row + rowStart );
                    if( level == 0 || level > conditionLevel )
                    {
                        continue; //outside entry was not included into summaryValues
                    }

                    rowCursor.setPosition( row + rowStart );

                    Object xVal = getGroupValue( false, 0 );
                    if( xVal == null )
                    {
                        xVal = nullValue;
                    }
                    int xPos = ( (ObjectList)groupValues.get( 0 ) ).indexOf( xVal );
                    Object seriesVal = getGroupValue( false, 1 );
                    if( seriesVal == null )
                    {
                        seriesVal = nullValue;
                    }
                    int kind = ( (ObjectList)groupValues.get( 1 ) ).indexOf( seriesVal );
                    // Values not found in either list are skipped, so the array stays in bounds.
                    if( kind < 0 || kind >= yValues.length )
                    {
                        continue;
                    }

                    if( xPos < 0 || xPos >= yValues[kind].length )
                    {
                        continue;
                    }

                    yValues[kind][xPos] = values1[row];
                    if( needFillFlags )
                    {
                        drawIt[kind][xPos] = true;
                    }
                }
            }

            //finally set the XLabels
            String[] labels = getXLabels()[0]; //the first row in the col must be the x labels
            chart.setDrawFlags( drawIt );
            chart.setXData( labels );
        }
        else
        {
            //empty dataset
            yValues = new double[1][];
            yValues[0] = new double[0];

            //empty label and group list
            groupValues = new ArrayList( groups.length );
            for( int i = 0; i < groups.length; i++ )
            {
                groupValues.add( new ObjectList() );
            }
            chart.setXData( new String[0] );
        }
        chart.setYData( yValues );
    }

    private ObjectList sortGroupValues( ObjectList values )
    {
        Object[] valuesArray = values.toArray();
        Arrays.sort( valuesArray, new ObjectComparator() );
        ObjectList sortedValues = new ObjectList( valuesArray.length );

        //reverse the order for sort type 1
        if( groups[1].getSort() == 1 )
        {
            int length = valuesArray.length - 1;
            for( int i = 0; i < valuesArray.length; i++ )
            {
                sortedValues.addElement( valuesArray[length - i] );
            }
        }
        else
        {
            for( int i = 0; i < valuesArray.length; i++ )
            {
                sortedValues.addElement( valuesArray[i] );
            }
        }
        return sortedValues;
    }

    /**
     * This returns the labels as arrays of Strings, the return array is a two
     * dimensional, because for crosstab charts the labeling is different than
     * group and group chart.
     */
    private String[][] getXLabels() throws ReportException
    {
        // Returns no rows when there are no group values; callers that take index 0 must allow for
        // this.
        if( groupValues == null || groupValues.size() == 0 || groupValues.get( 0 ) == null )
        {
            //no labels, no group values
            return new String[0][];
        }

        String[][] labels = new String[this.groupValues.size()][];
        for( int i = 0; i < this.groupValues.size(); i++ )
        {
            ObjectList values_ = (ObjectList)this.groupValues.get( i );
            if( values_ != null )
            {
                labels[i] = new String[values_.size()];

                for( int j = 0; j < values_.size(); j++ )
                {
                    Comparable label = null;

                    Object resolvedValue = values_.elementAt( j );
                    if( resolvedValue instanceof GroupRowKey )
                    {
                        GroupRowKey groupRowKey = (GroupRowKey)resolvedValue;
                        groupRowKey.resolveGroupName();
                        label = groupRowKey.toString();
                    }
                    else
                    {
                        label = toComparable( values_.elementAt( j ), i, this );
                    }
                    labels[i][j] = label.toString();
                    values_.setElementAt( label.toString(), j );
                }
            }
            else
            {
                //no group values at index => not valid.
                labels[i] = new String[0];
            }
        }
        return labels;
    }

    /**
     * This returns an object suitable to sort by in JFreeChart category charts.
     * @param group_Item The object to transform
     * @param groupIndex Group index
     * @param source the chart source
     * @return a JFreeChart-sortable object for the given value
     */
    public static Comparable toComparable( Object group_Item, int groupIndex, ChartSource source )
    {
        if( group_Item instanceof GroupRowKey )
        {
            return (GroupRowKey)group_Item;
        }
        else
        {
            //we could have a GroupSortBySummary
            if( group_Item instanceof GroupSortBySummary )
            {
                GroupSortBySummary sortedObj = (GroupSortBySummary)group_Item;
                if( sortedObj.isOther() )
                {
                    // The "other" bucket of a summary sort shows the name configured for that
                    // group's order.
                    group_Item = source.getSummaryOrder( groupIndex ).getOtherName();
                }
                else
                {
                    //use inner object
                    group_Item = sortedObj.getValue();
                }
            }

            if( group_Item instanceof WrappedValue )
            {
                WrappedValue wrappedValue = (WrappedValue)group_Item;
                group_Item = wrappedValue.getValue();
            }

            if( group_Item instanceof NullMarker )
            {
                return (NullMarker)group_Item;
            }
            else
            {
                //this is the default behaviour: Just invoke formatValue()
                return formatValue( group_Item, source.getReportContext() );
            }
        }
    }

    /**
     * Fills the dataset from the summary values.
     * @param rowStart the first row
     * @param z true if the values were built from the group of a summary field
     * @return the filled dataset
     * @throws ReportException
     */
    private Dataset createDataset( int rowStart, boolean z ) throws ReportException
    {
        // With no values to use, the dataset passed in is returned unchanged.
        if( summaryValues == null || groupValues == null || summaryValues.length == 0
            || summaryValues[0].length == 0 )
        {
            return dataset;
        }
        int conditionLevel = 0;
        if( z )
        {
            conditionLevel = getGroupIndex( groups[groups.length - 1], reportContext.reportGroups );
        }
        else
        {
            conditionLevel = groups.length;
        }
        for( int i = 0; i < summaryValues.length; i++ )
        {
            boolean showPercentVal = false;
            if( z )
            {
                showPercentVal = ( (SummaryField)chart.onChangeFields.get( i ) ).getShowPercentVal();
            }
            else
            {
                showPercentVal = chart.summaryFields[i].getShowPercentVal();
            }
            if( showPercentVal )
            {
                // Percent conversion changes summaryValues in place, before the dataset is filled.
                summaryValues[i] = toPercentagesArray( this.rowCursor, summaryValues[i], conditionLevel, rowStart );
            }
        }

        // The interval check has to come before the category check, because an interval category
        // dataset is also a category dataset.
        if( dataset instanceof IntervalCategoryDataset )
        {
            return createGanttDataset( rowStart, z );
        }
        else if( dataset instanceof CategoryDataset )
        {
            return createCategoryDataset( rowStart, conditionLevel );
        }
        else if( dataset instanceof PieDataset )
        {
            return createPieDataset( rowStart, conditionLevel );
        }
        else if( dataset instanceof SeriesDataset )
        {
            return createScatterDataset( rowStart, conditionLevel );
        }
        else if( dataset instanceof XYDataset )
        {
            return createXYDataset( rowStart, conditionLevel );
        }
        else
        {
            // Unknown dataset -> return it one more time
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Unknown type of Dataset" );
            }
            return dataset;
        }

    }

    /**
     * Fills the category dataset.
     * @param pos the first row
     * @param z the condition level
     * @return the dataset
     */
    private CategoryDataset createCategoryDataset( int pos, int z )
    {
        DefaultCategoryDataset ctd = (DefaultCategoryDataset)dataset;
        String[] seriesNames = null; //One entry for each dataset, see code below
        switch( groups.length )
        {
            case 0 :
            {
                //No groups, only one value to fill
                seriesNames = chart.getSeriesNames();
                if( onChangeMode == 0 )
                {
                    //as many series as summary field are allowed
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        // Mode 0 has one value per summary, at index 0, under an empty category.
                        ctd.addValue( toNumber( summaryValues[summary][0] ), seriesNames[summary], "" );
                    }
                }
                else if( onChangeMode == 1 ) // on change mode record
                {
                    //put a value for each record - no matter in which order
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        for( int row = 0; row < summaryValues[summary].length; row++ )
                        {
                            if( isSeriesByGroup() )
                            {
                                ctd.addValue( toNumber( summaryValues[summary][row] ), new Integer( row ), seriesNames[summary] );
                            }
                            else
                            {
                                ctd.addValue( toNumber( summaryValues[summary][row] ), seriesNames[summary], new Integer( row ) );
                            }
                        }
                    }
                }
                break;
            }

            case 1 :
            {
                try
                {
                    seriesNames = chart.getSeriesNames();
                    ObjectList listGroupValues = (ObjectList)this.groupValues.get( 0 );
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        int groupRow = 0;
                        for( int row = 0; row < summaryValues[summary].length; row++ )
                        {
                            byte level = rowCursor.getGroupLevel( row + pos );
                            if( level == 0 || level > z )
                            {
                                continue; //outside entry was not included into summaryValues
                            }
                            // groupRow moves forward only on rows that are used, which keeps it in
                            // step with the group values collected in the same row order.
                            Object chartKey = resolveGroupValue( 0, listGroupValues.elementAt( groupRow ), row );
                            Comparable identifier = toComparable( chartKey, 0, this );
                            if( isSeriesByGroup() )
                            {
                                ctd.addValue( toNumber( summaryValues[summary][row] ), identifier, seriesNames[summary] );
                            }
                            else
                            {
                                ctd.addValue( toNumber( summaryValues[summary][row] ), seriesNames[summary], identifier );
                            }
                            groupRow++;
                        }
                    }
                }
                catch( ReportException re )
                {
                    BaseUtils.error( "Error while creating chart with single group" );
                    re.printStackTrace();
                }
                break;
            }

            case 2 :
            {
                //One group for each X position
                Group grouping = getGroup( 1 );
                ObjectList listGroupValues = (ObjectList)this.groupValues.get( 1 );
                // Sort types 0 and 1 re-sort the series values; any other sort type keeps the
                // order of first appearance.
                boolean dirAscending = grouping.getSort() == 1 || grouping.getSort() == 0;
                if( dirAscending )
                {
                    listGroupValues = sortGroupValues( listGroupValues );
                }

                try
                {
                    /*
                    If a second summary is there it will currently be ignored.
                    At least one summary is left and used: split dataset into as many series as group values
                    */
                    registerGroups( listGroupValues );
                    //in group chart the series are indicated by the groups
                    if( ChartHelper.isChartKindGroup( chart.getStyle() ) )
                    {
                        ctd = fillCategoryTwoGroups( ctd, pos, z, listGroupValues );
                    }
                    // in not group chart "for each value of the second group there is a own series"
                    else
                    {
                        ctd = fillCategory( ctd, pos, z, listGroupValues, dirAscending );
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.error( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            }
        }
        return ctd;
    }

    /**
     * Fills the category dataset with a series for each value of the second group.
     * @param ctd the dataset
     * @param pos the first row
     * @param z the condition level
     * @param listGroupValues the values of the second group
     * @param dirAscending true if null values are added for the missing positions
     * @return the dataset
     * @throws com.inet.report.ReportException
     */
    private DefaultCategoryDataset fillCategory( DefaultCategoryDataset ctd, int pos, int z, ObjectList listGroupValues, boolean dirAscending ) throws ReportException
    {
        boolean[] markerDrawn = null; //single dim array keep track wether the x position for the series was already used
        Object[] allGroupedValues = summaryValues[0]; //first summary is used for grouping
        for( int row = 0; row < allGroupedValues.length; row++ )
        {
            byte level = rowCursor.getGroupLevel( row + pos );
            if( level == 0 || level > z )
            {
                continue; //outside entry was not included into summaryValues
            }
            rowCursor.setPosition( row + pos );

            Object xVal = resolveGroupValue( 0, getGroupValue( false, 0 ), row + pos );
            Object kind = resolveGroupValue( 1, getGroupValue( false, 1 ), row + pos );

            // A level below z means the outer group changes on this row, so the markers for the
            // missing series start again.
            if( level < z )
            {
                //restart marker array
                markerDrawn = new boolean[listGroupValues.size()];
            }

            int colIdx = listGroupValues.indexOf( kind );

            if( dirAscending )
            {
                //fill dataset with nulls for the positions before the current value
                //which are still empty
                for( int emptyIdx = 0; emptyIdx < colIdx; emptyIdx++ )
                {
                    // When sorting, every earlier series that is still empty gets a null at this
                    // x, so that the series order is kept in the category dataset.
                    if( !markerDrawn[emptyIdx] )
                    {
                        Comparable crtKind = toComparable( listGroupValues.elementAt( emptyIdx ), 1, this );
                        ctd.addValue( null, crtKind, toComparable( xVal, 0, this ) );
                        markerDrawn[emptyIdx] = true;
                    }
                }
            }

            Number value = toNumber( allGroupedValues[row] );
            ctd.addValue( value, toComparable( kind, 1, this ), toComparable( xVal, 0, this ) );
            if( colIdx >= 0 )
            {
                markerDrawn[colIdx] = true;
            }
        }
        return ctd;
    }

    /**
     * Fills the category dataset with a value for each combination of the two groups.
     * @param ctd the dataset
     * @param pos the first row
     * @param z the condition level
     * @param listGroupValues the values of the second group
     * @return the dataset
     * @throws com.inet.report.ReportException
     */
    private DefaultCategoryDataset fillCategoryTwoGroups( DefaultCategoryDataset ctd, int pos, int z, ObjectList listGroupValues ) throws ReportException
    {
        Object[] allGroupedValues = summaryValues[0];
        final double[][] matrix = new double[( (ObjectList)groupValues.get( 0 ) ).size()]
            [( (ObjectList)groupValues.get( 1 ) ).size()];
        ObjectList queue_ = new ObjectList( ( (ObjectList)groupValues.get( 0 ) ).size() );

        //populate the matrix
        for( int row = 0; row < allGroupedValues.length; row++ )
        {
            byte level = rowCursor.getGroupLevel( row + pos );
            if( level == 0 || level > z )
            {
                continue; //outside entry was not included into summaryValues
            }
            rowCursor.setPosition( row + pos );

            Object xVal = resolveGroupValue( 0, getGroupValue( false, 0 ), row + pos );
            //a new value of the first group starts a new row
            if( level < z )
            {
                queue_.addElement( xVal );
            }
            Object kind = resolveGroupValue( 1, getGroupValue( false, 1 ), row + pos );
            //the items in queue_ start with 0
            int dsIdx = queue_.size() - 1;
            //the dsIdx is not looking for limits
            int colIdx = listGroupValues.indexOf( kind );
            final double value = toDouble( allGroupedValues[row] );
            // This assumes that an outer group has started before the first row used and that kind
            // is in the list; otherwise the index is -1.
            matrix[dsIdx][colIdx] = value;
        }

        //fill the dataset values
        for( int x = 0; x < matrix.length; x++ )
        {
            // Every cell is written, so combinations with no rows appear as 0.
            for( int y = 0; y < matrix[x].length; y++ )
            {
                ctd.addValue( matrix[x][y], toComparable( listGroupValues.elementAt( y ), 1, this ),
                    toComparable( queue_.elementAt( x ), 0, this ) );
            }
        }
        return ctd;
    }

    /**
     * Fills the pie dataset.
     * @param pos the first row
     * @param z the condition level
     * @return the dataset
     */
    private PieDataset createPieDataset( int pos, int z )
    {
        DefaultPieDataset pie = (DefaultPieDataset)dataset;
        String[] seriesNames = null; //One entry for each dataset, see code below
        switch( groups.length )
        {
            case 0 :
            {
                //No groups, only one value to fill
                seriesNames = chart.getSeriesNames();
                if( onChangeMode == 0 )
                {
                     //as many series as summary field are allowed
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        pie.setValue( seriesNames[summary], toNumber( summaryValues[summary][0] ) );
                    }
                }
                else if( onChangeMode == 1 )
                {
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        // With one summary, each record is its own slice. With several, each
                        // summary gives one slice from its first value.
                        if( summaryValues.length == 1 )
                        {
                            for( int row = 0; row < summaryValues[summary].length; row++ )
                            {
                                pie.setValue( new Integer( row ), toNumber( summaryValues[summary][row] ) );
                            }
                        }
                        else
                        {
                            double newValue = toDouble( summaryValues[summary][0] );
                            pie.setValue( seriesNames[summary], newValue );
                        }
                    }
                }
                break;
            }

            case 1 :
            {
                try
                {
                    seriesNames = chart.getSeriesNames();
                    ObjectList listGroupValues = (ObjectList)this.groupValues.get( 0 );
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        int groupRow = 0;
                        if( summaryValues.length == 1 )
                        {
                            for( int row = 0; row < summaryValues[summary].length; row++ )
                            {
                                byte level = rowCursor.getGroupLevel( row + pos );
                                if( level == 0 || level > z )
                                {
                                    continue; //outside entry was not included into summaryValues
                                }
                                Object key = resolveGroupValue( 0, listGroupValues.elementAt( groupRow ), row );
                                Comparable identifier = toComparable( key, 0, this );
                                pie.setValue( identifier, toNumber( summaryValues[summary][row] ) );
                                groupRow++;
                            }
                        }
                        else
                        {
                            double newValue = 0;
                            for( int row = 0; row < summaryValues[summary].length; row++ )
                            {
                                // With several summaries and one group, each summary's slice is
                                // the total of all its rows.
                                newValue = newValue + toDouble( summaryValues[summary][row] );
                            }
                            pie.setValue( seriesNames[summary], newValue );
                        }
                    }
                }
                catch( ReportException re )
                {
                    BaseUtils.error( "Error while creating chart with single group" );
                    re.printStackTrace();
                }
                break;
            }

            case 2 :
            {
                Group grouping = getGroup( 1 );
                ObjectList listGroupValues = (ObjectList)this.groupValues.get( 1 );
                boolean dirAscending = grouping.getSort() == 1 || grouping.getSort() == 0;
                if( dirAscending )
                {
                    listGroupValues = sortGroupValues( listGroupValues );
                }

                Object[] allGroupedValues = summaryValues[0];
                //If a second summary is there it will currently be ignored
                //At least one summary is left and used: split dataset into as many series as group values
                try
                {
                    registerGroups( listGroupValues );
                    // calculate the X values
                    final double[] matrix = new double[listGroupValues.size()];
                    for( int row = 0; row < allGroupedValues.length; row++ )
                    {
                        byte level = rowCursor.getGroupLevel( row + pos );
                        if( level == 0 || level > z )
                        {
                            continue; //outside entry was not included into summaryValues
                        }
                        rowCursor.setPosition( row + pos );
                        resolveGroupValue( 0, getGroupValue( false, 0 ), row + pos );
                        Object kind = resolveGroupValue( 1, getGroupValue( false, 1 ), row + pos );

                        //the dsIdx is not looking for limits
                        int colIdx = listGroupValues.indexOf( kind );
                        if( allGroupedValues[row] != null )
                        {
                            // Values of the second group are added up over all outer groups; null
                            // rows add nothing.
                            matrix[colIdx] = matrix[colIdx] + toDouble( allGroupedValues[row] );
                        }

                    }
                    // fill the dataset values
                    for( int x = 0; x < listGroupValues.size(); x++ )
                    {
                        pie.setValue( toComparable( listGroupValues.elementAt( x ), 1, this ), matrix[x] );
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.error( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            }
        }
        return pie;
    }

    /**
     * Fills the gantt dataset.
     */
    private IntervalCategoryDataset createGanttDataset( int pos, boolean z ) throws ReportException
    {
        //gantt charts need at least two date or time values
        if( summaryValues.length < 2 )
        {
            throw new ReportException( "A gantt chart needs at least two 'show value' date or time fields", 0 );
        }
        else
        {
            // The first two shown values give the start and end of a task and must be date or time
            // types (value types 9, 10 or 15).
            int type1 = chart.getYAxisSource( 0 ).getField().getValueType();
            if( !( ( type1 == 9 ) || ( type1 == 10 ) || ( type1 == 15 ) ) )
            {
                throw new ReportException( "The first 'show value' fields is not a date or time ", 0 );
            }
        }

        int type2 = chart.getYAxisSource( 1 ).getField().getValueType();
        if( !( ( type2 == 9 ) || ( type2 == 10 ) || ( type2 == 15 ) ) )
        {
            throw new ReportException( "The second 'show value' fields is not a date or time ", 0 );
        }

        TaskSeriesCollection tsc = (TaskSeriesCollection)dataset;
        // When building from a summary's group (z true), no tasks are added and the collection is
        // returned as it is.
        if( !z )
        {
            int fillLevel = groups.length;
            switch( groups.length )
            {
                case 0 :
                {
                    if( onChangeMode == 1 )
                    {
                        TaskSeries ts = new TaskSeries( "Gantt" );
                        int groupRow = 0;
                        for( int row = 0; row < summaryValues[0].length; row++ )
                        {
                            Date start = (Date)summaryValues[0][row];
                            Date end = (Date)summaryValues[1][row];
                            // A row with a missing start or end produces no task; a third shown
                            // value, if present, sets the percentage completed.
                            if( start != null && end != null )
                            {
                                Task t = new Task( String.valueOf( row ), new SimpleTimePeriod( start, end ) );
                                if( summaryValues.length > 2 )
                                {
                                    t.setPercentComplete( toDouble( summaryValues[2][row] ) );
                                }
                                ts.add( t );
                            }
                            groupRow++;
                        }
                        tsc.add( ts );
                    }
                    break;
                }

                case 1 :
                {
                    try
                    {
                        Field field_ = getGroup( 0 ).getField();
                        String groupName = new String();
                        if( field_ instanceof DatabaseField )
                        {
                            groupName = ( (DatabaseField)field_ ).getShortName();
                        }
                        else
                        {
                            groupName = field_.getName();
                        }
                        TaskSeries ts = new TaskSeries( groupName );
                        ObjectList listGroupValues = (ObjectList)this.groupValues.get( 0 );
                        int groupRow = 0;
                        for( int row = 0; row < summaryValues[0].length; row++ )
                        {
                            byte level = rowCursor.getGroupLevel( row + pos );
                            if( level == 0 || level > fillLevel )
                            {
                                continue;//outside entry was not included into summaryValues
                            }
                            String identifier = toText( resolveGroupValue( 0, listGroupValues.elementAt( groupRow ), row ), 0 );
                            Date start = (Date)summaryValues[0][row];
                            Date end = (Date)summaryValues[1][row];
                            if( start != null && end != null )
                            {
                                Task t = new Task( identifier, new SimpleTimePeriod( start, end ) );
                                if( summaryValues.length > 2 )
                                {
                                    t.setPercentComplete( toDouble( summaryValues[2][row] ) );
                                }
                                ts.add( t );
                            }
                            groupRow++;
                        }
                        tsc.add( ts );
                    }
                    catch( ReportException re )
                    {
                        BaseUtils.error( "Error while creating chart with single group" );
                        re.printStackTrace();
                    }
                    break;
                }

                case 2 :
                {
                    try
                    {
                        TaskSeries ts = null;
                        for( int row = 0; row < summaryValues[0].length; row++ )
                        {
                            byte level = rowCursor.getGroupLevel( row + pos );
                            if( level == 0 || level > fillLevel )
                            {
                                continue; //outside entry was not included into summaryValues
                            }
                            rowCursor.setPosition( row + pos );
                            Object kind = resolveGroupValue( 0, getGroupValue( false, 0 ), row + pos );
                            Object identifier = resolveGroupValue( 1, getGroupValue( false, 1 ), row + pos );
                            // A new task series begins each time the outer group changes. The
                            // tasks that follow are added to the latest series, so the outer group
                            // must start first.
                            if( level == fillLevel - 1 )
                            {
                                ts = new TaskSeries( toText( kind, 0 ) );
                                tsc.add( ts );
                            }
                            Date start = (Date)summaryValues[0][row];
                            Date end = (Date)summaryValues[1][row];
                            if( start != null && end != null )
                            {
                                Task t = new Task( toText( identifier, 1 ), new SimpleTimePeriod( start, end ) );
                                if( summaryValues.length > 2 )
                                {
                                    t.setPercentComplete( toDouble( summaryValues[2][row] ) );
                                }
                                ts.add( t );
                            }
                        }
                    }
                    catch( ReportException re )
                    {
                        BaseUtils.error( "Error while creating chart with double groups" );
                        re.printStackTrace();
                        break;
                    }
                    break;
                }

                default : // nothing to do
            }
        }
        return tsc;
    }

    /**
     * Fills the XY dataset.
     * @param pos the first row
     * @param z the condition level
     * @return the dataset
     */
    private XYDataset createXYDataset( int pos, int z )
    {
        LabeledXYDataset xy = (LabeledXYDataset)dataset;
        String[] seriesNames = null; //One entry for each dataset, see code below
        switch( groups.length )
        {
            case 0 :
            {
                //No groups, only one value to fill
                seriesNames = chart.getSeriesNames();
                if( onChangeMode == 0 )
                {
                     //as many series as summary field are allowed
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        XYSeries series = new XYSeries( seriesNames[summary] );
                        series.add( ChartHelper.toDegrees( 0, 1.0 ), toNumber( summaryValues[summary][0] ) );
                        xy.addSeries( series );
                    }
                }
                else if( onChangeMode == 1 )
                {
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        XYSeries series = new XYSeries( seriesNames[summary] );
                        // Points are spread by degrees over the row count, for example row 2 of 4
                        // via ChartHelper.toDegrees.
                        double total = summaryValues[summary].length;
                        for( int row = 0; row < summaryValues[summary].length; row++ )
                        {
                            //calculate the position of the point on the x-axis
                            double xLabel = ChartHelper.toDegrees( row, total );
                            series.add( xLabel, toNumber( summaryValues[summary][row] ) );
                        }
                        xy.addSeries( series );
                    }
                    //a label for each category
                    String[] labels = new String[summaryValues[0].length];
                    for( int i = 0; i < labels.length; i++ )
                    {
                        labels[i] = ( new Integer( i ) ).toString();
                    }
                    xy.setLabels( labels );
                }
                break;
            }

            case 1 :
            {
                try
                {
                    seriesNames = chart.getSeriesNames();
                    ObjectList randLabels = (ObjectList)groupValues.get( 0 );
                    StringList realLabelList = new StringList();
                    double total = randLabels.size();
                    for( int summary = 0; summary < summaryValues.length; summary++ )
                    {
                        XYSeries series = new XYSeries( seriesNames[summary] );
                        int randRow = 0;
                        for( int row = 0; row < summaryValues[summary].length; row++ )
                        {
                            byte level = rowCursor.getGroupLevel( row + pos );
                            if( level == 0 || level > z )
                            {
                                continue; //outside entry was not included into summaryValues
                            }
                            //the first series determines the labels
                            if( summary == 0 )
                            {
                                Object chartKey = resolveGroupValue( 0, randLabels.elementAt( randRow ), row );
                                Comparable rowLabel = toComparable( chartKey, 0, this );
                                realLabelList.addElement( rowLabel.toString() );
                            }

                            //calculate the position of the point on the x-axis
                            double xLabel = ChartHelper.toDegrees( randRow, total );
                            series.add( xLabel, toNumber( summaryValues[summary][row] ) );
                            randRow++;
                        }
                        xy.addSeries( series );
                    }
                    xy.setLabels( realLabelList.toArray() );
                }
                catch( ReportException re )
                {
                    BaseUtils.error( "Error while creating chart with single group" );
                    re.printStackTrace();
                }
                break;
            }

            case 2 :
            {
                ObjectList secondaryGroups = (ObjectList)this.groupValues.get( 1 );
                XYSeries[] series = new XYSeries[secondaryGroups.size()];
                ObjectList primaryGroups = (ObjectList)this.groupValues.get( 0 );
                StringList primaryGroupNames = new StringList();
                Object[] allGroupedValues = summaryValues[0];
                double total = primaryGroups.size();
                int currentX = -1;
                try
                {
                    registerGroups( secondaryGroups );

                    Double[] xPos = new Double[primaryGroups.size()];
                    for( int row = 0; row < allGroupedValues.length; row++ )
                    {
                        byte level = rowCursor.getGroupLevel( row + pos );
                        if( level == 0 || level > z )
                        {
                            continue;
                        }

                        rowCursor.setPosition( row + pos );
                        Object groupedPos = resolveGroupValue( 0, getGroupValue( false, 0 ), row + pos );
                        //group is open
                        if( level != 0 && level <= z - 1 )
                        {
                            currentX++;
                            primaryGroupNames.addElement( toComparable( groupedPos, 0, this ).toString() );
                            xPos[currentX] = ChartHelper.toDegrees( currentX, total );
                        }
                        Object serieKey = resolveGroupValue( 1, getGroupValue( false, 1 ), row + pos );
                        //find series according to serieKey
                        int idx = secondaryGroups.indexOf( serieKey );
                        // A series is created the first time its second-group value appears. A
                        // value never seen leaves a null entry, which the padding loop below does
                        // not check for.
                        if( series[idx] == null )
                        {
                            series[idx] = new XYSeries( toComparable( serieKey, 1, this ).toString() );
                        }
                        Number val = toNumber( allGroupedValues[row] );
                        series[idx].add( ChartHelper.toDegrees( currentX, total ), val );
                    }
                    //fill series up to xPos size with 0 values
                    for( int serId = 0; serId < series.length; serId++ )
                    {
                        XYSeries thisSer = series[serId];
                        for( int i = 0; i < xPos.length; i++ )
                        {
                            if( !ChartHelper.containsX( thisSer, xPos[i] ) )
                            {
                                thisSer.add( xPos[i], new Double( 0.0 ) );
                            }
                        }
                        xy.addSeries( thisSer );
                    }
                    //set the x labels
                    xy.setLabels( primaryGroupNames.toArray() );
                }
                catch( ReportException e )
                {
                    BaseUtils.error( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            }
        }
        return xy;
    }

    /**
     * Fills the scatter or bubble dataset.
     * @param pos the first row
     * @param z the condition level
     * @return the dataset
     * @throws com.inet.report.ReportException
     */
    private SeriesDataset createScatterDataset( int pos, int z ) throws ReportException
    {
        NoisyXYSeriesCollection noisy = null; //dataset for scatter
        BubbleDataset bubble = null; //dataset for Bubble
        boolean scatterKind = false; //this influences the type of the dataset used: true for XY, false for Bubble
        // Style 1862 is a scatter chart and 2394 a bubble chart. They need 2 or 3 shown values
        // unless two groups are used.
        if( chart.getStyle() == 1862 )
        {
            if( groups.length < 2 && summaryValues.length < 2 )
            {
                throw new ReportException( "A scatter chart needs at least two 'show value' fields", 0 );
            }
            noisy = (NoisyXYSeriesCollection)dataset;
            scatterKind = true;
        }
        else if( chart.getStyle() == 2394 )
        {
            if( groups.length < 2 && summaryValues.length < 3 )
            {
                throw new ReportException( "A bubble chart needs at least three 'show value' fields", 0 );
            }
            bubble = (BubbleDataset)dataset;
        }

        switch( groups.length )
        {
            case 0 :
            {
                if( onChangeMode == 0 )
                {
                    XYSeries series = createSeries( scatterKind, chart.getTitle() );
                    addPoint( scatterKind, series, summaryValues, 0 );
                    seriesAdd( scatterKind, noisy, bubble, series );
                }
                else if( onChangeMode == 1 )
                {
                    for( int row = 0; row < summaryValues[0].length; row++ )
                    {
                        XYSeries series = createSeries( scatterKind, new Integer( row ) );
                        addPoint( scatterKind, series, summaryValues, row );
                        seriesAdd( scatterKind, noisy, bubble, series );
                    }
                }
                break;
            }

            case 1 :
            {
                try
                {
                    ObjectList randLabels = (ObjectList)groupValues.get( 0 );
                    int groupRow = 0;
                    for( int row = 0; row < summaryValues[0].length; row++ )
                    {
                        byte level = rowCursor.getGroupLevel( row + pos );
                        if( level == 0 || level > z )
                        {
                            continue; //outside entry was not included into summaryValues

                        }
                        Object chartKey = resolveGroupValue( 0, randLabels.elementAt( groupRow ), row );
                        Comparable identifier = toComparable( chartKey, 0, this );
                        XYSeries series = createSeries( scatterKind, identifier.toString() );
                        addPoint( scatterKind, series, summaryValues, row );
                        groupRow++;
                        seriesAdd( scatterKind, noisy, bubble, series );
                    }
                }
                catch( ReportException re )
                {
                    BaseUtils.error( "Error while creating chart with single group" );
                    re.printStackTrace();
                }
                break;
            }

            case 2 :
            {
                ObjectList listGroupValues = (ObjectList)this.groupValues.get( 0 );
                XYSeries[] series = new XYSeries[listGroupValues.size()];
                Object[] allGroupedValues = summaryValues[0];
                //If a second summary is there it will currently be ignored
                //At least one summary is left and used: split dataset into as many series as group values
                try
                {
                    registerGroups( listGroupValues );
                    int idx = 0;
                    for( int row = 0; row < allGroupedValues.length; row++ )
                    {
                        byte level = rowCursor.getGroupLevel( row + pos );
                        if( level == 0 || level > z )
                        {
                            continue; //outside entry was not included into summaryValues

                        }
                        rowCursor.setPosition( row + pos );

                        Object xVal = resolveGroupValue( 0, getGroupValue( false, 0 ), row + pos );
                        resolveGroupValue( 1, getGroupValue( false, 1 ), row + pos );
                        // A row at a level below z starts a new outer group and picks or creates
                        // its series; the rows after it add to that series.
                        if( level < z ) //a new series starts
                        {
                            idx = listGroupValues.indexOf( xVal );
                            //do we already have this serie?
                            if( series[idx] == null )
                            {
                                series[idx] = createSeries( scatterKind, toComparable( xVal, 0, this ).toString() );
                            }
                        }
                        addPoint( scatterKind, series[idx], summaryValues, row );
                    }

                    for( int i = 0; i < series.length; i++ )
                    {
                        seriesAdd( scatterKind, noisy, bubble, series[i] );
                    }
                }
                catch( ReportException e )
                {
                    BaseUtils.error( "Error while creating chart with double groups" );
                    e.printStackTrace();
                }
                break;
            }
        }
        // For any other style both datasets are null, and seriesAdd would fail on the bubble
        // reference.
        return scatterKind ? (SeriesDataset)noisy : bubble;
    }

    /**
     * Create a series depending on the given kind. If scatterKind is true then
     * return an XYSeries otherwise a BubbleSeries.
     * @param scatterKind true for an XYSeries
     * @param c the key of the series
     * @return the new series
     */
    static XYSeries createSeries( boolean scatterKind, Comparable c )
    {
        if( scatterKind )
        {
            return new XYSeries( c );
        }
        //else create bubble series
        return new BubbleSeries( c );
    }

    /**
     * Add a value to the given series.
     *
     * @param scatterKind true for an XYSeries, false for a BubbleSeries
     * @param series the series
     * @param summaryValues the summary values
     * @param row the row of the values
     */
    private static void addPoint( boolean scatterKind, XYSeries series, Object[][] summaryValues, int row )
    {
        int x = 0;
        int y = 1;
        int z = 2;

        // With a single summary, that one value is used for x, y and bubble size alike.
        if( summaryValues.length < 2 )
        {
            //force using x
            x = y = z = 0;
        }

        //for both types the same
        Number xValue = toNumber( summaryValues[x][row] );
        // A missing value is plotted as 0.
        if( xValue == null )
        {
            xValue = new Double( 0 );
        }
        Number yValue = toNumber( summaryValues[y][row] );
        if( yValue == null )
        {
            yValue = new Double( 0 );
        }

        if( scatterKind )
        {
            series.add( xValue, yValue );
        }
        else
        {
            //else create bubble
            Number zValue = toNumber( summaryValues[z][row] );
            if( zValue == null )
            {
                zValue = new Double( 0 );
            }
            ( (BubbleSeries)series ).addBubble( xValue, yValue, zValue );
        }
    }

    /**
     * Convert the given value into a double, null-Values becomes 0.
     * This is mostly used to convert summary field values, which are usually numbers.
     * @param o the value to convert
     * @return the double value of the given value
     */
    static double toDouble( Object o )
    {
        if( o == null )
        {
            return 0;
        }
        Number num = toNumber( o );
        return num.doubleValue();
    }

    /**
     * Convert the given value into a number.
     * @param o the value to convert
     * @return the Number value of the given value
     */
    static Number toNumber( Object o )
    {
        // This is a plain cast, so a value that is not a number throws ClassCastException; null
        // passes through as null.
        return (Number)o;
    }

    /**
     * Adds the series to the scatter or bubble dataset.
     * @param scatterKind true for the scatter dataset
     * @param noisy the scatter dataset
     * @param bubble the bubble dataset
     * @param series the series to add
     */
    private static void seriesAdd( boolean scatterKind, NoisyXYSeriesCollection noisy, BubbleDataset bubble, XYSeries series )
    {
        if( scatterKind )
        {
            noisy.appendSeries( series );
        }
        else
        {
            //else bubble
            bubble.appendSeries( series );
        }
    }

    /**
     * Returns the text of a group value.
     * @param value the group value
     * @param groupIndex the group index
     * @return the text
     */
    private String toText( Object value, int groupIndex )
    {
        Comparable c = toComparable( value, groupIndex, this );
        return c.toString();
    }

    /**
     * Resolve all group names.
     * @param groupvalues all group values
     * @throws ReportException
     */
    private void registerGroups( ObjectList groupvalues ) throws ReportException
    {
        for( int i = 0; i < groupvalues.size(); i++ )
        {
            // Group index 1 is always used, because this resolves the values of the second group.
            resolveGroupValue( 1, groupvalues.elementAt( i ), 0 );
        }
    }

    /**
     * Resolve a grouped value to the real group value.
     * @param groupIndex index of the group to treat.
     * @param value the value to resolve.
     * @param rowIndex the row index.
     * @return the resolved value
     * @throws ReportException
     */
    private Object resolveGroupValue( int groupIndex, Object value, int rowIndex ) throws ReportException
    {
        Object chartKey = null;
        // for custom group names use the GroupRowKey to identify the data series
        if( hasCustomGroupName( groupIndex ) )
        {
            Object key = null;
            GroupRowKey groupRowKey;
            if( value instanceof GroupRowKey )
            {
                groupRowKey = (GroupRowKey)value;
            }
            else
            {
                // create a new one.
                groupRowKey = new GroupRowKey( this, value, groupIndex );
                groupRowKey.setLevel( rowIndex );
            }
            groupRowKey.resolveGroupName();
            chartKey = groupRowKey;
        }
        else
        {
            chartKey = value;
        }
        // A null chart key is mapped to the shared NullMarker, so it can be found in the group
        // lists.
        if( chartKey == null )
        {
            chartKey = nullValue;
        }
        return chartKey;
    }

    /**
     * When returning "true" series are created from values of a second group or
     * summary. Otherwise all categories are summaries.
     * @return true if the series are created from the group values
     */
    private boolean isSeriesByGroup()
    {
        boolean result = false;
        // Series by group are used only for simple styles with a non-zero data type, no groups or
        // one group, and on-change style 1.
        if( !ChartHelper.isSimpleKind( chart.getStyle() ) )
        {
            return result;
        }
        if( chart.getDataType() == 0 )
        {
            return result;
        }
        if( chart.groupList == null || chart.groupList.size() == 0 )
        {
            if( chart.getOnChangeStyle() == 1 )
            {
                result = true;
            }
        }
        else if( chart.groupList.size() == 1 )
        {
            if( chart.getOnChangeStyle() == 1 )
            {
                result = true;
                //so series == summaries
            }
            else
            {
                result = false;
            }
        }
        else if( chart.groupList.size() == 2 )
        {
            result = false;
        }
        return result;
    }

    /**
     * Returns an array of percentage values from the summary values according to
     * the number of entries and the value sum computed for each data series.
     * <code>
     * Value = Value / Sum(Values) * 100
     * </code>
     * @param summaryValues
     * @return an array of percentage values from the summary values according to
     * the number of entries and the value sum computed for each data series
     */
    private double[] toPercentages( double[] summaryValues, boolean fixedSum, int conditionLevel, int pos )
    {
        if( summaryValues == null )
        {
            return summaryValues;
        }
        double sum = 0;
        for( int i = 0; i < summaryValues.length; i++ )
        {
            if( fixedSum )
            {
                byte level = rowCursor.getGroupLevel( i + pos );
                if( level == 0 || level > conditionLevel )
                {
                    //outside entry was not included into summaryValues
                    continue;
                }
            }
            sum += summaryValues[i];
        }
        for( int i = 0; i < summaryValues.length; i++ )
        {
            if( fixedSum )
            {
                byte level = rowCursor.getGroupLevel( i + pos );
                if( level == 0 || level > conditionLevel )
                {
                    //outside entry was not included into summaryValues
                    continue;
                }
            }
            // If the sum is 0 the results are NaN or infinite; this is not guarded.
            summaryValues[i] = summaryValues[i] / sum * 100;
        }
        return summaryValues;
    }

    /**
     * Returns an array of percentage values from the summary values according to
     * the number of entries and the value sum computed for each data series.
     * <code>
     * Value = Value / Sum(Values) * 100
     * </code>
     * @param summaryValues
     * @return an array of percentage values from the summary values according to
     * the number of entries and the value sum computed for each data series
     */
    private static Object[] toPercentagesArray( RowSource cursor, Object[] summaryValues, int conditionLevel, int pos )
    {
        double sum = 0d;
        for( int i = 0; i < summaryValues.length; i++ )
        {
            byte level = cursor.getGroupLevel( i + pos );
            if( level == 0 || level > conditionLevel )
            {
                //outside entry was not included into summaryValues
                continue;
            }

            sum += toDouble( summaryValues[i] );
        }
        for( int i = 0; i < summaryValues.length; i++ )
        {
            byte level = cursor.getGroupLevel( i + pos );
            if( level == 0 || level > conditionLevel )
            {
                //outside entry was not included into summaryValues
                continue;
            }
            // The array is updated in place; skipped rows keep their original objects.
            summaryValues[i] = new Double( toDouble( summaryValues[i] ) / sum * 100 );
        }
        return summaryValues;
    }

    /**
     * getGroupIndex - Returns group index
     *
     * @param g the group
     * @param groups all groups
     * @return           Index
     */
    static int getGroupIndex( Group g, Group[] groups )
    {
        int c  = 0;
        for( int i = 0; i < groups.length; i++ )
        {
            // Groups without a field are not counted, and the result starts at 1. Example: given
            // [no-field, A, B], B gives 2. A group that is not found also gives 1.
            if( groups[i].getField() == null )
            {
                c++;
            }
            else
            {
                if( g.equals( groups[i] ) )
                {
                    return i - c + 1;
                }
            }
        }
        return 1;
    }

    /**
     * Evaluates the group summary for the sort by summary.
     * @param group The group containing the summary.
     * @param groupIndex The group index.
     * @param value The group value.
     * @return The group summary value.
     * @throws ReportException if no sort by summary is defined for the group.
     */
    private Object getGroupSummary( Group group, int groupIndex, Object value ) throws ReportException
    {
        // Records which group is being evaluated, so that getFieldValue can choose the primary or
        // secondary summary cache.
        currentGroupIndex = groupIndex;

        BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
        if( bySummaryOrder == null )
        {
            throw EngineReportExceptionFactory.createReportException( reportContext.getEngine(), "Group sort by summary is not defined for this group" );
        }
        bySummaryOrder.setSource( this );

        return reportContext.getGroupSummary( this, group, groupIndex, value );
    }

    /**
     * Return the index of the field summary. Wenn not found return -1.
     *
     * @param f Field to examine.
     * @return The index of the SummaryField. -1 if not found.
     */
    private final int getSummaryIndex( Field f )
    {
        if( f != null )
        {
            switch( f.type )
            {
                case 11 : // summary field
                {
                    if( chart.summaryFields == null )
                    {
                        return -1;
                    }
                    for( int i = 0; i < chart.summaryFields.length; i++ )
                    {
                        if( ( (SummaryField)f ).getChartSourceIndex() == chart.summaryFields[i].getChartSourceIndex() )
                        {
                            return i;
                        }
                    }
                    break;
                }

                default :
                {
                    break;
                }
            }
        }
        return -1;
    }

    /**
     * Format an Object as String which should be suitable 
     * to use as part of an category axis label
     * @param objToFormat the value to format
     * @param reportContext the report context
     * @return the formatted value
     */
    static String formatValue( Object objToFormat, ReportContext2 reportContext )
    {
        // For an array only the first element is formatted, and an empty array gives an empty
        // label.
        if( objToFormat instanceof Object[] )
        {
            Object[] objArr = (Object[])objToFormat;
            if( objArr.length > 0 )
            {
                objToFormat = objArr[0];
            }
            else
            {
                return "";
            }
        }
        if( objToFormat == null )
        {
            return "";
        }
        String s = "";
        if( objToFormat instanceof Number ) //short, int and long are numbers too!
        {
            /*
             * Integers are not followed by an decial sign and thus returned
             * untouched
             */
            if( ( objToFormat instanceof Integer ) || ( objToFormat instanceof Long ) )
            {
                s = objToFormat.toString();
            }
            else
            {
                s = NumberFormat.getNumberInstance( reportContext.locale ).format( objToFormat );
            }
        }
        else if( objToFormat instanceof java.sql.Time )
        {
            java.text.DateFormat df = DateFormat.getTimeInstance( java.text.DateFormat.MEDIUM, reportContext.locale );
            s = df.format( objToFormat );
        }
        else if( objToFormat instanceof java.sql.Date )
        {
            java.text.DateFormat df = DateFormat.getDateInstance( java.text.DateFormat.MEDIUM, reportContext.locale );
            s = df.format( objToFormat );
        }
        else if( objToFormat instanceof Date )
        {
            java.text.DateFormat df = DateFormat.getDateTimeInstance( java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM, reportContext.locale );
            s = df.format( objToFormat );
        }
        else if( objToFormat instanceof byte[] )
        {
            s = new String( (byte[])objToFormat );
        }
        else if( objToFormat instanceof Boolean )
        {
            s =  ( (Boolean)objToFormat ).booleanValue() ? reportContext.getEngine().getMsg( "True" ) : reportContext.getEngine().getMsg( "False" );
        }
        else if( objToFormat instanceof GroupValue )
        {
            GroupValue group = (GroupValue)objToFormat;
            return group.getFormattedValue().toString();
        }
        else if( objToFormat instanceof StringValue )
        {
            StringValue value = (StringValue)objToFormat;
            return value.getValue().toString();
        }
        else
        {
            s = objToFormat.toString();
        }
        return s;
    }

	/**
	 * Returns the engine.
	 * @return the engine
	 */
	@Override
	public
	Engine getEngine()
	{
		return reportContext.getEngine();
	}

	/**
     * Returns the report context.
     * @return the ReportContext2
     */
    @Override
    public
    ReportContext2 getReportContext()
    {
        return reportContext;
    }

    /**
     * Returns the flag of the report context.
     * @return the flag of the report context
     */
    @Override
    public
    boolean isContextEnabled()
    {
        return reportContext.isContextEnabled();
    }
}

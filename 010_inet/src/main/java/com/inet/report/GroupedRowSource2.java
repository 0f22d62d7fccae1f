package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.chart.ChartConverter;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupKey;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.rowsource.GroupKey2;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.RowSourceArray;
import com.inet.report.rowsource.RowSourceObject;
import com.inet.report.rowsource.SortSentinel;
import com.inet.report.summary.SummaryContext;
import com.inet.report.summary.SummaryEngine;
import com.inet.report.summary.SummaryListener;
import com.inet.report.summary.SummaryStore;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Basic implementation of {@link GroupedRowAccess}.
 */
public abstract class GroupedRowSource2 implements GroupedRowAccess, SummaryContext, Serializable
{
    private final ReportContext renderer;

    private final Group[] groups;

    private boolean sorted;

    private SummaryField[] sums;

    /**
     * Transient, so after deserialization this is null until calculateSummaries or
     * setSummaryResults runs again.
     */
    private transient SummaryStore[] summaryResults;

    /**
     * Transient, so after deserialization getRowCount and getCurrentRowIndex return 0 until a row
     * source is set again.
     */
    private transient RowSource rowSource;

    private boolean bySummaryPrepared = false;

    /**
     * @param renderer the renderer to be used
     * @param groups the groups
     * @param sums the summaries used for the groups
     */
    protected GroupedRowSource2( ReportContext renderer, Group[] groups, SummaryField[] sums )
    {
        // All three arguments are rejected when null, so later methods use renderer, groups and
        // sums without checks. The row source is different: it stays null until setRowSource is
        // called.
        if( renderer == null )
        {
            throw new IllegalArgumentException( "Parameter 'renderer' is null" );
        }
        if( groups == null )
        {
            throw new IllegalArgumentException( "Parameter 'groups' is null" );
        }
        if( sums == null )
        {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.renderer = renderer;
        this.groups = groups;
        this.sums = sums;
    }

    /**
     * Returns the value of the given column in the current row.
     *
     * @param fieldIndex the column index
     * @return the value
     */
    public Object getObject( int fieldIndex )
    {
        // Unlike getRowCount, this has no null check, so a row source must already be set.
        return rowSource.getObject( fieldIndex );
    }

    /**
     * Returns the position in the results
     *
     * @return the position
     */
    @Override
    public int getCurrentRowIndex()
    {
        if( rowSource == null )
        {
            return 0; // empty rowsource
        }
        // The position is 0-based and the result is 1-based, so position 0 gives row 1. Before the
        // first row the position is -1 and the result is 0.
        int number = rowSource.getPosition() + 1;
        if( number < 1 && rowSource.isLast() )
        {
            // At the end (plus one) the position is -1 and rowSource.isLast() is true
            // So we have to return 1 instead of 0
            number = 1;
        }
        return number;
    }

    /**
     * Returns the row count
     *
     * @return the count
     */
    @Override
    public int getRowCount()
    {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    @Override
    public void setRowSource( RowSource rowSource )
    {
        this.rowSource = rowSource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowSource getRowSource()
    {
        return rowSource;
    }

    @Override
    public boolean isPrintSummaries()
    {
        return false;
    }

    @Override
    public boolean isGroupTreeEnabled()
    {
        return false;
    }

    @Override
    public IntList getHiddenGroupIndexes()
    {
        // A new empty list on every call, so a caller may change it without affecting later calls.
        return new IntList( 0 );
    }

    @Override
    public boolean isSummaryRowVisible()
    {
        return false;
    }

    /**
     * Get the sort direction for a given group.
     *
     * @param index group index starts with 0
     * @return a sort direction
     */
    @Override
    public int getSortDirection2( int index )
    {
        return getGroup( index ).getSortDirection();
    }

    /**
     * Get the number of groups
     *
     * @return number of groups
     */
    @Override
    public int getGroupCount()
    {
        return groups.length;
    }

    /**
     * Get a group
     *
     * @param index group index starts with 0
     * @return group
     */
    @Override
    public Group getGroup( int index )
    {
        return groups[index];
    }

    /**
     * Returns true if the group has a GroupNameFormula
     *
     * @param index of the group
     * @return true if the group has a GroupNameFormula
     */
    @Override
    public boolean hasGroupNameFormula( int index )
    {
        return false;
    }

    /**
     * Get the custom order used for the group
     *
     * @param index group index starts with 0
     * @return CustomOrder
     */
    public BySummaryOrder getBySummaryOrder2( int index )
    {
        return getGroup( index ).getBySummaryOrder();
    }

    /**
     * Returns true if the group has a customized group name
     *
     * @param index of the group
     * @return true if the group has a customized group name
     */
    @Override
    public boolean hasCustomizeGroupName( int index )
    {
        // Any nonzero field value counts as a customized group name.
        return getGroup( index ).getCustomizeGroupNameField() != 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasGroupTree()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeGroupValue( Object value, int level, StringBuilder builder ) throws ReportException
    {
        // not supported
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupTreeNode createGroupNode( int level, StringBuilder selectionFormula, boolean loadName, Object value )
    {
        // not supported
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object formatGroupValue( Object value, int index, StringBuilder array, StringBuilder linkSelector )
            throws ReportException
    {
        // not supported
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupRange( int minGroupStart, int depth, int maxGroupStart, int currentStart )
    {
        // not supported
    }

    /**
     * Return true if rows are sorted.
     *
     * @return true if rows are sorted
     */
    @Override
    public boolean isSorted()
    {
        return sorted;
    }

    /**
     * Get the sort index for the given row position.
     *
     * @param rowNumber row number
     * @return the sort index, always 0 here
     */
    @Override
    public int getGroupSortIndex( int rowNumber ) throws ReportException
    {
        return 0;
    }

    @Override
    public Object getGroupSortValue( int rowNumber ) throws ReportException
    {
        return null;
    }

    /**
     * Returns the value type of the column
     *
     * @param column the column to retrieve the type
     * @return the value type of the column
     */
    @Override
    public int getColumnType( int column )
    {
        return getRenderer().getFieldList().get( column ).getValueType();
    }

    /**
     * Indicate that the row source requires bysummary based sorting
     *
     * @return true if for by summary based sorting data are required
     */
    @Override
    public boolean isBySummaryRequired()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void seekRow( int rowNumber )
    {
        if( rowSource != null )
        {
            // rowNumber is 1-based. seekRow(1) seeks position 0, and seekRow(0) seeks position -1,
            // which calculateSummaries uses before stepping with next().
            rowSource.seek( rowNumber - 1 );
        }
    }

    @Override
    public boolean isRowSourceAvailable()
    {
        return true;
    }

    /**
     * @return engine used to create this rowsource
     */
    @Override
    public Engine getEngine()
    {
        return renderer.getEngine();
    }

    /**
     * @return renderer used to create this rowsource
     */
    @Override
    public ReportContext getRenderer()
    {
        return renderer;
    }

    /**
     * Check if the row source might not be fully loaded.
     *
     * @return true if the row source is not fully loaded
     */
    @Override
    public boolean isOnDemand()
    {
        return renderer.isUnlimitedPages();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStartRow()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowIncrement()
    {
        return 1;
    }

    /**
     * Return true if the database engine currently used supports paging.
     *
     * @return true if paging is supported in SQL
     */
    @Override
    public boolean isPaging()
    {
        return false;
    }

    /**
     * Return true if the current summaries support "report total" group summaries and similar.
     *
     * @return true if the summaries support "report total" group summaries
     */
    @Override
    public boolean isSummaryPageable()
    {
        return true;
    }

    /**
     * @param summaryListener the summary listener to be used
     */
    @Override
    public void addListener( SummaryListener summaryListener ) throws ReportException
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToBySummaryOrder( int index, GroupKey2 key, int row, int count, boolean isResultSet2,
            int groupCount )
    {
        BySummaryOrder order = getBySummaryOrder2( index );
        if( isResultSet2 )
        {
            // When isResultSet2 is set, every call replaces the values array with a new one of
            // groupCount empty slots before the key is added.
            order.setValues( new Object[groupCount] );
        }
        order.add( key, row, count );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getFieldValue( boolean throwException, Field field ) throws ReportException
    {
        try
        {
            if( field == null )
            {
                return null;
            }
            switch( field.type )
            {
                case 14:
                case 17:
                    // fields read from the row source
                    int columnIndex = field.getIndex();
                    // The resolved column index is stored in the field, so only the first call
                    // asks the report data. ColumnQueryFactory.resetFieldIndex sets it back to -1
                    // to force a new lookup.
                    if( columnIndex < 0 )
                    {
                        field.setIndex( renderer.getReportData().getColumnIndex( field ) );
                        columnIndex = field.getIndex();
                    }
                    return getObject( columnIndex );
                case 11:
                    // summary field
                    if( field instanceof SumField && isSorted() )
                    {
                        int index = field.getIndex();
                        if( index < 0 )
                        {
                            // A failed lookup stores -1, so every later call repeats the search
                            // and then falls back to the report data.
                            field.setIndex( findSummaryIndex( field ) );
                            index = field.getIndex();
                        }
                        if( index >= 0 )
                        {
                            if( getSummaryResults() == null || getSummaryResults()[index] == null )
                            {
                                return null;
                            }
                            else
                            {
                                // Results are looked up by the current row position, so the row
                                // source must stand on the row being read.
                                return getSummaryResults()[index].getValue( rowSource.getPosition() );
                            }
                        }
                    }
                    return renderer.getReportData().getFieldValue( throwException, field );
                case 13:
                    // A new evaluation is created and parsed on every call. Nothing is cached
                    // between rows.
                    FormulaField formulaField = (FormulaField)field;
                    FormulaEvaluation evaluation = new FormulaEvaluation( this, renderer, formulaField );
                    evaluation.setFormulaField( formulaField );
                    evaluation.parse();
                    return formulaField.evaluateWith( null, null, evaluation );
                case 16:
                    return ( (PromptField)field ).getValue();
                default:
                    break;
            }
            // try a value directly
            return field.getValue();
        }
        catch( TotalPageCountException e )
        {
            // rethrow unchanged
            throw e;
        }
        catch( Throwable e )
        {
            // With throwException false, any failure is logged and the engine's error message
            // string is returned as the value instead of null.
            if( throwException )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            BaseUtils.printStackTrace( e );
            renderer.getEngine().setErrorMsg( e.getMessage() );
            return renderer.getEngine().getErrorMsg();
        }
    }

    /**
     * Returns the index of the summary or -1 if not found.
     *
     * @param field SumField
     * @return index of the summary from the summary fields of this row source,
     *         or -1 if field is not a summary field or null
     */
    private final int findSummaryIndex( Field field )
    {
        if( field != null && field.type == 11 )
        {
            // Matching is by name only, and the first summary with an equal name wins. A field
            // without a name gives -1.
            for( int i = 0; i < getSums().length; i++ )
            {
                String name = field.getName();
                if( name != null )
                {
                    if( name.equals( getSums()[i].getName() ) )
                    {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the value of the given group level.
     *
     * @param throwException if true exceptions should be thrown
     * @param level group level
     * @return group object
     * @throws ReportException thrown on error
     */
    @Override
    public Object getGroupValue( boolean throwException, int level ) throws ReportException
    {
        return computeGroupValue( throwException, level );
    }

    /**
     * Create the group value for a group.
     *
     * @param throwException if an error occurs throw an exception
     * @param level level of the group
     * @return value for group
     * @throws ReportException thrown on error
     */
    private final Object computeGroupValue( boolean throwException, int level ) throws ReportException
    {
        // level is 0-based. A value outside the groups array throws
        // ArrayIndexOutOfBoundsException.
        Group group = groups[level];
        Object gValue;
        if( group.isDate() )
        {
            gValue = getFieldValue( throwException, group.getField() );
            if( gValue != null )
            {
                RowSourceArray rsa = new RowSourceArray();
                FormulaCalendarUtil calendar = renderer.getFormulaContext().getAstEvaluator();
                // The key is the first entry of the period range that contains the value. The
                // display text is formatted separately and kept beside it.
                rsa.setKey( calendar.getPeriodRange( group.getSectionWillBePrinted(), gValue )[0] );
                rsa.setValue( group.formatValue( gValue,
                                                 new FormatingProperties( renderer.getTimeZone(), renderer.printLocale,
                                                                        renderer.getNumeralLanguage() ),
                                                 calendar, throwException ) );
                // Numbers and strings are converted first so that the cast below receives a Date.
                if( gValue instanceof Number || gValue instanceof String )
                {
                    gValue = calendar.toDate( gValue );
                }
                rsa.setDate( (Date)gValue );
                gValue = rsa;
            }
        }
        else
        {
            gValue = getFieldValue( throwException, group.getField() );
        }

        // a string group value is always wrapped into a row source object
        if( gValue instanceof String )
        {
            RowSourceObject rso = new RowSourceObject();
            rso.setText( (String)gValue );
            gValue = rso;
        }

        // Each branch below replaces the value computed above. The by-summary branch applies only
        // once the rows are sorted and prepareBySummaryGroups has found such a group; otherwise
        // the raw value stays.
        int direction = group.getSortDirection();
        if( direction == 3 )
        {
            gValue = renderer.getReportData().getSortValue( group, this );
        }
        else if( direction == 4 && isSorted() && isBySummaryPrepared() )
        {
            // sorted by summary
            gValue = getBySummaryValue( group, level, gValue );
        }
        else if( direction == 2 )
        {
            // The key pairs the value with the 1-based current row index.
            gValue = OriginalSortKey.create( 2, gValue, getCurrentRowIndex() );
        }
        return gValue;
    }

    /**
     * Returns the group value used to display the group name.
     *
     * @param throwException if an error occurs throw an exception
     * @param level level of the group
     * @return value for the group name
     * @throws ReportException thrown on error
     */
    protected Object getGroupDisplayValue( boolean throwException, int level ) throws ReportException
    {
        Object displayObj = computeGroupValue( throwException, level );
        if( displayObj == null )
        {
            // A null group value is replaced by the sentinel, so this method never returns null.
            displayObj = SortSentinel.SENTINEL;
        }
        if( hasCustomizeGroupName( level ) )
        {
            GroupKey group = new GroupKey( this, displayObj, level );
            group.setGroupLevel( getRowSource().getPosition() );
            group.resolveGroupName();
            displayObj = group;
        }
        return displayObj;
    }

    /**
     * Returns the raw order value for one group.
     *
     * @param group the group, not null
     * @param groupIndex group level
     * @param oValue the group value
     * @return the value used to sort the groups
     * @throws ReportException mainly thrown if the bySummaryOrder is null
     */
    private Object getBySummaryValue( Group group, int groupIndex, Object oValue ) throws ReportException
    {
        BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
        if( bySummaryOrder == null )
        {
            // A by-summary group without an order is an error here, not a fallback to the plain
            // value.
            throw ReportExceptionFactory.createReportException( ErrorCode.BySummaryOrderIsNull, group.toString() );
        }
        // prepare runs on every call, for every row.
        bySummaryOrder.prepare( this );
        return renderer.getReportData().getBySummarySortValue( this, group, groupIndex, oValue );
    }

    /**
     * Set whether rows are sorted.
     *
     * @param sorted the sorted to set
     */
    protected void setSorted( boolean sorted )
    {
        this.sorted = sorted;
    }

    /**
     * Prepares the groups that are sorted by summary.
     */
    protected void prepareBySummaryGroups()
    {
        // check if a by summary group is used
        for( int i = 0; i < groups.length; i++ )
        {
            Group g = groups[i];
            // Once set, the flag is never cleared by this class. Only groups that also have swig
            // set count.
            if( g.getSort() == 4 && g.swig != null )
            {
                bySummaryPrepared = true;
                BySummaryOrder bySummaryOrder = g.getBySummaryOrder();
                // The values are cleared so that getGroupFieldValue reloads them lazily for the
                // current data.
                bySummaryOrder.setValues( null );

                // updating the names of the order summary fields
                for( int si = 0; si < bySummaryOrder.getSummaryFieldCount(); si++ )
                {
                    SummaryField sf = bySummaryOrder.getSummaryField( si );
                    for( int gsi = 0; gsi < getSums().length; gsi++ )
                    {
                        SummaryField gsf = getSums()[gsi];
                        // The order's summary fields take the names of matching fields of this row
                        // source so that the name lookup in findSummaryIndex finds their results.
                        // When several match, the last one wins.
                        if( ChartConverter.compareSummaryFields( sf, gsf ) )
                        {
                            sf.setName( gsf.getName() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if this rowsource uses group sorting by summary order and
     * <code>{@link #prepareBySummaryGroups()}</code> is already executed.
     *
     * @return <code>true</code> if this rowsource uses group sorting by summary order
     */
    protected boolean isBySummaryPrepared()
    {
        return bySummaryPrepared;
    }

    /**
     * Set the summary fields used for this group
     *
     * @param sums the sums to set
     */
    protected void setSums( SummaryField[] sums )
    {
        // The same null rule as in the constructor, so getSums never returns null.
        if( sums == null )
        {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.sums = sums;
    }

    /**
     * Returns as array of summaries
     *
     * @return the summaries
     */
    protected SummaryField[] getSums()
    {
        return sums;
    }

    /**
     * Calculates the given summaries over all rows.
     *
     * @param sums the summaries to be calculated
     * @throws ReportException
     */
    protected void calculateSummaries( SummaryField[] sums ) throws ReportException
    {
        SummaryEngine summaryEngine = new SummaryEngine( this, getRenderer().getFormulaContext().getAstEvaluator(),
                                                         false, getRowCount() );
        // Rewinds to before the first row so the loop below visits every row.
        seekRow( 0 );

        // Add all Summary- and Total-Fields and start the Summary-Engine
        for( SummaryField field : sums )
        {
            // Running totals are switched off on the passed fields themselves, not on copies.
            field.setRunningTotal( false );
            summaryEngine.addSummary( field, getGroupLevel( field ), 0 );
        }

        // init runs after all summaries are added.
        summaryEngine.init();

        int recordNo = 0;
        RowSource source = getRowSource();

        while( source.next() )
        {
            recordNo = source.getPosition();
            summaryEngine.processRow( source.getRowFlags( recordNo ) );
        }

        // recordNo holds the last position, so 5 rows (last position 4) give endGroup(5). With no
        // rows it stays 0 and endGroup(1) is called.
        summaryEngine.endGroup( recordNo + 1 );

        Map<SummaryField, SummaryStore> values = summaryEngine.getValues();
        // getFieldValue reads these by their index in getSums(), so the argument is expected in
        // that order. A summary missing from the map leaves null, which getFieldValue returns as
        // null.
        setSummaryResults( new SummaryStore[sums.length] );
        // Set Summary-Values
        for( int i = 0; i < sums.length; i++ )
        {
            getSummaryResults()[i] = values.get( sums[i] );
        }

        // set rowSource lists sorted (needed in getFieldValue(......))
        setSorted( true );
        seekRow( 0 );
    }

    /**
     * Return the level used for the specified field.
     *
     * @param field the SummaryField where the group level should be returned
     * @return group level
     * @throws ReportException
     */
    protected int getGroupLevel( Field field ) throws ReportException
    {
        int level = 0;
        Group group = field.getGroup();
        for( int groupIndex = 0; groupIndex < getGroupCount(); groupIndex++ )
        {
            // The comparison is by identity. The last match wins: for groups [A, B, A] a field of
            // A gets level 3, and a field whose group is not listed gets 0.
            if( getGroup( groupIndex ) == group )
            {
                // the level is the last level using this group
                level = groupIndex + 1;
            }
        }
        return level;
    }

    /**
     * Set the summary results
     *
     * @param summaryResults the summaryResults to set
     */
    protected void setSummaryResults( SummaryStore[] summaryResults )
    {
        this.summaryResults = summaryResults;
    }

    /**
     * Return summary results.
     *
     * @return the summaryResults
     */
    protected SummaryStore[] getSummaryResults()
    {
        return summaryResults;
    }

    /**
     * Returns the value of a field. For a group field of a date group the value of the group's field is returned
     * where possible.
     *
     * @param field the field
     * @return the value
     * @throws ReportException
     */
    public Object getGroupFieldValue( Field field ) throws ReportException
    {
        // Only type 12 fields of date groups are replaced by the group field's value. Everything
        // else, and any case the checks below exclude, returns the field's own value, with errors
        // reported as the error message.
        if( field != null && field.getType() == 12 )
        {
            Group group = field.getGroup();
            if( group.isDate() )
            {
                boolean isFormatable = true;

                isFormatable &= group.getSortDirection() != 3;

                isFormatable &= group.customizeGroupName < 1;

                // groups sorted by summary
                if( group.getSortDirection() == 4 && isSorted() )
                {
                    BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
                    if( bySummaryOrder.getValues() == null )
                    {
                        // The stored group level is 1-based and loadValues takes a 0-based one.
                        bySummaryOrder.loadValues( getGroupLevel( field ) - 1 );
                    }
                    Object[] values = bySummaryOrder.getValues();
                    // The values are indexed by row position, which is the 1-based current row
                    // index minus one.
                    if( values[getCurrentRowIndex() - 1] instanceof String )
                    {
                        isFormatable = false;
                    }
                }
                if( isFormatable )
                {
                    return getFieldValue( false, group.getField() );
                }
            }
        }
        return getFieldValue( false, field );
    }
}

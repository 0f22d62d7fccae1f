package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.chart.ChartConverter;
import com.inet.report.chart.format.ReportFormatContext;
import com.inet.report.chart.jfree.GroupChart;
import com.inet.report.formula.FormulaBase;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.rowsource.DateGroupValue;
import com.inet.report.rowsource.EmptyValue;
import com.inet.report.rowsource.GroupSortHelper;
import com.inet.report.rowsource.RowCursor;
import com.inet.report.rowsource.RowData;
import com.inet.report.rowsource.StringGroupValue;
import com.inet.report.summary.RowFilter;
import com.inet.report.summary.SummaryAware;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryResult;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * An abstract class for a {@link ReportDataSource}.
 * 
 */
public abstract class AbstractGroupedRowSource implements ReportDataSource, SummaryAware, Serializable {

    /**
     * Set only by initBySummaryGroups and never reset, so it stays true once any group sorts by
     * summary.
     */
    private boolean bySummaryActive = false;

    /** The cursor of this data source. */
    private transient RowCursor rowSource;
    /** The renderer. */
    private final ReportContext2 renderer;
    /**
     * Indexed by zero-based group level; getGroupIndex reports the same groups one-based.
     */
    private final Group[] groups;
    private boolean ready;
    /**
     * Transient and parallel to the array given to computeRunningSummaries; it stays null until
     * that runs.
     */
    private transient SummaryResult[] summaries;
    private SummaryField[] summaryFields;

    /**
     * Creates a new AbstractGroupedRowSource
     * @param renderer the renderer
     * @param groups the groups
     * @param sums the summary fields
     */
    protected AbstractGroupedRowSource( ReportContext2 renderer, Group[] groups, SummaryField[] sums ) {
        // All three arrays are required, and they are kept by reference rather than copied.
        if( renderer == null ) {
            throw new IllegalArgumentException( "Parameter 'renderer' is null" );
        }
        if( groups == null ) {
            throw new IllegalArgumentException( "Parameter 'groups' is null" );
        }

        if( sums == null ) {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }

        this.renderer = renderer;
        this.groups = groups;
        this.summaryFields = sums;
    }

    /**
     * Requires a cursor set through setRowSource; unlike getDetailCount there is no null check
     * here, and the cursor is transient.
     */
    public Object getObject( int index ) {
        return rowSource.getObject( index );
    }

    @Override
    public int getDetailCount() {
        if( rowSource == null ) {
            return 0;
        }
        // The row index is zero-based, so index 4 means 5 detail rows.
        int result = rowSource.getRowIndex() + 1;
        // A cursor still before its first row that is already last counts as one row.
        if( result < 1 && rowSource.isLast() ) {
            return 1;
        }
        return result;
    }

    @Override
    public int getRowCount() {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    /**
     * Sets the cursor of this data source.
     * 
     * @param rowSource the new cursor
     */
    @Override
    public void setRowSource( RowCursor rowSource ) {
        this.rowSource = rowSource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowCursor getRowSource() {
        return rowSource;
    }

    @Override
    public boolean isRunningTotal() {
        return false;
    }

    @Override
    public boolean isFiltered() {
        return false;
    }

    @Override
    public IntList getPendingRows() {
        return new IntList( 0 );
    }

    @Override
    public boolean hasPendingRows() {
        return false;
    }

    @Override
    public int getGroupSortDirection( int groupLevel ) {
        return getGroup( groupLevel ).getSortDirection();
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public Group getGroup( int groupLevel ) {
        return groups[groupLevel];
    }

    @Override
    public boolean hasGroupSummary( int groupLevel ) {
        return false;
    }

    public BySummaryOrder getGroupBySummaryOrder( int groupLevel ) {
        return getGroup( groupLevel ).getBySummaryOrder();
    }

    @Override
    public boolean hasCustomizedGroupName( int group ) {
        return getGroup( group ).getCustomizeGroupNameField() != 0;
    }

    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    public void appendGroupText( Object groupValue, int groupIndex, StringBuilder group ) throws ReportException {
        // nothing to do.
    }

    @Override
    public GroupTreeNode getGroupTreeNode( int groupIndex, StringBuilder group, boolean treeOrdered, Object readInValue ) {
        return null;
    }

    @Override
    public Object formatGroupValue( Object groupValue, int groupIndex, StringBuilder group, StringBuilder fieldFormatting )
            throws ReportException {
        return null;
    }

    @Override
    public void onRowRange( int firstRow, int detailRows, int firstGroup, int lastGroup ) {
        // nothing to do.
    }

    /**
     * Is the information all read in?
     * 
     * @return true if all is initialized
     */
    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getSummaryIndex( int summaryIndex ) throws ReportException {
        return 0;
    }

    @Override
    public Object getGroupSortKey( int group ) throws ReportException {
        return null;
    }

    @Override
    public int getColumnType( int col ) {
        return getRenderer().getColumnFields().get( col ).getValueType();
    }

    @Override
    public boolean isDetailOnly() {
        return false;
    }

    @Override
    public void moveToRow( int row ) {
        if( rowSource != null ) {
            // Sets the index one below the target, so moveToRow(0) leaves index -1 and the next
            // call to next() reaches the first row.
            rowSource.setRowIndex( row - 1 );
        }
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Get the parent engine.
     * 
     * @return the engine
     */
    @Override
    public Engine getEngine() {
        return renderer.getEngine();
    }

    /**
     * Get the renderer.
     * 
     * @return the renderer
     */
    @Override
    public ReportContext2 getRenderer() {
        return renderer;
    }

    /**
     * Should the data source expected an enabled/disabled renderer.
     * 
     * @return the enabled state of the renderer
     */
    @Override
    public boolean isRendererEnabled() {
        return renderer.isEnabled();
    }

    @Override
    public int getFirstRowOffset() {

        return 0;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public boolean hasMoreRows() {
        return false;
    }

    @Override
    public boolean isOnDemand() {

        return true;
    }

    @Override
    public void applyFilter( RowFilter sl ) throws ReportException {
        // not supported.
    }

    @Override
    public void addGroupRows( int groupIndex, RowData data, int startRow, int rowCount, boolean newGroup, int groupCount ) {
        // A new group gets a fresh array of groupCount empty sort slots before its rows are added.
        BySummaryOrder bySummaryOrder = getGroupBySummaryOrder( groupIndex );
        if( newGroup ) {
            bySummaryOrder.setSortValues( new Object[groupCount] );
        }
        bySummaryOrder.addRows( data, startRow, rowCount );
    }

    /**
     * Gets the value of a field from the rowsource
     * 
     * @param throwError if true will throw an exception on error
     * @param field the field to get the value
     * @return the value of the field
     * @throws ReportException unknown error occurs
     */
    public Object getFieldValue( boolean throwError, Field field ) throws ReportException {
        try {
            if( field == null ) {
                return null;
            }

            switch( field.type ) {
                // A new FieldFormula is built and prepared on every call, and no state is kept
                // between evaluations.
                case 13: {
                    FormulaField ff = (FormulaField)field;
                    FieldFormula fieldFormula = new FieldFormula( this, renderer, ff );
                    fieldFormula.setFormulaField( ff );
                    fieldFormula.prepare();
                    return ff.evaluate( null, null, fieldFormula );
                }

                case 11: {
                    if( field instanceof SumField ) {
                        // Precomputed summaries are used only after computeRunningSummaries has
                        // set ready; before that, the value resolver answers.
                        if( isReady() ) {
                            int fieldIndex = field.getFieldIndex();
                            // The index is looked up once and cached on the field, then read back
                            // through the getter.
                            if( fieldIndex < 0 ) {
                                fieldIndex = findSummaryFieldIndex( field );
                                field.setFieldIndex( fieldIndex );
                                fieldIndex = field.getFieldIndex();
                            }

                            // An index still at -1 after lookup falls through to the value
                            // resolver.
                            if( fieldIndex >= 0 ) {
                                if( getSummaries() != null && getSummaries()[fieldIndex] != null ) {
                                    // The value is taken for the current cursor row.
                                    return getSummaries()[fieldIndex].getValue( rowSource.getRowIndex() );
                                }
                                return null;
                            }
                        }
                    }
                    return renderer.getValueResolver().getFieldValue( throwError, field );
                }

                case 14:
                case 17: {
                    int fieldIndex = field.getFieldIndex();

                    // The column index is resolved once and cached on the field.
                    if( fieldIndex < 0 ) {
                        fieldIndex = renderer.getValueResolver().getColumnIndex( field );
                        field.setFieldIndex( fieldIndex );
                        fieldIndex = field.getFieldIndex();
                    }

                    return getObject( fieldIndex );
                }

                case 16:
                    return ( (PromptField)field ).getValue();
            }

            // Any other type returns the value stored on the field.
            return field.getValue();
        } catch( FormulaAbortException eae ) {
            // rethrow the FormulaAbortException !
            throw eae;
        } catch( Throwable th ) {
            // With throwError the cause is wrapped. Otherwise the error is logged and stored on
            // the engine, and the engine's error message is returned as the field value.
            if( throwError ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( th );
            }

            BaseUtils.printStackTrace( th );
            renderer.getEngine().setErrorMsg( th.getMessage() );
        }

        return renderer.getEngine().getErrorMsg();
    }

    /**
     * Finds the summary field index from a summary field. Used as a fallback if the field index is not yet set.
     * 
     * @param field the summary field to search for
     * @return the index of the field, -1 if the field was not found
     */
    private final int findSummaryFieldIndex( Field field ) {
        if( field != null ) {
            if( field.type == 11 ) {
                // Matches by name and the first match wins; a field without a name never matches.
                for( int i = 0; i < getSummaryFields().length; i++ ) {
                    String fieldName = field.getName();
                    if( fieldName != null && fieldName.equals( getSummaryFields()[i].getName() ) ) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Gets the value of a group.
     * 
     * @param throwError if true will throw an exception on error
     * @param groupIndex the index of the group to use
     * @return the group value
     * @throws ReportException unknown error occurs
     */
    @Override
    public Object getGroupValue( boolean throwError, int groupIndex ) throws ReportException {
        return computeGroupValue( throwError, groupIndex );
    }

    /**
     * Gets the value of a group.
     * 
     * @param throwError if true will throw an exception on error
     * @param groupIndex the index of the group to use
     * @return the group value
     * @throws ReportException unknown error occurs
     */
    private final Object computeGroupValue( boolean throwError, int groupIndex ) throws ReportException {
        Group group = groups[groupIndex];
        Object groupValue = null;

        // Date groups are keyed by the start of the range from getDateRange, and they carry both a
        // formatted display value and the raw date.
        if( group.isDate() ) {
            Object groupData = getFieldValue( throwError, group.getField() );

            if( groupData != null ) {
                DateGroupValue dateGroup = new DateGroupValue();
                FormulaBase base = renderer.getFormulaEngine().getFormulaBase();

                // Create the group related date as key.
                Date dg = base.getDateRange( group.getSectionWillBePrinted(), groupData )[0];

                dateGroup.setGroupDate( dg );
                dateGroup.setDisplayValue( group.formatDateGroup( groupData, new ReportFormatContext( renderer.getFormatLocale(), renderer.formatTimeZone, renderer.getNumeralLanguage() ), base, throwError ) );

                // Numbers and strings are converted first; any other value that is not a Date
                // fails the cast below.
                if( ( groupData instanceof Number || groupData instanceof String ) ) {
                    groupData = base.toDate( groupData );
                }

                dateGroup.setDate( (Date)groupData );
                groupValue = dateGroup;
            }
        } else {
            groupValue = getFieldValue( throwError, group.getField() );
        }

        // Plain strings are wrapped so they compare as group values.
        if( groupValue instanceof String ) {
            StringGroupValue s = new StringGroupValue();
            s.setValue( (String)groupValue );
            groupValue = s;
        }

        int dir = group.getSortDirection();
        // Direction 3 ignores the computed value and uses the resolver's specified-order value.
        if( dir == 3 ) {
            return renderer.getValueResolver().getSpecifiedOrderValue( group, this );
        }
        // Direction 4 applies only once ready and a by-summary group was found; otherwise the
        // plain group value is returned.
        if( dir == 4 && isReady() && isBySummaryActive() ) {
            return sortByBySummary( group, groupIndex, groupValue );
        }
        if( dir == 2 ) {
            return GroupSortHelper.createSortKey( 2, groupValue, getDetailCount() );
        }
        return groupValue;
    }

    /**
     * Gets the value of a group for a chart formula
     * 
     * @param throwError if true will throw an exception on error
     * @param groupIndex the index of the group to use
     * @return the group value
     * @throws ReportException unknown error occurs
     */
    protected Object getGroupChartValue( boolean throwError, int groupIndex ) throws ReportException {
        Object groupValue = computeGroupValue( throwError, groupIndex );

        // Charts never receive null; an empty group becomes EmptyValue.INSTANCE.
        if( groupValue == null ) {
            groupValue = EmptyValue.INSTANCE;
        }

        if( hasCustomizedGroupName( groupIndex ) ) {
            GroupChart groupChart = new GroupChart( this, groupValue, groupIndex );
            // The current row is captured before initialize so the customized name is built for
            // that row.
            groupChart.setRowIndex( getRowSource().getRowIndex() );
            groupChart.initialize();
            groupValue = groupChart;
        }

        return groupValue;
    }

    private Object sortByBySummary( Group group, int groupIndex, Object groupValue ) throws ReportException {
        BySummaryOrder bySummaryOrder = group.getBySummaryOrder();
        // A summary-sorted group without a BySummaryOrder is reported as a report error, not a
        // null dereference.
        if( bySummaryOrder == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.BySummaryOrderIsNull, group.toString() );
        }

        // The order is bound to this data source before the resolver reads from it.
        bySummaryOrder.setDataSource( this );

        return renderer.getValueResolver().getBySummaryValue( this, group, groupIndex, groupValue );
    }

    /**
     * sets the state of the data source
     * 
     * @param readInFinished if all information is read in
     */
    protected void setReady( boolean readInFinished ) {
        ready = readInFinished;
    }

    /**
     * initialize the by summary groups
     */
    protected void initBySummaryGroups() {
        for( int i = 0; i < groups.length; i++ ) {
            Group group = groups[i];
            // Reads the bySummaryOrder field directly; groups sorted by summary but without an
            // order are skipped.
            if( ( group.getSort() == 4 ) && ( group.bySummaryOrder != null ) ) {
                this.bySummaryActive = true;
                BySummaryOrder bySummary = group.getBySummaryOrder();
                // Clearing the sort values makes getSortedFieldValue compute them again.
                bySummary.setSortValues( null );
                for( int ii = 0; ii < bySummary.getSummaryFieldCount(); ii++ ) {
                    SummaryField summaryField = bySummary.getSummaryField( ii );
                    for( int iii = 0; iii < getSummaryFields().length; iii++ ) {
                        SummaryField dbSummary = getSummaryFields()[iii];
                        // The by-summary fields take the name of a matching summary field so that
                        // lookup by name finds them; a later match overwrites an earlier one.
                        if( ChartConverter.compareSummaryFields( summaryField, dbSummary ) ) {
                            summaryField.setName( dbSummary.getName() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Is any bySummary active for the cursor.
     * 
     * @return true if is active
     */
    protected boolean isBySummaryActive() {
        return this.bySummaryActive;
    }

    /**
     * sets the summary fields
     * 
     * @param sums the summary fields
     */
    protected void setSummaryFields( SummaryField[] sums ) {
        if( sums == null ) {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        summaryFields = sums;
    }

    /**
     * Gets the summary fields from this cursor
     * 
     * @return the summary fields
     */
    protected SummaryField[] getSummaryFields() {
        return summaryFields;
    }

    /**
     * Precalculates the summary values of the given fields for all rows.<br>
     * 
     * @param sums the fields which gets the values
     * @throws ReportException if the calculation fails
     */
    protected void computeRunningSummaries( SummaryField[] sums ) throws ReportException {
        SummaryCalculator summaryCalculator = new SummaryCalculator( this, getRenderer().getFormulaEngine().getFormulaBase(), false, getRowCount() );
        // Rewinds so the loop below starts at the first row.
        moveToRow( 0 );
        for( SummaryField sum2 : sums ) {
            SummaryField sum = sum2;
            // Every value is computed per row rather than as a running total.
            sum.setRunningTotal( false );
            summaryCalculator.addSummaryField( sum, getGroupIndex( sum ), 0 );
        }

        summaryCalculator.prepare();

        int rows = 0;
        RowCursor db = getRowSource();
        // rows keeps the last row index seen.
        while( db.next() ) {
            rows = db.getRowIndex();
            summaryCalculator.addRow( db.getRowData( rows ) );
        }
        // The count is the last index plus one, e.g. last index 9 gives 10. With no rows, rows
        // stays 0 and 1 is still passed.
        summaryCalculator.finish( rows + 1 );

        // get the result map of the calculation
        Map<SummaryField, SummaryResult> calculationresults = summaryCalculator.getResults();

        // Results are kept in the order of sums; a field without a result stays null and yields
        // null in getFieldValue.
        setSummaries( new SummaryResult[sums.length] );
        for( int ii = 0; ii < sums.length; ii++ ) {
            getSummaries()[ii] = calculationresults.get( sums[ii] );
        }

        // Marked ready before rewinding so later reads use the precomputed summaries.
        setReady( true );
        moveToRow( 0 );
    }

    /**
     * Determine the group index of the field or the condition-by-fields.
     * 
     * <pre>
     * 0 for detail lines; 
     * 1 for 1st level; 
     * 2 for 2nd level;
     * ...
     * </pre>
     * 
     * @param field the field
     * @return the index
     * @throws ReportException
     */
    protected int getGroupIndex( Field field ) throws ReportException {
        Group group = field.getGroup();
        int currentGroup = 0;
        // Compares by identity; a group not in the list leaves 0, the detail level.
        for( int i = 0; i < getGroupCount(); i++ ) {
            if( getGroup( i ) == group ) {
                currentGroup = i + 1;
            }
        }
        return currentGroup;
    }

    /**
     * set all summary results for this data source
     * 
     * @param summaries the results
     */
    protected void setSummaries( SummaryResult[] summaries ) {
        this.summaries = summaries;
    }

    /**
     * get sum.
     * 
     * @return the sum.
     */
    protected SummaryResult[] getSummaries() {
        return summaries;
    }

    public Object getSortedFieldValue( Field field ) throws ReportException {
        if( field != null ) {
            // For a date group, the raw group field value is returned directly unless a specified
            // order, a customized name or string sort values prevent this.
            if( field.getType() == 12 ) {
                Group group = field.getGroup();
                if( group.isDate() ) {
                    boolean allowOptimization = true;
                    allowOptimization &= ( group.getSortDirection() != 3 );
                    allowOptimization &= group.customizeGroupNameField < 1;
                    if( group.getSortDirection() == 4 && isReady() ) {
                        BySummaryOrder sby = group.getBySummaryOrder();
                        if( sby.getSortValues() == null ) {
                            // getGroupIndex is one-based, while computeSortValues takes the
                            // zero-based level.
                            sby.computeSortValues( getGroupIndex( field ) - 1 );
                        }
                        // Checks the slot of the current row, e.g. a detail count of 5 reads slot
                        // 4.
                        if( sby.getSortValues()[getDetailCount() - 1] instanceof String ) {
                            allowOptimization = false;
                        }
                    }
                    if( allowOptimization ) {
                        return getFieldValue( false, group.getField() );
                    }
                }
            }
        }
        return getFieldValue( false, field );
    }

}

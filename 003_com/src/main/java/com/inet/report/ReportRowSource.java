package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.formula.Formula2;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.formula.LocalVariableProvider;
import com.inet.report.formula.LocalVariableTable;
import com.inet.report.formula.ToSQLResult;
import com.inet.report.formula.Variable;
import com.inet.report.formula.VariableDeclaration;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.permissions.PermissionException;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.rowsource.DateKey;
import com.inet.report.rowsource.GroupSortKey;
import com.inet.report.rowsource.ParentedSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SpecifiedOrderKey;
import com.inet.report.rowsource.StringKey;
import com.inet.report.rowsource.ValueHolder;
import com.inet.report.summary.SummaryCalculator;
import com.inet.report.summary.SummaryContext;
import com.inet.report.summary.SummaryProcessor;
import com.inet.report.summary.SummaryStore;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class provides the row, group and summary values of a report and
 * builds the group tree for the renderer.
 *
 */
public class ReportRowSource implements DataSource2, GroupSource, SummaryContext, Serializable {
    // Summary state and aggregation information

    /** The owning model */
    private ReportRenderer context;

    /** The current data cursor on a set of rows. */
    private transient RowSource rowSource;

    /** The secondary data cursor. */
    private RowSource secondaryRowSource;

    /** Indicates if the selection must be ignored */
    private boolean ignoreSelection = false;

    /** If the rows must be sorted on the row source because of the groups. **/
    private boolean sortedByGroup;

    /** If at least one group is sorted by a summary value. */
    private boolean groupTreeSorting = false;

    /** If, at least, one data aggregation run is finished. */
    private boolean summaryRun = false;

    /** If the filter is enabled; it is disabled while a selection formula is evaluated. */
    private boolean filterEnabled = true;

    /** If true, formula fields are returned as SQL */
    private boolean sqlMode = false;

    /**
     * The current group level. It is 1 by default and is counted up
     * while the group selection is applied.
     *
     * @see #getGroupIndex ()
     * @see #setGroupLevel ( int )
     */
    private int groupLevel = 1;

    /** the formula field holding the group filter formula. **/
    private transient FormulaField groupFilterField;

    /** the nodes of the group tree while sorting. **/
    private transient ObjectList groupTreeNodes;

    /**
     * The summary aggregator - computes summary values.
     */
    private transient SummaryCalculator summaryAggregator;

    /**
     * A list of the current summary value states.  Number of elements is
     * same as the number of summary fields in the report.
     */
    private transient SummaryStore summaryValues[];

    // Formula field evaluation state

    /** True while the formula fields are evaluated for all rows. */
    private boolean inFormulaEval = false;

    /** Saved values of the assigned variables */
    private transient Map<VariableDeclaration, Object> savedFormulaValues;

    /**
     * The constructor of the model.
     * @param renderer the owning model
     */
    public ReportRowSource(final ReportRenderer renderer) {
        this.context = renderer;
    }

    /**
     * Sets whether the filter is enabled.
     * @param b A boolean
     */
    protected void setFilterEnabled(final boolean b) {
        filterEnabled = b;
    }

    /**
     * Returns whether the filter is enabled.
     * @return True if the filter is enabled
     */
    @Override
    public boolean isFirstRecord() {
        return filterEnabled;
    }

    /**
     * If set to true then formula fields are returned as SQL.
     * @param b A boolean
     */
    protected void setSqlMode(final boolean b) {
        sqlMode = b;
    }

    /**
     * This method adds an element to 'GroupTreeNodes'.
     * @param groupIndex A int
     * @param group A StringBuffer with the group condition
     * @param create A boolean
     * @param result The group value
     * @return GroupTreeNode
     */
    public GroupTreeNode formatValue(
                                        final int groupIndex,
                                        final StringBuffer group,
                                        final boolean create,
                                        final Object result ) {
        GroupTreeNode node;
        // The node level is 1-based while groupIndex is 0-based. The indent is shifted by the
        // renderer's base group index.
        int indent = groupIndex + context.getBaseGroupIndex();
        Object realResult = result;
        if (realResult instanceof StringKey) {
            realResult = ( (StringKey) realResult ).getValue();
        }
        if (realResult instanceof DateKey) {
            realResult = ( (DateKey) realResult ).getValue();
        }
        node = new GroupTreeNode(
                                                context,
                                                groupIndex + 1,
                                                indent,
                                                getGroup( groupIndex ),
                                                group,
                                                create,
                                                realResult );
        // This is the 0-based cursor position. writeSummaryToNodes passes it straight back to
        // setRow.
        node.setRowNumber( this.getRowSource().getRow() );
        // groupTreeNodes must be non-null here. sortRows and applyGroupSelection assign a new
        // list, and buildGroupTree sets it to null.
        groupTreeNodes.addElement( node );
        return node;
    }

    /**
     * This method sets the indent list for a specific group.
     * @param groupIndex A group index
     * @param level The Indentation level - 0 is top level.
     * @param start First row to set (including this index).
     * @param end Last index to set - exclusive
     */
    public void updateBounds( final int groupIndex, final int level, final int start, final int end ) {
        Group group = getGroup( groupIndex );

        // The array is allocated once, sized to the row count at the first call.
        if ( group.indexList == null ) {
            group.indexList = new int[getRowCount()];
        }
        // end is exclusive. For example, level 2 with indentation 3 stores 6 for each row in the
        // range.
        for ( int i = start; i < end; i++ ) {
            group.indexList[i] = level * group.getIndentation();
        }
    }

    /**
     * This method appends the formula condition for a group value.
     * @param rec The group value
     * @param groupIndex The datasource group index.
     * @param formula A StringBuffer to append to
     * @throws ReportException  if the condition cannot be created.
     */
    public void appendValue( final Object rec, final int groupIndex, final StringBuffer formula ) throws ReportException {
        Object rec1 = rec;
        Group group = getGroup( groupIndex );

        int sortDir = group.getSortDirection();

        // The cast assumes rec was produced by getValueByIndex for the same group, which wraps
        // every hierarchical value in a ParentedSortKey.
        if ( group.getHierarchicalGrouping() ) {
            rec1 = ( (ParentedSortKey) rec1 ).getValue();
        }

        // specified sort order
        if ( sortDir == 3 && rec1 instanceof SpecifiedOrderKey ) {
            SpecifiedOrderKey orderKey = (SpecifiedOrderKey) rec1;
            if ( !orderKey.isOtherFlag() ) {
                formula.append( '(' );
                orderKey.appendFormula( formula, group.getSpecifiedOrder() );
                formula.append( ')' );
            } else if ( group.getSpecifiedOrder().getCount() != 0 ) {
                formula.append( '(' );
                group.getSpecifiedOrder().appendFormula( formula );
                formula.append( ')' );
            }
            return;
        }

        // sorted by summary value
        if ( sortDir == 4 && summaryRun && groupTreeSorting ) {
            GroupSortKey key = (GroupSortKey) rec1;
            rec1 = key.getValue();
            // For the "other" bucket of a summary sort, the condition is the summary name in
            // parentheses, not a value comparison.
            if ( key.isOtherFlag() ) {
                formula.append( '(' );
                formula.append( key.getSummaryName() );
                formula.append( ')' );
                return;
            }
        }

        if ( sortDir == 2 || sortDir == 5 ) {
            rec1 = ( (ValueHolder) rec1 ).getValue();
        }

        if ( rec1 instanceof StringKey ) {
            rec1 = ( (StringKey) rec1 ).getValue();
        }

        if ( rec1 instanceof DateKey ) {
            rec1 = ( (DateKey) rec1 ).getDate();
        }

        // A null group value matches rows where the group field is null.
        if ( rec1 != null ) {
            formula.append( group.buildRangeCondition( true, rec1 ) );
        } else {
            formula.append( "IsNull({" );
            formula.append( group.getField().getRefName() );
            formula.append( "})" );
        }
    }

    /**
     * This method appends the condition of a group value to the formula and
     * adds a group tree node for it.
     * @param value The group value
     * @param groupIndex The group index
     * @param formula A StringBuffer to append the condition to
     * @param parentFormula The condition of the parent groups, may be null
     * @return The created GroupTreeNode
     */
    public Object appendGroupNode( final Object value, final int groupIndex, final StringBuffer formula, final StringBuffer parentFormula ) {
        int level = 0;
        Object rec = value;
        // Unwrapping runs in the reverse of the wrapping order in getValueByIndex: parent key,
        // then value holder, then summary key. An "other" summary key is kept so it can be
        // recognised below.
        if ( rec instanceof ParentedSortKey ) {
            ParentedSortKey parentedKey = (ParentedSortKey) rec;
            level = parentedKey.getLevel();
            rec = parentedKey.getValue();
        }
        if ( rec instanceof ValueHolder ) {
            rec = ( (ValueHolder) rec ).getValue();
        }
        if ( rec instanceof GroupSortKey ) {
            GroupSortKey key = (GroupSortKey) rec;
            if ( !key.isOtherFlag() ) {
                rec = key.getValue();
            }
        }
        if ( parentFormula != null ) {
            formula.append( parentFormula );
        }
        if ( formula.length() != 0 ) {
            formula.append( " AND " );
        }
        try {
            // appendValue receives the original wrapped value and unwraps it itself. If it fails,
            // the condition may be incomplete, but a node is still created.
            appendValue( value, groupIndex, formula );
        } catch ( ReportException e ) {
            // ignored, the node is created anyway
        }
        GroupTreeNode node;
        // Nodes for a customized group name or a date group are created without a value. A
        // specified-order key is shown as the key itself, and an "other" summary bucket shows the
        // summary order's other name.
        if ( rec instanceof SpecifiedOrderKey ) {
            node = formatValue( groupIndex, formula, true, rec );
        } else if ( rec instanceof GroupSortKey && ( (GroupSortKey) rec ).isOtherFlag() ) {
            node = formatValue( groupIndex, formula, true, getSummaryOrder( groupIndex ).getOtherName() );
        } else if ( isGroupHidden( groupIndex ) ) {
            node = formatValue( groupIndex, formula, false, null );
        } else if ( rec instanceof DateKey ) {
            node = formatValue( groupIndex, formula, false, null );
        } else {
            node = formatValue( groupIndex, formula, true, rec );
        }
        // A level of 0 from the parent key leaves the node's own level unchanged.
        if ( level != 0 ) {
            node.setLevel( level );
        }
        return node;
    }

    /**
     * This method fills the results of the summary order of a group.
     * @param groupLevel A int
     * @param sorting A GroupSortKey
     * @param start Index of first row - inclusive.
     * @param end Index after last row - exclusive
     * @param dynamicName If the results must be created
     * @param count Size of the created results
     */
    public void fillRow(
                         final int groupLevel, final GroupSortKey sorting, final int start, final int end,
                         final boolean dynamicName, final int count ) {

        BySummaryOrder sOrder = getSummaryOrder( groupLevel );

        // dynamicName replaces the results with a new array of count entries before filling.
        if ( dynamicName ) {
            sOrder.setResults( new Object[count] );
        }

        sOrder.fillResults( sorting, start, end );
    }

    /**
     * This method evaluates the group filter formula for the current row
     * if filter levels are set.
     * @return True if the formula does not result in true
     */
    public boolean hasDistinctRows() {
        // With no group filter levels, no row is rejected.
        Vector levels = context.getDatabaseTables().getGroupFilterLevels();

        if ( levels == null || levels.size() == 0 ) {
            return false;
        }

        // The filter field is created once and registered with the database tables.
        if ( groupFilterField == null ) {
            groupFilterField = new FormulaField( getReportModel() );
            context.getDatabaseTables().setGroupFilterField( groupFilterField );
        }

        return evaluateSelection( groupFilterField );
    }

    /**
     * This method evaluates the record selection formula for the current row.
     * @return True if the formula does not result in true
     */
    public boolean hasRowOrder() {
        FormulaField recordSortField = context.getRecordSelectionFormula();

        // The record selection is evaluated when there is a local selection, and also whenever
        // isSortDescending is true. With no formula, evaluateSelection returns false.
        if ( ( recordSortField != null && context.getDatabaseTables().hasLocalSelection() ) || isSortDescending() ) {
            return evaluateSelection( recordSortField );
        }
        return false;
    }

    /**
     * Get the value type of a column.
     * @param col1 The column to examine
     * @return the value type
     */
    public int getColumnType( final int col1 ) {
        return context.getDatabaseTables().getColumns().getField( col1 ).getValueType();
    }

    /**
     * This method returns the column indices of the distinct fields.
     * @return The list of column indices
     */
    public IntList getSortedRowIndices() {
        DatabaseFieldList fieldList = context.getDatabaseTables().getDistinctFields();

        if ( fieldList == null || fieldList.size() == 0 ) {
            return new IntList( 0 );
        }

        IntList fields = new IntList( fieldList.size() );

        for ( int i = 0; i < fieldList.size(); i++ ) {
            DatabaseField field = fieldList.getField( i );

            try {
                // A distinct field whose column cannot be found is skipped, so the list may be
                // shorter than the field list.
                fields.addElement( evaluateField( field ) );
            } catch ( ReportException e ) {
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Ignore by Distinct. Column not found: " + field.getName() );
                }
            }
        }

        return fields;
    }

    /**
     * This method returns the column index of a field in the data source.
     * @param field A Field
     * @return The found index on data source.
     * @throws ReportException if the field name is not found
     */
    public int evaluateField( final Field field ) throws ReportException {
        Database findCol = context.getDatabaseTables().getDatasource( 0 ).resolveDatabase( false );
        FieldList fields = context.getDatabaseTables().getColumns();

        try {
            return findCol.findColumn( field, context, fields );
        } catch ( ReportException re ) {
            // Without a column list, the error is replaced by a NoDataOrColumnsSet report
            // exception. Otherwise the available columns are logged while spareCounterA is below
            // 10, and the original error is rethrown.
            if ( fields == null ) {
                Object args[] = { this.toString(), re.getMessage() };

                throw ReportExceptionFactory.createReportException(
                                                                    ErrorCode.NoDataOrColumnsSet,
                                                                    args );
            }
            if ( getEngine().spareCounterA < 10 ) {
                BaseUtils.info( "available columns:" );
                for ( int i = 0; i < fields.size(); i++ ) {
                    if ( fields.getField( i ) != null ) {
                        BaseUtils.info( '>' + fields.getField( i ).getName() + '<' );
                    }
                }
            }
            throw re;
        }
    }

    /**
     * This method checks if a distinct must be done after reading the data.
     * @return True if a distinct is needed
     */
    public boolean isDistinct2() {
        return getReportModel().getReportProperties().isDistinct() && !context.getDatabaseTables().isDistinctOnDatabase();
    }

    /**
     * This method gets the engine used to run this rowsource.
     * @return The engine for this rowsource
     */
    public Engine getEngine() {
        return context.getEngine();
    }

    /**
     * This method returns whether the selection should be ignored.
     * @return True if the selection is ignored
     */
    public boolean isSortDescending() {
        // When the engine type is defined, ignoreSelection applies even if the ignoreFiltering
        // property is set. Otherwise that property forces false.
        if ( ignoreSelection && getReportModel().getEngine().isTypeDefined() ) {
            return true;
        }
        if ( getReportModel().getReportProperties().isIgnoreFiltering() ) {
            return false;
        }
        return ignoreSelection;
    }

    /**
     * This method gets the Group instance at index.
     * @param level The group index
     * @return The Group at index
     */
    public Group getGroup( final int level ) {
        return context.getGroup( level );
    }

    /**
     * This method gives access to the summary order of a group.
     * @param level The group index
     * @return The BySummaryOrder of the group
     */
    public BySummaryOrder getSummaryOrder( final int level ) {
        return getGroup( level ).getBySummaryOrder();
    }

    /**
     * This method returns the number of groups.
     * @return Number of groups in this rowsource
     */
    public int getGroupCount() {
        return context.getGroupCount();
    }

    /**
     * This method returns the sort direction of a group.
     * @param changeIndex The group index
     * @return The sort direction of the group
     */
    public int getGroupIndexOf( final int changeIndex ) {
        return getGroup( changeIndex ).getSortDirection();
    }

    /**
     * This method returns the sort value for a group.  It may be a
     * specified sort key, a summary sort key or a hierarchical key.
     * @param evaluate True if errors should be thrown
     * @param level Index to group
     * @return Grouping field value
     * @throws ReportException If the value cannot be fetched
     */
    public Object getValueByIndex( final boolean evaluate, final int level ) throws ReportException {
        Group group = getGroup( level );
        Object recordValue = null;

        if ( group.isDate() ) {
            Object date = getFieldValue( evaluate, group.getField() );
            if ( date != null ) {
                DateKey dateKey = new DateKey();
                FormulaCalendar cal = context.getFormulaEngine().getCalendar();
                // The date key uses the first element of the range returned by the calendar for
                // this group. The unbucketed date is kept separately, converted from a Number or
                // String first.
                Object[] dval = cal.getDateRange( group.getSectionWillBePrinted(), date );
                dateKey.setValue( dval[0] );
                dateKey.setDisplayValue( getFieldValue( evaluate, group.getGroupNameField() ) );

                if ( date instanceof Number || date instanceof String ) {
                    date = cal.toDate( date );
                }

                dateKey.setDate( ( java.util.Date ) date );
                recordValue = dateKey;
            }
        } else {
            recordValue = getFieldValue( evaluate, group.getField() );
        }

        // Wrap a string value in a StringKey.
        if ( recordValue instanceof String && ( !context.getDatabaseTables().isSortedOnDatabase() || sortedByGroup ) ) {
            StringKey stringKey = new StringKey();
            stringKey.setText( (String) recordValue );
            recordValue = stringKey;
        }

        int sortDirection = group.getSortDirection();

        // For direction 3, recordValue is discarded and only the specified-order match is
        // returned. For direction 4, the summary key is used only after a summary run and while
        // groupTreeSorting is set.
        if ( sortDirection == 3 ) {
            return getSpecifiedOrderValue( group );
        }

        if ( sortDirection == 4 && summaryRun && groupTreeSorting ) {
            return getBySummaryValue( this, group, level, recordValue );
        }

        // The current 1-based row index is stored with the value. appendValue and appendGroupNode
        // expect a ValueHolder for these two directions.
        if ( sortDirection == 2 ||
                sortDirection == 5 ) {
            recordValue = ValueHolder.create( sortDirection, recordValue, getCurrentRowIndex() );
        }

        // The hierarchical wrap is applied last, so a ParentedSortKey is always outermost.
        // appendValue and appendGroupNode unwrap it first for that reason.
        if ( group.getHierarchicalGrouping() ) {
            return getParentGroupValue( evaluate, recordValue, level );
        }

        return recordValue;
    }

    /**
     * Wrap the sortValue with a keyed parent value of correct type.
     * @param throwOnError If errors should be thrown
     * @param sortValue The sort key of this record for the group.
     * @param groupLevel The group index
     * @throws ReportException if parent or field do not agree.
     * @return sortValue wrapped with parent key.
     */
    private Object getParentGroupValue( final boolean throwOnError, final Object sortValue, final int groupLevel )
            throws ReportException {
        Group group = getGroup( groupLevel );
        if ( group.getParentField() == null ) {
            Object[] info = { group.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.ParentFieldNotFound, info );
        }

        // The parent and group fields must be of the same class so that parent and child values
        // can be compared.
        if ( !group.getField().getClass().equals( group.getParentField().getClass() ) ) {
            Object[] info = { group.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup, info );
        }

        ParentedSortKey key = new ParentedSortKey();
        key.setValue( sortValue );
        key.setParent( getFieldValue( throwOnError, group.getParentField() ) );
        return key;
    }

    /**
     * This method returns the SpecifiedOrderKey that matches the current
     * row in the specified order of the group.
     * @param group The group with a specified sort order.
     * @throws ReportException if the specified order cannot be found
     * @return The SpecifiedOrderKey that matches the specified order
     */
    public Object getSpecifiedOrderValue( final Group group ) throws ReportException {
        SpecifiedOrder field = group.getSpecifiedOrder();
        if ( field == null ) {
            Object[] info = { group.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.SpecificSortOrderNotDefined, info );
        }

        Object valueByIndex;
        SpecifiedOrderKey orderKey = new SpecifiedOrderKey();

        // The first formula that returns Boolean true wins. Its index is stored so appendValue can
        // rebuild the condition.
        for ( int f = 0; f < field.getCount(); f++ ) {
            FormulaField formula = field.getFormulaField( f );
            if ( formula != null ) {
                valueByIndex = formula.evaluate( group.getField(), null );
                if ( valueByIndex != null ) {
                    if ( valueByIndex instanceof Boolean && ( (Boolean) valueByIndex ).booleanValue() ) {
                        orderKey.setName( field.getName( f ) );
                        orderKey.setFormulaIndex( f );
                        return orderKey;
                    }
                }
            }
        }

        // With other type 0, unmatched rows share one "other" key, even when its name is null.
        // With type 2 the raw field value is returned, and with any other type, null.
        int otherCase = field.getOtherType();
        if ( otherCase == 0 ) {
            if ( field.getOtherName() == null ) {
                BaseUtils.warning( "The name for other elements is null" );
            }
            orderKey.setName( field.getOtherName() );
            orderKey.setOtherFlag( true );
            return orderKey;
        }

        if ( otherCase == 2 ) {
            return getFieldValue( false, group.getField() );
        }

        return null;
    }

    /**
     * This method returns the sort key of the current row for a group
     * that is sorted by a summary value.
     * @param groupSource The data source
     * @param group The group with a summary sort value.
     * @param index Index of the group
     * @param recordKey The group value of the current row
     * @throws ReportException if there is no summary order
     * @return group value depending on summary state.
     */
    public Object getBySummaryValue( final GroupSource groupSource, final Group group, final int index, final Object recordKey )
            throws ReportException {

        BySummaryOrder summaryOrder = group.getBySummaryOrder();
        if ( summaryOrder == null ) {
            Object[] info = { group.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.BySummaryOrderIsNull, info );
        }

        summaryOrder.setRowCursor( groupSource );
        // The results are computed once and reused until sortRows clears them.
        if ( summaryOrder.getResults() == null ) {
            summaryOrder.groupRows( index );
        }

        GroupSortKey orderKey = new GroupSortKey();
        orderKey.setValue( recordKey );

        // Results are indexed by the 0-based row, so a cursor must be positioned on a row. An
        // Integer is the group's order number; any other value is the name of the "other" bucket.
        Object remark = summaryOrder.getResults()[groupSource.getCurrentRowIndex() - 1];
        if ( remark instanceof Integer ) {
            orderKey.setNumber( (Integer) remark );
        } else {
            // When getOther is 1, rows in the "other" bucket get no key at all.
            if ( summaryOrder.getOther() == 1 ) {
                return null;
            }
            orderKey.setOtherFlag( true );
            orderKey.setSummaryName( (String) remark );
        }
        return orderKey;
    }

    /**
     * This method accesses the data object at a column of the current row.
     * @param col The column to get data from
     * @return The value
     */
    public Object getObject( final int col ) {
        return getRowSource().getObject( col );
    }

    /**
     * Returns the owning model.
     * @return The model that owns this rowsource
     */
    public ReportRenderer getReportModel() {
        return context;
    }

    /**
     * Returns the number of rows of the row source.
     * @return The rowcount, 0 if there is no row source
     */
    public int getRowCount() {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    /**
     * Returns the max number of rows that should be read.
     * @return The configured row limit, 0 if not set or invalid.
     */
    public int getRowCountLimit() {
        // The configuration value rowLimit defaults to "0". A value that is not a number is logged
        // and treated as 0.
        String prop = ConfigurationManager.getInstance().getCurrent().get( "rowLimit", "0" );
        try {
            return Integer.parseInt( prop );
        } catch ( NumberFormatException ne ) {
            BaseUtils.error( "Wrong format for row limit property: " + prop );
            return 0;
        }
    }

    /**
     * This method returns the current row, starting with 1.
     * @return The current row
     */
    public int getCurrentRowIndex() {
        if ( rowSource == null ) {
            return 0;
        }
        // getRow is 0-based and the result is 1-based. getRow 0 gives 1; before the first row,
        // getRow -1 gives 0, unless the cursor is also last, in which case it gives 1.
        int row = this.getRowSource().getRow() + 1;
        if ( row < 1 && rowSource.isLast() ) {
            return 1;
        }
        return row;
    }

    /**
     * This method returns the current row source.
     * @return The current row source
     */
    public RowSource getRowSource() {
        return rowSource;
    }

    /**
     * This method returns the sort order of a sort field.
     * @param level The sort level
     * @return The sort order
     * @throws ReportException if field not found
     */
    public int getFieldIndex( final int level ) throws ReportException {
        SortField sf = context.getFields().getSortField( level );
        // A sort direction formula overrides the static sort setting.
        if ( sf.getSortDirectionFormula() != null ) {
            return sf.resolveSortOrder();
        }
        return sf.getSort();
    }

    /**
     * This method returns the value of a sort field.
     * @param level The sort level
     * @throws ReportException if field not found
     * @return Value of the sort field
     */
    public Object getSortFieldValue( final int level ) throws ReportException {
        SortField sd = context.getFields().getSortField( level );
        Field field = sd.getField();
        // A sort field without a field object is looked up by name, and errors are not thrown.
        if ( field == null ) {
            return getFieldValueByName( false, sd.getName() );
        }
        return getFieldValue( false, field );
    }

    /**
     * This method returns true if the record selection must be evaluated
     * on the row source.
     * @return True if the selection is evaluated locally
     */
    public boolean isRowSourceOpen() {
        if ( getReportModel().getReportProperties().isIgnoreFiltering() && BaseUtils.isDebug() ) {
            BaseUtils.debug( "Property 'ignoreFiltering' was set." );
        }

        return !getReportModel().getReportProperties().isIgnoreFiltering() &&
                context.getDatabaseTables().hasLocalSelection();
    }

    /**
     * This method returns a value to indicate if we have a group Tree.
     * @return If group tree
     */
    public boolean hasGroupTree() {
        // No tree is offered while summary sorting still waits for its first summary run.
        if ( groupTreeSorting && !summaryRun ) {
            return false;
        }
        return context.isExportOnly() &&
                EngineUtils.hasGroupTree() &&
                context.isGroupTreeEnabled() &&
                ( getReportModel().getReportProperties().getLabelWidth() == 0 ||
                !getReportModel().getReportProperties().isFormatWithMultipleColumns() );
    }

    /**
     * This method returns true if the group uses hierarchical grouping.
     * @param groupIndex A Group index
     * @return True if hierarchical grouping
     */
    public boolean isGroupSorted( final int groupIndex ) {
        return getGroup( groupIndex ).getHierarchicalGrouping();
    }

    /**
     * This method returns true if the group has a customized group name.
     * @param groupIndex A Group index
     * @return True if the group name is customized
     */
    public boolean isGroupHidden( final int groupIndex ) {
        return getGroup( groupIndex ).getCustomizeGroupNameField() != 0;
    }

    /**
     * This method returns the value of the owning model.
     * @return True if unlimited pages
     */
    public boolean isUnlimitedPages() {
        return context.isUnlimitedPages();
    }

    /**
     * This method sets the current row that should be returned.
     * @param row The row to set for data
     */
    public void setCurrentRow( final int row ) {
        if ( rowSource != null ) {
            // Converts the 1-based row back to 0-based. setCurrentRow(0) places the cursor before
            // the first row, so a following next() loop visits every row.
            rowSource.setRow( row - 1 );
        }
    }

    /**
     * This method assigns the main row source.
     * @param rowSource The cursor
     * @see #setSecondaryRowSource
     */
    public void setRowSource( final RowSource rowSource ) {
        this.rowSource = rowSource;
    }

    /**
     * This method returns the secondary row source.
     * @return The secondary RowSource
     */
    public RowSource getSecondaryRowSource() {
        return secondaryRowSource;
    }

    /**
     * This method sets the secondary row source.
     * @param secondaryRowSource The secondary RowSource
     * @see #setRowSource
     */
    public void setSecondaryRowSource( final RowSource secondaryRowSource ) {
        this.secondaryRowSource = secondaryRowSource;
    }

    /**
     * This method sets whether the selection is ignored.
     * @param ignoreSelection A boolean
     */
    public void setIgnoreSelection( final boolean ignoreSelection ) {
        this.ignoreSelection = ignoreSelection;
    }

    /**
     * This method sorts the rows and builds the group tree.
     * It throws an exception if there is no row source.
     * @param useSecondaryRowSource A boolean
     * @throws ReportException if sorting failed
     */
    public final void sortRows( final boolean useSecondaryRowSource ) throws ReportException {
        BaseUtils.info( "Sort checkpoint reached." );

        BaseUtils.logMemory( "beforeSort" );

        sortedByGroup = false;

        // When the flag is false, the secondary source replaces the main one.
        if ( !useSecondaryRowSource ) {
            setRowSource( this.getSecondaryRowSource() );
        }

        if ( getRowSource() == null ) {
            Object[] args = {};
            throw ReportExceptionFactory.createReportException( ErrorCode.NoRowSource, args );
        }

        groupTreeNodes = new ObjectList();

        for ( int i = 0; i < getGroupCount(); i++ ) {
            Group group = getGroup( i );

            // Hierarchical groups with getSort 3 or 4 and no direction formula have their sort
            // value reset to 0. In getValueByIndex, directions 3 and 4 return before the
            // hierarchical wrapping is reached.
            if ( group.getHierarchicalGrouping() &&
                    group.getGroupDirectionFormula() == null &&
                    ( group.getSort() == 3 ||
                    group.getSort() == 4 ) ) {
                group.setSortValue( 0 );
            }

            // sortedByGroup becomes true for a group with sort direction 3, a hierarchical group,
            // or a group with direction 4 once a summary run is done. Any direction-4 group sets
            // groupTreeSorting, which this loop never clears.
            if ( group.getSortDirection() == 3 ) {
                sortedByGroup = true;
            } else if ( group.getSortDirection() == 4 ) {
                groupTreeSorting = true;
                if ( summaryRun ) {
                    sortedByGroup = true;
                    if ( group.getBySummaryOrder() != null ) {
                        // Cached summary order results are dropped so that getBySummaryValue
                        // recomputes them through groupRows on the next access.
                        group.getBySummaryOrder().setResults( null );
                    }
                }
            } else {
                if ( group.getHierarchicalGrouping() ) {
                    sortedByGroup = true;
                }
            }
        }

        // && binds tighter than ||, so this reads sortedByGroup || (!ignoreSorting &&
        // !sortedOnDatabase). Group-driven sorting therefore happens even when the ignoreSorting
        // property is set.
        boolean sortViaDB = sortedByGroup ||
                !getReportModel().getReportProperties().isIgnoreSorting() &&
                !context.getDatabaseTables().isSortedOnDatabase();

        if ( getReportModel().getReportProperties().isIgnoreSorting() && BaseUtils.isDebug() ) {
            BaseUtils.debug( "Property 'ignoreSorting' was set." );
        }

        if ( sortViaDB ) {
            BaseUtils.info( "Must sort on RowSource ..." );

            for ( int i = 0; i < getGroupCount(); i++ ) {
                Group group = getGroup( i );
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Must sort groups: " + group.getField().paramString() );
                }
            }

            Fields fields = getReportModel().getFields();

            for ( int s = 0; s < fields.getSortFieldsCount(); s++ ) {
                Field field = fields.getSortField( s );
                if ( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Must sort fields: " + field.paramString() );
                }
            }

            // prepareRender is called on the row source only when sorting is needed here.
            // Otherwise the source is only finished.
            getRowSource().prepareRender();

            BaseUtils.info( "Sort on RowSource completed." );
        } else {
            BaseUtils.info( "Sort on database succeeded." );
            getRowSource().finish();
        }

        // reset Row
        setCurrentRow( 0 );

        // build the group tree
        if ( groupTreeSorting ) {
            if ( summaryRun ) {
                buildGroupTree();
                resetSummaries();
                evaluateFormulaFields( true );
            }
        } else {
            buildGroupTree();
            evaluateFormulaFields( true );
        }

        BaseUtils.logMemory( "afterSort" );
    }

    /**
     * This method applies the group selection formula.
     * @param groupSelection The formula
     * @throws ReportException if the formula cannot be evaluated.
     */
    public final void applyGroupSelection( final FormulaField groupSelection ) throws ReportException {
        if ( groupSelection == null || groupSelection.getFormula() == null ||
                FormulaField.cleanFormula( groupSelection ).length() == 0 ) {
            return;
        }

        if ( groupSelection.isEmpty() ) {
            return;
        }

        // The level starts at 0 and rises by one for each row with flags above zero, so the first
        // flagged row sees level 1. Special field 8 reads this value.
        setGroupLevel( 0 );

        IntList sortFields = new IntList( getRowCount() );
        // Global variables are checked before the formula runs over all rows.
        resetFormulaFields( context.formulaVariables.getGlobalVariables() );

        RowSource row = getRowSource();
        try {
            for ( int r = 0; r < row.getRowCount(); r++ ) {
                row.setRow( r );

                // Increase the group level for flagged rows.
                if ( row.getFlags( r ) > 0 ) {
                    setGroupLevel( getGroupIndex() + 1 );
                }

                // the group selection formula rejects this row
                if ( evaluateSelection( groupSelection ) ) {
                    // The 0-based indices of rejected rows are collected.
                    sortFields.addElement( r );
                }
            }

            setCurrentRow( 0 );
            setGroupLevel( 1 );

            // When no row is rejected, the tree, summaries and formula values stay as they are.
            if ( sortFields.size() != 0 ) {
                groupTreeNodes = new ObjectList();

                // The order matters: the rejected rows are applied to the row source before the
                // tree, summaries and formula values are rebuilt. Formula evaluation passes false
                // so global variables are not checked again.
                row.setSortColumns( sortFields.toArray() );
                row.finish();

                // Rebuild the group tree, summaries and formula values.
                buildGroupTree();
                resetSummaries();
                evaluateFormulaFields( false );
                runSummaryFields();
            }
        } catch ( OutOfMemoryError oom ) {
            // Running out of memory while filtering is turned into a report exception. A selection
            // error is rethrown carrying the group selection formula text.
            throw ReportExceptionFactory.createReportExceptionWithCause( "OOM by group selection filter", oom );
        } catch ( SelectionFormulaException sfe ) {
            throw new SelectionFormulaException( groupSelection.getFormula(), "Filter group selection failed", sfe );
        } catch ( ReportException ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * This method executes a selection formula for the current row.
     * @param formula The formula
     * @return True if the formula does not result in true, false if it is null or empty
     * @throws SelectionFormulaException if the formula cannot be evaluated
     */
    private final boolean evaluateSelection( final FormulaField formula ) throws SelectionFormulaException {
        if ( formula == null || formula.getFormula() == null || FormulaField.cleanFormula( formula ).length() <= 0 ) {
            return false;
        }
        if ( formula.isEmpty() ) {
            return false;
        }

        // The previous filter state is saved because isFirstRecord reports false while the formula
        // runs. It is put back before a result is returned.
        boolean resetFilter = filterEnabled;
        filterEnabled = false;

        Object recordKey = null;
        try {
            recordKey = formula.evaluate( (Field) null, (Object) null );
            // A null result counts as false, so the row is rejected.
            if ( recordKey == null ) {
                recordKey = Boolean.FALSE;
            }
        } catch ( Throwable exception ) {
            Database database = context.getDatabaseTables().getDatasource( 0 ).getDatabase();
            if ( database.filterSelectionErrorNotShownYet ) {
                database.filterSelectionErrorNotShownYet = false;
                BaseUtils.info( "Could not parse FormulaField.  Please report this bug to bugs@vendor.example" );
                BaseUtils.info( "FormulaField:" + formula );
                BaseUtils.printStackTrace( exception );
            }
            throw new SelectionFormulaException( formula.getFormula(), exception );
        }

        if ( recordKey != null ) {
            // Any non-Boolean result is an error rather than being read as a truth value.
            if ( !( recordKey instanceof Boolean ) ) {
                throw new SelectionFormulaException( formula.getFormula(), "Selection Formula did not result in a boolean" );
            }
            // True means the formula rejected the row. A Boolean true result, like a null or empty
            // formula, returns false.
            if ( !(Boolean) recordKey ) {
                filterEnabled = resetFilter;
                return true;
            }
        }

        filterEnabled = resetFilter;
        return false;
    }

    /**
     * This method appends a formula representation of the object value.
     * @param value  A Object
     * @param formula A StringBuffer to append to
     */
    public static void appendLiteral( final Object value, final StringBuffer formula ) {
        if ( value == null ) {
            formula.append( "null" );
        } else if ( value instanceof Boolean ) {
            formula.append( ( (Boolean) value ).booleanValue() ? "true" : "false" );
        } else if ( value instanceof java.sql.Date ) {
            java.sql.Date date = (java.sql.Date) value;
            // getYear counts from 1900 and getMonth is zero-based, so month 0 is written as 1.
            formula.append( "Date(" ).append( 1900 + date.getYear() ).append( ',' ).append( date.getMonth() + 1 ).append( ',' ).append( date.getDate() ).append( ')' );
        } else if ( value instanceof Time ) {
            Time time = (Time) value;
            formula.append( "Time(" ).append( time.getHours() ).append( ',' ).append( time.getMinutes() ).append( ',' ).append( time.getSeconds() ).append( ')' );
        } else if ( value instanceof Date ) {
            Date time = (Date) value;
            formula.append( "DateTime(" ).append( 1900 + time.getYear() ).append( ',' ).append( time.getMonth() + 1 ).append( ',' ).append( time.getDate() ).append( ',' ).append( time.getHours() ).append( ',' ).append( time.getMinutes() ).append( ',' ).append( time.getSeconds() ).append( ')' );
        } else if ( value instanceof String ) {
            String str = String.valueOf( value );
            // The tokenizer returns the quote characters as tokens. An empty string has no tokens
            // and becomes ''.
            int pos = new StringTokenizer( str, String.valueOf( (char) '\'' ), true ).countTokens();
            if ( pos == 0 ) {
                formula.append( (char) '\'' ).append( (char) '\'' );
            }
            // Each text run is quoted on its own. A quote following a quote adds a doubled quote,
            // so "it's" becomes 'it''s', and two adjacent quoted runs read as one string.
            boolean quote = false;
            StringTokenizer strDecode = new StringTokenizer( str, String.valueOf( (char) '\'' ), true );
            while ( strDecode.hasMoreTokens() ) {
                String token = strDecode.nextToken();
                if ( token.equals( String.valueOf( (char) '\'' ) ) ) {
                    if ( quote ) {
                        formula.append( token ).append( (char) '\'' );
                    }
                    quote = true;
                } else {
                    formula.append( (char) '\'' ).append( token ).append( (char) '\'' );
                    quote = false;
                }
            }
        } else {
            formula.append( value.toString() );
        }
    }

    /**
     * This method creates the group tree from the collected group tree nodes
     * and sets it on the owning model.
     * @throws ReportException if the field value cannot be fetched from database
     */
    final void buildGroupTree() throws ReportException {
        // When a tree is wanted but no nodes were collected, one chain of nodes is built from the
        // first row, one per group. Summary sort keys are switched off so that getValueByIndex
        // returns plain values.
        if ( hasGroupTree() && groupTreeNodes.size() == 0 ) {
            setCurrentRow( 1 );

            groupTreeSorting = false;
            StringBuffer groupCondition = new StringBuffer();

            for ( int g = 0; g < getGroupCount(); g++ ) {
                Object result = getValueByIndex( true, g );
                if ( groupCondition.length() != 0 ) {
                    groupCondition.append( " AND " );
                }

                // Append the search condition.
                appendValue( result, g, groupCondition );
                formatValue( g, groupCondition, false, null ).updateGroupValue( false );
            }
        }

        // build group tree.
        int offset = 0;
        GroupTree tree;

        // When the engine type is not defined, index 0 holds a root node titled with the report
        // title, or with the report file's name if the title is blank. The remaining nodes shift
        // by one.
        if ( !getReportModel().getEngine().isTypeDefined() ) {
            tree = GroupTree.create( groupTreeNodes.size() + 1, context.getReportProperties().isShowSuppressedGroupTreeNodes() );

            String title = getEngine().getSummaryInfo().getReportTitle();
            if ( title == null || title.trim().length() == 0 ) {
                URL path = context.getEngine().getReportFile();
                title = String.valueOf( new File( String.valueOf( path.getFile() ) ).getName() );
            }
            tree.setNode( offset++, new GroupTreeNode( getReportModel(), title ) );
        } else {
            tree = GroupTree.create( groupTreeNodes.size(), context.getReportProperties().isShowSuppressedGroupTreeNodes() );
        }

        // Without a group tree, only the root slot, if any, is filled.
        if ( hasGroupTree() ) {
            for ( int n = offset; n < tree.getLength(); n++ ) {
                tree.setNode( n, (GroupTreeNode) groupTreeNodes.elementAt( n - offset ) );
            }
        }

        // add resulting tree.
        context.setGroupTree( tree );
        // formatValue cannot be used again until a new node list is assigned.
        groupTreeNodes = null;

        // build group tree completed, notify the waiting threads.
        synchronized ( getEngine().finishLock ) {
            // Wakes every thread waiting on the engine's finishLock for the tree. The lock must be
            // held to call notifyAll.
            getEngine().finishLock.notifyAll();
        }
        // reset Row
        setCurrentRow( 0 );
    }

    /**
     * This method returns true if groups are sorted by summary values and a summary run is done.
     * @return True if summary runs have been done
     */
    public boolean hasSummaryFields() {
        return groupTreeSorting & summaryRun;
    }

    /**
     * This method clears the summaryRun and groupTreeSorting flags.
     */
    public void resetSummaryFlags() {
        summaryRun = false;
        groupTreeSorting = false;
    }

    /**
     * This method returns the current group level.
     * @return The current group level
     */
    public int getGroupIndex() {
        return groupLevel;
    }

    /**
     * This method sets the current group level.
     * @param group A group level
     */
    public void setGroupLevel( final int group ) {
        groupLevel = group;
    }

    /**
     * This method passes the flags of all rows to the summary processor.
     * @param sp A SummaryProcessor
     * @throws ReportException if the summary processor fails
     */
    public void register( final SummaryProcessor sp ) throws ReportException {
        // The 1-based position is saved, and the cursor is rewound to before the first row so that
        // next() starts at row 0.
        int current = getCurrentRowIndex();
        setCurrentRow( 0 );
        if ( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Start single summary run ..." );
        }
        while ( rowSource.next() ) {
            int row = rowSource.getRow();
            int sort = rowSource.getFlags( row );
            sp.processRow( sort );
        }
        // After the loop, getRow gives the final cursor position. One is added to it.
        sp.finishRow( rowSource.getRow() + 1 );
        summaryRun = true;
        setCurrentRow( current );
        if ( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Single summary run done." );
        }
    }

    /**
     * This method computes the values of all summary fields.
     * @throws ReportException if the field value cannot be fetched from database
     */
    public void runSummaryFields() throws ReportException {
        if ( summaryAggregator == null ) {
            initSummaries();
        }

        // Now iterate through summary fields and evaluate values.
        Fields fields = getReportModel().getFields();
        if ( fields.getSummaryFieldsCount() == 0 ) {
            return;
        }

        for ( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
            // Row 0 is read only to create and cache every summary store. The returned value is
            // discarded.
            getSummaryValue( i, 0 );
        }

        summaryRun = true;
        setCurrentRow( 0 );
    }

    /**
     * This method adds the summary fields and their group levels to the summary calculator.
     * @throws ReportException if a group of a summary field is not found
     */
    public void initSummaries() throws ReportException {
        Fields fields = getReportModel().getFields();
        if ( fields.getSummaryFieldsCount() == 0 ) {
            return;
        }

        final FormulaCalendar formulaCalendar = context.getFormulaEngine().getCalendar();
        summaryAggregator = new SummaryCalculator( this, formulaCalendar, false, getRowCount() );
        if ( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Initializing Summary Aggregator..." );
        }

        // Add all summaries to the aggregator.
        for ( int s = 0; s < fields.getSummaryFieldsCount(); s++ ) {
            SummaryField field = fields.getSummaryField( s );
            // Database-side summaries get an empty placeholder so aggregator entries stay aligned
            // with summary field indices.
            if ( field.executeOnDb ) {
                // The value is fetched from database.
                summaryAggregator.addField( null, 0, 0 );
            } else {
                // Group numbers are 1-based, and -1 is passed when the field is not a group field.
                summaryAggregator.addField( field, getGroupNumber( field.getChangeField() ), getGroupNumber( field.getResetField() ) );
            }
        }

        summaryRun = true;
    }

    /**
     * This method clears all summary values.  It does not clear the summary
     * fields to be calculated.
     */
    public void resetSummaries() {
        if ( summaryAggregator != null ) {
            summaryAggregator.reset();
        }

        if ( summaryValues != null ) {
            // Only the cached stores are cleared. getSummaryValue fetches them again from the
            // aggregator.
            Arrays.fill( summaryValues, null );
        }
    }

    /**
     * This method returns the group number (starting with 1) of a group field.
     * @param groupField The field to find
     * @return Group number, -1 if the field is not a group field
     * @throws ReportException if the group is not found
     */
    int getGroupNumber( final Field groupField ) throws ReportException {
        if ( !( groupField instanceof GroupField ) ) {
            return -1;
        }

        Group group = ( (GroupField) groupField ).getGroup();
        int index = -1;

        // Groups are compared by identity. If the same group appears at several levels, the last
        // one wins.
        for ( int level = 0; level < getGroupCount(); level++ ) {
            if ( getGroup( level ) == group ) {
                index = level + 1;
            }
        }

        // When the engine type is defined, an unknown group gives -1 instead of an exception.
        if ( !getReportModel().getEngine().isTypeDefined() && index < 0 ) {
            Object[] args = { group.getField().paramString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.GroupNotFound, args );
        }

        return index;
    }

    /**
     * This method returns the summary value for a specific summary field and row.
     * @param index The index of the field
     * @param row The row
     * @throws ReportException if the summaries cannot be initialized
     * @return Value of summary field
     */
    public final Object getSummaryValue( final int index, final int row ) throws ReportException {
        if ( summaryAggregator == null ) {
            initSummaries();
        }

        Fields fields = getReportModel().getFields();
        if ( summaryValues == null ) {
            // The cache is sized to the summary field count at the first call.
            summaryValues = new SummaryStore[fields.getSummaryFieldsCount()];
        }

        SummaryField field = fields.getSummaryField( index );

        // Read state for a specific row and index.
        SummaryStore value = summaryValues[index];
        // row is 0-based. getFieldValue passes the 1-based current index minus 1.
        if ( value == null ) {
            value = summaryAggregator.getSummary( field );
            summaryValues[index] = value;
        }

        if ( value != null ) {
            return value.getValue( row );
        }
        return null;
    }

    /**
     * This method writes summary values to the group tree nodes.
     */
    public void writeSummaryToNodes() {
        if ( summaryValues == null ) {
            return;
        }
        try {
            for ( int summary = 0; summary < context.getGroupTree().getLength(); summary++ ) {
                GroupTreeNode node = context.getGroupTree().getNode( summary );
                int row = node.getRowNumber();
                // Nodes whose row number is -1 are skipped.
                if ( row != -1 ) {
                    this.getRowSource().setRow( row );
                    node.updateGroupValue( true );
                }
            }
        } catch ( Exception se ) {
            // Any failure stops the remaining nodes and is only logged. The finally block still
            // rewinds the cursor.
            if ( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Write Summary to GroupTreeNode failed" );
            }
        } finally {
            setCurrentRow( 0 );
        }
    }

    /**
     * This method returns all summary states.
     * @return Array of summaries
     */
    public SummaryStore[] getSummaryArray() {
        return summaryValues;
    }

    /**
     * This method sets whether the formula fields are evaluated for all rows.
     * @param value True while evaluating
     */
    protected void setInFormulaEval( final boolean value ) {
        inFormulaEval = value;
    }

    /**
     * This method tests if the formula fields are evaluated for all rows.
     * @return True while evaluating
     */
    public boolean isLastRecord() {
        return inFormulaEval;
    }

    /**
     * This method evaluates the used formula fields for all rows and stores
     * their values in the formula fields.
     * @param visible True if the global variables should be reset first
     * @throws ReportException if calculation failed
     */
    public void evaluateFormulaFields( final boolean visible ) throws ReportException {
        // With a compatibility level below 9 (the default is 10), no values are precomputed and
        // isLastRecord stays false.
        if ( EngineUtils.getIntProperty( "compatibilityLevel", 10 ) < 9 ) {
            setInFormulaEval( false );
            return;
        }

        setInFormulaEval( true );
        boolean resetFilter = filterEnabled;
        // The filter is forced on during the row passes and restored at the end.
        filterEnabled = true;

        // Collect the formulas to evaluate
        Fields fields = getReportModel().getFields();
        List<Field> formulas = new ArrayList<Field>();
        List<Field> summaries = new ArrayList<Field>();
        for ( int index = 0; index < fields.getFormulaFieldsCount(); index++ ) {
            FormulaField formula = fields.getFormulaField( index );
            if ( formula.isUsed() ) {
                int evaluateTime;
                boolean summaryRun = false;

                try {
                    evaluateTime = formula.resolveEvaluateTimeQuiet( true );
                } catch ( ReportException re ) {
                    BaseUtils.error( re );
                    // An evaluate time that cannot be resolved is treated as 2.
                    evaluateTime = 2;
                }

                if ( evaluateTime == 2 ) {
                    summaryRun |= formula.usesSummaryFields();
                }

                // Evaluate time 1 formulas are always collected. Time 2 formulas are collected
                // only when they use summary fields.
                if ( ( evaluateTime == 1 || summaryRun ) &&
                        formula.getFormula() != null ) {
                    String string = FormulaField.cleanFormula( formula );

                    // is any text in this object.
                    if ( string != null && string.trim().length() != 0 ) {
                        formula.setValueOwner( formula );

                        // formulas using summary fields are filled in a separate pass.
                        formula.setRowValues( (Object[]) null );
                        // Formulas using summary fields are filled in a second pass, after the
                        // plain formulas have their row values.
                        if ( summaryRun ) {
                            summaries.add( formula );
                        } else {
                            formulas.add( formula );
                        }
                    }
                }
            }
        }

        // Nothing is evaluated on an empty row source.
        if ( ( formulas.size() > 0 || summaries.size() > 0 ) && getRowCount() > 0 ) {
            if ( visible ) {
                resetFormulaFields( context.formulaVariables.getGlobalVariables() );
            }
            // Saved variable values are restored after the optional global variable check, so
            // every pass starts from the saved state.
            restoreFormulaValues();
            if ( formulas.size() > 0 ) {
                // Read all rows and fill in.
                setCurrentRow( 0 );
                // There is one array per formula with one slot per row. The 1-based row index is
                // stored at index minus 1.
                Object[][] rowValues = new Object[formulas.size()][getRowCount()];
                while ( rowSource.next() ) {
                    for ( int i = 0; i < formulas.size(); i++ ) {
                        Object value = getFieldValue( false, (Field) formulas.get( i ) );
                        rowValues[i][getCurrentRowIndex() - 1] = value;
                    }
                }
                // The arrays are attached only after the whole pass, not row by row.
                for ( int i = 0; i < formulas.size(); i++ ) {
                    ( (FormulaField) formulas.get( i ) ).setRowValues( rowValues[i] );
                }
            }
            if ( summaries.size() > 0 ) {
                // Read all rows and fill in.
                setCurrentRow( 0 );
                Object[][] rowValues = new Object[summaries.size()][getRowCount()];
                while ( rowSource.next() ) {
                    for ( int i = 0; i < summaries.size(); i++ ) {
                        Object value = getFieldValue( false, (Field) summaries.get( i ) );
                        rowValues[i][getCurrentRowIndex() - 1] = value;
                    }
                }
                for ( int i = 0; i < summaries.size(); i++ ) {
                    ( (FormulaField) summaries.get( i ) ).setRowValues( rowValues[i] );
                }
            }
        }

        setInFormulaEval( false );
        filterEnabled = resetFilter;
    }

    /**
     * Evaluate the used formula fields that are evaluated before reading records.
     * @throws ReportException if calculation failed
     */
    public void evaluateConstantFormulas() throws ReportException {
        Fields fields = getReportModel().getFields();
        for ( int index = 0; index < fields.getFormulaFieldsCount(); index++ ) {
            FormulaField formula = fields.getFormulaField( index );
            if ( formula.isUsed() ) {
                int evaluateTime;
                try {
                    evaluateTime = formula.resolveEvaluateTimeQuiet( true );
                } catch ( ReportException re ) {
                    BaseUtils.error( re );
                    evaluateTime = 2;
                }

                // Only formulas with evaluate time 0 are computed here, once, before any row is
                // read.
                if ( evaluateTime == 0 && formula.getFormula() != null ) {
                    String string = FormulaField.cleanFormula( formula );
                    if ( string != null && string.trim().length() != 0 ) {
                        formula.resetRowState();
                        formula.setValueOwner( getFieldValue( false, formula ) );
                    }
                }
            }
        }
    }

    /**
     * Saves the values of all assigned variables so that they can be restored later.
     */
    public void saveFormulaValues() {
        LocalVariableProvider vp = context.getFormulaEngine().getVariableProvider();

        // Each call replaces the previous snapshot. Only assigned global, shared and private
        // variables are saved.
        savedFormulaValues = new HashMap<VariableDeclaration, Object>();
        for ( VariableDeclaration variable : vp.getGlobalVariables().values() ) {
            if ( variable.isAssigned() ) {
                savedFormulaValues.put( variable, variable.getValue( null ) );
            }
        }
        for ( VariableDeclaration variable : vp.getSharedVariables().values() ) {
            if ( variable.isAssigned() ) {
                savedFormulaValues.put( variable, variable.getValue( null ) );
            }
        }
        for ( VariableDeclaration variable : vp.getPrivateVariables().values() ) {
            if ( variable.isAssigned() ) {
                savedFormulaValues.put( variable, variable.getValue( null ) );
            }
        }
    }

    /**
     * Restore the saved variable values.
     */
    public void restoreFormulaValues() {
        // With no snapshot, the variables keep their current values. Variables that were not saved
        // are left untouched.
        if ( savedFormulaValues == null || savedFormulaValues.size() == 0 ) {
            return;
        }
        LocalVariableProvider vp = context.getFormulaEngine().getVariableProvider();
        for ( VariableDeclaration variable : vp.getGlobalVariables().values() ) {
            if ( savedFormulaValues.containsKey( variable ) ) {
                variable.setValue( savedFormulaValues.get( variable ), null );
            }
        }
        for ( VariableDeclaration variable : vp.getSharedVariables().values() ) {
            if ( savedFormulaValues.containsKey( variable ) ) {
                variable.setValue( savedFormulaValues.get( variable ), null );
            }
        }
        for ( VariableDeclaration variable : vp.getPrivateVariables().values() ) {
            if ( savedFormulaValues.containsKey( variable ) ) {
                variable.setValue( savedFormulaValues.get( variable ), null );
            }
        }
    }

    /**
     * This method checks all variables of the table.
     * @param syntaxMap A table of variables
     * @throws ReportException if a variable check fails
     */
    private void resetFormulaFields( final LocalVariableTable syntaxMap ) throws ReportException {
        if ( syntaxMap != null ) {
            for ( Variable variable : syntaxMap.values() ) {
                // Each variable is checked against the formula engine's current scope. A null
                // table is skipped.
                variable.checkVariable( context.getFormulaEngine().getVariableScope() );
            }
        }
    }

    /**
     * This method returns the value of a field for the current row.
     * @param throwOnError If we throw if cannot get value
     * @param field The field
     * @return Field value
     * @throws FieldEvaluationException if the value is not available yet
     * @throws ReportException if a reporting exception occurs
     */
    public Object getFieldValue( final boolean throwOnError, final Field field ) throws ReportException {
        try {
            Object result = null;
            // A null field gives null, not an error.
            if ( field == null ) {
                return result;
            }

            switch ( field.getType() ) {
            case 10: {
                int index = ( (SpecialField) field ).specialType;
                switch ( index ) {
                case 0:
                case 4: {
                    result = new java.sql.Date( context.getPrintDate().getTime() );
                    break;
                }
                case 1:
                case 5: {
                    result = new Time( context.getPrintDate().getTime() );
                    break;
                }
                case 2: {
                    result = new java.sql.Date( context.getSummaryInfo().getLastSaved().getTime() );
                    break;
                }
                case 3: {
                    result = new Time( context.getSummaryInfo().getLastSaved().getTime() );
                    break;
                }
                case 6: {
                    result = new Integer( getCurrentRowIndex() );
                    break;
                }
                case 7: {
                    // This is the current page minus the page offset.
                    result = new Integer( context.currentPage - context.pageOffset );
                    break;
                }
                case 8: {
                    result = new Integer( getGroupIndex() );
                    break;
                }
                case 9: {
                    // The exception is rethrown unchanged by the catch below, never turned into an
                    // error message.
                    if ( !context.hasTotalPageCount() ) {
                        throw new FieldEvaluationException( context );
                    }
                    result = new Integer( context.getTotalPageCount() );
                    break;
                }
                case 10: {
                    result = context.getSummaryInfo().getReportTitle();
                    break;
                }
                case 11: {
                    result = context.getSummaryInfo().getComments();
                    break;
                }
                case 12: {
                    result = context.getRecordSelectionFormula() != null ?
                                    context.getRecordSelectionFormula().getFormula() :
                                    null;
                    break;
                }
                case 13: {
                    result = context.getGroupSelectionFormula() != null ?
                                    context.getGroupSelectionFormula().getFormula() :
                                    null;
                    break;
                }
                case 14: {
                    try {
                        result = IOFunctions.getFileName( context.reportUrl );
                    } catch ( IllegalArgumentException iae ) {
                        result = context.reportUrl.getFile();
                    }
                    break;
                }
                case 15: {
                    result = context.getSummaryInfo().getAuthor();
                    break;
                }
                case 16: {
                    result = new java.sql.Date( context.getSummaryInfo().getCreated().getTime() );
                    break;
                }
                case 17: {
                    result = context.getDataTimestamp();
                    break;
                }
                case 18: {
                    result = new Integer( getRowCount() );
                    break;
                }
                case 19: {
                    result = new Integer( 1 );
                    break;
                }
                case 20:
                    WebUserInfo webUserInfo = PermissionChecker.getWebUserInfo();
                    result = (webUserInfo != null)
                            ? webUserInfo.getWebUserName()
                            : "";
                    break;
                case 22:
                    result = "";
                    break;
                case 23:
                case 24: {
                    // Whether daylight time applies is decided at the print date. The result reads
                    // short name, long name and zone ID, separated by commas.
                    TimeZone zone = TimeZone.getDefault();
                    boolean daylight = zone.inDaylightTime( context.getPrintDate() );
                    StringBuffer buffer = new StringBuffer( zone.getDisplayName( daylight, TimeZone.SHORT, context.displayLocale ) );
                    buffer.append( ", " ).append( zone.getDisplayName( daylight, TimeZone.LONG, context.displayLocale ) );
                    buffer.append( ", " ).append( zone.getID() );
                    result = buffer.toString();
                }
                break;
                case 25:
                    result = context.displayLocale;
                    break;
                case 26:
                    // the default locale if no locale has been set
                    if ( context.reportLocale == null ) {
                        // The JVM default locale is used when the report has no locale set.
                        result = Locale.getDefault();
                    } else {
                        result = context.reportLocale;
                    }
                    break;

                default:
                    // An unknown special type yields a message string, not an exception.
                    result = "Unknown SpecialField: " + index;
                    break;
                }
                break;
            }
            case 11: {
                SummaryField sf = (SummaryField) field;
                if ( sf.isExecutableOnDb() ) {
                    // the summary is computed by the database.
                    int index = field.getIndex();
                    // A negative index means the column has not been resolved. The resolved index
                    // is cached on the field.
                    if ( index < 0 ) {
                        field.setIndex( context.getDataCursor().evaluateField( field ) );
                        index = field.getIndex();
                    }
                    result = getObject( index );
                    break;
                } else if ( field.getField().type == 16 && ( sf.getField2nd() == null || sf.getField2nd().type == 16 ) ) {
                    // When both operands are multi-value prompt fields, the summary is computed
                    // from their value arrays up to the shorter length.
                    final PromptField left = (PromptField) ( (SummaryField) field ).getField();
                    if ( !( (PromptField) ( (SummaryField) field ).getField() ).allowMultipleValues ) {
                        result = null;
                        break;
                    }
                    Object[] left1 = (Object[]) left.value;
                    Object[] right = null;
                    if ( sf.field2nd != null ) {
                        if ( sf.field2nd.type != 16 ) {
                            result = null;
                            break;
                        }
                        if ( !( (PromptField) sf.field2nd ).allowMultipleValues ) {
                            result = null;
                            break;
                        }
                        right = (Object[]) (Object[]) ( (PromptField) sf.field2nd ).value;
                    }
                    FormulaCalendar cal = context.getFormulaEngine().getCalendar();
                    result = cal.calculateSummary( sf.summaryOperation, left1, right, 0, right == null ? left1.length : Math.min( left1.length, right.length ), sf.summaryNth );
                    break;
                }
                // Outside the rows 1 to rowCount, including before the first row, a summary has no
                // value.
                if ( getCurrentRowIndex() < 1 || getCurrentRowIndex() > getRowCount() ) {
                    return null;
                }
                result = getSummaryValue( field.indexOf(), getCurrentRowIndex() - 1 );

                break;
            }
            case 12: {
                // Search for the specified order entry that matches and return its name.
                if ( field.getGroup().getSortDirection() == 3 ) {
                    // Returns the name of the first specified-order entry that matches. Rows with
                    // no match get the other name only for other type 0; otherwise the checks
                    // below run.
                    SpecifiedOrder field1 = field.getGroup().getSpecifiedOrder();
                    for ( int i = 0; i < field1.getCount(); i++ ) {
                        if ( field1.getFormulaField( i ) != null ) {
                            Object cand =
                            context.evaluateFormulaField( field1.getFormulaField( i ), field.getGroup().getField() );
                            if ( cand != null ) {
                                if ( cand instanceof Boolean ) {
                                    if ( ((Boolean) cand).booleanValue() ) {
                                        return field1.getName( i );
                                    }
                                }
                            }
                        }
                    }
                    if ( field1.getOtherType() == 0 ) {
                        return field1.getOtherName();
                    }
                }
                // sorted by summary value
                if ( field.getGroup().getSortDirection() == 4 && hasSummaryFields() ) {
                    BySummaryOrder summaryOrder = field.getGroup().getBySummaryOrder();
                    // compute sort summary values
                    if ( summaryOrder.getResults() == null ) {
                        summaryOrder.groupRows( getGroupNumber( field ) - 1 );
                    }

                    // now read value
                    Object remark = summaryOrder.getResults()[getCurrentRowIndex() - 1];
                    // A String result marks the "other" bucket of the summary order.
                    if ( remark instanceof String ) {
                        // return other
                        return summaryOrder.getOtherName();
                    }
                }

                // Custom group name formula, else the formatted group value.
                if ( field.getGroup().customizeGroupNameField > 0 ) {
                    // With a customized group name and no name formula, the value is null.
                    FormulaField groupNameFormula = field.getGroup().groupNameFormula;
                    if ( groupNameFormula == null ) {
                        return null;
                    }
                    Field groupField = field.getGroup().getField();
                    result = context.evaluateFormulaField( groupNameFormula, groupField );
                    break;
                } else {
                    Group group = field.getGroup();
                    Object value = getFieldValue( throwOnError, group.getField() );
                    FormulaCalendar cal = context.getFormulaEngine().getCalendar();
                    // The group value is formatted using the renderer's time zone and format
                    // locale.
                    result = group.formatDateValue( value, new FormatingProperties( context.getTimeZone(), context.formatLocale ), cal, throwOnError );
                    break;
                }

            }
            case 13: {
                FormulaField formulaField = (FormulaField) field;

                // In SQL mode the formula text is converted to SQL for the first datasource's
                // database instead of being evaluated. An empty formula or a failed conversion
                // yields null.
                if ( sqlMode ) {
                    String formula = FormulaField.cleanFormula( formulaField );

                    if ( formula != null && formula.trim().length() > 0 ) {
                        Formula2 f = context.getFormulaEngine().parseFormula( formula, formulaField.getSyntax() == 1002, 0, null, null );
                        f.optimize();
                        ToSQLResult tosql = f.toSql( context.getDatabaseTables().getDatasource( 0 ).getDatabase(), false, false );
                        if ( tosql != null ) {
                            // If any part cannot be expressed in SQL, the first recorded part
                            // exception is thrown.
                            if ( tosql.hasNonDBPart() ) {
                                throw (ReportException) tosql.getPartExceptions().get( 0 );
                            }
                            result = tosql.getSqlResult();
                            break;
                        }
                    }
                    return null;
                }
                result = context.evaluateFormulaField( formulaField, null );
                break;
            }
            case 16: {
                result = ( (PromptField) field ).getValue();
                break;
            }
            case 17: {
                // Without a row source, the SQL expression is returned in parentheses. With one,
                // execution falls through and the column is read like a database field.
                if ( getRowSource() == null ) {
                    result = '(' + ( (SQLField) field ).sqlExpression + ')';
                    break;
                }
            }
            //$FALL-THROUGH$
            case 14: {
                // Without a row source, a database field yields its SQL identifier alias, taken
                // from its own table's datasource when it has one.
                if ( getRowSource() == null ) {
                    Database database;
                    DatabaseField dbf = (DatabaseField) field;
                    if ( dbf.tableSource != null ) {
                        database = dbf.tableSource.getDatasource().getDatabase();
                    } else {
                        database = context.getDatabaseTables().getDatasource( 0 ).getDatabase();
                    }

                    return database.getSqlIdentifier_Alias( context.getDatabaseTables(), field.name );
                }
                int index = field.getIndex();
                if ( index < 0 ) {
                    field.setIndex( evaluateField( field ) );
                    index = field.getIndex();
                }
                result = getObject( index );
                break;
            }
            default:
                return null;
            }

            return result;
        } catch ( FieldEvaluationException fee ) {
            // These two exceptions pass through unchanged. Because they are caught first, the
            // Throwable handler never wraps them.
            throw fee;
        } catch ( PermissionException pe ) {
            throw pe;
        } catch ( Throwable exception ) {
            // When errors are not thrown, the field's value type is set to 11 and the formatted
            // error message is returned as the value.
            if ( throwOnError ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( exception );
            }
            if ( field != null ) {
                field.valueType = 11;
            }
            BaseUtils.printStackTrace( exception );
            getEngine().setErrorMsg( exception.getMessage() );
            return ReportExceptionFactory.formatMsg( ErrorCode.FormulaError, getEngine().getErrorMsg() );
        }
    }

    /**
     * This method returns the value of a field given by its name with the
     * type prefix.
     * @param resolveError If errors should be thrown
     * @param name The name of the field
     * @return Field value, or the error message if the field is not found and errors are not thrown
     * @throws ReportException if a reporting exception occurs
     */
    public final Object getFieldValueByName( final boolean resolveError, final String name ) throws ReportException {
        int tokenType = ReportRenderer.getFieldTypeFromPrefix( name );
        String fieldName;
        // Names of non-database fields carry a one-character type prefix, which is stripped.
        // Database field names are used whole.
        if ( tokenType != 14 ) {
            fieldName = name.substring( 1 );
        } else {
            fieldName = name;
        }

        if ( fieldName == null ) {
            return Integer.toString( tokenType );
        }

        // database field without row source: return the SQL identifier.
        if ( tokenType == 14 && getRowSource() == null ) {
            // Without a row source, a database field resolves to its SQL identifier alias instead
            // of a value.
            DatabaseField field1 = (DatabaseField) context.findFieldByType(
                                                              resolveError,
                                                              tokenType,
                                                              fieldName );
            Database database;
            if ( field1.tableSource != null ) {
                database = field1.tableSource.getDatasource().getDatabase();
            } else {
                database = context.getDatabaseTables().getDatasource( 0 ).getDatabase();
            }

            return database.getSqlIdentifier_Alias( context.getDatabaseTables(), fieldName );
        }

        Field field = context.findFieldByType( resolveError, tokenType, fieldName );
        if ( field == null ) {
            Object[] args = { fieldName, Field.getTypeName( tokenType ) };
            ReportException exception =
                ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, args );
            // A missing field throws only when resolveError is set. Otherwise the error message
            // itself is returned as the value.
            if ( resolveError ) {
                throw exception;
            }
            return exception.getMessage();
        }
        return getFieldValue( resolveError, field );
    }
}

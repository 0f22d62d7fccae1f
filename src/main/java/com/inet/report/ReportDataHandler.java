package com.inet.report;

import com.inet.config.ConfigurationManager;
import com.inet.lib.list.IntList;
import com.inet.config.ConfigKey;
import com.inet.report.database.DataFactory;
import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.coredata.CoreUtils;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.formula.IVariableReferences;
import com.inet.report.formula.Variables;
import com.inet.report.formula.ast.IVariable;
import com.inet.report.formula.ast.Variable;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.HierarchicalObject;
import com.inet.report.rowsource.OriginalObject;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SpecifiedObject;
import com.inet.report.rowsource.SummaryObject;
import com.inet.report.rowsource.WrappedGroupValueForDate;
import com.inet.report.rowsource.WrappedGroupValueForString;
import com.inet.report.rowsource.cache.DataKey;
import com.inet.report.rowsource.cache.DataValue;
import com.inet.report.rowsource.cache.RowSourceEhcache;
import com.inet.report.summary.Aggregator;
import com.inet.report.summary.IAggregatorRun;
import com.inet.report.summary.Store;

import java.io.File;
import java.net.URL;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements the rules on to how to access data
 *
 */
public class ReportDataHandler extends AbstractDataHandler {

    /**
     * Reserve the whole database result set. Can be limited or changed due the
     * access of data
     */
    private RowSource originalRowSourceDbData;

    /**
     * saves the result set in this is set to true even when filtering on
     * database
     */
    private boolean filterLater;

    /**
     * The data has to be sorted on the RowSource table.
     */
    private boolean mustSortOnRowSource;

    /**
     * Set by sortRowSource when a group uses by-summary order. Cleared by computeGroupTree and
     * resetSummaryData.
     */
    private boolean hasBySummaryOrder;

    /**
     * If Summary fields are in the list of fields this field is set to true
     */
    private boolean hasSummaryData;

    /**
     * Turned off while a filter formula is evaluated and on while formulas are evaluated for all
     * rows. Both places restore the previous value.
     */
    private boolean useLastValueCache = true;

    private boolean returnSQLvalues;

    /**
     * Number of group that was modified the last time.
     */
    private int currentGroupNumber = 1;

    private transient FormulaField joinsInACycleFormulaField;

    /**
     * Data for creating the group tree
     */
    private transient ArrayList<GroupTreeNode> groupTreeNodesList;

    /**
     * Helper for all aggregations that are done by the computer
     */
    private transient Aggregator aggregator;

    /**
     * Indicate if the evaluations of new formula fields are already done
     */
    private boolean evaluateNewWhileReading = false;

    /**
     * Variables that has to be restored for re-evaluation of compatibility
     * layer
     */
    private transient Map<Variable, Object> variableValues;


    /** set if the group tree got an additional root node */
    private boolean groupTreeHasAdditionalRoot;

    /** set by hierarchical grouping */
    private transient int hierarchicalLevel;

    /**
     * report is needed for access to report attributes
     *
     * @param report
     *            Report the handler should get data for.
     */
    public ReportDataHandler( RendererBase<?> report ) {
        // Groups and summaries are not held here: getGroup and getGroupCount read them from the
        // report.
        super( report, new Group[0], new SummaryField[0] );
    }


    /**
     * Set <code>useLastValueCache</code>
     * @param useLastValueCache the useLastValueCache to set
     */
    public void setUseLastValueCache( boolean useLastValueCache ) {
        this.useLastValueCache = useLastValueCache;
    }

    /**
     * @return the useLastValueCache
     */
    @Override
    public boolean isUseLastValueCache() {
        return useLastValueCache;
    }

    /**
     * Sets whether SQL values should be returned.
     * @param sqlValues true to return SQL values
     */
    protected void setReturnSQLvalues( boolean sqlValues ) {
        this.returnSQLvalues = sqlValues;
    }

    /**
     * Returns whether SQL values should be returned.
     * @return true if SQL values should be returned
     */
    protected boolean getReturnSQLvalues() {
        return returnSQLvalues;
    }

    /**
     * Adds a new group tree node to the list of group tree nodes. Also adds the
     * current row to the index list.
     *
     * @param group The group index to add
     * @param term the String for expansion substitution
     * @param hasDetailInfo flag, if detail info should be set
     * @param detailInfo the detail info object
     * @return the add node
     */
    @Override
    public GroupTreeNode addGroupTreeNodesList( int group, StringBuilder term, boolean hasDetailInfo, Object detailInfo ) {
        // The tree index is offset by the static groups, while the node level is group + 1. The
        // node records the current row position as its row number.
        int groupIndex = group + getReport().getNumberOfStaticGroups();

        // Unwrap detail info value
        if( detailInfo instanceof WrappedGroupValueForString ) {
            detailInfo = ((WrappedGroupValueForString)detailInfo).getGroupValue();
        }
        if( detailInfo instanceof WrappedGroupValueForDate ) {
            detailInfo = ((WrappedGroupValueForDate)detailInfo).getGroupValue();
        }

        GroupTreeNode newNode = new GroupTreeNode( getReport(), group + 1, groupIndex, term, hasDetailInfo, detailInfo );
        newNode.setRowNumber( getRowSource().getRowPosition() );
        groupTreeNodesList.add( newNode );
        return newNode;
    }

    /**
     * Adds how much the row is indented to an intern structure.
     *
     * If the specified row is outside the valid range, an error is <b>not</b> logged.
     *
     * @param group
     *            the group for which we should enter the indentation value
     * @param indentation
     *            the indentation
     * @param rowStart
     *            the first row to be affected
     * @param rowEnd
     *            the first row number that should keep the old value
     */
    @Override
    public void addIndentationList( int group, int indentation, int rowStart, int rowEnd ) {
        Group oneGroup = getGroup( group );

        // The array is sized to the row count at the first call and reused after that. rowEnd is
        // exclusive.
        if( oneGroup.indentationCount == null ) {
            oneGroup.indentationCount = new int[ getRowCount() ];
        }

        // fill the indentation count values
        for( int row = rowStart; row < rowEnd; row++ ) {
            // The indentation step is scaled by the group's indentation. For example, step 2 with
            // a group indentation of 120 stores 240.
            oneGroup.indentationCount[row] = indentation * oneGroup.getIndentation();
        }
    }

    /**
     * Prepare a groupterm for the name of a group.
     *
     * @param groupValue
     *            Value for which the groupterm is generated.
     * @param group
     *            The index of the group to which groupValue belong.
     * @param groupString
     *            Contains after function returns the groupterm.
     */
    @Override
    public void addToTerm( Object groupValue, int group, StringBuilder groupString ) throws ReportException {
        Group oneGroup = getGroup( group );
        int groupDirection = oneGroup.getSortDirection();

        // Unwrapping runs in the reverse order of getGroupValue's wrapping: first hierarchical,
        // then specified or summary, then original, then the string or date wrapper.
        if( oneGroup.getHierarchicalGrouping() ) {
            // unwrap the hierarchical value
            groupValue = ((HierarchicalObject)groupValue).getGroupValue();
        }

        // build a group term for sorting (3 = specified order)
        if( groupDirection == 3 && groupValue instanceof SpecifiedObject ) {
            SpecifiedObject actualObj = (SpecifiedObject)groupValue;

            if( actualObj.getIsOther() ) {
                // With no specified entries, the "other" group adds nothing to the term.
                if( oneGroup.getSpecifiedOrder().getCount() != 0 ) {
                    groupString.append( '(' );
                    // add everything to the term string that is not specified at the moment
                    oneGroup.getSpecifiedOrder().addOtherFormula( groupString );
                    groupString.append( ')' );
                }
            } else {
                groupString.append( '(' );
                // add the right formula string to the sort term
                actualObj.addFormulaToBuffer( groupString, oneGroup.getSpecifiedOrder() );
                groupString.append( ')' );
            }
            return;
        }
        // 4 = by summary order
        if( groupDirection == 4 && hasSummaryData && hasBySummaryOrder ) {
            SummaryObject actualSort = (SummaryObject)groupValue;
            groupValue = actualSort.getGroupValue();

            if( actualSort.getIsOther() ) {
                groupString.append( '(' );
                groupString.append( actualSort.getOtherFormula() );
                groupString.append( ')' );
                return;
            }
        }
        // 2 = original order, 5 = reverse original order
        if( groupDirection == 2 || groupDirection == 5 ) {
            // unwrap OriginalObject
            groupValue = ((OriginalObject)groupValue).getGroupValue();
        }

        // unwrap string wrapper
        if( groupValue instanceof WrappedGroupValueForString ) {
            groupValue = ((WrappedGroupValueForString)groupValue).getGroupValue();
        }
        // unwrap date wrapper
        if( groupValue instanceof WrappedGroupValueForDate ) {
            // for dates the sort value of the date wrapper is used to sort, not the group value
            groupValue = ((WrappedGroupValueForDate)groupValue).getSortValue();
        }

        if( groupValue != null ) {
            groupString.append( oneGroup.getDrillDownFormula( true, groupValue ) );
        } else {
            // A null group value is matched with IsNull on the group field instead of a drill-down
            // formula.
            groupString.append( "IsNull({" ).append( oneGroup.getField().getRefName() ).append( "})" );
        }
    }

    /**
     * Construct the node for the group tree.<br>
     * As groupValue Objects are accepted:<br>
     * {@link HierarchicalObject},
     * {@link OriginalObject}, {@link SpecifiedObject} and {@link SummaryObject}.
     * <br>
     * The group string will be extended, so use the parameter for default
     * strings or the old one from the group group.
     *
     * @param groupValue
     *            the value for the group
     * @param group
     *            the start index of the groups
     * @param emptyString
     *            the optional group string that is used as default
     * @param inGroupString
     *            the group string, only used for expansion
     * @return the group tree object
     */
    @Override
    public Object createGroupTreeNode( Object groupValue, int group, StringBuilder emptyString, StringBuilder inGroupString ) {
        Object result = null;
        Object orgGroupValue = groupValue;
        boolean hasDetailInfo = true;

        if( groupValue instanceof HierarchicalObject ) {
            // logic is made by groups.
            HierarchicalObject actualSort = (HierarchicalObject)groupValue;
            hierarchicalLevel = actualSort.getHierarchicalLevel();
            groupValue = actualSort.getGroupValue();
        }

        if( groupValue instanceof OriginalObject ) {
            groupValue = ((OriginalObject)groupValue).getGroupValue();
        }

        if( groupValue instanceof SummaryObject ) {
            SummaryObject actualSort = (SummaryObject)groupValue;
            if( !actualSort.getIsOther() ) {
                // use the group value if is not other
                groupValue = actualSort.getGroupValue();
            }
        }

        // build the group term for the sort order
        if( inGroupString != null ) {
            emptyString.append( inGroupString );
        }
        // The text is joined to the new term with " AND ". For example, "A" becomes "A AND
        // (term)".
        if( emptyString.length() != 0 ) {
            emptyString.append( " AND " );
        }
        // ignore bad group values with errors only when creating the term, not in this method.
        try {
            // addToTerm gets the still-wrapped value because it unwraps on its own. If it fails,
            // the term keeps what was built so far.
            addToTerm( orgGroupValue, group, emptyString );
        } catch( ReportException re ) {
            // ignore it
        }

        // groupValue is a string that should be the drill down group value
        GroupTreeNode groupTreeNode;
        if( groupValue instanceof SpecifiedObject ) {
            groupTreeNode = addGroupTreeNodesList( group, emptyString, hasDetailInfo, groupValue );
        } else if( groupValue instanceof SummaryObject && ((SummaryObject)groupValue).getIsOther() ) {
            groupTreeNode = addGroupTreeNodesList( group, emptyString, hasDetailInfo,
                    getGroupBySummaryOrder( group ).getOtherName() );
        } else {
            if( isCustomizeGroupNameEnabled(group) ) {
                // if renaming of groups is enabled the group name can be differ from the group value
                // in this case we must not show the group value as detail info
                groupTreeNode = addGroupTreeNodesList( group, emptyString, false, null );
            } else if( groupValue instanceof WrappedGroupValueForDate ) {
                /*
                 * the wrapped group value of dates specify a part of a date e.g.
                 * a month of a year. This part can't be used as group name for
                 * drill down, so we must not show this value as detail info
                 */
                groupTreeNode = addGroupTreeNodesList( group, emptyString, false, null );
            } else {
                // as detail info uses the original value to guarantee that all group values are unique
                groupTreeNode = addGroupTreeNodesList( group, emptyString, hasDetailInfo, groupValue );
            }
        }
        result = groupTreeNode;
        if( hierarchicalLevel != 0 ) {
            groupTreeNode.setHierarchicalLevel( hierarchicalLevel );
        }

        return result;
    }

    /**
     * If there is a join in a cycle (the database can not handle this) a
     * formula field is created that filters out double joins.
     *
     * @return true if the current row should be filtered
     */
    @Override
    public boolean filterJoinCycle() {
        // special database filter
        Vector joinCycle = getReport().getDbTables().getJoinsInACycle();
        if( joinCycle != null && joinCycle.size() != 0 ) {
            // The join-cycle formula is built on first use and then reused for the life of this
            // handler.
            if( joinsInACycleFormulaField == null ) {
                joinsInACycleFormulaField = new FormulaField( getReport() );
                getReport().getDbTables().createJoinsInACycleFormula( joinsInACycleFormulaField );
            }
            return filterFormulaField( joinsInACycleFormulaField );
        }
        return false;
    }

    /**
     * filterRecordSelection filters the recordselection.
     *
     * @return Es wurde gefiltert.
     */
    @Override
    public boolean filterRecordSelection() {
        FormulaField selectionFormula = getReport().getRecordSelectionFormula();

        // && binds tighter than ||: filter when a selection formula exists and filtering is local,
        // or whenever getFilterLater() is true. With a null formula filterFormulaField returns
        // false.
        if( selectionFormula != null && getReport().getDbTables().isFilterLocally() || getFilterLater() ) {
            // Local filter in getRowSource is set. Or filter for graphic and
            // crosstab
            return filterFormulaField( selectionFormula );
        }
        return false;
    }

    /**
     * Return the column indexes for which DISTINCT is to be ignored The columns
     * for which DISTINCT is to be ignored are from
     * DatabaseCore.getTempDBFieldsIgnoredByDistinct and their column number has
     * to be calculated with DatabaseCore.getDatabaseColumns.
     *
     * @return An array with the columns to ignore for DISTINCT
     */
    @Override
    public IntList getColumnsIgnoredByDistinct() {
        final DatabaseFieldList tempDBFieldsIgnoredByDistinct = getReport().getDbTables().getTempDBFieldsIgnoredByDistinct();

        if( tempDBFieldsIgnoredByDistinct == null || tempDBFieldsIgnoredByDistinct.size() == 0 ) {
            return new IntList( 0 );
        }

        IntList columns = new IntList( tempDBFieldsIgnoredByDistinct.size() );
        for( int i = 0; i < tempDBFieldsIgnoredByDistinct.size(); i++ ) {
            DatabaseField f = tempDBFieldsIgnoredByDistinct.elementAt( i );
            try {
                // Fields without a column are skipped, so the result can be shorter than the field
                // list.
                columns.addElement( getColumnIdx( f ) );
            } catch( ReportException ex ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Ignore by Distinct. Column not found: " + f.getName() );
                }
            }
        }
        return columns;
    }

    /**
     * helper method to find the idx for given field. The idx is used for
     * columns of database.
     *
     * @param field the field for that the index to find
     * @return the index of database field
     * @throws ReportException if the index could not found
     */
    public int getColumnIdx( Field field ) throws ReportException {
        // first find the column index in the list of selected database columns.
        FieldList databaseColumns = getReport().getDbTables().getDatabaseColumns();
        try {
            return findColumn( field, databaseColumns );
        } catch( ReportException e ) {
            // A missing column list is reported as its own error and replaces the original
            // exception.
            if( databaseColumns == null ) {
                Object[] msgValues = new Object[] { this.toString(), e.getMessage() };
                throw ReportExceptionFactory.createReportException( ErrorCode.NoDataOrColumnsSet, msgValues );
            }

            // The available column names are logged only while the engine has fewer than 10
            // errors. The original exception is rethrown in both cases.
            if( getEngine().errorCount < 10 ) {
                BaseUtils.info( "available columns:" );
                for( int i = 0; i < databaseColumns.size(); i++ ) {
                    if( databaseColumns.elementAt( i ) != null ) {
                        BaseUtils.info( ">" + databaseColumns.elementAt( i ).getName() + "<" );
                    }
                }
            }
            throw e;
        }
    }

    /**
     * The selected database columns in the order of the columns of the row source, so the index of a column in this list
     * is its index in the row source.
     *
     * @return the database columns, empty if none are set
     */
    public List<Field> getDatabaseColumns() {
        FieldList databaseColumns = getReport().getDbTables().getDatabaseColumns();
        List<Field> columns = new ArrayList<>();
        for( int i = 0; databaseColumns != null && i < databaseColumns.size(); i++ ) {
            columns.add( databaseColumns.elementAt( i ) );
        }
        return columns;
    }

    /**
     * Checks whether to use distinct. If the database does not do this, filter
     * locally.
     *
     * @return true if distinct should be used
     */
    @Override
    public boolean getDistinct() {
        // true only when distinct is requested and the database did not do it, meaning it has to
        // be done locally.
        return getReport().getReportProperties().isDistinct() && !getReport().getDbTables().isDistinctExecutedOnDB();
    }

    /**
     * This method should be never be used !!! It works only in the context of a
     * driver In ALL other cases it could cause bugs or errors. In any case we
     * have to get a new data handler
     *
     * @return true if distinct was executed on the database
     */
    public boolean isDistinctExecutedOnDB() {
        return getReport().getDbTables().isDistinctExecutedOnDB();
    }

    /**
     * @return the tempDBFieldsIgnoredByDistinct
     */
    public DatabaseFieldList getTempDBFieldsIgnoredByDistinct() {
        return getReport().getDbTables().getTempDBFieldsIgnoredByDistinct();
    }

    /**
     * Determines whether selection filter must be evaluated locally.
     *
     * @return true if selection needs to be performed locally
     */
    @Override
    public boolean getFilterLater() {

        // On a drill-down engine a pending local filter is applied even when the ignoreFiltering
        // property is set.
        if( filterLater && getReport().getEngine().isDrillDownEngine() ) {
            return true;
        }
        if( getReport().getReportProperties().isIgnoreFiltering() ) {
            // if ignoreFiltering is set don't filter!
            return false;
        }
        return filterLater;
    }

    /**
     * The group settings that should be used
     *
     * @param index
     *            position of the group to return. Base is 0
     * @return The settings of the group corresponding to index
     */
    @Override
    public Group getGroup( int index ) {
        return getReport().getGroup( index );
    }

    /**
     * groupCount returns the number of groups.
     *
     * @return Group count.
     */
    @Override
    public int getGroupCount() {
        return getReport().getGroupCount();
    }

    /**
     * Returns the Group (Value).
     *
     * @param throwException
     *            true when an exception should be thrown, if the data can not
     *            be read.
     * @param groupIndex
     *            int Group index. Base 0.
     * @return Objec The group value entry of this group
     * @throws ReportException
     *             If the data can not be read.
     */
    @Override
    public Object getGroupValue( boolean throwException, int groupIndex ) throws ReportException {
        Object groupValue;
        Group oneGroup = getGroup( groupIndex );

        // easy access to read date values
        if( oneGroup.isDate() ) {
            Object startDate = getFieldValueByField( throwException, oneGroup.getField() );
            // The group value is the first element of the date part for the group's interval. The
            // show value comes from the group name field. The sort value is the full date,
            // converted first when it arrives as a number or string.
            if( startDate != null ) {
                WrappedGroupValueForDate wrappedGroupValue = new WrappedGroupValueForDate();
                FormulaUtils formulaUtils = getReport().getFormula().getFormulaUtils();
                // calculate the group value
                wrappedGroupValue.setGroupValue( formulaUtils.getGroupingDatePart( oneGroup.getSectionWillBePrinted(), startDate )[0] );
                // save the orginal value for name
                wrappedGroupValue.setShowValue( getFieldValueByField( throwException, oneGroup.getGroupNameField() ) );
                // save orginal date/time value
                if( startDate instanceof Number || startDate instanceof String ) {
                    startDate = formulaUtils.DateTime( startDate );
                }
                wrappedGroupValue.setSortValue( (Date)startDate );
                groupValue = wrappedGroupValue;
            } else {
                groupValue = null;
            }
        } else {
            groupValue = getFieldValueByField( throwException, oneGroup.getField() );
        }

        if( groupValue instanceof String ) {
            /*
             * string values are only wrapped if the database did not sort or we must sort on
             * RowSource; otherwise the database sort order is kept. This is important for accented strings
             */
            if( !getReport().getDbTables().isSortExecutedOnDB() || mustSortOnRowSource ) {
                WrappedGroupValueForString wrappedGroupValue = new WrappedGroupValueForString();
                wrappedGroupValue.setGroupValue( (String)groupValue );
                groupValue = wrappedGroupValue;
            }
        }

        int groupDirection = oneGroup.getSortDirection();
        // Specified order replaces the value with the result of the specified order formulas and
        // returns before the original or hierarchical wrapping.
        if( groupDirection == 3 ) {
            // calculate the group value for specified sort order
            return getSpecifiedObject( oneGroup, this );
        } else if( groupDirection == 4 && hasSummaryData && hasBySummaryOrder ) {
            // calculate the group value for select group sort order
            return getSummaryObject( this, oneGroup, groupIndex, groupValue );
        }

        if( groupDirection == 2 || groupDirection == 5 ) {
            // wrap group value to original object
            groupValue = OriginalObject.getOriginalObject( groupDirection, groupValue, getRowPosition() );
        }

        if( oneGroup.getHierarchicalGrouping() ) {
            // wrap group value to HierarchicalObject
            return getHierarchicalObject( throwException, groupValue, groupIndex );
        } else {
            // all other can handle the group value directly
            return groupValue;
        }
    }

    /**
     * Calculates the parent value and wrap it to a {@link HierarchicalObject}.
     *
     * @param throwException
     *            If an exception occurs, and <code>throwException</code> is set
     *            to true, throw the exception; otherwise, replace exception
     *            value by error message.
     * @param groupValue the parent value
     * @param groupIndex the group index of the group that define the parent field
     * @return a {@link HierarchicalObject}
     */
    private Object getHierarchicalObject( boolean throwException, Object groupValue, int groupIndex ) throws ReportException {
        Group oneGroup = getGroup( groupIndex );
        if( oneGroup.getParentField() == null ) {
            Object[] verbose = new Object[] { oneGroup.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.ParentFieldNotFound, verbose );
        }
        // need the same class as group field
        if( !oneGroup.getField().getClass().equals( oneGroup.getParentField().getClass() ) ) {
            Object[] verbose = new Object[] { oneGroup.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.InvalidParentOfGroup, verbose );
        }
        HierarchicalObject hierarchicalSort = new HierarchicalObject();
        hierarchicalSort.setGroupValue( groupValue );
        hierarchicalSort.setParent( getFieldValueByField( throwException, oneGroup.getParentField() ) );
        return hierarchicalSort;
    }

    /**
     * Returns the order value for a specified order group. This function is
     * called by getGroupValue.
     *
     * @param groupx The current group
     * @param dataHandler The dataHandler to use
     * @return the specified sort order object
     * @throws ReportException if an error occur on calculate
     */
    Object getSpecifiedObject( Group groupx, IDataProvider dataHandler ) throws ReportException {
        SpecifiedOrder sOrder = groupx.getSpecifiedOrder();

        if( sOrder == null ) {
            Object[] verbose = new Object[] { groupx.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.SpecificSortOrderNotDefined, verbose );
        }

        SpecifiedObject sortObject = new SpecifiedObject();

        // The first formula that evaluates to Boolean true decides the name and index. For
        // example, if entry 1 is the first true one, the name is getName(1) and the index is 1.
        // Non-Boolean results are treated as no match.
        for( int i = 0; i < sOrder.getCount(); i++ ) {
            FormulaField formula = sOrder.getFormulaField( i );
            if( formula != null ) {
                CustomFormulaRunner customFormulaRunner = new CustomFormulaRunner( dataHandler, getReport(), formula );
                customFormulaRunner.setCurrentFmField( formula );
                customFormulaRunner.parse();
                Object formulaValue = formula.eval( groupx.getField(), null, customFormulaRunner );
                if( formulaValue != null && formulaValue instanceof Boolean && ((Boolean)formulaValue).booleanValue() ) {
                    sortObject.setName( sOrder.getName( i ) );
                    sortObject.setNamesIndex( i );
                    return sortObject;
                }
            }
        }

        int other = sOrder.getOtherType();
        if( other == 0 ) {
            // put all not specified values into the "other" group
            if( sOrder.getOtherName() == null ) {
                BaseUtils.warning( "The name for other elements is null" );
            }
            sortObject.setName( sOrder.getOtherName() );
            sortObject.setIsOther( true );
            return sortObject;
        }
        if( other == 2 ) {
            // show the real value
            return getFieldValueByField( false, groupx.getField() );
        }
        // discard the value
        return null;
    }

    /**
     * returns the date for a Summary order group This function is called by
     * getGroupValue
     *
     * @param dataProvider
     *            the data provider
     * @param groupx
     *            The current group
     * @param id
     *            the group index
     * @param groupValue
     *            the current group value
     * @return the summary sort object
     * @throws ReportException
     *             any exception that occurs on get summary values
     */
    Object getSummaryObject( RowSourceBase dataProvider, Group groupx, int id, Object groupValue ) throws ReportException {
        BySummaryOrder bySummaryOrder = groupx.getBySummaryOrder();

        if( bySummaryOrder == null ) {
            Object[] verbose = new Object[] { groupx.toString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.BySummaryOrderIsNull, verbose );
        }

        // use this provider
        bySummaryOrder.setRowSourceBase( dataProvider );

        // The summary ranking is computed on the first row that needs it and reused for later
        // rows.
        if( bySummaryOrder.getCalculatedSummaryValues() == null ) {
            // initialize the summary sort order values
            bySummaryOrder.sortSummaries( id );
        }

        SummaryObject ybco = new SummaryObject();
        ybco.setGroupValue( groupValue );

        // get the result entry for the current row
        Object groupResult = bySummaryOrder.getCalculatedSummaryValues()[dataProvider.getRowPosition() - 1];
        if( groupResult instanceof Integer ) {
            ybco.setNumber( ( (Integer)groupResult ).intValue() );
        } else {
            // Other type 1 discards rows outside the ranked groups by returning null.
            if( bySummaryOrder.getOther() == 1 ) {
                // discard this row
                return null;
            }
            ybco.setIsOther( true );
            ybco.setOtherFormula( (String)groupResult );
            ybco.setOtherName( bySummaryOrder.getOtherName() );
        }

        return ybco;
    }

    /**
     * limitation for row size.
     *
     * @return the row Limit
     */
    @Override
    public int getRowLimit() {
        // limit number or rows
        String limit = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.ROW_LIMIT.getKey(), ConfigKey.ROW_LIMIT.getDefault() );
        try {
            return Integer.parseInt( limit );
        } catch( NumberFormatException e ) {
            // A value that is not a number is logged and 0 is returned.
            BaseUtils.error( "Wrong format for row limit property: " + limit );
        }
        return 0;
    }

    /**
     * Gets the sort direction for one sort entry.
     *
     * @param sortField
     *            Index of the field by which the sort should be runned. Base 0.
     * @return The direction of the sort.
     * @throws ReportException
     *             if any occurs
     */
    @Override
    public int getSortOrder( int sortField ) throws ReportException {
        SortField sort = getReport().getFields().getSortField( sortField );

        // A direction formula takes precedence over the fixed sort direction.
        if( sort.getSortDirectionFormula() != null ) {
            return sort.getSortDirectionFormulaValue();
        }
        return sort.getSort();

    }

    /**
     * Get the current sort value.
     *
     * @param sortField
     *            the sort field
     * @return value
     * @throws ReportException
     *             thrown if an error occur during reading
     */
    @Override
    public Object getSortValue( int sortField ) throws ReportException {
        SortField sort = getReport().getFields().getSortField( sortField );
        Field field = sort.getField();
        // A sort entry without a field is read by name.
        if( field == null ) {
            return getFieldValueByName( false, sort.getName() );
        }
        return getFieldValueByField( false, field );
    }

    /**
     * Determine if filtering should be executed locally
     *
     * @return true if local filtering should be performed
     */
    @Override
    public boolean getExecuteLocalFilter() {
        if( getReport().getReportProperties().isIgnoreFiltering() && BaseUtils.isDebug() ) {
            BaseUtils.debug( "Property 'ignoreFiltering' was set." );
        }
        return !getReport().getReportProperties().isIgnoreFiltering() && getReport().getDbTables().isFilterLocally();
    }

    /**
     * determines if there should be a group tree.
     *
     * @return is it necessary to create the group tree
     */
    @Override
    public boolean hasGroupTree() {
        // By-summary order without summary data yet gives no tree.
        if( hasBySummaryOrder && !hasSummaryData ) {
            // waiting for summary data
            return false;
        }

        final RendererBase report = getReport();
        ReportProperties rp = report.getReportProperties();
        // A tree is shown only for the main report, and for label layouts only when the label
        // width is 0 or multiple columns are off.
        return report.isSupportsGroupTree() && Utils.hasGroupTree() && report.isMain() && (rp.getLabelWidth() == 0 || !rp.isFormatWithMultipleColumns())
                && rp.isGroupTreeVisible();
    }

    /**
     * Returns whether the group with the given index uses hierarchical grouping.
     * @param groupIndex the group index
     * @return true if hierarchical grouping is used
     */
    @Override
    public boolean hasHierarchicalGrouping( int groupIndex ) {
        Group oneGroup = getGroup( groupIndex );
        return oneGroup.getHierarchicalGrouping();
    }

    /**
     * @return Returns the originalRowSourceDbData.
     */
    public RowSource getOriginalRowSource() {
        return originalRowSourceDbData;
    }

    /**
     * @param rowSourceDbData
     *            The originalRowSourceDbData to set.
     */
    public void setOriginalRowSource( RowSource rowSourceDbData ) {
        originalRowSourceDbData = rowSourceDbData;
    }

    /**
     * @param filterLater
     *            indicate that local filter should be performed
     */
    public void setFilterLater( boolean filterLater ) {
        this.filterLater = filterLater;
    }

    /**
     * Sort the data from the report row source depending on configured sort
     * fields and sort order. Also calculate all computed summaries while
     * filling the grouptree values
     *
     * @param rowSourceOnly
     *            reuse existing rowset
     * @throws ReportException if any occurs
     */
    public final void sortRowSource( boolean rowSourceOnly ) throws ReportException {
        BaseUtils.info( "Sort checkpoint reached." );
        BaseUtils.debugMemory( "beforeSort" );
        // Recomputed from the groups below before any group value is read. getGroupValue uses this
        // flag to decide whether string values get wrapped, so it must be set before
        // computeGroupTree runs.
        mustSortOnRowSource = false;

        // copy rowSet
        if( !rowSourceOnly ) {
            // Replaces the working row source with the database row source, which drops rows
            // removed by an earlier group selection filter.
            setRowSource( getOriginalRowSource() );
        }

        RowSource rowSource = getRowSource();

        if( rowSource == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoRowSource );
        }

        // computeGroupTree only builds nodes when this list is empty, and it sets the list to null
        // when done. It must therefore be reassigned before every computeGroupTree call.
        groupTreeNodesList = new ArrayList<GroupTreeNode>();

        for( int i = 0; i < getGroupCount(); i++ ) {
            Group oneGroup = getGroup( i );
            // Hierarchical groups with specified or by-summary order are switched to ascending (0)
            // unless a direction formula decides the order. This runs before getSortDirection is
            // tested below, so such groups end up in the hierarchical branch.
            if( oneGroup.getHierarchicalGrouping() && oneGroup.getGroupDirectionFormula() == null ) {
                // 3 = specified order, 4 = by summary order
                if( oneGroup.getSort() == 3 || oneGroup.getSort() == 4 ) {
                    // hierarchical grouping is sorted ascending
                    oneGroup.setSortIntern( 0 );
                }
            }
            if( oneGroup.getSortDirection() == 3 ) {

                // if one of the group needs the specified sort order set a flag
                mustSortOnRowSource = true;
            } else if( oneGroup.getSortDirection() == 4 ) {
                // This is the only place hasBySummaryOrder becomes true. Without summary data yet,
                // no local sort is forced, the group tree is postponed (see hasGroupTree) and the
                // steps after the sort are skipped.
                hasBySummaryOrder = true;
                if( hasSummaryData ) {
                    mustSortOnRowSource = true;
                    if( oneGroup.getBySummaryOrder() != null ) {
                        oneGroup.getBySummaryOrder().resetSummaryValues( null );
                    }
                }
            } else if( oneGroup.getHierarchicalGrouping() ) {
                mustSortOnRowSource = true;
            }
        }
        if( getReport().getReportProperties().isIgnoreSorting() && BaseUtils.isDebug() ) {
            BaseUtils.debug( "Property 'ignoreSorting' was set." );
        }
        if( shouldSortOnRowSource() ) {
            BaseUtils.info( "Must sort on RowSource ..." );
            if( BaseUtils.isDebug() ) {
                for( int i = 0; i < getGroupCount(); i++ ) {
                    Group oneGroup = getGroup( i );
                    BaseUtils.debug( "Must sort groups: " + oneGroup.getField().paramString() );
                }
                Fields fields = getReport().getFields();
                for( int i = 0; i < fields.getSortFieldsCount(); i++ ) {
                    SortField sortField = fields.getSortField( i );
                    BaseUtils.debug( "Must sort fields: " + sortField.paramString() );
                }
            }
            // sort rowSet on local machine
            rowSource.sort();
            BaseUtils.info( "Sort on RowSource completed." );
        } else {
            BaseUtils.info( "Sort on database succeeded." );
            rowSource.handleSortedData();
        }

        // Position 0 is before the first row: the next() loops that follow start from it, and rows
        // are 1-based afterwards (see the getRowPosition() - 1 indexing).
        setRowPosition( 0 ); // very important

        // For by-summary order without summary data, neither the group tree nor the while-reading
        // evaluation is done here.
        if( hasBySummaryOrder ) {
            if( hasSummaryData ) {
                // get the summary values for grouping
                computeGroupTree();
                // reset the values for later summary calculation
                resetSummaryValues();
                evaluateWhileReading( true );
            }
        } else {
            computeGroupTree();
            evaluateWhileReading( true );
        }

        BaseUtils.debugMemory( "afterSort" );
    }

    /**
     * Filters the current row source by the given fieldNode code selection
     *
     * @param filterTreeNode
     *            the select expert formula
     * @throws ReportException
     *             thrown if internal formula or filter compilation fails
     */
    public final void filterGroupSelection( FormulaField filterTreeNode ) throws ReportException {
        if( filterTreeNode == null || filterTreeNode.getFormula() == null || FormulaField.removeLayout( filterTreeNode ).length() == 0 ||
                filterTreeNode.isEmpty() ) {
            return;
        }
        // Group numbers restart at 0 and increase on every row with a group change mark. The
        // filter formula therefore sees 1 for the rows of the first group, 2 for the second, and
        // so on.
        setCurrentGroupNumber( 0 );
        IntList indicesRemove = new IntList( getRowCount() );
        // reset all global variables
        resetVariables( getReport().references.getGlobal() );

        RowSource rowSource = getRowSource();
        try {
            // Rows to drop are only collected inside the loop. Removing them all at once
            // afterwards keeps the row indices valid while filtering.
            for( int row = 0; row < rowSource.getRowCount(); row++ ) {
                rowSource.setRowPosition( row );
                if( rowSource.getGroupChangeMarksElement( row ) > 0 ) {
                    // set the current groupNumber
                    setCurrentGroupNumber( getCurrentGroupNumber() + 1 );
                }
                // filter the current row
                if( filterFormulaField( filterTreeNode ) ) {
                    indicesRemove.addElement( row );
                }
            }
            setRowPosition( 0 );
            setCurrentGroupNumber( 0 );
            // When no row is removed, the group tree, summaries and cached formula values are left
            // as they are.
            if( indicesRemove.size() != 0 ) {
                groupTreeNodesList = new ArrayList<GroupTreeNode>();
                rowSource.removeRows( indicesRemove.toArray() );
                // Per-row formula results are indexed by the old row numbers, so they are dropped
                // before the rows are re-read and evaluated again.
                removeFormulaCachedValues();
                rowSource.handleSortedData();
                computeGroupTree();
                resetSummaryValues();
                // false keeps the global variable values left by the filter pass instead of
                // initialising them again.
                evaluateWhileReading( false );
                calcSummaryFields();
            }
        } catch( OutOfMemoryError e ) {
            // An OutOfMemoryError during filtering is turned into a ReportException. A selection
            // formula error is rethrown carrying the filter formula text.
            throw ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "OOM by group selection filter", e );
        } catch( SelectionFormulaException e ) {
            throw new SelectionFormulaException( filterTreeNode.getFormula(), "Filter group selection failed", e );
        } catch( ReportException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * <p>Remove the cached values of all formula fields from their WhileReadingValues
     * and their BeforeReadingValue fields. Needed by group selection filter.</p>
     *
     * @throws ReportException if any occurs
     */
    void removeFormulaCachedValues() throws ReportException {
        Fields fields = getReport().getFields();
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
            FormulaField formula = fields.getFormulaField( i );
            // The formula object itself as its before-reading result is the same "not computed"
            // marker that evaluateWhileReading sets.
            formula.setWhileReadingResults( null );
            // use formula as unused value
            formula.setBeforeReadingResult( formula );
        }
    }

    /**
     * Filters a fieldNode out of the list. Returns true if the row must be
     * filtered, false otherwise
     *
     * @param filterTreeNode
     *            contains the filter settings of this fieldNode
     * @return true if the row should be filtered, false otherwise
     * @throws SelectionFormulaException
     *             thrown if an error occur
     */
    private final boolean filterFormulaField( FormulaField filterTreeNode ) throws SelectionFormulaException {
        // check for the selection of the group
        if( filterTreeNode == null || filterTreeNode.getFormula() == null ||
                FormulaField.removeLayout( filterTreeNode ).length() <= 0 || filterTreeNode.isEmpty() ) {
            return false;
        }
        boolean oldUseCache = useLastValueCache;
        // The last-value cache is off while the filter is evaluated, so each row is computed from
        // its own data.
        useLastValueCache = false;
        Object result = null;
        try {
            result = filterTreeNode.eval( null, null );
            // A null result counts as false, so a filter formula returning null removes the row.
            if( result == null ) {
                result = Boolean.FALSE;
            }
        } catch( Throwable e ) {
            Database database = getReport().getDbTables().getDatasource( 0 ).getDatabase();
            // The parse error is logged only once per database. The exception is still thrown on
            // every call.
            if( database.filterSelectionErrorNotShownYet ) {
                database.filterSelectionErrorNotShownYet = false;
                BaseUtils.info( "Could not parse FormulaField.  Please report this bug to support@vendor.example" );
                BaseUtils.info( "FormulaField:" + filterTreeNode );
                BaseUtils.printStackTrace( e );
            }
            throw new SelectionFormulaException( filterTreeNode.getFormula(), e );
        }
        if( result != null ) {
            if( !( result instanceof Boolean ) ) {
                throw new SelectionFormulaException( filterTreeNode.getFormula(), "Selection Formula did not result in a boolean" );
            }
            // true means "remove this row", the opposite of the formula result.
            if( !( (Boolean)result ).booleanValue() ) {
                // the row does not match the selection, remove it
                useLastValueCache = oldUseCache;
                return true;
            }
        }
        useLastValueCache = oldUseCache;
        return false;
    }

    /**
     * Adds the value from data to report in a string for CCFormat
     *
     * @param data
     *            data from report
     * @param term instance of StringBuilder for output
     */
    public static void addCCFormatString( Object data, StringBuilder term ) {
        if( data == null ) {
            term.append( "null" );
        } else if( data instanceof Boolean ) {
            term.append( ( (Boolean)data ).booleanValue() ? "true" : "false" );
        } else if( data instanceof java.sql.Date ) {
            java.sql.Date date = (java.sql.Date)data;
            term.append( "Date(" ).append( 1900 + date.getYear() ).append( ',' ).append( date.getMonth() + 1 ).append( ',' ).append( date.getDate() ).append( ')' );
        } else if( data instanceof Time ) {
            Time time = (Time)data;
            term.append( "Time(" ).append( time.getHours() ).append( ',' ).append( time.getMinutes() ).append( ',' ).append( time.getSeconds() ).append( ')' );
        } else if( data instanceof Date ) {
            Date date = (Date)data;
            term.append( "DateTime(" ).append( 1900 + date.getYear() ).append( ',' ).append( date.getMonth() + 1 ).append( ',' ).append( date.getDate() ).append( ',' )
                    .append( date.getHours() ).append( ',' ).append( date.getMinutes() ).append( ',' ).append( date.getSeconds() ).append( ')' );
        } else if( data instanceof String ) {
            String str = String.valueOf( data );
            // Format strings.
            // always use single quotes
            final int SINGLE_QUOTE = 39;
            // The quote is returned as a token of its own. For example, it's becomes the tokens
            // "it", "'", "s" and is written as 'it''s': one quote becomes two adjacent quoted
            // pieces, and two quotes in a row become four.
            StringTokenizer tokenizer = new StringTokenizer( str, String.valueOf( (char)SINGLE_QUOTE ), true );

            // An empty string gives no tokens and is written as ''.
            if( tokenizer.countTokens() == 0 ) {
                term.append( (char)SINGLE_QUOTE ).append( (char)SINGLE_QUOTE );
            }
            boolean isPrevQuote = false;
            while( tokenizer.hasMoreTokens() ) {
                String newToken = tokenizer.nextToken();
                if( newToken.equals( String.valueOf( (char)SINGLE_QUOTE ) ) ) {
                    if( isPrevQuote ) {
                        // escape or close the string, because this is the
                        // second
                        term.append( newToken ).append( (char)SINGLE_QUOTE );
                    }
                    // remember this token for the next loop to escape
                    isPrevQuote = true;
                } else {
                    // append this group inside single quotes
                    term.append( (char)SINGLE_QUOTE ).append( newToken ).append( (char)SINGLE_QUOTE );
                    isPrevQuote = false;
                }
            }
        } else {
            term.append( data.toString() );
        }
    }

    /**
     * Adds a new GroupTreeNode for each group and calculates the summaries of
     * the whole tree, so they must not evaluated later.
     *
     * @throws ReportException if any occurs
     */
    final void computeGroupTree() throws ReportException {
        // generate the new group tree after sorting (but only for the main report)
        if( hasGroupTree() && groupTreeNodesList.size() == 0 ) {
            // set to first row
            setRowPosition( 1 );
            // Clearing the flag makes getGroupValue, addToTerm and hasSummaryData treat
            // by-summary-order groups as plain values from here on. Only sortRowSource sets it
            // again.
            hasBySummaryOrder = false;

            StringBuilder inGroupString = new StringBuilder();
            for( int group = 0; group < getGroupCount(); group++ ) {
                Object groupValue = getGroupValue( true, group );
                // the new group values
                if( inGroupString.length() != 0 ) {
                    inGroupString.append( " AND " );
                }
                addToTerm( groupValue, group, inGroupString );
                addGroupTreeNodesList( group, inGroupString, false, null ).completeGroupTreeNode( false );
            }
        }

        final Engine engine = getEngine();
        final RendererBase report = getReport();
        // Slot 0 holds an extra title root unless this is a drill-down engine whose nodes share a
        // single top level. For example, 5 collected nodes with startIndex 1 give a tree of length
        // 6, with node i stored at i + 1.
        int startIndex = engine.isDrillDownEngine() && !hasGroupTreeMultipleRoots() ? 0 : 1;
        GroupTree groupTree = GroupTree.createTree( groupTreeNodesList.size() + startIndex, report.getReportProperties().isShowSuppressedGroupTreeNodes() );
        if( startIndex == 1 ) {
            String title = report.getSummaryInfo().getReportTitle();

            // A blank title falls back to the last path segment of the report file URL, such as
            // "sales.rpt".
            if( title == null || title.trim().length() == 0 ) {
                URL rn = report.getEngine().getReportFile();
                title = new File( String.valueOf( rn.getFile() ) ).getName();
            }
            groupTree.set( 0, new GroupTreeNode( report, title ) );
            groupTreeHasAdditionalRoot = true;
        }

        // When no group tree is wanted, only the title root (if any) is filled.
        if( hasGroupTree() ) {
            // add the group tree
            for( int idx = startIndex; idx < groupTree.getLength(); idx++ ) {
                groupTree.set( idx, groupTreeNodesList.get( idx - startIndex ) );
            }
        }
        report.setGroupTree( groupTree );
        // The list is released here, so addGroupTreeNodesList must not be called until a new list
        // is assigned.
        groupTreeNodesList = null;

        // notify threads waiting for the group tree
        synchronized( engine.groupTreeLock ) {
            engine.groupTreeLock.notifyAll();
        }
        // the group tree was created
        setRowPosition( 0 );
    }

    /**
     * Return true if group tree has an additional root node.
     * @return true if an additional root node was added
     */
    public boolean groupTreeHasAdditionalRoot() {
        return groupTreeHasAdditionalRoot;
    }

    /**
     * Checks whether the collected group tree nodes have multiple nodes on the
     * level of the first node.
     *
     * @return true if the group tree has multiple roots
     */
    private boolean hasGroupTreeMultipleRoots() {
        if( groupTreeNodesList.size() == 0 ) {
            return false;
        }
        // The level of the first node is the reference. Any later node on the same level means
        // several roots. For example, levels 1,2,2,1 give true and levels 1,2,3 give false.
        byte maxCount = groupTreeNodesList.get( 0 ).getLevel();
        for( int i = 1; i < groupTreeNodesList.size(); i++ ) {
            if( groupTreeNodesList.get( i ).getLevel() == maxCount ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Report contains a summary.
     *
     * @return boolean
     */
    @Override
    public boolean hasSummaryData() {
        // Both flags must be set.
        return hasBySummaryOrder & hasSummaryData;
    }

    /**
     * Reset all summary states, after a subreport was executed
     */
    public void resetSummaryData() {
        hasSummaryData = false;
        hasBySummaryOrder = false;
    }

    /**
     * Get the current group number, if a group was created or changed.
     *
     * @return the current group number
     */
    @Override
    public int getCurrentGroupNumber() {
        return currentGroupNumber;
    }

    /**
     * Set the current group number.
     *
     * @param groupID the current group number
     */
    public void setCurrentGroupNumber( int groupID ) {
        currentGroupNumber = groupID;
    }

    /**
     * A Runner can be plugged in for starting a run through the source rows for
     * calculating summary fields.
     *
     * @param run
     *            Runner implementing IAggregatorRun
     * @throws ReportException if any occurs
     */
    @Override
    public void runSummary( IAggregatorRun run ) throws ReportException {
        int row = getRowPosition();
        setRowPosition( 0 );
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Start single summary run ..." );
        }
        int _currentGroupNumber = 0;
        RowSource rs = getRowSource();

        while( rs.next() ) {
            // Each row passes its group change mark, so the runner can close and open groups. The
            // caller's row position is restored afterwards.
            run.recalculate( rs.getGroupChangeMarksElement( rs.getRowPosition() ) );
        }
        run.done( rs.getRowPosition() + 1 );

        hasSummaryData = true;
        // set back current row
        setRowPosition( row );
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Single summary run done." );
        }
    }

    /**
     * Initialize and do the calculation of all summaryFields and summary groups.
     *
     * @throws ReportException if any occurs
     */
    public void calcSummaryFields() throws ReportException {
        // When the report has no summary fields, initSummaryFields returns without creating the
        // aggregator, and the check below returns too.
        if( aggregator == null ) {
            // the summary values are not calculated
            initSummaryFields();
        }
        // for each summary field calculate the summary values
        Fields fields = getReport().getFields();
        if( fields.getSummaryFieldsCount() == 0 ) {
            // no summary values
            return;
        }

        for( int field = 0; field < fields.getSummaryFieldsCount(); field++ ) {
            getSummaryValue( field, 0 );
        }

        hasSummaryData = true;
        // set back current row
        setRowPosition( 0 );
    }

    /**
     * Initialization of all Summary fields. The initialization must only be
     * done one time for one database open. A refresh on the same database needs
     * no reinitialization.
     *
     * @throws ReportException
     *             thrown if any occurs
     */
    public void initSummaryFields() throws ReportException {
        Fields fields = getReport().getFields();

        if( fields.getSummaryFieldsCount() == 0 ) {
            // nothing to initialize
            return;
        }

        FormulaUtils helper = getReport().getFormula().getFormulaUtils();
        aggregator = new Aggregator( this, helper, false, getRowCount() );

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Initializing Summary Aggregator..." );
        }

        for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
            SummaryField sumField = fields.getSummaryField( i );
            if( sumField.executeOnDB ) {
                // this entry must not be calculated here
                aggregator.addSummaryField( null, 0, 0 ); // a dummy entry
            } else {
                // getGroupIndex gives 1-based group numbers, or -1 when the change or reset field
                // is not a group field.
                aggregator.addSummaryField( sumField, getGroupIndex( sumField.getChangeField() ), getGroupIndex( sumField.getResetField() ) );
            }

        }
        hasSummaryData = true;
    }

    /**
     * resets all summary values.
     */
    public void resetSummaryValues() {
        if( aggregator != null ) {
            aggregator.reset();
        }
        // Emptying the stored results makes getSummaryValue compute them again from the reset
        // aggregator.
        if( getSummaryResults() != null ) {
            Arrays.fill( getSummaryResults(), null );
        }
    }

    /**
     * Returns the 1-based index of the group of the given group field, or -1 if
     * the field is not a group field.
     * @param field the field
     * @return the group index
     * @throws ReportException if the group was not found
     */
    @Override
    protected int getGroupIndex( Field field ) throws ReportException {
        if( !(field instanceof GroupField) ) {
            return -1;
        }
        Group fieldGroup = ((GroupField)field).getGroup();
        int index = -1;
        for( int i = 0; i < getGroupCount(); i++ ) {
            Group group = getGroup( i );
            // No break, so the last matching group wins. The result is i + 1, which makes it
            // 1-based.
            if( group == fieldGroup ) {
                index = i + 1;
            }
        }
        // A group that is not found is tolerated only on a drill-down engine, which gets -1.
        if( !getReport().getEngine().isDrillDownEngine() && index < 0 ) {
            Object[] msgValues = { fieldGroup.getField().paramString() };
            throw ReportExceptionFactory.createReportException( ErrorCode.GroupNotFound, msgValues );
        }
        return index;
    }

    /**
     * Returns the value of a summary field.
     *
     * @param summaryNumber
     *            Zero-based index of summary whose value to retrieve
     * @param groupNumber
     *            1-based index of group from which to return value; use 0 for
     *            complete summary value
     *
     * @return Objec represents the group results
     * @throws ReportException
     *             if any occurs
     */
    public final Object getSummaryValue( int summaryNumber, int groupNumber ) throws ReportException {
        if( aggregator == null ) {
            initSummaryFields();
        }

        Fields fields = getReport().getFields();
        if( getSummaryResults() == null ) {
            // Initialize the Storage for the summary results
            setSummaryResults( new Store[fields.getSummaryFieldsCount()] );
        }

        SummaryField sumField = fields.getSummaryField( summaryNumber );
        // A null Store is not kept, so the aggregator is asked again on the next call for the same
        // summary.
        Store storage = getSummaryResults()[summaryNumber];
        // not yet calculated?
        if( storage == null ) {
            // get the summary values
            storage = aggregator.getSummaryResult( sumField );
            getSummaryResults()[summaryNumber] = storage;
        }

        if( storage != null ) {
            // return the summary result
            return storage.getValue( groupNumber );
        }
        // if the summary values could not be calculated, return null value
        return null;
    }

    /**
     * Updates the summary values for the group tree
     */
    public void writeSummaryInGroupTree() {
        if( getSummaryResults() == null ) {
            return;
        }

        try {
            // Nodes with row number -1 have no data row and are skipped. Any exception stops the
            // remaining nodes and is only logged in debug mode, and the row position is always
            // reset.
            for( int i = 0; i < getReport().getGroupTree().getLength(); i++ ) {
                GroupTreeNode groupTreeNode = getReport().getGroupTree().get( i );
                int rowNo = groupTreeNode.getRowNumber();

                if( rowNo != -1 ) {
                    // set the row pointer on the row for the group
                    getRowSource().setRowPosition( rowNo );
                    // fill the Summary values
                    groupTreeNode.completeGroupTreeNode( true );
                }
            }

        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "Write Summary to GroupTreeNode failed" );
            }
        } finally {
            setRowPosition( 0 );
        }
    }

    /**
     * Set if the formula fields should be evaluated on RowSource loading
     * @param evaluateNewWhileReading true if formula fields are calculated what are set on preview
     */
    protected void setEvaluateNewWhileReading( boolean evaluateNewWhileReading ) {
        this.evaluateNewWhileReading = evaluateNewWhileReading;
    }

    /**
     * Indicate the formula fields are calculated
     * @return true while formula fields are evaluated new
     */
    @Override
    public boolean isEvaluateNewWhileReading() {
        return evaluateNewWhileReading;
    }

    /**
     * Include evaluation of formula fields to data-read loops. This are all fields there uses a field or a summery
     *
     * @param resetGlobalVariables reset the global variables before the evaluation
     * @throws ReportException if evaluate fails
     */
    public void evaluateWhileReading( boolean resetGlobalVariables ) throws ReportException {
        // evaluate not needed for compatibility < 9
        if( Utils.getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 14 ) < 9 ) {
            setEvaluateNewWhileReading( false );
            return;
        }

        setEvaluateNewWhileReading( true );
        boolean oldUseLastValueCache = useLastValueCache;
        // The last-value cache is forced on for the evaluation passes and restored at the end.
        // Exceptions thrown inside skip the restore.
        useLastValueCache = true;

        Fields fields = getReport().getFields();
        // separate fields with and without summaries
        List<FormulaField> changedFields = new ArrayList<FormulaField>();
        List<FormulaField> changedSummaryFields = new ArrayList<FormulaField>();
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
            FormulaField formulaField = fields.getFormulaField( i );
            if( !formulaField.isUsed() ) {
                continue;
            }
            ReferenceHolder[] referenceHolders = formulaField.getReferenceHolders();
            // Formulas with no references, or referenced only by the record selection formula, are
            // skipped.
            if( referenceHolders == null || referenceHolders.length == 0 ||
                    referenceHolders.length == 1 && referenceHolders[0] == getReport().getRecordSelectionFormula() ) {
                // skip formulas without references or only referenced by the record selection formula
                continue;
            }

            int evaluateTimeReal;

            try {
                evaluateTimeReal = formulaField.getEvaluateTimeReal( true );
            } catch( ReportException re ) {
                // error on calculate time, evaluate after data
                BaseUtils.error( re );
                // When the evaluation time cannot be determined, the formula is treated as
                // after-data (2) and takes part only if it uses summary fields.
                evaluateTimeReal = 2;
            }
            boolean hasSum = false;
            // 2 = evaluate after data
            if( evaluateTimeReal == 2 ) {
                hasSum = formulaField.usesSummaryFields();
            }

            // 1 = evaluate while reading
            if( (evaluateTimeReal == 1 || hasSum) && formulaField.getFormula() != null ) {
                // set this formula as calculated
                String layoutFormula = FormulaField.removeLayout( formulaField );

                if( layoutFormula != null && layoutFormula.trim().length() != 0 ) {
                    // Using the formula itself as its before-reading result and clearing the
                    // per-row results makes the reads below compute fresh values instead of
                    // returning the old ones.
                    formulaField.setBeforeReadingResult( formulaField );
                    formulaField.setWhileReadingResults( null );
                    if( hasSum ) {
                        changedSummaryFields.add( formulaField );
                    } else {
                        changedFields.add( formulaField );
                    }
                }
            }
        }

        // execute only if required
        if( (changedFields.size() > 0 || changedSummaryFields.size() > 0) && getRowCount() > 0 ) {
            if( resetGlobalVariables ) {
                resetVariables( getReport().references.getGlobal() );
            }
            // Restoring after the reset lets values saved by storeVariables override the freshly
            // initialised ones.
            restoreVariables();

            // first all none summary fields
            if( changedFields.size() > 0 ) {
                // set to first row
                setRowPosition( 0 );
                // One result per formula and row. For example, 3 formulas over 1000 rows give a 3
                // x 1000 array, where row position p is stored at index p - 1.
                Object[][] values = new Object[changedFields.size()][getRowCount()];
                while( getRowSource().next() ) {
                    for( int i = 0; i < changedFields.size(); i++ ) {
                        Object value = getFieldValueByField( false, changedFields.get( i ) );
                        values[i][getRowPosition() - 1] = value;
                    }
                }
                for( int i = 0; i < changedFields.size(); i++ ) {
                    // Results are attached only after the whole pass, so during the pass every
                    // formula is evaluated live. All non-summary formulas have their results
                    // before the summary pass starts.
                    changedFields.get( i ).setWhileReadingResults( values[i] );
                }
            }

            // then all summary fields
            if( changedSummaryFields.size() > 0 ) {
                // set to first row
                setRowPosition( 0 );
                Object[][] values = new Object[changedSummaryFields.size()][getRowCount()];
                while( getRowSource().next() ) {
                    for( int i = 0; i < changedSummaryFields.size(); i++ ) {
                        Object value = getFieldValueByField( false, changedSummaryFields.get( i ) );
                        values[i][getRowPosition() - 1] = value;
                    }
                }
                for( int i = 0; i < changedSummaryFields.size(); i++ ) {
                    changedSummaryFields.get( i ).setWhileReadingResults( values[i] );
                }
            }
        }

        setEvaluateNewWhileReading( false );
        useLastValueCache = oldUseLastValueCache;
    }

    /**
     * Evaluates all used formula fields that are evaluated before reading the data.
     *
     * @throws ReportException if the evaluation fails
     */
    public void evaluateBeforeReading() throws ReportException {
        Fields fields = getReport().getFields();
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
            FormulaField formulaField = fields.getFormulaField( i );
            if( !formulaField.isUsed() ) {
                continue;
            }

            int evaluateTimeReal;
            try {
                evaluateTimeReal = formulaField.getEvaluateTimeReal( true );
            } catch( ReportException re ) {
                // error on calculate time, evaluate after data
                BaseUtils.error( re );
                evaluateTimeReal = 2;
            }

            // 0 = evaluate before reading
            if( evaluateTimeReal == 0 && formulaField.getFormula() != null ) {
                String layoutFormula = FormulaField.removeLayout( formulaField );

                if( layoutFormula != null && layoutFormula.trim().length() != 0 ) {
                    // The cache is cleared first so the before-reading value is computed from the
                    // current state.
                    formulaField.resetCache();
                    formulaField.setBeforeReadingResult( getFieldValueByField( false, formulaField ) );
                }
            }
        }
    }

    /**
     * Save the old Variable values before the formula runner setup to backup old values.
     * Used for evaluateWhileReading.
     */
    public void storeVariables() {

        IVariableReferences vr = getReport().getFormula().getVariableReferences();
        // backup the actual values
        variableValues = new HashMap<Variable, Object>();
        for( Variable variable : vr.getGlobal().values() ) {
            // Only variables that were assigned are saved. restoreVariables then sets back exactly
            // those, matched by the same Variable object.
            if( variable.wasSet() ) {
                variableValues.put( variable, variable.getValue( null ) );
            }
        }
        for( Variable variable : vr.getShared().values() ) {
            if( variable.wasSet() ) {
                variableValues.put( variable, variable.getValue( null ) );
            }
        }
        for( Variable variable : vr.getStore().values() ) {
            if( variable.wasSet() ) {
                variableValues.put( variable, variable.getValue( null ) );
            }
        }
    }

    /**
     * Restore the Variable values saved by storeVariables()
     */
    public void restoreVariables() {

        // restore the whileValues
        if( variableValues == null || variableValues.size() == 0 ) {
            return;
        }
        IVariableReferences vr = getReport().getFormula().getVariableReferences();
        for( Variable variable : vr.getGlobal().values() ) {
            if( variableValues.containsKey( variable ) ) {
                variable.setValue( variableValues.get( variable ), null );
            }
        }
        for( Variable variable : vr.getShared().values() ) {
            if( variableValues.containsKey( variable ) ) {
                variable.setValue( variableValues.get( variable ), null );
            }
        }
        for( Variable variable : vr.getStore().values() ) {
            if( variableValues.containsKey( variable ) ) {
                variable.setValue( variableValues.get( variable ), null );
            }
        }

    }

    /**
     * Resets all variables for a re-evaluation after loading rowset
     *
     * @param variables the variables to rest
     * @throws ReportException when any occurs of variable initialization
     */
    private void resetVariables( Variables variables ) throws ReportException {
        if( variables == null ) {
            return;
        }
        for( IVariable variable : variables.values() ) {
            // Each variable is initialised with the report's static unbound runner.
            variable.init( getReport().getFormula().getStaticUnboundRunner() );
        }
    }

    /**
     * TotalPageException and ReportAccessDeniedException always propagate, even when
     * throwException is false. Any other Throwable, Errors included, is either rethrown as a
     * ReportException or turned into a formatted error message string that is returned in place of
     * the value.
     */
    @Override
    public Object getFieldValueByField( boolean throwException, Field field ) throws ReportException {
        try {
            if( field == null ) {
                return null;
            }
            return field.getValue();
        } catch( TotalPageException tpe ) {
            throw tpe;
        } catch( ReportAccessDeniedException e ) {
            // a special exception that should be forwarded
            throw e;
        } catch( Throwable t ) {
            // It is a FormulaError if a formula made wrong calculation
            if( throwException ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( t );
            }

            if( field != null ) {
                // mark the field value as formula error
                field.valueType = 11;
            }
            BaseUtils.printStackTrace( t );
            getEngine().setErrorMsg( t.getMessage() );
            // print formula error and reason
            return ReportExceptionFactory.formatMsg( ErrorCode.FormulaError, getEngine().getErrorMsg() );
        }
    }

    /**
     * Get the current value by field name
     *
     * @param throwException
     *            boolean true if exception should be thrown
     * @param validformulaname
     *            The column/dbfield/formula/group name whose value is expected
     * @return object with an appropriate column/dbfield/formula/group value
     * @throws ReportException
     *             if the field could not found, or can not provide a value
     */
    public final Object getFieldValueByName( boolean throwException, String validformulaname ) throws ReportException {

        // Every name except an SQL expression name (type 14) loses its first character before the
        // lookup.
        int fieldType = RendererBase.getFieldTypeByName( validformulaname );
        // 14 = SQL expression field, its name has no prefix character
        if( fieldType != 14 ) {
            validformulaname = validformulaname.substring( 1 );
        }
        if( validformulaname == null ) {
            return Integer.toString( fieldType );

        } else if( fieldType == 14 && getRowSource() == null ) {
            DatabaseField dbField = (DatabaseField)getReport().getFieldByName( throwException, fieldType, validformulaname );
            Database db;
            if( dbField.tableSource != null ) {
                db = dbField.tableSource.getDatasource().getDatabase();
            } else {
                db = getReport().getDbTables().getDatasource( 0 ).getDatabase();
            }
            return db.getSqlIdentifier_Alias( getReport().getDbTables(), validformulaname );
        } else {
            Field curField = getReport().getFieldByName( throwException, fieldType, validformulaname );

            if( curField == null ) {
                Object[] errorParams = new Object[] { validformulaname, Field.getTypeAsString( fieldType ) };
                ReportException re = ReportExceptionFactory.createReportException( ErrorCode.FieldNotFound, errorParams );
                if( throwException ) {
                    throw re;
                }
                // With throwException false the caller gets the error message as the value.
                return re.getMessage();
            }
            return getFieldValueByField( throwException, curField );
        }
    }

    /**
     * get the field value for given field name.
     *
     * @param validformulaname the name of the field
     * @return the object as returned from operation or null on error.
     */
    public Object getFieldValueByName( String validformulaname ) {
        try {
            int fieldType = RendererBase.getFieldTypeByName( validformulaname );
            // 14 = SQL expression field, its name has no prefix character
            if( fieldType != 14 ) {
                validformulaname = validformulaname.substring( 1 );
            }
            if( validformulaname == null ) {
                return Integer.toString( fieldType );

            } else if( fieldType == 14 && getRowSource() == null ) {
                DatabaseField dbField = (DatabaseField)getReport().getFieldByName( false, fieldType, validformulaname );
                Database db;
                if( dbField.tableSource != null ) {
                    db = dbField.tableSource.getDatasource().getDatabase();
                } else {
                    db = getReport().getDbTables().getDatasource( 0 ).getDatabase();
                }
                return db.getSqlIdentifier_Alias( getReport().getDbTables(), validformulaname );
            } else {
                Field curField = getReport().getFieldByName( false, fieldType, validformulaname );

                if( curField == null ) {
                    return null;
                }
                return curField.getValue();
            }
        } catch( Throwable t ) {
            return null;
        }
    }

    /**
     * Fetch the data
     *
     * executed on each data fetching.
     *
     * @param databaseTables the database tables of the report
     * @param datasource The datasource for that we want get the rowset
     * @throws ReportException if any occurs
     */
    public void fetchData( DatabaseTables databaseTables, Datasource datasource ) throws ReportException {
        try {
            DataFactory dataFactory = datasource.getDataFactory( false );
            // && binds tighter than ||, so the cache is skipped when the cache is disabled, when
            // the configuration is "Core", or when the factory's class is exactly DatabaseSetData.
            // A subclass of DatabaseSetData fails the == class test and goes through the cache.
            if( !RowSourceEhcache.isEnabled() || "Core".equals( datasource.getDataSourceConfigurationName() ) ||
                    dataFactory != null && dataFactory.getClass() == DatabaseSetData.class ) {
                // core data and DatabaseSetData are not cached
                executeInitDB( databaseTables, datasource );
            } else {
                DataKey key = RowSourceEhcache.createKey( this );
                DataValue data;
                // With no user properties isRefresh() returns true, so the cache entry is removed
                // and the data is fetched again on every call.
                if( isRefresh() ) {
                    RowSourceEhcache.remove( key );
                    data = null;
                } else {
                    data = RowSourceEhcache.get( key );
                }
                if( data != null ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Use cached report data" );
                    }
                    data.setDataTo( this );
                } else {
                    long startTime = System.nanoTime();
                    executeInitDB( databaseTables, datasource );
                    // Fetch time minus a fixed 5 ms, clamped at zero. For example, 1000 rows
                    // fetched in 15 ms gives 10,000,000 ns / 1000 = 10,000 ns per row, so the data
                    // is cached. The same rows fetched in 8 ms give 3,000 ns per row and are not
                    // cached.
                    long dataFetchingTime = Math.max( 0, System.nanoTime() - startTime - 5000000 );
                    // With no original row source the count is 0, so nothing is cached. The
                    // rowCount > 0 test also keeps the per-row division away from zero.
                    int rowCount = originalRowSourceDbData != null ? originalRowSourceDbData.getRowCount() : 0;
                    // cache only if fetching took more than 4000 ns per row (after 5 ms overhead)
                    if( rowCount > 0 && (double)dataFetchingTime / rowCount > 4000 ) {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Store report data in data cache" );
                        }
                        RowSourceEhcache.put( key, this );
                    } else {
                        if( BaseUtils.isDebug() ) {
                            BaseUtils.debug( "Caching unnecessary, the data fetching time: " + (dataFetchingTime / 1000000) + "ms" );
                        }
                    }
                }
            }

            // capture the report data for debugging
            if( CoreUtils.isDebugData() ) {
                DatabaseCore.captureReportData( getReport() );
            }

        } catch( ReportException e ) {
            // A ReportException passes unchanged. Anything else is wrapped with the data fetching
            // error code.
            throw e;
        } catch( Exception e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.dataFetching );
        }
    }

    /**
     * Use RowSource preparation for the report, this must done by all {@link RowSourceBase}
     *
     * @param dbTables the database tables
     * @param datasource the datasource, used for subreports
     * @throws ReportException on executing
     */
    private void executeInitDB( DatabaseTables dbTables, Datasource datasource ) throws ReportException {
        RendererBase report = getReport();
        // Execute sql
        if( report.isMain() ) {
            // Only the main report executes its SQL through the tables. Subreports load their data
            // through the data factory.
            dbTables.executeInitDB();
        } else {
            // subreports load their data through the data factory
            DatabaseUtils.getReportData( datasource.getDataFactory(), report.getEngine(), datasource.getDataSourceConfigurationName() );
        }
    }

    /**
     * @return true if the data should be caught again, false if not
     */
    private boolean isRefresh() {
        Properties userProperties = getEngine().getUserProperties();
        if( userProperties != null ) {
            // Only the exact value "1" counts as a refresh. A missing key falls back to "0".
            return userProperties.getProperty( "promptonrefresh", "0" ).equals( "1" );
        }
        // no user properties, always refresh
        return true;
    }

    /**
     * Check whether or not sorting must be done in the DataHandler
     * @return true if the data must be sorted on the RowSource
     */
    public boolean shouldSortOnRowSource() {
        // Same as mustSortOnRowSource || (!ignoreSorting && !sortExecutedOnDB). A group that needs
        // a local sort (specified order, by summary order with data, hierarchical) overrides the
        // ignoreSorting property.
        return !(!mustSortOnRowSource && (getReport().getReportProperties().isIgnoreSorting() || getReport().getDbTables().isSortExecutedOnDB()));
    }

    /**
     * Copy the data from data to databasefields in groups, summary, fields.
     *
     * @param columns the names of the columns
     * @param data the data with rows and columns
     * @param sortOnDatabase set to true when the data is sorted
     * @param filterLater set to true if the data should filter later
     * @param distinctOnDatabase set to true if the distinct could be done by database
     * @param tempDBFieldsIgnoredByDistinct the list of fields were ignored by distinct
     */
    public void setData( String[] columns, Object[][] data, boolean sortOnDatabase, boolean filterLater, boolean distinctOnDatabase, DatabaseFieldList tempDBFieldsIgnoredByDistinct ) {

        // The database flags are set before the columns and row source, because sorting and
        // distinct handling read them later.
        DatabaseTables dbTables = getReport().getDbTables();
        dbTables.setDistinctExecutedOnDB( distinctOnDatabase );
        dbTables.setTempDBFieldsIgnoredByDistinct( tempDBFieldsIgnoredByDistinct );
        dbTables.setSortExecutedOnDB( sortOnDatabase );

        // Set filter locally
        setFilterLater( filterLater );

        // Set all columns
        setColumns( columns );

        // set the data
        setOriginalRowSource( new ArrayRowSource( data, this ) );

    }

    /**
     * the dataset should be loaded in this dataHandler. Therefore it is necessary to find for
     * each column a already existing field that represents
     *
     * @param columns The columns should be filled with data
     */
    void setColumns( String[] columns ) {
        DatabaseTables dbTables = getReport().getDbTables();

        // create DatabaseFields for each column of the data set
        FieldList databaseColumns = new FieldList();
        dbTables.setDatabaseColumns( databaseColumns );

        // The position in databaseColumns matches the column index in the data array, which
        // getColumnIdx relies on. Lookup order is: report field by ref name, database field by
        // short name, SQL field by case-insensitive name, and otherwise a new DatabaseField named
        // after the column.
        columnLoop: for( int index = 0; index < columns.length; index++ ) {
            String columnName = columns[index];

            try {
                Field field = getReport().getFieldByRefName( false, columnName );
                if( field != null ) {
                    databaseColumns.addElement( field );
                    continue;
                }
                // database fields has no refNames, so we use the shortname
                int dbFieldIndex = getReport().getDbFields().indexOfShortName( columnName );
                if( dbFieldIndex >= 0 ) {
                    // use the database field (must be the correct type)
                    databaseColumns.addElement( getReport().getDbFields().elementAt( dbFieldIndex ) );
                    continue;
                }
                if( getReport().sqlFields != null ) {
                    for( int fieldIdx = 0; fieldIdx < getReport().sqlFields.length; fieldIdx++ ) {
                        if( columnName.equalsIgnoreCase( getReport().sqlFields[fieldIdx].getName() ) ) {
                            // copy SQLFormula
                            databaseColumns.addElement( getReport().sqlFields[fieldIdx] );
                            continue columnLoop;
                        }
                    }
                }
                // a column for which no field exist
                DatabaseField dbField = new DatabaseField( getReport() );
                dbField.name = columnName;
                dbField.shortName = columnName;
                databaseColumns.addElement( dbField );
            } catch( ReportException re ) {
                // When the lookup throws, nothing is added for this column.
                BaseUtils.printStackTrace( re );
            }
        }
    }

    /**
     * remove the cache report key, for correctly find the cache entry for a report
     * @throws ReportException if deleting fails
     */
    public void deleteCacheReportKey() throws ReportException {
        if( RowSourceEhcache.isEnabled() ) {
            RowSourceEhcache.deleteCacheReportKey( this );
        }
    }

    /**
     * Is for chart or crosstab only.
     */
    @Override
    protected void completeGroupsImpl() {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    /**
     * Is for chart or crosstab only.
     */
    @Override
    protected void setSums( SummaryField[] summaryFields ) {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    /**
     * Is for chart or crosstab only.
     */
    @Override
    protected SummaryField[] getSums() {
        throw new IllegalStateException( "Is for chart or crosstab only." );
    }

    private static int findColumn( Field field, FieldList databaseColumns ) throws ReportException {
        // A null column list is treated as "not found" and raises the NoColumn error.
        int dataIdx = databaseColumns != null ? databaseColumns.indexOf( field ) : -1;
        if( dataIdx < 0 ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.NoColumn, field.getName() );
        }
        return dataIdx;
    }
}

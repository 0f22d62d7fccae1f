package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.chart.ChartConverter;
import com.inet.report.chart.format.FormatingProperties;
import com.inet.report.chart.jfree.GroupNameWrapper;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.jfree.chart.NullComparable;
import com.inet.report.rowsource.OriginalObject;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SummaryObject;
import com.inet.report.rowsource.WrappedGroupValueForDate;
import com.inet.report.rowsource.WrappedGroupValueForString;
import com.inet.report.summary.Aggregator;
import com.inet.report.summary.IAggregatorRun;
import com.inet.report.summary.IAggregatorRunner;
import com.inet.report.summary.Store;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Provides commonly shared aspects for {@link IDataProvider} implementations.
 */
public abstract class AbstractDataHandler implements IAggregatorRunner, IDataProvider, Serializable {

    private final RendererBase renderer;
    private boolean hasBySummaryOrder = false; // true when a group is sorted by a BySummaryOrder

    private transient RowSource rowSource;

    private transient Store[] summaryResults;
    private final Group[] groups;
    private SummaryField[] sums;
    private boolean hasSummaryData;

    // <editor-fold defaultstate="collapsed" desc=" Base Provider methods ">
    /**
     * Creates the default instance.
     *
     * @param renderer the owner
     * @param groups the groups of that datahandler
     * @param sums the summary fields
     */
    protected AbstractDataHandler( RendererBase renderer, Group[] groups, SummaryField[] sums ) {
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
        this.sums = sums;
    }

    @Override
    public Object getObject( int index ) {
        return rowSource.getObject( index );
    }

    @Override
    public int getRowPosition() {
        // Without a row source there is no current row, so 0 is returned instead of a base 1
        // position.
        if( rowSource == null ) {
            return 0; // base 0
        }
        // The row source counts from 0 while the report engine counts from 1, so row 0 of the row
        // source is reported as row 1; setRowPosition subtracts the 1 again.
        int rn = rowSource.getRowPosition() + 1; // internal: base 0, report engine: base 1
        // A single row source can report -1 here, giving 0; since it is also the last row it is
        // treated as row 1.
        if( rn < 1 && rowSource.isLast() ) {
            rn = 1; // the rowSource reports a base -1 if there is only one row. This must be then the first row.
        }
        return rn;
    }

    @Override
    public int getRowCount() {
        return rowSource == null ? 0 : rowSource.getRowCount();
    }

    @Override
    public void setRowSource( RowSource rowSource ) {
        this.rowSource = rowSource;
    }

    /**
     * Provides the {@link RowSource}. Usually set by {@link #setRowSource(RowSource)}
     *
     * @return the rowsource, can be null
     */
    @Override
    public RowSource getRowSource() {
        return rowSource;
    }

    /**
     * Evaluate the record selection formula. You can override it in subclasses.
     *
     * @return always false
     */
    @Override
    public boolean filterRecordSelection() {
        return false;
    }

    @Override
    public int getGroupSortOrder( int index ) {
        return getGroup( index ).getSortDirection();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Groups ">
    /**
     * Returns the number of formal group fields.
     *
     * @return the number of groups
     */
    @Override
    public int getGroupCount() {
        return groups.length;
    }

    @Override
    public Group getGroup( int index ) {
        return groups[index];
    }

    @Override
    public boolean hasHierarchicalGrouping( int index ) {
        return false;
    }

    @Override
    public BySummaryOrder getGroupBySummaryOrder( int index ) {
        return getGroup( index ).getBySummaryOrder();
    }

    @Override
    public boolean isCustomizeGroupNameEnabled( int index ) {
        return getGroup( index ).getCustomizeGroupNameField() != 0;
    }

    @Override
    public int getCurrentGroupNumber() {
        return 1;
    }

    /**
     * @return always {@code false}
     */
    @Override
    public boolean isUseLastValueCache() {
        return false;
    }

    @Override
    public boolean isEvaluateNewWhileReading() {
        return true;
    }

    // groups
    @Override
    public boolean hasGroupTree() {
        return false;
    }

    @Override
    public void addToTerm( Object group, int groupLevel, StringBuilder bufTerm ) throws ReportException {
    }

    @Override
    public GroupTreeNode addGroupTreeNodesList( int insertInd, StringBuilder bufTerm, boolean lastLevelGroup,
            Object value ) {
        return null;
    }

    @Override
    public Object createGroupTreeNode( Object gn, int insertInd, StringBuilder currentTerm, StringBuilder groupTerm )
            throws ReportException {
        return null;
    }

    @Override
    public void addIndentationList( int indentLevel, int groupLevel, int rowHeaderPosition, int columnHeaderPosition ) {
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Summary ">
    /*
     * does nothing by default
     */
    @Override
    public void runSummary( IAggregatorRun aggregator ) throws ReportException {
    }

    /**
     * Fill up the summary calculations of the {@link BySummaryOrder} of a group.
     *
     * @param groupIdx the group index
     * @param summaryObject the summary object instance that contains current summary calculations
     * @param startRow the row number to start calculations from
     * @param endRow the row number to end calculations
     * @param updateSummaryFields if the summary values must be reset first
     * @param summaryIndex the size of the array the summary values are reset with
     */
    @Override
    public void fillSummaryNumber( int groupIdx, SummaryObject summaryObject, int startRow, int endRow,
            boolean updateSummaryFields, int summaryIndex ) {
        BySummaryOrder bySO = getGroupBySummaryOrder( groupIdx );
        if( updateSummaryFields ) {
            bySO.resetSummaryValues( new Object[summaryIndex] );
        }
        bySO.correctSummaries( summaryObject, startRow, endRow );
    }

    @Override
    public boolean hasSummaryData() {
        return hasSummaryData;
    }

    /**
     * Sets the flag to differ formula fields without summaries and fields with summaries.
     *
     * @param hasSummaryData true if we have summaries
     */
    protected void setHasSummaryData( boolean hasSummaryData ) {
        this.hasSummaryData = hasSummaryData;
    }

    /**
     * Calculate the rows of the formula field that contains summary information to obtain the sums and averages, etc.
     *
     * @param fields the array of summary fields.
     * @throws ReportException if a formula field throws an error.
     */
    protected void calcSummaryFields( SummaryField[] fields ) throws ReportException {
        // create an aggregator
        Aggregator a =
                new Aggregator( this, getReport().getFormula().getFormulaUtils(), false, getRowCount() );
        //Set to 0 so fields execute from the beginning of result set
        setRowPosition( 0 );

        for( int f = 0; f < fields.length; ++f ) {
            // add sum
            SummaryField sf = fields[ f ];
            // Every field is aggregated over the whole row set, so running totals are switched off
            // before the field is registered.
            sf.setRunningTotal( false );
            // The group index is base 1 here, and 0 stands for a field without a matching group.
            a.addSummaryField( sf, getGroupIndex( sf ), 0 );
        }
        a.init();
        // run over all elements
        final RowSource rowSource = getRowSource();
        int ret = 0;
        while( rowSource.next() ) {
            ret = rowSource.getRowPosition();
            // The row position passed is the base 0 row position of the row source, so after the
            // loop ret + 1 is the number of rows read; with no rows ret stays 0 and done receives
            // 1.
            a.recalculate( rowSource.getGroupChangeMarksElement( ret ) );
        }
        a.done( ret + 1 );

        // Remember result
        Map<SummaryField, Store> results = a.getResults();
        // The results are stored in the same order as the fields, so that index i of the cache
        // belongs to fields[i] and can be looked up by the summary index of a field.
        setSummaryResults( new Store[fields.length] );
        for( int f = 0; f < fields.length; ++f ) {
            getSummaryResults()[f] = results.get( fields[f] );
        }
        setHasSummaryData( true );
        // Rewinds again because the calculation loop left the row source after its last row.
        setRowPosition( 0 );
    }

    /**
     * Get the group index level based on the specified field group.
     *
     * @param f the Field.
     * @return group index level.
     */
    protected int getGroupIndex( Field f ) throws ReportException {
        Group group = f.getGroup();
        // 0 means the field's group is not one of this handler's groups; otherwise the result is
        // the group index plus one, for example 2 for groups[1].
        int gg = 0;
        for( int g = 0; g < getGroupCount(); ++g ) {
            Group group2 = getGroup( g );
            // Groups are compared by identity, not by equals; if the same group instance appears
            // more than once, the last match wins.
            if( group2 == group ) {
                gg = g + 1;
            }
        }
        return gg;
    }

    /**
     * Returns the index of the summary field with the same name as the given field.
     *
     * @param field the field to check
     * @return the index of the summary or -1 if there is none
     */
    private final int getSumColumnIdx( Field field ) {
        // Only summary fields, type 11, are looked up; the first summary with an equal name wins.
        if( field != null && field.type == 11 ) {
            for( int i = 0; i < getSums().length; i++ ) {
                String subname = field.getName();
                if( subname != null && subname.equals( getSums()[i].getName() ) ) {
                    return i;
                }
            }
        }
        return -1;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Values ">

    @Override
    public int getColumnType( int col ) {
        return getReport().getDbTables().getDatabaseColumns().elementAt( col ).getValueType();
    }

    @Override
    public int getSortOrder( int index ) throws ReportException {
        return 0;
    }

    @Override
    public Object getSortValue( int index ) throws ReportException {
        return null;
    }

    /**
     * Get the value of this field for the current row.
     *
     * @param load true if errors should be rethrown
     * @param field the field to get the row value from
     * @return the value as object
     * @throws ReportException if a formula field contains an error
     */
    @Override
    public Object getFieldValueByField( boolean load, Field field ) throws ReportException {
        try {
            if( field == null ) {
                return null;
            }
            switch( field.type ) {
                case 11: // summary
                    // Cached results are used only for proxy summaries after calcSummaryFields has
                    // filled the cache; every other summary is passed on to the renderer's data
                    // provider.
                    if( field instanceof ProxySummaryField && hasSummaryData() ) {
                        int idx = field.getNameIdx();
                        if( idx < 0 ) {
                            // The index is resolved once and cached on the field; -1 means no
                            // summary has the same name, and the field is then passed on to the
                            // renderer's data provider.
                            field.setNameIdx( getSumColumnIdx( field ) );
                            idx = field.getNameIdx();
                        }
                        if( idx >= 0 ) {
                            if( getSummaryResults() == null || getSummaryResults()[idx] == null ) {
                                return null;
                            }
                            // The row source's base 0 position selects the value of the current
                            // row from the store.
                            return getSummaryResults()[idx].getValue( rowSource.getRowPosition() );
                        }
                    }
                    return renderer.getDataProvider().getFieldValueByField( load, field );
                case 13: // formula
                    FormulaField ff = (FormulaField)field;
                    // A new runner is built and parsed on every call, so formula values are not
                    // cached here.
                    CustomFormulaRunner runner = new CustomFormulaRunner( this, renderer, ff );
                    runner.setCurrentFmField( ff );
                    runner.parse();
                    return ff.eval( null, null, runner );
                case 14:
                case 17:
                    int idx = field.getNameIdx();
                    // A negative index means the column has not been resolved yet; after the first
                    // lookup the field keeps its index.
                    if( idx < 0 ) {
                        // resolve and cache the column index
                        field.setNameIdx( renderer.getDataProvider().getColumnIdx( field ) );
                        idx = field.getNameIdx();
                    }
                    return getObject( idx );
                case 16: // prompt
                    return ((PromptField)field).getValue();

                default:
                    return field.getValue();
            }
        } catch( TotalPageException t ) {
            throw t;
        } catch( Throwable t ) {
            // rethrow
            if( load ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( t );
            }
            // print error
            BaseUtils.printStackTrace( t );
            renderer.getEngine().setErrorMsg( t.getMessage() );
            return renderer.getEngine().getErrorMsg();
        }
    }

    /**
     * Get the group value for a certain group level.
     *
     * @param errorReporting true if we should rethrow exceptions
     * @param level the datagroup level, starting with 0.
     * @return the group value, depending on the grouping. It is, for example, a Date instance for date grouping or a
     *         String for string grouping.
     * @throws ReportException if a formula field contains an error
     */
    @Override
    public Object getGroupValue( boolean errorReporting, int level ) throws ReportException {
        return getGroupValueImpl( errorReporting, level );
    }

    /**
     * Private implementation that calculates the group value for a certain group level.
     *
     * @param errorReporting true if we should rethrow exceptions
     * @param level the datagroup level, starting with 0.
     * @return the group value, depending on the grouping. It is, for example, a Date instance for date grouping or a
     *         String for string grouping.
     * @throws ReportException if a formula field contains an error
     */
    private final Object getGroupValueImpl( boolean errorReporting, int level ) throws ReportException {
        Group group = groups[level];
        Object groupValue;
        if( group.isDate() ) {
            // for date groups
            Object value = getFieldValueByField( errorReporting, group.getField() );
            // A null date value gives a null group value; getGroupNameValue later replaces it with
            // NullComparable.INSTANCE.
            if( value != null ) {
                WrappedGroupValueForDate wrapper = new WrappedGroupValueForDate();
                FormulaUtils utils = renderer.getFormula().getFormulaUtils();
                wrapper.setGroupValue( utils.getGroupingDatePart( group.getSectionWillBePrinted(), value )[0] );
                wrapper.setShowValue( group.getCurrentGroupValue( value,
                        new FormatingProperties( renderer.getTimeZone(), renderer.clientLocale,
                                                 renderer.getNumeralLanguage() ),
                        utils, errorReporting ) );
                // Numbers and strings are converted to a date first, because the sort value must
                // be a Date; any other non Date value makes the cast below fail.
                if( value instanceof Number || value instanceof String ) {
                    value = utils.DateTime( value );
                }
                wrapper.setSortValue( (Date)value );
                groupValue = wrapper;
            } else {
                groupValue = null;
            }
        } else {
            groupValue = getFieldValueByField( errorReporting, group.getField() );
        }
        // Plain strings are wrapped so that they compare as group values; date groups are already
        // wrapped and are skipped.
        if( groupValue instanceof String ) {
            WrappedGroupValueForString comparable = new WrappedGroupValueForString();
            comparable.setGroupValue( (String)groupValue );
            groupValue = comparable;
        }
        int sort = group.getSortDirection();
        // The checks below depend on the sort direction: 3 is a group fully defined by a rule, 4
        // is sorting by summary (only when summary data and a BySummaryOrder are both present),
        // and 2 ties the value to the current row position.
        if( sort == 3 ) {
            // we have a group that is completely defined by a rule
            groupValue = renderer.getDataProvider().getSpecifiedObject( group, this );
        } else if( sort == 4 && hasSummaryData() && hasBySummaryOrder() ) {
            // summary order is active
            groupValue = getSummaryObject( group, level, groupValue );
        } else if( sort == 2 ) {
            // change order number
            groupValue = OriginalObject.getOriginalObject( 2, groupValue, getRowPosition() );
        }
        return groupValue;
    }

    /**
     * Same as {@link #getGroupValue(boolean, int)} but replaces null by {@link NullComparable#INSTANCE} and wraps the
     * value if a customized group name is enabled.
     *
     * @param errorReporting true if we should rethrow exceptions
     * @param level the datagroup level, starting with 0.
     * @return the group value
     * @throws ReportException if a formula field contains an error
     */
    protected Object getGroupNameValue( boolean errorReporting, int level ) throws ReportException {
        Object obj = getGroupValueImpl( errorReporting, level );
        if( obj == null ) {
            // placeholder so that null values can be grouped and compared
            obj = NullComparable.INSTANCE;
        }
        // for customized grouping name enablement
        if( isCustomizeGroupNameEnabled( level ) ) {
            GroupNameWrapper wrapper = new GroupNameWrapper( this, obj, level );
            // The row position of the row source is base 0, not the base 1 value of
            // getRowPosition.
            wrapper.setRowNumber( getRowSource().getRowPosition() );
            wrapper.completeGroupNode();
            obj = wrapper;
        }
        return obj;
    }

    /**
     * Provides the needed data for the order by summaries mode.
     *
     * @param group the group for that a custom comparable must be returned.
     * @param groupIdx the group index
     * @param nonSummaryField the value that should be calculated by summaries
     * @return The comparable object.
     * @throws ReportException if the group has no {@link BySummaryOrder}
     */
    private Object getSummaryObject( Group group, int groupIdx, Object nonSummaryField ) throws ReportException {
        BySummaryOrder bySO = group.getBySummaryOrder();
        if( bySO == null ) {
            throw ReportExceptionFactory.createReportException( ErrorCode.BySummaryOrderIsNull, group.toString() );
        }
        // The order must know this handler as its row source before the data provider builds the
        // summary object.
        bySO.setRowSourceBase( this );
        return renderer.getDataProvider().getSummaryObject( this, group, groupIdx, nonSummaryField );
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" By Summary order ">

    /**
     * @return {@code true} if {@link #completeGroupsImpl()} found a group sorted by a {@link BySummaryOrder}.
     */
    protected boolean hasBySummaryOrder() {
        return hasBySummaryOrder;
    }

    /**
     * Complete the {@link BySummaryOrder} definitions by a proper name
     */
    protected void completeGroupsImpl() {
        for( int groupIdx = 0; groupIdx < groups.length; groupIdx++ ) {
            Group group = groups[groupIdx];
            // Only groups with sort 4 and a BySummaryOrder set the flag; once set, it is never
            // cleared.
            if( group.getSort() == 4 && group.bySummaryOrder != null ) {
                hasBySummaryOrder = true;
                BySummaryOrder bySO = group.getBySummaryOrder();
                // reset old values
                bySO.resetSummaryValues( null );
                // get the summary field for the BySummaryOrder
                for( int i = 0; i < bySO.getSummaryFieldCount(); i++ ) {
                    SummaryField sf = bySO.getSummaryField( i );
                    // get the summary from the originals
                    for( int j = 0; j < getSums().length; j++ ) {
                        SummaryField origSF = getSums()[j];
                        // A matching original summary gives its name to the order's summary field;
                        // if several match, the last one's name is kept.
                        if( ChartConverter.compareSummaryFields( sf, origSF ) ) {
                            // take over the name
                            sf.setName( origSF.getName() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the summary fields.
     */
    protected void setSums( SummaryField[] newsums ) {
        if( newsums == null ) {
            throw new IllegalArgumentException( "Parameter 'sums' is null" );
        }
        this.sums = newsums;
    }

    protected SummaryField[] getSums() {
        return sums;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Caches ">
    /**
     * Cache of summary results
     */
    protected void setSummaryResults( Store[] summaryResults ) {
        this.summaryResults = summaryResults;
    }

    protected Store[] getSummaryResults() {
        return summaryResults;
    }

    // </editor-fold>

    /**
     * Return the value of a field; for date group fields the unformatted group field value where possible.
     *
     * @param field the field
     * @return the value
     * @throws ReportException if a formula field contains an error
     */
    @Override
    public Object getFieldText( Field field ) throws ReportException {
        if( field != null && field.getType() == 12 ) {
            Group group = field.getGroup();
            if( group.isDate() ) {
                // The raw, unformatted value is returned only for date groups not defined by a
                // rule and without a customized group name.
                boolean value = group.getSortDirection() != 3; // not for groups defined by a rule
                value &= group.customizeGroupNameField < 1; // not for customized group names
                if( group.getSortDirection() == 4 && hasSummaryData() ) {
                    // summary sort is possible for string (and not only for numbers) if we have a bysummaryorder
                    BySummaryOrder bySO = group.getBySummaryOrder();
                    // calculate summary values
                    if( bySO.getCalculatedSummaryValues() == null ) {
                        bySO.sortSummaries( getGroupIndex( field ) - 1 );
                    }
                    // getRowPosition is base 1, so 1 is subtracted to index the calculated values.
                    Object o = bySO.getCalculatedSummaryValues()[ getRowPosition() - 1 ];
                    // A String summary value means the group is ordered by text, so the formatted
                    // group value is returned instead of the raw field value.
                    if( o instanceof String ) {
                        value = false;
                    }
                }
                if( value ) { // return the as compareable not formated value
                    // return the value of the group field, not the group value field itself
                    return getFieldValueByField( false, group.getField() );
                }
            }
        }
        return getFieldValueByField( false, field );
    }

    /**
     * Whether the local filter should be executed.
     *
     * @return true
     */
    @Override
    public boolean getExecuteLocalFilter() {
        return true;
    }

    @Override
    public boolean getFilterLater() {
        return false;
    }

    @Override
    public Engine getEngine() {
        return renderer.getEngine();
    }

    @Override
    public RendererBase getReport() {
        return renderer;
    }

    @Override
    public boolean isEngineStopped() {
        return renderer.isEngineStopped();
    }

    @Override
    public int getRowLimit() {
        return 0;
    }

    @Override
    public boolean getDistinct() {
        return false;
    }

    @Override
    public IntList getColumnsIgnoredByDistinct() {
        return new IntList( 0 );
    }

    @Override
    public boolean filterJoinCycle() {
        return false;
    }

    @Override
    public void setRowPosition( int rowPosition ) {
        if( rowSource != null ) {
            // Converts the engine's base 1 position to the row source's base 0 position; 0
            // therefore places the row source before the first row, so the next call to next()
            // yields row 0.
            rowSource.setRowPosition( rowPosition - 1 );
        }
    }
}

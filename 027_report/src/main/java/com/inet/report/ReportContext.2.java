package com.inet.report;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.pool.ThreadPool;
import com.inet.report.rowsource.DateValue;
import com.inet.report.rowsource.GroupSummaryKey;
import com.inet.report.rowsource.HierarchicalSortKey;
import com.inet.report.rowsource.OriginalSortKey;
import com.inet.report.rowsource.RowSource;
import com.inet.report.rowsource.SpecifiedSortOrderKey;
import com.inet.report.rowsource.StringSortKey;
import com.inet.report.util.ByteWriter;
import java.io.File;
import java.sql.Statement;
import java.sql.Time;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Provides the sorting, grouping and record selection of the report engine.
 */
public abstract class ReportContext extends ImageUtil implements Runnable, ChartDataSource {

    static final ThreadPool subReportThreadPool = new ThreadPool( "SubReportThreadPool", 0 );

    private int copies = 1;
    private String connectionKey = null;
    GroupTree groupTree;
    String label = "";
    transient Statement statement;
    private boolean convertNullValues;

    private FormulaField currentFormula;

    private transient ObjectList currentRowSelection;

    private boolean allowsGrowth = false;
    private boolean childRunning = false;
    private boolean initialized;

    final ByteWriter lock = new ByteWriter();
    int depth2;
    int depth3;
    transient boolean dirty2;
    private final int engineKind;
    boolean filtered;

    transient Section currentSection;

    /**
     * Return if a group isn't sorted
     * 
     * @param index the index of the groups
     * @return true if a group isn't sorted
     */
    public final boolean isUnsortedFrom( int index ) {
        boolean unsorted = true;
        // Only groups after index are checked; the group at index itself does not count.
        for( int i = index + 1; groupsA != null && i < groupsA.length; i++ ) {
            if( groupsA[i].getField() != null ) {
                unsorted = false;
            }
        }
        // Any sort field makes the remaining records sorted whatever the groups are. sortFields
        // must already be set here.
        if( unsorted && sortFields.length != 0 ) {
            unsorted = false;
        }
        return unsorted;
    }

    /**
     * Returns the number of sort fields.
     * 
     * @return the number of sort fields
     */
    public final int getPageCount() {
        // The warning only logs. The array is still read on the next line, so callers must have
        // initialized it.
        if( sortFields == null ) {
            EngineLog.warning( "Array sorts may not have been initialized" );
        }
        return sortFields.length;

    }

    /**
     * Returns the sort value of the given valid group for the current record.
     * 
     * @param runEngine passed on to the evaluation of the group fields
     * @param index the index of the valid group
     * @return the sort value
     * @throws ReportException
     */
    public final Object getSummaryValue( boolean runEngine, int index ) throws ReportException {
        if( groupsB == null ) {
            EngineLog.warning( "validGroupsAreaPairs may not have been initialized" );
        }
        Group group = groupsB[index];
        Object value = null;
        // Date grouping keys are built only when the engine sorts itself or a group needs
        // engine-built keys. Otherwise the raw field value is used as it is.
        if( group.dateField != null && ( !databaseTables.sortedOnDatabase || initialized ) ) {// sorting
            value = getFieldValue( runEngine, group.dateField );
            if( value != null ) {
                DateValue date = new DateValue();
                date.setCompareValue( FormulaErrors.compareValues( group.getSectionWillBePrinted(), value ) );

                date.setGroupValue( getFieldValue( runEngine, group.valueField ) );

                // Numbers and strings are turned into a Date first so that the cast below holds
                // for them.
                if( value instanceof Number || value instanceof String ) {
                    value = FormulaErrors.toDate( value );
                }
                date.setDate( (Date)value );
                value = date;
            }
        } else {
            value = getFieldValue( runEngine, group.valueField );
        }
        // This runs after the date branch, so a DateValue is never wrapped. A database-sorted
        // report keeps the raw String.
        if( value instanceof String && ( !databaseTables.sortedOnDatabase || initialized ) ) {
            StringSortKey str = new StringSortKey();
            str.setValue( (String)value );
            value = str;
        }
        // Direction 3 returns the specified-order key and discards the value computed above,
        // including the hierarchical wrap. Direction 4 applies only while both childRunning and
        // allowsGrowth are set; otherwise the plain value falls through.
        int dir = group.resolveSortDirection();
        if( dir == 3 ) {
            return getSpecifiedOrderValue( group );
        } else if( dir == 4 && childRunning
                && allowsGrowth ) {
            return getSummarySortValue( this, group, index, value );
        } else if( dir == 2 ) {
            value = wrapGroupValue( value, getFieldCount() );
        }
        // The hierarchical wrap is applied last, so it can enclose an OriginalSortKey or a
        // StringSortKey.
        if( group.getHierarchicalGrouping() ) {
            return getParentGroupValue( runEngine, value, index );
        } else {
            return value;
        }
    }

    /**
     * Never returns normally; it always throws.
     */
    public final void reportError( String msg, Throwable cause ) throws ReportException {
        throw ReportExceptionFactory.createReportExceptionCause( getEngine(), msg, cause );
    }

    /**
     * Returns the value of the sort field at the given index for the current record.
     * 
     * @param record the index of the sort field
     * @return the value of the sort field
     * @throws ReportException
     */
    public final Object getGroupValue( int record ) throws ReportException {
        if( sortFields == null ) {
            EngineLog.warning( "Array sorts may not have been initialized" );
        }
        Field field = sortFields[record];
        Field field2 = field.getField();
        // A sort field without an underlying field uses its defaultField.
        if( field2 == null ) {
            return getFieldValue( false, field.defaultField );
        }
        return getFieldValue( false, field2 );
    }

    /**
     * Returns whether a record selection has to be applied.
     * 
     * @return boolean
     */
    public final boolean isAtEnd() {
        // Group selection in a top-level engine forces true, even when ignoreFiltering is set.
        if( hasGroupSelection && getEngine().topLevel ) {
            return true;
        }
        if( reportProperties.isIgnoreFiltering() ) {
            return false;
        }
        return hasRecordSelection;
    }

    /**
     * Returns whether the current record is rejected by the record selection formula.
     * 
     * @return true if the record is rejected
     */
    public final boolean isSorted() {
        // When the database already filtered and there is no group selection, the record is never
        // evaluated locally.
        if( databaseTables.filteredOnDatabase && !hasGroupSelection ) {
            return false;
        }
        if( recordFormula != null && recordFormula.getFormula() != null
                && !recordFormula.isEmpty() ) {
            return evaluateSelection( recordFormula );
        }
        return false;
    }

    /**
     * Returns whether the records are filtered by the database or filtering is ignored.
     * 
     * @return boolean
     */
    public final boolean isFinished() {
        if( reportProperties.isIgnoreFiltering() ) {
            if( EngineLog.isDebug() ) {
                EngineLog.debug( (Object)"Property 'ignoreFiltering' was set." );
            }
        }
        // This is equivalent to ignoreFiltering || filteredOnDatabase. The block above only logs.
        if( !reportProperties.isIgnoreFiltering() && !databaseTables.filteredOnDatabase ) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether duplicate records have to be removed without the database.
     * 
     * @return boolean
     */
    public final boolean hasGroups() {
        if( reportProperties.isDistinct() && !databaseTables.distinctOnDatabase ) {
            return true;
        }
        return false;
    }

    /**
     * Returns the indexes of the distinct fields
     * 
     * @return IntList
     */
    public final IntList getSortList() {
        DatabaseFieldList distinctList = databaseTables.distinctFields;
        if( distinctList == null || distinctList.size() == 0 ) {
            // A null or empty distinct list gives an empty IntList, never null.
            return new IntList( 0 );
        }
        IntList sortList = new IntList( distinctList.size() );
        for( int i = 0; i < distinctList.size(); i++ ) {
            DatabaseField distinctField = distinctList.get( i );
            // Columns that cannot be found are left out. The result can then be shorter than
            // distinctFields, and its positions need not match them.
            try {
                int index = findColumnIndex( distinctField );
                sortList.add( index );
            } catch( ReportException re ) {
                if( EngineLog.isDebug() ) {
                    EngineLog.debug( (Object)( "Ignore by Distinct. Column not found: " + distinctField.getName() ) );
                }
            }
        }
        return sortList;
    }

    public final boolean isConvertNulls() {
        return convertNullValues;
    }

    public final void setRowSource( RowSource rowSource ) {
        pageSections = rowSource;
    }

    public final RowSource getRowSource() {
        return pageSections;
    }

    /**
     * Returns whether the current record is rejected by the local filter formula.
     * 
     * @return true if the record is rejected
     * @throws ReportException
     */
    public final boolean nextRow() throws ReportException {
        if( databaseTables.localFilters == null || databaseTables.localFilters.size() == 0 ) {
            return false;
        }
        // The filter formula is created once, registered with databaseTables and reused on later
        // calls.
        if( currentFormula == null ) {
            currentFormula = new FormulaField( this );
            databaseTables.addFormula( currentFormula );
        }
        return evaluateSelection( currentFormula );
    }

    private final boolean evaluateSelection( FormulaField formulaField ) {
        Object value = null;
        if( formulaField != null ) {
            // autoLayout is switched off while the selection formula runs and is restored on both
            // normal return paths.
            boolean oldLayout = autoLayout;
            autoLayout = false;
            try {
                // A missing or blank formula counts as TRUE, so the record is kept. A null result
                // counts as FALSE, so the record is rejected.
                if( formulaField.getFormula() == null
                        || FormulaField.normalizeText( formulaField ).length() == 0 ) {
                    value = Boolean.TRUE;
                } else {
                    value = formulaField.evaluate( getEngine().reportContext, null, null );
                    if( value == null ) {
                        value = Boolean.FALSE;
                    }
                }
            } catch( Throwable cause ) {
                Database database = databaseTables.getDatasource( 0 ).getDatabase();
                // The flag is cleared so that parse details are logged only once per database.
                if( database.reportParseErrors ) {
                    database.reportParseErrors = false;
                    EngineLog.info( (Object)( "Could not parse FormulaField.  "
                            + "Please report this bug to support@reports.example" ) );
                    EngineLog.info( (Object)( "FormulaField:" + formulaField ) );
                    EngineLog.printStackTrace( cause );
                }
                throw new SelectionFormulaException( formulaField.getFormula(), cause );
            }
            // A result of false means the record is rejected. Any non-Boolean result is an error.
            if( value != null ) {
                if( value instanceof Boolean ) {
                    if( ( (Boolean)value ).booleanValue() != true ) {
                        autoLayout = oldLayout;
                        return true;
                    }
                } else {
                    throw new SelectionFormulaException( formulaField.getFormula(),
                            "Selection Formula did not result in a boolean" );
                }
            }
            autoLayout = oldLayout;
        }
        return false;
    }

    private final void applyGroupSelection( FormulaField formulaField ) throws ReportException {
        try {
            // No formula, an empty formula or no valid groups leaves the rows unchanged.
            if( formulaField == null || formulaField.getFormula() == null
                    || formulaField.getFormula().length() <= 0 || formulaField.isEmpty()
                    || groupsB.length == 0 ) {
                return;
            }
            copies = 1;
            Object value = null;
            boolean summarySelected = false;
            IntList summaryToDelete = new IntList( getGroupCount() );

            // The syntax value is kept and put back so that storing the normalized text leaves the
            // formula's syntax setting as it was.
            int pos = formulaField.syntax;
            formulaField.setFormula( FormulaField.normalizeText( formulaField ) );
            formulaField.syntax = pos;

            for( int i = 0; i < pageSections.getRowCount(); i++ ) {
                skipGroup( i + 1 );
                // only the first row of a group and rows after a rejected row are evaluated
                if( pageSections.getGroupBreak( i ) == 0 && summarySelected ) {
                    continue;
                }

                if( i > 0 ) {
                    copies = getCopies() + 1;
                }
                try {
                    value = formulaField.evaluate( this, null, null );

                    if( value != null ) {
                        if( value instanceof Boolean ) {
                            if( !( (Boolean)value ).booleanValue() ) {
                                summarySelected = false;
                                summaryToDelete.add( i );
                            } else {
                                summarySelected = true;
                            }
                        } else {
                            throw ReportExceptionFactory.createReportException( getEngine(),
                                    "Invalid Group Selection Formula",
                                    formulaField,
                                    value );
                        }
                    } else {
                        // A null result counts as rejection, like false.
                        summaryToDelete.add( i );
                        summarySelected = false;
                    }
                } catch( Exception formulaParseException ) {
                    throw new SelectionFormulaException( formulaField.getFormula(),
                            formulaParseException );
                }
            }

            if( summaryToDelete.size() != 0 ) {
                // A fresh list is needed because buildGroupTree reads its size and sets it to null
                // when done.
                currentRowSelection = new ObjectList();
                // Remove Summaries not selected
                pageSections.removeRows( summaryToDelete );
                pageSections.reindex();
                buildGroupTree();
                updateIndentations();

                refreshLayout( layout, 1 );

            }
            skipGroup( 0 );
            copies = 1;
        } catch( OutOfMemoryError oom ) {
            throw ReportExceptionFactory.createWrapException( getEngine(),
                    "Filter GroupSelection failed",
                    oom );
        }
    }

    public final SortColumn buildElement( int pos, StringBuffer sb, boolean sorted, Object value ) {
        // The node number is pos offset by engineKind, and the group level is pos + 1.
        int elemNum = pos + engineKind;
        // Wrappers are removed so that the node stores the plain value. A DateValue contributes
        // its group value, not its date.
        if( value instanceof StringSortKey ) {
            value = ( (StringSortKey)value ).getValue();
        }
        if( value instanceof DateValue ) {
            value = ( (DateValue)value ).getGroupValue();
        }
        SortColumn t = new SortColumn( this, pos + 1, elemNum, sb, sorted, value );
        t.setPageOffset( pageSections.getPosition() );
        currentRowSelection.add( t );
        return t;
    }

    public final Object formatValue( Object value, int pos, StringBuffer text, StringBuffer tmpSb )
            throws ReportException {
        // value2 is unwrapped only to choose the kind of node. The original value goes to
        // appendValue, which unwraps it itself.
        Object value2 = value;
        // check if it is an indentation value
        int ii = 0;
        if( value2 instanceof HierarchicalSortKey ) {
            HierarchicalSortKey hv = (HierarchicalSortKey)value2;
            ii = hv.getIndent();
            value2 = hv.getValue();
        }

        if( value2 instanceof OriginalSortKey ) {
            value2 = ( (OriginalSortKey)value2 ).getValue();
        }
        if( value2 instanceof GroupSummaryKey ) {
            GroupSummaryKey s2 = (GroupSummaryKey)value2;
            if( !s2.isOther() ) {
                value2 = s2.getValue();
            }
        }
        if( tmpSb != null ) {
            text.append( tmpSb );
        }
        // Each group condition is joined to the conditions of the enclosing groups with " AND ".
        if( text.length() != 0 ) {
            text.append( " AND " );
        }
        appendValue( value, pos, text ); // original value
        // The order decides the node kind. Specified order and the "other" bucket of a summary
        // sort come first, then custom group names. Date groups and custom-named groups get no
        // stored value.
        if( value2 instanceof SpecifiedSortOrderKey ) {
            value2 = buildElement( pos, text, true, value2 );
        } else if( value2 instanceof GroupSummaryKey && ( (GroupSummaryKey)value2 ).isOther() ) {
            value2 = buildElement( pos, text, true, getBySummaryOrder2( pos ).getOtherName() );
        } else if( hasCustomGroupName( pos ) ) {
            value2 = buildElement( pos, text, false, null );
        } else if( value2 instanceof DateValue ) {
            value2 = buildElement( pos, text, false, null );
        } else {
            value2 = buildElement( pos, text, true, value2 );
        }
        // The indent is only set when a hierarchical key carried a non-zero indent.
        if( ii != 0 ) {
            ( (SortColumn)value2 ).setIndent( ii );
        }

        return value2;
    }

    /**
     * Sets the group section indent for the given section.
     * 
     * @param group the group index.
     * @param indentIndex the index of the indent.
     * @param start the start section index.
     * @param until the last section index that use this indent.
     */
    public final void drawBox( int group, int indentIndex, int start, int until ) {

        Group p = groupsB[group];

        // the array is only created when needed
        if( p.sectionIndexes == null ) {
            // The array is sized by the group count when it is first needed and is not resized
            // later.
            p.sectionIndexes = new int[getGroupCount()];
        }

        // until itself is not written. Example: indentIndex 2 with indentation 10 stores 20 in
        // each slot from start to until - 1.
        for( int i = start; i < until; i++ ) {
            p.sectionIndexes[i] = indentIndex * p.getIndentation();
        }
    }

    /**
     * create group section from given group value Field-Style.<br>
     * The group section create a text for this value in the format<br>
     * <code>(formula = "value")</code> or if the value is null <code>IsNull(formula)</code> The
     * value will be converted to a string representation and escaped for using in a string.<br>
     * 
     * @param value the group value
     * @param index the group index
     * @param sb the buffer to create this line.
     * @throws ReportException
     */
    public final void appendValue( Object value, int index, StringBuffer sb )
            throws ReportException {

        Group group = groupsB[index];
        int dir = group.resolveSortDirection();
        // Unwrapping runs in the reverse order of the wrapping in getSummaryValue. The
        // hierarchical key is the outermost layer, then the specified, summary or original key,
        // then the string or date key.
        if( group.getHierarchicalGrouping() ) {
            value = ( (HierarchicalSortKey)value ).getValue();
        }
        if( dir == 3
                && value instanceof SpecifiedSortOrderKey ) {
            SpecifiedSortOrderKey key = (SpecifiedSortOrderKey)value;
            // The descending flag marks the "other" bucket from getSpecifiedOrderValue. Its
            // condition is the negation of all named conditions, and nothing is appended when
            // there are none.
            if( key.isDescending() ) {
                if( group.getSpecifiedOrder().getCount() != 0 ) {
                    sb.append( '(' );
                    group.getSpecifiedOrder().appendNotFormulas( sb );
                    sb.append( ')' );
                }
            } else {
                sb.append( '(' );
                key.appendCondition( sb, group.getSpecifiedOrder() );
                sb.append( ')' );
            }
            return;
        } else if( dir == 4 && childRunning
                && allowsGrowth ) {
            GroupSummaryKey s = (GroupSummaryKey)value;
            value = s.getValue();
            if( s.isOther() ) {
                sb.append( '(' );
                sb.append( s.getOtherName() );
                sb.append( ')' );
                return;
            }
        }
        sb.append( '(' );
        if( dir == 2 ) {
            OriginalSortKey vv = (OriginalSortKey)value;
            value = vv.getValue();
        }
        if( value instanceof StringSortKey ) {
            value = ( (StringSortKey)value ).getValue();
        }
        if( value instanceof DateValue ) {
            value = ( (DateValue)value ).getDate();
        }

        if( value != null ) {
            // Date groups compare their formula text in parentheses and need a FormulaField as
            // valueField. Other groups write {ref}, as in ({ref}='abc').
            if( group.dateField != null ) {
                sb.append( '(' );
                sb.append( ( (FormulaField)group.valueField ).getFormula() );
                sb.append( ')' );
            } else {
                sb.append( '{' );
                sb.append( group.valueField.getRefName() );
                sb.append( '}' );
            }
            sb.append( '=' );
            appendFormulaValue( value, sb );
        } else {
            // A null value becomes IsNull({ref}). For date groups the date field is used as the
            // reference.
            sb.append( "IsNull({" );
            if( group.dateField == null ) {
                sb.append( group.valueField.getRefName() );
            } else {
                sb.append( group.dateField.getRefName() );
            }
            sb.append( "})" );
        }
        sb.append( ')' );
        return;
    }

    /**
     * Appends a value to the buffer, that is converted by the formula parser into the original
     * object. The value is a boolean, a number, a string, a date, or a java.util.Date. If the value
     * is a string the quotation marks will also be escaped. Any unexpected object will be converted
     * to a string representation.
     * 
     * @param value the value to convert.
     * @param sb the buffer, where this value will append
     */
    protected static void appendFormulaValue( Object value, StringBuffer sb ) {
        if( value == null ) {
            sb.append( "null" );
        } else if( value instanceof java.lang.Boolean ) {
            sb.append( ( (Boolean)value ).booleanValue() ? "true" : "false" );
        } else if( value instanceof java.sql.Date ) {
            java.sql.Date date = (java.sql.Date)value;
            sb.append( "Date(" );
            // getYear counts from 1900, so 1900 is added to get the calendar year.
            sb.append( ( 1900 + date.getYear() ) );
            sb.append( ',' );
            sb.append( ( date.getMonth() + 1 ) ); // We get month 0 for January.
            sb.append( ',' );
            sb.append( date.getDate() );
            sb.append( ')' );
        } else if( value instanceof Time ) {
            Time time = (Time)value;
            sb.append( "Time(" );
            sb.append( time.getHours() );
            sb.append( ',' );
            sb.append( time.getMinutes() );
            sb.append( ',' );
            sb.append( time.getSeconds() );
            sb.append( ')' );
        } else if( value instanceof Date ) {
            Date date = (Date)value;
            sb.append( "DateTime(" );
            sb.append( ( 1900 + date.getYear() ) );
            sb.append( ',' );
            sb.append( ( date.getMonth() + 1 ) ); // We get month 0 for January.
            sb.append( ',' );
            sb.append( date.getDate() );
            sb.append( ',' );
            sb.append( date.getHours() );
            sb.append( ',' );
            sb.append( date.getMinutes() );
            sb.append( ',' );
            sb.append( date.getSeconds() );
            sb.append( ')' );
        } else if( value instanceof String ) {
            String text = String.valueOf( value );
            // Quotes are returned as their own tokens. Each run of other text is wrapped in single
            // quotes, so a single quote ends up as two adjacent quotes. Example: it's becomes
            // 'it''s'. A further quote right after a quote appends a doubled quote.
            StringTokenizer st = new StringTokenizer( text, String.valueOf( '\'' ), true );
            // An empty string yields no tokens and is written as ''.
            if( st.countTokens() == 0 ) {
                sb.append( '\'' ).append( '\'' );
            }
            boolean b = false;
            while( st.hasMoreTokens() ) {
                String s = st.nextToken();
                if( s.equals( String.valueOf( '\'' ) ) ) {
                    if( b ) {
                        sb.append( s ).append( '\'' );
                    }
                    b = true;
                } else {
                    b = false;
                    sb.append( '\'' ).append( s ).append( '\'' );
                }
            }
        } else {
            sb.append( value.toString() );
        }
        return;
    }

    /**
     * Build the group tree for this report.
     * 
     * @throws ReportException
     */
    final void buildGroupTree() throws ReportException {
        int row = 0;
        // The first row is only read when no nodes have been collected yet. That gives one node
        // per valid group, joined with " AND ".
        if( hasMoreRows() && currentRowSelection.size() == 0 ) {
            skipGroup( 1 );
            // Clearing allowsGrowth makes getSummaryValue and appendValue treat sort-by-summary
            // groups as plain values from here on.
            allowsGrowth = false;
            StringBuffer sb = new StringBuffer();
            // fill all group rows
            for( int i = 0; i < groupsB.length; i++ ) {
                Object value = getSummaryValue( true, i );
                if( sb.length() != 0 ) {
                    sb.append( " AND " );
                }
                appendValue( value, i, sb );
                buildElement( i, sb, false, null ).loadGroupValue( false );
            }
        }
        // A subreport tree gets an extra root node at index 0. It is named by the report title, or
        // by the file name of baseUrl when the title is blank. The collected nodes are shifted by
        // one.
        if( getEngine().topLevel == true ) {
            groupTree = GroupTree.create( currentRowSelection.size() );
        } else {
            groupTree = GroupTree.create( currentRowSelection.size() + 1 );
            String name = getEngine().getSummaryInfo().getReportTitle();
            if( name == null || name.trim().length() == 0 ) {
                File f = new File( String.valueOf( baseUrl.getFile() ) );
                name = f.getName();
            }
            groupTree.setNode( row++, new SortColumn( this, name ) );
        }
        if( hasMoreRows() ) {
            for( int i = row; i < groupTree.size(); i++ ) {
                groupTree.setNode( i, (SortColumn)currentRowSelection.get( i - row ) );
            }
        }
        // currentRowSelection is only valid while a tree is being built. buildElement needs it to
        // be non-null, so the callers create a fresh list before building.
        currentRowSelection = null;

        // Threads waiting on engineLock are woken only once groupTree is complete.
        synchronized( getEngine().engineLock ) {
            getEngine().engineLock.notifyAll();
        }
        skipGroup( 0 );
    }

    /**
     * Write the summaries from the groupTree to all group values.
     */
    private void writeSummaries() {
        if( summaryFields == null || summaryFields.length == 0 ) {
            return;
        }
        try {
            SortColumn node;
            int page;
            for( int i = 0; i < groupTree.size(); i++ ) {
                node = groupTree.getNode( i );
                page = node.getPageOffset();
                // Nodes with page offset -1 have no row to load from and are skipped.
                if( page != -1 ) {
                    pageSections.moveTo( page );
                    node.loadGroupValue( true );
                }
            }
        } catch( Exception summaryException ) {
            // Failures are only logged at debug level. The finally block still restores the row
            // position.
            if( EngineLog.isDebug() ) {
                EngineLog.debug( (Object)"Write Summary to GroupTreeNode failed" );
            }
        } finally {
            skipGroup( 0 );
        }
    }

    public final boolean isCancelled() {
        return childRunning;
    }

    private final void sortAndGroup( boolean buildGroupTree ) throws ReportException {
        EngineLog.info( (Object)"Sort checkpoint reached." );
        EngineLog.checkpoint( "beforeSort" );
        // The null conversion setting is read once per sort.
        convertNullValues = getEngine().getReportProperties().isConvertNullValuesToDefault();

        initialized = false;
        if( !buildGroupTree ) {
            pageSections = pageLayout;
        }

        if( pageSections == null ) {
            throw ReportExceptionFactory.createReportException( getEngine(),
                    "No data from the database has been set." );
        }

        currentRowSelection = new ObjectList();
        ObjectList gv = new ObjectList();
        for( int i = 0; i < groupsA.length; i++ ) {
            Group p = groupsA[i];
            if( p.valueField != null ) {
                gv.add( p );
                // A hierarchical group without a direction formula cannot use sort 3 or 4, so sort
                // 0 is applied instead.
                if( p.getHierarchicalGrouping() && p.getGroupDirectionFormula() == null ) {
                    if( p.getSort() == 3
                            || p.getSort() == 4 ) {
                        p.applySort( 0 );
                    }
                }

                // initialized becomes true when any group needs keys built by the engine:
                // specified order, sort by summary while childRunning, or hierarchical grouping.
                // It forces a sort on the RowSource even when the database sorted. It also makes
                // getSummaryValue wrap dates and strings.
                if( p.resolveSortDirection() == 3 ) {
                    initialized = true;
                } else if( p.resolveSortDirection() == 4 ) {
                    allowsGrowth = true;
                    if( childRunning ) {
                        initialized = true;
                        // refresh the group sort by summary arrays (if they already exist)
                        if( p.getBySummaryOrder() != null ) {
                            // Clearing sortValues makes getSummarySortValue rebuild them through
                            // initSortValues.
                            p.getBySummaryOrder().sortValues = null;
                        }
                    }
                } else if( p.getHierarchicalGrouping() ) {
                    initialized = true;
                }
            }
        }
        // groupsB holds only the groups of groupsA that have a valueField, in the same order. All
        // "valid group" indexes used elsewhere in this class refer to groupsB, so they can differ
        // from groupsA indexes.
        groupsB = new Group[gv.size()];
        for( int i = 0; i < groupsB.length; i++ ) {
            Group p = (Group)gv.elementAt( i );
            groupsB[i] = p;
        }

        boolean sortOnRowSource = true;
        // Sorting is skipped only when no group needs engine-built keys and sorting is either
        // ignored or already done by the database.
        if( !initialized && ( reportProperties.isIgnoreSorting() || databaseTables.sortedOnDatabase ) ) {
            sortOnRowSource = false;
        }
        if( reportProperties.isIgnoreSorting() ) {
            if( EngineLog.isDebug() ) {
                EngineLog.debug( (Object)"Property 'ignoreSorting' was set." );
            }
        }
        if( sortOnRowSource ) {
            EngineLog.info( (Object)"Must sort on RowSource ..." );
            for( int i = 0; i < groupsA.length; i++ ) {
                Group p = groupsA[i];
                Field o = p.valueField;
                if( o != null ) {
                    if( EngineLog.isDebug() ) {
                        EngineLog.debug( (Object)( "Must sort groups: " + o.paramString() ) );
                    }

                }
            }
            for( int i = 0; i < sortFields.length; i++ ) {
                Field o = sortFields[i];
                if( EngineLog.isDebug() ) {
                    EngineLog.debug( (Object)( "Must sort fields: " + o.paramString() ) );
                }
            }

            pageSections.sort();

            EngineLog.info( (Object)"Sort on RowSource completed." );
        } else {
            EngineLog.info( (Object)"Sort on database succeeded." );
            // A database-sorted RowSource still needs reindexing before the tree is built.
            pageSections.reindex();
        }
        // The row position is reset before the tree is built from the first row.
        skipGroup( 0 );
        buildGroupTree();
        EngineLog.checkpoint( "afterSort" );
    }

    /**
     * Gets the group sort index for the given (0-based) area.
     * @param index of the wanted group.
     * @return the integer representing the sort index
     */
    public final int getGroupIndex( int index ) {
        return groupsB[index].resolveSortDirection();
    }

    public final boolean isGroupHeader( int index ) {
        return groupsB[index].getHierarchicalGrouping();
    }

    /**
     * Return the <code>BySummaryOrder</code> to the field by group <code>pos</code>.
     * 
     * @param pos index of the group.
     * @return return the BySummaryOrder.
     */
    public final BySummaryOrder getBySummaryOrder2( final int pos ) {
        // A null array or an index out of range throws, rather than returning null.
        if( groupsB == null || pos < 0 || pos >= groupsB.length ) {
            throw ArgumentErrors.argumentIsEmptyException( getEngine(), "BySummaryOrder not exist" );
        }
        return groupsB[pos].getBySummaryOrder();
    }

    public final boolean hasCustomGroupName( int pos ) {
        if( groupsB[pos].getCustomizeGroupNameField() == 0 ) {
            return false;
        }
        return true;

    }

    final Object getSpecifiedOrderValue( Group group ) throws ReportException {
        SpecifiedOrder specificOrder = group.getSpecifiedOrder();
        if( specificOrder == null ) {
            throw ReportExceptionFactory.createReportException( getEngine(),
                    "Specified sort order is not defined for this group" );
        }
        SpecifiedSortOrderKey key = new SpecifiedSortOrderKey();
        // The first formula that evaluates to true wins, and its position is stored as the key
        // index.
        for( int i = 0; i < specificOrder.getCount(); i++ ) {
            FormulaField formulaField = specificOrder.getFormulaField( i );
            if( formulaField != null ) {
                Object value =
                        formulaField.evaluate( this,
                                group.getField(),
                                null );
                if( value != null && value instanceof Boolean && ( (Boolean)value ).booleanValue() ) {
                    key.setName( specificOrder.getName( i ) );
                    key.setIndex( i );
                    return key;
                }
            }
        }
        // Unmatched values: other type 0 gives the named "other" key, marked descending. Type 2
        // gives the raw group value. Any other type gives null.
        int other = specificOrder.getOtherType();
        if( other == 0 ) {
            if( specificOrder.getOtherName() == null ) {
                EngineLog.error( "The name for other elements is null" );
            }
            key.setName( specificOrder.getOtherName() );
            key.setDescending( true );
            return key;
        } else if( other == 2 ) {
            return getFieldValue( false, group.valueField );
        }
        return null;
    }

    final Object getSummarySortValue( ChartDataSource chart, Group group, int group2, Object value )
            throws ReportException {
        BySummaryOrder bySummaryOrder = group.getBySummaryOrder();

        if( bySummaryOrder == null ) {
            throw ReportExceptionFactory.createReportException( getEngine(),
                    "Group sort by summary is not defined for this group" );
        }
        // The first chart data source is kept; later callers do not replace it.
        if( bySummaryOrder.chartDataSource == null ) {
            bySummaryOrder.chartDataSource = chart;
        }

        if( bySummaryOrder.sortValues == null ) {
            bySummaryOrder.initSortValues( group2 );
        }
        GroupSummaryKey key = new GroupSummaryKey();
        key.setValue( value );
        // sortValues is indexed by the current field count minus one. An Integer there is the
        // order; anything else is the "other" name. When getOther() is 1, null is returned instead
        // of a key.
        Object o = bySummaryOrder.sortValues[chart.getFieldCount() - 1];
        if( o instanceof Integer ) {
            key.setOrder( ( (Integer)o ).intValue() );
        } else {
            if( bySummaryOrder.getOther() == 1 ) {
                return null;
            }
            key.setOther( true );
            key.setOtherName( (String)o );
        }
        return key;
    }

    public final void drawElement( int x, GroupSummaryKey key, int row, int group, boolean reset_row,
                                   int total ) {
        BySummaryOrder bySummaryOrder = groupsB[x].getBySummaryOrder();
        // reset_row discards earlier entries and allocates total slots.
        if( reset_row ) {
            bySummaryOrder.sortValues = new Object[total];
        }
        bySummaryOrder.addSummary( key, row, group );
    }

    public static Object wrapGroupValue( Object value, int fieldCount ) {
        OriginalSortKey key = new OriginalSortKey();
        key.setValue( value );
        // The index is fieldCount - 1; for example, a fieldCount of 5 stores index 4.
        key.setIndex( fieldCount - 1 );
        return key;
    }

    /**
     * Wraps the group value together with the value of the parent field of the group.
     * 
     * @param runEngine passed on to the evaluation of the parent field
     * @param value the group value
     * @param group the index of the valid group
     * @return the hierarchical sort key
     * @throws ReportException
     */
    private Object getParentGroupValue( boolean runEngine, Object value, int group )
            throws ReportException {
        Group p = groupsB[group];

        if( p.getParentField() == null ) {
            throw ReportExceptionFactory.createReportException( getEngine(),
                    "Parent field is not defined for this group" );
        }

        // The group field and its parent field must be of the same class.
        if( p.getField().getClass() != p.getParentField().getClass() ) {
            throw ReportExceptionFactory.createReportException( getEngine(),
                    "InvalidParentOfGroup",
                    p.toString() );
        }

        Object parentValue = getFieldValue( runEngine, p.getParentField() );

        HierarchicalSortKey key = new HierarchicalSortKey();
        key.setValue( value );
        key.setParentValue( parentValue );
        return key;
    }

    /**
     * Returns the sort direction of the sort field at the given index.
     * 
     * @param pos the index of the sort field
     * @return the sort direction
     * @throws ReportException
     */
    public final int getGroupLevel( int pos ) throws ReportException {
        if( sortFields == null ) {
            throw ReportExceptionFactory.createReportException( getEngine(),
                    "Sorting order is not defined for this report" );
        }
        // A sort direction formula takes precedence over the stored sortDirection.
        return sortFields[pos].getSortDirectionFormula() != null ?
                sortFields[pos].evaluateSortDirection() : sortFields[pos].sortDirection;
    }

    /**
     * Returns the object-value of this prompting field. If the prompting field has no values set, returns
     * <code>null</code>. For other fields the field value is returned.
     * @return the value
     * @throws ReportException
     */
    private Object getPromptValue( Field field ) throws ReportException {
        Object v = null;
        if( field instanceof PromptField ) {
            PromptField prompt = (PromptField)field;
            if( prompt.hasValues ) {
                Object[] obj = (Object[])prompt.values;
                // The entry for the current record is chosen by the field count minus one. A
                // prompt without values yields null.
                v = obj[getFieldCount() - 1];
            }
        } else {
            v = getFieldValue( false, field );
        }
        return v;
    }
}

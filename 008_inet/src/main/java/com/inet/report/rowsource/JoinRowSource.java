/*
 * Joins two row sources once, in the constructor, and then serves the joined rows from an
 * in-memory ArrayRowSource. The constructor collects the column names of both sides, then joinRows
 * walks the left and right cursors in nested loops to build a cross, inner, left outer, right
 * outer or full outer join. conditionsMatch tests each pair of rows, and addRow builds the
 * combined row. addRow hands each candidate to the renderer as a one-row source before it keeps
 * the row, and finishJoin wraps the kept rows as current and drops both inputs. Every RowSource
 * method used after construction delegates to current.
 */
package com.inet.report.rowsource;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.ChartSource;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.formula.FormulaFunctions;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * JoinRowSource joins two rowsources according to a supplied Join class.
 */
public class JoinRowSource implements RowSource, Serializable {
    /**
     * Receives each candidate row through setRowSource, and its isEnabled, isReady and isLocked
     * answers decide whether the join aborts, whether the row is skipped and whether it is kept.
     */
    private ChartSource renderer;

    /**
     * During the join this holds the one-row source of the latest candidate. After finishJoin it
     * holds all joined rows and backs every RowSource method.
     */
    private ArrayRowSource current;

    /**
     * The left and right inputs are set to null by finishJoin, so they are usable only while the
     * constructor runs.
     */
    private RowSource left;

    private RowSource right;

    /**
     * When this is null, joinRows builds the cross product of both sides.
     */
    private final Join join;

    private final boolean cached;

    /**
     * Holds the single candidate row so that it can be wrapped as a one-row ArrayRowSource. The
     * constructor sets it to null once the join is done.
     */
    private Object[][] rowBuffer;

    /**
     * Holds the names of leftFields in field order, so a position in this list is also a column
     * index into the left source.
     */
    private final StringList leftColumns;

    private final StringList rightColumns;

    /**
     * Holds the left info followed by the right info, and stays null when neither side supplies
     * one.
     */
    private DatabaseFieldList fieldInfo;
    /**
     * LeftJoin index buffer.
     */
    int[] leftJoinIndexes;

    /**
     * RightJoin index buffer.
     */
    int[] rightJoinIndexes;

    /**
     * Collects the rows kept by addRow, in join order. finishJoin sets it to null after converting
     * the rows.
     */
    ArrayList<Object[]> resultRows;

    /**
     * Constructor
     * 
     * @param r1 the RowSource to be joined
     * @param r2 the other RowSource to be joined
     * @param leftFields a FieldList of r1
     * @param rightFields a FieldList of r2
     * @param join The join to use
     * @param renderer The ChartSource to be used
     * @param cached true if cached
     * @throws ReportException if anything goes wrong in the engine
     */
    public JoinRowSource( RowSource r1, RowSource r2, FieldList leftFields, FieldList rightFields, Join join,
            ChartSource renderer, boolean cached ) throws ReportException {
        if( renderer == null ) {
            BaseUtils.logError( "Renderer is null" ); //$NON-NLS-1$
        }
        if( r1 == null ) {
            BaseUtils.logError( "First RowSource is null" ); //$NON-NLS-1$
        }
        if( r2 == null ) {
            BaseUtils.logError( "Second RowSource is null" ); //$NON-NLS-1$
        }
        // The combined list is created only when at least one side supplies database field info.
        if( r1.getRowSourceInfo() != null || r2.getRowSourceInfo() != null ) {
            fieldInfo = new DatabaseFieldList( );
        }
        if( r1.getRowSourceInfo() != null ) {
            fieldInfo.addAll( r1.getRowSourceInfo() );
        }
        if( r2.getRowSourceInfo() != null ) {
            fieldInfo.addAll( r2.getRowSourceInfo() );
        }

        this.renderer = renderer;
        left = r1;
        right = r2;
        this.join = join;
        this.cached = cached;
        StringList leftColumnNames = new StringList( leftFields.size() );
        for( int i = 0; i < leftFields.size(); i++ ) {
            leftColumnNames.addElement( leftFields.get( i ).getName() );
        }
        StringList rightColumnNames = new StringList( rightFields.size() );
        for( int i = 0; i < rightFields.size(); i++ ) {
            rightColumnNames.addElement( rightFields.get( i ).getName() );
        }
        leftColumns = leftColumnNames;
        rightColumns = rightColumnNames;
        // This must run after leftColumns and rightColumns are set, because joinRows resolves the
        // join columns by name from them.
        joinRows();
        // Detaches the last one-row candidate source from the renderer once all rows are joined.
        this.renderer.setRowSource( null );
        rowBuffer = null;
        BaseUtils.logMemory( "JoinRowSource afterFetchingData" ); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#isCached()
     */
    @Override
    public boolean isCached() {
        // Returns the constructor flag, which finishJoin also passes on to current.
        return cached;
    }

    public boolean isBeforeFirst() {
        return current.isBeforeFirst();
    }

    public boolean isAfterLast() {
        return current.isAfterLast();
    }

    public boolean isEmpty() {
        return current.isEmpty();
    }

    public void reset() {
        current.reset();
    }

    public void setPosition( int index ) {
        current.setPosition( index );
    }

    public int getPosition() {
        return current.getPosition();
    }

    public int getRowCount() {
        return current.getRowCount();
    }

    public int getFirstRowIndex() {
        return current.getFirstRowIndex();
    }

    public Object getValue( int col, boolean readOriginal ) {
        return current.getValue( col, readOriginal );
    }

    /**
     * Move to next row.
     * 
     * @return true if there are more rows
     */
    public boolean next() throws ReportException {
        // A null renderer only logs a warning and returns false, and the cursor does not move.
        if( renderer == null ) {
            BaseUtils.logWarn( "Renderer may not have been initialized" ); //$NON-NLS-1$
            return false;
        }
        return current.next();
    }

    /**
     * Tells the RowSource to use a sorted source, according to the given array.
     * 
     * @param indexOrder the column sort order
     */
    public void setSortOrder( int[] indexOrder ) {
        current.setSortOrder( indexOrder );
    }

    public byte getColumnType( int col ) {
        return current.getColumnType( col );
    }

    public int getColumnCount() {
        return current.getColumnCount();
    }

    /* (non-Javadoc)
     * @see com.inet.report.rowsource.RowSource#close()
     */
    @Override
    public void close() throws ReportException {
        current.close();
    }

    private void joinRows() throws ReportException {
        // Both cursors start at the first row. The do-while loops read the current row before they
        // advance, so the first row of each source is always visited.
        left.setPosition( 0 );
        right.setPosition( 0 );

        boolean emptyResult = false;
        // The initial capacity is only an estimate, because cross and inner joins can produce more
        // rows than the left side has.
        resultRows = new ArrayList<>( left.getRowCount() );

        try {
            if( join == null ) {
                // Cross join: each left row is paired with every right row, so 2 left rows and 3
                // right rows give up to 6 rows. addRow can still skip some of them.
                if( left.getRowCount() == 0 || right.getRowCount() == 0 ) {
                    emptyResult = true;
                } else {
                    do {
                        do {
                            addRow( true, true, false );
                        } while( right.isEmpty() );
                        // Rewinds the right cursor so that the next left row is paired with every
                        // right row again.
                        right.setPosition( 0 );
                    } while( left.isEmpty() );
                }
            } else {
                // There is one entry per join condition, and index i in both arrays forms the
                // column pair of condition i.
                leftJoinIndexes = new int[join.getConditionSourceColumns().length];
                rightJoinIndexes = new int[join.getConditionTargetColumns().length];

                StringBuffer sb = new StringBuffer( join.getSourceAlias() );
                sb.append( '.' );
                for( int i = 0; i < leftJoinIndexes.length; i++ ) {
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append( sb );
                    sb2.append( join.getConditionSourceColumn( i ) );
                    // For example, a source alias Orders and a condition column ID look up the
                    // name "Orders.ID", ignoring case.
                    leftJoinIndexes[i] = leftColumns.indexOfIgnoreCase( sb2.toString() );
                }
                sb = new StringBuffer( join.getTargetAlias() );
                sb.append( '.' );
                for( int i = 0; i < rightJoinIndexes.length; i++ ) {
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append( sb );
                    sb2.append( join.getConditionTargetColumn( i ) );
                    rightJoinIndexes[i] = rightColumns.indexOfIgnoreCase( sb2.toString() );
                }

                // inner join
                if( join.getJoinType() == 21 ) {
                    // An inner join is empty when either side has no rows.
                    if( left.getRowCount() == 0 || right.getRowCount() == 0 ) {
                        emptyResult = true;
                    } else {
                        do {
                            do {
                                if( conditionsMatch() ) {
                                    addRow( true, true, false );
                                }
                            } while( right.isEmpty() );
                            right.setPosition( 0 );
                        } while( left.isEmpty() );
                    }
                } else
                // left outer join
                if( join.getJoinType() == 23 ) {
                    // Only an empty left side gives an empty result here. An empty right side
                    // still yields one row per left row, because addRow pads the missing columns
                    // with null.
                    if( left.getRowCount() == 0 ) {
                        emptyResult = true;
                    } else {
                        boolean noMatch;
                        do {
                            // Reset for each left row and cleared only when addRow reports the
                            // pair as handled, so a locked, unkept pair does not count as a match.
                            noMatch = true;
                            do {
                                if( conditionsMatch() ) {
                                    if( addRow( true, true, false ) ) {
                                        noMatch = false;
                                    }
                                }
                            } while( right.isEmpty() );
                            right.setPosition( 0 );
                            // no matches via conditions?
                            if( noMatch ) {
                                // Passes force as true so the null-padded row is kept even when
                                // the renderer is locked.
                                addRow( true, false, true );
                            }
                        } while( left.isEmpty() );
                    }
                } else
                // right outer join
                if( join.getJoinType() == 22 ) {
                    // Mirrors the left outer join with the loops swapped: the right side drives
                    // the outer loop, so the output is grouped by right row.
                    if( right.getRowCount() == 0 ) {
                        emptyResult = true;
                    } else {
                        boolean noMatch;
                        do {
                            noMatch = true;
                            do {
                                if( conditionsMatch() ) {
                                    if( addRow( true, true, false ) ) {
                                        noMatch = false;
                                    }
                                }
                            } while( left.isEmpty() );
                            left.setPosition( 0 );
                            // no matches via conditions?
                            if( noMatch ) {
                                addRow( false, true, true );
                            }
                        } while( right.isEmpty() );
                    }
                } else
                // full outer join
                if( join.getJoinType() == 24 ) {
                    // jt[i] stays true while right row i has matched no left row. For example,
                    // with three right rows where only row 1 matches, rows 0 and 2 get padded rows
                    // at the end.
                    boolean[] jt = new boolean[right.getRowCount()];
                    for( int i = 0; i < jt.length; i++ ) {
                        jt[i] = true;
                    }
                    boolean noMatch;
                    do {
                        noMatch = true;
                        do {
                            if( conditionsMatch() ) {
                                if( addRow( true, true, false ) ) {
                                    noMatch = false;
                                    // right.getPosition() is the index of the right row that was
                                    // just matched.
                                    jt[right.getPosition()] = false;
                                }
                            }
                        } while( right.isEmpty() );
                        right.setPosition( 0 );
                        // When the left side has no rows, no padded left row is added here, and
                        // the right rows are covered by the loop after this one.
                        if( noMatch && left.getRowCount() != 0 ) {
                            addRow( true, false, true );
                        }
                    } while( left.isEmpty() );

                    // right rows without any match
                    for( int i = 0; i < jt.length; i++ ) {
                        // Each right row that never matched gets one row with null left columns,
                        // appended after all rows driven by the left side.
                        if( jt[i] ) {
                            right.setPosition( i );
                            addRow( false, true, true );
                        }
                    }
                }
            }
        } catch( AbortException e ) {
            // An abort leaves emptyResult false, so the rows collected so far still become the
            // result in finishJoin.
            BaseUtils.logError( "Joining of data failed because the engine was stopped." );//$NON-NLS-1$
        }
        left.setPosition( 0 );
        right.setPosition( 0 );

        finishJoin( emptyResult );
    }

    /**
     * All conditions must hold, and the first failing condition returns false. A null value on
     * either side rejects the pair, even for the not-equal link.
     */
    private boolean conditionsMatch() throws ReportException {
        for( int i = 0; i < leftJoinIndexes.length; i++ ) {
            Object leftObj = left.getValue( leftJoinIndexes[i], false );
            Object rightObj = right.getValue( rightJoinIndexes[i], false );
            if( leftObj == null || rightObj == null ) {
                return false;
            }
            int compVal = 0;
            try {
                compVal = FormulaFunctions.compareValues( leftObj, rightObj );
            } catch( Exception e ) {
                // If handleError returns, compVal stays 0, so the link test below treats this pair
                // as equal.
                renderer.handleError(
                    "Cannot compare " + leftColumns.elementAt( leftJoinIndexes[i] ) //$NON-NLS-1$
                        + " and " + rightColumns.elementAt( rightJoinIndexes[i] ), e ); //$NON-NLS-1$
            }

            // A link type not listed here leaves the condition passing.
            switch( join.getConditionLinkType( i ) ) {
                case 1: // equal
                    if( compVal != 0 ) {
                        return false;
                    }
                    break;
                case 2: // greater
                    // Rejects 0 and negative results, so only a positive comparison passes.
                    if( compVal < 1 ) {
                        return false;
                    }
                    break;
                case 3: // greater or equal
                    if( compVal < 0 ) {
                        return false;
                    }
                    break;
                case 4: // less
                    if( compVal > -1 ) {
                        return false;
                    }
                    break;
                case 5: // less or equal
                    if( compVal > 0 ) {
                        return false;
                    }
                    break;
                case 6: // not equal
                    if( compVal == 0 ) {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * one and two choose whether the left and right values are copied or set to null, and force
     * keeps the row even when the renderer is locked. Returns true when the row is stored or when
     * the renderer reports isReady, and false when the row is dropped because of the lock.
     */
    private final boolean addRow( boolean one, boolean two, boolean force ) throws AbortException {
        if( renderer.isEnabled() ) {
            // Caught in joinRows, which stops joining and keeps the rows gathered so far.
            throw new AbortException();
        }
        int count1 = 0;
        if( left.getRowCount() != 0 ) {
            // getFirstRowIndex gives the column count, as the RowSource contract documents it. An
            // empty side takes its width from its column names instead, and its values are forced
            // to null. For example, 3 left columns and an empty right side with 2 names give a
            // width of 5 with the last two values null.
            count1 = left.getFirstRowIndex();
        } else {
            if( leftColumns != null ) {
                count1 = leftColumns.size();
            }
            one = false;
        }
        int count2 = 0;
        if( right.getRowCount() != 0 ) {
            count2 = right.getFirstRowIndex();
        } else {
            if( rightColumns != null ) {
                count2 = rightColumns.size();
            }
            two = false;
        }
        rowBuffer = new Object[1][count1 + count2];
        for( int i = 0; i < count1; i++ ) {
            if( one ) {
                rowBuffer[0][i] = left.getValue( i, false );
            } else {
                rowBuffer[0][i] = null;
            }
        }
        for( int i = 0; i < count2; i++ ) {
            if( two ) {
                rowBuffer[0][count1 + i] = right.getValue( i, false );
            } else {
                rowBuffer[0][count1 + i] = null;
            }
        }
        // The renderer evaluates the candidate as a one-row source positioned at row 1.
        current = new ArrayRowSource( rowBuffer, renderer );
        renderer.setRowSource( current );
        renderer.setPosition( 1 );
        // The row counts as handled but is not stored.
        if( renderer.isReady() ) {
            return true;
        }

        if( !force && renderer.isLocked() ) {
            return false;
        }
        resultRows.add( rowBuffer[0] );
        return true;
    }

    /**
     * When emptyResult is set, current becomes a source with zero rows. Otherwise the collected
     * rows are converted, and both inputs are then released.
     */
    private void finishJoin( boolean emptyResult ) {
        leftJoinIndexes = null;
        rightJoinIndexes = null;
        if( !emptyResult ) {
            Object[][] tempData = (Object[][])(resultRows.toArray( new Object[0][0] ));
            resultRows = null;
            if( tempData == null || tempData.length == 0 ) {
                BaseUtils.logInfo( "Join data is empty!" ); //$NON-NLS-1$
            } else {
                BaseUtils.logInfo( "Join data contain " + tempData.length + " rows and " + tempData[0].length //$NON-NLS-1$ //$NON-NLS-2$
                    + " columns" ); //$NON-NLS-1$
            }
            current = new ArrayRowSource( tempData, renderer, cached );
        } else {
            BaseUtils.logInfo( "Join data is empty!" ); //$NON-NLS-1$
            resultRows = null;
            current = new ArrayRowSource( new Object[0][0], renderer, cached );
        }
        left = null;
        right = null;
    }

    /**
     * get the information about all joined columns
     * 
     * @return {@link DatabaseFieldList}
     */
    public DatabaseFieldList getRowSourceInfo() {
        return fieldInfo;
    }
}

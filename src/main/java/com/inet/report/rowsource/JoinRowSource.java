package com.inet.report.rowsource;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.RowSourceBase;
import com.inet.report.formula.FormulaUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Rowsource performing a join on a database rowsource and another to join with on the client.
 */
public class JoinRowSource implements RowSource, Serializable {

    private static final long serialVersionUID = -6822747876033448635L;

    private final StringList sourceRSColumns;

    private final StringList targetRSColumns;

    private RowSourceBase renderer;

    private RowSource rowSourceFirst;
    private RowSource rowSourceSecond;

    private DatabaseFieldList requiredColumns;

    private final Join join;
    private ArrayRowSource resultRowSource;

    private int[] sourceNumber;
    private int[] targetNumber;

    private ArrayList<Object[]> storage;

    /**
     * Creates the row source and performs the join immediately. The joined rows are held in an ArrayRowSource.
     *
     * @param rowSource1 the first RowSource to join
     * @param rowSource2 the second RowSource to join
     * @param columns1 the column definitions for the first RowSource
     * @param columns2 the column definitions for the second RowSource
     * @param join the description of the join
     * @param renderer the underlying rendering engine
     * @throws ReportException thrown when the join can't be performed
     *
     */
    public JoinRowSource( RowSource rowSource1, RowSource rowSource2, FieldList columns1, FieldList columns2, Join join,
                          RowSourceBase renderer ) throws ReportException {

        if( renderer == null ) {
            throw new IllegalArgumentException( "Renderer is null" );
        }

        if( rowSource1 == null ) {
            throw new IllegalArgumentException( "First RowSource is null" );
        }

        if( rowSource2 == null ) {
            throw new IllegalArgumentException( "Second RowSource is null" );
        }

        // requiredColumns stays null when neither source declares required columns; the later
        // addAll calls assume that, if either is non-null, the list was created here.
        if( rowSource1.getRequiredColumns() != null || rowSource2.getRequiredColumns() != null ) {
            requiredColumns = new DatabaseFieldList();
        }
        if( rowSource1.getRequiredColumns() != null ) {
            requiredColumns.addAll( rowSource1.getRequiredColumns() );
        }
        if( rowSource2.getRequiredColumns() != null ) {
            requiredColumns.addAll( rowSource2.getRequiredColumns() );
        }
        this.renderer = renderer;

        rowSourceFirst = rowSource1;
        rowSourceSecond = rowSource2;
        this.join = join;

        StringList sourceColumns = new StringList( columns1.size() );
        for( int i = 0; i < columns1.size(); i++ ) {
            sourceColumns.addElement( columns1.elementAt( i ).getName() );
        }

        StringList targetColumns = new StringList( columns2.size() );
        for( int i = 0; i < columns2.size(); i++ ) {
            targetColumns.addElement( columns2.elementAt( i ).getName() );
        }

        sourceRSColumns = sourceColumns;
        targetRSColumns = targetColumns;

        // The join runs inside the constructor, so every cursor method below reads from
        // resultRowSource, which writeData always sets. The renderer is left pointing at the last
        // probe row, so it is cleared afterwards.
        makeJoin();

        this.renderer.setRowSource( null );
        BaseUtils.debugMemory( "JoinRowSource afterFetchingData" );

    }

    /**
     * Is used to check if the cursor position is at the first row configured for this RowSource.
     * 
     * @return true if the cursor position is at the first row, otherwise false.
     */
    @Override
    public boolean isFirst() {
        return resultRowSource.isFirst();
    }

    /**
     * Is used to check if the cursor position is at the last row configured for this RowSource.
     * 
     * @return true if the cursor position is at the last row, otherwise false.
     */
    @Override
    public boolean isLast() {
        return resultRowSource.isLast();
    }

    /**
     * Is used to move the cursor position to the next row in the RowSource. The cursor must be inside the valid word
     * range.
     * 
     * @return true if cursor is after the previous position, false if the cursor is after the last row
     */
    @Override
    public boolean next() {
        return resultRowSource.next();
    }

    /**
     * Is used to move the cursor position to the previous row in the RowSource. The cursor must be inside the valid
     * word range.
     * 
     * @return true if cursor is before the previous position, false if the cursor is before the first row
     */
    @Override
    public boolean previous() {
        return resultRowSource.previous();
    }

    /**
     * Is used to move the cursor position to the last row in the RowSource.
     */
    @Override
    public void last() {
        resultRowSource.last();
    }

    /**
     * Is used to set the cursor position to a defined position.
     * 
     * @param pos the new position
     */
    @Override
    public void setRowPosition( int pos ) {
        resultRowSource.setRowPosition( pos );
    }

    /**
     * Is used to get the current cursor position in the RowSource.
     * 
     * @return the cursor position
     */
    @Override
    public int getRowPosition() {
        return resultRowSource.getRowPosition();
    }

    /**
     * Is used to get the number of rows in the RowSource.
     * 
     * @return the number of rows in the RowSource
     */
    @Override
    public int getRowCount() {
        return resultRowSource.getRowCount();
    }

    /**
     * Is used to get the number of columns in each row from the RowSource.
     * 
     * @return the number of columns in each row
     */
    @Override
    public int getRowLength() {
        return resultRowSource.getRowLength();
    }

    /**
     * Is used to get a Object from the RowSource. For each row are constantly the same number of columns available as
     * defined in the RowSource. The passed column must be within the valid word range from 0 to (getRowLength() - 1).
     * 
     * @param field the column to read the Object from
     * @param originalObject ignored by this row source
     * @return the Object from the RowSource
     */
    @Override
    public Object getObject( int field, boolean originalObject ) {
        return getObject( field );
    }

    /**
     * Is used to get a Object from the RowSource. For each row are constantly the same number of columns available as
     * defined in the RowSource. The passed column must be within the valid word range from 0 to (getRowLength() - 1).
     * 
     * @param field the column to read the Object from
     * @return the Object from the RowSource
     */
    @Override
    public Object getObject( int field ) {
        return resultRowSource.getObject( field );
    }

    /**
     * Is used to sort the ArrayRowSource.
     * 
     * @return false if the renderer is not set, otherwise the result of the sort
     * @throws ReportException if the sort can't be performed
     */
    @Override
    public boolean sort() throws ReportException {
        if( renderer == null ) {
            BaseUtils.warning( "Renderer may not have been initialized" );
            return false;
        }

        return resultRowSource.sort();
    }

    @Override
    public void removeRows( int[] rowsToRemove ) {
        resultRowSource.removeRows( rowsToRemove );
    }

    @Override
    public byte getGroupChangeMarksElement( int pos ) {
        return resultRowSource.getGroupChangeMarksElement( pos );
    }

    @Override
    public int getGroupChangeMarksLength() {
        return resultRowSource.getGroupChangeMarksLength();
    }

    @Override
    public void handleSortedData() throws ReportException {
        resultRowSource.handleSortedData();
    }

    /**
     * Performs the join
     *
     * @throws ReportException thrown when an error occured during the join process
     */
    private void makeJoin() throws ReportException {
        // Both sources are rewound because the nested loops below start from row 0 and only ever
        // advance with next().
        rowSourceFirst.setRowPosition( 0 );
        rowSourceSecond.setRowPosition( 0 );

        // Sized for the first source's row count as an estimate; cross and inner joins can produce
        // more or fewer rows.
        storage = new ArrayList<Object[]>( rowSourceFirst.getRowCount() );

        boolean isEmpty = false;

        try {
            // Without a join description this is a cross product. For example, 3 rows joined with
            // 4 rows give 12 combined rows, each passed through the record selection.
            if( join == null ) {
                if( rowSourceFirst.getRowCount() == 0 || rowSourceSecond.getRowCount() == 0 ) {
                    isEmpty = true;
                } else {
                    // Inner loop over the second source, outer loop over the first. The second is
                    // rewound to 0 after each pass so that every first row meets every second row.
                    for( ;; ) {
                        addResultRowSource( true, true, false );

                        if( rowSourceSecond.next() ) {
                            continue;
                        }
                        rowSourceSecond.setRowPosition( 0 );

                        if( rowSourceFirst.next() ) {
                            continue;
                        }
                        break;
                    }
                }
            } else {
                // Each condition column is resolved to an index as "alias.column", matched without
                // regard to case. An unresolved name gives -1, which getObject receives as it
                // stands.
                sourceNumber = new int[ join.getConditionSourceColumns().length ];
                targetNumber = new int[ join.getConditionTargetColumns().length ];

                StringBuilder sourceColumn = new StringBuilder( join.getSourceAlias() );
                sourceColumn.append( '.' );
                for( int i = 0; i < sourceNumber.length; i++ ) {
                    StringBuilder temp = new StringBuilder();
                    temp.append( sourceColumn );
                    temp.append( join.getConditionSourceColumn( i ) );
                    sourceNumber[ i ] = sourceRSColumns.indexOfIgnoreCase( temp.toString() );
                }

                sourceColumn = new StringBuilder( join.getTargetAlias() );
                sourceColumn.append( '.' );
                for( int i = 0; i < targetNumber.length; i++ ) {
                    StringBuilder temp = new StringBuilder();
                    temp.append( sourceColumn );
                    temp.append( join.getConditionTargetColumn( i ) );
                    targetNumber[ i ] = targetRSColumns.indexOfIgnoreCase( temp.toString() );
                }

                // Join types 21, 22, 23 and 24 are handled below as inner, right outer, left outer
                // and full outer joins. Any other value leaves storage empty, so the result has no
                // rows.
                if( join.getJoinType() == 21 ) {
                    // inner join
                    if( rowSourceFirst.getRowCount() == 0 || rowSourceSecond.getRowCount() == 0 ) {
                        isEmpty = true;
                    } else {
                        for( ;; ) {
                            if( conformCondition() ) {
                                addResultRowSource( true, true, false );
                            }

                            if( rowSourceSecond.next() ) {
                                continue;
                            }
                            rowSourceSecond.setRowPosition( 0 );

                            if( rowSourceFirst.next() ) {
                                continue;
                            }
                            break;
                        }
                    }
                } else if( join.getJoinType() == 23 ) {
                    // left outer join
                    if( rowSourceFirst.getRowCount() == 0 ) {
                        isEmpty = true;
                    } else {
                        for( ;; ) {
                            // dataMatched is only set when a matching row was actually stored,
                            // that is, when it passed the filters. A first row whose matches were
                            // all filtered out still gets a null-padded row.
                            boolean dataMatched = false;

                            for( ;; ) {
                                if( conformCondition() ) {
                                    if( addResultRowSource( true, true, false ) ) {
                                        dataMatched = true;
                                    }
                                }

                                if( rowSourceSecond.next() ) {
                                    continue;
                                }
                                rowSourceSecond.setRowPosition( 0 );

                                break;
                            }

                            if( !dataMatched ) {
                                // force=true keeps the null-padded row even if the join cycle
                                // filter would drop it.
                                addResultRowSource( true, false, true );
                            }

                            if( rowSourceFirst.next() ) {
                                continue;
                            }
                            break;
                        }
                    }
                } else if( join.getJoinType() == 22 ) {
                    // right outer join
                    if( rowSourceSecond.getRowCount() == 0 ) {
                        isEmpty = true;
                    } else {
                        for( ;; ) {
                            // Mirror of the left outer join, with the roles swapped: the first
                            // source is scanned in the inner loop for each row of the second.
                            boolean dataMatched = false;

                            for( ;; ) {
                                if( conformCondition() ) {
                                    if( addResultRowSource( true, true, false ) ) {
                                        dataMatched = true;
                                    }
                                }
                                if( rowSourceFirst.next() ) {
                                    continue;
                                }
                                rowSourceFirst.setRowPosition( 0 );

                                break;
                            }

                            if( !dataMatched ) {
                                addResultRowSource( false, true, true );
                            }

                            if( rowSourceSecond.next() ) {
                                continue;
                            }
                            break;
                        }
                    }
                } else if( join.getJoinType() == 24 ) {
                    // full outer join; remembers which rows of the second source are still unmatched
                    boolean[] matchedSecond = new boolean[ rowSourceSecond.getRowCount() ];
                    for( int i = 0; i < matchedSecond.length; i++ ) {
                        matchedSecond[ i ] = true;
                    }

                    // This runs even when the first source is empty. conformCondition then reads
                    // from an empty source, and the check at 422 keeps it from adding a null-only
                    // row in that case.
                    for( ;; ) {
                        boolean matched = false;
                        for( ;; ) {
                            if( conformCondition() ) {
                                if( addResultRowSource( true, true, false ) ) {
                                    matched = true;
                                    // The position of the second source is used directly as the
                                    // array index, so positions are assumed to run from 0 to
                                    // getRowCount()-1.
                                    matchedSecond[ rowSourceSecond.getRowPosition() ] = false;
                                }
                            }

                            if( rowSourceSecond.next() ) {
                                continue;
                            }
                            rowSourceSecond.setRowPosition( 0 );

                            break;
                        }

                        if( !matched && rowSourceFirst.getRowCount() != 0 ) {
                            addResultRowSource( true, false, true );
                        }

                        if( rowSourceFirst.next() ) {
                            continue;
                        }
                        break;
                    }

                    for( int i = 0; i < matchedSecond.length; i++ ) {
                        if( matchedSecond[ i ] ) {
                            rowSourceSecond.setRowPosition( i );
                            addResultRowSource( false, true, true );
                        }
                    }
                }
            }
        } catch( RowSourceBrokenException nve ) {
            BaseUtils.error( "Joining of data failed because the engine was stopped." );
        }

        // Both sources are rewound before writeData drops the references to them.
        rowSourceFirst.setRowPosition( 0 );
        rowSourceSecond.setRowPosition( 0 );

        writeData( isEmpty );
    }

    /**
     * Evaluates the join conditions.
     *
     * @return true when the condition comes over true, otherwise false
     * @throws ReportException thrown when the fields types can't be compared
     */
    private boolean conformCondition() throws ReportException {
        // evaluate all conditions, the result is false when any condition evaluates as false
        for( int i = 0; i < sourceNumber.length; i++ ) {
            Object value1 = rowSourceFirst.getObject( sourceNumber[ i ] );
            Object value2 = rowSourceSecond.getObject( targetNumber[ i ] );

            // NULL does not participate in conditions
            if( value1 == null || value2 == null ) {
                return false;
            }
            int result = 0;
            try {
                // compareStatic returns negative, 0 or positive. The cases below also treat only a
                // result of at least 1 as greater and at most -1 as less.
                result = FormulaUtils.compareStatic( value1, value2 );
            } catch( Exception e ) {
                Object[] params = new Object[]{ sourceRSColumns.elementAt( sourceNumber[ i ] ),
                                                targetRSColumns.elementAt( targetNumber[ i ] ) };
                throw ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                             ErrorCode.InvalidDataType,
                                                                             params );
            }

            // An unknown link type matches nothing of its own, so that condition is simply
            // ignored.
            switch( join.getConditionLinkType( i ) ) {
                case 1:
                    // equal
                    if( result != 0 ) {
                        return false;
                    }
                    break;
                case 2:
                    // greater
                    if( result < 1 ) {
                        return false;
                    }
                    break;
                case 3:
                    // equal or greater
                    if( result < 0 ) {
                        return false;
                    }
                    break;
                case 4:
                    // less
                    if( result > -1 ) {
                        return false;
                    }
                    break;
                case 5:
                    // less or equal
                    if( result > 0 ) {
                        return false;
                    }
                    break;
                case 6:
                    // not equal
                    if( result == 0 ) {
                        return false;
                    }
                    break;
            }
        }

        return true;
    }

    /**
     * Adds a combined row to the row source.
     *
     * @param addData1 flag if data in the row from the first source should be added
     * @param addData2 flag if data in the row from the second source should be added
     * @param force the row will be included in the row source if possible.
     * @return true if the row is included, otherwise false.
     * @throws RowSourceBrokenException thrown when the RS must be shutdown
     */
    private final boolean addResultRowSource( boolean addData1, boolean addData2, boolean force ) throws RowSourceBrokenException {

        // This is checked for every candidate row, so a stopped engine aborts even a large cross
        // product quickly.
        if( renderer.isEngineStopped() ) {
            throw new RowSourceBrokenException();
        }

        int length1 = 0;
        // An empty source contributes no values but still its column count, taken from the column
        // names, so every combined row keeps the same width.
        if( rowSourceFirst.getRowCount() != 0 )
            length1 = rowSourceFirst.getRowLength();
        else {
            if( sourceRSColumns != null )
                length1 = sourceRSColumns.size();
            addData1 = false;
        }

        int length2 = 0;
        if( rowSourceSecond.getRowCount() != 0 )
            length2 = rowSourceSecond.getRowLength();
        else {
            if( targetRSColumns != null )
                length2 = targetRSColumns.size();
            addData2 = false;
        }

        // For example, 3 columns from the first source and 2 from the second give a 5-wide row:
        // the first source fills indices 0-2 and the second fills 3-4.
        Object[][] compResult = new Object[ 1 ][ length1
                                                  + length2 ];

        for( int i = 0; i < length1; i++ ) {
            if( addData1 ) {
                compResult[ 0 ][ i ] = rowSourceFirst.getObject( i );
            } else {
                compResult[ 0 ][ i ] = null;
            }
        }
        for( int i = 0; i < length2; i++ ) {
            if( addData2 ) {
                compResult[ 0 ][ i + length1 ] = rowSourceSecond.getObject( i );
            } else {
                compResult[ 0 ][ i + length1 ] = null;
            }
        }

        // The candidate row is wrapped as a one-row source so that the renderer can evaluate its
        // filters against it. Position 1 is the first row here.
        resultRowSource = new ArrayRowSource( compResult, renderer );

        renderer.setRowSource( resultRowSource );
        renderer.setRowPosition( 1 );

        // When the record selection filter returns true, the row is rejected: it is not stored,
        // yet true is returned. The outer join callers therefore count it as matched and add no
        // null-padded row.
        if( renderer.filterRecordSelection() ) {
            return true;
        }

        // force bypasses only the join cycle filter, never the record selection.
        if( force || !renderer.filterJoinCycle() ) {
            storage.add( compResult[ 0 ] );
            return true;
        }

        return false;
    }

    /**
     * Creates an ArrayRowSource with the joined data.
     * 
     * @param isEmpty if the data are empty
     */
    private void writeData( boolean isEmpty ) {
        sourceNumber = null;
        targetNumber = null;

        if( !isEmpty ) {
            // An empty join without the isEmpty flag, such as an inner join with no matches, also
            // ends up here as a zero-row table.
            Object[][] joinTable = storage.toArray( new Object[ 0 ][ 0 ] );
            storage = null;

            if( joinTable == null || joinTable.length == 0 ) {
                BaseUtils.info( "Join data is empty!" );
            } else {
                BaseUtils.info( "Join data contain " + joinTable.length + " rows and " + joinTable[ 0 ].length
                        + " columns" );
            }
            resultRowSource = new ArrayRowSource( joinTable, renderer );
        } else {
            BaseUtils.info( "Join data is empty!" );
            storage = null;
            resultRowSource = new ArrayRowSource( new Object[ 0 ][ 0 ], renderer );
        }
        // The source references are released so their data can be garbage collected, and the join
        // cannot be run again.
        rowSourceFirst = null;
        rowSourceSecond = null;
    }

    /**
     * Returns the fields required for the rowsource.
     *
     * @return the required fields
     */
    @Override
    public DatabaseFieldList getRequiredColumns() {
        return requiredColumns;
    }

}

/*
 * Materialises a join of two row sources into an in-memory table, then serves every cursor call
 * from that table. The constructor validates its inputs, merges both sources' field lists, and
 * collects the column names from the given FieldLists. It then calls joinRows, which walks both
 * sources in nested loops and collects each kept row through addJoinedRow. finishJoin then wraps
 * the collected rows in a RowCursor stored in current. After construction, the navigation and
 * value methods delegate to current, and the source references are cleared, so the join runs only
 * once.
 */
package com.inet.report.rowsource;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupSource;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The JoinRowSource joins two RowSources to a single non-live JoinRowSource.
 * The rows are joined in the constructor.
 */
public class JoinRowSource implements RowSource, Serializable
{
    private static final long serialVersionUID = -6822747876033448635L;

    /**
     * Receives a temporary single-row cursor for each candidate row during the join; it must be
     * set before joinRows runs because addJoinedRow reads it first.
     */
    private GroupSource renderer;
    /**
     * Reassigned for every candidate row while joining; only after finishJoin does it hold the
     * cursor over the full result that the public methods use.
     */
    private RowCursor current;
    /**
     * Both sources are set to null by finishJoin, so they are usable only while the constructor
     * runs.
     */
    private RowSource first;
    private RowSource second;
    private final Join join;
    private final StringList firstColumns;
    private final StringList secondColumns;
    private DatabaseFieldList resultList;

    /**
     * Parallel to secondIndexes: entry i of each array is the column position of the two sides of
     * join condition i.
     */
    private int[] firstIndexes;
    private int[] secondIndexes;

    /**
     * Holds the kept rows only while joining; finishJoin turns it into the final cursor and
     * releases it.
     */
    private ArrayList<Object[]> joinedRows;

    /**
     * The constructor for the JoinRowSource.
     * 
     * @param source1 The first RowSource
     * @param source2 The second RowSource
     * @param sourceList1 The FieldList of the first RowSource
     * @param sourceList2 The FieldList of the second RowSource
     * @param join The join descriptor
     * @param renderer The renderer
     * @throws ReportException when the values of a join condition can't be compared
     */
    public JoinRowSource( RowSource source1, RowSource source2, FieldList sourceList1, FieldList sourceList2, Join join, GroupSource renderer ) throws ReportException
    {
        if( renderer == null )
        {
            BaseUtils.error( "Renderer is null" ); //$NON-NLS-1$
        }
        if( source1 == null )
        {
            BaseUtils.error( "First RowSource is null" ); //$NON-NLS-1$
        }
        if( source2 == null )
        {
            BaseUtils.error( "Second RowSource is null" ); //$NON-NLS-1$
        }

        // resultList is created only if at least one source has a field list; when neither has
        // one, getFieldList returns null.
        if( source1.getFieldList() != null || source2.getFieldList() != null )
        {
            resultList = new DatabaseFieldList();
        }
        if( source1.getFieldList() != null )
        {
            resultList.addAll(source1.getFieldList());
        }
        if( source2.getFieldList() != null )
        {
            resultList.addAll(source2.getFieldList());
        }

        this.renderer = renderer;
        this.first = source1;
        this.second = source2;
        this.join = join;

        // Names come from the FieldList parameters, not from the sources, and keep their order, so
        // a name's position equals the column index used by getObject.
        StringList firstColumns = new StringList( sourceList1.size() );
        for( int i = 0; i < sourceList1.size(); i++ )
        {
            firstColumns.addElement( sourceList1.getField( i ).getName() );
        }
        StringList secondColumns = new StringList( sourceList2.size() );
        for( int i = 0; i < sourceList2.size(); i++ )
        {
            secondColumns.addElement( sourceList2.getField( i ).getName() );
        }
        this.firstColumns = firstColumns;
        this.secondColumns = secondColumns;

        // joinRows must run after the column lists are assigned, because it looks up join columns
        // by name in them.
        joinRows();

        // Replaces the single-row cursor that the last addJoinedRow call handed to the renderer.
        renderer.setRowSource( null );
        BaseUtils.logCheckpoint( "JoinRowSource afterFetchingData" );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFirst()
    {
        return current.isFirst();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isLast()
    {
        return current.isLast();
    }

    /**
     * {@inheritDoc}
     */
    public boolean next()
    {
        return current.next();
    }

    /**
     * {@inheritDoc}
     */
    public boolean previous()
    {
        return current.previous();
    }

    /**
     * {@inheritDoc}
     */
    public void reset()
    {
        current.reset();
    }

    /**
     * {@inheritDoc}
     */
    public void setRow( int row )
    {
        current.setRow( row );
    }

    /**
     * {@inheritDoc}
     */
    public int getRow()
    {
        return current.getRow();
    }

    /**
     * {@inheritDoc}
     */
    public int getRowCount()
    {
        return current.getRowCount();
    }

    /**
     * {@inheritDoc}
     */
    public int getRowIndex()
    {
        return current.getRowIndex();
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue( int column, boolean ifNullIs0 )
    {
        // ifNullIs0 is ignored; null values are returned as stored.
        return getObject( column );
    }

    /**
     * {@inheritDoc}
     */
    public Object getObject( int column )
    {
        return current.getObject( column );
    }

    /**
     * {@inheritDoc}
     */
    public boolean prepareRender() throws ReportException
    {
        if( renderer == null )
        {
            BaseUtils.warning( "Renderer may not have been initialized" ); //$NON-NLS-1$
            return false;
        }
        // Valid only after construction, since current is the result cursor from then on.
        return current.prepareRender();
    }

    /**
     * {@inheritDoc}
     */
    public void setSortColumns( int[] sortColumns )
    {
        current.setSortColumns( sortColumns );
    }

    /**
     * {@inheritDoc}
     */
    public byte getFlags( int column )
    {
        return current.getFlags( column );
    }

    /**
     * {@inheritDoc}
     */
    public int getRowFlags()
    {
        return current.getRowFlags();
    }

    /**
     * {@inheritDoc}
     */
    public void finish() throws ReportException
    {
        current.finish();
    }

    /**
     * Do the join between this two RowSources.
     * @throws ReportException when the values of a join condition can't be compared
     */
    private void joinRows() throws ReportException
    {
        // Both sources start at row 0, because every loop below advances with next() and rewinds
        // with setRow(0).
        first.setRow( 0 );
        second.setRow( 0 );
        // The first source's row count is only an initial capacity hint; the result can be larger
        // or smaller.
        joinedRows = new ArrayList<Object[]>( first.getRowCount() );
        boolean break1 = false;
        try
        {
            // Without a join descriptor the result is the cross product, first source outer,
            // second inner: 2 and 3 rows give 6 rows ordered
            // (f0,s0),(f0,s1),(f0,s2),(f1,s0),(f1,s1),(f1,s2).
            if( join == null )
            {
                // With either side empty the cross product is empty, so break1 makes finishJoin
                // build an empty cursor.
                if( first.getRowCount() == 0 || second.getRowCount() == 0 )
                {
                    break1 = true;
                }
                else
                while( true )
                {
                    addJoinedRow( true, true, false );
                    if( second.next() )
                    {
                        continue;
                    }
                    second.setRow( 0 );
                    if( first.next() )
                    {
                        continue;
                    }
                    break;
                }
            }
            else
            {
                firstIndexes = new int[join.getConditionSourceColumns().length];
                secondIndexes = new int[join.getConditionTargetColumns().length];

                // Join columns are found by the name "alias.column", looked up case-insensitively
                // in the column lists built by the constructor.
                StringBuffer buffer = new StringBuffer( join.getSourceAlias() );
                buffer.append( '.' );
                for( int i = 0; i < firstIndexes.length; i++ )
                {
                    StringBuffer str = new StringBuffer();
                    str.append( buffer );
                    str.append( join.getConditionSourceColumn( i ) );
                    firstIndexes[i] = firstColumns.indexOfIgnoreCase( str.toString() );
                }
                buffer = new StringBuffer( join.getTargetAlias() );
                buffer.append( '.' );
                for( int i = 0; i < secondIndexes.length; i++ )
                {
                    StringBuffer str = new StringBuffer();
                    str.append( buffer );
                    str.append( join.getConditionTargetColumn( i ) );
                    secondIndexes[i] = secondColumns.indexOfIgnoreCase( str.toString() );
                }
                // Inner join: same nested walk as the cross product, but only pairs that satisfy
                // every condition are added.
                if( join.getJoinType() == 21 ) // inner join
                {
                    if( first.getRowCount() == 0 || second.getRowCount() == 0 )
                    {
                        break1 = true;
                    }
                    else
                    while( true )
                    {
                        if( matchesCondition() )
                        {
                            addJoinedRow( true, true, false );
                        }
                        if( second.next() )
                        {
                            continue;
                        }
                        second.setRow( 0 );
                        if( first.next() )
                        {
                            continue;
                        }
                        break;
                    }
                }
                else
                if( join.getJoinType() == 23 ) // left outer join
                {
                    // A left outer join needs only the first source to have rows; an empty second
                    // side is padded by addJoinedRow.
                    if( first.getRowCount() == 0 )
                    {
                        break1 = true;
                    }
                    else
                    while( true )
                    {
                        // noMatch is cleared only when addJoinedRow kept a row, so a pair dropped
                        // as a distinct duplicate does not count as a match.
                        boolean noMatch = true;
                        while( true )
                        {
                            if( matchesCondition() )
                            {
                                if( addJoinedRow( true, true, false ) )
                                {
                                    noMatch = false;
                                }
                            }
                            if( second.next() )
                            {
                                continue;
                            }
                            break;
                        }
                        second.setRow( 0 );
                        if( noMatch )
                        {
                            // The unmatched first row is emitted with null second columns;
                            // discard=true skips the distinct check for this padded row.
                            addJoinedRow( true, false, true );
                        }
                        if( first.next() )
                        {
                            continue;
                        }
                        break;
                    }
                }
                else
                if( join.getJoinType() == 22 ) // right outer join
                {
                    // Right outer join mirrors the left one with the loops swapped, so the result
                    // is grouped by the second source's rows.
                    if( second.getRowCount() == 0 )
                    {
                        break1 = true;
                    }
                    else
                    while( true )
                    {
                        boolean noMatch = true;
                        while( true )
                        {
                            if( matchesCondition() )
                            {
                                if( addJoinedRow( true, true, false ) )
                                {
                                    noMatch = false;
                                }
                            }
                            if( first.next() )
                            {
                                continue;
                            }
                            break;
                        }
                        first.setRow( 0 );
                        if( noMatch )
                        {
                            addJoinedRow( false, true, true );
                        }
                        if( second.next() )
                        {
                            continue;
                        }
                        break;
                    }
                }
                else
                if( join.getJoinType() == 24 ) // full outer join
                {
                    // One flag per second-source row, indexed by the 0-based row that setRow and
                    // getRow use; rows still flagged after the main loop had no match.
                    boolean[] noMatch = new boolean[second.getRowCount()];
                    for( int i = 0; i < noMatch.length; i++ )
                    {
                        noMatch[i] = true;
                    }
                    while( true )
                    {
                        boolean found = false;
                        while( true )
                        {
                            if( matchesCondition() )
                            {
                                if( addJoinedRow( true, true, false ) )
                                {
                                    found = true;
                                    noMatch[second.getRow()] = false;
                                }
                            }
                            if( second.next() )
                            {
                                continue;
                            }
                            break;
                        }
                        second.setRow( 0 );
                        // The row count check keeps an empty first source from producing padded
                        // rows whose columns are all null.
                        if( !found && first.getRowCount() != 0 )
                        {
                            addJoinedRow( true, false, true );
                        }
                        if( first.next() )
                        {
                            continue;
                        }
                        break;
                    }
                    // Second-pass rows come after all first-driven rows, each with null first
                    // columns.
                    for( int i = 0; i < noMatch.length; i++ )
                    {
                        if( noMatch[i] )
                        {
                            second.setRow( i );
                            addJoinedRow( false, true, true );
                        }
                    }
                }
            }
        }
        catch( RowLimitException e )
        {
            // addJoinedRow throws RowLimitException when the renderer is stopped. The exception is
            // caught here and reported through BaseUtils.error instead of propagating.
            BaseUtils.error( "Joining of data failed because the engine was stopped." ); //$NON-NLS-1$
        }

        first.setRow( 0 );
        second.setRow( 0 );
        // Both sources are rewound before finishJoin drops the references to them.
        finishJoin( break1 );
    }

    /**
     * Check if the join condition matches.
     * @return true if the condition matches
     * @throws ReportException when the values of a join condition can't be compared
     */
    private boolean matchesCondition() throws ReportException
    {
        // Conditions are combined with AND: the first failing condition returns false, and an
        // empty condition list matches every pair.
        for( int i = 0; i < firstIndexes.length; i++ )
        {
            Object value1 = first.getObject( firstIndexes[i] );
            Object value2 = second.getObject( secondIndexes[i] );
            // A null on either side never matches, not even for "not equal".
            if( value1 == null || value2 == null )
            {
                return false;
            }
            int result;
            try
            {
                // The sign of the compare result decides each link type. For example, 5 against 3
                // gives a positive result, which passes "greater" and "not equal" and fails "less"
                // and "equal".
                result = FormulaCalendar.compare( value1, value2 );
            }
            catch( Exception e )
            {
                Object[] dataArguments = new Object[] { firstColumns.elementAt( firstIndexes[i] ), secondColumns.elementAt( secondIndexes[i] ) };
                // The comparison failure is rethrown as InvalidDataType, naming the two column
                // names involved.
                throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.InvalidDataType, dataArguments );
            }
            // An unlisted link type applies no test, so that condition counts as satisfied.
            switch( join.getConditionLinkType( i ) )
            {
                case 1: // equal
                    if( result != 0 )
                    {
                        return false;
                    }
                    break;
                case 2: // greater
                    if( result < 1 )
                    {
                        return false;
                    }
                    break;
                case 3: // greater or equal
                    if( result < 0 )
                    {
                        return false;
                    }
                    break;
                case 4: // less
                    if( result > -1 )
                    {
                        return false;
                    }
                    break;
                case 5: // less or equal
                    if( result > 0 )
                    {
                        return false;
                    }
                    break;
                case 6: // not equal
                    if( result == 0 )
                    {
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Add a row for a join.
     * 
     * @param firstEntry <code>true</code> use the first row entry
     * @param secondEntry <code>true</code> use the second row entry
     * @param discard <code>true</code> add the row without checking the renderer for distinct rows
     * @return if the row should be included
     * @throws RowLimitException if the renderer was stopped
     */
    private final boolean addJoinedRow( boolean firstEntry, boolean secondEntry, boolean discard ) throws RowLimitException
    {
        if( renderer.isStopped() )
        {
            throw new RowLimitException();
        }
        // With rows present, the width of the first side is taken from first.getRowIndex(). With
        // no rows it falls back to the column name count, and firstEntry is forced false so that
        // side is filled with nulls.
        int len0 = 0;
        if( first.getRowCount() != 0 )
        {
            len0 = first.getRowIndex();
        }
        else
        {
            if( firstColumns != null )
            {
                len0 = firstColumns.size();
            }
            firstEntry = false;
        }
        int len1 = 0;
        if( second.getRowCount() != 0 )
        {
            len1 = second.getRowIndex();
        }
        else
        {
            if( secondColumns != null )
            {
                len1 = secondColumns.size();
            }
            secondEntry = false;
        }

        // The row is the first side's len0 values followed by the second side's len1 values: with
        // widths 2 and 3, second column x lands at index x+2 of a 5-element row.
        Object[][] row = new Object[1][len0 + len1];
        for( int x = 0; x < len0; x++ )
        {
            if( firstEntry )
            {
                row[0][x] = first.getObject( x );
            }
            else
            {
                row[0][x] = null;
            }
        }
        for( int x = 0; x < len1; x++ )
        {
            if( secondEntry )
            {
                row[0][x + len0] = second.getObject( x );
            }
            else
            {
                row[0][x + len0] = null;
            }
        }

        // The candidate row is wrapped in a one-row cursor and given to the renderer as the
        // current row, so the renderer checks below see this row.
        current = new RowCursor( row, renderer );
        renderer.setRowSource( current );
        renderer.setCurrentRow( 1 );
        if( renderer.hasRowOrder() )
        {
            return true;
        }

        if( !discard )
        {
            // When hasDistinctRows reports true for the row just set, the row is not stored and
            // false is returned; outer joins then treat the pair as unmatched.
            if( renderer.hasDistinctRows() )
            {
                return false;
            }
        }

        joinedRows.add( row[0] );

        return true;
    }

    /**
     * Create the cursor over the joined data and release the sources.
     * 
     * @param break1 <code>true</code> if a required source was empty and no rows were joined
     */
    private void finishJoin( boolean break1 )
    {
        // The index arrays are needed only by matchesCondition during the join.
        firstIndexes = null;
        secondIndexes = null;
        if( !break1 )
        {
            // The local array shadows the field, which is then set to null so the list can be
            // released.
            Object[][] joinedRows = this.joinedRows.toArray( new Object[0][0] );
            this.joinedRows = null;
            if( joinedRows != null && joinedRows.length != 0 )
            {
                BaseUtils.info(
                        "Join data contain " + joinedRows.length + " rows and " + joinedRows[0].length + " columns" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            else
            {
                BaseUtils.info( "Join data is empty!" ); //$NON-NLS-1$
            }
            current = new RowCursor( joinedRows, renderer );
        }
        else
        {
            BaseUtils.info( "Join data is empty!" ); //$NON-NLS-1$
            joinedRows = null;
            // A required source was empty, so an empty cursor is built regardless of what the list
            // holds.
            current = new RowCursor( new Object[0][0], renderer );
        }
        // Clearing the sources makes every later call depend only on current; joinRows cannot run
        // again.
        first = null;
        second = null;
    }

    /**
     * {@inheritDoc}
     */
    public DatabaseFieldList getFieldList()
    {
        // May be null when neither source supplied a field list.
        return resultList;
    }

}

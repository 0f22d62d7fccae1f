package com.inet.report.rowsource;

import com.inet.report.ChartDataSource;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.ReportViewerSupport;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.FieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;

import java.io.Serializable;

/**
 * A RowSource that takes two RowSources of a specified join which is created inside the JoinRowSource.
 * 
 */
public final class JoinRowSource implements RowSource, Serializable
{

    private ChartDataSource renderer;

    private ArrayRowSource delegate;

    private final RowSource first;

    private final RowSource second;

    private final Join join;

    private final boolean preserveOrder;

    private Object[][] joinedRows;

    private final StringList leftColumns;

    private final StringList rightColumns;

    int[] leftKeyIndexes;

    int[] rightKeyIndexes;

    ObjectList joinBuffer;

    /**
     * Creates a new JoinRowSource.
     * 
     * @param rs1 the first RowSource
     * @param rs2 the second RowSource
     * @param rs1Fields the fields of the first RowSource
     * @param rs2Fields the fields of the second RowSource
     * @param join the join between both, or null
     * @param dataSource the renderer
     * @param preserveOrder whether the order of the rows is preserved
     * @throws ReportException if the rows cannot be read
     */
    public JoinRowSource( RowSource rs1, RowSource rs2, FieldList rs1Fields, FieldList rs2Fields, Join join,
            ChartDataSource dataSource, boolean preserveOrder ) throws ReportException
    {
        // The error calls do not stop construction here; a null source fails later when it is
        // used.
        if( dataSource == null )
        {
            ReportViewerSupport.error( "Renderer is null" );
        }
        if( rs1 == null )
        {
            ReportViewerSupport.error( "First RowSource is null" );
        }
        if( rs2 == null )
        {
            ReportViewerSupport.error( "Second RowSource is null" );
        }
        this.renderer = dataSource;
        this.first = rs1;
        this.second = rs2;
        this.join = join;
        this.preserveOrder = preserveOrder;
        StringList first = new StringList( rs1Fields.size() );
        for( int col = 0; col < rs1Fields.size(); col++ )
        {
            first.add( rs1Fields.get( col ).getName() );
        }
        StringList second = new StringList( rs2Fields.size() );
        for( int col = 0; col < rs2Fields.size(); col++ )
        {
            second.add( rs2Fields.get( col ).getName() );
        }
        this.leftColumns = first;
        this.rightColumns = second;
        // The join runs fully in the constructor; afterwards the renderer no longer points to a
        // single-row source and the scratch row is dropped.
        buildJoin();
        dataSource.setRowSource( null );
        joinedRows = null;
        ReportViewerSupport.logMemory( "JoinRowSource afterFetchingData" );
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean isOrderPreserved()
    {
        return preserveOrder;
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean isBeforeFirst()
    {
        return delegate.isBeforeFirst();
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean isAfterLast()
    {
        return delegate.isAfterLast();
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean nextRow()
    {
        return delegate.nextRow();
    }

    /** 
     * {@inheritDoc}
     */
    public final void reset()
    {
        delegate.reset();
    }

    /** 
     * {@inheritDoc}
     */
    public final void moveTo( int row )
    {
        delegate.moveTo( row );
    }

    /** 
     * {@inheritDoc}
     */
    public final int getCurrentRow()
    {
        return delegate.getCurrentRow();
    }

    /** 
     * {@inheritDoc}
     */
    public final int getRowCount()
    {
        return delegate.getRowCount();
    }

    /** 
     * {@inheritDoc}
     */
    public final int getColumnCount()
    {
        return delegate.getColumnCount();
    }

    /** 
     * {@inheritDoc}
     */
    public final Object getValue( int column, boolean saveValue ) throws ReportException
    {
        return delegate.getValue( column, saveValue );
    }

    /** 
     * {@inheritDoc}
     */
    public final boolean processRow() throws ReportException
    {
        if( renderer == null )
        {
            ReportViewerSupport.warning( "Renderer may not have been initialized" );
            return false;
        }
        return delegate.processRow();
    }

    /** 
     * {@inheritDoc}
     */
    public final void setFilter( IntList filter )
    {
        delegate.setFilter( filter );
    }

    /** 
     * {@inheritDoc}
     */
    public final byte getRowStatus( int index )
    {
        return delegate.getRowStatus( index );
    }

    /** 
     * {@inheritDoc}
     */
    public final int getLevel()
    {
        return delegate.getLevel();
    }

    /** 
     * {@inheritDoc}
     */
    public final void close() throws ReportException
    {
        delegate.close();
    }

    private void buildJoin() throws ReportException
    {
        // init
        first.moveTo(0);
        second.moveTo(0);
        // The start capacity uses the left row count only.
        joinBuffer = new ObjectList(first.getRowCount());
        boolean b = false;
        // no join condition: every row of the first is combined with every row of the second
        if( join == null )
        {
            // Without a join condition this builds the cross product, e.g. 3 left rows and 4 right
            // rows give up to 12 joined rows, each checked by the renderer.
            if( first.getRowCount() == 0 || second.getRowCount() == 0 )
            {
                // 0 rows in first or second RowSource
                b = true;
            }
            else
            {
                while( true )
                {
                    buildCursor( true, true, false );
                    // The right source runs fastest; when it is exhausted it is rewound and the
                    // left source advances.
                    if( !second.nextRow() )
                    {
                        second.moveTo( 0 );
                        if( !first.nextRow() )
                        {
                            break;
                        }
                    }
                }
            }
            first.moveTo( 0 );
            second.moveTo( 0 );

            finishJoin( b );
            return;
        }
        // find the columns for the join condition
        leftKeyIndexes = new int[join.getConditionSourceColumns().length];
        rightKeyIndexes = new int[join.getConditionTargetColumns().length];
        StringBuffer sb = new StringBuffer( join.getSourceAlias() );
        sb.append( '.' );
        for( int i = 0; i < leftKeyIndexes.length; i++ )
        {
            StringBuffer sb2 = new StringBuffer();
            sb2.append( sb );
            sb2.append( join.getConditionSourceColumn( i ) );
            leftKeyIndexes[i] = leftColumns.indexOf( sb2.toString() );
        }
        sb = new StringBuffer( join.getTargetAlias() );
        sb.append( '.' );
        for( int i = 0; i < rightKeyIndexes.length; i++ )
        {
            StringBuffer sb2 = new StringBuffer();
            sb2.append( sb );
            sb2.append( join.getConditionTargetColumn( i ) );
            rightKeyIndexes[i] = rightColumns.indexOf( sb2.toString() );
        }

        // check the join types
        if( join.getJoinType() == 21 )
        {
            // inner join
            if( first.getRowCount() == 0 || second.getRowCount() == 0 )
            {
                // 0 rows in first or second RowSource
                b = true;
            }
            else
            {
                while( true )
                {
                    if( conditionsMatch() )
                    {
                        buildCursor( true, true, false );
                    }
                    if( !second.nextRow() )
                    {
                        second.moveTo( 0 );
                        if( !first.nextRow() )
                        {
                            break;
                        }
                    }
                }
            }
        }
        else if( join.getJoinType() == 23 )
        {
            // left outer join: every row of the first RowSource is kept
            if( first.getRowCount() == 0 )
            {
                // 0 rows in first RowSource
                b = true;
            }
            else
            {
                while( true )
                {
                    // A left row that no right row matches, or whose matches were all rejected, is
                    // still added alone with null values on the right.
                    boolean noFound = true;
                    do
                    {
                        if( conditionsMatch() )
                        {
                            if( buildCursor( true, true, false ) )
                            {
                                noFound = false;
                            }
                        }
                    }
                    while( second.nextRow() );
                    // The right source is rewound before the next left row is scanned.
                    second.moveTo( 0 );
                    if( noFound )
                    {
                        // nothing was found, so we add the left side alone
                        buildCursor( true, false, true );
                    }
                    if( !first.nextRow() )
                    {
                        break;
                    }
                }
            }
        }
        else if( join.getJoinType() == 22 )
        {
            // right outer join: every row of the second RowSource is kept
            if( second.getRowCount() == 0 )
            {
                // 0 rows in second RowSource
                b = true;
            }
            else
            {
                while( true )
                {
                    // Mirrors the left outer join with the roles swapped, so the left source is
                    // the inner loop here.
                    boolean noFound = true;
                    do
                    {
                        if( conditionsMatch() )
                        {
                            if( buildCursor( true, true, false ) )
                            {
                                noFound = false;
                            }
                        }
                    }
                    while( first.nextRow() );
                    first.moveTo( 0 );
                    if( noFound )
                    {
                        // nothing was found, so we add the right side alone
                        buildCursor( false, true, true );
                    }
                    if( !second.nextRow() )
                    {
                        break;
                    }
                }
            }
        }
        else if( join.getJoinType() == 24 )
        {
            // full outer join..
            boolean[] rightFound = new boolean[second.getRowCount()];
            for( int i = 0; i < rightFound.length; i++ )
            {
                rightFound[i] = true;
            }
            while( true )
            {
                boolean noFound = true;
                do
                {
                    if( conditionsMatch() )
                    {
                        if( buildCursor( true, true, false ) )
                        {
                            noFound = false;
                            rightFound[second.getCurrentRow()] = false;
                        }
                    }
                }
                while( second.nextRow() );
                second.moveTo( 0 );
                // With an empty left source only the unmatched right rows are added.
                if( noFound && first.getRowCount() != 0 )
                {
                    // nothing was found, so we add the left side alone
                    buildCursor( true, false, true );
                }
                if( !first.nextRow() )
                {
                    break;
                }
            }
            // the rows of the right side without a match are added alone
            for( int i = 0; i < rightFound.length; i++ )
            {
                if( rightFound[i] )
                {
                    // Unmatched right rows are added after all left rows, so they come last in the
                    // result.
                    second.moveTo( i );
                    buildCursor( false, true, true );
                }
            }
        }
        first.moveTo( 0 );
        second.moveTo( 0 );

        finishJoin( b );
    }

    private boolean conditionsMatch() throws ReportException
    {
        for( int i = 0; i < leftKeyIndexes.length; i++ )
        {
            Object value1 = first.getValue( leftKeyIndexes[i], false );
            Object value2 = second.getValue( rightKeyIndexes[i], false );
            // A null on either side never matches, for any link type.
            if( value1 == null || value2 == null )
            {
                return false;
            }
            int result = 0;
            try
            {
                // If the comparison throws, the error is reported and result stays 0, so the
                // values then count as equal.
                result = FormulaErrors.compare( value1, value2 );
            }
            catch( Exception ex )
            {
                renderer.reportError( "Cannot compare " + leftColumns.get( leftKeyIndexes[i] ) + " and "
                        + rightColumns.get( rightKeyIndexes[i] ), ex );
            }
            switch( join.getConditionLinkType( i ) )
            {
                case 1:
                    // equal
                    if( result != 0 )
                    {
                        return false;
                    }
                    break;
                case 2:
                    // greater
                    if( result < 1 )
                    {
                        return false;
                    }
                    break;
                case 3:
                    // greater or equal
                    if( result < 0 )
                    {
                        return false;
                    }
                    break;
                case 4:
                    // less
                    if( result > -1 )
                    {
                        return false;
                    }
                    break;
                case 5:
                    // less or equal
                    if( result > 0 )
                    {
                        return false;
                    }
                    break;
                case 6:
                    // not equal
                    if( result == 0 )
                    {
                        return false;
                    }
                    break;
                // An unknown link type does not restrict the match.
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Creates a joined row and adds it to the join buffer if the renderer accepts it.
     * 
     * @param leftRow
     *            if true, the values of the current row of the left source are used, else null values
     * @param rightRow
     *            if true, the values of the current row of the right source are used, else null values
     * @param discard
     *            if true, the row is added even if the renderer rejects it
     * @return false if the row was rejected and not added, else true
     * @throws ReportException if a value cannot be read
     */
    private final boolean buildCursor( boolean leftRow, boolean rightRow, boolean discard ) throws ReportException
    {
        int leftColumnCount = 0;
        // An empty source still adds its column count from the field names, with nulls only, so
        // every joined row keeps the full width.
        if( first.getRowCount() != 0 )
        {
            leftColumnCount = first.getColumnCount();
        }
        else
        {
            if( leftColumns != null )
            {
                leftColumnCount = leftColumns.size();
            }
            leftRow = false;
        }
        int rightColumnCount = 0;
        if( second.getRowCount() != 0 )
        {
            rightColumnCount = second.getColumnCount();
        }
        else
        {
            if( rightColumns != null )
            {
                rightColumnCount = rightColumns.size();
            }
            rightRow = false;
        }
        // The left columns come first, then the right columns at offset leftColumnCount; 3 left
        // and 2 right columns give indexes 0 to 4.
        joinedRows = new Object[1][leftColumnCount + rightColumnCount];
        for( int i = 0; i < leftColumnCount; i++ )
        {
            if( leftRow )
            {
                joinedRows[0][i] = first.getValue( i, false );
            }
            else
            {
                // no row of the left source, so we add null values
                joinedRows[0][i] = null;
            }
        }
        for( int i = 0; i < rightColumnCount; i++ )
        {
            if( rightRow )
            {
                joinedRows[0][i + leftColumnCount] = second.getValue( i, false );
            }
            else
            {
                // no row of the right source, so we add null values
                joinedRows[0][i + leftColumnCount] = null;
            }
        }
        // the renderer checks the joined row with a RowSource of this single row
        delegate = new ArrayRowSource( joinedRows, renderer );
        // The renderer evaluates the record through a one-row source, which is why delegate is
        // replaced for each candidate row.
        renderer.setRowSource( delegate );
        renderer.fetchRecord( 1 );
        // A discarded record is not added but still counts as accepted, so an outer join adds no
        // null-filled row for it.
        if( renderer.isRecordDiscarded() )
        {
            return true;
        }

        // With discard set, the row is kept even when the renderer rejects it; this is how the
        // unmatched rows of outer joins are kept.
        if( discard || !renderer.isRecordRejected() )
        {
            joinBuffer.add( (Object)joinedRows[0] );
            return true;
        }
        return false;
    }

    private void finishJoin( boolean empty )
    {
        // The key indexes and the buffer are only needed while building and are released here.
        leftKeyIndexes = null;
        rightKeyIndexes = null;
        // create the output row source
        if( !empty )
        {
            // The rows keep the order in which they were added to the buffer.
            Object[][] array = new Object[joinBuffer.size()][];
            for( int i = 0; i < array.length; i++ )
            {
                array[i] = (Object[])joinBuffer.get( i );
            }
            joinBuffer = null;
            if( array.length != 0 )
            {
                ReportViewerSupport.info( (Object)("Join data contain " + array.length + " rows and " + array[0].length + " columns"));
            }
            else
            {
                ReportViewerSupport.info( (Object)"Join data is empty!" );
            }
            delegate = new ArrayRowSource( array, renderer, preserveOrder );
        }
        else
        {
            ReportViewerSupport.info( (Object)"Join data is empty!" );
            joinBuffer = null;
            delegate = new ArrayRowSource( new Object[0][0], renderer, preserveOrder );
        }
    }

}

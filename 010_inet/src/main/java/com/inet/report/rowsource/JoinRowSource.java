package com.inet.report.rowsource;

import com.inet.lib.list.StringList;
import com.inet.report.BaseUtils;
import com.inet.report.Field;
import com.inet.report.Join;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportSettings;
import com.inet.report.formula.FormulaCalendarUtil;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rowsource for joining two other rowsources.
 *
 */
public class JoinRowSource implements RowSource, Serializable
{
	/**
	 * The renderer.
	 */
	private ReportSettings renderer;

	/**
	 * The current rows.
	 */
	private ArrayRowSource currentRows;

	/**
	 * The rowsources to join.
	 */
	private RowSource firstSource, secondSource;

	/**
	 * The join definitions.
	 */
	private final Join join;

	/**
	 * The column names of the first rowsource.
	 */
	private final StringList firstColumns;

	/**
	 * The column names of the second rowsource.
	 */
	private final StringList secondColumns;

	/**
	 * The field information.
	 */
	private DatabaseFieldList fieldInfo;

	/**
	 * The index of the join columns of the first row source.
	 */
	private int firstJoinColumns[];

	/**
	 * The index of the join columns of the second row source.
	 */
	private int secondJoinColumns[];

	/**
	 * The joined rows.
	 */
	private ArrayList<Object[]> joinedRows;

	/**
	 * Is the renderer streamed.
	 */
	private boolean streamed;

	/**
	 * Create an instance of a join table rowsource from two existing rowsources.
	 *
	 * @param firstSource The first rowsource.
	 * @param secondSource The second rowsource.
	 * @param firstFields The fields of the first source.
	 * @param secondFields The fields of the second source.
	 * @param join The join definition.
	 * @param renderer The renderer.
	 */
	public JoinRowSource( RowSource firstSource, RowSource secondSource, List<Field> firstFields, List<Field> secondFields, Join join, ReportSettings renderer )
					throws ReportException
	{
		// check the parameters
		if( renderer == null )
		{
			throw new IllegalArgumentException( "Renderer is null" );
		}
		if( firstSource == null )
		{
			throw new IllegalArgumentException( "First RowSource is null" );
		}
		if( secondSource == null )
		{
			throw new IllegalArgumentException( "Second RowSource is null" );
		}
		// fieldInfo stays null only when neither source has field information. Otherwise it holds
		// the first source's fields followed by the second's.
		if( firstSource.getFieldInfo() != null || secondSource.getFieldInfo() != null )
		{
			fieldInfo = new DatabaseFieldList();
		}
		if( firstSource.getFieldInfo() != null )
		{
			fieldInfo.add( firstSource.getFieldInfo() );
		}
		if( secondSource.getFieldInfo() != null )
		{
			fieldInfo.add( secondSource.getFieldInfo() );
		}
		this.renderer = renderer;
		this.firstSource = firstSource;
		this.secondSource = secondSource;
		this.join = join;
		streamed = renderer.isStreamed();
		StringList first = new StringList( firstFields.size() );
		for( int i = 0; i < firstFields.size(); i++ )
		{
			first.addElement( firstFields.get( i ).getName() );
		}
		StringList second = new StringList( secondFields.size() );
		for( int i = 0; i < secondFields.size(); i++ )
		{
			second.addElement( secondFields.get( i ).getName() );
		}
		this.firstColumns = first;
		this.secondColumns = second;
		// The constructor joins all data right away and drops references to both sources.
		// Afterwards every RowSource call goes to currentRows.
		joinData();
		// joinData points the renderer at temporary one-row sources. Clearing it here keeps it
		// from pointing at the last one.
		this.renderer.setRowSource( null );
		BaseUtils.logStage( "JoinRowSource afterFetchingData" );
	}

	@Override
    public boolean isFirst()
	{
		return currentRows.isFirst();
	}

	@Override
    public boolean isLast()
	{
		return currentRows.isLast();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#next()
	 */
	@Override
    public boolean next()
	{
		return currentRows.next();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#previous()
	 */
	@Override
    public boolean previous()
	{
		return currentRows.previous();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#moveToLast()
	 */
	@Override
    public void moveToLast()
	{
		currentRows.moveToLast();
	}

	/**
	 * @see RowSource#moveTo(int)
	 */
	@Override
    public void moveTo( int row )
	{
		currentRows.moveTo( row );
	}

	@Override
    public int getRowIndex()
	{
		return currentRows.getRowIndex();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getRowCount()
	 */
	@Override
    public int getRowCount()
	{
		return currentRows.getRowCount();
	}

	/**
	 * @see RowSource#getColumnCount()
	 */
	@Override
    public int getColumnCount()
	{
		return currentRows.getColumnCount();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getObject(int)
	 */
	@Override
    public Object getObject( int column )
	{
		return currentRows.getObject( column );
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#initialize()
	 */
	@Override
    public boolean initialize() throws ReportException
	{
		// check the renderer
		if( renderer == null )
		{
			BaseUtils.warning( "Renderer may not have been initialized" );
			return false;
		}
		return currentRows.initialize();
	}

	/**
	 * Sets an integer array with the column numbers of the sort fields. The column numbers are beginning at zero for the
	 * first column.
	 *
	 * @see com.inet.report.rowsource.RowSource#setSortFields(int[])
	 */
	@Override
    public void setSortFields( int[] sortFields )
	{
		currentRows.setSortFields( sortFields );
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#getFieldType(int)
	 */
	@Override
    public byte getFieldType( int column )
	{
		return currentRows.getFieldType( column );
	}

	/**
	 * @see RowSource#getFieldCount()
	 */
	@Override
    public int getFieldCount()
	{
		return currentRows.getFieldCount();
	}

	/**
	 * @see com.inet.report.rowsource.RowSource#loadData()
	 */
	@Override
    public void loadData() throws ReportException
	{
		currentRows.loadData();
	}

	/**
	 * Joins the data according to the join conditions.
	 *
	 * @throws ReportException If the join was not successful.
	 */
	@SuppressWarnings("boxing")
	private void joinData() throws ReportException
	{
		// Be sure we are both at row one
		firstSource.moveTo( 0 );
		// All join loops expect both cursors at row 0 and step forward with next().
		secondSource.moveTo( 0 );

		// Join the rowsources
		joinedRows = new ArrayList<Object[]>( firstSource.getRowCount() );
		boolean zeroData = false;
		try
		{
			// A cross join produces every pairing. The second source is the inner loop, restarting
			// at row 0 after each first row.
			if( join == null ) // cross join
			{
				if( firstSource.getRowCount() == 0 || secondSource.getRowCount() == 0 )
				{
					zeroData = true;
				}
				else
				{
					while( true )
					{
						addJoinedRow( true, true, false );
						if( !secondSource.next() )
						{
							secondSource.moveTo( 0 );
							if( !firstSource.next() )
								break;
						}
					}
				}
			}
			else // normal join between table1 and table2 on tabel1.column1 = table2.column1
			{
				// Prepare the index of the join columns
				firstJoinColumns = new int[join.getConditionSourceColumns().length];
				secondJoinColumns = new int[join.getConditionTargetColumns().length];

				StringBuilder prefix = new StringBuilder( join.getSourceAlias() );
				prefix.append( '.' );
				for( int i = 0; i < firstJoinColumns.length; i++ )
				{
					StringBuilder fullColumnName = new StringBuilder();
					fullColumnName.append( prefix );
					fullColumnName.append( join.getConditionSourceColumn( i ) );

					// Join columns are found by a case-insensitive "alias.column" lookup in the
					// field names. A name that is not found gives -1.
					firstJoinColumns[i] = firstColumns.indexOfIgnoreCase( fullColumnName.toString() );
				}

				prefix = new StringBuilder( join.getTargetAlias() );
				prefix.append( '.' );
				for( int i = 0; i < secondJoinColumns.length; i++ )
				{
					StringBuilder fullColumnName = new StringBuilder();
					fullColumnName.append( prefix );
					fullColumnName.append( join.getConditionTargetColumn( i ) );

					secondJoinColumns[i] = secondColumns.indexOfIgnoreCase( fullColumnName.toString() );
				}

				// Perform the join
				if( join.getJoinType() == 21 ) // inner join
				{
					if( firstSource.getRowCount() == 0 || secondSource.getRowCount() == 0 )
					{
						zeroData = true;
					}
					else
					{
						while( true )
						{
							if( matchesJoinCondition() ) { // We have a match!
								// Match found
								addJoinedRow( true, true, false );
							}

							if( !secondSource.next() )
							{
								secondSource.moveTo( 0 );
								if( !firstSource.next() )
									break;
							}
						}
					}
				}
				else if( join.getJoinType() == 23 ) // left outer join
				{
					// A left outer join keeps every first-source row. It only needs that source to
					// have rows; an empty second source yields rows padded with nulls.
					if( firstSource.getRowCount() == 0 )
						zeroData = true;
					else
					{
						while( true )
						{
							// Here "match" is true while no match has been accepted yet. True
							// means the unmatched row must still be added.
							boolean match = true;
							// Check every row of the second rowsource
							while( true )
							{
								if( matchesJoinCondition() ) { // We have a match!
									// Match found
									if( addJoinedRow( true, true, false ) )
										match = false; // Tag this row as matched
								}

								if( !secondSource.next() )
									break; // End of rows reached
							}
							// Move to row one of the second rowsource again
							secondSource.moveTo( 0 );
							// Add the row without a match
							if( match == true )
							{
								addJoinedRow( true, false, true );
							}

							// Go to the next row of the first rowsource
							if( !firstSource.next() )
								break; // End of rows reached
						}
					}
				}
				else if( join.getJoinType() == 22 ) // right outer join
				{
					// This mirrors the left join with the loops swapped: the first source is
					// scanned for each second-source row.
					if( secondSource.getRowCount() == 0 )
						zeroData = true;
					else
					{
						while( true )
						{
							boolean match = true;
							// Check every row of the first rowsource
							while( true )
							{
								if( matchesJoinCondition() ) { // We have a match!
									// Match found
									if( addJoinedRow( true, true, false ) )
										match = false; // Tag this row as matched
								}

								if( !firstSource.next() )
									break; // End of rows reached
							}
							// Move to row one of the first rowsource again
							firstSource.moveTo( 0 );

							// Add the row without a match
							if( match == true )
							{
								addJoinedRow( false, true, true );
							}

							if( !secondSource.next() )
								break; // End of rows reached
						}
					}
				}
				else if( join.getJoinType() == 24 ) // full outer join
				{
					// Track which rows of the second rowsource had no match

					boolean[] previousMatch = new boolean[secondSource.getRowCount()];
					// True marks a second-source row that no first-source row matched yet. Those
					// rows are added with nulls after the main loop.
					for( int i = 0; i < previousMatch.length; i++ )
						previousMatch[i] = true; // Tag all rows as insert rows

					while( true )
					{
						boolean match = true;
						// Check every row of the second rowsource
						while( true )
						{
							if( matchesJoinCondition() ) { // We have a match!
								// Match found
								if( addJoinedRow( true, true, false ) )
								{
									match = false; // Tag this row as not a insert row
									// The index works because matched flags are tracked by the
									// second source's cursor position inside the inner loop.
									previousMatch[secondSource.getRowIndex()] = false;
								}
							}

							if( !secondSource.next() )
								break; // End of rows reached
						}
						// Move to row one of the second rowsource again
						secondSource.moveTo( 0 );
						// Add the row without a match
						if( match == true && firstSource.getRowCount() != 0 )
						{
							// An empty first source must not produce null-only rows here. Its
							// unmatched second rows are still added by the final loop.
							addJoinedRow( true, false, true );
						}

						// Go to the next row of the first rowsource
						if( !firstSource.next() )
							break; // End of rows reached
					}

					// Now we handle all insert rows
					for( int i = 0; i < previousMatch.length; i++ )
					{
						if( previousMatch[i] )
						{
							secondSource.moveTo( i );
							addJoinedRow( false, true, true );
						}
					}
				}
			}
		}
		catch( StopException e )
		{
			// the engine was stopped, finish with the rows joined so far
			BaseUtils.error( "Joining of data failed because the engine was stopped." );
		}

		// Move to row one again
		firstSource.moveTo( 0 );
		// Cursors are reset even after a stop, so the partial result is built from a known state.
		secondSource.moveTo( 0 );
		// Create a new virtual ArrayRowSource from the results of the join
		finishJoin( zeroData );
	}

	/**
	 * Test if the current row of the source and target accomplish the join conditions.
	 *
	 * @return true if the join conditions are accomplished.
	 * @throws ReportException if an incompatible datatypes are in the join condition.
	 */
	private boolean matchesJoinCondition() throws ReportException
	{
		for( int i = 0; i < this.firstJoinColumns.length; i++ )
		{
			Object sourceValue = firstSource.getObject( firstJoinColumns[i] );
			Object targetValue = secondSource.getObject( secondJoinColumns[i] );
			// A null on either side never matches, whatever the link type.
			if( sourceValue == null || targetValue == null )
				return false;
			int checkResult;
			try
			{
				checkResult = FormulaCalendarUtil.compare( sourceValue, targetValue );
			}
			catch( Exception e )
			{
				// A failed comparison is reported with both column names, for example two columns
				// whose types cannot be compared.
				Object[] columnNames = { firstColumns.elementAt( firstJoinColumns[i] ), secondColumns.elementAt( secondJoinColumns[i] ) };
				throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.InvalidDataType, columnNames );
			}
			switch( join.getConditionLinkType( i ) )
			{
				case 1: // equal
					if( checkResult != 0 )
						return false;
					break;
				case 6: // not equal
					if( checkResult == 0 )
						return false;
					break;
				case 2: // greater
					// The checks treat any positive result as greater and any negative as smaller.
					// For example, checkResult 1 passes "greater" and fails "smaller or equal".
					if( checkResult < 1 )
						return false;
					break;
				case 4: // smaller
					if( checkResult > -1 )
						return false;
					break;
				case 5: // smaller or equal
					if( checkResult > 0 )
						return false;
					break;
				case 3: // greater or equal
					if( checkResult < 0 )
						return false;
					break;
				// Unknown link types do not restrict the match.
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Adds the joined row that is currently in the two rowsources to the virtual data.
	 *
	 * @param firstSet Flag to mark if the first row shall be added.
	 * @param secondSet Flag to mark if the second row shall be added.
	 * @param outer Flag to mark if outer rows shall be allowed.
	 * @return true if the row was accepted, false if it was not added.
	 */
	private final boolean addJoinedRow( boolean firstSet, boolean secondSet, boolean outer ) throws StopException
	{
		if( renderer.isStopped() )
		{
			throw new StopException();
		}
		int firstWidth = 0;
		// An empty source still adds its full width as null columns, so every joined row has
		// firstWidth + secondWidth cells.
		if( firstSource.getRowCount() != 0 )
			firstWidth = firstSource.getColumnCount();
		else
		{
			if( firstColumns != null )
				firstWidth = firstColumns.size();
			firstSet = false;
		}
		int secondWidth = 0;
		if( secondSource.getRowCount() != 0 )
			secondWidth = secondSource.getColumnCount();
		else
		{
			if( secondColumns != null )
				secondWidth = secondColumns.size();
			secondSet = false;
		}

		Object[][] rows = new Object[1][firstWidth + secondWidth];

		for( int i = 0; i < firstWidth; i++ )
		{
			if( firstSet )
				rows[0][i] = firstSource.getObject( i );
			else
				rows[0][i] = null;
		}
		for( int i = 0; i < secondWidth; i++ )
		{
			if( secondSet )
				rows[0][i + firstWidth] = secondSource.getObject( i );
			else
				rows[0][i + firstWidth] = null;
		}

		// Each candidate row is exposed to the renderer as a one-row source, so renderer checks
		// such as the record limit see it as row 1.
		currentRows = new ArrayRowSource( rows, renderer );
		renderer.setRowSource( currentRows );
		renderer.moveTo( 1 );

		// In streaming mode the row is handed to the renderer and not kept, so joinedRows stays
		// empty.
		if( streamed && renderer.canStream() )
			return true;
		// Outer (unmatched) rows are kept even after the record limit is reached. Matched rows are
		// dropped and reported as not accepted.
		if( !outer && renderer.isLimitReached() )
			return false;
		// data is saved so this counts!
		joinedRows.add( rows[0] );
		return true;
	}

	/**
	 * Create a virtual ArrayRowSource from the joined rows.
	 *
	 * @param zeroData true if the join creates no rows.
	 */
	private void finishJoin( boolean zeroData )
	{
		firstJoinColumns = null;
		secondJoinColumns = null;
		if( !zeroData )
		{
			// The list is released right after the copy to free memory, because the array now
			// holds all rows.
			Object[][] bigTable = (Object[][])joinedRows.toArray( new Object[0][0] );
		  joinedRows = null;
			if( bigTable == null || bigTable.length == 0 )
				BaseUtils.info( "Join data is empty!" );
			else
				BaseUtils.info( "Join data contain " + bigTable.length + " rows and " + bigTable[0].length + " columns" );
			currentRows = new ArrayRowSource( bigTable, renderer );
		}
		else // zeroData
		{
			BaseUtils.info( "Join data is empty!" );
			joinedRows = null;
			currentRows = new ArrayRowSource( new Object[0][0], renderer );
		}
		// The sources are dropped once joined, so close() after construction closes nothing.
		firstSource = null;
		secondSource = null;
	}

	@Override
	public DatabaseFieldList getFieldInfo()
	{
		return fieldInfo;
	}

	/**
	 * Close all intern resources.
	 */
	@Override
	public void close(){
		if( firstSource != null )
			firstSource.close();
		if( secondSource != null )
			secondSource.close();
	}
}

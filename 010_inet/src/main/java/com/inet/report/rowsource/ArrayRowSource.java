/*
 * Holds report data as an in-memory array of rows and serves it through the rowIndex cursor, which
 * the renderer reads back through getObject. load walks the rows once. It drops rows the renderer
 * filters and, when sort fields are used, rows whose sort values repeat a kept row, and it records
 * a group-break value for each kept row; storeRows then compacts the array and turns those values
 * into one byte per row. applySortMap later reorders the rows: with groups, createSortMap files
 * rows into nested maps keyed by group value, which are pruned, sorted and flattened by
 * buildGroups; without groups the rows are merge-sorted directly. Rows are moved, not copied, so
 * each slot is nulled once taken, and removedCount must equal the dropped rows for the size check
 * in storeRows.
 */
package com.inet.report.rowsource;

import com.inet.lib.list.IntList;
import com.inet.report.BaseUtils;
import com.inet.report.GroupTreeNode;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.ReportSettings;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A RowSource implementation mapped to an Java SE array
 */
public class ArrayRowSource extends AbstractRowSource {

	/**
	 * the rows in this {@link RowSource}
	 */
	private Object[][] rows;

	/**
	 * number of rows removed by grouping, sorting and filtering
	 */
	private int removedCount;

	/**
	 * Creates an empty RowSource.
	 */
	public ArrayRowSource() {
		this.rows = new Object[0][0];
		// With lastRow at -1, next() tests 0 < -1 and returns false on the first call.
		this.lastRow = -1;
		rowIndex = 0;
		fieldTypes = new byte[0];
	}

	/**
	 * Creates a RowSource for the given data.
	 * 
	 * @param source
	 *            the datasource
	 * @param renderer
	 *            the renderer
	 */
	public ArrayRowSource( Object[][] source, ReportSettings renderer ) {
		// The array is only adopted when it has at least one row and its first row is not null;
		// getFieldCount reads the column count from that first row.
		if( source != null && source.length > 0 && source[0] != null ) {
			this.rows = source;
		} else {
			this.rows = new Object[0][0];
		}
		lastRow = rows.length - 1;
		this.renderer = renderer;
		rowIndex = 0;
		fieldTypes = new byte[0];
		sorted = renderer.isSorted();
		useSortFields = renderer.isUseSortFields();
		try {
			// Null cells are replaced in place in the caller's array with a default picked by the
			// column type code: zero, Boolean.FALSE, an empty string or an empty byte array. Other
			// type codes keep null. A ReportException from the settings lookup leaves every null
			// as it is.
			if( renderer.getEngine().getReportProperties().isConvertNullValuesToDefault() ) {
				for( Object[] row : rows ) {
					for( int i = 0; i < row.length; i++ ) {
						if( row[i] == null ) {
							switch( renderer.getColumnType( i ) ) {
								case 6:
									row[i] = 0;
									break;
								case 7:
									row[i] = 0;
									break;
								case 8:
									row[i] = Boolean.FALSE;
									break;
								case 11:
									row[i] = "";
									break;
								case 14:
									row[i] = new byte[0];
									break;
								default:
									break;
							}
						}
					}
				}
			}
		} catch( ReportException e ) {
			// ignore
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean next() {
		// Post-increment: the cursor always advances, and the result tells whether the old index
		// was below lastRow. With lastRow 2 and rowIndex 2 it returns false and leaves rowIndex at
		// 3.
		return rowIndex++ < lastRow;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean previous() {
		// At rowIndex 0 this returns false and still moves the cursor to -1.
		return 0 < rowIndex--;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void seek( int pos ) {
		rowIndex = pos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFieldCount() {
		if( rows.length == 0 || rows[0] == null ) {
			return 0;
		}
		return rows[0].length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowCount() {
		return rows.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getObject( int column ) {
		// An out-of-range cursor or column yields null instead of an exception, so the renderer
		// can read past the data.
		if( rowIndex < 0 || rowIndex >= rows.length ) {
			return null;
		}
		Object[] data = rows[rowIndex];
		if( column < 0 || column >= data.length ) {
			return null;
		}
		return data[column];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HashMap<Object, Object> createSortMap() throws ReportException {
		// Without groups, applySortMap takes the flat sort path.
		if( groupCount == 0 ) {
			return null;
		}
		HashMap<Object, Object> hashmap = new HashMap<Object, Object>();
		rowIndex = 0;
		do {
			if( renderer.isStopped() ) {
				throw new StopException();
			}
			// A filtered row is dropped here; continue in a do-while jumps to the next() test, so
			// the row is still consumed.
			if( sorted && renderer.isRowFiltered() ) {
				markRemoved( rowIndex );
				continue;
			}
			HashMap<Object, Object> hashmap2 = hashmap;
			int i;
			for( i = 0; i < groupCount; i++ ) {
				// The row is filed one level per group into nested maps, with a row list at the
				// last level. For two groups with keys A then B the result is {A: {B: [row]}}.
				Object groupKey = renderer.getGroupValue( false, i );
				// A null key under group option 3, or under option 4 when null groups are removed,
				// drops the row. Maps already created for earlier levels can stay empty, so
				// filtered makes applySortMap prune them.
				if( groupKey == null &&
					( renderer.getGroupOption( i ) == 3 || renderer.getGroupOption( i ) == 4 && renderer.isRemoveNullGroups() ) ) {
					removedCount++;
					filtered = true;
					break;
				}
				Object sortKey = hashmap2.get( groupKey );
				if( sortKey != null ) {
					if( sortKey instanceof ArrayList<?> ) {
						@SuppressWarnings("unchecked")
						ArrayList<Object[]> rows = (ArrayList<Object[]>)sortKey;
						// With sort fields in use, a row whose sort values equal a row already in
						// the same leaf list is dropped as a duplicate.
						if( useSortFields && matchesAny( rowIndex, rows ) ) {
							removedCount++;
							break;
						}
						rows.add( this.rows[rowIndex] );
						break;
					} else {
						@SuppressWarnings("unchecked")
						HashMap<Object, Object> hashmap3 = (HashMap<Object, Object>)sortKey;
						hashmap2 = hashmap3;
					}
					continue;
				}
				if( i == groupCount - 1 ) {
					ArrayList<Object[]> rows = new ArrayList<Object[]>( 1 );
					rows.add( this.rows[rowIndex] );
					hashmap2.put( groupKey, rows );
					break;
				}
				HashMap<Object, Object> hashmap3 = new HashMap<Object, Object>();
				hashmap2.put( groupKey, hashmap3 );
				hashmap2 = hashmap3;
			}

			// remove the data form the rowsource
			this.rows[rowIndex] = null;
		} while( next() );
		rowIndex = 0;
		return hashmap;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void applySortMap( HashMap<Object, Object> sortmap ) throws ReportException {
		rowIndex = 0;
		if( sortmap != null ) {
			// Prune only when a null group key left maps that may be empty.
			if( filtered ) {
				pruneGroups( sortmap );
			}
			if( sortFieldCount != 0 ) {
				sortGroups( sortmap );
			}
			ArrayList<Object[]> rows = new ArrayList<Object[]>();
			// buildGroups writes the sorted rows back into this.rows and fills the list, which
			// storeRows then checks against the array size.
			buildGroups( sortmap, null, -1, null, rows );
			storeRows( rows );
			sortmap.clear();
		} else {
			// Without groups, rows are copied into a list only when sorting or duplicate removal
			// is needed. Each kept row gets group-break value 0, and storeRows sets the first one
			// to 1.
			if( sorted || sortFieldCount != 0 || useSortFields ) {
				ArrayList<Object[]> rows = new ArrayList<Object[]>( lastRow + 1 );
				do {
					if( renderer.isStopped() ) {
						throw new StopException();
					}
					if( ( sorted && renderer.isRowFiltered() ) || ( useSortFields && matchesAny( rowIndex, rows ) ) ) {
						// remove the data form the rowsource
						markRemoved( rowIndex );
					} else {
						rows.add( this.rows[rowIndex] );
						rowOrder.addElement( 0 );
						this.rows[rowIndex] = null;
					}
				} while( next() );

				if( rows.size() > 1 && sortFieldCount != 0 ) {
					// mergeSort reads from a clone and writes into the list itself; rows are
					// compared through compareValues and compareRows.
					mergeSort( (ArrayList<Object[]>)rows.clone(), rows, 0, rows.size(), 0 );
				}
				storeRows( rows );
			} else {
				// Unchanged data: lastRow is reset, and one byte per row is set to 0 except the
				// first, which is 1.
				if( rows.length > 0 ) {
					lastRow = rows.length - 1;
				} else {
					lastRow = 0;
				}
				removedCount = 0;
				fieldTypes = new byte[rows.length];
				for( int i = 0; i < fieldTypes.length; i++ ) {
					fieldTypes[i] = 0;
				}
				if( fieldTypes.length > 0 ) {
					fieldTypes[0] = 1;
				}
				rowOrder = null;
			}
		}
		rowIndex = 0;
	}

	/**
	 * stores data in the array
	 */
	private void storeRows( ArrayList<Object[]> rows ) throws ReportException {
		int to = 0;
		if( removedCount != 0 ) {
			if( BaseUtils.isDebug() ) {
				BaseUtils.debug( "[ArrayRowSource] grouping and sorting removes " + removedCount + " of " + ( lastRow + 1 )
					+ " rows. Thereof by filter later " + savedRow + " rows" );
			}
			// The array shrinks by the number of dropped rows. For example, 10 rows with 3 removed
			// give lastRow 6 and a new array of 7 slots.
			lastRow -= removedCount;
			this.rows = new Object[lastRow + 1][];
		}
		// The list of kept rows must fill the array exactly; any mismatch throws
		// WrongCountOfSortedRecords.
		if( this.rows.length != rows.size() ) {
			throw ReportExceptionFactory.createReportException( ErrorCode.WrongCountOfSortedRecords, new Object[] {
					this.rows.length, rows.size() } );
		}
		for( int i = 0; i < rows.size(); i++ ) {
			if( renderer.isStopped() ) {
				throw new StopException();
			}
			this.rows[to++] = rows.get( i );
		}

		removedCount = 0;
		// rowOrder, filled by load or by the sort paths, must be non-null here. Its values become
		// one byte per row, the first row is always marked 1, and rowOrder is then released.
		fieldTypes = new byte[rowOrder.size()];
		for( int i = 0; i < rowOrder.size(); i++ ) {
			fieldTypes[i] = (byte)rowOrder.elementAt( i );
		}
		if( fieldTypes.length != 0 ) {
			fieldTypes[0] = 1;
		}
		rowOrder = null;
	}

	/**
	 * removes group keys without data from the sort map
	 * 
	 * @return true only if all groups will removed form the groups
	 */
	@SuppressWarnings("unchecked")
	static boolean pruneGroups( HashMap<Object, Object> sortmap ) {
		// Returns false as soon as it meets a value that is not a map, so maps at the last group
		// level, which hold row lists, are kept. A sub-map is removed when its own pruning left it
		// empty, and emptiness travels upward: {A: {}} loses A and reports true.
		Iterator<Map.Entry<Object, Object>> it = sortmap.entrySet().iterator();
		ArrayList<Object> remove = new ArrayList<Object>( sortmap.size() );
		while( it.hasNext() ) {
			Map.Entry<?, ?> entry = it.next();
			if( !( entry.getValue() instanceof HashMap<?, ?> ) ) {
				return false;
			}
			if( pruneGroups( (HashMap<Object, Object>)entry.getValue() ) ) {
				remove.add( entry.getKey() );
			}
		}
		for( int i = 0; i < remove.size(); i++ ) {
			sortmap.remove( remove.get( i ) );
		}
		if( sortmap.isEmpty() ) {
			return true;
		}
		return false;
	}

	/**
	 * recursive sorting of all group keys, also all rows in each group
	 */
	@SuppressWarnings("unchecked")
	private void sortGroups( HashMap<Object, Object> sortmap ) throws ReportException {
		// The maps are sorted depth-first, and each leaf row list with more than one row is
		// merge-sorted by the sort fields. Map keys themselves are ordered later, in buildGroups.
		for( Map.Entry<Object, Object> entry : sortmap.entrySet() ) {
			if( entry.getValue() instanceof HashMap<?, ?> ) {
				sortGroups( (HashMap<Object, Object>)entry.getValue() );
			}
			if( entry.getValue() instanceof ArrayList<?> ) {
				ArrayList<Object[]> data = (ArrayList<Object[]>)entry.getValue();
				if( data.size() > 1 ) {
					mergeSort( (ArrayList<Object[]>)data.clone(), data, 0, data.size(), 0 );
				}
			}
		}
	}

	/**
	 * recursive moves data from sortmap to data array
	 */
	@SuppressWarnings("unchecked")
	private void buildGroups( HashMap<Object, Object> sortmap, StringBuilder parentKey, int parentOrder,
			ArrayList<Object> gtList, ArrayList<Object[]> rows ) throws ReportException {
		if( renderer.isStopped() ) {
			throw new StopException();
		}
		if( gtList == null ) {
			gtList = new ArrayList<Object>( renderer.getGroupCount() );
		}
		ArrayList<Object> keys = new ArrayList<Object>( sortmap.size() );
		for( Object object : sortmap.keySet() ) {
			keys.add( object );
		}
		// Keys are sorted at each level as they are visited. For a hierarchical group,
		// GroupKey.buildTree prepares the keys before they are sorted.
		if( keys.size() > 1 ) {
			// first, check if all groupkeys are perpared for sorting
			if( renderer.isHierarchicalGroup( sortLevel ) ) {
				GroupKey.buildTree( keys );
			}
			mergeSort( (ArrayList<Object>)keys.clone(), keys, 0, keys.size(), 0 );
		}

		boolean isGroupTree = renderer.hasGroupTree();
		for( int i = 0; i < keys.size(); i++ ) {
			// The size of the list before this key marks where the key's rows start, for the range
			// and child-count calls below.
			int savedLastRow = rows.size();
			// The first key at a level keeps the caller's parentOrder, so a row that starts
			// several groups at once records the outermost break. Later keys use the current
			// sortLevel.
			if( i != 0 ) {
				parentOrder = sortLevel;
			}
			StringBuilder key = new StringBuilder();
			// Group-tree nodes pile up across the levels until a row list is reached, and all of
			// them then get that list's first row number.
			if( isGroupTree ) {
				gtList.add( renderer.createGroupTreeNode( keys.get( i ), sortLevel, key, parentKey ) );
			}
			Object data = sortmap.get( keys.get( i ) );
			if( data instanceof HashMap<?, ?> ) {
				sortLevel++;
				buildGroups( (HashMap<Object, Object>)data, key, parentOrder, gtList, rows );

				// cleanup sortmap for garbage collection
				sortmap.remove( keys.get( i ) );
			} else {
				int savedRows = rows.size();
				ArrayList<Object[]> rowList = (ArrayList<Object[]>)data;
				rows.addAll( rowList );
				Object[] objectRows = rowList.toArray();
				// Leaf rows are also copied into this.rows at the same offset, so the renderer can
				// read the current row while nodes load their names.
				System.arraycopy( objectRows, 0, this.rows, savedRows, objectRows.length );
				if( isGroupTree ) {
					// loadName reads group values through the renderer, which reads the row at
					// rowIndex, so the cursor is placed on the group's first row first.
					rowIndex = savedRows;
					for( int j = 0; j < gtList.size(); j++ ) {
						GroupTreeNode gtn = (GroupTreeNode)gtList.get( j );
						gtn.setRowNumber( savedRows );
						gtn.loadName( false );
					}
					gtList.clear();
				}
				// create row header
				for( int j = 0; j < rowList.size(); j++ ) {
					if( j == 0 ) {
						// Only the first row of a group gets a non-zero value, parentOrder + 1;
						// the rest of the group gets 0.
						rowOrder.addElement( parentOrder + 1 );
					} else {
						rowOrder.addElement( 0 );
					}
				}
			}
			if( keys.get( i ) instanceof RangeGroupKey ) {
				// Only the very first range, starting at row 0, is also given the final row count,
				// lastRow - removedCount + 1.
				if( i == 0 && savedLastRow == 0 ) {
					renderer.setGroupRange( sortLevel, (RangeGroupKey)keys.get( i ), savedLastRow, rows.size(), true, lastRow - removedCount + 1 );
				} else {
					renderer.setGroupRange( sortLevel, (RangeGroupKey)keys.get( i ), savedLastRow, rows.size(), false, 0 );
				}
			}
			if( keys.get( i ) instanceof GroupKey ) {
				GroupKey groupKey = (GroupKey)keys.get( i );
				renderer.setGroupChildren( sortLevel, groupKey.getChildCount(), savedLastRow, rows.size() );
			}
		}
		// This undoes the sortLevel++ done by the caller before it recursed.
		sortLevel--;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int compareValues( Object v1, Object v2 ) throws ReportException {
		// Row arrays, as sorted by mergeSort, are compared field by field; any other values use
		// the comparison of the parent class.
		if( v1 instanceof Object[] || v2 instanceof Object[] ) {
			return compareRows( (Object[])v1, (Object[])v2 );
		}
		return super.compareValues( v1, v2 );
	}

	/**
	 * compare two rows, based on all sortfields in the renderer
	 */
	private int compareRows( Object[] row1, Object[] row2 ) throws ReportException {
		// Slots 0 and 1 serve as scratch rows. Moving the cursor between them lets
		// renderer.getSortValue read each row's sort value.
		rows[0] = row1;
		rows[1] = row2;
		RowComparer cmp = getValueComparator();
		for( int i = 0; i < sortFieldCount; i++ ) {
			int direction = renderer.getSortDirection( i );
			// Sort direction 2 is skipped; the first sort field that differs decides the order.
			if( direction != 2 ) {
				rowIndex = 0;
				Object v1 = renderer.getSortValue( i );
				rowIndex = 1;
				Object v2 = renderer.getSortValue( i );
				int ret = cmp.compare( v1, v2, direction );
				if( ret != 0 ) {
					return ret;
				}
			}
		}
		return 0;
	}

	@Override
	public void setColumns( int[] selectedColumns ) {
		// When every entry is selected, all data is dropped.
		if( fieldTypes.length == selectedColumns.length ) {
			// just free the data at the beginning
			rows = new Object[0][];
			fieldTypes = new byte[0];
			lastRow = 0;
			return;
		}

		byte[] tempTypes = new byte[fieldTypes.length - selectedColumns.length];
		int j = 0;
		for( int i = 0; i < fieldTypes.length; i++ ) {
			// binarySearch needs selectedColumns sorted ascending; listed indices are left out and
			// the rest keep their order.
			if( Arrays.binarySearch( selectedColumns, i ) < 0 ) {
				tempTypes[j++] = fieldTypes[i];
			}
		}
		fieldTypes = tempTypes;
		fieldTypes[0] = 1;

		Object[][] tempRows = new Object[rows.length - selectedColumns.length][rows[0].length];
		j = 0;
		for( int i = 0; i < rows.length; i++ ) {
			if( Arrays.binarySearch( selectedColumns, i ) < 0 ) {
				tempRows[j++] = rows[i];
				rows[i] = null;
			}
		}
		rows = tempRows;
		lastRow = rows.length - 1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void load() throws ReportException, StopException {
		if( renderer == null ) {
			BaseUtils.warning( "Renderer may not have been initialized" );
			return;
		}
		// With no rows the method returns early, so rowOrder stays unset and storeRows is not
		// called.
		if( this.rows.length == 0 ) {
			BaseUtils.warning( "Object[][] data is empty" );
			return;
		}

		if( renderer.isStopped() ) {
			throw new StopException();
		}

		// Group and sort-field counts are taken from the renderer here, and createSortMap and
		// compareRows rely on them.
		groupCount = renderer.getGroupCount();
		sortFieldCount = renderer.getReportEngine().getFields().getSortFieldsCount();

		rowOrder = new IntList( this.rows.length );
		ArrayList<Object[]> rows = new ArrayList<Object[]>( this.rows.length );

		// groupchange on first line
		rowIndex = 0;
		boolean found = false;
		// This finds the first row not filtered; the cursor stays on it, so lastSavedRow below is
		// that row's index. If every row is filtered, the main loop does not run and storeRows
		// gets an empty list.
		while( !found && rowIndex < this.rows.length ) {
			if( sorted && renderer.isRowFiltered() ) {
				// remove the data form the rowsource
				markRemoved( rowIndex );
				rowIndex++;
				continue;
			}
			found = true;
			rows.add( this.rows[rowIndex] );
			if( renderer.hasGroupTree() ) {
				StringBuilder parentKey = new StringBuilder();
				// The kept first row opens a group at every level, so an empty tree node is
				// created per level. Each one's key joins the parent keys with " AND ".
				for( int i = 0; i < groupCount; i++ ) {
					Object data = renderer.getGroupValue( false, i );
					if( parentKey.length() != 0 ) {
						parentKey.append( " AND " );
					}
					renderer.appendGroupKey( data, i, parentKey );
					// Create empty group tree
					renderer.createEmptyGroupTreeNode( i, parentKey, false, null ).loadName( false );
				}
			}
		}

		if( rows.size() != 0 ) {
			// The first kept row is always a group break, so it is marked 1.
			rowOrder.addElement( 1 );
		}
		int lastSavedRow = rowIndex;

		boolean loop = false;
		if( useSortFields ) {
			sortColumns = renderer.getSortColumns();
		}
		while( lastSavedRow < this.rows.length - 1 ) {
			seek( getPosition() + 1 );
			// remove substantaneous dublettes
			while( !loop && ( ( sorted && renderer.isRowFiltered() ) || ( useSortFields && matchesAny( rowIndex, rows ) ) ) ) {
				// remove the data form the rowsource
				markRemoved( rowIndex );
				if( rowIndex < this.rows.length - 1 ) {
					rowIndex++;
				} else {
					loop = true;
				}
			}
			if( loop ) {
				break;
			}
			rows.add( this.rows[rowIndex] );
			// The group break is found by comparing with the previously kept row, and its absolute
			// value is stored in rowOrder.
			int cgi = findGroupBreak( lastSavedRow, rowIndex );
			if( cgi > 0 ) {
				rowOrder.addElement( cgi );
			} else {
				rowOrder.addElement( -cgi );
			}
			// The previous row's slot is nulled only now, because findGroupBreak still had to read
			// it.
			this.rows[lastSavedRow] = null;
			lastSavedRow = rowIndex;
		}

		rowIndex = 0;
		storeRows( rows );
	}

	/**
	 * check if the row already included in the rows list
	 * 
	 * @param rowNumber
	 *            position of the row in this rowsource
	 * @param rows
	 *            rows to compare
	 * @return true if the row already in the rows arraylist
	 */
	private boolean matchesAny( int rowNumber, ArrayList<Object[]> rows ) {
		// A linear scan over all kept rows compares their sort values, so the cost grows with the
		// number of rows already kept. Null or empty entries are skipped.
		Object[] row = this.rows[rowNumber];
		if( row == null || rows == null || rows.size() == 0 ) {
			return false;
		}
		for( int i = 0; i < rows.size(); i++ ) {
			Object[] check = rows.get( i );
			if( check != null && check.length != 0 && sameSortValues( row, check ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * remove row from rowsource and set <code>rows[row]=null</code>
	 */
	private void markRemoved( int row ) {
		// Counting in both savedRow and removedCount makes storeRows shrink the array by one for
		// this row; the debug message reports savedRow.
		savedRow++;
		rows[row] = null;
		removedCount++;
	}

	/**
	 * Closes this RowSource
	 */

	@Override
	public void close() {
	}

	/**
	 * The field list of the rows, not available for this RowSource.
	 */

	@Override
	public DatabaseFieldList getRowHeader() {
		return null;
	}
}

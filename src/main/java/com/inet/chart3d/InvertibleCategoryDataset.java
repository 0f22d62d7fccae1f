package com.inet.chart3d;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presents a given dataset in a transposed view (rows and columns swapped) and offers the
 * possibility to invert the order of rows and columns independently.
 */
public class InvertibleCategoryDataset implements CategoryDataset {

  /**
   * The transposed view of the wrapped dataset.
   */
  private CategoryDataset source;

  /**
   * Inverted flags for rows and columns.
   */
  private boolean rowInverted, columnInverted;

  /**
   * Cached row and column counts, updated on dataset changes.
   */
  private int rowCount, columnCount;

  /**
   * Reversed copies of the transposed keys, rebuilt by update; each is returned when the matching
   * inverted flag is set.
   */
  private List invertedRowKeys, invertedColumnKeys;


  /**
   * Create dataset which supports inverting columns and rows.
   * Wraps input data in a transposed view first and updates infos about inverted rows or columns.
   * @param source <code>CategoryDataset</code> input source
   */
  public InvertibleCategoryDataset( CategoryDataset source )
  {
    // All index access goes through the transposed view, so this class's rows are the source's
    // columns.
    this.source = new TransposedCategoryDataset( source );
    update();
    // Registered on the wrapped source, so any change to the source refreshes the cached counts
    // and the reversed keys.
    addChangeListener( new DatasetChangeListener()
    {

      public void datasetChanged( DatasetChangeEvent event )
      {
        update();
      }
    } );
  }


  /**
   * Update this dataset after external change.
   */
  private void update()
  {
    rowCount = getRowCount();
    columnCount = getColumnCount();
    invertedRowKeys = Collections.unmodifiableList( reversedCopy( source.getRowKeys() ) );
    invertedColumnKeys = Collections.unmodifiableList( reversedCopy( source.getColumnKeys() ) );
  }


  /**
   * Flip column index between left and right border - if needed
   * @param index column index
   * @return int
   */
  private int flipColumn( int index )
  {
    // The row-inverted flag flips column indices, not row indices; the column-inverted flag flips
    // row indices. Negative indices such as -1 for "not found" pass through unchanged. Example:
    // with 5 columns, index 1 becomes 3.
    return index < 0 ? index : isRowInverted() ? columnCount - index - 1 : index;
  }


  /**
   * Flip row index between top and bottom border - if needed
   * @param index row index
   * @return int
   */
  private int flipRow( int index )
  {
    return index < 0 ? index : isColumnInverted() ? rowCount - index - 1 : index;
  }


  /**
   * Copy input in reverse sequence.
   * The last becomes first and so on.
   * @param keys any list
   * @return <code>List</code> the reversed copy
   */
  private List reversedCopy( List keys )
  {
    List copy = new ArrayList( keys.size() );
    for( int i = 0; i < keys.size(); i++ )
    {
      // Inserting at the front reverses the order. Each insertion shifts the whole list, so this
      // costs quadratic time in the number of keys.
      copy.add( 0, keys.get( i ) );
    }
    return (copy);
  }


  /**
   * Sets the row inverted flag, which reverses the order of the columns.
   *
   * @param row The row inverted flag.
   */
  public void setRowInverted( boolean row )
  {
    rowInverted = row;
  }


  /**
   * Returns the row inverted flag.
   *
   * @return The row inverted flag.
   */
  public boolean isRowInverted()
  {
    return rowInverted;
  }


  public void setColumnInverted( boolean column )
  {
    columnInverted = column;
  }


  public boolean isColumnInverted()
  {
    return columnInverted;
  }


  /**
   * Returns the index of the row with the specified key.
   *
   * @param key The row key.
   *
   * @return The row index, or -1 if there is no row with the key.
   */
  public int getRowIndex( Comparable key )
  {
    return flipRow( source.getRowIndex( key ) );
  }


  /**
   * Returns the index of the column with the specified key.
   *
   * @param columnKey The column key.
   *
   * @return The column index, or -1 if there is no column with the key.
   */
  public int getColumnIndex( Comparable columnKey )
  {
    return flipColumn( source.getColumnIndex( columnKey ) );
  }


  /**
   * Returns the key for a row.
   *
   * @param row The row index.
   *
   * @return The row key.
   */
  public Comparable getRowKey( int row )
  {
    return source.getRowKey( flipRow( row ) );
  }


  /**
   * Returns the key for a column.
   *
   * @param column The column index.
   *
   * @return The column key.
   */
  public Comparable getColumnKey( int column )
  {
    return source.getColumnKey( flipColumn( column ) );
  }


  /**
   * Returns the row keys.
   *
   * @return The row keys.
   */
  public List getRowKeys()
  {
    return isColumnInverted() ? invertedRowKeys : source.getRowKeys();
  }


  /**
   * Returns the column keys.
   *
   * @return The column keys.
   */
  public List getColumnKeys()
  {
    return isRowInverted() ? invertedColumnKeys : source.getColumnKeys();
  }


  /**
   * Returns the value for a row/column pair.
   *
   * @param row The row.
   * @param column The column.
   *
   * @return The value.
   */
  public Number getValue( int row, int column )
  {
    return source.getValue( flipRow( row ), flipColumn( column ) );
  }


  /**
   * Returns the value for a row/column key pair.
   *
   * @param row The row key.
   * @param column The column key.
   *
   * @return The value.
   */
  public Number getValue( Comparable row, Comparable column )
  {
    // Key lookups are not flipped; a key identifies the same cell whatever the inversion flags
    // are.
    return source.getValue( row, column );
  }


  /**
   * Returns the number of columns in the dataset.
   *
   * @return The column count.
   */
  public int getColumnCount()
  {
    return source.getColumnCount();
  }


  /**
   * Returns the number of rows in the dataset.
   *
   * @return The row count.
   */
  public int getRowCount()
  {
    return source.getRowCount();
  }


  public DatasetGroup getGroup()
  {
    return source.getGroup();
  }


  public void setGroup( DatasetGroup group )
  {
    source.setGroup( group );
  }


  public void removeChangeListener( DatasetChangeListener listener )
  {
    source.removeChangeListener( listener );
  }


  public void addChangeListener( DatasetChangeListener listener )
  {
    source.addChangeListener( listener );
  }

  /**
   * Transposed view of a dataset: rows and columns are swapped.
   * @see CategoryDataset
   */
  private static class TransposedCategoryDataset implements CategoryDataset {

    private CategoryDataset source;


    public TransposedCategoryDataset( CategoryDataset source )
    {
      this.source = source;
    }


    public void addChangeListener( DatasetChangeListener listener )
    {
      source.addChangeListener( listener );
    }


    public int getColumnCount()
    {
      return source.getRowCount();
    }


    public int getColumnIndex( Comparable key )
    {
      return source.getRowIndex( key );
    }


    public Comparable getColumnKey( int index )
    {
      return source.getRowKey( index );
    }


    public List getColumnKeys()
    {
      return source.getRowKeys();
    }


    public DatasetGroup getGroup()
    {
      return source.getGroup();
    }


    public int getRowCount()
    {
      return source.getColumnCount();
    }


    public int getRowIndex( Comparable key )
    {
      return source.getColumnIndex( key );
    }


    public Comparable getRowKey( int index )
    {
      return source.getColumnKey( index );
    }


    public List getRowKeys()
    {
      return source.getColumnKeys();
    }


    public Number getValue( Comparable rowKey, Comparable colKey )
    {
      // The key order is swapped to match the swapped rows and columns.
      return source.getValue( colKey, rowKey );
    }


    public Number getValue( int row, int col )
    {
      return source.getValue( col, row );
    }


    public void removeChangeListener( DatasetChangeListener listener )
    {
      source.removeChangeListener( listener );
    }


    public void setGroup( DatasetGroup group )
    {
      source.setGroup( group );
    }
  }
}

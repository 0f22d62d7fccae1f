package com.inet.report;

import java.io.Serializable;

/**
  * This class stores a sorted list of values with a given tolerance (only for internal use)
  */
public class ColumnBounds implements Serializable
{
  /**
   * SerialVersionUID
   */
  private static final long serialVersionUID = -2483760155508190440L;

  /**
   * Number of entries in use. The array may be longer, and slots at or beyond count carry no
   * meaning.
   */
  private int count = 0;
  private int[] values;


  public int size()
  {
    return count;
  }


  /**
   * Changes the number of entries in use. A size of zero or less only resets count and keeps the
   * array for reuse.
   */
  public void setSize( int size )
  {
    if( size <= 0 )
    {
      count = 0;
      return;
    }
    if( values == null || size > values.length )
    {
      int[] newValues = new int[size];
      if( values != null )
      {
        // Only the entries in use are copied, because slots beyond count may hold leftovers from
        // an earlier shrink.
        System.arraycopy( values, 0, newValues, 0, count );
      }
      values = newValues;
    }
    // A shrink leaves old values in the array, so growing again must zero the reused slots.
    if( size > count )
    {
      for( int i = count; i < size; i++ )
      {
        values[i] = 0;
      }
    }
    count = size;
  }

  /**
   * Returns an existing value that lies within the tolerance of the given value, or inserts the value at its sorted
   * position and returns it.
   */
  public int findOrInsert( int value, int tolerance )
  {
    // The first value starts an array with room for two entries.
    if( values == null )
    {
      values = new int[2];
      values[0] = value;
      count = 1;
      return value;
    }
    int i;
    // Relies on ascending order. Entries more than tolerance below the value are skipped, and the
    // first entry more than tolerance above it ends the search. Example: [10, 50] with tolerance 3
    // returns 10 for 12, and inserts 30 at index 1, giving [10, 30, 50].
    for( i = 0; i < count; i++ )
    {
      int v = values[i];
      if( value > v + tolerance )
      {
        continue;
      }
      if( value < v - tolerance )
      {
        break;
      }
      return v; // value isn't changed
    }

    // insert a value before index i
    int newCount = count + 1;
    if( newCount > values.length )
    {
      // Capacity doubles when full, for example from 2 to 4. The two copies leave a gap at index i
      // for the new value.
      int[] newValues = new int[Math.max( values.length << 1, newCount )];
      System.arraycopy( values, 0, newValues, 0, i );
      if( i < count )
      {
        System.arraycopy( values, i, newValues, i + 1, count - i );
      }
      values = newValues;
    }
    else if( i < count )
    {
      // System.arraycopy handles the overlapping shift within one array correctly.
      System.arraycopy( values, i, values, i + 1, count - i );
    }
    values[i] = value;
    count++;
    return value;
  }

  private void insertAt( int index, int value )
  {
    if( values == null )
    {
      values = new int[2];
    }
    int newCount = count + 1;
    if( newCount > values.length )
    {
      int[] newValues = new int[Math.max( values.length << 1, newCount )];
      System.arraycopy( values, 0, newValues, 0, index );
      if( index < count )
      {
        System.arraycopy( values, index, newValues, index + 1, count - index );
      }
      values = newValues;
    }
    else if( index < count )
    {
      System.arraycopy( values, index, values, index + 1, count - index );
    }
    values[index] = value;
    count++;
  }

  /**
   * Like findOrInsert, but the value is at least current + minWidth and only the entries after current are searched.
   */
  int findOrInsertInRange( int value, int current, int minWidth, int tolerance )
  {
    // If current is not stored, indexOf gives -1 and the search starts at index 0. Example:
    // current 100 and minWidth 20 raise a value of 110 to 120.
    int index = indexOf( current ) + 1;
    int minValue = current + minWidth;
    if( value < minValue )
    {
      value = minValue;
    }
    for( ; index < count; index++ )
    {
      int v = values[index];
      if( value > v + tolerance )
      {
        continue;
      }
      if( value < v - tolerance )
      {
        break;
      }
      return v; // value isn't changed
    }
    insertAt( index, value );
    return value;
  }

  /**
   * Stops early because entries are sorted. Returns -1 when the value is absent or nothing is
   * stored.
   */
  int indexOf( int value )
  {
    if( values != null )
    {
      for( int i = 0; i < count; i++ )
      {
        int v = values[i];
        if( value == v )
        {
          return i;
        }
        if( value < v )
        {
          return -1;
        }
      }
    }
    return -1;
  }

  /**
   * Appends at the end without keeping the sort order. findOrInsert, indexOf and floorIndex depend
   * on ascending order, so callers must add values in order.
   */
  public void addValue( int value )
  {
    if( values == null )
    {
      values = new int[2];
      values[0] = value;
      count = 1;
      return;
    }
    int newCount = count + 1;
    if( newCount > values.length )
    {
      int[] newValues = new int[Math.max( values.length << 1, newCount )];
      System.arraycopy( values, 0, newValues, 0, count );
      values = newValues;
    }
    values[count] = value;
    count++;
  }


  void copyTo( ColumnBounds copy )
  {
    if( count == 0 )
    {
      copy.setSize( 0 );
    }
    else
    {
      // The copy's array is reused when it is large enough; its slots beyond count keep whatever
      // they held.
      if( copy.values == null || copy.values.length < count )
      {
        copy.values = new int[count];
      }
      System.arraycopy( values, 0, copy.values, 0, count );
      copy.count = count;
    }
  }


  /**
   * Returns an element at a specific index.
   * 
   * @param index index
   * @return element
   */
  public int elementAt( int index )
  {
    if( index < 0 || index >= count )
    {
      throw new RuntimeException( "index out the bounds: " + index );
    }
    return values[index];
  }

  /**
   * Returns the index of the last entry that is less than or equal to the value, or -1.
   */
  int floorIndex( int value )
  {
    // Example: with [10, 20, 30], 25 gives 1, 5 gives -1 and 40 gives 2. An empty list gives -1.
    int i = -1;
    if( values != null )
    {
      for( i = 0; i < count; i++ )
      {
        if( value < values[i] )
        {
          break;
        }
      }
      i--;
    }
    return i;
  }

  int last()
  {
    // Returns 0 when empty, which cannot be told apart from a stored 0.
    return count > 0 ? values[count - 1] : 0;
  }

  int removeAt( int index )
  {
    if( index < 0 || index >= count )
    {
      throw new ArrayIndexOutOfBoundsException( "index out the bounds: " + index );
    }
    int value = values[index];
    for( int j = index + 1; j < count; j++ )
    {
      values[j - 1] = values[j];
    }
    // The freed last slot is cleared so it does not keep a stale value.
    values[--count] = 0;
    return value;
  }
}

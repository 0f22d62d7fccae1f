/*
 * Keeps ints in an array, grown by doubling, whose first count slots are meant to stay ascending.
 * insertWithTolerance and allocateValue search for the insertion point and return an existing
 * value within tolerance instead of adding a near duplicate. indexOfValue and lastIndexNotAbove
 * rely on the ascending order. addValue appends without checking, so order holds only if callers
 * append values no smaller than the last.
 */
package com.inet.report;

import java.io.Serializable;

/**
 * a dynamic array containing integer
 * 
 */
public class SortedIntList implements Serializable
{
    private int[] values;

    /**
     * Number of used slots; slots from count up to values.length are spare capacity.
     */
    private int count = 0;

    public int size()
    {
        return count;
    }

    public int insertWithTolerance( int value, int tolerance )
    {
        if( values == null )
        {
            values = new int[2];
            values[0] = value;
            count = 1;
            return value;
        }
        int i, v;
        for( i = 0; i < count; i++ )
        {
            v = values[i];
            // Example with [10, 50] and tolerance 3: inserting 48 skips 10, matches 50 since 48 >=
            // 47 and returns 50; inserting 30 breaks at index 1 and yields [10, 30, 50].
            if( value > v + tolerance )
            {
              // next
            }
            else if( value >= v - tolerance )
            {
                // found
                return v;
            }
            else
            {
                // smaller inserting point found
                break;
            }
        }

        int newSize = count + 1;
        if( newSize > values.length )
        {
            int[] old = values;
            // The new array is at least double the old size; the prefix and the shifted tail are
            // copied so that slot i stays free for the new value.
            values = new int[Math.max( old.length << 1, newSize )];
            System.arraycopy( old, 0, values, 0, i );
            if( i < count )
            {
                System.arraycopy( old, i, values, i + 1, count - i );
            }
        }
        else
        {
            if( i < count )
            {
                System.arraycopy( values, i, values, i + 1, count - i );
            }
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
        int newSize = count + 1;
        if( newSize > values.length )
        {
            int[] old = values;
            values = new int[Math.max( old.length << 1, newSize )];
            System.arraycopy( old, 0, values, 0, index );
            if( index < count )
            {
                System.arraycopy( old, index, values, index + 1, count - index );
            }
        }
        else
        {
            if( index < count )
            {
                System.arraycopy( values, index, values, index + 1, count - index );
            }
        }
        values[index] = value;
        count++;
    }

    int allocateValue( int value, int min, int minStep, int tolerance )
    {
        // If min is absent, i is -1 and the search starts at 0; otherwise it starts after min, and
        // value is raised to at least min + minStep. Example with [0, 100, 200], min 100, minStep
        // 20, tolerance 5 and value 110: value becomes 120, does not match 200, and the list
        // becomes [0, 100, 120, 200].
        int i = indexOfValue( min );
        if( value < min + minStep )
        {
            value = min + minStep;
        }
        int v;
        for( i++; i < count; i++ )
        {
            v = values[i];
            if( value > v + tolerance )
            {
                // next
            }
            else if( value >= v - tolerance )
            {
                // found
                return v;
            }
            else
            {
                // smaller inserting point found
                break;
            }
        }

        insertAt( i, value );
        return value;
    }

    int indexOfValue( int value )
    {
        if( values != null )
        {
            for( int i = 0; i < count; i++ )
            {
                if( value == values[i] )
                {
                    return i;
                }
                else if( value < values[i] )
                {
                    // Stops early at the first larger element because the list is ascending.
                    return -1;
                }
            }
        }
        return -1;
    }

    public void addValue( int value )
    {
        if( values == null )
        {
            values = new int[2];
            values[0] = value;
            count = 1;
            return;
        }

        int newSize = count + 1;
        if( newSize > values.length )
        {
            int[] old = values;
            values = new int[Math.max( old.length << 1, newSize )];
            System.arraycopy( old, 0, values, 0, count );
        }
        values[count] = value;
        count++;
    }

    public int elementAt( int idx )
    {
        if( idx < 0 || idx >= count )
        {
            throw new RuntimeException( "index out the bounds: " + idx );
        }
        return values[idx];
    }

    int lastIndexNotAbove( int maxPos )
    {
        int ind = -1;
        if( values != null )
        {
            for( ind = 0; ind < count; ind++ )
            {
                if( maxPos < values[ind] )
                {
                    break;
                }
            }
            // Steps back from the first element above maxPos, or from count if there is none; with
            // [10, 20, 30] and maxPos 25 the result is 1, and it is -1 when no element fits or the
            // list is empty.
            ind--;
        }
        return ind;
    }

    int getLast()
    {
        // An empty list returns 0, the same as a stored 0.
        return count > 0 ? values[count - 1] : 0;
    }
}

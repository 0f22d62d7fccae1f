package com.inet.report.renderer.crosstab;

import java.util.Arrays;

public class CrossTabArrays
{

    /**
     * Each dst entry is the sum of src.length / dst.length consecutive src entries. For example,
     * src [1,2,3,4,5,6] and dst length 2 give [6,15]. A dst of length 0 fails on the modulo with
     * an ArithmeticException.
     */
    static void sumGroups( int[] src, int[] dst )
    {
        if( src == null || dst == null )
        {
            throw new IllegalArgumentException( "src or dest array is null" );
        }

        int size = src.length;
        int dstSize = dst.length;

        if( size % dstSize != 0 )
        {
            throw new IllegalArgumentException( "src or dest array has the wrong dimension!" );
        }
        // Each destination value is the sum of a group of consecutive
        // source values.
        int cosize = size / dstSize;
        for( int i = 0; i < dstSize; i++ )
        {
            int sum = 0;
            for( int j = 0; j < cosize; j++ )
            {
                int index = i * cosize + j;
                sum += src[index];
            }
            dst[i] = sum;
        }
    }

    /**
     * Both arrays are changed in place. The longer one is treated as grouped. For each group, its
     * first entry and the matching entry of the shorter array both get the larger value. For
     * example, split [3,1,4,1] and widths [2,5] become [3,1,5,1] and [3,5].
     */
    static void maxOfFirst( int[] splitList, int[] cellWidths )
    {
        if( splitList == null || cellWidths == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }

        int[] src;
        int[] dst;
        if( splitList.length >= cellWidths.length )
        {
            src = splitList;
            dst = cellWidths;
        }
        else
        {
            src = cellWidths;
            dst = splitList;
        }

        int size = src.length;
        int dstSize = dst.length;

        if( size % dstSize != 0 )
        {
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }

        // Take the larger value of the two source arrays
        // use this as both the split list value and the col widths value
        int cosize = size / dstSize;
        for( int i = 0; i < dstSize; i++ )
        {
            int max = Math.max( dst[i], src[i * cosize] );
            src[i * cosize] = max;
            dst[i] = max;
        }

    }

    /**
     * Like maxOfFirst, but applied to the last entry of each group. For example, split [3,1,4,1]
     * and widths [2,5] become [3,2,4,5] and [2,5].
     */
    static void maxOfLast( int[] splitList, int[] cellWidths )
    {
        if( splitList == null || cellWidths == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }

        int[] src;
        int[] dst;
        if( splitList.length >= cellWidths.length )
        {
            src = splitList;
            dst = cellWidths;
        }
        else
        {
            src = cellWidths;
            dst = splitList;
        }

        int size = src.length;
        int dstSize = dst.length;

        if( size % dstSize != 0 )
        {
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }

        // Take the larger value of the two source arrays
        // use this as both the split list value and the col widths value
        int cosize = size / dstSize;
        for( int i = 0; i < dstSize; i++ )
        {
            int val = dst[i];
            int last = cosize * (i + 1) - 1;
            int max = Math.max( val, src[last] );
            src[last] = max;
            dst[i] = max;
        }
    }

    /**
     * Sums the half-open range [min, max). A null or empty array gives 0; the bounds themselves
     * are not checked.
     */
    public static int sum( int[] colWidth, int min, int max )
    {
        if( colWidth == null || colWidth.length == 0 )
        {
            return 0;
        }

        int sum = 0;
        for( int i = min; i < max; i++ )
        {
            sum += colWidth[i];
        }

        return sum;
    }

    /**
     * The method returns the index after the last cell that can be put into the
     * given space
     * 
     * @param fullArray
     *            the actual data that is given to the CrossTabLayout
     * @param start
     *            represents the starting position of the array that is passed
     *            in
     * @param maxTotal
     *            the maximum space available for those objects in the array
     * @param stroke
     *            the size of the outer cell stroke
     * @param lineSize
     *            the size of the stroke applied between the inner cells, this
     *            applies to both horizontal and vertical strokes
     * @param bottomStrokeSize
     *            If the slice falls at the end of the entire array then apply
     *            the bottom stroke size to the last entry
     * @param minimumAdded
     *            the size that is added onto the first element in the view
     * @param minimumAdded2
     *            the size that must remain available after the elements
     * @return the start index plus the number of fitting elements.
     */
    static int findFittingCount( int[] fullArray, int start, int maxTotal, int stroke, int lineSize,
                                 int bottomStrokeSize, int minimumAdded, int minimumAdded2 )
    {
        // Returns 0 rather than start when there is nothing to fit.
        if( fullArray == null || start >= fullArray.length )
        {
            return 0;
        }

        int totalWidth = 0;
        int count = 0;
        // The space reserved after the elements is included in every comparison, not only the last
        // one.
        int drawDistance = minimumAdded2;

        int fullArrayLength = fullArray.length;
        for( int pos = start; pos < fullArrayLength; pos++ )
        {
            int val = fullArray[pos];
            if( pos == start )
            {
                if( pos == 0 )
                {
                    val -= stroke;
                }
                else
                {
                    val -= lineSize;
                }
                // if the first value to add the cell has two internal cells
                // then we must add the values to it.
                val += minimumAdded;
            }

            // if this is the last value of the entire array the remove the
            // bottom stroke.
            if( pos == fullArrayLength - 1 )
            {
                val -= bottomStrokeSize;
            }

            totalWidth += val;
            if( totalWidth + drawDistance > maxTotal )
            {
                break;
            }
            count++;
        }
        // Example: [10,10,10] with start 0, maxTotal 25, stroke 1, lineSize 1, bottomStrokeSize 1
        // and no extra space. The running totals are 9, then 19, then 28, which is over 25, so the
        // result is 2.
        return count + start;
    }

    static int[] sliceWithOffsets( int[] originalInnerCallWidth, int startIndex, int endIndex,
                                                  int stroke, int lineSize, int bottomStrokeSize )
    {
        if( originalInnerCallWidth == null )
        {
            return null;
        }
        // The range must not be empty, because the last entry is always adjusted. A slice that
        // does not start at 0 swaps the inner line width for the outer stroke on its first entry.
        int[] widths = (Arrays.copyOfRange( originalInnerCallWidth, startIndex, endIndex ));
        if( startIndex > 0 )
        {
            widths[0] -= lineSize;
            widths[0] += stroke;
        }
        widths[(endIndex - startIndex) - 1] += bottomStrokeSize;
        return widths;
    }

    static int[] concat( int[] widths, int[] add )
    {
        // If either array is null, the other one is returned as it is, not copied.
        if( widths == null && add == null )
        {
            return null;
        }
        else if( widths == null )
        {
            return add;
        }
        else if( add == null )
        {
            return widths;
        }
        int ln1 = widths.length;
        int ln2 = add.length;
        int[] ret = new int[ln1 + ln2];
        for( int i = 0; i < ln1; i++ )
        {
            ret[i] = widths[i];
        }
        for( int i = 0; i < ln2; i++ )
        {
            ret[i + ln1] = add[i];
        }
        return ret;
    }
}

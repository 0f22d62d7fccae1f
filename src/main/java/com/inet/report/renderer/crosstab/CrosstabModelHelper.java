package com.inet.report.renderer.crosstab;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.Element;
import com.inet.report.Field;
import com.inet.report.renderer.doc.CellAdornment;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Helper methods for the size calculation of crosstab tables and for debug output of crosstab cells.
 */
public class CrosstabModelHelper {

    /**
     * Returns the space a grid line takes: 0 for a null format, otherwise its width, tripled for
     * style 2. Example: width 2 with style 2 gives 6.
     */
    static int getSize( CrossTabGridLineFormat format )
    {
        int size = 0;
        if( format != null )
        {
            size = format.width;
            // style 2 is a double line which needs three times the width
            if( format.style == 2 )
            {
                size = 3 * format.width;
            }
        }
        return size;
    }

    /**
     * Array elements must always divide by {n}. Calculates {n} new elements from {dest[].length * n} {src} elements.
     * 
     * @param src - Wide array
     * @param dest - Narrow array
     */
    static void adjustArray( int src[], int dest[] )
    {
        if( src == null || dest == null )
        {
            throw new IllegalArgumentException( "src or dest array is null" );
        }
        int lengthWide = src.length;
        int lengthNarrow = dest.length;
        // An empty dest makes the modulo throw ArithmeticException before this check can report a
        // dimension error.
        if( lengthWide % lengthNarrow != 0 )
        {
            throw new IllegalArgumentException( "src or dest array has the wrong dimension!" );
        }
        // Each dest slot becomes the sum of one consecutive group of size src elements, and dest
        // is overwritten. Example: src {1,2,3,4,5,6} into a dest of length 2 gives size 3 and dest
        // {6,15}.
        int size = lengthWide / lengthNarrow;
        int sum;
        for( int i = 0; i < lengthNarrow; i++ )
        {
            sum = 0;
            for( int j = 0; j < size; j++ )
            {
                sum += src[i * size + j];
            }
            dest[i] = sum;
        }
    }

    /**
     * Array elements must always divide by {n}.
     * Updates the first(!) element of the {n} elements with the maximum value of both arrays.
     */
    static void updateMaxToFirst( int col1[], int col2[] )
    {
        if( col1 == null || col2 == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }
        int[] max, min;
        // The longer array acts as the wide one. With equal lengths col1 is taken as wide and size
        // is 1, so elements pair one to one.
        if( col1.length >= col2.length )
        {
            max = col1;
            min = col2;
        }
        else
        {
            max = col2;
            min = col1;
        }
        int lengthMax = max.length;
        int lengthMin = min.length;
        if( lengthMax % lengthMin != 0 )
        {
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }
        int size = lengthMax / lengthMin;
        int paneRow1, paneRow2;
        // Both arrays are changed: the narrow slot and the first slot of its group both take the
        // larger of the two. Example: wide {5,1,7,2} and narrow {3,9} become wide {5,1,9,2} and
        // narrow {5,9}.
        for( int i = 0; i < lengthMin; i++ )
        {
            paneRow1 = min[i];
            paneRow2 = max[i * size];
            min[i] = Math.max( paneRow1, paneRow2 );
            max[i * size] = min[i];
        }
    }

    /**
     * Array elements must always divide by {n}.
     * Updates the last element of the {n} elements with the maximum value of both arrays.
     */
    static void updateMaxToLast( int col1[], int col2[] )
    {
        if( col1 == null || col2 == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }
        int[] max, min;
        if( col1.length >= col2.length )
        {
            max = col1;
            min = col2;
        }
        else
        {
            max = col2;
            min = col1;
        }
        int lengthMax = max.length;
        int lengthMin = min.length;
        if( lengthMax % lengthMin != 0 )
        {
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }
        int size = lengthMax / lengthMin;
        int paneRow1, paneRow2;
        // Same as updateMaxToFirst, but on the last slot of each group. Example: wide {5,1,7,2}
        // and narrow {3,9} become wide {5,3,7,9} and narrow {3,9}.
        for( int i = 0; i < lengthMin; i++ )
        {
            paneRow1 = min[i];
            paneRow2 = max[i * size + size - 1];
            min[i] = Math.max( paneRow1, paneRow2 );
            max[i * size + size - 1] = min[i];
        }
    }

    /**
     * Array elements must always divide by {n}. Adds {n} narrow array elements to a wide array.
     */
    static void adjustArrays( int[] col1, int col2[] )
    {
        if( col1 == null || col2 == null )
        {
            throw new IllegalArgumentException( "First or second array is null" );
        }
        int[] max, min;
        if( col1.length >= col2.length )
        {
            max = col1;
            min = col2;
        }
        else
        {
            max = col2;
            min = col1;
        }
        int lengthMax = max.length;
        int lengthMin = min.length;
        if( lengthMax % lengthMin != 0 )
        {
            throw new IllegalArgumentException( "First or second array has the wrong dimension!" );
        }
        int size = lengthMax / lengthMin;
        int paneRow1, paneRow2, h, rest;
        // Afterwards each narrow slot equals the sum of its wide group. If the group falls short,
        // the difference is spread evenly with the remainder on the last slot; otherwise the
        // narrow slot is raised to the group sum. Example: narrow 10 against group {2,3} gives
        // difference 5, h 2, rest 1 and group {4,6}.
        for( int i = 0; i < lengthMin; i++ )
        {
            paneRow1 = min[i];
            paneRow2 = 0;
            for( int j = 0; j < size; j++ )
            {
                paneRow2 += max[i * size + j];
            }
            if( paneRow1 > paneRow2 )
            {
                h = paneRow1 - paneRow2;
                rest = h;
                h = h / size;
                rest -= h * size;
                for( int j = 0; j < size; j++ )
                {
                    max[i * size + j] += h;
                    if( j == size - 1 )
                    {
                        max[i * size + j] += rest;
                    }
                }
            }
            else
            {
                min[i] = paneRow2;
            }
        }
    }

    /**
     * Sum all values between {fromIndex} and {toIndex} exclusive.
     * 
     * @param values An array of int
     * @param fromIndex The first index.
     * @param toIndex The last index, exclusive.
     * @return the sum between {fromIndex} and {toIndex} exclusive.
     */
    public static int calculateSum( int[] values, int fromIndex, int toIndex )
    {
        // Null or empty input yields 0 whatever the indices. Otherwise the indices are not
        // checked, and fromIndex >= toIndex yields 0.
        if( values == null || values.length == 0 )
        {
            return 0;
        }
        int sum = 0;
        for( int i = fromIndex; i < toIndex; i++ )
        {
            sum += values[i];
        }
        return sum;
    }

    /**
     * Returns the index of the first exceeding value (toLargeSize) from an array.
     * 
     * @param itemsSizes Size values
     * @param startIndex Array index for searching the exceeding value
     * @param toLargeSize The exceeding value
     * @param noWrappingStart No-Wrapping (style) length at start, subtracted if the start index is 0
     * @param innerBorderHor Inner border length, subtracted if the start index is greater than 0
     * @param noWrappingEnd No-Wrapping (style) length at end
     * @param matrixItemOffset Offset added to the size of the start item
     * @param matrixOffset Offset added to the overall size before comparing
     * @return the index of the first exceeding value, or the array length if no value exceeds
     */
    static int getEndIndexBySize( int[] itemsSizes, int startIndex, int toLargeSize, int noWrappingStart,
                                  int innerBorderHor, int noWrappingEnd, int matrixItemOffset, int matrixOffset )
    {
        // Null input or a start past the end returns 0, not startIndex.
        if( itemsSizes == null || startIndex >= itemsSizes.length )
        {
            return 0;
        }
        int overallSize = 0;
        int size = 0;
        int length = itemsSizes.length;
        int index;
        // Items from startIndex up to the returned index minus one fit. If the start item alone
        // exceeds, startIndex itself is returned. Example: sizes {50,40,30}, start 0, limit 100
        // and all offsets 0 give running sums 50, 90, 120, so 2 is returned.
        loop: for( index = startIndex; index < length; index++ )
        {
            size = itemsSizes[index];
            if( index == startIndex )
            {
                if( index == 0 )
                {
                    size = size - noWrappingStart;
                }
                else
                {
                    size = size - innerBorderHor;
                }
                size = size + matrixItemOffset;
            }
            if( index == length - 1 )
            {
                size = size - noWrappingEnd;
            }
            overallSize += size;
            if( overallSize + matrixOffset > toLargeSize )
            {
                break loop;
            }
        }
        return index;
    }

    /**
     * Copies the sizes from {@code start} to {@code end} exclusive and corrects the first and the last size by the
     * border lengths.
     */
    static int[] getArrayByIndex( int[] widths, int start, int end, int noWrappingStart, int innerBorderHor,
                                  int noWrappingEnd )
    {
        if( widths == null )
        {
            return null;
        }
        int[] updatedWidths = Arrays.copyOfRange( widths, start, end );
        // Only a range that does not begin at the first item swaps the inner border for the start
        // allowance. The last copied width always gains noWrappingEnd.
        if( start > 0 )
        {
            updatedWidths[0] -= innerBorderHor;
            updatedWidths[0] += noWrappingStart;
        }
        // With start == end the copy is empty, so this write throws
        // ArrayIndexOutOfBoundsException.
        updatedWidths[end - start - 1] += noWrappingEnd;
        return updatedWidths;
    }

    /**
     * Appends both Arrays.
     */
    static int[] appendArray( int[] arr1, int[] arr2 )
    {
        // When one argument is null the other is returned as is, not copied, so the result can
        // share the caller's array.
        if( arr1 == null && arr2 == null )
        {
            return null;
        }
        if( arr1 == null )
        {
            return arr2;
        }
        if( arr2 == null )
        {
            return arr1;
        }
        int length1 = arr1.length;
        int m = arr2.length;
        int[] arr = new int[length1 + m];
        for( int i = 0; i < length1; i++ )
        {
            arr[i] = arr1[i];
        }
        for( int i = 0; i < m; i++ )
        {
            arr[i + length1] = arr2[i];
        }
        return arr;
    }

    static void debugDescriptionSection( PrintStream ps,
                                         CrosstabModelDescriptionSection textArea,
                                         int row,
                                         int column,
                                         CellAdornment adornment )
    {
        // Spans are taken from the section's cell at index (0, 0), so the section must have a cell
        // there.
        CrosstabModelDescriptionSectionCell cell = textArea.getCellByIndex( 0, 0 );
        ps.println( "DescriptionSection[col:" + row + "|row:" + column + "|colSpan:" + cell.getColumnSpan() + "|rowSpan:"
                    + cell.getRowSpan() + "]" );
        ps.println( "\t" + getCellAdornment( adornment ) );
    }

    static void debugLabel( PrintStream ps, CrosstabModelLabel label, int row, int column, Element element,
                            CellAdornment adornment )
    {
        Object value = getElementValue( element );

        ps.println( "Label[value:" + value + "|col:" + row + "|row:" + column + "|colSpan:"
                    + label.getColumnSpan() + "|rowSpan:" + label.getRowSpan() + "]" );
        ps.println( "\t" + getCellAdornment( adornment ) );
    }

    static void debugCell( PrintStream ps,
                           CrosstabModelResultValue label,
                           int row,
                           int column,
                           Element element,
                           CellAdornment adornment )
    {
        Object value = getElementValue( element );

        ps.println( "Cell[value:" + value + "|col:" + row + "|row:" + column + "]" );
        ps.println( "\t" + getCellAdornment( adornment ) );
    }

    /**
     * Debug helper that reads the private "value" field of the element's field by reflection.
     * getDeclaredField only searches the field's own runtime class. A missing field, a null
     * element or any other failure is printed and gives null.
     */
    static Object getElementValue( Element ele )
    {
        Object value = null;
        try
        {
            Field f = ele.getField();
            if( f == null )
            {
                return null;
            }
            java.lang.reflect.Field fie = f.getClass().getDeclaredField( "value" );
            if( fie == null )
            {
                return null;
            }
            fie.setAccessible( true );
            value = fie.get( f );
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }
        return value;
    }

    static String getCellAdornment( CellAdornment ca )
    {
        // These flags are constant true, so all three sections are always appended; ca must not be
        // null.
        boolean style = true;
        boolean lineWidth = true;
        boolean lineColor = true;

        StringBuilder sb = new StringBuilder();
        sb.append( "CellAdornment[backColor:" + ca.getBackColor() + "]" );
        if( style )
        {
            sb.append( "Style[top:" + ca.getTopStyle() + "|left:" + ca.getLeftStyle() + "|bottom:" + ca.getBottomStyle()
                       + "|right:" + ca.getRightStyle() + "]" );
        }
        if( lineWidth )
        {
            sb.append( "LineWidth[top:" + ca.getTopLineWidth() + "|left:" + ca.getLeftLineWidth() + "|bottom:"
                       + ca.getBottomLineWidth() + "|right:" + ca.getRightLineWidth() + "]" );
        }
        if( lineColor )
        {
            sb.append( "BorderColor[top:" + ca.getTopBorderColor() + "|left:" + ca.getLeftBorderColor() + "|bottom:"
                       + ca.getBottomBorderColor() + "|right:" + ca.getRightBorderColor() + "]" );
        }
        return sb.toString();
    }

}

package com.inet.lib.list;

/**
 * A ring buffer of object array rows. When the buffer is full, the oldest row is overwritten.
 */
public class ObjectArrayBuffer {
    /**
     * The rows as arrays of object.
     */
    private final Object[][] rows;

    /**
     * The maximum number of elements that can be added to the array, until it wraps around and overwrites the old
     * values.
     */
    private final int capacity;

    /**
     * the local index of the first row in the array
     */
    private int firstRow;

    /**
     * The local index of the last row in the array
     */
    private int lastRow = -1;

    /**
     * Constructor
     *
     * @param size Maximum number of rows
     */
    public ObjectArrayBuffer( int size ) {
        // The local indexes firstRow and lastRow only grow. Each one maps to a slot through
        // toSlot, so the array itself never moves.
        capacity = size;
        rows = new Object[size][];
    }

    /**
     * Determine if there are no rows stored in this buffer.
     *
     * @return boolean <code>true</code> if this buffer is empty; <code>false</code> otherwise.
     */
    public final boolean isEmpty() {
        // A new buffer starts with lastRow one below firstRow (0 and -1), so it counts as
        // empty here. size() reports -1 for it.
        return lastRow < firstRow;
    }

    /**
     * Convert the buffer into a string, respecting the order of the elements in the buffer.
     *
     * @return the string
     */
    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();
        result.append( '(' );

        // The loop runs from firstRow up to lastRow, both included.
        for( int i = firstRow; i <= lastRow; i++ ) {
            if( i > firstRow ) {
                result.append( ',' ).append( ' ' );
            }
            result.append( rows[toSlot( i )] );
        }
        result.append( ')' );
        return result.toString();
    }

    /**
     * Extract a row from the array-backed list
     *
     * @param idx Index of the row in the local list
     * @return The element at the specified position in this buffer.
     * @throws ArrayIndexOutOfBoundsException if index doesn't exist in the list
     *                                        (index &lt; firstRow || index &gt; lastRow).
     */
    public final Object[] elementAt( int idx ) {
        // The valid range is the local index range firstRow..lastRow, inclusive at both ends. It
        // is not a range of array slots.
        if( idx < firstRow || idx > lastRow ) {
            throw new ArrayIndexOutOfBoundsException( idx );
        }
        return rows[toSlot( idx )];
    }

    /**
     * Transform the local index to array index.
     *
     * @param i the local index (<code>firstRow &lt;= i &lt;= lastRow</code>)
     * @return the array index ( slot in array)
     */
    private final int toSlot( int i ) {
        // This is i modulo capacity for non-negative i. For example, with capacity 4 and i = 9 the
        // result is 9 - 2*4 = 1.
        return i - (i / capacity) * capacity;
    }

    /**
     * Add an array as "row" in the buffer. If the buffer is full, the "oldest" row is deleted
     *
     * @param row the array that must be added to the buffer
     */
    public void addElement( Object[] row ) {
        // The new row always takes the next local index. Once the buffer is full, its slot is the
        // one that holds the oldest row.
        lastRow++;
        rows[toSlot( lastRow )] = row;

        // When the new row lands on the oldest row's slot, that row has been overwritten, so
        // firstRow moves on. With capacity 3, adding local index 3 uses slot 0, and firstRow goes
        // from 0 to 1. The lastRow != 0 check stops the very first add from advancing firstRow,
        // because slot 0 equals slot 0 at that point too.
        if( toSlot( firstRow ) == toSlot( lastRow ) && lastRow != 0 ) {
            // wrap around
            firstRow++;
        }
    }

    /**
     * Get the local index of the first row.
     *
     * @return the index of the first row.
     */
    public final int getFirstRow() {
        return firstRow;
    }

    /**
     * Get the local index of the last row.
     *
     * @return the index of the last row.
     */
    public final int getLastRow() {
        return lastRow;
    }

    /**
     * Retrieve the size of the buffer.
     *
     * @return the buffer size.
     */
    public final int size() {
        // This is the difference of the two local indexes, one less than the number of rows:
        // BufferRowSource takes -1 as an empty buffer.
        return lastRow - firstRow;
    }

    /**
     * Retrieve the capacity, how much elements the buffer can hold
     *
     * @return the maximum number of rows that can be stored in this buffer.
     */
    public final int getMaximumSize() {
        return capacity;
    }
}

package com.inet.report;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An internal class to manage inner borders of rows and columns in CrossTabs.
 * It internally maintains a raw int array that is used as a list with borders
 * and snaps ranges of added borders to a common value. 
 */
public class BoundaryList implements Serializable {

    /**
     * Entries 0 to size-1 are valid; capacity may exceed size. They are ascending when added only
     * through the snapping methods, but append does not keep that order.
     */
    private int[] values;
    private int size = 0;

    /**
     * Returns the number of entries in the list. 
     * 
     * @return the number of entries
     */
    public int getSize() {
        return size;
    }


    /**
     * Sets the actual size of the list. New entries are set to 0.
     */
    public void setSize(int size){
        // A non-positive size empties the list but keeps the array.
        if ( size <=0){
            this.size = 0;
            return;
        }
        if ( values==null || size>values.length){
            values = values==null ? new int[size] : Arrays.copyOf(values, size);
        }
        if ( size>this.size){
            for ( int i=this.size; i<size; i++){
                values[i] = 0;
            }
        }
        this.size = size;
    }

    /**
     * Inserts the border into the sorted list if it deviates more than
     * <code>snappingSize</code> from all existing entries.
     *
     * @param width
     *            Position from border to be added
     * @param snappingSize
     *            Maximum difference for snapping.
     * @return If added then <code>width</code> otherwise the existing position
     *         deviating at most <code>snappingSize</code> from the given.
     */
    public int addSnapped(int width, int snappingSize) {
        // The first entry starts a list with room for two.
        if (values == null) {
            values = new int[2];
            values[0] = width;
            size = 1;
            return width;
        }
        int pos = 0;
        // Finds the first entry not more than snappingSize below width. With [100, 200] and
        // snappingSize 5, 203 returns 200, 150 is inserted at index 1, and 300 is appended.
        for (; pos < size; pos++) {
            int startWidth = values[pos];
            if (width > startWidth + snappingSize) {
                continue;
            }
            if (width >= startWidth - snappingSize) {
                return startWidth;
            }
            break;
        }
        // right location identified at pos;
        int newSize = size + 1;
        // Capacity doubles, at least to newSize: a full list of length 2 grows to 4.
        if (newSize > values.length) {
            // need to grow list
            int[] tmp = new int[Math.max(values.length<<1, newSize)];
            System.arraycopy(values, 0, tmp, 0, pos);
            if (pos < size) {
                // Shifting the tail one place right leaves index pos free for the new entry.
                System.arraycopy(values, pos, tmp, pos + 1, size - pos);
            }
            values = tmp;
        } else { // room in list
            if (pos < size) {
                System.arraycopy(values, pos, values, pos + 1, size - pos);
            }
        }
        values[pos] = width;
        size++;
        return width;
    }

    /**
     * Insert a new entry in the existing list.
     *
     * @param pos The new position
     * @param width
     *            The border to be added;
     */
    private void insertAt(int pos, int width) {
        // pos must lie within 0 to size, and the array must already exist.
        int newSize = size + 1;
        if (newSize > values.length) {
            // need to grow list
            int[] tmp = new int[Math.max(values.length<<1, newSize)];
            System.arraycopy(values, 0, tmp, 0, pos);
            if (pos < size) {
                System.arraycopy(values, pos, tmp, pos + 1, size - pos);
            }
            values = tmp;
        } else { // room in list
            if (pos < size) {
                System.arraycopy(values, pos, values, pos + 1, size - pos);
            }
        }
        values[pos] = width;
        size++;
    }

    /**
     * Inserts a border behind the entry <code>def</code>. The border is at
     * least <code>def + width</code>.
     *
     * @param startWidth
     *            The border to be added.
     * @param def
     *            The start position after which the border is inserted.
     * @param width
     *            The minimum distance from <code>def</code>.
     * @param snappingSize
     *            The maximum difference for snapping.
     *
     * @return If added then the new border otherwise the existing position
     *         deviating at most <code>snappingSize</code> from it.
     */
    int addRangeSnapped(int startWidth,int def, int width, int snappingSize) {
        // If def is not in the list, indexOf gives -1 and the search starts at index 0. Only
        // entries after def are candidates for snapping.
        int insert = indexOf(def);
        // ensure width is at least def+width
        if ( startWidth<def+width) {
            startWidth=def+width;
        }
        // Example: [0, 100, 300], def 100, width 50, startWidth 120, snappingSize 5. startWidth
        // rises to 150, is not within 5 of 300, and is inserted at index 2, giving [0, 100, 150,
        // 300].
        int pos = insert + 1;
        for (; pos < size; pos++) {
            if (startWidth > values[pos] + snappingSize) {
                continue;
            }
            if (startWidth >= values[pos] - snappingSize) {
                return values[pos];
            }
            break;
        }
        // right location identified at pos;
        // need to shift content
        insertAt( pos, startWidth);
        return startWidth;
    }

    /**
     * Returns the index number of <code>value</code> in the list. The value
     * must match exactly.
     *
     * @param value
     *            The position to be searched in the list.
     * @return The index in the list, otherwise -1 is returned.
     */
    int indexOf(int value) {
        if (values != null) {
            for ( int i=0; i<size; i++) {
                if (value == values[i]) {
                    return i;
                }
                // Stops at the first larger entry, which relies on ascending order; an appended
                // out-of-order value may not be found.
                if ( value < values[i]) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Adds <code>value</code> to the end of the list, without examining
     * whether it is already included.
     *
     * @param value
     *            The position to be added on the right.
     */
    public void append(int value) {
        if (values == null) {
            values = new int[2];
            values[0] = value;
            size = 1;
            return;
        }
        int newSize = size + 1;
        if (newSize > values.length) {
            // need to grow list
            int[] tmp = new int[Math.max(values.length << 1, newSize)];
            System.arraycopy(values, 0, tmp, 0, size);
            values = tmp;
        } 
        values[size] = value;
        size++;
    }

    /**
     * Fills {@code tgt} with the values from the current object.
     */
    void copyTo(BoundaryList tgt) {
        // Only the first size entries are copied. A larger target array is kept, so its entries
        // past size keep their old values.
        if (size == 0) {
            tgt.setSize(0);
            return;
        }
        if (tgt.values == null || tgt.values.length < size) {
            tgt.values = new int[size];
        }
        System.arraycopy(values, 0, tgt.values, 0, size);
        tgt.size = size;
    }
    
    /**
     * Returns the value in the list at place <code>index</code>.
     *
     * @param index
     *            The index number searched for in the list.
     * @return The value in the list.
     * @exception RuntimeException
     *                If the <code>index</code> number is not contained in the
     *                interval [0;size[.
     */
    public int get(int index) {
        if (index >= 0 && index < size) {
            return values[index];
        }
        throw new RuntimeException("index out the bounds: " + index);
    }

    /**
     * Provide index of the last list position which is smaller or equal to {@code value}. This could be {@code -1}
     * if there is no position.
     * 
     * @param value to be searched
     * @return index or -1
     */
    int floorIndex(int value) {
        // A linear scan that relies on ascending order. With [0, 100, 300], 150 gives 1, -5 gives
        // -1 and 500 gives 2.
        int pos=-1;
        if ( values==null)
            return pos;
        for ( pos=0; pos<size; pos++) {
            if ( value<values[pos])
                break;
        }
        pos--;
        return pos;
    }
    
    int getLast() {
        // An empty list returns 0, the same as a last border at 0.
        return size>0 ? values[size-1] :0;
    }
}

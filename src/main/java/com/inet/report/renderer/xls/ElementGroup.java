package com.inet.report.renderer.xls;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to group elements beside into one merged cell.
 */
public class ElementGroup {

    /**
     * Holds the sub elements of this group.
     */
    private List<RowSlice> elements = new ArrayList<RowSlice>();

    /**
     * Holds the column indexes of the group.<br>
     * Note: the index and not the x-pos is held here.
     */
    private int leftIndex = -1;

    /**
     * Holds the column indexes of the group.<br>
     * Note: the index and not the x-pos is held here.
     */
    private int rightIndex = -1;

    /**
     * Holds the row indexes of the group.<br>
     * Note: the index and not the y-pos is held here.
     */
    private int topIndex = -1;

    /**
     * Holds the row indexes of the group.<br>
     * Note: the index and not the y-pos is held here.
     */
    private int bottomIndex = -1;

    /**
     * Adds an element to this group.
     * 
     * @param element The element
     */
    void addElement( RowSlice element ) {
        // Slices are kept in insertion order; nothing here sorts or checks them for duplicates.
        elements.add( element );
    }

    /**
     * Returns the sub elements of this group.
     *
     * @return The sub element slices.
     */
    List<RowSlice> getElements() {
        // Returns the live list, so caller changes alter this group.
        return elements;
    }

    /**
     * Sets the left index.
     * 
     * @param leftIndex The leftIndex to set
     */
    void setLeftIndex( int leftIndex ) {
        // All four indexes start at -1, so any of them still -1 means that bound has not been set
        // yet.
        this.leftIndex = leftIndex;
    }

    /**
     * Sets the right index.
     * 
     * @param rightIndex The rightIndex to set
     */
    void setRightIndex( int rightIndex ) {
        // Nothing checks that this is at least leftIndex; keeping that order is up to the caller.
        this.rightIndex = rightIndex;
    }

    /**
     * Sets the top index.
     * 
     * @param topIndex The topIndex to set
     */
    void setTopIndex( int topIndex ) {
        // Row indexes are matrix positions, not pixel offsets; RowSlice.getY gives the pixel
        // position.
        this.topIndex = topIndex;
    }

    /**
     * Sets the bottom index.
     * 
     * @param bottomIndex The bottomIndex to set
     */
    void setBottomIndex( int bottomIndex ) {
        // Nothing checks that this is at least topIndex; keeping that order is up to the caller.
        this.bottomIndex = bottomIndex;
    }

    /**
     * Returns the left index.
     * 
     * @return The leftindex found
     */
    int getLeftIndex() {
        return leftIndex;
    }

    /**
     * Returns the right index.
     * 
     * @return The rightindex found
     */
    int getRightIndex() {
        return rightIndex;
    }

    /**
     * Returns the top index.
     * 
     * @return The topindex found
     */
    int getTopIndex() {
        return topIndex;
    }

    /**
     * Returns the bottom index.
     * 
     * @return The bottomindex found
     */
    int getBottomIndex() {
        return bottomIndex;
    }

}

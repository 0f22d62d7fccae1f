/*
 * Keeps pairs of an integer index and a Color in two parallel lists that stay in step. addColor
 * appends to both, and getColor finds the index's position in one list and reads the same position
 * in the other.
 */
package com.inet.report.chart;

import java.awt.Color;
import java.util.ArrayList;

/**
 * utility container class for temporary saving colors from plot or renderer
 */
public class IndexColorList {
    
    private ArrayList indices = new ArrayList();
    private ArrayList colors = new ArrayList();

    public void addColor( int index, Color color ) {
        // Duplicate indices are rejected, so each index maps to exactly one colour.
        if( containsIndex(index) ) {
            throw new IllegalArgumentException( "The index already in the list." );
        }
        indices.add( Integer.valueOf( index ) );
        colors.add( color );
    }
    
    public boolean containsIndex( int index ) {
        // The int is boxed to Integer, so contains and indexOf compare by value.
        return indices.contains( index );
    }
    
    public Color getColor( int index ) {
        int valueIndex = indices.indexOf( index );
        if( valueIndex == -1 ) {
            throw new IllegalArgumentException( "Object with index " + index + " not found." );
        }
        return (Color)colors.get( valueIndex );
    }
    
}

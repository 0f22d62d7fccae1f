package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;

/**
 * A key for mapping a line element object together with its start and end index.
 */
public class LineElementKey {

    private final AbstractLineElement lineElement;

    private int startIndex;

    private int endIndex;

    /**
     * Constructs a new instance of <code>LineElementKey</code>.
     * 
     * @param lineElement the line element
     */
    public LineElementKey( AbstractLineElement lineElement ) {
        this.lineElement = lineElement;
        // -1 marks an unset start index. The end index starts at 0.
        this.startIndex = -1;
    }

    /**
     * @return lineElement
     */
    public AbstractLineElement getLineElement() {
        return lineElement;
    }

    /**
     * @param startIndex the start index
     */
    public void setStartIndex( int startIndex ) {
        this.startIndex = startIndex;
    }

    /**
     * @return startIndex
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @param endIndex the end index
     */
    public void setEndIndex( int endIndex ) {
        this.endIndex = endIndex;
    }

    /**
     * @return endIndex
     */
    public int getEndIndex() {
        return endIndex;
    }

    @Override
    public boolean equals( Object obj ) {
        // Equality and hash use only the line element. The mutable indices can change without
        // moving a key inside a hash map, and keys for the same element with different indices
        // count as one entry.
        if( obj instanceof LineElementKey ) {
            
            // compare the line elements
            return ((LineElementKey)obj).getLineElement().equals( getLineElement() );
        }
        
        return false;
    }

    @Override
    public int hashCode() {
        return getLineElement().hashCode();
    }
}

package com.inet.report.layout;

import java.io.Serializable;

/**
 * The LayoutChunk abstract class.
 */
public abstract class LayoutChunk implements Serializable  {
    
    int width;
    /**
     * Subclasses set this in their constructors: 1 for text, 3 for bullets.
     */
    protected int type;
    /**
     * The first and last flags are set by the line layout, not by the chunk itself.
     */
    private boolean first = false;

    /**
     * Change is first token value
     */
    public void setFirst( boolean first ) {
        this.first = first;
    }

    /**
     * Is first token in line
     */
    public boolean isFirst() {
        return this.first;
    }
    
    private boolean last = false;
    /**
     * Change is last token value
     */
    public void setLast( boolean last ) {
        this.last = last;
    }

    /**
     * Is last token in line
     */
    public boolean isLast() {
        return this.last;
    }

    /**
     * set width of the chunk.
     */
    public void setWidth( int width ) {
        this.width = width;
    }

    /**
     * Returns the width of the chunk.
     * @return width.
     */
    public int getWidth() {
        return this.width;
    }
    
    /**
     * Returns the type of the chunk.
     * @return type.
     */
    public int getType() {
        return this.type;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String toString();
}

package com.inet.report.layout;

import java.io.Serializable;

public abstract class LayoutChunk implements Serializable {

    private boolean first = false;

    public void setFirst( boolean first ) {
        this.first = first;
    }

    public boolean isFirst() {
        return first;
    }

    private boolean last = false;

    public void setLast( boolean last ) {
        this.last = last;
    }

    public boolean isLast() {
        return last;
    }

    /**
     * Package-visible, so chunks in this package can adjust it directly, as TextChunk.append does.
     */
    int width; // the width this item takes up on its line if on one line

    public void setWidth( int width ) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Set by subclass constructors, 1 for text and 3 for bullets. It stays 0 otherwise.
     */
    protected int type; // type of this object

    public int getType() {
        return type;
    }

    /**
     * returns a string description of this item for debug purposes
     * 
     * @return the String
     */
    @Override
    public abstract String toString();
}

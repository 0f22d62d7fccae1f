package com.inet.report.layout;

/**
 * A LayoutElement is the base of a TextChunk or BulletChunk.
 */
public abstract class LayoutElement
{

    /**
     * Package-private so that subclasses and layout code in the package can set it directly,
     * bypassing setWidth.
     */
    int width;

    // the type of the element
    protected int elementType;

    /**
     * The first and last flags default to false and are only ever set from outside.
     */
    private boolean first = false;

    /**
     * Set if the element is the first element in the line.
     * 
     * @param first if the element is the first element in the line.
     */
    public void setFirst( boolean first )
    {
        this.first = first;
    }

    /**
     * Check if the element is the first element in the line.
     * 
     * @return true if the element is the first element in the line else false
     */
    public boolean isFirst()
    {
        return first;
    }

    private boolean last = false;

    /**
     * Set if the element is the last element in the line.
     * 
     * @param last if the element is the last element in the line
     */
    public void setLast( boolean last )
    {
        this.last = last;
    }

    /**
     * Check if the element is the last element in the line.
     * 
     * @return true if the element is the last element in the line else false
     */
    public boolean isLast()
    {
        return last;
    }

    /**
     * Set the width of the LayoutElement
     * 
     * @param width the width
     */
    public void setWidth( int width )
    {
        this.width = width;
    }

    /**
     * Get the width of this LayoutElement.
     * 
     * @return The width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Get the type of the LayoutElement.
     * 
     * @return the element type
     */
    public int getElementType()
    {
        return elementType;
    }

    /**
     * Each element type must provide its own text form, which is used for debugging output.
     */
    @Override
    public abstract String toString();
}

package com.inet.report.renderer.doc;

/**
 * An extended definition of the border around an element. In addition to Adornment each
 * border side can have its own style, width and color.
 */
public class ExtendedAdornment implements Cloneable
{
    private final int topStyle;

    private final int leftStyle;

    private final int bottomStyle;

    private final int rightStyle;

    private final int topLineWidth;

    private final int leftLineWidth;

    private final int bottomLineWidth;

    private final int rightLineWidth;

    private final int topBorderColor;

    private final int leftBorderColor;

    private final int bottomBorderColor;

    private final int rightBorderColor;

    private int backColor;

    /**
     * Cached hash, not serialized; a value of exactly 0 is recomputed on each call.
     */
    private transient int hashCache;

    /**
     * Constructs a new <code>ExtendedAdornment</code> object.
     * 
     * @param topStyle the style of the top border
     * @param leftStyle the style of the left border
     * @param bottomStyle the style of the bottom border
     * @param rightStyle the style of the right border
     * @param topLineWidth the width of the top border
     * @param leftLineWidth the width of the left border
     * @param bottomLineWidth the width of the bottom border
     * @param rightLineWidth the width of the right border
     * @param topBorderColor the color of the top border
     * @param leftBorderColor the color of the left border
     * @param bottomBorderColor the color of the bottom border
     * @param rightBorderColor the color of the right border
     * @param backColor the color for the background or -1 for no back color
     */
    public ExtendedAdornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int topLineWidth,
            int leftLineWidth, int bottomLineWidth, int rightLineWidth, int topBorderColor, int leftBorderColor,
            int bottomBorderColor, int rightBorderColor, int backColor )
    {
        this.topStyle = topStyle;
        this.leftStyle = leftStyle;
        this.bottomStyle = bottomStyle;
        this.rightStyle = rightStyle;
        this.topLineWidth = topLineWidth;
        this.leftLineWidth = leftLineWidth;
        this.bottomLineWidth = bottomLineWidth;
        this.rightLineWidth = rightLineWidth;
        this.topBorderColor = topBorderColor;
        this.leftBorderColor = leftBorderColor;
        this.bottomBorderColor = bottomBorderColor;
        this.rightBorderColor = rightBorderColor;
        // No normalization, unlike Adornment: every value is kept exactly as given.
        this.backColor = backColor;
    }

    /**
     * Gets the style code for the top of the object.
     * 
     * @return the style code of the object
     */
    public int getTopStyle()
    {
        return topStyle;
    }

    /**
     * Gets the style code for the left of the object. See getTopStyle() for the available style code
     * 
     * @return the style code of the object
     * @see #getTopStyle()
     */
    public int getLeftStyle()
    {
        return leftStyle;
    }

    /**
     * Gets the style code for the bottom of the object. See getTopStyle() for the available style code
     * 
     * @return the style code of the object
     * @see #getTopStyle()
     */
    public int getBottomStyle()
    {
        return bottomStyle;
    }

    /**
     * Gets the style code for the right of the object. See getTopStyle() for the available style code
     * 
     * @return the style code of the object
     * @see #getTopStyle()
     */
    public int getRightStyle()
    {
        return rightStyle;
    }

    /**
     * Get the back color. -1 means no background.
     * 
     * @return the back color
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Sets the back ground color
     * 
     * @param color the new back ground color
     */
    public void setBackColor( int color )
    {
        // Back color is the only mutable field; changing it clears the cached hash.
        this.backColor = color;
        this.hashCache = 0;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( !( obj instanceof ExtendedAdornment ) )
        {
            return false;
        }
        ExtendedAdornment other = (ExtendedAdornment)obj;
        // All thirteen fields take part; this must stay in step with hashCode.
        return topBorderColor == other.topBorderColor && leftBorderColor == other.leftBorderColor
                && bottomBorderColor == other.bottomBorderColor && rightBorderColor == other.rightBorderColor
                && backColor == other.backColor && topLineWidth == other.topLineWidth && leftLineWidth == other.leftLineWidth
                && bottomLineWidth == other.bottomLineWidth && rightLineWidth == other.rightLineWidth && topStyle == other.topStyle
                && rightStyle == other.rightStyle && leftStyle == other.leftStyle && bottomStyle == other.bottomStyle;
    }

    @Override
    public int hashCode()
    {
        // Lazy: computed on the first call only, or again while the result is 0.
        if( hashCache == 0 )
        {
            hashCache = 31 * hashCache + topBorderColor;
            hashCache = 31 * hashCache + leftBorderColor;
            hashCache = 31 * hashCache + bottomBorderColor;
            hashCache = 31 * hashCache + rightBorderColor;
            hashCache = 31 * hashCache + backColor;
            hashCache = 31 * hashCache + topLineWidth;
            hashCache = 31 * hashCache + leftLineWidth;
            hashCache = 31 * hashCache + bottomLineWidth;
            hashCache = 31 * hashCache + rightLineWidth;
            hashCache = 31 * hashCache + leftStyle;
            hashCache = 31 * hashCache + topStyle;
            hashCache = 31 * hashCache + rightStyle;
            hashCache = 31 * hashCache + bottomStyle;
        }
        return hashCache;
    }

    /**
     * Gets a identical ExtendedAdornment as a new Object
     * 
     * @return the new ExtendedAdornment
     */
    public ExtendedAdornment copy()
    {
        try
        {
            // Shallow copy; the fields are primitive, so the copy is independent but carries over
            // the cached hash.
            return (ExtendedAdornment)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // Unreachable in practice, since the class implements Cloneable.
            throw new InternalError();
        }
    }

    /**
     * Gets the width of the top border.
     * 
     * @return the width of the top border
     */
    public int getTopLineWidth()
    {
        return topLineWidth;
    }

    /**
     * Gets the width of the left border.
     * 
     * @return the width of the left border
     */
    public int getLeftLineWidth()
    {
        return leftLineWidth;
    }

    /**
     * Gets the width of the bottom border.
     * 
     * @return the width of the bottom border
     */
    public int getBottomLineWidth()
    {
        return bottomLineWidth;
    }

    /**
     * Gets the width of the right border.
     * 
     * @return the width of the right border
     */
    public int getRightLineWidth()
    {
        return rightLineWidth;
    }

    /**
     * Gets the color of the top border.
     * 
     * @return the top border color
     */
    public int getTopBorderColor()
    {
        return topBorderColor;
    }

    /**
     * Gets the color of the left border.
     * 
     * @return the left border color
     */
    public int getLeftBorderColor()
    {
        return leftBorderColor;
    }

    /**
     * Gets the color of the bottom border.
     * 
     * @return the bottom border color
     */
    public int getBottomBorderColor()
    {
        return bottomBorderColor;
    }

    /**
     * Gets the color of the right border.
     * 
     * @return the right border color
     */
    public int getRightBorderColor()
    {
        return rightBorderColor;
    }

    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        // The label says "Adornment" although the type is ExtendedAdornment.
        result.append( "Adornment:\n" );
        result.append( "background: " );
        result.append( backColor );
        result.append( "\n" );
        result.append( "topStyle: " );
        result.append( topStyle );
        result.append( "\n" );
        result.append( "leftStyle: " );
        result.append( leftStyle );
        result.append( "\n" );
        result.append( "bottomStyle: " );
        result.append( bottomStyle );
        result.append( "\n" );
        result.append( "rightStyle: " );
        result.append( rightStyle );
        result.append( "\n" );
        result.append( "topLineWidth: " );
        result.append( topLineWidth );
        result.append( "\n" );
        result.append( "leftLineWidth: " );
        result.append( leftLineWidth );
        result.append( "\n" );
        result.append( "bottomLineWidth: " );
        result.append( bottomLineWidth );
        result.append( "\n" );
        result.append( "rightLineWidth: " );
        result.append( rightLineWidth );
        result.append( "\n" );
        result.append( "topBorderColor: " );
        result.append( topBorderColor );
        result.append( "\n" );
        result.append( "leftBorderColor: " );
        result.append( leftBorderColor );
        result.append( "\n" );
        result.append( "bottomBorderColor: " );
        result.append( bottomBorderColor );
        result.append( "\n" );
        result.append( "rightBorderColor: " );
        result.append( rightBorderColor );
        result.append( "\n" );
        return result.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}

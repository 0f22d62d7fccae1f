package com.inet.report.renderer.doc;

import com.inet.lib.util.ColorUtils;

import java.io.Serializable;

/**
 * <p>Information about the decorative parts of an object, including borders and background colors.</p>
 *
 * <p>The <code>Adornment</code> object is typically used when an element is rendered using the
 * <code>drawText()</code> method of an object which implements the PaintingRenderer interface.</p>
 *
 * @see PaintingRenderer#drawText( int, int, int, int, Adornment, String )
 */
public class Adornment implements Serializable, Cloneable
{
    private int topStyle;
    private int leftStyle;
    private int bottomStyle;
    private int rightStyle;
    private int lineWidth;
    private int foreColor;
    private int borderColor;
    private int backColor;
    private int shadowStyle;
    private int roundingWidth;
    private int roundingHeight;
    private int roundingDepth;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * Cached hash, not serialized; 0 means not yet computed, so a hash of exactly 0 is recomputed
     * on every call.
     */
    private transient int hashCache;

    /**
     * Constructs a new <code>Adornment</code> object. The style and color are independent; you may have one without
     * the other.
     *
     * @param topStyle the style code for the top of the element
     * @param leftStyle the style code for the left of the element
     * @param bottomStyle the style code for the bottom of the element
     * @param rightStyle the style code for the right of the element
     * @param lineWidth the width of the lines, set to 0 if there is no border
     * @param foreColor the color for the element boundaries
     * @param backColor the color for the background interior of the element, a color with alpha 0 means no color
     * @param shadowStyle the style of the shadow
     * @param roundedWidth the rounded width of the rounded corner points (quarter ellipse)
     * @param roundedHeight the rounded height of the rounded corner points (quarter ellipse)
     * @param roundedColorDepth the depth used for simulating a rounding with a rectangle
     */
    public Adornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int lineWidth,
                         int foreColor, int backColor, int shadowStyle, int roundedWidth, int roundedHeight,
                         int roundedColorDepth )
    {
        initialize( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, foreColor, backColor, shadowStyle,
                    roundedWidth, roundedHeight, roundedColorDepth );
    }

    /**
     * Constructs a new <code>Adornment</code> object with only a background color.
     *
     * @param backColor the color for the background interior of the element, a color with alpha 0 means no color
     */
    public Adornment( int backColor )
    {
        // Fore color -1 and all styles 0: no border, so initialize also forces line width 0 and
        // border color -1.
        this( 0, 0, 0, 0, 0, -1, backColor, 0, 0, 0, 0 );
    }

    /**
     * Sets the left padding in twips.
     *
     * @param paddingLeft the left padding
     */
    public void setPaddingLeft( int paddingLeft )
    {
        this.paddingLeft = paddingLeft;
        hashCache = 0;
    }

    /**
     * Sets the top padding in twips.
     *
     * @param paddingTop the top padding
     */
    public void setPaddingTop( int paddingTop )
    {
        this.paddingTop = paddingTop;
        hashCache = 0;
    }

    /**
     * Sets the right padding in twips.
     *
     * @param paddingRight the right padding
     */
    public void setPaddingRight( int paddingRight )
    {
        this.paddingRight = paddingRight;
        hashCache = 0;
    }

    /**
     * Sets the bottom padding in twips.
     *
     * @param paddingBottom the bottom padding
     */
    public void setPaddingBottom( int paddingBottom )
    {
        this.paddingBottom = paddingBottom;
        hashCache = 0;
    }

    /**
     * Gets the left padding in twips.
     *
     * @return the left padding
     */
    public int getPaddingLeft()
    {
        return paddingLeft;
    }

    /**
     * Gets the top padding in twips.
     *
     * @return the top padding
     */
    public int getPaddingTop()
    {
        return paddingTop;
    }

    /**
     * Gets the right padding in twips.
     *
     * @return the right padding
     */
    public int getPaddingRight()
    {
        return paddingRight;
    }

    /**
     * Gets the bottom padding in twips.
     *
     * @return the bottom padding
     */
    public int getPaddingBottom()
    {
        return paddingBottom;
    }

    /**
     * Gets the style code for the top of the object. The style code 0 means no border.
     *
     * @return the style code of the object
     */
    public int getTopStyle()
    {
        return topStyle;
    }

    /**
     * Gets the style code for the left of the object.
     * See getTopStyle() for the available style code
     *
     * @return the style code of the object
     * @see #getTopStyle()
     */
    public int getLeftStyle()
    {
        return leftStyle;
    }

    /**
     * Gets the style code for the bottom of the object.
     * See getTopStyle() for the available style code
     *
     * @return the style code of the object
     * @see #getTopStyle()
     */
    public int getBottomStyle()
    {
        return bottomStyle;
    }

    /**
     * Gets the style code for the right of the object.
     * See getTopStyle() for the available style code
     *
     * @return the style code of the object
     * @see #getTopStyle()
     */
    public int getRightStyle()
    {
        return rightStyle;
    }

    /**
     * Gets the width of the line
     *
     * @return the width of the line
     */
    public int getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Gets the color for the element boundaries as it was given
     *
     * @return the color for the element boundaries
     */
    public int getForeColor()
    {
        return foreColor;
    }

    /**
     * Gets the color for the element boundaries, -1 if there is neither a border nor a shadow
     *
     * @return the color for the element boundaries
     */
    public int getBorderColor()
    {
        return borderColor;
    }

    /**
     * Gets the color for the background interior of the element
     *
     * @return the color for the background interior of the element
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Tests if the Adornment has a shadow
     *
     * @return true if a shadow exists
     */
    public boolean hasShadow()
    {
        return shadowStyle != 0;
    }

    /**
     * Gets the width of a rounded corner point (quarter ellipse) of the object.
     * If the value is 0 then no rounding is set.
     *
     * @return the width
     */
    public int getRoundingWidth()
    {
        return roundingWidth;
    }

    /**
     * Gets the height of a rounded corner point (quarter ellipse) of the object.
     * If the value is 0 then no rounding is set.
     *
     * @return the height
     */
    public int getRoundingHeight()
    {
        return roundingHeight;
    }

    /**
     * Gets the depth of the color for simulating a rounding with a rectangle
     *
     * @return the depth
     */
    public int getRoundingDepth()
    {
        return roundingDepth;
    }

    /**
     * Normalizes the inputs so unused parts compare equal in equals and hashCode.
     */
    private void initialize( int topStyle, int leftStyle, int bottomStyle, int rightStyle,
                             int lineWidth, int foreColor, int backColor, int shadowStyle,
                             int roundedWidth, int roundedHeight, int roundedColorDepth )
    {
        this.shadowStyle = shadowStyle;
        boolean hasShadow = shadowStyle != 0;
        boolean hasBorder = leftStyle != 0 ||
                            rightStyle != 0 ||
                            topStyle != 0 ||
                            bottomStyle != 0;
        // the fore color is kept unchanged, the border color is derived from it
        this.foreColor = foreColor;
        if( !hasBorder )
        {
            // Without a border the line width is meaningless, so it becomes 0 even if a width was
            // passed.
            lineWidth = 0;
            if( !hasShadow )
            {
                // With neither border nor shadow there is nothing to color, so borderColor becomes
                // -1.
                foreColor = -1;
            }
        }

        // Any color with alpha 0 counts as no background and is stored as -1.
        boolean hasBackColor = ColorUtils.getAlpha( backColor ) != 0;
        if( !hasBackColor )
        {
            backColor = -1;
        }
        if( !hasBackColor && !hasShadow && !hasBorder )
        {
            // Rounding only matters if something is visible; with no background, shadow or border
            // it is dropped.
            roundedWidth = roundedHeight = 0;
        }

        this.borderColor = foreColor;
        this.backColor = backColor;
        this.lineWidth = lineWidth;
        this.roundingWidth = roundedWidth;
        this.roundingHeight = roundedHeight;
        this.roundingDepth = roundedColorDepth;
        this.leftStyle = leftStyle;
        this.topStyle = topStyle;
        this.rightStyle = rightStyle;
        this.bottomStyle = bottomStyle;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        if( !( obj instanceof Adornment ) )
        {
            return false;
        }
        Adornment other = (Adornment)obj;

        return foreColor == other.foreColor && backColor == other.backColor && lineWidth == other.lineWidth
               && roundingWidth == other.roundingWidth && roundingHeight == other.roundingHeight
               && roundingDepth == other.roundingDepth && leftStyle == other.leftStyle && topStyle == other.topStyle
               && rightStyle == other.rightStyle && bottomStyle == other.bottomStyle && shadowStyle == other.shadowStyle
               && paddingLeft == other.paddingLeft && paddingTop == other.paddingTop && paddingRight == other.paddingRight
               && paddingBottom == other.paddingBottom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Lazy hash; the setters reset hashCache, so it is computed again after a change.
        if( hashCache == 0 )
        {
            // Starts from 0, so this is the usual 31-based field fold over all fields that equals
            // compares.
            hashCache = 31 * hashCache + foreColor;
            hashCache = 31 * hashCache + backColor;
            hashCache = 31 * hashCache + lineWidth;
            hashCache = 31 * hashCache + roundingWidth;
            hashCache = 31 * hashCache + roundingHeight;
            hashCache = 31 * hashCache + roundingDepth;
            hashCache = 31 * hashCache + leftStyle;
            hashCache = 31 * hashCache + topStyle;
            hashCache = 31 * hashCache + rightStyle;
            hashCache = 31 * hashCache + bottomStyle;
            hashCache = 31 * hashCache + shadowStyle;
            hashCache = 31 * hashCache + paddingLeft;
            hashCache = 31 * hashCache + paddingTop;
            hashCache = 31 * hashCache + paddingRight;
            hashCache = 31 * hashCache + paddingBottom;
        }
        return hashCache;
    }

    /**
     * Gets the style for a boolean type
     *
     * @param top set to true to get the style for top, false for left
     * @return the style for a boolean type
     */
    public int getStyle( boolean top )
    {
        return top ? topStyle : leftStyle;
    }

    /**
     * Change the top style
     *
     * @param topStyle the new top style
     */
    public void setTopStyle( int topStyle )
    {
        this.topStyle = topStyle;
        hashCache = 0;
    }

    /**
     * Change the right style
     *
     * @param rightStyle the new right style
     */
    public void setRightStyle( int rightStyle )
    {
        this.rightStyle = rightStyle;
        hashCache = 0;
    }

    /**
     * Change the bottom style
     *
     * @param bottomStyle the new bottom style
     */
    public void setBottomStyle( int bottomStyle )
    {
        this.bottomStyle = bottomStyle;
        hashCache = 0;
    }

    /**
     * Change the left style
     *
     * @param leftStyle the new left style
     */
    public void setLeftStyle( int leftStyle )
    {
        this.leftStyle = leftStyle;
        hashCache = 0;
    }

    /**
     * Gets a identical Adornment as a new Object
     * @return the new Adornment
     */
    public Adornment copy()
    {
        try
        {
            // Shallow field copy; all fields are primitive, so the copy is fully independent, but
            // it carries over the cached hash.
            return (Adornment)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new InternalError( "Adornment clone failed" );
        }
    }

    /**
     * Change the line width
     *
     * @param lineWidth the new line width
     */
    public void setLineWidth( int lineWidth )
    {
        this.lineWidth = lineWidth;
        hashCache = 0;
    }

    /**
     * Get the additional top border in twips if the top border style is not 0, otherwise 0
     *
     * @return The additional top border in twips
     */
    public int getTopBorderWidth()
    {
        // Shadow styles 3 and 4 add shadow space on the top side.
        return computeBorderWidth( topStyle, shadowStyle == 3 || shadowStyle == 4 );
    }

    /**
     * Gets the additional left border in twips if the left border style is not 0, otherwise 0
     *
     * @return The additional left border in twips
     */
    public int getLeftBorderWidth()
    {
        // Shadow styles 2 and 3 add shadow space on the left side.
        return computeBorderWidth( leftStyle, shadowStyle == 3 || shadowStyle == 2 );
    }

    /**
     * Gets the additional bottom border in twips if the bottom border style is not 0, otherwise 0
     *
     * @return The additional bottom border in twips
     */
    public int getBottomBorderWidth()
    {
        // Shadow styles 1 and 2 add shadow space on the bottom side.
        return computeBorderWidth( bottomStyle, shadowStyle == 2 || shadowStyle == 1 );
    }

    private int computeBorderWidth( int style, boolean shadow )
    {
        if( style == 0 )
        {
            return 0;
        }
        // Example: lineWidth 20, style 2, with shadow gives 20+15+40+75 = 150 twips.
        int width = lineWidth + 15; // every border style gets a base distance of 15 twips
        if( style == 2 )
        {
            // Style 2 takes three line widths in total, compared with one for other styles.
            width += lineWidth * 2;
        }
        if( shadow )
        {
            // Shadow adds a fixed 75 twips on the affected side.
            width += 75;
        }
        return width;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuffer result = new StringBuffer();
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
        result.append( "LineWidth: " );
        result.append( lineWidth );
        result.append( "\n" );
        result.append( "BorderColor: " );
        result.append( borderColor );
        result.append( "\n" );
        result.append( "shadowStyle: " );
        result.append( shadowStyle );
        result.append( "\n" );
        result.append( "roundingWidth: " );
        result.append( roundingWidth );
        result.append( "\n" );
        result.append( "roundingHeight: " );
        result.append( roundingHeight );
        result.append( "\n" );
        result.append( "paddingLeft: " );
        result.append( paddingLeft );
        result.append( "\n" );
        result.append( "paddingTop: " );
        result.append( paddingTop );
        result.append( "\n" );
        result.append( "paddingRight: " );
        result.append( paddingRight );
        result.append( "\n" );
        result.append( "paddingBottom: " );
        result.append( paddingBottom );
        result.append( "\n" );

        return result.toString();
    }

    /**
     * Change the background color
     * @param backColor the new background color
     */
    public void setBackColor( int backColor )
    {
        // Stored as given; no alpha normalization to -1 is applied here, unlike in the
        // constructor.
        this.backColor = backColor;
        hashCache = 0;
    }

    /**
     * Gets the style of the shadow, 0 means no shadow.
     *
     * @return the style of the shadow
     */
    public int getShadowStyle()
    {
        return shadowStyle;
    }

    /**
     * Check if the rounding of the corner point is set
     *
     * @return true if the corner points are rounded
     */
    public boolean isRoundedCorners()
    {
        // Only shadow styles 5, 6 and 7 mean rounded corners; the rounding width and height are
        // not consulted.
        switch( shadowStyle )
        {
            case 5:
            case 6:
            case 7:
                return true;

            default:
                return false;
        }
    }

    /**
     * Gets an copy of current adornment without shadow
     *
     * @return Adornment the new adornment
     */
    public Adornment withoutShadow()
    {
        // Passes borderColor rather than foreColor, so a color already cleared to -1 stays -1 in
        // the copy.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, backColor,
                              0, roundingWidth, roundingHeight, roundingDepth );
    }

    /**
     * Gets an copy of current adornment with changed fore color and line width
     *
     * @param foreColor the new color
     * @param newLineWidth the new line width
     *
     * @return Adornment the new adornment
     */
    public Adornment withForeColorAndLineWidth( int foreColor, int newLineWidth )
    {
        // Rebuilt through the constructor, so the new values are normalized again.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, newLineWidth, foreColor, backColor,
                              shadowStyle, roundingWidth, roundingHeight, roundingDepth );
    }

    /**
     * Gets an copy of current adornment with changed rounding
     *
     * @param newRoundingWidth the new rounding width
     * @param newRoundingHeight the new rounding height
     *
     * @return Adornment the new adornment
     */
    public Adornment withRounding( int newRoundingWidth, int newRoundingHeight )
    {
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, foreColor, backColor,
                              shadowStyle, newRoundingWidth, newRoundingHeight, roundingDepth );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}

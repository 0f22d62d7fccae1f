package com.inet.report.renderer.doc;

import com.inet.lib.util.ColorUtils;

/**
 * This class contains all formating information for printing.
 */
public class DocStyle
        implements Cloneable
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
    
    private int shadowWidth;

    private int paddingLeft;

    private int paddingTop;

    private int paddingRight;

    private int paddingBottom;
    
    /**
     * The hash is computed lazily, and 0 means "not yet computed". The setters clear it, and
     * copy() carries it over.
     */
    private transient int hash;

    /**
     * Creates the Adornment
     * @param top border style of top
     * @param left border style of left
     * @param bottom border style of bottom
     * @param right border style of right
     * @param lineWidth the line width
     * @param foreColor ARGB of the border line
     * @param backColor the ARGB back color
     * @param shadow if shadow is TRUE
     * @param roundingWidth the width of the rounding
     * @param roundingHeight the height of the rounding
     * @param shadowWidth the width of the shadow line
     * @deprecated use {@link #DocStyle(int, int, int, int, int, int, int, int, int, int, int)} instead.
     */
    @Deprecated
    public DocStyle( int top, int left, int bottom, int right, int lineWidth, int foreColor,
            int backColor, boolean shadow, int roundingWidth, int roundingHeight, int shadowWidth )
    {
        // true maps to shadow style 1 and false to 0.
        this( top, left, bottom, right, lineWidth, foreColor, backColor, shadow ? 1 : 0, roundingWidth, roundingHeight, shadowWidth );
    }
    
    /**
     * Creates the Adornment
     * @param top border style of top
     * @param left border style of left
     * @param bottom border style of bottom
     * @param right border style of right
     * @param lineWidth the line width
     * @param foreColor ARGB of the border line
     * @param backColor the ARGB back color
     * @param shadowStyle the style of the shadow to render, 0 for no shadow
     * @param roundingWidth the width of the rounding
     * @param roundingHeight the height of the rounding
     * @param shadowWidth the width of the shadow line
     */
    public DocStyle( int top, int left, int bottom, int right, int lineWidth, int foreColor,
            int backColor, int shadowStyle, int roundingWidth, int roundingHeight, int shadowWidth )
    {
        init( top, left, bottom, right, lineWidth, foreColor, backColor, shadowStyle, roundingWidth, roundingHeight, shadowWidth );
    }
    

    /**
     * Creates a simple Adornment with no borders and only the switched back color.
     *
     * @param backColor the ARGB back color
     */
    public DocStyle( int backColor )
    {
        // With no borders and no shadow, init forces the line width to 0 and the border color to
        // -1. A back color whose alpha is 0 also becomes -1, which resets the rounding.
        this( 0, 0, 0, 0, 0, -1, backColor, 0, 0, 0, 0 );
    }

    /**
     * Sets the paddingLeft
     * @param paddingLeft
     *   left border padding
     */
    public void setPaddingLeft( int paddingLeft )
    {
        this.paddingLeft = paddingLeft;
        hash = 0;
    }

    /**
     * Sets the paddingTop
     * @param paddingTop
     *   the padding top
     */
    public void setPaddingTop( int paddingTop )
    {
        this.paddingTop = paddingTop;
        hash = 0;
    }

    /**
     * The padding of the right border
     * @param paddingRight the padding of the right border
     */
    public void setPaddingRight( int paddingRight )
    {
        this.paddingRight = paddingRight;
        hash = 0;
    }

    /**
     * Sets the paddingBottom
     * @param paddingBottom
     *   the padding bottom
     */
    public void setPaddingBottom( int paddingBottom )
    {
        this.paddingBottom = paddingBottom;
        hash = 0;
    }

    /**
     * Returns the left border padding
     * @return paddingLeft
     */
    public int getPaddingLeft()
    {
        return paddingLeft;
    }

    /**
     * Returns the top border padding
     * @return paddingTop
     */
    public int getPaddingTop()
    {
        return paddingTop;
    }

    /**
     * Returns the right border padding
     * @return paddingRight
     */
    public int getPaddingRight()
    {
        return paddingRight;
    }

    /**
     * Returns the bottom border padding
     * @return paddingBottom
     */
    public int getPaddingBottom()
    {
        return paddingBottom;
    }

    /**
     * Get the top border style
     * @return the border style.
     */
    public int getTopStyle()
    {
        return topStyle;
    }

    /**
     * Get the left border style
     * @return the border style.
     */
    public int getLeftStyle()
    {
        return leftStyle;
    }

    /**
     * Get the bottom border style
     * @return the border style.
     */
    public int getBottomStyle()
    {
        return bottomStyle;
    }

    /**
     * Get the right border style
     * @return the border style.
     */
    public int getRightStyle()
    {
        return rightStyle;
    }

    /**
     * Get the line width
     * @return the line width
     */
    public int getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Get the text color
     * @return the text color
     */
    public int getForeColor()
    {
        return foreColor;
    }

    /**
     * Get the border line color
     * @return the border line color
     */
    public int getBorderColor()
    {
        return borderColor;
    }

    /**
     * Get the background color
     * @return the background color
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Determine if the shadow should be printed
     * @return true: yes, false: no
     */
    public boolean hasShadow()
    {
        // Any non-zero shadow style counts, including the rounded styles 5 to 7.
        return shadowStyle != 0;
    }

    /**
     * Get the width of the background rounding
     * @return the width of the background rounding
     */
    public int getRoundingWidth()
    {
        return roundingWidth;
    }

    /**
     * Get the height of the background rounding
     * @return the height of the background rounding
     */
    public int getRoundingHeight()
    {
        return roundingHeight;
    }

    /**
     * Returns the line width of the shadow
     * @return the line width of the shadow
     */
    public int getShadowWidth()
    {
        return shadowWidth;
    }
    
    /**
     * Initializes all values. Line width, colors and rounding are reset if there is nothing visible to render.
     */
    private void init( int top, int left, int bottom, int right, int lineWidth, int foreColor,
            int backColor, int shadowStyle, int roundingWidth, int roundingHeight, int shadowWidth )
    {

        this.shadowStyle = shadowStyle;
        boolean shadow = shadowStyle != 0;
        
        boolean hasBorder = left != 0 || right != 0 || top != 0 || bottom != 0;
        // The fore color is stored as passed. Only borderColor receives the -1 reset below, so
        // getForeColor and getBorderColor can differ.
        this.foreColor = foreColor;
        if( !hasBorder )
        {
            lineWidth = 0;
            if( !shadow )
            {
                foreColor = -1;
            }
        }
        // Every color with alpha 0 becomes -1, so such styles compare and hash equal whatever
        // their RGB.
        boolean hasBackground = ColorUtils.getAlpha( backColor ) != 0;
        if( !hasBackground )
        {
            // set background color to transparent to suppress the background rendering
            backColor = -1;
        }

        // Rounding is kept only when a border, a shadow or a background is visible.
        if( !hasBorder && !shadow && !hasBackground )
        {
            roundingHeight = roundingWidth = 0;
        }

        this.borderColor = foreColor;
        this.backColor = backColor;
        this.lineWidth = lineWidth;
        this.roundingWidth = roundingWidth;
        this.roundingHeight = roundingHeight;
        this.shadowWidth = shadowWidth;

        leftStyle = left;
        topStyle = top;
        rightStyle = right;
        bottomStyle = bottom;

    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }

        if( !( obj instanceof DocStyle ) )
        {
            return false;
        }

        DocStyle adornment = (DocStyle)obj;
        // borderColor is not compared. After init it is derived from foreColor, the border styles
        // and shadowStyle.
        return ( adornment.foreColor == foreColor && adornment.backColor == backColor && adornment.lineWidth == lineWidth && adornment.roundingWidth == roundingWidth && adornment.roundingHeight == roundingHeight && adornment.shadowWidth == shadowWidth && adornment.leftStyle == leftStyle && adornment.topStyle == topStyle && adornment.rightStyle == rightStyle && adornment.bottomStyle == bottomStyle && adornment.shadowStyle == shadowStyle
                && adornment.paddingLeft == paddingLeft && adornment.paddingTop == paddingTop && adornment.paddingRight == paddingRight && adornment.paddingBottom == paddingBottom );
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if(hash == 0)
        {
            int result = 0;
            // Hashes the same fields that equals compares, 31 times the running result each step.
            result = 31 * result + foreColor;
            result = 31 * result + backColor;
            result = 31 * result + lineWidth;
            result = 31 * result + roundingWidth;
            result = 31 * result + roundingHeight;
            result = 31 * result + shadowWidth;
            result = 31 * result + leftStyle;
            result = 31 * result + topStyle;
            result = 31 * result + rightStyle;
            result = 31 * result + bottomStyle;
            result = 31 * result + shadowStyle;
            result = 31 * result + paddingLeft;
            result = 31 * result + paddingTop;
            result = 31 * result + paddingRight;
            result = 31 * result + paddingBottom;
            hash = result;
        }
        return hash;
    }

    public int getBorderStyle( boolean top )
    {
        // Only the top or left style is returned. Bottom and right are never returned here.
        if( top )
        {
            return topStyle;
        }
        else
        {
            return leftStyle;
        }
    }

    public void setTopStyle( int topStyle )
    {
        this.topStyle = topStyle;
        hash = 0;
    }

    public void setRightStyle( int rightStyle )
    {
        this.rightStyle = rightStyle;
        hash = 0;
    }

    public void setBottomStyle( int bottomStyle )
    {
        this.bottomStyle = bottomStyle;
        hash = 0;
    }

    public void setLeftStyle( int leftStyle )
    {
        this.leftStyle = leftStyle;
        hash = 0;
    }

    public DocStyle copy()
    {
        try
        {
            // Never fails, since the class implements Cloneable. All fields are primitive, so the
            // copy shares no state.
            return (DocStyle)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new InternalError( "Adornment clone failed" );
        }
    }

    public void setLineWidth( int lineWidth )
    {
        this.lineWidth = lineWidth;
        hash = 0;

    }
    
    /**
     * Returns the computed width of the top border style
     * @return the computed top border width 
     */
    public int getTopBorderWidth()
    {
        // Shadow styles 1 to 4 each widen two sides: 1 bottom and right, 2 bottom and left, 3 top
        // and left, 4 top and right. Styles 5 to 7 widen none.
        boolean shadowed = shadowStyle == 3 || shadowStyle == 4;   
        return getBorderWidth(topStyle, shadowed);     
    }
    
    /**
     * Returns the computed width of the left border style
     * @return the computed left border width 
     */
    public int getLeftBorderWidth() 
    {
        boolean shadowed = shadowStyle == 3 || shadowStyle == 2;
        return getBorderWidth(leftStyle, shadowed);
    }
    
    /**
     * Returns the computed width of the bottom border style
     * @return the computed bottom border width 
     */
    public int getBottomBorderWidth() 
    {
        boolean shadowed = shadowStyle == 2 || shadowStyle == 1;
        return getBorderWidth(bottomStyle, shadowed);
    }
    
    /**
     * Returns the computed width of the right border style
     * @return the computed right border width 
     */
    public int getRightBorderWidth() 
    {
        boolean shadowed = shadowStyle == 4 || shadowStyle == 1;
        return getBorderWidth(rightStyle, shadowed);     
    }
    
    /**
     * Returns the width of the border
     * @param borderStyle the style of the border
     * @param shadowed when the shadow style is set to rendering shadow then <code>true</code> 
     * @return the computed width
     */
    private int getBorderWidth(int borderStyle, boolean shadowed) 
    {
        // A side with no border has width 0 even when shadowed.
        if( borderStyle == 0 )
        {
            return 0;
        }
        
        // Example: line width 20 with style 2 and a shadow gives 20 + 15 + 40 + 75 = 150.
        int computedWidth = lineWidth + 15;
        if(borderStyle == 2)
        {
            computedWidth += lineWidth * 2;
        }
        
        if(shadowed)
        {
            computedWidth += 75;
        }
 
        return computedWidth;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "Adornment:\n" );
        sb.append( "background: " );
        sb.append( backColor );
        sb.append( "\n" );
        sb.append( "topStyle: " );
        sb.append( topStyle );
        sb.append( "\n" );
        sb.append( "leftStyle: " );
        sb.append( leftStyle );
        sb.append( "\n" );
        sb.append( "bottomStyle: " );
        sb.append( bottomStyle );
        sb.append( "\n" );
        sb.append( "rightStyle: " );
        sb.append( rightStyle );
        sb.append( "\n" );
        sb.append( "LineWidth: " );
        sb.append( lineWidth );
        sb.append( "\n" );
        sb.append( "BorderColor: " );
        sb.append( borderColor );
        sb.append( "\n" );
        sb.append( "shadowStyle: " );
        sb.append( shadowStyle );
        sb.append( "\n" );
        sb.append( "roundingWidth: " );
        sb.append( roundingWidth );
        sb.append( "\n" );
        sb.append( "roundingHeight: " );
        sb.append( roundingHeight );
        sb.append( "\n" );
        sb.append( "paddingLeft: " );
        sb.append( paddingLeft );
        sb.append( "\n" );
        sb.append( "paddingTop: " );
        sb.append( paddingTop );
        sb.append( "\n" );
        sb.append( "paddingRight: " );
        sb.append( paddingRight );
        sb.append( "\n" );
        sb.append( "paddingBottom: " );
        sb.append( paddingBottom );
        sb.append( "\n" );

        return sb.toString();
    }

    public void setBackColor( int backColor )
    {
        this.backColor = backColor;
        hash = 0;
    }
    
    /**
     * Gets the style of the shadow if there is one which should be rendered.
     * @return the style of the shadow to render, 0 for no shadow
     */
    public int getShadowStyle()
    {
        return shadowStyle;
    }

    /**
     * Test for rounded shadow.
     * @return <code>true</code> if the shadow style is set to render a rounded shadow
     * @see #getShadowStyle()
     */
    public boolean isRoundedShadow()
    {
        // Only styles 5, 6 and 7 are rounded.
        switch( shadowStyle )
        {
            case 5:
            case 6:
            case 7:
                return true;
        }
        return false;
    }
    
    /**
     * Creates a copy of this object but without shadow. All other properties must be same as in 
     * this object.
     * @return a copy without shadow
     */
    public DocStyle withoutShadow()
    {
        // borderColor is passed as the fore color, and init runs again with shadow 0. Without a
        // border, the result's border color becomes -1.
        return new DocStyle( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, backColor, 0, roundingWidth, roundingHeight, shadowWidth );
    }

    /**
     * Creates a copy of this object but the line color and the border color will get set to the new 
     * color. All other properties must be same as in this object. Also an new line width is set.
     * @param newColor the new line and border color
     * @param newLineWidth the new line width
     * @return the copy with new border and line values
     */
    public DocStyle withLineAndBorderColor( int newColor, int newLineWidth )
    {
        // init runs again. With no border and no shadow, newColor still ends up as -1 in
        // borderColor and the line width becomes 0.
        return new DocStyle( topStyle, leftStyle, bottomStyle, rightStyle, newLineWidth, newColor, backColor, shadowStyle, roundingWidth, roundingHeight, shadowWidth );
    }
    
    /**
     * Creates a copy of this object but with a new rounding. All other properties must be same as in 
     * this object.
     * @param roundingWidth the new rounding width
     * @param roundingHeight the new rounding height
     * @return a new instance of this DocStyle with a different rounding
     */
    public DocStyle withRounding( int roundingWidth, int roundingHeight )
    {
        // The original foreColor is passed here, not borderColor. The new rounding is dropped when
        // nothing visible remains.
        return new DocStyle( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, foreColor, backColor, shadowStyle, roundingWidth, roundingHeight, shadowWidth );
    }
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	// Delegates to copy, so the cached hash is copied too.
    	return this.copy();
    }
}

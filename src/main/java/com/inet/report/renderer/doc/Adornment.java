package com.inet.report.renderer.doc;

import com.inet.lib.util.ColorUtils;

/**
 * Holder of adornments of the drawing object. 
 */
public class Adornment implements Cloneable {
    /**
     * The default line style of the adornment
     */
    public static final int DEFAULT_STYLE_NONE = 0;

    /**
     * The default line width of the adornment
     */
    public static final int DEFAULT_LINE_WIDTH = 0;

    /**
     * The default line color of the adornment
     */
    public static final int DEFAULT_COLOR_NONE = -1;

    /**
     * No rounding
     */
    public static final int DEFAULT_ROUNDING_NONE = 0;

    /**
     * No shadow
     */
    public static final int SHADOW_STYLE_NONE = 0;

    /**
     * Shadow on the right-bottom
     */
    public static final int SHADOW_STYLE_RIGHT_BOTTOM = 1;

    /**
     * Shadow on the left-bottom
     */
    public static final int SHADOW_STYLE_LEFT_BOTTOM = 2;

    /**
     * Shadow on the left-top
     */
    public static final int SHADOW_STYLE_LEFT_TOP = 3;

    /**
     * Shadow on the right-top
     */
    public static final int SHADOW_STYLE_RIGHT_TOP = 4;

    /**
     * Part of the shadow that is used by the first split
     */
    public static final int SHADOW_STYLE_PART_FIRST = 5;

    /**
     * Part of the shadow that is used by the middle split
     */
    public static final int SHADOW_STYLE_PART_MIDDLE = 6;

    /**
     * Part of the shadow that is used by the last split
     */
    public static final int SHADOW_STYLE_PART_LAST = 7;

    /**
     * The four line styles, where 0 means no line on that side.
     */
    private int topStyle;
    private int leftStyle;
    private int bottomStyle;
    private int rightStyle;
    private int lineWidth;
    /**
     * Colors are packed ints; -1 marks that no color is set.
     */
    private int foreColor;
    private int borderColor;
    private int backColor;
    private int shadowStyle;
    private int roundingWidth;
    private int roundingHeight;
    private int roundingPos;

    private int paddingLeftPx;
    private int paddingTopPx;
    private int paddingRightPx;
    private int paddingBottomPx;

    /**
     * draw no rounding of the rectangle
     */
    public static final int ROUNDING_NONE = 0;

    /**
     * draw the rounding on the top of the rectangle
     */
    public static final int ROUNDING_TOP = 1;

    /**
     * draw the rounding on the bottom of the rectangle
     */
    public static final int ROUNDING_BOTTOM = 2;

    /**
     * draw the rounding on the both sides of the rectangle
     */
    public static final int ROUNDING_BOTH = ROUNDING_TOP | ROUNDING_BOTTOM;

    /**
     * The cached hash code
     */
    private transient int hash;

    /**
     * Create the Default Adornment
     *
     * @deprecated use {@link #Adornment(int, int, int, int, int, int, int, int, int, int, int)}
     * @param topStyle The style of the line on the top of the rectangle
     * @param leftStyle The style of the line on the left of the rectangle
     * @param bottomStyle the style of the line on the bottom of the rectangle
     * @param rightStyle the style of the line on the right of the rectangle
     * @param lineWidth the width of the line
     * @param foreColor the line color
     * @param backColor the background color (the shadow color if shadows are drawn)
     * @param shadow draw the shadow
     * @param roundingWidth the width of ellipse for the rounded edges
     * @param roundingHeight the height of ellipse for the rounded edges
     * @param roundingPos where to draw the rounding. Can be {@link #ROUNDING_BOTH} or {@link #ROUNDING_NONE}
     */
    @Deprecated
    public Adornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle,
                      int lineWidth, int foreColor, int backColor, boolean shadow,
                      int roundingWidth, int roundingHeight, int roundingPos ) {
        // The boolean maps to 1, which is SHADOW_STYLE_RIGHT_BOTTOM, or to SHADOW_STYLE_NONE.
        this( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, foreColor, backColor, shadow ? 1 : 0, roundingWidth, roundingHeight,
              roundingPos );
    }

    /**
     * Create the Adornment
     * 
     * @param topStyle The style of the line on the top of the rectangle
     * @param leftStyle The style of the line on the left of the rectangle
     * @param bottomStyle the style of the line on the bottom of the rectangle
     * @param rightStyle the style of the line on the right of the rectangle
     * @param lineWidth the width of the line
     * @param foreColor the line color
     * @param backColor the background color (the shadow color if shadows are drawn)
     * @param shadowStyle The style of shadows, one of the SHADOW_STYLE_* constants
     * @param roundingWidth the width of ellipse for the rounded edges
     * @param roundingHeight the height of ellipse for the rounded edges
     * @param roundingPos where to draw the rounding. Can be {@link #ROUNDING_BOTH} or {@link #ROUNDING_NONE}
     */
    public Adornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle,
            int lineWidth, int foreColor, int backColor, int shadowStyle,
            int roundingWidth, int roundingHeight, int roundingPos ) {
        setStandardRepresentation( topStyle, leftStyle, bottomStyle, rightStyle,
                                   lineWidth, foreColor, backColor, shadowStyle, roundingWidth, roundingHeight, roundingPos );
    }

    /**
     * Create the Adornment with only background color
     *
     * @param backColor the background color
     */
    public Adornment( int backColor ) {
        // No line on any side, so the constructor drops the line width and line color and keeps
        // only the background.
        this( 0, 0, 0, 0, DEFAULT_LINE_WIDTH, DEFAULT_COLOR_NONE, backColor, 0, 0, 0, 0 );
    }

    /**
     * set left padding.
     * @param leftPadding the padding value
     */
    public void setLeftPadding( int leftPadding ) {
        this.paddingLeftPx = leftPadding;
        hash = 0;
    }

    /**
     * set top padding.
     * @param topPadding the padding value
     */
    public void setTopPadding( int topPadding ) {
        this.paddingTopPx = topPadding;
        hash = 0;
    }

    /**
     * set right padding.
     * @param rightPadding the padding value
     */
    public void setRightPadding( int rightPadding ) {
        this.paddingRightPx = rightPadding;
        hash = 0;
    }

    /**
     * set bottom padding.
     * @param bottomPadding the padding value
     */
    public void setBottomPadding( int bottomPadding ) {
        this.paddingBottomPx = bottomPadding;
        hash = 0;
    }

    /**
     * Returns left padding.
     */
    public int getLeftPadding() {
        return paddingLeftPx;
    }

    /**
     * Returns top padding.
     */
    public int getTopPadding() {
        return paddingTopPx;
    }

    /**
     * Returns right padding.
     */
    public int getRightPadding() {
        return paddingRightPx;
    }

    /**
     * Returns bottom padding.
     */
    public int getBottomPadding() {
        return paddingBottomPx;
    }

    /**
     * @return Returns the topStyle.
     */
    public int getTopStyle() {
        return topStyle;
    }

    /**
     * @return Returns the leftStyle.
     */
    public int getLeftStyle() {
        return leftStyle;
    }

    /**
     * @return Returns the bottomStyle.
     */
    public int getBottomStyle() {
        return bottomStyle;
    }

    /**
     * @return Returns the rightStyle.
     */
    public int getRightStyle() {
        return rightStyle;
    }

    /**
     * @return Returns the lineWidth.
     */
    public int getLineWidth() {
        return lineWidth;
    }

    /**
     * @return Returns the foreColor.
     */
    public int getForeColor() {
        return foreColor;
    }

    /*
     * @return the border color
     */
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * @return the backColor
     */
    public int getBackColor() {
        return backColor;
    }

    /**
     * return true, if this border has a shadow, independent of the shadow style.
     *
     * @return Returns the shadow.
     */
    public boolean isShadow() {
        return shadowStyle != SHADOW_STYLE_NONE;
    }

    /**
     * @return the rounding Width of the ellipse
     */
    public int getRoundingWidth() {
        return roundingWidth;
    }

    /**
     * @return the rounding Height of the ellipse
     */
    public int getRoundingHeight() {
        return roundingHeight;
    }

    /**
     * @return the position of drawing the rounding of the ellipse
     */
    public int getRoundingPosition() {
        return roundingPos;
    }

    /**
     * Normalizes the inputs so that adornments which draw the same output also compare equal.
     */
    private void setStandardRepresentation( int topStyle, int leftStyle,
            int bottomStyle, int rightStyle, int lineWidth, int foreColor,
            int backColor, int shadowStyle, int roundingWidth, int roundingHeight, int roundingPos ) {
        this.shadowStyle = shadowStyle;
        boolean isShadow = shadowStyle != SHADOW_STYLE_NONE;
        // It is a frame if any side has a line style other than 0.
        boolean isFrame = leftStyle == 0 && rightStyle == 0 && topStyle == 0 && bottomStyle == 0 ? false : true;

        this.lineWidth = lineWidth;
        this.foreColor = foreColor;

        // With no frame the line width is always 0; the given color is still stored as fore color,
        // which equals and hashCode compare.
        if( !isFrame ) {
            this.lineWidth = 0;
            if( !isShadow ) {
                // only the border color is cleared, the fore color keeps the given value
                foreColor = -1;
            }
        }

        // A background with alpha 0 is invisible, so it is stored as -1.
        boolean isBackground = ColorUtils.getAlpha( backColor ) != 0;
        if( !isBackground ) {
            backColor = -1;
        }

        // Rounding only matters when something is drawn, so it is cleared when there is no
        // background, frame or shadow.
        if( !isBackground && !isFrame && !isShadow ) {
            roundingWidth = 0;
            roundingHeight = 0;
        }

        // The border color may differ from the fore color: it is -1 when there is neither a frame
        // nor a shadow.
        borderColor = foreColor;
        this.backColor = backColor;
        this.roundingWidth = roundingWidth;
        this.roundingHeight = roundingHeight;
        this.roundingPos = roundingPos;

        this.leftStyle = leftStyle;
        this.topStyle = topStyle;
        this.rightStyle = rightStyle;
        this.bottomStyle = bottomStyle;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( !( obj instanceof Adornment ) ) {
            return false;
        }
        Adornment other = (Adornment)obj;
        // The border color is left out because it follows from the fore color and the styles.
        return foreColor == other.foreColor
        && backColor == other.backColor
        && lineWidth == other.lineWidth
        && roundingWidth == other.roundingWidth
        && roundingHeight == other.roundingHeight
        && roundingPos == other.roundingPos
        && leftStyle == other.leftStyle
        && topStyle == other.topStyle
        && rightStyle == other.rightStyle
        && bottomStyle == other.bottomStyle
        && shadowStyle == other.shadowStyle
        // padding
        && paddingLeftPx == other.paddingLeftPx
        && paddingTopPx == other.paddingTopPx
        && paddingRightPx == other.paddingRightPx
        && paddingBottomPx == other.paddingBottomPx;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // A hash that really computes to 0 is recomputed on each call, which gives the same
        // result.
        if( hash == 0 ) {
            // hash is 0 here, so the chain starts with the fore color alone.
            int result = 31 * hash + foreColor;
            result = 31 * result + backColor;
            result = 31 * result + lineWidth;
            result = 31 * result + roundingWidth;
            result = 31 * result + roundingHeight;
            result = 31 * result + roundingPos;
            result = 31 * result + leftStyle;
            result = 31 * result + topStyle;
            result = 31 * result + rightStyle;
            result = 31 * result + bottomStyle;
            result = 31 * result + shadowStyle;
            // padding
            result = 31 * result + paddingLeftPx;
            result = 31 * result + paddingTopPx;
            result = 31 * result + paddingRightPx;
            result = 31 * result + paddingBottomPx;
            hash = result;
        }
        return hash;
    }

    /**
     * Returns the line style depending on the line direction.
     *
     * @param verticalLine true to get the top style, false the left style
     * @return the line style
     */
    public int getLineStyle( boolean verticalLine ) {
        return verticalLine ? topStyle : leftStyle;
    }

    /**
     * set the topStyle.
     * This will only set the top line style and not the bottom line style
     *
     * @param topStyle the top line to set.
     */
    public void setTopStyle( int topStyle ) {
        // The style setters change fields that hashCode includes, so the cached hash is reset
        // after a change.
        this.topStyle = topStyle;
        hash = 0;
    }

    /**
     * set the rightStyle.
     * This will only set the right line style and not the left line style
     *
     * @param rightStyle the right line to set.
     */
    public void setRightStyle( int rightStyle ) {
        this.rightStyle = rightStyle;
        hash = 0;
    }

    /**
     * set the bottomStyle.
     * This will only set the bottom line style and not the top line style
     *
     * @param bottomStyle the bottom line to set.
     */
    public void setBottomStyle( int bottomStyle ) {
        this.bottomStyle = bottomStyle;
        hash = 0;
    }

    /**
     * set the leftStyle.
     * This will only set the left line style and not the right line style
     *
     * @param leftStyle the left line to set.
     */
    public void setLeftStyle( int leftStyle ) {
        this.leftStyle = leftStyle;
        hash = 0;
    }

    /**
     * Clones the object.
     *
     * @return object clone
     */
    @Override
    public Adornment clone() {
        try {
            // All fields are primitives, so the shallow clone is independent of the original,
            // cached hash included.
            return (Adornment)super.clone();
        } catch( CloneNotSupportedException e ) {
            throw new InternalError( "Adornment clone failed" ); //$NON-NLS-1$
        }
    }

    /**
     * @param lineWidth the lineWidth to set
     */
    public void setLinewidth( int lineWidth ) {
        // Sets the width with no normalization, so a frameless adornment can end up with a width
        // other than 0.
        this.lineWidth = lineWidth;
        hash = 0;
    }

    /**
     * @return the size of the border in the top direction
     */
    public int getTopBorderSize() {
        // Only shadows that reach toward the top add to the top size.
        return getBorderSize( topStyle, shadowStyle == SHADOW_STYLE_LEFT_TOP || shadowStyle == SHADOW_STYLE_RIGHT_TOP );
    }

    /**
     * @return the size of the border in the left direction
     */
    public int getLeftBorderSize() {
        return getBorderSize( leftStyle, shadowStyle == SHADOW_STYLE_LEFT_TOP || shadowStyle == SHADOW_STYLE_LEFT_BOTTOM );
    }

    /**
     * @return the size of the border in the bottom direction
     */
    public int getBottomBorderSize() {
        return getBorderSize( bottomStyle, shadowStyle == SHADOW_STYLE_LEFT_BOTTOM
                || shadowStyle == SHADOW_STYLE_RIGHT_BOTTOM );
    }

    /**
     * @return the size of the border in the right direction
     */
    public int getRightBorderSize() {
        return getBorderSize( rightStyle, shadowStyle == SHADOW_STYLE_RIGHT_TOP || shadowStyle == SHADOW_STYLE_RIGHT_BOTTOM );
    }

    /**
     * return a estimation of the border size
     *
     * @param borderLineInfo the style of the border
     * @param considerShadow true if it should consider the shadow
     * @return the border size
     */
    private int getBorderSize( int borderLineInfo, boolean considerShadow ) {
        if( borderLineInfo == 0 ) {
            return 0;
        }

        // Worked example: width 20 and style 1 give 35; style 2 adds 40 more for 75; a shadow on
        // that side adds 75 for 150.
        int res = lineWidth + 15;
        if( borderLineInfo == 2 ) {
            res += lineWidth * 2;
        }
        if( considerShadow ) {
            res += 75;
        }
        return res;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( "Adornment:\n" );  //$NON-NLS-1$
        sb.append( "background: " ); //$NON-NLS-1$
        sb.append( backColor );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "topStyle: " ); //$NON-NLS-1$
        sb.append( topStyle );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "leftStyle: " ); //$NON-NLS-1$
        sb.append( leftStyle );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "bottomStyle: " ); //$NON-NLS-1$
        sb.append( bottomStyle );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "rightStyle: " ); //$NON-NLS-1$
        sb.append( rightStyle );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "LineWidth: " ); //$NON-NLS-1$
        sb.append( lineWidth );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "BorderColor: " ); //$NON-NLS-1$
        sb.append( borderColor );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "shadowStyle: " );  //$NON-NLS-1$
        sb.append( shadowStyle );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "roundingWidth: " );  //$NON-NLS-1$
        sb.append( roundingWidth );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "roundingHeight: " ); //$NON-NLS-1$
        sb.append( roundingHeight );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "paddingLeft: " );  //$NON-NLS-1$
        sb.append( paddingLeftPx );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "paddingTop: " ); //$NON-NLS-1$
        sb.append( paddingTopPx );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "paddingRight: " ); //$NON-NLS-1$
        sb.append( paddingRightPx );
        sb.append( "\n" );  //$NON-NLS-1$
        sb.append( "paddingBottom: " ); //$NON-NLS-1$
        sb.append( paddingBottomPx );
        sb.append( "\n" );  //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * @param backColor the backColor to set
     */
    public void setBackColor( int backColor ) {
        // Stored as given; a transparent color is not turned into -1 here, unlike in the
        // constructor.
        this.backColor = backColor;
        hash = 0;
    }

    /**
     * gets the style of shadows; 
     * normal shadow is at the right bottom, but shadow can occur on other positions
     * 
     * @return gets the shadowStyle.
     */
    public int getShadowStyle() {
        return shadowStyle;
    }

    /**
     * the shadow is MS office specific
     * 
     * @return true, if the shadow style is a part0, 1 or 2
     */
    public boolean hasMsoShadows() {
        switch( shadowStyle ) {
            case SHADOW_STYLE_PART_FIRST:
            case SHADOW_STYLE_PART_MIDDLE:
            case SHADOW_STYLE_PART_LAST:
                return true;
            default:
                return false;
        }
    }

    /**
     * creates a copy of the adornment without shadow
     * 
     * @return the copy without shadow
     */
    public Adornment createShadelessCopy() {
        // Uses the border color rather than the fore color, so a frameless and shadowless source
        // passes -1 as the line color.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, borderColor, backColor, 0, roundingWidth,
                              roundingHeight, roundingPos );
    }

    /**
     * creates an adornment that has the same colors and style, but other line width and color
     * 
     * @param newLineColor the line color
     * @param newLineThickness the line width
     * @return an adornment with the new line color and line width
     */
    public Adornment createAdornmentwithModifiedLineColorAndLineWidth( int newLineColor, int newLineThickness ) {
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, newLineThickness, newLineColor, backColor, shadowStyle,
                              roundingWidth, roundingHeight, roundingPos );
    }

    /**
     * create an adornment with a different rounding
     * 
     * @param newRoundingWidth the new width of ellipse for the rounded edges
     * @param newRoundingHeight the new height of ellipse for the rounded edges
     * @return an adornment with a different rounding
     */
    public Adornment createAdornmentwithModifiedRounding( int newRoundingWidth, int newRoundingHeight ) {
        // The constructor normalizes again, so the new rounding is dropped to 0 when nothing would
        // be drawn.
        return new Adornment( topStyle, leftStyle, bottomStyle, rightStyle, lineWidth, foreColor, backColor, shadowStyle,
                              newRoundingWidth, newRoundingHeight, roundingPos );
    }

}

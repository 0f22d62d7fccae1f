package com.inet.report.renderer.doc;

/**
 *
 * @see Adornment
 * @see RowAdornment
 */
public class CellAdornment implements Cloneable
{

    /**
     * All four line edges share one parameter order: top, left, bottom, right. The constructor,
     * equals and hashCode depend on it, so a swapped argument lands on the wrong edge without any
     * error.
     */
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

    /**
     * This is the only mutable field. Changing it through setBackColor changes equals and
     * hashCode, so an instance should not be altered while it is a key in a hash-based collection.
     */
    private int backColor;

    /**
     * This caches the hash and is not serialized. Zero means "not computed yet", so a combination
     * whose real hash is zero is recomputed on every call.
     */
    private transient int hash;

    /**
     *
     * @param topStyle style of the top line, can be one of LINESTYLE constants
     * @param leftStyle style of the left line, can be one of LINESTYLE constants
     * @param bottomStyle style of the bottom line, can be one of LINESTYLE constants
     * @param rightStyle style of the right line, can be one of LINESTYLE constants
     * @param topLineWidth width of the top line in twips
     * @param leftLineWidth width of the left line in twips
     * @param bottomLineWidth width of the bottom line in twips
     * @param rightLineWidth width of the right line in twips
     * @param topBorderColor color as int of the top line
     * @param leftBorderColor color as int of the left line
     * @param bottomBorderColor color as int of the bottom line
     * @param rightBorderColor color as int of the right line
     * @param backColor color as int of the background
     */
    public CellAdornment( int topStyle, int leftStyle, int bottomStyle, int rightStyle, int topLineWidth, int leftLineWidth, int bottomLineWidth,
                          int rightLineWidth, int topBorderColor, int leftBorderColor, int bottomBorderColor, int rightBorderColor, int backColor )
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

        this.backColor = backColor;
    }

    /**
     * @return the style of the top line, can be one of LINESTYLE constants
     */
    public int getTopStyle()
    {
        return topStyle;
    }

    /**
     * @return the style of the left line, can be one of LINESTYLE constants
     */
    public int getLeftStyle()
    {
        return leftStyle;
    }

    /**
     * @return the style of the bottom line, can be one of LINESTYLE constants
     */
    public int getBottomStyle()
    {
        return bottomStyle;
    }

    /**
     * 
     * @return the style of the right line, can be one of LINESTYLE constants
     */
    public int getRightStyle()
    {
        return rightStyle;
    }

    /**
     * @return the background color
     */
    public int getBackColor()
    {
        return backColor;
    }

    /**
     * Sets the background color
     * 
     * @param backColor - the background color
     */
    public void setBackColor( int backColor )
    {
        this.backColor = backColor;
        // the cached hash depends on the background color
        this.hash = 0;
    }

    /**
     * Any subclass counts as comparable, and all thirteen int fields must match. Two adornments
     * with the same lines but different backgrounds are therefore unequal.
     */
    @Override
    public boolean equals( Object o )
    {// NOSONAR
        // This is a shortcut for the same instance, and it also covers the case of being compared
        // with itself.
        if( o == this )
        {
            return true;
        }
        if( !( o instanceof CellAdornment ) )
        {
            return false;
        }
        CellAdornment that = (CellAdornment)o;
        return topBorderColor == that.topBorderColor && leftBorderColor == that.leftBorderColor && bottomBorderColor == that.bottomBorderColor
            && rightBorderColor == that.rightBorderColor && backColor == that.backColor && topLineWidth == that.topLineWidth
            && leftLineWidth == that.leftLineWidth && bottomLineWidth == that.bottomLineWidth && rightLineWidth == that.rightLineWidth
            && topStyle == that.topStyle && rightStyle == that.rightStyle && leftStyle == that.leftStyle && bottomStyle == that.bottomStyle;
    }

    @Override
    public int hashCode()
    {// NOSONAR
        // A zero cache means "not computed". setBackColor resets the cache to zero so the next
        // call picks up the new background color.
        if( hash == 0 )
        {
            // This is the usual 31-multiplier fold, starting from 0. It may overflow int, which
            // only wraps around. Every field compared in equals is folded in, so equal instances
            // always get equal hashes.
            hash = hash * 31 + topBorderColor;
            hash = hash * 31 + leftBorderColor;
            hash = hash * 31 + bottomBorderColor;
            hash = hash * 31 + rightBorderColor;
            hash = hash * 31 + backColor;
            hash = hash * 31 + topLineWidth;
            hash = hash * 31 + leftLineWidth;
            hash = hash * 31 + bottomLineWidth;
            hash = hash * 31 + rightLineWidth;
            hash = hash * 31 + leftStyle;
            hash = hash * 31 + topStyle;
            hash = hash * 31 + rightStyle;
            hash = hash * 31 + bottomStyle;
        }
        return hash;
    }

    /**
     * @param top set true will return the top style, else the left style is returned
     * @return the first line style
     */
    public int getLineStyle( boolean top )
    {
        // This chooses between only two edges. False returns the left style, never the bottom or
        // right style.
        return top ? topStyle : leftStyle;
    }

    /**
     * This is a shallow copy, which is enough because every field is a primitive. The copy also
     * takes the cached hash, which is still valid because the copy holds the same values.
     */
    @Override
    public CellAdornment clone()
    {
        try
        {
            return (CellAdornment)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // This is unreachable because the class implements Cloneable. The exception is
            // converted so that callers do not have to declare a checked exception.
            throw new InternalError();
        }
    }

    /**
     * @return the width in twips of the top line
     */
    public int getTopLineWidth()
    {
        return topLineWidth;
    }

    /**
     * @return the width in twips of the left line
     */
    public int getLeftLineWidth()
    {
        return leftLineWidth;
    }

    /**
     * @return the width in twips of the bottom line
     */
    public int getBottomLineWidth()
    {
        return bottomLineWidth;
    }

    /**
     * @return the width in twips of the right line
     */
    public int getRightLineWidth()
    {
        return rightLineWidth;
    }

    /**
     * @return the color as int of the top line
     */
    public int getTopBorderColor()
    {
        return topBorderColor;
    }

    /**
     * @return the color as int of the left line
     */
    public int getLeftBorderColor()
    {
        return leftBorderColor;
    }

    /**
     * @return the color as int of the bottom line
     */
    public int getBottomBorderColor()
    {
        return bottomBorderColor;
    }

    /**
     * @return the color as int of the right line
     */
    public int getRightBorderColor()
    {
        return rightBorderColor;
    }

    @Override
    public String toString()
    {// NOSONAR
        // The output has one "name: value" line for each field, each ending in a newline. The
        // header says "Adornment" even though the class is CellAdornment.
        StringBuffer sb = new StringBuffer();
        sb.append( "Adornment:" );
        sb.append( "\n" );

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

        sb.append( "topLineWidth: " );
        sb.append( topLineWidth );
        sb.append( "\n" );

        sb.append( "leftLineWidth: " );
        sb.append( leftLineWidth );
        sb.append( "\n" );

        sb.append( "bottomLineWidth: " );
        sb.append( bottomLineWidth );
        sb.append( "\n" );

        sb.append( "rightLineWidth: " );
        sb.append( rightLineWidth );
        sb.append( "\n" );

        sb.append( "topBorderColor: " );
        sb.append( topBorderColor );
        sb.append( "\n" );

        sb.append( "leftBorderColor: " );
        sb.append( leftBorderColor );
        sb.append( "\n" );

        sb.append( "bottomBorderColor: " );
        sb.append( bottomBorderColor );
        sb.append( "\n" );

        sb.append( "rightBorderColor: " );
        sb.append( rightBorderColor );
        sb.append( "\n" );

        return sb.toString();
    }
}

package com.inet.report.renderer.doc;

/**
 * This CellFormat contains the Layout information for the Report Document Renderer
 */
public class CellFormat implements Cloneable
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

    /**
     * backColor is the only non-final field. It takes part in equals and in the cached hash, so
     * its setter resets the cached hash.
     */
    private int backColor;
    
    /**
     * 0 means "not yet computed". A format whose real hash is 0 is recomputed on every call.
     */
    private transient int hash;

    /**
     * Create a CellFormat object
     * @param top top border style
     * @param left left border style
     * @param bottom bottom border style
     * @param right right border style
     * @param backColor the background color
     * @param topLineWidth the width of the top border
     * @param leftLineWidth the width of the left border
     * @param bottomLineWidth the width of the bottom border
     * @param rightLineWidth the width of the right border
     * @param topBorderColor the color of the top border
     * @param leftBorderColor the color of the left border
     * @param bottomBorderColor the color of the bottom border
     * @param rightBorderColor the color of the right border
     */
    public CellFormat( int top, int left, int bottom, int right, int topLineWidth,
            int leftLineWidth, int bottomLineWidth, int rightLineWidth, int topBorderColor, int leftBorderColor,
    		int bottomBorderColor, int rightBorderColor, int backColor)
    {
        // All values are stored as given, with none of the normalisation that DocStyle.init
        // applies.
        this.topStyle = top;
        this.leftStyle = left;
        this.bottomStyle = bottom;
        this.rightStyle = right;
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
     * Get the top border style
     * @return a border style.
     */
    public int getTopStyle()
    {
        return topStyle;
    }

    /**
     * Get the left border style
     * @return a border style.
     */
    public int getLeftStyle()
    {
        return leftStyle;
    }

    /**
     * Get the bottom border style
     * @return a border style.
     */
    public int getBottomStyle()
    {
        return bottomStyle;
    }

    /**
     * Get the right border style
     * @return a border style.
     */
    public int getRightStyle()
    {
        return rightStyle;
    }

    /**
     * Get the background color
     * @return the color value
     */
    public int getBackColor()
    {
        return backColor;
    }
    
    /**
     * Set the background color
     * @param backColor the background color
     */
    public void setBackColor(int backColor)
    {
    	this.backColor = backColor;
    	this.hash = 0;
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

        if( !( obj instanceof CellFormat ) )
        {
            return false;
        }

        CellFormat adornment = (CellFormat)obj;
        // Compares all thirteen fields, the same set that hashCode uses, so equal formats hash
        // equal.
        return ( adornment.topBorderColor == topBorderColor && adornment.leftBorderColor == leftBorderColor
                && adornment.bottomBorderColor == bottomBorderColor && adornment.rightBorderColor == rightBorderColor
                && adornment.backColor == backColor && adornment.topLineWidth == topLineWidth
                && adornment.leftLineWidth == leftLineWidth && adornment.bottomLineWidth == bottomLineWidth
                && adornment.rightLineWidth == rightLineWidth && adornment.topStyle == topStyle
                && adornment.rightStyle == rightStyle && adornment.leftStyle == leftStyle && adornment.bottomStyle == bottomStyle );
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
            // The fields are hashed in a different order than equals lists them. Only the set of
            // fields matters for consistency.
            result = 31 * result + topBorderColor;
            result = 31 * result + leftBorderColor;
            result = 31 * result + bottomBorderColor;
            result = 31 * result + rightBorderColor;
            result = 31 * result + backColor;
            result = 31 * result + topLineWidth;
            result = 31 * result + leftLineWidth;
            result = 31 * result + bottomLineWidth;
            result = 31 * result + rightLineWidth;
            result = 31 * result + leftStyle;
            result = 31 * result + topStyle;
            result = 31 * result + rightStyle;
            result = 31 * result + bottomStyle;
            hash = result;
        }
        return hash;
    }

    /**
     * Creates a copy of this format.
     * @return a copy of this instance
     */
    public CellFormat copy()
    {
        try
        {
            // Never fails, since the class implements Cloneable. The copy includes the cached hash
            // and the current backColor.
            return (CellFormat)super.clone();
        }
        catch( CloneNotSupportedException ex )
        {
            throw new InternalError();
        }
    }

    /**
     * Get the width of the border line for the top
     * @return the width of the border line
     */
    public int getTopLineWidth()
    {
        return topLineWidth;
    }

    /**
     * Get the width of the border line for the left
     * @return the width of the border line
     */
    public int getLeftLineWidth()
    {
        return leftLineWidth;
    }

    /**
     * Get the width of the border line for the bottom
     * @return the width of the border line
     */
    public int getBottomLineWidth()
    {
        return bottomLineWidth;
    }

    /**
     * Get the width of the border line for the right
     * @return the width of the border line
     */
    public int getRightLineWidth()
    {
        return rightLineWidth;
    }

	/**
	 * Returns the topBorderColor
	 * @return the topBorderColor
	 */
	public int getTopBorderColor() 
	{
		return topBorderColor;
	}
	
	/**
	 * Returns the leftBorderColor
	 * @return the leftBorderColor
	 */
	public int getLeftBorderColor() 
	{
		return leftBorderColor;
	}
	
	/**
	 * Returns the bottomBorderColor
	 * @return the bottomBorderColor
	 */
	public int getBottomBorderColor() 
	{
		return bottomBorderColor;
	}
	
	/**
	 * Returns the rightBorderColor
	 * @return the rightBorderColor
	 */
	public int getRightBorderColor() 
	{
		return rightBorderColor;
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
    
    /**
     *  {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	// Delegates to copy, so clone never actually throws.
    	return this.copy();
    }
}

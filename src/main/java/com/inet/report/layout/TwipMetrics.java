package com.inet.report.layout;

/**
 * Font metrics with conversion to twips.
 *
 */
public abstract class TwipMetrics extends FontDescriptor 
{
    
    /**
     * The key of the font, compared by equals.
     */
    long key;
    
    /**
     * The top line left
     */
    private int topLeft = 912;

    /**
     * The top line height
     */
    private int topHeight = 195;

    /**
     * The padding to the right;
     */
    private int rightPadding = 42;

    /**
     * The maximum width
     */
    private int maxWidth = 1151;
    
    /**
     * True if the values are converted.
     */
    private boolean converted = false;
 
    /**
     * The converted top line left
     */
    private int left;

    /**
     * The converted top line height
     */
    private int height;

    /**
     * The padding at the bottom
     */
    private int bottomPadding;

    /**
     * The total width.
     */
    private int totalWidth;

    /**
     * @param fontName the font name
     * @param fontStyle the font style bits
     * @param fontSize the font size
     * @param topLeft the top line left
     * @param topHeight the top line height
     * @param rightPadding the padding to the right
     * @param maxWidth the maximum width
     */
    public TwipMetrics( String fontName, int fontStyle, int fontSize, int topLeft, int topHeight, int rightPadding, int maxWidth )
    {
        super( fontName, fontStyle, fontSize );
        this.topLeft = topLeft;
        this.topHeight = topHeight;
        this.rightPadding = rightPadding;
        this.maxWidth = maxWidth;
    }

    /* (non-Javadoc)
     * @see com.inet.report.layout.FontDescriptor#measureText(java.lang.String)
     */
    public final int measureText(String charSequence) {
        return 0;
    }

    /**
     * Returns the left of the top line in twips
     * 
     * @return the left of the top line in twips
     */
    public final int getLeftTwips()
    {
        convert();
        return left * 15;
    }

    /**
     * Returns the height of the top line in twips.
     * 
     * @return the height of the top line in twips.
     */
    public final int getHeightTwips()
    {
        convert();
        return height * 15;
    }

    /**
     * Returns the padding at the bottom of the descriptor in twips.
     * 
     * @return units
     */
    public final int getTrailingTwips()
    {
        convert();
        return bottomPadding * 15;
    }

    /**
     * Converts the metric values for the current font size.
     */
    private void convert()
    {
        if( converted )
        {
            return;
        }
        int fontSize = getSize();
        height = ( ( topHeight * fontSize + 500 ) / 1000 + 14 ) / 15;
        
        int top = ( ( ( topHeight + rightPadding ) * fontSize + 500 ) / 1000 + 14 ) / 15;
        
        left = ( topLeft * fontSize / 1000 + 14 ) / 15;
        
        totalWidth = ( ( maxWidth * fontSize + 500 ) / 1000 + 14 ) / 15;
        totalWidth = Math.max( totalWidth, top + left );
        bottomPadding = totalWidth - left - height;
        converted = true;
    }
    
    /* (non-Javadoc)
     * @see com.inet.report.layout.FontDescriptor#equals(java.lang.Object)
     */
    public boolean equals( Object obj )
    {
        boolean b2 = super.equals(obj);
        if( b2 ) {
            if( obj instanceof TwipMetrics )
            {
                b2 = key == ((TwipMetrics)obj).key;
            }
        }
        return b2;
    }

}

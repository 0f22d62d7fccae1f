package com.inet.viewer;

/**
 * Style information for a page.
 */
class PageInfo
{

    /**
     * border size
     */
    private int borderLeft;

    /**
     * border size
     */
    private int borderTop;

    /**
     * border size
     */
    private int borderRight;

    /**
     * border size
     */
    private int borderBottom;

    /**
     * padding size
     */
    private int paddingLeft;

    /**
     * padding size
     */
    private int paddingTop;

    /**
     * padding size
     */
    private int paddingRight;

    /**
     * padding size
     */
    private int paddingBottom;

    /**
     * extra info
     */
    private long extraFlags;

    /**
     * set the left border size
     * 
     * @param borderLeft the left border size
     */
    void setBorderLeft( int borderLeft )
    {
        // No setter validates its value; unset fields stay 0.
        this.borderLeft = borderLeft;
    }

    /**
     * @return the left border size
     */
    int getBorderLeft()
    {
        return borderLeft;
    }

    /**
     * set the top border size
     * 
     * @param borderTop the top border size
     */
    void setBorderTop( int borderTop )
    {
        this.borderTop = borderTop;
    }

    /**
     * @return the top border size
     */
    int getBorderTop()
    {
        return borderTop;
    }

    /**
     * set the right border size
     * 
     * @param borderRight the right border size
     */
    void setBorderRight( int borderRight )
    {
        this.borderRight = borderRight;
    }

    /**
     * @return the right border size
     */
    int getBorderRight()
    {
        return borderRight;
    }

    /**
     * set the bottom border size
     * 
     * @param borderBottom the bottom border size
     */
    void setBorderBottom( int borderBottom )
    {
        this.borderBottom = borderBottom;
    }

    /**
     * @return the bottom border size
     */
    int getBorderBottom()
    {
        return borderBottom;
    }

    /**
     * set the left padding size
     * 
     * @param paddingLeft the left padding size
     */
    void setPaddingLeft( int paddingLeft )
    {
        // PageRenderer reads top padding before left padding, unlike the border order. A new
        // stream field must keep this reading order.
        this.paddingLeft = paddingLeft;
    }

    /**
     * @return the left padding size
     */
    int getPaddingLeft()
    {
        return paddingLeft;
    }

    /**
     * set the top padding size
     * 
     * @param paddingTop the top padding size
     */
    void setPaddingTop( int paddingTop )
    {
        this.paddingTop = paddingTop;
    }

    /**
     * @return the top padding size
     */
    int getPaddingTop()
    {
        return paddingTop;
    }

    /**
     * set the right padding size
     * 
     * @param paddingRight the right padding size
     */
    void setPaddingRight( int paddingRight )
    {
        this.paddingRight = paddingRight;
    }

    /**
     * @return the right padding size
     */
    int getPaddingRight()
    {
        return paddingRight;
    }

    /**
     * set the bottom padding size
     * 
     * @param paddingBottom the bottom padding size
     */
    void setPaddingBottom( int paddingBottom )
    {
        this.paddingBottom = paddingBottom;
    }

    /**
     * @return the bottom padding size
     */
    int getPaddingBottom()
    {
        return paddingBottom;
    }

    /**
     * set the extra flags
     * 
     * @param extraFlags the extra flags
     */
    void setExtraFlags( long extraFlags )
    {
        // Holds all 64 bits read from the stream. This class interprets none of them.
        this.extraFlags = extraFlags;
    }

    /**
     * @return the extra flags
     */
    long getExtraFlags()
    {
        // Returns the value unchanged; callers decode the flag bits themselves.
        return extraFlags;
    }

}

package com.inet.report.renderer.html;

/**
 * Stores position and size information for an object.
 */
public class PositionSource
{
    private int column;
    private int row;
    private int hash;
    private String label;
    private ImageSizeSource style;

    /**
     * @param column the column
     * @param row the row
     * @param style the size and metric values
     */
    public PositionSource( int column, int row, ImageSizeSource style )
    {
        this.column = column;
        this.row = row;
        this.style = style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash is cached, with 0 meaning "not yet computed", so a position whose hash works
        // out to 0 is recomputed on every call. style must not be null, since hashCode and equals
        // both call it.
        if( hash == 0 )
        {
            // At level 0 the style is left out of the hash, matching equals, which ignores the
            // style at that level. Positions at the same column and row then hash alike whatever
            // their sizes.
            if( this.style.getLevel() != 0 )
            {
                this.hash = this.style.hashCode();
            }
            this.hash = 59 * this.hash + this.row;
            this.hash = 59 * this.hash + this.column;
        }
        return hash;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o )
    {
        if( o == this )
        {
            return true;
        }
        if( !( o instanceof PositionSource ) )
        {
            return false;
        }
        PositionSource that = (PositionSource)o;
        if( that.column != this.column || that.row != this.row )
        {
            return false;
        }
        // The levels are compared before the styles, so positions with different levels are never
        // equal.
        final int level = this.style.getLevel();
        if( level != that.style.getLevel() )
        {
            return false;
        }
        // At level 0 only column, row and level count. Width, height and the other metrics are not
        // compared.
        if( level == 0 )
        {
            return true;
        }
        return this.style.equals( that.style );
    }

    /**
     * Sets the appearance.
     * 
     * @param label the appearance
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the label representing the appearance
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the column
     */
    public int getColumn()
    {
        return this.column;
    }

    /**
     * @return the row
     */
    public int getRow()
    {
        return this.row;
    }

    /**
     * @return the level
     */
    public int getLevel()
    {
        return style.getLevel();
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return style.getWidth();
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return style.getHeight();
    }

    /**
     * @return the ascent
     */
    public int getAscent()
    {
        return style.getAscent();
    }

    /**
     * @return the leading
     */
    public int getLeading()
    {
        return style.getLeading();
    }

    /**
     * @return the descent
     */
    public int getDescent()
    {
        return style.getDescent();
    }

    /**
     * @return the baseline
     */
    public int getBaseline()
    {
        return style.getBaseline();
    }

}

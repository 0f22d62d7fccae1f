/*
 * Holds a style's size, nesting level, font metrics and bold flag as a comparable key. The
 * constructor packs the eight values once into an int array, and equals and hashCode both work
 * only on that array, so two instances with the same numbers and bold flag match even if their
 * labels differ. The label is kept outside that array and can be set at any time.
 */
package com.inet.report.renderer.html;

/**
 * Stores size and metric values used to compare and identify a style.
 */
public class ImageSizeSource
{

    private int width;
    private int height;
    private int ascent;
    private int descent;
    private int leading;
    private int baseline;
    private int level;
    private boolean bold;
    private int hash;
    private String label;

    /**
     * Holds width, height, level, ascent, descent, leading, baseline and bold, in that order;
     * equals and hashCode read only this array.
     */
    private int[] values;

    public ImageSizeSource( int width, int height, int level, int ascent, int descent, int leading, int baseline, boolean bold )
    {
        this.width = width;
        this.height = height;
        this.level = level;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        this.baseline = baseline;
        this.bold = bold;
        // buildValues fills the array only while it is still null, so this constructor call builds
        // it once and later calls return the same array.
        this.values = buildValues();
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
        if( !( o instanceof ImageSizeSource ) )
        {
            return false;
        }
        // Compares the two arrays slot by slot; both always have eight entries, so the loop can
        // safely index the other array.
        final int[] values1 = ( (ImageSizeSource)o ).buildValues();
        for( int i = 0; i < this.values.length; i++ )
        {
            if( values1[i] != this.values[i] )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // The hash is cached, but a result of 0 is recomputed on every call. For example, all
        // values 0 except bold gives 31 * 0 + 1 = 1.
        if( this.hash == 0 )
        {
            for( int value : this.values )
            {
                this.hash = 31 * this.hash + value;
            }
        }
        return this.hash;
    }

    private int[] buildValues()
    {
        if( this.values == null )
        {
            this.values = new int[8];
            this.values[0] = this.width;
            this.values[1] = this.height;
            this.values[2] = this.level;
            this.values[3] = this.ascent;
            this.values[4] = this.descent;
            this.values[5] = this.leading;
            this.values[6] = this.baseline;
            // Bold is stored as 1 or 0 so it takes part in the integer comparison and the hash.
            this.values[7] = this.bold ? 1 : 0;
        }
        return this.values;
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return this.width;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return this.height;
    }

    /**
     * @return the level
     */
    public int getLevel()
    {
        return this.level;
    }

    /**
     * @return the ascent
     */
    public int getAscent()
    {
        return ascent;
    }

    /**
     * @return the descent
     */
    public int getDescent()
    {
        return descent;
    }

    /**
     * @return the leading
     */
    public int getLeading()
    {
        return leading;
    }

    /**
     * @return the baseline
     */
    public int getBaseline()
    {
        return baseline;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * @param label the label to set
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the bold
     */
    public boolean isBold()
    {
        return bold;
    }
}

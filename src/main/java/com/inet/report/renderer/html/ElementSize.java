/*
 * A value key for an element's size in the HTML styles: width, height, rotation, four border
 * widths and the can-grow flag. The constructor packs these eight values into an attributes array,
 * and equals and hashCode work only on that array, so two sizes holding the same values are equal.
 * The style selector can be set afterwards and does not affect equality.
 */
package com.inet.report.renderer.html;

/**
 * Class to store and get an element dimension.
 */
public class
ElementSize
{
    private int     width;
    private int     height;

    private int     borderWidthLeft;
    private int     borderWidthTop;
    private int     borderWidthRight;
    private int     borderWidthBottom;

    private int     rotation;

    private boolean canGrow;

    private int []  attributes;
    private int     hash;
    private String  styleSelector;

    /**
     * Constructor
     *
     * @param width
     * @param height
     * @param rotation
     * @param borderWidthLeft
     * @param borderTopWitdh
     * @param borderWidthRight
     * @param borderWidthBottom
     */
    public ElementSize(int width, int height, int rotation,
                       int borderWidthLeft, int borderTopWitdh,
                       int borderWidthRight, int borderWidthBottom,
                       boolean canGrow)
    {
        this.width              = width;
        this.height             = height;

        this.rotation           = rotation;

        this.borderWidthLeft    = borderWidthLeft;
        this.borderWidthTop     = borderTopWitdh;
        this.borderWidthRight   = borderWidthRight;
        this.borderWidthBottom  = borderWidthBottom;

        this.canGrow = canGrow;

        // The array is built once here. Every later getAttributes call returns this same array,
        // because the field is no longer null.
        this.attributes         = getAttributes();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj==this)
            return true;

        if ((obj instanceof ElementSize)==false)
            return false;

        ElementSize elSize = (ElementSize) obj;
        // Both arrays always have eight entries, so indexing the other array by this one's length
        // cannot overrun.
        int[] otherAttributes = elSize.getAttributes();

        int maxCount = this.attributes.length;
        for (int index = 0; index < maxCount; index++) {

            // Any value that differs, including rotation or the growth flag, makes the two sizes
            // unequal.
            if (otherAttributes[index]!=this.attributes[index])
            {
                return false;
            }

        }
        return true;
    }

    //===========================================================================
    @Override
    public int hashCode()
    {
        // The hash is cached, and the fields never change after construction. A hash that works
        // out to 0 is recomputed on each call.
        if (hash==0)
        {
            for (int i = 0, m=this.attributes.length; i <m ; i++)
            {
                int element = this.attributes[i];
                // A 31-based fold over the eight values in array order. For example, width 2 with
                // every other value 0 gives 2*31^7.
                hash=31*hash+element;
            }
        }
        return hash;
    }

    //===========================================================================
    private int[] getAttributes()
    {
        if (attributes==null)
        {
            attributes = new int[8];
            attributes[0] = this.width;
            attributes[1] = this.height;
            attributes[2] = this.rotation;
            attributes[3] = this.borderWidthLeft;
            attributes[4] = this.borderWidthTop;
            attributes[5] = this.borderWidthRight;
            attributes[6] = this.borderWidthBottom;
            // The boolean is stored as 1 or 0 so it can be compared and hashed like the integer
            // values.
            attributes[7] = this.canGrow?1:0;
        }

        return attributes;
    }

    //===========================================================================
    public int getWidth()
    {
        return width;
    }

    //===========================================================================
    public int getHeight()
    {
        return height;
    }

    //===========================================================================
    public int getRotation()
    {
        return rotation;
    }

    //===========================================================================
    public int getLeftBorderWidth()
    {
        return this.borderWidthLeft;
    }

    //===========================================================================
    public int getTopBorderWidth()
    {
        return this.borderWidthTop;
    }

    //===========================================================================
    public int getRightBorderWidth()
    {
        return this.borderWidthRight;
    }

    //===========================================================================
    public int getBottomBorderWidth()
    {
        return this.borderWidthBottom;
    }

    public String getStyleSelector()
    {
        return styleSelector;
    }

    public void setStyleSelector(String styleSelector)
    {
        this.styleSelector = styleSelector;
    }

    public boolean getCanGrow()
    {
        return this.canGrow;
    }
}

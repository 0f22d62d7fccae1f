/*
 * A value key for an element's CSS position: left and top coordinates plus an ElementSize, used by
 * equals and hashCode so that equal positions can be matched as one key. The size only counts when
 * the element is rotated; unrotated positions compare and hash by their coordinates alone. The
 * style selector string is stored here but takes no part in equality.
 */
package com.inet.report.renderer.html;

/**
 * Class to store and get an element position.
 */
public class
ElPosition
{
    private int            leftPos;
    private int            topPos;
    private ElementSize    elemSize;
    private int            hash;
    private String         styleSelector;

    public ElPosition(int leftPos, int topPos, ElementSize elemSize)
    {
        this.leftPos  = leftPos;
        this.topPos   = topPos;
        this.elemSize = elemSize;
    }

    @Override
    public int hashCode()
    {
        // The hash is cached on first use, and a value that works out to 0 is recomputed on every
        // call. The coordinates and size are never changed after construction, so the cache cannot
        // go stale.
        if (hash==0)
        {
            // The size only feeds the hash for rotated elements, which matches equals. For
            // example, an unrotated element at top 10 and left 5 gives 59*(59*0+10)+5 = 595.
            if (elemSize.getRotation()!=0)
            {
                hash=elemSize.hashCode();
            }
            hash=59*hash+topPos;
            hash=59*hash+leftPos;
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj==this)
            return true;

        if ( (obj instanceof ElPosition)==false)
            return false;

        ElPosition elPos=(ElPosition)obj;

        if (  (elPos.leftPos!=this.leftPos) ||
              (elPos.topPos!=this.topPos) )
        {
            return false;
        }

        // Rotations must match before sizes are compared. Unequal rotation means different
        // positions even at the same coordinates.
        int elemRotation=this.getRotation();
        if (elemRotation!=elPos.getRotation())
        {
            return false;
        }

        // if not rotated the size is clear
        if (elemRotation==0)
        {
            return true;
        }

        // For rotated elements the whole size must also be equal, including the border widths and
        // the growth flag.
        return elemSize.equals(elPos.elemSize);

    }

    //===========================================================================
    public void setStyleSelector(String styleSelector)
    {
        this.styleSelector=styleSelector;
    }

    //===========================================================================
    public String getStyleSelector()
    {
        return styleSelector;
    }

    //===========================================================================
    public int getLeftPosition()
    {
        return this.leftPos;
    }

    //===========================================================================
    public int getTopPosition()
    {
        return this.topPos;
    }

    //===========================================================================
    public int getRotation()
    {
        return elemSize.getRotation();
    }

    //===========================================================================
    public int getWidth()
    {
        return elemSize.getWidth();
    }

    //===========================================================================
    public int getHeight()
    {
        return elemSize.getHeight();
    }

    //===========================================================================
    public int getLeftBorderWidth()
    {
        return elemSize.getLeftBorderWidth();
    }

    //===========================================================================
    public int getRightBorderWidth()
    {
        return elemSize.getRightBorderWidth();
    }

    //===========================================================================
    public int getTopBorderWidth()
    {
        return elemSize.getTopBorderWidth();
    }

    //===========================================================================
    public int getBottomBorderWidth()
    {
        return elemSize.getBottomBorderWidth();
    }


}

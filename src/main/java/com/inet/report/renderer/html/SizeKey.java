package com.inet.report.renderer.html;

/**
 * A helper class for unique identification of an image size, made of width, height and baseline, with an additional
 * anchor.
 */
public class SizeKey
{

    private int width;

    private int height;

    private int baseline;

    private int hash;

    private String anchor;

    public SizeKey( int width, int height, int baseline )
    {
        this.width = width;
        this.height = height;
        this.baseline = baseline;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        else if( !(obj instanceof SizeKey ) )
        {
            return false;
        }
        else
        {
            SizeKey sk = (SizeKey)obj;
            return width == sk.width && height == sk.height && baseline == sk.baseline;
        }
    }

    @Override
    public int hashCode()
    {
        // the baseline is only included if it is set
        if( hash == 0 )
        {
            // A hash that comes out 0 is worked out again on every call, with the same result.
            hash = width;
            hash = 31 * hash + height;
            // A baseline of -1 is left out of the hash, but equals still compares baselines, so
            // hash and equality stay consistent.
            if( baseline != -1 )
            {
                hash = 31 * hash + baseline;
            }
        }
        return hash;
    }

    public String getAnchor()
    {
        return anchor;
    }

    public void setAnchor( String anchor )
    {
        this.anchor = anchor;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    int getBaseline()
    {
        return baseline;
    }
}

package com.inet.report.layout;

/**
 * Collection of parameters to describe a font.
 * 
 */
public class FontKey
{
    private final FontMetricsBase font;

    private final int size;

    private final int flags;

    public FontKey( FontMetricsBase font, int size, int flags )
    {
        this.font = font;
        this.size = size;
        this.flags = flags;
    }

    public final boolean matches( FontMetricsBase f, int sizeArg, int style, int flags )
    {
        // Fonts are compared by identity. The style argument is not compared.
        return font == f && size == sizeArg && this.flags == flags;
    }

    @Override
    public final boolean equals( Object obj )
    {
        if( obj instanceof FontKey )
        {
            FontKey fp = (FontKey)obj;
            return fp.font == font && fp.size == size && fp.flags == flags;
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        // The hash code is consistent with equals, which compares the font by identity along with
        // size and flags.
        return size ^ flags ^ font.hashCode();
    }

    public final FontMetricsBase getFont()
    {
        return font;
    }

    public final int getFlags()
    {
        return flags;
    }

    public final int getSize()
    {
        return size;
    }

    /**
     * Convenience method.
     * 
     * @return true if the flag bit 8 is set.
     */
    public final boolean hasFlagBit8()
    {
        // Each test checks a single bit mask, so any other set bits are ignored.
        return (flags & 8) > 0;
    }

    /**
     * Convenience method.
     * 
     * @return true if the flag bit 4 is set.
     */
    public final boolean hasFlagBit4()
    {
        return (flags & 4) > 0;
    }

    /**
     * Convenience method.
     * 
     * @return true if the flag bit 1 is set.
     */
    public final boolean hasFlagBit1()
    {
        return (flags & 1) > 0;
    }    

}

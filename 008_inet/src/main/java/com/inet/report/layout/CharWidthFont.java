package com.inet.report.layout;

/**
 * Font metrics with a uniform width for every printable character, derived only from the point
 * size.
 */
public class CharWidthFont extends FontMetricsBase2
{
    public CharWidthFont( String family, int style, int size )
    {
        // The fixed metric values passed here are the same for every family, style and size. Only
        // charWidth below depends on the size.
        super( family, style, size, 833, 301, 0, 1134 );
    }

    @Override
    public int charWidth( char ch ) {
        // Control characters below space take no width. Tab and line feed therefore add nothing to
        // a measured width.
        if( ch < ' ' )
            return 0;
        // every printable char has 60% of the size as width, rounded
        return ( 6*getSize() + 5 ) / 10;
    }
}

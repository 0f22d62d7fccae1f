package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;

/**
 * This class manages the list of colors, which is output as the RTF color table.
 */
public class RtfColorTable
{
    static final byte[] cbpatTag = BaseUtils.getBytes( "\\cbpat" );//$NON-NLS-1$
    private static final byte[] colorTableTag = BaseUtils.getBytes( "{\\colortbl" );//$NON-NLS-1$
    private static final byte[] redTag = BaseUtils.getBytes( "\\red" );//$NON-NLS-1$
    private static final byte[] greenTag = BaseUtils.getBytes( "\\green" );//$NON-NLS-1$
    private static final byte[] blueTag = BaseUtils.getBytes( "\\blue" );//$NON-NLS-1$

    private MemoryStream output;
    private ArrayList<Integer> colors = null;

    /**
     * creates a new color table and an output stream.
     * 
     * @param output where to write the color table.
     * @param colorTable the list that holds the colors of the table
     */
    RtfColorTable( MemoryStream output, ArrayList<Integer> colorTable )
    {
        this.output = output;
        output.write( colorTableTag );
        // The ';' right after \colortbl writes an empty entry 0, which matches the -1 placeholder
        // below, so list indexes equal RTF colour indexes.
        output.write( ';' );
        colors = colorTable;
        colors.add( new Integer( -1 ) ); // add a placeholder for a nonexisting color 
    }

    /**
     * Converts the given ARGB color to an opaque 24-bit RGB color.
     * 
     * @param argb the color of any transparency.
     * @return an opaque color or -1 if the color is fully transparent.
     */
    public static int toOpaqueRgb( int argb )
    {
        int alpha = ColorUtils.getAlpha(argb);

        int rgb;
        switch( alpha ) {
            // fully transparent
            case 0:
                rgb = -1;
                break;
            // opaque
            case 255:
                // Opaque colours only lose the alpha byte: 0xFF336699 becomes 0x336699. So opaque
                // white never equals the -1 marker.
                rgb = argb & 0xffffff;
                break;
            default:
                rgb = ColorUtils.getOpaqueColor( -1, argb );
        }

        return rgb;
    }

    int findOrAddColor( int c, boolean convertNoneToBlack )
    {
        // -1 means no colour and is returned as -1 unless it is to be drawn black. It must be
        // caught here, because indexOf would otherwise find the placeholder at index 0.
        if( c == -1 )
        {
            if( !convertNoneToBlack )
                return -1;
            c = 0;
        }
        Integer cVal = new Integer( c );
        // An existing colour is reused, so each colour is written to the table once. The first new
        // colour gets index 1.
        int ret = colors.indexOf( cVal );
        if( ret == -1 ) // not in the list of colors?
        {
            // add a new one to the output and list
            int red = ( c & 0xff0000 ) >> 16;
            int green = ( c & 0xff00 ) >> 8;
            int blue = c & 0xff;
            output.write( redTag );
            output.writeIntAsString( blue );
            output.write( greenTag );
            output.writeIntAsString( green );
            output.write( blueTag );
            output.writeIntAsString( red );
            output.write( ';' );
            ret = colors.size();
            colors.add( cVal );
        }
        return ret;
    }

    /**
     * Checks the list of colors and returns the index (starting at 1) of the color. If the color doesn't exist, it is
     * added to the list.
     * 
     * @param c A 24-bit RGB color-value.
     * @return The color index, starting with 1
     */
    public int getColorIndex( int c )
    {
        // -1 is mapped to black here.
        return findOrAddColor( c, true );
    }
}

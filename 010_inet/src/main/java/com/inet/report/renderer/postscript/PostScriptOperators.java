/*
 * Static helpers that write PostScript text into a MemoryStream or a StringBuilder: hex byte
 * strings, graphics state saves and restores, clip paths, transform matrices, and number pairs or
 * triplets followed by an operator name. Clipping comes in pairs. writeClipRect writes the save
 * before the clip, so each caller must later call restoreGraphicsState on the same stream to
 * balance it.
 */
package com.inet.report.renderer.postscript;

import com.inet.shared.utils.MemoryStream;

import javax.annotation.Nonnull;

class PostScriptOperators
{

    /**
     * Upper-case digits indexed by nibble value 0 to 15, read by appendHexByte for both halves of
     * a byte.
     */
    static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static boolean legacyMode = false;

    /**
     * Masking with 0xff first lets negative Java bytes work: byte -86 gives 170 / 16 = 10 and -86
     * & 15 = 10, which appends "AA".
     */
    static void appendHexByte( StringBuilder bos, int v )
    {
        int i = ( v & 0xff ) / 16;
        bos.append( PostScriptOperators.HEX_DIGITS[i] );
        bos.append( PostScriptOperators.HEX_DIGITS[v & 0x0f] );
    }

    /**
     * Writes 32 bytes (64 hex digits) per output line and zero-pads the data to a whole number of
     * 4-byte groups. An empty array gives only the opening and closing delimiters.
     */
    static String toHexString( byte[] bytes )
    {
        int len = bytes.length;
        int bytesPerRow = 32;
        StringBuilder bos = new StringBuilder();
        bos.append( " < " );

        for( int lineStart = 0; lineStart < len; lineStart += bytesPerRow )
        {
            for( int i = 0; i < bytesPerRow && ( lineStart + i < len ); i++ )
            {
                byte b = bytes[lineStart + i];
                PostScriptOperators.appendHexByte( bos, b );
            }
            // 65504 is 2047 rows of 32 bytes, and 65472 is where the last row of each such block
            // starts. After every 65504 bytes the literal is closed and a new one opened, which
            // keeps each literal under PostScript's 65535-byte string limit.
            if( ( lineStart % 65504 ) == 65472 )
            {
                bos.append( "> \n <" );
            }
            else
            {
                if( ( lineStart + bytesPerRow ) < len )
                {
                    bos.append( "\n" );
                }
            }
        }

        // A length of 5 has 5 & 3 = 1, so three zero bytes ("000000") are added inside the last
        // literal.
        if( ( len & 3 ) != 0 )
        {
            int pads = 4 - ( len & 3 );
            for( int i = 0; i < pads; i++ )
            {
                bos.append( "00" );
            }
        }
        bos.append( " > " );

        return new String( bos );
    }

    /**
     * Scales the report units by 0.05 with a flipped y-axis and translates the origin by the given height.
     *
     * @param baseHeight the height to translate by
     * @param mainStream the target stream
     */
    static void writeScaleTranslate( int baseHeight, MemoryStream mainStream )
    {
        // After the flip, one unit is 1/20 point and y grows downward. Translating by -baseHeight
        // units puts the new origin baseHeight / 20 points above the old one.
        mainStream.writeString( "0.05 -0.05 scale\n" );
        mainStream.writeString( "0" + " " + ( 0 - baseHeight ) + " translate" + "\n" );
    }

    static void writeLineWidth( double width, MemoryStream overlayStream )
    {
        // The width goes out in Double.toString form, so 1 is written as 1.0.
        overlayStream.writeString( width + "  w" + "\n" );
    }

    static void writePageTrailer( MemoryStream mainStream )
    {
        // The %%PageTrailer comment line follows SP and marks the end of the page content under
        // the Document Structuring Conventions.
        mainStream.writeString( "SP\n" );
        mainStream.writeString( "%%PageTrailer\n" );
    }

    static void writeChartsSection( MemoryStream tempStream, MemoryStream chartStream )
    {
        tempStream.writeString( "%charts" + "\n" );
        chartStream.writeTo( tempStream );
        tempStream.writeString( "%end charts" + "\n" );
    }

    static void saveGraphicsState( MemoryStream outStream )
    {
        // Each "q" needs a later restoreGraphicsState on the same stream.
        outStream.writeString( "q\n" );
    }

    static void restoreGraphicsState( MemoryStream mainStream )
    {
        mainStream.writeString( "Q\n" );
    }

    /**
     * Writes W after the path, and W* for any end value other than 1. No save is written here;
     * writeClipRect is the caller that adds one.
     */
    static void writeRectPath( MemoryStream overlayStream, PathData path, int end )
    {
        PathSegment.writePath( overlayStream, path );

        overlayStream.writeByte( 'W' );
        if( end != 1 )
        {
            overlayStream.writeByte( '*' );
        }
        overlayStream.writeByte( '\n' );

    }

    static void writeClipRect( int x, int y, int width, int height, MemoryStream mainStream )
    {
        // save the graphics state before clipping
        PostScriptOperators.saveGraphicsState( mainStream );
        PostScriptOperators.writeRectPath( mainStream, PathSegment.rectangle( x, y, width, height ), 1 );
    }

    /**
     * val must hold at least six entries in the a b c d e f order of a PostScript matrix, which
     * concat multiplies into the current transformation.
     */
    static void writeTransform( MemoryStream stream, double[] val )
    {
        writeMatrix( stream, val );
        stream.writeString( " concat" );
        stream.write( '\n' );
    }

    private static void writeMatrix( MemoryStream stream, double[] val )
    {
        stream.write( '[' );
        stream.writeString( Double.toString( val[0] ) );
        stream.write( ' ' );
        stream.writeString( Double.toString( val[1] ) );
        stream.write( ' ' );
        stream.writeString( Double.toString( val[2] ) );
        stream.write( ' ' );
        stream.writeString( Double.toString( val[3] ) );
        stream.write( ' ' );
        stream.writeString( Double.toString( val[4] ) );
        stream.write( ' ' );
        stream.writeString( Double.toString( val[5] ) );
        stream.write( ']' );
    }

    /**
     * op is appended with no separator, so it must carry its own leading space: " m\n" gives "10
     * 20 m".
     */
    static void writeIntPair( MemoryStream dest, int val1, int val2, @Nonnull String op )
    {
        dest.writeIntAsString( val1 );
        dest.write( ' ' );
        dest.writeIntAsString( val2 );
        dest.writeString( op );
    }

    static void writeDoublePair( MemoryStream dest, double val1, double val2, @Nonnull String op )
    {
        dest.writeString( Double.toString( val1 ) );
        dest.write( ' ' );
        dest.writeString( Double.toString( val2 ) );
        dest.writeString( op );
    }

    /**
     * Same convention as writeIntPair: the values go out through Double.toString, and op supplies
     * its own leading space.
     */
    static void writeTriplet( MemoryStream dest, double val1, double val2, double val3, @Nonnull String op )
    {
        dest.writeString( Double.toString( val1 ) );
        dest.write( ' ' );
        dest.writeString( Double.toString( val2 ) );
        dest.write( ' ' );
        dest.writeString( Double.toString( val3 ) );
        dest.writeString( op );
    }
}

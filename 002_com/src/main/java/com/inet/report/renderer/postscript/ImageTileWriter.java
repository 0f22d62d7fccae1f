/*
 * Turns pixel data in which every pixel has equal red, green and blue into a DeviceGray PostScript
 * image whose samples follow inline as ASCII85 text. writeImage is the entry point. It returns
 * false for images with no alpha, fully transparent images, unhandled color models or data types,
 * and non-gray pixels. Otherwise it expands indexed or direct-color pixels to RGB bytes, writes a
 * translate and scale, writes the image dictionary, and then feeds one byte per pixel through
 * addByte and finishAscii85. The encoder keeps its partial 4-byte group and the current line
 * budget in fields, so bytes must go through addByte in order, and finishAscii85 must close each
 * image before the next begins.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.util.MemoryStream;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

/**
 * Writes gray image data as an ASCII85 encoded PostScript image.
 */

class ImageTileWriter
{
    private boolean started = false;

    /**
     * Characters still allowed on the current output line; 0 means the next encoded character
     * first starts a new line of up to 80.
     */
    private int lineLength;
    /**
     * Up to four pending input bytes, each 0..255, forming one ASCII85 group.
     */
    private int[] group = new int[4];
    /**
     * Number of filled slots in group, 0..4.
     */
    private int groupLength;
    /**
     * The five base-85 digits of the last encoded group, each already offset by 33.
     */
    private int[] encodedbuffer = new int[5];

    /**
     * Writes the image dictionary for the image data that follows.
     *
     * @param nWidth: actual image width
     * @param nHeight: actual image height
     * @param dataSourceName: name of the data source
     */
    private void writeImageHeader( double nWidth, double nHeight, String dataSourceName, MemoryStream output,
            boolean gray )
    {
        // The data source reads from the current file through an ASCII85Decode filter, so the
        // encoded bytes must follow this header directly in the same stream, ended by the ~>
        // marker that finishAscii85 writes.
        output.writeString( "/" + dataSourceName + " currentfile /ASCII85Decode filter def" + "\n" );
        output.writeString( "q\n" );
        output.writeString( "{  \n" );
        // Gray selects one 8-bit component per sample with Decode [0 1]; otherwise three
        // components per sample are expected.
        if( gray )
        {
            output.writeString( " /DeviceGray setcolorspace\n" );
        }
        else
        {
            output.writeString( " /DeviceRGB setcolorspace\n" );
        }
        output.writeString( "  << /ImageType 1\n" );
        output.writeString( "     /Width " + (int)nWidth + "\n" );
        output.writeString( "     /Height " + (int)nHeight + "\n" );
        output.writeString( "     /BitsPerComponent 8\n" );
        if( gray )
        {
            output.writeString( "     /Decode [0 1]\n" );
        }
        else
        {
            output.writeString( "     /Decode [0 1 0 1 0 1]\n" );
        }

        // The image matrix maps the width by height samples onto the unit square, so the size on
        // the page comes from the scale written before the header.
        output.writeString( "     /ImageMatrix [ " + nWidth + " 0 0 " + nHeight + " 0 0 ]" + "\n" );
        output.writeString( "     /DataSource " + dataSourceName + "\n" );
        output.writeString( "  >> image\n" );
        output.writeString( "} exec\n" );
    }

    /**
     * Appends one byte of input data to the group and encodes the group to 5 ASCII85 bytes when it is full.
     *
     * @param data
     *            input data
     * @param output
     *            Stream for writing
     */
    private void addByte( int data, MemoryStream output )
    {
        /*
         * Fill buffer
         */
        group[groupLength] = data & 0x0ff;
        groupLength++;

        /*
         * Encode ASCII85
         */
        if( groupLength >= group.length )
        {
            // After the fourth byte the group is encoded to five characters and reset, so at most
            // three bytes stay pending between calls.
            encodeGroup( output );
            groupLength = 0;
        }
    }

    private void finishAscii85( MemoryStream output )
    {
        if( !started )
        {
            started = true;
        }
        /*
         * Encode the rest of the data in the buffer
         */
        if( groupLength > 0 )
        {
            // A tail of 1..3 bytes is zero-padded by encodeGroup and written as groupLength+1
            // characters.
            encodeGroup( output );
        }

        // Resetting lineLength to 0 makes the end marker start on a fresh line and leaves the
        // encoder ready for the next image.
        lineLength = 0;
        groupLength = 0;
        writeEncodedChar( '~', output );
        writeEncodedChar( '>', output );
        output.write( '\n' );
    }

    /**
     * Encodes the current group. Writes out 5 or less characters.
     *
     * @param output
     */
    private void encodeGroup( MemoryStream output )
    {
        // Zero-pads the unused slots, so a partial group encodes as if it were followed by zero
        // bytes.
        for( int i = groupLength; i < group.length; i++ )
        {
            group[i] = 0;
        }

        /*
         * Get buffer
         */
        long buffer0 = group[0] & 0x0ff;
        long buffer1 = group[1] & 0x0ff;
        long buffer2 = group[2] & 0x0ff;
        long buffer3 = group[3] & 0x0ff;
        // Packs the four bytes big-endian into one unsigned 32-bit value, 0..4294967295; the long
        // keeps it from turning negative.
        long buffer = buffer0 << 24 | buffer1 << 16 | buffer2 << 8 | buffer3;

        buffer = buffer & 0x0ffffffff;

        // 85^4
        final long l1 = 52200625;

        // Each step takes the next base-85 digit from the top and adds 33 to reach the '!'..'u'
        // range. Example: bytes 0,0,0,1 give 1, so the digits are 33,33,33,33,34.
        encodedbuffer[0] = (int)( buffer / l1 + 33 );
        buffer %= l1;

        // 85^3
        final long l2 = 614125;
        encodedbuffer[1] = (int)( buffer / l2 + 33 );
        buffer %= l2;

        // 85^2
        final long l3 = 7225;
        encodedbuffer[2] = (int)( buffer / l3 + 33 );
        buffer %= l3;

        // 85^1
        final long l4 = 85;
        encodedbuffer[3] = (int)( buffer / l4 + 33 );
        buffer %= l4;

        encodedbuffer[4] = (int)( buffer + 33 );

        // Only a full group of zeros is shortened to the single 'z'; a partial group of zeros is
        // written out digit by digit.
        if( groupLength >= group.length && encodedbuffer[0] == 33 && encodedbuffer[1] == 33
                && encodedbuffer[2] == 33 && encodedbuffer[3] == 33 && encodedbuffer[4] == 33 )
        {
            /*
             * convert encodedbuffer[0]==...==encodedbuffer[4]=='!' to 'z'
             */
            writeEncodedChar( 'z', output );
        }
        else
        {
            // A group of n bytes emits n+1 characters. Example: bytes 0x01,0x02 give 0x01020000 =
            // 16908288 and digits 33,60,78,54,36, of which only the first three are written.
            for( int i = 0; i < groupLength + 1; i++ )
            {
                writeEncodedChar( encodedbuffer[i], output );
            }
        }
    }

    /*
     * Write the data line-breaked
     */
    private void writeEncodedChar( int data, MemoryStream output )
    {
        // Starts a new line before the first character and after every 80, so no encoded line
        // exceeds 80 characters.
        if( lineLength == 0 )
        {
            lineLength = 80;
            output.write( '\n' );
        }
        lineLength--;
        output.write( data );
    }

    /**
     * Writes the pixel data as a gray image if all pixels are gray.
     *
     * @return true if the image was written
     */
    protected boolean writeImage( int[] bandRgb, boolean hasAlpha, boolean allPixelsAlpha, Object pixelData,
            ColorModel colorModel, int width, int height, int invHeight, int vh, MemoryStream stream )
    {
        // Only images with some transparency that are not fully transparent are handled here; all
        // others get false.
        if( !hasAlpha || allPixelsAlpha )
        {
            return false;
        }

        byte[] bandData = null;
        int rgb, i = 0;

        // Indexed pixels hold palette indices that getRGB expands to packed ARGB; each pixel
        // becomes the three bytes R,G,B, so bandData is three times the pixel count.
        if( colorModel instanceof IndexColorModel )
        {
            if( pixelData instanceof int[] )
            {
                int[] data = (int[])pixelData;
                int length = data.length;
                bandData = new byte[length * 3];
                for( int j = 0; j < length; j++ )
                {
                    rgb = colorModel.getRGB( data[j] );
                    bandData[i++] = (byte)( rgb >> 16 );
                    bandData[i++] = (byte)( rgb >> 8 );
                    bandData[i++] = (byte)rgb;
                }
            }
            else
            {
                byte[] data = (byte[])pixelData;
                bandData = new byte[data.length * 3];
                for( int j = 0; j < data.length; j++ )
                {
                    // Byte indices are masked so that values 128..255 are not read as negative
                    // indices.
                    rgb = colorModel.getRGB( data[j] & 0xff );
                    bandData[i++] = (byte)( rgb >> 16 );
                    bandData[i++] = (byte)( rgb >> 8 );
                    bandData[i++] = (byte)rgb;
                }
            }
        }
        else if( colorModel instanceof DirectColorModel )
        {
            // Direct-color int pixels are taken as packed RGB without consulting the color model;
            // byte data leaves bandData null and ends in false below.
            if( pixelData instanceof int[] )
            {
                int[] data = (int[])pixelData;
                int length = data.length;
                bandData = new byte[length * 3];
                for( int j = 0; j < length; j++ )
                {
                    int rgbNative = data[j];
                    bandData[i++] = (byte)( rgbNative >> 16 );
                    bandData[i++] = (byte)( rgbNative >> 8 );
                    bandData[i++] = (byte)rgbNative;
                }
            }
        }
        else
        {
            // unsupported -> not implemented yet
            return false;
        }

        boolean grayIntensity = true;
        if( bandData != null )
        {
            // bandData length is a multiple of 3, so stepping by 3 visits the first byte of every
            // pixel. For example, length 6 gives i = 0 and 3.
            for( i = 0; i < bandData.length - 1; i += 3 )
            {
                // Any pixel whose three channels differ makes the image non-gray.
                if( bandData[i] != bandData[i + 1] || bandData[i + 1] != bandData[i + 2] )
                {
                    grayIntensity = false;
                    break;
                }
            }
        }
        else
        {
            return false;
        }
        if( grayIntensity && !allPixelsAlpha )
        {
            if( !allPixelsAlpha )
            {
                // Everything from this save to the restore after finishAscii85 sits in one
                // graphics state, so the translate and scale do not carry over into later drawing.
                PsStreamUtil.saveGraphicsState( stream );
                stream.writeString( bandRgb[0] + " " + bandRgb[1] + " translate " + "\n" );
            }
            // Scales the unit-square image from the header to invHeight by vh.
            stream.writeString( invHeight + " " + vh + " scale" + "\n" );
            writeImageHeader( width, height, "dictionaryName", stream, true );
            // Because R, G and B are equal, only the red byte of each pixel is encoded, giving one
            // sample per pixel.
            for( i = 0; i < bandData.length - 1; i += 3 )
            {
                addByte( bandData[i] & 0xff, stream );
            }
            finishAscii85( stream );
            PsStreamUtil.restoreGraphicsState( stream );
            return true;
        }
        else
        {
            // non-gray image data is not written here
            return false;
        }
    }
}

/*
 * Writes raster images into a PostScript stream as an inline, Flate-compressed RGB image.
 * writeImage places and scales the image and emits an image dictionary whose data source reads
 * from the current file. It then turns the pixels into 8-bit RGB triples with the converter that
 * matches the color model. deflate compresses those triples into the shared buffer, and writeImage
 * appends them after the dictionary and closes with grestore. Every path does nothing below
 * language level 3.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

class PSImageWriter {

    private PSDocumentWriter owner;
    /**
     * Stays 1 when no owner is given, so every writer method returns early at the level check.
     */
    private int level = 1;
    //  global use for dataBuffer
    private final MemoryStream buffer = new MemoryStream();

    PSImageWriter( PSDocumentWriter owner ) {
        if( owner == null ) {
            return;
        }
        this.owner = owner;
        this.level = owner.getPSLevel();
    }

    /**
     * The data source is bound to currentfile through FlateDecode, so the compressed bytes that
     * follow the program in the stream are read as pixels. ImageMatrix maps the pixel grid onto
     * the unit square that the earlier scale stretches to the target size. For example, a 200 by
     * 100 image drawn at 50 by 25 gives "50 25 scale" and "[ 200.0 0 0 100.0 0 0 ]".
     */
    private String writeImageDictionary( double width, double height, String dictionaryName,
            MemoryStream outStream ) {


        outStream.writeString( "/" + dictionaryName + " currentfile /FlateDecode filter def" + "\n" );
        outStream.writeString( "q" + "\n" );

        outStream.writeString( "{  " + "\n" );
        outStream.writeString( " /DeviceRGB setcolorspace" + "\n" );
        outStream.writeString( "  << /ImageType 1" + "\n" );
        // The dimensions are truncated to int here, while ImageMatrix below prints them as
        // doubles.
        outStream.writeString( "     /Width " + (int)width + "\n" );
        outStream.writeString( "     /Height " + (int)height + "\n" );
        outStream.writeString( "     /BitsPerComponent 8" + "\n" );
        outStream.writeString( "     /Decode [0 1 0 1 0 1]" + "\n" );
        outStream.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + "\n" );
        outStream.writeString( "     /DataSource " + dictionaryName + "\n" );
        outStream.writeString( "  >> image" + "\n" );
        outStream.writeString( "} exec" + "\n" );

        dictionaryName = "imageData";

        return dictionaryName;
    }

    /**
     * srcOffset must hold at least the x and y translation when switchVertical is false. The image
     * is built in a temporary stream and copied to outStream only after the pixel data is
     * complete, so an unsupported color model adds nothing to the output.
     */
    protected void writeImage( int[] srcOffset, Image srcImage, ColorModel colorModel,
            int maxObjectWidth, int maxObjectHeight, int remainingWidth, int remainingHeight, Object imageData,
            MemoryStream outStream, boolean switchVertical, boolean isFOP ) {

        if( (level < 3) || // or not an imageobject
                (outStream == null) || (imageData == null) ) {
            return;
        }

        // write to temporary stream first
        MemoryStream tempStream = new MemoryStream();
        if( !switchVertical ) {
            tempStream.writeString( srcOffset[0] + " " + srcOffset[1] + " translate " + "\n" );
        }
        tempStream.writeString( remainingWidth + " " + remainingHeight + " scale" + "\n" );

        String dictionaryName = "dictionaryNameF";
        dictionaryName = writeImageDictionary( maxObjectWidth, maxObjectHeight, dictionaryName, tempStream );

        // from buffer to outStream
        if( colorModel instanceof ComponentColorModel && imageData instanceof byte[] ) {
            // writes the image to the buffer
            ComponentColorModel cmpnCM = (ComponentColorModel)colorModel;
            // This cast assumes a component color model always comes with a BufferedImage source.
            int imgType = ((BufferedImage)srcImage).getType();
            // Called with switchVertical true, so the component conversion loops inside run here.
            writeComponentImage( imgType, cmpnCM, imageData, tempStream, true, 4 );
        } else if( colorModel instanceof DirectColorModel ) {
            writeDirectImage( maxObjectWidth, maxObjectHeight, (DirectColorModel)colorModel, imageData, tempStream );
        } else if( colorModel instanceof IndexColorModel ) {
            writeIndexedImage( maxObjectWidth, maxObjectHeight, (IndexColorModel)colorModel, imageData, tempStream );
        } else {
            // Color models other than component, direct or indexed are skipped without writing
            // anything.
            return;
        }

        try {
            buffer.writeTo( tempStream );
            buffer.reset();
        } catch( Exception e ) {
            BaseUtils.error( e.getMessage() );
        }

        tempStream.write( '\n' );
        PSUtils.writeGrestore( tempStream );
        // The vertical-switch path closes one extra graphics state, matching a save it expects
        // around this call.
        if( switchVertical ) {
            PSUtils.writeGrestore( tempStream );
        }

        tempStream.writeTo( outStream );
        tempStream.reset();
    }

    /**
     * Only int[] pixel data is handled here. Each ARGB int keeps bits 23-16, 15-8 and 7-0, so
     * 0xFF336699 becomes the bytes 0x33, 0x66, 0x99 and the alpha is dropped.
     */
    private void writeDirectImage( int maxObjectWidth, int maxObjectHeight, DirectColorModel cm,
            Object imageData, MemoryStream outStream ) {

        if( level < 3 ) {
            return;
        }

        // 1) create bytes of RGB values
        byte[] srcData = null;
        int srcPtr = 0;

        cm.getAlphaMask();
        int[] dstDataInt = null;

        if( imageData instanceof int[] ) {
            // int - ARGB
            int[] intData = (int[])imageData;
            srcData = new byte[intData.length * 3];
            // read
            for( int i = 0; i < intData.length; i++ ) {
                int color = intData[i];
                srcData[srcPtr++] = (byte)(color >> 16); //R
                srcData[srcPtr++] = (byte)(color >> 8); //G
                srcData[srcPtr++] = (byte)(color);      //B
            }
            // write
            deflate( srcData, srcData.length );
        }
    }

    /**
     * Each pixel value is resolved through the palette to RGB and then split into three bytes, so
     * the output is three bytes per input element.
     */
    private void writeIndexedImage( int maxObjectWidth, int maxObjectHeight, IndexColorModel cm,
            Object imageData, MemoryStream outStream ) {

        if( level < 3 ) {
            return;
        }

        try {
            int srcPtr = 0;
            byte[] src = null;
            int dstPtr = 0;
            byte dst[] = null;

            if( imageData instanceof int[] ) {
                // int - ARGB
                int[] intData = (int[])imageData;
                src = new byte[intData.length * 3];

                for( int i = 0; i < intData.length; i++ ) {
                    int rgb = cm.getRGB( intData[i] );
                    // write
                    src[dstPtr++] = (byte)(rgb >> 16); //R
                    src[dstPtr++] = (byte)(rgb >> 8); //G
                    src[dstPtr++] = (byte)(rgb);      //B
                }
            } else {
                // byte - color indices
                byte[] byteData = (byte[])imageData;
                src = new byte[byteData.length * 3];

                for( int i = 0; i < byteData.length; i++ ) {
                    // The mask turns signed bytes back into indices 0 to 255; byte -1 becomes
                    // index 255 instead of a negative index.
                    int rgb = cm.getRGB( (byteData[i]) & (0xFF) );
                    // write
                    src[dstPtr++] = (byte)(rgb >> 16); //R
                    src[dstPtr++] = (byte)(rgb >> 8); //G
                    src[dstPtr++] = (byte)(rgb);      //B
                }
            }
            deflate( src, src.length );

        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }

    }

    /**
     * amountBytes is the source bytes per pixel and is forced to 3 for TYPE_3BYTE_BGR. The output
     * length is srcByteLen / amountBytes * 3.
     */
    private void writeComponentImage( int imgType, ComponentColorModel cm, Object imageData, MemoryStream outStream,
            boolean switchVertical, int amountBytes ) {

        if( level < 3 ) {
            return;
        }

        int[] dstDataInt = null;
        byte[] srcDataByte = null;
        byte[] dstDataByte = null;
        int srcByteLen = 0;

        switch( imgType ) {
            case BufferedImage.TYPE_3BYTE_BGR:
                amountBytes = 3;
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY: {
                boolean mslq = false;
                break;
            }
            default:
                break;
        }

        int srcPtr = 0;
        int dstPtr = 0;

        if( imageData instanceof byte[] ) {
            byte[] srcBuffer = (byte[])imageData;
            srcByteLen = srcBuffer.length;
            dstDataByte = new byte[srcByteLen / amountBytes * 3];

            if( switchVertical ) {
                // With 4 bytes per pixel, an 8-byte source gives 6 output bytes. srcPtr takes the
                // values 0 and 4, and source bytes 3,2,1 then 7,6,5 are copied, skipping each
                // leading byte.
                if( amountBytes == 4 ) {
                    // skip the leading byte and reverse the order of the three color bytes
                    for( srcPtr = 0; srcPtr < (srcByteLen - 3); srcPtr += amountBytes ) {
                        byte a = srcBuffer[srcPtr];
                        dstDataByte[dstPtr++] = srcBuffer[srcPtr + 3];
                        dstDataByte[dstPtr++] = srcBuffer[srcPtr + 2];
                        dstDataByte[dstPtr++] = srcBuffer[srcPtr + 1];
                    }
                } else {
                    // BGR, written as RGB
                    for( srcPtr = 0; srcPtr < srcByteLen; srcPtr += amountBytes ) {
                        dstDataByte[dstPtr++] = srcBuffer[srcPtr + 2];
                        dstDataByte[dstPtr++] = srcBuffer[srcPtr + 1];
                        dstDataByte[dstPtr++] = srcBuffer[srcPtr];
                    }
                }
            }

        } else {
            BaseUtils.error( " ComponentImageZip MISSING else  >>>>>> " + imgType );
            return;
        }

        deflate( dstDataByte, dstDataByte.length );
    }

    /**
     * Replaces the buffer contents with a zlib stream of the first len bytes at compression level
     * 8, using a 256-byte write buffer. close finishes the stream and end frees the deflater;
     * failures are only logged, which can leave the buffer partly filled.
     */
    private void deflate( byte[] src, int len ) {
        if( (src == null) ) {
            return;
        }

        // deflate
        buffer.reset();
        try {
            Deflater deflater = new Deflater();
            deflater.setLevel( 8 );
            DeflaterOutputStream zstrm = new DeflaterOutputStream( buffer, deflater, 256 );
            zstrm.write( src, 0, len );
            zstrm.close();
            deflater.end();
        } catch( Throwable e ) {
            BaseUtils.error( e.getMessage() );
        }
    }
}

/*
 * Turns AWT image pixels into inline PostScript Level 3 image code. writeImage emits translate and
 * scale, then an image dictionary whose data source is the current file passed through
 * FlateDecode, then the compressed RGB bytes. One of three helpers converts the pixels, chosen by
 * color model, to 8-bit RGB triples and hands them to deflate, which leaves the result in the
 * shared compressedStream. writeImage copies that buffer right after the dictionary and resets it,
 * so a conversion and its copy must follow each other with no other deflate in between. Below
 * level 3 nothing is written.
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

/**
 * Render Images from java.awt to PostScript
 *
 */
class PostScriptImageWriter
{

    /** PostScript Level */
    private int level = 1;

    /** RenderState - Provides the PostScript level */
    private RenderState document;

    /** Buffer for the compressed image data */
    private final MemoryStream compressedStream = new MemoryStream();

    /**
     * Constructor
     *
     * @param document
     *            {@link RenderState} - Provides the PostScript level
     */
    PostScriptImageWriter( RenderState document ) {

        // Without a RenderState the level stays at its default of 1, so every later write returns
        // early.
        if( document == null )
            return;

        this.document = document;
        // The level is read once here, so a later level change on the RenderState is not seen by
        // this writer.
        level = document.getLevel();

    }

    /**
     * Write PostScript Code - image dictionary reading Flate compressed RGB data
     *
     * @param dataDictionary
     */
    private String writeImageDictionary( double width, double height, String dataDictionary, MemoryStream outputStream ) {

        // The data source reads from the current file through FlateDecode, so the compressed bytes
        // must follow this code directly in the stream, which writeImage ensures.
        outputStream.writeString( "/" + dataDictionary + " currentfile /FlateDecode filter def" + "\n" );
        outputStream.writeString( "q" + "\n" );
        outputStream.writeString( "{  " + "\n" );
        outputStream.writeString( " /DeviceRGB setcolorspace" + "\n" );

        outputStream.writeString( "  << /ImageType 1" + "\n" );

        // Width and height are cut to ints here but printed as doubles in the ImageMatrix, e.g.
        // width 100 gives /Width 100 and a matrix entry of 100.0.
        outputStream.writeString( "     /Width " + (int)width + "" + "\n" );
        outputStream.writeString( "     /Height " + (int)height + "" + "\n" );
        // Eight bits per component in DeviceRGB means three bytes per pixel, the layout every
        // deflate helper produces.
        outputStream.writeString( "     /BitsPerComponent 8" + "\n" );
        outputStream.writeString( "     /Decode [0 1 0 1 0 1]" + "\n" );

        // This matrix maps the image onto the unit square, which the earlier scale by xFactor and
        // yFactor stretches to the target size.
        outputStream.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + "\n" );
        outputStream.writeString( "     /DataSource " + dataDictionary + "" + "\n" );

        outputStream.writeString( "  >> image" + "\n" );
        outputStream.writeString( "} exec" + "\n" );

        return "imageData";
    }

    /**
     * Writes an image as Flate compressed RGB data (PostScript Level 3 only)
     *
     * Image: 1.) Translate 2.) Set Scale 3.) Image Dictionary 4.) Image Data 5.)
     * Restore Graphics State
     */
    protected void writeImage( int[] imagePosition, Image image, ColorModel colorModel, int width, int height, int xFactor, int yFactor, Object pixels, MemoryStream outputStream,  boolean ignoreClip, boolean pushGrapicsState) {
        // Both early returns leave outputStream untouched.
        if( level < 3 )
            return; // Postscript Level 3 specific
        if( outputStream == null || pixels == null )
            return;

        // Output is built in a local stream and copied to outputStream only at the end, so an
        // unsupported color model returns without writing a partial image.
        final MemoryStream imageMemoryStream = new MemoryStream();

        if( !ignoreClip ) {
            // When the clip is ignored, no translate is emitted and the image is drawn at the
            // current origin.
            imageMemoryStream.writeString( imagePosition[ 0 ] + " " + imagePosition[ 1 ] + " translate " + "\n" );
        }

        imageMemoryStream.writeString( xFactor + " " + yFactor + " scale" + "\n" );

        writeImageDictionary( width, height, "dictionaryNameF", imageMemoryStream );

        // Byte pixels with a component model are taken as a BufferedImage; TYPE_3BYTE_BGR is read
        // as 3 bytes per pixel, every other type as 4.
        if( colorModel instanceof ComponentColorModel && pixels instanceof byte[] ) {
            BufferedImage bufferedImage = (BufferedImage)image;
            final int imageType = bufferedImage.getType();
            deflateComponentColor( imageType, (ComponentColorModel)colorModel, pixels, imageMemoryStream, true, imageType == BufferedImage.TYPE_3BYTE_BGR ? 3 : 4 );
        } else if( colorModel instanceof DirectColorModel ) {

            deflateDirectColor( width, height, (DirectColorModel)colorModel, pixels, imageMemoryStream );

        } else if( colorModel instanceof IndexColorModel ) {
            deflateIndexColor( width, height, (IndexColorModel)colorModel, pixels, imageMemoryStream );
        } else {
            return;

        }

        try {
            // compressedStream holds what the helper just deflated, and resetting it keeps the
            // next image from repeating these bytes.
            compressedStream.writeTo( imageMemoryStream );
            compressedStream.reset();
        } catch( Exception e ) {
            BaseUtils.error( e.getMessage() );
        }

        // The newline ends the binary data before the restore operators follow.
        imageMemoryStream.write( '\n' );

        // restore graphics state
        PostScriptOperators.restoreGraphicsState( imageMemoryStream );

        // A second restore matches the additional graphics state the caller saved.
        if( pushGrapicsState ) {
            // restore the additionally saved graphics state
            PostScriptOperators.restoreGraphicsState( imageMemoryStream );
        }

        // copy to the output stream
        imageMemoryStream.writeTo( outputStream );
        imageMemoryStream.reset();
    }

    /* Direct Color Images */
    private void deflateDirectColor( int width, int height, DirectColorModel colorModel, Object pixels, MemoryStream outputStream ) {

        int inputIndex = 0;

        if( level < 3 )
            return;

        colorModel.getAlphaMask();

        // Pixels that are not an int array produce no deflate call here.
        if( pixels instanceof int[] ) {
            int[] colorRGB = (int[])pixels;

            int colorRGBLen = colorRGB.length;
            byte[] pixel = new byte[ 3 * colorRGBLen ];

            int outputIndex = 0;
            // Each int is taken as 0xRRGGBB in its low 24 bits and the top byte is dropped; e.g.
            // 0x00FF8040 yields the bytes FF, 80, 40.
            for( inputIndex = 0; inputIndex < colorRGBLen; inputIndex++ ) {
                int ivalue = colorRGB[ inputIndex ];
                pixel[ outputIndex++ ] = (byte)( ivalue >> 16 );
                pixel[ outputIndex++ ] = (byte)( ivalue >> 8 );
                pixel[ outputIndex++ ] = (byte)( ivalue );
            }
            deflate( pixel, pixel.length );
        }
    }

    /* Indexed Color Images */
    private void deflateIndexColor( int width, int height, IndexColorModel colorModel, Object pixels, MemoryStream outputStream ) {
        if( level < 3 )
            return;

        try {
            byte[] pixel;
            int outputIndex = 0;
            int[] is;
            // Pixels are palette indices, either int[] or otherwise byte[]; each is looked up with
            // getRGB and split into three bytes, so n indices give 3n bytes.
            if( pixels instanceof int[] ) {
                is = (int[])pixels;

                pixel = new byte[ 3 * is.length ];

                for( int loop = 0; loop < is.length; loop++ ) {
                    int rgb = colorModel.getRGB( is[ loop ] );
                    pixel[ outputIndex++ ] = (byte)( rgb >> 16 );
                    pixel[ outputIndex++ ] = (byte)( rgb >> 8 );
                    pixel[ outputIndex++ ] = (byte)( rgb );
                }

            } else {
                byte[] colorRGB = (byte[])pixels;

                pixel = new byte[ 3 * colorRGB.length ];

                for( int loop = 0; loop < colorRGB.length; loop++ ) {
                    // Masking with 0xFF reads the byte as unsigned, so byte -1 becomes index 255.
                    int rgb = colorModel.getRGB( 0xFF & colorRGB[ loop ] );
                    pixel[ outputIndex++ ] = (byte)( rgb >> 16 );
                    pixel[ outputIndex++ ] = (byte)( rgb >> 8 );
                    pixel[ outputIndex++ ] = (byte)( rgb );
                }
            }

            deflate( pixel, pixel.length );

        } catch( Exception e ) {
            // Any failure, such as a cast of pixels that are neither int[] nor byte[], is printed,
            // and nothing is deflated for this image.
            BaseUtils.printStackTrace( e );
        }
    }

    /* Write Colors in Component Model */
    private void deflateComponentColor( int imageType, ComponentColorModel colorModel, Object inputColorData, MemoryStream outputStream,
            boolean alphaOnly, int SamplesCount ) {
        if( level < 3 )
            return;

        boolean hasRGB = true;
        switch( imageType ) {
            case BufferedImage.TYPE_3BYTE_BGR:
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                hasRGB = true;
                break;
            default:
                hasRGB = true;
        }

        byte[] inputData = null;
        int inputDataLen = 0;
        int inputIndex = 0;
        int samplesTotal = 0;
        byte[] sampleData = null;

        if( inputColorData instanceof byte[] ) {
            int pixOffset = 0;
            int samplePixelDelta = 0;

            inputData = (byte[])inputColorData;
            inputDataLen = inputData.length;
            // samplesTotal counts pixels: e.g. 8 input bytes at 4 samples per pixel give 2 pixels
            // and a 6-byte RGB buffer.
            samplesTotal = inputDataLen / SamplesCount;

            sampleData = new byte[ samplesTotal * 3 ];

            if( alphaOnly ) {
                if( SamplesCount == 4 ) {
                    pixOffset = 0;
                    // The bound inputIndex < length - 3 keeps inputIndex + 3 in range; offsets 3,
                    // 2 and 1 are copied as R, G, B, which for a pixel stored as A, B, G, R drops
                    // the alpha byte.
                    for( ; inputIndex < inputDataLen - 3; inputIndex += SamplesCount ) {
                        pixOffset++; // skip first sample
                        sampleData[ samplePixelDelta++ ] = inputData[ inputIndex + 3 ];
                        sampleData[ samplePixelDelta++ ] = inputData[ inputIndex + 2 ];
                        sampleData[ samplePixelDelta++ ] = inputData[ inputIndex + 1 ];
                    }
                } else {
                    // 3-byte pixels are stored blue first, so they are copied in reverse order to get RGB.
                    for( ; inputIndex < inputDataLen; inputIndex += SamplesCount ) {
                        // The input length must be a multiple of 3 so that inputIndex + 2 stays in
                        // range.
                        sampleData[ samplePixelDelta ] = inputData[ inputIndex + 2 ];
                        sampleData[ samplePixelDelta + 1 ] = inputData[ inputIndex + 1 ];
                        sampleData[ samplePixelDelta + 2 ] = inputData[ inputIndex ];
                        samplePixelDelta += 3;
                    }
                }
            }
        } else {
            // Data that is not a byte array leaves sampleData null, which deflate then ignores.
            BaseUtils.error( " ComponentImageZip MISSING else  >>>>>> " + imageType );
        }

        deflate( sampleData, samplesTotal * 3 );

    }

    private void deflate( byte[] rgb, int len )
    {
        if( rgb == null )
            return;

        // The reset means the buffer holds only this call's compressed data, never bytes left from
        // an earlier image.
        compressedStream.reset();
        final Deflater deflater;
        DeflaterOutputStream out;
        try {
            deflater = new Deflater();
            // Level 8 is just below the maximum of 9; the 256 passed below is the output buffer
            // size in bytes.
            deflater.setLevel( 8 );
            out = new DeflaterOutputStream( compressedStream, deflater, 256 );
            out.write( rgb, 0, len );
            // close finishes the deflate stream so all compressed bytes reach compressedStream,
            // and end then frees the deflater's native memory.
            out.close();
            deflater.end();
        } catch( Throwable ex ) {
            // Errors are only logged, so writeImage still goes on to copy whatever
            // compressedStream holds.
            BaseUtils.error( ex.getMessage() );
        }

    }
}

package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.ImageEncoder;
import com.inet.report.renderer.pdf.writers.PngInfo;
import com.inet.report.renderer.pdf.writers.PngReader;
import com.inet.shared.utils.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 *
 * @see ImageXObject
 */
public class DirectImage extends ImageXObject {

    /**
     * values according to PNG specification
     */
    private int colorType = 0;

    /**
     * Create the image for given data.
     *
     * @param doc the document
     * @param data the raw image data
     * @param width width in pixel
     * @param height height
     * @param colorType the color type of the raw image data
     */
    protected DirectImage( PdfDocument doc, byte[] data, int width, int height, int colorType ) {
        super( doc, data, width, height );
        this.colorType = colorType;
    }

    @Override
    protected void writeImageBody( MemoryStream out ) {
        // The base entries come first; the predictor parameters and filter are appended after
        // them.
        super.writeImageBody( out );
        int predictor;
        int colors;
        switch( colorType ) {
            case 0:/* PNG_COLOR_TYPE_GRAY*/
                // Predictor 15 tells the decoder that every row starts with a PNG filter type
                // byte. /Columns must then equal the pixel width.
                predictor = 15;/*PNG_ALL_FILTERS*/
                colors = 1;
                break;
            case 2:/* PNG_COLOR_TYPE_RGB*/
                predictor = 15;/*PNG_ALL_FILTERS*/
                colors = 3;
                break;
            case 3:/* PNG_COLOR_TYPE_PALETTE*/
                // Predictor 0 writes no /DecodeParms, so the stream must hold plain samples
                // without row filter bytes. IndexedImage repacks its data to that form.
                predictor = 0;
                colors = 3;
                break;
            case 4:
                predictor = 0;
                colors = 1;
                break;
            default:
                // Any other color type fails here, at write time.
                throw new UnsupportedOperationException( "colorType:" + colorType );
        }
        if( predictor != 0 ) {
            out.writeASCII( " /DecodeParms << /Columns " );
            out.writeIntAsString( getWidth() );
            out.writeASCII( " /Predictor " + predictor );
            out.writeASCII( " /Colors " + colors );
            out.writeASCII( ">>\n" );
        }
        out.writeASCII( "/Filter /FlateDecode\n" );
    }

    /**
     * Create the colorspace name
     *
     * @return the colorspace name of the gray or RGB color type
     * @throws UnsupportedOperationException for not supported color type.
     */
    @Override
    protected String colorSpaceName() {
        switch( colorType ) {
            case 0:/* PNG_COLOR_TYPE_GRAY*/
                return "/DeviceGray";
            case 2:/* PNG_COLOR_TYPE_RGB*/
                return "/DeviceRGB";
        }
        // Only gray and RGB are mapped here; IndexedImage overrides this for palette data.
        throw new UnsupportedOperationException( "colorType:" + colorType );
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    /**
     * Create a direct image object from given data.
     *
     * @param document the file
     * @param image the raw image data of the png file from the java image data.
     * @param width width of the image
     * @param height of the image
     * @return the image object.
     * @throws UnsupportedImageException if an indexed image can not be built
     * @see PngReader
     */
    public static ImageXObject createDirectImage( PdfDocument document, byte[] image, int width, int height ) throws UnsupportedImageException {
        // Returns null when the reader yields no info or the color type is not handled; the caller
        // must allow for that.
        ImageXObject result = null;
        PngReader pngReader = new PngReader( image, width, height );
        PngInfo info = pngReader.readImage();
        if( info != null ) {
            switch( info.getColorType() ) {
                case 0:/* PNG_COLOR_TYPE_GRAY*/
                case 2:/* PNG_COLOR_TYPE_RGB*/
                    result = new DirectImage( document, info.getData(), width, height, info.getColorType() );
                    break;
                case 3:/* PNG_COLOR_TYPE_PALETTE*/
                    if( ImageEncoder.useIndexedImages )
                        result = createIndexed( document, info, width, height );
                // The palette case falls through to default, which only breaks. Without indexed
                // images enabled, result stays null.
                default:
                    break;
            }

            if( result == null )
                LogManager.getApplicationLogger().debug( "pdf image of this type can not be built direct: " + info.getColorType() );
        }
        return result;
    }

    /**
     * Create an image object from a java image.<br>
     * Transparent pixels are either blended with the background color or written as a soft mask.
     *
     * @param document the document
     * @param image image data
     * @param background The background color to blend transparent pixels with.
     * @return the created image object, or null if it can not be created directly.
     * @throws UnsupportedImageException if an indexed image can not be built
     * @throws IOException if the image can not be encoded
     */
    public static ImageXObject createFromImage( PdfDocument document, Image image, int background ) throws UnsupportedImageException, IOException {
        /* there can be mask images, images with alpha channel and with both.
         * So we need alpha channel for the next step */
        BufferedImage bufferedImage = toBufferedImage( image );
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        // Pixel count; every per-pixel loop below runs over it.
        int size = width * height;
        // create an opaque replacement for the image on a white background
        BufferedImage replacement = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
        Graphics2D graphics = replacement.createGraphics();
        graphics.setColor( Color.WHITE );
        graphics.fillRect( 0, 0, width, height );
        // Src copies the source pixels instead of blending them over the white fill.
        graphics.setComposite( AlphaComposite.Src );
        graphics.drawImage( bufferedImage, 0, 0, null );

        DataBuffer buffer = bufferedImage.getRaster().getDataBuffer();
        boolean hasTransparency = false;
        // Reads each element's top byte as alpha, which assumes one packed ARGB int per pixel.
        // Stops at the first pixel that is not fully opaque.
        for( int i = 0; i < size; i++ ) {
            byte a = (byte)( ( buffer.getElem( i ) >> 24 ) & 0xff/*use just most significant byte*/ );
            if( a != (byte)0xff ) {
                hasTransparency = true;
                break;
            }
        }
        // With transparency disabled, the alpha is blended into the pixels in place and the image
        // is written without a mask.
        if( hasTransparency && document.getExporter().isTransparencyDisabled() ) {
            applyAlphaToBuffer( buffer, width * height, background );
            return new ImageXObject( document, bufferedImage, false );
        }
        /*
         * Write without transparency or depending on document compatibility
         */
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The replacement has no alpha channel, so the PNG holds only colour. Any transparency is
        // restored through the soft mask below.
        ImageIO.write( replacement, "PNG", out );

        ImageXObject result = null;
        // For other image kinds the result stays null.
        if( image instanceof RenderedImage ) {
            result = createDirectImage( document, out.toByteArray(), width, height );
            if( hasTransparency ) {
                byte[] alpha = new byte[size];
                // One mask byte per pixel, in the same row-major order as the buffer.
                for( int i = 0; i < size; i++ ) {
                    byte b = (byte)( ( buffer.getElem( i ) >> 24 ) & 0xff/*use just most significant byte*/ );
                    alpha[i] = b;
                }
                result.createSoftMask( alpha );
            }
        }
        return result;
    }

    /**
     * Fill given buffer with calculated RGB value, as a result of color blend using background color and alpha
     * channel of initial buffer. Used when transparency is not allowed in the document.
     *
     * @param buffer the image data buffer with 4 byte per pixel.
     * @param size the size of the buffer count pixels.
     * @param background the background color as RGB value; with 0xffffffff nearly transparent pixels become white
     * and no blending is done.
     */
    static void applyAlphaToBuffer( DataBuffer buffer, int size, int background ) {

        int bRed = ColorUtils.getRed( background );
        int bGreen = ColorUtils.getGreen( background );
        int bBlue = ColorUtils.getBlue( background );

        // 0xffffffff marks "no background", and then no blending happens; b is only used in the
        // other branch.
        int b = background != 0xffffffff ? ( bRed << 16 ) | ( bGreen << 8 ) | bBlue : 0;
        // Element indices are read from bank 0 only, so buffers with more banks are rejected.
        if( buffer.getNumBanks() != 1 )
            throw new UnsupportedOperationException( "bank number " + buffer.getNumBanks() );
        for( int i = 0; i < size; i++ ) {
            int ii = buffer.getElem( i );
            int a = ( ii >> 24 ) & 0xff/*use just most significant byte*/;
            int ib;
            if( background != 0xffffffff ) {
                // Alpha below 20 counts as fully transparent and takes the background; alpha of
                // 250 or more keeps its colour unblended.
                if( a < 20 )
                    ib = b;
                else {
                    if( a < 250/*98%*/ ) {
                        int i2 = ii & 0xffffff;
                        byte r = blendChannel( bRed, ( i2 >> 16 ) & 0xff, a );
                        byte g = blendChannel( bGreen, ( i2 >> 8 ) & 0xff, a );
                        byte bb = blendChannel( bBlue, i2 & 0xff, a );
                        ii = ( ( r & 0xff ) << 16 ) | ( ( g & 0xff ) << 8 ) | ( bb & 0xff );
                    }
                    // Every written pixel is made fully opaque.
                    ib = ii | 0xff000000;
                }
            } else {
                if( a < 20 )
                    ib = 0xffffffff;
                else
                    ib = ii | 0xff000000;
            }
            buffer.setElem( i, ib );
        }
    }

    /**
     * Linear blend weighted by alpha. For example, background 255, channel 0 and a = 128 give
     * (255*127 + 0*128)/255 = 127.
     */
    private static byte blendChannel( int bColor, int chanel, int a ) {
        return (byte)( ( bColor * ( 255 - a ) + chanel * a ) / 255 );
    }

    /**
     * Create an image with INDEXED color space<br>
     *
     * @param document the document
     * @param info the read PNG data with palette
     * @param width file image
     * @param height file image
     * @return the indexed image or null if the image data can not be repacked
     * @throws UnsupportedImageException if the color type or bit depth is not supported
     */
    private static ImageXObject createIndexed( PdfDocument document, PngInfo info, int width, int height ) throws UnsupportedImageException {
        String BASE_COLOR_SPACE = "DeviceRGB";
        if( info.getColorType() != 3 ) {
            LogManager.getApplicationLogger().error( "iNDEXED image is supported for TRUE_COLOR type only" );
            throw new UnsupportedImageException();
        }

        if( info.getBitDepth() != 8 ) {
            LogManager.getApplicationLogger().error( "iNDEXED image is supported for 8 bits per component only" );
            throw new UnsupportedImageException();
        }

        byte[] palette = info.getPalette();
        // Highest palette index. For example, 256 RGB entries give 768/3 - 1 = 255.
        int max_index = palette.length / 3/*== RGB*/- /*bottom index is always 0*/1;

        // Only a warning; the integer division above already drops the incomplete last entry.
        if( palette.length % 3 != 0 ) {
            LogManager.getApplicationLogger().warn( "lookup array size must be multiple of 3 for RGB ColorSpace" );
        }
        // Indices are single bytes, so anything above 255 is capped.
        if( max_index > 255 ) {
            LogManager.getApplicationLogger().warn( "lookup array size must be not greater than 255" );
            max_index = 255;
        }

        try {
            IndexedImage.repackImageData( info );
        } catch( IOException e ) {
            // Null here makes createDirectImage return null as well.
            return null;
        }
        byte[] data = info.getData();
        return new IndexedImage( document, data, width, height, BASE_COLOR_SPACE, max_index, palette );
    }

}

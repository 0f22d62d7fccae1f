/*
 * Turns grayscale or RGB PNG data into PDF image XObjects whose stream keeps the PNG's
 * Flate-compressed, row-filtered pixel data. fromImage draws any AWT Image into an opaque RGB
 * image, encodes it as PNG with ImageIO and passes the bytes to fromPngBytes. fromPngBytes parses
 * them with PngImageParser and keeps the parser's data and color type; fromImage then attaches any
 * transparency as a soft mask made from the alpha bytes. When the document settings disable
 * transparency, the pixels are instead blended over a background color and a plain ImageXObject is
 * returned. writeDictionary and colorSpaceName both describe the data by the stored PNG color
 * type.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.writers.PngImageData;
import com.inet.report.renderer.pdf.writers.PngImageParser;
import com.inet.report.util.MemoryStream;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class FlateImage extends ImageXObject
{

    /**
     * PNG color type of the parsed data: 0 is grayscale and 2 is RGB. fromPngBytes rejects every
     * other value, and writeDictionary and colorSpaceName throw for them.
     */
    private int colorType;

    private FlateImage( PdfDocument pdfDocument, byte[] encodedImage, int width, int height, int colorType )
    {
        super( pdfDocument, encodedImage, width, height );
        this.colorType = colorType;
    }

    @Override
    protected void writeDictionary( MemoryStream out )
    {
        super.writeDictionary( out );
        int colors;
        int predictor;
        // Predictor 15 tells the reader that each row starts with a PNG filter byte, Colors gives
        // samples per pixel and Columns the width; a 100-pixel-wide RGB image yields /Columns 100
        // /Predictor 15 /Colors 3.
        switch( colorType )
        {
            case 0:
                predictor = 15;
                colors = 1;
                break;
            case 2:
                predictor = 15;
                colors = 3;
                break;
            default:
                throw new UnsupportedOperationException( "colorType:" + colorType );
        }
        out.writeASCII( " /DecodeParms << /Columns " );
        out.writeIntAsString( getWidth() );
        out.writeASCII( " /Predictor " + predictor );
        out.writeASCII( " /Colors " + colors );
        out.writeASCII( ">>\n" );
        out.writeASCII( "/Filter /FlateDecode\n" );
    }

    @Override
    protected String colorSpaceName()
    {
        switch( colorType )
        {
            case 0:
                return "DeviceGray";
            case 2:
                return "DeviceRGB";
        }
        throw new UnsupportedOperationException( "colorType:" + colorType );
    }

    @Override
    protected boolean isRawEncodable()
    {
        return false;
    }

    public static FlateImage fromPngBytes( PdfDocument pdfDocument, byte[] imageBytes, int width, int height ) throws ImageXObject.ImageException
    {
        PngImageData pngImage = new PngImageParser( imageBytes, width, height ).parse();
        // A null parse result fails, and so do the palette (3) and alpha-carrying (4, 6) PNG color
        // types, since only gray and RGB are described by this class.
        if( pngImage == null || pngImage.getColorType() != 0 && pngImage.getColorType() != 2 )
        {
            throw new ImageXObject.ImageException();
        }
        return new FlateImage( pdfDocument, pngImage.getData(), width, height, pngImage.getColorType() );
    }

    public static ImageXObject fromImage( PdfDocument document, Image image, int defaultBackground ) throws ImageXObject.ImageException, IOException
    {
        BufferedImage img = toBufferedImage( image );
        int pixelCount = img.getWidth() * img.getHeight();
        //check whether any pixel is not fully opaque
        boolean alpha = false;
        {
            DataBuffer buffer = img.getRaster().getDataBuffer();
            // Each data-buffer element is read as one packed ARGB pixel; a top byte below 0xFF
            // marks transparency, and the scan stops at the first such pixel.
            for( int i = 0; i < pixelCount; i++ )
            {
                if( (byte)( ( buffer.getElem( i ) >> 24 ) & 0xFF ) != (byte)0xFF )
                {
                    alpha = true;
                    break;
                }
            }
        }
        if( alpha && document.getSettings().isTransparencyDisabled() )
        {
            // Blends in place on img's own buffer, so the returned object is built from the
            // modified pixels.
            blendOverColor( img.getRaster().getDataBuffer(), img.getWidth() * img.getHeight(), defaultBackground );
            return new ImageXObject( document, img, false );
        }

        // TYPE_INT_RGB has no alpha channel, so the PNG written below is opaque and transparency
        // survives only through the soft mask added later.
        BufferedImage imageWithoutAlpha = new BufferedImage( img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB );
        final Graphics2D layer = imageWithoutAlpha.createGraphics();
        layer.setColor( Color.WHITE );
        layer.fillRect( 0, 0, img.getWidth(), img.getHeight() );
        layer.setComposite( AlphaComposite.Src );
        layer.drawImage( img, 0, 0, null );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes to PNG and parses it again, so the FlateImage stores the PNG's compressed rows
        // rather than raw pixels.
        ImageIO.write( imageWithoutAlpha, "PNG", out );
        FlateImage flat = fromPngBytes( document, out.toByteArray(), img.getWidth(), img.getHeight() );
        if( alpha )
        {
            // One alpha byte per pixel in buffer order; a pixel of 0x80FF0000 contributes 0x80.
            byte[] alphaBytes = new byte[pixelCount];
            DataBuffer buffer = img.getRaster().getDataBuffer();
            for( int i = 0; i < pixelCount; i++ )
            {
                alphaBytes[i] = (byte)( ( buffer.getElem( i ) >> 24 ) & 0xFF );
            }
            flat.createSMask( alphaBytes );
        }
        return flat;
    }

    /**
     * Blends the pixels of the buffer over the given background color.
     */
    static void blendOverColor( DataBuffer buffer, int len, int defaultBackground )
    {
        // The low byte of defaultBackground is treated as red and the third byte as blue, so
        // 0x00336699 becomes background 0x996633; -1 means no background and gives 0.
        int background;
        {
            int r = ( defaultBackground & 0xFF );
            int g = ( defaultBackground & 0xFF00 ) >> 8;
            int b = ( defaultBackground & 0xFF0000 ) >> 16;

            background = ( defaultBackground != -1 ? r << 16 | g << 8 | b : 0 );
        }
        // getElem(i) reads bank 0 only, so buffers with several banks are refused.
        if( buffer.getNumBanks() != 1 )
        {
            throw new UnsupportedOperationException( "bank number " + buffer.getNumBanks() );
        }
        for( int ie = 0; ie < len; ie++ )
        {
            int value = buffer.getElem( ie );
            int alpha = ( value >> 24 ) & 0xFF;
            // With a background: alpha below 20 is replaced by the background value, alpha 20 to
            // 249 is mixed channel by channel, and alpha 250 or more keeps its color; mixed and
            // kept pixels are then made fully opaque.
            if( defaultBackground != -1 )
            {
                if( alpha < 20 )
                {
                    value = background;
                }
                else
                {
                    if( alpha < 250 )
                    {
                        int r = ( ( value >> 16 ) & 0xFF );
                        int g = ( ( value >> 8 ) & 0xFF );
                        int b = value & 0xFF;

                        int ba = ( background >> 16 );
                        int bg = ( background >> 8 ) & 0xFF;
                        int bb = background & 0xFF;

                        value = ( blendChannel( ba, r, alpha ) & 0xFF ) << 16 | ( blendChannel( bg, g, alpha ) & 0xFF ) << 8 | ( blendChannel( bb, b, alpha ) & 0xFF );
                    }
                    value |= 0xFF000000;
                }
                buffer.setElem( ie, value );
            }
            else
            {
                // Without a background, fully transparent pixels become opaque white, and every
                // other pixel keeps its color with alpha forced to 0xFF, even when almost
                // transparent.
                if( alpha == 0 )
                {
                    value = 0xFFFFFFFF;
                }
                else
                {
                    value |= 0xFF000000;
                }
                buffer.setElem( ie, value );
            }
        }
    }

    /**
     * Weighted mix of value over background; value 200, alpha 128 and background 255 give (25600 +
     * 32385) / 255 = 227.
     */
    static byte blendChannel( int background, int value, int alpha )
    {
        return (byte)( ( value * alpha + background * ( 255 - alpha ) ) / 255 );
    }
}

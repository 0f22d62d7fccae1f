package com.inet.report.renderer.pdf;

import com.inet.cache.image.SerializableImage;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.DctImage;
import com.inet.report.renderer.pdf.model.FlateImage;
import com.inet.report.renderer.pdf.model.ImageXObject;
import com.inet.report.renderer.pdf.model.PdfDocument;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * Class for encoding images to pdf
 */
public class PdfImageEncoder
{
    /**
     * Enables or disables the direct use of the png data supplied with indexed images.
     */
    public static boolean useDirectPngPassthrough = true;

    private String imageFormat = "JPG";

    /**
     * Create a new instance of PdfImageEncoder which uses the imageFormat set.
     *
     * @param imageFormat the default image encoding for this export
     */
    public PdfImageEncoder( String imageFormat )
    {
        super();
        this.imageFormat = imageFormat;
    }

    public String[] getFormatOrder()
    {
        String[] formats = new String[]
        {
            "JPG", "PNG"
        };
        // PNG goes first only when imageFormat is "PNG". Otherwise the order is JPG, then PNG.
        if( imageFormat == "PNG" )
        {
            formats[0] = "PNG";
            formats[1] = "JPG";
        }
        return formats;
    }

    /**
     * Encode the given Image.
     *
     * @param doc Document
     * @param img Image
     * @param imageBytes the formatted image data or null to indicate that this method should
     *            produce optimal encoded data.
     * @param width Width
     * @param height Height
     * @param imageFlags the flags passed to FlateImage#fromImage
     * @return the ImageXObject for the Image
     */
    ImageXObject encodeImage( PdfDocument doc, Image img, @Nullable byte[] imageBytes, int width, int height, int imageFlags )
    {
        ColorModel cm = null;
        // Both flags default to true, so an image that is not a RenderedImage skips the byte
        // encoding paths and, since cm stays null, reaches FlateImage.
        boolean hasAlphaChannel = true;
        boolean isIndexColorModel = true;
        RenderedImage ri;
        ImageXObject image = null;

        // Every call overwrites imageFormat: PNG by default, JPG for SerializableImage.
        // getFormatOrder reads this, so the constructor value only applies before the first call.
        imageFormat = "PNG";

        ri = img instanceof RenderedImage ? ((RenderedImage)img) : null;

        if( ri != null )
        {
            // check the colour model
            cm = ri.getColorModel();
            hasAlphaChannel = cm.hasAlpha();
            isIndexColorModel = cm instanceof IndexColorModel;

            // prefer JPG for serializable images
            if( ri instanceof SerializableImage )
            {
                imageFormat = "JPG";
            }
        }

        // Only opaque images without an index color model are stored as JPG or PNG data.
        if( !hasAlphaChannel && !isIndexColorModel )
        {
            if( imageBytes != null )
            {
                // use the image data provided by the report engine
                image = createImageObject( doc, imageBytes, width, height, detectImageFormat( imageBytes ) );
                // Supplied bytes in an unrecognized format fall through to FlateImage and are not
                // re-encoded.
                if( image != null )
                {
                    return image;
                }
            }
            else
            {
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                for( String imageFmt : getFormatOrder() )
                {
                    try
                    {
                        ImageIO.write( ri, imageFmt, data );

                        byte[] imgData = data.toByteArray();
                        image = createImageObject( doc, imgData, width, height, imageFmt );
                    }
                    catch( IOException e )
                    {
                        // A format the writer cannot produce moves on to the next format.
                        continue; // try the next format
                    }
                    if( image != null )
                    {
                        return image;
                    }
                }
            }
        }
        else
        {
            if( cm != null )
            {
                final int numComponents = cm.getNumComponents();

                // Opaque indexed images with three components hand the supplied bytes over as PNG.
                // useDirectPngPassthrough switches this off.
                if( !hasAlphaChannel && isIndexColorModel && numComponents == 3 && imageBytes != null && useDirectPngPassthrough )
                {
                    image = createImageObject( doc, imageBytes, width, height, "PNG" );
                }
            }
        }
        if( image == null )
        {
            try
            {
                // Any failure here falls back to the generic ImageXObject below.
                image = FlateImage.fromImage( doc, img, imageFlags );
            }
            catch( Exception ex )
            {
                // silently fall back to the generic image object
            }
        }
        if( image == null )
        {
            image = new ImageXObject( doc, img );
        }

        return image;
    }

    /**
     * Create a PDF image object from the formatted image data.
     *
     * @param doc Document
     * @param imageData formatted image data
     * @param width Width
     * @param height Height
     * @param format the name of the format of the image data
     * @return the ImageObject from the data or null if the decoding fails or the format is
     *         unsupported
     */
    @Nullable
    public static ImageXObject createImageObject( PdfDocument doc, @Nonnull byte[] imageData, int width, int height, String format )
    {
        ImageXObject image = null;

        if( format == null )
        {
            return null;
        }

        // Formats other than JPG and PNG yield null.
        switch( format )
        {
        case "JPG":
            image = DctImage.fromJpeg( doc, imageData, width, height );
            break;
        case "PNG":
            try
            {
                image = FlateImage.fromPngData( doc, imageData, width, height );
            }
            catch( ImageXObject.ImageException e )
            {
                // A PNG decoding error is printed, and null is returned.
                BaseUtils.printStackTrace( e );
            }
            break;
        }

        return image;
    }

    @Nullable
    private String detectImageFormat( byte[] imageData )
    {
        // we need only to check the start of the file
        if( imageData == null || imageData.length <= 10 )
        {
            return null;
        }
        if( imageData[0] == (byte)0xFF && imageData[1] == (byte)0xD8 && imageData[2] == (byte)0xFF )
        {
            return "JPG";
        }
        if( imageData[0] == (byte)0x89 && imageData[1] == (byte)0x50 && imageData[2] == (byte)0x4E && imageData[3] == (byte)0x47 )
        {
            return "PNG";
        }
        return null;
    }
}

package com.inet.report.renderer.pdf;

import com.inet.cache.image.SerializableImage;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.pdf.model.CompressedImage;
import com.inet.report.renderer.pdf.model.JpegImage;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfImage;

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
 * This class encapulates the decision logic taken wenn encoding a image.
 */
public class ImageEncoder {

    /**
     * Whether PNG encoding is enabled for indexed images
     */
    public static boolean pngForIndexedEnabled = true;

    /**
     * Overwritten by encodeImage on every call, so the format passed to the constructor only
     * matters until then.
     */
    private String format = "JPG";


    public ImageEncoder(String prefferedFormat) {
        super();
        this.format = prefferedFormat;
    }

    /**
     * Format order for encoding is PNG/JPG or JPG/PNG according to the preferred format
     */
    public String[] getFormatOrder() {
        // Returns a fresh array each call, so callers may modify it.
        String[] formats = {"JPG", "PNG"};
        if( format == "PNG" ) {
            formats[0] = "PNG";
            formats[1] = "JPG";
        }

        return formats;
    }

    /**
     * Create the best encoding for the given image
     *
     * @param pdfModel the document model
     * @param image The {@code Image} which should be encoded.
     * @param imageData optional byte array with the data from the graphic
     * @param width The with of the image.
     * @param height The height of the image.
     * @param quality image quality for JPEG, will be ignored for PNG generation
     */
    PdfImage encodeImage( PdfDocument pdfModel, Image image, @Nullable byte[] imageData, int width, int height, int quality ) {


        // Both flags start as true, so an image that is not a RenderedImage skips the raw-data
        // paths and ends in the generic fallbacks below.
        boolean imageContainsAlpha = true;
        boolean imageIsIndexed = true;
        ColorModel colorModel = null;
        PdfImage result = null;

        // getFormatOrder tries PNG first by default. Serializable images switch to JPG first.
        this.format = "PNG";

        //ignore non RenderedImage
        RenderedImage renderedImage = null;
        if( image instanceof RenderedImage ) {
            renderedImage = (RenderedImage)image;
        }

        if( renderedImage != null ) {
            colorModel = renderedImage.getColorModel();

            //Check alpha channel of the image
            imageContainsAlpha = colorModel.hasAlpha();

            //Check if indexed image
            imageIsIndexed = (colorModel instanceof IndexColorModel);

            if( renderedImage instanceof SerializableImage ) {
                this.format = "JPG";
            }
        }

        // Images with alpha or an index only take a direct path when they are indexed, have 3
        // colour components, no alpha, and raw data is given. Otherwise they fall through to the
        // generic conversion.
        if( imageContainsAlpha || imageIsIndexed) {
            if( colorModel != null ) {
                int colorComponentCount = colorModel.getNumComponents();
                if( !imageContainsAlpha && imageIsIndexed && ((colorComponentCount == 3) && (imageData != null)) && pngForIndexedEnabled ) {
                    //save it as PNG to preserve the space. If indexed format is used for GIF it can be saved
                    // without lost (PNG supports less colors and can have lost)
                    result = createEncodedImage(pdfModel, imageData, width, height, "PNG");
                }
            }
        } else if( imageData != null ) {
            // Opaque images with raw data are embedded directly when their header is recognised.
            // Otherwise they fall through to the generic conversion.
            String ft = detectFormat( imageData );
            result = createEncodedImage(pdfModel, imageData, width, height, ft );
            if (result != null) {
                return result;
            }
        } else {
            // The stream is not reset between formats, so a failed first format leaves its bytes
            // in front of the second one.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for( String formatType : getFormatOrder() ) {
                try {
                    ImageIO.write( renderedImage, formatType, baos);
                    result = createEncodedImage(pdfModel, baos.toByteArray(), width, height, formatType);
                    if (result == null) {
                        //header was not found, try next format
                        continue;
                    } else {
                        // no alpha, formated correctly.
                        return result;
                    }
                } catch (IOException e) {
                    // ignore broken images
                }
            }
        }

        // Any exception from compression is swallowed, so the uncompressed PdfImage below is
        // always the last resort.
        if (result == null) {
            try {
                result = CompressedImage.fromImage(pdfModel, image, quality);
            } catch (Exception e1) {
                //try next step
            }
        }
        if (result == null) {
            result = new PdfImage(pdfModel, image);
        }

        return result;
    }

    /**
     * Create the PDF image object for the given data
     *
     * @param encodedData uncompressed image data that fits to the {@code format}
     * @param width width of the image from the image info
     * @param height height of the image from the image info
     * @param format specifies the kind of image encoding
     * @return PDF instance for the image
     */
    @Nullable
    public static PdfImage createEncodedImage(PdfDocument pdfModel, @Nonnull byte[] encodedData, int width, int height, String format ) {
        PdfImage result = null;
        // Returns null for a null format, so an undetected format simply yields no image.
        if( format == null ) {
            return result;
        }
        switch (format) {
            case "JPG":
                result = JpegImage.create(pdfModel, encodedData, width, height);
                break;
            case "PNG":
                try {
                    result = CompressedImage.fromPng(pdfModel, encodedData, width, height);
                } catch (PdfImage.InvalidImageException e) {
                    BaseUtils.printStackTrace(e);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Try to create detect the image format specified.
     * @param rawData the data of the image
     * @return {@code null}, "JPG" or "PNG"
     */
    private @Nullable String detectFormat(byte[] rawData) {
        String result = null;
        // Data of 10 bytes or fewer is never classified. Only the leading signature bytes are
        // compared, as signed Java byte values.
        if (rawData != null && rawData.length > 10) {
            if (rawData[0] == -1 && rawData[1] == -40 && rawData[2] == -1) {
                result = "JPG";
            } else if (rawData[0] == -119 && rawData[1] == 80 && rawData[2] == 78 && rawData[3] == 71) {
                result = "PNG";
            }
        }
        return result;
    }
}

package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.pdf.writers.PngData;
import com.inet.report.renderer.pdf.writers.PngReader;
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

/**
 * Model object for PNG images.
 */
public class PDFImagePNG extends PDFImage {

    /**
     * PNG color type of the decoded data; only 0 (gray) and 2 (RGB) are accepted by create, and
     * any other value makes writeDictionary and getColorSpace throw.
     */
    private int colorType;

    private PDFImagePNG(PDFContext context, byte[] imgData, int width, int height, int colorType) {
        super(context, imgData, width, height);
        this.colorType = colorType;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeDictionary(MemoryStream clickPageStream) {
        super.writeDictionary(clickPageStream);

        int predictor;
        int colors;
        switch (colorType) {
            case 0: // gray
                // Predictor 15 tells the reader each row carries its own PNG filter byte, so the
                // PNG-filtered IDAT rows can be embedded without unfiltering.
                predictor = 15;
                colors = 1;
                break;
            case 2: // RGB
                predictor = 15;
                colors = 3;
                break;
            default:
                throw new UnsupportedOperationException("colorType:" + colorType);
        }
        clickPageStream.writeASCII(" /DecodeParms << /Columns ");
        // Columns must equal the pixel width or the reader mis-splits the filtered rows.
        clickPageStream.writeIntAsString(getWidth());
        clickPageStream.writeASCII(" /Predictor " + predictor);
        clickPageStream.writeASCII(" /Colors " + colors);
        clickPageStream.writeASCII(">>\n");
        // The data stays Flate-compressed as in the PNG, which is why isCompression returns false
        // and no second compression is applied.
        clickPageStream.writeASCII("/Filter /FlateDecode\n");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getColorSpace() {
        switch (colorType) {
            case 0: // gray
                return "DeviceGray";
            case 2: // RGB
                return "DeviceRGB";
            default:
                throw new UnsupportedOperationException("colorType:" + colorType);
        }
    }

    @Override
    protected boolean isCompression() {
        // The image data is already deflated by the PNG encoder; compressing again would
        // double-encode the stream.
        return false;
    }

    /**
     * Creates a PNG image from PNG encoded data. Only gray and RGB images are supported.
     *
     * @param context the PDFContext
     * @param imgData the data of the image
     * @param width the width of the image.
     * @param height the height of the image.
     * @return the PNG image
     * @throws UnsupportedFormatException if the data can not be read or has an unsupported color type
     */
    public static PDFImagePNG create(PDFContext context, byte[] imgData, int width, int height)
            throws UnsupportedFormatException {
        PngData ret = new PngReader(imgData, width, height).getData();
        // A null result means the reader could not parse the data; palette, alpha and other color
        // types are rejected here rather than at write time.
        if (ret == null || (ret.getColorTypePNG() != 0 && ret.getColorTypePNG() != 2)) {
            throw new UnsupportedFormatException();
        }
        return new PDFImagePNG(context, ret.getImageData(), width, height, ret.getColorTypePNG());
    }

    /**
     * Creates a PNG image wrapper for a generic {@link Image}.
     *
     * @param context the PDFContext.
     * @param image Generic Image.
     * @param backgroundColor the background color to fill transparent image.
     * @return a PNG image.
     * @throws UnsupportedFormatException if the encoded image can not be used
     * @throws IOException if the image can not be encoded
     */
    public static PDFImage create(PDFContext context, Image image, int backgroundColor) throws UnsupportedFormatException, IOException {
        // The alpha check below reads the raster of this image as packed ARGB ints, one element
        // per pixel.
        BufferedImage bufferedImage = convertToBufferedImage(image);
        // Draw on top of a WHITE background for transparent images as
        // transparent area will be filled with black, which is not suitable
        // for most situations.
        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();
        int pixelCount = width * height;
        // TYPE_INT_RGB has no alpha, so the encoded PNG is always color type 2 and passes the
        // check in create.
        BufferedImage rgbImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2D = rgbImage.createGraphics();
        g2D.setColor(Color.WHITE);
        g2D.fillRect(0, 0, width, height);
        // Src copies source pixels over the white fill; the later alpha mask restores
        // transparency.
        g2D.setComposite(AlphaComposite.Src);
        g2D.drawImage(bufferedImage, 0, 0, null);
        DataBuffer imageBuffer = bufferedImage.getRaster().getDataBuffer();
        boolean hasAlpha = false;
        for (int i = 0; i < pixelCount; i++) {
            // Any pixel with alpha other than 255 marks the image as translucent; the scan stops
            // at the first one.
            if (((byte)((imageBuffer.getElem(i) >> 24) & 0xFF)) != (byte)255) {
                hasAlpha = true;
                break;
            }
        }

        // PDF/A does not allow the soft mask, so transparency is flattened into the original
        // pixels against the background color instead.
        if (hasAlpha && context.getConfig().isPDFA()) {
            modifyTransparentImageData(imageBuffer, width * height, backgroundColor);
            return new PDFImage(context, bufferedImage, false);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(rgbImage, "PNG", stream);

        PDFImagePNG pdfImage = PDFImagePNG.create(context, stream.toByteArray(), width, height);
        if (hasAlpha) {
            // One alpha byte per pixel, in raster order, written as the soft mask of the image.
            byte[] alphaData = new byte[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                alphaData[i] = (byte)((imageBuffer.getElem(i) >> 24) & 0xFF);
            }
            pdfImage.setAlphaData(alphaData);
        }

        return pdfImage;
    }

    /**
     * Remove alpha values from images and mix them with a color.
     *
     * @param imageBuffer the ARGB pixel data, modified in place
     * @param pixelCount the number of pixels to process
     * @param color the background color, or -1 to make transparent pixels white
     */
    static void modifyTransparentImageData(DataBuffer imageBuffer, int pixelCount, int color) {
        int red = ColorUtils.getRed(color);
        int green = ColorUtils.getGreen(color);
        int blue = ColorUtils.getBlue(color);
        int background;
        // 0xFFFFFFFF (opaque white, as -1) selects the branch that turns transparent pixels white
        // without mixing.
        if (color != 0xFFFFFFFF) {
            background = red << 16 | green << 8 | blue;
        } else {
            background = 0;
        }

        if (imageBuffer.getNumBanks() == 1) { // only single bank buffers are supported
            for (int i = 0; i < pixelCount; i++) {
                int pixel = imageBuffer.getElem(i);
                int alpha = (pixel >> 24) & 0xFF;

                if (color != 0xFFFFFFFF) {
                    // Alpha below 20 is treated as fully transparent and replaced by the
                    // background; the high byte stays 0 here.
                    if (alpha < 20) {
                        pixel = background;
                    } else {
                        // Example: background red 255, pixel red 0, alpha 128 gives (255*127 +
                        // 0*128)/255 = 127.
                        if (alpha < 250) { // nearly opaque pixels keep their color
                            int redMix = mixColor(red, (pixel >> 16) & 0xFF, alpha) & 0xFF;
                            int greenMix = mixColor(green, (pixel >> 8) & 0xFF, alpha) & 0xFF;
                            int blueMix = mixColor(blue, pixel & 0xFF, alpha) & 0xFF;

                            pixel = redMix << 16 | greenMix << 8 | blueMix;
                        }

                        // Forces alpha to 255 so the pixel counts as opaque afterwards.
                        pixel =  0xFF << 24 | pixel;
                    }
                    imageBuffer.setElem(i, pixel);
                } else {
                    if (alpha < 20) {
                        // Opaque white.
                        pixel =  0xFFFFFFFF;
                    } else {
                        pixel = 0xFF << 24 | pixel;
                    }
                    imageBuffer.setElem(i, pixel);
                }
            }
        } else {
            throw new UnsupportedOperationException("bank number " + imageBuffer.getNumBanks());
        }
    }

    /**
     * Mix the color of a pixel (c2) to a background color (c1) with the
     * given alpha value a [0-255].
     *
     * a = 0 return c1
     * a = 255 return c2
     *
     * (c2 * a + c1 * (255-a)) / 255
     *
     * @param background the background color component
     * @param color2 the pixel color component
     * @param alpha the alpha value of the pixel
     * @return value [0-255];
     */
    static byte mixColor(int background, int color2, int alpha) {
        // The int result lies in 0..255; the byte cast makes values above 127 negative, so callers
        // mask with 0xFF.
        return (byte)((background * (255 - alpha) + color2 * alpha) / 255);
    }
}

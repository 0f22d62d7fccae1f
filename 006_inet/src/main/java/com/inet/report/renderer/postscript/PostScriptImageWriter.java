package com.inet.report.renderer.postscript;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Helper class that handles all image writing.
 */
class PostScriptImageWriter {
    private static final ConfigValue<Boolean> useImageCompression =
            new ConfigValue<>(ConfigKey.USE_IMAGE_COMPRESSION);

    private static final Component imageObserver = new Panel();

    // the prefix used for all image names
    static final byte[] imagePrefix = "image_".getBytes();

    // the renderer
    private PostScriptRenderer renderer = null;
    
    // the area manager
    private PostScriptLayout layout = null;

    // the ps Level (1,2,3)
    private int psLevel = 1;

    // the output stream
    private MemoryStream output;

    // the temporary hash map for the images
    private HashMap imageNames;
    
    // the number of pictures
    private int imageCount;
    
    private MemoryStream imageDictStream;

    // indicates a image is masked with a color
    private boolean hasMaskColor;

    // the mask Color
    private int maskColor;

    // the image bounds
    private int[] bounds = new int[4];

    /**
     * Constructor.
     *
     * @param renderer the target renderer. If null, nothing is initialized.
     */
    PostScriptImageWriter(PostScriptRenderer renderer) {
        if (renderer == null) {
            return;
        }
        this.renderer = renderer;
        this.layout = (PostScriptLayout) renderer.getLayout();
        psLevel = renderer.getPsLevel();
        output = renderer.getOutputStream();
    }

    /**
     * Adds an image to the renderer. <br>
     * If a background color is given, transparent pixels are blended with it.
     */
    boolean drawImageWithColor(Image image, int x, int y, int w, int h, Color bgcolor) {
        int xx = 0;
        int yy = 0;

        int imageWidth = image.getWidth(imageObserver);
        int imageHeight = image.getHeight(imageObserver);

        PixelGrabber grabber = new PixelGrabber(image, xx, yy, imageWidth, imageHeight, true);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
            BaseUtils.error("interrupted waiting for pixels!");
        }

        // Errors are only reported here and execution continues. The size check below catches a
        // failed grab only by length mismatch.
        if ((grabber.getStatus() & ImageObserver.ABORT) != 0) {
            BaseUtils.error("image fetch aborted or errored");
        }

        // A negative size means the image was not yet loaded when asked. The grabber knows the
        // real size after grabPixels.
        if (imageWidth < 0 || imageHeight < 0) {
            imageWidth = grabber.getWidth();
            imageHeight = grabber.getHeight();
        }

        int[] data = (int[]) grabber.getPixels();

        if (data.length != (imageWidth * imageHeight)) {
            BaseUtils.error("invalid image size " + data.length);
        }

        int red = 0xFF;
        int green = 0xFF;
        int blue = 0xFF;

        byte[] newbuf = null;
        int pos = 0;

        byte[] buf = null;

        newbuf = new byte[imageWidth * imageHeight * 3];
        pos = 0;

        if (bgcolor != null) {
            red = bgcolor.getRed();
            green = bgcolor.getGreen();
            blue = bgcolor.getBlue();

            for (int i = 0; i < data.length; i++) {
                // Alpha below 20 counts as fully transparent and alpha of 250 or more as opaque.
                // Only values in between are blended with the background.
                int av = (data[i] >> 24) & 0xff;
                if (av < 20) {
                    // image is fully transparent
                    newbuf[pos++] = (byte) red;
                    newbuf[pos++] = (byte) green;
                    newbuf[pos++] = (byte) blue;
                } else {
                    int r = (data[i] >> 16) & 0xff;
                    int g = (data[i] >> 8) & 0xff;
                    int b = data[i] & 0xff;

                    if (av < 250) {
                        //image is partially transparent
                        newbuf[pos++] = blendChannel(red, r, av);
                        newbuf[pos++] = blendChannel(green, g, av);
                        newbuf[pos++] = blendChannel(blue, b, av);
                    } else {
                        //image is not transparent
                        newbuf[pos++] = (byte) r;
                        newbuf[pos++] = (byte) g;
                        newbuf[pos++] = (byte) b;
                    }
                }

            }
        } else {
            buf = new byte[imageWidth * imageHeight];

            // look for non opaque colours
            boolean nontransparent = false;
            for (int i = 0; i < data.length; i++) {
                byte t = (byte) ((data[i] >> 24) & 0xff);
                buf[i] = t;

                // Fully transparent pixels become white, so the RGB buffer shows white where
                // nothing was drawn.
                if (t == 0) {
                    data[i] = (255 << 24) | (255 << 16) | (255 << 8) | 255;
                }

                if (!nontransparent && t != 0 && t != (byte) 255) {
                    nontransparent = true;
                }

                newbuf[pos++] = (byte) ((data[i] >> 16) & 0xff);
                newbuf[pos++] = (byte) ((data[i] >> 8) & 0xff);
                newbuf[pos++] = (byte) (data[i] & 0xff);

            }

            // buf, the alpha channel, is dropped when every alpha is 0 or 255. It is never passed
            // on in either case.
            if (!nontransparent) {
                buf = null;
            }

        }

        return drawImageData(image, x, y, w, h, newbuf);
    }

    private byte blendChannel(int background, int foreground, int alpha) {
        // Linear blend scaled to 0..255. For example, background 255, foreground 0 and alpha 128
        // give 127.
        return (byte) ((background * (255 - alpha) + foreground * alpha) / 255);
    }

    /**
     * Adds an image to the renderer. <br>
     * If alpha blending is used the image is first drawn into a BufferedImage.
     */
    boolean drawImageData(Image image, int x, int y, int w, int h, Object data) {
        // With no RGB data and no BufferedImage, the image is routed through the generic drawing
        // path instead.
        if (!(image instanceof BufferedImage) && data == null) {
            // not a buffered image, can't handle it properly
            return drawImage2(image, x, y, w, h, true);
        }

        // Converts coordinates relative to the area into page coordinates by adding the renderer
        // origin, the borders, the margins and the extra Y offset.
        int xx = x + (renderer.getOriginX() + layout.getLeftBorder() + layout.getLeftMargin());
        int yy = y + (renderer.getOriginY() + layout.getTopBorder() + layout.getTopMargin() + layout.getAdditionalOffsetY());
        bounds[0] = xx; // x position in page
        bounds[1] = yy; // y position in page
        bounds[2] = w; // width of image on page
        bounds[3] = h; // height of image on page

        writeImage(image, bounds, output, null, true, true, data);

        return false;
    }

    /**
     * Draws an image on the renderer.
     */
    boolean drawImage2(Image image, int x, int y, int w, int h, boolean translated) {
        if (image instanceof BufferedImage) {
            int xx = x + (renderer.getOriginX() + layout.getLeftBorder() + layout.getLeftMargin());
            int yy = y + (renderer.getOriginY() + layout.getTopBorder() + layout.getTopMargin() + layout.getAdditionalOffsetY());
            bounds[0] = xx; // x position in page
            bounds[1] = yy; // y position in page
            bounds[2] = w; // width of image on page
            bounds[3] = h; // height of image on page
            if (!translated) {
                // Positions the current point for an image that is not translated before its data
                // is written.
                output.writeString(xx + " " + " " + yy + " m" + "\n");
            }
            writeImage(image, bounds, output, null, true, translated, null);
        } else {
            try {
                drawImageBounds(image, x, y, w, h);
            } catch (Exception e) {
                // Failures for images that are not a BufferedImage are logged and the image is
                // skipped, so one bad image does not stop the page.
                BaseUtils.warning("Someone has passed us an image " + image + " which is not a BufferedImage. Image ignored.");
            }
        }

        return false;
    }

    private boolean drawImageBounds(Image image, int x, int y, int w, int h) {
        boolean translated = false;
        // not a buffered image, can't handle it properly
        int xx = x + (renderer.getOriginX() + layout.getLeftBorder() + layout.getLeftMargin());
        int yy = y + (renderer.getOriginY() + layout.getTopBorder() + layout.getTopMargin() + layout.getAdditionalOffsetY());
        bounds[0] = xx; // x position in page
        bounds[1] = yy; // y position in page
        bounds[2] = w; // width of image on page
        bounds[3] = h; // height of image on page
        output.writeString(xx + " " + " " + yy + " m" + "\n");
        writeImage(image, bounds, output, null, true, translated, null);
        return false;
    }

    /**
     * This method writes the image data to the stream.
     * @param image the image
     * @param imageBounds the bounds of the drawn image
     * @param stream the print stream to write to
     * @param name the image key
     * @param binary if the image data is written inline instead of being registered as a reusable image
     * @param translated if the image was already translated by the area manager.
     * @param data the rgb pixel data, or null to use the data of the image
     */
    void writeImage(Image image, int[] imageBounds, MemoryStream stream, String name, boolean binary,
                    boolean translated, Object data) {

        MemoryStream os = new MemoryStream();
        int width = 0;
        int height = 0;
        ColorModel model = null;
        BufferedImage bufferedImage = null;

        // Images that are not a BufferedImage are drawn into an ARGB copy, so the raster access
        // below works. Sizes come from the shared Panel observer and may be -1 if the image is not
        // loaded yet.
        if (!(image instanceof BufferedImage)) {
            bufferedImage = new BufferedImage(image.getWidth(imageObserver), image.getHeight(imageObserver),
                                              BufferedImage.TYPE_INT_ARGB);
            bufferedImage.getGraphics().drawImage(image, 0, 0, bufferedImage.getWidth(), bufferedImage.getHeight(), null);
            bufferedImage.flush();

        } else {
            bufferedImage = (BufferedImage) image;
        }

        width = bufferedImage.getWidth();
        height = bufferedImage.getHeight();
        model = bufferedImage.getColorModel();

        // the imageBuffer where the image is stored to split it into rgb values
        Object imageBuffer = null;

        // Caller-supplied RGB bytes are used only when translated is true. Otherwise the raster
        // buffer of the image is read, and a buffer that is neither int nor byte would fail the
        // cast.
        if (translated && data != null) {
            imageBuffer = data;
        } else {
            DataBuffer db = ((BufferedImage) bufferedImage).getRaster().getDataBuffer();

            if (db instanceof DataBufferInt) {
                imageBuffer = ((DataBufferInt) db).getData();
            } else {
                imageBuffer = ((DataBufferByte) db).getData();

            }
        }

        // PS2 and PS3 can handle reusable images
        if (psLevel != 1 && !binary) {
            // The default scale is 15 units per pixel. It is replaced by the page bounds whenever
            // the image is not already translated.
            int w = width * 15;
            int h = height * 15;
            if (!translated) {
                PostScriptHelper.beginImage(os);
            }

            //jump command to set image correctly
            String dataStreamNameArray = "";
            String dataStreamSource = "";
            // Reset for each image, because the write*Data methods only ever set this flag.
            hasMaskColor = false;

            if (psLevel >= 3) {
                // store images as resource if possible
                MemoryStream resourceStream = new MemoryStream();
                // This trial run writes into a scratch stream and throws it away. It exists only
                // to set hasMaskColor and maskColor through the write*Data methods before the real
                // output is chosen.
                writeNamedImage(bufferedImage, model, imageBuffer, "testdictionary", resourceStream, true);
                // test if we found a masking color. if so a other solution needs to be found
                resourceStream.reset();
            }

            if (hasMaskColor) {
                //a image is only masked if one color is defined as mask color.
                BufferedImage bufImage = applyMaskColor(bufferedImage, model, imageBuffer);
                if (bufImage != null) {
                    bufferedImage = bufImage;
                }

                dataStreamSource = "datastream";

                //write the data stream for the datastream entry of the imagedictionary
                writeNamedImage(bufferedImage, model, imageBuffer, dataStreamSource, os, true);
                // Only the RGB bits of the chosen mask color reach /MaskColor. Alpha is dropped.
                int alpha = maskColor & 0x00ffffff;
                dataStreamNameArray = writeMaskedImage(width, height, alpha, dataStreamSource, os);

            } else {
                // a image is not masked
                boolean hasRgbImage = imageBuffer != null;

                // The compressed path applies only on PS3 with compression enabled and more than
                // 20000 pixels, for example 150x150 = 22500. It writes straight to the target
                // stream and returns without touching os.
                if (psLevel >= 3 && hasRgbImage && ((Boolean) useImageCompression.get()).booleanValue() && width * height > 20000) {
                    if (!translated) {
                        w = imageBounds[2];
                        h = imageBounds[3];
                    }
                    CompressedImageWriter iw;
                    iw = new CompressedImageWriter(renderer);
                    iw.writeImage(imageBounds, image, model, width, height, w, h, imageBuffer, stream, translated, false);
                    return;
                } else {
                    // rowi is incremented before each read, so starting at -1 makes the first read
                    // use index 0 of the registered array.
                    os.writeString("/rowi -1 def\n");
                    dataStreamSource = registerImage(width, height, !(model instanceof IndexColorModel), data != null, model,
                                                     (Object) imageBuffer, bufferedImage, binary, name);

                }
                os.writeString(width + " " + height + " " + 8 + "\n");

            }

            if (!translated) {
                os.writeString(imageBounds[0] + " " + imageBounds[1] + " translate " + "\n");
                w = imageBounds[2];
                h = imageBounds[3];
            }
            // scale the image output to fill whole page
            os.writeString(w + " " + h + " scale" + "\n");

            if (hasMaskColor) {
                os.writeString(dataStreamNameArray + "\n");
            } else {
                os.writeString("[ " + width + " 0 0 " + height + " 0 0]" + "\n");
                os.writeString(" { /rowi ++ " + dataStreamSource + " rowi get } " + "\n");
                os.writeString("false 3 colorimage\n");
            }
            PostScriptHelper.endImage(os);

        } else {
            // PS1 or inline data
            int psLevel2 = psLevel;
            // psLevel is forced to 1 so the write*Data helpers emit a PS1-style readhexstring
            // colorimage. It is restored on both exit paths. An exception in between would leave
            // it at 1.
            psLevel = 1;

            int w = width * 15;
            int h = height * 15;

            if (binary) {
                w = imageBounds[2];
                h = imageBounds[3];

                // If the binary writer reports success, it has produced the whole image, so only
                // the end of the image is added here.
                if (new BinaryImageWriter().writeImage(imageBounds, binary, translated,
                                          imageBuffer, model, width, height, w, h, os)) {
                    PostScriptHelper.endImage(os);
                    os.writeTo(stream);
                    psLevel = psLevel2;
                    return;
                }
            }

            if (!translated) {
                PostScriptHelper.beginImage(os);
            }

            // The pix buffer must hold one row of 3-byte RGB, because readhexstring fills it per
            // call.
            os.writeString("/pix " + (width * 3) + " string def " + "\n");
            os.writeString(width + " " + height + " " + 8 + "\n");

            if (!translated) {
                os.writeString(imageBounds[0] + " " + imageBounds[1] + " translate " + "\n");
                w = imageBounds[2];
                h = imageBounds[3];
            }

            // scale the image output to fill whole page
            os.writeString(w + " " + h + " scale" + "\n");

            os.writeString("[ " + width + " 0 0 " + height + " 0 0]" + "\n");
            // When precomputed RGB bytes are given, they take precedence over the color model of
            // the image.
            if (data != null) {
                writeRgbBytes(imageBuffer, os, false);
            } else if (model instanceof IndexColorModel) {
                writeIndexedColorData((IndexColorModel) model, imageBuffer, width, height, os, false);
            } else if (model instanceof DirectColorModel) {
                writeDirectColorData((DirectColorModel) model, imageBuffer, os, false);
            } else {
                writeComponentColorData(bufferedImage.getType(), (ComponentColorModel) model, imageBuffer, os, false);
            }

            PostScriptHelper.endImage(os);
            psLevel = psLevel2;
        }
        os.writeTo(stream);

    }

    /**
     * This method maps the image to a name
     * @param width the image width
     * @param height the image height
     * @param notIndexed true if the color model is not an IndexColorModel
     * @param hasRgbData true if the pixel data are already rgb bytes
     * @param model the color model used by the iamge
     * @param pixels the pixel data of the picture
     * @param image2 the buffered image representing this image and extracted from the color model. May be different from the original
     * image
     * @param binary if true, the name is not stored for reuse
     * @param imageKey the image key, may be null
     */
    private String registerImage(int width, int height, boolean notIndexed, boolean hasRgbData,
                                 ColorModel model, Object pixels, BufferedImage image2, boolean binary, String imageKey) {
        // store all images in a dynamic object
        if (imageDictStream == null) {
            // Created lazily. getImageDictStream returns null until the first image is registered.
            imageDictStream = new MemoryStream();
            imageCount = 0;
            imageNames = new HashMap();
        }

        // check if this image is already in the dictionary
        String imageIndexKey = null;

        // A non-null key is looked up untrimmed but stored trimmed, so a key with surrounding
        // spaces misses the cache. A blank key falls back to keying by the image.
        if (imageKey == null) {
            imageIndexKey = (String) imageNames.get(image2);
        } else {
            imageIndexKey = (String) imageNames.get(imageKey);
        }

        String result = imageIndexKey;

        if (result != null) {
            return result;
        }

        // Names are image_1, image_2 and so on. imageCount rises even for binary images, whose
        // names are never cached for reuse.
        String resultName = new String(imagePrefix);
        imageCount++;
        resultName += imageCount;

        if (!binary) {
            if (imageKey != null && imageKey.trim().length() != 0) {
                imageNames.put(imageKey.trim(), resultName);
            } else {
                imageNames.put(image2, resultName);
            }
        }

        // Each dictionary entry is defined in global VM and global mode is switched off
        // afterwards, so the data can be used beyond the current save level.
        imageDictStream.writeString(" true setglobal ");
        imageDictStream.writeByte('\n');

        //write the data for the image
        //write the key value of the dictionary
        imageDictStream.writeByte('/');
        imageDictStream.writeString(resultName);
        imageDictStream.writeByte(' ');
        imageDictStream.writeByte('[');
        imageDictStream.writeByte(' ');
        imageDictStream.writeByte('\n');

        if (hasRgbData) {
            writeRgbBytes(pixels, imageDictStream, false);
        } else {
            if (notIndexed) {
                if (model instanceof ComponentColorModel) {
                    writeComponentColorData(image2.getType(), (ComponentColorModel) model, pixels, imageDictStream, false);
                } else {
                    writeDirectColorData((DirectColorModel) model, pixels, imageDictStream, false);
                }
            } else {
                writeIndexedColorData((IndexColorModel) model, pixels, width, height, imageDictStream, false);
            }
        }

        imageDictStream.writeString(" ]  def ");
        imageDictStream.writeByte('\n');

        imageDictStream.writeString(" false setglobal ");
        imageDictStream.writeByte('\n');

        return resultName;
    }

    /**
     * Get the raw bytes of the image data with rgb information and
     * write them to the stream.
     */
    private void writeDirectColorData(DirectColorModel dcModel, Object picture, MemoryStream os, boolean binary) {
        int alphaIndex = dcModel.getAlphaMask();

        //initialize an buffer
        byte[] newbuf = null;

        int i;

        if (psLevel == 1 && !binary) {
            os.writeString("{currentfile pix readhexstring pop}\n");
            os.writeString("false 3 colorimage\n");
        }

        if (picture instanceof int[]) {
            int[] buff = (int[]) picture;

            int length = buff.length;

            if (psLevel != 1 && !binary) {
                //convert to hex integers
                newbuf = new byte[length * 3];
                int pos = 0;
                // loops over all pixels
                for (i = 0; i < length; i++) {
                    int pixel = buff[i];
                    int alphaValue = (buff[i] >> 24) & 0xff;

                    // alphaValue is always at least 0 after masking, so on PS2 every pixel that is
                    // not fully opaque is pre-blended with AlphaUtils.applyAlpha. PS3 keeps the
                    // raw RGB.
                    if (psLevel <= 2 && alphaValue >= 0 && alphaValue < 255) {
                        double d = 1 - (dcModel.getAlpha(pixel) / 255.0);
                        newbuf[pos++] = AlphaUtils.applyAlpha(pixel >> 16, d);
                        newbuf[pos++] = AlphaUtils.applyAlpha(pixel >> 8, d);
                        newbuf[pos++] = AlphaUtils.applyAlpha(pixel, d);
                    } else {
                        newbuf[pos++] = (byte) (pixel >> 16);
                        newbuf[pos++] = (byte) (pixel >> 8);
                        newbuf[pos++] = (byte) pixel;
                    }
                }

                // write file instantly
                os.writeString(PostScriptHelper.encodeImageData(newbuf));

            } else {
                // loops over all pixels
                for (i = 0; i < length; i++) {
                    // ps level 1 supports no palette colors or transparency.
                    int pixel = buff[i];
                    // examine alpha value of image
                    if (alphaIndex != 0 && ((pixel & alphaIndex) == 0)) {
                        if (psLevel == 3) {
                            if (!hasMaskColor) {
                                hasMaskColor = true;
                                maskColor = pixel;
                            }
                            os.writeByteAsHexString((byte) (pixel >> 16));
                            os.writeByteAsHexString((byte) (pixel >> 8));
                            os.writeByteAsHexString((byte) pixel);

                        } else {
                            // otherwise write a white pixel
                            int white = 0xffffffff;
                            os.writeByteAsHexString((byte) (white >> 16));
                            os.writeByteAsHexString((byte) (white >> 8));
                            os.writeByteAsHexString((byte) white);
                        }

                    } else {
                        int alphaValue = pixel >> 24 & 0xff;

                        // Here alpha 0 is excluded, unlike the PS2/PS3 branch above, so zero-alpha
                        // pixels keep their raw RGB when the model has no alpha mask.
                        if (psLevel <= 2 && alphaValue > 0 && alphaValue < 255) {
                            // for ps level 2, we have to use alpha and a white background color
                            double d = 1 - (dcModel.getAlpha(pixel) / 255.0);
                            os.writeByteAsHexString(AlphaUtils.applyAlpha(pixel >> 16, d));
                            os.writeByteAsHexString(AlphaUtils.applyAlpha(pixel >> 8, d));
                            os.writeByteAsHexString(AlphaUtils.applyAlpha(pixel, d));
                        } else {
                            //write the value as hex string if color is not transparent
                            os.writeByteAsHexString((byte) (pixel >> 16));
                            os.writeByteAsHexString((byte) (pixel >> 8));
                            os.writeByteAsHexString((byte) pixel);
                        }
                    }
                }

            }
        }

        os.writeString("\n");

    }

    /**
     * This method writes the indexed colors of the image.
     * @param model the model
     * @param picture the picture
     * @param width the image width
     * @param height the image height
     * @param os the target stream
     */
    private void writeIndexedColorData(IndexColorModel model, Object picture, int width, int height, MemoryStream os,
                                       boolean binary) {

        // Any failure is logged with a stack trace and only the newline is written, so the
        // surrounding PostScript stays syntactically closed.
        try {

            if (psLevel >= 3) {
                //index img
                if (!hasMaskColor) {
                    // On PS3, the first palette entry with zero alpha marks the image as masked.
                    // maskColor is then moved to a value outside the palette's colors.
                    int[] rgbs = new int[model.getMapSize()];
                    for (int i = 0; i < rgbs.length; i++) {
                        int rgb = model.getRGB(i);
                        if ((rgb & 0xff000000) == 0) {
                            hasMaskColor = true;

                        }
                        rgbs[i] = rgb & 0xffffff;
                    }
                    if (hasMaskColor) {
                        // The palette is sorted so binarySearch works. Palette entries are
                        // compared without their alpha byte.
                        Arrays.sort(rgbs);
                        while (Arrays.binarySearch(rgbs, maskColor) >= 0) {
                            maskColor++;
                        }
                    }
                }
            }

            // contains the converted data
            byte[] newbuf = null;
            // the size of the new buffer
            int newBufSize = 0;
            int i;

            if (psLevel == 1 && !binary) {
                os.writeString("{currentfile pix readhexstring pop}\n");
                os.writeString("false 3 colorimage\n");
            }

            if (picture instanceof int[]) {
                int[] buff = (int[]) picture;

                int length = buff.length;

                // The int[] path on PS2/PS3 emits the low 24 bits of each entry directly, without
                // looking them up in the palette. The PS1 path does look them up with getRGB.
                if (psLevel != 1 && !binary) {
                    // convert to hex integers
                    newbuf = new byte[length * 3];
                    int pos = 0;
                    // loops over all pixels
                    for (i = 0; i < length; i++) {
                        int pixel = buff[i];

                        newbuf[pos++] = (byte) (pixel >> 16);
                        newbuf[pos++] = (byte) (pixel >> 8);
                        newbuf[pos++] = (byte) pixel;
                    }

                    // write file instantly
                    os.writeString(PostScriptHelper.encodeImageData(newbuf));

                } else {

                    int pos = 0;
                    // loops over all pixels
                    for (pos = 0; pos < buff.length; pos++) {

                        int rgb = model.getRGB(buff[pos]);

                        os.writeByteAsHexString((byte) (rgb >> 16));
                        os.writeByteAsHexString((byte) (rgb >> 8));
                        os.writeByteAsHexString((byte) rgb);
                    }

                }
            } else {

                byte[] buff = (byte[]) picture;

                byte value;

                // number of bits per pixel
                int step = model.getPixelSize();
                int linePos = 0;
                newbuf = new byte[width * height * 3];
                for (int j = 0; j < buff.length; j++) {
                    value = buff[j];

                    // looped over all bit of the current element
                    for (int currentBitPos = 8; currentBitPos > 0; currentBitPos -= step) {
                        // extract the palette index of the next pixel
                        int newbufIndex = ((value & 0xff) >> (currentBitPos - step)) & ((1 << step) - 1);
                        int rgb = model.getRGB(newbufIndex);

                        int alphavalue = rgb >>> 24;

                        // With a mask active, transparent palette entries are written opaque in
                        // the mask color, so the ImageType 4 mask can remove them.
                        if (alphavalue == 0 && hasMaskColor) {
                            // transparent pixels get the mask color
                            alphavalue = 255;
                            rgb = maskColor;
                        }
                        // Any remaining partial alpha is passed to AlphaUtils.applyAlpha with d =
                        // 1 - alpha/255. For example, alpha 51 gives d = 0.8.
                        if (alphavalue != 255) {
                            double d = 1 - alphavalue / 255.0;
                            newbuf[newBufSize++] = AlphaUtils.applyAlpha(rgb >> 16, d);
                            newbuf[newBufSize++] = AlphaUtils.applyAlpha(rgb >> 8, d);
                            newbuf[newBufSize++] = AlphaUtils.applyAlpha(rgb, d);

                        } else {
                            newbuf[newBufSize++] = (byte) (rgb >> 16);
                            newbuf[newBufSize++] = (byte) (rgb >> 8);
                            newbuf[newBufSize++] = (byte) rgb;
                        }

                        int newLinePos = ++linePos;

                        // the remaining bits of the last byte of a row are padding
                        if (newLinePos == width) {
                            linePos = 0;
                            break;
                        }
                    }
                }

                if (psLevel != 1 && !binary) {
                    // write file instantly
                    os.writeString(PostScriptHelper.encodeImageData(newbuf));

                } else {

                    for (i = 0; i < newbuf.length; ++i) {
                        os.writeByteAsHexString(newbuf[i]);
                    }
                }

            }
            os.writeString("\n");
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        os.writeString("\n");
    }

    /**
     * This method calculates a unused color. using this color for the masked
     * color is safe.
     * @param newbuf the new buffered image data
     */
    private void computeMaskColor(byte[] newbuf) {

        // Walks 4-byte groups with the alpha byte first and the color bytes after it in reverse
        // order. The group starting at length - 4 is never read, so the last pixel is not checked.
        int hxUpperLimit = newbuf.length - 4;
        int[] rgbs = new int[0];
        for (int s = 0; s < hxUpperLimit; s += 4) {
            // A zero alpha byte marks the image as masked, and its color is left out of the
            // used-color set.
            if (newbuf[s] == 0) {
                this.hasMaskColor = true;
            } else {
                // Rebuilds 0xRRGGBB from the reversed bytes. For example, bytes {FF, 10, 20, 30}
                // give 0x302010.
                int rgb = ((newbuf[s + 3] & 0xff) << 16) | ((newbuf[s + 2] & 0xff) << 8) | (newbuf[s + 1] & 0xff);
                int index = Arrays.binarySearch(rgbs, rgb);
                // Inserts the color in sorted position so binarySearch stays valid. A color seen
                // twice is stored once.
                if (index < 0) {
                    int newIndex = -index - 1;
                    int[] newRGBs = new int[rgbs.length + 1];
                    System.arraycopy(rgbs, 0, newRGBs, 0, newIndex);
                    System.arraycopy(rgbs, newIndex, newRGBs, newIndex + 1, rgbs.length - newIndex);
                    newRGBs[newIndex] = rgb;
                    rgbs = newRGBs;
                }
            }
        }
        // Moves maskColor up until it matches no opaque color in the image, so the mask cannot
        // hide visible pixels.
        while (Arrays.binarySearch(rgbs, maskColor) >= 0) {
            maskColor++;
        }

    }

    /**
     * Get the raw bytes of the image data with rgb information and
     * write them to the stream.
     * @param type the type of the buffered image
     */
    private void writeComponentColorData(int type, ComponentColorModel ccModel, Object picture, MemoryStream os, boolean binary) {

        int i = 3;
        int len;
        int j;

        int fixPos = 0;

        byte[] newbuf;

        // i is the number of bytes per pixel, fixPos is set if the first byte holds the alpha value
        switch (type) {
            case BufferedImage.TYPE_3BYTE_BGR: {
                i = 3;
                fixPos = 0;
                break;
            }

            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_USHORT_GRAY: {
                i = 4;
                fixPos = 0;
                break;
            }

            case BufferedImage.TYPE_BYTE_GRAY: {
                i = 1;
                fixPos = 0;
                break;
            }

            default: {
                i = 4;
                fixPos = 1;
                break;
            }

        }

        if (psLevel == 1 && !binary) {
            os.writeString("{currentfile pix readhexstring pop}\n");
            os.writeString("false 3 colorimage\n");
        }

        //check if the colormodel is a byte colormodel
        if (picture instanceof byte[]) {
            byte[] buff = (byte[]) picture;

            len = buff.length;

            // A mask color is computed only for 4-byte alpha-first data on PS3.
            if (fixPos != 0 && i == 4 && psLevel == 3) {
                computeMaskColor(buff);
            }
            // only the rgb values; all other values are handled by alpha values
            newbuf = new byte[(len / i) * 3];
            int pos = 0;

            // loops over all pixels
            if (i == 4) {
                for (j = 0; j < len - 3; j += i) {
                    // Any alpha other than 255 is pre-blended, including 0, so the mask branch
                    // below is reached only when fixPos is 0.
                    if (fixPos != 0 && buff[j] != (byte) 0xff) {
                        double d = 1 - ((buff[j] & 0xFF) / 255.0);
                        newbuf[pos++] = AlphaUtils.applyAlpha(buff[j + 3], d);
                        newbuf[pos++] = AlphaUtils.applyAlpha(buff[j + 2], d);
                        newbuf[pos++] = AlphaUtils.applyAlpha(buff[j + 1], d);
                    } else if (buff[j] == (byte) 0 && this.hasMaskColor) {
                        newbuf[pos++] = (byte) (this.maskColor >> 16);
                        newbuf[pos++] = (byte) (this.maskColor >> 8);
                        newbuf[pos++] = (byte) this.maskColor;

                    } else {
                        newbuf[pos++] = buff[j + 3];
                        newbuf[pos++] = buff[j + 2];
                        newbuf[pos++] = buff[j + 1];
                    }
                }

            } else if (i == 1) {
                for (j = 0; j < len; j++) {
                    byte val = buff[j];
                    newbuf[pos++] = val;
                    newbuf[pos++] = val;
                    newbuf[pos++] = val;
                }
            } else {
                // Reads B, G, R order and writes R, G, B. For the 4-byte types without alpha in
                // this branch, stride 4 is assumed.
                for (j = 0; j < len; j += i) {
                    newbuf[pos++] = buff[j + 2];
                    newbuf[pos++] = buff[j + 1];
                    newbuf[pos++] = buff[j];
                }
            }

            if (psLevel != 1 && !binary) {
                os.writeString(PostScriptHelper.encodeImageData(newbuf));
            } else {
                for (j = 0; j < newbuf.length; ++j) {
                    os.writeByteAsHexString(newbuf[j]);
                }

            }

        }

        os.writeString("\n");

    }

    /**
     * Writes a buffer with rgb byte values to the stream. Always returns null.
     */
    private MemoryStream writeRgbBytes(Object picture, MemoryStream os, boolean binary) {

        byte[] newbuf = null;
        int pos = 0;
        int i = 3;

        if (psLevel == 1 && !binary) {
            os.writeString("{currentfile pix readhexstring pop}\n");
            os.writeString("false 3 colorimage\n");
        }

        //check if the colormodel is a byte colormodel
        if (picture instanceof byte[]) {
            byte[] buff = (byte[]) picture;

            int len = buff.length;

            // Hex triplets are written directly. len must be a multiple of 3, or the last triplet
            // overruns the array.
            if (psLevel == 1 || binary) {
                //write all values as hexstrings hextriplets

                for (int j = 0; j < len; j += i) {
                    os.writeByteAsHexString(buff[j]);
                    os.writeByteAsHexString(buff[j + 1]);
                    os.writeByteAsHexString(buff[j + 2]);
                }

            } else {

                newbuf = new byte[len];
                pos = 0;

                // loops over all pixels in
                for (int j = 0; j < len; j += i) {
                    newbuf[pos++] = buff[j];
                    newbuf[pos++] = buff[j + 1];
                    newbuf[pos++] = buff[j + 2];
                }

                os.writeString(PostScriptHelper.encodeImageData(newbuf));
            }
        }

        os.writeString("\n");

        return null;

    }

    /**
     * This method returns the stream that stores all image data. It may be null, if no images are registered.
     */
    protected MemoryStream getImageDictStream() {
        return imageDictStream;
    }

    /**
     * This method writes the image as a named image
     */
    private void writeNamedImage(BufferedImage bufImage, ColorModel model, Object pixels, String name, MemoryStream os,
                                 boolean binary) {
        // create the prolog part of the image steam
        os.writeString("currentfile /ASCIIHexDecode filter /ReusableStreamDecode filter\n");
        ColorModel colorModel = null;
        Object buf = null;

        // For the 16-bit types, the caller's pixels and model are used instead of reading the
        // raster again.
        if (bufImage.getType() == BufferedImage.TYPE_USHORT_555_RGB ||
            bufImage.getType() == BufferedImage.TYPE_USHORT_565_RGB || bufImage.getType() == BufferedImage.TYPE_USHORT_GRAY) {
            buf = pixels;
            colorModel = model;
        } else {

            colorModel = bufImage.getColorModel();
            DataBuffer db = bufImage.getRaster().getDataBuffer();

            if (db instanceof DataBufferInt) {
                buf = ((DataBufferInt) db).getData();
            } else {
                buf = ((DataBufferByte) db).getData();
            }
        }

        //check if the color model is index oder color
        if (colorModel instanceof IndexColorModel) {
            writeIndexedColorData((IndexColorModel) colorModel, buf, bufImage.getWidth(), bufImage.getHeight(), os, binary);
        } else if (colorModel instanceof DirectColorModel) {
            writeDirectColorData((DirectColorModel) colorModel, buf, os, binary);
        } else {
            writeComponentColorData(bufImage.getType(), (ComponentColorModel) colorModel, buf, os, binary);
        }
        os.writeString(" >\n");
        os.writeString(" /" + name + " exch def" + "\n");
    }

    /**
     * This method applies the mask color to the data and returns the converted buffered image.
     * Returns null if the image data are not stored as int values.
     */
    private BufferedImage applyMaskColor(BufferedImage bufImage, ColorModel model, Object pixels) {
        Object buf = pixels;

        // Opaque form of the mask color, so it compares against ARGB pixels that carry full alpha.
        // Only int-backed rasters are rewritten; any other buffer returns null and the caller
        // keeps its image.
        int rgb = maskColor | 0xff000000;

        DataBuffer db = bufImage.getRaster().getDataBuffer();
        if (db instanceof DataBufferInt) {
            buf = ((DataBufferInt) db).getData();
            buf = replaceMaskColor(rgb, buf);
            bufImage.setRGB(0, 0, bufImage.getWidth(), bufImage.getHeight(), (int[]) buf, 0, bufImage.getWidth());
        } else {
            return null;
        }

        return bufImage;
    }

    /**
     * This method searches the pixels for the given color. If it is found, a new mask color is taken
     * and all pixels with the current mask color are replaced by it.
     */
    private int[] replaceMaskColor(int rgb, Object pixels) {

        int[] buff = (int[]) pixels;
        int newMaskColor = 0;
        int pos = 0;
        // loops over all pixels in the rgb file
        while (pos < buff.length) {
            // Pixels are rewritten only when some pixel already holds the opaque mask color.
            // Otherwise the buffer is returned untouched.
            if (buff[pos] != rgb) {
                pos++;
                continue;
            }

            // Looks for a value not present in the pixels, starting at 1 and stepping past each
            // hit in one scan. Because the scan runs only once, a value skipped over earlier is
            // not checked again.
            newMaskColor++;
            for (int k = 0; k < buff.length; k++) {
                if (buff[k] == newMaskColor) {
                    newMaskColor++;
                }
            }

            // Replaces pixels equal to the current maskColor field, not the opaque rgb that
            // triggered the search. maskColor then becomes the new value, so the datastream and
            // the /MaskColor entry use the same color.
            for (int k = 0; k < buff.length; k++) {
                if (buff[k] == maskColor) {
                    buff[k] = newMaskColor;
                }
            }
            maskColor = newMaskColor;
            break;
        }

        return buff;
    }

    /**
     * This method writes the image data that uses ps3 functionality.
     * @param w the pic width
     * @param h the pic height
     * @param opacity the rgb value of the mask color
     * @param dataStreamSource the name of the datastream, if used.
     * @param stream target stream
     */
    private String writeMaskedImage(int w, int h, int opacity, String dataStreamSource, MemoryStream stream) {

        byte b1 = (byte) (opacity >> 16);
        byte b2 = (byte) (opacity >> 8);
        byte b3 = (byte) (opacity);

        stream.writeString("/imageData {\n");
        // initial matrix on stack
        stream.writeString("q\n");
        stream.writeString(" /DeviceRGB setcolorspace\n");
        stream.writeString("  << /ImageType 4\n");
        // The mask entries are written as unsigned 0..255 values to match BitsPerComponent 8.
        stream.writeString("     /MaskColor [" + (b1 & 0xff) + " " + (b2 & 0xff) + " " + (b3 & 0xff) + "]\n");

        stream.writeString("     /Width " + w + "\n");
        stream.writeString("     /Height " + h + "\n");
        stream.writeString("     /BitsPerComponent 8\n");
        stream.writeString("     /Decode [0 1 0 1 0 1]\n");
        stream.writeString("     /ImageMatrix [ " + w + " 0 0 " + h + " 0 0 ]\n");

        stream.writeString("     /DataSource " + dataStreamSource + "\n");
        stream.writeString("  >> image\n");
        stream.writeString("Q } def\n");

        // The caller writes this returned procedure name in place of the usual image operands.
        return "imageData";
    }

}

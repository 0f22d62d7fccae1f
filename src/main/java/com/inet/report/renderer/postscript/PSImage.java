package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.Utils;
import com.inet.report.util.MemoryStream;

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
import java.util.HashMap;

/**
 * This class writes Image data into a local stream
 */
class PSImage {
    /**
     * Stands in as the ImageObserver for getWidth/getHeight, because this class has no component
     * of its own to pass.
     */
    private final static Component defaultObserver = new Panel();
    final static String PROC_NAME = "image_";
    final static byte[] PROC_NAME_BYTES = PROC_NAME.getBytes();

    private PSDocumentWriter writer;
    private PSPaintedLayout layout;
    private int level = 1;
    private MemoryStream chartImage;
    private HashMap psiImages;
    private int currPSImg;
    private MemoryStream psi;
    private boolean hasTransparentColor = false;
    private int transparentColor = 0;
    private int[] imageBounds = new int[4];

    /**
     * The constructor assigns the relevant data to local private fields.
     *
     * @param writer the PSdocumentwriter
     */
    PSImage(PSDocumentWriter writer) {
        // With a null writer the fields stay unset, and any drawing method later fails when it
        // reads writer or layout.
        if (writer == null) {
            return;
        }
        this.writer = writer;
        layout = (PSPaintedLayout)writer.getLayout();
        level = writer.getPSLevel();
        chartImage = writer.getImageStream();
    }

    /**
     * This method writes the ImageData into the image stream.
     *
     * @param image    the image
     * @param x        the x-coordinate of the image
     * @param y        the y-coordinate of the image
     * @param width    the width of the image
     * @param height   the height of the image
     * @param bg       the backgroundColor.
     * @return always false
     */
    boolean handleImage(Image image, int x, int y, int width, int height, Color bg) {
        int x0 = 0;
        int y0 = 0;
        int w = image.getWidth(defaultObserver);
        int h = image.getHeight(defaultObserver);
        PixelGrabber pg = new PixelGrabber(image, x0, y0, w, h, true);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            BaseUtils.error("interrupted waiting for pixels!");
        }
        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            BaseUtils.error("image fetch aborted or errored");
        }
        if (w < 0 || h < 0) {
            w = pg.getWidth();
            h = pg.getHeight();
        }
        int[] image_data = (int[])pg.getPixels();
        if (image_data.length != w * h) {
            BaseUtils.error("invalid image size " + image_data.length);
        }

        int red_b = 255;
        int green_b = 255;
        int blue_b = 255;
        byte[] newData = new byte[w * h * 3];
        boolean possibleTransparent = false;
        int count = 0;
        if (bg != null) {
            int red_f = bg.getRed();
            int green_f = bg.getGreen();
            int blue_f = bg.getBlue();

            for (int i = 0; i < image_data.length; i++) {
                int ia = (image_data[i] >> 24) & 0xff;
                // Alpha below 20 counts as fully transparent and gets the background. Alpha of 250
                // and above counts as opaque. Values in between are blended.
                if (ia < 20) {
                    newData[count++] = (byte)red_f;
                    newData[count++] = (byte)green_f;
                    newData[count++] = (byte)blue_f;
                    continue;
                }
                int ir = (image_data[i] >> 16) & 0xff;
                int ig = (image_data[i] >> 8) & 0xff;
                int ib = image_data[i] & 0xff;
                if (ia < 250) {
                    newData[count++] = mixColor(red_f, ir, ia);
                    newData[count++] = mixColor(green_f, ig, ia);
                    newData[count++] = mixColor(blue_f, ib, ia);
                } else {
                    newData[count++] = (byte)ir;
                    newData[count++] = (byte)ig;
                    newData[count++] = (byte)ib;
                }
            }
        } else {
            byte[] mask = new byte[w * h];
            for (int i = 0; i < image_data.length; i++) {
                mask[i] = (byte)((image_data[i] >> 24) & 0xff);
                // Fully transparent pixels are turned white before the RGB is copied.
                if (mask[i] == 0x00) {
                    image_data[i] = 0xffffffff;
                }
                if (!possibleTransparent && mask[i] != 0x00 && mask[i] != -1) {
                    possibleTransparent = true;
                }
                newData[count++] = (byte)((image_data[i] >> 16) & 0xff);
                newData[count++] = (byte)((image_data[i] >> 8) & 0xff);
                newData[count++] = (byte)((image_data[i]) & 0xff);
            }
            if (!possibleTransparent) {
                // The mask is never used after this point; only the RGB bytes are passed on.
                mask = null;
            }
        }
        // The RGB byte triples go to drawImage as styled data, so they replace the raster when it
        // is written.
        return drawImage(image, x, y, width, height, newData);
    }

    private byte mixColor(int b, int f, int a) {
        // This is a linear blend. For example, b=255, f=0, a=128 gives (255*127)/255 = 127.
        return (byte)((b * (255 - a) + f * a) / 255);
    }

    /**
     * This method writes the ImageData into the image stream.
     *
     * @param image     the image
     * @param x         the x-coordinate of the image
     * @param y         the y-coordinate of the image
     * @param width     the width of the image
     * @param height    the height of the image
     * @param rostyledImage    the styled image data
     *
     * @return always false
     */
    boolean drawImage(Image image, int x, int y, int width, int height, Object rostyledImage) {

        // When there is no styled data and the image is not a BufferedImage, this takes the
        // chunked path with updateYOffset true.
        if (!(image instanceof BufferedImage) && rostyledImage == null) {
            return drawImage(image, x, y, width, height, true);
        }

        int aX, aY;

        // Page coordinates are the margins plus the layout offsets plus the given position. Each
        // draw method repeats the same sum.
        aX = x + ((writer.getLeftMargin() + layout.getXOffset() + layout.getSubX()));
        aY = y + (writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub());

        imageBounds[0] = aX;
        imageBounds[1] = aY;
        imageBounds[2] = width;
        imageBounds[3] = height;

        writeImage(image, imageBounds, chartImage, null, true, true, rostyledImage);
        return false;
    }

    /**
     * This method writes the ImageData into the image stream.
     *
     * @param image     the image
     * @param x         the x-coordinate of the image
     * @param y         the y-coordinate of the image
     * @param width     the width of the image
     * @param height    the height of the image
     * @param updateYOffset true, if the x and y coordinates have to be modified
     * @return always false
     */
    boolean drawImage(Image image, int x, int y, int width, int height, boolean updateYOffset) {

        boolean result = false;

        if(image instanceof BufferedImage){
            int aX, aY;

            aX = x + ((writer.getLeftMargin() + layout.getXOffset() + layout.getSubX()));
            aY = y + (writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub());

            imageBounds[0] = aX;
            imageBounds[1] = aY;
            imageBounds[2] = width;
            imageBounds[3] = height;

            if(!updateYOffset) {
                // With updateYOffset false, writeImage translates to the bounds itself, so this
                // moveto comes before it.
                chartImage.writeString(aX + " " + " " + aY + " m" + "\n");
            }
            writeImage(image, imageBounds, chartImage, null, true, updateYOffset, null);
        } else {

            try {
                result = drawImageChunk(image, x, y, width, height);
            } catch (Exception ex) {
                BaseUtils.warning("Someone has passed us an image " + image + " which is not a BufferedImage. Image ignored.");
            }
        }
        return result;
    }

    /**
     * Writes an image that is not a BufferedImage at the given position into the chart image stream.
     *
     * @param image          the image
     * @param x              the x x-coordinate of the image
     * @param y              the x y-coordinate of the image
     * @param sWidth         the width of the image
     * @param sHeight        the height of the image
     * @return always false
     */
    private boolean drawImageChunk(Image image, int x, int y, int sWidth, int sHeight) {
        boolean okImageSize = false;
        int aX, aY;
        aX = x + ((writer.getLeftMargin() + layout.getXOffset() + layout.getSubX()));
        aY = y + (writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub());
        imageBounds[0] = aX;
        imageBounds[1] = aY;
        imageBounds[2] = sWidth;
        imageBounds[3] = sHeight;

        chartImage.writeString(aX + " " + " " + aY + " m" + "\n");

        // Always passes false for updateYOffset, so the image is translated and scaled to the
        // bounds, and false is returned.
        writeImage(image, imageBounds, chartImage, null, true, okImageSize, null);
        return okImageSize;
    }

    /**
     * Writes the PostScript code of an image into the given stream.
     *
     * @param image the image
     * @param bounds x, y, width and height of the image
     * @param stream the target stream
     * @param psImageName the cache name of the image or null
     * @param tryGrayBLob whether a gray blob encoding is tried first
     * @param updateYOffset if false, the image is translated and scaled to the bounds
     * @param rostyledImage the styled image data or null
     */
    void writeImage(Image image, int[] bounds, MemoryStream stream, String psImageName, boolean tryGrayBLob, boolean updateYOffset, Object rostyledImage) {
        MemoryStream localStream = new MemoryStream();
        int imageStartX = 0;
        int imageStartY = 0;
        BufferedImage bufImg = null;
        if(!(image instanceof BufferedImage)) {
            // Images that are not BufferedImages are drawn into an ARGB copy. A negative size from
            // an image that has not loaded yet makes this constructor throw.
            bufImg = new BufferedImage(image.getWidth(defaultObserver), image.getHeight(defaultObserver), BufferedImage.TYPE_INT_ARGB);
            bufImg.getGraphics().drawImage(image, 0, 0, bufImg.getWidth(), bufImg.getHeight(), null);
            bufImg.flush();
        } else {
            bufImg = (BufferedImage)image;
        }
        int width = bufImg.getWidth();
        int height = bufImg.getHeight();
        ColorModel colorModel = bufImg.getColorModel();
        Object data;
        // Styled data replaces the raster only when updateYOffset is true. Otherwise the raw
        // buffer is read; a buffer that is neither int nor byte is first drawn into an ARGB copy.
        if(updateYOffset && rostyledImage != null) {
            data = rostyledImage;
        } else {
            DataBuffer raw = bufImg.getRaster().getDataBuffer();
            if (raw instanceof DataBufferInt) {
                data = ((DataBufferInt)raw).getData();
            } else if (raw instanceof DataBufferByte) {
                data = ((DataBufferByte)raw).getData();
            } else {
                BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                argb.getGraphics().drawImage(bufImg, 0, 0, null);
                colorModel = argb.getColorModel();
                data = ((DataBufferInt)argb.getRaster().getDataBuffer()).getData();
            }
        }

        if (level != 1 && !tryGrayBLob) {
            // The default scale is 15 units per pixel, so a 10x4 image becomes 150x60. This
            // applies only when updateYOffset is true; otherwise the bounds replace it.
            int w = width * 15;
            int h = height * 15;
            if (!updateYOffset) {
                PSUtils.writeGsave(localStream);
            }

            String psdata = "";
            String records = "datastream";
            // Reset for each image, because the write helpers only ever set this flag and never
            // clear it.
            hasTransparentColor = false;
            // Only level 3 has the ImageType 4 mask. This dry run exists only to set
            // hasTransparentColor and transparentColor as a side effect, and its output is thrown
            // away.
            if (level >= 3) {
                // dry run to detect a transparent color
                if(!(image instanceof BufferedImage) || ((BufferedImage)image).getType() != BufferedImage.TYPE_BYTE_BINARY) {
                    MemoryStream temp = new MemoryStream();
                    writeDataStream(image, colorModel, data, "testdictionary", temp, true);
                    temp.reset();
                    temp = null;
                }
            }
            if (hasTransparentColor) {
                // Indexed byte pixels are expanded to ARGB first, so testAlpha00FF can work on int
                // pixels.
                if (colorModel instanceof IndexColorModel && data instanceof byte[]) {
                    BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                    byte[] model = ((byte[])data);
                    int[] imageData = new int[model.length];
                    for (int i = 0; i < model.length; i++) {
                        imageData[i] = colorModel.getRGB(0xff & model[i]);
                    }
                    newImage.setRGB(0, 0, width, height, imageData, 0, width);
                    image = newImage;
                }
                Object obj = testAlpha00FF(image, colorModel, data);
                if(obj != null) {
                    if(obj instanceof Image) {
                        image = (Image)obj;
                    } else {
                        data = obj;
                    }
                }

                String imageDictionary = records;
                writeDataStream(image, colorModel, data, imageDictionary, localStream, true);
                // The masked image uses transparentColor after testAlpha00FF may have replaced it
                // with a placeholder value. Because of this, the order of the calls above matters.
                records = drawImage4Dictionary(width, height, transparentColor & 0xffffff, imageDictionary, localStream);
            } else {
                // Large images at level 3 are handed to flate encoding when compression is
                // enabled. For example, 150x150 = 22500 pixels goes this way, while 100x200 =
                // 20000 does not. That path writes straight to the target stream and returns, so
                // localStream is dropped.
                if (level >= 3 && data != null && Utils.isUseImageCompression() && (width * height > 20000)) {
                    if (!updateYOffset) {
                        w = bounds[2];
                        h = bounds[3];
                    }
                    PSFlateEncoding flateUtils = new PSFlateEncoding(writer);
                    flateUtils.writeFlateEncode(
                            bounds, image, colorModel, width, height, w, h, data,
                            stream, updateYOffset, false);
                    return;
                } else {
                    localStream.writeString("/rowi -1 def" + "\n");
                    psdata = definePSImage(width, height, !(colorModel instanceof IndexColorModel), (rostyledImage != null), colorModel, data, image, tryGrayBLob, psImageName);
                    localStream.writeString(width + " " + height + " " + 8 + "\n");
                }
            }
            if (!updateYOffset) {
                localStream.writeString(bounds[0] + " " + bounds[1] + " " + "translate " + "\n");
                w = bounds[2];
                h = bounds[3];
            }

            localStream.writeString(w + " " + h + " " +  "scale" + "\n");
            if (hasTransparentColor) {
                localStream.writeString(records + "\n");
            } else {
                localStream.writeString("[ " + width + " 0 0 " + height + " 0 0]" + "\n");
                localStream.writeString(" { /rowi ++ " + psdata + " rowi get } " + "\n");
                localStream.writeString("false 3 colorimage" + "\n");
            }
            PSUtils.writeGrestore(localStream);
        } else {
            // Level 1 output is forced for this branch, because the write helpers check the level
            // field. It is restored before each return so later images see the real level.
            int currentLevel = level;
            level = 1;

            int w = width * 15;
            int h = height * 15;

            if(tryGrayBLob) {
                w = bounds[2];
                h = bounds[3];
                boolean isBW = false;
                PSASCII85Encoding util = new PSASCII85Encoding();
                // When a gray blob is written, the rest of this branch is skipped. Note that the
                // grestore here has no gsave in this method to match it.
                if (util.isGrayBlob(bounds, true, updateYOffset, data, colorModel, width, height, w, h, localStream)) {
                    PSUtils.writeGrestore(localStream);
                    localStream.writeTo(stream);
                    level = currentLevel;
                    return; //we are done
                }
            }
            if (!updateYOffset) {
                PSUtils.writeGsave(localStream);
            }
            // This string is the row buffer that readhexstring fills: 3 bytes per pixel, so a
            // width of 100 gives 300.
            localStream.writeString("/pix " + (width * 3) + " string def " + "\n");
            localStream.writeString(width + " " + height + " " + 8 + "\n");
            if (!updateYOffset) {
                localStream.writeString(bounds[0] + " " + bounds[1] + " " + "translate " + "\n");
                w = bounds[2];
                h = bounds[3];
            }
            localStream.writeString(w + " " + h + " " +  "scale" + "\n");
            localStream.writeString("[ " + width + " 0 0 " + height + " 0 0]" + "\n");
            if(rostyledImage != null) {
                writeHandleImage(data, localStream, false);
            } else if (colorModel instanceof IndexColorModel) {
                writeIndexImage((IndexColorModel)colorModel, data, localStream, false);
            } else if (colorModel instanceof DirectColorModel) {
                writeDirectImage((DirectColorModel)colorModel, data, localStream, false);
            } else { // we have ComponentColorModel
                // Four components are assumed unless the image is known to be TYPE_3BYTE_BGR or
                // TYPE_BYTE_GRAY. A non-BufferedImage keeps 4 components, even though its type is
                // set to TYPE_3BYTE_BGR.
                int numComponents = 4;
                int type = BufferedImage.TYPE_3BYTE_BGR;
                if(image instanceof BufferedImage) {
                    type = ((BufferedImage)image).getType();
                    if(type == BufferedImage.TYPE_3BYTE_BGR) {
                        numComponents = 3;
                    } else if(type == BufferedImage.TYPE_BYTE_GRAY) {
                        numComponents = 1;
                    }
                }
                writeComponentImage(type, (ComponentColorModel)colorModel, data, numComponents, localStream, false);
            }
            PSUtils.writeGrestore(localStream);
            level = currentLevel;
        }
        localStream.writeTo(stream);
    }

    /**
     * The properties and data of the image are analysed here.
     *
     * @param width               - the width of the image
     * @param height              - the height of the image
     * @param isDirectCM          - is Direct color model
     * @param isRO                - is styled image data
     * @param colorModel          - the color-model of the image
     * @param data               - the raster data of the image
     * @param image               - the image (awt.Image)
     * @param tryGrayBLob         - try-ing for gray-blob
     * @param psImageName         - the PS-name of the image if it is in the image-chache
     * @return                   - the PS-name of the image
     */
    private String definePSImage(int width, int height, boolean isDirectCM, boolean isRO, ColorModel colorModel, Object data, Image image, boolean tryGrayBLob,
                                 String psImageName) {
        // This is a per-instance cache of image procedures. An image is looked up by object or by
        // its trimmed cache name, so a repeated image reuses its procedure name instead of being
        // written again.
        if (psi == null) {
            psi = new MemoryStream();
            currPSImg = 0;
            psiImages = new HashMap();
        }
        String result = null;

        if (psImageName == null) {
            // The lookup uses psImageName as given, but the name is stored trimmed below. A name
            // with padding therefore never hits the cache.
            result = (String)psiImages.get(image);
        } else {
            result = (String)psiImages.get(psImageName);
        }

        if (result != null) {
            return result;
        }

        result = PROC_NAME;
        currPSImg++;
        result += currPSImg;

        // not in name list, put in the list
        if(!tryGrayBLob) {
            if (psImageName == null || psImageName.trim().length() == 0) {
                psiImages.put(image, result);
            } else {
                psiImages.put(psImageName.trim(), result);
            }
        }

        // The procedure is defined in global VM, so it stays defined past the save and restore of
        // a page.
        psi.writeString(" true setglobal ");
        psi.writeByte('\n');
        psi.writeByte('/');
        psi.writeString(result);
        psi.writeByte(' ');
        psi.writeByte('[');
        psi.writeByte(' ');
        psi.writeByte('\n');
        if(isRO) {
            writeHandleImage(data, psi, false);
        } else {
            if (isDirectCM) {
                if (colorModel instanceof ComponentColorModel) {
                    // This path assumes the image is a BufferedImage; its type gives the components
                    // per pixel as in the level 1 branch of writeImage.
                    int type = ((BufferedImage)image).getType();
                    writeComponentImage(type, (ComponentColorModel)colorModel, data, type == BufferedImage.TYPE_3BYTE_BGR ? 3 : type == BufferedImage.TYPE_BYTE_GRAY ? 1 : 4, psi, false);
                } else {
                    writeDirectImage((DirectColorModel)colorModel, data, psi, false);
                }
            } else {
                writeIndexImage((IndexColorModel)colorModel, data, psi, false);
            }
        }
        psi.writeString(" ]  def ");
        psi.writeByte('\n');
        psi.writeString(" false setglobal ");
        psi.writeByte('\n');
        return result;
    }

    private void writeDirectImage(DirectColorModel colorModel, Object data, MemoryStream localStream, boolean useDataStream) {
        int transparencyMask = colorModel.getAlphaMask();
        byte[] model = null;
        int bufferPosition = 0;
        if (level == 1 && !useDataStream) {
            localStream.writeString("{currentfile pix readhexstring pop}\n");
            localStream.writeString("false 3 colorimage\n");
        }

        if (data instanceof int[]) {
            int[] dataInt = (int[])data;
            int dataSize = dataInt.length;
            if (level != 1 && !useDataStream) {
                model = new byte[3 * dataSize];
                for (int j = 0; j < dataSize; j++) {

                    int dataPixel = dataInt[j];
                    int alpha = (dataInt[j] >> 24) & 0xff;
                    // Semi-transparent pixels are blended for level 2 and lower, since they cannot
                    // carry alpha. Level 3 and above writes the raw RGB here.
                    if (level <= 2 && alpha >= 0 && alpha < 255) {
                        double t = 1 - colorModel.getAlpha(dataPixel) / 255D;
                        model[bufferPosition++] = PSColor.getTransparentColorDigit(dataPixel >> 16, t);
                        model[bufferPosition++] = PSColor.getTransparentColorDigit(dataPixel >> 8, t);
                        model[bufferPosition++] = PSColor.getTransparentColorDigit(dataPixel, t);
                    } else {
                        model[bufferPosition++] = (byte)(dataPixel >> 16);
                        model[bufferPosition++] = (byte)(dataPixel >> 8);
                        model[bufferPosition++] = (byte)(dataPixel);
                    }
                }

                localStream.writeString(PSUtils.dumpString(model));
            } else {
                for (int j = 0; j < dataSize; j++) {
                    int dataPixel = dataInt[j];
                    // transparency
                    if (transparencyMask != 0 && (dataPixel & transparencyMask) == 0) {
                        if (level == 3) {
                            if (!hasTransparentColor) {
                                hasTransparentColor = true;
                                transparentColor = dataPixel;
                            }
                            localStream.writeByteAsHexString((byte)(dataPixel >> 16));
                            localStream.writeByteAsHexString((byte)(dataPixel >> 8));
                            localStream.writeByteAsHexString((byte)dataPixel);
                        } else {
                            int temp = 0xffffffff;
                            localStream.writeByteAsHexString((byte)(temp >> 16));
                            localStream.writeByteAsHexString((byte)(temp >> 8));
                            localStream.writeByteAsHexString((byte)temp);
                        }
                    } else {
                        int alpha = (dataInt[j] >> 24) & 0xff;
                        // The alpha > 0 check excludes fully transparent pixels, which were
                        // already handled above. The array path above uses alpha >= 0 instead.
                        if (level <= 2 && alpha > 0 && alpha < 255) {
                            double t = 1 - colorModel.getAlpha(dataPixel) / 255D;
                            localStream.writeByteAsHexString(PSColor.getTransparentColorDigit(dataPixel >> 16, t));
                            localStream.writeByteAsHexString(PSColor.getTransparentColorDigit(dataPixel >> 8, t));
                            localStream.writeByteAsHexString(PSColor.getTransparentColorDigit(dataPixel, t));
                        } else {
                            localStream.writeByteAsHexString((byte)(dataPixel >> 16));
                            localStream.writeByteAsHexString((byte)(dataPixel >> 8));
                            localStream.writeByteAsHexString((byte)(dataPixel));
                        }
                    }
                }
            }
        }
        localStream.writeString("\n");
    }

    private void writeIndexImage(IndexColorModel colorModel, Object data, MemoryStream localStream, boolean useDataStream) {
        try {
            byte[] model = null;
            byte[] dataByte;
            int[] dataArray;
            int bufferPosition = 0;
            if (level == 1 && !useDataStream) {
                localStream.writeString("{currentfile pix readhexstring pop}\n");
                localStream.writeString("false 3 colorimage\n");
            }
            if (data instanceof int[]) {
                dataArray = (int[])data;
                int size = dataArray.length;
                if (level != 1 && !useDataStream) {
                    model = new byte[3 * size];
                    for (int i = 0; i < size; i++) {
                        int dataValue = dataArray[i];
                        model[bufferPosition++] = (byte)(dataValue >> 16);
                        model[bufferPosition++] = (byte)(dataValue >> 8);
                        model[bufferPosition++] = (byte)dataValue;
                    }
                    localStream.writeString(PSUtils.dumpString(model));
                } else {
                    for (int i = 0; i < dataArray.length; i++) {
                        int dataPixel = colorModel.getRGB(dataArray[i]);
                        localStream.writeByteAsHexString((byte)(dataPixel >> 16));
                        localStream.writeByteAsHexString((byte)(dataPixel >> 8));
                        localStream.writeByteAsHexString((byte)dataPixel);
                    }
                }
            } else {
                dataByte = (byte[])data;
                int size = dataByte.length;
                if (level != 1 && !useDataStream) {
                    model = new byte[3 * size];
                    for (int j = 0; j < size; j++) {
                        int dataValue = colorModel.getRGB(0xff & dataByte[j]);
                        model[bufferPosition++] = (byte)(dataValue >> 16);
                        model[bufferPosition++] = (byte)(dataValue >> 8);
                        model[bufferPosition++] = (byte)dataValue;
                    }
                    localStream.writeString(PSUtils.dumpString(model));
                } else {
                    for (int i = 0; i < dataByte.length; i++) {
                        int c = colorModel.getRGB(0xff & dataByte[i]);
                        // Only the byte and hex path records a transparent index entry. The first
                        // index with alpha 0 sets the mask color.
                        if (level >= 3) {
                            int dataByteShort = colorModel.getAlpha(0xff & dataByte[i]);
                            if (dataByteShort == 0) {
                                if(!hasTransparentColor) {
                                    hasTransparentColor = true;
                                    transparentColor = c;
                                }
                            }
                        }
                        localStream.writeByteAsHexString((byte)(c >> 16));
                        localStream.writeByteAsHexString((byte)(c >> 8));
                        localStream.writeByteAsHexString((byte)c);
                    }
                }
            }
            // The newline is also written again after the catch, so a successful call ends with
            // two.
            localStream.writeString("\n");

        } catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
        }
        localStream.writeString("\n");
    }

    /**
     * The ComponentColorModel writes the common 3-channel images into the local stream.
     *
     * @param type        the BufferedImage type of the image
     * @param colorModel  the component colormode
     * @param data       the raster data of the image
     * @param colorLen    the color length
     * @param localStream the local stream
     * @param useDataStream true, if the data is written as hex data stream
     */
    private void writeComponentImage(int type, ComponentColorModel colorModel, Object data, int colorLen, MemoryStream localStream, boolean useDataStream) {
        // Types listed in the switch have no alpha byte. Every other type is read as ABGR, with
        // alpha at offset 0.
        boolean alphaElement = true;
        switch (type) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_USHORT_565_RGB:
        case BufferedImage.TYPE_USHORT_555_RGB:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_USHORT_GRAY:
            alphaElement = false;
            break;
        }
        byte[] model = null;
        int bufferPosition = 0;
        if (level == 1 && !useDataStream) {
            localStream.writeString("{currentfile pix readhexstring pop}\n");
            localStream.writeString("false 3 colorimage\n");
        }
        if (data instanceof byte[]) {

            byte[] dataByte = (byte[])data;
            int dataLen = dataByte.length;
            if (level != 1 && !useDataStream) {
                // 4-byte ABGR is reordered to RGB by taking bytes 3, 2 and 1, 3-byte BGR by taking
                // bytes 2, 1 and 0, and a gray byte is taken three times. A dataLen that is not a
                // multiple of colorLen drops the remainder.
                model = new byte[dataLen / colorLen * 3];
                for (int i = 0; i <= dataLen - colorLen; i += colorLen) {
                    model[bufferPosition++] = dataByte[i + colorLen - 1];
                    model[bufferPosition++] = dataByte[i + colorLen / 2];
                    model[bufferPosition++] = dataByte[i + colorLen / 4];
                }
                localStream.writeString(PSUtils.dumpString(model));
            } else if(colorLen == 4){
                for (int i = 0; i < dataLen - 3; i += colorLen) {
                    byte a = dataByte[i];
                    // Only level 3 picks up a transparent color. The first pixel with alpha 0 sets
                    // it, packed as 0xRRGGBB.
                    if(alphaElement && a == 0 && level == 3) {
                        if(!hasTransparentColor) {
                            hasTransparentColor = true;
                            transparentColor =
                                ((dataByte[i + 3] << 16) & 0x00ff0000) |
                                ((dataByte[i + 2] << 8)  & 0x0000ff00) |
                                (dataByte[i + 1] & 0x000000ff);
                        }
                    }
                    localStream.writeByteAsHexString(dataByte[i + 3]);
                    localStream.writeByteAsHexString(dataByte[i + 2]);
                    localStream.writeByteAsHexString(dataByte[i + 1]);
                }
            } else {
                // Here colorLen is 3 or 1: the stored B, G, R bytes are written as R, G, B, and a
                // gray byte is written three times.
                for (int i = 0; i < dataLen; i += colorLen) {
                    localStream.writeByteAsHexString(dataByte[i + colorLen - 1]);
                    localStream.writeByteAsHexString(dataByte[i + colorLen / 2]);
                    localStream.writeByteAsHexString(dataByte[i]);
                }
            }
        }
        localStream.writeString("\n");
    }

    /**
     * Writes 3-channel byte data into the local stream.
     *
     * @param data       the raster data of the image
     * @param localStream the local stream
     * @param useDataStream true, if the data is written as hex data stream
     * @return always null
     */
    private MemoryStream writeHandleImage(Object data, MemoryStream localStream, boolean useDataStream) {
        byte[] model = null;
        int bufferPosition = 0;
        if (level == 1 && !useDataStream) {
            localStream.writeString("{currentfile pix readhexstring pop}\n");
            localStream.writeString("false 3 colorimage\n");
        }
        if (data instanceof byte[]) {
            byte[] dataByte = (byte[])data;
            int dataLen = dataByte.length;
            if (level != 1 && !useDataStream) {
                model = new byte[dataLen];
                // The data is expected to be packed RGB triples. A length that is not a multiple
                // of 3 throws past the end.
                for (int i = 0; i < dataLen; i += 3) {
                    model[bufferPosition++] = dataByte[i];
                    model[bufferPosition++] = dataByte[i + 1];
                    model[bufferPosition++] = dataByte[i + 2];
                }
                localStream.writeString(PSUtils.dumpString(model));
            } else {
                for (int i = 0; i < dataLen; i += 3) {
                    localStream.writeByteAsHexString(dataByte[i]);
                    localStream.writeByteAsHexString(dataByte[i + 1]);
                    localStream.writeByteAsHexString(dataByte[i + 2]);
                }
            }
        }
        localStream.writeString("\n");


        return null;
    }

    static String evalProcName(byte[] content) {
        String result = null;
        // The content must be longer than the prefix plus five bytes before it is checked at all;
        // a shorter array gives null.
        if(content != null && content.length > PROC_NAME_BYTES.length + 5) { // at least a 6 digit number
            for(int j=0; j<PROC_NAME_BYTES.length; j++) {
                if(content[j] != PROC_NAME_BYTES[j]) {
                    return result;
                }
            }
            StringBuilder str = new StringBuilder();
            str.append(PROC_NAME);
            for(int j=PROC_NAME_BYTES.length; j<content.length; j++) {
                // Compares each byte with the characters '0' to '9', and each digit byte is
                // appended as its character.
                if(content[j] < '0' || content[j] > '9') {
                    break;
                }
                str.append((char)content[j]);
            }
            result = str.toString();
        }
        return result;
    }

    /**
     * Returns the stream containing the PS definitions of the cached images of the page.
     */
    protected MemoryStream getPSImageStream() {
        return psi;
    }

    private void writeDataStream(Image image, ColorModel colorModel, Object data, String records, MemoryStream localStream, boolean useDataStream) {
        localStream.writeString("currentfile /ASCIIHexDecode filter /ReusableStreamDecode filter" + "\n");

        BufferedImage bufImg = null;
        if (image instanceof BufferedImage) {
            // USHORT types keep the color model and data passed in. Every other BufferedImage is
            // read again from its own raster.
            if (((BufferedImage)image).getType() == BufferedImage.TYPE_USHORT_555_RGB ||
                    ((BufferedImage)image).getType() == BufferedImage.TYPE_USHORT_565_RGB ||
                    ((BufferedImage)image).getType() == BufferedImage.TYPE_USHORT_GRAY) {
                // keep the given color model and data
            } else {
                bufImg = (BufferedImage)image;
                colorModel = bufImg.getColorModel();
                DataBuffer raw = bufImg.getRaster().getDataBuffer();
                if (raw instanceof DataBufferInt) {
                    data = ((DataBufferInt)raw).getData();
                } else {
                    data = ((DataBufferByte)raw).getData();
                }
            }
        } else {
            if (data == null || colorModel == null) {
                return;
            }
        }

        // write image data
        if (colorModel instanceof IndexColorModel) {
            writeIndexImage((IndexColorModel)colorModel, data, localStream, useDataStream);
        } else if (colorModel instanceof DirectColorModel) {
            writeDirectImage((DirectColorModel)colorModel, data, localStream, useDataStream);
        } else { // we have ComponentColorModel
            // This cast fails for a non-BufferedImage that has a component color model.
            writeComponentImage(((BufferedImage)image).getType(), (ComponentColorModel)colorModel, data, 4, localStream, useDataStream);
        }
        // Closes the ASCIIHex data, then binds the reusable stream under the records name.
        localStream.writeString(" >\n");
        localStream.writeString(" /" + records + " exch def" + "\n");
    }

    private Object testAlpha00FF(Image img, ColorModel colorModel, Object data) {
        // Forces the alpha byte to 0xff, so the search below looks for the fully opaque form of
        // the stored RGB value.
        int transparent = transparentColor | 0xff000000;
        if(img instanceof BufferedImage) {
            BufferedImage bufImg = (BufferedImage)img;
            bufImg.getColorModel();
            DataBuffer raw = bufImg.getRaster().getDataBuffer();
            if (raw instanceof DataBufferInt) {
                // Only images backed by a DataBufferInt are rewritten in place. Other
                // BufferedImages fall through and give null, so the caller keeps its image and
                // data.
                int[] arr = (int[])searchOpaque(transparent, (((DataBufferInt)raw).getData()));
                bufImg.setRGB(0, 0, bufImg.getWidth(), bufImg.getHeight(), arr, 0, bufImg.getWidth());
                return bufImg;
            }
        } else if(data instanceof int[]){
            return searchOpaque(transparent, data);
        }
        return null;
    }

    /**
     * If any pixel equals the opaque transparent ARGB value, every pixel equal to transparentColor
     * is replaced by a small counter value that no pixel holds after a single ascending pass, and
     * transparentColor becomes that value. When no pixel matches, the array comes back unchanged.
     */
    private Object searchOpaque(int transparent, Object data) {
        int[] rgb = (int[])data;
        int ind = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == transparent) {
                ind++;
                // The counter only moves forward, so a value that was skipped earlier in this pass
                // is not checked again.
                for (int j = 0; j < rgb.length; j++) {
                    if (rgb[j] == ind) {
                        ind++;
                    }
                }
                for (int j = 0; j < rgb.length; j++) {
                    if (rgb[j] == transparentColor) {
                        rgb[j] = ind;
                    }
                }
                transparentColor = ind;
                break;
            }
        }
        data = rgb;
        return data;
    }

    void setTransparentColor(int transparentColor) {
        this.transparentColor = transparentColor;
    }

    private String drawImage4Dictionary(int aX, int aY, int transparentColor, String records, MemoryStream localStream) {
        byte r = (byte)(transparentColor >> 16);
        byte g = (byte)(transparentColor >> 8);
        byte b = (byte)transparentColor;

        String imageData = "imageData";
        localStream.writeString("/" + imageData + " {" + "\n");
        localStream.writeString("q" + "\n");
        localStream.writeString(" /DeviceRGB setcolorspace" + "\n");
        localStream.writeString("  << /ImageType 4" + "\n");
        localStream.writeString("     /MaskColor" + " [" + (r & 0xff) + " " + (g & 0xff) + " " + (b & 0xff) + "]" + "\n");
        // Width and Height are integers, as the image dictionary requires, e.g. 10.
        localStream.writeString("     /Width " + aX + "\n");
        localStream.writeString("     /Height " + aY + "\n");
        localStream.writeString("     /BitsPerComponent 8" + "\n");
        localStream.writeString("     /Decode [0 1 0 1 0 1]" + "\n");
        localStream.writeString("     /ImageMatrix " + "[ " + aX + " 0 0 " + aY + " 0 0 ]" + "\n");
        localStream.writeString("     /DataSource " + records + "\n");
        localStream.writeString("  >> image" + "\n");
        localStream.writeString("Q } def" + "\n");
        return imageData;
    }
}

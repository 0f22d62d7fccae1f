/*
 * Renders report elements into PDF content and objects. drawBorders lays out an element's border.
 * It draws either one or two rectangles when all four sides share a style, or up to eight separate
 * segments otherwise. It records the outer edges in instance fields for later use. Pictures from
 * files and database fields go through drawImageElement to writeImage, which builds an image
 * XObject with createImageObject and writeColorPalette, then draws it with writeImageDrawing.
 * Image objects are cached per Image in fontCache, registered once in colorSpaceStream, and named
 * from the shared imageCount counter. Charts are painted through a graphics target and any failure
 * is logged, not thrown.
 */
package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.encode.DecodedImage;
import com.inet.report.encode.ImageDecoder;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.ImageLoader;
import com.inet.report.util.PdfBuffer;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * Renders report elements into PDF content streams and objects.
 */
public class PdfDocument extends ReportContext {

    private boolean clipped, hasOutlines;

    private ObjectList objectList;

    private PdfObject currentNode;

    /**
     * colorSpaceStream receives every image object made by writeImage and encodeImage through
     * addElementUnique, so an image drawn several times is listed only once.
     */
    private PdfObject colorSpaceStream, colorSpaceObject;

    /**
     * Holds the element carrying the latest image-drawing operators; writeImageDrawing clears the
     * previous one before replacing it, while writeImageStream replaces it without clearing.
     */
    private PDFElement currentElement3;

    /**
     * Used by writeImage as a map from an Image to its finished PdfObject when caching is
     * requested, so drawing the same Image again reuses the XObject instead of encoding its pixels
     * again.
     */
    private HashMap fontCache;

    /**
     * Incremented by every createImageObject call, soft masks included, to give each image object
     * a distinct resource name such as /Im0, /Im1.
     */
    private int imageCount;

    /**
     * drawBorders only reads this; together with charSpacing it lets the right, bottom and left
     * sides skip writing the line style when it matches the recorded style and width.
     */
    private int lastBorderStyle = -1;

    private int charSpacing = -1;

    private IntObjectMap objectMap2;

    /**
     * Outer border edges set by drawBorders; each starts at the element box and moves outward by
     * borderDistance, plus one more gap on a double-lined side.
     */
    private int leftBorderX, topBorderY, rightBorderX, bottomBorderY;

    /**
     * Filled by drawBorders as left edge plus 60, right edge plus 30, top edge minus 60 and bottom
     * edge minus 30 minus half the line width, in that index order.
     */
    private int[] borderCoords = new int[4];

    /**
     * drawBorders
     *
     * @param element the element whose border is drawn
     * @param element2 the PDFElement that receives the drawing operations
     * @param x int
     * @param y int
     * @param width int
     * @param height int
     * @param doDraw Determines whether the border lines are drawn
     * @return int
     */
    int drawBorders(Element element, PDFElement element2, int x, int y, int width, int height, boolean doDraw) {
        // Grows with each border part laid out and is returned as the extra space the border takes
        // around the element.
        int offset = 0;
        int leftX = x;
        int rightX = x + width;
        // Coordinates are in PDF space, where y grows upward, so the bottom edge is the top minus
        // the height.
        int topY = toPdfY(y);
        int bottomY = topY - height;
        int lineWidth = element.lineWidth;
        // With a line width of 20 the segment ends extend by 2, the border sits 25 outside the
        // content and the two lines of a double border are 40 apart.
        int deltaX = lineWidth / 10;
        int borderDistance = lineWidth / 2 + 15;
        int gap = lineWidth * 2;
        int leftStyle = element.leftLineStyle(this);
        int upperStyle = element.topLineStyle(this);
        int rightStyle = element.rightLineStyle(this);
        int lowerStyle = element.bottomLineStyle(this);
        int color = element.backColor(this);
        int alpha = ColorUtil.getTransparency(color);

        // inner line of a double border and outer (or single) line
        this.leftBorderX = leftX;
        int innerStartX = leftX;
        this.rightBorderX = rightX;
        int innerEndX = rightX;
        int outerStartX = leftX;
        int outerEndX = rightX;
        this.topBorderY = topY;
        int innerStartY = topY;
        this.bottomBorderY = bottomY;
        int innerEndY = bottomY;
        int outerStartY = topY;
        int outerEndY = bottomY;

        // special rendering for Element with complex border
        boolean specialRendering = element.hasDropShadow(this);
        // all four sides use the same line style
        boolean sameStyle = leftStyle != 0 && upperStyle == leftStyle && rightStyle == leftStyle && lowerStyle == leftStyle;
        // Style 0 means no line on that side and style 2 means a double line. For example x 100,
        // width 20 and style 2 give leftX 75, leftBorderX 35, innerStartX 73 and outerStartX 33.
        if (leftStyle > 0) {
            leftX -= borderDistance;
            if (leftStyle == 2) {
                this.leftBorderX = leftX - gap;
            } else {
                this.leftBorderX = leftX;
            }
            innerStartX = leftX - deltaX;
            outerStartX = this.leftBorderX - deltaX;
        }
        // Computed whether or not the left side has a line, so it falls back to the element's own
        // left edge.
        borderCoords[0] = this.leftBorderX + 60;
        if (upperStyle > 0) {
            topY += borderDistance;
            if (upperStyle == 2) {
                this.topBorderY = topY + gap;
            } else {
                this.topBorderY = topY;
            }
            innerStartY = topY + deltaX;
            outerStartY = this.topBorderY + deltaX;
        }
        borderCoords[2] = this.topBorderY - 60;

        // A shared style is drawn as whole rectangles; a double style becomes two single
        // rectangles, the second one gap further out on each side.
        if (sameStyle) {
            // draw the border as rectangle
            int lineStyle = leftStyle == 2 ? 1 : leftStyle;
            // When only measuring, the rectangle is still emitted but with line style 0.
            if (!doDraw) {
                lineStyle = 0;
            }
            // Only style 1 keeps the element's line width; every other style draws its rectangles
            // with width 10.
            int rectLineWidth = leftStyle != 1 ? 10 : lineWidth;
            writeBorderRect(leftX, topY, width + 2 * borderDistance, height + 2 * borderDistance, element2.buffer,
                    lineStyle, rectLineWidth, alpha);
            // For style 1 with line width 20 this gives 25 + 20 = 45.
            offset = borderDistance + rectLineWidth;

            if (leftStyle == 2) {
                // Alpha 0 is passed for the outer rectangle so only the inner one carries the
                // background transparency.
                writeBorderRect(this.leftBorderX, this.topBorderY, width + 2 * borderDistance + 2 * gap,
                        height + 2 * borderDistance + 2 * gap, element2.buffer, lineStyle, rectLineWidth, 0);
                offset += gap + rectLineWidth;
            }
            // Without a drop shadow, or when not drawing, the rectangle path ends here and the
            // per-side code below is skipped.
            if (!specialRendering || !doDraw) {
                return offset;
            }
        }

        // Mirrors the left and top handling, moving the right edge outward and the bottom edge
        // downward.
        if (rightStyle > 0) {
            rightX += borderDistance;
            if (rightStyle == 2) {
                this.rightBorderX = rightX + gap;
            } else {
                this.rightBorderX = rightX;
            }
            innerEndX = rightX + deltaX;
            outerEndX = this.rightBorderX + deltaX;
        }
        borderCoords[1] = this.rightBorderX + 30;
        if (lowerStyle > 0) {
            bottomY -= borderDistance;
            if (lowerStyle == 2) {
                this.bottomBorderY = bottomY - gap;
            } else {
                this.bottomBorderY = bottomY;
            }
            // The vertical segments end 7 units lower than the computed bottom edge.
            innerEndY = bottomY - deltaX + 7;
            outerEndY = this.bottomBorderY - deltaX + 7;
        }
        int shadowTop = this.bottomBorderY - 30 - lineWidth / 2;
        borderCoords[3] = shadowTop;

        // Reached only when drawing an element with a drop shadow and a shared style, which adds a
        // fixed 80 for the shadow.
        if (sameStyle) {
            offset += 80;
            return offset;
        }

        // The background quad is written before the lines so the lines are painted over it.
        if (alpha != 0) {
            writeQuad(element2.buffer, leftX, topY, rightX, bottomY);
        }

        //drawing borders
        if (doDraw && upperStyle > 0) { // Top
            writeLineStyle(upperStyle, lineWidth, element2.buffer);
            if (upperStyle == 2) {
                writeSegment(innerStartX, topY, innerEndX, topY, element2.buffer);
                writeSegment(outerStartX, this.topBorderY, outerEndX, this.topBorderY, element2.buffer);
            } else {
                writeSegment(outerStartX, this.topBorderY, outerEndX, this.topBorderY, element2.buffer);
            }
        }

        if (doDraw && rightStyle > 0) { // Right
            if (rightStyle != lastBorderStyle || lineWidth != charSpacing) {
                writeLineStyle(rightStyle, lineWidth, element2.buffer);
            }
            if (rightStyle == 2) {
                writeSegment(rightX, innerStartY, rightX, innerEndY, element2.buffer);
                writeSegment(this.rightBorderX, outerStartY, this.rightBorderX, outerEndY, element2.buffer);
            } else {
                writeSegment(rightX, outerStartY, rightX, outerEndY, element2.buffer);
            }
        }
        // Only a drawn bottom line adds its width to the returned offset.
        if (doDraw && lowerStyle > 0) { // Bottom
            offset += lineWidth;
            if (lowerStyle != lastBorderStyle || lineWidth != charSpacing) {
                writeLineStyle(lowerStyle, lineWidth, element2.buffer);
            }
            if (lowerStyle == 2) {
                // The bottom runs right to left and the left side runs bottom to top.
                writeSegment(innerEndX, bottomY, innerStartX, bottomY, element2.buffer);
                writeSegment(outerEndX, this.bottomBorderY, outerStartX, this.bottomBorderY, element2.buffer);
            } else {
                // For a single line bottomY equals bottomBorderY, so this is the same edge the
                // double branch uses for its outer line.
                writeSegment(outerEndX, bottomY, outerStartX, bottomY, element2.buffer);
            }
        }
        if (doDraw && leftStyle > 0) { // Left
            if (leftStyle != lastBorderStyle || lineWidth != charSpacing) {
                writeLineStyle(leftStyle, lineWidth, element2.buffer);
            }
            if (leftStyle == 2) {
                writeSegment(leftX, innerEndY, leftX, innerStartY, element2.buffer);
                writeSegment(this.leftBorderX, outerEndY, this.leftBorderX, outerStartY, element2.buffer);
            } else {
                writeSegment(leftX, outerEndY, leftX, outerStartY, element2.buffer);
            }
        }
        if (doDraw && element.hasDropShadow(this)) {
            offset += 80;
        }
        return offset;
    }

    /**
     * Checks whether a character code belongs to a fixed set of symbol characters.
     *
     * @param c character code
     * @return boolean
     */
    static boolean countRowsBefore(int c) {
        // A chain of range tests over the code point, returning true only for the listed values or
        // ranges. For example 0x30 and 0x5b give true, while 0x41 and 0x22 give false.
        if (c <= 247) {
            if (c < 0x3f) {
                switch (c) {
                case 0x22:
                case 0x24:
                case 0x27:
                    return false;
                }
                return true;
            }

            // From 0x3f through 0x7a, only 0x5b, 0x5d and 0x5f qualify; 0x7b through 0x7e all
            // qualify.
            if (c <= 0x7a) {
                switch (c) {
                case 0x5b:
                case 0x5d:
                case 0x5f:
                    return true;
                }
                return false;
            }

            if (c <= 0x7e) {
                return true;
            }

            // From 0x7f through 0xf7 only these seven values qualify; values from 0xf8 through
            // 0x390 all give false.
            switch (c) {
            case 0xa9:
            case 0xac:
            case 0xae:
            case 0xb0:
            case 0xb1:
            case 0xd7:
            case 0xf7:
                return true;
            }

            return false;

        }
        if (c < 0x2190) {
            if (c <= 0x390) {
                return false;
            }

            // Every value from 0x391 through 0x3d6 qualifies except the listed gaps; for example
            // 0x3b1 gives true and 0x3ca gives false.
            if (c <= 0x3d6) {
                switch (c) {
                case 0x3a2:
                case 0x3aa:
                case 0x3ab:
                case 0x3ac:
                case 0x3ad:
                case 0x3ae:
                case 0x3af:
                case 0x3b0:
                case 0x3ca:
                case 0x3cb:
                case 0x3cc:
                case 0x3cd:
                case 0x3ce:
                case 0x3cf:
                case 0x3d0:
                case 0x3d1:
                case 0x3d3:
                case 0x3d4:
                    return false;
                }
                return true;
            }

            switch (c) {
            case 0x2013:
            case 0x2014:
            case 0x2015:
            case 0x2026:
            case 0x2032:
            case 0x2033:
            case 0x2044:
            case 0x20d2:
            case 0x2122:
            case 0x2135:
                return true;
            }

            return false;

        }

        // Covers 0x2190 through 0x2287 with alternating included and excluded ranges; for example
        // 0x21d2 gives true and 0x21a0 gives false.
        if (c <= 0x2287) {
            if (c <= 0x2194) {
                return true;
            }

            if (c < 0x21d0) {
                return false;
            }

            if (c <= 0x21d4) {
                return true;
            }

            if (c < 0x2200) {
                return false;
            }

            if (c <= 0x2209) {
                switch (c) {
                case 0x2201:
                case 0x2204:
                    return false;
                }
                return true;
            }

            if (c < 0x2227) {
                switch (c) {
                case 0x220d:
                case 0x220f:
                case 0x2211:
                case 0x2212:
                case 0x2219:
                case 0x221a:
                case 0x221d:
                case 0x221e:
                case 0x2220:
                    return true;
                }
                return false;
            }

            if (c <= 0x222b) {
                return true;
            }

            if (c < 0x2282) {
                switch (c) {
                case 0x2234:
                case 0x2245:
                case 0x2248:
                case 0x2260:
                case 0x2261:
                case 0x2265:
                case 0x227c:
                    return true;
                }
                return false;
            }

            if (c == 0x2285) {
                return false;
            }

            return true;
        }

        // Above 0x2287 only these listed values qualify, and anything from 0x2666 upward gives
        // false.
        if (c < 0x2666) {
            switch (c) {
            case 0x2295:
            case 0x2297:
            case 0x22a5:
            case 0x22c5:
            case 0x2329:
            case 0x232a:
            case 0x2500:
            case 0x25c6:
            case 0x25ca:
            case 0x2660:
            case 0x2663:
            case 0x2665:
                return true;
            }
        }

        return false;
    }

    /**
     * Is the element visible
     *
     * @param e pdf element
     * @return visible
     */
    private boolean isVisible(PDFElement e) {
        // A missing element is treated as not visible instead of failing.
        if (e == null) {
            return false;
        }

        return e.isVisible();
    }

    private void writeStateHeader(PdfBuffer pdf) {
        // Writes the text render mode, then the six operands 1 0 0 1 0 0 separated by spaces (byte
        // 32), then the text-matrix operator, before rendering the report.
        pdf.write(PdfConstants.textRenderNormal);

        pdf.writeInt(1);
        pdf.write(32);
        pdf.writeInt(0);
        pdf.write(32);
        pdf.writeInt(0);
        pdf.write(32);

        pdf.writeInt(1);
        pdf.write(32);
        pdf.writeInt(0);
        pdf.write(32);
        pdf.writeInt(0);

        pdf.write(PdfConstants.textMatrix);

        renderReport();
    }

    /**
     * Render the DB Picture
     *
     * @param databasePicture Image To Render
     */
    @Override
    int layoutDbPicture(DatabasePicture databasePicture) {
        Object dbData = null;
        try {
            // A failed field lookup is ignored and leaves dbData null, so nothing is drawn and 0
            // is returned.
            dbData = getFieldValue(false, databasePicture.dataField);
        } catch (ReportException ex) {
        }

        if (dbData != null) {
            Image image = null;
            DecodedImage decodedImage = null;
            // Byte arrays are decoded directly; if the decoder cannot read them, the method
            // returns 0 before storing any decoded picture.
            if (dbData instanceof byte[]) {
                decodedImage = ImageDecoder.decode((byte[]) dbData, 0, ((byte[]) dbData).length);
                if (decodedImage == null) {
                    return 0;
                }

                // The element's width and height are divided by 15 to get the size of the image
                // that is created.
                image = decodedImage.createImage(databasePicture.width / 15, databasePicture.height / 15);
            } else if (dbData instanceof Blob) {
                Blob data = (Blob) dbData;
                try {
                    // create an array and shuffle data over to it
                    byte[] buffer = data.getBytes(1, (int) data.length());
                    decodedImage = ImageDecoder.decode(buffer, 0, buffer.length);
                    if (decodedImage == null) {
                        return 0;
                    }

                    image = decodedImage.createImage(databasePicture.width / 15, databasePicture.height / 15);
                } catch (SQLException ex) {
                    image = ImageDecoder.createErrorImage(ex.getMessage(), databasePicture.width / 15,
                            databasePicture.height / 15);
                    if (BaseUtils.isDebugEnabled()) {
                        BaseUtils.logDebug(ex.getMessage());
                    }
                }
            }

            // Stores the decoded result, which is still null after a Blob read error or for value
            // types other than byte arrays and Blobs.
            databasePicture.setDecodedPicture(decodedImage);

            // Image data are corrupted
            if (image == null) { // show error message instead of image
                String msg = getEngine().getMsg("UnknownBlobData");
                image = ImageDecoder.createErrorImage(msg, databasePicture.width / 15, databasePicture.height / 15);

                BaseUtils.logError(msg);
            }

            return drawImageElement(image, databasePicture, true);
        }
        return 0;
    }

    /**
     * Render the image data to the PdfBuffer,
     *
     * @param image Image To Render
     * @param picture AbstractPictureElement
     * @param isPicture passed on as cache flag for the image object
     * @return int bottom Y a position
     */
    private int drawImageElement(Image image, AbstractPictureElement picture, boolean isPicture) {
        image = ImageLoader.cropImageToElement(image, picture);

        // Draw the picture
        Rectangle rect = new Rectangle(picture.x, picture.y, picture.width, picture.height);
        // The computed image bounds are then clamped to the element. For example, rect
        // (0,0,3000,1500) and bounds (-300,200,3600,1100) become (0,200,3000,1100).
        Rectangle real = computeImageBounds(picture, image, rect);
        real.setBounds(Math.max(real.x, rect.x), Math.max(real.y, rect.y), Math.min(real.width, rect.width),
                Math.min(real.height, rect.height));
        image = cropImage(image, rect, real);
        // The element frame is drawn whatever the element's size, even when the image is skipped
        // below.
        renderElementFrame(rect.x, rect.y, rect.width, rect.height, picture, null);

        // Elements smaller than 15 units in either dimension get a frame and possibly a link, but
        // no image.
        if (rect.width >= 15 && rect.height >= 15) {
            // Scaling options 0 and 6 skip the viewport step and keep the cropped image as it is.
            if (picture.getScalingOption() != 0 && picture.getScalingOption() != 6) {
                // The viewport size divides the element size by its rendering factor and by 15;
                // for example, width 3000 with factor 1 gives 200.
                image = ImageLoader.createViewport(image, (int) (rect.width / picture.getWidthRenderingFactor() / 15.0),
                        (int) (rect.height / picture.getHeightRenderingFactor() / 15.0),
                        picture.horizontalAlignment(this), picture.verticalAlignment(this));
            }

            int leftX = real.x + getOffsetX() + leftMargin + pageOffsetX;
            // The y passed is the image's bottom edge, converted to PDF space, where the image is
            // anchored.
            int topY = toPdfY(real.y + real.height + getOffsetY() + this.topMargin + pageOffsetY);
            if (image != null) {
                writeImage(image, leftX, topY, real.width, real.height, isPicture);
            }
        }

        String url = picture.hyperlinkUrl(this);
        if (url != null && url.length() > 0) {
            // The link covers the whole element box, not the clamped image bounds.
            int leftX = picture.x + leftMargin + getOffsetX() + pageOffsetX;
            int topY = toPdfY(picture.y + this.topMargin + getOffsetY() + pageOffsetY + picture.height);
            writeLinkAnnotation(leftX, topY, leftX + picture.width, topY + picture.height, url);
        }

        // Returns the element's bottom edge whether or not anything was drawn.
        return rect.y + rect.height;
    }

    /**
     * Writes the image as XObject and draws it at the given position.
     *
     * @param image Image To Render
     * @param left x position
     * @param top y position
     * @param width drawing width
     * @param height drawing height
     * @param fieldElement whether the image object is cached for reuse
     */
    private void writeImage(Image image, int left, int top, int width, int height, boolean fieldElement) {
        boolean trans = false;
        int iw = image.getWidth(imageObserver);
        int ih = image.getHeight(imageObserver);
        PdfObject imageObject = null;
        // Only when caching is requested is an existing object looked up, and only then is a new
        // one stored.
        if (fieldElement) {
            imageObject = (PdfObject) this.fontCache.get(image);
        }
        byte[] resource;

        if (imageObject == null) {
            ColorModel cm;
            Object pixel;
            // Non-buffered images are read with PixelGrabber using false for forceRGB, which keeps
            // the image's own color model.
            if (!(image instanceof BufferedImage)) {
                PixelGrabber pg = new PixelGrabber(image, 0, 0, iw, ih, false);
                try {
                    pg.grabPixels();
                } catch (InterruptedException ex) {
                    getEngine().setErrorMsg(ex.getMessage());
                    BaseUtils.logError(getEngine().getErrorMsg());
                    return;
                }
                // An aborted grab is logged but processing continues with whatever pixels were
                // fetched.
                if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
                    BaseUtils.logError("image fetch aborted or errored");

                }

                cm = pg.getColorModel();
                boolean hasTransparency = cm.hasAlpha() && cm.getTransparency() != Transparency.OPAQUE;

                // Indexed images with transparency are grabbed again with forceRGB true, giving
                // default RGB int pixels so the alpha can be split off into a mask.
                if (cm instanceof IndexColorModel && hasTransparency) {
                    pg = new PixelGrabber(image, 0, 0, iw, ih, true);
                    try {
                        pg.grabPixels();
                    } catch (InterruptedException ex) {
                        getEngine().setErrorMsg(ex.getMessage());
                        BaseUtils.logError(getEngine().getErrorMsg());
                        return;
                    }
                    if ((pg.getStatus() & ImageObserver.ABORT) != 0) { // error
                        BaseUtils.logError("image fetch aborted or errored");
                    }

                    cm = pg.getColorModel();
                }
                pixel = pg.getPixels();
            } else {
                BufferedImage bImage = (BufferedImage) image;
                cm = bImage.getColorModel();
                DataBuffer buffer = bImage.getRaster().getDataBuffer();
                // Integer-backed rasters are used as they are, with the image's own color model;
                // other non-indexed layouts are converted through getRGB to the default RGB model.
                if (buffer instanceof DataBufferInt) {
                    pixel = ((DataBufferInt) buffer).getData();
                } else if (cm instanceof IndexColorModel) {
                    pixel = ((DataBufferByte) buffer).getData();
                } else {
                    pixel = bImage.getRGB(0, 0, iw, ih, null, 0, iw);
                    cm = ColorModel.getRGBdefault();
                }
            }
            int transPixel = 0;
            byte[] smask = null;
            int pixelBytesLength;
            byte[] pixelData;

            // Indexed pixels are one byte each and refer to a palette written as its own object;
            // transPixel receives that palette's object number.
            if (cm instanceof IndexColorModel) {
                IndexColorModel icm = (IndexColorModel) cm;
                pixelBytesLength = iw * ih;
                if (!(pixel instanceof byte[])) {
                    BaseUtils.logError(
                            "RendererPDF WriteImage error in return value pg.getPixels(): " + pixel.getClass()
                                    + "; color number=" + ((IndexColorModel) cm).getMapSize());
                }
                pixelData = (byte[]) pixel;
                if (pixelData.length != pixelBytesLength) {
                    BaseUtils.logError("PDF export : WriteImage Error:pixelBytes.length = " + pixelData.length + " : "
                            + iw * ih);
                }

                transPixel = writeColorPalette(icm);
                // Translucent palette entries are only warned about, as only the palette colors
                // are written.
                if (icm.hasAlpha() && icm.getTransparency() == Transparency.TRANSLUCENT) {
                    BaseUtils.logWarn("PDF Export: transparency for index color model not supported");
                }
            } else {
                if (pixel instanceof int[] == false) {
                    BaseUtils.logError(
                            "PDF export error: array not found " + pixel.getClass() + "; bpp=" + cm.getPixelSize());
                }

                int[] pixelArrayImg = (int[]) pixel;
                if (pixelArrayImg.length != iw * ih) {
                    BaseUtils.logError("PDF export error: invalid image length");
                }

                // Three bytes per pixel for RGB; a 10 by 4 image needs 120 bytes.
                pixelBytesLength = 3 * iw * ih;
                pixelData = new byte[pixelBytesLength];
                // Fills pixelData with the color bytes and returns the alpha bytes for a soft
                // mask, or null when there is none.
                smask = splitAlphaChannel(iw, ih, pixelArrayImg, cm, pixelData);
                if (smask != null) {
                    sortData(true);
                }
            }
            if (imageObject == null) {
                imageObject = createImageObject(iw, ih, cm, transPixel, pixelData, pixelBytesLength, smask, false);
                resource = (byte[]) imageObject.getExtra(0);
                if (fieldElement) {
                    this.fontCache.put(image, imageObject);
                }
            } else {
                resource = (byte[]) imageObject.getExtra(0);
            }
        } else {
            resource = (byte[]) imageObject.getExtra(0);
        }
        // The image is registered as a resource before it is drawn, and drawn with its resource
        // name.
        colorSpaceStream.addElementUnique(imageObject);
        writeImageDrawing(left, top, width, height, resource);

        if (trans) {
            PdfBuffer mask = renderGroupHeaders(3);
            writeColorRgb(mask);
        }
    }

    private PdfObject createImageObject(int iw, int ih, ColorModel cm, int pal, byte[] pixelBytes, int dataLength,
            byte[] smask, boolean isSMask) {
        // The dictionary is written as width, height and bits per component, then the color space,
        // an optional soft mask reference and the pixel stream.
        PdfObject imageObject = createObject(6, null, false, 1);
        PdfBuffer xobject = imageObject.buffer;
        xobject.write(PdfConstants.imageDictStart);
        xobject.writeInt(iw);
        xobject.write(PdfConstants.heightKey);
        xobject.writeInt(ih);
        xobject.write(PdfConstants.bitsPerComponent);

        if (isSMask) {
            xobject.write(PdfConstants.deviceGray);
        } else if (cm instanceof IndexColorModel) {
            xobject.write(PdfConstants.indexedRgb);
            xobject.write(32);
            xobject.writeInt(((IndexColorModel) cm).getMapSize() - 1);
            xobject.write(32);
            xobject.writeInt(pal);
            xobject.write(PdfConstants.refEnd);
            xobject.write(']');
        } else {
            xobject.write(PdfConstants.deviceRgb);
        }

        if (smask != null && smask.length != 0) {
            // The mask is built by a nested call with isSMask true and no mask of its own, so it
            // is gray and the nesting stops there.
            PdfObject smaskObject = createImageObject(iw, ih, null, 0, smask, smask.length, null, true);
            xobject.write(BaseUtils.toBytes("/SMask "));
            xobject.write(smaskObject.reference);
        }

        // The pixels are written in one of three forms: through writeEncodedBytes, deflated into a
        // scratch buffer whose size becomes the length, or raw with the given length.
        if (needsPromptRerun()) {
            writeEncodedBytes(xobject, pixelBytes, pixelBytes.length, imageObject.objNum, 0, false);
        } else {
            if (clearRenderers()) { // deflate
                xobject.write(PdfConstants.flateLengthKey);
                // The data is deflated first so the compressed length can be written before the
                // stream bytes.
                writeDeflated(pixelBytes, pixelBytes.length);
                xobject.writeInt(hasNoRows().size());

                xobject.write(PdfConstants.streamOpen);
                hasNoRows().writeTo(xobject);
                // The scratch buffer is emptied so the next deflated stream starts from nothing.
                hasNoRows().reset();
                xobject.write(PdfConstants.endStreamEndAlt);
            } else { // normal
                xobject.write(PdfConstants.lengthKey);
                xobject.writeInt(dataLength);
                xobject.write(PdfConstants.streamStart);
                xobject.write(pixelBytes);
                xobject.write(PdfConstants.endStreamEnd);
            }
        }

        // The name is taken after any mask was built, so the mask gets the lower number; with
        // imageCount at 4 the mask is /Im4 and the image /Im5.
        imageObject.setExtra(0, BaseUtils.toBytes("/Im" + imageCount++));
        return imageObject;
    }

    /**
     * Creates an image object and optionally draws it into the given buffer.
     *
     * @param iw image width
     * @param ih image height
     * @param matrixMask matrix that is always applied
     * @param matrixDraw optional matrix applied before matrixMask
     * @param cm color model
     * @param pal object number of the palette
     * @param pixelData pixel bytes
     * @param dataLength length of the pixel bytes
     * @param smask soft mask bytes or null
     * @param pdf target buffer
     * @param hasDraw whether the image is drawn
     * @return the resource name of the image
     */
    byte[] encodeImage(int iw, int ih, double[] matrixMask, double[] matrixDraw, ColorModel cm, int pal, byte[] pixelData, int dataLength,
            byte[] smask, PdfBuffer pdf, boolean hasDraw) {
        // Unlike writeImage, nothing is looked up in or stored to the image cache, so every call
        // creates a new object.
        PdfObject imageObject = createImageObject(iw, ih, cm, pal, pixelData, dataLength, smask, false);
        byte[] resource = (byte[]) imageObject.getExtra(0);
        colorSpaceStream.addElementUnique(imageObject);
        if (hasDraw) {
            writeImageStream(matrixMask, matrixDraw, resource, pdf);
        }
        return resource;
    }

    private void writeImageDrawing(int x, int y, int width, int height, byte[] imageBytes) {
        // The previous drawing element is cleared before a new one replaces it.
        if (currentElement3 != null) { //Clean
            currentElement3.clear();
        }
        currentElement3 = new PDFElement(6, null);
        PdfBuffer current = currentElement3.buffer;
        // A zero width or height is raised to 1 so the image is still written with a visible size.
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        pushState(current);
        // Writes the matrix "width 0. 0. height x y" and the concatenation operator, which
        // stretches the image's unit square to the target box.
        current.writeScaled(width);
        current.write(32);
        current.write('0');
        current.write('.');
        current.write(32);
        current.write('0');
        current.write('.');
        current.write(32);
        current.writeScaled(height);
        current.write(32);
        writeCoordPair(current, x, y, false, PdfConstants.concatMatrix);
        current.write(imageBytes);
        current.write(PdfConstants.doXObject);
        // Saving and restoring the graphics state keeps the matrix from affecting later drawing.
        popState(current);
        flushElement();
    }

    private void writeImageStream(double x[], double y[], byte[] imageBytes, PdfBuffer pdf) {
        currentElement3 = new PDFElement(6, false, false, pdf, false);
        PdfBuffer current = currentElement3.buffer;
        pushState(current);
        // The optional draw matrix is written before the mask matrix, and the operators go to the
        // buffer given by the caller.
        if (y != null) {
            writeMatrix(current, y, false);
        }
        writeMatrix(current, x, false);
        current.write(imageBytes);
        current.write(PdfConstants.doXObject);
        popState(current);
        flushElement();
    }

    /**
     * writeColorPalette
     *
     * @param colorModel IndexColorModel
     * @return object number of the palette stream
     */
    private int writeColorPalette(IndexColorModel colorModel) {
        int size = colorModel.getMapSize();
        byte[] palette = new byte[3 * size];
        // Three bytes per palette entry in red, green, blue order; a 16-entry palette takes 48
        // bytes, which is also the length written.
        for (int i = 0; i < size; i++) {
            palette[3 * i] = (byte) colorModel.getRed(i);
            palette[3 * i + 1] = (byte) colorModel.getGreen(i);
            palette[3 * i + 2] = (byte) colorModel.getBlue(i);
        }

        PdfObject paletteObject = createObject(14, null, false, 0);
        PdfBuffer xobject = paletteObject.buffer;
        xobject.write(PdfConstants.lengthDictStart);
        xobject.writeInt(3 * size);

        if (needsPromptRerun()) {
            writeEncodedBytes(xobject, palette, palette.length, paletteObject.objNum, 0, false);
            xobject.write(PdfConstants.endStreamEnd);
        } else {
            xobject.write(PdfConstants.streamStart);
            xobject.write(palette);
            xobject.write(PdfConstants.endStreamEnd);
        }
        // The returned object number is what the indexed color space of the image refers to.
        return paletteObject.objNum;
    }

    /**
     * Render the element==Picture to the PdfBuffer,
     *
     * @param picture Picture To Render
     */
    @Override
    int layoutPicture(Picture picture) {
        Image image = picture.loadImage(this);
        // When the image cannot be loaded, no frame is drawn, but the element's bottom edge is
        // still returned.
        if (image != null) {
            return drawImageElement(image, picture, true);
        }
        return picture.y + picture.height;
    }

    /**
     * Render the element==chart to the PdfBuffer,
     *
     * @param element Chart To Render
     */
    @Override
    int layoutElement(Element element) {
        try {
            // The graphics target is prepared before the frame is drawn and the chart is painted.
            prepareGraphics(renderGroupHeaders(7));
            renderElementFrame(element.x, element.y, element.width, element.height, element, frameStyle);

            Object trg = getPaintTarget();

            // Chart2 elements paint through Graphics2D; any other element is cast to Chart, and a
            // failing cast is caught below like any other error.
            if (element instanceof Chart2) {
                Chart2 chart = (Chart2) element;
                chart.paint((Graphics2D) trg);
            } else {
                ((Chart) element).draw(this, trg);
            }

            // Only a PdfGraphics target is disposed after painting.
            if (trg instanceof PdfGraphics) {
                ((PdfGraphics) trg).dispose();
            }

            clearStates();
        } catch (Throwable ex) {
            getEngine().setErrorMsg(ex.getMessage());
            BaseUtils.logError(getEngine().getErrorMsg());
        }
        int le = element.y + element.height;

        return le;
    }

}

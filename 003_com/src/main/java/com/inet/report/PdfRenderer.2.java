package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.font.FontUtil;
import com.inet.report.config.font.UnicodeBlockSet;
import com.inet.report.encode.BlobImage;
import com.inet.report.encode.ImageFactory;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.Serializable;

public class PdfRenderer extends ExportRenderer {
    private PdfImageWriter bookmarkRoot;
    private BinaryWriter contentBuffer = defaultBuffer;
    private PdfStream currentObject;
    private PdfStream currentStream;
    private ContentBlock contentStream2;
    private transient BinaryWriter objectBuffer;
    private BinaryWriter bodyBuffer = new BinaryWriter();
    private ObjectList fontList;
    private long fontId;
    private int imageCount;
    /**
     * -1 means no line style has been written yet, so the first comparison against it always
     * differs.
     */
    private int currentLineStyle = -1;
    private int currentLineWidth = -1;
    private int frameLeft;
    private int frameTop;
    private int frameRight;
    private int frameBottom;
    /**
     * Holds left, right, top and bottom edge positions derived from the last border frame.
     */
    private int[] arrowPoints = new int[4];
    private BinaryWriter clipBuffer = new BinaryWriter();

    private class GraphicsState implements Serializable {

        static final long serialVersionUID = 8383876711183L;

        private BasicStroke stroke;
        private Paint fillPaint;
        private Paint strokePaint;
        private int fillAlpha = 255;
        private int strokeAlpha = 255;

        private void captureState() {
            // The LineState fields receive, in order, the stroke colour, fill colour, line style
            // and line width; their names do not describe what they hold, and applyState reads
            // them back in the same order.
            state.lineWidth = strokeColor;
            state.lineCap = fillColor;
            state.lineJoin = currentLineStyle;
            state.miterLimit = currentLineWidth;
        }

        private void restoreState() {
            state.applyState();
        }

        private void resetState() {
            setStroke(null);
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint = null;
            fillAlpha = 255;
            // Resetting restores opaque paints and the default source-over composite.
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke(BasicStroke stroke) {
            this.stroke = stroke;
        }

        private BasicStroke getStroke() {
            return stroke;
        }

        private Composite composite = AlphaComposite.SrcOver;
        private LineState state = new LineState();
    }

    class LineState {

        private int lineWidth = -1;
        private int lineCap = -1;
        private int lineJoin = 0;
        private int miterLimit = 20;

        private void applyState() {
            strokeColor = lineWidth;
            fillColor = lineCap;
            currentLineStyle = lineJoin;
            currentLineWidth = miterLimit;
            // Clearing after applying sets every field to -1, so a second restore without a new
            // capture writes -1 into all four renderer values.
            clear();
        }

        private void clear() {
            lineWidth = -1;
            lineCap = -1;
            lineJoin = -1;
            miterLimit = -1;
        }
    }

    /**
     * Finds an existing font. If no font exists a new font description is
     * written.
     *
     * @param name                  the font name
     * @param fontstyle             font style, one of Font.PLAIN, Font.ITALIC and Font.BOLD
     * @param unicodeBlockSetString the unicode block set of the font as string
     * @param f                     use last font
     * @return an existing or new create font object.
     */
    DrawState findFont(String name, int fontstyle, String unicodeBlockSetString, DrawState f) {
        // Only the bold and italic bits are kept, so the style is one of 0..3.
        fontstyle = fontstyle & 3;
        UnicodeBlockSet unicodeBlockSet = null;
        if (isPdfAMode()) {
            unicodeBlockSet = UnicodeBlockSet.fromString(unicodeBlockSetString);
            f = findFont(unicodeBlockSet, name, fontstyle, f);
        } else if (isSubsetFonts()) {
            unicodeBlockSet = UnicodeBlockSet.fromString(unicodeBlockSetString);
            f = findFontForName(unicodeBlockSet, name, fontstyle, f, unicodeBlockSetString);
        } else {
            f = findFont(unicodeBlockSetString, name, fontstyle, f);
        }
        if (f == null) {
            // Only PDF/A and subset mode attach the block set to a new font; otherwise the font id
            // is computed once, while fontId is still -1.
            f = (DrawState) createObject(16, null, false, 1);
            if (isPdfAMode() || isSubsetFonts()) {
                f.setUnicodeBlockSet(unicodeBlockSet);
            } else if (FontUtil.enabled && fontId == -1) {
                fontId = DrawState.getFontId(unicodeBlockSetString, name);
            }
            f.setFont(name, fontstyle, fontId);
            writeFontResource(f);
        }
        if (currentObject.children == null) {
            currentObject.children = new ObjectList();
        }
        // Each font is listed at most once among the current object's children.
        if (currentObject.children.indexOf(f) == -1) {
            currentObject.children.addElement(f);
        }
        return f;
    }

    private void writeFontResource(DrawState f) {
        if (f == null) {
            BaseUtils.error("err 13: f==null");
            return;
        }
        if (objectBuffer == null) {
            objectBuffer = new BinaryWriter();
        } else {
            objectBuffer.reset();
        }
        objectBuffer.write(PdfConstants.FONT_RESOURCE_PREFIX);
        // The resource name carries the font list size at the time of writing, so it depends on
        // how many fonts were added before.
        objectBuffer.writeInt(fontList.size());
        f.setUserData(0, objectBuffer.toByteArray());
    }

    private void writeRectPath(BinaryWriter out, int fx, int fy, int tx, int ty) {
        out.writeCoord(fx);
        out.write(' ');
        out.writeCoord(fy);
        // Moves to (fx, fy), runs through (tx, fy), (tx, ty) and (fx, ty), then closes and fills
        // the rectangle.
        out.write(PdfConstants.MOVE_TO);
        out.writeCoord(tx);
        out.write(' ');
        out.writeCoord(fy);
        out.write(PdfConstants.LINE_TO);
        out.writeCoord(tx);
        out.write(' ');
        out.writeCoord(ty);
        out.write(PdfConstants.LINE_TO);
        out.writeCoord(fx);
        out.write(' ');
        out.writeCoord(ty);
        out.write(PdfConstants.LINE_TO);
        out.write(PdfConstants.FILL_PATH_CLOSE);
    }

    /**
     * Draws borders and background of an element.
     *
     * @param e      the element
     * @param c      the content block to write to
     * @param startx the x position
     * @param starty the y position
     * @param endx   the width
     * @param endy   the height
     * @param doDraw whether the border lines are drawn
     * @return the additional height taken by the borders and the shadow
     */
    int drawElementBorders(Element e, ContentBlock c, int startx, int starty, int endx, int endy, boolean doDraw) {
        int diff = 0;
        int left = startx;
        int right = startx + endx;
        int top = toPdfY(starty);
        // PDF y grows upward, so the top edge moves outward with += and the bottom edge with -=.
        int bottom = top - endy;
        int epsi = e.minHeight;
        // With minHeight 20: eps = 2 (inset of the inner double line), ep2 = 25 (outward shift of
        // each side) and eps2 = 40 (gap to the outer line of a double border).
        int eps = epsi / 10;
        int ep2 = epsi / 2 + 15;
        int eps2 = epsi * 2;
        int b_left = BorderUtil.getLeftBorderStyle(e);
        int b_top = BorderUtil.getTopBorderStyle(e);
        int b_right = BorderUtil.getRightBorderStyle(e);
        int b_bottom = BorderUtil.getBottomBorderStyle(e);
        // alpha of the background color, no fill if 0
        int backAlpha = ColorUtil.getAlpha(BorderUtil.getBackColor(e));

        // inner and outer lines of double borders
        frameLeft = left;
        int helpLeft = left;
        frameRight = right;
        int helpRight = right;
        int helpLeftShad = left;
        int helpRightShad = right;
        frameTop = top;
        int helpTop = top;
        frameBottom = bottom;
        int helpBottom = bottom;
        int helpTopShad = top;
        int helpBottomShad = bottom;

        boolean drawShadow = BorderUtil.hasDropShadow(e);
        // True only when all four sides share the same non-zero style, so the whole border can be
        // written as one rectangle.
        boolean all = b_left != 0 && b_top == b_left && b_right == b_left && b_bottom == b_left;

        if (b_left > 0) {
            left -= ep2;
            frameLeft = (b_left == 2) ? left - eps2 : left;
            helpLeft = left - eps;
            helpLeftShad = frameLeft - eps;
        }
        // arrowPoints[0] and [2] are set before the early return below, but [1] and [3] are set
        // only after it, so on that return they keep their values from the previous call.
        arrowPoints[0] = frameLeft + 75;
        if (b_top > 0) {
            top += ep2;
            frameTop = (b_top == 2) ? top + eps2 : top;
            helpTop = top + eps;
            helpTopShad = frameTop + eps;
        }
        arrowPoints[2] = frameTop - 75;

        if (all) {
            int op2 = b_left;
            if (op2 == 2) {
                op2 = 1;
            }
            if (!doDraw) {
                op2 = 0;
            }

            // Only a single border (style 1) uses the element width; other styles stroke with
            // width 10.
            int w = b_left != 1 ? 10 : epsi;
            writeRect(left, top, endx + 2 * ep2, endy + 2 * ep2, c.content, op2, w, backAlpha);

            if (b_left == 1) {
                diff += ep2;
            } else if (b_left == 2) {
                writeRect(frameLeft, frameTop, endx + 2 * ep2 + 2 * eps2, endy + 2 * ep2 + 2 * eps2, c.content, op2, w, 0);
                diff += ep2 + eps2;
            }

            // Without a drawn shadow the combined border is complete, and the height it adds
            // counts only when border height is included.
            if (!drawShadow || !doDraw) {
                if (EngineUtils.isBorderHeightIncluded()) {
                    return diff;
                } else {
                    return 0;
                }
            }
        }

        if (b_right > 0) {
            right += ep2;
            frameRight = b_right == 2 ? right + eps2 : right;
            helpRight = right + eps;
            helpRightShad = frameRight + eps;
        }
        arrowPoints[1] = frameRight + 37;

        if (b_bottom > 0) {
            bottom -= ep2;
            diff += ep2;
            if (b_bottom == 2) {
                frameBottom = bottom - eps2;
                diff += eps2;
            } else {
                frameBottom = bottom;
            }
            helpBottom = bottom - eps + 7;
            helpBottomShad = frameBottom - eps + 7;
        }
        arrowPoints[3] = frameBottom - 37 - epsi / 2;

        // Bottom handling has already added ep2 (plus eps2 for double), so it is subtracted again
        // here; a single border with ep2 25 yields 25 + 75 = 100.
        if (all && BorderUtil.hasDropShadow(e)) {
            if (EngineUtils.isBorderHeightIncluded()) {
                diff += 75;
                diff -= ep2;
                if (b_bottom == 2) {
                    diff -= eps2;
                }
            } else {
                diff += 100;
            }
            return diff;
        }
        // The background is filled only when its colour is not fully transparent.
        if (backAlpha != 0) {
            writeRectPath(c.content, left, top, right, bottom);
        }

        if (doDraw && b_top > 0) {
            writeLineStyle(b_top, epsi, c.content);
            if (b_top == 2) {
                drawBorderLines(helpLeft, top, helpRight, top, c.content);
                drawBorderLines(helpLeftShad, frameTop, helpRightShad, frameTop, c.content);
            } else {
                drawBorderLines(helpLeftShad, frameTop, helpRightShad, frameTop, c.content);
            }
        }
        if (doDraw && b_right > 0) {
            // The line style is rewritten only when style or width differ from the current ones;
            // the top side, drawn first, always writes it.
            if (b_right != currentLineStyle || epsi != currentLineWidth) {
                writeLineStyle(b_right, epsi, c.content);
            }
            if (b_right == 2) {
                // A double side draws its inner line between the help points and its outer line on
                // the frame edge.
                drawBorderLines(right, helpTop, right, helpBottom, c.content);
                drawBorderLines(frameRight, helpTopShad, frameRight, helpBottomShad, c.content);
            } else {
                drawBorderLines(right, helpTopShad, right, helpBottomShad, c.content);
            }
        }
        if (doDraw && b_bottom > 0) {
            if (b_bottom != currentLineStyle || epsi != currentLineWidth) {
                writeLineStyle(b_bottom, epsi, c.content);
            }
            if (b_bottom == 2) {
                drawBorderLines(helpRight, bottom, helpLeft, bottom, c.content);
                drawBorderLines(helpRightShad, frameBottom, helpLeftShad, frameBottom, c.content);
            } else {
                drawBorderLines(helpRightShad, bottom, helpLeftShad, bottom, c.content);
            }
        }
        if (doDraw && b_left > 0) {
            if (b_left != currentLineStyle || epsi != currentLineWidth) {
                writeLineStyle(b_left, epsi, c.content);
            }
            if (b_left == 2) {
                drawBorderLines(left, helpBottom, left, helpTop, c.content);
                drawBorderLines(frameLeft, helpBottomShad, frameLeft, helpTopShad, c.content);
            } else {
                drawBorderLines(left, helpBottomShad, left, helpTopShad, c.content);
            }
        }

        if (doDraw && BorderUtil.hasDropShadow(e)) {
            if (EngineUtils.isBorderHeightIncluded()) {
                diff += 75;
            } else {
                diff += 100;
            }
        }
        return diff;
    }

    static boolean isSpecialChar(int c) {
        // The checks run in ascending ranges, so each branch relies on the bounds already excluded
        // above it. Below 63 every code except 34, 36 and 39 is special; from 63 to 122 only 91,
        // 93 and 95.
        if (c <= 247) {
            if (c < 63) {
                switch (c) {
                    case 34:
                    case 36:
                    case 39:
                        return false;
                    default:
                        return true;
                }
            } else if (c <= 122) {
                switch (c) {
                    case 91:
                    case 93:
                    case 95:
                        return true;
                    default:
                        return false;
                }
            } else if (c <= 126) {
                return true;
            }
            switch (c) {
                case 169:
                case 172:
                case 174:
                case 176:
                case 177:
                case 215:
                case 247:
                    return true;
                default:
                    return false;
            }
        }
        // Codes above 247 and below 8592 are special only in the listed 913..982 range and the
        // listed single values.
        if (c < 8592) {
            if (c <= 912) {
                return false;
            } else if (c <= 982) {
                switch (c) {
                    case 930:
                    case 938:
                    case 939:
                    case 940:
                    case 941:
                    case 942:
                    case 943:
                    case 944:
                    case 970:
                    case 971:
                    case 972:
                    case 973:
                    case 974:
                    case 975:
                    case 976:
                    case 977:
                    case 979:
                    case 980:
                        return false;
                    default:
                        return true;
                }
            }
            switch (c) {
                case 8211:
                case 8212:
                case 8213:
                case 8230:
                case 8242:
                case 8243:
                case 8260:
                case 8402:
                case 8482:
                case 8501:
                    return true;
                default:
                    return false;
            }
        } else if (c <= 8839) {
            if (c <= 8596) {
                return true;
            } else if (c < 8656) {
                return false;
            } else if (c <= 8660) {
                return true;
            } else if (c < 8704) {
                return false;
            } else if (c <= 8713) {
                switch (c) {
                    case 8705:
                    case 8708:
                        return false;
                    default:
                        return true;
                }
            } else if (c < 8743) {
                switch (c) {
                    case 8717:
                    case 8719:
                    case 8721:
                    case 8722:
                    case 8729:
                    case 8730:
                    case 8733:
                    case 8734:
                    case 8736:
                        return true;
                    default:
                        return false;
                }
            } else if (c <= 8747) {
                return true;
            } else if (c < 8834) {
                switch (c) {
                    case 8756:
                    case 8773:
                    case 8776:
                    case 8800:
                    case 8801:
                    case 8805:
                    case 8828:
                        return true;
                    default:
                        return false;
                }
            } else if (c == 8837) {
                return false;
            } else {
                return true;
            }
        } else if (c < 9830) {
            switch (c) {
                case 8853:
                case 8855:
                case 8869:
                case 8901:
                case 9001:
                case 9002:
                case 9472:
                case 9670:
                case 9674:
                case 9824:
                case 9827:
                case 9829:
                    return true;
            }
        }
        // Codes from 9830 upward, and those not listed in the last switch, are not special.
        return false;
    }

    private boolean hasTextType(ContentBlock f) {

        if (f == null) {
            return false;
        }
        return f.isTextType();
    }

    private void writeGraphicsDefaults(BinaryWriter grw) {
        // Six numbers 1 0 0 1 0 0 form the identity text matrix; the tracked text position is
        // reset to match it.
        grw.write(PdfConstants.TEXT_RENDER_FILL);
        grw.writeInt(1);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(' ');
        grw.writeInt(1);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(' ');
        grw.writeInt(0);
        grw.write(PdfConstants.TEXT_MATRIX);
        resetPosition();
    }

    @Override
    protected int layoutDatabasePicture(DatabasePicture e) throws ReportException {
        Object po = null;
        try {
            // A failed field read is ignored; po stays null and the element ends up drawing
            // nothing and reporting height 0.
            po = getDataCursor().getValue(false, e.field);
        } catch (ReportException e2) {
            //Ignore
        }

        BlobImage bimg = ImageFactory.fromObject(po);
        if (bimg == null) {
            return 0;
        }
        // The element size is divided by 15 for the image request, for example 1500 becomes 100.
        Image img = bimg.getImage(e.getWidth() / 15, e.getHeight() / 15);
        e.setDecodedImage(bimg);
        // Blob data that cannot be turned into an image is replaced by an image showing the error
        // text, so the element still takes its space.
        if (img == null) {
            String msg = LocalizedMessages.getMsg("UnknownBlobData");
            img = ImageFactory.createTextImage(msg, e.width / 15, e.height / 15);
            BaseUtils.error(msg);
        }

        return drawImageElement(img, e, bimg, true);
    }

    private int drawImageElement(Image img, AbstractPictureElement e, BlobImage bimg, boolean doDraw) {
        if (bookmarkRoot == null) {
            bookmarkRoot = new PdfImageWriter(this);
        }
        int h = bookmarkRoot.writePicture(img, e, bimg, true);
        return h;
    }

    private void drawImageAt(Image img, int wd, int hgt, int x1, int y1, boolean doPdfIsEncrypted, String pack) {
        if (bookmarkRoot == null) {
            bookmarkRoot = new PdfImageWriter(this);
        }
        bookmarkRoot.writeImageData(img, wd, hgt, x1, y1);
    }

    private PdfStream createImageObject(int ix, int iy, ColorModel cm, int paletteEntry, byte[] imageData, int firlen, byte[] imgData2, boolean grey) {
        PdfStream pi = createObject(6, null, false, 1);
        BinaryWriter buf = pi.buffer;
        buf.write(PdfConstants.IMAGE_XOBJECT_START);
        buf.writeInt(ix);
        buf.write(PdfConstants.HEIGHT_KEY);
        buf.writeInt(iy);
        buf.write(PdfConstants.BITS_PER_COMPONENT_8);
        if (grey) {
            buf.write(PdfConstants.COLORSPACE_GRAY);
        } else if (cm instanceof IndexColorModel) {
            buf.write(PdfConstants.COLORSPACE_INDEXED_RGB);
            buf.write(' ');
            // For an indexed colour space the highest valid index is the map size minus one, for
            // example 255 for 256 entries, followed by a reference to the palette object.
            buf.writeInt(((IndexColorModel)cm).getMapSize() - 1);
            buf.write(' ');
            buf.writeInt(paletteEntry);
            buf.write(PdfConstants.REF_END);
            buf.write(']');
        } else {
            buf.write(PdfConstants.COLORSPACE_RGB);
        }
        if (imgData2 != null && imgData2.length != 0) {
            // Alpha data becomes a separate greyscale image used as soft mask; the nested call
            // passes null alpha data, so it never recurses further.
            PdfStream sm = createImageObject(ix, iy, null, 0, imgData2, imgData2.length, null, true);
            buf.write(BaseUtils.getBytes("/SMask "));
            buf.write(sm.objectHeader);
        }
        if (isEncrypted()) {
            encodeBytes(buf, imageData, imageData.length, pi.objectNumber, 0, false);
        } else if (isSaveStateEnabled()) {
            buf.write(PdfConstants.FLATE_LENGTH_KEY);
            compress(imageData, imageData.length);
            buf.writeInt(getContentBuffer().size());
            buf.write(PdfConstants.STREAM_START_SPACED);
            getContentBuffer().writeTo(buf);
            getContentBuffer().reset();
            buf.write(PdfConstants.STREAM_END_DUP);
        } else {
            buf.write(PdfConstants.LENGTH_KEY);
            buf.writeInt(firlen);
            buf.write(PdfConstants.STREAM_START);
            buf.write(imageData);
            buf.write(PdfConstants.STREAM_END);
        }
        // The counter rises for every image object, soft masks included, so each /Im name is
        // unique within this renderer.
        byte[] imgn = BaseUtils.getBytes("/Im" + imageCount++);
        pi.setUserData(0, imgn);
        return pi;
    }

    byte[] createImageBytes(int xa, int ya, double[] matrix1, double[] matrix2, ColorModel cm, int paletteEntry, byte[] imgData, int firlen, byte[] imgData2, BinaryWriter result, boolean setDefault) {
        PdfStream pi = createImageObject(xa, ya, cm, paletteEntry, imgData, firlen, imgData2, false);
        byte[] imgn = (byte[])pi.getUserData(0);
        // addUnique keeps one reference per image object in the current stream's resources.
        currentStream.addUnique(pi);
        if (setDefault) {
            writeGradientContent(matrix1, matrix2, imgn, result);
        }
        return imgn;
    }

    void writeImageContent(int xa, int ya, int width, int height, byte[] imgn) {
        // Still Image: transformation of x and y
        if (contentStream2 != null) {
            // Any open image content block is closed before a new one replaces it.
            contentStream2.closeContent();
        }
        contentStream2 = new ContentBlock(6, null);
        BinaryWriter out = contentStream2.content;
        // A zero extent would give a singular placement matrix, so 1 is used instead.
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        writeContentHeader(out);
        // An image XObject fills the unit square; the matrix "width 0 0 height x y" scales it to
        // the target size and moves it into place.
        out.writeCoord(width);
        out.write(' ');
        out.write('0');
        out.write('.');
        out.write(' ');
        out.write('0');
        out.write('.');
        out.write(' ');
        out.writeCoord(height);
        out.write(' ');
        writeCoordinates(out, xa, ya, false, PdfConstants.CONCAT_MATRIX);
        out.write(imgn);
        out.write(PdfConstants.DO_XOBJECT);
        popGraphicsState(out);
        applyPendingState();
    }

    private void writeGradientContent(double[] matrix1, double[] matrix2, byte[] imgn, BinaryWriter result) {
        // Still Image: transformation of x and y
        contentStream2 = new ContentBlock(6, false, false, result, false);
        BinaryWriter out = contentStream2.content;
        writeContentHeader(out);
        // The optional second matrix is concatenated first; the order of concatenation changes the
        // resulting transform.
        if (matrix2 != null) {
            writeTransform(out, matrix2, false);
        }
        writeTransform(out, matrix1, false);
        out.write(imgn);
        out.write(PdfConstants.DO_XOBJECT);
        popGraphicsState(out);
        applyPendingState();
    }

    int createPaletteObject(IndexColorModel cm) {
        int len = cm.getMapSize();
        // Three bytes per entry, red, green, blue: 16 entries give 48 bytes. The returned object
        // number is what createImageObject takes as paletteEntry.
        byte[] b = new byte[3 * len];
        for (int i = 0; i < len; i++) {
            b[3 * i] = (byte)cm.getRed(i);
            b[3 * i + 1] = (byte)cm.getGreen(i);
            b[3 * i + 2] = (byte)cm.getBlue(i);
        }
        PdfStream pi = createObject(14, null, false, 0);
        BinaryWriter buf = pi.buffer;
        buf.write(PdfConstants.LENGTH_DICT_START);
        buf.writeInt(3 * len);
        if (isEncrypted()) {
            encodeBytes(buf, b, b.length, pi.objectNumber, 0, false);
            buf.write(PdfConstants.STREAM_END);
        } else {
            buf.write(PdfConstants.STREAM_START);
            buf.write(b);
            buf.write(PdfConstants.STREAM_END);
        }
        return pi.objectNumber;
    }

    @Override
    protected int layoutPicture(Picture e) {
        Image img = e.createImage(this);
        if (img == null) {
            // Without an image the element still reports its bottom edge.
            return e.y + e.height;
        }

        return drawImageElement(img, e, e.getEmbedding(), true);
    }

    @Override
    protected int layoutGenericElement(Element e) {
        int h = e.y + e.height;
        try {
            beginState(beginStream(7));

            h = layoutElementWithBorders(e.x, e.y, e.width, e.height, e, contentBuffer);
            // When border height is not counted, the element's own bottom edge is returned even if
            // the borders reach further.
            if (!EngineUtils.isBorderHeightIncluded()) {
                h = e.y + e.height;
            }

            // Any element that is not a Chart2 fails this cast; the error is recorded on the
            // engine like any other failure and h is still returned.
            Chart2 ge2 = (Chart2)e;
            Graphics2D g2 = createGraphics();
            ge2.draw(g2);
            if (g2 instanceof PdfGraphics) {
                ((PdfGraphics) g2).dispose();
            }
            clearStateStack();
        } catch (Throwable t) {
            //Create a message.
            getEngine().setErrorMsg(t.getMessage());
            BaseUtils.error(getEngine().getErrorMsg());
        }
        return h;
    }

    @Override
    protected void drawLineSegment(int x1, int y1, int x2, int y2, Line line, boolean doDraw) {
        int l = Math.abs(y2 - y1);
        int color = BorderUtil.getForeColor(line);
        int alpha = ColorUtil.getAlpha(color);
        int lineStyle = line.getLineStyle();
        // Style 0 or a fully transparent colour draws nothing.
        if (lineStyle == 0 || alpha == 0) {
            return;
        }
        if (isPdfAMode()) {
            // In PDF/A mode lines are always written fully opaque.
            alpha = 255;
        }
        int width = line.evaluateMinHeight(this);
        if (width == 0) {
            width = 10;
        }
        // The line is forced horizontal or vertical along its longer extent and shifted by half
        // the width; width 20 with x 100 and 104 puts both ends at x 110.
        if (Math.abs(x2 - x1) < Math.abs(y2 - y1)) {
            x1 = Math.min(x1, x2) + width / 2;
            x2 = x1;
        } else {
            y1 = Math.min(y1, y2) + width / 2;
            y2 = y1;
        }

        // Draw only inside borders
        if (id == 0) {
            if (x1 + getReportProperties().getMarginLeft() > getReportProperties().getPaperWidth() - getReportProperties().getMarginRight()) {
                x1 = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
            }
            if (x2 + getReportProperties().getMarginLeft() > getReportProperties().getPaperWidth() - getReportProperties().getMarginRight()) {
                x2 = getReportProperties().getPaperWidth() - getReportProperties().getMarginLeft() - getReportProperties().getMarginRight();
            }
            if (y1 + getReportProperties().getMarginTop() > getReportProperties().getPaperHeight() - getReportProperties().getMarginBottom()) {
                y1 = getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom();
            }
            if (y2 + getReportProperties().getMarginTop() > getReportProperties().getPaperHeight() - getReportProperties().getMarginBottom()) {
                y2 = getReportProperties().getPaperHeight() - getReportProperties().getMarginTop() - getReportProperties().getMarginBottom();
            }
        } else {
            if (x1 > getReportProperties().getPaperWidth()) {
                x1 = getReportProperties().getPaperWidth();
            }
            if (x2 > getReportProperties().getPaperWidth()) {
                x2 = getReportProperties().getPaperWidth();
            }
            if (y1 > getReportProperties().getPaperHeight()) {
                y1 = getReportProperties().getPaperHeight();
            }
            if (y2 > getReportProperties().getPaperHeight()) {
                y2 = getReportProperties().getPaperHeight();
            }
        }

        int fx = x1 + (subreportOffsetX + currentX);
        int tx = x2 + (subreportOffsetX + currentX);
        int fy = y1 + subreportOffsetY;
        int ty = y2 + subreportOffsetY;

        // Writes something only with pen
        boolean filleffect = applyPaint(alpha, color & 0xffffff, false, true);
        fx += getOffsetX();
        tx += getOffsetX();
        fy += getOffsetY();
        ty += getOffsetY();
        strokeLine(fx, fy, tx, ty, lineStyle, width);
        if (filleffect) {
            popGraphicsState(contentStream2.content);
            decrementStackLevel();
        }
    }

    private int strokeLine(int x1, int startY, int x2, int endY, int lineStyle, int width) {

        // The body content is copied into the clip buffer only once, while the clip buffer is
        // still empty.
        if (clipBuffer.size() == 0 && bodyBuffer.size() != 0) {
            bodyBuffer.writeTo(clipBuffer);
        }
        contentStream2 = new ContentBlock(3, false, isInSignature(), clipBuffer, true);

        int fy = toPdfY(startY);
        int ty = toPdfY(endY);

        if (width == 0) {
            width = 10;
        }
        applyLineStyle(lineStyle, width);
        BinaryWriter out = contentStream2.content;

        // style 2 draws a second parallel line
        if (lineStyle == 2) {
            // A double line draws a second parallel line 2 * width away: vertical lines to the
            // right, horizontal lines downward in PDF coordinates.
            drawBorderLines(x1, fy, x2, ty, out);
            if (x1 == x2) {
                x2 += 2 * width;
                x1 = x2;
            } else {
                ty -= 2 * width;
                fy = ty;
            }
            drawBorderLines(x1, fy, x2, ty, out);
            // After the shift a horizontal double line has fy == ty, so this returns 0; a vertical
            // one returns its length.
            return Math.abs(ty - fy);
        } else {
            drawBorderLines(x1, fy, x2, ty, out);
            return Math.abs(ty - fy);
        }
    }

}

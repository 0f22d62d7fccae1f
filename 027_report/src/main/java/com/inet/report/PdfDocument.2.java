package com.inet.report;

import java.awt.FontMetrics;
import java.util.HashMap;
import java.util.Iterator;

public final class PdfDocument extends DocumentContext {

    transient PdfObject canvas;
    private int contentMark;
    private int lastObjectNumber = -1;
    private int lastPageNumber = -1;
    private String currentPageName;
    /**
     * Static and shared by all documents, and it changes what writeGroupHeaders accepts.
     */
    static boolean compressionEnabled = true;
    private static boolean compressStreams = true;
    private static final byte[] fontHeader;
    static final byte[] curveLineOp;
    static final byte[] lineOperator;
    private static final byte[] clipOperatorBytes;
    static final byte[] dashPatternOp;
    static final byte[] closedPathOp;
    private int contentStartOffset;
    transient PdfObject contentObj;
    private transient PdfObject fontContext;
    private transient PdfObject annotationObjects;
    private transient PdfObject borderStateTop;
    private transient PdfObject annotsObj;
    private transient PdfObject actionObj;
    transient PDFElement currentElement;
    private transient com.inet.report.util.ByteWriter fontBuffer;
    private com.inet.report.list.ObjectList fontList2;
    transient PdfFont currentFont;
    transient PdfFont savedFont;
    private HashMap missingFonts;
    int colorIndex = 0;
    int rowCount;
    private transient FontMetrics currentMetrics;
    private transient FontMetrics savedMetrics;
    long fontNameHash;
    private int clipDepth2 = -1;
    private int lastColorId = -1;
    private int lastBorderStyle = -1;
    private int lastStrokeId = -1;
    private int lastLineStyle = -1;
    private int lastLineId = -1;
    private int lastImageId = -1;
    private int lastLinkId = -1;
    private float[] fillColorValues = new float[3];
    private float[] fillRgb = new float[3];
    private boolean colorSet = false;
    private int outlineMark;
    private int annotationMark;
    private int clipDepth;
    private int actionMark;
    private int borderLeft;
    private int borderTop;
    private int borderRight;
    private int borderBottom;
    private int lastFontSize = 0;
    private int savedFontSize = 0;
    private transient CancelException currentPageData = null;
    private transient CancelException previousPageData = null;
    private int actionIndex;
    private int[] borderMarks = new int[4];
    GraphicsState graphicsState;
    GraphicsState savedGraphicsState;

    /////////////////////
    // Save points
    /////////////////////
    static final class RendererPDFSavePoint extends ReportContext.RendererSavePoint {
        CancelException font;
        PdfFont font2;
        int colorIndex;
        FontMetrics fontMetrics;
        int fontSize;
        int fontSizeMark;
        int linkX;
        int lineStyle;
        int lineWidth;
        int contentOffset;
        int contentCount;
        int borderTopMark;
        int annotationCount;
        int actionIndex;
        GraphicsState graphicsState;
        int borderRightMark;
        int actionCount;
        int flagsC;
        GraphicsState savedGraphicsState;
    }

    /**
     * Every value is divided by 20 with integer truncation, so 45 becomes 2. Y is flipped after
     * scaling, so the bottom corner is y minus h. For example, (200, 400, 1000, 600) gives x 10, w
     * 50 and h 30.
     */
    private void drawRectangle(byte[] buffer, int x, int y, int w, int h) {
        x /= 20;
        y = flipY(y / 20);
        w /= 20;
        h /= 20;
        addOutlineEntry(buffer, x, y, x + w, y - h);
    }

    /**
     * Setting -1 forces the next font, color and size to differ from the cached values so they are
     * written again.
     */
    private void clearAllFlags() {
        currentFont = null;
        colorIndex = -1;
        currentMetrics = null;
        lastFontSize = -1;
        writeSummaries();
    }

    /**
     * -1 marks each cached style or id as not set. lastStrokeId, lastLineId and lastLinkId are
     * left untouched.
     */
    final void writeSummaries() {
        clipDepth2 = -1;
        lastColorId = -1;
        lastBorderStyle = -1;
        lastLineStyle = -1;
        lastImageId = -1;
        lastObjectNumber = -1;
        lastPageNumber = -1;
    }

    /**
     * Flushes the pending element first so that the recorded child counts include its output.
     * Unlike saveState, this requires contentObj.children to exist already. When borderStateTop or
     * its children are null, outlineMark keeps its previous value, while the other marks fall back
     * to 0.
     */
    private void needsReexecute() {
        hasNoRows();
        contentStartOffset = contentObj.children.size();
        contentMark = canvas.children == null ? 0 : canvas.children.size();
        previousPageData = currentPageData;
        savedFont = currentFont;
        rowCount = colorIndex;
        savedMetrics = currentMetrics;
        savedFontSize = lastFontSize;
        lastStrokeId = lastBorderStyle;
        lastLineId = lastLineStyle;
        lastLinkId = lastImageId;
        if (borderStateTop != null && borderStateTop.children != null) {
            outlineMark = borderStateTop.children.size();
        }
        if (annotationObjects != null && annotationObjects.children != null) {
            annotationMark = annotationObjects.children.size();
        } else {
            annotationMark = 0;
        }
        if (annotsObj != null && annotsObj.children != null) {
            clipDepth = annotsObj.children.size();
        } else {
            clipDepth = 0;
        }
        if (actionObj != null && actionObj.children != null) {
            actionMark = actionObj.children.size();
        } else {
            actionMark = 0;
        }
        actionIndex = (getActionObject() != null) ? getActionObject().finishStream() : (0);
        colorSet = true;
    }

    /**
     * The save point field names do not match what they hold: font takes currentPageData,
     * fontSizeMark takes lastObjectNumber, linkX takes lastBorderStyle, lineStyle takes
     * lastLineStyle and lineWidth takes lastImageId. canvas, contentObj, borderStateTop and
     * annotationObjects must be non-null here. annotsObj and actionObj may be null and then count
     * as 0.
     */
    private void saveState(RendererPDFSavePoint save_point) {
        hasNoRows();

        // A null save point is rejected with a RuntimeException, but only after the pending
        // element has been flushed.
        if (save_point == null) {
            throw new RuntimeException("saveState: save_point=null");
        }
        save_point.contentOffset = (contentObj.children != null) ? (contentObj.children.size())
            : (0);
        save_point.contentCount = (canvas.children != null) ? (canvas.children.size())
            : (0);
        save_point.font = currentPageData;
        save_point.font2 = currentFont;
        save_point.colorIndex = colorIndex;
        save_point.fontMetrics = currentMetrics;
        save_point.fontSize = lastFontSize;
        save_point.fontSizeMark = lastObjectNumber;
        save_point.linkX = lastBorderStyle;
        save_point.lineStyle = lastLineStyle;
        save_point.lineWidth = lastImageId;

        if (borderStateTop.children != null) {
            save_point.borderTopMark = borderStateTop.children.size();
        } else {
            save_point.borderTopMark = 0;
        }
        if (annotationObjects.children != null) {
            save_point.annotationCount = annotationObjects.children.size();
        } else {
            save_point.annotationCount = 0;
        }
        if (annotsObj != null) {
            if (annotsObj.children != null) {
                save_point.borderRightMark = annotsObj.children.size();
            } else {
                save_point.borderRightMark = 0;
            }
        } else {
            save_point.borderRightMark = 0;
        }
        if (actionObj != null) {
            if (actionObj.children != null) {
                save_point.actionCount = actionObj.children.size();
            } else {
                save_point.actionCount = 0;
            }
        } else {
            save_point.actionCount = 0;
        }
        save_point.actionIndex = (getActionObject() != null) ? (getActionObject().finishStream())
            : (0);
        save_point.graphicsState = graphicsState;
        save_point.flagsC = getStackDepth();
        save_point.savedGraphicsState = savedGraphicsState;
    }

    /**
     * Flushes at most once, since the element is cleared afterwards and later calls return at
     * once.
     */
    private void hasNoRows() {
        if (currentElement == null) {
            return;
        }
        currentElement.flush();
        currentElement = null;
    }

    /**
     * Components run from 0 to 1 with index 0 red, 1 green and 2 blue. For example, 255 gives 1.0
     * and 128 gives about 0.502.
     */
    private void setFillColorValues(int color) {
        fillColorValues[2] = com.inet.report.util.ColorUtils.getBlue(color) / 255.0F;
        fillColorValues[1] = com.inet.report.util.ColorUtils.getGreen(color) / 255.0F;
        fillColorValues[0] = com.inet.report.util.ColorUtils.getRed(color) / 255.0F;
    }

    private void setFillRgb(int color) {
        fillRgb[2] = com.inet.report.util.ColorUtils.getBlue(color) / 255.0F;
        fillRgb[1] = com.inet.report.util.ColorUtils.getGreen(color) / 255.0F;
        fillRgb[0] = com.inet.report.util.ColorUtils.getRed(color) / 255.0F;
    }

    /**
     * Returns false only when the same font instance, the same color, a matching style and an
     * unset charFlags entry are all present. A null font is logged but still becomes current, and
     * the method returns true.
     */
    private boolean changeFont(PdfFont f, int color, int style) {
        if (f != null) {
            if (f == currentFont && colorIndex == color && f.style == style
                && !f.charFlags[style]) {
                return false;
            }
        } else {
            ReportLog.logWarning("PDF font null");
        }
        currentFont = f;
        colorIndex = color;
        return true;
    }

    /**
     * A name hash of -1 means it has not been computed yet. It is computed at most once per call
     * and only when a named comparison needs it. A null name is treated as empty. Type 4 fonts and
     * empty names match any name. The preferred font is tested first and skipped in the loop.
     */
    private PdfFont findFont(String name, String encoding, int style, PdfFont preferredFont) {
        long name_hash = -1;
        int i, size;
        if (name == null) {
            name = "";
        }
        if (preferredFont != null) {
            if (preferredFont.supports(encoding, style)) {
                if (preferredFont.type == 4 || name.length() == 0) {
                    return preferredFont;
                } else if ((name_hash = PdfFont.nameHash(name, encoding)) == preferredFont.hash
                    && preferredFont.matchesName(name)) {
                    return preferredFont;
                }
            }
        }
        for (i = 0, size = fontList2.size(); i < size; i++) {
            PdfFont t2 = (PdfFont) fontList2.get(i);
            if (t2 != preferredFont && t2.supportsEncoding(encoding)) {
                if (t2.supportsStyle(style)) {
                    if (t2.type == 4 || name.length() == 0) {
                        return t2;
                    } else {
                        if (name_hash == -1) {
                            name_hash = PdfFont.nameHash(name, encoding);
                        }
                        if (name_hash == t2.hash && t2.matchesName(name)) {
                            return t2;
                        }
                    }
                }
                // This fallback returns a font that is not of type 1 or 3, that supports plain
                // style and has charFlags set for the requested style. It can win over an exact
                // match that appears later in the list.
                if (t2.type != 1
                    && t2.type != 3
                    && style > 0
                    && t2.supportsStyle(0)
                    && t2.charFlags[style]) {
                    return t2;
                }
            }
        }
        if (name_hash == -1) {
            name_hash = PdfFont.nameHash(name, encoding);
        }
        // Set only on a miss, so after a hit it may still hold an older hash. getFont reads it
        // only when no font was found.
        fontNameHash = name_hash;
        return null;
    }

    final PdfFont getFont(String encoding, int style, String fixedName, PdfFont preferredFont) {
        // Only the two low bits are kept, so style stays within 0..3. For example, 5 becomes 1.
        // This value also indexes charFlags.
        style &= 3;
        PdfFont font = findFont(fixedName, encoding, style, preferredFont);
        if (font == null) {
            font = (PdfFont) createObject(16, null, false, 1);
            if (fontNameHash == -1) {
                fontNameHash = PdfFont.nameHash(fixedName, encoding);
            }
            font.initialize(encoding, style, fontNameHash);
            writeFontData(font);
        }
        // The child list is created lazily on first registration.
        if (fontContext.children == null) {
            fontContext.children = new com.inet.report.list.ObjectList();
        }
        // each font is registered only once
        if (fontContext.children.indexOf(font) == -1) {
            fontContext.children.add(font);
        }
        return font;
    }

    /**
     * The buffer is reused across calls and reset before each use. The bytes are the header
     * followed by the current size of fontList2, so the result depends on how many fonts were
     * listed at the time of the call.
     */
    private void writeFontData(PdfFont f) {
        if (f == null) {
            ReportLog.logWarning("err 13: f==null");
        } else {
            if (fontBuffer == null) {
                fontBuffer = new com.inet.report.util.ByteWriter();
            } else {
                fontBuffer.reset();
            }
            fontBuffer.write(fontHeader);
            fontBuffer.writeInt(fontList2.size());
            f.setBytes(0, fontBuffer.toByteArray());
        }
    }

    /**
     * Records a font that is not available for the PDF export.
     * 
     * @param fontName The name of the Font
     */
    final void loadDriverLibrary(String fontName) {
        // Keyed by name, so a font reported repeatedly is listed only once.
        missingFonts.put(fontName, fontName);
    }

    /**
     * Logs nothing when no font is missing. Otherwise it writes one error line per font and a
     * trailing empty line.
     */
    private void ensureDefaultFont() {
        if (missingFonts.size() == 0) {
            return;
        }
        ReportLog.logError("Following TTF fonts not available for PDF export, see \"Font Path\"");
        Iterator i = missingFonts.keySet().iterator();
        while (i.hasNext()) {
            ReportLog.logError("  - " + ((String) i.next()));
        }
        ReportLog.logError("");
    }

    /**
     * Writes the four corners (x0,y0), (x1,y0), (x1,y1), (x0,y1). The first is followed by
     * lineOperator, the others by curveLineOp, and the clip operator bytes close the sequence.
     */
    private static void writeBorderPath(com.inet.report.util.ByteWriter buffer2, int x0, int y0,
        int x1, int y1) {
        buffer2.writeNumber(x0);
        buffer2.write(' ');
        buffer2.writeNumber(y0);
        buffer2.write(lineOperator);
        buffer2.writeNumber(x1);
        buffer2.write(' ');
        buffer2.writeNumber(y0);
        buffer2.write(curveLineOp);
        buffer2.writeNumber(x1);
        buffer2.write(' ');
        buffer2.writeNumber(y1);
        buffer2.write(curveLineOp);
        buffer2.writeNumber(x0);
        buffer2.write(' ');
        buffer2.writeNumber(y1);
        buffer2.write(curveLineOp);
        buffer2.write(clipOperatorBytes);
    }

    /**
     * Draws the borders of an element and returns the extra space taken by the borders and the
     * drop shadow.
     */
    private int drawBorders(Element this_element, PDFElement texel, int clip_x, int clip_y,
        int clip_w, int clip_h, boolean draw) {
        int imageClip = 0;
        int leftX = clip_x;
        int rightX = clip_x + clip_w;
        int topY = toPdfX(clip_y);
        int bottomY = topY - clip_h;
        int border_width = this_element.shadowOffset;
        int border_corner_dist = border_width / 10;
        int border_x_offset = border_width / 2 + 15;
        int bxy = border_width * 2;
        int left_style = this_element.evalLeftLineStyle(this);
        int top_style = this_element.evalTopLineStyle(this);
        int right_style = this_element.evalRightLineStyle(this);
        int bottom_style = this_element.evalBottomLineStyle(this);
        int backColor = this_element.evaluateBackColor(this);
        int transparency = com.inet.report.util.ColorUtils.getTransparency(backColor);
        borderLeft = leftX;
        int initialLeftX = leftX;
        borderRight = rightX;
        int initialRightX = rightX;
        int imageLeftX = leftX;
        int imageRightX = rightX;
        borderTop = topY;
        int initialTopY = topY;
        borderBottom = bottomY;
        int initialBottomY = bottomY;
        int imageTopY = topY;
        int imageBottomY = bottomY;
        boolean drawshadow = this_element.evalDropShadow(this);
        boolean is_one_line = left_style != 0 && top_style == left_style
            && right_style == left_style && bottom_style == left_style;
        if (left_style > 0) {
            leftX -= border_x_offset;
            if (left_style == 2) {
                borderLeft = leftX - bxy;
            } else {
                borderLeft = leftX;
            }
            initialLeftX = leftX - border_corner_dist;
            imageLeftX = borderLeft - border_corner_dist;
        }
        // borderMarks holds left, right, top and bottom in that order. Left and top get 60, right
        // gets 30, and bottom gets 30 plus half the border width.
        borderMarks[0] = borderLeft + 60;

        if (top_style > 0) {
            topY += border_x_offset;
            if (top_style == 2) {
                borderTop = topY + bxy;
            } else {
                borderTop = topY;
            }
            initialTopY = topY + border_corner_dist;
            imageTopY = borderTop + border_corner_dist;
        }
        borderMarks[2] = borderTop - 60;

        // When drawing is off, drawBorderFrame is still called, with style 0. Style 2 is drawn as
        // two style 1 frames, the outer one without transparency.
        if (is_one_line) {
            // all four sides share one style: draw a single frame
            int frameStyle = left_style == 2 ? 1 : left_style;
            if (!draw) {
                frameStyle = 0;
            }
            int frameWidth = left_style != 1 ? 10 : border_width;
            drawBorderFrame(leftX, topY, clip_w + 2 * border_x_offset, clip_h + 2
                * border_x_offset, texel.buffer, frameStyle, frameWidth, transparency);
            imageClip = border_x_offset + frameWidth;
            if (left_style == 2) {
                drawBorderFrame(borderLeft, borderTop, clip_w + 2 * border_x_offset + 2 * bxy,
                    clip_h + 2 * border_x_offset + 2 * bxy, texel.buffer, frameStyle, frameWidth, 0);
                imageClip += bxy + frameWidth;
            }
            // The right and bottom edges are computed only when a drop shadow is drawn after a
            // single frame.
            if (!drawshadow || !draw) {
                return imageClip;
            }
        }

        if (right_style > 0) {
            rightX += border_x_offset;
            if (right_style == 2) {
                borderRight = rightX + bxy;
            } else {
                borderRight = rightX;
            }
            initialRightX = rightX + border_corner_dist;
            imageRightX = borderRight + border_corner_dist;
        }
        borderMarks[1] = borderRight + 30;

        if (bottom_style > 0) {
            bottomY -= border_x_offset;
            if (bottom_style == 2) {
                borderBottom = bottomY - bxy;
            } else {
                borderBottom = bottomY;
            }
            initialBottomY = bottomY - border_corner_dist + 7;
            imageBottomY = borderBottom - border_corner_dist + 7;
        }
        borderMarks[3] = borderBottom - 30 - border_width / 2;

        if (is_one_line) {
            imageClip += 80;
            return imageClip;
        }

        if (transparency != 0) {
            drawRectangle(texel.buffer, leftX, topY, rightX, bottomY);
        }
        // The top edge always sets its style. The other edges reapply it only when style or width
        // differs from the last values used.
        if (draw && top_style > 0) {
            applyBorderStyle(top_style, border_width, texel.buffer);
            writeImageStream(imageLeftX, borderTop, imageRightX, borderTop, texel.buffer);
            if (top_style == 2) {
                writeImageStream(initialLeftX, topY, initialRightX, topY, texel.buffer);
                writeImageStream(imageLeftX, borderTop, imageRightX, borderTop, texel.buffer);
            } else {
                writeImageStream(imageLeftX, topY, imageRightX, topY, texel.buffer);
            }
        }
        if (draw && right_style > 0) {
            if (right_style != lastBorderStyle || border_width != lastImageId) {
                applyBorderStyle(right_style, border_width, texel.buffer);
            }
            if (right_style == 2) {
                writeImageStream(rightX, initialTopY, rightX, initialBottomY, texel.buffer);
                writeImageStream(borderRight, imageTopY, borderRight, imageBottomY,
                    texel.buffer);
            } else {
                writeImageStream(rightX, imageTopY, rightX, imageBottomY, texel.buffer);
            }
        }
        if (draw && bottom_style > 0) {
            imageClip += border_width;
            if (bottom_style != lastBorderStyle || border_width != lastImageId) {
                applyBorderStyle(bottom_style, border_width, texel.buffer);
            }
            if (bottom_style == 2) {
                writeImageStream(initialRightX, bottomY, initialLeftX, bottomY, texel.buffer);
                writeImageStream(imageRightX, borderBottom, imageLeftX, borderBottom,
                    texel.buffer);
            } else {
                writeImageStream(imageRightX, bottomY, imageLeftX, bottomY, texel.buffer);
            }
        }
        if (draw && left_style > 0) {
            if (left_style != lastBorderStyle || border_width != lastImageId) {
                applyBorderStyle(left_style, border_width, texel.buffer);
            }
            if (left_style == 2) {
                writeImageStream(leftX, initialBottomY, leftX, initialTopY, texel.buffer);
                writeImageStream(borderLeft, imageBottomY, borderLeft, imageTopY, texel.buffer);
            } else {
                writeImageStream(leftX, imageBottomY, leftX, imageTopY, texel.buffer);
            }
        }
        if (draw && this_element.evalDropShadow(this)) {
            imageClip += 80;
        }
        return imageClip;
    }

    /**
     * Tells whether the code point lies in one of the fixed character ranges listed below.
     * 
     * @param ch the character
     * @return true if the character is in one of the ranges
     */
    static boolean countSectionsBelowLevel(int ch) {
        // Ascending range test where each "false" closes the gap before the next accepted range.
        // For example, 0x0152 and 0x0153 give true and 0x0154 gives false. Above 0x2122, only
        // 0x2212, 0xFFFC and 0xFFFD are accepted. Negative values give true because they are below
        // 256.
        return ch < 256 ? true
            : ch < 0x0152 ? false
            : ch < 0x0154 ? true
            : ch < 0x0160 ? false
            : ch < 0x0162 ? true
            : ch < 0x0192 ? false
            : ch == 0x0192 ? true
            : ch < 0x02c6 ? false
            : ch == 0x02c6 ? true
            : ch < 0x02dc ? false
            : ch == 0x02dc ? true
            : ch < 0x2002 ? false
            : ch < 0x2004 ? true
            : ch < 0x2009 ? false
            : ch == 0x2009 ? true
            : ch < 0x2013 ? false
            : ch < 0x2015 ? true
            : ch < 0x2018 ? false
            : ch < 0x201b ? true
            : ch < 0x201c ? false
            : ch < 0x201f ? true
            : ch < 0x2021 ? false
            : ch < 0x2023 ? true
            : ch < 0x2026 ? false
            : ch == 0x2026 ? true
            : ch < 0x2030 ? false
            : ch == 0x2030 ? true
            : ch < 0x2039 ? false
            : ch < 0x203b ? true
            : ch < 0x2044 ? false
            : ch == 0x2044 ? true
            : ch < 0x20ac ? false
            : ch == 0x20ac ? true
            : ch < 0x2122 ? false
            : ch == 0x2122 ? true
            : ch == 0x2212 ? true
            : ch >= 0xfffc && ch <= 0xfffd ? true
            : false;
    }

    /**
     * Tells whether the code point lies in one of the fixed character ranges listed below; some
     * ranges are delegated to further checks.
     * 
     * @param ch the character
     * @return true if the character is in one of the ranges
     */
    static boolean writeGroupHeaders(int ch) {
        // The tests run in ascending order, and each one assumes every earlier test failed, so a
        // new range must be inserted in order. For 988 the result follows the static
        // compressionEnabled flag, which is shared by all instances. Codes 7936 to 8190 go to
        // isStandardGlyph, 8360 to 57343 to isSymbolGlyph, and 57344 to 57759 to isNotPrivateUse.
        // From 384 to 415 only 402 is accepted.
        return ch < 126 ? true
            : ch < 160 ? false
            : ch < 384 ? true
            : ch < 416 ? ch == 402
            : ch < 433 ? true
            : ch < 455 ? false
            : ch < 461 ? true
            : ch < 506 ? false
            : ch < 512 ? true
            : ch < 536 ? false
            : ch < 542 ? true
            : ch < 562 ? false
            : ch < 564 ? true
            : ch < 710 ? false
            : ch < 712 || ch == 713 ? true
            : ch < 728 ? false
            : ch < 734 ? true
            : ch == 894 ? true
            : ch < 900 || ch == 975 ? false
            : ch < 978 ? true
            : ch < 981 ? false
            : ch < 983 || ch == 986 ? true
            : compressionEnabled && ch == 988 ? true
            : ch < 989 || ch == 991 ? false
            : ch < 993 ? true
            : ch < 1008 ? false
            : ch == 1008 ? true
            : ch < 1025 ? false
            : ch < 1120 ? true
            : ch < 1122 ? false
            : ch < 1124 ? true
            : ch < 1122 ? false
            : ch < 1124 ? true
            : ch < 1138 ? false
            : ch < 1142 ? true
            : ch < 1168 ? false
            : ch < 1170 || ch == 1216 || ch == 1241 ? true
            : ch < 7808 ? false
            : ch < 7814 ? true
            : ch < 7840 ? false
            : ch < 7929 ? true
            : ch < 7936 ? false
            : ch < 8191 ? isStandardGlyph(ch)
            : ch == 8208 ? true
            : ch < 8210 ? false
            : ch < 8214 ? true
            : ch < 8216 || ch == 8219 || ch == 8223 ? false
            : ch < 8227 || ch == 8230 || ch == 8240 ? true
            : ch < 8249 ? false
            : ch < 8251 || ch == 8260 ? true
            : ch < 8304 ? false
            : ch == 8304 ? true
            : ch < 8308 ? false
            : ch < 8315 ? true
            : ch < 8317 ? false
            : ch < 8330 ? true
            : ch < 8333 ? false
            : ch < 8335 ? true
            : ch < 8353 ? false
            : ch == 8353 ? true
            : ch < 8355 ? false
            : ch < 8357 ? true
            : ch < 8359 ? false
            : ch == 8359 ? true
            : ch < 57344 ? isSymbolGlyph(ch)
            : ch < 57760 ? isNotPrivateUse(ch)
            : ch < 57856 ? false
            : ch < 57877 ? true
            : ch < 58112 ? false
            : ch < 58122 ? true
            : ch < 58128 ? false
            : ch < 58138 ? true
            : ch < 58144 ? false
            : ch < 58146 ? true
            : ch < 61421 ? false
            : ch < 61423 ? true
            : ch < 61425 ? false
            : ch < 61428 ? true
            : ch < 61429 ? false
            : ch < 61432 ? true
            : ch < 63016 ? false
            : ch < 63232 ? true
            : ch < 63328 ? false
            : ch < 63355 ? true
            : ch < 63393 ? false
            : ch < 63395 || ch == 63407 ? true
            : ch < 63412 ? false
            : ch == 63412 ? true
            : ch < 63416 ? false
            : ch == 63416 ? true
            : ch < 63423 ? false
            : ch == 63423 ? true
            : ch < 63456 ? false
            : ch < 63488 ? true
            : ch < 64261 ? false
            : ch == 64261 ? true
            : ch < 64256 ? false
            : ch < 64261 ? true
            : false;
    }
}

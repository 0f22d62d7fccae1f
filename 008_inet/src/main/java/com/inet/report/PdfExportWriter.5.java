package com.inet.report;

import com.inet.lib.list.IntObjectMap;
import com.inet.lib.list.ObjectList;
import com.inet.report.layout.ArabicBidi;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletShape;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.LevelMarker;
import com.inet.report.layout.PooledFontMetrics;
import com.inet.report.layout.SpacedFont;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.TextEncoder;
import com.inet.report.layout.ImageBox;
import com.inet.report.util.ColorConstants;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.FormatFactory;
import com.inet.report.util.PdfBuffer;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PdfExportWriter extends CrossTab {
    private boolean bookmarksEnabled = true;
    
    private boolean encodeStrings;
    
    private String documentName;
    
    private class GraphicsState implements Serializable {
        private Paint fillPaint;
        private Paint strokePaint;
        private BasicStroke stroke;
        
        private int fillAlpha = 255;

        private int strokeAlpha = 255;
        
        private Composite composite = AlphaComposite.SrcOver;
        
        private SimpleGraphicsState simpleState = new SimpleGraphicsState();

        /**
         * This captures the writer's current colours, border style and character spacing so they
         * can be pushed back later.
         */
        private void syncToState() {
            simpleState.strokeColor = strokeColor;
            simpleState.fillColor = fillColor;
            simpleState.borderStyle = lastBorderStyle;
            simpleState.charSpacing = charSpacing;
        }
        
        private void applyState() {
            simpleState.pushToOwner();
        }
        
        /**
         * This restores defaults: no stroke or paint, full opacity (255), and SrcOver compositing.
         */
        private void reset() {
            setStroke(null);
            strokePaint = null;
            strokeAlpha = 255;
            fillPaint = null;
            fillAlpha = 255;
            composite = AlphaComposite.SrcOver;
        }

        /**
         * @return the stroke
         */
        private BasicStroke getStroke() {
            return stroke;
        }

        /**
         * @param stroke the stroke to set
         */
        private void setStroke(BasicStroke stroke) {
            this.stroke = stroke;
        }
    }
        
    private ArrayList fontList = null;
    
    private String listLabel = "";
    private String listPrefix = "";
    
    private PdfBuffer contentBuffer2 = null;
    private boolean bookmarksDisabled;
    
    private PdfGraphics fontRegistry;
    /**
     * current color (PDF way)
     */
    private int fillColor = -1;
    private int strokeColor = -1;
    private boolean clipEnabled = true;
    
    /**
     * This holds the renderer state that a failed subreport restores.
     */
    static class RendererPDFSavePoint extends Report.RendererSavePoint {
        PageTotal run;
        PdfResource font;
        int fontSize;
        FontMetrics fontMetrics;
        int savedPosition;
        int headerSize;
        int footerSize;
        int savedResourceCount;
        int elementCount;
        int savedShadingLength;
        int fillColor;
        int strokeColor;
        int lastBorderStyle;
        int charSpacing;
        int contentSize;
        int colorSpaceCount;
        GraphicsState graphicsState;
        int lastGraphicsIndex;
        int lastFillColor;
        int lastStrokeColor;
        GraphicsState parentGraphicsState;
    }

    private PdfBuffer contentBuffer = new PdfBuffer();
    private ObjectList objectList;
    private int objectCount;
    private FormResourceSection currentNode;
    private int pageHeight;
    private int pageWidth;
    private FormResourceSection pageObject;
    private HashMap fontMap;
    private FormResourceSection currentStream;
    private FormResourceSection contentsObject;
    private FormResourceSection savedStream;
    private FormResourceSection borderState;
    private FormResourceSection fillState;
    private FormResourceSection colorSpaceStream;
    private transient PdfResource currentFont2;
    private int lastBorderStyle = -1;
    private int charSpacing = -1;
    private PDFElement currentElement3;
    private int lineCount;
    private IntObjectMap objectMap2;
    private RendererPDFSavePoint savePoint;

    private PageTotal currentRun = null;
    private PdfBuffer annotBuffer = new PdfBuffer();

    private boolean hasOutlines;

    private int[] clipBounds = new int[4];

    private boolean clipping = false;

    private boolean closed;

    /**
     * Renders a layout element
     * 
     * @param box the element to render
     * @param x additional x offset
     * @param y additional y offset
     */
    @Override
    public final void renderBox(LayoutElement box, int x, int y, int width) {
        switch (box.getKind()) {
            case 1: {
                TextChunk chunk = (TextChunk) box;
                FontKey style = chunk.getStyle();
                // This value is used as a packed ARGB colour: the alpha is read from it and the
                // low 24 bits become the colour. The masked colour is never -1, so it always
                // differs from an unset cache.
                int argb = style.getSize();
                int alpha = ColorUtil.getTransparency(argb);
                // Fully transparent text produces no output at all.
                if (alpha == 0) {
                    break;
                }
                int color = argb & 0xFFFFFF;
                boolean textHasChanged = false;
                currentElement3 = new PDFElement(3, null);
                boolean backgroundColor = false;
                // The colour is checked twice, for fill (false) and for text (true).
                // textHasChanged records whether state was pushed, so it can be popped after the
                // text is written.
                if (isColorChanged(alpha, color, backgroundColor)) {
                    textHasChanged = applyPaintTo(alpha, color, textHasChanged, backgroundColor, currentElement3.buffer);
                }
                boolean textColor = true;
                if (isColorChanged(alpha, color, textColor)) {
                    textHasChanged = applyPaintTo(alpha, color, textHasChanged, textColor, currentElement3.buffer);
                }
                boolean flag = false;
                int rotation = TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement());
                int orientation = TextMetrics.readGlyphOrientation(this, (TextProperties) getCurrentElement());
                if (rotation != 0) {
                    endContent();
                }
                // Rotated text, or text whose element is not visible, goes into a fresh element
                // backed by annotBuffer.
                if (!isVisible(currentElement3) || rotation != 0) {
                    currentElement3 = new PDFElement(1, annotBuffer);
                }

                PdfBuffer buffer = currentElement3.buffer;
                FontMetricsBase base = chunk.getFont();
                int extra = chunk.getSize();
                int fontSize = base.getSize();
                boolean underline = style.hasFlagBit4();
                // The strike-through is drawn a quarter of the ascent above the baseline; for
                // example an ascent of 200 gives an offset of 50.
                int strikethrough = style.hasFlagBit8() ?  base.getAscent() / 4 : 0;
                int yt = y + topOffset + getTotalPages() + bottomOffset;
                int xt = x + leftOffset + createWatermarkRenderer() + rightOffset;
                String text = chunk.getText();
                writeTextLine(text, xt, yt, buffer, color, fontSize, rotation, underline, strikethrough, extra, flag, null, orientation, base);
                if (rotation != 0) {
                    if (currentElement3 != null) {
                        currentElement3.close();
                    }
                }
                // This pops the state pushed by applyPaintTo, so the text colour does not leak
                // into following content.
                if (textHasChanged) {
                    closeElement();
                    currentElement3 = new PDFElement(3, null);
                    popState(currentElement3.buffer);
                    commitElement();
                }
                break;
            }
            case 3:
                writeListLabel((BulletChunk)box, x, y, TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement()));
                break;
            case 4: {
                LevelMarker lm = (LevelMarker) box;
                if (lm.isBeginning()) {
                    listPrefix = listLabel;
                } else {
                    // On leaving a level, the prefix is cut back to just after its second-to-last
                    // '.'. For example "1.2.3." becomes "1.2.", while a prefix with a single dot,
                    // such as "1.", becomes empty.
                    int lastDot = -1;
                    int last = listPrefix.length() - 1;
                    for (; last >= 0; last--) {
                        if (listPrefix.charAt(last) == '.') {
                            if (lastDot > -1) {
                                break;
                            }
                            lastDot = last;
                        }
                    }
                    // last ends at -1 when fewer than two dots were found, and at 0 when the
                    // second-to-last dot is the first character; both cases clear the prefix.
                    if (last <= 0) {
                        listPrefix = "";
                    } else {
                        listPrefix = listPrefix.substring(0, last + 1);
                        last = -1;
                    }
                }
                break;
            }
            case 6: {
                Image image = ((ImageBox) box).getImage();
                // Image sizes are scaled by 15; for example a width of 40 becomes 600.
                int w = ((ImageBox) box).getSize() * 15;
                int h = ((ImageBox) box).getHeight() * 15;
                int yt = toPdfY((y + topOffset + getTotalPages() + bottomOffset + h));
                int xt = x + leftOffset + createWatermarkRenderer() + rightOffset;
                // The clip rectangle pushes a graphics state. appendNewline pops it, so both calls
                // must stay paired around the image.
                if (clipping) {
                    appendClipRect(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
                }
                writeImage(image, xt, yt, w, h, false);
                if (clipping) {
                    appendNewline();
                }
                break;
            }
            default:
                break;
        }
    }
    
    private void flushRotatedText() {
        // Queued bullet shapes are drawn only when the list exists. The list is then released, so
        // a second call does nothing.
        if (fontList != null) {
            closeElement();
            closed = true;
            int rotation = TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement());
            if (rotation != 0) {
                contentBuffer2 = new PdfBuffer();
                int y = toPdfY(getCurrentElement().originY + topOffset + getTotalPages() + bottomOffset);
                int x = getCurrentElement().originX + leftOffset + createWatermarkRenderer() + rightOffset;
                writeRotatedLine(contentBuffer2, rotation, x, y, getCurrentElement().extentX, getCurrentElement().extentY, false);
            }
            Color oldColor = getBackColor();
            setColor(ColorConstants.defaultColor);
            Iterator iter = fontList.iterator();
            while (iter.hasNext()) {
                // Each shape starts with an empty buffer and unknown colours, so its colour is
                // always written.
                annotBuffer.setLength(0);
                strokeColor = -1;
                fillColor = -1;
                BulletShape shape = (BulletShape) iter.next();
                int size = shape.getBullet().getBulletWidth();
                // Rotated text doubles the vertical offset of each shape.
                if (TextMetrics.readTextRotation(this, (TextProperties) getCurrentElement()) != 0) {
                    size = 2 * size;
                }
                int x = shape.getX();
                int y = shape.getY() - size;
                switch (shape.getType()) {
                    case 1:
                        drawArcClipped(x, y, 75, 75);
                        break;
                    case 2:
                        renderDescription(x, y, 90, 90);
                        break;
                    default:
                        fillOval(x, y, 90, 90);
                        break;
                }
            }
            fontList.clear();
            fontList = null;
            // The colour active before the bullets is restored after all shapes are drawn.
            setColor(oldColor);
            closeElement();
            annotBuffer.setLength(0);
            contentBuffer2 = null;
            closed = false;
        }
    }

    private void queueBullet(BulletChunk box, int x, int y, int readTextRotation) {
        // The list is created lazily on the first bullet.
        if (fontList == null) {
            fontList = new ArrayList();
        }
        fontList.add(new BulletShape(box, x, y, readTextRotation));
    }

    private void writeListLabel(BulletChunk box, int x, int y, int readTextRotation) {
        // Levels 5 to 9 are written as text labels followed by '.'; all other levels are queued as
        // shapes.
        switch (box.getLevel()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                int size = 0;
                FontKey style = box.getStyle();
                listLabel = FormulaErrorChecker.toListLabel(box.getNumber(), box.getLevel()) + '.';
                String listLevel = listLabel + ' ';
                if (style != null) {
                    FontMetricsBase base = style.getFont();
                    // The label is measured without the trailing space, and this width bounds the
                    // underline and strike-through.
                    size = base.measureString(listLabel);
                    base.measureString(listLabel);
                    int color = style.getSize();
                    if (!isVisible(currentElement3)) {
                        currentElement3 = new PDFElement(1, annotBuffer);
                    }
                    PdfBuffer buffer = currentElement3.buffer;
                    int baseFontSize = base.getSize();
                    boolean underline = style.hasFlagBit4();
                    int strikeout = style.hasFlagBit8() ?  base.getAscent() / 4 : 0;
                    int yt = y + topOffset + getTotalPages() + bottomOffset;
                    int xt = x + leftOffset + createWatermarkRenderer() + rightOffset;
                    writeTextLine(listLevel, xt, yt, buffer, color, baseFontSize, readTextRotation, underline, strikeout, size, true, null, 
                            4, base);
                }
                break;
            default:
                queueBullet(box, x, y, box.getLevel());
                break;
        }
    }

    /**
     * writes a line of text
     * @param line the text to write
     */
    void writeTextLine(String line, int x, int y, PdfBuffer buffer, int color, int fontSize,
            int readTextRotation, boolean underline, int strikeout, int fontWidth, boolean selectColors, AffineTransform af,
            int orientation, FontMetricsBase base) {
        boolean firstRun = true;
        boolean setColor = false;
        if (selectColors) {
            // fillColor and strokeColor cache the last colours written. Only changed colours are
            // emitted, and -1 forces the next write.
            if (color != fillColor) {
                fillColor = color;
                writeFillColor(currentElement3.buffer);
            }
            if (color != strokeColor) {
                strokeColor = color;
                writeColorComponents(currentElement3.buffer);
            }
        }

        // Orientation 0 is treated as 4, and 4 also selects the direction flag passed to the RTL
        // reordering.
        if (orientation == 0) {
            orientation = 4;
        }

        if (ArabicBidi.containsRtl(line)) {
            line = ArabicBidi.reorderRuns(line
                    , null, orientation == 4);
        }

        HashMap substitutedFonts = base.getKerningTable();
        
        PdfResource resource = collectFontKeys(base, substitutedFonts);
        int subtype = resource.subtype;
        
        if (substitutedFonts != null) {
            int lastIndex = 0;
            StringBuilder lastNonRTLString = new StringBuilder();
            FontMetricsBase metrics = base;
            for (int i = lastIndex; i < line.length(); i++) {
                char ch = line.charAt(i);
                FontMetricsBase fo = (FontMetricsBase) substitutedFonts.get(ch);
                // A new run starts when the character's font differs from the current run's font.
                // A character with no substitute keeps extending a run that is already in the base
                // font. For "ab€c" where only € has a substitute, the runs are "ab" (base), "€"
                // (substitute) and "c" (base).
                if (!metrics.equals(fo) && (fo != null || !metrics.equals(base))) {
                    if (lastNonRTLString.length() != 0) {
                        setColor = writeTextRun(x, y, buffer, fontSize, af, orientation, resource.hexEncoded, subtype, lastNonRTLString.toString(), metrics, firstRun);
                        if (firstRun) {
                            firstRun = false;
                        }
                        lastNonRTLString.setLength(0);
                    }
                    if (fo == null) {
                        metrics = base;
                    } else {
                        metrics = fo;
                    }
                    lastNonRTLString.append(ch);

                } else {
                    lastNonRTLString.append(ch);
                }
            }

            if (lastNonRTLString.length() != 0) {
                setColor = writeTextRun(x, y, buffer, fontSize, af, orientation, resource.hexEncoded, subtype, lastNonRTLString.toString(), metrics,
                        firstRun);
            }
        } else {
            if (line.length() != 0) {
                setColor = writeTextRun(x, y, buffer, fontSize, af, orientation, resource.hexEncoded, subtype, line, base,
                        firstRun);
            }
        }

        // After a run changes state, a header is written and the cached font and colours are
        // cleared, so the next text re-emits them.
        if (setColor) {
            writeStateHeader(buffer);
            currentFont2 = null;
            fillColor = -1;
            strokeColor = -1;
        }
        // Decorations span fontWidth from x. The underline is drawn 30 units below y.
        if (underline) {
            if (readTextRotation != 0 || annotBuffer.size() != 0) {
                flushPendingContent();
            }
            drawStyledLine(x, y + 30, x + fontWidth, y + 30, 1, 1);
        }
        if (strikeout != 0) {
            if (readTextRotation != 0 || annotBuffer.size() != 0) {
                flushPendingContent();
            }
            y -= strikeout;
            drawStyledLine(x, y, x + fontWidth, y, 1, 1);
        }
        // Rotated or buffered output invalidates the cached stroke and fill colours, so the next
        // element rewrites them.
        if (readTextRotation != 0 || annotBuffer.size() != 0) {
            lastBorderStyle = -1;
            charSpacing = lineCount;
            fillColor = -1;
            strokeColor = -1;
        }
    }
    
    private PdfResource collectFontKeys(FontMetricsBase base, HashMap substitutedFonts) {
        // Both the base font and every substitute font are registered once in fillState.elements.
        // The list is created on first use, and duplicates are skipped by indexOf.
        if (fillState.elements == null) {
            fillState.elements = new ObjectList();
        }
        PdfResource resource = findPdfFont(base);
        if (fillState.elements.indexOf(resource) == -1) {
            fillState.elements.addElement(resource);
        }
        if (substitutedFonts != null) {
            for (Iterator it = substitutedFonts.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                FontMetricsBase fo = (FontMetricsBase) entry.getValue();
                PdfResource resourcex = findPdfFont(fo);
                if (fillState.elements.indexOf(resourcex) == -1) {
                    fillState.elements.addElement(resourcex);
                }
            }
        }
        return resource;
    }

    private void writeEncodedText(String line, int begin, int end, final PdfResource resource,
            PdfBuffer buffer) {
        int len = line.length();
        if (len == 0) {
            return;
        }
        // begin must lie in [0, len) and end must not exceed len; otherwise an exception is
        // thrown. An empty line returns early, before this check.
        if (begin < 0 || begin >= len || end > len) {
            throw new RuntimeException("index out of bounds: " + begin + " : " + end);
        }
        if (!resource.glyphMapped) {
            if (resource.hexEncoded) {
                for (int x = begin; x < end; x++) {
                    char ch = line.charAt(x);
                    // Each character becomes four hex digits, high byte first; for example 'A'
                    // (0x0041) is written as "0041".
                    byte chHi = (byte) (ch >> 8);
                    byte chLo = (byte) (ch & 255);
                    buffer.writeHex(chHi);
                    buffer.writeHex(chLo);
                }
            } else {
                byte[] line1 = null;
                if (resource.fontType == 1) {
                    if (resource.isStandardFont()) {
                        line1 = TextEncoder.toStandardBytes(line);
                    } else {
                        String s = PdfResource.toCp1252(line);
                        try {
                            line1 = s.getBytes("Cp1252");
                        } catch (Exception e) {
                            line1 = s.getBytes();
                        }
                    }
                } else if (resource.fontType == 6) {
                    try {
                        line1 = line.getBytes("Cp1252");
                    } catch (Exception e) {
                        line1 = line.getBytes();
                    }
                } else if (resource.fontType == 7) {
                    try {
                        line1 = line.getBytes("Cp1252");
                    } catch (Exception e) {
                        line1 = line.getBytes();
                    }
                } else if (resource.fontType == 3) {
                    line1 = resource.getTrueTypeFont().encode(line);
                }
                if (line1 != null) {
                    for (int x = begin; x < end; x++) {
                        // The whole line is encoded, but only bytes begin..end are written, so
                        // this relies on the encoding giving one byte per character.
                        byte ch = line1[x];
                        switch (ch) {
                            case ('\t'):
                                buffer.write(' ');
                                break;
                            case ('\\'):
                            // Backslash and both parentheses fall through to the default case, so
                            // each is written as an escaped pair, as a PDF literal string
                            // requires.
                            case ('('):
                            case (')'):
                                buffer.write('\\');
                            default:
                                buffer.write(ch);
                        }
                    }
                }
            }
        } else if (resource.fontType == 4) {
            for (int x = begin; x < end; x++) {
                // fontType3 is encoded
                char ch = line.charAt(x);
                if (ch == '\t') {
                    ch = ' ';
                }
                if (ch == '\n' || ch == '\r') {
                    continue;
                }
                resource.addChar(ch, 10);
                char cc = resource.mapChar(ch);
                byte chHi = (byte) (cc >> 8);
                byte chLo = (byte) (cc & 255);
                buffer.writeHex(chHi);
                buffer.writeHex(chLo);
            }
        }
    }

    private boolean drawGlyphs(String line, final PdfResource resource, int subtype, PdfBuffer buffer, int x, int y,
            int orientation, AffineTransform af, boolean asItalic, FontMetricsBase base) {
        y = toPdfY(y);
        boolean setType = false;
        boolean firstRun = true;
        // Metrics come from the unspaced base font, so glyph placement ignores the extra spacing.
        if (base instanceof SpacedFont) {
            base = ((SpacedFont) base).getBase();
        }

        int ascent = base.getAscent();
        int descent = base.getDescent();
        
        double[] copy = null;
        if (asItalic) {
            // The skew matrix is [1 0 skew 1 0 0]: it shears x by y using the current font's
            // italic skew.
            copy = new double[6];
            copy[3] = 1;
            copy[0] = 1;
            copy[2] = currentFont2.italicSkew;
            copy[5] = 0;
            copy[4] = 0;
            copy[1] = 0;
        }
        double[] affineTransform = null;
        if (af != null && !af.isIdentity()) {
            affineTransform = new double[6];
            af.getMatrix(affineTransform);
        }

        double[] params = new double[6];
        for (int z = 0; z < line.length(); z++) {
            int charWidth = base.measureChar(line.charAt(z));
            switch (orientation) { 
                case 1: // 0 -1 1 0 x y
                    params[0] = 0;
                    params[1] = -1;
                    params[2] = 1;
                    params[3] = 0;
                    // For a -90° glyph the baseline is centred on the character's width; x
                    // advances by the ascent so the next glyph stacks beside this one.
                    int xx = -(charWidth + ascent) / 2;
                    // Coordinates are divided by 20 when written into the matrix; for example 240
                    // becomes 12.0.
                    params[4] = ((double) (x - (-descent))) / 20.0;
                    params[5] = ((double) (y - (xx))) / 20.0;
                    x += ascent;
                    break;
                case 2: // 0 1 -1 0
                    params[0] = 0;
                    params[1] = 1;
                    params[2] = -1;
                    params[3] = 0;
                    xx = (ascent - charWidth) / 2;
                    params[4] = ((double) (x + ascent)) / 20.0;
                    params[5] = ((double) (y + (xx))) / 20.0;
                    x += ascent;
                    break;
                // For 180°, each glyph is placed one character width further along and x advances
                // by that width.
                case 3: // 180
                    params[0] = -1;
                    params[1] = 0;
                    params[2] = 0;
                    params[3] = -1;
                    int xy = -charWidth;
                    xx = (-ascent / 2);
                    params[4] = ((double) (x - xy)) / 20.0;
                    params[5] = ((double) (y - xx)) / 20.0;
                    x += charWidth;
                    break;
                default:
                    // Any other orientation, including 4, is logged and the character is skipped,
                    // so nothing is drawn for it.
                    BaseUtils.logWarn("unknown transformation parameter: " + orientation);
                    continue;
            }
            if (affineTransform != null) {
                // The caller's transform is applied after the per-glyph rotation, and the italic
                // skew is applied after both.
                params = multiplyMatrix(params, affineTransform);
            }
            if (copy != null) {
                params = multiplyMatrix(copy, params);
            }
            
            writeMatrix(buffer, params, firstRun);
            if (currentFont2.hexEncoded) {
                buffer.write('<');
            } else {
                buffer.write('(');
            }
            
            writeEncodedText(line, z, z + 1, resource, buffer);
            
            if (resource.hexEncoded) {
                buffer.write(PdfConstants.showTextHex);
            } else {
                buffer.write(PdfConstants.showText);
            }

            // The text matrix is reset to identity after each glyph, so the next glyph's matrix
            // starts from a clean state.
            writeCoordinates(buffer, 1, 0, 0, 1, 0, 0, true);
        }
        return setType;
    }

    /**
     * Returns the PDF font registered for the given font metrics.
     * 
     * @param formatString the font metrics
     * @return the PDF font or null if none is registered
     */
    PdfResource findPdfFont(FontMetricsBase formatString) {
        // Nested renderers delegate to the root renderer, so all levels share one font registry.
        if (nestingLevel != 0) {
            return ((PdfExportWriter) getParent()).findPdfFont(formatString);
        }
        
        Object pdfFont = null;
        // A spaced font backed by a pooled font uses the PDF font stored on that pooled base.
        if (formatString instanceof SpacedFont) {
            FontMetricsBase f = ((SpacedFont) formatString).getBase();
            if (f instanceof PooledFontMetrics) {
                return (PdfResource) ((PooledFontMetrics) f).getUserData();
            }
        }
        
        if (formatString instanceof PooledFontMetrics) {
            pdfFont = ((PooledFontMetrics) formatString).getUserData();
        } else {
            pdfFont = fontMap.get(formatString);
        }
        // When no font is registered, an error is logged and null is returned.
        if (pdfFont == null) {
            BaseUtils.logError("pdf font not found");
        }
        return (PdfResource) pdfFont;
    }

    void storeFont(PdfResource resource, FontMetricsBase base) {
        // Fonts are always stored on the root renderer. Pooled metrics hold the PDF font as user
        // data and accept only fontType 3; all other metrics go into fontMap.
        if (nestingLevel != 0) {
            ((PdfExportWriter) getParent()).storeFont(resource, base);
        } else {
            if (base instanceof PooledFontMetrics) {
                if (resource.fontType != 3) {
                    throw new RuntimeException("invalid type of pdf font: " + resource.fontType);
                }
                ((PooledFontMetrics) base).setUserData(resource);
            } else {
                fontMap.put(base, resource);
            }
        }
    }
    
    @java.lang.Override
    Object evaluateElement(Element e, PageTotal run) {
        
        // Zero is formatted with the print locale's digits. The resulting digit string is passed
        // to useFont together with each element's font.
        NumberFormat mgr = NumberFormat.getNumberInstance(printLocale);
        FormatFactory.applyLocaleDigits(mgr, printLocale, pageIndex);
        String dummy = mgr.format(0);
                
        int type = e.elementType;
        if (type == 36) {
            AbstractFontElement fontElement = (AbstractFontElement) e;
            useFont(fontElement.getFontName(), fontElement.evaluateFontStyle(this),
                    fontElement.getFontSizeTwips(), dummy);
        } else if (type == 35) {
            Text textElment = (Text) e;
            // For text elements, every paragraph element registers its font with its prefix
            // followed by the digit string.
            for (int pi = 0; pi < textElment.paragraphs.length; ++pi) {
                Paragraph p = textElment.paragraphs[pi];
                for (int pei = 0; pei < p.elements.length; ++pei) {
                    AbstractFontElement fontElement = p.elements[pei];
                    useFont(fontElement.getFontName(), fontElement.evaluateFontStyle(this),
                            fontElement.getFontSizeTwips(), fontElement.prefix + dummy);
                }
            }
        }
        // currentRun is set only on the first call; later runs do not replace it.
        if (getCurrentRun() == null) {
            setCurrentRun(run);
        }
        resetPageState2();
        return null;
    }

    @java.lang.Override
    void onSubreportFailed(Report firstPass, Subreport subreport) {
        // A failed subreport rolls the renderer back to the last save point.
        restoreState();
    }

    private void resetPageState() {
        // The save point is created once and reused; each call overwrites it with the current
        // state.
        if (savePoint == null) {
            savePoint = (RendererPDFSavePoint) createSavePoint();
        }
        saveState((Report.RendererSavePoint) savePoint);
    }

    private void restoreState() {
        if (savePoint != null) {
            restoreState((Report.RendererSavePoint) savePoint);
        } else {
            BaseUtils.logWarn("pdf export: save point not found");
        }
    }

    /**
     * @return the currentRun
     */
    PageTotal getCurrentRun() {
        return currentRun;
    }

    /**
     * @param currentRun the currentRun to set
     */
    void setCurrentRun(PageTotal currentRun) {
        this.currentRun = currentRun;
    }

    /**
     * Pending annotBuffer content is moved into the cleared content buffer, and annotBuffer is
     * emptied.
     */
    private void beginContent() {
        contentBuffer.setLength(0);
        annotBuffer.copyTo(contentBuffer);
        annotBuffer.setLength(0);
    }

    /**
     * The content buffer is copied into the cleared annotBuffer, and the content buffer is
     * returned still holding its data.
     */
    private PdfBuffer endContent() {
        annotBuffer.setLength(0);
        contentBuffer.copyTo(annotBuffer);
        return contentBuffer;
    }

    private void endTextState() {
        contentBuffer.setLength(0);
    }

    private boolean appendClipRect(int clipx, int clipy, int clipw, int cliph) {
        // An element is opened whenever none exists or the current one is closed, so the clip is
        // always written into a live buffer.
        if (currentElement3 == null || currentElement3.isClosed()) {
            closeElement();
            currentElement3 = new PDFElement(3, null);
        }
        PdfBuffer b = currentElement3.buffer;
        b.write(' ');
        // This state is popped by appendNewline. The "re W n" operators set the clip without
        // painting the rectangle.
        pushState(b);
        writeCoordPair(b, clipx, toPdfY(clipy), true, null);
        writeCoordPair(b, clipw, cliph, false,  BaseUtils.toBytes(" re W n "));
        return true;
    }

    private void appendNewline() {
        if (currentElement3 == null || currentElement3.isClosed()) {
            closeElement();
            currentElement3 = new PDFElement(3, null);
        }
        PdfBuffer set = currentElement3.buffer;
        set.write('\n');
        popState(currentElement3.buffer);
    }

    PdfBuffer startBuffer(int type) {
        return startBuffer(type, (PdfBuffer) null);
    }
    
    PdfBuffer startBuffer(int type, PdfBuffer buffer) {
        return startBuffer(type, buffer, false);
    }
    
    PdfBuffer startBuffer(int type, PdfBuffer buffer, boolean isNewGr) {
        // Non-empty pending content replaces annotBuffer and is then cleared from the caller's
        // buffer.
        if (buffer != null && buffer.size() > 0) {
            annotBuffer.reset();
            buffer.copyTo(annotBuffer);
            buffer.reset();
        }
        if (currentElement3 != null) {
            currentElement3.close();
        }
        // Types below 3 open a kind-1 element; all others open a kind-3 element. The previous
        // element is closed first.
        if (type < 3) {
            currentElement3 = new PDFElement(1, false, false, annotBuffer, isNewGr);
        } else {
            currentElement3 = new PDFElement(3, false, false, annotBuffer, isNewGr);
        }
        return currentElement3.buffer;
    }

    /**
     * @return the fontRegistry
     */
    PdfGraphics getFontRegistry() {
        return fontRegistry;
    }

    /**
     * @param fontRegistry the fontRegistry to set
     */
    void setFontRegistry(PdfGraphics fontRegistry) {
        this.fontRegistry = fontRegistry;
    }

    /**
     * @return the isClipEnabled
     */
    boolean isClipEnabled() {
        // The clip flag lives only on the root renderer, so disabling it affects every nested
        // renderer.
        if (nestingLevel != 0) {
            return ((PdfExportWriter) getParent()).isClipEnabled();
        }
        return clipEnabled;
    }

    /**
     * turns off the <CODE>isClipEnabled</CODE> flag for this and all sub-renderers.
     */
    void disableClip() {
        if (nestingLevel != 0) {
            ((PdfExportWriter) getParent()).disableClip();
        } else {
            this.clipEnabled = false;
        }
    }
    
    class SimpleGraphicsState {
        private int strokeColor = -1;

        private int fillColor = -1;

        private int borderStyle;

        private int charSpacing = 20;
        
        /**
         * Values are copied to the writer and then cleared to -1, so they are applied only once.
         */
        private void pushToOwner() {
            PdfExportWriter.this.strokeColor = strokeColor;
            PdfExportWriter.this.fillColor = fillColor;
            PdfExportWriter.this.lastBorderStyle = borderStyle;
            PdfExportWriter.this.charSpacing = charSpacing;
            clearValues();
        }
        
        private void clearValues() {
            strokeColor = -1;
            fillColor = -1;
            borderStyle = -1;
            charSpacing = -1;
        }
    }

    void writePaintWithAlpha(Paint paint, boolean forStroke, PdfBuffer buffer, Composite composite) {
        if (paint instanceof Color) {
            Color c = (Color) paint;
            int colorSpace = PdfGraphics.packRgb(c);
            int alpha = c.getAlpha();
            // The colour's alpha is scaled by the composite's alpha; for example 200 with a
            // composite alpha of 0.5 gives 100.
            if (composite instanceof AlphaComposite) {
                alpha = Math.round(alpha * ((AlphaComposite)composite).getAlpha());
            }
            setColorState(alpha, colorSpace, forStroke, buffer, false);
        }    
        // The paint is always recorded, including paints that are not Color; only Color values
        // also set the colour state.
        setPaint(paint, forStroke);
    }
}

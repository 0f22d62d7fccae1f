package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.config.font.FontWrapper;
import com.inet.report.layout.ImageLayout;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.ScaledFont;
import com.inet.report.layout.ScaledTrueTypeFont;
import com.inet.report.layout.SymbolEncoder;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.renderer.pdfa.BitWriter;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renderer that writes the report pages in PDF format.
 */
public class PdfRenderer extends ExportRenderer {

    private BinaryWriter currentContent = pageContent;

    private transient RichTextLayouter textLayouter;

    private boolean paintingBullets;

    /**
     * null whenever no bullet shapes are waiting to be drawn.
     */
    private ArrayList pendingBullets = null;

    private String lastLabel = "";

    private String listLabelPrefix = "";

    private BinaryWriter pendingClip = null; // clip path for rotated bullets

    /**
     * -1 means the color in the stream is unknown, so the next color is always written.
     */
    private int strokeColor = -1;

    private int fillColor = -1;

    private PdfStream pageStream;

    private ContentBlock contentBlock; // current content stream

    private transient DrawState currentFont; // cache for the current font

    private int lineStyleCache = -1;

    private int textStyleCache = -1;

    private int savedTextStyleCache;

    private int[] shadowBounds = new int[4];

    private BinaryWriter rotationBuffer = new BinaryWriter();

    /**
     * Pending clip as x, bottom y, width, height. It is only valid while clipPending is true.
     */
    private int[] clipRect = new int[4];

    private boolean clipPending = false;

    /**
     * We store some graphics state to do the drawing process more efficiently.
     */
    private class GraphicsState implements Serializable {

        static final long serialVersionUID = 8383876711183L;

        private BasicStroke stroke;

        private Paint fillPaint;

        private Paint strokePaint;

        private int fillAlpha = 0xff;

        private int strokeAlpha = 0xff;

        private Composite composite = AlphaComposite.SrcOver;

        private LineState lineState = new LineState();

        /**
         * Copies the renderer's four cache values into the line state, so restoreState can apply
         * them later.
         */
        private void captureState() {
            lineState.lineWidth = fillColor;
            lineState.lineCap = strokeColor;
            lineState.styleCache = lineStyleCache;
            lineState.language = textStyleCache;
        }

        private void restoreState() {
            lineState.applyState();
        }

        /**
         * Restores the defaults: no stroke or paint, fully opaque alpha, and SrcOver composition.
         */
        private void resetState() {
            setStroke(null);
            strokePaint = null;
            strokeAlpha = 0xff;
            fillPaint = null;
            fillAlpha = 0xff;
            composite = AlphaComposite.SrcOver;
        }

        private void setStroke(BasicStroke stroke) {
            this.stroke = stroke;
        }

        private BasicStroke getStroke() {
            return stroke;
        }
    }

    /**
     * Drawing state that is stored together with a render mark.
     */
    static class PdfGraphicsState extends RenderMark {

        private static final long serialVersionUID = 2807233971103526439L;

        ElementState elementRef;

        DrawState drawState;

        int drawFlags;

        FontMetrics fontMetrics;

        int baseY;

        int fillColor;

        int fillIndex;

        int alpha;

        int alphaFill;

        int savedScale;

        int alphaStroke;

        int boxHeight;

        int cornerRadius;

        int cornerX;

        int cornerY;

        int arcAngle;

        GraphicsState graphicsState;

        int cornerRadius2;

        int borderWidth;

        int dashIndex;

        GraphicsState fillState;

    }

    @Override
    int layoutElementWithBorders(int x, int y, int width, int height, Element element, BinaryWriter content) {
        int backcolor = BorderUtil.getBackColor(element);
        int forecolor = BorderUtil.getForeColor(element);

        int backAlpha = ColorUtil.getAlpha(backcolor);
        int foreAlpha = ColorUtil.getAlpha(forecolor);
        
        boolean drawShadow = BorderUtil.hasDropShadow(element) && foreAlpha != 0;
        boolean drawBackground = backAlpha != 0;
        boolean drawBorders = foreAlpha != 0 && (BorderUtil.getLeftBorderStyle(element) != 0
                || BorderUtil.getRightBorderStyle(element) != 0 || BorderUtil.getTopBorderStyle(element) != 0
                || BorderUtil.getBottomBorderStyle(element) != 0);
        int bottom = y + height;
        // Nothing visible to draw, so no content stream or graphics state is touched.
        if (!drawBackground && !drawBorders && !drawShadow) {
            return bottom;
        }

        // PDF/A forbids transparency, so the colors are made fully opaque. Fully transparent
        // colors were already ruled out above, so this never makes an invisible part visible.
        if (isPdfAMode()) {
            // Transparent colors are not allowed.
            // We fall back to opaque colors.
            backAlpha = 0xff;
            foreAlpha = 0xff;
        }

        int layoutY = y + currentY + getOffsetY() + subreportOffsetY;
        int layoutX = x + currentX + getOffsetX() + subreportOffsetX;

        // Only the RGB part is compared and written; alpha is handled separately through
        // backAlpha/foreAlpha.
        int backRgb = backcolor & 0x00ffffff;
        int foreRgb = forecolor & 0x00ffffff;
        boolean stateSaved = false;
        if (contentBlock == null || contentBlock.isTextType()) {
            // obtain a new contentStream
            contentBlock = new ContentBlock(3, null);
        }
        if (drawBackground) {
            boolean stroke = false;
            if (isColorChanged(backAlpha, backRgb, stroke))
                stateSaved = applyPaintTo(backAlpha, backcolor, stateSaved, stroke, contentBlock.content);
        }
        if (drawBorders) {
            boolean stroke = true;
            if (isColorChanged(foreAlpha, foreRgb, stroke))
                stateSaved = applyPaint(foreAlpha, forecolor, stateSaved, stroke);
        }
        int shadowSize = drawElementBorders(element, contentBlock, layoutX, layoutY, width, height, forecolor != -1);
        // The reserved space is the shadow size plus half the element's minimum height. For
        // example, shadow 40 and minimum height 100 extend the bottom by 90.
        if (EngineUtils.reserveShadowSpace() && shadowSize != 0) {
            // make space for the shadow
            bottom += shadowSize + element.evaluateMinHeight(this) / 2;
        }
        if (drawShadow)
            // draw Element shadow
            stateSaved = fillPolygon(foreAlpha, foreRgb, stateSaved, shadowBounds);

        // A paint with alpha saved the graphics state, so it must be popped here to keep the stack
        // level balanced.
        if (stateSaved) {
            // create a new content stream if needed
            if (contentBlock == null || contentBlock.isTextType()) {
                // obtain a new contentStream
                contentBlock = new ContentBlock(3, null);
            }
            popGraphicsState(contentBlock.content);
            decrementStackLevel();
        }
        return bottom;
    }

    /**
     * Draws the first range points: a move to point 0, then lines to points 1 to range-1. Range
     * must be at least 1, and both arrays must hold at least range entries.
     */
    private void writeBorderPath(BinaryWriter content, int range, int[] xs, int[] ys, boolean closePath, boolean fill, boolean stroke) {
        writeCoordinates(content, xs[0], ys[0], false, PdfConstants.MOVE_TO);

        for (int i = 1; i < range; i++)
            writeCoordinates(content, xs[i], ys[i], false, PdfConstants.LINE_TO);

        // The closing operator is chosen from the closePath, fill and stroke flags. A closed,
        // unfilled path is always stroked, whatever the stroke flag says.
        if (closePath) {
            if (fill)
                if (stroke)
                    content.write(PdfConstants.CLOSE_FILL_STROKE);
                else
                    content.write(PdfConstants.CLOSE_FILL);
            else
                content.write(PdfConstants.CLOSE_STROKE);
        } else if (fill)
            if (stroke)
                content.write(PdfConstants.FILL_STROKE);
            else
                content.write(PdfConstants.FILL);
        else
            content.write(PdfConstants.STROKE);
    }

    /**
     * Returns a font for the given name and given style.
     *
     * @param fontName name of the font to get
     * @param size     size of the font
     * @param style    style of the font to get
     * @param charset  charset of the font
     * @return the desired scaled font
     * @throws ReportException thrown if font throws exception
     */
    @Override
    public LayoutFont getFont(String fontName, int size, int style, String charset) throws ReportException {
        // the EUDC font itself does not load the EUDC fonts
        boolean loadEUDC = isLegacyEnabled() ? !"EUDC".equalsIgnoreCase(fontName) : false;
        return getFont(fontName, size, style, charset, loadEUDC);
    }

    /**
     * Returns a font for the given name and given style.
     *
     * @param fontName     name of the font to get
     * @param size         size of the font
     * @param style        style of the font to get
     * @param charset      charset of the font
     * @param loadEudcFont true we try to load EUDC font too.
     * @return the desired scaled font
     * @throws ReportException thrown if font throws exception
     */
    private LayoutFont getFont(String fontName, int size, int style, String charset, boolean loadEudcFont) throws ReportException {
        final DrawState newFont = findFont(fontName, size, charset, currentFont);
        // get the font
        LayoutFont layoutFont;
        if (isPdfAMode()) {
            layoutFont = newFont.getPdfAScaledFont(style, fontName, charset);
        } else {
            layoutFont = newFont.getScaledFont(style, fontName, charset);
        }
        // EUDC fonts are loaded only for ScaledFont instances; other font kinds are returned
        // unchanged.
        if (loadEudcFont && layoutFont instanceof ScaledFont) {
            ((ScaledFont) layoutFont).loadEudcFonts(this, charset);
        }
        return layoutFont;
    }

    private int drawTextElement(Element element, BinaryWriter content, int bottom) throws ReportException {
        boolean restoreClip = false;
        BinaryWriter elementContent = this.currentContent;
        setCurrentBuffer(elementContent);
        setCurrentElement(element);
        // A clip left pending by a previous element must not apply to images of this one.
        clipPending = false;
        int layoutHeight = textLayouter.layoutElement(element, bottom, true);
        if (layoutHeight > 0) {
            saveStackLevel();
            int result = layoutElementWithBorders(element.x, element.y, element.width, layoutHeight, element, this.currentContent);

            // obtain a new contentStream
            if (contentBlock == null || contentBlock.isTextType())
                contentBlock = new ContentBlock(3, null);

            // This graphics state push is balanced by the pop and decrement further down.
            // saveStackLevel/restoreStackLevel bring the level back to the saved value even if the
            // nested writes left it elsewhere.
            beginLayoutState(contentBlock.content);
            incrementStackLevel();
            writeClipRect(element.x, element.y, element.width, layoutHeight, contentBlock.content);
            final int orientation = TextPropertyUtils.getRotation((TextProperties) element);
            if (orientation != 0) {
                // 36 is a field element
                boolean isFormulaChar = element.type == 36 && ((FieldElement) element).resolveTextInterpretation(this) == 3;
                final int layoutY = toPdfY(element.y + currentY + getOffsetY() + subreportOffsetY);
                final int layoutX = element.x + currentX + getOffsetX() + subreportOffsetX;
                writeRotatedCurve(rotationBuffer, orientation, layoutX, layoutY, element.width, element.height, false);
                if (isFormulaChar) {
                    incrementStackLevel();
                    rotationBuffer.writeTo(contentBlock.content);
                    rotationBuffer.setLength(0); // reset BinaryWriter
                } else {
                    flushBuffer();
                }
                savedTextStyleCache = textStyleCache;
            } else {
                final int layoutY = element.y + currentY + getOffsetY() + subreportOffsetY + layoutHeight;
                final int layoutX = element.x + currentX + getOffsetX() + subreportOffsetX;
                // The clip is only recorded here: x, bottom y, width, height. An image box applies
                // it around its own drawing, so text without images gets no clip.
                clipRect[0] = layoutX;
                clipRect[1] = layoutY;
                clipRect[2] = element.width;
                clipRect[3] = layoutHeight;
                clipPending = true;
            }
            onElementWithBuffer(element.x, element.y, element.width, layoutHeight, element, elementContent);

            // Draw the text
            textLayouter.writeElement(element);
            if (TextPropertyUtils.getRotation((TextProperties) element) != 0) {
                rotationBuffer.setLength(0);// reset BinaryWriter
                strokeColor = -1;
                fillColor = -1;
                applyPendingState();
                clearBuffer();
            } else if (restoreClip)
                writeLineBreak();
            if (pendingBullets != null)
                flushShapes();

            // create a new content stream if needed
            if (contentBlock == null || contentBlock.isTextType())
                contentBlock = new ContentBlock(3, null);

            popGraphicsState(contentBlock.content);
            decrementStackLevel();
            BinaryWriter clipContent = null;
            if (contentBlock == null)
                clipContent = beginStream(7);
            else
                clipContent = contentBlock.content;
            restoreStackLevel(clipContent);
            return result;
        }
        // Empty text has no height:
        // special treatment of hyperlinks in empty text elements, because we can navigate
        // by clicking somewhere between the lines of an empty text element
        String link = element.evaluateHyperlinkUrl(this);
        if (link != null) {
            int layoutY = element.y + currentY + getOffsetY() + subreportOffsetY;
            int layoutX = element.x + currentX + getOffsetX() + subreportOffsetX;
            addHyperlink(layoutX, toPdfY(layoutY), layoutX + element.width, toPdfY(layoutY + element.height), link);
        }
        return 0;
    }

    /**
     * Paints a layout box.
     *
     * @param box    a box of the content
     * @param startX the non relative start position on X
     * @param startY the non relative start position on Y
     * @param orientation an orientation flag
     */
    @Override
    public final void paintLayoutBox(com.inet.report.layout.LayoutChunk box, int startX, int startY, int orientation) {
        // The base width selects the kind of layout box: 1 text, 3 label, 4 list, 6 image. Other
        // kinds are ignored.
        switch (box.getBaseWidth()) {
        case 1: { // text
            com.inet.report.layout.LayoutTextElement lay = (com.inet.report.layout.LayoutTextElement) box;
            com.inet.report.layout.FontStyleKey chunk = lay.getFontRef();
            // get color and alpha of the text
            int color = chunk.getColor();
            int alpha = ColorUtil.getAlpha(color);
            if (alpha == 0)
                // don't draw totaly transparent elements
                break;

            int rgb = color & 0x00ffffff;
            boolean stateSaved = false;
            contentBlock = new ContentBlock(3, null);
            boolean stroke = false;
            // Fill and stroke paint are both set to the text color, each only if it differs from
            // the cached one.
            if (isColorChanged(alpha, rgb, stroke))
                stateSaved = applyPaintTo(alpha, rgb, stateSaved, stroke, contentBlock.content);
            boolean strokeText = true;
            if (isColorChanged(alpha, rgb, strokeText))
                stateSaved = applyPaintTo(alpha, rgb, stateSaved, strokeText, contentBlock.content);
            boolean setColors = false;
            int textRotation = TextPropertyUtils.getRotation((TextProperties) getCurrentElement());

            int textInterpretation = TextPropertyUtils.getTextInterpretation((TextProperties) getCurrentElement());
            final LayoutFont font = lay.getFont();
            if (textRotation != 0) {
                prepareRotationBuffer();
            }
            // Rotated text always goes through the rotation buffer, even when deferred sections
            // were added.
            if (!addDeferredSections(contentBlock) || textRotation != 0) {
                contentBlock = new ContentBlock(1, rotationBuffer);
            }
            drawTextRun(lay.getText(), startX + currentX + getOffsetX() + subreportOffsetX, startY + currentY + getOffsetY() + subreportOffsetY,
                    contentBlock.content, rgb, font.getSize(), textRotation, chunk.isUnderline(),
                    chunk.isStrikethrough() ? font.getAscent() / 3 : 0, lay.getWidth(), setColors, null, textInterpretation, font);
            if (textRotation != 0 && contentBlock != null) {
                contentBlock.closeContent();
            }
            if (stateSaved) {
                applyPendingState();
                // obtain a new contentStream
                contentBlock = new ContentBlock(3, null);
                popGraphicsState(contentBlock.content);
                decrementStackLevel();
            }
        }
        break;

        case 3: // label
            drawLabelItem((com.inet.report.layout.BulletLayout) box, startX, startY, TextPropertyUtils.getRotation((TextProperties) getCurrentElement()));
            break;

        case 4: { // list
            if (((com.inet.report.layout.ListLayout) box).isBeginning()) {
                // At the start of a list, the label most recently drawn becomes the prefix that
                // nested labels build on.
                listLabelPrefix = lastLabel;
                break;
            }
            int point = -1;
            int i;
            // Scans the prefix from the end and keeps it up to and including the second-to-last
            // dot. For example, "1.2.3." becomes "1.2." and "1.2." becomes "1.". A prefix with at
            // most one dot, or whose second-to-last dot sits at index 0, leaves i at 0 or below
            // and is cleared below.
            for (i = listLabelPrefix.length() - 1; i >= 0; i--) {
                if (listLabelPrefix.charAt(i) == '.') {
                    if (point > -1) {
                        // keep the prefix up to the second last dot
                        listLabelPrefix = listLabelPrefix.substring(0, i + 1);
                        break;
                    }
                    point = i;
                }
            }

            if (i <= 0) {
                listLabelPrefix = "";
            }
            break;
        }

        case 6: // image
            Image image = ((ImageLayout) box).getImage();
            int w = ((ImageLayout) box).getWidth();
            int h = ((ImageLayout) box).getHeight();
            w *= 15; // scale to twips
            h *= 15; // scale to twips
            // The y given to toPdfY is the image's bottom edge (top plus h). For example, a 20 px
            // high image is 300 twips.
            int imgY = toPdfY(startY + (currentY + getOffsetY() + subreportOffsetY + h));
            int imgX = startX + (currentX + getOffsetX() + subreportOffsetX);

            // Check if we have to write a clipping information
            if (clipPending) {
                applyClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            }
            drawImageAt(image, imgX, imgY, w, h, false, null);
            if (clipPending) {
                writeLineBreak();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws the collected bullet shapes.
     */
    private void flushShapes() {
        if (pendingBullets != null) {
            applyPendingState();
            paintingBullets = true;
            // Paint all bullets to the target buffer
            final int orientation = TextPropertyUtils.getRotation((TextProperties) getCurrentElement());
            // For rotated text, the rotation curve is prepared in its own buffer for the bullets.
            if (orientation != 0) {
                pendingClip = new BinaryWriter();
                final int layoutY = toPdfY(getCurrentElement().y + currentY + getOffsetY() + subreportOffsetY);
                final int layoutX = getCurrentElement().x + currentX + getOffsetX() + subreportOffsetX;
                writeRotatedCurve(pendingClip, orientation, layoutX, layoutY, getCurrentElement().width, getCurrentElement().height, false);
            }
            Iterator shapesIter = pendingBullets.iterator();
            while (shapesIter.hasNext()) {
                final BinaryWriter imageBuffer = rotationBuffer;
                // Each bullet starts with an empty buffer and unknown colors, so every shape
                // writes its own color.
                imageBuffer.setLength(0); // reset BinaryWriter
                fillColor = -1;
                strokeColor = -1;
                com.inet.report.layout.PositionedItem shape = (com.inet.report.layout.PositionedItem) shapesIter.next();
                int bulletWidth = shape.getBox().getBulletWidth();
                // Under rotation the vertical offset uses twice the bullet width.
                if (TextPropertyUtils.getRotation((TextProperties) getCurrentElement()) != 0) {
                    bulletWidth *= 2;
                }
                final int x = shape.getX();
                final int y = shape.getY() - bulletWidth;
                // Now we have to draw a shape
                switch (shape.getIndex()) {
                // Shape sizes are fixed: index 1 is a filled 75 x 75 square, 2 an outlined 90 x 90
                // circle, any other a filled 90 x 90 circle.
                case 1:
                    fillRect(x, y, 75, 75);
                    break;
                case 2:
                    drawOval(x, y, 90, 90);
                    break;
                default:
                    fillOval(x, y, 90, 90);
                    break;
                }
            }
            // Setting the list to null marks that no shapes are pending, which both callers test.
            pendingBullets.clear();
            pendingBullets = null;
            applyPendingState();
            rotationBuffer.setLength(0); // reset BinaryWriter
            pendingClip = null;
            paintingBullets = false;
        }
    }

    /**
     * Add a geometric shape.
     *
     * @param fe         the bullet layout
     * @param x          the absolute x position
     * @param y          the absolute y position
     * @param bulletType the type of the bullet
     */
    private void addShape(com.inet.report.layout.BulletLayout fe, int x, int y, int bulletType) {
        if (pendingBullets == null)
            pendingBullets = new ArrayList<>();

        pendingBullets.add(new com.inet.report.layout.PositionedItem(fe, x, y, bulletType));
    }

    /**
     * Draw a label item.
     *
     * @param fe          the Layout element of the structure
     * @param x           the absolute x position
     * @param y           the absolute y position
     * @param orientation a orientation flag
     */
    private void drawLabelItem(com.inet.report.layout.BulletLayout fe, int x, int y, int orientation) {
        // Indents 5 to 9 are numbered labels drawn as text. Every other indent is queued as a
        // shape and drawn later by flushShapes.
        switch (fe.getIndent()) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            final com.inet.report.layout.FontStyleKey chunk = fe.getFontRef();

            // Render the label
            lastLabel = EngineUtils.formatListNumber(fe.getValue(), fe.getIndent()) + ".";
            // The trailing space is drawn but not counted in the measured width w.
            String value = lastLabel + " ";

            int w = 0;
            if (chunk != null) {
                final LayoutFont font = chunk.getFont();
                w = font.stringWidth(lastLabel);
                w = font.stringWidth(lastLabel);
                int color = chunk.getColor();
                if (!addDeferredSections(contentBlock))
                    contentBlock = new ContentBlock(1, rotationBuffer);

                drawTextRun(value, x + currentX + getOffsetX() + subreportOffsetX, y + currentY + getOffsetY() + subreportOffsetY,
                        contentBlock.content, color, font.getSize(), orientation, chunk.isUnderline(),
                        chunk.isStrikethrough() ? font.getAscent() / 4 : 0, w, true, null, 4, font);
            }
            break;
        default:
            addShape(fe, x, y, fe.getIndent());
            break;
        }
    }

    /**
     * Draw a text to the current stream.
     *
     * @param text                the text
     * @param x                   the x coordinate
     * @param y                   the y coordinate
     * @param content             the buffer to write to
     * @param color               the color of the text
     * @param fontSize            the size of the font
     * @param orientation         the rotation of the text
     * @param underline           true, if the text is underlined
     * @param strikeThroughOffset offset of the strike through line, 0 for none
     * @param clipWidth           the width of the text
     * @param setColors           true, if the stroke and fill color should be written
     * @param textTransformation  optional transformation of the text
     * @param textInterpretation  the text interpretation, 0 is handled as 4
     * @param font                the font of the text
     */
    void drawTextRun(String text, int x, int y, BinaryWriter content,
            int color, int fontSize, int orientation, boolean underline, int strikeThroughOffset, int clipWidth,
            boolean setColors, AffineTransform textTransformation, int textInterpretation, LayoutFont font) {

        boolean firstSegment = true;
        boolean fontChanged = false;
        // write color only if it changes
        if (setColors) {
            if (color != strokeColor) {
                strokeColor = color;
                writeStrokeColor(contentBlock.content);
            }
            if (color != fillColor) {
                fillColor = color;
                writeFillColor(contentBlock.content);
            }
        }

        // 0 means unset and is treated like 4. The value 4 also chooses the mode of bidirectional
        // shaping below.
        if (textInterpretation == 0) {
            textInterpretation = 4;
        }
        if (com.inet.report.layout.ArabicShaper.containsHebrewOrArabic(text)) {
            // reorder bidirectional text
            text = com.inet.report.layout.ArabicShaper.shapeText(text, null, textInterpretation == 4);
        }

        HashMap<Character, LayoutFont> map = null;
        map = (HashMap<Character, LayoutFont>) font.getFallbackFonts();
        if (isSubsetFonts() && font instanceof ScaledTrueTypeFont) {
            FontWrapper srcFont = ((ScaledTrueTypeFont) font).getSourceFont();
            if (srcFont == null) {
                srcFont = ((ScaledTrueTypeFont) font).getFont();
            }
            HashMap<Character, FontWrapper> replacements = srcFont.getSubFonts();
            if (replacements != null) {
                if (map == null) {
                    map = new HashMap<Character, LayoutFont>();
                }
                Set<Character> keySet = replacements.keySet();
                List<Character> list = new ArrayList<Character>(keySet);
                for (int i = 0; i < list.size(); i++) {
                    Character chr = list.get(i);
                    LayoutFont fallback = (LayoutFont) replacements.get(chr).getUserData();
                    // Entries already present in the font's own fallback map win over the subset
                    // font's replacements.
                    if (map.get(chr) == null) {
                        map.put(chr, fallback);
                    }
                }
            }
        }
        // Registering the base font and every fallback font on the page stream ensures all fonts
        // used by the segments below are listed for the page, each only once.
        final DrawState pdfFont = selectFont(font, map);
        final int previousFontStyle = pdfFont.style;
        if (map != null) {
            // write the text in sequences with the same font
            int idx = 0;
            StringBuilder simpleFontSequence = new StringBuilder();
            LayoutFont subFont = font;
            while (idx < text.length()) {
                char ch = text.charAt(idx);
                LayoutFont f = map.get(ch);
                // Groups consecutive characters that resolve to the same font. A character with no
                // map entry belongs to the base font. For example, "aXb", where only X maps to
                // fallback F, is written as three segments: "a" with the base font, "X" with F,
                // and "b" with the base font.
                if (subFont.equals(f) || f == null && subFont.equals(font)) {
                    simpleFontSequence.append(ch);
                } else {
                    if (simpleFontSequence.length() != 0) {
                        fontChanged = writeTextSegment(x, y, content, fontSize, textTransformation, textInterpretation, pdfFont.cidFont, previousFontStyle, simpleFontSequence.toString(), subFont, firstSegment);
                        if (firstSegment) {
                            firstSegment = false;
                        }
                        simpleFontSequence.setLength(0);
                    }
                    subFont = f == null ? font : f;
                    simpleFontSequence.append(ch);
                }
                idx++;
            }
            if (simpleFontSequence.length() != 0) {
                fontChanged = writeTextSegment(x, y, content, fontSize, textTransformation, textInterpretation, pdfFont.cidFont, previousFontStyle, simpleFontSequence.toString(), subFont, firstSegment);
            }
        } else if (text.length() != 0) {
            fontChanged = writeTextSegment(x, y, content, fontSize, textTransformation, textInterpretation, pdfFont.cidFont, previousFontStyle, text, font, firstSegment);
        }

        // Switching fonts between segments invalidates the cached font and colors. Resetting them
        // to -1 forces the next run to write them again.
        if (fontChanged) {
            // the cached font and colors are no longer valid
            writeGraphicsDefaults(content);
            currentFont = null;
            strokeColor = -1;
            fillColor = -1;
        }

        if (underline) {
            if (orientation != 0 || rotationBuffer.size() != 0) {
                resetStrokeState();
            }

            // draw a line below the text
            int w = clipWidth;
            // The underline is fontSize / 12.525581, truncated. For example, fontSize 200 gives
            // width 15, drawn 22 below the baseline (15 * 3 / 2). Font sizes below 13 give a width
            // of 0.
            int lineWidth = (int) (fontSize / 12.525581f);
            int ly = y + lineWidth * 3 / 2;
            int lx1 = x;
            int lx2 = lx1 + w;

            drawLineSegment(lx1, ly, lx2, ly, 1, lineWidth);
        }
        if (strikeThroughOffset != 0) {
            if (orientation != 0 || rotationBuffer.size() != 0) {
                resetStrokeState();
            }

            // draw strike through text
            int w = clipWidth;
            // The strike-through width is fontSize / 20.078432, truncated, so 200 gives 9. The
            // line sits strikeThroughOffset above the baseline.
            int lineWidth = (int) (fontSize / 20.078432f);
            int ly = y - strikeThroughOffset;
            int lx1 = x;
            int lx2 = lx1 + w;

            drawLineSegment(lx1, ly, lx2, ly, 1, lineWidth);
        }
        // After rotated or buffered text, the line style and color caches no longer match the
        // stream. The text style goes back to the value saved when the rotated element started.
        if (orientation != 0 || rotationBuffer.size() != 0) {
            lineStyleCache = -1;
            textStyleCache = savedTextStyleCache;
            strokeColor = -1;
            fillColor = -1;
        }
    }

    private DrawState selectFont(LayoutFont font, HashMap<Character, LayoutFont> map) {
        if (pageStream.children == null) {
            pageStream.children = new ObjectList();
        }
        final DrawState pdfFont = getPdfFont(font);
        if (pageStream.children.indexOf(pdfFont) == -1) {
            pageStream.children.addElement(pdfFont);
        }
        if (map != null) {
            for (Map.Entry<Character, LayoutFont> entry : map.entrySet()) {
                final DrawState fallbackFont = getPdfFont(entry.getValue());
                if (pageStream.children.indexOf(fallbackFont) == -1) {
                    pageStream.children.addElement(fallbackFont);
                }
            }
        }
        return pdfFont;
    }

    private void writeFontBytes(String text, int start, int end, DrawState font, BinaryWriter content) {
        int length = text.length();
        if (length == 0) {
            return;
        }
        // Empty text returns early above, so an empty string never throws. Otherwise start must
        // lie inside the text and end must not pass its length. An end before start writes
        // nothing.
        if (start < 0 || start >= length || end > length) {
            throw new RuntimeException("index out of bounds: " + start + " : " + end);
        }
        if (!font.embedded) {
            if (font.cidFont) {
                for (int index = start; index < end; index++) {
                    char ch = text.charAt(index);

                    // better than (ch / 256) and (ch % 256)
                    byte higher = (byte) (ch >> 8);
                    byte lower = (byte) (ch & 0xff);
                    content.writeHex(higher);
                    content.writeHex(lower);
                }
            } else {
                byte[] chars = null;
                if (font.fontType == 1) {
                    if (font.isSymbolic()) {
                        chars = SymbolEncoder.getBytes(text);
                    } else {
                        String stdStr = DrawState.toStandardEncoding(text);
                        try {
                            chars = stdStr.getBytes("Cp1252");
                        } catch (Exception e) {
                            chars = stdStr.getBytes();
                        }
                    }
                } else if (font.fontType == 6) {
                    try {
                        chars = text.getBytes("Cp1252");
                    } catch (Exception e) {
                        chars = text.getBytes();
                    }
                } else if (font.fontType == 7) {
                    try {
                        chars = text.getBytes("Cp1252");
                    } catch (Exception e) {
                        chars = text.getBytes();
                    }
                } else if (font.fontType == 3) {
                    chars = font.getEncoder().encode(text);
                }

                if (chars != null) {
                    // The encoded bytes are read with the same start/end indexes as the text, so
                    // this assumes one byte per character.
                    for (int idx = start; idx < end; idx++) {
                        byte c = chars[idx];

                        switch (c) {
                        case 9:
                            // a tab is written as a space
                            content.write(32);
                            break;

                        case 40: // (
                        case 41: // )
                        // Falls through on purpose: the backslash written here escapes the
                        // parenthesis or backslash, and the default branch then writes the
                        // character itself, so "(" becomes "\(" inside the string literal.
                        case 92: // \
                            content.write(92);
                            // then write the character
                        default:
                            content.write(c);
                            break;
                        }
                    }
                }
            }
        } else if (font.fontType == 4) {
            BitWriter usedGlyphs = null;
            if (isPdfAMode()) {
                usedGlyphs = (BitWriter) font.getFontProgram().getUserData(0);
            }
            for (int index = start; index < end; index++) {
                char ch = text.charAt(index);
                if (ch == '\t') {
                    ch = ' ';
                }
                // ignore carriage return and line feed
                if (ch == '\n' || ch == '\r') {
                    continue;
                }
                font.registerChar(ch, 10);
                // get the glyph index for the char
                char glyph = font.getGlyphId(ch);
                // for PDF/A the used glyphs are marked
                if (usedGlyphs != null) {
                    usedGlyphs.setBit(glyph);
                }

                // The glyph id, not the character, is written as two hex bytes. In PDF/A mode the
                // same id is also marked in the font program's bit set.
                byte high = (byte) (glyph >> 8);
                byte low = (byte) (glyph & 0xff);
                content.writeHex(high);
                content.writeHex(low);
            }
        }
    }

}

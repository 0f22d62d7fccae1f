package com.inet.report.renderer.postscript;

import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ImageElement;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGraphic;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.FullRenderer;
import com.inet.report.util.MemoryStream;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Renders the elements of a page to PostScript streams.
 */
class PageLayout2 implements FullRenderer {

    private final RenderContext renderContext;
    private final ElementRenderer elementRenderer;
    /**
     * Graphics objects created by createGraphics.
     */
    private ArrayList<PostScriptGraphics> graphicsCanvases;
    /**
     * Prolog stream, receives the fills of top-level boxes.
     */
    private final MemoryStream foregroundStream;
    /**
     * Stream of the current text box group.
     */
    private final MemoryStream groupStream;
    /**
     * Setup stream, receives trimmed cell text on top level.
     */
    private final MemoryStream backgroundStream;
    /**
     * Receives trimmed cell text inside a text box group.
     */
    private final MemoryStream groupBackgroundStream;
    /**
     * Document stream.
     */
    private final MemoryStream contentStream;
    /**
     * Stream for graphics drawing.
     */
    private final MemoryStream imageStream;
    /**
     * Position in the content stream where the group is inserted.
     */
    private int contentOffset;
    /**
     * Background color of the current top-level box.
     */
    private int normalBackColor = -1;
    /**
     * Background color of the current group box.
     */
    private int groupBackColor = -1;
    /**
     * Fill mode of the current text field.
     */
    private int fillMode;
    /**
     * Fill color of the current text field.
     */
    private int fillColor;
    /**
     * true while not inside a text box group.
     */
    private boolean topLevel = true;
    /**
     * If set, createGraphics returns no graphics object.
     */
    private boolean suppressGraphics;
    /**
     * Clip bounds of the current text field or image.
     */
    private int[] contentBounds = new int[4];
    /**
     * bounds of images.
     */
    private int[] imageBounds = new int[4];
    /**
     * Y offset controller.
     */
    private transient int offsetY;
    /**
     * X offset controller.
     */
    private transient int offsetX;
    /**
     * Group y offset controller.
     */
    private transient int groupOffsetY;
    /**
     * Group x offset controller.
     */
    private transient int groupOffsetX;
    /**
     * X position of the current text box.
     */
    private int baseX;
    /**
     * Y position of the current text box.
     */
    private int baseY;

    /**
     * Creates a new instance of PageLayout2.
     * @param renderContext the render context
     */
    PageLayout2(RenderContext renderContext) {
        this.renderContext = renderContext;
        this.elementRenderer = new ElementRenderer(this);

        this.graphicsCanvases = new ArrayList<PostScriptGraphics>();

        // Top-level fills go to the prolog stream and trimmed top-level text goes to the setup
        // stream. Both streams come from the render context.
        foregroundStream = renderContext.getPrologStream();
        backgroundStream = renderContext.getSetupStream();
        contentStream = renderContext.getDocumentStream();
        imageStream = renderContext.getImageStream();
        // The two group buffers belong to this instance. endClip copies them into the content
        // stream and then empties them, so each text box group starts with empty buffers.
        groupStream = new MemoryStream();
        groupBackgroundStream = new MemoryStream();
        contentOffset = 0;
        setTopLevel(true);
    }

    /**
     * prints box with the given size and background color
     *
     * @param x Position of the box in twip
     * @param y Position of the box in twip
     * @param width Size of the box in twip
     * @param height Size of the box in twip
     * @param color The color inside the box as int ARGB values
     * @param visible visibility flag, not used here
     */
    @Override
    public void drawRectangle(int x, int y, int width, int height, int color, boolean visible)
        throws ReportException {
        // A top-level box sets the page offsets and fills into the prolog stream. Inside a group,
        // the group offsets are set instead and the fill goes to the group buffer.
        MemoryStream stream;
        if (topLevel) {
            setOffsetX(x);
            setOffsetY(y);
            normalBackColor = color;
            stream = foregroundStream;
        } else {
            setGroupOffsetX(x);
            setGroupOffsetY(y);
            groupBackColor = color;
            stream = groupStream;
        }

        // The offsets and back color above are recorded before this check, so they are kept even
        // when no fill is written.
        int alpha = color & 0xff000000;
        // Colors whose alpha byte is 0xff return here without writing a fill.
        if (alpha == 0xff000000) {
            return;
        }

        int backX = getBaseX();
        int backY = getBaseY();
        // A group box lies inside the current top-level box, so the top-level offsets are added.
        // At top level baseX and baseY are 0, because only drawText sets them and endClip clears
        // them.
        if (!topLevel) {
            backX = backX + getOffsetX();
            backY = backY + getOffsetY();
        }

        PostScriptGeometry.fillBounds(stream, PostScriptGeometry.fromRect(x + renderContext.getLeftMargin() + backX,
            y + renderContext.getTopMargin() + backY, width, height), 1, color);
        // Output that follows goes to the same stream the fill was written to.
        renderContext.setCurrentStream(stream);
    }

    /**
     * start logical groups of element.
     *
     * @throws ReportException
     */
    @Override
    public void startGroup() throws ReportException {
        // Only the top-level back color is cleared here; a group keeps its color until endClip.
        if (topLevel) {
            normalBackColor = -1;
        }
    }

    /**
     * prints box with the given size and background color, possibly with a border and some text
     *
     * @param x Position of the box in twip
     * @param y Position of the box in twip
     * @param width Size of the box in twip
     * @param height Size of the box in twip
     * @param border Border specifics object
     * @param text The text inside the box
     */
    @Override
    public void drawText(int x, int y, int width, int height, BorderStyle border, String text)
        throws ReportException {
        // The base is set to x and y before drawBox, so the box coordinates x - getBaseX() and y -
        // getBaseY() are always 0 and the box is drawn at the group origin.
        setBaseX(x);
        setBaseY(y);
        setTopLevel(false);
        // Records the splice position: endClip inserts the collected group stream here, ahead of
        // the clip written below.
        contentOffset = contentStream.getLength();
        MemoryStream stream = groupStream;
        renderContext.setCurrentStream(stream);
        elementRenderer.drawBox(x - getBaseX(), y - getBaseY(), width, height,
            renderContext.getLeftMargin(), renderContext.getTopMargin(),
            border, border.getBackColor(), true, stream);
        // Opens a saved graphics state with a clip on the content stream. The matching restore is
        // written by endClip.
        PsStreamUtil.writeRectClip(x + renderContext.getLeftMargin() + getOffsetX(),
            y + renderContext.getTopMargin() + getOffsetY(),
            width, height, contentStream);
    }

    /**
     * Closes the clip of the current text box and inserts the group streams into the content stream.
     *
     * @throws ReportException
     */
    @Override
    public void endClip() throws ReportException {
        // Closes the clip opened by drawText before returning to top level.
        PsStreamUtil.restoreGraphicsState(contentStream);
        setBaseX(0);
        setBaseY(0);
        setGroupOffsetX(0);
        setGroupOffsetY(0);
        groupBackColor = -1;
        setTopLevel(true);
        // Order matters here. Trimmed cell text is appended after the box fills, and only then is
        // the combined buffer inserted at the offset taken in drawText.
        groupBackgroundStream.writeTo(groupStream);
        contentStream.insertBytes(contentOffset, groupStream);

        // The buffers are emptied only after the insert, so the next group starts empty;
        // contentOffset goes back to 0.
        groupStream.reset();
        groupBackgroundStream.reset();
        contentOffset = 0;
    }

    @Override
    public void addBookmark(int outlineLevel, String title, String anchor) throws ReportException {
        // do nothing, not supported.
    }

    @Override
    public void endGroup() {
        // do nothing
    }

    @Override
    public void drawCellBorder(int x, int y, int width, int height, BorderStyle borderSpec, String label,
                               String horizAlign, boolean rtl) throws ReportException {
    }

    /**
     * prints a cell box, possibly adding a border.
     *
     * @param x Position of the box in twip
     * @param y Position of the box in twip
     * @param width Size of the box in twip
     * @param height Size of the box in twip
     * @param border Border specifics object
     * @param label The text inside the box
     * @param horizAlign Text alignment object
     * @param trimmedLabels Indicates trimmed or non-trimmed text
     *
     * @throws ReportException
     *
     * @see ReportException
     */
    @Override
    public void drawCellText(int x, int y, int width, int height, BorderStyle border, String label,
                             String horizAlign, boolean trimmedLabels) throws ReportException {
        // Untrimmed text goes straight to the content stream. Trimmed labels go to the setup
        // stream at top level, or to the group background buffer, which endClip places after the
        // group fills.
        MemoryStream stream = contentStream;
        if (trimmedLabels) {
            if (topLevel) {
                stream = backgroundStream;
            } else {
                stream = groupBackgroundStream;
            }
        }
        renderContext.setCurrentStream(stream);
        elementRenderer.drawBox(x, y, width, height,
            renderContext.getLeftMargin(), renderContext.getTopMargin(),
            border, topLevel ? normalBackColor : groupBackColor,
            false, stream);
    }

    /**
     * prints box with the given size and background color, possibly with a border and some text
     *
     * @param x Position of the box in twip
     * @param y Position of the box in twip
     * @param width Size of the box in twip
     * @param height Size of the box in twip
     * @param multiline if true, the layout may contain multiple lines
     * @param border Border specifics object
     * @param fillMode the fill mode of the text
     * @param fillColor Background color inside the box as int ARGB values
     * @param text The text inside the box
     * @param horizAlign Text alignment object
     * @param trimmedLabels Indicates trimmed or non-trimmed text
     */
    @Override
    public void drawTextField(int x, int y, int width, int height, boolean multiline, BorderStyle border,
                              int fillMode, int fillColor, String text, String horizAlign, boolean trimmedLabels)
        throws ReportException {
        // Stored for drawLayout, which passes this fill mode and color to every text chunk that
        // follows.
        this.fillMode = fillMode;
        this.fillColor = fillColor;
        MemoryStream stream = contentStream;
        renderContext.setCurrentStream(stream);
        elementRenderer.drawBox(x, y, width, height,
            renderContext.getLeftMargin(), renderContext.getTopMargin(),
            border, topLevel ? normalBackColor : groupBackColor,
            true, stream);
        // Kept as the clip for image chunks drawn later by drawLayout. The position sums margin,
        // top-level offset, group base and group offset; e.g. x 100 with left margin 720 and all
        // offsets 0 gives 820.
        contentBounds[0] = x + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX();
        contentBounds[1] = y + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY();
        contentBounds[2] = width;
        contentBounds[3] = height;
        // Opens a saved graphics state with this clip and leaves it open. startHyperlink writes a
        // restore to the content stream.
        PsStreamUtil.writeRectClip(x + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX(),
            y + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY(),
            width, height, stream);
    }

    /**
     * prints an image with the given data, align and size. If image data is unavailable the Image object may be used
     * instead.
     *
     * @param image A image object received from ImageHelper
     * @param data A image encoded raw data instead of the image object.
     * @param encodingFilter The filter the data is encoded by, if the image object is provided then set to null.
     * @param target the bounds of the target rectangle.
     * @param area the visible region
     * @param border the border of the image
     * @param altText the alt text
     * @param title the title
     * @param url the url
     * @return the given image data
     *
     * @throws ReportException
     */
    @Override
    public byte[] drawImage(Image image, byte[] data, String encodingFilter, Rectangle target, Rectangle area,
                            BorderStyle border, String altText, String title, String url) throws ReportException {
        renderContext.setCurrentStream(renderContext.getImageStream());
        // A back color of -1 means none is set, so it is replaced by the color of the enclosing
        // box. This changes the border object passed in by the caller.
        if (border.getBackColor() == -1) {//no background color set
            border.setBackColor(topLevel ? normalBackColor : groupBackColor);
        }
        elementRenderer.drawBox(target.x, target.y, target.width, target.height,
            renderContext.getLeftMargin(), renderContext.getTopMargin(),
            border, topLevel ? normalBackColor : groupBackColor,
            true, renderContext.getDocumentStream());
        // target gives the box and its border. area gives the visible region, which is used both
        // as the clip and as the image placement.
        contentBounds[0] = target.x + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX();
        contentBounds[1] = target.y + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY();
        contentBounds[2] = target.width;
        contentBounds[3] = target.height;
        imageBounds[0] = area.x + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX();
        imageBounds[1] = area.y + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY();
        imageBounds[2] = area.width;
        imageBounds[3] = area.height;

        // The clip, move and image go to the document stream, while the current stream stays the
        // image stream set above.
        MemoryStream stream = renderContext.getDocumentStream();
        PsStreamUtil.writeRectClip(imageBounds[0], imageBounds[1], imageBounds[2], imageBounds[3],
            stream);
        // Moves to the image origin inside the clip. The written string holds two spaces between
        // the coordinates.
        stream.writeString(imageBounds[0] + " " + " " + imageBounds[1] + " m" + "\n");

        // Without an Image object nothing is drawn. The raw data is never written here; it is only
        // returned unchanged.
        if (image != null) {
            renderContext.getShadingWriter().writeImage(image, imageBounds, stream,
                encodingFilter, encodingFilter == null, false, null);
        }
        // Closes the clip opened above, so each call leaves the graphics state balanced.
        PsStreamUtil.restoreGraphicsState(stream);
        return data;
    }

    /**
     * Polylines are not supported for this format.
     *
     * @param points The number of points
     * @param point the coordinates
     */
    @Override
    public void drawPoints(int points, int[] point) throws ReportException {
        //do nothing
    }


    /**
     * Creates a PostScript graphics object for drawing into the given box, unless graphics are suppressed.
     *
     * @param x Position of the box in twip
     * @param y Position of the box in twip
     * @param width Size of the box in twip
     * @param height Size of the box in twip
     * @param border Border specifics object
     * @param text The text inside the box
     * @param horizAlign Text alignment object
     * @return graphics object for drawing, or null if graphics are suppressed.
     */
    @Override
    public Graphics2D createGraphics(int x, int y, int width, int height, BorderStyle border, String text,
                                     String horizAlign) throws ReportException {
        // The box for a graphics canvas is drawn into the image stream, not the content stream.
        renderContext.setCurrentStream(imageStream);
        elementRenderer.drawBox(x, y, width, height,
            renderContext.getLeftMargin(), renderContext.getTopMargin(),
            border, topLevel ? normalBackColor : groupBackColor,
            true, imageStream);
        // When graphics are suppressed, null is returned, but the box is still drawn.
        Graphics2D g2d = null;
        if (!isSuppressGraphics()) {
            g2d = new PostScriptGraphics(x + getOffsetX() + getBaseX() + getGroupOffsetX(),
                y + getOffsetY() + getBaseY() + getGroupOffsetY(),
                width, height, renderContext);
            // The clip size uses integer division by 15 before widening to double; e.g. width 1500
            // gives 100, and width 1507 also gives 100.
            if (g2d != null) {
                //clip to the size of the box.
                Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, width / 15, height / 15);
                ((PostScriptGraphics)g2d).setClip(rect);
            }
        }
        //only the latest graphics object is kept
        graphicsCanvases.clear();
        // The list was cleared just before, so it holds at most one graphics object, and none
        // after a suppressed call.
        if (g2d != null) {
            graphicsCanvases.add((PostScriptGraphics)g2d);
        }
        return g2d;
    }

    /**
     * draws a text error message
     *
     * @param g The Graphics object, previously created in  createGraphics
     * @param exception the Exception to print
     */
    @Override
    public void drawError(Graphics2D g, Exception exception) {
        //do nothing for now.
    }

    /**
     * Charts are not supported for this format.
     *
     * @param x The x-coordinate of the upper left corner of the chart
     * @param y The y-coordinate of the upper left corner of the chart
     * @param width The width of the chart
     * @param height The height of the chart
     * @param border The border surrounding the chart
     * @param type the type of the chart element
     * @param svgLabels an array of SVG clickable labels.
     * @param textAttrs attributes
     * @param href url reference.
     */
    @Override
    public void drawChart(int x, int y, int width, int height, BorderStyle border, int type, String[] svgLabels,
                          TextAttributes textAttrs, String href) throws ReportException {
        throw new ReportException("Feature not supported for this format", 0);
    }

    protected void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    protected boolean isTopLevel() {
        return topLevel;
    }

    private void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    protected int getOffsetX() {
        return offsetX;
    }

    private void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    protected int getOffsetY() {
        return offsetY;
    }

    private void setGroupOffsetY(int groupOffsetY) {
        this.groupOffsetY = groupOffsetY;
    }

    protected int getGroupOffsetX() {
        return groupOffsetX;
    }

    private void setGroupOffsetX(int groupOffsetX) {
        this.groupOffsetX = groupOffsetX;
    }

    protected int getGroupOffsetY() {
        return groupOffsetY;
    }

    private void setBaseX(int baseX) {
        this.baseX = baseX;
    }

    protected int getBaseX() {
        return baseX;
    }

    private void setBaseY(int baseY) {
        this.baseY = baseY;
    }

    protected int getBaseY() {
        return baseY;
    }

    protected int getNormalBackColor() {
        return normalBackColor;
    }

    protected int getGroupBackColor() {
        return groupBackColor;
    }

    protected ArrayList<PostScriptGraphics> getGraphicsCanvases() {
        return graphicsCanvases;
    }

    boolean isSuppressGraphics() {
        return suppressGraphics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawSignature(int x, int y, int width, int height, BorderStyle border, CertificateInfo info)
        throws ReportException {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startClip() throws ReportException {
        // no op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startHyperlink() throws ReportException {
        // Writes a restore to the content stream for a clip still open there, such as the one
        // drawTextField leaves. It then resets the text field state, so later chunks see fill 0
        // and zero-sized bounds.
        PsStreamUtil.restoreGraphicsState(contentStream);
        fillMode = 0;
        fillColor = 0;
        contentBounds[0] = 0;
        contentBounds[1] = 0;
        contentBounds[2] = 0;
        contentBounds[3] = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endHyperlink() throws ReportException {
        throw new ReportException("Feature not supported for this format", 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawLayout(LayoutChunk chunk, int x, int y, int offset) throws ReportException {
        // Falls back to the document stream when no current stream has been chosen yet.
        if (renderContext.getCurrentStream() == null) {
            renderContext.setCurrentStream(renderContext.getDocumentStream());
        }
        // Type 1 is written as text, 6 is cast to ImageElement, 4 to LayoutGraphic and 3 to
        // BulletChunk. Any other type is ignored.
        switch (chunk.getChunkType()) {
            case 1:
                MemoryStream stream = renderContext.getCurrentStream();
                if (stream == null) {
                    stream = renderContext.getDocumentStream();
                }
                renderContext.getColorManager().writeTextChunk(chunk, x, y, offset, fillMode, fillColor, stream);
                // A chunk left pending by the color manager is finished at once, so nothing
                // carries over to the next chunk.
                if (renderContext.getColorManager().getPendingChunk() != null) {
                    renderContext.getColorManager().finishChunk();
                }
                break;
            case 6: {
                renderContext.setCurrentStream(renderContext.getDocumentStream());
                ImageElement imgElement = (ImageElement)chunk;
                imageBounds[0] = x + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX();
                imageBounds[1] = y + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY();
                // The element size is multiplied by 15; e.g. a width of 40 becomes 600.
                imageBounds[2] = imgElement.getWidth() * 15;
                imageBounds[3] = imgElement.getHeight() * 15;
                // The clip comes from the last drawTextField or drawImage. After startHyperlink it
                // is all zeros.
                PsStreamUtil.writeRectClip(contentBounds[0], contentBounds[1], contentBounds[2], contentBounds[3],
                    renderContext.getDocumentStream());
                renderContext.getDocumentStream().writeString((x + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX()) + " " + " "
                        + (y
                        + renderContext.getTopMargin()
                        + getOffsetY()
                        + getBaseY()
                        + getGroupOffsetY())
                        + " m"
                        + "\n");
                renderContext.getShadingWriter().writeImage(imgElement.getImage(), imageBounds,
                    renderContext.getDocumentStream(), null, true, false, null);
                // Closes the clip opened above.
                PsStreamUtil.restoreGraphicsState(renderContext.getDocumentStream());
                break;
            }
            case 4: {
                LayoutGraphic graphicChunk = (LayoutGraphic)chunk;
                renderContext.getColorManager().writeGraphic(graphicChunk);
                break;
            }
            case 3: {
                BulletChunk bullet = (BulletChunk)chunk;
                renderContext.getColorManager().writeBullet(bullet, x, y, offset);
                break;
            }
            default:
                break;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawBackground(int x, int y, int width, int height, BorderStyle border) throws ReportException {
        boolean toBackground = false;
        boolean horiLine = false;
        boolean vertLine = false;
        // A width of 0 marks a vertical line and a height of 0 a horizontal one. When both are 0,
        // the method returns before anything is written.
        if (width == 0) {
            vertLine = true;
        }
        if (height == 0) {
            horiLine = true;
        }
        if (vertLine && horiLine) {
            return;
        }

        renderContext.setCurrentStream(contentStream);

        // PostScript strokes centered on the coordinates, so thick lines are moved by half their width.
        int adjY = 0;
        int adjX = 0;
        int w = border.getLineWidth();
        // Lines under 20 units wide are not shifted. Wider ones move by half their width, using
        // integer division; e.g. 40 shifts by 20 and 41 also by 20.
        if (w < 20) {
            // thin line, no adjustment
        } else {
            if (horiLine) {
                adjY = w / 2;
            }
            if (vertLine) {
                adjX = w / 2;
            }
        }
        int patternId = border.getPatternId();

        // Corners are inclusive, so the far corner is x + width - 1 and y + height - 1.
        Bounds bounds = PostScriptGeometry.fromCorners(x + adjX + renderContext.getLeftMargin() + getOffsetX() + getBaseX()
                + getGroupOffsetX(),
            y + adjY + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY(),
            x + width - 1 + adjX + renderContext.getLeftMargin() + getOffsetX() + getBaseX() + getGroupOffsetX(),
            y + height - 1 + adjY + renderContext.getTopMargin() + getOffsetY() + getBaseY() + getGroupOffsetY());
        if (toBackground) {
            ElementRenderer.drawLine(topLevel ? backgroundStream : groupBackgroundStream, bounds, patternId, border, horiLine);
        } else {
            ElementRenderer.drawLine(contentStream, bounds, patternId, border, horiLine);
        }

        // Style 2 adds a second, parallel line shifted by w * 2 / 15 / 0.05; e.g. w 15 gives 40.
        // For a vertical line the shift is added to x (addY), otherwise to y (addX). The
        // half-width shift above is not applied to this line.
        if (border.getLineStyle(horiLine) == 2) { // draw double line
            Bounds bd;
            if (vertLine) {
                int addY = (int)(w * 2 / 15f / 0.05);
                bd = PostScriptGeometry.fromCorners(x + addY + getBaseX() + renderContext.getLeftMargin()
                        + getOffsetX()
                        + getGroupOffsetX(),
                    y + getBaseY() + renderContext.getTopMargin() + getOffsetY() + getGroupOffsetY(),
                    x + width - 1 + addY + getBaseX() + renderContext.getLeftMargin() + getOffsetX() + getGroupOffsetX(),
                    y + height - 1 + getBaseY() + renderContext.getTopMargin() + getOffsetY() + getGroupOffsetY());
            } else {
                int addX = (int)(w * 2 / 15f / 0.05);
                bd = PostScriptGeometry.fromCorners(x + getBaseX() + getGroupOffsetX() + renderContext.getLeftMargin()
                        + getOffsetX(),
                    y + addX + getBaseY() + renderContext.getTopMargin() + getOffsetY() + getGroupOffsetY(),
                    x + width - 1 + getBaseX() + renderContext.getLeftMargin() + getOffsetX() + getGroupOffsetX(),
                    y + height - 1 + addX + getBaseY() + renderContext.getTopMargin() + getOffsetY() + getGroupOffsetY());
            }
            if (toBackground) {
                ElementRenderer.drawLine(topLevel ? backgroundStream : groupBackgroundStream, bd, patternId, border, horiLine);
            } else {
                ElementRenderer.drawLine(contentStream, bd, patternId, border, horiLine);
            }

        }
    }

}

/*
 * Renders report pages as SVG markup into the shared pageStream. Each element kind is written as
 * SVG fragments at its own coordinates, shifted by the current column and page offsets. Layout
 * state is kept as byte positions in pageStream: restoring a state or discarding a cell truncates
 * the stream, and cell backgrounds are spliced in at the recorded section start so they sit under
 * the cell's content. For the main report, each page opens with the SVG header and a margin
 * translation, and writePage closes these before the page is flushed. Clip path ids come from a
 * counter held by the main renderer. After fetching, watched total-page-count entries are inserted
 * into the stored pages.
 */
package com.inet.report;

import com.inet.font.layout.StyledFontKey;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.lib.list.ObjectList;
import com.inet.lib.util.ColorUtils;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.EncodedPicture;
import com.inet.report.i18n.Msg;
import com.inet.report.layout.BulletPosition;
import com.inet.report.layout.LayoutBullet;
import com.inet.report.layout.LayoutImage;
import com.inet.report.layout.LayoutShape;
import com.inet.report.layout.LayoutText;
import com.inet.report.layout.ListChunk;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.renderer.RenderingHelper;
import com.inet.report.renderer.base.CrossTabRenderElement;
import com.inet.report.renderer.base.LineElementState;
import com.inet.report.renderer.base.RenderCell;
import com.inet.report.renderer.base.RenderElement;
import com.inet.report.renderer.base.StreamPositionState;
import com.inet.report.renderer.crosstab.CrossTabCellRenderer;
import com.inet.report.renderer.crosstab.CrossTabContext;
import com.inet.report.renderer.crosstab.CrossTabLayout;
import com.inet.report.renderer.crosstab.CrossTabModel;
import com.inet.report.renderer.crosstab.CrosstabRenderer;
import com.inet.report.svg.SVGUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * SVG Renderer
 */
class SvgRenderer extends ReportContext<SvgRenderer> implements com.inet.report.renderer.crosstab.CrossTabLayoutFactory {

    /**
     * Background color used by the next fillRect call; renderSubreport sets it from the
     * subreport's border properties just before it fills.
     */
    private int fillColor;

    /** bullet shapes that are drawn after the text of the current element */
    private ArrayList pendingShapes = null;

    /**
     * Lays out and paints text and field elements. It is created in loadReport, so
     * writeTextElement depends on loadReport having run first.
     */
    private transient ElementWriterHelper layoutHelper;

    /**
     * Source of clip path ids. When a main renderer exists, only that renderer's counter is
     * advanced, and finishFetch resets it only for the main report.
     */
    private int clipPathCounter;

    /**
     * The offset of the begin of the section / subsection in the
     * stream.
     */
    private transient int sectionStartOffset;

    /**
     * Create a new <code>SvgRenderer</code>.
     *
     * @param engine {@link Engine} instance to render
     */
    SvgRenderer(Engine engine) {
        // The top-level renderer gets the engine here; the subreport constructor takes its setup
        // from the parent renderer instead.
        initEngine(engine);
    }

    /**
     * Create a new <code>SvgRenderer</code> for subreports.
     *
     * @param parentRenderer SvgRenderer
     */
    private SvgRenderer(SvgRenderer parentRenderer) {
        super(parentRenderer);
    }

    /**
     * Creates a dummy Graphics.
     *
     * @return a Graphics object.
     */
    @Override
    protected Graphics2D createGraphics() {
        // The graphics is bound to the pageStream object current at creation time, so it must be
        // created after any swap of pageStream.
        return new SvgGraphics(pageStream);
    }

    /**
     * Creates a Graphics with the given transformation.
     *
     * @param transform the transformation
     * @return a Graphics object.
     */
    protected Graphics2D createGraphics(AffineTransform transform) {
        return new SvgGraphics(pageStream, transform);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void loadReport() throws ReportException {
        // Runs when the report loads; the helper created here is used by every writeTextElement
        // call.
        layoutHelper = ElementWriterHelper.create(this);
    }

    /**
     * Creates a new data holding object for the SVG renderer.
     */
    @Override
    protected LineElementState createPageState() {
        // The state is only a byte position in pageStream: saveState records it and restoreState
        // truncates back to it.
        return new StreamPositionState();
    }

    /**
     * Hands over the state to the current state.
     */
    @Override
    protected void saveState(LineElementState state) {
        ((StreamPositionState) state).streamPosition = pageStream.size();
    }

    /**
     * Rolls output back by truncating pageStream to the saved length. For example, a saved 500
     * with a current size of 800 drops 300 bytes. A saved 900 with a size of 800 cannot be
     * restored and throws.
     */
    @Override
    protected void restoreState(LineElementState state) {
        StreamPositionState restoreState = (StreamPositionState) state;
        if (restoreState.streamPosition > pageStream.size()) {
            throw new RuntimeException("restore impossible, data lost");
        }
        pageStream.setLength(restoreState.streamPosition);
    }

    /**
     * Returns always true as this renderer can repaint.
     *
     * @return boolean
     */
    @Override
    protected boolean canRestoreState() {
        return true;
    }

    @Override
    protected void beginCell(RenderCell h, int columnIndex) {
        super.beginCell(h, columnIndex);
        // Marks where this cell's output begins, so discardCell can drop it and drawCellBackground
        // can insert its background ahead of it.
        sectionStartOffset = pageStream.size();
    }

    /**
     * Drops everything written since the last beginCell or beginSection; if nothing was written,
     * the stream is left as it is.
     */
    @Override
    protected void discardCell(RenderCell h, boolean lastRow, GroupTreeNode section) throws ReportException {
        if (sectionStartOffset < pageStream.size()) {
            pageStream.setLength(sectionStartOffset);
        }
    }

    @Override
    protected void beginSection(Section section) {
        super.beginSection(section);
        // Shares the one start marker with beginCell, so the most recent begin decides where
        // discards and backgrounds apply.
        sectionStartOffset = pageStream.size();
    }

    /**
     * Create a new renderer for the subreport.
     *
     * @return ReportRenderer
     */
    @Override
    protected ReportContext createChildRenderer() {
        return new SvgRenderer(this);
    }

    /**
     * Writes the paged objects into the stored pages and resets the clip path counter of the main report.
     *
     * @throws ReportException if render failed
     */
    @Override
    protected void finishFetch() throws ReportException {
        // Paged objects are written first. Only the main report then resets the counter, so
        // finishing a subreport does not restart ids the main report is still using.
        writePagedObjects();
        if (isMainReport()) {
            clipPathCounter = 0;
        }
    }

    /**
     * Rewrites stored pages to add watched total-page-count entries. Entries that have an element
     * are grouped by page. Each stored page below getPageCountPlusOne is copied into a fresh
     * stream with the entries written before its last 13 bytes, and the result replaces the stored
     * page. Rewriting mode stays on during the pass, and pageStream is swapped for each page, then
     * restored.
     */
    @SuppressWarnings("unchecked")
    private void writePagedObjects() throws ReportException {
        ObjectList watchedFields = getWatchedFields();
        if (watchedFields == null || watchedFields.isEmpty()) {
            return;
        }
        setRewriting(true);
        Hashtable pages = new Hashtable();
        for (int i = 0; i < watchedFields.size(); i++) {
            TotalPageCountException pcf = (TotalPageCountException)watchedFields.getObjectAt(i);
            // Entries without an element are left out and never written.
            if (pcf.getElement() != null) {
                Integer index = new Integer(pcf.getPage());
                ArrayList pages2 = (ArrayList)pages.get(index);
                if (pages2 == null) {
                    pages2 = new ArrayList();
                    pages.put(index, pages2);
                }
                pages2.add(pcf);
            }
        }
        int pageNo = pageWidth;
        int pageNoLen = pageHeight;
        // One value, derived from this context's pageWidth and pageHeight, is passed unchanged to
        // every entry's write.
        int diff = pageNo - pageNoLen;
        MemoryStream currentStream = pageStream;
        // Pages are visited in Hashtable key order, which is unspecified.
        Enumeration enumeration = pages.keys();
        while (enumeration.hasMoreElements()) {
            Integer index = (Integer)enumeration.nextElement();
            // Only pages already in storage are rewritten: with getPageCountPlusOne of 5, pages up
            // to 4 qualify and entries for page 5 or later are skipped.
            if (getPageCountPlusOne() > index.intValue()) {
                ArrayList pages2 = (ArrayList)pages.get(index);
                byte[] data = getStoredPageData(index);
                // While a page is rebuilt, pageStream is a new buffer holding the stored bytes;
                // the outer stream is put back after the loop.
                pageStream = new MemoryStream();
                // insert the objects before the last 13 bytes of the stored page
                pageStream.write(data, 0, data.length - 13);
                for (int x = 0; x < pages2.size(); x++) {
                    TotalPageCountException pcf = (TotalPageCountException)pages2.get(x);
                    pcf.write(diff);
                }
                pageStream.write(data, data.length - 13, 13);
                replacePage(index.intValue(), pageStream);
            }
        }
        pageStream = currentStream;
        setRewriting(false);
    }

    /**
     * Writes content on top of a new page.
     * <p>
     * Writes the SVG header and, for the main report, starts the margin transformation.
     */
    @Override
    protected void onPageStart() {
        SVGUtils.writePage(pageStream, watermarkStream, isMainReport(), getReportProperties().getPaperWidth(), getReportProperties().getPaperHeight(), pageWidth);
        // Only the main report gets the margin translation; writePage closes it again before the
        // footer.
        if (isMainReport()) {
            beginTransform(AffineTransform.getTranslateInstance(getReportProperties().getMarginLeft(), getReportProperties().getMarginTop()));
        }
    }

    /**
     * Writes a page to the output stream.
     *
     * @param isLastPage ignored
     * @throws ReportException in case of an writing error.
     */
    @Override
    protected void writePage(boolean isLastPage) throws ReportException {
        // Closes the margin transform and then the page opened in onPageStart, in reverse order,
        // before flushing at the current page y.
        if (isMainReport()) {
            endTransform();
            SVGUtils.writePageFooter(pageStream);
        }
        flushPage(pageStream, getCurrentPageY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void drawCellBackground(RenderCell cell, int width, int height) {
        Section section = cell.getSection();
        int backColor = cell.getBackColor();
        // A back color of -1 means no background, so nothing is inserted.
        if (backColor == -1) {
            return;
        }
        int lineStyle = -1;
        MemoryStream s = pageStream;
        // The rectangle is written into a temporary stream because the writer appends. It is then
        // inserted at sectionStartOffset so it lies beneath the content already written for the
        // cell.
        pageStream = new MemoryStream();
        int x = section.getX();
        int y = section.getY();
        SVGUtils.writeRect(pageStream, x, y, width, height, lineStyle, backColor);
        s.insertBytes(sectionStartOffset, pageStream);
        pageStream = s;
    }

    /**
     * @param cell RenderCell
     * @param y int
     */
    @Override
    protected void finishCell(RenderCell cell, int y) {
        // nothing
    }

    /**
     * Renders the text object.
     *
     * @param n RenderElement
     * @param y int
     * @return int
     * @throws ReportException if fails
     */
    @Override
    protected int renderText(Text n, int y) throws ReportException {
        // Text and field elements share writeTextElement.
        return writeTextElement(n, y);
    }

    /**
     * Renders the field object.
     *
     * @param n RenderElement
     * @param y int
     * @return int
     * @throws ReportException if failed
     */
    @Override
    protected int renderField(FieldElement n, int y) throws ReportException {
        return writeTextElement(n, y);
    }

    /**
     * Renders the line object.
     */
    @Override
    protected void drawLine(int x1, int y1, int x2, int y2, Line line, boolean doPaging) {
        boolean horizontal = x1 == x2;
        int lineStyle = line.getLineStyle();
        int lineWidth = line.getLineWidth();
        // Widths below 1 are drawn as 1. The half-width shift uses integer division, so width 3
        // shifts by 1, and by 3 for line style 2.
        if (lineWidth < 1) {
            lineWidth = 1;
        }

        // Make sure it isn't a doubled line
        float offset = lineWidth / 2;
        if (lineStyle == 2) {
            offset = offset * 3;
        }
        // The shift goes to x when x1 equals x2, otherwise to y.
        if (horizontal) {
            x1 = (int)(x1 + offset);
            x2 = (int)(x2 + offset);
        } else {
            y1 = (int)(y1 + offset);
            y2 = (int)(y2 + offset);
        }

        // Compensate for sections
        x1 = x1 + getCurrentColumnY();
        x2 = x2 + getCurrentColumnY();

        int color = line.getForeColor();

        SVGUtils.writeLine(pageStream, x1, y1, x2, y2, lineStyle, lineWidth, color);
    }

    /**
     * Draws the border of the given AbstractLineElement if it is a box.
     */
    @Override
    protected void drawLineElement(int x, int y, int x2, int y2, AbstractLineElement element, boolean doPaging) {
        // Only Box elements produce output. The box is inset by half its line width on each side,
        // so with x 0, x2 100 and width 10, innerX is 5 and the drawn width is 100-5-5 = 90.
        MemoryStream stream = pageStream;
        x = x + getCurrentColumnY();
        x2 = x2 + getCurrentColumnY();
        if (element instanceof Box) {
            Box box = (Box)element;
            int lineWidth = box.getLineWidth();
            int offset = lineWidth / 2;
            int innerX = x + offset;
            int innerY = y + offset;
            int width = x2 - innerX - offset;
            int height = y2 - innerY - offset;

            int lineColor = BorderRenderUtils.getForeColor(box);
            int fillColor = BorderRenderUtils.getBackColor(box);
            int shadowColor = lineColor;
            // The shadow uses the line color at alpha 128; with no line color (-1) the shadow
            // color stays -1.
            if (lineColor != -1) {
                Color j2sColor = ColorUtils.toJavaColor(lineColor);
                shadowColor = ColorUtils.toCcColor(new Color(j2sColor.getRed(), j2sColor.getGreen(), j2sColor.getBlue(), 128));
            }
            int rx = box.getCornerEllipseWidth() / 2;
            int ry = box.getCornerEllipseHeight() / 2;
            int lineStyle = box.getLineStyle();
            // Line style 0 draws no stroke, passed to writeRect as color -1. The shadow color was
            // already taken before this point.
            if (lineStyle == 0) {
                lineColor = -1;
            }
            // The shadow spans the box plus its line width and is written and closed before the
            // rectangle, so it lies underneath it.
            if (box.isDropShadow()) {
                // the drop shadow is written inside the shadow clip
                byte[] clipEnd = SVGUtils.writeShadowClip(stream, nextClipPathId(), x, y, width + lineWidth, height + lineWidth,
                                         box.getCornerEllipseWidth(), box.getCornerEllipseHeight());
                SVGUtils.writeDropShadow(stream, x, y, width + lineWidth, height + lineWidth, shadowColor,
                                         rx, ry);
                stream.write(clipEnd);
            }
            // Style 2 draws two rectangles: an outer stroke-only one, and an inner one inset by
            // twice the line width that carries the fill. Width 10 gives an inset of 20, so a
            // 90-wide box gets a 50-wide inner rectangle, with the radii reduced by 20 and clamped
            // at 0.
            if (lineStyle == 2) {
                int offset2 = lineWidth * 2;
                SVGUtils.writeRect(stream, innerX, innerY, width, height, lineWidth,
                                   1, lineColor, -1, ry, rx);
                int width2 = width - 2 * offset2;
                int height2 = height - 2 * offset2;
                int rx2 = rx - offset2;
                if (rx2 < 0) {
                    rx2 = 0;
                }
                int ry2 = ry - offset2;
                if (ry2 < 0) {
                    ry2 = 0;
                }
                SVGUtils.writeRect(stream, innerX + offset2, innerY + offset2,
                                   width2, height2,
                                   lineWidth,
                                   1, lineColor, fillColor, ry2, rx2);
            } else {
                SVGUtils.writeRect(stream, innerX, innerY, width, height, lineWidth, lineStyle, lineColor, fillColor, ry, rx);
            }
        }
    }

    ////////////////////////////////////////////////////////  PICTURE

    /**
     * Renders a picture element.
     *
     * @param n RenderElemetn
     * @param y no effect.
     * @return int
     */
    @Override
    protected int renderPicture(RenderElement n, int y) {
        Picture picture = (Picture)n.getPictureElement();
        java.awt.Image image = PictureUtil.getImage(picture);
        // The encoded form is stored on the render element before writing.
        n.setEncodedPicture(PictureUtil.getEncodedPicture(picture));
        return writeImageElement(n, image);
    }

    /**
     * Renders a picture stored as blob
     *
     * @param n RenderElement
     * @param y no effect
     * @return int
     * @throws ReportException if an general error occurs
     */
    @Override
    protected int renderBlobPicture(RenderElement n, int y) throws ReportException {
        AbstractPictureElement pictureElement = n.getPictureElement();

        Object blob;
        // A failed field read counts as no data; without a decoder nothing is written and 0 is
        // returned.
        try {
            blob = getReportData().getFieldValue(false, pictureElement.getField());
        } catch (ReportException e) {
            blob = null;
        }
        EncodedPicture decoder = DecoderFactory.getDecoder(blob);
        Image image = null;
        if (decoder == null) {
            return 0;
        }

        // The image is requested at the element size divided by 15. An undecodable blob gets an
        // error image of that size, and the message is logged.
        image = decoder.getImage(pictureElement.getWidth() / 15, pictureElement.getHeight() / 15);
        n.setEncodedPicture(decoder);
        if (image == null) {
            String msg = Msg.getMsg("UnknownBlobData");
            image = DecoderFactory.getErrorImage(msg, pictureElement.getWidth() / 15, pictureElement.getHeight() / 15);
            BaseUtils.error(msg);
        }
        return writeImageElement(n, image);
    }

    /**
     * Writes an image elements to {@link #pageStream}
     *
     * @param n RenderElement
     * @param image Image
     * @return max y
     */
    private int writeImageElement(RenderElement n, Image image) {
        AbstractPictureElement pictureElement = n.getPictureElement();
        MemoryStream stream = pageStream;
        // The stream length is saved so that a failure further down truncates all output for this
        // image, border included.
        int pos = stream.size();
        image = PictureUtil.prepareImage(image, pictureElement);
        Rectangle imageRect = new Rectangle(pictureElement.getX(), pictureElement.getY(), pictureElement.getWidth(), pictureElement.getHeight());
        // The bounds found here are clipped to the element rectangle: bounds at x -30, width 3000,
        // against an element at x 0, width 1500, become x 0, width 1500.
        Rectangle innerBounds = PictureUtil.getImageBounds(n, image, imageRect);

        //crop out the blank space
        innerBounds.setBounds(Math.max(innerBounds.x, imageRect.x), Math.max(innerBounds.y, imageRect.y), Math.min(innerBounds.width, imageRect.width), Math.min(innerBounds.height, imageRect.height));
        image = cropImage(image, imageRect, innerBounds);

        // Both rectangles are moved into page coordinates by the column and page offsets; negative
        // element sizes are clamped to 0.
        innerBounds.x = innerBounds.x + getCurrentColumnY();
        innerBounds.y = innerBounds.y + getCurrentPageY();

        int x = (int)imageRect.getX();
        int y = (int)imageRect.getY();
        int w = (int)imageRect.getWidth();
        int h = (int)imageRect.getHeight();
        // Compensate for sections
        x = x + getCurrentColumnY();
        y = y + getCurrentPageY();
        if (w < 0) {
            w = 0;
        }
        if (h < 0) {
            h = 0;
        }
        imageRect.setBounds(x, y, w, h);

        // enlarge the border area
        x = x - 15;
        // The border box grows by 15 on every side, so an element at x 100, width 200, gets a
        // border starting at 85 and 230 wide.
        y = y - 15;
        w = w + 30;
        h = h + 30;

        try {
            String clipId = nextClipPathId();
            SVGUtils.writeBorderAndShadow(stream, pictureElement, x, y, w, h, BorderRenderUtils.getLineWidth2(pictureElement), clipId);
            // Scaling happens only for images at least 15 in both dimensions, and only when the
            // scaling option is neither 0 nor 6. The target size is the rectangle divided by the
            // rendering factors and by 15.
            if (image != null && imageRect.width >= 15 && imageRect.height >= 15) {
                final boolean scaleToFitNormal = pictureElement.getScalingOption() == 0;
                final boolean scaleToFitDisroport = pictureElement.getScalingOption() == 6;
                if (!scaleToFitNormal && !scaleToFitDisroport) {
                    image = PictureUtil.scaleImage(image, (int)Math.round(imageRect.getWidth() / n.getWidthRenderingFactor() / 15), (int)Math.round(imageRect.getHeight() / n.getHeightRenderingFactor() / 15), RenderingHelper.getHorAlign(pictureElement), PictureUtil.resolveVerAlign(pictureElement));
                }
            }
            if (imageRect.getWidth() > 0 && imageRect.getHeight() > 0 && image != null) {
                Panel observer = new Panel();
                int pixelWidth = (int)innerBounds.getWidth();
                int pixelHeight = (int)innerBounds.getHeight();
                String url = pictureElement.getHyperlinkUrl();
                try {
                    byte[] png = PNGEncoder.getPNGImageData(image);

                    // A null PNG is replaced by an error image placed at imageRect. If encoding
                    // throws, an image with null data is written at the element's position.
                    if (png != null) {
                        SVGUtils.writeImage(stream, png, url, innerBounds);
                    } else {
                        java.awt.Image image2 = DecoderFactory.getErrorImage("Encoding Error", pixelWidth, pixelHeight);
                        SVGUtils.writeImage(stream, PNGEncoder.getPNGImageData(image2, pixelWidth, pixelHeight, observer), url, imageRect);
                    }
                } catch (Throwable e) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug(e);
                    }
                    SVGUtils.writeImage(stream, null, url, pictureElement.getX(), pictureElement.getY(), pixelWidth, pixelHeight);
                }
            }
        } catch (Throwable e) {
            // Any failure records its message on the engine and truncates back to pos, removing
            // the partial image and its border.
            getEngine().setErrorMsg(e.getMessage());
            BaseUtils.printStackTrace(e);
            stream.setLength(pos);
        }
        // Because the page offset cancels out, this is the element's y plus height minus the
        // subreport offset: y 300, height 600 and offset 0 give 900.
        return (int)(imageRect.getY() + imageRect.getHeight()) - getCurrentPageY() - getSubreportOffsetY();
    }

    /**
     * Ids come from the main renderer's counter when there is one, so clip paths in the main
     * report and its subreports get distinct suffixes: clippath_ID_0, clippath_ID_1, and so on.
     */
    private String nextClipPathId() {
        int id;
        if (getMainRenderer() != null) {
            id = ((SvgRenderer)getMainRenderer()).clipPathCounter++;
        } else {
            id = clipPathCounter++;
        }
        return "clippath_ID_" + id;
    }

    ////////////////////////////////////////////////////////// Chart

    /**
     * {@inheritDoc}
     */
    @Override
    protected int renderChart(Chart2 chart) {
        // pos is taken before the border is drawn, so a failing chart draw also removes its
        // border. The subreport offsets are zeroed while drawing and restored afterwards.
        MemoryStream stream = pageStream;
        int pos = stream.size();
        int offX = getSubreportOffsetX();
        int offY = getSubreportOffsetY();
        setSubreportOffsetX(0);
        setSubreportOffsetY(0);
        drawElementBorder(chart);
        try {
            chart.draw(createGraphics());
        } catch (Throwable e) {
            getEngine().setErrorMsg(e.getMessage());
            BaseUtils.printStackTrace(e);
            stream.setLength(pos);
        }
        setSubreportOffsetX(offX);
        setSubreportOffsetY(offY);
        return chart.getY() + chart.getHeight();
    }

    /**
     * @param parentReportContext
     *            {@inheritDoc}
     */
    @Override
    protected void renderSubreport(ReportContext parentReportContext, Subreport subreport, int drawY, boolean layout, byte[] subReportData) throws ReportException {
        // The border and background fill come first. Then comes either the subreport's prepared
        // bytes inside a group translated to its position, or, for on-demand subreports, a text
        // element from createSubreportText.
        MemoryStream stream = pageStream;
        int elementX = subreport.getX();
        int elementY = subreport.getY();
        int width = subreport.getWidth();

        // draw the border
        drawBorder(elementX, elementY, width, drawY, subreport);
        // fill the inner area of the element
        fillColor = BorderRenderUtils.getBackColor(subreport);
        // fillRect reads the fillColor field set on the line above.
        fillRect(elementX, elementY, width, drawY);

        if (!subreport.onDemand) {
            // beginGrouping returns the closing bytes, which are written after the data so the
            // group is closed even when the data is null.
            byte[] data = SVGUtils.beginGrouping(stream, subreport.xPosition + getCurrentColumnY(), subreport.y + getCurrentPageY());
            if (subReportData != null) {
                stream.write(subReportData);
            } else {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("Subreport data is null");
                }
            }
            stream.write(data);
        } else {
            Text text = createSubreportText(subreport);
            renderText(text, drawY);
        }
    }

    private void drawElementBorder(Element element) {
        // The element must implement BorderProperties, or this cast fails.
        drawBorder(element.xPosition, element.y, element.getWidth(), element.getHeight(), (BorderProperties) element);
    }

    /**
     * Draws the border and shadow of the given element.
     */
    @Override
    protected void drawBorder(int x, int y, int w, int h, BorderProperties element) {
        // Moves to page coordinates and widens the area by 15 on each side: with zero offsets, x
        // 100, w 200 becomes x 85, w 230.
        x = x + getCurrentColumnY() - 15;
        y = y + getCurrentPageY() - 15;
        w = w + 30;
        h = h + 30;
        String clipId = nextClipPathId();
        SVGUtils.writeBorderAndShadow(pageStream, element, x, y, w, h, BorderRenderUtils.getLineWidth2(element), clipId);
    }

    /**
     * Draws the layout shape into the SVG stream.
     *
     * @param shape the shape
     * @param x the start x-position in 1/1440 inch
     * @param y the start y-position in 1/1440 inch
     * @param advance the advance
     */
    @Override
    public final void drawShape(LayoutShape shape, int x, int y,
                                           int advance) {
        MemoryStream stream = pageStream;
        // Type 1 is rotated text, 2 writes nothing, 3 is a list label or bullet, and 6 is an
        // image; any other type is ignored.
        switch(shape.getElementType()) {
            case 1:
                writeRotatedText(shape, x, y, advance, stream);
                break;
            case 2:
                writeNoOp(shape);
                break;
            case 3:
                writeLayoutShape(shape, x, y);
                break;
            case 6:
                writeBarcodeImage(shape, x, y, stream);
                break;
            default:
                break;
        }
    }

    private void writeBarcodeImage(LayoutShape shape, int x, int y, MemoryStream stream) {
        LayoutImage ishape = (LayoutImage) shape;
        Image image = ishape.getImage();
        // The shape size is multiplied by 15 for both encoding and placement. An encoding failure
        // still writes an image element, with null data, at the same place.
        int orgHeight = ishape.getHeight()*15;
        int orgWidth = ishape.getWidth()*15;
        byte[] png;
        try {
            png = PNGEncoder.getPNGImageData(
                            image,
                            orgWidth,
                            orgHeight, null);
        } catch (Throwable e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
            png = null;
        }
        SVGUtils.writeImage(stream, png, null, x + getCurrentColumnY(), y + getCurrentPageY(), orgWidth, orgHeight);
    }

    private void writeLayoutShape(LayoutShape shape, int x, int y) {
        writeTextLayout((LayoutBullet) shape, x, y);
    }

    private void writeNoOp(LayoutShape shape) {
        // nothing
    }

    private void writeRotatedText(LayoutShape shape, int x, int y, int advance, MemoryStream stream) {
        int layoutX = x + getCurrentColumnY();
        int layoutY = y + getCurrentPageY();
        // Rotation comes from the current element, not the shape. At 180 degrees the anchor moves
        // right by the shape width, so the flipped text covers the same span.
        int degrees = ReportElementIo.resolveTextRotation((TextProperties) getCurrentElement());
        if (degrees == 180) {
            layoutX = layoutX + shape.getWidth();
        }
        final LayoutText layoutChunk = (LayoutText) shape;
        final StyledFontKey font = layoutChunk.getFont();
        SVGUtils.writeRotateString(stream, layoutChunk.getText(), layoutX, layoutY, degrees, font);
    }

    /**
     * Draws the bullets queued while the text was painted, then clears the queue so each is drawn
     * once. Advance 1 gives a 75-size rectangle; 2 and any other value give a 90-size oval,
     * differing only in the last two color arguments. All are raised by the bullet size.
     */
    private void drawPendingShapes() {
        if (pendingShapes != null) {
            // write everything to the stream
            for (BulletPosition cell : (ArrayList<BulletPosition>) pendingShapes) {
                int x = cell.getX();
                int y = cell.getY();
                LayoutBullet tc = cell.getBullet();
                switch (cell.getAdvance()) {
                    case 1: {
                        //rectangle
                        SVGUtils.writeRect(pageStream, x + getCurrentColumnY(), y - tc.getBulletSize() + getCurrentPageY(),  75, 75, -1, 0);
                        break;
                    }
                    case 2: {
                        //circle
                        SVGUtils.writeOval(pageStream, x + getCurrentColumnY(), y - tc.getBulletSize() + getCurrentPageY(), 90, 90, 0, -1);
                        break;
                    }
                    default: {
                        //circle
                        SVGUtils.writeOval(pageStream, x + getCurrentColumnY(), y - tc.getBulletSize() + getCurrentPageY(), 90, 90, -1, 0);
                        break;
                    }
                }
            }
            pendingShapes = null;
        }
    }

    private void addPendingShape(LayoutBullet shape, int x, int y, int advance) {
        // The queue is created lazily and keeps the order in which bullets were added.
        if (pendingShapes == null) {
            pendingShapes = new ArrayList();
        }
        pendingShapes.add(new BulletPosition(shape, x, y, advance));
    }

    private void writeTextLayout(LayoutBullet layout, int x, int y) {
        // Indexes 5 to 9 are numbered list labels, written at once as text followed by a period
        // and a space. Any other index is queued as a bullet for drawPendingShapes.
        switch (layout.getIndex()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // those should be text
                final StyledFontKey font = layout.getFont();
                String value = ListChunk.formatListNumber(layout.getValue(), layout.getIndex()) + ". ";
                int degrees = ReportElementIo.resolveTextRotation((TextProperties) getCurrentElement());
                if (font != null) {
                    SVGUtils.writeRotateString(pageStream, value, x + getCurrentColumnY(), y + getCurrentPageY(), degrees, font);
                } else {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("There should be a font context.");
                    }
                    // With no font, a fixed SANSSERIF fallback is used and a debug note is logged.
                    SVGUtils.writeRotateString(pageStream, value, x + getCurrentColumnY(), y + getCurrentPageY(), degrees, "SANSSERIF", 0, 180, 0);
                }
                break;
            }
            default: {
                addPendingShape(layout, x, y, layout.getIndex());
            }
        }
    }

    private void fillRect(int x, int y, int width, int height) {
        MemoryStream stream = pageStream;
        int lineStyle = -1;
        // Uses the fillColor field; the x and y values are moved into page coordinates, and width
        // and height are not changed.
        int fillColor = this.fillColor;
        x = x + getCurrentColumnY();
        y = y + getCurrentPageY();
        SVGUtils.writeRect(stream, x, y, width, height, lineStyle, fillColor);
    }

    /**
     * Lays out first; a height of 0 or less writes nothing and returns 0. Otherwise the order is:
     * border, clip group (its closing bytes kept in tail), element area, painted text, queued
     * bullets, then tail, so the bullets fall inside the clip. The result is writeBorder's value.
     */
    int writeTextElement(Element n, int y) throws ReportException {
        MemoryStream stream = pageStream;
        int x = n.getX();
        int elementY = n.getY();
        int width = n.getWidth();
        int height = layoutHelper.layout(n, y, true);
        if (height > 0) {
            final int border = writeBorder(x, elementY, width, height, (BorderProperties) n, stream);
            byte[][] tail = writeClip(stream, n, height);
            beginElement(n);
            drawElementArea(0, 0, width, height, n, stream);
            layoutHelper.paint(n);
            drawPendingShapes();
            SVGUtils.writeBytes(stream, tail);
            return border;
        } else {
            return 0;
        }
    }

    private byte[][] writeClip(MemoryStream stream, Element n, int elementHeight) {
        // The clip uses the laid-out height rather than the element's own height, carries the
        // hyperlink URL, and returns the byte arrays that close it.
        int x = n.getX() + getCurrentColumnY();
        int y = n.getY() + getCurrentPageY();
        int width = n.getWidth();
        int height = elementHeight;
        String url = n.getHyperlinkUrl();
        byte[][] tail = SVGUtils.writeClip(stream, nextClipPathId(), url, x, y, width, height);
        return tail;
    }

    @Override
    protected void renderJavaBean(JavaBean javaBean) {
        MemoryStream stream = pageStream;
        int elementHeight = javaBean.getHeight();
        byte[][] tail = writeClip(stream, javaBean, elementHeight);

        AffineTransform t = null;
        // Inside subreports, beans draw through a transform that scales by 15 and shifts back by
        // the subreport offsets; the main report passes a null transform.
        if (!isMainReport()) {
            t = new AffineTransform(15, 0, 0 , 15 , -getSubreportOffsetX() , -getSubreportOffsetY());
        }
        Graphics2D g = null;
        // For bean classes whose name ends in JMathComponent, create() returns this same graphics,
        // so nested drawing writes into it.
        if (javaBean.getBeanClassName().endsWith("JMathComponent")) {
            g = new SvgGraphics(pageStream, t) {
                @Override
                public Graphics create() {
                    // draw into the same instance
                    return this;
                }
            };
        } else {
            g = new SvgGraphics(pageStream, t);
        }
        // dispose runs even if draw throws; the clip tail is written only after a normal return.
        try {
            javaBean.draw(g);
        } finally {
            g.dispose();
        }
        SVGUtils.writeBytes(stream, tail);
    }

    private void beginTransform(AffineTransform transform) {
        SVGUtils.writeStartTransform(pageStream, transform);
    }

    private void endTransform() {
        SVGUtils.writeEndTransform(pageStream);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    protected boolean usesFieldListeners() {
        return true;
    }

    @Override
    protected int getCurrentColumnY() {
        return super.getCurrentColumnY();
    }

    @Override
    protected int getCurrentPageY() {
        return super.getCurrentPageY();
    }

    @Override
    protected int renderCrossTab(CrossTabRenderElement renderCell, int currentHeight) throws ReportException {
        // This renderer serves as both the render target and the layout factory; the context turns
        // off clipping and buffering and maps values through ValueMapper.
        return new CrosstabRenderer().renderPart(renderCell, currentHeight, this, this, new CrossTabContext() {
            @Override
            public boolean usesClipping() {
                return false;
            }

            @Override
            public boolean usesBuffering() {
                return false;
            }

            @Override
            public int mapValue(int value, boolean flag) {
                return ValueMapper.map(value, flag);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CrossTabLayout createLayout(CrossTab element, CrossTabModel data, CrossTabContext context) {
        // Each crosstab cell is drawn through a GraphicsCrossTabRenderer bound to this renderer.
        return new CrossTabCellRenderer(element, data, new GraphicsCrossTabRenderer(this));
    }
}

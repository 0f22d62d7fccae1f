/*
 * Writes report output as SVG into a ByteWriter, mostly through SvgExporter calls, shifting x by
 * the color field and y by offsetY. Save points and the remembered section start let the renderer
 * roll output back by truncating the writer to an earlier size, so discarded sections and failed
 * pictures or charts leave no bytes behind. Clip path ids come from a counter, and a copy whose
 * parent is an SvgRenderer draws from the parent's counter. At finish, collected records are
 * spliced into each cached page's bytes. drawMode 0 selects the full-document path: background
 * transform, closing group, document end and counter reset.
 */
package com.inet.report;

import com.inet.report.layout.Chunk;
import com.inet.report.layout.ImageItem;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.TextRun;
import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.ImageCodec;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.list.ObjectList;
import com.inet.report.svg.SvgExporter;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.RotatedText;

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
import java.util.Iterator;

final class SvgRenderer extends DocumentContext {
    /**
     * Set only by initLayout and used by drawElementContent, so initLayout must run before text or
     * field elements are drawn; a copy starts with it null.
     */
    private transient LayoutHelper layoutHelper;
    /**
     * Writer size at the latest startSection or beginSection(Section,int); endSection truncates
     * back to it, and beginSection(Section,int,int) inserts the section clip rectangle at this
     * position.
     */
    private transient int savedPosition;
    /**
     * Source of clip path ids, reset to 0 by finish only in drawMode 0; a copy with an SvgRenderer
     * parent increments the parent's counter instead of this one.
     */
    private int clipPathCount;
    /**
     * Labels of kinds outside 5 to 9, queued by drawLabel and drawn and cleared by
     * flushQueuedItems after each element; null when nothing is queued.
     */
    private ArrayList rotatedTexts = null;
    /**
     * Grows with the text of each drawn text chunk and is emptied by chunk type 2.
     */
    String textContent = "";

    @Override
    final Object createGraphics() {
        // Each call returns a new GraphicsContext on the writer current at that moment, so
        // whatever it draws lands in that output.
        return new GraphicsContext(this.writer);
    }

    private SvgRenderer(SvgRenderer svgRenderer) {
        // Only the fields of this class start fresh here: clipPathCount 0, rotatedTexts null,
        // textContent empty and layoutHelper null, so the copy needs initLayout before drawing
        // elements.
        super(svgRenderer);
    }

    SvgRenderer(Engine engine) {
        setEngine(engine);
    }

    @Override
    final void initLayout() throws ReportException {
        this.layoutHelper = LayoutHelper.create(this);
    }

    @Override
    final ReportContext.RendererSavePoint createSavePoint() {
        return new SavePointState();
    }

    @Override
    final void saveState(ReportContext.RendererSavePoint rendererSavePoint) {
        SavePointState savePointState;
        (savePointState = (SavePointState) rendererSavePoint).position = this.writer.size();
    }

    @Override
    final void restoreState(ReportContext.RendererSavePoint rendererSavePoint) {
        SavePointState savePointState;
        // A position past the current size means bytes were already cut away, for example by
        // endSection, so the state cannot be recovered; position 500 with size 300 throws.
        if ((savePointState = (SavePointState) rendererSavePoint).position > this.writer.size()) {
            throw new RuntimeException("restore impossible, data lost");
        }
        this.writer.truncate((savePointState).position);
    }

    @Override
    final boolean isSupported() {
        return true;
    }

    @Override
    final void beginSection(Section section, int i) {
        super.beginSection(section, i);
        this.savedPosition = this.writer.size();
    }

    @Override
    final void endSection(Section section, boolean z) throws ReportException {
        super.endSection(section, z);
        // Drops everything written since the section started; a start of 1200 and size 1850
        // truncates back to 1200, discarding 650 bytes.
        if (this.savedPosition < this.writer.size()) {
            this.writer.truncate(this.savedPosition);
        }
    }

    @Override
    final void startSection(Section section) {
        super.startSection(section);
        this.savedPosition = this.writer.size();
    }

    @Override
    final ReportContext createCopy() {
        return new SvgRenderer(this);
    }

    @Override
    final void finish() {
        // Records are spliced into the cached pages before the clip counter is reset, so they
        // render while the old ids are still counted.
        flushRotatedTexts();
        if (this.drawMode == 0) {
            this.clipPathCount = 0;
        }
    }

    private void flushRotatedTexts() {
        ObjectList records = getRecords();
        if (records == null || records.isEmpty()) {
            return;
        }
        // A null or empty record list returns before the busy flag is raised, so the flag is only
        // set around the splicing work.
        setBusy(true);
        Hashtable hashtable = new Hashtable();
        // Groups the records by page number and skips any record whose content is null.
        for (int i = 0; i < records.size(); i++) {
            CancelException cancelException = (CancelException) records.get(i);
            if ((cancelException).content != null) {
                Integer num = new Integer((cancelException).page);
                ArrayList arrayList = (ArrayList) hashtable.get(num);
                if (arrayList == null) {
                    arrayList = new ArrayList();
                    hashtable.put(num, arrayList);
                }
                arrayList.add(cancelException);
            }
        }
        // Every record is rendered with the same span between the start and end offsets.
        int i2 = this.offsetEnd - this.offsetStart;
        Enumeration keys = hashtable.keys();
        while (keys.hasMoreElements()) {
            Integer num2 = (Integer) keys.nextElement();
            ArrayList arrayList2 = (ArrayList) hashtable.get(num2);
            byte[] bArr = this.byteCache.get(num2.intValue());
            // Each page gets a fresh writer so that each record's render writes into the rebuilt
            // page; after the loop this.writer still refers to the last rebuilt page.
            this.writer = new ByteWriter();
            // the last 13 bytes of the cached page are written again after the inserted records
            this.writer.write(bArr, 0, bArr.length - 13);
            // Needs each cached page to hold at least 13 bytes: a 1000-byte page keeps bytes 0 to
            // 986, then the records, then bytes 987 to 999.
            for (int i3 = 0; i3 < arrayList2.size(); i3++) {
                CancelException cancelException2 = (CancelException) arrayList2.get(i3);
                cancelException2.render(i2);
            }
            this.writer.write(bArr, bArr.length - 13, 13);
            // The rebuilt bytes replace the cached page under the same page number.
            this.byteCache.put(this.writer.toByteArray(), num2.intValue());
        }
        setBusy(false);
    }

    @Override
    final void drawBackground() {
        ByteWriter byteWriter = this.writer;
        ByteWriter byteWriter2 = this.secondaryWriter;
        // Only drawMode 0 writes the translateX/translateY translation as a transform after the
        // background.
        boolean z = this.drawMode == 0;
        SvgExporter.writeBackground(byteWriter, byteWriter2, z, this.pageWidth, this.pageHeight);
        if (z) {
            applyTransform(AffineTransform.getTranslateInstance(this.translateX, this.translateY));
        }
    }

    @Override
    final void finishDrawing() {
        // The group end and document end are written only in drawMode 0, while setTransform with
        // offsetY runs in every mode.
        if (this.drawMode == 0) {
            closeGroup();
            SvgExporter.finishDocument(this.writer);
        }
        setTransform(this.writer, this.offsetY);
    }

    @Override
    final void beginSection(Section section, int i, int i2) {
        // A result of -1 means the section has no clip index; otherwise the rectangle is built in
        // a temporary writer and inserted at savedPosition, so it comes before everything written
        // since the section started.
        int findClipIndex = section.findClipIndex(this);
        if (findClipIndex != -1) {
            ByteWriter byteWriter = this.writer;
            this.writer = new ByteWriter();
            int x = section.getX();
            int y = section.getY();
            SvgExporter.drawBorderRect(this.writer, x, y, i, i2, -1, findClipIndex);
            byteWriter.insert(this.savedPosition, this.writer);
            // The original writer is put back, so later drawing continues on it.
            this.writer = byteWriter;
        }
    }

    @Override
    final void onSectionBorder(Section section, int i) {
    }

    @Override
    final int drawText(Text text, int i) {
        return drawElementContent(text, i);
    }

    @Override
    final int drawFieldElement(FieldElement fieldElement, int i) {
        return drawElementContent(fieldElement, i);
    }

    @Override
    final int drawLine(int i, int i2, int i3, int i4, Line line) {
        // Equal x values mark a vertical line, so the half-width shift goes to x; otherwise it
        // goes to y.
        boolean z = i == i3;
        int lineStyle = line.getLineStyle();
        int lineWidth = line.getLineWidth();
        if (lineWidth < 1) {
            lineWidth = 1;
        }
        // The halving is integer division before conversion: width 3 gives 1.0, and line style 2
        // triples it to 3.0.
        float f = lineWidth / 2;
        if (lineStyle == 2) {
            f *= 3.0f;
        }
        if (z) {
            i = (int) (i + f);
            i3 = (int) (i3 + f);
        } else {
            i2 = (int) (i2 + f);
            i4 = (int) (i4 + f);
        }
        // Only the x ends get the color field offset; the y values are used as passed, without
        // offsetY.
        int i5 = i + this.color;
        int i6 = i3 + this.color;
        int foreColor = line.getForeColor();
        SvgExporter.drawLineShape(this.writer, i5, i2, i6, i4, lineStyle, lineWidth, foreColor);
        return 0;
    }

    @Override
    final int drawBox(int i, int i2, int i3, int i4, Element element) {
        ByteWriter byteWriter = this.writer;
        int i5 = i + this.color;
        int i6 = i3 + this.color;
        if (element instanceof Box) {
            Box box = (Box) element;
            int lineWidth = box.getLineWidth();
            // Half the line width insets the box so the stroke stays inside the element: x 100 to
            // 500 with width 10 gives x 105 and width (500-105)-5 = 390.
            int i7 = lineWidth / 2;
            int i8 = i5 + i7;
            int i9 = i2 + i7;
            int i10 = (i6 - i8) - i7;
            int i11 = (i4 - i9) - i7;
            int fillColor = box.getFillColor(this);
            int backgroundColor = box.getBackgroundColor(this);
            int shadowColor = fillColor;
            // The shadow uses the fill color with alpha 128; a fill of -1 stays -1 for the shadow.
            if (fillColor != -1) {
                Color javaColor = RDC.toJavaColor(fillColor);
                shadowColor = RDC.toCcColor(new Color(javaColor.getRed(), javaColor.getGreen(), javaColor.getBlue(), 128));
            }
            int cornerEllipseWidth = box.getCornerEllipseWidth() / 2;
            int cornerEllipseHeight = box.getCornerEllipseHeight() / 2;
            int lineStyle = box.getLineStyle();
            // Line style 0 clears the fill only after the shadow color was taken, so a drop shadow
            // still uses the original fill.
            if (lineStyle == 0) {
                fillColor = -1;
            }
            // The shadow is enlarged by the line width, and the clip bytes returned by
            // createShadowClip are appended only after the shadow is drawn.
            if (box.isDropShadow()) {
                int i12 = i10 + lineWidth;
                int i13 = i11 + lineWidth;
                byte[] createShadowClip = SvgExporter.createShadowClip(byteWriter, nextClipPathId(), i5, i2, i12, i13, box.getCornerEllipseWidth(), box.getCornerEllipseHeight());
                SvgExporter.drawShadow(byteWriter, i5, i2, i12, i13, shadowColor, cornerEllipseWidth, cornerEllipseHeight);
                byteWriter.write(createShadowClip);
            }
            // Line style 2 draws two nested style 1 boxes: the outer one has no background, the
            // inner one is inset by twice the line width on each side with corner radii reduced by
            // that amount and clamped at 0; with width 4 the inset is 8, so a 390 wide box gives
            // 374.
            if (lineStyle == 2) {
                int i14 = lineWidth * 2;
                SvgExporter.drawRoundedBox(byteWriter, i8, i9, i10, i11, lineWidth, 1, fillColor, -1, cornerEllipseHeight, cornerEllipseWidth);
                int i15 = i10 - (2 * i14);
                int i16 = i11 - (2 * i14);
                int i17 = cornerEllipseWidth - i14;
                if (i17 < 0) {
                    i17 = 0;
                }
                int i18 = cornerEllipseHeight - i14;
                if (i18 < 0) {
                    i18 = 0;
                }
                SvgExporter.drawRoundedBox(byteWriter, i8 + i14, i9 + i14, i15, i16, lineWidth, 1, fillColor, backgroundColor, i18, i17);
            } else {
                SvgExporter.drawRoundedBox(byteWriter, i8, i9, i10, i11, lineWidth, lineStyle, fillColor, backgroundColor, cornerEllipseHeight, cornerEllipseWidth);
            }
        } else if (element instanceof FrameElement) {
            SvgExporter.drawElementClip(byteWriter, i5, i2, i6 - i5, i4 - i2, element, false);
            this.fillColor = element.getBackgroundColor(this);
            drawBorderRect(i5, i2, i6 - i5, i4 - i2);
        }
        return 0;
    }

    @Override
    final int drawPicture(Picture picture) {
        return drawImage(picture, ReportViewerSupport.loadPictureImage(picture, this));
    }

    private int drawImage(AbstractPictureElement abstractPictureElement, Image image) {
        ByteWriter byteWriter = this.writer;
        // The start size lets any failure below truncate away the partial picture output.
        int size = byteWriter.size();
        Image cropPicture = ReportViewerSupport.cropPicture(image, abstractPictureElement);
        Rectangle rectangle = new Rectangle(abstractPictureElement.getX(), abstractPictureElement.getY(), abstractPictureElement.getWidth(), abstractPictureElement.getHeight());
        Rectangle drawSymbolBounds = drawSymbolBounds(abstractPictureElement, cropPicture, rectangle);
        // Each origin takes the larger and each size the smaller value: bounds (-10,0,800,300)
        // against element (0,0,600,300) become (0,0,600,300).
        drawSymbolBounds.setBounds(Math.max(drawSymbolBounds.x, rectangle.x), Math.max(drawSymbolBounds.y, rectangle.y), Math.min(drawSymbolBounds.width, rectangle.width), Math.min(drawSymbolBounds.height, rectangle.height));
        Image cropImageToBounds = cropImageToBounds(cropPicture, rectangle, drawSymbolBounds);
        // Offsets are added only after the image has been cropped to the unshifted bounds.
        drawSymbolBounds.x += this.color;
        drawSymbolBounds.y += this.offsetY;
        int i = (int) rectangle.getX();
        int i2 = (int) rectangle.getY();
        int i3 = (int) rectangle.getWidth();
        int i4 = (int) rectangle.getHeight();
        int i5 = i + this.color;
        int i6 = i2 + this.offsetY;
        // Negative sizes are clamped to 0, which stops the drawing step below.
        int i7 = i3 < 0 ? 0 : i3;
        int i8 = i4 < 0 ? 0 : i4;
        rectangle.setBounds(i5, i6, i7, i8);
        // The clip area reaches 15 beyond every edge, so width and height grow by 30.
        int i9 = i5 - 15;
        int i10 = i6 - 15;
        int i11 = i7 + 30;
        int i12 = i8 + 30;
        try {
            String nextClipPathId = nextClipPathId();
            SvgExporter.beginPictureClip(byteWriter, abstractPictureElement, i9, i10, i11, i12, abstractPictureElement.getClipColor(this), nextClipPathId);
            // A viewport crop runs only for an existing image, a rectangle at least 15 in each
            // dimension, and scaling options other than 0 and 6; the target is the size divided by
            // the scaling factor and by 15, so width 3000 with factor 2.0 gives 100.
            if (cropImageToBounds != null && rectangle.width >= 15 && rectangle.height >= 15) {
                boolean z = abstractPictureElement.getScalingOption() == 0;
                boolean z2 = abstractPictureElement.getScalingOption() == 6;
                if (!z && !z2) {
                    cropImageToBounds = ReportViewerSupport.cropImageToViewport(cropImageToBounds, (int) ((rectangle.getWidth() / abstractPictureElement.getWidthScalingFactor()) / 15.0d), (int) ((rectangle.getHeight() / abstractPictureElement.getHeightScalingFactor()) / 15.0d), abstractPictureElement.getCropX(this), abstractPictureElement.getCropY(this));
                }
            }
            // If encoding returns null, a text image reading "Encoding Error" at the symbol bounds
            // size is drawn over the shifted element rectangle instead of the symbol bounds.
            if (rectangle.getWidth() > 0.0d && rectangle.getHeight() > 0.0d && cropImageToBounds != null) {
                Panel panel = new Panel();
                int width = (int) drawSymbolBounds.getWidth();
                int height = (int) drawSymbolBounds.getHeight();
                String hyperlinkUrl = abstractPictureElement.getHyperlinkUrl();
                try {
                    byte[] encode = ImageEncoder.encode(cropImageToBounds);
                    if (encode != null) {
                        SvgExporter.drawImageData(byteWriter, encode, hyperlinkUrl, drawSymbolBounds);
                    } else {
                        String str = "Encoding Error";
                        SvgExporter.drawImageData(byteWriter, ImageEncoder.encode(ImageCodec.createTextImage("Encoding Error", width, height), width, height, panel), hyperlinkUrl, rectangle);
                    }
                } catch (Throwable th) {
                    // If encoding throws, drawImageData still runs with null bytes at the
                    // element's x and y without offsets.
                    if (ReportViewerSupport.isDetailEnabled()) {
                        ReportViewerSupport.logDebug(th);
                    }
                    SvgExporter.drawImageData(byteWriter, (byte[]) null, hyperlinkUrl, abstractPictureElement.getX(), abstractPictureElement.getY(), width, height);
                }
            }
        } catch (Throwable th2) {
            // Any other failure records its message on the context and truncates the writer to its
            // starting size.
            getContext().setErrorMsg(th2.getMessage());
            ReportViewerSupport.logTrace(th2);
            byteWriter.truncate(size);
        }
        // The rectangle already includes offsetY, so the result is the element bottom less
        // bottomPadding: y 200 and height 300 give 500 minus bottomPadding.
        return (((int) (rectangle.getY() + rectangle.getHeight())) - this.offsetY) - this.bottomPadding;
    }

    private String nextClipPathId() {
        int i;
        // A copy whose parent is an SvgRenderer uses the parent's counter, so ids from parent and
        // child do not repeat; a counter of 4 yields clippath_ID_4 and leaves 5.
        if (getParent() instanceof SvgRenderer) {
            i = ((SvgRenderer) getParent()).clipPathCount;
            ((SvgRenderer) getParent()).clipPathCount++;
        } else {
            i = this.clipPathCount;
            this.clipPathCount++;
        }
        return new StringBuffer().append("clippath_ID_").append(i).toString();
    }

    @Override
    final int drawChart(Chart chart) {
        ByteWriter byteWriter = this.writer;
        int size = byteWriter.size();
        chart.getX();
        chart.getY();
        // The clip is written before drawing, so a failure's truncation removes the clip together
        // with the partial chart.
        applyElementClip(chart);
        try {
            if (chart instanceof ChartExtended) {
                ((ChartExtended) chart).draw((Graphics2D) createGraphics());
            } else {
                chart.draw(this, createGraphics());
            }
        } catch (Throwable th) {
            getContext().setErrorMsg(th.getMessage());
            ReportViewerSupport.logTrace(th);
            byteWriter.truncate(size);
        }
        // Returns the chart bottom without offsetY, whether or not drawing failed.
        return chart.getY() + chart.getHeight();
    }

    @Override
    final int drawDatabasePicture(DatabasePicture databasePicture) {
        Object obj = null;
        try {
            // A ReportException leaves the value null, so the element returns 0 and draws nothing.
            obj = getValue(false, databasePicture.dataField);
        } catch (ReportException e) {
        }
        if (obj == null) {
            return 0;
        }
        Image image = null;
        // Only byte arrays are decoded; any other value leaves the image null when it is handed to
        // drawImage.
        if (obj instanceof byte[]) {
            EncodedImage encodedImage = ImageCodec.decode((byte[]) obj, 0, ((byte[]) obj).length);
            // Bytes that cannot be decoded log a warning and return the element bottom without
            // writing anything.
            if (encodedImage == null) {
                ReportViewerSupport.logWarning("decoder is not created");
                return databasePicture.top + databasePicture.height;
            }
            image = encodedImage.getImage();
        }
        return drawImage(databasePicture, image);
    }

    @Override
    final void drawSubreport(ReportContext reportContext, Subreport subreport, int i, byte[] bArr) {
        ByteWriter byteWriter = this.writer;
        int x = subreport.getX();
        int y = subreport.getY();
        int width = subreport.getWidth();
        // The element clip and border rectangle are written in both cases below.
        beginElementClip(x, y, width, i, subreport);
        this.fillColor = subreport.getBackgroundColor(this);
        drawBorderRect(x, y, width, i);
        // A non-inline subreport has its data written between the clip start and the closing bytes
        // returned by createSubreportClip; null data writes nothing and is only logged when detail
        // is enabled.
        if (!subreport.inline) {
            byte[] createSubreportClip = SvgExporter.createSubreportClip(byteWriter, subreport.left + this.color, subreport.top + this.offsetY);
            if (bArr != null) {
                byteWriter.write(bArr);
            } else if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug("Subreport data is null");
            }
            byteWriter.write(createSubreportClip);
            return;
        }
        // An inline subreport is turned into a Text carrying SVG data with render mode 2 and drawn
        // through the text path.
        Text createSubreportText = createSubreportText(subreport);
        createSubreportText.svgData = buildSvgData("svg", subreport);
        createSubreportText.renderMode = 2;
        drawText(createSubreportText, i);
    }

    private void applyElementClip(Element element) {
        beginElementClip(element.left, element.top, element.width, element.height, element);
    }

    final void beginElementClip(int i, int i2, int i3, int i4, Element element) {
        ByteWriter byteWriter = this.writer;
        int i5 = i + this.color;
        int i6 = i2 + this.offsetY;
        String nextClipPathId = nextClipPathId();
        // Uses the same margin of 15 on each side as picture clips and takes a new clip id.
        SvgExporter.beginPictureClip(byteWriter, element, i5 - 15, i6 - 15, i3 + 30, i4 + 30, element.getClipColor(this), nextClipPathId);
    }

    @Override
    public final void drawLayoutElement(com.inet.report.layout.Chunk chunk, int i, int i2, int i3) {
        ByteWriter byteWriter = this.writer;
        // Type 1 is text, 2 resets the gathered text, 3 is a label and 6 an image; any other type
        // is ignored, and the last argument is not used.
        switch (chunk.getType()) {
            case 1:
                drawTextElement(chunk, i, i2, byteWriter);
                return;
            case 2:
                resetText();
                return;
            case 3:
                drawSymbol(chunk, i, i2);
                return;
            case 6:
                drawImageElement(chunk, i, i2, byteWriter);
                return;
            default:
                return;
        }
    }

    private void drawImageElement(com.inet.report.layout.Chunk chunk, int i, int i2, ByteWriter byteWriter) {
        ImageItem imageItem = (ImageItem) chunk;
        Image image = imageItem.getImage();
        // Both the encoded size and the drawn size are the item size times 15.
        int height = imageItem.getHeight() * 15;
        int width = imageItem.getWidth() * 15;
        byte[] bArr = null;
        try {
            // An encoding failure leaves the bytes null, and drawImageData is still called with
            // them.
            bArr = ImageEncoder.encode(image, width, height, null);
        } catch (Throwable th) {
            if (ReportViewerSupport.isDetailEnabled()) {
                ReportViewerSupport.logDebug(th);
            }
        }
        SvgExporter.drawImageData(byteWriter, bArr, null, i + this.color, i2 + this.offsetY, width, height);
    }

    private void drawSymbol(com.inet.report.layout.Chunk chunk, int i, int i2) {
        drawLabel((LayoutContext) chunk, i, i2);
    }

    private void resetText() {
        this.textContent = "";
    }

    private void drawTextElement(com.inet.report.layout.Chunk chunk, int i, int i2, ByteWriter byteWriter) {
        int i3 = i + this.color;
        int i4 = i2 + this.offsetY;
        // The rotation comes from the current text properties, not from the chunk.
        int rotation = CellUtil.getRotation((TextProperties) getTextProperties());
        if (rotation == 180) {
            // At a rotation of 180 the x is moved to the right edge of the chunk.
            i3 = i3 + chunk.getWidth();
        }
        LayoutTextItem layoutTextItem = (LayoutTextItem) chunk;
        TextRun textRun = layoutTextItem.getTextRun();
        String text = layoutTextItem.getText();
        SvgExporter.drawText(byteWriter, text, i3, i4, rotation, textRun);
        this.textContent = new StringBuffer().append(this.textContent).append(text).toString();
    }

    private void flushQueuedItems() {
        // Color is set to black during the loop and restored afterwards; each item sits at its y
        // minus the layout baseline, and the orientation is the label kind that drawLabel queued.
        if (this.rotatedTexts != null) {
            Color color = getColor();
            setColor(new Color(0, 0, 0));
            Iterator it = this.rotatedTexts.iterator();
            while (it.hasNext()) {
                RotatedText rotatedText = (RotatedText) it.next();
                int x = rotatedText.getX();
                int y = rotatedText.getY();
                LayoutContext layout = rotatedText.getLayout();
                switch (rotatedText.getOrientation()) {
                    case 1:
                        // Kind 1 draws a 75 by 75 border rectangle, kind 2 a filled 90 by 90 one,
                        // and any other kind the 90 by 90 shape from drawBoxShape.
                        drawBorderRect(x, y - layout.getBaseline(), 75, 75);
                        break;
                    case 2:
                        drawFilledRect(x, y - layout.getBaseline(), 90, 90);
                        break;
                    default:
                        drawBoxShape(x, y - layout.getBaseline(), 90, 90);
                        break;
                }
            }
            this.rotatedTexts = null;
            setColor(color);
        }
    }

    private void queueRotatedItem(LayoutContext layoutContext, int i, int i2, int i3) {
        if (this.rotatedTexts == null) {
            this.rotatedTexts = new ArrayList();
        }
        this.rotatedTexts.add(new RotatedText(layoutContext, i, i2, i3));
    }

    private void drawLabel(LayoutContext layoutContext, int i, int i2) {
        // Kinds 5 to 9 are drawn at once as the formatted number followed by ". "; any other kind
        // is queued and drawn after the element's content.
        switch (layoutContext.getKind()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                TextRun textRun = layoutContext.getTextRun();
                String formatPageNumber = ReportViewerSupport.formatPageNumber(layoutContext.getNumber(), layoutContext.getKind());
                String stringBuffer = new StringBuffer().append(formatPageNumber).append(". ").toString();
                int rotation = CellUtil.getRotation((TextProperties) getTextProperties());
                if (textRun != null) {
                    SvgExporter.drawText(this.writer, stringBuffer, i + this.color, i2 + this.offsetY, rotation, textRun);
                    return;
                } else {
                    if (ReportViewerSupport.isDetailEnabled()) {
                        ReportViewerSupport.logDebug("There should be a font context.");
                    }
                    // Without a text run, a fixed SANSSERIF setting is used for the label.
                    SvgExporter.drawText(this.writer, stringBuffer, i + this.color, i2 + this.offsetY, rotation, "SANSSERIF", 0, 180, 0);
                    return;
                }
            default:
                queueRotatedItem(layoutContext, i, i2, layoutContext.getKind());
                return;
        }
    }

    private void drawBorderRect(int i, int i2, int i3, int i4) {
        ByteWriter byteWriter = this.writer;
        int i5 = this.fillColor;
        // Uses the fillColor field as the last color argument, with -1 in the other color slot.
        SvgExporter.drawBorderRect(byteWriter, i + this.color, i2 + this.offsetY, i3, i4, -1, i5);
    }

    private void drawFilledRect(int i, int i2, int i3, int i4) {
        ByteWriter byteWriter = this.writer;
        int i5 = this.fillColor;
        SvgExporter.drawFilledRect(byteWriter, i + this.color, i2 + this.offsetY, i3, i4, i5, -1);
    }

    private void drawBoxShape(int i, int i2, int i3, int i4) {
        ByteWriter byteWriter = this.writer;
        int i5 = this.fillColor;
        // Same geometry as drawFilledRect, but the fillColor field goes in the other color slot.
        SvgExporter.drawFilledRect(byteWriter, i + this.color, i2 + this.offsetY, i3, i4, -1, i5);
    }

    private int drawElementContent(Element element, int i) {
        ByteWriter byteWriter = this.writer;
        int x = element.getX();
        int y = element.getY();
        int width = element.getWidth();
        // The layout helper returns the laid-out height; zero or less returns 0 with nothing
        // written.
        int layoutElement = this.layoutHelper.layoutElement(element, i, true, element.getPadding(this));
        if (layoutElement <= 0) {
            return 0;
        }
        drawElementBackground(x, y, width, layoutElement, element, byteWriter);
        // Hyperlink segments are created before the content, taking a clip id, and their closing
        // part is written last by writeSegments.
        byte[][] createHyperlinkData = createHyperlinkData(byteWriter, element, layoutElement);
        prepareElement(element);
        drawSectionClip(0, 0, width, layoutElement, element, byteWriter);
        this.layoutHelper.resetElement(element);
        // Labels queued while the element was laid out are drawn before the closing segments.
        flushQueuedItems();
        SvgExporter.writeSegments(byteWriter, createHyperlinkData);
        // Returns the element bottom without offsetY.
        return y + layoutElement;
    }

    private byte[][] createHyperlinkData(ByteWriter byteWriter, Element element, int i) {
        int x = element.getX() + this.color;
        int y = element.getY() + this.offsetY;
        int width = element.getWidth();
        String str = null;
        // The URL is passed only when the hyperlink type is not 0; otherwise it stays null.
        if (element.getHyperlinkType() != 0) {
            str = element.getHyperlinkUrl();
        }
        return SvgExporter.createSegments(byteWriter, nextClipPathId(), str, x, y, width, i);
    }

    @Override
    final void drawBean(JavaBean javaBean) {
        ByteWriter byteWriter = this.writer;
        byte[][] createHyperlinkData = createHyperlinkData(byteWriter, javaBean, javaBean.getHeight());
        AffineTransform affineTransform = null;
        // Outside drawMode 0 the bean draws through a transform that scales by 15 and translates
        // by the negative bean location; in mode 0 the transform stays null.
        if (this.drawMode != 0) {
            affineTransform = new AffineTransform(15.0d, 0.0d, 0.0d, 15.0d, -javaBean.location.x, -javaBean.location.y);
        }
        // For JMathComponent beans, create returns the same context, so sub-graphics draw into it
        // with the same transform; dispose runs even if paint throws.
        GraphicsContext graphicsContext = javaBean.getBeanClassName().endsWith("JMathComponent") ? new GraphicsContext(this.writer, affineTransform) {
            public final Graphics create() {
                return this;
            }
        } : new GraphicsContext(this.writer, affineTransform);
        try {
            javaBean.paint(graphicsContext);
        } finally {
            graphicsContext.dispose();
        }
        SvgExporter.writeSegments(byteWriter, createHyperlinkData);
    }

    private void applyTransform(AffineTransform affineTransform) {
        ByteWriter byteWriter = this.writer;
        SvgExporter.setTransform(byteWriter, affineTransform);
    }

    private void closeGroup() {
        ByteWriter byteWriter = this.writer;
        SvgExporter.endGroup(byteWriter);
    }
}

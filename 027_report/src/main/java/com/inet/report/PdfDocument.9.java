package com.inet.report;

import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.ObjectCache;
import com.inet.report.layout.ScaledFont;
import com.inet.report.layout.TextRun;
import com.inet.report.util.ByteWriter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.awt.image.ColorModel;
import java.io.Serializable;
import java.util.HashMap;

public final class PdfDocument extends DocumentContext {
    static final byte[] blockBeginBytes;

    static final byte[] blockEndBytes;

    transient PdfObject canvas;

    private static final byte[] clipEvenOddBytes;

    private static final byte[] clipOperatorBytes;

    boolean encrypted = false;

    private int clipDepth2 = -1;

    private int lastColorId = -1;

    private int lastBorderStyle = -1;

    private int lastImageId = -1;

    private int offsetX;

    private int offsetY;

    transient PDFElement currentElement2;

    private transient PdfObject bookmarkObj;

    transient PdfObject contentObj;

    private transient PdfObject resourceObj;

    transient ObjectCache layoutContext;

    transient PdfFont currentFont;

    long fontNameHash;

    private String ownerPassword;

    private boolean clipFlag;

    GraphicsState graphicsState;

    GraphicsState savedGraphicsState;

    private int objectTotal;

    private int markedStackDepth;

    private int minStackDepth;

    private int byteCounter;

    private final class GraphicsState {
        BasicStroke stroke;

        Paint strokePaint;

        int strokeAlpha = 255;

        Paint fillPaint;

        int fillAlpha = 255;

        Composite composite = AlphaComposite.SrcOver;

        int strokeColorState = -1;

        int fillColorState = -1;

        int lineWidthState = 0;

        int lineCapState = 20;

        private final PdfDocument owner = PdfDocument.this;

        private GraphicsState() {
        }

        /**
         * Copies the owner's four cached line and colour values into this snapshot.
         */
        private void loadFromWriter() {
            this.strokeColorState = PdfDocument.strokeStateOf(this.owner);
            this.fillColorState = PdfDocument.fillStateOf(this.owner);
            this.lineWidthState = PdfDocument.lineWidthStateOf(this.owner);
            this.lineCapState = PdfDocument.lineCapStateOf(this.owner);
        }

        /**
         * Writes the snapshot back into the owner's cache and then clears it, so each snapshot is
         * applied once. The owner's cache must match what the viewer holds after Q, or cached
         * colour ops would be skipped wrongly.
         */
        private void saveToWriter() {
            PdfDocument.setStrokeState(this.owner, this.strokeColorState);
            PdfDocument.setFillState(this.owner, this.fillColorState);
            PdfDocument.setLineWidthState(this.owner, this.lineWidthState);
            PdfDocument.setLineCapState(this.owner, this.lineCapState);
            resetLineState();
        }

        private void resetLineState() {
            this.strokeColorState = -1;
            this.fillColorState = -1;
            this.lineWidthState = 0;
            this.lineCapState = -1;
        }

        private void resetPaintFields() {
            this.stroke = null;
            this.strokePaint = null;
            this.strokeAlpha = 255;
            this.fillPaint = null;
            this.fillAlpha = 255;
            this.composite = AlphaComposite.SrcOver;
        }

        static void clearPaint(GraphicsState grState) {
            grState.resetPaintFields();
        }

        static void loadState(GraphicsState grState) {
            grState.loadFromWriter();
        }

        static void saveState(GraphicsState grState) {
            grState.saveToWriter();
        }
    }

    static final class RendererPDFSavePoint extends ReportContext.RendererSavePoint {
        CancelException cancel;

        PdfFont font;

        int fontSize;

        FontMetrics fontMetrics;

        int strokeColor;

        int fillColor;

        int lineWidth;

        int lineCap;

        int offsetX;

        int offsetY;

        int stackDepth;

        int markedStackDepth;

        int minStackDepth;

        int stateDepth;

        PdfDocument.GraphicsState graphicsState;

        int positionX;

        int positionY;

        int lineHeight;

        PdfDocument.GraphicsState savedGraphicsState;
    }

    final class PDFElement implements Serializable {
        int type;

        ByteWriter buffer;

        boolean closed = false;

        boolean written = false;

        boolean pendingFlush = false;

        private final PdfDocument owner = PdfDocument.this;


        /**
         * Any pending bytes in source are moved into this element and source is emptied. A restore
         * is owed only when such bytes existed.
         */
        PDFElement(int elementType, ByteWriter source) {
            this(elementType, false, source);
        }

        PDFElement(int elementType, boolean useCanvas, ByteWriter source) {
            this(elementType, useCanvas, source, true);
        }

        PDFElement(int elementType, boolean useCanvas, ByteWriter source, boolean pendingFlush) {
            if (elementType <= 7 || elementType > 0) {
                this.type = elementType;
            } else {
                ReportLogger.error("error : Unknown element type: " + elementType);
                this.type = 0;
            }
            this.buffer = new ByteWriter();
            if (source != null && source.size() != 0) {
                source.writeTo(this.buffer);
                this.pendingFlush = pendingFlush;
                source.setSize(0);
            }
            // Block elements (types 1 and 2) open a block and forget the current font, so the next
            // text inside selects its font again.
            if (isBlockElement()) {
                this.buffer.write(PdfDocument.blockBeginBytes);
                PdfDocument.this.prepareAndFetchData2();
                PdfDocument.this.currentFont = null;
            }
            if (useCanvas) {
                if (PdfDocument.this.canvas != null) {
                    PdfDocument.this.canvas.addElement(this);
                }
            } else if (PdfDocument.this.contentObj != null) {
                PdfDocument.this.contentObj.addElement(this);
            }
        }

        /**
         * Writes the buffer at most once, closing it first.
         */
        final void writeTo(ByteWriter h1) {
            if (this.written) {
                return;
            }
            close();
            this.buffer.writeTo(h1);
            this.written = true;
        }

        /**
         * Idempotent. It ends a block and downgrades it to type 0, writes the owed restore, and
         * detaches itself as the current element so later writes open a new one.
         */
        final void close() {
            if (this.closed) {
                return;
            }
            switch (this.type) {
            case 1:
            case 2:
                this.buffer.write(PdfDocument.blockEndBytes);
                this.owner.currentFont = null;
                this.type = 0;
                break;
            }
            if (this.pendingFlush) {
                this.owner.writeRestoreState(this.buffer);
                this.pendingFlush = false;
            }
            this.owner.currentElement2 = null;
            this.closed = true;
        }

        final boolean isBlockElement() {
            switch (this.type) {
            case 1:
            case 2:
                return true;
            }
            return false;
        }
    }

    static boolean globalOption = true;

    boolean compressStreams = true;

    private transient PdfObject encryptObj;

    final ByteWriter compressBuffer = new ByteWriter();

    boolean groupTreeVisible = true;

    static final byte[] endObjectBytes = ReportLogger.toBytes(">>\nendobj\n");

    private PdfEncryption encryption;

    private HashMap imageObjects;

    static final byte[] emptyArrayBytes = ReportLogger.toBytes(" [ ] ");

    private static final byte[] saveState;

    private static final byte[] restoreState;

    private static final byte[] bitsAndColorSpaceKey;

    private static final byte[] borderAnnotText;

    private static final byte[] dictionaryKeyBytes;

    private String currentPageName;

    static int strokeStateOf(PdfDocument doc) {
        return doc.lastColorId;
    }

    static int fillStateOf(PdfDocument doc) {
        return doc.clipDepth2;
    }

    static int lineWidthStateOf(PdfDocument doc) {
        return doc.lastBorderStyle;
    }

    static int lineCapStateOf(PdfDocument doc) {
        return doc.lastImageId;
    }

    static int setStrokeState(PdfDocument doc, int val) {
        doc.lastColorId = val;
        return val;
    }

    static int setFillState(PdfDocument doc, int val) {
        doc.clipDepth2 = val;
        return val;
    }

    static int setLineWidthState(PdfDocument doc, int val) {
        doc.lastBorderStyle = val;
        return val;
    }

    static int setLineCapState(PdfDocument doc, int val) {
        doc.lastImageId = val;
        return val;
    }

    // A subreport delegates its graphics stack to the root document.
    private int getStackDepth() {
        if (subreportLevel != 0) {
            return ((PdfDocument)getRootDocument()).getStackDepth();
        }
        return objectTotal;
    }

    private void setStackDepth(int depth) {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).setStackDepth(depth);
        } else {
            objectTotal = depth;
        }
    }

    private void markStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).markStackDepth();
        } else {
            markedStackDepth = getStackDepth();
        }
    }

    /**
     * Emits one restore per level above the marked depth, then lowers the minimum so it never
     * exceeds the current depth.
     */
    private void restoreStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).restoreStackDepth();
            return;
        }
        if (objectTotal > markedStackDepth) {
            ByteWriter h1 = clearGroupElements(7);
            while (objectTotal > markedStackDepth) {
                writeRestoreState(h1);
                popStack();
            }
            clampMinStackDepth();
        }
    }

    private void pushStack() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).pushStack();
        } else {
            objectTotal++;
        }
    }

    /**
     * Returns false once the depth has gone below zero, after logging a warning.
     */
    private boolean popStack() {
        if (subreportLevel != 0) {
            return ((PdfDocument)getRootDocument()).popStack();
        }
        objectTotal--;
        checkStackNotNegative();
        return objectTotal >= 0;
    }

    private int getMinStackDepth() {
        if (subreportLevel != 0) {
            return ((PdfDocument)getRootDocument()).getMinStackDepth();
        }
        return minStackDepth;
    }

    private void markMinStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).markMinStackDepth();
        } else {
            minStackDepth = objectTotal;
        }
    }

    private void clampMinStackDepth() {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).clampMinStackDepth();
        } else if (minStackDepth > objectTotal) {
            minStackDepth = objectTotal;
        }
    }

    /**
     * Closes and reopens every level from the current depth down to the minimum. For example,
     * depth 3 with minimum 2 writes two restores and then two saves. Returns false when either
     * depth is zero or below, or when the minimum is above the current depth.
     */
    final boolean endStateBlocks(ByteWriter h) {
        int n = getStackDepth();
        int tmp = getMinStackDepth();
        if (n <= 0 || tmp <= 0) {
            return false;
        }
        for (int i1 = n; i1 >= tmp; i1--) {
            writeRestoreState(h);
        }
        for (int i1 = n; i1 >= tmp; i1--) {
            writeSaveState(h);
        }
        if (n >= tmp) {
            GraphicsState.clearPaint(graphicsState);
            return true;
        }
        return false;
    }

    /**
     * Unwinds every open level and drops the paint state, so the next drawing starts from
     * defaults.
     */
    private void resetGraphicsStates() {
        if (getStackDepth() == 0) {
            return;
        }
        ByteWriter h1 = clearGroupElements(7);
        while (getStackDepth() > 0) {
            writeRestoreState(h1);
            popStack();
        }
        graphicsState = null;
    }

    /**
     * Opens a base saved state and makes it the minimum depth that endStateBlocks rebuilds down
     * to.
     */
    final void closeGraphicsState(ByteWriter h) {
        writeSaveState(h);
        pushStack();
        markMinStackDepth();
        ensureSavedState();
    }

    private void ensureSavedState() {
        if (graphicsState == null) {
            graphicsState = new GraphicsState();
        }
    }

    private void ensureCurrentState() {
        if (savedGraphicsState == null) {
            savedGraphicsState = new GraphicsState();
        }
    }

    /**
     * The base state is opened only once, while no minimum depth has been set.
     */
    final void canUseReserve() {
        if (getMinStackDepth() == 0) {
            closeGraphicsState(clearGroupElements(7));
        }
    }

    /**
     * Items before startIndex are kept. Image items from startIndex on are also dropped from the
     * image cache and released. startIndex must not exceed the item count.
     */
    private void removeObjectsFrom(int startIndex) {
        int count = resourceObj.items.size();
        for (int i1 = startIndex; i1 < count; i1++) {
            PdfObject obj = (PdfObject)resourceObj.getItem(i1);
            int typeId = ((Integer)obj.getValue(1)).intValue();
            if (typeId == 1) {
                Object imgHandle = obj.getValue(2);
                if (imgHandle != null) {
                    imageObjects.remove(imgHandle);
                }
                obj.release();
            }
        }
        resourceObj.items.setSize(startIndex);
    }

    // Writes the RGB bytes into rgbBuf and returns the alpha mask, or null if all pixels are opaque.
    static byte[] splitRgbAndAlpha(int width, int height, int[] pixels, ColorModel cm, byte[] rgbBuf) {
        boolean hasAlpha = cm.hasAlpha();
        int transp = cm.getTransparency();
        // Transparency value 1 is OPAQUE, so an opaque model with alpha still skips the mask.
        boolean hasColorKey = (hasAlpha && transp != 1);
        byte[] alphaBuf = new byte[width * height];
        boolean hasVisibleAlpha = false;
        int idx = 0;
        for (int i1 = 0; i1 < pixels.length; i1++) {
            if (hasColorKey) {
                int alpha = cm.getAlpha(pixels[i1]);
                alphaBuf[i1] = (byte)(alpha & 0xFF);
                // Byte -1 is alpha 255. The mask is kept only if at least one pixel is not fully
                // opaque.
                if (!hasVisibleAlpha && alphaBuf[i1] != -1) {
                    hasVisibleAlpha = true;
                }
                // A fully transparent pixel with black RGB is rewritten to -1 in the caller's
                // array, so it lands in rgbBuf as white. The pixels array is changed in place.
                if (alphaBuf[i1] == 0 && (pixels[i1] & 0xFFFFFF) == 0) {
                    pixels[i1] = -1;
                }
            }
            rgbBuf[idx++] = (byte)(pixels[i1] >> 16 & 0xFF);
            rgbBuf[idx++] = (byte)(pixels[i1] >> 8 & 0xFF);
            rgbBuf[idx++] = (byte)(pixels[i1] & 0xFF);
        }
        if (!hasVisibleAlpha) {
            alphaBuf = null;
        }
        return alphaBuf;
    }

    final byte[] writeStream(ByteWriter h1, ByteWriter h2, int i1, int i2, boolean clipOnly) {
        return writeStreamBytes(h1, h2.toByteArray(), h2.size(), i1, i2, clipOnly);
    }

    /**
     * When compressing, only the compressed bytes are encrypted and written. compressBuffer is
     * reset so it can be reused. With a null writer, only the processed bytes are returned.
     */
    final byte[] writeStreamBytes(ByteWriter h, byte[] src, int srcLen, int objNum, int gen, boolean clipOnly) {
        if (compressStreams) {
            if (h != null) {
                if (clipOnly) {
                    h.write(PdfObject.compressedStreamHeader);
                } else {
                    h.write(PdfObject.compressedStreamHeaderAlt);
                }
            }
            compressAndWrite(src, srcLen);
            srcLen = (src = compressBuffer.toByteArray()).length;
            compressBuffer.reset();
        } else if (h != null) {
            if (clipOnly) {
                h.write(clipEvenOddBytes);
            } else {
                h.write(clipOperatorBytes);
            }
        }
        if (encrypted) {
            src = encryption.encrypt(src, srcLen, objNum, gen);
        }
        if (h != null) {
            // The length is taken after compression and encryption, because the stream header must
            // match the bytes actually written.
            h.writeInt(src.length);
            h.write(PdfObject.streamStart);
            h.write(src);
            h.write(PdfObject.streamEnd);
        }
        return src;
    }

    /**
     * Only the root document may write these. Encrypted text is written as hex, and plain text is
     * escaped.
     */
    final void writeEncodedBytes(byte[] text, ByteWriter decl, PdfObject element, int fontObjNum) {
        if (subreportLevel != 0) {
            ReportLogger.error("subreport writes encoded strings");
            return;
        }
        int objNum = element.objectNumber;
        if (encrypted) {
            text = encryption.encrypt(text, text.length, objNum, fontObjNum);
            decl.write(PdfEncryption.toHexString(text, text.length));
        } else {
            writeEscapedBytes(text, decl);
        }
    }

    private void initEncryption() {
        if (encryption != null) {
            encryptObj = createObject(32, null, false, 0);
            encryption.writeEncryptDict(encryptObj.content);
        }
    }

    private int readPermissions() {
        if (getEngine() == null) {
            ReportLogger.info((Object)"no engine: default permissions will be set");
            return defaultPermissions();
        }
        boolean allowCopy = true;
        boolean allowPrint = true;
        Object o = null;
        try {
            ReportProperties props = getEngine().getReportProperties();
            groupTreeVisible = props.isGroupTreeVisible();
            allowCopy = props.isClipboardEnabled();
            allowPrint = props.isPrintingEnabled();
            // Any restriction, or an owner password, turns on encryption, because the permission
            // flags only have effect in an encrypted document.
            if (!allowCopy || !allowPrint) {
                encrypted = true;
            } else if (ownerPassword != null) {
                encrypted = true;
            }
        } catch (Throwable th) {
            ReportLogger.error("can not read document properties: " + th.getMessage());
        }
        // Print also grants the high-resolution flag, and copy also grants the fill flag. If
        // reading the properties throws, both stay true and only the encryption flag is left
        // unchanged.
        return buildPermissionFlags(allowPrint, allowCopy, allowPrint, allowCopy, false, false, false, false);
    }

    private int defaultPermissions() {
        return buildPermissionFlags(true, true, true, true, false, false, true, false);
    }

    // Builds the permission bit field of the PDF encryption dictionary.
    private static int buildPermissionFlags(boolean print, boolean clipboard, boolean highRes, boolean fill, boolean lowRes, boolean modify, boolean extend, boolean annotations) {
        // Every flag below is a bit that is clear in the base value, so each OR adds exactly its
        // amount. For example, print plus clipboard gives -3900 | 0x10 = -3884.
        int flags = -3904;
        if (print) {
            flags = -3900;
        }
        if (clipboard) {
            flags |= 0x10;
        }
        if (highRes) {
            flags |= 0x800;
        }
        if (fill) {
            flags |= 0x200;
        }
        if (lowRes) {
            flags |= 0x8;
        }
        if (modify) {
            flags |= 0x20;
        }
        if (extend) {
            flags |= 0x100;
        }
        if (annotations) {
            flags |= 0x400;
        }
        return flags;
    }

    /**
     * Widths up to 30 give unit 1. Above that the result is (width + 10) / 20, so 31 gives 2 and
     * 50 gives 3.
     */
    private static int computeDashScale(int lineWidthPoints) {
        int unit = 1;
        if (lineWidthPoints > 30) {
            unit = (lineWidthPoints + 10) / 20;
        }
        return unit;
    }

    /**
     * Composes two 6-element affine matrices [a b c d e f], applying m1 first and m2 second.
     */
    private static double[] multiplyMatrix(double[] m1, double[] m2) {
        double[] result = new double[6];
        result[0] = m1[0] * m2[0] + m1[1] * m2[2];
        result[1] = m1[0] * m2[1] + m1[1] * m2[3];
        result[2] = m1[2] * m2[0] + m1[3] * m2[2];
        result[3] = m1[2] * m2[1] + m1[3] * m2[3];
        result[4] = m1[4] * m2[0] + m1[5] * m2[2] + m2[4];
        result[5] = m1[4] * m2[1] + m1[5] * m2[3] + m2[5];
        return result;
    }

    final void writeSaveState(ByteWriter h) {
        h.write(saveState);
        incrementStateDepth();
        ensureCurrentState();
        // Only one snapshot slot exists, so a nested save overwrites the values taken by the outer
        // one.
        GraphicsState.loadState(savedGraphicsState);
    }

    final void writeRestoreState(ByteWriter h) {
        h.write(restoreState);
        decrementStateDepth();
        GraphicsState.saveState(savedGraphicsState);
        checkStackNotNegative();
    }

    /**
     * Clamped at zero, so extra restores do not drive the counter negative.
     */
    private void decrementStateDepth() {
        if (subreportLevel == 0) {
            if (byteCounter > 0) {
                byteCounter--;
            }
        } else {
            ((PdfDocument)getRootDocument()).decrementStateDepth();
        }
    }

    private void incrementStateDepth() {
        if (subreportLevel == 0) {
            byteCounter++;
        } else {
            ((PdfDocument)getRootDocument()).incrementStateDepth();
        }
    }

    private void writeDashedStyle(int lineWidthPoints, ByteWriter h1) {
        int unit = computeDashScale(lineWidthPoints);
        h1.write(91);
        // For example, width 50 gives unit 3, which writes "[15 15]0 d".
        h1.writeInt(5 * unit);
        h1.write(32);
        h1.writeInt(5 * unit);
        h1.write(ReportLogger.toBytes("]0 d\n"));
    }

    private void writeDottedStyle(int lineWidthPoints, ByteWriter h1) {
        int unit = computeDashScale(lineWidthPoints);
        h1.write(91);
        h1.writeInt(1 * unit);
        h1.write(32);
        h1.writeInt(1 * unit);
        h1.write(ReportLogger.toBytes("]0 d\n"));
    }

    /**
     * The y operand is pdfY minus height, since "re" takes the lower-left corner. "W n" sets the
     * clip without painting.
     */
    private void writeClipRect(int x, int y, int width, int height, ByteWriter h1) {
        int realY = y + currentY + offsetY + formatWithMultipleColumns;
        int realX = x + columnOffset + offsetX + labelName;
        int pdfY = toPdfX(realY);
        h1.writeCoordinate(realX);
        h1.write(32);
        h1.writeCoordinate(pdfY - height);
        h1.write(32);
        h1.writeCoordinate(width);
        h1.write(32);
        h1.writeCoordinate(height);
        h1.write(32);
        h1.write(ReportLogger.toBytes("re W n\n"));
    }

    private void checkStackNotNegative() {
        if (objectTotal < 0) {
            ReportLogger.warning("pdf export: stack level: " + objectTotal);
        }
    }

    final void sortAndGroup(boolean sort) {
        if (subreportLevel != 0) {
            ((PdfDocument)getRootDocument()).sortAndGroup(sort);
        } else {
            clipFlag = sort;
        }
    }

    /**
     * Scaled fonts are always accepted. Otherwise the text's name hash is cached in fontNameHash
     * as a side effect, and the text must match the font's hash and be displayable by it.
     */
    final boolean accepts(String text, TextRun run) {
        FontDescriptor fd = run.getFont();
        if (fd instanceof ScaledFont) {
            return true;
        }
        PdfFont iter = getFont(fd);
        fontNameHash = PdfFont.hashName(text, "");
        return fontNameHash == iter.nameHash && iter.canDisplay(text);
    }

    private void writeSignatureFields() {
        if (bookmarkObj != null) {
            int fieldCount = bookmarkObj.getItemCount();
            for (int i1 = 0; i1 < fieldCount; i1++) {
                PdfObject sigField = (PdfObject)bookmarkObj.getItem(i1);
                writeSignatureField(sigField);
            }
            if (fieldCount != 0) {
                // The form dictionary is written only when at least one signature field exists.
                bookmarkObj.content.write(ReportLogger.toBytes(" << /DA (0 0 0 rg /F1 12 Tf )"));
                bookmarkObj.content.write(ReportLogger.toBytes(" /DR << /Font <</F1 11 0 R >> >>"));
                bookmarkObj.content.write(ReportLogger.toBytes(" /SigFlags 3 /Fields "));
                bookmarkObj.writeItemReferences();
            }
        }
    }

    private static void writeSignatureField(PdfObject sigField) {
        ByteWriter h = sigField.content;
        h.write(ReportLogger.toBytes(" /FT /Sig /V "));
        h.write(((PdfObject)sigField.getValue(0)).referenceBytes);
        h.write(endObjectBytes);
    }

    static void writeEmptyArray(ByteWriter h1) {
        h1.write(emptyArrayBytes);
    }

    static void writeEmptyStream(ByteWriter h1) {
        h1.write(ReportLogger.toBytes(" <</Length 1>>stream\nn\nendstream"));
    }

    /**
     * Only a Color with zero alpha counts as invisible. Every other Paint is treated as visible.
     */
    static boolean isVisiblePaint(Paint paint) {
        if (paint instanceof Color) {
            if (((Color)paint).getAlpha() != 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean writeColorState(int flags, int colorKey, boolean grStateSaved, boolean stroke) {
        // Colour ops never go into a block element, so a fresh type-3 element is opened when none
        // is open or the open one is a block.
        if (currentElement2 == null || currentElement2.isBlockElement()) {
            hasNoRows();
            currentElement2 = new PDFElement(3, null);
        }
        return writeColorOp(flags, colorKey, grStateSaved, stroke, currentElement2.buffer);
    }

    /**
     * Any flags value other than 255 wraps the colour in its own saved state and bypasses the
     * colour cache. The return value tells the caller whether a restore is now owed.
     */
    private boolean writeColorOp(int flags, int colorKey, boolean grStateSaved, boolean stroke, ByteWriter h1) {
        if (flags != 255) {
            if (!grStateSaved) {
                writeSaveState(h1);
                pushStack();
                grStateSaved = true;
            }
            setColorOperator(flags, colorKey, stroke, h1, true);
        } else if (stroke) {
            // The cache only suppresses a stroke colour op when the key matches the last one
            // written. A restore must put the cache back for this to stay correct.
            if (lastColorId != colorKey) {
                lastColorId = colorKey;
                writeStrokeColor(h1);
            }
        } else if (clipDepth2 != colorKey) {
            clipDepth2 = colorKey;
            writeFillColor(h1);
        }
        return grStateSaved;
    }

}

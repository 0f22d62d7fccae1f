package com.inet.report;

import com.inet.report.layout.BidiUtil;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.FontWrapper;
import com.inet.report.layout.ImageItem;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.PooledFont;
import com.inet.report.layout.SymbolEncoding;
import com.inet.report.layout.TextRun;
import com.inet.report.list.ObjectList;
import com.inet.report.util.BulletItem;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.ColorPalette;
import com.inet.report.util.ColorUtils;
import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class PdfDocument extends DocumentContext {

    static final byte[] tfOperator;

    static final byte[] closedStrokeOp;

    static final byte[] fillStrokeOperator;

    static final byte[] fillOperator;

    static final byte[] closeFillStrokeOperator;

    static final byte[] contentStreamStart;

    static final byte[] curveLineOp;

    static final byte[] lineOperator;

    private static final byte[] closeOperator;

    static final byte[] closeStrokeOperator;

    private static final byte[] clipOperatorBytes;

    private static final byte[] borderAnnotText;

    private static final byte[] beginTextOperator;

    static final byte[] closedPathOp;

    private static final byte[] endTextOperator;

    private static final byte[] closeLiteralString;

    private static final byte[] closeHexString;

    private transient PdfObject fontContext;

    transient PdfObject canvas;

    transient PdfFont currentFont;

    private String currentPageName;

    private HashMap fontMap;

    private boolean fontsEmbedded = false;

    transient PDFElement currentElement2;

    int colorIndex = 0;

    /**
     * Last fill color written; -1 forces the next one to be written.
     */
    private int clipDepth2 = -1;

    /**
     * Last stroke color written; -1 forces the next one to be written.
     */
    private int lastColorId = -1;

    private int lastBorderStyle = -1;

    private int lastLineStyle = -1;

    private int lastImageId = -1;

    private int offsetX;

    private int offsetY;

    private ByteWriter cellBuffer = new ByteWriter();

    /**
     * Clip rectangle for images, as x, bottom y, width and height. It is valid only while
     * hasPendingRect is set.
     */
    private int[] marginValues = new int[4];

    private boolean hasPendingRect = false;

    private int currentTextPosition;

    private final ElementRenderer elementRenderer = ElementRenderer.create( this, new RenderFlags( false, true ) );

    private ArrayList pendingBookmarks = null;

    /**
     * Writes a path through count points, the first with lineOperator and the rest with
     * curveLineOp. It then ends with one of six operators chosen by close, fill and stroke. count
     * must be at least 1 and no larger than either array.
     */
    private static void writeRectangleOperator( ByteWriter h, int count, int[] xs, int[] ys, boolean close, boolean fill, boolean stroke ) {
        h.writeInt( xs[0] );
        h.write( ' ' );
        h.writeInt( ys[0] );
        h.write( lineOperator );
        for( int index = 1; index < count; index++ ) {
            h.writeInt( xs[index] );
            h.write( ' ' );
            h.writeInt( ys[index] );
            h.write( curveLineOp );
        }
        if( close ) {
            if( fill ) {
                if( stroke ) {
                    h.write( fillStrokeOperator );
                } else {
                    h.write( closeFillStrokeOperator );
                }
            } else {
                h.write( closeStrokeOperator );
            }
        } else {
            if( fill ) {
                if( stroke ) {
                    h.write( closedStrokeOp );
                } else {
                    h.write( fillOperator );
                }
            } else {
                h.write( closeOperator );
            }
        }
    }

    public final FontDescriptor layoutText( String fontName, int style, int size, String encoding ) {
        PdfFont pdfFont = findFont( fontName, style, encoding, currentFont );
        return pdfFont.createDescriptor( size, fontName );
    }

    /**
     * Lays out an element and writes it inside a saved, clipped graphics state. Returns the bottom
     * y (yPosition plus grown height), or 0 when the element has no height; in that case only its
     * hyperlink annotation is added.
     */
    private int renderElement( Element element, ByteWriter h, int y ) {

        setOutput( h );
        setCurrentElement( element );
        // Cleared so that an image clip from a previous element is not reused.
        hasPendingRect = false;
        int grownHeight = elementRenderer.layoutElement( element, y, true, element.evalCanGrow( this ) );

        if( grownHeight > 0 ) {
            markStackDepth();
            ByteWriter childh = h;
            int x = element.xPosition;
            int elementY = element.yPosition;
            int width = element.width;
            int height = grownHeight;
            writeElementBorder( x, elementY, width, height, element, childh );

            // Save and restore go into a fresh buffer element whenever the current one is missing
            // or a stream. pushStack and popStack must stay paired with them.
            if (currentElement2 == null || currentElement2.isStreamType()) {
                currentElement2 = new PDFElement( 3, null );
            }
            writeSaveState( currentElement2.buffer );
            pushStack();
            int x2 = element.xPosition;
            int y2 = element.yPosition;
            int width2 = element.width;
            int height2 = grownHeight;
            writeClipRect( x2, y2, width2, height2, currentElement2.buffer );

            int rotation = CellUtil.getTextRotation((TextProperties) element);

            if( rotation != 0 ) {
                boolean flush = false;
                // A rotated field with text mode 3 writes its transform at once; other rotated
                // elements discard the buffered content.
                if(element.type == 36) {
                    FieldElement fieldElement = (FieldElement) element;
                    if( fieldElement.getTextMode( this ) == 3) {
                        flush = true;
                    }
                }
                int transformY = toPdfX( element.yPosition + marginTop + offsetY + paddingTop );
                int transformX = element.xPosition + marginLeft + offsetX + paddingLeft;
                int transformW = element.width;
                int transformH = element.height;
                writeTransformedRect( 
                    cellBuffer, 
                    rotation, 
                    transformX, 
                    transformY, 
                    transformW, 
                    transformH, 
                    false );
                if(flush) {
                    pushStack();
                    cellBuffer.writeTo( currentElement2.buffer );
                    cellBuffer.setSize( 0 );
                }
                else {
                    resetContentBuffers();
                }
                currentTextPosition = lastImageId;
            } else {
                // remember the clip rectangle for images drawn inside this element
                marginValues[0] = element.xPosition + marginLeft + offsetX + paddingLeft;
                // Stores the bottom edge. Example: yPosition 100, zero offsets and a grown height
                // of 300 give 400.
                marginValues[1] = element.yPosition + marginTop + offsetY + paddingTop + grownHeight;
                marginValues[2] = element.width;
                marginValues[3] = grownHeight;
                hasPendingRect = true;
            }

            int linkX = element.xPosition;
            int linkY = element.yPosition;
            int linkWidth = element.width;
            int linkHeight = grownHeight;
            addElementLink( linkX, linkY, linkWidth, linkHeight, element, h );
            elementRenderer.writeElement( element );
            // The rotation buffer and the color caches are reset after the content is written.
            if( CellUtil.getTextRotation( (TextProperties) element ) != 0 ) {
                cellBuffer.setSize( 0 );
                clipDepth2 = -1;
                lastColorId = -1;
                flushText( );
                clearTextBuffer( );
            }
            // Bullets queued while writing are drawn before the state is restored, so they fall
            // inside the clip.
            if( pendingBookmarks != null ) {
                flushRotatedTexts( );
            }

            if (currentElement2 == null || currentElement2.isStreamType()) {
                currentElement2 = new PDFElement( 3, null );
            }
            writeRestoreState( currentElement2.buffer );
            popStack();
            restoreStackDepth();
            return element.yPosition + grownHeight;
        }
        String hyperlink = element.evalHyperlinkUrl( this );
        if( hyperlink != null ) {
            int transformY0 = element.yPosition + marginTop + offsetY + paddingTop;
            int transformX0 = element.xPosition + marginLeft + offsetX + paddingLeft;
            int transformX1 = transformX0 + element.width;
            int transformY1 = toPdfX( transformY0 + element.height );
            addNamedAnnotation( transformX0, toPdfX( transformY0 ), transformX1, transformY1, hyperlink );
        }
        return 0;
    }

    public final void renderLayoutObject( Chunk layoutContext, int x, int y, int space ) {

        // Dispatches on the chunk kind reported by getHeight: 1 is a text item, 3 a layout
        // context, 4 a list chunk and 6 an image. Other kinds draw nothing.
        switch (layoutContext.getHeight()) {
            case 1: {
                LayoutTextItem textInfo = (LayoutTextItem) layoutContext;
                TextRun textFormat = textInfo.getFormat();
                int colorValue = textFormat.getFontStyle();
                int transparency = ColorUtils.getTransparency(colorValue);
                // Transparency 0 draws nothing. The low 24 bits of the value are the RGB color.
                if (transparency == 0) {
                    return;
                }
                int minPadding = colorValue & 0xFFFFFF;
                boolean writeState = false;
                currentElement2 = new PDFElement(3, null);
                // Fill and stroke are checked separately. writeState records whether a graphics
                // state was saved; if so it is restored and popped after the text.
                if (writeFillOp(transparency, minPadding, false)) {
                    writeState = writeFillOpPair(transparency, minPadding, false, false, currentElement2.buffer);
                }
                if (writeFillOp(transparency, minPadding, true)) {
                    writeState = writeFillOpPair(transparency, minPadding, writeState, true, currentElement2.buffer);
                }
                int rotation = CellUtil.getTextRotation((TextProperties) getCurrentElement());
                int rotationType = CellUtil.getGlyphOrientation((TextProperties) getCurrentElement());
                FontDescriptor fd = textInfo.getFont();
                PdfFont pdf = getFont(fd);
                if (rotation != 0) {
                    writeTextOp();
                }
                // Rotated text always goes through cellBuffer in a new element.
                if (!isPresent(currentElement2) || rotation != 0) {
                    currentElement2 = new PDFElement(1, this.cellBuffer);
                }
                ByteWriter h = currentElement2.buffer;
                int pointSize = fd.getSize();
                // The underline flag reaches writeTextRun as bold. The strikeout offset is a
                // quarter of the ascent: an ascent of 200 gives 50.
                boolean bold = textFormat.isUnderline();
                int minSpaceWidth = textFormat.isStrikeout() ? fd.getAscent() / 4 : 0;
                int ey = y + marginTop + offsetY + paddingTop;
                int ex = x + marginLeft + offsetX + paddingLeft;
                writeTextRun(textInfo.getText(), ex, ey, h, minPadding, pdf, pointSize, rotation, bold, minSpaceWidth, textInfo.getWidth(), false, null, rotationType, fd);
                if (rotation != 0 && currentElement2 != null) {
                    currentElement2.finish();
                }
                if (writeState) {
                    flushText();
                    currentElement2 = new PDFElement(3, null);
                    writeRestoreState(currentElement2.buffer);
                    popStack();
                }
                break;
            }
            case 3: {
                renderLayoutText((LayoutContext) layoutContext, x, y, CellUtil.getTextRotation((TextProperties) getCurrentElement()));
                break;
            }
            case 4: {
                ListChunk layoutListItem = (ListChunk) layoutContext;
                if (layoutListItem.isBeginning()) {
                    // At the start of a nested list, the number of the item that opens it becomes
                    // the prefix.
                    currentTextBuffer = currentText;
                    return;
                }
                // drop the last level from the numbering prefix
                int idx = -1;
                int i;
                // Scans from the end: the first dot found ends the last level, and the second ends
                // the prefix that is kept. Example: "1.2.3." becomes "1.2."; "1." has no second
                // dot, so the loop runs out and the prefix becomes empty.
                for (i = currentTextBuffer.length() - 1; i >= 0; i--) {
                    if (currentTextBuffer.charAt(i) == '.') {
                        if (idx > -1) {
                            currentTextBuffer = currentTextBuffer.substring(0, i + 1);
                            break;
                        }
                        idx = i;
                    }
                }
                if (i <= 0) {
                    currentTextBuffer = "";
                    return;
                }
                break;
            }
            case 6: {
                ImageItem layoutImage = (ImageItem) layoutContext;
                Image image = layoutImage.getImage();
                // scale to twips
                int width = layoutImage.getWidth() * 15;
                int height = layoutImage.getHeight() * 15;
                // iy is taken at the image's bottom edge, y plus height.
                int iy = toPdfX(y + (marginTop + offsetY + paddingTop + height));
                int ix = x + (marginLeft + offsetX + paddingLeft);
                // Images inside an unrotated element are clipped to the rectangle stored by
                // renderElement.
                if (hasPendingRect) {
                    beginClip(marginValues[0], marginValues[1], marginValues[2], marginValues[3]);
                }

                writeImage(image, ix, iy, width, height, null, false);
                if (hasPendingRect) {
                    writeEndOfLine();
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Draws the collected list bullets and clears the list.
     */
    private void flushRotatedTexts() {
        if (pendingBookmarks != null) {
            flushText();
            fontsEmbedded = true;
            int rotation = CellUtil.getTextRotation((TextProperties) getCurrentElement());
            if (rotation != 0) {
                bulletTransformBuffer = new ByteWriter();
                int ty = toPdfX(getCurrentElement().yPosition + marginTop + offsetY + paddingTop);
                int tx = getCurrentElement().xPosition + marginLeft + offsetX + paddingLeft;
                writeTransformedRect(bulletTransformBuffer, rotation, tx, ty, getCurrentElement().width, getCurrentElement().height, false);
            }
            Color color = getCurrentColor();
            // Bullets are drawn in the default color, and the previous color is restored
            // afterwards.
            setCurrentColor(ColorPalette.DEFAULT_COLOR);
            Iterator iterator = pendingBookmarks.iterator();
            while (iterator.hasNext()) {
                // The caches are reset for each bullet, so each one writes its own state.
                cellBuffer.setSize(0);
                lastColorId = -1;
                clipDepth2 = -1;
                BulletItem bullet = (BulletItem) iterator.next();
                int size = bullet.getItem().getBulletSize();
                // Rotated elements shift the bullet by twice its size, others by its size: size 60
                // gives 120 or 60.
                int shift = CellUtil.getTextRotation((TextProperties) getCurrentElement()) != 0 ? size * 2 : size;
                int bulletX = bullet.getX();
                int bulletY = bullet.getY() - shift;
                switch (bullet.getType()) {
                    case 1:
                        drawDiscBullet(bulletX, bulletY, 75, 75);
                        continue;
                    case 2:
                        drawCircleBullet(bulletX, bulletY, 90, 90);
                        continue;
                    default:
                        drawSquareBullet(bulletX, bulletY, 90, 90);
                        continue;
                }
            }
            // The list is dropped, so renderElement flushes again only after new bullets are
            // queued.
            pendingBookmarks.clear();
            pendingBookmarks = null;
            setCurrentColor(color);
            flushText();
            cellBuffer.setSize(0);
            bulletTransformBuffer = null;
            fontsEmbedded = false;
        }
    }

    /**
     * Queues a bullet; it is drawn when the element finishes.
     */
    private void writeLayoutItem( LayoutContext item, int x, int y, int level ) {
        if (pendingBookmarks == null) {
            pendingBookmarks = new ArrayList<>();
        }
        pendingBookmarks.add(new BulletItem(item, x, y, level));
    }

    private void renderLayoutText( LayoutContext tree, int x, int y, int space ) {
        switch( tree.getLevel() ) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                int breakSpace = 0;
                TextRun trl = tree.getFormat();
                // For numbering levels 5 to 9, currentText holds the number with a trailing dot.
                // The written text adds a space, and breakSpace is the width without that space.
                String breakChars = new StringBuffer().append( ReportLogger.formatPageNumber( tree.getNumber(), tree.getLevel() ) ).append( "." ).toString();
                currentText = breakChars;
                breakChars = new StringBuffer().append( breakChars ).append( " " ).toString();
                // Without a format nothing is written, although currentText is already updated.
                if (trl != null) {
                    FontDescriptor fd = trl.getFont();
                    breakSpace = fd.getStringWidth( currentText );
                    PdfFont pdf = getFont(fd);
                    fd.getStringWidth( currentText );
                    int colorId = trl.getFontStyle();
                    int ty;
                    int tx;
                    int breakCharIndex;
                    if (!isPresent(currentElement2)) {
                        currentElement2 = new PDFElement(1, this.cellBuffer);
                    }
                    ByteWriter h = currentElement2.buffer;
                    int px = fd.getSize();
                    boolean bold = trl.isUnderline();
                    int breakHeight = 0;
                    if (trl.isStrikeout()) {
                        breakHeight = fd.getAscent() / 4;
                    }
                    ty = y + marginTop + offsetY + paddingTop;
                    tx = x + marginLeft + offsetX + paddingLeft;
                    // The space argument is passed on as the text rotation.
                    breakCharIndex = space;
                    writeTextRun(breakChars, tx, ty, h, colorId, pdf, px, breakCharIndex, bold, breakHeight, breakSpace, true, null, 4, fd);
                    return;
                }
                break;
            }
            // All other levels are queued as bullets.
            default: {
                writeLayoutItem(tree, x, y, tree.getLevel());
            }
        }
    }

    String currentText = "";

    /**
     * Numbering prefix of the enclosing list items.
     */
    String currentTextBuffer = "";

    ByteWriter bulletTransformBuffer = null;

    final void writeTextRun( String str, int x, int y, ByteWriter h, int color, PdfFont pdfFont, int fontSize, int textRotation, boolean bold, int space, int width, boolean insertBreak, AffineTransform at, int transformType, FontDescriptor fontDesc ) {
        writeTextInternal( str, x, y, color, pdfFont, fontSize, textRotation, bold, space, width, insertBreak, at, transformType, fontDesc, h );
    }

    private void writeTextInternal( String str, int x, int y, int color, PdfFont font, int fontSize, int textRotation, boolean bold, int space, int breakWidth, boolean insertBreak, AffineTransform at, int transformType, FontDescriptor fontDesc, ByteWriter h ) {

        // Colors are written only when insertBreak is set, and only if they differ from the cached
        // ones.
        if (insertBreak) {
            if (color != clipDepth2) {
                clipDepth2 = color;
                writeFillColor( currentElement2.buffer );
            }
            if (color != lastColorId) {
                lastColorId = color;
                writeStrokeColorCopy( currentElement2.buffer );
            }
        }

        // Each font is added only once to the font resources of fontContext.
        if( fontContext.children == null ) {
            fontContext.children = new ObjectList();
        }
        if( fontContext.children.indexOf( font) == -1 ) {
            fontContext.children.add( font );
        }

        int fontModel = font.mode;
        boolean fontChanged = changeFont(font, fontSize, fontModel);

        int iMarkState = selectIfEnabled(fontChanged, fontModel);

        boolean fontSwitched = iMarkState != 0;

        boolean closeText = false;
        boolean useSpecialY = false;
        if (fontChanged) {
            // State 3 falls through to 2: it closes the text object and also selects the sheared
            // matrix. State 1 only closes it.
            switch (iMarkState) {
                case 1:
                    closeText = true;
                    break;
                case 3:
                    closeText = true;
                case 2:
                    useSpecialY = true;
                    break;
                default:
                    break;
            }

            // Writes the begin and end text operators and resets lastImageId to -1.
            if (closeText) {
                h.write(beginTextOperator);
                lastImageId = -1;
                h.write(endTextOperator);
            }

            h.write((byte[]) this.currentFont.getResourceName(0));
            h.write(' ');
            h.writeInt(colorIndex);
            h.write(tfOperator);
        }

        // A transform type of 0 is treated as the upright case 4.
        if (transformType == 0) {
            transformType = 4;
        }

        if (BidiUtil.containsRtl(str)) {
            str = BidiUtil.reorderBidi(str, null, transformType == 4);
        }

        int unusedOffset = 0;
        boolean writeText;
        // Other types draw one character at a time. writeRotatedText closes each string itself and
        // returns false, so no closing delimiter is added below.
        if (transformType != 4) {
            writeText = writeRotatedText(str, font, h, x, y, transformType, 
                    transformMatrix(at), 
                    useSpecialY, 
                    fontDesc);
        }
        else {
            AffineTransform ats = transformWithOffset(at, x, toPdfX(y));
            if (ats != null) {
                writeTransform(ats, h);
            }
            else {
                writeElementOffset(x, y);
            }

            if (currentFont.hexEncoded ) {
                h.write('<');
            }
            else {
                h.write('(');
            }

            writeText = true;
            writeEncodedString(str, 0, str.length(), font, h);
        }
        if( writeText ) {
            if( font.hexEncoded ) {
                h.write( closeHexString );
            }
            else {
                h.write( closeLiteralString );
            }
        }

        // The underline is drawn at y + 30 and the strikeout at y - space, both breakWidth long.
        // Before the first line, a switched font is closed with writePageLayout and currentFont is
        // cleared, so the next run selects its font again.
        if (bold) {
            if (textRotation != 0 || cellBuffer.size() != 0) {
                writeSummaries();
            }

            if (fontSwitched) {
                writePageLayout(h);
                currentFont = null;
                fontSwitched = false;
            }

            drawStrokeWithOffset( x, y + 30, x + breakWidth, y + 30, 1, 1, false );
        }

        if( space != 0 ) {
            if( textRotation != 0 || cellBuffer.size() != 0 ) {
                writeSummaries();
            }

            if( fontSwitched ) {
                writePageLayout(h);
                currentFont = null;
                fontSwitched = false;
            }

            drawStrokeWithOffset( x, y - space, x + breakWidth, y - space, 1, 1, false );
        }

        // If neither line closed the switched font, it is closed here and the color caches are
        // reset.
        if( fontSwitched && isPresent( currentElement2 ) ) {
            writePageLayout(h);
            currentFont = null;
            clipDepth2 = -1;
            lastColorId = -1;
        }

        // Rotated or buffered text leaves the cached styles unknown, so they are reset. The
        // position ids take currentTextPosition.
        if( textRotation != 0 || cellBuffer.size() != 0 ) {
            lastBorderStyle = -1;
            lastLineStyle = currentTextPosition;
            lastImageId = currentTextPosition;
            clipDepth2 = -1;
            lastColorId = -1;

        }

    }

    private static void writeEncodedString( String text, int start, int end, PdfFont pdfFont, ByteWriter h ) {
        int len = text.length();
        // Empty text writes nothing. Otherwise start must lie inside the text and end must not
        // pass its length.
        if( len == 0 ) {
            return;
        }
        if( start < 0 || start >= len || end > len ) {
            throw new RuntimeException( new StringBuffer().append( "index out of bounds: " ).append( start ).append( " : " ).append( end ).toString() );
        }
        if( !pdfFont.embedded ) {
            if (pdfFont.hexEncoded) {
                for (int i = start; i < end; i++) {
                    final char character = text.charAt(i);
                    // Two hex bytes per character, high byte first: 'A' (0x0041) becomes 0041.
                    byte char1 = (byte) (character >> 8);
                    byte char2 = (byte) (character & 0xFF);
                    h.writeHex(char1);
                    h.writeHex(char2);
                }
            } else {
                byte[] bytes = null;
                if (pdfFont.type == 1) {
                    if (pdfFont.isSymbolic()) {
                        bytes = SymbolEncoding.encode(text);
                    } else {
                        String str = PdfFont.normalizeText(text);
                        try {
                            // Falls back to the platform default charset when Cp1252 is
                            // unavailable.
                            bytes = str.getBytes("Cp1252");
                        } catch (Exception ex) {
                            bytes = str.getBytes();
                        }
                    }
                } else if (pdfFont.type == 3) {
                    bytes = pdfFont.getEncoder().encode(text);
                }
                if (bytes != null) {
                    // Indexes the encoded bytes by character position, so the encoding must yield
                    // exactly one byte per character.
                    for (int i = start; i < end; i++) {
                        byte value = bytes[i];
                        switch (value) {
                            case '\t':
                                h.write((byte) ' ');
                                break;
                            // Parentheses and backslash get a leading backslash; the case falls
                            // through, so the default branch then writes the character itself.
                            case '(':
                            case ')':
                            case '\\':
                                h.write((byte) '\\');
                                // the escaped character follows
                            default:
                                h.write(value);
                                break;
                        }
                    }
                }
            }
        } else if (pdfFont.type == 4) {
            for (int i = start; i < end; i++) {
                char character = text.charAt(i);
                // Tabs print as spaces and line breaks are dropped.
                if (character == '\t') {
                    character = ' ';
                }
                if (character == '\n' || character == '\r') {
                    continue;
                }

                pdfFont.registerChar(character, 10);
                char mapped = pdfFont.mapChar(character);

                if (pdfFont.hexEncoded) {
                    byte char1 = (byte) (mapped >> 8);
                    byte char2 = (byte) (mapped & 0xFF);
                    h.writeHex(char1);
                    h.writeHex(char2);
                    continue;
                }

                switch (mapped) {
                    // A delimiter or backslash in an embedded font is written as a zero high byte,
                    // a backslash and the character, so the two-byte code keeps its escape.
                    case '(':
                    case ')':
                    case '\\':
                        h.write(0);
                        h.write('\\');
                        h.write(mapped);
                        break;
                    default:
                        byte char1 = (byte) (mapped >> 8);
                        byte char2 = (byte) (mapped & 0xFF);
                        writeEscapedByte(char1, h);
                        writeEscapedByte(char2, h);
                        break;
                }
            }
        }
    }

    /**
     * Writes each character with its own text matrix. The rotation and placement come first, then
     * the caller's transform, then the shear. It always returns false because every character's
     * string is already closed here.
     */
    private boolean writeRotatedText( String text, PdfFont pdfFont, ByteWriter h, int x, int y, int transformType, AffineTransform at, boolean useSpecialY, FontDescriptor fontDesc ) {
        int curX = x;
        int ty = toPdfX( y );
        if( fontDesc instanceof FontWrapper ) {
            fontDesc = ((FontWrapper) fontDesc).getBaseFont();
        }
        int lineHeight = fontDesc.getAscent();
        int descent = fontDesc.getDescent();

        // shear matrix for the slanted variant of the font
        double[] rangeMatrix = null;
        if (useSpecialY) {
            rangeMatrix = new double[6];
            rangeMatrix[3] = 1.0;
            rangeMatrix[0] = 1.0;
            rangeMatrix[2] = currentFont.skew;
            rangeMatrix[5] = 0;
            rangeMatrix[4] = 0;
            rangeMatrix[1] = 0;
        }

        double[] atMatrix = null;
        if( at != null && !at.isIdentity() ) {
            atMatrix = new double[6];
            at.getMatrix( atMatrix );
        }

        double[] localMatrix = new double[6];
        for( int i = 0; i < text.length(); i++ ) {
            char ch = text.charAt( i );
            int w = fontDesc.getCharWidth( ch );
            switch( transformType ) {
                case 1:
                    // rot 90 degree
                    localMatrix[0] = 0;
                    localMatrix[1] = -1;
                    localMatrix[2] = 1;
                    localMatrix[3] = 0;
                    // The translation is divided by 20. Example: curX 400 and descent 40 give e =
                    // 440 / 20 = 22.0.
                    localMatrix[4] = (curX - (-descent)) / 20d;
                    localMatrix[5] = (ty - -((w + lineHeight) / 2)) / 20d;
                    // At 90 or 270 degrees each character advances by the ascent; at 180 degrees
                    // it advances by its own width.
                    curX += lineHeight;
                    break;
                case 2:
                    // rot 270 degree
                    localMatrix[0] = 0;
                    localMatrix[1] = 1;
                    localMatrix[2] = -1;
                    localMatrix[3] = 0;
                    localMatrix[4] = ((curX + lineHeight)) / 20;
                    localMatrix[5] = (ty + ((lineHeight - w) / 2)) / 20;
                    curX += lineHeight;
                    break;
                case 3:
                    // rot 180 degree
                    localMatrix[0] = -1;
                    localMatrix[1] = 0;
                    localMatrix[2] = 0;
                    localMatrix[3] = -1;
                    localMatrix[4] = (curX - -w) / 20;
                    localMatrix[5] = (ty - (-lineHeight / 2)) / 20;
                    curX += w;
                    break;
                default:
                    // An unknown type is logged and that character is skipped.
                    ReportLogger.logError( new StringBuffer().append( "unknown transformation parameter: " ).append( transformType ).toString() );
                    continue;
            }
            if( atMatrix != null ) {
                localMatrix = multiplyMatrix( localMatrix, atMatrix );
            }
            if( rangeMatrix != null ) {
                localMatrix = multiplyMatrix( rangeMatrix, localMatrix );
            }
            writeTextMatrix( h, localMatrix, true );

            if( currentFont.hexEncoded ) {
                h.write( '<' );
            } else {
                h.write( '(' );
            }
            writeEncodedString( text, i, i + 1, pdfFont, h );
            if( pdfFont.hexEncoded ) {
                h.write( closeHexString );
            } else {
                h.write( closeLiteralString );
            }
            // Restores the identity matrix after each character.
            writeTextMatrix( h, 1, 0, 0, 1, 0, 0, true );
        }
        return false;
    }

    private PdfFont getFont(FontDescriptor fd) {
        // Nested documents look fonts up in the parent, so all fonts are held by the root
        // document.
        if (nestingLevel != 0) {
            return ((PdfDocument) getParentDocument()).getFont(fd);
        }
        PdfFont pdf = null;
        if ((fd instanceof FontWrapper) && (((FontWrapper) fd).getBaseFont() instanceof PooledFont)) {
            return (PdfFont) ((PooledFont) ((FontWrapper) fd).getBaseFont()).getNativeFont();
        }
        if (fd instanceof PooledFont) {
            pdf = (PdfFont) ((PooledFont) fd).getNativeFont();
        } else {
            pdf = (PdfFont) fontMap.get(fd);
        }
        // A missing font is only logged, and null is returned.
        if (pdf == null)
         {
            ReportLogger.logWarning("pdf font not found");
        }
        return pdf;
    }

    final void setFontRef( PdfFont pdf, FontDescriptor fd ) {
        if (nestingLevel != 0) {
            ((PdfDocument) getParentDocument()).setFontRef(pdf, fd);
        } else if (fd instanceof PooledFont) {
            // A pooled descriptor accepts only type 3 fonts.
            if (pdf.type != 3) {
                throw new RuntimeException("invalid type of pdf font: " + pdf.type);
            }
            ((PooledFont) fd).setNativeFont(pdf);
        } else {
            fontMap.put(fd, pdf);
        }
    }

}

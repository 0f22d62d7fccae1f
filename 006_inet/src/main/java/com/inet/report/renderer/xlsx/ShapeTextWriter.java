/*
 * Turns a queued sequence of layout chunks for one shape into the DrawingML text body XML of a
 * spreadsheet drawing, writing through the shared XlsxWriter. Callers construct an instance, queue
 * chunks in output order with addItem, set text-box mode and formula as needed, and then call
 * writeBody, which walks the queue once and switches on each chunk's type code. Fields such as
 * paragraphFirst, endsParagraph, imageDrawn, paragraphOpen and startPending carry state from one
 * chunk to the next and decide when a:p elements open and close, and when a new text box shape
 * must start. Bullet nesting is tracked in bulletLevel together with a BulletList that is looked
 * up by firstRow and registered with the writer. The static helpers appendPlainText and hasText
 * work on raw chunk lists and need no instance.
 */
package com.inet.report.renderer.xlsx;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.BlockChunk;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.IndentChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.TextChunk;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

class ShapeTextWriter {

    /**
     * One queued chunk together with the values passed to addItem; only addItem sets its fields,
     * and writeBody reads them in queue order.
     */
    public class ParagraphItem {

        private LayoutChunk element;

        /**
         * Position key used to look up or update the bullet level in the current BulletList when a
         * bullet chunk is written.
         */
        private int startIndex;

        /**
         * Besides sizing, writeBody uses this value as the key passed to findImage and as the
         * vertical offset when a new text box shape is started.
         */
        private int width;

        /**
         * Code read when a paragraph opens: 2 gives "ctr", 3 gives "r", 4 gives "just", and any
         * other value keeps "l".
         */
        private int alignment;

        /**
         * The layout element of this item.
         * 
         * @return the element
         */
        public LayoutChunk getElement() {
            return element;
        }

        /**
         * The text alignment of this item.
         *
         * @return the align value
         */
        public int getAlignment() {
            return alignment;
        }
    }

    /**
     * Holds the constructor's columnNo. It is the key for every bullet-list lookup and creation,
     * and together with originY it gives a new text box's x offset.
     */
    private int firstRow;

    /**
     * Holds the constructor's rowNo and is subtracted from firstRow in the text box offset and
     * width calculations.
     */
    private int originY;

    /**
     * Page of the writer at construction time. At a list start, a found BulletList saved on this
     * same page is dropped rather than continued.
     */
    private int page;

    /**
     * True until the first text run or image is handled. If it is still true after all items,
     * writeBody writes an empty paragraph so the body has content.
     */
    private boolean startPending;

    /**
     * When set, text that follows an image or a paragraph break is moved into a fresh "xdr:sp"
     * text box instead of staying in the current body.
     */
    private boolean textBoxActive;

    /**
     * Set once a run has been written; the closing logic adds an empty a:p only when this is still
     * false.
     */
    private boolean paragraphOpen;

    /**
     * Records that an image branch has already closed the open text body elements, so later code
     * does not close them a second time.
     */
    private boolean imageDrawn;

    private String language;

    private String localeCode;

    private int rotation;

    /**
     * Only values 1 and 2 change output, and only for rotations of 90 and 270.
     */
    private int vertMode;

    private XlsxWriter xmlWriter;

    private String link;

    private String formula;

    /**
     * Stays -1 until setFormula registers a non-blank formula with the writer.
     */
    private int formulaResult;

    /**
     * Chunks in the order addItem received them; writeBody emits them in exactly this order.
     */
    private List<ParagraphItem> items;

    /**
     * Font state from the most recent text chunk, set by readFontMetrics and applied to the runs
     * and paragraph spacing that follow.
     */
    private String fontName;

    /**
     * Holds the converted color including alpha until writeBody splits off the alpha and masks
     * this field to its 24 RGB bits.
     */
    private int fontColor;

    /**
     * Size in hundredths of a point, as DrawingML "sz" expects; 1100 means 11 pt.
     */
    private int fontSize;

    private int ascent;

    private int descent;

    private int leading;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strikeout;

    /**
     * First and last flags of the current text chunk. A paragraph opens on first and closes after
     * the run when last is set.
     */
    private boolean paragraphFirst;

    private boolean paragraphLast;

    private BlockChunk currentLine;

    private boolean lineSoft;

    private boolean spaceOnly;

    private boolean endsParagraph;

    private String lineLabel;

    /**
     * Reset to 1.0 by each line block. Any other value adds an a:lnSpc element to the next
     * paragraph that opens.
     */
    private double lineSpacingRatio;

    /**
     * Set when a list start is not nested, so that the matching list end is ignored once.
     */
    private boolean skipBullet;

    /**
     * Current list nesting depth, where 0 means no list. A list start raises it, a list end lowers
     * it, and reaching 0 again closes the list.
     */
    private int bulletLevel;

    private boolean bulletActive;

    /**
     * A bullet chunk is held in pendingBullet and written into the pPr of the next paragraph that
     * opens, after which both fields are cleared.
     */
    private boolean bulletPending;

    private int bulletType;

    /**
     * List shared with the writer through findBulletList and createBulletList, so nesting can
     * continue across separate paragraph writers.
     */
    private com.inet.report.renderer.xlsx.BulletList bulletList;

    private BulletChunk pendingBullet;

    /**
     * Sum of the widths of indent chunks since the last paragraph start. Values over 300 twips
     * become marL, and the field is reset at each paragraph start and on each bullet.
     */
    private int indentWidth;

    /**
     * The writer must be non-null, because its language, locale code and page are read here and
     * every later write goes through it.
     */
    ShapeTextWriter( int columnNo, int rowNo, int rotation, int vertMode, XlsxWriter xmlWriter ) {
        fontName = "Arial";
        // Default 11 pt in hundredths of a point, used until the first text chunk sets the real
        // size.
        fontSize = 1100;
        paragraphFirst = false;
        paragraphLast = false;
        currentLine = null;
        lineSoft = false;
        spaceOnly = false;
        endsParagraph = false;
        lineLabel = "";
        lineSpacingRatio = 1.0;
        skipBullet = false;
        bulletActive = false;
        bulletPending = false;
        bulletType = 0;
        page = -1;

        // The column number is stored in firstRow and the row number in originY, and later code
        // uses both fields under these names.
        firstRow = columnNo;
        originY = rowNo;
        this.xmlWriter = xmlWriter;
        language = xmlWriter.getLanguage();
        localeCode = xmlWriter.getLocaleCode();
        this.rotation = rotation;
        this.vertMode = vertMode;
        this.page = xmlWriter.getPage();
        startPending = true;
        textBoxActive = false;
        paragraphOpen = false;
        imageDrawn = false;
        items = new ArrayList<ParagraphItem>();
        bulletLevel = 0;
        bulletList = null;
        formula = null;
        formulaResult = -1;
    }

    /**
     * Writes the plain text of the given elements to the writer.
     * 
     * @param elements the elements
     * @param writer the current writer (used for encoding the text)
     * @throws ReportException if writing fails
     */
    static void appendPlainText( ArrayList<LayoutChunk> elements, XlsxWriter writer ) throws ReportException {
        // A null or empty list still writes an empty string, so the caller always gets a text
        // node.
        if( elements != null && !elements.isEmpty() ) {
            String text = "";
            int lineSoft = 0;
            boolean endsParagraph = false;
            for( LayoutChunk layout : elements ) {
                // Text chunks are appended as they are, and chunk types other than 1 and 2 add
                // nothing.
                switch( layout.getType() ) {
                    case 1: // text
                        TextChunk textChunk = (TextChunk)layout;
                        text += textChunk.getText();
                        break;
                    case 2: // line block
                        BlockChunk blockChunk = (BlockChunk)layout;
                        // A space-only block adds one space, and a soft line adds nothing. A hard
                        // line adds "\n" if it ends a paragraph and "\n\n" if it does not, so "a",
                        // hard block, "b" gives "a\n\nb".
                        if( blockChunk.isSpaceOnly() ) {
                            text += ' ';
                        } else {
                            lineSoft = blockChunk.isLineSoft() ? 1 : 0;
                            endsParagraph = blockChunk.isEndsParagraph();
                            if( lineSoft == 0 ) {
                                text += '\n';
                                if( !endsParagraph ) {
                                    text += '\n';
                                }
                            }
                        }
                        break;
                }
            }
            writer.writeText( text );
        } else {
            writer.writeText( "" );
        }
    }

    /**
     * Checks if one of the elements contain text.
     * 
     * @param elements the elements
     * @return true if there is text, false otherwise
     */
    static boolean hasText( ArrayList<LayoutChunk> elements ) {
        // Returns true at the first text chunk that still has characters after trim. A list of
        // only "  " chunks, only non-text chunks, or null gives false.
        if( elements != null && !elements.isEmpty() ) {
            String text = "";
            for( LayoutChunk layout : elements ) {
                switch( layout.getType() ) {
                    case 1: // text
                        TextChunk textChunk = (TextChunk)layout;
                        String text2 = textChunk.getText();
                        String trimmedText = text2.trim();
                        if( trimmedText.length() > 0 ) {
                            return true;
                        }
                        else {
                            continue;
                        }
                    default:
                        continue;
                }
            }
        }
        return false;
    }

    /**
     * @return true if this paragraphs contains at least one bullet
     */
    boolean hasBullets() {
        // Returns at the first item of type 3; no items or a null list give false.
        if( items != null && !items.isEmpty() ) {
            for( ParagraphItem item : items ) {
                switch( item.element.getType() ) {
                    case 3: // bullet
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if this paragraphs contains at least one image
     */
    boolean hasImages() {
        // Returns at the first item of type 6; no items or a null list give false.
        if( items != null && !items.isEmpty() ) {
            for( ParagraphItem item : items ) {
                switch( item.element.getType() ) {
                    case 6: // image
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the elements of the paragraph.
     * 
     * @param width the width
     * @param height the height
     * @throws ReportException if writing fails
     */
    void writeBody( int width, int height ) throws ReportException {
        // The txBody opened here stays open across all items and is closed at the end, unless an
        // image branch has already closed it.
        xmlWriter.startElement( "xdr:txBody" );
        xmlWriter.startEmptyElement( "a:bodyPr" );
        // Insets in EMU, where 12700 is 1 pt: 1 pt left and right, 0.5 pt top, and none at the
        // bottom.
        xmlWriter.setAttribute( "lIns", "12700" );
        xmlWriter.setAttribute( "tIns", "6350" );
        xmlWriter.setAttribute( "rIns", "12700" );
        xmlWriter.setAttribute( "bIns", "0" );
        xmlWriter.setAttribute( "vertOverflow", "clip" );
        xmlWriter.setAttribute( "horzOverflow", "clip" );
        String rotValue = "t";
        // A rotation of 0, or any value other than 90, 180 or 270, writes neither "vert" nor
        // "rot", and the text stays anchored at the top.
        if( rotation != 0 ) {
            String orientation = "vert270";
            // At 90 the default is "vert270"; vertMode 2 gives wordArtVertRtl turned 180 degrees,
            // and vertMode 1 gives wordArtVert.
            switch( rotation ) {
                case 90:
                    if( vertMode == 2 ) {
                        rotValue = "t";
                        orientation = "wordArtVertRtl";
                        // 10800000 is 180 degrees in DrawingML's unit of 1/60000 degree.
                        String rotation2 = String.valueOf( 10800000 );
                        xmlWriter.setAttribute( "rot", rotation2 );
                    } else if( vertMode == 1 ) {
                        rotValue = "t";
                        orientation = "wordArtVert";
                    }
                    xmlWriter.setAttribute( "vert", orientation );
                    break;
                case 180:
                    String rotation = String.valueOf( 10800000 );
                    xmlWriter.setAttribute( "rot", rotation );
                    break;
                // At 270, vertMode 1 gives wordArtVert turned 180 degrees and vertMode 2 gives
                // wordArtVertRtl, both anchored at the bottom; any other vertMode gives "vert"
                // anchored at the top.
                case 270:
                    orientation = "vert";
                    if( vertMode == 2 ) {
                        rotValue = "b";
                        orientation = "wordArtVertRtl";
                    } else if( vertMode == 1 ) {
                        rotValue = "b";
                        orientation = "wordArtVert";
                        String rotation3 = String.valueOf( 10800000 );
                        xmlWriter.setAttribute( "rot", rotation3 );
                    }
                    xmlWriter.setAttribute( "vert", orientation );
                    break;
            }
        }
        final String wrapInfo = "square";
        String rtlCol = "0";
        xmlWriter.setAttribute( "wrap", wrapInfo );
        xmlWriter.setAttribute( "rtlCol", rtlCol );
        xmlWriter.setAttribute( "anchor", rotValue );
        xmlWriter.startEmptyElement( "a:lstStyle" );
        // These flags are reset before the walk so that an earlier pass leaves nothing behind.
        // endsParagraph and startPending are not reset here.
        lineSoft = false;
        paragraphFirst = false;
        paragraphLast = false;
        paragraphOpen = false;
        imageDrawn = false;
        for( ParagraphItem item : items ) {
            switch( item.element.getType() ) {
                case 1: // text
                    TextChunk changeChunk = (TextChunk)item.element;
                    // Metrics must be read before the box check and the run attributes, since both
                    // use ascent, descent, leading, size and color.
                    readFontMetrics( changeChunk );
                    paragraphFirst = changeChunk.isFirst();
                    paragraphLast = changeChunk.isLast();
                    // A new box starts only in text-box mode and only at a paragraph's first
                    // chunk, and then only after an image or after a line block that did not end a
                    // paragraph once something was written. Setting endsParagraph afterwards stops
                    // the next first chunk from starting yet another box before a line block
                    // resets the flag.
                    if( textBoxActive && (imageDrawn || (!endsParagraph && !startPending)) && paragraphFirst ) {
                        // text after an image or a paragraph end starts a new text box shape
                        if( !endsParagraph && !imageDrawn ) {
                            xmlWriter.endElement();
                            xmlWriter.endElement();
                        }
                        imageDrawn = false;
                        endsParagraph = true;
                        // Box width and height in twips. For example, width 2000, firstRow 300 and
                        // originY 100 give x = 1800, and height 1000, item.width 500 and a line of
                        // 240 give y = 740.
                        int x = width - firstRow + originY;
                        int y = height - item.width + ascent + descent + leading;
                        // Offsets are converted from twips to EMU at 635 EMU per twip. With the
                        // numbers above, startX is 200 * 635 = 127000 and startY is (500 - 240) *
                        // 635 = 165100.
                        String startX = String.valueOf( (firstRow - originY) * 635L );
                        String startY = String.valueOf( (long)((item.width - (ascent + descent + leading)) * 635) );
                        String sizeX = String.valueOf( (long)(x * 635) );
                        String sizeY = String.valueOf( (long)(y * 635) );
                        xmlWriter.startElement( "xdr:sp" );
                        String textLink = "";
                        xmlWriter.setAttribute( "textlink", textLink );
                        String macro = "";
                        xmlWriter.setAttribute( "macro", macro );
                        xmlWriter.startElement( "xdr:nvSpPr" );
                        xmlWriter.startElement( "xdr:cNvPr" );
                        String name = "text field " + xmlWriter.nextShapeId();
                        xmlWriter.setAttribute( "name", name );
                        String id = String.valueOf( xmlWriter.nextShapeId() );
                        xmlWriter.setAttribute( "id", id );
                        xmlWriter.endElement();
                        xmlWriter.startEmptyElement( "xdr:cNvSpPr" );
                        String text = "1";
                        xmlWriter.setAttribute( "txBox", text );
                        xmlWriter.endElement();
                        xmlWriter.startElement( "xdr:spPr" );
                        xmlWriter.startElement( "a:xfrm" );
                        xmlWriter.startEmptyElement( "a:off" );
                        xmlWriter.setAttribute( "x", startX );
                        xmlWriter.setAttribute( "y", startY );
                        xmlWriter.startEmptyElement( "a:ext" );
                        xmlWriter.setAttribute( "cx", sizeX );
                        xmlWriter.setAttribute( "cy", sizeY );
                        xmlWriter.endElement();
                        xmlWriter.startElement( "a:prstGeom" );
                        String prst = XlsxShape.ShapeType.rect.name();
                        xmlWriter.setAttribute( "prst", prst );
                        xmlWriter.startEmptyElement( "a:avLst" );
                        xmlWriter.endElement();
                        xmlWriter.endElement();
                        xmlWriter.startElement( "xdr:txBody" );
                        xmlWriter.startEmptyElement( "a:bodyPr" );
                        String vertOverflow = "clip";
                        xmlWriter.setAttribute( "vertOverflow", vertOverflow );
                        String horzOverflow = "clip";
                        xmlWriter.setAttribute( "horzOverflow", horzOverflow );
                        String anchor = "t";
                        xmlWriter.setAttribute( "wrap", "square" );
                        rtlCol = "0";
                        xmlWriter.setAttribute( "rtlCol", rtlCol );
                        xmlWriter.setAttribute( "anchor", anchor );
                        xmlWriter.startEmptyElement( "a:lstStyle" );
                    }
                    // Paragraph properties are written only when a paragraph opens; later runs of
                    // the same paragraph go straight to a:r.
                    if( paragraphFirst ) {
                        xmlWriter.startElement( "a:p" );
                        xmlWriter.startElement( "a:pPr" );
                        String textAlignment = "l";
                        switch( item.alignment ) {
                            case 2:
                                textAlignment = "ctr";
                                break;
                            case 3:
                                textAlignment = "r";
                                break;
                            case 4:
                                textAlignment = "just";
                        }
                        xmlWriter.setAttribute( "algn", textAlignment );
                        // Small indents of 300 twips or less are dropped. For example, 720 twips
                        // gives a marL of 720 * 635 = 457200 EMU.
                        if( indentWidth > 300 ) {
                            int val = indentWidth * 635;
                            xmlWriter.setAttribute( "marL", String.valueOf( val ) );
                        }
                        indentWidth = 0;
                        // The hanging indent of -190500 EMU equals 300 twips, and the bullet takes
                        // the current level and the run's font color for comparison.
                        if( bulletPending && pendingBullet != null ) {
                            String level = String.valueOf( bulletLevel );
                            xmlWriter.setAttribute( "lvl", level );
                            final int hang = -190500;
                            String indent = String.valueOf( hang );
                            xmlWriter.setAttribute( "indent", indent );
                            writeBullet( pendingBullet, bulletLevel, fontColor );
                            pendingBullet = null;
                            bulletPending = false;
                        }
                        // The ratio is applied to the font size plus leading, in hundredths of a
                        // point. For example, 1.5 * (1100 + 2 * 100) = 1950, which is 19.5 pt.
                        if( lineSpacingRatio != 1.0 ) {
                            int lnSpc = (int)(lineSpacingRatio * (fontSize + (leading * 100)));
                            xmlWriter.startElement( "a:lnSpc" );
                            xmlWriter.startEmptyElement( "a:spcPts" );
                            xmlWriter.setAttribute( "val", String.valueOf( lnSpc ) );
                            xmlWriter.endElement();
                        }
                        // Closes pPr. The a:lnSpc element above is closed by its own endElement,
                        // so this call belongs to pPr.
                        xmlWriter.endElement();
                    }
                    xmlWriter.startElement( "a:r" );
                    xmlWriter.startElement( "a:rPr" );
                    String sz = String.valueOf( fontSize );
                    xmlWriter.setAttribute( "sz", sz );
                    if( bold ) {
                        String b = "1";
                        xmlWriter.setAttribute( "b", b );
                    }
                    if( italic ) {
                        String i = "1";
                        xmlWriter.setAttribute( "i", i );
                    }
                    if( underline ) {
                        String u = "sng";
                        xmlWriter.setAttribute( "u", u );
                    }
                    if( strikeout ) {
                        String strike = "sngStrike";
                        xmlWriter.setAttribute( "strike", strike );
                        String baseline = "0";
                        xmlWriter.setAttribute( "baseline", baseline );
                    }
                    xmlWriter.setAttribute( "lang", language );
                    // Alpha is taken out before fontColor is masked to RGB, because
                    // writeSolidColor needs the two values separately.
                    int colorA = ColorUtils.getAlpha( fontColor );
                    fontColor &= 0xFFFFFF;
                    XlsxShapeStyleWriter.writeSolidColor( fontColor, colorA, xmlWriter );
                    xmlWriter.startEmptyElement( "a:latin" );
                    xmlWriter.setAttribute( "typeface", fontName );
                    // For the locale codes listed in isComplexScript, the typeface is declared as
                    // the complex-script font; for all others it is declared as the East Asian
                    // font.
                    if( isComplexScript() ) {
                        xmlWriter.startEmptyElement( "a:cs" );
                        xmlWriter.setAttribute( "charset", "1" );
                        xmlWriter.setAttribute( "pitchFamily", "66" );
                        xmlWriter.setAttribute( "typeface", fontName );
                    } else {
                        xmlWriter.startEmptyElement( "a:ea" );
                        xmlWriter.setAttribute( "pitchFamily", "66" );
                        xmlWriter.setAttribute( "typeface", fontName );
                    }
                    xmlWriter.endElement();
                    String text1 = changeChunk.getText();
                    // The run counts as written, so the closing logic will not add an empty
                    // paragraph and no pending-start paragraph is added.
                    paragraphOpen = true;
                    startPending = false;
                    xmlWriter.startElement( "a:t" );
                    xmlWriter.writeText( text1 );
                    xmlWriter.endElement();
                    xmlWriter.endElement();
                    // The a:p stays open across runs until the chunk marked last arrives.
                    if( paragraphLast ) {
                        xmlWriter.endElement();
                    }
                    paragraphFirst = false;
                    continue;
                case 2: // line block
                    currentLine = (BlockChunk)item.element;
                    // The ratio is reset first, so a zero or negative absolute spacing leaves 1.0
                    // instead of keeping the previous line's value.
                    lineSpacingRatio = 1.0;
                    lineSoft = currentLine.isLineSoft();
                    spaceOnly = currentLine.isSpaceOnly();
                    endsParagraph = currentLine.isEndsParagraph();
                    lineLabel = currentLine.getLineLabel();
                    int absLineSpacing = currentLine.getLineSpacingAbsolute();
                    // Integer.MIN_VALUE marks that no absolute spacing is set and the relative
                    // ratio applies; an absolute value in twips is turned into a ratio of the font
                    // size, e.g. 330 twips at fontSize 1100 gives 330 * 5 / 1100 = 1.5.
                    if( absLineSpacing == Integer.MIN_VALUE ) {
                        lineSpacingRatio = currentLine.getLineSpacingRelative();
                    } else if( absLineSpacing > 0 ) {
                        lineSpacingRatio = (absLineSpacing * 5.0) / fontSize;
                    }
                    // Space-only blocks update the line state but produce no XML.
                    if( spaceOnly ) {
                        continue;
                    }
                    // Outside text-box mode, a line that does not end a paragraph is written as an
                    // empty a:p.
                    if( !endsParagraph && !textBoxActive ) {
                        xmlWriter.startEmptyElement( "a:p" );
                    }
                    // A paragraph end that falls between runs, with no image written and not a
                    // soft line, becomes an empty paragraph sized to the current font, which shows
                    // as a blank line.
                    if( endsParagraph && !imageDrawn && !lineSoft && !paragraphFirst && !paragraphLast ) {
                        xmlWriter.startElement( "a:p" );
                        xmlWriter.startElement( "a:endParaRPr" );
                        xmlWriter.setAttribute( "sz", String.valueOf( fontSize ) );
                        xmlWriter.endElement();
                        xmlWriter.endElement();
                    }
                    paragraphLast = false;
                    continue;
                case 3: // bullet
                    // The bullet is not written now; it waits for the next paragraph start.
                    // Setting indentWidth to 0 drops indents queued earlier in favor of the
                    // bullet's hanging indent.
                    pendingBullet = (BulletChunk)item.element;
                    bulletType = pendingBullet.getIndent();
                    bulletPending = true;
                    indentWidth = 0;
                    // If no list is found for firstRow, a warning is logged and the bullet stays
                    // pending, so it is still written at the current level.
                    if( bulletList == null ) {
                        int firstRowIndex = firstRow;
                        bulletList = xmlWriter.findBulletList( firstRowIndex );
                        if( bulletList == null ) {
                            if( BaseUtils.isWarning() ) {
                                BaseUtils.warning( " New Page - bullets: List not found" );
                            }
                            continue;
                        } else {
                            // A level of -1 from findLevel means the position is unknown, and it
                            // falls back to level 1.
                            bulletLevel = bulletList.findLevel( item.startIndex );
                            if( bulletLevel == -1 ) {
                                bulletLevel = 1;
                            }
                        }
                        bulletActive = true;
                    } else {
                        // With a list already in use, the current level is recorded under this
                        // item's start index.
                        bulletList.updateLevel( item.startIndex, bulletLevel );
                    }
                    bulletActive = true;
                    continue;
                case 4: // list start or end
                    ListChunk listChunk = (ListChunk)item.element;
                    boolean beginning = listChunk.isBeginning();
                    // A list end closes one open element, unless the paragraph was already closed
                    // by its last run or the bullet never got a paragraph.
                    if( bulletActive && !beginning && !paragraphLast && !bulletPending ) {
                        xmlWriter.endElement();
                    }
                    if( beginning ) {
                        // A list found for firstRow that was saved on another page continues at
                        // its stored level. One saved on this same page is dropped, so the level
                        // stays 0 and a new list is created below.
                        if( bulletList == null ) {
                            int ref = firstRow;
                            bulletLevel = 0;
                            bulletList = xmlWriter.findBulletList( ref );
                            if( bulletList != null ) {
                                int savedPage = bulletList.getPage();
                                if( savedPage != page ) {
                                    bulletLevel = bulletList.getLevel();
                                    if( bulletLevel == -1 ) {
                                        bulletLevel = 1;
                                    }
                                } else {
                                    bulletList = null;
                                }
                            }
                        }
                        // At depth 9, or at a negative depth, the start is not nested further, and
                        // skipBullet makes the matching end be ignored.
                        if( bulletLevel == 9 ) {
                            skipBullet = true;
                            continue;
                        } else if( bulletLevel < 0 ) {
                            skipBullet = true;
                            continue;
                        } else {
                            bulletActive = true;
                        }
                        // Going from depth 0 to 1 creates and registers a fresh list for firstRow
                        // and this page. Each start then records its list type at the new depth,
                        // so an outer and a nested start give levels 1 and 2.
                        bulletLevel = bulletLevel + 1;
                        if( bulletLevel == 1 ) {
                            bulletList = xmlWriter.createBulletList( firstRow, page );
                        }
                        bulletList.addLevel( listChunk.getListType(), bulletLevel );
                    }
                    else {
                        bulletActive = false;
                        // A list end with no current list picks up a list that was left open, for
                        // example on an earlier page, together with its stored level.
                        if( bulletList == null ) {
                            int currentRow = firstRow;
                            bulletList = xmlWriter.findBulletList( currentRow );
                            if( bulletList == null ) {
                                if( BaseUtils.isWarning() ) {
                                    BaseUtils.warning( " New Page - bullets: List not found" );
                                }
                                continue;
                            }
                            bulletLevel = bulletList.getLevel();
                            if( bulletLevel == -1 ) {
                                bulletLevel = 1;
                            }
                            if( bulletLevel > 0 && !beginning && !paragraphLast ) {
                                xmlWriter.endElement();
                            }
                        }
                        // Ignores the end that matches a skipped start and clears the flag for the
                        // next end.
                        if( skipBullet ) {
                            skipBullet = false;
                            continue;
                        }
                        // Level -1 closes one element and moves to -2 with the skip flag set;
                        // levels below -1 are ignored.
                        if( bulletLevel < 0 ) {
                            if( bulletLevel < -1 ) {
                                continue;
                            }
                            xmlWriter.endElement();
                            bulletLevel = bulletLevel - 1;
                            skipBullet = true;
                            continue;
                        }
                        bulletLevel = bulletLevel - 1;
                        // When the outermost list ends, the list is closed and removed from the
                        // writer, so later lookups for firstRow no longer find it.
                        if( bulletLevel == 0 ) {
                            bulletList.close( true );
                            xmlWriter.getBulletLists().remove( bulletList );
                            bulletList = null;
                        }
                    }
                    continue;
                case 5: // indent
                    IndentChunk elem = (IndentChunk)item.element;
                    // Indent widths add up until the next paragraph start; for example, two
                    // indents of 360 give 720.
                    indentWidth += elem.getWidth();
                    continue;
                case 6: // image
                    startPending = false;
                    // An image that is not found is skipped, but startPending has already been
                    // cleared, so no trailing empty paragraph is added for it.
                    XlsxImage picture = xmlWriter.findImage( item.width );
                    if( picture == null ) {
                        continue;
                    }
                    Rectangle imageBounds = picture.getCropBounds();
                    // The crop bounds are in twips and are converted to EMU at 635 per twip.
                    String off_X = String.valueOf( (long)(imageBounds.x * 635) );
                    String off_Y = String.valueOf( (long)(imageBounds.y * 635) );
                    String ext_CX = String.valueOf( (long)(imageBounds.width * 635) );
                    String ext_CY = String.valueOf( (long)(imageBounds.height * 635) );
                    // In text-box mode the image ends the current body. An empty paragraph is
                    // added first if nothing was written, and the two outer elements are closed
                    // only once when images follow one another.
                    if( textBoxActive ) {
                        if( !paragraphOpen && !imageDrawn ) {
                            xmlWriter.startElement( "a:p" );
                            xmlWriter.startEmptyElement( "a:endParaRPr" );
                            xmlWriter.endElement();
                        }
                        if( !imageDrawn ) {
                            xmlWriter.endElement();
                            xmlWriter.endElement();
                        }
                        paragraphOpen = true;
                    }
                    imageDrawn = true;
                    // XlsxShape writes the picture content inside xdr:pic; the placement and
                    // rectangle geometry are added after it here.
                    XlsxShape shape = new XlsxShape( xmlWriter );
                    shape.setShapeType( XlsxShape.ShapeType.image );
                    shape.setPicture( picture );
                    shape.setGroup( this );
                    xmlWriter.startElement( "xdr:pic" );
                    shape.writePicture();
                    xmlWriter.startElement( "xdr:spPr" );
                    xmlWriter.startElement( "a:xfrm" );
                    xmlWriter.startEmptyElement( "a:off" );
                    xmlWriter.setAttribute( "x", off_X );
                    xmlWriter.setAttribute( "y", off_Y );
                    xmlWriter.startEmptyElement( "a:ext" );
                    xmlWriter.setAttribute( "cx", ext_CX );
                    xmlWriter.setAttribute( "cy", ext_CY );
                    xmlWriter.endElement();
                    xmlWriter.startElement( "a:prstGeom" );
                    String rect = XlsxShape.ShapeType.rect.name();
                    xmlWriter.setAttribute( "prst", rect );
                    xmlWriter.startEmptyElement( "a:avLst" );
                    xmlWriter.endElement();
                    xmlWriter.endElement();
                    xmlWriter.endElement();
                    break;
            }
        }
        // In text-box mode, or with no items at all, the body gets an empty paragraph if no run
        // was written. Its extra open element is closed unless an image has already closed it.
        if( textBoxActive || items.isEmpty() ) {
            if( !paragraphOpen ) {
                xmlWriter.startElement( "a:p" );
                xmlWriter.startEmptyElement( "a:endParaRPr" );
                xmlWriter.endElement();
            }
            if( !imageDrawn && !items.isEmpty() ) {
                xmlWriter.endElement();
            }
        }
        // Covers bodies where no run or image was handled, so the text body never ends up without
        // a paragraph.
        if( startPending ) {
            xmlWriter.startElement( "a:p" );
            xmlWriter.startEmptyElement( "a:endParaRPr" );
            xmlWriter.endElement();
        }
        // Closes the txBody opened at the start; after an image it was already closed in the image
        // branch.
        if( !imageDrawn ) {
            xmlWriter.endElement();
        }
    }

    /**
     * This must be set before writeBody, because the walk reads the flag at every text chunk,
     * image and the final close.
     */
    public void setTextBoxActive( boolean textBoxActive ) {
        this.textBoxActive = textBoxActive;
    }

    /**
     * Returns whether text that follows an image or a paragraph end is written into a separate text box shape.
     * 
     * @return true or false
     */
    public boolean isTextBoxActive() {
        return textBoxActive;
    }

    /**
     * Copies one text chunk's metrics and style into the shared font fields. Style bit 1 means
     * bold and bit 2 italic, so a style of 3 gives both; a point size of 10 gives 1000.
     */
    private void readFontMetrics( TextChunk change ) {
        com.inet.font.layout.AbstractFontLayout metrics = change.getFontMetrics();
        ascent = metrics.getAscent();
        descent = metrics.getDescent();
        leading = metrics.getLeading();
        TextStyle style = change.getFont();
        fontName = metrics.getName();
        fontName = FontNameMapper.mapFontName( fontName );
        fontColor = com.inet.report.renderer.rtf.ColorConverter.convertColor( style.getColor() );
        int fontStyle = style.getStyle();
        bold = (fontStyle & 1) != 0;
        italic = (fontStyle & 2) != 0;
        fontSize = metrics.getPointSize() * 100;
        underline = style.isUnderline();
        strikeout = style.isStrikeout();
    }

    /**
     * The order of calls fixes the output order, because writeBody walks the items exactly as they
     * were added.
     */
    void addItem( LayoutChunk element, int startIndex, int width, int alignment ) {
        ParagraphItem item = new ParagraphItem();
        item.element = element;
        item.startIndex = startIndex;
        item.width = width;
        item.alignment = alignment;
        items.add( item );
    }

    /**
     * Return the text elements.
     * 
     * @return the elements.
     */
    public ArrayList<LayoutChunk> getElements() {
        // Builds a new list on each call, holding only the chunks and not their index, width or
        // alignment.
        ArrayList<LayoutChunk> list = new ArrayList<LayoutChunk>();
        if( items != null ) {
            for( ParagraphItem item : items ) {
                list.add( item.element );
            }
        }
        return list;
    }

    /**
     * Return the items of this paragraph.
     * 
     * @return the items.
     */
    public ArrayList<ParagraphItem> getItems() {
        // Returns the backing list itself, so changes made through it alter what writeBody writes.
        return (ArrayList<ParagraphItem>)items;
    }

    /**
     * The formula is always stored, but it is registered with the writer only when it is non-blank
     * and a writer exists. For " ", formulaResult keeps its previous value, which is -1 at first.
     */
    void setFormula( String formula ) {
        this.formula = formula;
        if( formula == null || formula.trim().length() == 0 || xmlWriter == null ) {
            return;
        }
        formulaResult = xmlWriter.addFormula( formula, xmlWriter.getPage() );
    }

    public String getFormula() {
        return formula;
    }

    public int getFormulaResult() {
        return formulaResult;
    }

    /**
     * Compares against the exact two-letter codes, so a regional form such as "ar-SA" does not
     * match.
     */
    private boolean isComplexScript() {
        return localeCode.equals( "ar" ) || localeCode.equals( "he" ) || localeCode.equals( "hi" ) || localeCode.equals( "mn" )
            || localeCode.equals( "th" );
    }

    /**
     * A bullet color is written only when it differs from the line color. Alpha becomes a whole
     * percent times 1000, so alpha 128 gives 50 * 1000 = 50000.
     */
    void writeBullet( BulletChunk bullet, int level, int line_fontColor ) throws ReportException {
        TextStyle style = bullet.getFont();
        int bullet_fontColor = com.inet.report.renderer.rtf.ColorConverter.convertColor( style.getColor() );
        if( bullet_fontColor != line_fontColor ) {
            int colorA = ColorUtils.getAlpha( bullet_fontColor );
            int colorRGB = bullet_fontColor & 0xFFFFFF;
            xmlWriter.startElement( "a:buClr" );
            xmlWriter.startElement( "a:srgbClr" );
            String hexColor = XlsxShapeStyleWriter.toHexColor( colorRGB );
            xmlWriter.setAttribute( "val", hexColor );
            if( colorA != 255 ) {
                xmlWriter.startEmptyElement( "a:alpha" );
                String vals = String.valueOf( (int)((colorA / 255.0) * 100) * 1000 );
                xmlWriter.setAttribute( "val", vals );
            }
            xmlWriter.endElement();
            xmlWriter.endElement();
        }
        int indent = com.inet.report.layout.BulletTypes.getBulletType( bullet.getIndent() );
        // Codes 0 to 4 become auto-numbering. startAt is written only for codes 0 to 2 with a
        // positive value, so the letter styles use the default start.
        if( isNumberedBullet( indent ) ) {
            xmlWriter.startEmptyElement( "a:buAutoNum" );
            if( indent != 3 && indent != 4 && bullet.getValue() > 0 ) {
                xmlWriter.setAttribute( "startAt", String.valueOf( bullet.getValue() ) );
            }
            switch( indent ) {
                case 0:
                    xmlWriter.setAttribute( "type", "arabicPeriod" );
                    break;
                case 1:
                    xmlWriter.setAttribute( "type", "romanUcPeriod" );
                    break;
                case 2:
                    xmlWriter.setAttribute( "type", "romanLcPeriod" );
                    break;
                case 3:
                    xmlWriter.setAttribute( "type", "alphaUcPeriod" );
                    break;
                case 4:
                    xmlWriter.setAttribute( "type", "alphaLcPeriod" );
                    break;
            }
        } else {
            // The other codes use a bullet character: -2 uses a Wingdings glyph, 18 uses "o" in
            // Courier New, and every other code uses an Arial bullet.
            switch( indent ) {
                case -2:
                    xmlWriter.startEmptyElement( "a:buFont" );
                    xmlWriter.setAttribute( "charset", "2" );
                    xmlWriter.setAttribute( "pitchFamily", "2" );
                    xmlWriter.setAttribute( "typeface", "Wingdings" );
                    xmlWriter.startEmptyElement( "a:buChar" );
                    xmlWriter.setAttribute( "char", "\u00A7" );
                    break;
                case 18:
                    xmlWriter.startEmptyElement( "a:buFont" );
                    xmlWriter.setAttribute( "charset", "0" );
                    xmlWriter.setAttribute( "pitchFamily", "49" );
                    xmlWriter.setAttribute( "typeface", "Courier New" );
                    xmlWriter.startEmptyElement( "a:buChar" );
                    xmlWriter.setAttribute( "char", "o" );
                    break;
                default:
                    xmlWriter.startEmptyElement( "a:buFont" );
                    xmlWriter.setAttribute( "charset", "0" );
                    xmlWriter.setAttribute( "pitchFamily", "34" );
                    xmlWriter.setAttribute( "typeface", "Arial" );
                    xmlWriter.startEmptyElement( "a:buChar" );
                    xmlWriter.setAttribute( "char", "\u2022" );
                    break;
            }
        }
    }

    public void setLink( @Nullable String link ) {
        this.link = link;
    }

    @Nullable
    public String getLink() {
        return link;
    }

    /**
     * Codes 0 to 4 are exactly the ones writeBullet maps to an auto-number type; every other code
     * falls through to false.
     */
    private static boolean isNumberedBullet( int bulletType ) {
        switch( bulletType ) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
        }
        return false;
    }

}

/*
 * Places the text of one text box into sheet grid cells and writes SpreadsheetML rich-text runs
 * for a list of chunks. The constructor turns the box bounds into a first row and column plus row
 * and column spans on the grid, and takes the cell layout mode from the SheetXmlWriter. distribute
 * then uses that mode to put the box's text and break chunks into one merged cell, into one row
 * per line, or into the cell the SheetLayout currently supplies, copying the text style and
 * picking a font for each cell. The static writeTextRuns uses none of the instance state: it walks
 * a chunk list, opens a new run whenever the font changes and calls writeRunProperties for that
 * run's font properties.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.layout.FontLayout;
import com.inet.report.layout.FontContext;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.LineBreakChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.CellDistribution;

import java.util.ArrayList;

/**
 * Distributes text over sheet cells and writes rich text runs ({@code <r>}) for Excel.
 */
class RichTextWriter {

    /**
     * The TextBoxWriter holding the TextChunks
     */
    private TextBoxWriter textBlock;

    /**
     * The cell style of the text
     */
    private CellStyle textFormat;

    /**
     * the grid containing the cells to write merged cell information
     */
    private SheetGrid grid;

    /**
     * Provides the current cell for the merge cells layout.
     */
    private SheetLayout cellSource;

    /**
     * Stays none when no SheetXmlWriter is given, which makes isDistributable, and so distribute,
     * return false.
     */
    private CellDistribution wrapMode = CellDistribution.none;

    /**
     * Read as left, top, width and height: the constructor adds index 2 to index 0 and index 3 to
     * index 1 to get the right and bottom edges.
     */
    private int[] bounds;

    /**
     * Grid indexes of the box corners; they stay 0 when bounds or the SheetXmlWriter is null.
     */
    private int firstRow, firstCol, lastRow, lastCol;
    /**
     * Number of grid rows and columns the box covers, raised to at least 1 when the box has a
     * positive extent in that direction.
     */
    private int rowSpan, colSpan;

    /**
     * Will create {@code RichTextWriter} as a helper to write the rich text runs for Excel.
     * @param signature the {@code SheetXmlWriter} that provides the grid and the cell layout mode.
     */
    RichTextWriter( SheetLayout cellSource, TextBoxWriter textBlock, int[] bounds, CellStyle textFormat, SheetXmlWriter signature ) {
        this.cellSource = cellSource;
        this.textBlock = textBlock;
        this.textFormat = textFormat;
        if( signature != null ) {
            grid = signature.getGrid(); // we need that information to write the cell information
            // A null layout from the writer falls back to staticlayout, so a writer that gives no
            // mode still allows distribution.
            wrapMode = signature.getCellLayout();
            if(wrapMode == null) {
                wrapMode = CellDistribution.staticlayout;
            }
        }

        this.bounds = bounds;

        if (bounds != null && signature != null) {
            int left = bounds[0];
            int top = bounds[1];
            int right = bounds[0] + bounds[2];
            int bottom = bounds[1] + bounds[3];

            // Rows come from getRowIndex and columns from getColumnIndexClamped; the right and
            // bottom edges are mapped the same way as the left and top ones.
            firstRow = signature.getGrid().getRowIndex(top);
            firstCol = signature.getGrid().getColumnIndexClamped(left);
            lastRow = signature.getGrid().getRowIndex(bottom);
            lastCol = signature.getGrid().getColumnIndexClamped(right);

            // Keeps rowSpan from going negative when the bottom edge maps to an earlier row than
            // the top edge.
            if (lastRow < firstRow) {
                lastRow = firstRow;
            }

            colSpan = (lastCol - firstCol);
            // A box narrower than one column has equal first and last columns; for example left 10
            // and width 5 landing in the same column give 0, raised to 1 because right exceeds
            // left. A zero width keeps 0.
            if (colSpan == 0 && right > left) {
                colSpan = 1;
            }

            // For example firstRow 3 and lastRow 5 give rowSpan 2; a box inside a single row gets
            // 1 when its height is positive.
            rowSpan = (lastRow - firstRow);
            if (rowSpan == 0 && bottom > top) {
                rowSpan = 1;
            }
        }
    }

    /**
     * returns
     * true if and only if the distribution of a text box is possible and configured correctly.
     * @return true if it's well configured to distribute the text of the document
     */
    private boolean isDistributable() {
            // All three conditions must hold: a text block, a cell style whose value type is 35,
            // and a layout mode other than none.
            boolean ret = true;

            ret &= (textBlock != null);
            ret &= (textFormat != null) && textFormat.getValueType() == 35;
            ret &= (wrapMode != CellDistribution.none);

            return ret;
    }

    /**
     * Will distribute the TextChunks in the TextBoxWriter over a number of cells. The direction and the handling
     * for wrapping are determined by the cell layout mode. The merged or normal cells will be created and styled accordingly.
     * @return true if the TextBox could be distributed.
     */
    boolean distribute() {
        // grid is null when the constructor got no SheetXmlWriter.
        if (!isDistributable() || grid == null) {
            // well,ready to go?
            return false;
        }

        boolean success;

        if (cellSource == null) {
            return false;
        }
        if (textBlock == null) {
            return false;
        }
        // bounds[2] and bounds[3] are the width and height, so a zero-sized box is never placed.
        if (bounds == null || bounds[2] == 0 || bounds[3] == 0) {
            return false; // if there is no bounding box there is also no distribution to execute
        }

        ArrayList<TextBoxWriter.ElementEntry> indexEntries = textBlock.getEntries();
        ArrayList<Chunk> elements = textBlock.getElements();

        // Both the entry list, used for alignment and paragraph detection, and the chunk list,
        // used for the cell content, must be non-empty.
        if(indexEntries == null|| indexEntries.isEmpty() || elements == null || elements.isEmpty()) {
            return false;
        }

        boolean newParagraph = false;
        boolean useMergeCells = true;
        // Fallback alignment, kept only when no text entry supplies one in the linebreak and
        // staticlayout branch.
        int alignment = 1;
        switch(wrapMode) {
            // These modes give each line its own row, starting at firstRow; currentRow counts the
            // rows used so far and chunks collects the text of the current line.
            case oneline:
            case singlecell:
            case multicells: {
                ArrayList<Chunk> chunks;
                int currentRow = 0;
                Cell cell;
                chunks = new ArrayList<Chunk>();

                for( Chunk element : elements ) {
                    switch( element.getChunkType() ) {
                        case 2: { // break
                            LineBreakChunk breakElement = (LineBreakChunk) element;
                            boolean isFirstBreak = breakElement.isWordWrapLineBreak();

                            // In oneline and singlecell a word-wrap break does not start a row; a
                            // space is appended instead so the words on both sides stay apart. In
                            // multicells every break with pending text starts a row, and a break
                            // that arrives with no pending text is ignored.
                            if (wrapMode != CellDistribution.multicells && isFirstBreak) {
                                for (Chunk lastElement : chunks) {
                                    if (lastElement.getChunkType() == 1) {
                                        FontContext lastFont = ((TextChunk) lastElement).getFontContext();
                                        if (lastFont != null) {
                                            chunks.add(new TextChunk(" ", lastFont));
                                            // Leaving the loop straight after the add is required,
                                            // since continuing to iterate chunks after changing it
                                            // would throw ConcurrentModificationException. The
                                            // space takes the font of the first text chunk in the
                                            // line that has one; without such a chunk no space is
                                            // added.
                                            break;
                                        }
                                    }
                                }
                            } else if (chunks.size() > 0) {
                                // new row
                                cell = grid.getCell(firstRow + currentRow, firstCol);
                                // A missing grid cell aborts the whole distribution with false,
                                // while rows placed before it stay in the grid.
                                if (cell == null) {
                                    return false;
                                }
                                // The shared text style is copied so each row can carry its own
                                // font: that of the first text chunk of the line with a non-null
                                // font.
                                CellStyle format = textFormat.copy();
                                for (Chunk firstElement : chunks) {
                                    if (firstElement.getChunkType() != 1) {
                                        continue;
                                    }
                                    FontContext fontKey = ((TextChunk) firstElement).getFontContext();
                                    if (fontKey != null) {
                                        format.setFont(fontKey);
                                        break;
                                    }
                                }

                                // A line row is one row high and colSpan columns wide, and is
                                // registered as a merged cell.
                                cell.setWidth(colSpan);
                                cell.setHeight(1);
                                cell.getDrawings().addAll(chunks);
                                grid.applyMergedCellBorders(cell, format, firstRow, lastRow - 1, colSpan, 1);
                                grid.addMergeCell(cell);
                                currentRow++;
                                // For example with rowSpan 2 the second finished row returns at
                                // once, and any text still to come is not placed.
                                if (currentRow >= rowSpan) { // do not create new cells if we have no height left
                                    return true;
                                }

                                // A blank spacer row is only added for a break that is more than a
                                // single line break, and only when at least two rows remain, so
                                // the next line still gets a row of its own.
                                if (breakElement.isOnlyLineBreak() || currentRow >= rowSpan - 1) { // do not create the second row if it's only one break
                                    chunks = new ArrayList<Chunk>();
                                    continue;
                                }

                                // no single break, so we split it in two different cells
                                cell = grid.getCell(firstRow + currentRow, firstCol);
                                if (cell == null) {
                                    break;
                                }

                                cell.setWidth(colSpan);
                                cell.setHeight(1);
                                // The spacer holds a single space chunk with no font, which leaves
                                // a blank merged row between paragraphs.
                                cell.getDrawings().add(new TextChunk(" ", null));
                                grid.applyMergedCellBorders(cell, format, firstRow, lastRow - 1, colSpan, 1);
                                grid.addMergeCell(cell);
                                currentRow++;
                                if (currentRow >= rowSpan) { // do not create new cells if we have no height left
                                    return true;
                                }
                                chunks = new ArrayList<Chunk>();
                            }

                            break;
                        }
                        // Text chunks are collected for the current line; chunks of other types
                        // are skipped in this branch.
                        case 1: { // text
                            chunks.add(element);
                            break;
                        }
                    }
                }
                // Text after the last break goes into a final cell that takes all rows still
                // unused. For example rowSpan 4 with lines A and B split by a multi-line break: A
                // takes row 0, the spacer row 1, and B starts at row 2 with height 4 - 2 = 2.
                if (chunks.size() > 0) {
                    // new row
                    cell = grid.getCell(firstRow + currentRow, firstCol);
                    if (cell == null) {
                        // Failing on the very first cell returns false; when rows were already
                        // placed, leaving the switch reports success for them.
                        if (currentRow == 0) {
                            return false;
                        }
                        break;
                    }
                    CellStyle format = textFormat.copy();

                    for (Chunk firstElement : chunks) {
                        if (firstElement.getChunkType() != 1) {
                            continue;
                        }
                        FontContext fontKey = ((TextChunk) firstElement).getFontContext();
                        if (fontKey != null) {
                            format.setFont(fontKey);
                            break;
                        }
                    }

                    cell.setWidth(colSpan);
                    cell.setHeight(rowSpan - currentRow);
                    cell.getDrawings().addAll(chunks);
                    grid.applyMergedCellBorders(cell, format, firstRow, lastRow - 1, colSpan, rowSpan - currentRow);
                    grid.addMergeCell(cell);
                }
                break;
            }
            // These modes put the whole box into one cell at firstRow and firstCol spanning
            // colSpan by rowSpan, with the break chunks kept among the text.
            case linebreak:
            case staticlayout: {
                Cell cell;
                boolean selectFormat = true;

                // selectFormat turns false at the first text entry and never back, so newParagraph
                // ends true exactly when some break comes after text; breaks before any text leave
                // it false. alignment ends with the value of the last text entry.
                for( TextBoxWriter.ElementEntry entry : indexEntries ) {
                    switch (entry.getElement().getChunkType()) {
                        case 1: { // text
                            selectFormat = false;

                            alignment = entry.getAlignment();

                            break;
                        }
                        case 2: { // break
                            newParagraph = !selectFormat;
                            break;
                        }
                    }
                }

                cell = grid.getCell(firstRow, firstCol);
                if (cell == null) {
                    return false;
                }
                CellStyle format = textFormat.copy();
                // Alignment is set on the copy, so the shared text style keeps its own value.
                if (format.getAlignment() != alignment) {
                    format.setAlignment(alignment);
                }
                // A break after text marks the cell with the quote prefix flag.
                if (newParagraph && (wrapMode != CellDistribution.oneline && wrapMode != CellDistribution.singlecell)) {
                    format.setQuotePrefix(newParagraph);
                }

                // The cell font is the first non-null font of a text chunk; with none, the copied
                // style keeps its font.
                for (Chunk firstElement : elements) {
                    if (firstElement.getChunkType() != 1) {
                        continue;
                    }
                    FontContext fontKey = ((TextChunk) firstElement).getFontContext();
                    if (fontKey != null) {
                        format.setFont(fontKey);
                        break;
                    }
                }

                // Earlier content of the target cell is discarded so the box's chunks replace it;
                // the overlap is only logged in debug mode.
                if(!cell.getDrawings().isEmpty()) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "XlsxTextCellDistribution.createCellDistribution design error: element overlapping cell row: " +
                                                                         cell.getRowNumber() + " column: " + (cell.getColumnIndex()+1) );
                    }
                    cell.getDrawings().clear();
                }

                cell.setWidth(colSpan);
                // With useMergeCells set, the cell covers all rowSpan rows and is added to the
                // merged cells; otherwise it is one row high with no merge entry.
                if (useMergeCells) {
                    cell.setHeight(rowSpan);
                } else {
                    cell.setHeight(1);
                }
                // Every chunk, breaks included, is stored in the cell, not just the text.
                cell.getDrawings().addAll(elements);
                grid.applyMergedCellBorders(cell, format, firstRow, lastRow - 1, colSpan, rowSpan);
                if (useMergeCells) {
                    grid.addMergeCell(cell);
                }

                break;
            }
            case mergecells:
            case none: {
                // These modes place nothing on the grid by position; the chunks go to whatever
                // cell the SheetLayout currently supplies, marked with the quote prefix in
                // mergecells mode.
                Cell cell = cellSource.acquireCurrentCell();
                if(cell == null) {
                    return false;
                }
                if (wrapMode == CellDistribution.mergecells) {
                    cell.getCellFormat().setQuotePrefix(true);
                }
                cell.getDrawings().addAll(elements);
                break;
            }
            default:
                // Only reached by a mode not listed above, which is reported as not distributable.
                success = false;
                return success;
        }
        success = true;

        return success;

    }

    /**
     * Writes the run properties ({@code rPr}) for a single {@link TextChunk}: font size, bold, italic,
     * underline, strikethrough, color and font name.
     * @param chunk property holder
     * @param writer xml writer
     * @throws ReportException in case of a writing error
     */
    private static void writeRunProperties(TextChunk chunk, SheetXmlWriter writer) throws ReportException {
        // Writes nothing, not even an empty rPr, for a null argument or a chunk without text. The
        // font layout and font context are read without a null check, so both must be set on any
        // chunk that has text.
        if( chunk == null || writer == null ) {
            return;
        }

        String text = chunk.getText();
        if( text == null || text.length() == 0 ) {
            return; // nothing to write for the run
        }

        FontLayout layoutFont = chunk.getFontLayout();
        FontContext styledFont = chunk.getFontContext();

        // get format (properties to be written)
        String name = XlsxFont.resolveFontName(layoutFont.getName());
        // Name and size come from the layout font; color, style bits, underline and strikethrough
        // come from the font context.
        int color = com.inet.report.renderer.rtf.RtfColorTable.toOpaqueRgb(styledFont.getColor());
        int style = styledFont.getCcStyle();
        // Bit 1 of the style value means bold and bit 2 italic, so a value of 3 writes both b and
        // i.
        boolean bold = (style & 1) != 0;
        boolean italic = (style & 2) != 0;
        int size = layoutFont.getSizePoints();
        boolean underline = styledFont.isUnderline();
        boolean strikethrough = styledFont.isStrikethrough();

        // write format (properties to be written)
        writer.writeStartElement( "rPr" ); // Start Run Properties
        writer.writeEmptyElement( "sz" );  // Start Fontsize element
        writer.writeAttribute( "val", String.valueOf( size ) );
        if( bold ) {
            writer.writeEmptyElement( "b" );
        }
        if( italic ) {
            writer.writeEmptyElement( "i" );
        }
        if( underline ) {
            writer.writeEmptyElement( "u" );
        }
        if( strikethrough ) {
            writer.writeEmptyElement( "strike" );
        }
        // The alpha is taken before the mask keeps only the 24 RGB bits; an RGB of 0, pure black,
        // writes no color element, so the run keeps the default color.
        int alpha = ColorUtils.getAlpha( color );
        color &= 0xffffff;
        if( color > 0 ) {
            writer.writeStartElement( "color" );
            // Two alpha digits followed by six RGB digits; for example alpha 255 and RGB 0x336699
            // give FF336699.
            String alphaHex = String.format( "%02X", alpha );
            String colorHex = String.format( "%06X", color );
            writer.writeAttribute( "rgb", alphaHex + colorHex );
            writer.writeEndElement();
        }
        // rFont is written last, after the size, style and color elements.
        writer.writeEmptyElement( "rFont" ); // Start Font element
        writer.writeAttribute( "val", name );
        writer.writeEndElement(); // End Run Properties <rPr>
    }

    /**
     * Writes the chunk list as runs into the element the caller has opened. Text is buffered in
     * text and flushed as an r element with a t child when the font changes, at a hard line break,
     * or at the end; runs after the first font change carry an rPr for their chunk.
     * richTextAttribute is true while an r element with its rPr is open but its t is not yet
     * written.
     */
    static void writeTextRuns(ArrayList<Chunk> elements, SheetXmlWriter writer) throws ReportException {
        if (writer == null) {
            return;
        }
        if (elements == null || elements.isEmpty()) {
            // a safe fallback, to not generate an invalid BST
            writer.writeCharacters("");
            return;
        }

        // The cell layout mode decides how many newlines a break adds and whether whitespace-only
        // text is kept at the end.
        CellDistribution mode = writer.getCellLayout();

        int currentRow = 0;
        int currentCol = 0;
        int currentSpan = 0;
        String text = "";
        String lastText = text;
        boolean firstTextChunk = true;
        boolean richTextAttribute = false;

        boolean ofSection;
        boolean prefixLineBreak;
        FontContext currentFont = null;
        FontContext tempFont;
        for (Chunk element : elements) {
            switch (element.getChunkType()) {
                case 1: { // text
                    TextChunk chunk = (TextChunk) element;
                    tempFont = chunk.getFontContext();
                    // The first text chunk only sets the starting font, so text before any font
                    // change goes into a run without rPr.
                    if (firstTextChunk) {
                        firstTextChunk = false;
                        currentFont = tempFont;
                    } else if( currentFont != null && !currentFont.equals( tempFont ) ) {
                        // On a font change the text buffered so far is flushed in its own run
                        // first, then a new run is opened with rPr for the new chunk and left open
                        // for the text that follows.
                        if (text.length() > 0) {
                            if( !richTextAttribute ) {
                                writer.writeStartElement( "r" ); // Start Run
                            }
                            writer.writeStartElement( "t" ); // Start Text
                            // if leading or trailing blank spaces exist, write them with xml:space="preserve"
                            if( text.startsWith( " " ) || text.endsWith( " " ) || text.indexOf( '\n' ) != -1) {
                                writer.writeAttribute( "xml:space", "preserve" );
                            }

                            writer.writeCharacters(text);

                            writer.writeEndElement(); // End Text -> </t>
                            writer.writeEndElement(); // End Run -> </r>
                            text = "";
                        }
                        currentFont = tempFont;
                        writer.writeStartElement( "r" ); // Start Run
                        writeRunProperties(chunk, writer);
                        richTextAttribute = true;
                    } else if (richTextAttribute && (text.length() == 0 || (text.trim().length() == 0 && !text.contains( " " )))) {
                        // When a rich run is open and the buffer is empty or holds only whitespace
                        // other than spaces, such as newlines, this chunk's properties are written
                        // into that run.
                        writeRunProperties(chunk, writer);
                        richTextAttribute = true;
                    }
                    // Text of consecutive chunks with the same font is appended to one buffer and
                    // so ends up in one run.
                    text = text + chunk.getText();
                    break;
                }
                case 2: { // break
                    LineBreakChunk breakElement = (LineBreakChunk) element;
                    ofSection = breakElement.isWordWrapLineBreak();
                    String breakText = breakElement.getWordWrapDiff();
                    prefixLineBreak = breakElement.isFirstLine();
                    boolean singleBreak = breakElement.isOnlyLineBreak();

                    // A hard break on the first line is skipped, so the text does not start with
                    // an empty line.
                    if (prefixLineBreak && !ofSection) {
                        continue;
                    }
                    // A hard break adds one newline when single and two otherwise, and three in
                    // linebreak mode; a word-wrap break that is not single gets one extra newline
                    // only in linebreak mode.
                    if (!singleBreak && mode == CellDistribution.linebreak) {
                        text = text + '\n';
                    }
                    if (ofSection) {
                        // A word-wrap break appends the text from getWordWrapDiff instead of a
                        // newline and does not flush.
                        text = text + breakText;
                    } else if (!ofSection && !prefixLineBreak) {
                        text = text + '\n';
                        if (!singleBreak)
                            text = text + '\n';

                        // Text of only whitespace and newlines stays in the buffer and joins the
                        // next text instead of becoming a run of its own.
                        if (text.length() > 0 && text.trim().length() > 0) {
                            if( !richTextAttribute ) {
                                writer.writeStartElement( "r" ); // Start Run
                            }
                            writer.writeStartElement( "t" ); // Start Text
                            // if leading or trailing blank spaces exist, write them with xml:space="preserve"
                            if( text.startsWith( " " ) || text.endsWith( " " ) || text.indexOf( '\n' ) != -1) {
                                writer.writeAttribute( "xml:space", "preserve" );
                            }

                            writer.writeCharacters(text);

                            writer.writeEndElement(); // End Text -> </t>
                            writer.writeEndElement(); // End Run -> </r>
                            // After a flush the next run is plain unless a later font change opens
                            // a rich one.
                            richTextAttribute = false;
                            text = "";
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // multicells also keeps whitespace-only text, such as the single space of a spacer cell,
        // so that cell still gets a run.
        if (text.length() > 0 && (text.trim().length() > 0 || mode == CellDistribution.multicells)) {
            if( !richTextAttribute ) {
                writer.writeStartElement( "r" ); // Start Run
            }
            writer.writeStartElement( "t" ); // Start Text
            // if leading or trailing blank spaces exist, write them with xml:space="preserve"
            if( text.startsWith( " " ) || text.endsWith( " " ) || text.indexOf( '\n' ) != -1) {
                writer.writeAttribute( "xml:space", "preserve" );
            }

            writer.writeCharacters(text);

            writer.writeEndElement(); // End Text -> </t>
            writer.writeEndElement(); // End Run -> </r>
            richTextAttribute = false;
        } else if( richTextAttribute ) {
            // close the open run with an empty text element
            writer.writeStartElement( "t" ); // Start Text
            writer.writeEndElement(); // End Text -> </t>
            writer.writeEndElement(); // End Run -> </r>
            richTextAttribute = false;
        }
    }

}

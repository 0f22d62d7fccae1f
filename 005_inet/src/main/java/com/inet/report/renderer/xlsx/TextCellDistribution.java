package com.inet.report.renderer.xlsx;

import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutGroup;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.doc.TextLayoutMode;
import com.inet.report.renderer.rtf.ColorConverter;

import java.util.ArrayList;

/**
 * Creates the cells for a text element and adds its text to them. Depending on the selected text layout a text element with style and layout
 * information is split into different fragments and the appropriate number of text cells is created.
 */
class TextCellDistribution {
    /**
     * Target sheet; distribute() returns false without it. The merge-cell modes create their cell
     * on it.
     */
    private SheetLayout sheet;

    /** Row of the text element. */
    private RowLayout row;

    /** Format of the text element. */
    private CellFormat format;

    /**
     * Taken from the writer. It stays null when no writer is given, and distribute() then returns
     * false.
     */
    private CellDistributor distributor;

    /**
     * Stays none when no writer is given, so the element is not distributable. A writer that
     * reports a null mode falls back to staticlayout.
     */
    private TextLayoutMode layoutMode = TextLayoutMode.none;

    private int[] bounds; // [x,y,width,height]

    private int        startRow;     // first row of the text box
    private int        startCol;     // first column of the text box
    private int        endRow;       // last row of the text box
    private int        endCol;       // last column of the text box

    /**
     * Spans come from the start and end indices. Each is at least 1 when the element has a
     * positive extent within a single row or column.
     */
    private int        rowCount;     // number of rows to span
    private int        colCount;     // number of columns to span

    /**
     * Creates a {@link TextCellDistribution} instance.
     * 
     * @param sheet The sheet of the text element.
     * @param row The row of the text element.
     * @param bounds The bounds of the text element.
     * @param format The format of the text element.
     * @param writer reference to the xlsx writer.
     */
    TextCellDistribution( SheetLayout sheet, RowLayout row, int[] bounds, CellFormat format, XmlWriter writer ) {
        this.sheet = sheet;
        this.row = row;
        this.format = format;
        // A null writer leaves distributor unset and layoutMode at none.
        if( writer != null ) {
            this.distributor = writer.getCellDistributor();
            layoutMode = writer.getLayoutMode();
            if( layoutMode == null ) {
                layoutMode = TextLayoutMode.staticlayout;
            }
        }

        this.bounds = bounds;

        // Non-null bounds need a non-null writer here, because the indices are read from its cell
        // distributor.
        if( bounds != null ) {
            // get the borders of the element
            int left = bounds[0];
            int top = bounds[1];
            int right = bounds[0] + bounds[2];
            int bottom = bounds[1] + bounds[3];

            // get the corresponding row and column indices
            startRow = writer.getCellDistributor().getRowIndex( top );
            startCol = writer.getCellDistributor().getColumnIndex( left );
            endRow = writer.getCellDistributor().getRowIndex( bottom );
            endCol = writer.getCellDistributor().getColumnIndex( right );

            // Clamps the span so a bottom that maps above the top cannot give a negative row span.
            if( endRow < startRow ) {
                endRow = startRow;
            }

            // get the total col span of the element
            colCount = endCol - startCol;
            // Example: left 100 and width 20 both fall in column 4, so endCol - startCol is 0;
            // since right > left, colCount becomes 1.
            if( colCount == 0 && right > left ) {
                colCount = 1;
            }
            rowCount = endRow - startRow;
            if( rowCount == 0 && bottom > top ) {
                rowCount = 1;
            }
        }
    }

    /**
     * True only with a row, a format whose value type is 35 and a layout mode other than none.
     */
    private boolean isDistributable() {
        boolean canDistribute = true;

        canDistribute &= row != null;
        canDistribute &= format != null && format.getValueType() == 35;
        canDistribute &= layoutMode != TextLayoutMode.none;

        return canDistribute;
    }

    /**
     * Distribute the text on the sheet.
     */
    boolean distribute() {
        // Any missing prerequisite returns false without adding a cell.
        if( !isDistributable() || distributor == null || sheet == null ) {
            return false;
        }
        if( row == null ) {
            // the text is not on the sheet
            return false;
        }
        // An element with zero width or height produces no cell.
        if( bounds == null || bounds[2] == 0 || bounds[3] == 0 ) {
            return false;
        }

        // Get the list of text fragments and the list of layout chunks of this element
        ArrayList<RowLayout.RowEntry> runs = row.getEntries();
        ArrayList<LayoutChunk> elements = row.getChunks();
        if( runs == null || runs.isEmpty() || elements == null || elements.isEmpty() ) {
            return false;
        }

        // Number of rows below startRow that already hold a cell.
        int i = 0;
        switch( layoutMode ) {
            // Each line goes into its own one-row cell, and group chunks (type 2) end a line. The
            // last line takes all remaining rows.
            case singlecell :
            case oneline :
            case multicells :
                // one cell per text line
                ArrayList<LayoutChunk> lineElements = new ArrayList<>();
                i = 0;
                for( LayoutChunk element : elements ) {
                    switch( element.getType() ) {
                        case 1 :
                            // It's a text chunk, store and continue
                            lineElements.add( element );
                            break;
                        case 2 :
                            // In singlecell and oneline mode an inline group does not end the
                            // line. One space in the font of the first text chunk that has a
                            // context is appended instead, and the group itself is dropped.
                            if( layoutMode != TextLayoutMode.multicells && ((LayoutGroup)element).isInline() ) {
                                for( LayoutChunk elem : lineElements ) {
                                    if( elem.getType() == 1 ) {
                                        FontContext oldFc = ((TextChunk)elem).getContext();
                                        if( oldFc != null ) {
                                            // The break right after add is needed: continuing the
                                            // for-each over lineElements after changing it would
                                            // throw ConcurrentModificationException.
                                            lineElements.add( new TextChunk( " ", oldFc ) );
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            // A group with no pending chunks, such as a second break in a row,
                            // creates no cell and does not advance i.
                            if( lineElements.size() > 0 ) {
                                CellRegion cell = distributor.getCell( startRow + i, startCol );
                                if( cell == null ) {
                                    // Returns false even when earlier lines have already produced
                                    // cells.
                                    return false;
                                }
                                // Get cell format using text chunk format
                                CellFormat newFormat = format.copy();
                                // The cell font comes from the first text chunk that has a font
                                // context; chunks without one are skipped.
                                for( LayoutChunk lc : lineElements ) {
                                    if( lc.getType() == 1 ) {
                                        FontContext fc = ((TextChunk)lc).getContext();
                                        if( fc != null ) {
                                            newFormat.setFont( fc );
                                            break;
                                        }
                                    }
                                }

                                cell.setColSpan( colCount );
                                cell.setRowSpan( 1 );
                                cell.setChunks( lineElements );
                                distributor.setFormat( cell, newFormat, startRow, endRow - 1, colCount, 1 );
                                // Add to sheet
                                distributor.addCell( cell );

                                i++;
                                // Once every spanned row holds a cell, the remaining chunks are
                                // not written.
                                if( i >= rowCount )
                                    return true;

                                // Create an empty row for all empty lines except for the last line
                                if( !((LayoutGroup)element).isWrapped() && i < rowCount - 1 ) {
                                    cell = distributor.getCell( startRow + i, startCol );
                                    if( cell == null )
                                        break;
                                    cell.setColSpan( colCount );
                                    cell.setRowSpan( 1 );
                                    cell.addChunk( new TextChunk( " ", null ) );
                                    distributor.setFormat( cell, newFormat, startRow, endRow - 1, colCount, 1 );
                                    // Add to sheet
                                    distributor.addCell( cell );

                                    i++;
                                    if( i >= rowCount )
                                        return true;
                                }
                                // Start the next line
                                lineElements = new ArrayList<>();
                            }
                            break;
                    }
                }// loop over all text chunks

                // Add remaining elements to the last cell
                if( lineElements.size() > 0 ) {
                    CellRegion cell = distributor.getCell( startRow + i, startCol );
                    if( cell == null ) {
                        if( i == 0 ) {
                            return false; // No cell created at all indicates error
                        }
                        // Leaves the switch, so distribute() still returns true for the rows
                        // already added.
                        break; // There were some rows created, so at least make them visible
                    }

                    // Get cell format using text chunk format
                    CellFormat newFormat = format.copy();
                    for( LayoutChunk lc : lineElements ) {
                        if( lc.getType() == 1 ) {
                            FontContext fc = ((TextChunk)lc).getContext();
                            if( fc != null ) {
                                newFormat.setFont( fc );
                                break;
                            }
                        }
                    }

                    cell.setColSpan( colCount );

                    cell.setRowSpan( rowCount - i );
                    cell.setChunks( lineElements );
                    distributor.setFormat( cell, newFormat, startRow, endRow - 1, colCount, rowCount - i );
                    // Add to sheet
                    distributor.addCell( cell );
                }
                break;

            // One cell at the top-left covers the whole box and holds every chunk.
            case staticlayout :
            case linebreak :
                int formatSpacing = 1; // Spacing of the current format
                boolean inheritMode = false;
                boolean groupVisible = true;
                boolean allowCellSpan = true;

                // The spacing of the last text entry wins, defaulting to 1. inheritMode ends up
                // true only if a text entry comes before the last group entry.
                for( RowLayout.RowEntry entry : runs ) {
                    switch( entry.getChunk().getType() ) {
                        case 1 :
                            // For a text chunk, store the spacing and continue
                            groupVisible = false;
                            formatSpacing = entry.getSpacing();
                            break;
                        case 2 :
                            inheritMode = !groupVisible;
                            break;
                    }
                }

                CellRegion newCell = distributor.getCell( startRow, startCol );
                if( null == newCell ) {
                    return false;
                }
                CellFormat newFormat = format.copy();
                if( newFormat.getSpacing() != formatSpacing ) {
                    newFormat.setSpacing( formatSpacing );
                }
                // Wrapping is turned on only when a group entry follows text.
                if( inheritMode && layoutMode != TextLayoutMode.oneline && layoutMode != TextLayoutMode.singlecell ) {
                    newFormat.setWrapText( inheritMode );
                }
                for( LayoutChunk element : elements ) {
                    // use a text chunk to generate a font to write the text in the cell
                    if( element.getType() == 1 ) {
                        FontContext fc = ((TextChunk)element).getContext();
                        if( fc != null ) {
                            newFormat.setFont( fc );
                            break;
                        }
                    }
                }

                // A top-left cell that already has items means elements overlap. Its old items are
                // cleared and this element's chunks replace them.
                if( newCell.getItems() == null || newCell.getItems().isEmpty() ) {
                    // the cell is clean
                } else {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "XlsxTextCellDistribution.createCellDistribution design error: element overlapping cell row: " + newCell.getRow()
                                + " column: " + ( newCell.getColumn() + 1 ) );
                    }
                    newCell.getItems().clear();
                }
                newCell.setColSpan( colCount );
                if( allowCellSpan ) {
                    newCell.setRowSpan( rowCount );
                } else {
                    newCell.setRowSpan( 1 );
                }
                newCell.setChunks( elements );
                distributor.setFormat( newCell, newFormat, startRow, endRow - 1, colCount, rowCount );
                if( allowCellSpan ) {
                    // Add to sheet
                    distributor.addCell( newCell );
                }
                break;
            // mergecells takes a new cell from the sheet instead of the distributor grid and turns
            // on wrapping for it.
            case mergecells :
            case none :
                CellRegion mergeCell = sheet.createCell();
                if( null == mergeCell ) {
                    return false;
                }
                if( layoutMode == TextLayoutMode.mergecells ) {
                    mergeCell.getFormat().setWrapText( true );
                }
                mergeCell.setChunks( elements );
                break;
            default :
                // unsupported layout mode
                return false;
        }
        return true;
    }

    /**
     * Writes the run properties of a text chunk.
     * 
     * @param chunk the text chunk
     * @param xmlBuilder the writer
     * @throws ReportException if writing fails
     */
    private static void writeRunProperties( TextChunk chunk, XmlWriter xmlBuilder ) throws ReportException {
        if( chunk == null || xmlBuilder == null ) {
            return;
        }
        String text = chunk.getText();
        if( text == null || text.length() == 0 ) {
            return;
        }
        FontLayout font = chunk.getFontLayout();
        FontContext fontContext = chunk.getContext();
        String fontFile = XmlUtils.getFontName( font.getName() );
        int color = ColorConverter.toArgb( fontContext.getColor() );
        int style = fontContext.getCcStyle();
        boolean bold = ( style & 0x01 ) != 0;
        boolean italic = ( style & 0x02 ) != 0;
        int size = font.getSizePoints();
        boolean underline = fontContext.isUnderline();
        boolean strikeout = fontContext.isStrikethrough();
        xmlBuilder.writeStartElement( "rPr" );
        xmlBuilder.writeEmptyElement( "sz" );
        xmlBuilder.writeAttribute( "val", String.valueOf( size ) );
        if( bold ) {
            xmlBuilder.writeEmptyElement( "b" );
        }
        if( italic ) {
            xmlBuilder.writeEmptyElement( "i" );
        }
        if( underline ) {
            xmlBuilder.writeEmptyElement( "u" );
        }
        if( strikeout ) {
            xmlBuilder.writeEmptyElement( "strike" );
        }

        int alpha = ColorUtils.getAlpha( color );
        int rgbColor = color & 0xFFFFFF;
        // An RGB part of 0 (black) writes no color element, whatever the alpha. Otherwise the rgb
        // attribute is the alpha hex followed by the RGB hex, e.g. from ARGB 0xFF336699.
        if( rgbColor > 0 ) {
            xmlBuilder.writeStartElement( "color" );
            String alphaStr = ColorFormat.alphaToHex( alpha );
            String rgbStr = ColorFormat.rgbToHex( rgbColor );
            xmlBuilder.writeAttribute( "rgb", alphaStr + rgbStr );
            xmlBuilder.writeEndElement();
        }
        xmlBuilder.writeEmptyElement( "rFont" );
        xmlBuilder.writeAttribute( "val", fontFile );
        xmlBuilder.writeEndElement();
    }

    /**
     * Writes the text layout elements as runs.
     * 
     * @param layoutElements the layout elements
     * @param xmlBuilder the writer
     * @throws ReportException if writing fails
     */
    static void writeRuns( ArrayList<LayoutChunk> layoutElements, XmlWriter xmlBuilder ) throws ReportException {
        if( xmlBuilder == null ) {
            return;
        }
        if( layoutElements == null || layoutElements.isEmpty() ) {
            xmlBuilder.writeCharacters( "" );
            return;
        }

        boolean runOpen = false;
        boolean firstChunk = true;
        TextLayoutMode layout = xmlBuilder.getLayoutMode();
        int allowSpanRow = 0;
        int expandLimit = 0;
        String runText = "";
        String lastRunText = "";
        FontContext lfc = null; // Font context of last chunk, used to determine when to change font
        for( LayoutChunk le : layoutElements ) {
            switch( le.getType() ) {

                case 1 :
                    TextChunk chunk = (TextChunk)le;
                    FontContext fcChunk = chunk.getContext();
                    if( firstChunk ) {
                        lfc = fcChunk;
                        firstChunk = false;
                    } else if( lfc != null && !lfc.equals( (Object)fcChunk ) ) {
                        if( runText.length() > 0 ) {
                            if( !runOpen ) {
                                xmlBuilder.writeStartElement( "r" );
                            }
                            xmlBuilder.writeStartElement( "t" );
                            // xml:space="preserve" keeps leading and trailing spaces and newlines
                            // (char 10), which XML readers would otherwise normalize.
                            if( runText.startsWith( " " ) || runText.endsWith( " " ) || runText.indexOf( 10 ) != -1 ) {
                                xmlBuilder.writeAttribute( "xml:space", "preserve" );
                            }
                            xmlBuilder.writeCharacters( runText );
                            xmlBuilder.writeEndElement();
                            xmlBuilder.writeEndElement(); // close run
                            runText = "";
                        }
                        lfc = fcChunk;
                        // font style
                        xmlBuilder.writeStartElement( "r" );
                        writeRunProperties( chunk, xmlBuilder );
                        runOpen = true;
                    } else if( runOpen ) {
                        // each text chunk except empty ones or exactly single spaces needs
                        // run properties as well
                        if( runText.length() == 0 || ( runText.trim().length() == 0 && !runText.contains( " " ) ) ) {
                            writeRunProperties( chunk, xmlBuilder );
                            runOpen = true;
                        }
                    }
                    runText += chunk.getText();
                    break;

                case 2 :
                    LayoutGroup group = (LayoutGroup)le;
                    boolean inlineText = group.isInline();
                    String txt = group.getInlineText();
                    boolean invisibleGroup = group.isInvisible();
                    boolean isWrapped = group.isWrapped();
                    // Invisible groups that are not inline add nothing, not even a line break.
                    if( invisibleGroup && !inlineText ) {
                        continue;
                    }
                    // Example: in linebreak mode a visible non-wrapped break adds three newlines
                    // in all, and a wrapped break adds one.
                    if( !isWrapped ) {
                        if( layout == TextLayoutMode.linebreak ) {
                            runText += '\n';
                        }
                    }
                    // Inline groups add their inline text to the current run without ending it.
                    if( inlineText ) {
                        runText += txt;
                        break;
                    }
                    // It is a text-break: Write current run-text, and start a new run
                    if( !inlineText && !invisibleGroup ) {
                        // copy the text-breaks to the run text
                        runText += '\n';
                        if( !isWrapped ) {
                            runText += '\n';
                        }
                        // Whitespace-only text is not written here; it carries over into the next
                        // run.
                        if( runText.length() > 0 && runText.trim().length() > 0 ) {
                            if( !runOpen ) {
                                xmlBuilder.writeStartElement( "r" );
                            }
                            xmlBuilder.writeStartElement( "t" );
                            // Elements with whitespace at the beginning and/or end need the xml:space attribute
                            if( runText.startsWith( " " ) || runText.endsWith( " " ) || runText.indexOf( 10 ) != -1 ) {
                                xmlBuilder.writeAttribute( "xml:space", "preserve" );
                            }
                            xmlBuilder.writeCharacters( runText );
                            xmlBuilder.writeEndElement(); // close <t>
                            xmlBuilder.writeEndElement(); // close run
                            // The next flush opens a new r element.
                            runOpen = false;
                            runText = "";
                        }
                    }
                    break;
            }
        }
        // Write remaining run-text
        if( runText.length() > 0 && ( runText.trim().length() > 0 || layout == TextLayoutMode.multicells ) ) {
            if( !runOpen ) {
                xmlBuilder.writeStartElement( "r" );
            }
            xmlBuilder.writeStartElement( "t" );
            if( runText.startsWith( " " ) || runText.endsWith( " " ) || runText.indexOf( 10 ) != -1 ) {
                xmlBuilder.writeAttribute( "xml:space", "preserve" );
            }
            xmlBuilder.writeCharacters( runText );
            xmlBuilder.writeEndElement(); // close <t>
            xmlBuilder.writeEndElement(); // close run

            runOpen = false;
            runText = "";
        } else if( runOpen ) {
            xmlBuilder.writeStartElement( "t" );
            xmlBuilder.writeEndElement(); // close <t>
            xmlBuilder.writeEndElement(); // close run
            runOpen = false;
        }
    }
}

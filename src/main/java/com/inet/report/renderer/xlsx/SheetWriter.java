/*
 * Writes one worksheet part: sheet properties, view, column widths, rows with their cells, then
 * merged cells, hyperlinks, print setup and references to the drawing and the comment notes.
 * Content comes from the shared SheetXmlWriter, which holds the column widths for the whole
 * document and the SheetGrid for this sheet. Elements follow the order of the SpreadsheetML
 * worksheet schema, and the r:id values written here must match those SheetRelsWriter writes.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Iterator;

class SheetWriter extends XmlPart
{
    private int sheetIndex;

    /**
     * Stays true unless sheet names exist; then it takes the layout's hasGroupContent and decides
     * whether sheet 1 or sheet 2 is shown selected.
     */
    private boolean tabSelected = true;

    SheetWriter( SheetXmlWriter writer, int index )
    {
        super( writer, "xl/worksheets/sheet" + index + ".xml", "worksheet" );

        sheetIndex = index;

        if ( writer.hasSheetNames() && !writer.getSheetNames().isEmpty() )
        {
            tabSelected = ((SheetLayout)writer.getDocument().getLayout()).hasGroupContent();
        }
    }

    @Override
    protected void writeContent() throws ReportException
    {
        SheetXmlWriter sheetWriter = getWriter();

        sheetWriter.writeAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );
        sheetWriter.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships" );
        sheetWriter.writeAttribute("xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006" );

        sheetWriter.writeStartElement( "sheetPr" );
        sheetWriter.writeEmptyElement( "pageSetUpPr" );
        sheetWriter.writeAttribute("fitToPage", "1" );
        sheetWriter.writeEndElement();

        sheetWriter.writeEmptyElement( "dimension" );
        sheetWriter.writeAttribute("ref", "A1" );

        sheetWriter.writeStartElement( "sheetViews" );
        sheetWriter.writeEmptyElement( "sheetView" );
        sheetWriter.writeAttribute("workbookViewId", "0" );

        // Matches WorkbookWriter, which hides sheet 1 and opens the second sheet when sheet names
        // exist and the layout has no group content; in that case sheet 2 carries tabSelected.
        if ( sheetIndex == 1 && tabSelected )
        {
            sheetWriter.writeAttribute("tabSelected", "1" );
        }
        else if ( sheetIndex == 2 && !tabSelected )
        {
            sheetWriter.writeAttribute("tabSelected", "1" );
        }
        sheetWriter.writeEndElement(); // sheetViews

        sheetWriter.writeEmptyElement( "sheetFormatPr" );
        sheetWriter.writeAttribute("defaultRowHeight", "15" );
        sheetWriter.writeAttribute("baseColWidth", "10" );

        // A null width array counts as no columns, which also means no row below writes any cell.
        int[] columnwidths = sheetWriter.getColumnWidths();
        if ( columnwidths == null ) columnwidths = new int[0];
        if ( columnwidths != null && columnwidths.length > 0 )
        {
            sheetWriter.writeStartElement( "cols" );
            int columnindex = 1;

            // Runs of equal consecutive widths become one col range; found counts the columns
            // consumed so far and columnindex is the first column of the current run. Example with
            // widths [1050, 1050, 2100]: i = 0 and 1 only count, i = 2 differs and writes min 1
            // max 2, then steps back so column 3 starts a new run, written at the end as min 3 max
            // 3.
            int lastwidth = columnwidths[0], found = 0;
            for( int i = 0; i < columnwidths.length; i++ )
            {
                if ( columnwidths[i] == lastwidth )
                {
                    found++;
                    if ( i + 1 < columnwidths.length )
                    {
                        // next entry exists? -> don't write column
                        continue;
                    }
                }

                sheetWriter.writeEmptyElement( "col" );
                // E.g. a width of 1050 becomes 1050 / 15 / 7 = 10.0; results below 0.01 are raised
                // to 0.01.
                double size = lastwidth / 15d / 7d;
                if ( size < 0.01 ) size = 0.01;
                sheetWriter.writeAttribute("min", String.valueOf( columnindex ) );
                sheetWriter.writeAttribute("max", String.valueOf( found ) );
                sheetWriter.writeDoubleAttribute("width", size );
                sheetWriter.writeAttribute("customWidth", "1" );

                lastwidth = columnwidths[i];
                columnindex = found + 1;
                // Stepping i back re-reads the current entry as the first column of the next run;
                // at the last column, found below the count means that column is still unwritten.
                if ( i + 1 < columnwidths.length || found < columnwidths.length )
                {
                    // handle the current entry again as first column of the next group
                    i--;
                }
            }
            sheetWriter.writeEndElement();
        }

            SheetGrid grid = null;
            ArrayList rows = null;
            boolean hasRows = false;

            grid = sheetWriter.getSheetGrid( sheetIndex - 1 );
            if ( grid != null )
            {
                rows = grid.getRows();
                hasRows = !rows.isEmpty();
            }

            if ( !hasRows )
            {
                sheetWriter.writeEmptyElement( "sheetData" );
            }
            else
            {
                sheetWriter.writeStartElement( "sheetData" );
                // Rows are numbered from 1 in list order, and every SheetRow gets a row element
                // even if it holds no cells.
                int rowIndex = 0;
                for( Iterator it = rows.iterator(); it.hasNext(); )
                {
                    SheetRow row = (SheetRow)it.next();
                    rowIndex++;

                    sheetWriter.writeStartElement( "row" );
                    if ( row.getOutlineLevel() > 0 )
                    {
                        sheetWriter.writeAttribute("outlineLevel", String.valueOf( row.getOutlineLevel() ) );
                    }
                    // spans and the cell loop both use the document-wide column count, so a cell
                    // at an index past the widths array is never written.
                    if ( columnwidths.length > 0 )
                    {
                        sheetWriter.writeAttribute("spans", "1:" + columnwidths.length );
                    }
                    sheetWriter.writeHeightAttribute("ht", row.getHeight() );
                    sheetWriter.writeAttribute("customHeight", "1" );
                    sheetWriter.writeAttribute("r", String.valueOf( rowIndex ) );

                    for( int i = 0; i < columnwidths.length; i++ )
                    {
                        Cell cell = row.getCell( i );
                        if ( cell != null )
                        {
                            sheetWriter.writeStartElement( "c" );
                            // The ref is built from the loop index and the row counter, not from
                            // the cell itself.
                            sheetWriter.writeAttribute("r", SheetGrid.toColumnName( i ) + rowIndex );
                            sheetWriter.writeAttribute("s", String.valueOf( cell.getStyleId() ) );

                            switch ( cell.getValueType() )
                            {
                                // Type 6 writes no t attribute, so the standard's default cell
                                // type applies; for a blank display text the v element stays
                                // empty.
                                case 6:
                                {
                                    // the value is only written if the display text is not empty
                                    sheetWriter.writeStartElement( "v" );
                                    if ( cell.getDisplay().trim().length() != 0 )
                                    {
                                        sheetWriter.writeCharacters( String.valueOf( cell.getValue() ) );
                                    }
                                    sheetWriter.writeEndElement();
                                    break;
                                }

                                case 9:
                                case 10:
                                case 15:
                                {
                                    sheetWriter.writeAttribute("t", "n" );
                                    sheetWriter.writeStartElement( "v" );
                                    sheetWriter.writeCharacters( String.valueOf( cell.getValue() ) );
                                    sheetWriter.writeEndElement();
                                    break;
                                }
                                case 8:
                                {
                                    // t = "b" marks a boolean cell; the value is cast to int, so
                                    // 1.0 is written as 1.
                                    sheetWriter.writeAttribute("t", "b" );
                                    sheetWriter.writeStartElement( "v" );
                                    sheetWriter.writeCharacters( String.valueOf( (int)cell.getValue() ) );
                                    sheetWriter.writeEndElement();
                                    break;
                                }
                                case 11:
                                {
                                    // Type 11 renders its drawings as paragraphs into one inline
                                    // string; without text the c element is left with only ref and
                                    // style.
                                    if ( !TextBoxWriter.hasText( cell.getDrawings() ) )
                                    {
                                        break; // nothing to write
                                    }
                                    sheetWriter.writeAttribute("t", "inlineStr" );
                                    sheetWriter.writeStartElement( "is" );
                                    sheetWriter.writeStartElement( "t" );
                                    TextBoxWriter.writeParagraphs( cell.getDrawings(), sheetWriter );
                                    sheetWriter.writeEndElement(); // t
                                    sheetWriter.writeEndElement(); // is

                                    break;
                                }

                                case 35:
                                {
                                    // Type 35 writes rich text runs into the inline string; null
                                    // or empty drawings leave no value, as do types not listed
                                    // here.
                                    if ( cell.getDrawings() != null && !cell.getDrawings().isEmpty() )
                                    {
                                        sheetWriter.writeAttribute("t", "inlineStr" );
                                        sheetWriter.writeStartElement( "is" );
                                        RichTextWriter.writeTextRuns( cell.getDrawings(), sheetWriter );
                                        sheetWriter.writeEndElement(); // is
                                    }
                                    break;
                                }
                            }

                            sheetWriter.writeEndElement(); // c
                        }
                    }
                    sheetWriter.writeEndElement(); //row
                }
                sheetWriter.writeEndElement(); // sheetData
            }

            if ( grid != null )
            {
                grid.writeMergeCells( sheetWriter );

                grid.writeHyperlinks( sheetWriter );
            }

            // The schema puts print setup after merged cells and hyperlinks and before drawing
            // references; the constructor writes it at once.
            new PrintSetupWriter( sheetWriter );

            if ( sheetWriter.hasDrawing( sheetIndex ) )
            {
                sheetWriter.writeEmptyElement( "drawing" );
                sheetWriter.writeAttribute("r:id", "rId2" );
            }

            if ( grid != null && grid.getPendingCells() != null )
            {
                // Same condition CommentsWriter uses to write the comments and VML parts; rId4 is
                // the VML drawing relationship.
                sheetWriter.writeEmptyElement( "legacyDrawing" );
                sheetWriter.writeAttribute("r:id", "rId4" );
            }
    }
}

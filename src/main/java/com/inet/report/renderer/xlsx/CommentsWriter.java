/*
 * Writes every worksheet part and, for sheets with commented cells, a comments part and a VML
 * drawing that shows each note. For each sheet the constructor writes the sheet XML, then the
 * comments and VML parts when the sheet grid has pending cells, and last the sheet relationships.
 * That order matters: the hasComments flag set on the SheetInfo is what makes SheetRelsWriter add
 * the comments and VML relationships.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class CommentsWriter
{
    CommentsWriter( SheetXmlWriter writer ) throws ReportException
    {
        int sheetcount = writer.getSheetCount();
        // Sheets are numbered from 1 for part names and getSheetInfo, while getSheetGrid takes a
        // 0-based index, hence i - 1.
        for( int i = 1; i <= sheetcount; i++ )
        {
            SheetWriter sheetWriter = new SheetWriter( writer, i );
            sheetWriter.write();

            // A null list means no comments; SheetWriter tests the same condition before writing
            // its legacyDrawing reference, so both agree on rId4.
            ArrayList comments = writer.getSheetGrid( i - 1 ).getPendingCells();
            if ( comments != null )
            {
                writer.getSheetInfo( i ).setHasComments( true );
                writeComments( writer, comments, i );
            }

            SheetRelsWriter relsWriter = new SheetRelsWriter( writer, i );
            relsWriter.write();
        }

    }

    /**
     * The same list is walked twice, once for the comment texts and once for the VML shapes, so
     * both parts list the cells in the same order.
     */
    private void writeComments( SheetXmlWriter sheetWriter, List<Cell> comments, int sheetnum ) throws ReportException
    {
        sheetWriter.beginPart( "xl/comments" + sheetnum + ".xml" );

        sheetWriter.writeStartDocument();
        sheetWriter.writeStartElement( "comments" );
        sheetWriter.writeAttribute("xmlns", "http://schemas.openxmlformats.org/spreadsheetml/2006/main" );

        // A single empty author entry is written, so every comment refers to it with authorId 0.
        sheetWriter.writeStartElement( "authors" );
        sheetWriter.writeEmptyElement( "author" );
        sheetWriter.writeEndElement();

        sheetWriter.writeStartElement( "commentList" );

        Iterator<Cell> it = comments.iterator();

        while ( it.hasNext() )
        {
            Cell cell = it.next();

            sheetWriter.writeStartElement( "comment" );
            // The ref uses the row number as is and the column index the way SheetWriter builds
            // its cell refs, so the note attaches to the cell the sheet wrote.
            sheetWriter.writeAttribute("ref", SheetGrid.toColumnName( cell.getColumnIndex() ) + cell.getRowNumber() );
            sheetWriter.writeAttribute("authorId", "0" );
            sheetWriter.writeAttribute("shapeId", "0" );

            sheetWriter.writeStartElement( "text" );
            sheetWriter.writeStartElement( "r" );

            // Every comment run gets font size 9.
            sheetWriter.writeStartElement( "rPr" );
            sheetWriter.writeEmptyElement( "sz" );
            sheetWriter.writeAttribute("val", "9" );
            sheetWriter.writeEndElement();

            sheetWriter.writeStartElement( "t" );
            sheetWriter.writeCharacters( cell.getComment() );

            sheetWriter.writeEndElement(); // t
            sheetWriter.writeEndElement(); // r
            sheetWriter.writeEndElement(); // text
            sheetWriter.writeEndElement(); // comment
        }

        sheetWriter.writeEndElement(); // commentList
        sheetWriter.writeEndElement(); // comments
        sheetWriter.writeEndDocument();

        sheetWriter.endPart();


        // write drawing/vmlDrawingX.vml

        sheetWriter.beginPart( "xl/drawings/vmlDrawing" + sheetnum + ".vml" );

        sheetWriter.writeStartElement( "xml" );
        sheetWriter.writeAttribute("xmlns:v", "urn:schemas-microsoft-com:vml" );
        sheetWriter.writeAttribute("xmlns:o", "urn:schemas-microsoft-com:office:office" );
        sheetWriter.writeAttribute("xmlns:x", "urn:schemas-microsoft-com:office:excel" );

        sheetWriter.writeEmptyElement( "o:shapelayout" );
        sheetWriter.writeAttribute("v:ext", "edit" );

        // <v:shapetype id="_x0000_t202" coordsize="21600,21600" o:spt="202" path="m,l,21600r21600,l21600,xe">
        //  <v:stroke joinstyle="miter"/>
        //  <v:path gradientshapeok="t" o:connecttype="rect"/>
        // </v:shapetype>

        sheetWriter.writeStartElement( "v:shapetype" );
        // Each note shape below points back to this shape type through type "#_x0000_t202", so the
        // two ids must match.
        sheetWriter.writeAttribute("id", "_x0000_t202" );
        sheetWriter.writeAttribute("coordsize", "21600,21600" );
        sheetWriter.writeAttribute("o:spt", "202" );
        sheetWriter.writeAttribute("path", "m,l,21600r21600,l21600,xe" );

        sheetWriter.writeEmptyElement( "v:stroke" );
        sheetWriter.writeAttribute("joinstyle", "miter" );

        sheetWriter.writeEmptyElement( "v:path" );
        sheetWriter.writeAttribute("gradientshapeok", "t" );
        sheetWriter.writeAttribute("o:connecttype", "rect" );

        sheetWriter.writeEndElement();

        // The 1 by 1 image only supplies a Graphics2D for font metrics of a 10 point Arial font;
        // the height is the same for every note, the width is measured per comment text.
        Font font = new Font( "Arial", 0, 10 );
        BufferedImage image = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g2 = image.createGraphics();
        FontMetrics fm = g2.getFontMetrics( font );
        int fontHeight = fm.getHeight();

        it = comments.iterator();

        while ( it.hasNext() )
        {
            Cell cell = it.next();

            int fontWidth = fm.stringWidth( cell.getComment() );

            sheetWriter.writeStartElement( "v:shape" );
            // The id joins row number and column index, e.g. row 3 and column 2 give _x0000_s3_2,
            // so each commented cell gets its own shape id.
            sheetWriter.writeAttribute("id", "_x0000_s" + cell.getRowNumber() + "_" + cell.getColumnIndex() );
            sheetWriter.writeAttribute("type", "#_x0000_t202" );

            // The measured text width and line height go straight into the shape's width and
            // height.
            sheetWriter.writeAttribute("style", "display:inline-block;"
                    + "width:" + fontWidth + "pt;" + "height:" + fontHeight + "pt;" + "z-index:1;" + "   visibility:hidden;" );

            sheetWriter.writeAttribute("fillcolor", "#ffffe1" );
            sheetWriter.writeAttribute("o:insetmode", "auto" );

            sheetWriter.writeEmptyElement( "v:fill" );
            sheetWriter.writeAttribute("color2", "#ffffe1" );

            sheetWriter.writeEmptyElement( "v:shadow" );
            sheetWriter.writeAttribute("color", "black" );
            sheetWriter.writeAttribute("obscured", "t" );

            sheetWriter.writeEmptyElement( "v:path" );

            sheetWriter.writeAttribute("o:connecttype", "none" );

            sheetWriter.writeStartElement( "v:textbox" );
            sheetWriter.writeAttribute("style", "mso-direction-alt:auto" );
            sheetWriter.writeEmptyElement( "div" );
            sheetWriter.writeAttribute("style", "text-align:left" );
            sheetWriter.writeEndElement();

            sheetWriter.writeStartElement( "x:ClientData" );
            sheetWriter.writeAttribute("ObjectType", "Note" );

            sheetWriter.writeEmptyElement( "x:MoveWithCells" );
            sheetWriter.writeEmptyElement( "x:SizeWithCells" );

            sheetWriter.writeStartElement( "x:AutoFill" );
            sheetWriter.writeCharacters( "False" );
            sheetWriter.writeEndElement();

            sheetWriter.writeStartElement( "x:Row" );
            // x:Row is 0-based, so row number 3 is written as 2, while x:Column takes the column
            // index unchanged, the same index used for the ref above.
            sheetWriter.writeCharacters( "" + ( cell.getRowNumber() - 1 ) );
            sheetWriter.writeEndElement();

            sheetWriter.writeStartElement( "x:Column" );
            sheetWriter.writeCharacters( "" + cell.getColumnIndex() );
            sheetWriter.writeEndElement();

            sheetWriter.writeEndElement(); // x:ClientData
            sheetWriter.writeEndElement(); // v:shape
        }
        sheetWriter.writeEndElement(); // xml
        sheetWriter.endPart();

    }
}

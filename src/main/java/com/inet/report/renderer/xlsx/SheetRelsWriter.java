/*
 * Writes the relationships part of one worksheet, linking it to its comments and VML drawing, its
 * drawing and its external hyperlinks. The ids must match the r:id values in the worksheet XML:
 * SheetWriter refers to rId2 for the drawing and rId4 for the legacy drawing.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.Iterator;
import java.util.Map;

class SheetRelsWriter extends XmlPart
{
    private int sheetNumber;
    private int drawingRelId;

    SheetRelsWriter( SheetXmlWriter writer , int index )
    {
        super( writer, "xl/worksheets/_rels/sheet" + index + ".xml.rels", "Relationships" );
        this.sheetNumber = index;
        // Fixed at 2 to match the r:id "rId2" that SheetWriter writes for the drawing element.
        drawingRelId = 2;
    }

    @Override
    protected void writeContent() throws ReportException
    {
        SheetXmlWriter sheetWriter = getWriter();

        sheetWriter.writeAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );
        SheetInfo sheetInfo = sheetWriter.getSheetInfo( sheetNumber );
        // hasComments is set by CommentsWriter before this part is written; rId3 points at the
        // comments part and rId4 at the VML drawing that the sheet's legacyDrawing names.
        if ( sheetInfo.hasComments() )
        {
            sheetWriter.writeEmptyElement( "Relationship" );
            sheetWriter.writeAttribute("Id", "rId3" );
            sheetWriter.writeAttribute(
                "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments" );
            sheetWriter.writeAttribute("Target", "../comments" + sheetNumber + ".xml" );

            sheetWriter.writeEmptyElement( "Relationship" );
            sheetWriter.writeAttribute("Id", "rId4" );
            sheetWriter.writeAttribute(
                "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing" );
            sheetWriter.writeAttribute("Target", "../drawings/vmlDrawing" + sheetNumber + ".vml" );
        }

        if ( sheetInfo.hasDrawing() )
        {
            sheetWriter.writeEmptyElement( "Relationship" );
            sheetWriter.writeAttribute("Id", "rId" + drawingRelId );
            sheetWriter.writeAttribute(
                "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing" );

            sheetWriter.writeAttribute("Target", "../drawings/" + "drawing" + sheetNumber + ".xml" );
        }

        Map<String, Integer> hyperlinks = sheetWriter.getHyperlinks( sheetNumber );
        // Null when the sheet has no hyperlinks; each key is an external target and each value the
        // number in its id, so values must not reuse 2, 3 or 4.
        if ( hyperlinks != null )
        {
            Iterator<Map.Entry<String, Integer>> it = hyperlinks.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry<String, Integer> entry = it.next();
                sheetWriter.writeEmptyElement( "Relationship" );
                sheetWriter.writeAttribute("Id", "rId" + entry.getValue() );
                sheetWriter.writeAttribute("TargetMode", "External" );
                sheetWriter.writeAttribute(
                    "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );

                sheetWriter.writeAttribute("Target", entry.getKey() );
            }
        }
    }
}

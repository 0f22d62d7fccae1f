/*
 * Writes the package's [Content_Types].xml, which maps each part of the xlsx file to a MIME type.
 * Fixed entries cover the theme, styles, workbook and document properties, plus extension defaults
 * for rels, xml and vml. The remaining entries depend on the writer's sheet count and per-sheet
 * info: one worksheet override per sheet, a png default if any sheet has images, and drawing and
 * comments overrides for the sheets that have them.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

/**
 * The Content_Types.xml.
 */
class ContentTypesPart extends XmlPart
{

    /**
     * Creates the content type part.
     * 
     * @param sheetXml the xml writer.
     */
    ContentTypesPart( SheetXmlWriter sheetXml )
    {
        // The part name [Content_Types].xml is fixed by the package format, and "Types" is the
        // name of the root element.
        super( sheetXml, "[Content_Types].xml", "Types" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void writeContent() throws ReportException
    {
        SheetXmlWriter writer = getWriter();

        // This is written before any child element, so the namespace goes on the Types root.
        writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/content-types" );

        //type entries & attachments
        writer.writeEmptyElement( "Override" );
        // An Override entry names one exact part, while a Default entry covers every part with the
        // given extension.
        writer.writeAttribute( "PartName", "/xl/theme/theme1.xml" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.theme+xml" );

        writer.writeEmptyElement( "Override" );
        writer.writeAttribute( "PartName", "/xl/styles.xml" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml" );

        writer.writeEmptyElement( "Default" );
        writer.writeAttribute( "Extension", "rels" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-package.relationships+xml" );

        writer.writeEmptyElement( "Default" );
        writer.writeAttribute( "Extension", "xml" );
        writer.writeAttribute( "ContentType", "application/xml" );

        writer.writeEmptyElement( "Default" );
        writer.writeAttribute( "Extension", "vml" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.vmlDrawing" );

        writer.writeEmptyElement( "Override" );
        writer.writeAttribute( "PartName", "/xl/workbook.xml" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml" );

        writer.writeEmptyElement( "Override" );
        writer.writeAttribute( "PartName", "/docProps/app.xml" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.extended-properties+xml" );

        // Sheets are numbered from 1 up to the count, so the part names come out as sheet1.xml,
        // sheet2.xml and so on.
        int cc = writer.getSheetCount();
        for( int i = 1; i <= cc; i++ )
        {
            writer.writeEmptyElement( "Override" );
            writer.writeAttribute( "PartName", "/xl/worksheets/sheet" + i + ".xml" );
            writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml" );
        }
        
        writer.writeEmptyElement( "Override" );
        writer.writeAttribute( "PartName", "/docProps/core.xml" );
        writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-package.core-properties+xml" );

        // One png Default covers all sheets, so the scan stops at the first sheet with images; if
        // no sheet has images the entry is left out.
        boolean isImageEntryRequired = false;
        for( int i = 1; i <= cc; i++ )
        {
            if ( writer.hasImages(i) )
            {
                isImageEntryRequired = true;
                break;
            }
        }
        if ( isImageEntryRequired )
        {
            writer.writeEmptyElement( "Default" );
            writer.writeAttribute( "Extension", "png" );
            writer.writeAttribute( "ContentType", "image/png" );
        }
               
        
        // Drawing and comment parts reuse the sheet's own index, so the comments of sheet 2 are
        // declared as /xl/comments2.xml.
        for ( int i = 1; i <= cc; i++ )
        {
            SheetInfo si = writer.getSheetInfo( i ); 
            if ( si.hasDrawing() )
            {
                writer.writeEmptyElement( "Override" );
                writer.writeAttribute( "PartName", "/xl/drawings/drawing" + i + ".xml" );
                writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.drawing+xml" );
            }
            if ( si.hasComments() )
            {
                writer.writeEmptyElement( "Override" );
                writer.writeAttribute( "PartName", "/xl/comments" + i + ".xml" );
                writer.writeAttribute( "ContentType", "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml" );
            }
        }
    }

}

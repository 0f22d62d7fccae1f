package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;

/**
 * Writes the relationship info of the drawings to parts defined by {@code xl/drawings/_rels/drawing#.xml.rels}.
 * If the sheet with id {@code sheetId} has no drawings, the part should not be written!
 */
class DrawingRelsWriter extends XmlPart {

    private ArrayList<XlsxShape> drawings;
    private ArrayList<PictureInfo> images;

    private boolean relationsPrepared;

    /**
     * initializes a <code>DrawingRelsWriter</code>
     * @param context the {@code SheetXmlWriter} to access the xml-structures
     * @param sheetId the count number of the drawing part
     */
    DrawingRelsWriter( SheetXmlWriter context, int sheetId ) {
        // E.g. sheet 3 writes xl/drawings/_rels/drawing3.xml.rels.
        super(context, "xl/drawings/_rels/drawing" + sheetId + ".xml.rels", "Relationships");
    }

    /**
     * Writes the <code>Relationship</code>s to the drawings in the related part of the xlsx file
     */
    @Override
    protected void writeContent() throws ReportException {
        SheetXmlWriter writer = getWriter();

        writer.writeAttribute("xmlns", "http://schemas.openxmlformats.org/package/2006/relationships");

        // Shape hyperlink ids come from prepare(), so prepare() must run before write().
        if( this.drawings != null ) {
            for( XlsxShape shape : this.drawings ) {
                if( shape.hasHyperlink() ) {
                    writer.writeEmptyElement( "Relationship" );
                    writer.writeAttribute( "Id", "rId" + shape.getRelId() );
                    writer.writeAttribute( "Type",
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
                    writer.writeAttribute( "Target", shape.getHyperlink() );
                    writer.writeAttribute( "TargetMode", "External" );
                }
            }
        }

        if (images != null) {
            // Each picture writes its own hyperlink relationship, but pictures sharing an image id
            // share a single image relationship.
            ArrayList<Integer> writtenRelationships = new ArrayList<Integer>();
            Integer relID;
            for( PictureInfo pic : images ) {
                if( pic.hasHyperlink() ) {
                    writer.writeEmptyElement( "Relationship" );
                    writer.writeAttribute( "Id", "rId" + pic.getRelId() );
                    writer.writeAttribute( "Type",
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
                    writer.writeAttribute( "Target", pic.getHyperlink() );
                    writer.writeAttribute( "TargetMode", "External" );
                }

                relID = pic.getImageId();
                if( writtenRelationships.contains( relID ) ) {
                    // the image relationship is written only once
                    continue;
                }

                writer.writeEmptyElement( "Relationship" );
                // The image id doubles as the relationship id, so within this part it must not
                // collide with the hyperlink ids.
                writer.writeAttribute( "Id", "rId" + pic.getImageId() );
                writer.writeAttribute( "Type",
                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image" );
                // The path is relative to xl/drawings: image id 4 points to xl/media/image4.png.
                writer.writeAttribute( "Target", "../media/image" + pic.getImageId() + ".png" );
                writtenRelationships.add(relID);
            }
        }
    }

    /**
     * Stores the lists and gives each hyperlinked shape a fresh id from the shared counter;
     * pictures are not numbered here.
     */
    void prepare( ArrayList<XlsxShape> shapes, ArrayList<PictureInfo> pics ) {
        this.drawings = shapes;
        this.images = pics;

        SheetXmlWriter context = getWriter();

        if( this.drawings != null && !this.drawings.isEmpty() ) {
            for( XlsxShape shape : drawings ) {
                if( shape.hasHyperlink() ) {
                    shape.setRelId( context.nextRelationId() );
                    relationsPrepared = true;
                }
            }
        }
    }
}

/*
 * Writes the relationships part for one sheet's drawing, named from the sheet index. bindRelations
 * must run before write, because it stores the shape and image lists that writeBody reads and
 * gives each hyperlinked shape a link id from the writer's relation counter. writeBody then emits
 * one external hyperlink relationship per hyperlinked shape or image entry, and one image
 * relationship per distinct image id.
 */
package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashSet;

class DrawingRelsWriter extends XmlPart {

    private ArrayList<DrawingShape> drawings;
    private ArrayList<ImageEntry> images;
    private boolean hasLinks;

    DrawingRelsWriter( XmlWriter xlsxWriter, int sheetIdx ) {
        super( xlsxWriter, "xl/drawings/_rels/drawing" + sheetIdx + ".xml.rels", "Relationships" );
    }

    @Override
    protected void writeBody() throws ReportException {
        XmlWriter w = getWriter();
        w.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );

        if( drawings != null ) {
            for( DrawingShape r : drawings ) {
                if( r.hasHyperlink() ) {
                    w.writeEmptyElement( "Relationship" );
                    // The link id was set by bindRelations, which is why that call has to come
                    // before write.
                    w.writeAttribute( "Id", "rId" + r.getLinkId() );
                    w.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
                    w.writeAttribute( "Target", r.getHyperlink() );
                    w.writeAttribute( "TargetMode", "External" );
                }
            }
        }
        if( images != null ) {
            HashSet<Integer> repeatFilter = new HashSet<Integer>();
            for( ImageEntry image : images ) {
                if( image.hasHyperlink() ) {
                    w.writeEmptyElement( "Relationship" );
                    // Image hyperlinks are not filtered by id: each image entry with a link gets
                    // its own relationship, using the link id the entry already carries.
                    w.writeAttribute( "Id", "rId" + image.getLinkId() );
                    w.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
                    w.writeAttribute( "Target", image.getHyperlink() );
                    w.writeAttribute( "TargetMode", "External" );
                }
                // the image relationship is written only once per image id
                Integer id = image.getImageId();
                if( !repeatFilter.contains( id ) ) {
                    w.writeEmptyElement( "Relationship" );
                    // The image id is both the relationship id suffix and the media file number,
                    // so id 3 gives rId3 pointing at ../media/image3.png.
                    w.writeAttribute( "Id", "rId" + image.getImageId() );
                    w.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image" );
                    w.writeAttribute( "Target", "../media/image" + image.getImageId() + ".png" );
                    repeatFilter.add( id );
                }

            }
        }
    }

    /**
     * Null or empty shape lists are accepted; only shapes that report a hyperlink draw a relation
     * id, taken in list order.
     */
    void bindRelations( ArrayList<DrawingShape> drawings, ArrayList<ImageEntry> images ) {
        this.drawings = drawings;
        this.images = images;
        XmlWriter w = getWriter();
        if( drawings != null && !drawings.isEmpty() ) {
            for( DrawingShape r : drawings ) {
                if( r.hasHyperlink() ) {
                    r.setLinkId( w.nextRelationId() ); //sets the id
                    hasLinks = true;
                }
            }
        }

    }

}

package com.inet.report.renderer.xlsx;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The DrawingRelsWriter is used to write the relationship of drawings to the
 * "xl/drawings/_rels/drawing<page>.xml.rels " Part
 */
class DrawingRelsWriter extends XmlPart {

  private ArrayList<XlsxShape> hyperlinks;

  private ArrayList<XlsxImage> images;

  private boolean hasHyperlinks;

  DrawingRelsWriter( XlsxWriter writer, int page ) {
    super( writer, "xl/drawings/_rels/drawing" + page + ".xml.rels", "Relationships" );
  }

  @Override
  protected void writeContent() throws ReportException {
    XlsxWriter writer = getWriter();
    // opened element is "Relationships".
    writer.writeAttribute( "xmlns", "http://schemas.openxmlformats.org/package/2006/relationships" );

    // Relies on the ids assigned in setData, so write must come after setData.
    if( hyperlinks != null ) {
      // Hyperlink for all shapes
      for( XlsxShape aDrawing : hyperlinks ) {
        if( aDrawing.hasHyperlink() ) {
          writer.writeEmptyElement( "Relationship" );
          writer.writeAttribute( "Id", "rId" + aDrawing.getRelId() );
          writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
          writer.writeAttribute( "Target", aDrawing.getHyperlink() );
          writer.writeAttribute( "TargetMode", "External" );
        }
      }
    }
    if( images != null ) {
      // Hyperlink for images
      // and registration of all images (images may be referenced by more then one drawing)
      HashSet imgRegister = new HashSet();
      for( XlsxImage aImage : images ) {
        // only if we have an alternate text
        if( aImage.hasAltText() ) {
          writer.writeEmptyElement( "Relationship" );

          writer.writeAttribute( "Id", "rId" + aImage.getDrawingIndex() );
          writer.writeAttribute( "Type", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink" );
          writer.writeAttribute( "Target", aImage.getAltText() );
          writer.writeAttribute( "TargetMode", "External" );
        }

        // need to register all images only once (but all of them)
        Integer aImgIdx = aImage.getImageIndex();
        if( imgRegister.contains( aImgIdx ) ) {
          continue;
        }

        writer.writeEmptyElement( "Relationship" );
        writer.writeAttribute( "Id", "rId" + aImage.getImageIndex() );
        writer.writeAttribute(
          "Type",
          "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"
        );
        writer.writeAttribute(
          "Target",
          ( "../media/" + "image" + aImage.getImageIndex() + ".png" )
        );

        // remember, that the image is registered already
        imgRegister.add( aImgIdx );
      }
    }
  }

  /**
   * Must be called before write. Each call draws new ids from the writer.
   */
  void setData( ArrayList<XlsxShape> hyperlinks, ArrayList<XlsxImage> images ) {
    this.hyperlinks = hyperlinks;
    this.images = images;

    // new id for each shape's link
    XlsxWriter writer = getWriter();
    if( this.hyperlinks != null && !hyperlinks.isEmpty() ) {
      // Hyperlink for all shapes
      for( XlsxShape aDrawing : hyperlinks ) {
        if( aDrawing.hasHyperlink() ) {
          // Hyperlink ids come from the writer's image id counter, the same counter that
          // nextImageId advances for images.
          Integer nImageIdx = writer.nextImageId();
          aDrawing.setRelId( nImageIdx );
          hasHyperlinks = true;
        }
      }
    }
  }
}

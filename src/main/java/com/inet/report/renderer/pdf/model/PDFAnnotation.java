/*
 * Base for annotation dictionaries that writes the shared entries: /Type, the /Rect bounds, an
 * optional /AP dictionary built from the added appearance objects, an /AS state and the /F flags.
 * Subclasses give the rectangle through the constructor or setRectangle and add appearance objects
 * before writing. Writing can clear the stored state name, so a write changes the object and
 * affects every later write.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.pdf.interactive.PDFAPObject;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Defines an annotation object. This annotation can be a link for instance. It contains an action to be executed.</p>
 *
 */
public abstract class PDFAnnotation extends PDFAbstractDictionary implements IAnnotation {
  private double x0;
  private double y0;
  private double x1;
  private double y1;
  private List<PDFAPObject> appearenceObjs;
  /**
   * Default appearance state written as /AS. While writing it is set to null as soon as any
   * appearance object has no on-state name, and it stays null afterwards.
   */
  private String apperanceName = "Off";
  /**
   * Annotation flags written as /F. The default 4 is written unless the flags are set to 0, which
   * leaves the entry out.
   */
  private int flags = 4;
  private Rectangle2D captionRect;

  protected PDFAnnotation( PDFContext context, Type type, double x0, double y0, double x1, double y1 ) {
    super( context, type );
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
  }

  protected PDFAnnotation( PDFContext context, Type type ) {
    super( context, type );
  }

  @Override
  protected void writeInternal0( MemoryStream os ) {
    os.writeASCII( "/Type/Annot/Rect[" );
    os.writeDoubleAsString( x0, 3, true );
    os.write( ' ' );
    os.writeDoubleAsString( y0, 3, true );
    os.write( ' ' );
    os.writeDoubleAsString( x1, 3, true );
    os.write( ' ' );
    os.writeDoubleAsString( y1, 3, true );
    os.writeASCII( "]\n" );

    // With no appearance objects neither /AP nor /AS is written, whatever apperanceName holds.
    if( appearenceObjs != null && appearenceObjs.size() != 0 ) {
      os.writeASCII( "/AP<<" );
      for( PDFAPObject appearenceObj : appearenceObjs ) {
        appearenceObj.writeApperance( os );
        // A single appearance object without an on-state name is enough to drop the /AS entry for
        // the whole annotation.
        if( appearenceObj.getOnStateName() == null && apperanceName != null ) {
          apperanceName = null;
        }
      }
      os.write( '\n' );
      os.writeASCII( ">>" );
      if( apperanceName != null ) {
        os.writeASCII( "/AS/" + apperanceName );
      }
    }
    if( flags != 0 ) {
      os.writeASCII( "/F " );
      os.writeIntAsString( flags );
    }
  }

  /**
   * The first added object counts as the normal appearance. Null when none was added.
   */
  public PDFAPObject getNormalAppearenceObj() {
    if( appearenceObjs != null && appearenceObjs.size() != 0 )
      return appearenceObjs.get( 0 );
    return null;
  }

  /**
   * The second added object counts as the down appearance. Null until at least two were added.
   */
  public PDFAPObject getDAppearenceObj() {
    if( appearenceObjs != null && appearenceObjs.size() > 1 )
      return appearenceObjs.get( 1 );
    return null;
  }

  /**
   * Adds an appearance object. The first added object is the normal appearance, the second one the down appearance.
   *
   * @param ao the appearance object
   */
  public void addAppearenceObj( PDFAPObject ao ) {
    if( appearenceObjs == null )
      appearenceObjs = new ArrayList<>();
    appearenceObjs.add( ao );
  }

  /**
   * Writes the annotation entries into the given stream by calling writeInternal0 directly, so the
   * same state-name clearing applies.
   */
  public void writeAnnotation( MemoryStream os ) {
    this.writeInternal0( os );
  }

  public Rectangle2D getCaptionRect() {
    return captionRect;
  }

  public void setCaptionRect( Rectangle2D captionRect ) {
    this.captionRect = captionRect;
  }

  public void setFlags( int flags ) {
    this.flags = flags;
  }

  public void setRectangle( double x0, double y0, double x1, double y1 ) {
    this.x0 = x0;
    this.y0 = y0;
    this.x1 = x1;
    this.y1 = y1;
  }
}

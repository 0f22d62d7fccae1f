package com.inet.pdfc.generator.message;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.AnnotationElement;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Date;
import java.util.Map;

/**
 * Highlight with additional information of an annotation
 */
@JsonData
public class AnnotationHighlight extends HighlightData.Highlight {

  /**
   * The fields are filled only by the public constructor or by JSON deserialization.
   */
  private String author;

  private AnnotationElement.STATE state;

  private AnnotationElement.STATE_MODEL stateModel;

  private String subject;

  private int id;

  private int irtID;

  private long date;

  /**
   * Visible by default; only setVisible changes this flag.
   */
  private boolean isVisible = true;

  /**
   * This stays false after JSON deserialization and is true only when the instance was built from
   * an element.
   */
  private boolean isAnnotation = false;

  /**
   * only for JSON serialization
   */
  private AnnotationHighlight() { //NOSONAR
    super();
  }

  /**
   * Create a new highlight object for an {@link AnnotationElement}
   *
   * @param bounds the bounds of the highlight
   * @param element the {@link AnnotationElement}
   */
  public AnnotationHighlight( Rectangle bounds, AnnotationElement element ) {
    super( bounds.x, bounds.y, bounds.width, bounds.height, getCaption( element ), getHighlightAppearance( element ),
           element.getColor() );
    this.author = element.getAuthor();
    this.state = element.getReviewState();
    this.stateModel = element.getReviewStateModel();
    this.subject = element.getSubject();
    this.id = element.getID();
    this.irtID = element.getReplyToID();
    // A missing creation date is stored as 0, so getCreationDate then returns the epoch instead of
    // null.
    this.date = element.getCreationDate() != null ? element.getCreationDate().getTime() : 0;
    this.isAnnotation = true;
  }

  /**
   * The caption prefers the "Comment" custom entry, then "Link", and falls back to the label. A
   * non-String value under either key throws ClassCastException.
   */
  private static String getCaption( AnnotationElement element ) {
    Map<String, String> customData = element.getCustomData();
    if( customData == null ) {
      return element.getLabel();
    }
    if( customData.containsKey( "Comment" ) ) {
      return customData.get( "Comment" );
    }
    if( customData.containsKey( "Link" ) ) {
      return customData.get( "Link" );
    }
    return element.getLabel();
  }

  @Override
  public String toString() {
    return "Annotation: " + getCaption() + "\nAuthor    : " + author + "\nState     : " + stateModel + ", " + state
        + "\nID        : " + id + "\nReplyToID : " + irtID;
  }

  /**
   * Get the date when the annotation was created
   *
   * @return the date
   */
  public Date getCreationDate() {
    // A new Date is returned on every call, so callers cannot change the stored value.
    return new Date( date );
  }

  /**
   * @return the author
   */
  public String getAuthor() {
    return author;
  }

  /**
   * @return the id
   */
  public int getId() {
    return id;
  }

  /**
   * @return the irtID
   */
  public int getIrtID() {
    return irtID;
  }

  /**
   * @return the state
   */
  public AnnotationElement.STATE getState() {
    return state;
  }

  /**
   * @return the stateModel
   */
  public AnnotationElement.STATE_MODEL getStateModel() {
    return stateModel;
  }

  /**
   * @return the subject
   */
  public String getSubject() {
    return subject;
  }

  @Override
  public final boolean isAnnotation() {
    return isAnnotation;
  }

  /**
   * Check if highlight is visible
   *
   * @return true if visible
   */
  public boolean isVisible() {
    return isVisible;
  }

  /**
   * Set the visibility of this highlight
   *
   * @param isVisible false if not visible
   */
  public void setVisible( boolean isVisible ) {
    this.isVisible = isVisible;
  }

  /**
   * Create a highlight appearance from the annotation type
   *
   * @param anno the annotation element
   * @return the appearance or null
   */
  public static Appearance getHighlightAppearance( AnnotationElement anno ) { //NOSONAR
    Rectangle2D bounds = anno.getBounds();
    // Annotations with zero width and zero height get no appearance (null).
    if( bounds.getHeight() == 0 && bounds.getWidth() == 0 ) {
      return null;
    }
    // A null subtype would throw NullPointerException here.
    switch( anno.getSubtypeEnum() ) {
      case Text:
      case FreeText:
      case Line:
      case Circle:
      case Square:
      case Polygon:
      case PolyLine:
      case Caret:
      case Stamp:
      case Ink:
      case Squiggly:
        // These subtypes are all drawn in a custom way rather than by a simple rectangle or line.
        return Appearance.CUSTOM;
      case Highlight:
        return Appearance.FILLED_RECTANGLE;
      case StrikeOut:
        return Appearance.STRIKEOUT;
      case Underline:
        return Appearance.UNDERLINE;
      default:
        return null;
    }
  }

}

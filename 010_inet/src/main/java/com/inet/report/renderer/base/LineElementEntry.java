package com.inet.report.renderer.base;

import com.inet.report.AbstractLineElement;
import com.inet.report.Section;
import com.inet.report.renderer.doc.controller.LineController;

import javax.annotation.Nullable;

/**
 * An entry that wraps an {@link AbstractLineElement} together with its start and end index,
 * flags computed from its start and end section types, and its render controller.
 * Two entries are equal if they wrap equal line elements.
 */
public class LineElementEntry
{

  /**
   * The underlying line element associated with this entry.
   */
  private final AbstractLineElement lineElement;

  /**
   * Start index, -1 if not set.
   */
  private int startIndex;

  /**
   * End index.
   */
  private int endIndex;

  /**
   * Flag indicating whether this element crosses section boundaries.
   */
  private boolean crossesSections;

  /**
   * Flag set when the end section of this element is of type 4.
   */
  private boolean reachesFooter;

  /**
   * Flag set when this element starts in a section of type 0 and ends in one of type 3.
   */
  private boolean reachesBody;

  /**
   * Controller for rendering this element.
   */
  private LineController renderController;

  /**
   * Creates a new line element entry for the specified line element.
   * Initializes the start index to -1 and determines the section flags based on the section types.
   *
   * @param lineElement the underlying line element to wrap
   */
  public LineElementEntry( AbstractLineElement lineElement )
  {
    this.lineElement = lineElement;
    this.startIndex = -1;
    // The parent must be a Section or the cast throws. Because lineElement is dereferenced here,
    // it is never null once constructed, which equals and hashCode rely on.
    int sectionIndex = ((Section)lineElement.getParent()).getType();
    int endSectionIndex = lineElement.getEndSection().getType();
    // Flags by (start, end) section type when the two differ. (0,3) sets reachesBody, and any
    // start with end 4 sets reachesFooter. (0,1) and (1,3) set nothing, while other ends from
    // start 0 or 1 set crossesSections. Other starts set nothing, and equal types leave all flags
    // false.
    if( sectionIndex != endSectionIndex )
    {
      switch( sectionIndex )
      {
        case 0 :
          switch( endSectionIndex )
          {
            case 1 :
              break;
            case 3 :
              this.reachesBody = true;
              break;
            case 4 :
              this.reachesFooter = true;
              break;
            default :
              this.crossesSections = true;
              break;
          }
          break;
        case 1 :
          switch( endSectionIndex )
          {
            case 3 :
              break;
            case 4 :
              this.reachesFooter = true;
              break;
            default :
              this.crossesSections = true;
              break;
          }
          break;
        default :
          switch( endSectionIndex )
          {
            case 4 :
              this.reachesFooter = true;
              break;
            default :
              break;
          }
          break;

      }

    }

  }

  /**
   * Returns the underlying line element associated with this entry.
   *
   * @return the line element
   */
  public AbstractLineElement getLineElement()
  {
    return this.lineElement;
  }

  /**
   * Sets the start index.
   *
   * @param startIndex the start index
   */
  public void setStartIndex( int startIndex )
  {
    this.startIndex = startIndex;
  }

  /**
   * Returns the start index.
   *
   * @return the start index, -1 if not set
   */
  public int getStartIndex()
  {
    return this.startIndex;
  }

  /**
   * Sets the end index.
   *
   * @param endIndex the end index
   */
  public void setEndIndex( int endIndex )
  {
    this.endIndex = endIndex;
  }

  /**
   * Returns the end index.
   *
   * @return the end index
   */
  public int getEndIndex()
  {
    // Stays 0 until setEndIndex is called; unlike the start index, it has no -1 marker.
    return this.endIndex;
  }

  /**
   * Indicates whether this element crosses section boundaries.
   *
   * @return {@code true} if this element spans multiple sections
   */
  public boolean isCrossesSections()
  {
    return this.crossesSections;
  }

  /**
   * Returns the reaches-footer flag.
   *
   * @return {@code true} if the flag is set
   */
  public boolean isReachesFooter()
  {
    return this.reachesFooter;
  }

  /**
   * Determines whether this entry is equal to another object.
   * Two entries are equal if they reference equal line elements.
   *
   * @param obj the object to compare with
   * @return {@code true} if the objects are equal
   */
  @Override
  public boolean equals( Object obj )
  {
    if( obj instanceof LineElementEntry )
    {
      // Only the wrapped element is compared; indices, flags and controller are ignored. Entries
      // at different positions still collide in sets and maps, and a subclass instance can equal a
      // base instance.
      return ((LineElementEntry)obj).getLineElement().equals( getLineElement() );
    }
    return false;
  }

  /**
   * Returns a hash code for this entry based on the underlying line element.
   *
   * @return the hash code
   */
  @Override
  public int hashCode()
  {
    return getLineElement().hashCode();
  }

  /**
   * Sets whether this element crosses section boundaries.
   *
   * @param crossesSections {@code true} if this element spans multiple sections
   */
  public void setCrossesSections( boolean crossesSections )
  {
    // These setters overwrite the flags the constructor derived from the section types.
    this.crossesSections = crossesSections;
  }

  /**
   * Sets the reaches-footer flag.
   *
   * @param isReportFooter the new flag value
   */
  public void setReachesFooter( boolean isReportFooter )
  {
    this.reachesFooter = isReportFooter;
  }

  /**
   * Sets the controller for rendering this element.
   *
   * @param renderController the controller responsible for rendering this element
   */
  public void setRenderController( LineController renderController )
  {
    this.renderController = renderController;
  }

  /**
   * Returns the controller for rendering this element.
   *
   * @return the controller responsible for rendering this element, or {@code null} if not yet set
   */
  @Nullable
  public LineController getRenderController()
  {
    return renderController;
  }
}

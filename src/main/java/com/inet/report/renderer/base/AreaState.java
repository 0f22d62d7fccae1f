package com.inet.report.renderer.base;

import com.inet.report.Area;

import java.util.List;

/**
 * State to {@link Area}.
 */
public class AreaState extends BandState
{

  private final AreaPairState parent;

  private final Area area;

  private final SectionState[] sections;

  private int underlayFollowLevel;

  private int startYOffset;

  private int startCurrentPage;

  /**
   * Create a new instance.
   * 
   * @param parent
   *          the parent {@link AreaPairState}.
   * @param area
   *          The {@link Area} data.
   */
  public AreaState( AreaPairState parent, Area area )
  {
    super( area );
    this.parent = parent;
    this.area = area;
    // One SectionState per section, created once; indexes match the area's section indexes for
    // getSection.
    this.sections = new SectionState[area.getSectionCount()];
    for( int i = 0; i < sections.length; i++ )
    {
      sections[i] = new SectionState( this, area.getSection( i ) );
    }
  }

  /**
   * Return the parent.
   * 
   * @return the parent.
   */
  public AreaPairState getParent()
  {
    return parent;
  }

  /**
   * Return the {@link Area} data.
   * 
   * @return the {@link Area} data.
   */
  public Area getModel()
  {
    return area;
  }

  /**
   * Return the {@link SectionState} at the position.
   * 
   * @param index
   *          the index of the {@link com.inet.report.Section}.
   * @return the {@link SectionState}.
   */
  public SectionState getSection( int index )
  {
    // Throws ArrayIndexOutOfBoundsException for an index outside 0 to getSectionCount()-1.
    return sections[index];
  }

  /**
   * Return the count of {@link com.inet.report.Section}s.
   * 
   * @return the count of {@link com.inet.report.Section}s.
   */
  public int getSectionCount()
  {
    return sections.length;
  }

  /**
   * Add all {@link SectionState}s to the addTo, in the order of the sections.
   * 
   * @param addTo
   *          the {@link List} for hold the result.
   */
  public void addSectionStateTo( List<SectionState> addTo )
  {
    for( SectionState section : sections )
    {
      addTo.add( section );
    }
  }

  /**
   * Set the underlay follow level of the {@link Area}.
   * <p>
   * Example:<br>
   * Level 1: Group name: G1<br>
   * Level 2: Group name: G2<br>
   * => Level 3: Details
   * 
   * @param underlayFollowLevel
   *          The underlay follow level or 0.
   */
  public void setUnderlayFollowLevel( int underlayFollowLevel )
  {
    this.underlayFollowLevel = underlayFollowLevel;
  }

  /**
   * Return the underlay follow level of the {@link Area}.
   * <p>
   * Example:<br>
   * Level 1: Group name: G1<br>
   * Level 2: Group name: G2<br>
   * => Level 3: Details
   * 
   * @return the underlay follow level
   */
  public int getUnderlayFollowLevel()
  {
    return underlayFollowLevel;
  }

  /**
   * Set the start position of the area. Set the area under a starting row on a starting page.
   * 
   * @param startYOffset
   *          the start y offset
   * @param startCurrentPage
   *          the start current page
   */
  public void start( int startYOffset, int startCurrentPage )
  {
    this.startYOffset = startYOffset;
    this.startCurrentPage = startCurrentPage;
  }

  /**
   * Return <code>true</code> if the area was started at the given y offset on the given page.
   * 
   * @param yOffset
   *          the y offset of the area.
   * @param currentPage
   *          the current page
   * @return <code>true</code> if the area starts at this position. <code>false</code> otherwise.
   * @see #start(int, int)
   */
  public boolean isOnStart( int yOffset, int currentPage )
  {
    // Both y offset and page must match; the same offset on another page is not the start.
    return this.startYOffset == yOffset && this.startCurrentPage == currentPage;
  }

  /**
   * Return the yOffset when the area is under started.
   * 
   * @return the yOffset when the area is under started.
   */
  public int getStartYOffset()
  {
    return startYOffset;
  }

  /**
   * Return the current page when the area is under started.
   * 
   * @return the current page when the area is under started.
   */
  public int getStartCurrentPage()
  {
    return startCurrentPage;
  }

  /**
   * internal use only.<br>
   * Reset the last values of all section states.
   */
  void resetLastValues()
  {
    // Package-private; called through AreaPairState.resetLastValues for both header and footer.
    for( SectionState section : sections )
    {
      section.resetLastValues();
    }
  }

}

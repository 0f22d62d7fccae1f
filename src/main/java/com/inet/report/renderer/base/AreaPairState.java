package com.inet.report.renderer.base;

import com.inet.report.Area;
import com.inet.report.Group;

/**
 * State to {@link Group}.
 */
public class AreaPairState
{

  private final Group areaPair;

  private final AreaState header;

  private final AreaState footer;

  /**
   * Create a new instance.
   * 
   * @param areaPair
   *          The {@link Group} data.
   */
  public AreaPairState( Group areaPair )
  {
    this.areaPair = areaPair;
    Area area = areaPair.getHeader();
    // A group without header or footer area gets a null state here, so getters and resetLastValues
    // must null-check.
    this.header = area == null ? null : new AreaState( this, area );
    area = areaPair.getFooter();
    this.footer = area == null ? null : new AreaState( this, area );
  }

  /**
   * Return the {@link Group} data.
   * 
   * @return the {@link Group} data.
   */
  public Group getModel()
  {
    return areaPair;
  }

  /**
   * Return the state for the header.
   * 
   * @return the state for the header, <code>null</code> if no data exists.
   */
  public AreaState getHeader()
  {
    return header;
  }

  /**
   * Return the state for the footer.
   * 
   * @return the state for the footer, <code>null</code> if no data exists.
   */
  public AreaState getFooter()
  {
    return footer;
  }

  /**
   * Reset the last values of the header and footer states.
   */
  public void resetLastValues()
  {
    if( header != null )
    {
      header.resetLastValues();
    }
    if( footer != null )
    {
      footer.resetLastValues();
    }
  }

}

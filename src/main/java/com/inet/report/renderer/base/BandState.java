package com.inet.report.renderer.base;

import com.inet.report.PropertiesUtils;
import com.inet.report.Region;

/**
 * State to {@link Region}.
 * 
 */
public class BandState
{

  private final Region band;

  /**
   * Create a new instance.
   * 
   * @param band
   *          the model data.
   */
  public BandState( Region band )
  {
    this.band = band;
  }

  /**
   * Return <code>true</code> if the band must be printed at bottom of page.
   * 
   * @return <code>true</code> the band must be printed at bottom of page. <code>false</code>
   *         otherwise.
   */
  public boolean evalAtBottomOfPage()
  {
    // No field is passed, so the band formulas are evaluated without an element field context.
    return PropertiesUtils.evalBooleanProperty( band.getAtBottomOfPageFormula(), band.isAtBottomOfPage(), null );
  }

  /**
   * If <code>true</code> the page number must be reset after this band.
   * 
   * @return If <code>true</code> the page number must be reset after this band.
   */
  public boolean evalResetPageNumber()
  {
    return PropertiesUtils.evalBooleanProperty( band.getResetPageNumberFormula(), band.isResetPageNumber(), null );
  }

  /**
   * If <code>true</code> the data must be written on a new page after the element.
   * 
   * @return If <code>true</code> the data must be written on a new page after the element.
   */
  public boolean evalNewPageAfter()
  {
    return PropertiesUtils.evalBooleanProperty( band.getNewPageAfterFormula(), band.isNewPageAfter(), null );
  }

  /**
   * If <code>true</code> the data must be written on a new page before the element.
   * 
   * @return If <code>true</code> the data must be written on a new page before the element.
   */
  public boolean evalNewPageBefore()
  {
    return PropertiesUtils.evalBooleanProperty( band.getNewPageBeforeFormula(), band.isNewPageBefore(), null );
  }

}

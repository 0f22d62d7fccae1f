package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;

/**
 * Holds one field's on and off streams so later drawAppearance calls reuse them. Both are null
 * until set.
 */
public class AppearanceStates
{

  private AppearanceStream onAppearance;

  private AppearanceStream offAppearance;

  /**
   * @return  the onAppearance
   */
  public AppearanceStream getOnAppearance() {
return onAppearance;

}

  /**
   * @param onAppearance  the onAppearance to set
   */
  public void setOnAppearance( AppearanceStream onAppearance ) {
this.onAppearance = onAppearance;

}

  /**
   * @return  the offAppearance
   */
  public AppearanceStream getOffAppearance() {
return offAppearance;

}

  /**
   * @param offAppearance  the offAppearance to set
   */
  public void setOffAppearance( AppearanceStream offAppearance ) {
this.offAppearance = offAppearance;

}

}

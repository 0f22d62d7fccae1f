package com.inet.report.renderer.crosstab;

import com.inet.report.CrossTab;

/**
 * Factory to create a layout for crosstabs.
 */
public interface CrossTabLayoutFactory {
  /**
   * Factory to create a layout for crosstab
   * 
   * @param crossTab the crosstab to layout
   * @param crossTabModel Model to do the Layout from
   * @param context context for the model
   * @return layout
   */
  public CrossTabLayout createLayout( CrossTab crossTab, CrossTabModel crossTabModel, CrossTabContext context );
}

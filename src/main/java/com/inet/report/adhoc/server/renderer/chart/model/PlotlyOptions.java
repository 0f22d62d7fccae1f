package com.inet.report.adhoc.server.renderer.chart.model;

import com.inet.annotations.JsonData;

/**
 * Contains information about the settings on a Plotly graph that are best set directly in JS.
 */
@JsonData
public class PlotlyOptions {

  /**
   * These names are written out as Plotly config keys, so renaming one changes behaviour.
   */
  private boolean scrollZoom = true;

  private boolean showTips = false;

  private boolean displayModeBar = false;

}

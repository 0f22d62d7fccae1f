package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartPropertyIo;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents number axes where continuous values were used.
 *
 */
public class ContinuousNumberAxis extends DiscreteNumberAxis implements MarkerHolder, MarkedAxis {

  static final String TOKEN_AUTOMATIC_SCALE = "AutomaticScale";
  /** Token for vertically drawn labels. */
  static final String TOKEN_LABEL_VERTCAL = "LabelVertical";


  private static final String TOKEN_LOGARITHMIC_AXIS = "LogarithmicScale";

  static final String TOKEN_MARKERS = "Markers";


  private boolean logarithmicScale;     // LogarithmicScale
  private boolean automaticScale;
  private boolean rotateLabels;

  private ArrayList markers;
  private boolean markersDirty;


  /**
   * Creates an axes with standard settings.
   */
  public ContinuousNumberAxis() {
    logarithmicScale = false;
    // Unlike the date axis, automatic scaling defaults to false here, so only true is written on
    // save.
    automaticScale = false;
    rotateLabels = false;
    markers = new ArrayList();
    markersDirty = false;
  }


  /**
   * Determines whether the numbers on the axis are logarithmic.
   *
   * @return True, if the numbers on the axis are logarithmic, false otherwise.
   */
  public boolean isLogarithmicScale() {
    return logarithmicScale;
  }


  /**
   * Sets whether the numbers on the axis are logarithmic.
   *
   * @param logarithmicScale
   *          True, if the numbers on the axis are logarithmic.
   */
  public void setLogarithmicScale(boolean logarithmicScale) {
    this.logarithmicScale = logarithmicScale;
  }


  /**
   * Determines whether the axis is scaled automatically.
   *
   * @return True, if the axis is scaled automatically, false otherwise.
   */
  public boolean isAutomaticScale() {
    return automaticScale;
  }


  /**
   * Sets whether the axis is scaled automatically.
   *
   * @param automaticScale
   *          True, if the axis is scaled automatically.
   */
  public void setAutomaticScale(boolean automaticScale) {
    this.automaticScale = automaticScale;
  }


  /**
   * Determines whether the labels of the axis are drawn vertically.
   *
   * @return True, if the labels of the axis are drawn vertically.
   */
  public boolean isRotateLabels() {
    return rotateLabels;
  }


  /**
   * Sets whether the labels of the axis are drawn vertically.
   *
   * @param rotateLabels
   *          True, if the labels of the axis are drawn vertically.
   */
  public void setRotateLabels(boolean rotateLabels) {
    this.rotateLabels = rotateLabels;
  }


  /**
   * {@inheritDoc}
   */
  public void addMarker(final AbstractMarker marker) {
    if (marker == null)
      throw ChartUtils.nullArgument("marker");

    markers.add(marker);
  }


  /**
   * {@inheritDoc}
   */
  public AbstractMarker getMarker(final int index) {
    final AbstractMarker marker = null;
    return (AbstractMarker)markers.get(index);

  }


  /**
   * {@inheritDoc}
   */
  public void removeMarker(final int index) {
    markers.remove(index);
  }


  /**
   * {@inheritDoc}
   */
  public int getMarkersCount() {
    return markers.size();
  }


  /**
   * Returns the markers-dirty flag.
   */
  boolean isMarkersDirty() {
    return markersDirty;
  }


  /**
   * Sets the markers-dirty flag.
   */
  void setMarkersDirty(boolean markersDirty) {
    this.markersDirty = markersDirty;
  }


  /**
   * The StringBuffer contains the basic properties. It will be in subclasses
   * extended.
   */
  @Override
  protected StringBuffer buildProperties(int level) {
    final StringBuffer sb = super.buildProperties(level);
    // Each flag is written only when true, its default; on reading, an absent token keeps the
    // current value.
    if (isAutomaticScale()) {
      ChartPropertyIo.appendValue(sb, level, TOKEN_AUTOMATIC_SCALE, String.valueOf(isAutomaticScale()));
    }
    if (rotateLabels) {
      ChartPropertyIo.appendValue(sb, level, TOKEN_LABEL_VERTCAL, String.valueOf(isRotateLabels()));
    }
    if (isLogarithmicScale()) {
      ChartPropertyIo.appendValue(sb, level, TOKEN_LOGARITHMIC_AXIS, String.valueOf(isLogarithmicScale()));
    }
    return sb;
  }


  /**
   * Saves the markers of this axis.
   */
  @Override
  protected void saveExtraProperties(PrintWriter pr, int level) {
    super.saveExtraProperties(pr, level);

    String spaces = BaseUtils.getSpaces(level);
    level++;

    // Markers
    if (getMarkersCount() > 0) {
      // The buffer is empty, with only its capacity set, so the Markers tag is written without
      // attributes.
      ChartPropertyIo.writeTag(pr, spaces, TOKEN_MARKERS, new StringBuffer("count".length() + 4), false);
      for (int i = 0; i < getMarkersCount(); i++) {
        getMarker(i).saveProperties(pr, level);
      }
      ChartPropertyIo.writeTag(pr, spaces, TOKEN_MARKERS, null, true);
    }
  }


  /**
   * Reads the properties.
   *
   * @param master
   *          xml node
   */
  @Override
  public void readProperties(final Element master) {
    // The base class reads its properties first; these tokens are then read from the same child
    // list.
    super.readProperties(master);
    final NodeList list = master.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element) {
        final Element e = (Element)list.item(i);
        // AutomaticScale

        if (e.getNodeName().equals(TOKEN_AUTOMATIC_SCALE)) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setAutomaticScale(Boolean.valueOf(s));
          }
        } else if (e.getNodeName().equals(TOKEN_LABEL_VERTCAL)) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setRotateLabels(Boolean.valueOf(s));
          }
        } else if (e.getNodeName().equals(TOKEN_LOGARITHMIC_AXIS)) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setLogarithmicScale(Boolean.valueOf(s));
          }
        } else if (e.getNodeName().equals(TOKEN_MARKERS)) {
          // The markers read from the file replace the whole current list.
          markers = ChartPropertyIo.readMarkers(e);
        }
      }
    }
  }


}

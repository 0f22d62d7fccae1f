package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.chart.XMLUtilities;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * class defines axis for continuous numeric axis.
 */
public class ContinuousNumberAxis extends DiscreteNumberAxis implements ContinuousAxis, MarkerAxis {
  /**
   * This token and the other value tokens are written only when their flag is true, so a saved
   * definition never holds a false value and reading leaves such a flag at its current value.
   */
  static final String TOKEN_AUTOMATIC_SCALE = "AutomaticScale";
  static final String TOKEN_LABEL_VERTCAL = "LabelVertical";
  private static final String TOKEN_LOGARITHMIC_AXIS = "LogarithmicScale";
  
  static final String TOKEN_MARKERS = "Markers";

  private boolean isLogarithmicScale = false;

  private boolean isAutomaticScale = false;

  private boolean rotateLabels = false;

  private ArrayList markers = new ArrayList();

  private boolean invertedByHorizontalContinuous = false;

  /**
   * Default constructor
   */
  public ContinuousNumberAxis() {
  }

  /**
   * Return true if the axis scale is logarithmic, false otherwise. The default value is false.
   * 
   * @return true if the axis scale is logarithmic, false otherwise.
   */
  public boolean isLogarithmicScale() {
    return isLogarithmicScale;
  }

  /**
   * Set the normalization of the axis. The (logarithmic) elevation of a series is possible with
   * that.
   * 
   * @param isLogarithmicScale - share this Property for each axis of a plot <code>true</code> the
   *          scaling is logarithmic (to base 10), <code>false</code> otherwise.
   */
  public void setLogarithmicScale(boolean isLogarithmicScale) {
    this.isLogarithmicScale = isLogarithmicScale;
  }

  /**
   * Return true if the axis scale is automatic, false otherwise. The default value is false.
   * 
   * @return true if the axis scale is automatic, false otherwise.
   */
  public boolean isAutomaticScale() {
    return isAutomaticScale;
  }

  /**
   * Set if the axis scale is automatic or user-defined.
   * 
   * @param isAutomaticScale - set the normalization of the axis to automatic or user defined.
   */
  public void setAutomaticScale(boolean isAutomaticScale) {
    this.isAutomaticScale = isAutomaticScale;
  }

  public boolean isRotateLabels() {
    return rotateLabels;
  }

  /**
   * Set the normalization of the axis. If <code>rotateLabels</code> is <code>true</code>, the
   * labels are placed vertical, otherwise the axis-label is placed horizontal.
   * 
   * @param rotateLabels - share this Property for each axis of a plot
   */
  public void setRotateLabels(boolean rotateLabels) {
    this.rotateLabels = rotateLabels;
  }

  /**
   * add a new marker to the axis (the marker can be reused for other axis too!).
   * 
   * @param marker - the new marker for the axis (never <code>null</code>)
   *
   * @throws NullPointerException - if the marker is <code>null</code> .
   */
  public void addMarker(AbstractMarker marker) {
    // Null is refused here so that saving can call saveProperties on every stored marker without a
    // check.
    if (marker == null) {
      throw ChartUtils.createNullParameterException("marker");
    }
    markers.add(marker);
  }

  /**
   * returns the marker at the specific index.
   * 
   * @param index - the index (from 0 to the number of markers)
   *
   * @return the marker at the specific index
   */
  public AbstractMarker getMarker(int index) {
    AbstractMarker result = null;
  
    // An index outside 0 to getMarkersCount() - 1 throws IndexOutOfBoundsException from the list.
    result = (AbstractMarker)markers.get(index);
    return result;
  }

  /**
   * removes the marker from this axis.
   * 
   * @param index - the index (from 0 to the number of markers)
   */
  public void removeMarker(int index) {
    // Removing shifts later markers down by one, so indexes held by callers after this one become
    // stale.
    markers.remove(index);
  }

  /**
   * return the number of markers in this axis.
   * 
   * @return the number of markers in this axis
   */
  public int getMarkersCount() {
    return markers.size();
  }

  boolean isInvertedByHorizontalContinuous() {
    return invertedByHorizontalContinuous;
  }

  void setInvertedByHorizontalContinuous(boolean invertedByHorizontalContinuous) {
    this.invertedByHorizontalContinuous = invertedByHorizontalContinuous;
  }

  /**
   * Adds the scale and label flags after the tokens written by DiscreteNumberAxis.
   */
  protected StringBuilder getSubProperties( int indent) {
    StringBuilder buffer = super.getSubProperties(indent);

    if (isAutomaticScale()) {
      XMLUtilities.writeValueToken(buffer, indent, TOKEN_AUTOMATIC_SCALE, String.valueOf(isAutomaticScale()));
    }
    if (rotateLabels) {
      XMLUtilities.writeValueToken(buffer, indent, TOKEN_LABEL_VERTCAL, String.valueOf(isRotateLabels()));
    }
    if (isLogarithmicScale()) {
      XMLUtilities.writeValueToken(buffer, indent, TOKEN_LOGARITHMIC_AXIS, String.valueOf(isLogarithmicScale()));
    }
    return buffer;
  }

  protected void saveSubProperties(PrintWriter out, int indent) {
    super.saveSubProperties(out, indent);

    //Write markers-Element 
    String indentString = BaseUtils.getIndent(indent);
    // Markers are written one level deeper than the enclosing Markers element, which keeps the
    // indent string computed before the increment.
    indent++;
    // No Markers element is written for an empty list; on reading, the list is then left
    // unchanged.
    if (getMarkersCount() > 0) {
      XMLUtilities.writeExpandedToken(out, indentString, TOKEN_MARKERS, new StringBuilder("count".length() + 4), false);
      for (int i = 0; i < getMarkersCount(); i++) {
        // Each marker writes its own element, so the order of the list is the order in the saved
        // definition.
        getMarker(i).saveProperties(out, indent);
      }
      XMLUtilities.writeExpandedToken(out, indentString, TOKEN_MARKERS, null, true);
    }
  }

  public void readProperties(Element functionElement, Chart2 chart) {
    super.readProperties(functionElement, chart);

    NodeList list = functionElement.getChildNodes();
    for (int index = 0; index < list.getLength(); index++) {
      if (!(list.item(index) instanceof Element)) {
        continue;
      }

      Element element = (Element)list.item(index);
      if (element.getNodeName().equals(TOKEN_AUTOMATIC_SCALE)) {
        String value = element.getAttribute("value");
        if (value.length() > 0) {
          // Any text other than "true", ignoring case, reads as false; an empty attribute leaves
          // the flag unchanged.
          setAutomaticScale(Boolean.valueOf(value));
        }
      }
      else if (element.getNodeName().equals(TOKEN_LABEL_VERTCAL)) {
        String value = element.getAttribute("value");
        if (value.length() > 0) {
          setRotateLabels(Boolean.valueOf(value));
        }
      }
      else if (element.getNodeName().equals(TOKEN_LOGARITHMIC_AXIS)) {
        String value = element.getAttribute("value");
        if (value.length() > 0) {
          setLogarithmicScale(Boolean.valueOf(value));
        }
      }
      else if (element.getNodeName().equals(TOKEN_MARKERS)) {
        // The markers element replaces the whole list rather than adding to it, so markers added
        // before reading are dropped.
        markers = XMLUtilities.readMarkers(element, chart);
      }
    }
  }
}

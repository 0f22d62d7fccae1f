package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.ChartXMLUtils;
import com.inet.report.FormulaField;
import com.inet.report.chart.XMLUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The axis  is used for PlotGroup - like data type. <br>
 * (XChart - PlotBar, XChart - PlotLine , XChart - StepLine , XChart - PlotPie, XChart Area , XChart
 * 3D - Bar ). All attributes of this class can be shared for each of this chart types. Both axis of
 * this plot do same.
 */
public class GroupAxis extends BaseAxis {
  public static final Integer    DEFAULT_MAXIMUM_LINES = Integer.valueOf(2);
  
  public static final Double     DEFAULT_ROTATION_ANGLE = new Double(0);
  public static final Float      DEFAULT_WIDTH_RATIO = new Float(0);

  private static final String TOKEN_MANUAL_TICK_LABEL_ADJUSTING = "TickLabelAdjusting";
  
  private static final String TOKEN_NTH_LABELS = "ShowNthLabels";
      
  private static final String ATTRIBUTE_ANGLE = "angle";
  private static final String ATTRIBUTE_LINES = "lines";
  
  private boolean autoFitTickLabel;
  
  /**
   * This attribute controls the rotation of the axis-labels for adapting to the space needed by the
   * labels. The attribute is 0 by default.
   */
  private Double tickLabelRotationAngle;

  /**
   * This value sets the maximum width of the axis-labels. The axis-labels period for adapting to
   * the space needed by the labels. The attribute is 0 by default.
   */
  private Float tickLabelWidthRatio;
  
  /**
   * This attribute controls the maximum number of lines of the axis-labels. If the value of this
   * attribute is <code>null</code>, then a maximum of 2 lines is used when adapting the axis
   * labels onto the available space.
   */
  private Integer tickLabelMaximumLines;

  /**
   * only every Nth label is drawn, 1 draws each label
   */
  private int showEachNthTickLabel;

  private FormulaField showEachNthTickLabelFormula;

    
  /**
   * Default constructor
   */
  public GroupAxis() {
    autoFitTickLabel = true;
    tickLabelRotationAngle = DEFAULT_ROTATION_ANGLE;
    tickLabelWidthRatio = DEFAULT_WIDTH_RATIO;
    tickLabelMaximumLines = DEFAULT_MAXIMUM_LINES;
    // Group axes start with gridlines hidden, unlike the setting inherited from BaseAxis.
    setGridlinesVisible(false);
    showEachNthTickLabel = 1;
  }
  
  /**
   * Returns true, if the labels are text axis with automatic label spacing. If it is set true, but
   * the labels are continuous or discrete-number axis, the labels are positioned as usually (on
   * each major tick). Default label spacing for text axis is true.
   * 
   * @return true if the axis-labels are fitted automatically
   */
  public boolean isAutoFitTickLabel() {
    return autoFitTickLabel;
  }

  /**
   * Sets the axis-labels spacing type. If the chart do not use text axis, this attribute is
   * ignored.
   * 
   * @param autoFitTickLabel - a boolean value according to return value of getter method. Default value
   *          is true.
   */
  public void setAutoFitTickLabel(boolean autoFitTickLabel) {
    this.autoFitTickLabel = autoFitTickLabel;
  }

  /**
   * This attribute controls the rotation of the axis-labels for adapting to the space needed by the
   * labels. The attribute is 0 by default. If the value is <code>null</code>, the rotation angle is
   * adjusted automatically.
   * 
   * @return Rotation Angle Value for TickLabel
   * 
   */
  public Double getTickLabelRotationAngle() {
    return tickLabelRotationAngle;
  }

  /**
   * Sets the axis-labels rotation angle. <code>null</code> means automatic.
   * 
   * @param tickRotationAngle - rotation angle, default is 0.
   * @see #getTickLabelRotationAngle()
   */
  public void setTickLabelRotationAngle(Double tickRotationAngle) {
    this.tickLabelRotationAngle = tickRotationAngle;
  }

  /**
   * This attribute sets the maximum width of the axis-labels. The axis-labels period for adapting
   * to the space needed by the labels. The attribute is 0 by default.
   * 
   * @return the width ratio of TickLabel for TickLine. The attribute is 0 by default.
   */
  public Float getTickLabelWidthRatio() {
    return tickLabelWidthRatio;
  }

  /**
   * Sets the axis-labels width ratio that specify the needed width of the label in a given span.
   * <code>null</code> means automatic adjustment.
   * 
   * @param tickLabelWidthRatio - width ratio.
   */
  public void setTickLabelWidthRatio(Float tickLabelWidthRatio) {
    this.tickLabelWidthRatio = tickLabelWidthRatio;
  }

  /**
   * This attribute controls the maximum number of lines of the axis-labels. If the value of this
   * attribute is <code>null</code>, then a maximum of 2 lines is used when adapting the axis
   * labels onto the available space.
   * 
   * @return maximum number of lines of label-text. The default attribute is 2.
   */
  public Integer getTickLabelMaximumLines() {
    return tickLabelMaximumLines;
  }

  /**
   * set the number of lines of the axis-labels.
   * 
   * @param tickLabelMaximumLines number of maximum lines. If null, 2 lines used for label
   *          displays). The default value is 2.
   */
  public void setTickLabelMaximumLines(Integer tickLabelMaximumLines) {
    this.tickLabelMaximumLines = tickLabelMaximumLines;
  }

  /**
   * This property allows to show only every Nth label.
   * 
   * @see #setShowEachNthTickLabel
   * @return value of showNthTickLabel. Default value is 1, i.e. each label is shown.
   */
  public int getShowEachNthTickLabel() {
    return showEachNthTickLabel;
  }

  /**
   * This property allows to show only every Nth label.
   * 
   * Setting this property can be useful to avoid overlapping labels.
   * 
   * @param showEachNthTickLabel value to set to skip label values.
   */
  public void setShowEachNthTickLabel(int showEachNthTickLabel) {
    // 1 shows every label and 3 shows every third; 0 or less would not select any label and is
    // refused.
    if (showEachNthTickLabel < 1) {
      throw new IllegalArgumentException("Parameter 'showEachNthTickLabel' should be greater zero");
    }
    this.showEachNthTickLabel = showEachNthTickLabel;
  }

  /**
   * @return the showEachNthTickLabelFormula
   */
  public FormulaField getShowEachNthTickLabelFormula() {
    return showEachNthTickLabelFormula;
  }

  /**
   * @param showEachNthTickLabelFormula the showEachNthTickLabelFormula to set
   */
  public void setShowEachNthTickLabelFormula(FormulaField showEachNthTickLabelFormula) {
    // The previous formula's references are reset before it is replaced, so the chart no longer
    // treats it as used.
    if (this.showEachNthTickLabelFormula != null) {
      this.showEachNthTickLabelFormula.resetReferences();
    }
    this.showEachNthTickLabelFormula = showEachNthTickLabelFormula;
  }

  protected StringBuilder getSubProperties(int indent) {
    StringBuilder buffer = super.getSubProperties(indent);
    // The manual values are saved only when automatic fitting is off, so with fitting on they
    // revert to their defaults after a save and reload.
    if (!isAutoFitTickLabel()) {
      buffer.append(BaseUtils.getIndent(indent));
      buffer.append('<');
      buffer.append(TOKEN_MANUAL_TICK_LABEL_ADJUSTING);
      buffer.append(' ');
      // A null angle, width or line count is written as the text "null", which readProperties
      // turns back into null.
      XMLUtilities.writeAttribute(buffer, ATTRIBUTE_ANGLE, String.valueOf(getTickLabelRotationAngle()));
      XMLUtilities.writeAttribute(buffer, "width", String.valueOf(getTickLabelWidthRatio()));
      XMLUtilities.writeAttribute(buffer, ATTRIBUTE_LINES, String.valueOf(getTickLabelMaximumLines()));
      buffer.append("/");
      buffer.append('>');
      buffer.append('\n');
    }
    // The value 1, which shows every label, is the default and is not written.
    if (getShowEachNthTickLabel() > 1) {
      XMLUtilities.writeValueToken(buffer, indent, TOKEN_NTH_LABELS, String.valueOf(getShowEachNthTickLabel()));
    }
    if (showEachNthTickLabelFormula != null) {
      ChartXMLUtils.savePropertyFormula(buffer, indent, showEachNthTickLabelFormula, "chartAxisShowNthLabel");
    }
    return buffer;
  }

  public void readProperties(Element e, Chart2 chart) {
    super.readProperties(e, chart);

    // The flag is reset to true before scanning, so a definition without a TickLabelAdjusting
    // element means automatic fitting.
    setAutoFitTickLabel(true); // the default values of label adjusting is true

    // read from xml properties
    NodeList children = e.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (!(children.item(i) instanceof Element)) {
        continue;
      }

      Element element = (Element)children.item(i);
      if (element.getNodeName().equals(TOKEN_MANUAL_TICK_LABEL_ADJUSTING)) {
        // if axisLabel adjusting property is true, then TickRotation and TickWidth are not use.
        setAutoFitTickLabel(false);
        String value = element.getAttribute(ATTRIBUTE_ANGLE);
        if (value.length() > 0) {
          if (value.equals("null")) {
            setTickLabelRotationAngle(null);
          }
          else {
            // An angle is not range-checked; malformed text throws NumberFormatException.
            double angle1 = Double.parseDouble(value);
            setTickLabelRotationAngle(new Double(angle1));
          }
        }
        value = element.getAttribute("width");
        if (value.length() > 0) {
          if (value.equals("null")) {
            setTickLabelWidthRatio(null);
          }
          else {
            float ratio = Float.parseFloat(value);
            // A width ratio outside 0 to 1 is ignored, and the current value stays.
            if (ratio >= 0 && ratio <= 1) {
              setTickLabelWidthRatio(new Float(ratio));
            }
          }
        }
        value = element.getAttribute(ATTRIBUTE_LINES);
        if (value.length() > 0) {
          if (value.equals("null")) {
            setTickLabelMaximumLines(null);
          }
          else {
            // Unlike the width, the line count is taken without a range check.
            setTickLabelMaximumLines(Integer.parseInt(value));
          }
        }
      }
      // This is a separate if, not an else-if, but the two names differ, so at most one branch
      // runs for each element.
      if (element.getNodeName().equals(TOKEN_NTH_LABELS)) {
        String value = element.getAttribute("value");
        if (value.length() > 0) {
          // A stored value below 1 makes setShowEachNthTickLabel throw, so the whole read fails.
          setShowEachNthTickLabel(Integer.parseInt(value));
        }
      }
    }

    // Looked up after the loop over the same children; references are refreshed once the formula
    // is attached.
    FormulaField field = ChartXMLUtils.getPropertyFormula(children, chart, "chartAxisShowNthLabel");
    if (field != null) {
      setShowEachNthTickLabelFormula(field);
      chart.updateReferences();
    }
  }
  
  @Override
  public List<Object> getReferencedObjects() {
    List<Object> result = super.getReferencedObjects();
    if (showEachNthTickLabelFormula != null) {
      result.add(showEachNthTickLabelFormula);
    }   
    return result;
  }

}

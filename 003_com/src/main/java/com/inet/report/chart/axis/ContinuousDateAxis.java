package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartPropertyIo;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents date axes where continuous values were used.
 */
public class ContinuousDateAxis extends BaseAxis implements MarkerHolder, MarkedAxis {


  /**
   * Automatic date step width.
   */
  public static final int STEP_AUTO = 0;

  /**
   * Date step width is milliseconds.
   */
  public static final int STEP_MILLISECOND = 1;

  /**
   * Date step width is seconds.
   */
  public static final int STEP_SECOND = 2;

  /**
   * Date step width is minutes.
   */
  public static final int STEP_MINUTE = 3;

  /**
   * Date step width is hours.
   */
  public static final int STEP_HOUR = 4;

  /**
   * Date step width is days.
   */
  public static final int STEP_DAY = 5;

  /**
   * Date step width is months.
   */
  public static final int STEP_MONTH = 7;

  /**
   * Date step width is years.
   */
  public static final int STEP_YEAR = 9;

  /**
   * The default of the number of steps.
   */
  private static final Integer DEFAULT_STEP_WIDTH_TYPE = Integer.valueOf(STEP_MILLISECOND);

  private DateRange dateRange;


  private Integer dateStepWidthType;

  private Integer numberOfDateSteps;


  private boolean automaticScale;
  private boolean rotateLabels;

  private ArrayList markers;
  private boolean markersDirty;


  /**
   * Creates an axes with standard settings.
   */
  public ContinuousDateAxis() {
    dateRange = new DateRange();
    // The step count starts at the default step width type value, so a new axis has one step and a
    // null step width type.
    numberOfDateSteps = DEFAULT_STEP_WIDTH_TYPE;
    automaticScale = true;
    rotateLabels = false;
    markers = new ArrayList();
    markersDirty = false;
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
   * Returns the display range of a date axis.
   *
   * @return The date range of a date axis.
   *
   * @see DateRange
   */
  public DateRange getDateRange() {
    return dateRange;
  }


  /**
   * Sets the display range of a date axis.
   *
   * @param dateRange
   *          The date range.
   */
  public void setDateRange(DateRange dateRange) {
    if (dateRange == null)
      throw ChartUtils.nullArgument("range");

    this.dateRange = dateRange;
  }


  /**
   * Returns the width of the date step.
   *
   * @return The width of the date step.
   *
   * @see DateRange
   * @see #getNumberOfDateSteps()
   * @see #setNumberOfDateSteps
   */
  public Integer getDateStepWidthType() {
    return dateStepWidthType;
  }


  /**
   * Sets the width of the date step.
   *
   * @param dateStepWidthType
   *          The width of the date step.
   *
   * @see DateRange
   * @see #getNumberOfDateSteps()
   * @see #setNumberOfDateSteps
   */
  public void setDateStepWidthType(Integer dateStepWidthType) {
    // Null is checked as STEP_AUTO, so null is accepted and stored as null.
    int stepWidth = (dateStepWidthType != null) ? dateStepWidthType.intValue() : STEP_AUTO;
    switch (stepWidth) {
    case STEP_AUTO:
    case STEP_MILLISECOND:
    case STEP_SECOND:
    case STEP_MINUTE:
    case STEP_HOUR:
    case STEP_DAY:
    case STEP_MONTH:
    case STEP_YEAR:
      // valid
      break;

    default:
      // The step values skip 6 and 8; any value not listed here is rejected.
      throw new IllegalArgumentException("Not supported date step: " + stepWidth);
    }
    this.dateStepWidthType = dateStepWidthType;
  }


  /**
   * Returns the minimum number of units to be used between gridlines.
   *
   * @return The minor stepWidth.
   *
   * @see DateRange
   * @see #getDateStepWidthType
   * @see #setDateStepWidthType
   */
  public Integer getNumberOfDateSteps() {
    return numberOfDateSteps;
  }


  /**
   * Sets the minimum number of units to be used between gridlines.
   *
   * @param numberOfDateSteps
   *          The minor stepWidth.
   *
   * @see DateRange
   * @see #getDateStepWidthType
   * @see #setDateStepWidthType
   *
   * @throws IllegalArgumentException
   *           If the parameter is less or equal zero.
   */
  public void setNumberOfDateSteps(Integer numberOfDateSteps) {
    // Null is allowed; only non-null values of zero or less are rejected.
    if (numberOfDateSteps != null && numberOfDateSteps.intValue() <= 0)
      throw new IllegalArgumentException("Parameter 'numberOfDateSteps' less or equal zero.");
    this.numberOfDateSteps = numberOfDateSteps;
  }


  /**
   * Adds a marker.
   *
   * @param marker
   *          marker.
   */
  public void addMarker(final AbstractMarker marker) {
    if (marker == null)
      throw ChartUtils.nullArgument("marker");

    markers.add(marker);
  }


  /**
   * Returns an added marker.
   *
   * @param index
   *          Index of the marker in collection.
   *
   * @return the marker, that marked with <code>index</code>.
   */
  public AbstractMarker getMarker(final int index) {
    final AbstractMarker marker = null;
    return (AbstractMarker)markers.get(index);

  }


  /**
   * Removes a marker from the collection.
   *
   * @param index
   *          Index of the marker to be removed.
   */
  public void removeMarker(final int index) {
    markers.remove(index);
  }


  /**
   * Returns the collection size.
   *
   * @return the collection size.
   */
  public int getMarkersCount() {
    return markers.size();
  }

  boolean isMarkersDirty() {
    return markersDirty;
  }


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
    getDateRange().saveProperties(sb, level);
    // Only false is written because automatic scaling defaults to true on this axis.
    if (!isAutomaticScale()) {
      ChartPropertyIo.appendValue(sb, level, "AutomaticScale", String.valueOf(isAutomaticScale()));
    }
    // LabelVertical
    if (rotateLabels) {
      ChartPropertyIo.appendValue(sb, level, "LabelVertical", String.valueOf(isRotateLabels()));
    }
    // The step count is saved under the NumberOfDivisions token.
    if (getNumberOfDateSteps() != null) {
      ChartPropertyIo.appendValue(sb, level, "NumberOfDivisions", getNumberOfDateSteps().toString());
    }
    if (getDateStepWidthType() != null) {
      ChartPropertyIo.appendValue(sb, level, "StepWidth", getDateStepWidthType().toString());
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
      // The buffer passed as attributes is empty; only its capacity is set, so the Markers tag has
      // no attributes.
      ChartPropertyIo.writeTag(pr, spaces, "Markers", new StringBuffer("count".length() + 4), false);
      for (int i = 0; i < getMarkersCount(); i++) {
        getMarker(i).saveProperties(pr, level);
      }
      ChartPropertyIo.writeTag(pr, spaces, "Markers", null, true);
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
    // The base class reads the shared settings first; this loop reads the same children again for
    // the date axis tokens.
    super.readProperties(master);
    final NodeList list = master.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element) {
        final Element e = (Element)list.item(i);

        if (e.getNodeName().equals("RangeDate")) {
          getDateRange().readProperties(e);
        } else if (e.getNodeName().equals("AutomaticScale")) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setAutomaticScale(Boolean.valueOf(s));
          }
        } else if (e.getNodeName().equals("LabelVertical")) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setRotateLabels(Boolean.valueOf(s));
          }
        } else if (e.getNodeName().equals("NumberOfDivisions")) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            final Integer m = new Integer(s);
            // A value of 0 passes this check but setNumberOfDateSteps then throws; a non-number
            // makes the Integer constructor throw.
            if (m != null && m.intValue() >= 0) {
              setNumberOfDateSteps(m);
            }
          }
        } else if (e.getNodeName().equals("StepWidth")) {
          String s = e.getAttribute("value");
          if (s.length() > 0) {
            final Integer stepType = new Integer(s);
            if (stepType != null) {
              int stepWidth = stepType.intValue();
              switch (stepWidth) {
              // STEP_AUTO is left out here, so a saved StepWidth of 0 is ignored when read.
              case STEP_MILLISECOND:
              case STEP_SECOND:
              case STEP_MINUTE:
              case STEP_HOUR:
              case STEP_DAY:
              case STEP_MONTH:
              case STEP_YEAR:
                // valid
                setDateStepWidthType(stepType);
                break;
              default:
                // invalid
                break;
              }
            }
          }
        }

        // Markers
        else if (e.getNodeName().equals("Markers")) {
          // The markers read from the file replace the whole list, and existing markers are
          // dropped.
          markers = ChartPropertyIo.readMarkers(e);
        }
      }
    }
  }


}

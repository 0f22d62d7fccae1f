package com.inet.report.chart.axis;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Defines the position of the axis. The axis can be placed outside of the chart
 * (<code>NONE</code>) or on the maximum or minimum of the data range that is
 * displayed on the axis.
 *
 *
 */
public class AxisPosition implements Serializable {

  /**
   * AxisPosition that no axis will be painted. The ticks and the labels. The
   * logic of the scale related to the hidden axis will be preserved.
   */
  public static final AxisPosition NONE = new AxisPosition("AxisPosition.NONE");

  /**
   * AxisPosition that on the minimum value will be aligned.
   */
  public static final AxisPosition ON_MIN = new AxisPosition("AxisPosition.ON_MIN");

  /**
   * AxisPosition that on the maximum value will be aligned.
   */
  public static final AxisPosition ON_MAX = new AxisPosition("AxisPosition.ON_MAX");

  /**
   * Lookup table for fromElement; a new constant must be added here or it can never be read back.
   */
  private static final AxisPosition[] ALL = new AxisPosition[] { NONE, ON_MIN, ON_MAX };

  private static final String ATTRIBUTE_POSITION = "position";

  private String name;

  private AxisPosition(final String name) {
    this.name = name;
  }


  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return name;
  }


  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj instanceof AxisPosition) == false) {
      return false;
    }
    final AxisPosition axisPosition = (AxisPosition)obj;
    // Equality is by name only, which lets readResolve map a deserialized copy onto its constant.
    if (this.name.equals(axisPosition.toString()) == false) {
      return false;
    }
    return true;
  }


  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return name.hashCode();
  }


  /**
   * Returns the xml attribute
   * @return the position attribute followed by a space
   */
  StringBuffer toAttributeString() {
    // Capacity covers the name, the value, '=' and two quotes; the trailing space may grow the
    // buffer once.
    StringBuffer sb = new StringBuffer(ATTRIBUTE_POSITION.length() + toString().length() + 2);
    sb.append(ATTRIBUTE_POSITION);
    sb.append('=');
    sb.append('"');
    sb.append(toString());
    sb.append('"').append(' ');
    return sb;
  }


  /**
   * Returns null for a missing, empty or unknown position attribute, so callers keep their current
   * position.
   */
  static AxisPosition fromElement(final Element element) {
    final String s = element.getAttribute(ATTRIBUTE_POSITION);
    if (s.length() > 0) {
      for (int i = 0; i < ALL.length; i++) {
        if (ALL[i].toString().equals(s)) {
          return ALL[i];
        }
      }
    }

    return null;
  }


  /**
   * This method protects the singleton behaviour after deserialization
   * @return the axisPosition
   * @throws ObjectStreamException never
   */
  private Object readResolve() throws ObjectStreamException {

    // Maps a deserialized instance back to the shared constant so identity comparisons keep
    // working.
    AxisPosition position = null;
    if (equals(NONE)) {
      position = NONE;
    } else if (equals(ON_MAX)) {
      position = ON_MAX;
    } else if (equals(ON_MIN)) {
      position = ON_MIN;
    }

    return position;

  }
}

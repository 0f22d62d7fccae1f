package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.list.PropertyMap;

import java.io.PrintWriter;
import java.util.List;

/**
 * The Line class represents a line in the report. It can be any angle from horizontal to vertical, but always viewed from upper-left as start-corner and from lower-right as
 * end-corner.
 */
@PublicApi
public class Line extends AbstractLineElement implements Cloneable {

  /**
   * Default property values for lines.
   */
  static final PropertyMap defaults = new PropertyMap();

  static {
    // These defaults are used for properties the line does not set itself.
    defaults.put(1073, new Integer(-1));
    defaults.put(1102, new Integer(20));
    defaults.put(1099, new Integer(1));
  }

  /**
   * Constructor for Line.
   */
  Line(ReportContext2 renderer, Section section) {
    super(37, renderer, section);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  String getElementName() {
    return "line";
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected Object clone() {
    try {
      // Because this class is Cloneable, the null branch should not be reached.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDropShadow() {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FormulaField getDropShadowFormula() {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDropShadow(boolean dropShadow) {
    throw new UnsupportedOperationException("can not set drop shadow on line");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDropShadowFormula(FormulaField dropShadowFormula) {
    throw new UnsupportedOperationException("can not set drop shadow on line");
  }

  /**
   * Applies the default solid line style once.
   */
  void applyDefaultLineStyle() {
    // The flag makes sure a later call cannot overwrite a style that was changed after the default
    // was applied.
    if (defaultStyleApplied) {
      return;
    }
    setLineStyle(1);
    defaultStyleApplied = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  void writeElement(PrintWriter writer, int indent) {
    String indentText = BaseUtils.getIndent(indent);
    indent++;
    // The order is normalized only when the line starts and ends in the same section.
    if (getEndSection() == null) {
      // make sure the end point is not left of or above the start point
      if (getX2() < storedX2) {
        int tmp = storedX2;
        storedX2 = getX2();
        setX2(tmp);
      }
      if (getY2() < storedY2) {
        int tmp = storedY2;
        storedY2 = getY2();
        setY2(tmp);
      }
    }

    StringBuilder builder = new StringBuilder();
    builder.append(indentText).append("<").append("Element").append(AttributeWriter.attribute("type",
                                                                                             getTypeAsString()))
           .append(getExtraAttributes())
           .append(AttributeWriter.attribute("x2_position", AttributeWriter.formatNumber(getX2())))
           .append(AttributeWriter.attribute("y2_position", AttributeWriter.formatNumber(getY2())))
           .append(">\n");
    writer.print(builder.toString());

    // Flagged properties and sub-elements are written between the opening and closing Element
    // tags, so this order must be kept.
    writeFlaggedProperties(writer, indent, Element.DEFAULT_PROPERTIES);
    writeSubElements(writer, indent);
    writer.print(indentText + "<" + "/" + "Element" + ">\n");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHyperlinkUrl(String hyperlinkUrl) {
    throw new UnsupportedOperationException("Can not set hyperlinks on lines!");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHyperlinkUrlFormula(FormulaField hyperlink) {
    throw new UnsupportedOperationException("Can not set hyperlinks on lines!");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<? extends ReportComponent> getSubComponents() {
    // A line has no sub-components, so this returns null rather than an empty list.
    return null;
  }
}

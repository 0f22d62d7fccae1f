/*
 * A numeric axis bounded by a NumberRange and divided by an optional step width and an optional
 * number of divisions, each of which may also be given as a formula. getSubProperties adds the
 * range and every value that is set to the parent's XML output, and readProperties reads them back
 * from child elements before it looks up the two property formulas. Replacing a formula resets the
 * references of the old one, and getReferencedObjects adds the current formulas to the parent's
 * list.
 */
package com.inet.report.chart.axis;

import com.inet.report.Chart2;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXMLUtils;
import com.inet.report.FormulaField;
import com.inet.report.chart.XMLUtilities;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * class defines axis for discrete numeric axis.
 */
public class DiscreteNumberAxis extends BaseAxis {
  static final String TOKEN_NUMBER_OF_DIVISIONS = "NumberOfDivisions";
  static final String TOKEN_STEP_WIDTH = "StepWidth";

  /**
   * Starts as a new NumberRange and setRange rejects null, so getRange never returns null and the
   * save and read code can call it without a check.
   */
  private NumberRange range = new NumberRange();
  /**
   * Null means unspecified; null values are left out of the XML.
   */
  private Double stepWidth;
  
  private FormulaField stepWidthFormula;
  private Integer numberOfDivisions;
  private FormulaField numberOfDivisionsFormula;

  public DiscreteNumberAxis() {
  }

  public NumberRange getRange() {
    return range;
  }

  /**
   * set the range of the axis
   * 
   * @param range - the range of the axis (never <code>null</code>)
   * @throws NullPointerException - if range is null
   */
  public void setRange(NumberRange range) {
    if (range == null) {
      throw ChartUtils.createNullParameterException("range");
    }
    this.range = range;
  }

  /**
   * return the step width
   * 
   * @return the step width, null if the stepWidth is unspecified.
   */
  public Double getStepWidth() {
    return stepWidth;
  }

  /**
   * set the step width
   * 
   * @param stepWidth - the step width, null if the stepWidth is unspecified.
   */
  public void setStepWidth(Double stepWidth) {
    // Only negative widths are rejected, so 0.0 is stored while -0.5 throws.
    if (stepWidth != null && stepWidth < 0) {
      throw new IllegalArgumentException("Parameter 'stepWidth' less than 0.");
    }
    this.stepWidth = stepWidth;
  }

  /**
   * return the number of divisions
   * 
   * @return the number of divisions, null if the numberOfDivisons is unspecified.
   */
  public Integer getNumberOfDivisions() {
    return numberOfDivisions;
  }

  /**
   * set the number of divisions
   * 
   * @param numberOfDivisions - the number of divisions, null if the numberOfDivisons is
   *          unspecified.
   */
  public void setNumberOfDivisions(Integer numberOfDivisions) {
    // Unlike the step width, zero is rejected here as well as negative counts.
    if (numberOfDivisions != null && numberOfDivisions <= 0) {
      throw new IllegalArgumentException("Parameter 'numberOfDivisions' less or equal 0.");
    }
    this.numberOfDivisions = numberOfDivisions;
  }

  protected StringBuilder getSubProperties( int indent) {
    StringBuilder buffer = super.getSubProperties(indent);

    // The range is written before the division values; readProperties matches children by name, so
    // their order in the XML does not matter.
    getRange().saveProperties(buffer, indent);
    if (numberOfDivisions != null) {
      XMLUtilities.writeValueToken(buffer, indent, TOKEN_NUMBER_OF_DIVISIONS, numberOfDivisions.toString());
    }
    if (stepWidth != null) {
      XMLUtilities.writeValueToken(buffer, indent, TOKEN_STEP_WIDTH, stepWidth.toString());
    }
    if (numberOfDivisionsFormula != null) {
      ChartXMLUtils.savePropertyFormula(buffer, indent, numberOfDivisionsFormula, "chartAxisNumberOfDivisions");
    }
    if (stepWidthFormula != null) {
      ChartXMLUtils.savePropertyFormula(buffer, indent, stepWidthFormula, "chartAxisStepsize");
    }

    return buffer;
  }

  public void readProperties(Element functionElement, Chart2 chart) {
    super.readProperties(functionElement, chart);

    NodeList list = functionElement.getChildNodes();
    for (int index = 0; index < list.getLength(); index++) {
      if (!(list.item(index) instanceof Element)) {
        continue;
      }

      Element element = (Element)list.item(index);
      if (element.getNodeName().equals("RangeNumber")) {
        getRange().readProperties(element);
      }
      else if (element.getNodeName().equals(TOKEN_NUMBER_OF_DIVISIONS)) {
        String value = element.getAttribute("value");
        if (value.length() > 0) {
          // Integer.valueOf throws NumberFormatException on non-numeric text. A negative value is
          // skipped silently, but 0 passes this check and then reaches setNumberOfDivisions, which
          // throws IllegalArgumentException.
          Integer d = Integer.valueOf(value);
          if (d != null && d >= 0) {
            setNumberOfDivisions(d);
          }
        }
      }
      else if (element.getNodeName().equals(TOKEN_STEP_WIDTH)) {
        String value = element.getAttribute("value");
        if (value.length() > 0) {
          // Double.valueOf throws NumberFormatException on text that is not a number; negative
          // widths are skipped without an error.
          Double d = Double.valueOf(value);
          if (d != null && d >= 0) {
            setStepWidth(d);
          }
        }
      }
    }

    // Formulas are searched over the same child list after the loop, and chart.updateReferences
    // runs after each one is set so the chart registers it.
    FormulaField field = ChartXMLUtils.getPropertyFormula(list, chart, "chartAxisNumberOfDivisions");
    if (field != null) {
      setNumberOfDivisionsFormula(field);
      chart.updateReferences();
    }
    field = ChartXMLUtils.getPropertyFormula(list, chart, "chartAxisStepsize");
    if (field != null) {
      setStepWidthFormula(field);
      chart.updateReferences();
    }
  }

  public FormulaField getNumberOfDivisionsFormula() {
    return numberOfDivisionsFormula;
  }

  public void setNumberOfDivisionsFormula(FormulaField numberOfDivisionsFormula) {
    // Only the formula being replaced has its references reset; the new formula is stored as
    // given, and null clears the property.
    if (this.numberOfDivisionsFormula != null) {
      this.numberOfDivisionsFormula.resetReferences();
    }
    this.numberOfDivisionsFormula = numberOfDivisionsFormula;
  }

  public FormulaField getStepWidthFormula() {
    return stepWidthFormula;
  }

  public void setStepWidthFormula(FormulaField stepWidthFormula) {
    if (this.stepWidthFormula != null) {
      this.stepWidthFormula.resetReferences();
    }
    this.stepWidthFormula = stepWidthFormula;
  }
  
  @Override
  public List<Object> getReferencedObjects() {
    // Builds on the list from the parent and appends each formula only when it is set, so an axis
    // without formulas adds nothing.
    List<Object> result = super.getReferencedObjects();
    if (stepWidthFormula != null) {
      result.add(stepWidthFormula);
    }
    if (numberOfDivisionsFormula != null) {
      result.add(numberOfDivisionsFormula);
    }
    
    return result;
  }

}

package com.inet.report.chart.axis;

import com.inet.report.Chart2;
import com.inet.report.ChartXMLUtils;
import com.inet.report.FormulaField;
import com.inet.report.chart.XMLUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The line marker. Instances of this class highlights distinct value on axis line.
 *
 *
 */
public class LineMarker extends AbstractMarker {

    private static final String TOKEN_VALUE = "Value";

    // value of scalar
    private double value;

    // formula that could define value of scalar
    private FormulaField valueFormula;

    private boolean valueFormulaDate;

    /**
     * Creates the new instance of this class with scalar value of 0d.
     */
    public LineMarker() {
        super();
        value = 0d;
    }

    /**
     * Gets the value of scalar.
     *
     * @return the scalar value.
     */
    public double getValue() {
        return value;
    }

    /**
     * Sets the value of scalar. Chart will highlight marker in this point of axis line.
     *
     * @param value the scalar value.
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder getSubProperties(int indent) {
        StringBuilder buffer = super.getSubProperties(indent);

        XMLUtilities.writeValueToken(buffer, indent, TOKEN_VALUE, String.valueOf(getValue()));

        if (valueFormula != null) {
            // A line marker reuses the interval marker's first-value property names, "markerFrom"
            // and "markerFromDate".
            ChartXMLUtils.savePropertyFormula(buffer, indent, valueFormula, valueFormulaDate ? "markerFromDate"
                                                                                      : "markerFrom");
        }

        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties(Element element, Chart2 chart) {
        super.readProperties(element, chart);

        NodeList children = element.getChildNodes();
        FormulaField formula = ChartXMLUtils.getPropertyFormula(children, chart,
                                                                "markerFrom");
        // The plain name wins when both property names are present.
        if (formula != null) {
            setValueFormula(formula, false);
            chart.updateReferences();
        } else {
            formula = ChartXMLUtils.getPropertyFormula(children, chart, "markerFromDate");
            if (formula != null) {
                setValueFormula(formula, true);
                chart.updateReferences();
            }
        }

        // An empty value attribute keeps the current value, and non-numeric text throws
        // NumberFormatException.
        for (int c = 0; c < children.getLength(); c++) {
            Node node = children.item(c);
            if (!(node instanceof Element)) {
                continue;
            }
            Element tempElem = (Element)node;
            if (tempElem.getNodeName().equals(TOKEN_VALUE)) {
                String tempValue = tempElem.getAttribute("value");
                if (tempValue.length() > 0) {
                    setValue(Double.parseDouble(tempValue));
                }
                // Only the first "Value" element is read and later ones are ignored, unlike
                // IntervalMarker, where the last one wins.
                break;
            }
        }
    }

    /**
     * Sets the formula that could return the specific marker value.
     *
     * @param formula the marker formula.
     * @param isDate indicates whether the formula returns a java.util.Date object.
     */
    public void setValueFormula(FormulaField formula, boolean isDate) {
        // Only formula type 3 is accepted, and null clears the formula. The old formula is reset
        // only after the new one passes this check.
        if ((formula != null) && (formula.getFormulaType() != 3)) {
            throw new IllegalArgumentException("This formula is not from type FormulaField.FORMULA_PROPERTY");
        }
        if (valueFormula != null) {
            valueFormula.resetReferences();
        }
        this.valueFormula = formula;
        valueFormulaDate = isDate;
    }

    public FormulaField getValueFormula() {
        return valueFormula;
    }

    public boolean isValueFormulaDate() {
        return valueFormulaDate;
    }
}

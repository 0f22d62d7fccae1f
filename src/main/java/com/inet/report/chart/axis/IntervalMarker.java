/*
 * Holds the two bounds of a highlighted range on an axis, and lets each bound be backed by a
 * formula with a flag marking that formula as a date. getSubProperties writes both numeric bounds
 * as value tokens after the base marker properties, then writes each formula that is set under a
 * property name chosen by its date flag. readProperties undoes this: it looks up each formula by
 * its plain name and then by its date name, installs it through the setter, and refreshes the
 * chart's references before reading the numeric bounds. The formula setters reset the references
 * of the formula they replace.
 */
package com.inet.report.chart.axis;

import com.inet.report.Chart2;
import com.inet.report.ChartXMLUtils;
import com.inet.report.FormulaField;
import com.inet.report.chart.XMLUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The interval marker. Instances of this class highlights interval (range) between two values.
 *
 *
 */
public class IntervalMarker extends AbstractMarker {

    /**
     * These element names are used both when writing and when reading the bounds, so renaming one
     * stops previously saved values from being read back.
     */
    private static final String TOKEN_FIRST_VALUE = "FirstValue";

    private static final String TOKEN_SECOND_VALUE = "SecondValue";

    // value of first and second scalar
    private double firstValue, secondValue;

    // formulas that could define the first and second scalar
    private FormulaField firstValueFormula, secondValueFormula;

    /**
     * Each flag picks the property name a formula is saved under, "markerFromDate" rather than
     * "markerFrom" for the first bound. readProperties sets the flag again from whichever name it
     * found.
     */
    private boolean firstValueFormulaIsDate, secondValueFormulaIsDate;

    /**
     * Creates new interval marker with first and second scalar values set to 0d.
     */
    public IntervalMarker() {
        super();
        firstValue = secondValue = 0d;
    }

    /**
     * Gets the first scalar value.
     *
     * @return the first scalar value.
     */
    public double getFirstValue() {
        return firstValue;
    }

    /**
     * Sets the first scalar value.
     *
     * @param firstValue first scalar value.
     */
    public void setFirstValue(double firstValue) {
        this.firstValue = firstValue;
    }

    /**
     * Gets the second scalar value.
     *
     * @return the second scalar value.
     */
    public double getSecondValue() {
        return secondValue;
    }

    /**
     * Sets the second scalar value.
     *
     * @param secondValue second scalar value.
     */
    public void setSecondValue(double secondValue) {
        this.secondValue = secondValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected StringBuilder getSubProperties(int indent) {
        StringBuilder buffer = super.getSubProperties(indent);

        // Both numbers are written even when a formula is set, so the saved XML can hold a bound's
        // value and its formula side by side. For example, 2.5 is written as "2.5" and read back
        // with Double.parseDouble.
        XMLUtilities.writeValueToken(buffer, indent, TOKEN_FIRST_VALUE, String.valueOf(getFirstValue()));
        XMLUtilities.writeValueToken(buffer, indent, TOKEN_SECOND_VALUE, String.valueOf(getSecondValue()));

        // For example, a date formula on the first bound is saved as "markerFromDate" and a plain
        // one as "markerFrom". A null formula writes nothing.
        if (firstValueFormula != null) {
            ChartXMLUtils.savePropertyFormula(buffer, indent, firstValueFormula,
                                              firstValueFormulaIsDate ? "markerFromDate"
                                                                     : "markerFrom");
        }
        if (secondValueFormula != null) {
            ChartXMLUtils.savePropertyFormula(buffer, indent, secondValueFormula,
                                              secondValueFormulaIsDate ? "markerToDate"
                                                                      : "markerTo");
        }

        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readProperties(Element element, Chart2 chart) {
        // The base class reads the properties shared by all markers before the interval-specific
        // ones are read.
        super.readProperties(element, chart);

        NodeList children = element.getChildNodes();
        // The plain name is tried first, so when both "markerFrom" and "markerFromDate" are
        // present only the plain one is used and the formula is flagged as not a date.
        FormulaField formula = ChartXMLUtils.getPropertyFormula(children, chart,
                                                                "markerFrom");
        if (formula != null) {
            setFirstValueFormula(formula, false);
            // The chart's references are refreshed right after each formula is installed, and only
            // when a formula was found.
            chart.updateReferences();
        } else {
            formula = ChartXMLUtils.getPropertyFormula(children, chart, "markerFromDate");
            if (formula != null) {
                setFirstValueFormula(formula, true);
                chart.updateReferences();
            }
        }
        formula = ChartXMLUtils.getPropertyFormula(children, chart, "markerTo");
        if (formula != null) {
            setSecondValueFormula(formula, false);
            chart.updateReferences();
        } else {
            formula = ChartXMLUtils.getPropertyFormula(children, chart, "markerToDate");
            if (formula != null) {
                setSecondValueFormula(formula, true);
                chart.updateReferences();
            }
        }

        // Only element children are checked. An empty or missing value attribute leaves the bound
        // unchanged, and a non-numeric one makes Double.parseDouble throw NumberFormatException.
        for (int c = 0; c < children.getLength(); c++) {
            Node node = children.item(c);
            if (!(node instanceof Element)) {
                continue;
            }
            Element tempElem = (Element)node;
            if (tempElem.getNodeName().equals(TOKEN_FIRST_VALUE)) {
                String value = tempElem.getAttribute("value");
                if (value.length() > 0) {
                    // For example, value="1.5E3" sets the first bound to 1500.0.
                    setFirstValue(Double.parseDouble(value));
                }
            } else if (tempElem.getNodeName().equals(TOKEN_SECOND_VALUE)) {
                String value = tempElem.getAttribute("value");
                if (value.length() > 0) {
                    setSecondValue(Double.parseDouble(value));
                }
            }
        }
    }

    public FormulaField getFirstValueFormula() {
        return firstValueFormula;
    }

    public void setFirstValueFormula(FormulaField formula, boolean isDate) {
        // Null is accepted and clears the formula. Any other formula whose type code is not 3 is
        // rejected before any state changes.
        if ((formula != null) && (formula.getFormulaType() != 3)) {
            throw new IllegalArgumentException("This formula is not from type FormulaField.FORMULA_PROPERTY");
        }
        // The formula being replaced has its references reset before the field points at the new
        // formula and the date flag is overwritten.
        if (firstValueFormula != null) {
            firstValueFormula.resetReferences();
        }
        firstValueFormula = formula;
        firstValueFormulaIsDate = isDate;
    }

    public FormulaField getSecondValueFormula() {
        return secondValueFormula;
    }

    public void setSecondValueFormula(FormulaField formula, boolean isDate) {
        // Same check as for the first bound: null clears, and any type other than 3 throws before
        // the old formula is touched.
        if ((formula != null) && (formula.getFormulaType() != 3)) {
            throw new IllegalArgumentException("This formula is not from type FormulaField.FORMULA_PROPERTY");
        }
        if (secondValueFormula != null) {
            secondValueFormula.resetReferences();
        }
        this.secondValueFormula = formula;
        secondValueFormulaIsDate = isDate;
    }

    public boolean isFirstValueFormulaDate() {
        return firstValueFormulaIsDate;
    }

    public boolean isSecondValueFormulaDate() {
        return secondValueFormulaIsDate;
    }

}

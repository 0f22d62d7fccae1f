package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartFormatUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This class is used to store information about the range for a value axis.
 *
 */
@PublicApi
public class NumberRange implements Serializable {

    /**
     * The lower bound.
     */
    private Double lowerBound;

    /**
     * The upper bound.
     */
    private Double upperBound;

    /**
     * Flag for automatic range.
     */
    private boolean autoRange;

    /**
     * Default constructor.
     */
    public NumberRange() {
        // Auto mode is on and both bounds stay null, so a fresh range imposes no limits until
        // bounds are set and auto mode is turned off.
        autoRange = true;
    }

    /**
     * Constructor.
     * 
     * @param lowerBound the lower bound.
     * @param upperBound the upper bound.
     */
    public NumberRange(double lowerBound, double upperBound) {
        // Equal bounds are accepted, so a zero-width range such as 5..5 is allowed.
        if (lowerBound > upperBound)
            throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");

        // Supplying explicit bounds turns auto mode off; the setters below leave the flag alone.
        this.autoRange = false;
        this.lowerBound = new Double(lowerBound);
        this.upperBound = new Double(upperBound);
    }

    /**
     * Returns whether the range is not set or in auto mode, or not. If true, then don't consider bounds.
     * 
     * @return whether the range is not set or in auto mode, or not.
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * Sets whether the range is not set or in auto mode, or not. If true, then don't consider bounds.
     * 
     * @param autoRange flag
     */
    public void setAutoRange(boolean autoRange) {
        this.autoRange = autoRange;
    }

    /**
     * Returns the lower bound for the range.
     * 
     * @return the lower bound for the range.
     */
    public Double getLowerBound() {
        if (lowerBound == null) {
            return null;
        } else {
            return lowerBound;
        }
    }

    /**
     * Sets the lower bound for the range.
     * 
     * @param lowerBound the lower bound for the range.
     */
    public void setLowerBound(Double lowerBound) {
        // A new lower bound is only checked when an upper bound exists, so bounds can be set in
        // either order.
        if (upperBound != null) {
            // Unboxing both values means a null argument throws NullPointerException while an
            // upper bound is set.
            if (lowerBound > upperBound)
                throw new IllegalArgumentException("Parameter 'lower' greater than upper bound.");
        }

        this.lowerBound = lowerBound;
    }

    /**
     * Returns the upper bound for the range.
     * 
     * @return the upper bound for the range.
     */
    public Double getUpperBound() {
        if (upperBound == null) {
            return null;
        } else {
            return upperBound;
        }
    }

    /**
     * Sets the upper bound for the range.
     * 
     * @param upperBound the upper bound for the range.
     */
    public void setUpperBound(Double upperBound) {
        // Mirrors setLowerBound: the check runs only once a lower bound exists.
        if (lowerBound != null) {
            if (upperBound < lowerBound)
                throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");
        }

        this.upperBound = upperBound;
    }

    /**
     * Returns a flag signifying whether both the lower and the upper bound are set.
     * 
     * @return A boolean.
     */
    boolean hasBounds() {
        // Reports only whether both bounds exist; the auto range flag is not consulted.
        return getUpperBound() != null && getLowerBound() != null;
    }

    /**
     * Writes the XML for these properties.
     * 
     * @param b a buffer to hold the generated xml
     * @param offset Offset for xml style
     */
    void saveProperties(StringBuilder b, int offset) {
        // Nothing is written in auto mode, so bounds set while auto mode is on are not saved.
        if (!isAutoRange()) {
            b.append(BaseUtils.getIndent(offset));
            b.append("<");
            b.append("RangeNumber");
            b.append(' ');

            if (lowerBound != null) {
                ChartFormatUtils.appendAttribute(b, "lowerBound", lowerBound.toString());
            }
            if (upperBound != null) {
                ChartFormatUtils.appendAttribute(b, "upperBound", upperBound.toString());
            }

            // Closes the element as self-closing "/>" after whatever attributes were appended.
            b.append('/');
            b.append('>');
            b.append('\n');
        }
    }

    /**
     * Loads axis properties from XML element.
     *
     * @param node - XML element.
     */
    void readProperties(Element node) {
        // Any RangeNumber element turns auto mode off, even one without bound attributes.
        setAutoRange(false);
        String elementValue = node.getAttribute("lowerBound");

        if (elementValue.length() > 0) {
            // The lower bound is set before the upper, so setUpperBound checks against the value
            // just loaded. Text that does not parse as a number throws NumberFormatException.
            setLowerBound(new Double(elementValue));
        }
        elementValue = node.getAttribute("upperBound");
        if (elementValue.length() > 0) {
            setUpperBound(new Double(elementValue));
        }
    }

}

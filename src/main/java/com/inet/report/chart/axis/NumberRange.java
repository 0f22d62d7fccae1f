package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.chart.XMLUtilities;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Defines the value range on numeric axis.
 *
 *
 */
public class NumberRange implements Serializable {

    static final String TOKEN_RANGE_NUMBER = "RangeNumber";

    // indicates is range automatically applied to chart
    private boolean autoRange;

    // lower and upper bounds on axis
    private Double lowerBound,upperBound;

    /**
     * Creates the range with automatic range calculation. Range will applied to chart depending on other factors such as chart size, labels and ect...
     */
    public NumberRange() {
        // An automatic range leaves both bounds null.
        autoRange = true;
    }

    /**
     * Creates the instance of this class with specified upper and lower bounds.
     *
     * @param lowerBound the lower bound. Must be less than upper bound.
     * @param upperBound the upper bound. Must be greater than lower bound.
     */
    public NumberRange(double lowerBound, double upperBound) {
        // Equal bounds are accepted; only lower > upper is rejected.
        if (lowerBound > upperBound) {
            throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");
        }
        autoRange = false;
        this.lowerBound = new Double(lowerBound);
        this.upperBound = new Double(upperBound);
    }

    /**
     * Identifies is range automatically applied to chart depending on other factors such as chart size, labels and ect...
     *
     * @return true if range automatically applied.
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * Sets the flag which indicates is range automatically applied to chart.
     *
     * @param autoRange if passed as true then range automatically applied to chart.
     */
    public void setAutoRange(boolean autoRange) {
       this.autoRange = autoRange;
    }

    /**
     * Returns the lower bound.
     * 
     * @return the lower bound. <code>null</code> if this property equals to null.
     */
    public Double getLowerBound() {
        if (lowerBound == null) {
            return null;
        }
        return lowerBound;
    }

    /**
     * Sets the lower bound of range. If passed value is null then lower bound will set totally by chart. 
     * If upper bound already defined lowerBound value must be less than the upper bound.
     * 
     * @param lowerBound The lower bound of range or null.
     * @throws IllegalArgumentException If upper bound not null and parameter lowerBound greater than it.
     */
    public void setLowerBound(Double lowerBound) {
        // Each setter checks only against the other bound as it stands now. For example, moving
        // 0..10 to 20..30 must set the upper bound first, because setLowerBound(20) throws while
        // the upper bound is still 10.
        if (this.upperBound != null && lowerBound != null) {
            if (lowerBound > this.upperBound) {
                throw new IllegalArgumentException("Parameter 'lower' greater than upper bound.");
            }
        }
        this.lowerBound = lowerBound;
    }

    /**
     * Gets the upper bound of range.
     * 
     * @return the upper bound of range, null if this property equals null.
     */
    public Double getUpperBound() {
        if (upperBound == null) {
            return null;
        }
        return upperBound;
    }

    /**
     * Sets the upper bound of range. If passed value is null then upper bound will set totally by chart.
     * If lower bound already defined upper bound value must be greater than the lower bound.
     * 
     * @param upperBound the upper bound of range.
     * @throws IllegalArgumentException If lower bound not null and parameter upper less than it.
     */
    public void setUpperBound(Double upperBound) {
        if (this.lowerBound != null && upperBound != null) {
            if (upperBound < this.lowerBound) {
                throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");
            }
        }
        this.upperBound = upperBound;
    }

    /**
     * True only when both bounds are set. The auto-range flag is not considered.
     */
    boolean isCorrectBounds() {
        return getUpperBound() != null && getLowerBound() != null;
    }

    void saveProperties(StringBuilder buffer, int indent) {
        // An automatic range writes nothing. A fixed range writes only the bounds that are
        // non-null.
        if (!isAutoRange()) {
            buffer.append(BaseUtils.getIndent(indent));
            buffer.append("<");
            buffer.append(TOKEN_RANGE_NUMBER);
            buffer.append(' ');
            if (lowerBound != null) {
                XMLUtilities.writeAttribute(buffer, "lowerBound", lowerBound.toString());
            }
            if (upperBound != null) {
                XMLUtilities.writeAttribute(buffer, "upperBound", upperBound.toString());
            }
            buffer.append("/");
            buffer.append(">\n");
        }
    }

    void readProperties(Element element) {
        // The mere presence of the element means a fixed range. Bounds go through the checking
        // setters, lower first, and non-numeric text throws NumberFormatException.
        setAutoRange(false);
        // set bounds
        String value = element.getAttribute("lowerBound");
        if (value.length() > 0) {
            setLowerBound(new Double(value));
        }
        value = element.getAttribute("upperBound");
        if (value.length() > 0) {
            setUpperBound(new Double(value));
        }
    }

}

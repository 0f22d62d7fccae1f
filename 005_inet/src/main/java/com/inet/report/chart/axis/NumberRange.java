package com.inet.report.chart.axis;

import com.inet.annotations.PublicApi;
import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartXmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A number range. The range may be determined automatically or may be fixed by a lower and an upper bound.
 * 
 */
@PublicApi
public class NumberRange implements Serializable {
    /**
     * Both bounds stay null until set, either by the two-argument constructor, a setter or
     * readProperties.
     */
    private Double lowerBound;
    private Double upperBound;

    /**
     * True after the no-argument constructor; false after the bounded constructor and after
     * readProperties.
     */
    private boolean autoRange;

    /**
     * Creates a new instance of NumberRange.
     */
    public NumberRange() {
        super();
        this.autoRange = true;
    }

    /**
     * Creates a new instance of NumberRange. This constructor sets the minimum and maximum bounds on the axis range,
     * with automatic range calculations OFF.
     * 
     * @param lower
     *            the lower boundary
     * @param upper
     *            the upper boundary
     */
    public NumberRange(double lower, double upper) {
        super();

        // Equal bounds are accepted; only lower > upper is rejected.
        if (lower > upper) {
            throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");
        }

        this.autoRange = false;
        this.lowerBound = new Double(lower);
        this.upperBound = new Double(upper);
    }

    /**
     * Returns whether the range is determined automatically.
     * 
     * @return {@code true}/{@code false}
     */
    public boolean isAutoRange() {
        return autoRange;
    }

    /**
     * autorange
     * 
     * @param autoRange autoRange
     */
    public void setAutoRange(boolean autoRange) {
        this.autoRange = autoRange;
    }

    /**
     * Gets lower bound
     * 
     * @return lower bound
     */
    public Double getLowerBound() {
        if (lowerBound == null) {
            return null;
        }

        return lowerBound;
    }

    /**
     * sets lower bound Throws {@link IllegalArgumentException} if lower is greater than upper bound
     * 
     * @param lower
     *            lower
     */
    public void setLowerBound(Double lower) {
        // Checked only when an upper bound is held; a lower bound equal to the upper bound is
        // accepted.
        if (upperBound != null && lower > upperBound) {
            throw new IllegalArgumentException("Parameter 'lower' greater than upper bound.");
        }

        this.lowerBound = lower;
    }

    /**
     * gets upper bound
     * 
     * @return upper bound
     */
    public Double getUpperBound() {
        if (upperBound == null) {
            return null;
        }

        return upperBound;
    }

    /**
     * sets upper bound Throws {@link IllegalArgumentException} if upper is less than lower bound
     * 
     * @param upper
     *            upper bound
     */
    public void setUpperBound(Double upper) {
        // Checked only when a lower bound is held; an upper bound equal to the lower bound is
        // accepted.
        if (lowerBound != null && upper < lowerBound) {
            throw new IllegalArgumentException("Parameter 'upper' less than 'lower'.");
        }

        this.upperBound = upper;
    }

    boolean hasBothBounds() {
        return (getUpperBound() != null && getLowerBound() != null);
    }

    /**
     * Writes the range as XML element, if the range is not determined automatically.
     * 
     * @param sb
     *            the buffer to write to
     * @param level
     *            level
     */
    void saveProperties(StringBuilder sb, int level) {
        // An automatic range writes no element at all, even when bounds are still held.
        if (!isAutoRange()) {
            sb.append(BaseUtils.getIndent(level));
            sb.append("<");
            sb.append("RangeNumber");
            sb.append(' ');
            // Each bound is written only when set, so the element may carry one attribute or none.
            if (lowerBound != null) {
                ChartXmlUtils.appendAttribute(sb, "lowerBound", lowerBound.toString());
            }
            if (upperBound != null) {
                ChartXmlUtils.appendAttribute(sb, "upperBound", upperBound.toString());
            }
            sb.append("/");
            sb.append(">\n");
        }
    }

    /**
     * Reads the properties of the node.
     * 
     * @param node
     *            node
     */
    void readProperties(Element node) {

        // The presence of the element alone makes the range fixed, even when it has no bound
        // attributes.
        setAutoRange(false);

        String lower = node.getAttribute("lowerBound");
        // DOM returns an empty string for a missing attribute, and the bound then keeps its
        // current value.
        if (lower.length() > 0) {
            // The lower bound is set first, so it is checked against whatever upper bound is
            // already held. Text that is not a number throws NumberFormatException.
            setLowerBound(new Double(lower));
        }

        String upper = node.getAttribute("upperBound");
        if (upper.length() > 0) {
            setUpperBound(new Double(upper));
        }
    }
}

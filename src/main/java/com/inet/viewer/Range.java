package com.inet.viewer;

import java.io.Serializable;
import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

/**
 * A Range represents a range of values, such as a range of date values or numbers, that can
 * be used as a parameter in a prompt. It basically consists of an upper and lower bound (which
 * are of the same type) and flags that indicated whether these bounds are inclusive.
 */
public class Range implements Serializable {

    private Object lowerBound;
    private Object upperBound;
    private boolean lowerInclusive;
    private boolean upperInclusive;

    /**
     * Creates a new Range object.
     *
     * @param lowerBound    the lower bound
     * @param upperBound    the upper bound
     * @param lowerInclusive if set to true, the lower bound is inclusive, otherwise it is
     *                      exclusive
     * @param upperInclusive if set to true, the upper bound is inclusive, otherwise it is
     *                      exclusive
     */
    public Range(Object lowerBound, Object upperBound, boolean lowerInclusive, boolean upperInclusive) {
        // After construction, both bounds are always PromptValue instances. Anything else, null
        // included, is wrapped in a TypedPromptValue with an empty description. A null bound gets
        // type code -1.
        if (!(lowerBound instanceof PromptValue)) {
            int typeCode = typeCode(lowerBound);
            if (typeCode == 9) {
                // The Date is converted to a Calendar in the default time zone and locale before
                // wrapping. The Calendar holds its own copy of the time.
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date)lowerBound);
                lowerBound = cal;
            }
            lowerBound = new TypedPromptValue(lowerBound, "", typeCode);
        }
        if (!(upperBound instanceof PromptValue)) {
            int typeCode = typeCode(upperBound);
            if (typeCode == 9) {
                Calendar cal = Calendar.getInstance();
                cal.setTime((Date)upperBound);
                upperBound = cal;
            }
            upperBound = new TypedPromptValue(upperBound, "", typeCode);
        }
        // The setters only accept TypedPromptValue, which keeps the rule that both bounds are
        // PromptValues.
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.lowerInclusive = lowerInclusive;
        this.upperInclusive = upperInclusive;
    }

    /**
     * Determines the type code that matches the passed in object by its class.
     *
     * @param obj an object
     * @return the corresponding type code, or -1 if the type cannot be
     * recognized
     */
    private int typeCode(Object obj) {

        // Type codes line up with the prompt types used by RealtimeValidationPopup (6 number, 9
        // date, 10 time). Only Double maps to 6; Integer, Float and other Number types fall
        // through to -1.
        if (obj instanceof String) {
            return 11;
        } else if (obj instanceof Double) {
            return 6;
        } else if (obj instanceof Date) {
            // also matches java.sql.Time, which is a Date
            return 9;
        } else if (obj instanceof Time) {
            return 10;
        } else if (obj instanceof byte[]) {
            return 14;
        } else {
            return -1;
        }
    }

    /**
     * Returns the information about whether the upper bound is inclusive.
     *
     * @return true if the upper bound is inclusive, false if it is exclusive
     */
    final boolean isUpperInclusive() {
        return upperInclusive;
    }

    /**
     * Sets whether the upper bound is inclusive.
     *
     * @param inclusive true if the upper bound is inclusive, false if it is exclusive
     */
    final void setUpperInclusive(boolean inclusive) {
        upperInclusive = inclusive;
    }

    /**
     * Returns the information about whether the lower bound is inclusive.
     *
     * @return true if the lower bound is inclusive, false if it is exclusive
     */
    final boolean isLowerInclusive() {
        return lowerInclusive;
    }

    /**
     * Sets whether the lower bound is inclusive.
     *
     * @param inclusive true if the lower bound is inclusive, false if it is exclusive
     */
    final void setLowerInclusive(boolean inclusive) {
        lowerInclusive = inclusive;
    }

    /**
     * Return the object that represents the upper bound.
     *
     * @return the upper bound
     */
    final Object getUpperBound() {
        return upperBound;
    }

    /**
     * Sets the object that represents the upper bound.
     *
     * @param upperBound the upper bound
     */
    final void setUpperBound(TypedPromptValue upperBound) {
        this.upperBound = upperBound;
    }

    /**
     * Return the object that represents the lower bound.
     *
     * @return the lower bound
     */
    final Object getLowerBound() {
        return lowerBound;
    }

    /**
     * Sets the object that represents the lower bound.
     *
     * @param lowerBound the lower bound
     */
    final void setLowerBound(TypedPromptValue lowerBound) {
        this.lowerBound = lowerBound;
    }
}

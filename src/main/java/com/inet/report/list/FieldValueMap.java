package com.inet.report.list;

import com.inet.lib.list.IntObjectMap;

/**
 * An IntObjectMap with methods to support field values save access to primitive values.
 */
public class FieldValueMap extends IntObjectMap {

    /**
     * Returns the int value or 0 if not set.
     *
     * @param fieldIndex the fieldIndex
     * @return int value or 0
     */
    public final int getInt(int fieldIndex) {
        // Throws ClassCastException if the slot holds something other than an Integer.
        Integer value = (Integer)super.get(fieldIndex);
        if (value == null) {
            return 0;
        }
        return (int)value;
    }

    /**
     * Returns the double value or 0 if not set.
     *
     * @param fieldIndex the fieldIndex
     * @return double value or 0
     */
    public final double getDouble(int fieldIndex) {
        Double value = (Double)super.get(fieldIndex);
        if (value == null) {
            // A missing value reads as 0, so matchesDouble(i, 0) is also true when nothing is
            // stored.
            return 0;
        }
        return (double)value;
    }

    /**
     * Returns the string value or null if not set.
     *
     * @param fieldIndex the fieldIndex
     * @return string value or null
     */
    public final String getString(int fieldIndex) {
        return (String)super.get(fieldIndex);
    }

    /**
     * Returns the boolean value or false if not set.
     *
     * @param fieldIndex the fieldIndex
     * @return boolean value or false
     */
    public final boolean getBoolean(int fieldIndex) {
        Boolean value = (Boolean)super.get(fieldIndex);
        if (value == null) {
            return false;
        }
        return (boolean)value;
    }

    /**
     * Checks if the boolean value is the same.
     *
     * @param fieldIndex the fieldIndex
     * @param value the value to compare
     * @return <code>true</code> if stored value match
     */
    public final boolean matchesBoolean(int fieldIndex, boolean value) {
        // A missing value reads as false, so matching false also succeeds on an unset index.
        return value == getBoolean(fieldIndex);
    }

    /**
     * Checks if the string value is the same.
     *
     * @param fieldIndex the fieldIndex
     * @param value the value to compare
     * @return <code>true</code> if stored value match
     */
    public final boolean matchesString(int fieldIndex, String value) {
        String lastValue = getString(fieldIndex);
        // Two nulls match. A null argument against a stored value does not match.
        if (value == null && lastValue == null) {
            return true;
        }
        if (value == null) {
            return false;
        }
        return value.equals(lastValue);
    }

    /**
     * Checks if the int value is the same.
     *
     * @param fieldIndex the fieldIndex
     * @param value the value to compare
     * @return <code>true</code> if stored value match
     */
    public final boolean matchesInt(int fieldIndex, int value) {
        // An unset index compares as 0.
        return value == getInt(fieldIndex);
    }

    /**
     * Checks if the double value is the same.
     *
     * @param fieldIndex the fieldIndex
     * @param value the value to compare
     * @return <code>true</code> if stored value match
     */
    public final boolean matchesDouble(int fieldIndex, double value) {
        return value == getDouble(fieldIndex);
    }

}

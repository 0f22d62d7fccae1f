/*
 * Reads values from an int-keyed map as a chosen type by casting whatever is stored under the key,
 * so a value of another type raises ClassCastException. Numeric and boolean getters turn null into
 * 0 or false, and each equals helper compares against its getter's result.
 */
package com.inet.report.list;

import com.inet.lib.list.IntObjectMap;

import java.awt.Font;

public class TypedValueMap extends IntObjectMap {

    public final int getInt(int key) {
        Integer i= (Integer)super.get(key);
        // A key yielding null reads as 0, so equalsInt(key, 0) is true for both a stored 0 and an
        // absent key.
        return i == null ? 0 : i.intValue();
    }

    public final double getDouble(int key) {
        Double d= (Double)super.get(key);
        return d == null ? 0 : d.doubleValue();
    }

    public final String getString(int key) {
        return (String)super.get(key);
    }

    public final boolean getBoolean(int key) {
        Boolean b= (Boolean)super.get(key);
        return b == null ? false : b.booleanValue();
    }

    public final Font getFont(int key) {
        return (Font)super.get(key);
    }

    public final boolean equalsBoolean(int key, boolean value) {
        return value == getBoolean(key);
    }

    public final boolean equalsString(int key, String value) {
        String v= getString(key);
        // Two nulls count as equal; a null value against a stored string gives false; otherwise
        // String.equals decides.
        return (value == null) && (v == null) ? true : (value == null ? false : value.equals(v));
    }

    public final boolean equalsInt(int key, int value) {
        return value == getInt(key);
    }

    public final boolean equalsFont(int key, Font value) {
        Font f= getFont(key);
        return (value == null) && (f == null) ? true : (value == null ? false : value.equals(f));
    }

    public final boolean equalsDouble(int key, double value) {
        return value == getDouble(key);
    }
}

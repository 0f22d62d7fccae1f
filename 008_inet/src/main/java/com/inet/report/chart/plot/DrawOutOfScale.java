package com.inet.report.chart.plot;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Enumeration type which describes how value that is =< than lower axis end or >= than upper axis end should be handled.
 *
 */
public class DrawOutOfScale implements Serializable {

    /**
     * Out of scale value is drawn in the data area - outside the axis.
     */
    public static final DrawOutOfScale DRAW_OUT_OF_SCALE = new DrawOutOfScale("DrawOutOfScale.DRAW_OUT_OF_SCALE");

    /**
     * Out of scale value will be set to lower or upper axis end.
     */
    public static final DrawOutOfScale DRAW_ON_MAX = new DrawOutOfScale("DrawOutOfScale.DRAW_ON_MAX");

    /**
     * Out of scale value will not be represented on a chart.
     */
    public static final DrawOutOfScale DO_NOT_DRAW = new DrawOutOfScale("DrawOutOfScale.DO_NOT_DRAW");

    /**
     * Array of all available values.
     */
    private static final DrawOutOfScale[] values = { DRAW_OUT_OF_SCALE, DRAW_ON_MAX, DO_NOT_DRAW };

    /**
     * The label is the identity of a value. equals, hashCode, the XML lookup and readResolve all
     * go by it.
     */
    private String label;

    /**
     * Creates {@code DrawOutOfScale} described by given label.
     * @param label describes this value.
     */
    private DrawOutOfScale(String label) {
        this.label = label;
    }

    /**
     * Gets string describing this {@code DrawOutOfScale} value.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Compares this {@code DrawOutOfScale} to specified object.
     */
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof DrawOutOfScale)) {
            return false;
        }
        DrawOutOfScale o = (DrawOutOfScale)other;
        // Labels are compared rather than references, so a deserialized copy equals its constant.
        // hashCode uses the same label, which keeps the two consistent.
        if(!this.label.equals(o.toString())) {
            return false;
        }
        return true;
    }

    /**
     * Returns hash code.
     */
    @Override
    public int hashCode() {
        return label.hashCode();
    }

    /**
     * Returns this {@code DrawOutOfScale} as boolean.
     * @return true if {@code DrawOutOfScale} is DRAW_ON_MAX, false if {@code DrawOutOfScale} is DO_NOT_DRAW, or null
     * in any other case.
     */
    Boolean asBoolean() {
        // DRAW_OUT_OF_SCALE has no Boolean form and maps to null.
        if(this.equals(DRAW_ON_MAX)) {
            return Boolean.TRUE;
        }
        if(this.equals(DO_NOT_DRAW)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Reads DrawOutOfScale template.
     * @param valueEl XML element that contains the value.
     * @return value represented by label, or null if none matches.
     */
    public static DrawOutOfScale getDrawOutOfScale(Element valueEl) {
        // In DOM, a missing attribute reads as an empty string, so missing, empty and unknown
        // labels all return null.
        String value = valueEl.getAttribute("value");
        if(value.length() <= 0) {
            return null;
        }
        for (int i = 0; i < values.length; i++) {
            // Matching is exact and case-sensitive on the full label, for example
            // "DrawOutOfScale.DO_NOT_DRAW".
            if(values[i].toString().equals(value)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Manages serialization.
     */
    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized copy back onto the shared constant with the same label. An unknown
        // label resolves to null.
        DrawOutOfScale result = null;
        if(this.equals(DO_NOT_DRAW)) {
            result = DO_NOT_DRAW;
        } else if(this.equals(DRAW_ON_MAX)) {
            result = DRAW_ON_MAX;
        } else if(this.equals(DRAW_OUT_OF_SCALE)) {
            result = DRAW_OUT_OF_SCALE;
        }
        return result;
    }
}

package com.inet.report.chart.plot;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This paint style points out where value beyond the scale range
 * are drawn.
 *
 */
public class DrawOutOfScale implements Serializable {

    /**
     * Element name used for this setting when chart XML is read and written.
     */
    static final String TOKEN_DRAW_OUT_OF_SCALE = "DrawOutOfScale";

    private String name;

    /**
     * Draw the value on the other side of the axis
     */
    public static final DrawOutOfScale DRAW_OUT_OF_SCALE =
            new DrawOutOfScale("DrawOutOfScale.DRAW_OUT_OF_SCALE");

    /**
     * On draw, a style should place tick or cap on the given maximum value and paint it
     */
    public static final DrawOutOfScale DRAW_ON_MAX =
            new DrawOutOfScale("DrawOutOfScale.DRAW_ON_MAX");

    /**
     * Data beyond the scale is not drawn at all
     */
    public static final DrawOutOfScale DO_NOT_DRAW =
            new DrawOutOfScale("DrawOutOfScale.DO_NOT_DRAW");

    /**
     * This is the lookup table for getDrawOutOfScale, so a new constant must also be listed here
     * to be parsed.
     */
    private static final DrawOutOfScale[] ALL_DRAWS = new DrawOutOfScale[] { DRAW_OUT_OF_SCALE,
                                                                             DRAW_ON_MAX,
                                                                             DO_NOT_DRAW
                                                                             };
    /**
     * Create instance of this class and set the name to a mnemotechnical string as token
     */
    private DrawOutOfScale(String name) {
        this.name = name;
    }

    /**
     * Returns the token for this scale constant.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Checks if there is two DrawOutOfScale object describe the same values
     *
     * @return <code>true</code> if both objects have the same type of draw
     *      <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Equality rests on the token name alone, so a deserialized copy equals its constant.
        if (this == o)
            return true;
        if ( !(o instanceof DrawOutOfScale) ) {
            return false;
        }

        DrawOutOfScale dos = (DrawOutOfScale) o;

        // check right name
        if (!name.equals(dos.toString())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the name, consistent with equals.
        return name.hashCode();
    }

    /**
     * Get this draw out of scale value representation
     * as a boolean or null
     *
     * @return TRUE when DRAW_ON_MAX<br>
     *      FALSE when DO_NOT_DRAW<br>
     *      NULL when DRAW_OUT_OF_SCALE<br>
     */
    Boolean getValue() {
        // Three-valued mapping: DRAW_ON_MAX gives TRUE, DO_NOT_DRAW gives FALSE, and
        // DRAW_OUT_OF_SCALE or anything else gives null.
        if (equals(DRAW_ON_MAX)) {
            return Boolean.TRUE;
        } else if (equals(DO_NOT_DRAW)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Find parsed token and return the corresponding DrawOutOfScale object.
     * Returns null if the token is missing or unknown.
     */
    public static DrawOutOfScale getDrawOutOfScale(Element e) {
        DrawOutOfScale draw = null;
        // A missing attribute gives an empty string, which skips the search and returns null.
        String token = e.getAttribute("value");
        if (token.length() > 0) {
            for (int i = 0; i < ALL_DRAWS.length; i++) {
                // Matching is exact and case-sensitive against the full token, including the
                // "DrawOutOfScale." prefix.
                if (ALL_DRAWS[i].toString().equals(token)) {
                    draw = ALL_DRAWS[i];
                    return draw;
                }
            }
        }
        return draw;
    }

    /**
     * Returns the matching shared constant so comparing by identity still works; an unknown name
     * yields null.
     */
    private Object readResolve() throws ObjectStreamException {
        DrawOutOfScale dos = null;
        if (equals(DO_NOT_DRAW)) {
            dos = DO_NOT_DRAW;
        } else if (equals(DRAW_ON_MAX)) {
            dos = DRAW_ON_MAX;
        } else if (equals(DRAW_OUT_OF_SCALE)) {
            dos = DRAW_OUT_OF_SCALE;
        }
        return dos;
    }

}

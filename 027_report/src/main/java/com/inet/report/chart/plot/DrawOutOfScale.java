package com.inet.report.chart.plot;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Enumeration for the value draw out of scale.
 *
 */
public class DrawOutOfScale implements Serializable {

    /**
     * The instance of default draw out of scale.
     */
    public static final DrawOutOfScale DRAW_OUT_OF_SCALE = new DrawOutOfScale( "DrawOutOfScale.DRAW_OUT_OF_SCALE" );

    /**
     * The instance of draw on max.
     */
    public static final DrawOutOfScale DRAW_ON_MAX = new DrawOutOfScale( "DrawOutOfScale.DRAW_ON_MAX" );

    /**
     * The instance of do not draw.
     */
    public static final DrawOutOfScale DO_NOT_DRAW = new DrawOutOfScale( "DrawOutOfScale.DO_NOT_DRAW" );

    /**
     * Lookup table for getDrawOutOfScale; a new constant must be added here too, or it can never
     * be read back from XML.
     */
    private static final DrawOutOfScale[] VALUES =
        { DRAW_OUT_OF_SCALE, DRAW_ON_MAX, DO_NOT_DRAW };

    private String name;
    private DrawOutOfScale( String name ) {
        super();
        this.name = name;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( !( obj instanceof DrawOutOfScale ) ) {
            return false;
        }
        DrawOutOfScale other = (DrawOutOfScale)obj;
        // Compared by name, so a deserialized copy equals its constant.
        if( !name.equals( other.toString() ) ) {
            return false;
        }
        return true;
    }

    /**
     * Get the draw out of the scale.
     * @param element xml element
     * @return the DrawOutOfScale type
     */
    public static DrawOutOfScale getDrawOutOfScale( Element element ) {
        String strValue;
        DrawOutOfScale dos = null;
        // A missing or empty "value" attribute gives null, and so does an unknown name; callers
        // must handle null.
        if( ( strValue = element.getAttribute( "value" ) ).length() > 0 ) {
            for( int i = 0; i < VALUES.length; i++ ) {
                if( VALUES[i].toString().equals( strValue ) ) {
                    dos = VALUES[i];
                    break;
                }
            }
        }
        return dos;
    }

}

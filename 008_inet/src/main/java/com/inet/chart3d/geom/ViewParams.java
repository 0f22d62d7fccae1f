package com.inet.chart3d.geom;

import com.inet.report.BaseUtils;
import com.inet.report.chart.ChartXmlUtils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class to store view parameters (camera orientation).
 */
public class ViewParams implements Serializable {

    /** Token name for storing the view parameters in the report XML. */
    public static final String TOKEN_VIEW_PARAM = "ViewParam";

    /** Minimum value for view angles. */
    public static final int MIN_VIEW = 0;

    /** Maximum value for view angles. */
    public static final int MAX_VIEW = 100;

    /** Default horizontal view angle. */
    public static final int DEFAULT_H_VIEW = 70;

    /** Default vertical view angle. */
    public static final int DEFAULT_V_VIEW = 30;

    /**
     * Value between 0 and 100.
     * Default value is 70.
     */
    private int hView = DEFAULT_H_VIEW;

    /**
     * Value between 0 and 100.
     * Default value is 30.
     */
    private int vView = DEFAULT_V_VIEW;

    /**
     * Create default view params.
     */
    public ViewParams() {
        super();
    }

    /**
     * Create view params from horizontal and vertical angles.
     * Each value must be between 0 and 100.
     *
     * @param hView horizontal view angle.
     * @param vView vertical view angle.
     */
    public ViewParams( int hView, int vView ) {
        // Values outside 0 to 100 are ignored by the setters, so the defaults 70 and 30 stay in
        // place.
        super();
        this.setHView( hView );
        this.setVView( vView );
    }

    /**
     * Create view params with default values.
     * Default values are {@link #DEFAULT_H_VIEW} and {@link #DEFAULT_V_VIEW}
     *
     * @return default view params.
     */
    public static ViewParams createDefault() {
        return new ViewParams();
    }

    /**
     * Copy settings from another instance.
     *
     * @param otherViewParams view params whose settings shall be copied.
     */
    public void setViewParams( ViewParams otherViewParams ) {
        // Copies through the setters, which never reject values that a ViewParams already holds.
        this.setHView( otherViewParams.getHView() );
        this.setVView( otherViewParams.getVView() );
    }

    /**
     * @return H view angle.
     */
    public int getHView() {
        return hView;
    }

    /**
     * Set the horizontal view angle.
     * It is bound between {@link #MIN_VIEW} and {@link #MAX_VIEW}.
     *
     * @param hView horizontal view angle.
     */
    public void setHView( int hView ) {
        // Values out of range are ignored without an error; the previous angle is kept.
        if( hView >= MIN_VIEW && hView <= MAX_VIEW ) {
            this.hView = hView;
        }
    }

    /**
     * @return V view angle.
     */
    public int getVView() {
        return vView;
    }

    /**
     * Set the vertical view angle.
     * It is bound between {@link #MIN_VIEW} and {@link #MAX_VIEW}.
     *
     * @param vView vertical view angle.
     */
    public void setVView( int vView ) {
        if( vView >= MIN_VIEW && vView <= MAX_VIEW ) {
            this.vView = vView;
        }
    }

    /**
     * Gets the "vert" vector calculated for the view.
     *
     * @return the u vector perpendicular to n
     */
    public Vector3D getU() {
        return Vector3D.of( 0, 1, 0 );
    }

    /**
     * Gets the "out of screen" vector calculated for the view.
     *
     * @return the n vector perpendicular to u and v
     */
    public Vector3D getN() {
        // Maps the 0 to 100 setting to -10 to 100 degrees. Example: the default 70 gives 67
        // degrees.
        double hRotate = -10 + ( 1.1 * getHView() ); // scale 0-100 to -10-100
        // A unit vector in the x/z plane; the vertical view angle does not affect it.
        return Vector3D.of( Math.cos( Math.toRadians( hRotate ) ), 0, Math.sin( Math.toRadians( hRotate ) ) );
    }

    /**
     * Gets the "horizontal" vector calculated for the view.
     *
     * @return the v vector perpendicular to n and u
     */
    public Vector3D getV() {
        double hRotate = -10 + ( 1.1 * getHView() ); // scale 0-100 to -10-100
        // Rotated 90 degrees from n in the x/z plane, so the dot product of n and v is 0 and v is
        // perpendicular to u.
        return Vector3D.of( Math.sin( Math.toRadians( hRotate ) ), 0, -Math.cos( Math.toRadians( hRotate ) ) );
    }

    /**
     * Tests if another object is equal to this one.
     * Returns true if and only if the other object is a ViewParams instance and
     * has the same horizontal and vertical view angles.
     *
     * @param obj the other object (possibly a ViewParams instance)
     * @return true if the other object is equivalent to this, false otherwise
     */
    public boolean equals( Object obj ) {
        if( obj instanceof ViewParams ) {
            ViewParams checkViewParams = ( ViewParams ) obj;
            return this.getHView() == checkViewParams.getHView() && this.getVView() == checkViewParams.getVView();
        }
        return false;
    }

    /**
     * Compute hash code.
     *
     * @return hash code for this object.
     */
    public int hashCode() {
        // A sum keeps it consistent with equals, though pairs like (70,30) and (30,70) share a
        // hash.
        return this.getHView() + this.getVView();
    }

    /**
     * Append an XML representation of this object to the given StringBuffer,
     * indented with the given indentation level.
     *
     * @param buff StringBuffer to where to append.
     * @param indent indentation level.
     */
    public void saveProperties( StringBuffer buff, int indent ) {
        String indentStr = BaseUtils.indentation( indent );
        // The child elements are indented one level deeper than the enclosing tag.
        indent++;

        buff.append( indentStr );
        buff.append( '<' );
        buff.append( TOKEN_VIEW_PARAM );
        buff.append( ">\n" );

        ChartXmlUtils.appendValueElement( buff, indent, "HView", String.valueOf( this.getHView() ) );
        ChartXmlUtils.appendValueElement( buff, indent, "VView", String.valueOf( this.getVView() ) );

        buff.append( indentStr );
        buff.append( '<' );
        buff.append( '/' );
        buff.append( TOKEN_VIEW_PARAM );
        buff.append( ">\n" );
    }

    /**
     * Apply settings from the given XML element that were saved earlier with {@link #saveProperties(StringBuffer, int)}.
     *
     * @param el XML element for reading view params.
     */
    public void readProperties( Element el ) {
        NodeList nl = el.getChildNodes();
        for( int i = 0; i < nl.getLength(); i++ ) {
            if( nl.item( i ) instanceof Element ) {
                // Reuses the parameter variable; the child list was fetched before this, so the
                // loop is not affected.
                el = ( Element ) nl.item( i );
                String tagName = el.getNodeName();

                try {
                    if( tagName.equals( "HView" ) ) {
                        // A missing or non-numeric value attribute throws NumberFormatException,
                        // which is caught below. A number out of range is ignored by the setter.
                        this.setHView( Integer.parseInt( el.getAttribute( "value" ) ) );
                    } else if( tagName.equals( "VView" ) ) {
                        this.setVView( Integer.parseInt( el.getAttribute( "value" ) ) );
                    }
                }
                catch( NumberFormatException e ) {
                    // ignore invalid values, keep the current ones
                }
            }
        }
    }

}

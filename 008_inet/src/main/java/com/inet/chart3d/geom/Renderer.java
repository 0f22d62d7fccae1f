package com.inet.chart3d.geom;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.util.List;

/**
 * An instance of this class is required to draw the plot onto the given graphics object.
 * The single steps of transformation to a 2-D graphics are defined here.
 * The draw operations support single elements (shapes, polygons, or lines)
 * which are transformed before they are drawn.
 */
public class Renderer {

    /** Convenience constant for the y axis unit vector. */
    public static final Vector3D Y_AXIS = Vector3D.of( 0.0d, 1.0d, 0.0d );
    /** Convenience constant for the z axis unit vector. */
    public static final Vector3D Z_AXIS = Vector3D.of( 0.0d, 0.0d, 1.0d );
    /** Convenience constant for the x axis unit vector. */
    public static final Vector3D X_AXIS = Vector3D.of( 1.0d, 0.0d, 0.0d );

    private Graphics2D graphics;

    /**
     * Model matrix, applied first.
     */
    private Transform modelMatrix;

    /**
     * View matrix that provides viewer translation and rotation.
     */
    private Transform viewMatrix;

    /**
     * Projection matrix that provides a frustum as projection.
     */
    private Transform projectionMatrix;

    /**
     * Viewport matrix that projects to screen space.
     */
    private Transform viewportMatrix;

    /**
     * View parameters, currently storing the horizontal and vertical view angle.
     */
    private ViewParams viewParams;

    /**
     * Create new renderer with graphics not set.
     */
    public Renderer() {
        // Without graphics, the setters do nothing, but draw, fill and drawLine fail.
        this( null );
    }

    /**
     * Create and initialize new renderer with a target graphics.
     *
     * @param graphics target graphics object for rendering.
     */
    public Renderer( Graphics2D graphics ) {
        this.graphics = graphics;
        // Kept as its own instance so that applyViewParams copies values into it rather than
        // sharing the caller's object.
        this.viewParams = new ViewParams();
        initMatrices();
    }

    /**
     * Set target graphics for rendering.
     *
     * @param graphics target graphics for rendering.
     */
    public void setGraphics( Graphics2D graphics ) {
        this.graphics = graphics;
    }

    /**
     * Get target graphics used for rendering. Can return null if graphics is not yet set.
     *
     * @return target graphics or null.
     */
    public Graphics2D getGraphics() {
        return graphics;
    }

    /**
     * Initializes the model, projection, viewport and view matrices.
     */
    private void initMatrices() {
        this.modelMatrix = Transform.IDENTITY;

        double left, right, bottom, top;
        left = -0.5d;
        right = 0.5d;
        bottom = -0.5d;
        top = 0.5d;
        double near = 2.0d;
        double far = 4.0d;
        // A frustum one unit wide and high, with near 2 and far 4. The eye distance set in
        // applyViewParams must keep the scene between these planes.
        this.projectionMatrix = Transform.frustum( left, right, bottom, top, near, far );

        // Identity until setViewportMatrix maps the projected coordinates to pixels.
        this.viewportMatrix = Transform.IDENTITY;

        // Create initial view matrix.
        applyViewParams( ViewParams.createDefault() );
    }

    /**
     * Sets the viewport matrix that maps the projected coordinates to screen space.
     *
     * @param viewportMatrix
     *            viewport matrix to set
     */
    public void setViewportMatrix( Transform viewportMatrix ) {
        this.viewportMatrix = viewportMatrix;
    }

    /**
     * Apply the given view parameters, currently storing only the viewer horizontal and vertical angle,
     * such that the output point of view is modified accordingly.
     * <p>
     * The values of <code>viewParams</code> are copied into this object.
     * The methods {@link ViewParams#getU()} and {@link ViewParams#getN()} are used to calculate
     * the view matrix.
     *
     * @param viewParams
     *            view parameters to apply
     */
    public void applyViewParams( ViewParams viewParams ) {
        // Copy the given view parameters.
        this.viewParams.setViewParams( viewParams );
        // The fields must be copied before this point, since u and n are read from the copy.
        Vector3D u = this.viewParams.getU();
        Vector3D n = this.viewParams.getN();
        // The eye point is moved 3.25 units along the n vector and looks at the origin.
        this.viewMatrix = Transform.lookAt(
                Point4D.ofHomogeneous( 2.0d, 1.0d + 0.04d * this.viewParams.getVView(), 2.0d, 1.0d ).moveAlong( 3.25d, n ),
                Point4D.ORIGIN, u );
    }

    /**
     * Gets the currently used view parameters.
     *
     * @return the current view parameters
     */
    public ViewParams getViewParams() {
        return viewParams;
    }

    /**
     * Set stroke for rendering lines.
     *
     * @param stroke stroke for rendering lines.
     */
    public void setStroke( Stroke stroke ) {
        if( this.graphics != null ) {
            this.graphics.setStroke( stroke );
        }
    }

    /**
     * Get stroke used for rendering lines. Can return <code>null</code> if graphics is not yet set.
     *
     * @return stroke or <code>null</code>.
     */
    public Stroke getStroke() {
        return this.graphics != null ? this.graphics.getStroke() : null;
    }

    /**
     * Set paint for rendering lines.
     *
     * @param paint paint for rendering lines.
     */
    public void setPaint( Paint paint ) {
        if( this.graphics != null ) {
            this.graphics.setPaint( paint );
        }
    }

    /**
     * Get paint used for rendering. Can return <code>null</code> if graphics is not yet set.
     *
     * @return paint or <code>null</code>.
     */
    public Paint getPaint() {
        return this.graphics != null ? this.graphics.getPaint() : null;
    }

    /**
     * Set font used for rendering text style.
     *
     * @param font font to use for rendering.
     */
    public void setFont( Font font ) {
        if( this.graphics != null ) {
            this.graphics.setFont( font );
        }
    }

    /**
     * Draw polygon defined by the given points, using the current stroke.
     *
     * @param p polygon to draw.
     */
    public void drawPolygon( Polygon3D p ) {
        drawShape( toShape( p ) );
    }

    /**
     * Fill polygon defined by the given points, using the current paint.
     *
     * @param p polygon to fill.
     */
    public void fillPolygon( Polygon3D p ) {
        fillShape( toShape( p ) );
    }

    /**
     * Draw shape using the current stroke.
     *
     * @param s shape to draw.
     */
    public void drawShape( Shape s ) {
        // No null check here, unlike the paint and stroke setters.
        graphics.draw( s );
    }

    /**
     * Fill shape using the current paint.
     *
     * @param s shape to fill.
     */
    public void fillShape( Shape s ) {
        graphics.fill( s );
    }

    /**
     * Draw a line between the two given points in source coordinates, using the current stroke.
     *
     * @param p0 source point 1.
     * @param p1 source point 2.
     */
    public void drawLine( Point4D p0, Point4D p1 ) {
        Point4D screen0 = this.project( p0 );
        Point4D screen1 = this.project( p1 );
        // Rounded to whole pixels, so short lines may lose a pixel of position.
        int x0 = ( int ) Math.round( screen0.getX() );
        int y0 = ( int ) Math.round( screen0.getY() );
        int x1 = ( int ) Math.round( screen1.getX() );
        int y1 = ( int ) Math.round( screen1.getY() );
        this.graphics.drawLine( x0, y0, x1, y1 );
    }

    /**
     * Projects the given point from source coordinates to screen coordinates, by applying in order:
     * <ul>
     * <li>the model matrix</li>
     * <li>the view matrix</li>
     * <li>the projection matrix</li>
     * <li>the division by <i>w</i></li>
     * <li>the viewport matrix</li>
     * </ul>
     *
     * @param p0
     *            the point to project.
     * @return projected point.
     */
    public Point4D project( Point4D p0 ) {
        Point4D p1 = this.modelMatrix.apply( p0 );
        Point4D p2 = this.viewMatrix.apply( p1 );
        Point4D p3 = this.projectionMatrix.apply( p2 );
        // A point on the eye plane has w equal to 0, and the division gives infinite or NaN
        // coordinates.
        double w = p3.getW();
        Point4D p4 = Point4D.of( p3.getX() / w, p3.getY() / w, p3.getZ() / w );
        Point4D p5 = this.viewportMatrix.apply( p4 );
        return p5;
    }

    /**
     * Converts a {@link com.inet.chart3d.geom.Polygon3D} instance to a shape.
     *
     * @param pol polygon to convert to shape.
     * @return Shape instance.
     */
    public Shape toShape( Polygon3D pol ) {
        List points = pol.getPoints();
        // The capacity covers every point plus the closing segment.
        GeneralPath path = new GeneralPath( GeneralPath.WIND_NON_ZERO, points.size() + 1 );
        float x, y;
        Point4D project;
        for( int index = 0; index < points.size(); index++ ) {
            project = this.project( ( Point4D ) points.get( index ) );
            x = ( float ) project.getX();
            y = ( float ) project.getY();
            // The first point starts the path and each further point adds a straight edge;
            // closePath joins the last point back to the first.
            if( index == 0 ) path.moveTo( x, y );
            else path.lineTo( x, y );
        }
        if( points.size() > 0 ) path.closePath();
        return path;
    }

}

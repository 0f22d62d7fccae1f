package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Drawable element on a page.
 *
 */
@JsonData
@InternalApi
public abstract class DrawableElement implements PagedElement, Serializable {

    /**
     * Serial version id. Please be aware of backward compatibility of saved elements when a change here is done.
     */
    static final long serialVersionUID = -1437924321885L;

    /**
     * Bottom border bit for the styling
     */
    public static final int BORDER_BOTTOM = 1;

    /**
     * Top border bit for the styling
     */
    public static final int BORDER_TOP = 2;

    /**
     * Left border bit for the styling
     */
    public static final int BORDER_LEFT = 4;

    /**
     * Right border bit for the styling
     */
    public static final int BORDER_RIGHT = 8;

    /**
     * Not synchronized, so instances created concurrently can get the same generation number. The
     * counter restarts at 0 in each JVM.
     */
    private static long GLOBAL_COUNTER = 0;

    /**
     * per instance generation number
     *
     * @see #getGenerationId()
     */
    private transient long generation = GLOBAL_COUNTER++;

    @Nonnull
    private int[] elementID;

    private int pageIndex;

    private transient Shape renderClip;

    private transient boolean renderClipSet;

    @SuppressWarnings( "unused" )
    private DrawableElement() {
    }

    public DrawableElement( int pageIndex, @Nonnull ElementID id ) {
        this.pageIndex = pageIndex;
        this.elementID = id.getRaw();
    }

    /**
     * Get the identifier of this element.<br/>
     * The returned element ID is a new instance of {@link ElementID}.
     *
     * @return the element identifier
     */
    public @Nonnull ElementID getElementID() {
        // Shares the raw array rather than copying it.
        return new ElementID( false, elementID );
    }

    @Override
    public abstract @Nonnull ElementType getType();

    public abstract void setX( double x );

    public abstract void setY( double y );

    public abstract double getX();

    public abstract double getY();

    /**
     * Query the color of the outline of the element.
     *
     * @return the color, null means transparent or no contour tracing.
     * @see #getFillPaint()
     */
    public Paint getStrokePaint() {
        return null;
    }

    /**
     * Query what the fill color of the element is.
     * 
     * @return the color, null means transparent.
     */
    public Paint getFillPaint() {
        return null;
    }

    @Override
    public abstract Rectangle2D getBounds();

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex( int pageIndex ) {
        this.pageIndex = pageIndex;
    }

    /**
     * Get a hash for this element.<br/>
     * The hash should represent the properties of the element so that two elements with the same values have the same hash.
     *
     * @return hash code of this element.
     */
    public abstract int getCompareHash();

    /**
     * Gets the rotation information, 0 is default and means no rotation.
     *
     * @return the rotation
     * @see #getBounds()
     */
    public double getRotation() {
        return 0;
    }

    /**
     * This is a per instance unique id for an element. If {@link #getElementID()} is empty then you can use this to identify an element.
     *
     * @return the generation
     */
    public long getGenerationId() {
        return generation;
    }

    /**
     * @return true, if a render clip was set;
     */
    public boolean hasRenderClip() {
        return renderClipSet;
    }

    /**
     * The render clip of the element.
     * 
     * @return the render clip or null if not available
     */
    public Shape getRenderClip() {
        return renderClip;
    }

    public void setRenderClip( Shape renderClip ) {
        this.renderClip = renderClip;
        // The flag is kept apart from the shape, so a clip explicitly set to null still counts as
        // set.
        this.renderClipSet = true;
    }
}

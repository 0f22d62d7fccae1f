package com.inet.pdfc.generator.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;

import java.awt.geom.Rectangle2D;

/**
 * Basic, minified version of a drawable element that
 * doesn't contain the element itself, just the paged element type and position.
 */
@JsonData
public class MinifiedDrawableElement extends DrawableElement
{
    /** The type of the difference found. */
    private ElementType type = null;

    /** The bounds of the drawn element of the difference. */
    private Rectangle2D.Float bounds = null;

    /** Created via reflection. */
    private MinifiedDrawableElement()
    {
        // The page index 0 and the dummy id are placeholders until the JSON reader fills in the
        // fields.
        super( 0, ElementID.DUMMY );
    }

    /**
     * Create a new instance with given parameters.
     *
     * @param b the bounds of the element
     * @param type the type of element
     * @param pageIndex the page number of the element
     * @param positionInParent ElementID of that element
     */
    public MinifiedDrawableElement( Rectangle2D.Float b, ElementType type, int pageIndex, ElementID positionInParent )
    {
        super( pageIndex, positionInParent );
        this.bounds = b;
        this.type = type;
    }

    /**
     * Create a new MinifiedDrawableElement from the passed DrawableElement.
     *
     * @param diff the element to minify
     */
    public MinifiedDrawableElement( DrawableElement diff )
    {
        // The bounds object is reused, not copied, when it is already a float rectangle, so it can
        // be shared with the source element.
        super( diff.getPageIndex(), diff.getElementID() );
        this.type = diff.getType();
        this.bounds = MinifiedElement.getBoundsFloat( diff.getBounds() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ElementType getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX( double x )
    {
        // this is a read-only object, don't allow offseting
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY( double y )
    {
        // this is a read-only object, don't allow offseting
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getX()
    {
        // Throws a NullPointerException if no bounds were set, for example after reflective
        // creation without data.
        return bounds.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getY()
    {
        return bounds.getY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // A constant, so every minified element gives the same compare hash.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return getType().name();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof MinifiedDrawableElement) )
        {
            return false;
        }
        MinifiedDrawableElement diff = (MinifiedDrawableElement)obj;
        // The element id is ignored; type, page and bounds decide equality, and an instance with
        // no bounds is never equal to anything, not even itself.
        if( diff.type != this.type || diff.getPageIndex() != this.getPageIndex() )
        {
            return false;
        }
        else if( diff.bounds == null || this.bounds == null )
        {
            return false;
        }
        return diff.bounds.equals( bounds );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "Minified, Page " + getPageIndex() + ", " + getType() + ", "
            + (bounds != null ? ("[" + bounds.getX() + ", " + bounds.getY() + ", " + bounds.getWidth() + ", " + bounds.getHeight() + "]") : "nobounds");
    }
}

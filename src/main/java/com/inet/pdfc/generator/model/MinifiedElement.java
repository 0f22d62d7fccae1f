package com.inet.pdfc.generator.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic, minified version of a paged element that
 * doesn't contain the element itself, just the paged element type and position.
 */
@JsonData
@InternalApi
public class MinifiedElement extends DrawableElement implements CustomDataHolder, Serializable
{
    /** The bounds of the drawn element of the difference. */
    private Rectangle2D.Float bounds;

    /** The type of the difference found. */
    private ElementType type;

    /**
     * String that represents the element. This is usually just a textual
     * representation of the element, not the underlying message objects.
     */
    private String label;

    /**
     * Map of custom key-value data to help identify an element.
     */
    private Map<String, String> customData;

    /**
     * Default constructor.
     */
    @SuppressWarnings("unused")
    private MinifiedElement()
    {
        super( 0, ElementID.DUMMY );
        // default ctor for JSON
    }

    /**
     * Create a new MinifiedElement from the passed paged element.
     *
     * @param diff the element to minify
     */
    private MinifiedElement( PagedElement diff )
    {
        // Elements that are not drawable have no id of their own and get the dummy id.
        super( diff.getPageIndex(), diff instanceof DrawableElement ? ((DrawableElement)diff).getElementID() : ElementID.DUMMY );
        this.type = diff.getType();
        this.label = diff.getLabel();
        this.bounds = getBoundsFloat( diff.getBounds() );
    }

    /**
     * Create a new MinifiedElement instance from passed diff element.
     *
     * @param pagedElement the element to minify
     * @return a MinifiedElement representation of the passed element, or null if the element is null
     */
    public static PagedElement minify( PagedElement pagedElement )
    {
        if( pagedElement == null )
        {
            return null;
        }
        else if( pagedElement instanceof MinifiedElement )
        {
            // Already minified elements are returned as they are, so minifying twice adds no extra
            // wrapper.
            return (MinifiedElement)pagedElement;
        }
        else
        {
            MinifiedElement ret = new MinifiedElement( pagedElement );

            if( pagedElement instanceof CustomDataHolder )
            {
                Map<String, String> customData = ((CustomDataHolder)pagedElement).getCustomData();

                if( customData != null && !customData.isEmpty() )
                {
                    // The custom data is copied, and empty maps are left as null, so getCustomData
                    // can return null.
                    ret.customData = new HashMap<>( customData );
                }
            }

            return ret;
        }
    }

    public static Rectangle2D.Float getBoundsFloat( Rectangle2D b1 )
    {
        // A float rectangle is returned as the same object, not copied; other rectangles are
        // narrowed to float precision.
        return b1 instanceof Rectangle2D.Float ? (Rectangle2D.Float)b1 : new Rectangle2D.Float( (float)b1.getX(), (float)b1.getY(), (float)b1.getWidth(),
                (float)b1.getHeight() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return label;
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
    public ElementType getType()
    {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "Minified " + label;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setX( double x )
    {
        // The value is added to the position as an offset rather than set as the new x; the same
        // holds for setY.
        this.bounds.setFrame( this.bounds.getX() + x, this.bounds.getY(), this.bounds.getWidth(), this.bounds.getHeight() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setY( double y )
    {
        this.bounds.setFrame( this.bounds.getX(), this.bounds.getY() + y, this.bounds.getWidth(), this.bounds.getHeight() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getX()
    {
        return this.bounds.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getY()
    {
        return this.bounds.getY();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCompareHash()
    {
        // A label that hashes to 0, or a type with ordinal 0, gives a hash of 0; a null label
        // throws a NullPointerException.
        return ( this.getType().ordinal() ) * this.label.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getCustomData()
    {
        return customData;
    }
}

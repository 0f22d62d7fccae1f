package com.inet.pdfc.generator.postcompare;

import com.inet.pdfc.generator.model.diff.ImageMetaDiff;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;

import java.awt.geom.Rectangle2D;

/**
 * An image element that carries an image meta difference
 */
public class ImageElement2 implements PagedElement
{

    /**
     * Used only to supply the page index, so the element sits on the same page as the given
     * element.
     */
    private PagedElement page;

    private ImageMetaDiff imageMeta;

    private Rectangle2D bounds;

    /**
     * Create new ImageElement
     *
     * @param bounds the bound of the shape
     * @param p the element that provides the page index
     * @param iDiff the image meta difference
     */
    public ImageElement2( Rectangle2D bounds, PagedElement p, ImageMetaDiff iDiff )
    {
        this.bounds = bounds;
        this.page = p;
        this.imageMeta = iDiff;
    }

    @Override
    public int getPageIndex()
    {
        // Delegated on every call, so it follows the wrapped element.
        return page.getPageIndex();
    }

    @Override
    public ElementType getType()
    {
        return ElementType.Image;
    }

    @Override
    public String getLabel()
    {
        // The label is the image meta difference message, not text from the document.
        return imageMeta.getMessage();
    }

    @Override
    public Rectangle2D getBounds()
    {
        // Returns the stored rectangle itself, so changes to it by the caller show up here.
        return bounds;
    }
}

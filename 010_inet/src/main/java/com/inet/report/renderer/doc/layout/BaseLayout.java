package com.inet.report.renderer.doc.layout;

import com.inet.report.renderer.doc.LayoutType;

/**
 * Base class for the different types of layout.
 */
public abstract class BaseLayout
{
    /**
     * Never null after construction: a null argument is replaced by the static layout type.
     */
    private LayoutType layoutType;
    /**
     * The wrapping, clipping and splittable flags start as true and no setter exists in this
     * class.
     */
    private boolean wrapping = true;
    private boolean clipping = true;
    private boolean splittable = true;

    /**
     * Create a new {@link BaseLayout}
     * @param layoutType the layout type, {@code null} for the static layout
     */
    public BaseLayout( LayoutType layoutType )
    {
        this.layoutType = layoutType != null ? layoutType : LayoutType.staticlayout;
    }

    /**
     * Check if block wrapping (grow) should be done.
     *
     * @return true: wrapping needs to be done.
     */
    public boolean isWrapping()
    {
        return wrapping;
    }

    /**
     * Check if clipping is done.
     *
     * @return true: clipping needs to be done.
     */
    public boolean isClipping()
    {
        return clipping;
    }

    /**
     * Get the layout type attribute.
     *
     * @return the dynamic type.
     */
    public LayoutType getLayoutType()
    {
        return layoutType;
    }

    /**
     * Get if the block is splittable
     * 
     * @return true, if this block can be used for splitting
     */
    public boolean isSplittable()
    {
        return splittable;
    }
}

package com.inet.report.renderer.doc;

import javax.annotation.Nonnull;

/**
 * A PaintingRenderer with support for styles.
 * 
 * @see PaintingRenderer
 */
public interface StyledRenderer extends PaintingRenderer
{
    /**
     * Gets the default style that should be used if nothing else defined
     * 
     * @return the default style that should be used if nothing else defined
     */
    @Nonnull
    DocStyle getDefaultStyle();

    /**
     * Returns true if the renderer supports extended styles.
     * 
     * @return true if the renderer supports extended styles
     */
    boolean isExtended();
}

package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.textselection.TextInfo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface to fetch page images from a render cache.
 * 
 *
 */
@InternalApi
public interface PageImageCache extends Serializable
{

    /**
     * Check if the {@link PageImageCache} has the desired page image.
     * 
     * @param originalOrNewer If {@code true} return the original page, otherwise
     *            we search for the changed one.
     * @param index The zero based index
     * @return {@code true} if the page is available.
     */
    public boolean hasPage( boolean originalOrNewer, int index );

    /**
     * Return an image for the desired page. The image can has no alpha channel.
     * 
     * @param originalOrNewer If {@code true} return the original page, otherwise
     *            we search for the changed one.
     * @param index The zero based index
     * @param expectedWidth The desired page image width in pixel or &lt; 1 to
     *            use the images maximal width.
     * @param expectedHeight The desired page image height in pixel or &lt; 1 to
     *            use the images maximal height.
     * @return The image of the desired page or {@code null}.
     */
    public @Nullable BufferedImage getPageImage( boolean originalOrNewer, int index, double expectedWidth, double expectedHeight );

    /**
     * Renders a specific page image with a given scale.
     * 
     * @param originalOrNewer If {@code true} return the original page, otherwise
     *            we search for the changed one.
     * @param index The zero based index
     * @param scale The scale factor to create the image
     * @param g The {@link Graphics2D} to draw the document
     */
    public void renderPage( boolean originalOrNewer, int index, double scale, @Nonnull Graphics2D g );

    /**
     * Renders a specific page image.
     * 
     * @param index The zero based index
     * @param g The {@link Graphics2D} to draw the document
     */
    @Deprecated
    public void renderPage( Object index, @Nonnull Graphics2D g );

    /**
     * Renders a specific page image.
     * 
     * @param currentDocument if {@code false} return the original page, otherwise we search for the changed one.
     * @param index the zero based index
     * @param g the {@link Graphics2D} to draw the document
     */
    public void renderPage( boolean currentDocument, Object index, @Nonnull Graphics2D g );

    /**
     * Clear the cache and release memory.
     */
    public void clear();

    /**
     * Get the text selection data for a specific page. 
     * 
     * @param originalOrNewer If {@code true} return the original page, otherwise we search for the changed one.
     * @param index the page index
     * @return text selection data for a specific page or {@code null}
     */
    public @Nullable List<? extends TextInfo> getTextSelectionData( boolean originalOrNewer, int index );
}

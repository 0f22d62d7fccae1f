package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represents the changes of one page.
 * Is used to just transmit changes and avoid sending the entire page if not necessary.
 */
@JsonData
public class PageRenderingUpdate
{

    /**
     * The elements that were added or modified.
     */
    @Nonnull
    private List<@Nonnull RenderedElement> elementUpdates;

    /**
     * The ids ({@link RenderedElement#rendererID}) of the removed elements.
     */
    @Nonnull
    private List<@Nonnull String> removedElementRenderingIDs;

    /**
     * The style rules to add or update.
     */
    @Nonnull
    private Set<@Nonnull RenderedElementStyle> styleUpdates;

    /**
     * The selector texts (e.g. ".id51 .field1text") of style rules that are removed.
     */
    @Nonnull
    private List<@Nonnull String> removedStyleSelectorTexts;

    /**
     * Create a new PageRenderingUpdate.
     *
     * @param elementUpdates the elements that were added or modified
     * @param removedElementRenderingIDs the ids ({@link RenderedElement#rendererID}) of the removed elements
     * @param styleUpdates the style rules to add or update
     * @param removedStyleSelectorTexts the selector texts of style rules that are removed
     */
    public PageRenderingUpdate( @Nonnull List<@Nonnull RenderedElement> elementUpdates, @Nonnull List<@Nonnull String> removedElementRenderingIDs,
                                @Nonnull Set<@Nonnull RenderedElementStyle> styleUpdates, @Nonnull List<@Nonnull String> removedStyleSelectorTexts )
    {
        // These lists are wrapped, not copied, so changes the caller makes later still show
        // through.
        this.elementUpdates = Collections.unmodifiableList( elementUpdates );
        this.removedElementRenderingIDs = Collections.unmodifiableList( removedElementRenderingIDs );
        // The style set is copied into a LinkedHashSet, so it keeps the caller's order and does
        // not depend on the caller's set afterwards.
        this.styleUpdates = Collections.unmodifiableSet( new LinkedHashSet<>( styleUpdates ) );
        this.removedStyleSelectorTexts = Collections.unmodifiableList( removedStyleSelectorTexts );
    }

    /**
     * Get the elements that were added or modified.
     *
     * @return the element updates
     */
    @Nonnull
    public List<@Nonnull RenderedElement> getElementUpdates()
    {
        return elementUpdates;
    }

    /**
     * Get the ids ({@link RenderedElement#rendererID}) of the removed elements.
     *
     * @return the removed element ids
     */
    @Nonnull
    public List<@Nonnull String> getRemovedElementRenderingIDs()
    {
        return removedElementRenderingIDs;
    }

    /**
     * Get the style rules to add or update.
     *
     * @return the style updates
     */
    @Nonnull
    public Set<@Nonnull RenderedElementStyle> getStyleUpdates()
    {
        return styleUpdates;
    }

    /**
     * Get the selector texts of style rules that are removed.
     *
     * @return the removed style selector texts
     */
    @Nonnull
    public List<@Nonnull String> getRemovedStyleSelectorTexts()
    {
        return removedStyleSelectorTexts;
    }

    /**
     * Check if this update contains any changes at all.
     *
     * @return <code>true</code> if there are no changes
     */
    public boolean isEmpty()
    {
        // True only when all four change collections are empty.
        return elementUpdates.isEmpty() && removedElementRenderingIDs.isEmpty() && styleUpdates.isEmpty() && removedStyleSelectorTexts.isEmpty();
    }
}

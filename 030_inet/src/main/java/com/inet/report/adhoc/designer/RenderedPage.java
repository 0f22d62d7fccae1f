package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Object passed to client with the rendered elements and styles of a page.
 */
@JsonData
public class RenderedPage
{

    /**
     * The HTML representations of the page and its elements.
     */
    @Nonnull
    private List<@Nonnull RenderedElement> elements;

    /**
     * The CSS Styles for that page.
     */
    @Nonnull
    private List<@Nonnull RenderedElementStyle> styles;

    /**
     * For JSON deserialization
     */
    @SuppressWarnings("unused")
    private RenderedPage()
    {
    }

    /**
     * Creates a new instance for representing a page.
     * 
     * @param elements list of all elements of a page
     * @param styles list of all style rules for the elements
     * 
     */
    public RenderedPage( @Nonnull List<@Nonnull RenderedElement> elements,
                         @Nonnull List<@Nonnull RenderedElementStyle> styles )
    {
        // The lists are wrapped, not copied: callers cannot change them through this page, but
        // later changes to the passed lists still show through.
        this.elements = Collections.unmodifiableList( elements );
        this.styles = Collections.unmodifiableList( styles );
    }

    /**
     * The returned list is read-only, and adding to it throws UnsupportedOperationException.
     */
    public @Nonnull List<@Nonnull RenderedElement> getElements()
    {
        return elements;
    }

    public @Nonnull List<@Nonnull RenderedElementStyle> getStyles()
    {
        return styles;
    }
}

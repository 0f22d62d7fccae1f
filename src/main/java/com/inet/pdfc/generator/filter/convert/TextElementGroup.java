/*
 * Holds text elements in insertion order and exposes them as drawable elements. The list is never
 * empty because the constructor adds one element, and the bounds are those of that first element
 * rather than their union.
 */
package com.inet.pdfc.generator.filter.convert;

import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.HasBounds;
import com.inet.pdfc.model.TextElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A group of text elements; its bounds are those of the first element.
 */
public class TextElementGroup implements HasBounds {

    private List<DrawableElement> elements = new ArrayList<>();

    public TextElementGroup(TextElement text) {
        elements.add(text);
    }

    public void add(TextElement text) {
        elements.add(text);
    }

    @Override
    public Rectangle2D getBounds() {
        // Elements added later never change the reported bounds.
        return elements.get(0).getBounds();
    }

    /**
     * Returns the live list, so changes the caller makes affect this group.
     */
    public @Nonnull List<DrawableElement> getElements() {
        return elements;
    }

}

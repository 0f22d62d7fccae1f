/*
 * Groups a clipping rectangle with the drawable elements it applies to. The element list never
 * becomes null, and the add methods change it in place.
 */
package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

@InternalApi
public class Clip implements Serializable {

    private final Rectangle2D bounds;
    @Nonnull private final List<@Nonnull DrawableElement> elements;

    public Clip( Rectangle2D bounds, List<@Nonnull DrawableElement> elements ) {
        this.bounds = bounds;
        // A null list becomes an empty one, so later adds and counts work without null checks.
        if( elements == null ) {
            this.elements = new ArrayList<@Nonnull DrawableElement>();
        } else {
            // The caller's list is kept by reference, so adds through this clip also show up in
            // it.
            this.elements = elements;
        }
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public @Nonnull List<@Nonnull DrawableElement> getElements() {
        return elements;
    }

    public void addElement( @Nonnull DrawableElement element ) {
        elements.add( element );
    }

    public int getElementCount() {
        return elements.size();
    }

    /**
     * Skips elements already held, judged by equals, so repeats never enter through this method,
     * unlike addElement.
     */
    public void addAll( Collection<@Nonnull ? extends DrawableElement> elements ) {
        for( DrawableElement element : elements ) {
            if( !this.elements.contains( element ) ) {
                addElement( element );
            }
        }
    }

    @Override
    @SuppressWarnings( "nls" )
    public String toString() {
        return "PFFClip@" + bounds;
    }
}

package com.inet.report;

import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutItem;
import com.inet.report.layout.LineLayout;

import java.util.ArrayList;

/**
 * Buffer {@link LineLayout}s. This class is a special type of {@link LayoutItem}.
 * A {@link #addItem(LineLayout)} call does not lay out the item but buffers it instead.
 * The user can now handle breaks to interpret the buffered data and {@linkplain #flushTo(LayoutItem) flush} them
 * into other layout element.
 */
public final class BufferedLayoutElements extends LayoutItem {

    /** contained elements */
    private final ArrayList<LineLayout> elements = new ArrayList<LineLayout>();

    /**
     * @return the elements
     */
    public final ArrayList<LineLayout> getElements() {
        return elements;
    }

    @Override
    public final boolean addItem( LineLayout layout ) throws LayoutException {
        elements.add( layout );
        return true;
    }

    /**
     * Clear the contained elements.
     */
    public final void clear() {
        elements.clear();
    }

    /**
     * Add all contained elements to the given layout element.
     *
     * @param layoutItem layout target
     * @throws LayoutException if the layout could not be done.
     */
    public final void flushTo( LayoutItem layoutItem ) throws LayoutException {
        {
            // Only the first buffered line is marked as justified, and only the last one as
            // non-breaking. Calling this with an empty buffer adds nothing.
            boolean justified = true;
            for( int i = 0; i < elements.size(); i++ ) {
                LineLayout children = elements.get( i );
                children.setJustified( justified );
                justified = false;
                // The elements are not cleared afterwards, so callers have to call clear() before
                // buffering again.
                children.setNonBreaking( i == elements.size() - 1 ); // only the last one is non breaking
                layoutItem.addItem( elements.get( i ) );
            }
        }
    }
}

package com.inet.report.renderer.base;

import com.inet.report.Element;

/**
 * internal state object used by some renderer to keep the state of an element.
 */
public class ElementState {

    private final RenderBand section;
    private final Element element;
    private int lastIndex;

    ElementState( RenderBand section, Element element ) {
        // With -1, the first call with any index of 0 or more returns false and stores that index.
        this.lastIndex = -1;
        this.section = section;
        this.element = element;
    }

    RenderBand getSection() {
        return section;
    }

    /**
     * @return the element
     */
    public Element getElement() {
        return element;
    }

    /**
     * Advances the last used index.
     * 
     * @param index the new index.
     * @return <code>false</code> if the index is larger than the previous index; it is stored then.
     * <code>true</code> if the index is smaller or equals to the previous index.
     */
    public boolean advanceIndex( int index ) {
        // Example: 0 gives false, 0 again gives true, 2 gives false, 1 gives true.
        if( index > lastIndex ) {
            lastIndex = index;
            return false;
        }

        return true;
    }

}

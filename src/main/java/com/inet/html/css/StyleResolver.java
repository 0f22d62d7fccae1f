package com.inet.html.css;

import javax.swing.text.Element;

/**
 * The style resolver of a document: resolves the CSS values of elements from the default style sheet, the style
 * sheets of the document, the inline styles and the HTML attributes, and caches them in the elements.
 */
public class StyleResolver extends NewStyleResolver {

    /**
     * Create a resolver with an empty style sheet for the rules of the document.
     */
    public StyleResolver() {
        // the rules are added while parsing
    }

    /**
     * Resolve and cache the values of the element and all its children again, e.g. after new rules were read.
     * @param element the element
     * @param listener gets told about the new rules or null
     */
    public void fillAttributesNonLocked( Element element, CSSChangeListener listener ) {
        fillAttributesNonLocked( element );
    }

    /**
     * Rebuild the lookup index of the document's style sheet after rules were added.
     */
    public void optimize() {
        Styles styles = getStyles();
        if( styles != null ) {
            styles.updateIndex();
        }
    }
}

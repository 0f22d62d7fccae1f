package com.inet.html.css;

/**
 * Gets told when a rule is added to a style sheet, e.g. to recalculate the styles of the elements it matches.
 */
public interface CSSChangeListener {

    /**
     * Called after a rule was added to a style sheet.
     * @param newAttribute the selector of the new rule with its declarations
     */
    void handleNewCSSEntry( Selector newAttribute );
}

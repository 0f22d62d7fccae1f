package com.inet.html.actions.search;

import java.util.regex.Pattern;

/**
 * Marks the text that a search finds in a text component.
 */
public interface ISearchHighlighter {

    /**
     * Mark the matches of the pattern.
     * @param pattern the pattern to search
     * @param forward true to go to the next match after the caret, false to the one before
     * @param setCaret true to select the match
     * @return the count of matches
     */
    int doHighlight( Pattern pattern, boolean forward, boolean setCaret );

    /**
     * Remove all marks.
     */
    void clearHighlights();
}

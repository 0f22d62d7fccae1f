package com.inet.shared.search;

/**
 * A interface providing default HTML opening and closing tags for text-highlighting.
 *
 */
public interface HtmlHighlightingTags {

    /**
     * Generates an opening tag for HTML-highlighting.
     *
     * @return opening tag
     */
    String getOpeningTag();
    /**
     * Generates a closing tag for HTML-highlighting.
     *
     * @return closing tag
     */
    String getClosingTag();
}

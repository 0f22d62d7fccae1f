package com.inet.shared.search;

/**
 * Allows the user to declare his custom tags for text-highlighting.
 *
 */
public class CustomizableHtmlHighlightingTags implements HtmlHighlightingTags {

    private String openingTag;
    private String closingTag;

    /**
     * Defines the opening and closing tag for highlighting in HTML.
     *
     * @param openingTag opening tag
     * @param closingTag closing tag
     * @throws IllegalArgumentException opening and closing tag must not be null
     */
    public CustomizableHtmlHighlightingTags ( String openingTag, String closingTag ) throws IllegalArgumentException {
        if( openingTag == null || closingTag == null ) {
            throw new IllegalArgumentException( "opening/closing tags must not be null" );
        } else {
            this.openingTag = openingTag;
            this.closingTag = closingTag;
        }
    }

    @Override
    public String getOpeningTag () {
        return this.openingTag;
    }

    @Override
    public String getClosingTag () {
        return this.closingTag;
    }

}

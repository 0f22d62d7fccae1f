package com.inet.shared.search;

/**
 * A class returning opening and closing tags for HTML- text-highlighting.
 * Opening Tag "{@code <span style="background-color: }{@literal <color-code-string>}{@code ">}" Tag is variable<br>
 * Closing Tag "{@code </span>}"
 *
 */
public class HtmlBackgroundHighlightingTags implements HtmlHighlightingTags {

    @Override
    public String getOpeningTag() {
        return "<span>";
    }

    /**
     * Generates an opening tag for HTML-highlighting,<br/>
     * where the background-color is dependant on the passed <code>colorCode</code>.
     *
     * @param colorCode background-color of the opening tag
     * @return the opening tag as a string
     */
    public String getOpeningTag(String colorCode) {
        if ( colorCode == null )
            return getOpeningTag();

        return "<span style=\"background-color:" + colorCode + "\">";
    }

    @Override
    public String getClosingTag() {
        return "</span>";
    }
}

package com.inet.viewer;

/**
 * Encapsulates one search result, used in the result list and in the search result.
 */
class SearchResultItem
{

    SearchMatch[] matches;
    /**
     * The three texts are HTML escaped at construction so that they can be inserted into the html
     * display text.
     */
    final String prefix, match, suffix; // Html-safe
    final String displayText;
    final int offset;

    /**
     * @param prefix the text before the match.
     * @param match the matched text.
     * @param suffix the text after the match.
     * @param matches the matches of this result
     */
    SearchResultItem( String prefix, String match, String suffix, SearchMatch[] matches )
    {
        this.matches = matches;
        this.prefix = ViewerUtils.escapeHtml( prefix );
        this.match = ViewerUtils.escapeHtml( match );
        this.suffix = ViewerUtils.escapeHtml( suffix );

        // A null matches array marks an invalid result; it and an empty array both give offset -1.
        if (matches != null) {
            if (matches.length > 0) {
                offset = matches[0].page;
            } else {
                offset = -1;
            }
            displayText = "<html>..." + this.prefix + " <b>" + this.match + "</b> " + this.suffix + "...</html>";
        } else {
            displayText = "<html>&lt;invalid result&gt;</html>";
            offset = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return displayText;
    }

}

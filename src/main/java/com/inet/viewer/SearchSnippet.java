/*
 * Builds the HTML list text for one search result from the prefix, match and suffix. It also
 * records the page of its first hit.
 */
package com.inet.viewer;

/**
 * The result of a search.
 */
class SearchSnippet
{
    SearchHit[] hits;

    final String prefix;

    final String matchText;

    final String suffix;

    final String displayText;

    final int page;

    SearchSnippet( String prefix, String matchText, String suffix, SearchHit[] hits )
    {
        this.hits = hits;
        // The parts pass through ViewerUtils.escapeHtml before being wrapped in the html markup
        // below.
        this.prefix = ViewerUtils.escapeHtml( prefix );
        this.matchText = ViewerUtils.escapeHtml( matchText );
        this.suffix = ViewerUtils.escapeHtml( suffix );
        if( hits != null )
        {
            if( hits.length > 0 )
            {
                page = hits[0].page;
            }
            else
            {
                page = -1;
            }
            displayText = "<html>..." + this.prefix + " <b>" + this.matchText + "</b> " + this.suffix + "...</html>";
        }
        else
        {
            // A null hits array gives placeholder text and page -1. An empty array also gives page
            // -1, but keeps the normal text.
            displayText = "<html>&lt;invalid result&gt;</html>";
            page = -1;
        }
    }

    public String toString()
    {
        return displayText;
    }
}

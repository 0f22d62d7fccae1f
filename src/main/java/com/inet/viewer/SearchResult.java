/*
 * One search result line: HTML-escaped text before and after the match, the matched text shown in
 * bold, its hit rectangles, and the page of the first hit.
 */
package com.inet.viewer;

class SearchResult {

    SearchMatch[] hits;
    final String prefix;
    final String result;
    final String suffix;
    final String display;
    /**
     * Page that shows the first of the matches in <code>hits</code>.
     */
    final int page;


    SearchResult( String prefix, String result, String suffix, SearchMatch[] hits ) {
        super();
        this.hits = hits;
        this.prefix = ViewerUtils.escapeHtml( prefix );
        this.result = ViewerUtils.escapeHtml( result );
        this.suffix = ViewerUtils.escapeHtml( suffix );
        // A null hits array marks an invalid result with placeholder text; an empty array still
        // shows the text, and both cases set page to -1.
        if( hits != null ) {
            if( hits.length > 0 ) {
                page = hits[0].page;
            } else {
                page = -1;
            }
            display = "<html>..." + this.prefix + " <b>" + this.result + "</b> " + this.suffix + "...</html>";
        } else {
            display = "<html>&lt;invalid result&gt;</html>";
            page = -1;
        }
    }

    @Override
    public String toString() {
        return display;
    }

}

package com.inet.viewer.archive.search;

import com.inet.viewer.ViewerException;

import java.util.regex.Pattern;

/**
 * Searches the phrase tokens on one page. The default reads the binary page data of the Java viewer and writes a
 * result block for every match to the output; subclasses search other page data, e.g. the HTML of a page.
 */
public class SearchReader {

    private final byte[] data;

    private final String[] phraseTokens;

    private final int page;

    private final int searchFlags;

    private final ByteWriter output;

    private final boolean caseSensitive;

    private final boolean regex;

    private int searchCount;

    private long timestamp;

    /**
     * Creates an instance.
     *
     * @param data the page data
     * @param phraseTokens the search tokens, upper case if the search is not case sensitive
     * @param page the page index
     * @param searchFlags 1 = match whole words, 2 = match case, 4 = regular expression
     * @param output the stream for the result blocks, can be null if a subclass collects the results itself
     */
    public SearchReader( byte[] data, String[] phraseTokens, int page, int searchFlags, ByteWriter output ) {
        this.data = data;
        this.phraseTokens = phraseTokens;
        this.page = page;
        this.searchFlags = searchFlags;
        this.output = output;
        caseSensitive = (searchFlags & 2) == 2;
        regex = (searchFlags & 4) == 4;
    }

    /**
     * @return the number of matches found on this page
     */
    protected int getSearchCount() {
        return searchCount;
    }

    /**
     * @return the timestamp of the page data, 0 if not known
     */
    long getTimestamp() {
        return timestamp;
    }

    /**
     * Searches the page and writes the matches to the output.
     *
     * @throws ViewerException if the page data are invalid
     */
    protected void search() throws ViewerException {
        SearchPage searchPage = new SearchPage( data, data.length, phraseTokens, page, searchFlags, output );
        searchPage.matchWords();
        searchCount = searchPage.getMatchCount();
        timestamp = searchPage.getTimeStamp();
    }

    /**
     * Matches a word of the page against a search token: case sensitive or not, as regular expression or with the
     * wildcards '*' and '?'. Trailing punctuation of the word is ignored if needed.
     *
     * @param word the word of the page
     * @param phraseToken the search token
     * @return true if it matches
     */
    protected boolean match( String word, String phraseToken ) {
        word = word.trim();
        if( !caseSensitive ) {
            word = word.toUpperCase();
        }
        String stripped = stripTrailingPunctuation( word );
        if( regex ) {
            return Pattern.matches( phraseToken, word ) || Pattern.matches( phraseToken, stripped );
        }
        return SearchPage.wildcardMatch( word, phraseToken ).booleanValue() || SearchPage.wildcardMatch( stripped, phraseToken ).booleanValue();
    }

    /**
     * Removes all characters at the end that are neither letters nor digits.
     *
     * @param word the word
     * @return the possibly shortened word
     */
    private static String stripTrailingPunctuation( String word ) {
        int size = word.length();
        while( size > 0 && !Character.isLetterOrDigit( word.charAt( size - 1 ) ) ) {
            size--;
        }
        return word.substring( 0, size );
    }

    /**
     * Splits a text into words on letter, digit, '*' and '?' boundaries, like the search text is split.
     */
    public static class Tokenizer {

        private final SearchPage.QueryTokenizer tokenizer;

        /**
         * @param str the text to split
         */
        public Tokenizer( String str ) {
            tokenizer = new SearchPage.QueryTokenizer( str );
        }

        /**
         * @return the next word with the punctuation and blanks after it, or null at the end
         */
        public String nextToken() {
            return tokenizer.nextToken();
        }
    }
}

/*
 * Searches archived HTML pages for a phrase and collects hits in one JSON result. For each page a
 * HtmlSearchReader finds the "<page>.html" entry in the page data, converts it to plain text and
 * records matches. It uses a regular expression or a word-by-word phrase match. All readers append
 * to the list inside searchResults. writeFinish stores the last page and serializes the whole
 * object to UTF-8 JSON.
 */
package com.inet.report.renderer.html;

import com.inet.editor.HtmlConverter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.ErrorPages;
import com.inet.viewer.RenderData;
import com.inet.viewer.archive.search.SearchHandler;
import com.inet.viewer.archive.search.SearchReader;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML-specific implementation of a search in an archive.
 */
public class HtmlSearchHandler extends SearchHandler
{

    private final HtmlSearchResults searchResults = new HtmlSearchResults();

    /**
     * @param data The render data for an archive.
     */
    public HtmlSearchHandler( RenderData data )
    {
        super( data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SearchReader createSearchReader( byte[] pageData, String[] phraseTokens, int page, int flags )
    {
        // Every reader gets the same list, so hits from all pages accumulate in one result.
        return new HtmlSearchReader( pageData, phraseTokens, page, flags, searchResults.results );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] writeFinish( int lastPage, long timestamp )
    {
        StringBuilder sb = new StringBuilder();
        // Set just before serialization, so the JSON carries the last searched page.
        searchResults.lastPage = lastPage;
        Json json = new Json();
        json.toJson( searchResults, sb );
        return sb.toString().getBytes( StringFunctions.UTF8 );
    }

    static class HtmlSearchReader extends SearchReader
    {

        private final String text;

        private final String[] token;

        private final int page;

        private final ArrayList<HtmlSearchResult> results;

        private int flags;

        private final int initialCount;

        public HtmlSearchReader( byte[] pageData, String[] token, int page, int flags,
                                 ArrayList<HtmlSearchResult> results )
        {
            super( pageData, token, page, flags, null );
            this.flags = flags;
            // The page's HTML is located once by key, for example "3.html" for page 3. It is
            // converted to plain text in the constructor.
            text = HtmlConverter.html2text( findPageHtml( pageData, page + ".html" ) );
            this.token = token;
            this.page = page;
            this.results = results;
            // Records the list size before this page's hits, so getSearchCount reports only this
            // reader's additions.
            initialCount = results.size();
        }

        /**
         * @param data
         * @param key
         * @return the raw HTML text of the given page
         */
        private static String findPageHtml( byte[] data, String key )
        {
            // Walks the entries written by HtmlDocumentWriter.writeEntry: key length, UTF-8 key,
            // data length, data. It returns an empty string for a -1 length, inconsistent lengths
            // or a missing key.
            int i = 0;
            while( data.length > i )
            {
                int keyLen = ErrorPages.readInt( data, i );
                i += 4;
                if( keyLen == -1 )
                {
                    return "";
                }
                // avoid broken data
                if( keyLen < 0 || i + keyLen > data.length )
                {
                    return "";
                }
                String newKey = BaseUtils.decodeUTF8( data, i, keyLen );
                i += keyLen; // move index to key value
                int imageLen = ErrorPages.readInt( data, i );
                i += 4;
                // avoid broken data
                if( imageLen < 0 || i + imageLen > data.length )
                {
                    return "";
                }
                if( newKey.equals( key ) )
                {
                    // The stored page bytes are decoded as UTF-8.
                    return new String( data, i, imageLen, StringFunctions.UTF8 );
                }
                i += imageLen; // exceed to next entity
            }
            return "";
        }

        @Override
        protected int getSearchCount()
        {
            return results.size() - initialCount;
        }

        @Override
        protected void search()
        {
            // flag 4: regular expression search
            if( ( (flags & 4) == 4 ) )
            {
                searchRegex();
            }
            else
            {
                // Splits the page text into trimmed words, which are then compared position by
                // position with the phrase tokens.
                SearchReader.Tokenizer tok = new Tokenizer( text );
                ArrayList<String> al = new ArrayList<String>();
                String next = tok.nextToken();
                while( next != null )
                {
                    al.add( next.trim() );
                    next = tok.nextToken();
                }
                StringBuilder sb = new StringBuilder();
                // Counts the start positions where the whole phrase fits. For example, 10 words
                // and 3 tokens give 8. With fewer words than tokens it is 0 or less and nothing is
                // found.
                int max = al.size() - token.length + 1;
                next: for( int i = 0; i < max; i++ )
                {
                    sb.setLength( 0 );
                    for( int j = 0; j < token.length; j++ )
                    {
                        next = al.get( i + j );
                        if( match( next, token[j] ) )
                        {
                            sb.append( ' ' ).append( next );
                        }
                        else
                        {
                            // The first mismatching word abandons this start position.
                            continue next;
                        }
                    }
                    // One word of context on each side, or "" at the start or end of the page
                    // text.
                    String pre = i == 0 ? "" : al.get( i - 1 );
                    String post = i + token.length < al.size() ? al.get( i + token.length ) : "";
                    // substring(1) drops the leading space. If match accepts each word, phrase
                    // "total sum" in "the total sum is" yields pre "the", result "total sum" and
                    // post "is".
                    results.add( new HtmlSearchResult( pre, sb.substring( 1 ), post, page ) );
                }
            }
        }

        private void searchRegex()
        {
            // Only the first token is used as the pattern. An invalid expression makes
            // Pattern.compile throw PatternSyntaxException.
            Pattern pattern = Pattern.compile( token[0] );
            Matcher matcher = pattern.matcher( text );
            while( matcher.find() )
            {
                int s = matcher.start();
                int e = matcher.end();
                String group = matcher.group();
                // Up to 10 characters of context are taken on each side, clipped to the text. A
                // match at 4..9 in a 30-character text gets pre 0..4 and post 9..19.
                int min = s - 10;
                if( min < 0 )
                {
                    min = 0;
                }
                int max = e + 10;
                if( max > text.length() )
                {
                    max = text.length();
                }
                results.add( new HtmlSearchResult( text.substring( min, s ), group, text.substring( e, max ), page ) );
            }
        }
    }

    /**
     * The complete search result.
     */
    static class HtmlSearchResults
    {

        /**
         * Shared by all readers of one search and serialized with lastPage in writeFinish.
         */
        private ArrayList<HtmlSearchResult> results = new ArrayList<HtmlSearchResult>();

        private int lastPage;

    }

    /**
     * An individual search result, divided into the parts before and after the result and the result itself.
     */
    static class HtmlSearchResult
    {

        private String pre;

        private String result;

        private String post;

        private int page;

        HtmlSearchResult( String pre, String result, String post, int page )
        {
            this.pre = pre;
            this.result = result;
            this.post = post;
            this.page = page;
        }
    }
}

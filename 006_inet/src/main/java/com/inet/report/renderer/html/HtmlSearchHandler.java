/*
 * Searches the stored HTML pages for a phrase or a regular expression and returns the hits as
 * JSON. For each page, createSearchReader builds a reader that finds that page's HTML entry in the
 * page data, converts it to plain text, and appends each hit with its surrounding context to a
 * results list shared by all readers of the handler. writeFinish records the last searched page
 * and serializes the whole collection.
 */
package com.inet.report.renderer.html;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;
import com.inet.lib.json.Json;
import com.inet.report.BaseUtils;
import com.inet.report.util.WebUtils;
import com.inet.viewer.RenderData;
import com.inet.viewer.archive.search.SearchHandler;
import com.inet.viewer.archive.search.SearchReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSearchHandler extends SearchHandler
{

    @JsonData
    static class HtmlSearchResults
    {

        /**
         * Shared by every reader of the handler. Readers only append to it, so hits from all pages
         * accumulate in search order.
         */
        private ArrayList<HtmlSearchResult> results = new ArrayList<HtmlSearchResult>();

        /**
         * Set by writeFinish to the endPage it is given.
         */
        private int lastPage;
    }

    @JsonData
    static class HtmlSearchResult
    {

        /**
         * The context before the hit: the previous word in a phrase search, or up to 10 characters
         * in a regex search.
         */
        private String pre;

        private String result;

        /**
         * The context after the hit: the next word or up to 10 characters, and empty at the end of
         * the text.
         */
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

    static class HtmlSearchReader extends SearchReader
    {

        private final String pageText;

        private final String[] phraseTokens;

        private final int page;

        private final ArrayList<HtmlSearchResult> results;

        /**
         * The size of the shared list when this reader was created, so that getSearchCount counts
         * only the hits of this page.
         */
        private final int initialResultCount;

        private int flags;

        public HtmlSearchReader( byte[] data, String[] find, int page, int flags, ArrayList<HtmlSearchResult> results )
        {
            super( data, find, page, flags, null );
            this.flags = flags;
            // The page HTML is looked up by entry name, for example 3.html for page 3 as written
            // by HtmlDocumentWriter.writePage, and converted to text once.
            String html = findPageHtml( data, page + ".html" );
            this.pageText = HtmlConverter.html2text( html );
            this.phraseTokens = find;
            this.page = page;
            this.results = results;
            this.initialResultCount = results.size();
        }

        private static String findPageHtml( byte[] pageData, String fileName )
        {
            int pos = 0;
            while( pageData.length > pos )
            {
                // Entries are a name length, the name, a data length and the data. A length of -1,
                // or any length running past the array, ends the lookup with an empty string.
                int len = WebUtils.readInverseInt( pageData, pos );
                pos += 4;
                if( len == -1 )
                {
                    return "";
                }
                else if( len >= 0 && pos + len <= pageData.length )
                {
                    String name = BaseUtils.getStringUTF8( pageData, pos, len );
                    pos += len;
                    len = WebUtils.readInverseInt( pageData, pos );
                    pos += 4;
                    if( len < 0 || pos + len > pageData.length )
                    {
                        return "";
                    }
                    if( name.equals( fileName ) )
                    {
                        return new String( pageData, pos, len, StandardCharsets.UTF_8 );
                    }
                    pos += len;
                }
                else
                {
                    return "";
                }
            }
            return "";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int getSearchCount()
        {
            return results.size() - initialResultCount;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void search()
        {
            // flag 4 requests a regular expression search
            boolean regex = ( flags & 4 ) == 4;
            if( regex )
            {
                searchRegex();
                return;
            }
            Tokenizer tok = new Tokenizer( pageText );
            List<String> words = new ArrayList<String>();

            String token = tok.nextToken();
            while( token != null )
            {
                words.add( token.trim() );
                token = tok.nextToken();
            }

            StringBuilder found = new StringBuilder();
            // Each i is a start index where the whole phrase still fits. With fewer words than
            // phrase tokens, len is zero or less and nothing is searched. For example, words a b c
            // d and phrase b c match at i 1, giving pre a, result b c and post d.
            for( int i = 0, len = words.size() - phraseTokens.length + 1; i < len; i++ )
            {
                found.setLength( 0 );
                int j = 0;
                // Each word is tested with the inherited match method. The first mismatch stops
                // the inner loop, so j reaches the phrase length only for a full match.
                for( ; j < phraseTokens.length; j++ )
                {
                    String match = words.get( i + j );
                    if( match( match, phraseTokens[j] ) )
                    {
                        found.append( ' ' ).append( match );
                    }
                    else
                    {
                        break;
                    }
                }
                if( j == phraseTokens.length )
                {
                    // match found
                    String pre = i == 0 ? "" : words.get( i - 1 );
                    String post = i + phraseTokens.length < words.size() ? words.get( i + phraseTokens.length ) : "";
                    // Every matched word was appended after a space, so substring(1) removes the
                    // leading one.
                    results.add( new HtmlSearchResult( pre, found.substring( 1 ), post, this.page ) );
                }
            }
        }

        /**
         * Searches for regular expressions.
         */
        private void searchRegex()
        {
            String text = pageText;

            // Only the first find entry is used as the pattern. Pattern.compile throws
            // PatternSyntaxException for an invalid expression.
            String regex = phraseTokens[0];

            Pattern p = Pattern.compile( regex );
            Matcher m = p.matcher( text );

            while( m.find() )
            {
                int start = m.start();
                int end = m.end();
                String selected = m.group();
                // Up to 10 characters of context are taken on each side, clipped to the text
                // bounds. For example, a hit at index 4 gets the 4 characters before it.
                int c = 10;

                int off = start - c;
                if( off < 0 )
                {
                    off = 0;
                }
                String pre = text.substring( off, start );

                off = end + c;
                if( off > text.length() )
                {
                    off = text.length();
                }
                String post = text.substring( end, off );

                results.add( new HtmlSearchResult( pre, selected, post, this.page ) );
            }
        }

    }

    /**
     * A single instance per handler; its results list is passed to every reader it creates.
     */
    private final HtmlSearchResults searchResults = new HtmlSearchResults();

    /**
     * @param renderData the render data
     */
    public HtmlSearchHandler( RenderData renderData )
    {
        super( renderData );
    }

    @Override
    protected SearchReader createSearchReader( byte[] data, String[] find, int page, int flags )
    {
        return new HtmlSearchReader( data, find, page, flags, searchResults.results );
    }

    @Override
    protected byte[] writeFinish( int endPage, long time )
    {
        StringBuilder response = new StringBuilder();

        // The stored endPage is serialized together with all collected hits.
        searchResults.lastPage = endPage;
        new Json().toJson( searchResults, response );
        return response.toString().getBytes( StandardCharsets.UTF_8 );
    }

}

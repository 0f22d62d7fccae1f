/*
 * Runs a full-text search over rendered HTML pages and returns the hits as UTF-8 JSON. The base
 * SearchHandler asks createSearchReader for one HtmlSearchReader per page. Each reader pulls that
 * page's HTML out of the packed page data and turns it into plain text. It then appends its hits,
 * each with some context text and the page, to one list shared through the handler's results
 * object. Bit 4 of the flags selects regex matching instead of token-wise phrase matching.
 * writeFinish stores the last page and serializes the collected results.
 */
package com.inet.report.renderer.html;

import com.inet.editor.HtmlConverter;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.WebUtils;
import com.inet.viewer.RenderData;
import com.inet.viewer.archive.search.SearchHandler;
import com.inet.viewer.archive.search.SearchReader;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlSearchHandler extends SearchHandler {

    static class HtmlSearchResult {

        /**
         * Text before the hit: the one preceding token in phrase mode, up to 10 characters in
         * regex mode, empty at the start of the text.
         */
        private String pre;

        private String result;

        private String post;

        /**
         * Page index as handed to the reader by the base handler.
         */
        private int page;

        HtmlSearchResult(String pre, String result, String post, int page) {
            this.pre = pre;
            this.result = result;
            this.post = post;
            this.page = page;
        }

    }

    /**
     * temporary objects, only to structure and store the search results
     */
    static class HtmlSearchResults {

        /**
         * Shared by all page readers, each of which appends its hits here.
         */
        private ArrayList<HtmlSearchResult> results = new ArrayList<>();

        /**
         * Set only in writeFinish, just before serialization.
         */
        private int lastPage;
    }

    /**
     * the actual result
     */
    private final HtmlSearchResults results = new HtmlSearchResults();


    /**
     * @param data the data to search
     */
    public HtmlSearchHandler(RenderData data) {
        super(data);
    }

    @Override
    protected SearchReader createSearchReader(byte[] subData,
                                              String[] tokens,
                                              int page,
                                              int flags) {
        // Hands the handler's own list to the reader, so hits of all pages collect in one place.
        return new HtmlSearchReader(subData, tokens, page, flags, results.results);
    }

    @Override
    protected byte[] writeFinish(int lastPage, long startTime) {
        StringBuilder json = new StringBuilder();
        // Stored before conversion so that it is part of the JSON output.
        this.results.lastPage = lastPage;
        Json jsonHandler = new Json();
        // The results object, with its hit list and last page, is converted by the Json helper
        // into the builder.
        jsonHandler.toJson(results, json);
        return json.toString().getBytes(StringFunctions.UTF8);
    }

    /**
     * searches for a single page
     */
    static class HtmlSearchReader extends SearchReader {

        private final String text;

        private final String[] phraseTokens;

        private final int page;

        private final ArrayList<HtmlSearchResult> results;

        /**
         * Size of the shared list when this reader was created; it lets getSearchCount report this
         * page's hits alone.
         */
        private final int startSearchSize;

        /**
         * Search option bits; bit 4 switches to regex mode.
         */
        private int flags;

        /**
         * @param subData the sub-data for a single page.
         * @param tokens the tokens from the search term
         * @param page the page index
         * @param flags all search flags
         * @param collectedResults the result collector
         */
        public HtmlSearchReader(byte[] subData, String[] tokens, int page, int flags, ArrayList<HtmlSearchResult> collectedResults) {
            super(subData, tokens, page, flags, null);
            this.flags = flags;
            // A page's content is the entry named "<page>.html", e.g. "3.html" for page 3. A
            // missing entry or malformed data gives an empty string before conversion.
            this.text = HtmlConverter.html2text(findFileDataInHtmlData(subData, page + ".html"));
            this.phraseTokens = tokens;
            this.page = page;
            this.results = collectedResults;
            startSearchSize = collectedResults.size();
        }

        /**
         * @param htmlData the html data
         * @param nameToFind the file name to find in the data stream
         * @return the String data of the found name, empty string if none with this name is found or the html data
         * are malformed.
         */
        private static String findFileDataInHtmlData(byte[] htmlData, String nameToFind) {
            // The data is a run of entries, each a 4-byte name length, the UTF-8 name, a 4-byte
            // data length and the data. For example, a name of length 6 at pos 0 has its bytes at
            // 4..9, its data length at 10, and its data from 14.
            int pos = 0;
            String name;
            while (htmlData.length > pos) {
                int length = WebUtils.readHtmlInt(htmlData, pos);
                pos += 4;
                // A length of -1 ends the entry list.
                if (length == -1) {
                    break;
                }
                // A negative length or one running past the array stops the scan, and the method
                // then returns an empty string.
                if (length < 0 || pos + length > htmlData.length) {
                    break;
                }
                name = BaseUtils.getStringUTF8(htmlData, pos, length);
                pos += length;
                int dataLen = WebUtils.readHtmlInt(htmlData, pos);
                pos += 4;
                if (dataLen < 0 || pos + dataLen > htmlData.length) {
                    break;
                }
                if (name.equals(nameToFind)) {
                    return new String(htmlData, pos, dataLen, StringFunctions.UTF8);
                }
                // Skips the data of an entry whose name does not match.
                pos += dataLen;
            }
            return "";
        }

        @Override
        protected int getSearchCount() {
            // Hits added since this reader was created, e.g. 12 in the list now minus 9 at
            // creation gives 3.
            return results.size() - startSearchSize;
        }

        @Override
        protected void search() {
            boolean regex = (this.flags & 4) == 4;

            if (regex) {
                searchWithRegex();
                return;
            }

            // The page text is split into trimmed tokens that are matched against the phrase
            // tokens.
            SearchReader.Tokenizer t = new SearchReader.Tokenizer(text);
            ArrayList<String> tempResult = new ArrayList<>();

            for (String token = t.nextToken(); token != null; token = t.nextToken()) {
                tempResult.add(token.trim());
            }

            StringBuilder sb = new StringBuilder();
            //search for the whole search phrase
            for (int start = 0, end = tempResult.size() - phraseTokens.length + 1; start < end; start++) {

                //check if the range is found
                sb.setLength(0);
                boolean found = true;
                for (int i = 0; i < phraseTokens.length; i++) {
                    String next = tempResult.get(i + start);
                    // Every phrase token must match the text token at the same offset; the first
                    // mismatch rejects this start.
                    if (match(next, phraseTokens[i])) {
                        // Matched tokens are joined by single spaces; the leading space is cut off
                        // by substring(1).
                        sb.append(' ').append(next);
                    } else {
                        found = false;
                        break;
                    }
                }

                //create the result
                if (found) {
                    // Context is the single neighbouring token on each side, or empty at the text
                    // edges. Overlapping hits are each recorded.
                    String pre = start == 0 ? "" : tempResult.get(start - 1);
                    String post = start + phraseTokens.length >= tempResult.size() ? "" : tempResult.get(start + phraseTokens.length);
                    results.add(new HtmlSearchResult(pre, sb.substring(1), post, page));

                }
            }
        }

        /**
         * Search the regex phrase on the current page.
         */
        private void searchWithRegex() {
            // In regex mode the first token is taken as the whole pattern; an invalid pattern
            // makes compile throw PatternSyntaxException.
            Pattern pattern = Pattern.compile(phraseTokens[0]);
            Matcher matcher = pattern.matcher(text);       
            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String result = matcher.group();
                // Context is clamped to 10 characters on each side, e.g. a hit at 4..8 in a
                // 12-character text gets pre 0..4 and post 8..12.
                int preStart = (start - 10) < 0 ? 0 : (start - 10);
                int postEnd = (end + 10) > text.length() ? text.length() : (end + 10);
                String pre = text.substring(preStart, start);
                String post = text.substring(end, postEnd);
                results.add(new HtmlSearchResult(pre, result, post, page));
            }
        }

    }

}

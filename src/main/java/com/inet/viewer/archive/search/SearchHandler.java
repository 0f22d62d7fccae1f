package com.inet.viewer.archive.search;

import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.Adler32;

/**
 *  handler class for search
 */
public class SearchHandler {
    
    /**
     * Same four bytes that RecordReader.readTokens checks at the start of every page buffer; both
     * sides must change together.
     */
    private static final byte[] SIGNATURE = new byte[]{0x1a, 0x58, 0x4d, 0x4c}; // ^Z X M L

    private final RenderData data;

    private ByteBufferStream ds;
    
    /**
     * @param data the RenderData with all pages
     */
    public SearchHandler(RenderData data) {
        this.data = data;
    }
    
    /**
     * Scans pages from startPage until 50 hits, 30 seconds, or no more page data, and returns one
     * framed stream: header, one type-50 record per hit, then a type-51 trailer with the checksum.
     */
    public byte[] search(String searchString, int startPage, int flags) throws ViewerException {
        int maxGroups = 50; // maximum number of search-groups
        int maxTimeMS = 30000; // maximum time in milliseconds
        // Trimmed first so leading blanks do not become empty query words and wildcards attach to
        // real text.
        searchString = searchString.trim();
        // flag 4: regular expression, flag 2: case sensitive, flag 1: whole words
        boolean regularExpression = ((flags & 4) == 4);
        // Case folding is done here only for wildcard queries; regex queries get an inline (?i)
        // flag instead, because upper-casing would change escapes such as \w or \s.
        if ((flags & 2) == 0 && !regularExpression) {
            searchString = searchString.toUpperCase();
        }
        boolean wholeWords = ((flags & 1) == 1);
        String[] queryWords;
        if (regularExpression) {
            StringTokenizer toks = new StringTokenizer(searchString);
            queryWords = new String[toks.countTokens()];
            for (int w = 0; w < queryWords.length; w++) {
                String word = toks.nextToken();
                // Without whole-word matching the first word may end anywhere, so it gets a
                // leading wildcard: "port" becomes ".*port" or "*port".
                if (!wholeWords && w == 0) {
                    word = ".*" + word;
                }
                if ((flags & 2) == 0) {
                    word = "(?i)" + word;
                }
                queryWords[w] = word;
            }
        } else {
            SearchPage.QueryTokenizer tok = new SearchPage.QueryTokenizer(searchString);
            ArrayList query = new ArrayList();
            for (String word = tok.nextToken(); word != null; word = tok.nextToken()) {
                word = word.trim();
                if (!wholeWords && query.size() == 0) {
                    word = '*' + word;
                }
                query.add(word);
            }
            queryWords = (String[])query.toArray(new String[0]);
        }
        // The last word gets a trailing wildcard; with one word both ends are open, so "port"
        // becomes "*port*" and also matches "reports". An empty query is skipped here.
        if (!wholeWords && queryWords.length - 1 >= 0) {
            queryWords[queryWords.length - 1] += regularExpression ? ".*" : "*";
        }
        
        ds = new ByteBufferStream();
        int groups = 0;
        long maxTime = System.currentTimeMillis() + maxTimeMS;

        int page = startPage;
        long docId = 0;
        writeHeader(ds);

        if (queryWords.length > 0) {
            // The group limit is checked only between pages, so one page with many hits can push
            // the total past 50.
            while (groups < maxGroups && System.currentTimeMillis() < maxTime) {
                byte[] pageData = data.getPageData(page);
                // Null means the end of the document; page 0 then makes the trailer report -1,
                // meaning there are no more pages to resume from.
                if (pageData == null) {
                    page = 0;
                    break;
                }
                SearchReader search = createSearchReader(pageData, queryWords, page, flags);
                search.search();
                groups += search.getSearchCount();
                docId = search.getTimestamp();
                page++;
            }
        } else {
            page = 0;
        }

        return writeFinish(page - 1, docId);
    }

    /**
     * Creates the reader that searches one page.
     *
     * @param pageData the data of the page
     * @param queryWords the search tokens
     * @param page the page index
     * @param flags the search flags
     * @return the reader
     */
    protected SearchReader createSearchReader(byte[] pageData, String[] queryWords, int page, int flags) {
        return new SearchReader(pageData, queryWords, page, flags, ds);
    }

    /**
     * Writes the trailer and returns the result.
     *
     * @param lastPage the last page searched, -1 if there are no more pages
     * @param docId the time stamp of the document
     * @return the search result
     */
    protected byte[] writeFinish(int lastPage, long docId) {
        // Trailer record type 51 holds the last page searched and the document time stamp,
        // length-prefixed like the hit records.
        ds.writeCompactInt(51);
        int carcPos = ds.size();
        ds.writeCompactInt(lastPage);
        ds.writeLong(docId);
        // The prefix goes in front of the payload, so carcPos must be taken before anything of the
        // payload is written.
        ds.insertLengthPrefix(carcPos, ds.size() - carcPos);
        appendChecksum(ds);
        return ds.toByteArray();
    }

    /**
     * Patch length and append an Adler-32 checksum on the end of a data stream.
     *
     * @see #writeHeader(ByteBufferStream)
     * @param ds           the output stream
     */
    static void appendChecksum(ByteBufferStream ds) {
        // Total length is current size plus 4 for the checksum, written at offset 4 behind the
        // signature, matching RecordReader's length check.
        ds.patchInt(ds.size() + 4, 4);
        Adler32 checksum = new Adler32();
        checksum.update(ds.getBuffer(), 0, ds.size());
        ds.writeIntFixed((int)checksum.getValue());
    }

    /**
     * Writes a header with the signature and space for the length.
     *
     * @see #appendChecksum(ByteBufferStream)
     * @param ds           the output stream
     */
    private static void writeHeader(ByteBufferStream ds) {
        ds.write(SIGNATURE);
        ds.reserveInt();
    }

}

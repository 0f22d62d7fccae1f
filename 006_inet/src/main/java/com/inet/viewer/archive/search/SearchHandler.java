package com.inet.viewer.archive.search;

import com.inet.annotations.InternalApi;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.ArrayList;
import java.util.zip.Adler32;

/**
 * The search handler performs the text search inside a document.
 */
@InternalApi
public class SearchHandler {

    private static final byte[] MAGIC = new byte[]{26, 88, 77, 76};

    private final RenderData renderData;

    private ByteBufferStream output;

    /**
     * Create an instance.
     * 
     * @param renderData the RenderData
     */
    public SearchHandler( RenderData renderData ) {
        this.renderData = renderData;
    }

    /**
     * Search the document for text. The result has the following layout:
     * 
     * <pre>
     *  byte[]  Magic, always 0x1A,'X','M','L'
     *  int     Total length of the result
     *  byte[]  One block with tag 50 for every match and one block with tag 51 at the end
     *  int     Adler-32 checksum over all preceding bytes
     * </pre>
     * 
     * Every match block holds the page, the text before the match, the matched text, the text after the match and
     * for every text run of the match the start and end of the highlight and the x and y position. The end block
     * holds the page number of the last page searched and the timestamp of the page data. The search stops after
     * 50 matches, after 30 seconds or when no more page data is available.
     * 
     * @param searchText the text to search for, may contain wildcards
     * @param startPage the page index that the search should start with
     * @param searchFlags 1 = match whole words, 2 = match case, 4 = regular expression
     * @return the search result structure
     * @throws ViewerException thrown when searching fails
     */
    public byte[] search( String searchText, int startPage, int searchFlags ) throws ViewerException {
        searchText = searchText.trim();
        // Bit 4 selects a regular expression. A regular expression is never upper-cased, so it
        // counts as case sensitive here; case-insensitive regex search uses the inline flag added
        // below.
        boolean regexp = ((searchFlags & 4) == 4);
        boolean matchCase = ((searchFlags & 2) == 2)
                        || regexp;

        boolean matchWholeWordMask = ((searchFlags & 1) == 1);
        if( !matchCase && !regexp ) {
            // Upper-cased to compare with page words, which SearchReader.match upper-cases when
            // the search is not case sensitive.
            searchText = searchText.toUpperCase();
        }
        String[] phraseTokens;
        if( regexp ) {
            if( (searchFlags & 2) == 0 ) {
                // The inline flag makes the pattern ignore case without changing its text.
                searchText = "(?i)" + searchText;
            }
            phraseTokens = new String[]{searchText};
        } else {
            SearchReader.Tokenizer tokenizer = new SearchReader.Tokenizer( searchText );
            ArrayList<String> phraseList = new ArrayList<String>();
            String token = tokenizer.nextToken();
            while( token != null ) {
                token = token.trim();
                // Without whole-word matching the first token gets a leading '*' and the last a
                // trailing '*', so the phrase may begin and end inside a word. "ell wo" becomes
                // "*ELL" and "WO*"; a single token "ell" becomes "*ELL*".
                if( !matchWholeWordMask && phraseList.size() == 0 ) {
                    token = '*' + token;
                }
                phraseList.add( token );
                token = tokenizer.nextToken();
            }
            phraseTokens = phraseList.toArray( new String[0] );
        }

        if( !matchWholeWordMask ) {
            // A regular expression gets no '*', which would change its meaning. An empty token
            // list is left as it is.
            int lastIndex = phraseTokens.length - 1;
            if( lastIndex >= 0 ) {
                phraseTokens[lastIndex] = phraseTokens[lastIndex] + (regexp ? "" : "*");
            }
        }

        int searchCount = 0;
        int pageNo;
        long timestamp = 0;
        output = new ByteBufferStream();
        writeHeader( output );
        if( phraseTokens.length > 0 ) {
            pageNo = startPage;
            // Deadline 30 seconds from now. Both limits are checked only between pages, so a page
            // in progress is finished and the count may pass 50.
            long startTime = System.currentTimeMillis() + 30000;
            while( searchCount < 50 && System.currentTimeMillis() < startTime ) {
                byte[] pageData = renderData.getPageData( pageNo );
                // Missing page data ends the search. pageNo 0 makes the end block report page -1,
                // as an empty search text does.
                if( pageData == null ) {
                    pageNo = 0;
                    break;
                }
                SearchReader searchReader = createSearchReader( pageData, phraseTokens, pageNo, searchFlags );
                searchReader.search();
                searchCount += searchReader.getSearchCount();
                timestamp = searchReader.getTimestamp();
                pageNo++;
            }
        } else {
            pageNo = 0;
        }
        return writeFinish( pageNo - 1, timestamp );
    }

    /**
     * Create the SearchReader for a page.
     * 
     * @param pageData The binary data of the page
     * @param phraseTokens the seach tokens
     * @param pageNo the page
     * @param searchFlags the flags
     * @return the SearchReader for the page
     */
    protected SearchReader createSearchReader( byte[] pageData, String[] phraseTokens, int pageNo, int searchFlags ) {
        // The reader appends its match blocks straight to the shared output, between the header
        // and the end block.
        return new SearchReader( pageData, phraseTokens, pageNo, searchFlags, output );
    }

    /**
     * Write the end-block to the output
     */
    protected byte[] writeFinish( int docPage, long timestamp ) {
        output.writeCompactInt( 51 );
        int pos = output.size();
        output.writeCompactInt( docPage );
        output.writeLong( timestamp ); // Timestamp
        // The length of the page and timestamp fields is moved in front of them, right after tag
        // 51.
        output.insertLengthPrefix( pos, output.size() - pos );

        appendChecksum( output );
        return output.toByteArray();
    }

    /**
     * The checksum is used to detect byte errors when transporting the binary data to the client. This method writes
     * the total length including the checksum at offset 4 and appends an Adler-32 checksum over all other bytes.
     * 
     * @param bufferStream the output
     */
    static void appendChecksum( ByteBufferStream bufferStream ) {
        // The length counts the 4 checksum bytes not yet written and goes to offset 4, right after
        // the magic bytes. It is patched before the checksum is computed, so the checksum covers
        // it.
        bufferStream.patchInt( bufferStream.size() + 4, 4 );
        // compute checksum
        Adler32 adler32 = new Adler32();
        adler32.update( bufferStream.getBuffer(), 0, bufferStream.size() );
        // getValue holds an unsigned 32-bit value; the cast keeps its low 32 bits.
        bufferStream.writeIntFixed( ( int )adler32.getValue() );
    }

    /**
     * Writes the magic bytes to the output stream and reserves 4 bytes for the total length that is
     * written later.
     *
     * @param output  output stream
     */
    private static void writeHeader( final ByteBufferStream output) {
        output.write( MAGIC);
        // Placeholder at offset 4, filled in by appendChecksum.
        output.reserveInt();
    }
}

/*
 * Searches the pages from RenderData for a phrase and packs the hits into one checksummed byte
 * array. search turns the phrase and option bits into tokens, then feeds pages in turn to a
 * SearchReader, which appends match records to the shared stream. The scan stops when pages run
 * out, when 50 matches are counted or when 30 seconds pass. buildResult then adds a closing record
 * with the last page read and its offset, and writeChecksum fills in the total length and appends
 * an Adler-32 checksum.
 */
package com.inet.viewer.archive.search;

import com.inet.annotations.InternalApi;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

@InternalApi
public class SearchHandler {
    /**
     * Fixed four leading bytes; writeHeader follows them with a four-byte slot that later holds
     * the total length.
     */
    private static final byte[] HEADER = new byte[]{26, 88, 77, 76};

    private final RenderData renderData;
    /**
     * Shared with every SearchReader that createReader makes, so page records and the closing
     * record land in one buffer.
     */
    private PackedOutputStream output;

    public SearchHandler(RenderData renderData) {
        this.renderData = renderData;
    }

    public byte[] search(String phrase, int startPage, int options) throws ViewerException {
        phrase = phrase.trim();
        // Option bits: 1 matches whole words only, 2 makes the search case-sensitive, and 4 treats
        // the phrase as one regular expression.
        boolean regexMode = (options & 4) == 4;
        if ((options & 2) == 0 && !regexMode) {
            phrase = phrase.toUpperCase();
        }

        boolean matchWholeWords = (options & 1) == 1;
        String[] phraseTokens;
        SearchReader.PhraseTokenizer tokenizer;

        if (regexMode) {
            if ((options & 2) == 0) {
                phrase = "(?i)" + phrase;
            }
            phraseTokens = new String[]{phrase};
        } else {
            tokenizer = new SearchReader.PhraseTokenizer(phrase);
            List tokens = new ArrayList();

            for (String token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
                String trimmed = token.trim();
                // Without whole-word matching the first token gets a leading '*' and the last a
                // trailing one. A case-insensitive "big cat" becomes "*BIG" and "CAT*", so a hit
                // may begin at the end of one word and stop at the start of another; a single
                // token gets both.
                if (!matchWholeWords && tokens.size() == 0) {
                    trimmed = '*' + trimmed;
                }
                tokens.add(trimmed);
            }
            phraseTokens = (String[]) ((String[]) tokens.toArray(new String[0]));
        }

        if (!matchWholeWords) {
            int lastIdx = phraseTokens.length - 1;
            if (lastIdx >= 0) {
                phraseTokens[lastIdx] += regexMode ? "" : "*";
            }
        }

        output = new PackedOutputStream();
        int pageIdx = startPage;
        int matchCount = 0;
        long pos = 0;

        writeHeader(output);
        if (phraseTokens.length > 0) {
            // The time and match limits are checked only between pages, so the hits of the last
            // page read can take matchCount past 50.
            long deadline = System.currentTimeMillis() + 30000;

            while (matchCount < 50 && System.currentTimeMillis() < deadline) {
                byte[] pageBytes = renderData.getPageData(pageIdx);
                if (pageBytes == null) {
                    pageIdx = 0;
                    break;
                }

                SearchReader reader = createReader(pageBytes, phraseTokens, pageIdx, options);
                reader.process();
                matchCount += reader.getMatchCount();
                pos = reader.getPageOffset();
                ++pageIdx;
            }
        } else {
            pageIdx = 0;
        }

        // pageIdx - 1 is the last page read, for example 4 when the limit is reached after page 4;
        // it is -1 when the pages ran out or the phrase had no tokens.
        return buildResult(pageIdx - 1, pos);
    }

    protected SearchReader createReader(byte[] pageData, String[] tokens, int pageNumber, int options) {
        return new SearchReader(pageData, tokens, pageNumber, options, output);
    }

    protected byte[] buildResult(int pageIdx, long pageOffset) {
        output.writeCompressedInt(51);
        int sizePos = output.size();
        output.writeCompressedInt(pageIdx);
        output.writeLong(pageOffset);
        output.insertLengthPrefix(sizePos, output.size() - sizePos);
        writeChecksum(output);
        return output.toByteArray();
    }

    static void writeChecksum(PackedOutputStream output) {
        // The reserved slot at byte 4 gets the final array length, counting the four checksum
        // bytes still to come; with 100 bytes so far it stores 104. It must be patched before the
        // checksum is taken, because the checksum covers it.
        output.patchInt(output.size() + 4, 4);
        Adler32 checksum = new Adler32();
        checksum.update(output.getBuffer(), 0, output.size());
        output.writeInt((int) checksum.getValue());
    }

    private static void writeHeader(PackedOutputStream output) {
        output.write(HEADER);
        output.reserveInt();
    }
}

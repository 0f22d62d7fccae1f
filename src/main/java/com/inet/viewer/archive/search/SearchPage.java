package com.inet.viewer.archive.search;

import com.inet.viewer.ViewerException;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Searches the text of one page and writes the hits to the response.
 */
public final class SearchPage extends RecordReader {

    private final ByteWriter response;

    // The gotten words as string
    private final String[] words;
    /**
     * Index of the next query word to match; it carries over between segments, so a phrase can
     * span several segments.
     */
    private int i;

    private ArrayList ids = new ArrayList();

    private ArrayList temp = new ArrayList();

    private SearchHit[] segments;

    private long docId = 0L;

    private ArrayList list = new ArrayList();
    private ArrayList offsets = new ArrayList();
    private final int page;
    private final boolean caseSensitive;
    private final boolean rx;
    private int count;

    private final Hashtable matrices = new Hashtable();
    private AffineTransform transform;
    /**
     * Key of the current matrix; key 0 is the identity matrix put in by the constructor.
     */
    private Integer matrixId = new Integer(0);
    private int start;
    private int height;

    /**
     * Creates a text extractor
     * @param buffer the buffer of bytes
     * @param size available data in the byte
     * @param query The query words
     * @param page the page number
     * @param flags flags for query
     * @param response the ByteWriter
     */
    SearchPage(byte[] buffer, int size, String[] query, int page, int flags, ByteWriter response) {
        super(buffer, size);
        this.words = query;
        this.page = page;
        caseSensitive = (flags & 2) == 2;
        rx = (flags & 4) == 4;
        this.response = response;
        transform = AffineTransform.getTranslateInstance(0, 0);
        matrices.put(new Integer(0), transform);
    }

    /**
     * Return the match count
     *
     * @return the match count
     */
    final int getMatchCount() {
        return count;
    }

    final void matchWords() throws ViewerException {

        readTokens();
        // temp is only needed while parsing; later records must not add segments.
        segments = new SearchHit[temp.size()];
        temp.toArray(segments);
        temp = null;

        // now i have all segments saved with the useful glyphs per segment
        // now sort the segments by y positions !
        Arrays.sort(segments, new HitComparator());

        for (int k = 0; k < segments.length; k++) {
            splitWords(segments[k]);
        }

        for (int k = 0; k < segments.length; k++) {
            for (int pos = segments[k].firstWord; pos < segments[k].lastWord; pos++) {
                // On a broken or finished match, scanning restarts in the segment where the match
                // began, and those segments lose their hit offsets so they can match again.
                if (matchWord(pos, segments[k], k)) {
                    // restart behind the first word of the broken match
                    for (int i = start; i <= k; i++) {
                        segments[i].wordIndex = -1;
                    }
                    k = start;
                    pos = segments[k].startChar;
                }
            }

        }
    }

    /**
     * Returns the time stamp
     * @return the time stamp
     */
    final long getTimeStamp() {
        return docId;
    }

    final void handleRecord(int recordType) throws ViewerException {
        switch (recordType) {
            // Only the time stamp is needed; the eight compact ints in front of it are skipped.
            case 6:
                // skip the values in front of the time stamp
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();

                docId = reader.read8ByteLong();

                break;

            // Resource entries each carry their own length, so after reading the id the reader
            // jumps to pos + strlen, whatever else the entry holds.
            case 10:
                while (reader.getPosition() < getRecordEnd()) {
                    reader.readCompactInt();
                    int strlen = reader.readCompactInt();
                    int pos = reader.getPosition();

                    //resource string
                    reader.readString();
                    reader.readCompactInt();
                    int id = reader.readCompactInt();

                    ids.add(new Integer(id));

                    reader.setPosition(pos + strlen);
                }
                break;

            case 16:
                // Looks up the value through the id list built from record 10, by list index, not
                // by id.
                height = ((Integer)ids.get(reader.readCompactInt())).intValue();
                break;
            case 31:
                int x = reader.readCompactInt();
                int y = reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                reader.readCompactInt();
                String glyphsAsText = reader.readString();
                SearchHit glyphSegment = new SearchHit();
                glyphSegment.text = glyphsAsText;
                glyphSegment.height = height;
                Point dp = new Point(x, y);
                // Text positions are mapped through the current matrix so segments from different
                // transforms sort in one coordinate space.
                transform.transform(dp, dp);
                glyphSegment.x = dp.x;
                glyphSegment.y = dp.y;
                glyphSegment.wordIndex = -1;
                temp.add(glyphSegment);

                break;

            case 100: {
                int docId = reader.readCompactInt();
                matrixId = new Integer(docId);
                // A new matrix starts as a copy of the current one, so later changes to it leave
                // the parent unchanged.
                transform = (AffineTransform)transform.clone();
                matrices.put(matrixId, transform);
                break;
            }

            case 101: {
                matrices.remove(matrixId);
                setTransformKey(0);
                break;
            }
            case 102:
                int matrixKey = reader.readCompactInt();
                setTransformKey(matrixKey);
                break;

            case 103:
                transform(readTransform());
                break;

            case 104:
                transform = readTransform();
                matrices.put(matrixId, transform);
                break;

        }
    }

    /**
     * set a transformation matrix
     * @param matrixId the matrix id
     */
    private void setTransformKey(int matrixId) {
        this.matrixId = new Integer(matrixId);
        // An unknown key gives a null transform, and the next text record will then fail.
        transform = (AffineTransform)matrices.get(this.matrixId);
    }


    /**
     * Transform the current transformation matrix
     * @param transform the AffineTransform
     */
    private void transform(AffineTransform transform) {
        this.transform.concatenate(transform);
    }

    /**
     * Words of all segments go into one shared list; firstWord and lastWord are this segment's
     * range, and offsets holds each word's end position in hit.text.
     */
    private final void splitWords(SearchHit hit) {
        hit.firstWord = list.size();
        QueryTokenizer table = new QueryTokenizer(hit.text);
        String word = table.nextToken();
        while (word != null) {
            list.add(word);
            offsets.add(new Integer(table.getCurrentPos()));
            word = table.nextToken();
        }
        hit.lastWord = list.size();
    }

    /**
     * Called once per word in reading order. Returns true when a partial match ended or a full
     * match was written, so the caller must restart; false while matching continues or nothing
     * matched.
     */
    private final boolean matchWord(int position, SearchHit hit, int pos) {
        String word = (String)list.get(position);
        if (matchesPattern(word, words[i])) {
            if (i == 0) {
                start = pos;
            }
            i++;
            final int endPos = ((Integer)offsets.get(position)).intValue();
            if (hit.wordIndex == -1) {
                hit.startChar = position;
                // Start offset in hit.text is the token end minus its length; the end offset uses
                // the trimmed length so trailing blanks are not highlighted.
                hit.wordIndex = endPos - word.length();
            }
            hit.endChar = endPos - word.length() + word.trim().length();
            hit.endWord = position;

            if (i < words.length) {
                return false;
            }
            emitHit(start, pos);
        }

        if (i > 0) {
            i = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * firstWord and lastWord are segment indexes here, not word indexes. Writes a type-50 record:
     * page, context before, the hit text, up to about 20 chars after it, then offsets and position
     * of each segment involved.
     */
    private final void emitHit(int firstWord, int lastWord) {
        count++;

        // collect the text of the hit with its context
        StringBuffer contextBefore = new StringBuffer();
        StringBuffer highLightedText = new StringBuffer();
        StringBuffer contextAfter = new StringBuffer();

        int highlightedWords = 0;
        // find the words of the search hit and the context after it
        for (int k = firstWord; k <= lastWord; k++) {
            SearchHit hit = segments[k];
            // Segments without words are skipped, and highlightedWords counts only the ones
            // written below.
            if (hit.firstWord < hit.lastWord) {
                highlightedWords++;

                // a space between the text of the segments
                if (highLightedText.length() > 0) {
                    highLightedText.append(' ');
                }
                highLightedText.append(hit.text.substring(hit.wordIndex, hit.endChar));

                // if the segment is first then find the word before the results ^
                // but only for the first segment of search
                if (k == firstWord) {
                    if (hit.startChar > 0) {
                        contextBefore.append((String)list.get(hit.startChar - 1));
                    }
                }
                // if the segment is last then find the word after the results ^
                if (k == lastWord) {
                    int i = hit.endWord + 1;
                    while (contextAfter.length() < 20 && i < list.size()) {
                        // Context can run into the following segments; the segment is swapped when
                        // i passes its last word.
                        if (hit.lastWord <= i) {
                            if (contextAfter.length() > 0) {
                                contextAfter.append(' ');
                            }
                            hit = segments[k++];
                        }
                        contextAfter.append((String)list.get(i));
                        i++;
                    }

                }
            }
        }

        response.writeCompactInt(50);
        int carcPos = response.size();
        response.writeCompactInt(page);
        response.writeString(contextBefore);
        response.writeString(highLightedText.toString());
        response.writeString(contextAfter);
        response.writeCompactInt(highlightedWords);
        for (int k = firstWord; k <= lastWord; k++) {
            SearchHit hit = segments[k];
            if (hit.firstWord < hit.lastWord) {
                response.writeCompactInt(hit.wordIndex);
                response.writeCompactInt(hit.endChar);
                response.writeCompactInt(hit.x);
                response.writeCompactInt(hit.y);
            }
        }
        // insert length prefix
        response.insertLengthPrefix(carcPos, response.size() - carcPos);
    }

    /**
     * Test whether a word is matching a pattern
     *
     * @param text the text
     * @param word the word
     * @return true if matching
     */
    private final boolean matchesPattern(String text, String word) {
        // Words are trimmed and, when not case sensitive, upper-cased to match the query, which
        // was upper-cased in SearchHandler.
        text = text.trim();
        if (!caseSensitive) {
            text = text.toUpperCase();
        }
        if (rx) {
            // A second try without trailing punctuation lets "end." match "end".
            return Pattern.matches(word, text) || Pattern.matches(word, stripTrailingPunctuation(text));
        }
        return wildcardMatch(text, word).booleanValue() || wildcardMatch(stripTrailingPunctuation(text), word).booleanValue();
    }

    /**
     * Remove to the end all non alphanumeric characters
     * @param text the text to check
     * @return the stripped text
     */
    private final String stripTrailingPunctuation(String text) {
        int len = text.length();
        // Strips every trailing non-letter-or-digit; an all-punctuation word becomes empty.
        while (len > 0) {
            if (Character.isLetterOrDigit(text.charAt(len - 1))) {
                break;
            }
            len--;
        }
        return text.substring(0, len);
    }

    /**
     * Reads a transformation matrix of six doubles
     * @return the AffineTransform
     */
    private AffineTransform readTransform() {
        return new AffineTransform(readDouble(), readDouble(), readDouble(), readDouble(), readDouble(), readDouble());
    }

    private double readDouble() {
        return Double.longBitsToDouble(reader.read8ByteLong());
    }

    /**
     * '*' matches any run of characters, '?' exactly one. An empty pattern never matches, even
     * empty text.
     */
    static Boolean wildcardMatch(String text, String wildcardText) {
        if (wildcardText.length() == 0) {
            return Boolean.FALSE;
        }

        char[] chars = text.toCharArray();
        char[] wchars = wildcardText.toCharArray();

        int reloadMarker, i = 0, t = 0;
        boolean isDF = false;
        outer:
        while (wchars.length > i && chars.length > t) {
            switch (wchars[i++]) {
                case '*':
                    isDF = true;
                    break;
                case '?':
                    t++;
                    break;
                default:
                    if (isDF) {
                        while (t < chars.length && chars[t] != wchars[i - 1]) {
                            t++;
                        }
                        if (t >= chars.length) {
                            return Boolean.FALSE;
                        }
                        // Remembers the first literal after the '*' so that on a mismatch the
                        // search goes on from the next text position.
                        reloadMarker = i - 1;
                        t++;
                        while (wchars.length > i && chars.length > t) {
                            final char c = wchars[i++];
                            if (chars[t] == c) {
                                t++;
                                continue;
                            }
                            if (c == '*' || c == '?') {
                                i--;
                                break;
                            }
                            // mismatch: search the character after the wildcard again
                            i = reloadMarker;
                            continue outer;
                        }
                        if (wchars.length == i && chars.length > t) {
                            // text is left over: let the '*' take one more character and search again
                            t = t - (i - reloadMarker) + 1;
                            i = reloadMarker;
                            continue outer;
                        }
                        isDF = false;
                    } else {
                        if (chars[t++] != wchars[i - 1]) {
                            return Boolean.FALSE;
                        }
                    }
            }
        }

        // Leftover pattern may only be '*'s; "ab*" matches "ab".
        while (wchars.length > i) {
            if (wchars[i] != '*') {
                return Boolean.FALSE;
            }
            i++;
        }
        // Leftover text is allowed only after a pending '*'.
        if (chars.length > t && !isDF) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Splits a text into words
     */
    public static class QueryTokenizer {

        private final char[] chars;
        private int pos;

        /**
         * word splitter
         * @param string the word/text to split
         */
        QueryTokenizer(String string) {
            chars = string.toCharArray();
        }

        /**
         * Get the next word/token
         * @return the next word/token or null
         */
        String nextToken() {
            // A token is a run of letters, digits, '*' or '?' plus any punctuation touching it,
            // and the blanks after it. Leading blanks are skipped, and punctuation after the
            // blanks starts the next token.
            int mark = pos;
            boolean charMin = false, charMax = false;
            char last;
            while (pos < chars.length) {
                last = chars[pos];
                if (Character.isLetterOrDigit(last) || last == '*' || last == '?') {
                    if (charMin) {
                        break;
                    }
                } else if (last == ' ') {
                    if (pos > mark) {
                        charMin = true;
                        charMax = true;
                    } else {
                        mark++;
                    }
                } else {
                    if (charMax) {
                        break;
                    }
                    charMin = true;
                }
                pos++;
            }
            if (mark < pos) {
                return new String(chars, mark, pos - mark);
            } else {
                return null;
            }
        }

        /**
         * The current position
         * @return the position
         */
        int getCurrentPos() {
            return pos;
        }
    }

    /**
     * Internal struct of information about every token
     */
    static class SearchHit {
        int x; // left position
        int y; // top position

        String text;
        int firstWord; // index of the first word in the word list
        int lastWord; // index behind the last word in the word list
        int startChar; // index of the first matched word in the word list
        int endChar; // end offset of the match in text
        int endWord; // index of the last matched word in the word list
        int wordIndex; // start offset of the match in text, -1 if there is none

        // tolerance for lines when sorting
        int height;
    }

    static class HitComparator implements Comparator {

        /**
         * Segments whose y differ by no more than a quarter of the summed heights count as one
         * line and are ordered by x. This is not transitive, so the sort order of uneven lines may
         * vary.
         */
        public int compare(Object obj1, Object obj2) {
            SearchHit segment1 = (SearchHit)obj1, segment2 = (SearchHit)obj2;
            final int fuzz = (segment1.height + segment2.height) / 4;
            if (segment1.y < segment2.y - fuzz) {
                return -1;
            }
            if (segment1.y > segment2.y + fuzz) {
                return 1;
            }
            if (segment1.x < segment2.x) {
                return -1;
            }
            if (segment1.x > segment2.x) {
                return 1;
            }
            return 0;
        }

    }

}

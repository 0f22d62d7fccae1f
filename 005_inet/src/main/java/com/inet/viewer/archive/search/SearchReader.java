/*
 * Finds the search phrase on one page and writes one match record per hit into the
 * PackedOutputStream it was given. process parses the page data, and handleBlock turns text blocks
 * into TextSpans, placed through affine transforms kept by id and sized from the font table; the
 * spans are then sorted by line and x. In word mode the spans are split into one page-wide word
 * list that matchWord walks token by token, rewinding after every attempt. In regex mode the span
 * texts are joined and searched as one string. emitMatch writes the page, the context text and
 * each touched span's highlight and position.
 */
package com.inet.viewer.archive.search;

import com.inet.annotations.InternalApi;
import com.inet.viewer.ViewerException;
import com.inet.viewer.ResponseTask;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@InternalApi
public class SearchReader extends ResponseTask {
    /**
     * Sizes from the font table in entry order. Block 16 selects one by index, and an index past
     * the end throws from ArrayList.get.
     */
    private ArrayList<Integer> fontSizes = new ArrayList();
    private ArrayList<TextSpan> spans = new ArrayList();
    private TextSpan[] sortedSpans;
    private long pageOffset;
    /**
     * words and wordPositions are parallel and page-wide: entry i holds a token and the offset
     * just past it in its own span's text. Each span's wordStart..wordEnd range indexes into them.
     */
    private ArrayList words = new ArrayList();
    private ArrayList wordPositions = new ArrayList();
    private final int page;
    private final boolean caseSensitive;
    private final boolean regexMode;
    private int matchCount;
    private final String[] phraseTokens;
    private int matchedTokens;
    private final PackedOutputStream output;

    /**
     * Id 0 starts as the identity. currentTransform is the very object stored under
     * currentTransformId, so edits that block 103 makes in place stay with that id.
     */
    private final Hashtable<Integer, AffineTransform> transformsById = new Hashtable<>();
    private AffineTransform currentTransform;
    private Integer currentTransformId = new Integer(0);
    private int firstSpanIndex;
    private int currentFontSize;

    public SearchReader(byte[] data, String[] phraseTokens, int page, int options, PackedOutputStream output) {
        this.data = data;
        this.phraseTokens = phraseTokens;
        this.page = page;
        this.caseSensitive = (options & 2) == 2;
        this.regexMode = (options & 4) == 4;
        this.output = output;
        this.currentTransform = AffineTransform.getTranslateInstance(0, 0);
        this.transformsById.put(new Integer(0), this.currentTransform);
    }

    protected int getMatchCount() {
        return this.matchCount;
    }

    protected void process() throws ViewerException {
        this.parseResponse();
        this.sortedSpans = new TextSpan[this.spans.size()];
        this.spans.toArray(this.sortedSpans);
        this.spans = null;
        // Words are collected only after sorting, so word indexes follow line-then-x order and a
        // phrase can run from one span into the next.
        sortSpans(this.sortedSpans, new PositionComparator());
        if (this.regexMode) {
            this.highlightRegex();
        } else {
            int spanIdx;

            // Every span's words are collected before matching starts, because matchWord and the
            // trailing context in emitMatch read words from later spans.
            for (spanIdx = 0; spanIdx < this.sortedSpans.length; ++spanIdx) {
                this.collectWords(this.sortedSpans[spanIdx]);
            }

            for (spanIdx = 0; spanIdx < this.sortedSpans.length; ++spanIdx) {
                TextSpan span = this.sortedSpans[spanIdx];

                for (int wordIdx = span.wordStart; wordIdx < span.wordEnd; ++wordIdx) {
                    if (this.matchWord(wordIdx, span, spanIdx)) {
                        // An attempt has ended, hit or miss: clear the highlights it set and
                        // resume after its first word, since the loop's ++wordIdx steps past
                        // matchWordIndex. With tokens BIG and CAT, the words "BIG BIG CAT" fail at
                        // the second BIG, restart there and then match the last two words.
                        for (int idx = this.firstSpanIndex; idx <= spanIdx; ++idx) {
                            this.sortedSpans[idx].highlightStart = -1;
                        }

                        spanIdx = this.firstSpanIndex;
                        span = this.sortedSpans[spanIdx];
                        wordIdx = span.matchWordIndex;
                    }
                }
            }
        }

    }

    /**
     * Joins the span texts with no separator and keeps each span's [start, end) range in the
     * joined text, so a regex can match across span borders. Words are collected only so emitMatch
     * can tell which spans hold any.
     */
    private void highlightRegex() throws ViewerException {
        Map spanBounds = new HashMap();
        StringBuilder allText = new StringBuilder();
        int offset = 0;

        int spanIdx;

        for (spanIdx = 0; spanIdx < this.sortedSpans.length; ++spanIdx) {
            TextSpan span = this.sortedSpans[spanIdx];
            this.collectWords(span);
            allText.append(span.text);
            spanBounds.put(span, new int[]{offset, offset + span.text.length()});
            offset += span.text.length();
        }

        Matcher matcher = Pattern.compile(this.phraseTokens[0]).matcher(allText);

        while (matcher.find()) {
            this.firstSpanIndex = -1;
            spanIdx = 0;
            int lastSpanIndex = -1;

            for (TextSpan span : this.sortedSpans) {
                int[] bounds = (int[]) spanBounds.get(span);
                // A span is touched when it holds the match start, holds the match end or lies
                // inside the match. For "ab" at [0,2), "cd" at [2,4) and a match from 1 to 3, "ab"
                // gets highlight 1..2 and "cd" gets 0..1 after clamping.
                if (bounds[1] >= matcher.start() && bounds[0] <= matcher.start()
                        || bounds[1] >= matcher.end() && bounds[0] <= matcher.end()
                        || bounds[1] <= matcher.end() && bounds[0] >= matcher.start()) {
                    span.highlightStart = matcher.start() - bounds[0];
                    if (span.highlightStart < 0) {
                        span.highlightStart = 0;
                    }

                    span.highlightEnd = matcher.end() - bounds[0];
                    if (span.highlightEnd > span.text.length()) {
                        span.highlightEnd = span.text.length();
                    }

                    if (this.firstSpanIndex < 0) {
                        this.firstSpanIndex = spanIdx;
                    }

                    lastSpanIndex = spanIdx;
                }

                ++spanIdx;
            }

            this.emitMatch(this.firstSpanIndex, lastSpanIndex);
        }

    }

    final long getPageOffset() {
        return this.pageOffset;
    }

    /**
     * Handles one parsed block by its type; unknown types are ignored, and the method returns true
     * in every case.
     */
    @Override
    protected boolean handleBlock(int type) throws ViewerException {
        switch (type) {
            case 6:
                this.readVarInt();
                this.readVarInt();
                this.readVarInt();
                this.readVarInt();
                this.readVarInt();
                this.readVarInt();
                this.readVarInt();
                this.readVarInt();
                this.pageOffset = this.readLong();
                break;
            case 10:
                // font table: each entry carries its own length, only the size is kept
                while (this.pos < this.blockStart + this.blockSize) {
                    this.readVarInt();
                    int entryLength = this.readVarInt();
                    int entryStart = this.pos;
                    this.readString();
                    this.readVarInt();
                    int size = this.readVarInt();
                    this.fontSizes.add(new Integer(size));
                    // Jumping to entryStart + entryLength passes over whatever the entry holds
                    // after the size.
                    this.pos = entryStart + entryLength;
                }
                break;
            case 16:
                this.currentFontSize = this.fontSizes.get(this.readVarInt()).intValue();
                break;
            case 31:
                int x = this.readCoordinate();
                int y = this.readCoordinate();
                this.readVarInt();
                this.readVarInt();
                this.readCoordinate();
                this.readCoordinate();
                String text = this.readString();
                TextSpan ts = new TextSpan();
                ts.text = text;
                ts.fontSize = this.currentFontSize;
                Point t = new Point(x, y);
                // Point stores the transformed position rounded to the nearest integer.
                this.currentTransform.transform(t, t);
                ts.x = t.x;
                ts.y = t.y;
                // -1 means no highlight yet; matchWord uses it to spot the first matched word in a
                // span.
                ts.highlightStart = -1;
                this.spans.add(ts);
                break;
            case 100:
                int id = this.readVarInt();
                this.currentTransformId = new Integer(id);
                // Block 100 opens an id that holds a copy of the current transform, so changes
                // made under the new id leave the previous id's entry as it was.
                this.currentTransform = (AffineTransform) this.currentTransform.clone();
                this.transformsById.put(this.currentTransformId, this.currentTransform);
                break;
            case 101:
                this.transformsById.remove(this.currentTransformId);
                this.selectTransform(0);
                break;
            case 102:
                this.selectTransform(this.readVarInt());
                break;
            case 103:
                // concatenate makes the read matrix act on points before the existing one.
                this.transform(this.readAffineTransform());
                break;
            case 104:
                this.currentTransform = this.readAffineTransform();
                this.transformsById.put(this.currentTransformId, this.currentTransform);
                break;
            case 110:
                float x2 = this.readFloat();
                float y2 = this.readFloat();
                this.readFloat();
                String text2 = this.readString();
                TextSpan ts2 = new TextSpan();
                ts2.text = text2;
                ts2.fontSize = this.currentFontSize;
                Point2D t2 = new Point2D.Float(x2, y2);
                this.currentTransform.transform(t2, t2);
                // Unlike block 31, these casts truncate toward zero instead of rounding.
                ts2.x = (int) t2.getX();
                ts2.y = (int) t2.getY();
                ts2.highlightStart = -1;
                this.spans.add(ts2);
        }

        return true;
    }

    private void selectTransform(int id) {
        this.currentTransformId = new Integer(id);
        this.currentTransform = this.transformsById.get(this.currentTransformId);
    }

    private void transform(AffineTransform transform) {
        this.currentTransform.concatenate(transform);
    }

    private final void collectWords(TextSpan span) {
        // Tokens keep the spaces and punctuation that follow them, which is why matchToken trims
        // before comparing.
        span.wordStart = this.words.size();
        PhraseTokenizer tokenizer = new PhraseTokenizer(span.text);

        for (String word = tokenizer.nextToken(); word != null; word = tokenizer.nextToken()) {
            this.words.add(word);
            this.wordPositions.add(new Integer(tokenizer.getTokenEnd()));
        }

        span.wordEnd = this.words.size();
    }

    /**
     * Tests one word against the next phrase token. A hit extends the span's highlight and returns
     * false so scanning goes on, unless it completes the phrase, in which case the match is
     * emitted. The method returns true whenever an attempt with at least one matched token ends,
     * hit or miss, so process rewinds. A miss on the first token returns false.
     */
    private final boolean matchWord(int wordIndex, TextSpan span, int spanIndex) {
        String word = (String) this.words.get(wordIndex);
        if (matchToken(word, this.phraseTokens[this.matchedTokens])) {
            if (this.matchedTokens == 0) {
                this.firstSpanIndex = spanIndex;
            }

            ++this.matchedTokens;
            int wordPos = (Integer) this.wordPositions.get(wordIndex);
            if (span.highlightStart == -1) {
                span.matchWordIndex = wordIndex;
                span.highlightStart = wordPos - word.length();
            }

            // The end uses the trimmed length, so trailing spaces stay unhighlighted: "cat, "
            // ending at offset 15 gives highlight 10..14, with the comma included.
            span.highlightEnd = wordPos - word.length() + word.trim().length();
            span.lastWordIndex = wordIndex;
            if (this.matchedTokens < this.phraseTokens.length) {
                return false;
            }

            this.emitMatch(this.firstSpanIndex, spanIndex);
        }

        if (this.matchedTokens > 0) {
            this.matchedTokens = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the match and writes its record for spans spanStart..spanEnd. The same test leaves
     * spans without words out of both the count and the entry list, so the count equals the number
     * of entries that follow.
     */
    private final void emitMatch(int spanStart, int spanEnd) {
        ++this.matchCount;
        StringBuffer textBefore = new StringBuffer();
        StringBuffer textMatch = new StringBuffer();
        StringBuffer textAfter = new StringBuffer();
        int matchesCount = 0;

        for (int spanIdx = spanStart; spanIdx <= spanEnd; ++spanIdx) {
            TextSpan span = this.sortedSpans[spanIdx];
            if (span.wordStart < span.wordEnd) {
                ++matchesCount;
                if (this.regexMode) {
                    // In regex mode the context is raw text: all of the first span before the
                    // highlight, and at most 20 characters after it in the last span.
                    textMatch.append(span.text.substring(span.highlightStart, span.highlightEnd));
                    if (spanIdx == spanStart && span.highlightStart > 0) {
                        textBefore.append(span.text.substring(0, span.highlightStart));
                    }

                    if (spanIdx == spanEnd && span.highlightEnd < span.text.length()) {
                        String trailing = span.text.substring(span.highlightEnd, span.text.length());
                        if (trailing.length() > 20) {
                            trailing = trailing.substring(0, 20);
                        }

                        textAfter.append(trailing);
                    }
                } else {
                    // In word mode, parts from different spans are joined with one space, because
                    // span texts carry none between them.
                    if (textMatch.length() > 0) {
                        textMatch.append(' ');
                    }

                    textMatch.append(span.text.substring(span.highlightStart, span.highlightEnd));
                    // The context before is the single word ahead of the first matched word, which
                    // may come from an earlier span; word 0 has none.
                    if (spanIdx == spanStart && span.matchWordIndex > 0) {
                        textBefore.append((String) this.words.get(span.matchWordIndex - 1));
                    }

                    if (spanIdx == spanEnd) {
                        int afterIdx = span.lastWordIndex + 1;

                        // Words are added until the context reaches 20 characters or the page's
                        // words run out, so it can pass 20 and can take words from later spans.
                        while (textAfter.length() < 20 && afterIdx < this.words.size()) {
                            if (span.wordEnd <= afterIdx) {
                                if (textAfter.length() > 0) {
                                    textAfter.append(' ');
                                }

                                span = this.sortedSpans[spanIdx++];
                            }

                            textAfter.append((String) this.words.get(afterIdx));
                            ++afterIdx;
                        }
                    }
                }
            }
        }

        // Record layout: tag 50, body length, page, the before, match and after strings, span
        // count, then start, end, x and y for each span. The length is inserted right after the
        // tag once the body is complete.
        this.output.writeCompressedInt(50);
        int sizeAt = this.output.size();
        this.output.writeCompressedInt(this.page);
        this.output.writeString(textBefore);
        this.output.writeString(textMatch.toString());
        this.output.writeString(textAfter);
        this.output.writeCompressedInt(matchesCount);

        for (int spanIdx = spanStart; spanIdx <= spanEnd; ++spanIdx) {
            TextSpan span = this.sortedSpans[spanIdx];
            if (span.wordStart < span.wordEnd) {
                this.output.writeCompressedInt(span.highlightStart);
                this.output.writeCompressedInt(span.highlightEnd);
                this.output.writeCompressedInt(span.x);
                this.output.writeCompressedInt(span.y);
            }
        }

        this.output.insertLengthPrefix(sizeAt, this.output.size() - sizeAt);
    }

    /**
     * For a case-insensitive search SearchHandler has already upper-cased the phrase tokens, so
     * only the word is upper-cased here. Each word is tried as it is and again with trailing
     * punctuation removed, so the whole-word token "CAT" matches "CAT.".
     */
    protected boolean matchToken(String test, String pattern) {
        test = test.trim();
        if (!this.caseSensitive) {
            test = test.toUpperCase();
        }

        if (this.regexMode) {
            return Pattern.matches(pattern, test) || Pattern.matches(pattern, this.stripTrailingPunctuation(test));
        } else {
            return wildcardMatch(test, pattern) || wildcardMatch(this.stripTrailingPunctuation(test), pattern);
        }
    }

    private final String stripTrailingPunctuation(String test) {
        int end;

        for (end = test.length(); end > 0 && !Character.isLetterOrDigit(test.charAt(end - 1)); --end) {
            ;
        }

        return test.substring(0, end);
    }

    // matches text against a pattern with '*' (any sequence) and '?' (any single character)
    private static Boolean wildcardMatch(String test, String pattern) {
        // An empty pattern never matches. p and t walk the pattern and the text; star marks a
        // pending '*' that may absorb text before the next literal.
        if (pattern.length() == 0) {
            return Boolean.FALSE;
        } else {
            char[] ts = test.toCharArray();
            char[] ps = pattern.toCharArray();
            int p = 0;
            int t = 0;
            boolean star = false;

            scan:
            while (ps.length > p && ts.length > t) {
                char pc = ps[p++];
                switch (pc) {
                    case '*':
                        star = true;
                        continue;
                    case '?':
                        ++t;
                        continue;
                    default:
                        // After a '*', t jumps to the next occurrence of this literal, and the
                        // literals after it are matched in step. A literal mismatch sends p back
                        // to this literal to find a later occurrence, with t staying where the
                        // mismatch was.
                        if (star) {
                            while (t < ts.length && ts[t] != pc) {
                                ++t;
                            }

                            if (t >= ts.length) {
                                return Boolean.FALSE;
                            }

                            int retryPos = p - 1;
                            ++t;

                            while (ps.length > p && ts.length > t) {
                                char next = ps[p++];
                                if (ts[t] == next) {
                                    ++t;
                                    continue;
                                }

                                if (next != '*' && next != '?') {
                                    p = retryPos;
                                    continue scan;
                                }

                                --p;
                                break;
                            }

                            // Example: "*BIG" on "BIGGEST" matches at 0 with text left over,
                            // retries from index 1, finds no other B and fails. So a leading '*'
                            // only fits words that end with the rest of the pattern.
                            if (ps.length == p && ts.length > t) {
                                // text is left over: let the '*' take one more character and search again
                                t = t - (p - retryPos) + 1;
                                p = retryPos;
                                continue scan;
                            }

                            star = false;
                            continue;
                        }

                        if (ts[t] != pc) {
                            return Boolean.FALSE;
                        }

                        ++t;
                        continue;
                }
            }

            while (ps.length > p) {
                if (ps[p++] != '*') {
                    return Boolean.FALSE;
                }
            }

            // Leftover text is allowed only after a trailing '*' that is still pending.
            if (ts.length > t && !star) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }
    }

    // insertion sort, which tolerates the line tolerance of PositionComparator not being transitive
    private static void sortSpans(TextSpan[] spans, Comparator comparator) {
        // Elements move left only past strictly greater ones, so spans that compare equal keep
        // their block order.
        for (int i = 1; i < spans.length; ++i) {
            TextSpan span = spans[i];
            int j = i - 1;
            while (j >= 0 && comparator.compare(spans[j], span) > 0) {
                spans[j + 1] = spans[j];
                --j;
            }
            spans[j + 1] = span;
        }
    }

    /**
     * One run of page text with its transformed position. wordStart..wordEnd index the page-wide
     * word list, and matchWordIndex and lastWordIndex are its first and last matched words.
     * highlightStart..highlightEnd are character offsets into text, with highlightStart -1 meaning
     * none.
     */
    static class TextSpan {
        private String text;
        private int fontSize;
        private int x;
        private int y;
        private int wordStart;
        private int wordEnd;
        private int matchWordIndex;
        private int lastWordIndex;
        private int highlightStart;
        private int highlightEnd;
    }

    static class PositionComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            SearchReader.TextSpan a = (SearchReader.TextSpan) o1;
            SearchReader.TextSpan b = (SearchReader.TextSpan) o2;
            // Spans whose y values differ by at most a quarter of their summed font sizes share a
            // line and are ordered by x. Two 12-point spans at y 100 and 104 share one (tolerance
            // 6); at 100 and 107 they do not.
            int lineJitter = (a.fontSize + b.fontSize) / 4;
            if (a.y < b.y - lineJitter) {
                return -1;
            } else if (a.y > b.y + lineJitter) {
                return 1;
            } else if (a.x < b.x) {
                return -1;
            } else {
                return a.x > b.x ? 1 : 0;
            }
        }
    }

    /**
     * Cuts text at each letter, digit, '*' or '?' that follows a space or punctuation mark, so
     * each token keeps the separators after it; punctuation that follows a space is cut off to
     * open the next token. "Hello, world" gives "Hello, " and "world". Leading spaces are skipped,
     * and null marks the end.
     */
    public static class PhraseTokenizer {
        private final char[] chars;
        private int pos;

        public PhraseTokenizer(String text) {
            this.chars = text.toCharArray();
        }

        public String nextToken() {
            int start = this.pos;
            boolean isWord = false;
            boolean isSpaced = false;

            while (this.pos < this.chars.length) {
                char c = this.chars[this.pos];
                if (Character.isLetterOrDigit(c) || c == 42 || c == 63) {
                    if (isWord) {
                        break;
                    }
                } else if (c == 32) {
                    if (this.pos > start) {
                        isWord = true;
                        isSpaced = true;
                    } else {
                        ++start;
                    }
                } else {
                    if (isSpaced) {
                        return new String(this.chars, start, this.pos - start);
                    }

                    isWord = true;
                }

                ++this.pos;
            }

            return start < this.pos ? new String(this.chars, start, this.pos - start) : null;
        }

        // position just after the last returned token
        int getTokenEnd() {
            return this.pos;
        }
    }
}

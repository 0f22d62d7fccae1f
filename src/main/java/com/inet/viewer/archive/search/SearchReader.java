package com.inet.viewer.archive.search;

import com.inet.annotations.InternalApi;
import com.inet.viewer.ViewerException;
import com.inet.viewer.TokenData;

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

/**
 * This class reads the data of one page and searches the drawn text for the phrase tokens.
 */

@InternalApi
public class SearchReader extends TokenData {
    private final ByteBufferStream output;

    private final String[] phraseTokens;

    /**
     * Number of phrase tokens matched in a row so far; the next word is compared with
     * phraseTokens[matchedTokens].
     */
    private int matchedTokens;

    /** Values read with tag 10, indexed by id */
    private ArrayList<Integer> tokenIds = new ArrayList<Integer>();

    /** This text array contains all strings that were drawn on the page */
    private ArrayList<TextRun> textRuns = new ArrayList<TextRun>();

    /** This array contains the text runs order by position */
    private TextRun[] sortedRuns;

    private long timestamp;

    /**
     * Words of all runs in sorted order; the words of one run are the range wordStart to wordEnd.
     */
    private ArrayList words = new ArrayList();

    /**
     * For each entry of words, the offset in its run's text just after the word, including its
     * trailing spaces.
     */
    private ArrayList wordOffsets = new ArrayList();

    private final int page;

    private final boolean caseSensitive;

    private final boolean regex;

    private int searchCount;

    private final Hashtable<Integer, AffineTransform> transforms = new Hashtable<Integer, AffineTransform>();

    private AffineTransform currentTransform;

    /**
     * Starts at id 0, which the constructor maps to the identity transform.
     */
    private Integer currentTransformId = new Integer( 0 );

    /**
     * Index in sortedRuns of the run where the current match begins.
     */
    private int firstMatchIndex;

    private int currentPage;

    /**
     * Creates an instance.
     *
     * @param data  page data
     * @param phraseTokens the search tokens
     * @param page  page
     * @param searchFlags the search flags
     * @param output  stream where to write result found marks
     */
    public SearchReader( final byte[] data, final String[] phraseTokens, final int page,
                         final int searchFlags, final ByteBufferStream output ) {
        this.data = data;
        this.phraseTokens = phraseTokens;
        this.page = page;
        caseSensitive = ( searchFlags & 2 ) == 2;
        regex = ( searchFlags & 4 ) == 4;
        this.output = output;
        currentTransform = AffineTransform.getTranslateInstance( 0, 0 );
        transforms.put( new Integer( 0 ), currentTransform );
    }

    /**
     * @return         number of matches found on this page
     */
    protected int getSearchCount() {
        return searchCount;
    }

    /**
     * Search the page.
     *
     * @throws ViewerException
     */
    protected void search() throws ViewerException {
        readTokens();
        // Runs are sorted into reading order, top to bottom with a line tolerance and then left to
        // right, so a phrase can be matched across neighbouring runs.
        sortedRuns = new TextRun[textRuns.size()];
        textRuns.toArray( sortedRuns );
        textRuns = null; // Allow garbage collection
        sortRuns( sortedRuns, new PositionComparator() );

        // Find a match
        if( regex ) {
            searchRegex();
        } else {
            // All runs are tokenized first, so the word ranges of consecutive sorted runs follow
            // each other in the shared word list.
            for( int i = 0; i < sortedRuns.length; i++ ) {
                tokenizeRun( sortedRuns[i] );
            }
            for( int k = 0; k < sortedRuns.length; k++ ) {
                TextRun textRun = sortedRuns[k];
                int a = textRun.wordStart;
                while( a < textRun.wordEnd ) {
                    // After a finished or broken match the scan resumes at the word where that
                    // match began, and a++ moves one word past it, so overlapping matches are
                    // still found. Clearing matchStart lets the next attempt in that run record a
                    // new start.
                    if( matchWord( a, textRun, k ) ) {
                        for( int i = firstMatchIndex; i <= k; i++ ) {
                            sortedRuns[i].matchStart = -1;
                        }
                        k = firstMatchIndex;
                        textRun = sortedRuns[k];
                        a = textRun.matchWordIndex;
                    }
                    a++;
                }
            }
        }
    }

    /**
     * The texts of all runs are joined without separators and the pattern runs over the whole
     * string, so a match may span runs. Example: runs "Hello" at 0..5 and "World" at 5..10; a
     * match at 4..6 highlights 4..5 in the first run and 0..1 in the second.
     */
    private void searchRegex() throws ViewerException {
        Map map = new HashMap();
        StringBuilder text = new StringBuilder();
        int p = 0;
        for( int k = 0; k < sortedRuns.length; k++ ) {
            TextRun textRun = sortedRuns[k];
            // Tokenized as well because writeResult skips runs without words.
            tokenizeRun( textRun );
            text.append( textRun.text );
            map.put( textRun, new int[]{p, p + textRun.text.length()} );
            p += textRun.text.length();
        }
        String sourceText = text.toString();
        Matcher m = Pattern.compile( phraseTokens[0] ).matcher( sourceText );
        while( m.find() ) {
            // Reset for each match, so the first and last run are found anew.
            firstMatchIndex = -1;
            int lastIndex = -1;
            int a = 0;
            for( TextRun textRun : sortedRuns ) {
                int[] startEnd = ( int[] )map.get( textRun );
                // Selects runs that hold the match start, hold the match end, or lie wholly inside
                // the match. The offsets are then clipped to the run's text.
                if( startEnd[1] >= m.start() && startEnd[0] <= m.start() || //
                                startEnd[1] >= m.end() && startEnd[0] <= m.end() || //
                                startEnd[1] <= m.end() && startEnd[0] >= m.start() ) {
                    textRun.matchStart = m.start() - startEnd[0];
                    if( textRun.matchStart < 0 ) {
                        textRun.matchStart = 0;
                    }
                    textRun.matchEnd = m.end() - startEnd[0];
                    if( textRun.matchEnd > textRun.text.length() ) {
                        textRun.matchEnd = textRun.text.length();
                    }
                    if( firstMatchIndex < 0 ) {
                        firstMatchIndex = a;

                    }
                    lastIndex = a;
                }
                a++;
            }
            writeResult( firstMatchIndex, lastIndex );
        }
    }

    final long getTimestamp() {
        return timestamp;
    }

    /**
     * Insertion sort that tolerates a comparator whose line tolerance is not transitive.
     */
    private static void sortRuns( final TextRun[] runs, final Comparator comparator ) {
        for( int i = 1; i < runs.length; i++ ) {
            TextRun run = runs[i];
            int j = i - 1;
            while( j >= 0 && comparator.compare( runs[j], run ) > 0 ) {
                runs[j + 1] = runs[j];
                j--;
            }
            runs[j + 1] = run;
        }
    }

    /**
     * Load tags.
     *
     * @param tag  tag id
     * @return true if tag processing is to continue, false to stop processing
     * @throws ViewerException
     */
    @Override
    protected boolean load( final int tag ) throws ViewerException {
        switch( tag ) {
            case 6: {
                readInt();
                readInt();
                readInt();
                readInt();
                readInt();
                readInt();
                readInt();
                readInt();
                // Eight int fields are skipped; only the timestamp is kept.
                timestamp = read8ByteLong();
            }
                break;

            case 10: {
                // The condition uses the inherited oldOffset field; the local declared below
                // shadows it only within the loop body. Each entry states its length l, counted
                // from after that length field, and offset is set past the entry so unread fields
                // are skipped.
                while( offset < oldOffset + tokenSize ) {
                    readInt(); // Token id
                    int l = readInt();
                    int oldOffset = offset;
                    readString();
                    readInt();
                    int no = readInt();
                    // Tag 16 looks entries up by their position in this list.
                    tokenIds.add( new Integer( no ) );
                    offset = oldOffset + l;
                }
            }
                break;

            case 16: {
                int id = readInt();
                // An id beyond the entries read with tag 10 throws IndexOutOfBoundsException.
                currentPage = tokenIds.get( id ).intValue();
            }
                break;

            case 31: {
                int x = readTwip();
                int y = readTwip();
                readInt();
                readInt();
                readTwip();
                readTwip();

                String text = readString();
                TextRun textRun = new TextRun();
                textRun.text = text;
                textRun.page = currentPage;
                Point point = new Point( x, y );
                // Positions are stored after applying the current transform, so runs drawn under
                // different transforms sort in one coordinate space.
                currentTransform.transform( point, point );
                textRun.x = point.x;
                textRun.y = point.y;
                // -1 marks a run without a match start; matchWord relies on it.
                textRun.matchStart = -1;
                textRuns.add( textRun );
            }
                break;

            case 101: {
                // Drops the current entry and returns to transform 0.
                transforms.remove( currentTransformId );
                selectTransform( 0 );
            }
                break;
            case 100: {
                int pushId = readInt();
                currentTransformId = new Integer( pushId );
                // A copy, so later changes under the new id leave the previous transform intact.
                currentTransform = ( AffineTransform )currentTransform.clone();
                transforms.put( currentTransformId, currentTransform );
            }
                break;
            case 102: {
                int id = readInt();
                selectTransform( id );
            }
                break;
            case 103: {
                // concatenate applies the read transform to points before the current one.
                transform( readTransform() );
            }
                break;
            case 104: {
                currentTransform = readTransform();
                // Stored again under the current id, so selecting this id later returns the
                // replaced transform.
                transforms.put( currentTransformId, currentTransform );
            }
                break;
            case 110: {
                float x = readFloat();
                float y = readFloat();
                readFloat();
                String text = readString();
                TextRun textRun = new TextRun();
                textRun.text = text;
                textRun.page = currentPage;
                Point2D p2d = new Point2D.Float( x, y );
                currentTransform.transform( p2d, p2d );
                // Float coordinates are truncated toward zero after the transform.
                textRun.x = ( int )p2d.getX();
                textRun.y = ( int )p2d.getY();
                textRun.matchStart = -1;
                textRuns.add( textRun );
            }
                break;
            default:
                // Unhandled tag
        }
        // Reading never stops early.
        return true;
    }

    private void selectTransform( final int id ) {
        currentTransformId = new Integer( id );
        currentTransform = transforms.get( currentTransformId );
    }

    private void transform( final AffineTransform transform ) {
        currentTransform.concatenate( transform );
    }

    /**
     * Splits the string from a text run into single words and saves them with their end offset into the global word
     * list. The global word list consists of all words from all text runs on the current page.
     */
    private final void tokenizeRun( TextRun textRun ) {
        textRun.wordStart = words.size();
        Tokenizer tokenizer = new Tokenizer( textRun.text );
        String token = tokenizer.nextToken();
        while( token != null ) {
            words.add( token );
            // The tokenizer position is the end of the word in the run text, after any trailing
            // spaces.
            wordOffsets.add( new Integer( tokenizer.getPosition() ) );
            token = tokenizer.nextToken();
        }
        textRun.wordEnd = words.size();
    }

    /**
     * Try to match the word on the current position with the next search word. If the match fails, the match position
     * is reset. If the match is successful for more than one search word, the match position is kept.
     * 
     * @param a index in <code>words</code> to match
     * @param textRun TextRun that is currently being tested
     * @param b index in <code>sortedRuns</code> of the textRun
     * @return true if a started match has ended and the search must continue after its first word
     */
    private final boolean matchWord( final int a, final TextRun textRun, final int b ) {
        String word = ( String )words.get( a );
        // Phrase tokens must match consecutive words, even across runs; b tracks the run of the
        // latest word.
        if( match( word, phraseTokens[matchedTokens] ) ) {
            if( matchedTokens == 0 ) {
                firstMatchIndex = b;
            }
            matchedTokens++;
            int end = ( ( Integer )wordOffsets.get( a ) ).intValue();
            // Only the first matched word of a run sets the start; later words only extend
            // matchEnd. Example: in "Hello, world" the word "Hello, " ends at 7, so matchStart is
            // 0 and matchEnd, which leaves out the trailing space, is 6.
            if( textRun.matchStart == -1 ) {
                textRun.matchWordIndex = a;
                textRun.matchStart = end - word.length();
            }
            textRun.matchEnd = end - word.length() + word.trim().length();
            textRun.lastWordIndex = a;
            if( matchedTokens < phraseTokens.length ) {
                return false;
            }
            writeResult( firstMatchIndex, b );
        }
        // Reached on a completed match or on a mismatch after at least one token. Both reset the
        // counter and make the caller restart after the first word.
        if( matchedTokens > 0 ) {
            matchedTokens = 0;
            return true;
        }
        return false;
    }

    private final void writeResult( final int firstMatch, final int lastMatch ) {
        searchCount++;
        // Runs without words are left out of the text and the coordinates; resultCount counts the
        // runs that are written.
        StringBuffer matchText = new StringBuffer();
        StringBuffer before = new StringBuffer();
        StringBuffer after = new StringBuffer();
        TextRun textRun;
        int resultCount = 0;
        for( int m = firstMatch; m <= lastMatch; m++ ) {
            textRun = sortedRuns[m];
            if( textRun.wordStart < textRun.wordEnd ) {
                resultCount++;
                if( regex ) {
                    matchText.append( textRun.text.substring( textRun.matchStart, textRun.matchEnd ) );
                    if( m == firstMatch && textRun.matchStart > 0 ) {
                        // Regex context is the text before the match in the first run and at most
                        // 20 characters after it in the last run.
                        before.append( textRun.text.substring( 0, textRun.matchStart ) );
                    }
                    if( m == lastMatch && textRun.matchEnd < textRun.text.length() ) {
                        String afterText = textRun.text.substring( textRun.matchEnd, textRun.text.length() );
                        if( afterText.length() > 20 ) {
                            afterText = afterText.substring( 0, 20 );
                        }
                        after.append( afterText );
                    }
                } else {
                    if( matchText.length() > 0 ) {
                        // Word-based matches join the parts from several runs with one space.
                        matchText.append( ' ' );
                    }
                    matchText.append( textRun.text.substring( textRun.matchStart, textRun.matchEnd ) );
                    if( m == firstMatch && textRun.matchWordIndex > 0 ) {
                        // The context is the one word before the match, which may belong to an
                        // earlier run.
                        before.append( ( String )words.get( textRun.matchWordIndex - 1 ) );
                    }
                    if( m == lastMatch ) {
                        // Adds following words until the context reaches 20 characters, so the
                        // last word may run past 20.
                        for( int i = textRun.lastWordIndex + 1; after.length() < 20 && i < words.size(); i++ ) {
                            if( textRun.wordEnd <= i ) {
                                if( after.length() > 0 ) {
                                    after.append( ' ' );
                                }
                                textRun = sortedRuns[m++];
                            }
                            after.append( ( String )words.get( i ) );
                        }
                    }
                }
            }
        }

        // Block layout: tag 50, length, page, before, match, after, run count, then matchStart,
        // matchEnd, x and y for each run.
        output.writeCompactInt( 50 );
        int pos = output.size();
        output.writeCompactInt( page );
        output.writeString( before );
        output.writeString( matchText.toString() );
        output.writeString( after );
        output.writeCompactInt( resultCount );
        for( int m = firstMatch; m <= lastMatch; m++ ) {
            textRun = sortedRuns[m];
            if( textRun.wordStart < textRun.wordEnd ) {
                output.writeCompactInt( textRun.matchStart );
                output.writeCompactInt( textRun.matchEnd );
                output.writeCompactInt( textRun.x );
                output.writeCompactInt( textRun.y );
            }
        }
        // Moves the length written at the end in front of the block contents, right after the tag.
        output.insertLengthPrefix( pos, output.size() - pos );
    }

    /**
     * Match a word against a search text. Several formats are supported:
     * <ul>
     * <li>Case sensitive or insensitive
     * <li>Regular expression
     * <li>Match with single character placeholder (?)
     * <li>Match with multiple character wildcard (*)
     * </ul>
     */
    protected boolean match( String word, String phraseToken ) {
        // Trailing spaces kept by the tokenizer are removed before comparing.
        word = word.trim();
        if( !caseSensitive ) {
            // Outside regex search, SearchHandler upper-cases the search text under the same
            // condition.
            word = word.toUpperCase();
        }
        if( regex ) {
            return Pattern.matches( phraseToken, word ) || Pattern.matches( phraseToken, stripTrailingPunctuation( word ) );
        }
        // A second try without trailing punctuation lets "WORLD." match the token "WORLD".
        return wildcardMatch( word, phraseToken ) || wildcardMatch( stripTrailingPunctuation( word ), phraseToken );
    }

    /**
     * Removes all characters at the end of a string that are neither letters nor digits.
     * 
     * @param word String to modify
     * @return Possibly shortened copy of 'word'
     */
    private final String stripTrailingPunctuation( final String word ) {
        int size = word.length();
        // Example: "end)." becomes "end"; a word made only of punctuation becomes empty.
        while( size > 0 && !Character.isLetterOrDigit( word.charAt( size - 1 ) ) ) {
            size--;
        }
        return word.substring( 0, size );
    }

    /**
     * A text run drawn on the page.
     */
    static class TextRun {
        /** Text drawn on the page */
        private String text;

        /** Value selected with tag 16, used as sort tolerance */
        private int page;

        /** Absolute x offset */
        private int x;

        /** Absolute y offset */
        private int y;

        /** Index in global word list where this run starts */
        private int wordStart;

        /** Index in global word list after the last word of this run */
        private int wordEnd;

        /** Index in global word list where matching starts */
        private int matchWordIndex;

        /** Index in global word list where matching stopped */
        private int lastWordIndex;

        /** Start of string to highlight */
        private int matchStart;

        /** End of string to highlight */
        private int matchEnd;
    }

    /**
     * Compare two text run positions by y-offset with a tolerance and then by x-offset
     */
    static class PositionComparator implements Comparator {

        @Override
        public int compare( final Object o1, final Object o2 ) {
            TextRun t1 = ( TextRun )o1;
            TextRun t2 = ( TextRun )o2;
            // The tolerance is a quarter of the sum of both page values. With 40 and 40, y values
            // up to 20 apart count as one line and are ordered by x.
            int pageDiv = ( t1.page + t2.page ) / 4;
            if( t1.y < t2.y - pageDiv ) {
                return -1;
            }
            if( t1.y > t2.y + pageDiv ) {
                return 1;
            }
            if( t1.x < t2.x ) {
                return -1;
            }
            if( t1.x > t2.x ) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * A string tokenizer, capable of returning words on letter, digit, '*' and '?' boundaries.
     */
    public static class Tokenizer {

        private final char[] chars;

        private int position;

        /**
         * @param str    string to tokenize
         */
        public Tokenizer( final String str ) {
            chars = str.toCharArray();
        }

        /**
         * Returns the next token or null if there are no more tokens.
         * 
         * @return the next token
         */
        public String nextToken() {
            // A token is a run of letters, digits, '*' and '?' plus any punctuation and spaces
            // after it; the next word character starts a new token. Example: "Hello, world" gives
            // "Hello, " and "world"; "e.g." gives "e." and "g.".
            int start = position;
            boolean inToken = false;
            boolean inWhiteSpace = false;
            while( position < chars.length ) {
                char ch = chars[position];
                if( Character.isLetterOrDigit( ch ) || ch == '*' || ch == '?' ) {
                    if( inToken ) {
                        return new String( chars, start, position - start );
                    }
                } else if( ch == ' ' ) {
                    if( position > start ) {
                        inWhiteSpace = true;
                        inToken = true;
                    } else {
                        // Spaces before a token are not part of it.
                        start++;
                    }
                } else {
                    // Punctuation after the trailing spaces begins a new token.
                    if( inWhiteSpace ) {
                        return new String( chars, start, position - start );
                    }
                    inToken = true;
                }
                position++;
            }
            // The rest of the text forms the last token; null is returned only when nothing but
            // spaces is left.
            if( start < position ) {
                return new String( chars, start, position - start );
            }
            return null;
        }

        int getPosition() {
            return position;
        }
    }

    /**
     * Compare a string against a pattern with wildcard. Two types of wildcards are supported: <br>
     * ? = replace a single character <br>
     * * = replace zero or more characters
     * 
     * @param text
     * @param pattern
     * @return <CODE>Boolean.FALSE</CODE>, if the pattern doesn't match the string, else <CODE>Boolean.TRUE</CODE>
     */
    private static Boolean wildcardMatch( final String text, final String pattern ) {

        // An empty pattern never matches.
        if( pattern.length() == 0 ) {
            return Boolean.FALSE;
        }

        char[] textArray = text.toCharArray();
        char[] patternArray = pattern.toCharArray();

        int patternEnd = 0;
        int textEnd = 0;
        boolean multiChar = false;

        // '*' makes the next literal be searched forward in the text, and '?' consumes any one
        // character. Examples: "*ELL*" matches "HELLO", "H?LLO" matches "HELLO", "*A" does not
        // match "AB".
        patternLoop: while( (patternArray.length > patternEnd) && (textArray.length > textEnd) ) {

            char currentPatternChar = patternArray[patternEnd++];

            switch( currentPatternChar ) {
                case '*':
                    multiChar = true;
                    continue;
                case '?':
                    textEnd++;
                    continue;
                default:
                    if( multiChar ) {
                        while( textEnd < textArray.length && textArray[textEnd] != currentPatternChar ) {
                            textEnd++;
                        }
                        if( textEnd >= textArray.length ) {
                            /** no match left */
                            return Boolean.FALSE;
                        }
                        /** save location of compare begin pos */
                        int i = patternEnd - 1;
                        /** we have a preliminary match! */
                        textEnd++;
                        /** check the rest of the compare string */
                        while( (patternArray.length > patternEnd) && (textArray.length > textEnd) ) {
                            char nextPatternChar = patternArray[patternEnd++];
                            if( textArray[textEnd] == nextPatternChar ) {
                                textEnd++;
                                continue;
                            }
                            if( (nextPatternChar != '*') && (nextPatternChar != '?') ) {
                                /** no match, search the next occurrence */
                                patternEnd = i;
                                continue patternLoop;
                            }
                            // A wildcard ends the literal run and is handled by the outer loop.
                            patternEnd--;
                            break;
                        }
                        if( (patternArray.length == patternEnd) && (textArray.length > textEnd) ) {
                            /** text is left over: let the '*' take one more character and search again */
                            textEnd = textEnd - (patternEnd - i) + 1;
                            patternEnd = i;
                            continue patternLoop;
                        }
                        multiChar = false;
                        continue;
                    }
                    if( textArray[textEnd] != currentPatternChar ) {
                        /** no match */
                        return Boolean.FALSE;
                    }
                    textEnd++;
                    continue;
            }
        }
        /** check the rest of the pattern: must consist only of '*' */
        while( patternArray.length > patternEnd ) {
            if( patternArray[patternEnd++] != '*' ) {
                /** some unmatched characters remaining */
                return Boolean.FALSE;
            }
        }
        // Leftover text is accepted only when the pattern ended in a '*' still open, as with "AB*"
        // against "ABCD".
        if( (textArray.length > textEnd) && !multiChar ) {
            /** some unmatched characters remaining */
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}

package com.inet.report.renderer.pdf.font;

import java.util.Arrays;

/**
 * Parser for PDF font widths arrays.
 */
public class FontWidthParser {

    private static class WidthTokenizer {

        private String text;

        private int pos;

        public WidthTokenizer( String text ) {
            this.text = text;
            this.pos = 0;
        }

        private StringBuilder token = new StringBuilder();

        /**
         * Get next value. For array structures or spaces special values are given
         * @return the next value or a constant if a space or a array structure is read.
         */
        public int nextValue() {
            // This reads one character without a bounds check; callers must test atEnd first or an
            // index exception follows.
            char ch = text.charAt( pos++ );
            switch( ch ) {
                case ']':
                    // Negative codes mark structure: -3 is ']', -2 is '[' and -1 is a single
                    // space. A negative number in the text is parsed as a value instead.
                    return -3;
                case '[':
                    return -2;
                case ' ':
                    return -1;
                default:
                    token.setLength( 0 );
                    token.append( ch );
                    while( pos < text.length() ) {
                        ch = text.charAt( pos );
                        if( ch == ' ' || ch == '[' || ch == ']' ) {
                            break;
                        }
                        token.append( ch );
                        pos++;
                    }
                    // A token that is not an integer throws NumberFormatException.
                    return Integer.parseInt( token.toString() );
            }
        }

        /**
         * Check if the tokenizer is done
         * @return true if the end of the widths array is reached
         */
        public boolean atEnd() {
            return pos == text.length();
        }

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public String toString() {
            return "pos=" + pos + " at:" + text.substring( pos, Math.min( text.length(), pos + 10 ) );
        }
    }
    
    /**
     * Parse a widths array of a pdf font
     * @param widthData the data
     * @param defaultWidth the default width
     * @return all widths
     */
    public static short[] parseWidthTable( String widthData, short defaultWidth ) {
        // The table holds 65535 entries, so code 65535 and above are out of range and throw an
        // index exception.
        short[] widths = new short[65535];
        Arrays.fill( widths, defaultWidth );

        WidthTokenizer tokenizer = new WidthTokenizer( widthData );
        if( tokenizer.nextValue() != -2 ) {
            throw new IllegalStateException( "Open bracket expected " + tokenizer );
        }
        while( !tokenizer.atEnd() ) {
            int c1 = tokenizer.nextValue();
            // Only a closing bracket at the very end of the input ends parsing; any other bracket
            // in this position is rejected.
            if( c1 == -3 && tokenizer.atEnd() ) {
                break;
            }
            if( c1 < 0 ) {
                throw new IllegalStateException( "Integer expected " + tokenizer );
            }
            switch( tokenizer.nextValue() ) {
                // Form "c1 c2 w" sets every code from c1 to c2 to w, as in "[32 34 500]", which
                // fills 32, 33 and 34 with 500.
                case -1: // range
                    int c2 = tokenizer.nextValue();
                    if( tokenizer.nextValue() != -1 ) {
                        throw new IllegalStateException( "Space expected " + tokenizer );
                    }
                    int width = tokenizer.nextValue();
                    // The last range may stand directly before the closing bracket, so end of
                    // input is also accepted here.
                    if( tokenizer.nextValue() != -1 && !tokenizer.atEnd() ) {
                        throw new IllegalStateException( "Space expected " + tokenizer );
                    }
                    for( int c = c1; c <= c2; c++ ) {
                        widths[c] = (short)width;
                    }
                    break;
                // Form "c1[w1 w2 ...]" assigns consecutive codes from c1; the inner list ends at
                // the first token that is not a space, normally ']'.
                case -2: // range widths
                    do  {
                        widths[c1++] = (short)tokenizer.nextValue();
                    } while( tokenizer.nextValue() == -1 );
                    if( !tokenizer.atEnd() && tokenizer.text.charAt( tokenizer.pos ) == ' ' ) {
                        tokenizer.nextValue(); // space before the next entry
                    }
                    break;
                default:
                    throw new IllegalStateException( "Space or opening bracket expected " + tokenizer );
            }
        }

        return widths;
    }
}

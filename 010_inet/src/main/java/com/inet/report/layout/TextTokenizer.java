/*
 * Splits text into words, line breaks and tabs for word-wrapping. init resets the state for a new
 * string, and each nextWord call returns the next piece; tokenStart marks where that piece began,
 * so remainingText can return everything from there on. The cached positions of the next space,
 * newline, carriage return and tab are searched again only once the cursor has moved past them, so
 * repeated calls do not rescan the whole string.
 */
package com.inet.report.layout;

import java.io.Serializable;

/**
 * A text tokenizer for (left right) text in  word-mode.
 */
final class TextTokenizer implements Serializable
{
    private String text = "";

    int position;

    int tokenStart;

    private boolean finished;

    private int nextSpace;

    private int nextNewline;

    private int nextCarriageReturn;

    private int nextTab;

    /**
     * Here we start processing for new text.
     * 
     * @param text the text to process
     */
    final void init( String text )
    {
        this.text = text;
        position = 0;
        finished = false;
        nextSpace = nextBreakIndex( -1 );
        nextNewline = indexOfChar( '\n', -1 );
        nextCarriageReturn = indexOfChar( '\r', -1 );
        nextTab = indexOfChar( '\t', -1 );
    }

    /**
     * Keeps the cached index while it still lies at or after the cursor; Integer.MAX_VALUE means
     * no further occurrence, so it loses every minimum comparison in nextWord.
     */
    private final int indexOfChar( char ch, int oldValue )
    {
        if( oldValue >= position )
        {
            return oldValue;
        }
        int result = text.indexOf( ch, position );
        return result == -1 ? Integer.MAX_VALUE : result;
    }

    private final int nextBreakIndex( int oldValue )
    {
        int tl = text.length();
        // Past the start of the text, the character at the cursor is skipped, so the space that
        // ended the previous word is not found again.
        int start = position > 0 ? position + 1 : position;
        if( oldValue >= start )
        {
            return oldValue;
        }
        for( int i = start; i < tl; i++ )
        {
            char c = text.charAt( i );
            if( c == ' ' )
            {
                return i;
            }
            // every character of this range is a possible break position
            if( c >= 0x2E80 && c < 0xFB00 )
            {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Get the next text element. This can also be a line break.
     * 
     * @return the next element in the text
     */
    final String nextWord()
    {
        tokenStart = position;
        if( finished )
        {
            return null;
        }
        nextSpace = nextBreakIndex( nextSpace );
        nextNewline = indexOfChar( '\n', nextNewline );
        nextCarriageReturn = indexOfChar( '\r', nextCarriageReturn );
        nextTab = indexOfChar( '\t', nextTab );
        int next = nextSpace;
        if( nextNewline < next )
        {
            next = nextNewline;
        }
        if( nextTab < next )
        {
            next = nextTab;
        }
        if( nextCarriageReturn < next )
        { // carriage return is replaced by \n
            next = nextCarriageReturn;
            if( position == next )
            {
                if( nextNewline == next + 1 )
                { // \r\n
                    position = nextNewline + 1;
                }
                else
                {
                    position++;
                }
                return "\n";
            }
        }
        // No break remains, so the rest of the text is the last token and later calls return null.
        if( next == Integer.MAX_VALUE )
        {
            finished = true;
            position = text.length();
            return text.substring( tokenStart );
        }
        if( next == nextNewline )
        {
            if( position == nextNewline )
            {
                position++;
                return "\n";
            }
        }
        else if( next == nextTab )
        {
            if( position == nextTab )
            {
                position++;
                return "\t";
            }
        }
        // The token runs up to the next break; when the break sits at the cursor, one character is
        // taken so the cursor always advances. Example: for "ab cd ef" the calls return "ab", "
        // cd", " ef", since each space leads the following word.
        int start = position;
        position = next;
        if( start == position )
        {
            position++;
        }
        return text.substring( start, position );
    }

    final String remainingText()
    {
        // Starts at tokenStart, so the token just returned is included again.
        return text.substring( tokenStart );
    }

}

/*
 * Splits a string into tokens. Each nextToken call returns the next word, a break character, "\t"
 * for a tab, or "\n" for a line feed, a carriage return or a CR-LF pair. The scanner caches the
 * next position of a break, a line feed, a carriage return and a tab, and reuses each while it is
 * not behind the current position, so the text is not searched again on every call. setText starts
 * a new text, and remainder returns the text from the start of the last token.
 */
package com.inet.report.layout;

import java.io.Serializable;

/**
 * Text scanner for texts with fixed format.
 *
 */
final class TextScanner2 implements Serializable
{

    private String text = "";
    int position;
    int tokenStart;
    private boolean atEnd;
    /**
     * Cached indexes for the scan. Integer.MAX_VALUE means that none remains, and that value is
     * kept so the text is not searched again.
     */
    private int spaceIndex, newlineIndex, crIndex, tabIndex;

    /**
     * Defines the text to be scanned.
     *
     * 
     * @param text the text to be scanned
     */
    final void setText( String text )
    {
        this.text = text;
        position = 0;
        atEnd = false;
        spaceIndex = findBreak( -1 );
        newlineIndex = indexOfChar( '\n', -1 );
        crIndex = indexOfChar( '\r', -1 );
        tabIndex = indexOfChar( '\t', -1 );
    }

    private final int indexOfChar( char key, int index )
    {
        if( index >= position )
        {
            return index;
        }
        else
        {
            index = text.indexOf( key, position );
            return index == -1
                ?
                Integer.MAX_VALUE
                :
                index;
        }
    }

    /**
     * A break is a space or a character from 0x2e80 up to, but not including, 0xfb00. After the
     * first token, the search starts one past position, so the space just reached is skipped. For
     * "ab cd" the tokens are "ab" and then " cd", which keeps its leading space.
     */
    private final int findBreak( int index )
    {
        char ch;
        int size = text.length();
        int p = position > 0 ? position + 1 : position;
        if( index >= p )
        {
            return index;
        }
        for( int i = p; i < size; i++ )
        {
            ch = text.charAt( i );
            if( ch == 32 || ch >= 0x2e80 && ch < 0xfb00 )
            {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the next token of the text.
     *
     * 
     * @return the next token, null if there are no more tokens in the text
     */
    final String nextToken()
    {
        int index;
        tokenStart = position;
        if( atEnd )
        {
            return null;
        }
        spaceIndex = findBreak( spaceIndex );
        newlineIndex = indexOfChar( '\n', newlineIndex );
        crIndex = indexOfChar( '\r', crIndex );
        tabIndex = indexOfChar( '\t', tabIndex );
        index = spaceIndex;
        if( newlineIndex < index )
        {
            index = newlineIndex;
        }
        if( tabIndex < index )
        {
            index = tabIndex;
        }
        if( crIndex < index )
        {
            index = crIndex;
            if( position == index )
            {
                if( newlineIndex == index + 1 )
                {
                    position = newlineIndex + 1;
                }
                else
                {
                    position++;
                }
                return "\n";
            }
        }
        // No break is left, so the rest of the text becomes the last token, and later calls return
        // null.
        if( index == Integer.MAX_VALUE )
        {
            atEnd = true;
            position = text.length();
            return text.substring( tokenStart );
        }
        if( index == newlineIndex )
        {
            if( position == newlineIndex )
            {
                position++;
                return "\n";
            }
        }
        else if( index == tabIndex )
        {
            if( position == tabIndex )
            {
                position++;
                return "\t";
            }
        }
        int tempPos = position;
        position = index;
        // The break is at position itself, as with a space at the very start, so a one-character
        // token is returned to keep the scan moving.
        if( tempPos == position )
        {
            position++;
        }
        return text.substring( tempPos, position );
    }

    final String remainder()
    {
        return text.substring( tokenStart );
    }
}

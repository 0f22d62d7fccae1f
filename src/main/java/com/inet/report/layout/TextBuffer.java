/*
 * Wraps a StringBuffer with a depth and a marked flag, copies text from other buffers in or out,
 * and reverses its own text in place.
 */
package com.inet.report.layout;

/**
 * Base class for text buffers.
 * 
 */
public class TextBuffer
{

    StringBuffer buffer;
    boolean marked;
    int depth;

    TextBuffer( StringBuffer buffer, int depth )
    {
        this.buffer = buffer;
        this.depth = depth;
    }

    final void append( TextBuffer target )
    {
        buffer.append( target.buffer );
    }

    /**
     * Swaps characters from both ends toward the middle, so "abc" becomes "cba". An empty or
     * one-character buffer stays unchanged.
     */
    final void reverse()
    {
        for( int i = 0, j = buffer.length() - 1; i < j; i++, j-- )
        {
            char ch = buffer.charAt( i );
            buffer.setCharAt( i, buffer.charAt( j ) );
            buffer.setCharAt( j, ch );
        }
    }

    final void writeTo( StringBuffer target )
    {
        target.append( buffer );
    }
}

package com.inet.lib.json;

import com.inet.annotations.InternalApi;

import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * A faster version of the StringReader. The StringReader has synchronized methods. This reader has not.
 *
 */
@InternalApi
public class FastStringReader extends Reader {

    private final String str;

    private final int length;

    private int idx;

    /**
     * Create a reader that must not be synchronized
     *
     * @param str the data
     */
    public FastStringReader( @Nonnull String str )
    {
        super();
        this.str = str;
        length = str.length();
    }

    @Override
    public int read( char[] cbuf, int off, int len )
    {
        // An exhausted reader keeps returning -1. A len of 0 returns 0 while data remains.
        if( length <= idx )
        {
            return -1;
        }
        len = Math.min( length - idx, len );

        String str = this.str; // reduce to one getfield
        str.getChars( idx, idx + len, cbuf, off );
        idx += len;
        return len;
    }

    @Override
    public int read()
    {
        int idx = this.idx;
        if( length <= idx )
        {
            // Advances past the end even at EOF, so a following back() still rests on the end
            // position.
            this.idx = idx + 1;
            return -1;
        }
        return str.charAt( this.idx++ );
    }

    @Override
    public void close()
    {
        // Closing only exhausts the reader. Later reads return -1 instead of throwing.
        idx = length;
    }

    /**
     * Go back one step
     */
    public void back()
    {
        if( idx <= 0 )
        {
            throw new IndexOutOfBoundsException();
        }
        idx--;
    }

    /**
     * @return the current index position
     */
    public int getIndexPosition()
    {
        return idx;
    }

    /**
     * Set the current index
     * 
     * @param index the new position
     */
    public void setIndexPosition( int index )
    {
        // Only negative values are rejected. A position past the end just makes reads return -1.
        if( index < 0 )
        {
            throw new IndexOutOfBoundsException();
        }
        idx = index;
    }

}

package com.inet.report.list;

import com.inet.lib.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Implementation of a PageList.
 *
 */
public class PagesListImpl extends AbstractPagesList implements PagesList, Externalizable
{

    /**
     * The group tree at index 0, followed by the pages.
     */
    private byte[][] pages = new byte[10][];

    /**
     * The number of used entries in pages, including the group tree.
     */
    private int count = 1;

    private byte[][] fontData;

    private int fontCount;

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getPageData( int page )
    {
        // Valid page numbers are 1 to count-1 because index 0 holds the group tree. For example,
        // after three addPage calls count is 4, so pages 1 to 3 are valid and 0 is rejected.
        if( page >= count || page <= 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "PageData: " + page + " >= " + count );
        }
        // the pages index start with zero, but the pages index from report start with one
        return pages[page];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getGroupTree()
    {
        return pages[0];
    }

    /**
     * Sets a public capacity for the list.
     *
     * @param size the capacity of the list
     */
    private void setCapacity( int size )
    {
        // Shrinking below count drops the trailing used entries, so the copy below never reads
        // past the new array.
        if( size < count )
            count = size;

        if( size != pages.length )
        {
            final byte[][] oldPages = pages;
            pages = new byte[size][];
            // Only the used entries, including the group tree at 0, are carried over.
            System.arraycopy( oldPages, 0, pages, 0, count );
        }
    }

    /**
     * Ensure that the given capacity doesn't waste memory.
     *
     * @param minCapacity the intended capacity for this list
     */
    private void ensureCapacity( int minCapacity )
    {
        int newCapacity = ObjectList.computeMinCapacity( minCapacity, pages.length, 0 );
        if( newCapacity != pages.length )
            setCapacity( newCapacity );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPage( byte[] cache )
    {
        if( cache == null )
        {
            throw new NullPointerException( "page is null in addPage" );
        }

        // The array grows only when full. The capacity is decided by ObjectList, with an increment
        // of 0.
        if( count >= pages.length )
            ensureCapacity( count + 1 );

        pages[count] = cache;
        count++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPageCount()
    {
        // count 1 means only the group tree slot exists, so an empty list reports 0 pages.
        return count - 1; // remove the grouppage from the count
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear()
    {
        // Nulling every slot first also drops the group tree, so getGroupTree returns null after
        // clear.
        Arrays.fill( pages, null );
        ensureCapacity( 1 );
        this.count = 1; // with 1, the position for the grouptree data is empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // Serialized form is count, then count arrays starting with the group tree. Fonts and the
        // page-limit flag are not written.
        out.writeInt( count );
        for( int i = 0; i < count; i++ )
        {
            out.writeObject( pages[i] );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
    {
        count = in.readInt();
        // The existing array is reused when it is large enough. Entries at count and beyond are
        // not reset here.
        if( pages.length < count )
            pages = new byte[count][];

        for( int i = 0; i < count; i++ )
        {
            pages[i] = (byte[])in.readObject();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( byte[] cache, int page )
    {
        if( page >= count || page <= 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "setPageData: " + page + " >= " + count );
        }
        if( cache == null )
        {
            throw new NullPointerException( "page is null in setPageData" );
        }
        pages[page] = cache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setGroupTree( byte[] data )
    {
        if( data == null )
        {
            throw new NullPointerException( "cache data is null" );
        }
        // The group tree slot is always inside count, because count never drops below 1 here, so
        // it can be set before or after pages.
        pages[0] = data; // the grouptree has index 0
    }

    @Override
    public void setErrorData( byte[] errorData )
    {
        // Index 0 keeps the group tree, and count 2 makes the error data the only page, so
        // getPageCount returns 1. Later slots stay in the array but are unreachable through the
        // getters.
        pages[1] = errorData; // the error data replaces all pages
        count = 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addFontData( byte[] data )
    {
        if( data == null )
        {
            throw new NullPointerException( "font is null in addFontData" );
        }
        if( fontData == null )
        {
            fontData = new byte[10][];
        }
        if( fontData.length >= fontCount )
        {
            byte[][] old = fontData;
            fontData = new byte[fontCount + 10][];
            System.arraycopy( old, 0, fontData, 0, fontCount );
        }
        fontData[fontCount] = data;
        fontCount++;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFontData( byte[] cache, int index )
    {
        // Font indices start at 0, unlike page numbers, which start at 1.
        if( index >= fontCount || index < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + fontCount );
        }
        if( cache == null )
        {
            throw new NullPointerException( "font is null in setFontData" );
        }
        fontData[index] = cache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFontData( int index )
    {
        if( index >= fontCount || index < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( "FontData: " + index + " >= " + fontCount );
        }
        return fontData[index];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFontCount()
    {
        return fontCount;
    }
}

package com.inet.report.list;

import com.inet.lib.list.ObjectList;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * The project collects all data for its pages, the preview can import and print
 * it.
 */
public class PageDataStore implements ReportPageStore, Externalizable {

    // binary
    private byte[][] pages = new byte[10][];

    // count of cache entries.
    private int count = 1;

    // binary
    private byte[][] fonts;

    // count of cache entries.
    private int fontCount;

    private boolean pageLimitExceeded;

    /**
     * {@inheritDoc}
     */
    public byte[] getPageData( int pageNum ) {
        // Slot 0 holds the group tree, so valid page numbers run from 1 up to count - 1.
        if( pageNum < count && pageNum > 0 ) {
            return pages[pageNum];
        }
        throw new java.lang.ArrayIndexOutOfBoundsException( "PageData: " + pageNum + " >= " + count );
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getGroupTree() {
        // Slot 0 is reserved; setDocumentInfo writes to it as well, so both calls refer to the
        // same entry.
        return pages[0];
    }

    /**
     * Sets the basic collection max size.
     * 
     * @param size
     *            maximum number of values the collection is able to receive
     *            without resize.
     */
    private void setCapacity( int size ) {
        // Shrinking below count truncates the list; any pages past the new size are dropped.
        if( size < count ) {
            // Garbage Collection
            count = size;
        }
        if( size != pages.length ) {
            byte[][] tempByteArray = new byte[size][];
            System.arraycopy( pages, 0, tempByteArray, 0, count );
            pages = tempByteArray;
        }
    }

    /**
     * Sets the minimum size necessary to receive the new values.
     * 
     * @param minCap
     *            minimum number or values the collection is able to receive
     *            after resize.
     */
    private void ensureCapacity( int minCap ) {
        // An increment of 0 is passed, so growth follows the default rule in
        // ObjectList.computeMinCapacity.
        int newCap = ObjectList.computeMinCapacity( minCap, pages.length, 0 );
        if( newCap != pages.length ) {
            setCapacity( newCap );
        }
    }

    /**
     * Adds a page at the end of the collection.
     * 
     * @param page
     *            the page data to add.
     */
    public void setGroupTree2( byte[] page ) {
        // Pages are appended after the reserved slot 0, so the first page added becomes page 1.
        if( page == null ) {
            throw new NullPointerException( "page is null in addPage" );
        }
        if( count >= pages.length ) {
            ensureCapacity( count + 1 );
        }
        pages[count] = page;
        count++;

    }

    /**
     * Returns the count of pages currently stored.
     * 
     * @return count.
     */
    public int size() {
        return count;
    }

    /**
     * Returns the basic page count (first cached page has gpNum=1)
     * 
     * @return count.
     */
    public int getPageCount() {
        // Subtracts the reserved slot 0; the count starts at 1, so a fresh store reports 0 pages.
        return count - 1;
    }

    /**
     * Deletes all stored pages.
     */
    public void clear() {
        Arrays.fill( pages, null );
        // After clearing, count goes back to 1 so that slot 0 stays reserved, although it now
        // holds null.
        ensureCapacity( 1 );
        count = 1;
    }

    /**
     * Writes out the collection fields to Object Output Stream.
     * 
     * @param out
     *            ObjectOutput stream.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        // Slot 0 is included in the output, so readExternal restores the same count, with the
        // reserved slot.
        out.writeInt( count );
        for( int i = 0; i < count; i++ ) {
            out.writeObject( pages[i] );
        }
        out.writeInt( fontCount );
        for( int i = 0; i < fontCount; i++ ) {
            out.writeObject( fonts[i] );
        }
    }

    /**
     * Reads in the collection fields from Object Input Stream.
     * 
     * @param in
     *            ObjectInput stream.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws ClassNotFoundException
     *             Class of a serialized object cannot be found.
     */
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        count = in.readInt();
        // The array is replaced only when it is too small; any slots past count keep their old
        // contents.
        if( pages.length < count ) {
            pages = new byte[count][];
        }
        for( int i = 0; i < count; i++ ) {
            pages[i] = (byte[])in.readObject();
        }
        try {
            fontCount = in.readInt();
        } catch( EOFException e ) {
            // data written before the fonts were serialized
            fontCount = 0;
        }
        fonts = new byte[fontCount][];
        for( int i = 0; i < fontCount; i++ ) {
            fonts[i] = (byte[])in.readObject();
        }
    }

    /**
     * Replaces the data of an existing page.
     * 
     * @param page
     *            the new page data.
     * @param pageNum
     *            the page number, beginning with 1.
     */
    public void setPageData2( byte[] page, int pageNum ) {
        if( pageNum < count && pageNum > 0 ) {
            if( page == null ) {
                throw new NullPointerException( "page is null in setPageData" );
            }
            pages[pageNum] = page;
        } else {
            throw new java.lang.ArrayIndexOutOfBoundsException( "setPageData: " + pageNum + " >= " + count );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setDocumentInfo( byte[] data ) {
        if( data == null ) {
            throw new NullPointerException( "cache data is null" );
        }
        pages[0] = data;
    }

    /**
     * {@inheritDoc}
     */
    public void setFontList( byte[] data ) {
        // This overwrites slot 1 and resets count to 2, which drops every page after the first; it
        // assumes the array has at least 2 slots, and accepts null.
        pages[1] = data;
        count = 2;
    }

    /**
     * {@inheritDoc}
     */
    public void stop() {
    }

    /**
     * Set font data into repository.
     * 
     * @param data
     *            the data to store
     */
    public void setFontIndex( byte[] data ) {
        if( data == null ) {
            throw new NullPointerException( "font is null in addFontData" );
        }
        if( fonts == null ) {
            fonts = new byte[10][];
        }
        // The array grows by 10 whenever its length is at least fontCount, which with normal use
        // means on every call, since fontCount never exceeds the length.
        if( fonts.length >= fontCount ) {
            byte[][] grr = new byte[fontCount + 10][];
            System.arraycopy( fonts, 0, grr, 0, fontCount );
            fonts = grr;
        }
        fonts[fontCount++] = data;
    }

    /**
     * {@inheritDoc}
     */
    public void setFontData2( byte[] data, int num ) {
        if( num < fontCount && num >= 0 ) {
            if( data == null ) {
                throw new NullPointerException( "font is null in setFontData" );
            }
            fonts[num] = data;
        } else {
            throw new java.lang.ArrayIndexOutOfBoundsException( "setFontData: " + num + " >= " + fontCount );
        }
    }

    /**
     * {@inheritDoc}
     */
    public byte[] getFontData( int num ) {
        if( num < fontCount && num >= 0 ) {
            return fonts[num];
        }
        throw new java.lang.ArrayIndexOutOfBoundsException( "FontData: " + num + " >= " + fontCount );
    }

    /**
     * {@inheritDoc}
     */
    public int getFontCount() {
        return fontCount;
    }

    @Override
    public void prepare() {
        // Calling prepare sets the page-limit flag, and nothing in this class ever clears it
        // again.
        pageLimitExceeded = true;
    }

    @Override
    public boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }

}

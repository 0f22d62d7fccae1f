package com.inet.report.list;

import com.inet.lib.list.ObjectList;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * The not file cached view of the report.
 */
public class PageData implements Externalizable, ByteChunkStore {
	/**
	 * Slot 0 holds the data from appendData and is never returned by getChunk. Pages start at
	 * index 1, so pageCount is at least 1.
	 */
	private byte[][] pages = new byte[10][]; // page 0 holds the data of appendData
	private int pageCount = 1;

	/**
	 * A separate list, filled by setHeader and read by insertData and getChunkCopy.
	 */
	private byte[][] fonts;
	private int fontCount;

	/** {@inheritDoc} */
	@Override
	public byte[] getChunk(int index) {
		final int count = pageCount;
		// Index 0 is rejected because it holds the appendData data, which is read through toBytes.
		if(index >= count || index <= 0) {
			throw new ArrayIndexOutOfBoundsException( "PageData: " + index + " >= " + count );
		}
		return pages[index];
	}

	/** {@inheritDoc} */
	@Override
	public byte[] toBytes() {
		return pages[0];
	}

	/**
	 * Set the internal total capacity of the page list.
	 *
	 * @param capacity The capacity to set to. If the internal array contains more
	 *                 items than the size specified, they are truncated.
	 */
	private void setPageCapacity(int capacity) {
		if(capacity < pageCount) {
			pageCount = capacity;
		}
		if(capacity != pages.length) {
			byte[][] newItems = new byte[capacity][];
			System.arraycopy( pages, 0, newItems, 0, pageCount );
			pages = newItems;
		}
	}

	/**
	 * Ensure the current capacity is at least the minimum capacity required. This
	 * method will extend the capacity if required.
	 *
	 * @param minCap
	 *            The minimum capacity needed.
	 */
	private void ensurePageCapacity(int minCap) {
		int newsize = ObjectList.computeMinCapacity( minCap, pages.length, 0 );

		if(newsize != pages.length) {
			setPageCapacity( newsize );
		}
	}

	/**
	 * Adds the data as a new page.
	 *
	 * @param page the data.
	 */
	@Override
	public void setData(byte[] page) {
		if(page == null) throw new NullPointerException( "page is null in addPage" );

		// Appends after the last page. The first setData after reset gets index 1.
		int pageIndex = pageCount;
		if(pageIndex >= pages.length) {
			ensurePageCapacity( pageIndex + 1 );
		}
		pages[pageIndex] = page;
		pageCount = pageIndex + 1;
	}

	@Override
	public int getReadIndex() {
		return pageCount;
	}

	/**
	 * Returns the maximum index. This index cannot be higher than on the last call of {@link #getReadIndex()}.
	 * 
	 * @return Returns the maximum index.
	 */
	@Override
	public int getWriteIndex() {
		// The index of the last page stored, or 0 when only slot 0 exists.
		return pageCount - 1;
	}

	/**
	 * Reset content.
	 */
	@Override
	public void reset() {
		// Drops all page references. The page count goes back to 1, with slot 0 empty.
		Arrays.fill( pages, null );
		ensurePageCapacity( 1 );
		pageCount = 1;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt( pageCount );
		// Slot 0 is written too, so the appendData data is kept on a round trip.
		for(int i = 0; i < pageCount; i++ ) {
			out.writeObject( pages[i] );
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pageCount = in.readInt();
		// A longer existing array is reused.
		if(pages.length < pageCount) pages = new byte[pageCount][];
		for(int i = 0; i < pageCount; i++ ) {
			pages[i] = (byte[])in.readObject();
		}
	}

	/**
	 * Set the data on the given chunk index.
	 *
	 * @param data the data.
	 * @param index the index
	 */
	@Override
	public void setDataAt(byte[] data, int index) {
		int pageIndex = pageCount;
		// Only replaces an existing page; it cannot append one.
		if(index >= pageIndex || index <= 0) {
			throw new ArrayIndexOutOfBoundsException( "setPageData: " + index + " >= " + pageIndex );
		}
		if(data == null) throw new NullPointerException( "page is null in setPageData" );
		pages[index] = data;
	}

	/** {@inheritDoc} */
	@Override
	public void appendData(byte[] data) {
		if(data == null) throw new NullPointerException( "cache data is null" );
		pages[0] = data;
	}

	/** {@inheritDoc} */
	@Override
	public void setFooter(byte[] foot) {
		// Writes the footer as page 1 and drops every later page.
		pages[1] = foot;
		pageCount = 2; // this must be reset in order to remove pages which are no longer needed.
	}

	@Override
	public void flush() {
		// Do nothing.
	}

	/**
	 * Add the data.
	 *
	 * @param data the data which must not be null.
	 */
	@Override
	public void setHeader(byte[] data) {
		if(data == null) throw new NullPointerException( "font is null in addFontData" );
		if(fonts == null) fonts = new byte[10][];
		if(fonts.length >= fontCount) {
			byte[][] newFonts = new byte[fontCount + 10][];
			System.arraycopy( fonts, 0, newFonts, 0, fontCount );
			fonts = newFonts;
		}
		fonts[fontCount++] = data;
	}

	/**
	 * Set the data on the header index.
	 *
	 * @param data
	 *            the data which must not be null.
	 * @param index
	 *            the index
	 */
	@Override
	public void insertData(byte[] data, int index) {
		int headerIndex = fontCount;
		// Only replaces an existing header entry.
		if(index >= headerIndex || index < 0) {
			throw new ArrayIndexOutOfBoundsException( "setFontData: " + index + " >= " + headerIndex );
		}
		if(data == null) throw new NullPointerException( "font is null in setFontData" );
		fonts[index] = data;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getChunkCopy(int index) {
		// Returns the stored array itself, taken from the header list, not the page list.
		int headerIndex = fontCount;
		if(index >= headerIndex || index < 0) {
			throw new ArrayIndexOutOfBoundsException( "FontData: " + index + " >= " + headerIndex );
		}
		return fonts[index];
	}

	@Override
	public int getCount() {
		// The number of header entries, not pages.
		return fontCount;
	}

}

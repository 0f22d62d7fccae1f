/*
 * Holds the page number, position, size, offsets, flags and timestamp of one page. PageRenderTask2
 * fills it field by field in stream order, the host may reject it, and otherwise it is handed to
 * the canvas. It has no logic beyond its accessors.
 */
package com.inet.viewer;

/**
 * Class for metadata about the page content.
 */
class PageMetadata {
	private int pageNumber;
	private int left;
	private int top;
	private int width;
	private int offsetX;
	private int height;
	private int offsetY;
	private int flags;
	/**
	 * This is the only 8-byte field, read last from the stream.
	 */
	private long timestamp;

	void setPageNumber( int pageNumber ) {
		this.pageNumber = pageNumber;
	}

	int getPageNumber() {
		return pageNumber;
	}

	void setLeft( int left ) {
		this.left = left;
	}

	int getLeft() {
		return left;
	}

	void setTop( int top ) {
		this.top = top;
	}

	int getTop() {
		return top;
	}

	void setWidth( int width ) {
		this.width = width;
	}

	int getWidth() {
		return width;
	}

	void setHeight( int height ) {
		this.height = height;
	}

	int getHeight() {
		return height;
	}

	void setOffsetX( int offsetX ) {
		this.offsetX = offsetX;
	}

	int getOffsetX() {
		return offsetX;
	}

	void setOffsetY( int offsetY ) {
		this.offsetY = offsetY;
	}

	int getOffsetY() {
		return offsetY;
	}

	void setFlags( int flags ) {
		this.flags = flags;
	}

	int getFlags() {
		return flags;
	}

	void setTimestamp( long timestamp ) {
		this.timestamp = timestamp;
	}

	long getTimestamp() {
		return timestamp;
	}
}

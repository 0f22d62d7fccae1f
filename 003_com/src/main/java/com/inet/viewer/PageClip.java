/*
 * Holds one rectangle of a report page with a link target, a subreport name or a tooltip attached.
 * PageRenderTask2 builds these from link and clip tokens and passes them to the canvas. There,
 * contains tests a mouse position against the box and scale resizes it in place.
 */
package com.inet.viewer;

import java.net.URL;

/**
 * This class represents a rectangular area in a report page with attached information
 */
class PageClip {
	private int x, y, width, height;
	URL url;
	int linkType;
	String toolTip;
	String subReport;
	String altText;

	PageClip( int x, int y, int width, int height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	PageClip( int x, int y, int width, int height, int linkType, URL url ) {
		this( x, y, width, height );
		this.linkType = linkType;
		this.url = url;
		// The URL must be non-null, because its external form is copied into the tooltip.
		toolTip = url.toExternalForm();
	}

	PageClip( int x, int y, int width, int height, int linkType, String subReport, String altText ) {
		this( x, y, width, height );
		this.linkType = linkType;
		this.subReport = subReport;
		this.altText = altText;
		this.toolTip = altText;
	}

	PageClip( int x, int y, int width, int height, String toolTip ) {
		this( x, y, width, height );
		this.toolTip = toolTip;
	}

	boolean contains( int posX, int posY ) {
		// The box is half-open. With x=10 and width=5, posX 10 to 14 is inside and 15 is not; the
		// same rule holds vertically.
		return posX >= x && posX - x < width && posY >= y && posY - y < height;
	}

	 @Override
	 public String toString() {
		  StringBuffer buf = new StringBuffer();
		  buf.append("com.inet.viewer.PageClip [x=").append(x).append(", y=").append(y).append(", width=").append(width);
		  buf.append(", height=").append(height).append(", url=").append(url).append(", linkType=").append(linkType).append(", toolTip=");
		  buf.append(toolTip).append(", subReport=").append(subReport).append("]");
		 return buf.toString();
	}

	 public PageClip scale( float scale) {
		 // Compound assignment casts the float product back to int by truncating toward zero. For
		 // example, x=15 with scale 0.5 gives 7.5, which becomes 7. The clip is changed in place
		 // and returned so calls can be chained.
		 x *= scale;
		 y*=scale;
		 width *= scale;
		 height *= scale;
		 return this;
	 }
}

package com.inet.report;

/**
 * Holds the anchor position, name and layout data of an element.
 */
public class PdfElementInfo
{
	/**
	 * Anchor coordinates default to 0, and the name to null, until set.
	 */
	int anchorX = 0;

	int anchorY = 0;

	String name = null;

	com.inet.report.layout.TextLine layoutAnchor = null;

	com.inet.report.layout.LayoutHandler layout;
}

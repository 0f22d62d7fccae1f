package com.inet.report.renderer.doc;

import com.inet.font.layout.StyledFontKey;

/**
 * Sink that allows to influence the plain HTML output
 *
 */
public interface HtmlSink
{

	/**
	 * Add a string to the output.
	 *
	 * @param str the string unescaped.
	 * @param font the font
	 * @param attributtes the attributes
	 */
	void drawString( String str, StyledFontKey font, int attributtes );
}

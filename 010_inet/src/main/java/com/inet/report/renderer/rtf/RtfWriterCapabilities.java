/*
 * Reports what the RTF export supports: images only in editable mode, no patterns or groups, fixed
 * glyph advances, and fonts from the shared font table.
 */
package com.inet.report.renderer.rtf;

import com.inet.font.layout.LayoutFont;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;

import java.util.Properties;

/**
 * Renderer capabilities of the RTF export.
 */
class RtfWriterCapabilities extends DefaultRendererCapabilities {

	private FontTable fontLayout;

	private Properties userProperties;

	RtfWriterCapabilities( FontTable fontLayout ) {
		this.fontLayout = fontLayout;
	}

	void setUserProperties( Properties properties ) {
		this.userProperties = properties;
	}

	@Override
	public boolean supportsImages() {
		// Images are supported only when the "editable" property parses as true; before properties
		// are set this returns false.
		return userProperties != null && Boolean.parseBoolean( userProperties.getProperty( "editable" ) ); //$NON-NLS-1$
	}

	@Override
	public boolean supportsPatterns() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.report.renderer.doc.DefaultRendererCapabilities#getGlyphAdvance(int, boolean)
	 */
	@Override
	public int getGlyphAdvance( int category, boolean bold ) {
		// Categories 1, 3 and 4 give 20, category 2 gives 80 and any other gives 0, and bold adds
		// 75 to each: category 2 in bold gives 155.
		int extra = bold ? 75 : 0;
		switch( category ) {
			case 1 :
			case 3 :
			case 4 :
				return 20 + extra;
			case 2 :
				return 80 + extra;
		}
		return extra;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.report.renderer.doc.DefaultRendererCapabilities#supportsGroups()
	 */
	@Override
	public boolean supportsGroups() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.report.renderer.doc.DefaultRendererCapabilities#createFont(java.lang.String, int, int,
	 *      java.lang.String)
	 */
	@Override
	public LayoutFont createFont( String fontName, int style, int size, String charset ) {
		// Uses the same FontTable as the context, so fonts created here are the ones the export
		// writes.
		return fontLayout.getFontLayout( fontName, style, size, charset );
	}
}

package com.inet.font.truetype;

import com.inet.font.FontDataSource;
import com.inet.font.FontFamily;

/**
 * This object is used for creating font instances.
 * These instances can produce the required single glyphs.
 */
public class FontEntry {

	/** the full list of extracted names */
    private String[] names;

    /** the initial TrueType font parser */
	private TrueTypeFontParser fontFile;

	/** collection index when font is included in a collection */
	private int faceIndex;

    /** the instance of a font, managed exclusively by this object */
    private TrueTypeFontData fontInstance;

	/** the font metrics, created on first use */
	private TrueTypeFont2 fontMetrics;

    private boolean symbolic;

	/** the font family */
	private FontFamily fontFamily;

    /** the style flags for this font */
	private int style;

	/** the names of this font that contain style information */
	private String[] styleNames;

	FontEntry( FontFamily fontFamily, int style, String[] names, TrueTypeFontParser fontFile, int faceIndex, String[] styleNames ) {
		this.fontFamily = fontFamily;
		this.style = style;
		this.names = names;
		this.fontFile = fontFile;
		this.faceIndex = faceIndex;
		this.styleNames = styleNames;
	}

	/**
	 * Returns the font data instance of this font entry.
	 * A new instance is created if none exists yet or if a source is given.
	 *
     * @param source The source representing the font.
     * @return the font data instance, never null.
     */
	public TrueTypeFontData createFontInstance( FontDataSource source ) {

        if( fontInstance == null || source != null ) {

            // Set up the font metric
            if( fontMetrics == null ) {
                // The metrics are built once from the first name and shared by all instances. This
                // needs names to be non-empty.
                fontMetrics = new TrueTypeFont2( fontFile, faceIndex, getNames()[0] );
            }

            fontInstance = new TrueTypeFontData( fontFile, fontMetrics, style, source, getNames() );

            if( getFontFamily().isEmbedded() ) {
                fontInstance.markEmbedded();
            }
            fontInstance.faceIndex = faceIndex;
        }
        return fontInstance;
	}

	void setSymbolic( boolean symbolic ) {
		this.symbolic = symbolic;
	}

	boolean isSymbolic() {
		return symbolic;
	}

	/**
	 * Matching is exact and case sensitive. A null name returns false.
	 */
	boolean hasStyleName( String fontName ) {
		if( styleNames != null && fontName != null ) {
			for( int j = 0; j < styleNames.length; j++ ) {
				if( fontName.equals( styleNames[j] ) ) {
					return true;
				}
			}
		}
		return false;
	}

	String[] getNames() {
		return names;
	}

	FontFamily getFontFamily() {
		return fontFamily;
	}

	int getStyle() {
		return style;
	}
}

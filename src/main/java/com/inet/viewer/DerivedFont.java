package com.inet.viewer;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

/**
 * Defining class for derived fonts. Stores font and attributes together.
 */
class DerivedFont
{

	/**
	 * The font belonging to the attributes.
	 */
	private Font font;

	/**
	 * The attributes which were passed to be used to derive the font.
	 */
	private Map  attributes;

	/**
	 * Sets the object properties.
	 */
	DerivedFont( Font font, Map attributes )
	{
		this.attributes = attributes;
		this.font = font.deriveFont( attributes );
	}

	/**
	 * Creates a new font from the given attributes.
	 */
	DerivedFont( Map attributes )
	{
		this.attributes = attributes;
		Map clone = new HashMap( attributes );
		// underline and strikethrough are not used to create the font
		clone.remove( TextAttribute.UNDERLINE );
		clone.remove( TextAttribute.STRIKETHROUGH );
		font = new Font( clone );
	}

	/**
	 * Get the font related to the attributes.
	 * 
	 * @return the font related to the attributes.
	 */
	Font getFont()
	{
		return font;
	}

	/**
	 * Get the attributes related to the font.
	 * 
	 * @return the attributes related to the font.
	 */
	Map getAttributes()
	{
		return attributes;
	}

}

/*
 * Turns text-align keywords into Swing StyleConstants alignment codes, plus INITIAL for the
 * element's default alignment. CSS and HTML text are parsed the same way, and each successful
 * parse gives a new instance.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;

import javax.swing.text.StyleConstants;

public class TextAlign extends HtmlAttribute {
	static final TextAlign PARSER = new TextAlign();

	/**
	 * Swing's alignment codes run from 0 to 3, so -1 cannot collide with them.
	 */
	public static final byte INITIAL = -1;

	private byte align;

	/**
	 * Only INITIAL and the four Swing codes get a keyword string. Any other code leaves the string
	 * unset.
	 */
	public TextAlign( byte align ) {
		this.align = align;
		switch( align ) {
			case INITIAL:
				//default element alignment
				setString( "initial" );
				break;
			case StyleConstants.ALIGN_LEFT:
				setString( "left" );
				break;
			case StyleConstants.ALIGN_CENTER:
				setString( "center" );
				break;
			case StyleConstants.ALIGN_RIGHT:
				setString( "right" );
				break;
			case StyleConstants.ALIGN_JUSTIFIED:
				setString( "justify" );
				break;
		}
	}

	/**
	 * Create a new empty TextAlign
	 */
	private TextAlign() {
		//do nothing
	}

	/**
	 * @return the justification of the element.
	 */
	public byte getJustification() {
		return align;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		// This instance is created before any check, and it is thrown away for "inherit" or for an
		// unknown keyword.
		TextAlign spacingValue = new TextAlign();
		// The text is lowercased but not trimmed, so "Center" gives ALIGN_CENTER while " center"
		// gives null.
		String trim = value.toLowerCase();
		if( "inherit".equals( trim ) ) {
			return AttributeValue.INHERIT;
		}
		if( trim.equals( "left" ) ) {
			spacingValue.align = StyleConstants.ALIGN_LEFT;
		} else if( trim.equals( "center" ) ) {
			spacingValue.align = StyleConstants.ALIGN_CENTER;
		} else if( trim.equals( "right" ) ) {
			spacingValue.align = StyleConstants.ALIGN_RIGHT;
		} else if( trim.equals( "justify" ) ) {
			spacingValue.align = StyleConstants.ALIGN_JUSTIFIED;
		} else if( trim.equals( "initial" ) ) {
			spacingValue.align = TextAlign.INITIAL;
		} else {
			return null;
		}
		// The stored string is the lowercased keyword. For example, "Justify" is stored as
		// "justify".
		spacingValue.setString( trim );
		return spacingValue;
	}

	/* (non-Javadoc)
	 * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
	 */
	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		// The HTML align text accepts the same keywords and is never marked important.
		return parseCssValue( value, false );
	}

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof TextAlign ) ) {
			return false;
		}
		TextAlign other = (TextAlign)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		return align == other.align;
	}
}

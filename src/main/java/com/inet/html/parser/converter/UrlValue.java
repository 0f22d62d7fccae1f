/*
 * Keeps a URL from an HTML attribute in two forms: as written, in the string, and encoded by
 * URLUtils.safeEncode, in url. CSS text is not accepted by this type. Equality compares the
 * encoded URLs without regard to letter case.
 */
package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.Logger;
import com.inet.html.utils.URLUtils;

public class UrlValue extends HtmlAttribute {
	private UrlValue() {
		//do not create a simple UrlValue without URL
	}

	/**
	 * @param _url
	 *            Value of the URL
	 */
	public UrlValue( String _url ) {
		setString( _url );
		// If encoding throws, the raw text is kept as url and an error is logged when level 1
		// logging is enabled.
		try {
			_url = URLUtils.safeEncode( _url );
		} catch( Exception e ) {
			if( Logger.doesLog( 1 ) ) {
				Logger.error( "Unable to encode URL:" + _url );
			}
		}
		url = _url;
	}

	private String url;

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		// Always null, so a CSS declaration parsed by this type adds nothing.
		return null;
	}

	/**
	 * Made with the private constructor, so its url is null.
	 */
	static final UrlValue PARSER = new UrlValue();

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof UrlValue ) ) {
			return false;
		}
		UrlValue other = (UrlValue)obj;
		if( isImportant() != other.isImportant() ) {
			return false;
		}
		// Two null URLs are equal. A null URL never equals a non-null one.
		if( url != null && other.url == null || url == null && other.url != null ) {
			return false;
		}
		if( url != null && !url.toLowerCase().equals( other.url.toLowerCase() ) ) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.inet.html.parser.converter.HtmlAttribute#parseHtmlValue(com.inet.html.InetHtmlDocument, java.lang.String)
	 */
	@Override
	AttributeValue parseHtmlValue( InetHtmlDocument doc, String value ) {
		// The document is not used. The instance keeps the raw text as its string and the encoded
		// form as url.
		UrlValue urlValue = new UrlValue();
		urlValue.setString( value );
		try {
			value = URLUtils.safeEncode( value );
		} catch( Exception e ) {
			if( Logger.doesLog( 1 ) ) {
				Logger.error( "Unable to encode URL:" + value );
			}
		}
		urlValue.url = value;
		return urlValue;
	}
}

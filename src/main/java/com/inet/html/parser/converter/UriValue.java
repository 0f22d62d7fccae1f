package com.inet.html.parser.converter;

import com.inet.html.InetHtmlDocument;
import com.inet.html.utils.URLUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A CSS attribute value holding a URI, either in the form "url(...)" or "none".
 */
public class UriValue extends HtmlAttribute {
	private String url;

	private URL baseURL; // base url to resolve the url against

	private boolean isNone = false;

	/**
	 * @return the encoded url
	 */
	public String getUrl() {
		return url;
	}

	@Override
	protected AttributeValue parseCssValue( String value, boolean isImportant ) {
		String trim = value.toLowerCase();
		// "none" yields a value with no url whose resolved form is "none".
		if( "none".equals( trim ) ) {
			UriValue none = new UriValue();
			none.url = null;
			none.isNone = true;
			none.setString( "none" );
			return none;
		}
		// The prefix test ignores case, and any other text gives null.
		if( !trim.startsWith( "url(" ) ) {
			return null;
		}
		// The first four characters are "url(", so any ')' found lies at index 4 or later. This
		// check only rejects a missing parenthesis.
		int indexStop = value.lastIndexOf( ')' );
		if( indexStop < 1 ) {
			return null;
		}
		// One matching pair of quotes is removed before encoding, so url( "a b.png" ) stores the
		// encoded a b.png.
		String unwrapped = value.substring( 4, indexStop ).trim();
		if( unwrapped.length() >= 2 ) {
			char first = unwrapped.charAt( 0 );
			char last = unwrapped.charAt( unwrapped.length() - 1 );
			if( first == last && ( first == '\'' || first == '"' ) ) {
				unwrapped = unwrapped.substring( 1, unwrapped.length() - 1 );
			}
		}
		UriValue uriValue = new UriValue();
		uriValue.url = URLUtils.safeEncode( unwrapped );
		// The string keeps the original text, including the url(...) wrapper.
		uriValue.setString( value );
		return uriValue;
	}

	/* (non-Javadoc)
	 * @see com.inet.html.parser.converter.HtmlAttribute#setBase(java.net.URL)
	 */
	@Override
	public void setBase( URL base ) {
		baseURL = base;
	}

	/**
	 * @return the baseURL
	 */
	@Override
	public URL getBaseURL() {
		return baseURL;
	}

	static final UriValue PARSER = new UriValue();

	/**
	 * @return the isNone
	 */
	public boolean isNone() {
		return isNone;
	}

	@Override
	public boolean equals( Object obj ) {
		if( obj == null || !( obj instanceof UriValue ) ) {
			return false;
		}
		UriValue other = (UriValue)obj;
		// The url text is compared case-insensitively. Base URLs go through URL.equals, which may
		// resolve host names.
		if( other.isNone != isNone || isImportant() != other.isImportant() ) {
			return false;
		}
		if( url != null && other.url == null || url == null && other.url != null ) {
			return false;
		}
		if( baseURL != null && other.baseURL == null || baseURL == null && other.baseURL != null ) {
			return false;
		}
		if( baseURL != null && !baseURL.equals( other.baseURL ) ) {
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
		UriValue uriValue = new UriValue();
		uriValue.setString( value );
		// HTML attributes carry a bare URL without url(...). The document base is kept for later
		// resolution.
		uriValue.url = URLUtils.safeEncode( value );
		if( doc != null ) {
			uriValue.setBase( doc.getBase() );
		}
		return uriValue;
	}

	/**
	 * Get the resolved url value, that means the url is resolved against the base url.
	 * 
	 * @return the url as string or "none" if the value is none
	 */
	public String getResolvedValue() {
		if( isNone ) {
			return "none";
		}
		try {
			// With a null base, only absolute urls resolve. A relative one fails, and the stored
			// string is returned instead.
			return new URL( baseURL, url ).toString();
		} catch( MalformedURLException e ) {
			return toString();
		}
	}
}

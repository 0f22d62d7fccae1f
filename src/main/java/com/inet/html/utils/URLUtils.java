package com.inet.html.utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Util helper class for URLs
 */
public class URLUtils {
	
	private static final String ENCODING_UTF8 = "UTF-8";
    
    private static URI encode(final String url) {
        String fragment = null;
        String path = null;
	    if (url != null) {
	        // Only the first '#' splits off the fragment. A '#' as the last character stays part
	        // of the path.
	        int fp = url.indexOf('#');
	        if(fp >= 0 && fp < url.length()-1) {
	            fragment = url.substring(fp+1);
	            path = url.substring(0, fp);
	        } else {
	            path = url;
	        }
	        try {
	            // The URI constructor quotes illegal characters, e.g. "a b#x y" becomes
	            // "a%20b#x%20y".
	            return new URI( null, path, fragment);
			} catch ( URISyntaxException ex ) { // should not appear;
		        if ( Logger.doesLog( Logger.DEBUG ) ) {
			        Logger.debug( ex.getMessage() );
		        }
			} // try
	    }
        return null;
    }

	private final static char[] HEX = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'A', 'B', 'C', 'D', 'E', 'F'};

	private static char[] charToHex( final int ch ) {

		char[] hex;
		// Two digits below 256, e.g. 0xE9 gives "E9". Up to 0xFFFF it gives two byte pairs joined
		// by '%', e.g. 0x20AC gives "20%AC". Larger values give "0".
		if ( ch < 256 ) {
			hex = new char[]{'0', '0'};
		} else if ( ch < (0xFFFF+1) ) {
			hex = new char[]{'0', '0', '%', '0', '0'};
		} else {
			return new char[]{'0'};
		}
		// Digits are filled from the right, skipping the '%' at index 2.
		int currIndex = hex.length - 1;
		int charCode = ch;
		while ( charCode!=0 && charCode!=-1 ) {
			hex[currIndex--] = HEX[charCode & 0xF];
			charCode = charCode >> 4;
			// skip the '%' separator
			if ( currIndex == 2 ) {
				currIndex = 1;
			}
		}
		return hex;
	}


	/**
    * Decode an URL.
    * 
    * @param url url to decode
    * @return decoded url
    */
	private static String decode(final String url) {
		if(url != null) {
			try {
		        // UTF-8 is a standard charset, so the catch is not expected to run. A malformed
		        // '%' escape throws IllegalArgumentException to the caller, and '+' decodes to a
		        // space.
		        return URLDecoder.decode(url, ENCODING_UTF8);
	        } catch ( UnsupportedEncodingException e ) {
	        	if ( Logger.doesLog( Logger.ERROR ) ) {
			        Logger.error( e );
		        }
	        }
	    }
	    return url;
    }
    
    /**
     * Encode the given url with UTF-8 if needed.
     * 
     * @param url to encode
     * @return encoded url
     */
    public static String safeEncode(final String url) {
    	if( url == null ){
    		return null;
    	}
    	// If decoding changes the text, it counts as already encoded and is returned unchanged.
    	// This includes any URL containing '+' or a %xx escape.
    	if(!url.equals( decode( url ) ) ) {
    		return url;
    	}
    	// Backslashes become '/' before quoting, so Windows-style paths yield valid URI paths.
    	final URI encoded = encode(url.replace('\\', '/')); 
	    if(encoded != null) {
		    return encoded.toString();
		}
	    return url;
    }
    
    /**
     * Encode the given url with UTF-8 if needed.
     * 
     * @param url to encode
     * @return encoded url
     */
    public static URL safeEncode(final URL url) {    	
	    if(url == null) {
	    	return null;
	    }
	    String sUrl = url.toString();
    	if(!sUrl.equals( decode( sUrl ) ) ) {
    		return url;
    	}
    	final URI encoded = encode( sUrl.replace( '\\', '/' ) );
	    if(encoded != null) {
		    try {
			    return encoded.toURL();
		    } catch ( MalformedURLException e ) {
			    if ( Logger.doesLog( Logger.WARNING ) ) {
				    Logger.warning( "Could not encode the URL '"+url+"'. This may lead to unresolved links or images!" );
			    }
			    return url;
		    }
	    }
	    return url;
    }

    /**
     * Decode the given url and return it as URI.
     * 
     * @param uri to decode
     * @return decoded URI or null if it is not valid
     */
    public static URI safeDecode(final String uri) {
    	if(uri == null) {
    		return null;
    	}
		try {
			// Decoded text is quoted again by the URI constructor. A result that still cannot form
			// a URI gives null.
			return new URI(null, decode(uri), null);
		} catch ( URISyntaxException ex ) {
			if ( Logger.doesLog( Logger.ERROR ) ) {
				Logger.error( ex );
			}
		}
		return null;
    }

	/**
	 * Transcode a url into a special character encoding. Opposite of a 
	 * {@link #decode(String)} call.
	 * 
	 * @param url that should be encoded.
	 * @param encoding to use.
	 * @return the encoded url.
	 */
	public static String transcode(String url, String encoding ) throws UnsupportedEncodingException {
		if(url == null) return null;
		int l = url.length();
		StringBuilder sb = new StringBuilder(url.length());
		for(int p=0;p<l;p++) {
			char s = url.charAt( p );
			// Characters from ' ' to 127, including '%', are copied unescaped. Control characters
			// and non-ASCII characters are escaped byte by byte, e.g. 'é' in UTF-8 becomes
			// "%C3%A9".
			if (s >= ' ' && s <= 127 ) { // ASCII range, no encoding
				sb.append( s );
			} else {
				byte[] bBuf = String.valueOf( s ).getBytes(encoding);
				// escape every encoded byte
				for ( int b=0;b<bBuf.length;b++ ) {
					 sb.append( "%" );
					 // Masking keeps the value in 0..255, so charToHex always yields exactly two
					 // digits here.
					 sb.append( charToHex( bBuf[b] & 0xFF ) );
				 }
			}
		}
		return sb.toString();
	}
}

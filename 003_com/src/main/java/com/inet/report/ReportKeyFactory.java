package com.inet.report;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.util.EncodingUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The key of a report, built from its properties.
 * A key can be decoded from a string and its properties can be encoded into a string. <br>
 */
public class ReportKeyFactory implements Serializable {

	private static final long serialVersionUID = -2072290316549073816L;

	private final Properties props;

	private String cachedReportId;

	/**
	 * Key name compared case-insensitively when building parameter strings and case-sensitively
	 * when concatenating keys and values.
	 */
	static final String password = "password";

	private static final Comparator hashCodeComparator = new HashCodeComparator();

	// the keys of this map are not part of the key string
	private static final HashMap reservedKeys = new HashMap(25);
	static {
		reservedKeys.put("context", "context");
		reservedKeys.put("grouptree", "grouptree");
		reservedKeys.put("cmd", "cmd");
		reservedKeys.put("init", "init");
		reservedKeys.put("vgen", "vgen");
		reservedKeys.put("locale", "locale");
		reservedKeys.put("vfmt", "vfmt");
		reservedKeys.put("page", "page");
		reservedKeys.put("viewer", "viewer");
		reservedKeys.put("pversion", "pversion");
		reservedKeys.put("promptonrefresh", "promptonrefresh");
		reservedKeys.put("incomplete_page", "incomplete_page");
		reservedKeys.put("incomplete_page_count", "incomplete_page_count");
		reservedKeys.put("ttl_info", "ttl_info");
		reservedKeys.put("content", "content");
		reservedKeys.put("http_server", "http_server");
		reservedKeys.put("http_server_port", "http_server_port");
		reservedKeys.put("http_server_base", "http_server_base");
		reservedKeys.put("application_context", "application_context");
		reservedKeys.put("selectprompt", "selectprompt");
		reservedKeys.put("http_method", "http_method");
		reservedKeys.put("http_url", "http_url");
		reservedKeys.put("cookie", "cookie");
		reservedKeys.put("clientadress", "clientadress");
		reservedKeys.put("getscheduleinprocessreport", "getscheduleinprocessreport");
		reservedKeys.put("PropertyChecker", "PropertyChecker");
	}

	/**
	 * Ordering depends only on hashCode, so distinct keys with equal hash codes keep the
	 * enumeration's order, and the resulting string may differ between equal property sets.
	 */
	static class HashCodeComparator implements Comparator {
		/**
		 * sorts elements by their hash-codes, descending
		 */
		@Override
		@SuppressWarnings("unchecked")
		public int compare(Object o1, Object o2) {
			if (o1.hashCode() < o2.hashCode()) {
				return +1;
			} else if (o1.hashCode() == o2.hashCode()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Empty, default-Constructor for subclasses.<br>
	 * 
	 */
	ReportKeyFactory() {
		this.props = null;
	}

	static boolean isReservedKey(String key) {
		return reservedKeys.get(key) != null;
	}
	
	/**
	 * creates a string from the given properties, omitting all reserved keys.
	 * it must generate the same string everytime and for any identical property set.
	 * 
	 * @param props the parameter set
	 * @return the relevant params as sorted string
	 */
	public static String getRelevantParams(Properties props) {
		return buildParams(props, true);
	}
	/**
	 * creates a string from the given properties, omitting all reserved keys.
	 * @param props the parameter set
	 * @return the relevant params as string
	 */
	public static String getRelevantParamsNoSort(Properties props) {
		return buildParams(props, false);
	}

	/**
	 * A true flag removes the key from the reserved set so it becomes part of key strings; false
	 * adds it to the reserved set.
	 */
	public static void addAllowedKeyParameter(String key, boolean remove) {
        if (remove) {
            reservedKeys.remove(key);
        } else {
            reservedKeys.put(key, key);
        }
    }
	
	public static boolean isAllowedParameter(String key) {
	    return !reservedKeys.containsKey(key);
	}
	
	private static String buildParams(Properties props, boolean ordered) {
		StringBuffer out = new StringBuffer();
		// Sized for all properties; only the first count slots hold non-reserved keys, and sorting
		// and output use just that range.
		String[] keys = new String[props.size()];
		Enumeration en = props.keys();
		int count = 0;
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			if (reservedKeys.get(key) == null) {
				keys[count++] = key;
			}
		}
		if (ordered) {
			Arrays.sort(keys, 0, count, hashCodeComparator);
		}
		for (int i = 0; i < count; i++) {
			String key = keys[i];
			String value = props.getProperty(key, "");
			if (password.equalsIgnoreCase(key)) {
				// Passwords are decrypted, then normalized for the sorted id or re-encrypted for
				// the unsorted string, so the id does not depend on how the value was encrypted.
				value = BaseUtils.decrypt(value);
				if (ordered) {
					value = EngineUtils.convertPassword(value);
				} else {
					value = BaseUtils.encrypt(value);
				}
			}
			if (i != 0) {
				out.append("&");
			}
			// Keys are URL-encoded only in the unsorted form; values are always encoded.
			out.append(ordered ? key : encode(key));
			out.append("=");
			out.append(encode(value));
		}
		if (ordered) {
			WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
			if (info != null) {
                String webUserName = info.getWebUserName();
                if (webUserName != null) {
                    // The session web user name is appended without a separator, so the same
                    // parameters give different ids per user.
                    out.append(webUserName);
                }
            }
		}
		return out.toString();
	}

	static StringBuffer concatKeysAndValues(Properties props) {
		StringBuffer out = new StringBuffer();
		Object[] keys = new Object[props.size()];
		Enumeration en = props.keys();
		int count = 0;
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			// The password key is skipped here by exact, case-sensitive match.
			if (!ReportKeyFactory.password.equals(key)) {
				if (reservedKeys.get(key) == null) {
					keys[count++] = key;
				}
			}
		}
		Arrays.sort(keys, 0, count, hashCodeComparator);
		for (int i = 0; i < count; i++) {
			out.append(keys[i]).append(props.get(keys[i]));
		}
		return out;
	}

	/**
	 * Creates a new Key from a Properties instance.<br>
	 * 
	 * @param props The Properties to use for key-building.
	 */
	public ReportKeyFactory(Properties props) {
		this.props = props;
	}
	
    /**
	 * decodes a passed parameter value - takes care of UTF-8 reduction feature and wrong character encodings
	 * 
	 * @param value the url encoded value
	 * @return the decoded value
	 */
	static String decode(String value) {
		return decode(value, null);
    }
    
    /**
	 * decodes a passed parameter value - takes care of UTF-8 reduction feature and wrong character encodings
	 * 
	 * @param value the url encoded value
	 * @param expectedCharset null or the charset that the value is expected in before it is decoded from UTF-8
	 * @return the decoded value
	 */
	static String decode(String value, String expectedCharset) {
        return decodeWithCharset( value, expectedCharset, false );
    }
	
	/**
	 * decodes a passed parameter value - takes care of UTF-8 reduction feature and wrong character encodings
	 * 
	 * @param value the url encoded value
	 * @param expectedCharset null or the charset that the value is expected in before it is decoded from UTF-8
	 * @param disableUtf7DecodingAndDowngrade if true decodes without downgrading to '?' the value
	 * @return the decoded value
	 */
	static String decodeWithCharset(String value, String expectedCharset, boolean disableUtf7DecodingAndDowngrade) {
        return EncodingUtils.decode( value, expectedCharset, disableUtf7DecodingAndDowngrade);
    }

	/**
     * @param out the string to encode
     * @return the encoded string in UTF-8
     */
    static String encode(String out) {
        return EncodingUtils.encode(out);
    }

    static String transcode(String value, String charset) {
        return EncodingUtils.transcode(value, charset);
    }
    
	
	/**
	 * Unpacks an "packed" Properties into it's several non-packed properties. Unpacking replaces
	 * all URL escapes ("%xx") in every properties key and property.<br>
	 * 
	 * @param props      The Properties to decode.
	 */
	public static void decodeProps(Properties props) {
		decodeProperties(props, false);
	}

	/**
	 * Unpacks an "packed" Properties into it's several non-packed properties. Unpacking replaces
	 * all URL escapes ("%xx") in every properties key and property.<br>
	 * 
	 * @param props The Properties to decode.
	 */
	static void decodeProperties(Properties props, boolean disableUtf7DecodingAndDowngrade) {
		Map.Entry en;
		HashMap newProps = new HashMap();
		final String charset = props.getProperty("charset"); // NOI18N
		for (Map.Entry entry : props.entrySet()) {
			en = entry;
			String key = (String) en.getKey();
			String value = (String) en.getValue();
			// The content parameter stays raw; all other keys are decoded and lowercased, so keys
			// differing only by case collapse into one entry.
			if ("content".equals(key)) {
				// the content parameter is kept undecoded
				newProps.put(key, value);
			} else {
				// Decoding uses the raw, undecoded "charset" property read before the loop.
				key = decodeWithCharset(key, charset, disableUtf7DecodingAndDowngrade).toLowerCase();
				value = decodeWithCharset(value, charset, disableUtf7DecodingAndDowngrade);
				newProps.put(key, value);
			}
		}
		// The properties are rebuilt only after all entries are decoded, because changing the map
		// while iterating its entry set would fail.
		props.clear();
		props.putAll(newProps);
	}

	/**
	 * Creates a new Key from a String.<br>
	 * The Key-Strings is parsed, eventually occuring URL escapes ("%xx") are unpacked and a Property-Entry
	 * is created from this.<br>
	 * This foregoing is simply done by creating a new Properties instance and delegating the work.
	 * 
	 * @param key          A String holding a key-string, for example as (HTTP-)GET-parameter.
	 */
	public ReportKeyFactory(String key) {
		Properties props = new Properties();
		EngineUtils.parseProperties(key, props, true);
		decodeProps(props);
		this.props = props;
	}

	/**
	 * @return Returns a key that is not unique to the report (but unique to the report parameters)
	 * ALWAYS returns the exact same String for the exact same Properties while the key makes no sense
	 * if two different Properties instances contain different properties with the same hashcode.
	 */
	public String getReportId() {
		// The id is computed once and cached; later changes to the properties are not reflected.
		if (cachedReportId == null) {
			String out = buildParams(props, true);
			cachedReportId = out.toString();
		}
		return cachedReportId;
	}

	/**
	 * @return The name of the Report
	 */
	public String getReportName() {
		return getReportId();
	}

	/**
	 * @return Returns the props.
	 */
	public Properties getProperties() {
		return props;
	}

	/**
	 * The ReportKey contains the information about the output format if the key is generated from the report parameter.
	 * 
	 * @return String output format
	 */
	public String getOutputFormat() {
		String prop = props.getProperty( "export_fmt" );
		prop = trimFormatSuffix( prop );
		return prop;
	}

	/**
	 * The ReportKey contains the information about the output format if the key is generated from the report parameter.
	 * 
	 * @return String output format
	 */
	public String getExportFormat() {
		String prop = props.getProperty("export_fmt");
		prop = trimFormatSuffix( prop );
		return prop;
	}

	/**
     * Remove the suffix after the last ':' of an export format, unless the "init" property is set.
     * For example "pdf:Windows" will return "pdf".
     * 
     * @param prop the export format string
     * @return the export format string
     */
	String trimFormatSuffix( String prop ) {
		if( prop == null || prop.length() == 0 ) {
			return prop;
		}
		String result = prop;
		String str = props.getProperty("init", "");
		if( str.length() > 0 ) {
			return result;
		}
		// Only the part after the last colon is removed, e.g. "a:b:c" becomes "a:b".
		int index = result.lastIndexOf( ':' );
		if( index == -1 ) {
			return result;
		}
		result = result.substring( 0, index );
		return result;
	}
	
	/**
	 * Returns a String containing the value of this key.<br>
	 * In this case: the String containing the formated properties - the same String
	 * you will get via {@link #getReportId()}.<br>
	 * 
	 * @return A String containing the value of this key.
	 */
	@Override
	public String toString() {
		return getReportId();
	}

}

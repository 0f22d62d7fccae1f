package com.inet.report.repository.ssl.i18n;

import java.util.ResourceBundle;

/**
 * Gets messages from LanguageResources
 */
public class ResourceMessages {
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.report.repository.ssl.i18n.LanguageResources" ); //$NON-NLS-1$
	
	/**
	 * Get message
	 * @param key Message key
	 * @return Message from resource bundle, $key$ if key not found
	 */
	public static String getMsg(String key) {
		try {
			return bundle.getString( key );
		} catch (Throwable e) {
			// A missing key, or any other failure, yields the key wrapped in dollar signs, e.g.
			// "title" becomes "$title$", so the gap shows in the output.
			return '$' + key + '$';
		}
	
	}
	
}

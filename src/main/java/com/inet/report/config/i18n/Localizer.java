package com.inet.report.config.i18n;

import java.util.ResourceBundle;

public class Localizer {

	//use default locale
	private final static ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.report.config.i18n.LanguageResources" );

	/**
	 * Returns the translation of the key, or the key enclosed in '$' if it is not available.
	 * @param key the property key
	 * @return the value of key for the locale
	*/
	public static String translate(final String key)
	{
		String value;
		try {
	        value = bundle.getString(key);
			
        } catch (Throwable t) {
        	// Catching Throwable also covers a null key and a non-string value, so a lookup never
        	// throws.
        	value = '$'+key+'$';
        }
	
		return value;
	}

	/**
	 * Test if a resource key is available in the bundle
	 * @param key the property key
	 * @return true if found.
	 */
	public static boolean hasKey(final String key)
	{
		try {
			bundle.getString(key);
		} catch (Throwable t) {
			return false;
		}
		return true;

	}

	/**
	 * Returns the translation of the key followed by a colon, or the key enclosed in '$' if it is not available.
	 * @param key the property key
	 * @return the value of key for the locale followed by a colon
	 */
	public static String translateLabel( final String key ) {
		String value;
		try {
			value = bundle.getString( key );
		} catch( Throwable t ) {
			// Unlike translate, the fallback here gets no colon, so a missing key shows as "$key$"
			// and never as "$key$:".
			return '$' + key + '$';
		}
		return value + ':';
	}

}

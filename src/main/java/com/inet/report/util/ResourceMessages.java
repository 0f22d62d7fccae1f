package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This kind of resource messages doesn't generate error messages if the key isn't found,
 * but returns the key enclosed in $ signs instead.
 */
public class ResourceMessages {

	/**
	 * Null when the bundle could not be found; every lookup then yields the $key$ form.
	 */
	private final ResourceBundle bundle;

	/**
	 * Based on a given resourceBundleName define the default string for the given locale.
	 * 
	 * @param resourceBundleName
	 */
	public ResourceMessages( final String resourceBundleName ) {
		ResourceBundle b;
		try {
			// The default locale is read once here, so later changes to it do not affect this
			// instance.
			b = ResourceBundle.getBundle( resourceBundleName,
										  Locale.getDefault(),
										  BaseUtils.getUpdateableClassLoader() ); 
		} catch( final MissingResourceException e ) {
			b = null;
			BaseUtils.printStackTrace( e );
		}
		bundle = b;
	}

	/**
	 * returns the with <code>key</code> resolved resource name. If the key was not found then no error output is
	 * generated instead the key name is embedded into the following brackets: $keyName$
	 * @param key
	 * @return the resolved resource string
	 */
	public String getMsg( final String key ) {
		String resource;
		try {
			// Throwable also covers a null bundle, a missing key and a non-string value. Example:
			// a missing key title gives $title$.
			resource = bundle.getString( key );
		} catch( final Throwable t ) {
			resource = "$" + key + "$";
		}
		return resource;
	}

	/**
	 * define the resolved resource name through a key.
	 * 
	 * @param key
	 *            resource key
	 * @param arguments
	 *            arguments to define the resource name
	 * @return resource name as String
	 */
	public String getMsg( final String key, final Object[] arguments ) {
		String msg = getMsg( key );

		try {
			// MessageFormat treats single quotes as escapes and braces as placeholders; a pattern
			// it rejects is returned unformatted.
			msg = MessageFormat.format( msg, arguments );
		} catch( final java.lang.Exception ex ) {
			// keep the unformatted message
		}

		return msg;
	}

	/**
	 * Sets the resource name with an argument. This argument will be the string that is take to convert into the new string.
	 * 
	 * @param key
	 *            resource key
	 * @param s
	 *            argument
	 * @return resource name as String.
	 */
	public String getMsgWithArg( final String key, String s ) {
		return getMsg( key, new Object[] { s } );
	}

	/**
	 * Sets the resource name with two arguments. These arguments will be the strings that are take to convert into the new string.
	 * 
	 * @param key
	 * @param s1
	 * @param s2
	 * @return resource name as String.
	 */
	public String getMsgWithTwoArgs( final String key, String s1, String s2 ) {
		return getMsg( key, new Object[] { s1, s2 } );
	}

	/**
	 * Sets the resource name with three arguments. These arguments will be the strings that are take to convert into the new string.
	 * 
	 * @param key
	 * @param s1
	 * @param s2
	 * @param s3
	 * @return resource name as String.
	 */
	public String getMsgWithThreeArgs( final String key, String s1, String s2, String s3 ) {
		return getMsg( key, new Object[] { s1, s2, s3 } );
	}
}

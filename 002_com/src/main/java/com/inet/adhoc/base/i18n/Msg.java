package com.inet.adhoc.base.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {

	private static HashMap<Locale, ResourceBundle> bundleCache = new HashMap<Locale, ResourceBundle>();

	/**
	 * A locale whose bundle is missing is never cached, so it is looked up again on every call and
	 * gives null. The caller then gets a NullPointerException from getString, and its catch turns
	 * that into the fallback.
	 */
	private static ResourceBundle getResourceBundle(Locale loc) {
		synchronized (bundleCache) {
			ResourceBundle bundle = bundleCache.get(loc);
			if (bundle == null) {
				try {
					bundle = ResourceBundle.getBundle("com.inet.adhoc.base.i18n.LanguageResources", loc);
					bundleCache.put(loc, bundle);
				} catch (MissingResourceException e) {
					bundle = null;
				}
			}
			return bundle;
		}
	}

	public static String getMsg(String key) {
		String msg;
		try {
			msg = getResourceBundle(Locale.getDefault()).getString(key);
		} catch (Throwable t) {
			// An unknown key, or no bundle at all, gives the key wrapped in dollar signs instead
			// of throwing.
			msg = "$" + key + "$";
		}
		return msg;
	}
	
	/**
	 * Determine if a given message resource exists
	 * 
	 * @param key resource key
	 * @return true if the resource exists, false otherwise
	 */
	public static boolean hasMsg(String key) {
		try {
			getResourceBundle(Locale.getDefault()).getString(key);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static String getMsg(Locale loc, String key) {
		String msg;
		try {
			msg = getResourceBundle(loc).getString(key);
		} catch (Throwable t) {
			msg = "$" + key + "$";
		}
		return msg;
	}

	public static String getMsg(String key, Object... arguments) {
		return getMsg(Locale.getDefault(), key, arguments);
	}

	public static String getMsg(Locale loc, String key, Object... arguments) {
		ResourceBundle bundle = null;
		try {
			bundle = getResourceBundle(loc);
		} catch (Throwable t) {
			// ignored, the message is then built from the key
		}
		return formatMessage(bundle, key, arguments);
	}

	/**
	 * Formats the given key using the {@link MessageFormat} class. If the given {@link ResourceBundle} is
	 * <code>null</code> or doesn't contain the given key the key itself plus the arguments is used as template.
	 *
	 * @param bundle The bundle to retrieve the I18N string from.
	 * @param key The key to format.
	 * @param arguments The list of arguments used by the {@link MessageFormat} class.
	 * @return The formatted string.
	 */
	private static String formatMessage(ResourceBundle bundle, String key, Object... arguments) {
		String msg = null;
		if (bundle != null) {
			try {
				msg = bundle.getString(key);
			} catch (MissingResourceException ex) {
				// ignore exception, we will create a suitable message below
			}
		}

		if (msg == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(key);
			if (arguments.length > 0) {
				sb.append('(');
				for (int i = 0; i < arguments.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					sb.append('{');
					sb.append(i);
					sb.append('}');
				}
				sb.append(')');
			}
			// The fallback text goes through MessageFormat again below, so quotes or braces that
			// come from the arguments are parsed a second time.
			msg = "$" + MessageFormat.format(sb.toString(), arguments) + "$";
		}
		try {
			msg = MessageFormat.format(msg, arguments);
		} catch (Throwable t) {
			// A malformed pattern does not throw; the result lists the exception, the key and the
			// raw arguments between dollar signs.
			StringBuilder sb = new StringBuilder();
			sb.append('$').append(t.toString()).append('_').append(key).append('(');
			for (int i = 0; i < arguments.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(arguments[i]);
			}
			sb.append(')').append('$');
			msg = sb.toString();
		}
		return msg;
	}
}

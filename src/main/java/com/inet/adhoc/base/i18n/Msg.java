package com.inet.adhoc.base.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The resources manager. Provides methods to get localized messages from the language resource bundles, which are
 * cached per {@link Locale}.
 */
public class Msg {

    /**
     * Guarded by synchronizing on the map itself; a locale whose bundle is missing is never cached
     * and is looked up again on each call.
     */
    private static HashMap<Locale, ResourceBundle> bundleCache = new HashMap<Locale, ResourceBundle>();

    /**
     * Returns null when no bundle exists for the locale, so callers must handle null.
     */
    private static ResourceBundle getBundle(Locale locale) {
        ResourceBundle bundle;

        synchronized (bundleCache) {
            bundle = bundleCache.get(locale);
            if (bundle == null) {
                try {
                    bundle = ResourceBundle.getBundle("com.inet.adhoc.base.i18n.LanguageResources", locale);
                    bundleCache.put(locale, bundle);
                } catch (MissingResourceException e) {
                    return null;
                }
            }
        }

        return bundle;
    }

    /**
     * Get a message from default Locale JVM.
     *
     * @param key is the resource key
     * @return a <code>String</code> with the value of the resources if it exists, or "$key$" if it doesn't exist.
     */
    public static String getMsg(String key) {
        // A null bundle or a missing key both end in the catch, giving "$key$" instead of an
        // exception.
        String message;
        try {
            message = getBundle(Locale.getDefault()).getString(key);
        } catch (Throwable e) {
            message = "$" + key + "$";
        }
        return message;
    }

    /**
     * Check if a message is provided from this Msg.
     *
     * @param key is the resource key
     * @return true if a message is provided
     */
    public static boolean hasMsg(String key) {
        // Same lookup as getMsg; any failure, including a null bundle, counts as not provided.
        try {
            getBundle(Locale.getDefault()).getString(key);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Get a message from a supplied Locale.
     *
     * @param key is the resource key
     * @param locale locale
     * @return a <code>String</code> with the value of the resources retrieved from the supplied locale if it exists, or
     *         "$key$" if it doesn't exist.
     */
    public static String getMsg(Locale locale, String key) {
        String message;
        try {
            message = getBundle(locale).getString(key);
        } catch (Throwable e) {
            // sign for the programmer that it is not a translated String
            message = "$" + key + "$";
        }
        return message;
    }

    /**
     * Formats a message. Message contains placeholders {0}, {1},... that will be replaced with the given values
     *
     * @param key key into resources
     * @param values applied to placeholders in the message
     * @return the formated message or "$key$" if the key was not found
     */
    public static String getMsg(String key, Object... values) {
        return getMsg(Locale.getDefault(), key, values);
    }

    /**
     * Formats a message. Message contains placeholders {0}, {1},... that will be replaced with the given values. The
     * resources and the rules will be retrieved from the supplied locale.
     *
     * @param key key into resources
     * @param values applied to placeholders in the message
     * @param locale locale
     * @return the formated message or "$key$" if the key was not found
     */
    public static String getMsg(Locale locale, String key, Object... values) {
        // Stays null when the lookup fails, which sends formatMessage to its generic fallback.
        ResourceBundle bundle = null;

        try {
            bundle = getBundle(locale);
        } catch (Throwable e) {
            // fall through
        }

        return formatMessage(bundle, key, values);
    }

    /**
     * With no bundle, builds a pattern such as "key({0},{1})" from the value count, so the output
     * still shows the values, e.g. "$key(a,b)$". A missing key in a present bundle returns
     * "$key$".
     */
    private static String formatMessage(ResourceBundle bundle, String key, Object... values) {
        // the resource message or the generic message that contains the values
        String msg;
        if (bundle != null) {
            try {
                msg = bundle.getString(key);
            } catch (MissingResourceException e) {
                return "$" + key + "$";
            }
        } else {
            StringBuilder b = new StringBuilder();
            b.append(key);
            b.append('(');
            for (int x = 0; x < values.length; x++) {
                if (x > 0) {
                    b.append(',');
                }
                b.append('{');
                b.append(x);
                b.append('}');
            }
            b.append(')');
            msg = "$" + MessageFormat.format(b.toString(), values) + "$";
        }
        String result;
        // A malformed pattern or values are caught; the result then holds the exception text, the
        // key and the raw values between "$" signs.
        try {
            result = MessageFormat.format(msg, values);
        } catch (Throwable e) {
            StringBuilder b = new StringBuilder();
            b.append('$');
            b.append(e.toString());
            b.append('_');
            b.append(key);
            b.append('(');
            for (int x = 0; x < values.length; x++) {
                if (x > 0) {
                    b.append(',');
                }
                b.append(values[x]);
            }
            b.append(')');
            b.append('$');
            result = b.toString();
        }
        return result;
    }
}

package com.inet.report.filechooser.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** 
 * The language manager class.
 */
public class Messages {
    
    /**
     * Loaded once when the class initialises; a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.inet.report.filechooser.i18n.LanguageResources");

    /**
     * Retrieves a language specific string from the applications
     * property file.
     *
     * @param key The language key.
     * @param arg String replacement.
     *
     * @return The language specific string.
     */
	public static String getMsg(final String key, final Object arg) {
		return getMsg(key, new Object[] { arg });
	}

	
    /**
     * Retrieves a language specific string from the applications
     * property file.
     *
     * @param strKey The language key.
     *
     * @return The language specific message string represented by <code>strKey</code>.
     */
    public static String getMsg(final String strKey) {
        try {
            return bundle.getString(strKey);
        } catch (final Throwable e) {
            // A missing key yields "$key$" instead of an exception, so untranslated texts stay
            // visible in the UI.
            return '$' + strKey + '$';
        }
    }

    /**
     * Retrieves a language specific string from the applications
     * property file.
     *
     * @param key The language key.
     * @param objArray String replacements.
     *
     * @return The language specific string.
     */
    public static String getMsg(final String key, final Object[] objArray) {
        String msgPattern;
        try {
            msgPattern = bundle.getString(key);
        } catch (final Throwable e) {
            // Without a bundle entry a pattern "key({0},{1})" is built, so the arguments still
            // show, e.g. "$greet(Bob)$".
            final StringBuffer pb = new StringBuffer();
            pb.append(key);
            pb.append('(');
            for (int n = 0; n < objArray.length; n++) {
                if (n > 0) {
                    pb.append(',');
                }
                pb.append('{'); pb.append(n); pb.append('}');
            }
            pb.append(')');
            msgPattern = '$' + MessageFormat.format(pb.toString(), objArray) + '$';
        }
        try {
            return MessageFormat.format(msgPattern, objArray);
        } catch (final Throwable e) {
            // A malformed bundle pattern returns the exception text, key and raw arguments wrapped
            // in "$" instead of throwing.
            final StringBuffer pb = new StringBuffer();
            pb.append('$');
            pb.append(e.toString());
            pb.append('_');
            pb.append(key);
            pb.append('(');
            for (int n = 0; n < objArray.length; n++) {
                if (n > 0) {
                    pb.append(',');
                }
                pb.append(objArray[n]);
            }
            pb.append(')');
            pb.append('$');
            return pb.toString();
        }
    }
    
}

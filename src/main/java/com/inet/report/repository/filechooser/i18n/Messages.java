/*
 * Looks up interface strings in one resource bundle loaded when the class initializes, with
 * getText for plain text and formatMessage for MessageFormat patterns. Lookup and formatting
 * failures come back as text wrapped in dollar signs.
 */
package com.inet.report.repository.filechooser.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * This class provides access to all translations.
 *
 */
public class Messages {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.inet.report.repository.filechooser.i18n.LanguageResources");

    public static String getMessage(String key, Object arg1) {
        return formatMessage(key, new Object[] {arg1});
    }

    public static String getText(String key) {
        String message;
        try {
            message = bundle.getString(key);
        } catch (Throwable t) {
            // A missing key appears as "$key$" in the interface.
            message = "$" + key + "$";
        }
        return message;
    }

    public static String formatMessage(String key, Object[] params) {
        String message;
        try {
            message = bundle.getString(key);
        } catch (Throwable t) {
            // Builds a pattern of the key and one placeholder per argument, so key "a.b" with
            // arguments x and 5 gives "$a.b(x,5)$".
            StringBuffer help = new StringBuffer();
            help.append(key);
            help.append('(');
            for (int i = 0; i < params.length; i++) {
                if (i > 0)
                    help.append(',');
                help.append('{');
                help.append(i);
                help.append('}');
            }
            help.append(')');
            message = "$" + MessageFormat.format(help.toString(), params) + "$";
        }
        String result;
        try {
            result = MessageFormat.format(message, params);
        } catch (Throwable t) {
            // If formatting fails, the result names the exception, key and arguments, such as
            // "$<exception>_a.b(x,5)$".
            StringBuffer help = new StringBuffer();
            help.append('$').append(t.toString()).append('_').append(key).append('(');
            for (int i = 0; i < params.length; i++) {
                if (i > 0)
                    help.append(',');
                help.append(params[i]);
            }
            help.append(')').append('$');
            result = help.toString();
        }
        return result;
    }


}

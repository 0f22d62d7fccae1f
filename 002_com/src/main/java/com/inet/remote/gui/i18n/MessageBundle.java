package com.inet.remote.gui.i18n;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Caches a ResourceBundle for a given locale and returns translations for a
 * given key. If a key can not be found, it returns a string of the pattern
 * $KEY$
 */
public class MessageBundle implements Serializable {

    private transient ResourceBundle bundle;

    private final Locale locale;

    private final String bundleName;

    /**
     * Creates a new MessageBundle
     *
     * @param locale the locale
     * @param bundleName the name of the bundle to load
     */
    public MessageBundle(Locale locale, String bundleName) {
        this.locale = locale;
        this.bundleName = bundleName;
        this.bundle = ResourceBundle.getBundle(bundleName, locale);
    }

    /**
     * Required for serialization. Restores the ResourceBundle during
     * deserialization.
     *
     * @param in the ObjectInputStream
     * @throws IOException if an I/O exception occurs
     * @throws ClassNotFoundException if the class can not be found
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        bundle = ResourceBundle.getBundle(bundleName, locale);
    }

    /**
     * Get message by key from this{@link MessageBundle}
     *
     * @param key the key for message a {@link String}
     * @param data1 with this string message parameter will be complete
     * @param data2 with this string message parameter will be complete
     * @return String message
     */
    public String getMsg(String key, Object data1, Object data2) {
        return getMsg(key, new Object[] {data1, data2});
    }

    /**
     * Get message by key from this {@link MessageBundle}
     *
     * @param key the key for message a {@link String}
     * @param data with this string message parameter will be complete
     * @return String message
     */
    public String getMsg(String key, Object data) {
        return getMsg(key, new Object[] {data});
    }

    /**
     * Get message by key from this {@link MessageBundle}
     *
     * @param key the key for message a {@link String}
     * @return String message
     */
    public String getMsg(String key) {
        String value;
        try {
            value = bundle.getString(key);
        } catch (Throwable t) {
            value = "$" + key + "$";
        }
        return value;
    }

    /**
     * Get message by key from this {@link MessageBundle}
     *
     * @param key the key for message a {@link String}
     * @param data with these values the message parameters will be completed
     * @return String message
     */
    public String getMsg(String key, Object[] data) {
        String value;
        try {
            value = bundle.getString(key);
        } catch (Throwable t) {
            // fall back to a pattern of the form key({0},{1},...)
            StringBuffer formatData = new StringBuffer();
            formatData.append(key);
            formatData.append('(');
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    formatData.append(',');
                }
                formatData.append('{');
                formatData.append(i);
                formatData.append('}');
            }
            formatData.append(')');
            value = "$" + MessageFormat.format(formatData.toString(), data) + "$";
        }
        try {
            value = MessageFormat.format(value, data);
        } catch (Throwable t) {
            StringBuffer formatData = new StringBuffer();
            formatData.append('$').append(t.toString()).append('_').append(key).append('(');
            for (int i = 0; i < data.length; i++) {
                if (i > 0) {
                    formatData.append(',');
                }
                formatData.append(data[i]);
            }
            formatData.append(')').append('$');
            value = formatData.toString();
        }
        return value;
    }

}

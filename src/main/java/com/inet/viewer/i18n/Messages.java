package com.inet.viewer.i18n;

/**
 * Access to the translated texts of the viewer, the same texts as {@link MessageLookup} and {@link MessageBundle}.
 */
public class Messages {

    private Messages() {
    }

    /**
     * @param key the key of the text
     * @return the translated text, or "$key$" if there is none
     */
    public static String getMsg( String key ) {
        return MessageLookup.getMessage( key );
    }

    /**
     * @param key the key of the text
     * @return the translated text, or "$key$" if there is none
     */
    public static String getMessage( String key ) {
        return MessageLookup.getMessage( key );
    }

    /**
     * @param key the key of the text
     * @return the translated text, or "$key$" if there is none
     */
    public static String get( String key ) {
        return MessageLookup.getMessage( key );
    }

    /**
     * @param key the key of the text
     * @return the translated text, or "$key$" if there is none
     */
    public static String getString( String key ) {
        return MessageLookup.getMessage( key );
    }

    /**
     * @param key the key of the text pattern
     * @param param the value for the placeholder {0}
     * @return the formatted text
     */
    public static String getString( String key, Object param ) {
        return MessageLookup.formatMessage( key, param );
    }

    /**
     * @param key the key of the text pattern
     * @param param the value for the placeholder {0}
     * @return the formatted text
     */
    public static String getFormattedMsg( String key, Object param ) {
        return MessageLookup.formatMessage( key, param );
    }
}

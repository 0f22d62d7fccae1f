package com.inet.lib.i18n;

/**
 * An item with a key and a name to show.
 *
 * @param <K> the type of the key
 */
public interface DisplayableKey<K>
{
    /**
     * @return the key
     */
    K getKey();

    /**
     * @return the name to show in the current locale
     */
    String getDisplayName();
}

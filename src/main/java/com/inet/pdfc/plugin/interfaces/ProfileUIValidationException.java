package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;

import javax.annotation.Nonnull;

/**
 * Thrown when a {@link ProfileUIBuilderExtension} rejects one item of a repeatable UI property.
 */
@InternalApi
public class ProfileUIValidationException extends ClientMessageException {

    @Nonnull
    private final String propertyKey;
    private final int itemIndex;

    /**
     * Creates a new item validation exception.
     *
     * @param propertyKey The UI property key that contains the item, must not be blank
     * @param itemIndex   The zero based item index, must not be negative
     * @param message     The validation message
     * @throws IllegalArgumentException if the property key is blank or the index is negative
     */
    public ProfileUIValidationException(@Nonnull String propertyKey, int itemIndex, @Nonnull String message) {
        // The message is passed to the superclass first because the constructor must call it
        // before any check; invalid arguments still throw afterwards.
        super(message);

        // isBlank rejects empty and whitespace-only keys; a null key throws NullPointerException
        // here instead.
        if (propertyKey.isBlank()) {
            throw new IllegalArgumentException("The profile UI validation property key must not be blank.");
        }

        // Indices are zero based, so 0 is the first item and only negatives are rejected.
        if (itemIndex < 0) {
            throw new IllegalArgumentException("The profile UI validation item index must not be negative.");
        }

        this.propertyKey = propertyKey;
        this.itemIndex = itemIndex;
    }

    /**
     * Gets the UI property key that contains the invalid item.
     *
     * @return The UI property key
     */
    @Nonnull
    public String getPropertyKey() {
        return propertyKey;
    }

    /**
     * Gets the zero based item index.
     *
     * @return The zero based item index
     */
    public int getItemIndex() {
        return itemIndex;
    }
}

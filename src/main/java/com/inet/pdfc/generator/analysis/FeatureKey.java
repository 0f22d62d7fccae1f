package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A string based key for a feature value.
 */
@InternalApi
public class FeatureKey {

    @Nonnull
    private String key;

    /**
     * Create a new feature key from a key string.
     *
     * @param key A non-empty key string.
     * @throws IllegalArgumentException If the key string is empty.
     */
    public FeatureKey(@Nonnull String key) {
        // Dereferences the key, so a null argument fails with a NullPointerException before the
        // emptiness check.
        if (key.isEmpty()) {
            throw new IllegalArgumentException("The key string must not be empty");
        }
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof check also rejects null, and subclasses compare equal when their key
        // strings match.
        if (!(o instanceof FeatureKey)) {
            return false;
        }
        return key.equals(((FeatureKey)o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    @Nonnull
    public String toString() {
        return key;
    }

}

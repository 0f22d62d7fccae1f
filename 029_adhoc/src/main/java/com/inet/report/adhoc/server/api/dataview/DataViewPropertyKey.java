package com.inet.report.adhoc.server.api.dataview;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key with type for the property value of a entry.
 *
 * @param <JSONIZABLE_VALUE> the type of the value
 */
@JsonData
public class DataViewPropertyKey<JSONIZABLE_VALUE> {

    /**
     * This is a registry of every key created in this JVM, keyed by name. It is why names must be
     * unique and why two keys are equal if and only if their names are equal.
     */
    private static final Map<String, DataViewPropertyKey<?>> values = new HashMap<>();

    @Nonnull
    private String name;

    @Nonnull
    private Class<@Nonnull JSONIZABLE_VALUE> type;

    /**
     * Constructor for JSON.
     */
    @SuppressWarnings("unused")
    private DataViewPropertyKey() {
    }

    /**
     * Create a new key.
     *
     * @param name the name of the key
     * @param type the type of the value
     * @throws IllegalStateException if a key with this name was already created
     */
    public DataViewPropertyKey(@Nonnull String name, @Nonnull Class<? super @Nonnull JSONIZABLE_VALUE> type) {
        this.name = name;
        // This unchecked cast narrows a supertype class to the key's value type; nothing checks it
        // at runtime.
        this.type = (Class<JSONIZABLE_VALUE>)type;
        // The check and the insert happen under one lock, so two threads creating the same name
        // can't both register it.
        synchronized (values) {
            if (values.containsKey(name)) {
                throw new IllegalStateException("Duplicate key: " + name);
            }
            values.put(name, this);
        }
    }

    /**
     * @return the name of the key
     */
    @Nonnull
    public String getName() {
        return name;
    }

    /**
     * @return the type of the value
     */
    @Nonnull
    public Class<@Nonnull JSONIZABLE_VALUE> getType() {
        return type;
    }

    @Override
    @Nonnull
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        DataViewPropertyKey<?> other = (DataViewPropertyKey<?>)obj;
        // Only the name is compared; the type is left out, which is consistent with the registry
        // holding one key per name.
        return name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Get a key from the registered values. If there is no key, create a new key of type String.
     *
     * @param name The name of the key
     * @return the key, or null if the name is null
     */
    public static DataViewPropertyKey<?> valueOf(String name) {
        if (name == null) {
            return null;
        }
        // This read is not synchronized. If another thread registers the same name in between,
        // creating the new key throws IllegalStateException for the duplicate.
        DataViewPropertyKey<?> key = values.get(name);
        if (key == null) {
            // An unknown name gets registered as a String key here as a side effect, so later
            // constructor calls with that name will fail.
            key = new DataViewPropertyKey<>(name, String.class);
        }
        return key;
    }

}

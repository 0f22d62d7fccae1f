package com.inet.report.adhoc.server.api.renderer;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key for renderer properties.
 *
 * @param <JSONIZABLE_VALUE> the value type that must be JSON serializable
 */
@JsonData
public class RendererPropertyKey<JSONIZABLE_VALUE> {

    /**
     * This is a global registry shared by all instances; a name can be registered only once for
     * the lifetime of the class.
     */
    private static final Map<String, RendererPropertyKey<?>> values = new HashMap<>();

    @Nonnull
    private String name;

    @Nonnull
    private Class<@Nonnull JSONIZABLE_VALUE> type;

    private RendererPropertyKey() {
        // just for JSon deserialization
    }

    /**
     * Create a new instance. If the key name already exists an IllegalStateException is thrown.
     *
     * @param name unique property name
     * @param type type of the property value
     */
    public RendererPropertyKey(@Nonnull String name, @Nonnull Class<? super @Nonnull JSONIZABLE_VALUE> type) {
        this.name = name;
        // This cast is unchecked: a supertype class may be stored as the value type, so cast()
        // checks against that broader type.
        @SuppressWarnings("unchecked")
        Class<JSONIZABLE_VALUE> clazz = (Class<@Nonnull JSONIZABLE_VALUE>)type;
        this.type = clazz;
        // The check and the put happen under one lock, so two threads cannot register the same
        // name at once.
        synchronized (values) {
            if (values.containsKey(name)) {
                throw new IllegalStateException("Duplicate key: " + name);
            }
            values.put(name, this);
        }
    }

    /**
     * @return name of this key
     */
    public @Nonnull String getName() {
        return name;
    }

    /**
     * @return type of a value for this key
     */
    public @Nonnull Class<@Nonnull JSONIZABLE_VALUE> getType() {
        return type;
    }

    /**
     * Cast the value to the type defined by this key.
     *
     * @param value the orginal value
     * @return the cating value
     * @throws ClassCastException if the value has a wrong type
     */
    public JSONIZABLE_VALUE cast(@Nonnull Object value) {
        // This uses isInstance rather than a plain cast so that the thrown message can name both
        // the actual type and the expected type.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        throw new ClassCastException("Cannot cast " + value.getClass().getName() + " to " + type.getName());
    }

    @Override
    public @Nonnull String toString() {
        return name;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Equality depends on the name only; the value type is ignored.
        return name.equals(((RendererPropertyKey<?>)obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Get the property key for a name. Unknown keys are created as String keys.
     *
     * @param name name of the key
     * @return the property key
     */
    public static RendererPropertyKey<?> valueOf(String name) {
        if (name == null) {
            return null;
        }
        // This read is not synchronized, unlike registration. If two callers race on an unknown
        // name, the second constructor call throws IllegalStateException.
        RendererPropertyKey<?> key = values.get(name);
        if (key == null) {
            // requested not registered property - register it as String key
            key = new RendererPropertyKey<>(name, String.class);
        }
        return key;
    }

}

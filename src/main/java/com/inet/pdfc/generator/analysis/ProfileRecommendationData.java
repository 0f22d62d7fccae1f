package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.lib.json.Bon;
import com.inet.pdfc.config.PDFCProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Contains the mapping of profile properties to filter document preparatory recommendations.
 */
@JsonData
@InternalApi
public class ProfileRecommendationData implements InetSerializable<ProfileRecommendationData, ProfileRecommendationData.ProfileRecommendationDataSerializer>, Serializable {

    /**
     * The key for this data to store it in the filter cache.
     */
    public static final String FILTER_KEY = "profileRecommendations";
    /**
     * The key for the collected values.
     */
    public static final PersistenceKey KEY_VALUES = PersistenceKey.create("values");

    /**
     * All recommended values as a mapping from profile property name to filter value.
     */
    @Nonnull
    private Map<String, String> values = new HashMap<>();

    /**
     * Creates empty profile data.
     */
    public ProfileRecommendationData() {
    }

    /**
     * Creates profile data from existing values.
     *
     * @param values The values as a mapping from profile property name to filter value.
     */
    public ProfileRecommendationData(@Nonnull Map<String, String> values) {
        // Copies the entries, so later changes to the argument do not affect this instance.
        this.values.putAll(values);
    }

    /**
     * Create new profile data from the profile values.
     *
     * @param profileValues the profile values
     * @return the data
     */
    @Nonnull
    public static ProfileRecommendationData fromProfileValues(@Nonnull Map<PDFCProperty<?>, String> profileValues) {
        Map<String, String> values = new HashMap<>();
        profileValues.forEach((property, value) -> {
            // Null keys and values are skipped, so the stored map holds only complete entries.
            if (property != null && value != null) {
                values.put(property.name(), value);
            }
        });
        return new ProfileRecommendationData(values);
    }

    /**
     * Returns the recommended values as a mapping from the profile property name to the filter value.
     *
     * @return the recommended values
     */
    @Nonnull
    public Map<String, String> getValues() {
        // Read-only view of the live map; it shows later putAllProfileValues changes.
        return Collections.unmodifiableMap(values);
    }

    /**
     * Adds additional profile values to this instance.
     *
     * @param profileValues the profile values
     */
    public void putAllProfileValues(@Nonnull Map<PDFCProperty<?>, String> profileValues) {
        profileValues.forEach((property, value) -> {
            if (property != null && value != null) {
                // Replaces an existing value for the same property name instead of merging list
                // values.
                values.put(property.name(), value);
            }
        });
    }

    /**
     * Transforms this instance to the profile values.
     *
     * @return the profile values
     */
    @Nonnull
    public Map<PDFCProperty<?>, String> toProfileValues() {
        Map<PDFCProperty<?>, String> profileValues = new HashMap<>();
        values.forEach((name, value) -> {
            // Names that are no longer known as a property are dropped when valueOf returns null.
            PDFCProperty<?> property = PDFCProperty.valueOf(name);
            if (property != null && value != null) {
                profileValues.put(property, value);
            }
        });
        return profileValues;
    }

    @Override
    public ProfileRecommendationDataSerializer getSerializer() {
        return new ProfileRecommendationDataSerializer();
    }

    /**
     * Handles the storage in the filter cache.
     */
    @JsonData
    public static class ProfileRecommendationDataSerializer implements InetSerializer<ProfileRecommendationData, ProfileRecommendationDataSerializer> {

        @Override
        public void write(OutputStream out, ProfileRecommendationData value) throws IOException {
            // Serializes the whole object through Bon; read must restore it with the same class.
            new Bon().toBinary(value, out);
        }

        @Override
        public ProfileRecommendationData read(InputStream in) throws IOException {
            return new Bon().fromBinary(in, ProfileRecommendationData.class);
        }
    }
}

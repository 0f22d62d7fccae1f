package com.inet.pdfc.generator.analysis;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCPropertiesHelper;
import com.inet.pdfc.config.PDFCProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * merges {@link Map maps} with possible document preparatory recommendations. This will do special
 * things for list properties.
 */
@InternalApi
public final class ProfileRecommendationMerger {

    private ProfileRecommendationMerger() {
    }

    /**
     * Merges two maps possible document preparatory recommendations, keeping
     * values for each property that are found in both maps.
     * For list properties the union of the entries in both maps is used.
     *
     * @param values1 a possible mapping from profile property to a possible document preparatory recommendation
     * @param values2 a possible mapping from profile property to a possible document preparatory recommendation
     * @return the merged mapping from profile property to value
     */
    @Nonnull
    public static Map<PDFCProperty<?>, String> mergeDocumentRecommendations(Map<PDFCProperty<?>, String> values1, Map<PDFCProperty<?>, String> values2) {
        Map<PDFCProperty<?>, String> values = new HashMap<>();
        Set<PDFCProperty<?>> properties = new HashSet<>();
        if (values1 != null) {
            properties.addAll(values1.keySet());
        }
        if (values2 != null) {
            properties.addAll(values2.keySet());
        }

        for (PDFCProperty<?> property : properties) {
            if (property == null) {
                continue;
            }
            // List properties are combined as a comma-joined union, while single values must
            // match.
            String filterVal = property.isListProperty()
                    ? collectListValues(property, values1, values2).stream().collect(Collectors.joining(","))
                    : mergeSingleValue(property, values1, values2);
            // An empty union or a conflicting single value leaves the property out of the result.
            if (filterVal != null && !filterVal.isEmpty()) {
                values.put(property, filterVal);
            }
        }

        return values;
    }

    /**
     * Returns the properties from the possible document preparatory recommendations that are actually
     * different from what's in the profile.
     * For list properties the entries from the possible
     * document preparatory recommendations are added to the values in the profile.
     *
     * @param profile a profile, may be null
     * @param recommendations a possible mapping from profile property to a possible document preparatory recommendation
     * @return the actual recommendations with different-to-profile values for properties
     */
    @Nonnull
    public static Map<PDFCProperty<?>, String> mergeWithProfile(IProfile profile, Map<PDFCProperty<?>, String> recommendations) {
        Map<PDFCProperty<?>, String> merged = new HashMap<>();
        if (recommendations == null || recommendations.isEmpty()) {
            return merged;
        }

        for (Map.Entry<PDFCProperty<?>, String> entry : recommendations.entrySet()) {
            PDFCProperty<?> property = entry.getKey();
            String filterValue = entry.getValue();
            if (property == null || filterValue == null) {
                continue;
            }
            if (property.isListProperty()) {
                List<String> listValue = listForProfile(profile, property, filterValue);
                // Null profile counts as an empty list, so every recommended entry becomes a
                // change.
                List<String> profileListValue = profile == null ? new ArrayList<>() : profile.getList(property);
                // Sorts both lists in place; this compare is case-sensitive, unlike the
                // deduplication before it.
                if (sameValues(profileListValue, listValue)) {
                    continue;
                }
                // Writes the full profile list plus the new entries, not just the added ones.
                merged.put(property, listValue.stream().collect(Collectors.joining(",")));
            } else {
                // A value equal to the current profile setting is no recommendation and is
                // skipped.
                if (profile != null && Objects.equals(profile.getString(property), filterValue)) {
                    continue;
                }
                merged.put(property, filterValue);
            }
        }

        return merged;
    }

    @Nonnull
    private static List<String> collectListValues(@Nonnull PDFCProperty<?> property, Map<PDFCProperty<?>, String> values1, Map<PDFCProperty<?>, String> values2) {
        ArrayList<String> list = new ArrayList<>();
        if (values1 != null) {
            addMissingValues(list, PDFCPropertiesHelper.getListValues(property, values1.get(property)));
        }
        if (values2 != null) {
            addMissingValues(list, PDFCPropertiesHelper.getListValues(property, values2.get(property)));
        }
        return list;
    }

    private static String mergeSingleValue(@Nonnull PDFCProperty<?> property, Map<PDFCProperty<?>, String> values1, Map<PDFCProperty<?>, String> values2) {
        String value1 = values1 == null ? null : values1.get(property);
        String value2 = values2 == null ? null : values2.get(property);
        // A missing map does not count as a conflict; the value from the other map is kept.
        if (values1 == null) {
            return value2;
        }
        if (values2 == null) {
            return value1;
        }
        // Two differing values, or a value present in only one map, give null, so the property is
        // dropped.
        return Objects.equals(value1, value2) ? value1 : null;
    }

    @Nonnull
    private static List<String> listForProfile(IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String filterValue) {
        @Nonnull
        List<String> listValue = profile == null ? new ArrayList<>() : profile.getList(property);
        // Appends to the list from profile.getList, so the profile's entries come first.
        addMissingValues(listValue, PDFCPropertiesHelper.getListValues(property, filterValue));
        return listValue;
    }

    private static boolean sameValues(List<String> list1, List<String> list2) {
        Collections.sort(list1, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(list2, String.CASE_INSENSITIVE_ORDER);
        return list1.equals(list2);
    }

    private static void addMissingValues(@Nonnull List<String> list, @Nonnull List<String> otherList) {
        for (String otherValue : otherList) {
            // Duplicates are compared case-insensitively; the first spelling seen is kept.
            if (!containsIgnoreCase(list, otherValue)) {
                list.add(otherValue);
            }
        }
    }

    private static boolean containsIgnoreCase(@Nonnull List<String> list, @Nonnull String value) {
        for (String otherValue : list) {
            if (otherValue.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

}

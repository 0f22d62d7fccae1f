/*
 * Builds and applies the profile settings for the invisible elements filter: a checkbox that adds
 * or removes the INVISIBLEELEMENTS entry in the profile's filter list, and an indented clipping
 * option that is shown and enabled only while that checkbox is ticked. fillProfileUI creates the
 * controls and seeds their defaults from the profile, and applyProfileUI writes submitted values
 * back. The filter list is stored as one separated string, which is parsed into a set, changed,
 * and joined again with commas.
 */
package com.inet.pdfc.filter.invisibleelements.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.ui.UIConditionOperator;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UISectionProperty;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.invisibleelements.InvisibleElementsPlugin;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;
import com.inet.pdfc.server.structure.PDFCConfigKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Profile UI for the Invisible Elements filter.
 */
public class InvisibleElementsProfileUI implements ProfileUIBuilderExtension {

    /**
     * One bundle supplies every label, tooltip, recommendation and help text, looked up by the
     * config key plus a suffix.
     */
    private static final I18nMessages messages = new I18nMessages(
            "com.inet.pdfc.filter.invisibleelements.structure.i18n.ConfigStructure", InvisibleElementsProfileUI.class);

    @Override
    public void fillProfileUI(@Nonnull UIBuilder builder, @Nonnull IProfile profile) throws ClientMessageException {
        UIGroup group = builder.group("pdfc.group.enhancement", null);

        String filterKey = PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey();
        PdfcCheckboxBuilder.create(group, filterKey, getMessage(filterKey), getMessage(filterKey + ".tooltip"),
                                   getHelpContent(filterKey), getMessage(filterKey + ".recommendation"));

        UISectionProperty filterOptions = group.indentSection("pdfc.filter.invisible_elements_filter.options", null);
        // Binding the section itself means the whole indented block disappears when the filter is
        // off, not just its individual checkboxes.
        bindToFilterToggle(filterOptions);

        String clippingKey = InvisibleElementsPlugin.INVISIBLE_ELEMENTS_CLIPPING.getKey();
        bindToFilterToggle(PdfcCheckboxBuilder.create(filterOptions, clippingKey, getMessage(clippingKey),
                                                      getMessage(clippingKey + ".tooltip"), getHelpContent(clippingKey)));

        // The filter checkbox starts ticked only when the profile's filter list already contains
        // the INVISIBLEELEMENTS entry.
        builder.defaultValue(filterKey, hasFilterValue(profile, PDFCProperty.FILTERS, "INVISIBLEELEMENTS"));
        builder.defaultValue(clippingKey, profile.getBool(InvisibleElementsPlugin.PROP_COMPUTE_CLIPPING));
    }

    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values) throws ClientMessageException {
        // nothing to validate
    }

    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> values) throws ClientMessageException {
        // A key missing from the submitted map leaves that profile value untouched, so a partial
        // submission changes only what it contains.
        if (values.containsKey(PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey())) {
            setFilterValue(profile, PDFCProperty.FILTERS, "INVISIBLEELEMENTS",
                           toBoolean(values.get(PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey())));
        }
        if (values.containsKey(InvisibleElementsPlugin.INVISIBLE_ELEMENTS_CLIPPING.getKey())) {
            // The clipping flag is stored as the string "true" or "false".
            profile.putValue(InvisibleElementsPlugin.PROP_COMPUTE_CLIPPING,
                             String.valueOf(toBoolean(values.get(InvisibleElementsPlugin.INVISIBLE_ELEMENTS_CLIPPING.getKey()))));
        }
    }

    /**
     * Both conditions compare against Boolean.TRUE, so the property is active only while the
     * filter checkbox is ticked.
     */
    private static @Nonnull UIProperty bindToFilterToggle(@Nonnull UIProperty property) {
        property.enabledWhen(PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey(), UIConditionOperator.EQ, Boolean.TRUE);
        property.visibleWhen(PDFCConfigKey.INVISIBLE_ELEMENTS_FILTER.getKey(), UIConditionOperator.EQ, Boolean.TRUE);

        return property;
    }

    private static boolean hasFilterValue(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> key, @Nonnull String value) {
        return getFilterValues(profile, key).contains(value);
    }

    private static void setFilterValue(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> key, @Nonnull String value,
            boolean enabled) {
        // Working on a set makes adding an existing entry or removing an absent one harmless; the
        // joined result follows HashSet order, so "B;INVISIBLEELEMENTS;A" with the filter disabled
        // is written as "A,B" or "B,A".
        Set<String> values = getFilterValues(profile, key);

        if (enabled) {
            values.add(value);
        } else {
            values.remove(value);
        }
        profile.putValue(key, String.join(",", values));
    }

    private static @Nonnull Set<String> getFilterValues(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> key) {
        Set<String> filterTypes = new HashSet<>();
        // entries are separated by comma or semicolon
        for (String value : profile.getString(key).split("\\s*[,;]\\s*")) {
            // Skips empty pieces, for example from an empty setting or from "A,,B".
            if (!value.isBlank()) {
                filterTypes.add(value);
            }
        }

        return filterTypes;
    }

    private static boolean toBoolean(Object value) {
        // Non-Boolean values are parsed as text, so only "true" in any letter case gives true, and
        // null gives false.
        return value instanceof Boolean ? (Boolean)value : Boolean.parseBoolean(toStringValue(value));
    }

    private static @Nonnull String toStringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static @Nonnull String getMessage(@Nonnull String key) {
        return messages.getMsg(key);
    }

    private static @Nullable PdfcHelpContent getHelpContent(@Nonnull String key) {
        return PdfcHelpContent.fromMessages(messages, key + ".help");
    }
}

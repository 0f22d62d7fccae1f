/*
 * Adds a multicolumn filter checkbox to the profile web form and maps it onto the profile's
 * FILTERS list. fillProfileUI places the checkbox in the enhancement group and presets it from
 * whether the list already holds MULTICOLUMN. applyProfileUI reads the submitted value back and
 * adds or removes that entry. Validation does nothing, and every label, tooltip, recommendation
 * and help text comes from one message bundle.
 */
package com.inet.pdfc.filter.multicolumn.profile;

import com.inet.classloader.I18nMessages;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.interfaces.ProfileUIBuilderExtension;
import com.inet.pdfc.plugin.interfaces.ui.PdfcCheckboxBuilder;
import com.inet.pdfc.plugin.interfaces.ui.PdfcHelpContent;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the MultiColumn filter checkbox to the enhancement group of the profile WebUI form.
 */
public class MultiColumnProfileUI implements ProfileUIBuilderExtension {

    /**
     * The bundle is resolved relative to this class, and every key used below starts with
     * pdfc.filter.multicolumn.
     */
    private static final I18nMessages messages = new I18nMessages("com.inet.pdfc.filter.multicolumn.structure.i18n.ConfigStructure", MultiColumnProfileUI.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void fillProfileUI(@Nonnull UIBuilder ui, @Nonnull IProfile profile) throws ClientMessageException {
        PdfcCheckboxBuilder.create(ui.group("pdfc.group.enhancement", null),
                                    "pdfc.filter.multicolumn",
                                    getMessage("pdfc.filter.multicolumn"),
                                    getMessage("pdfc.filter.multicolumn.tooltip"),
                                    getHelpContent("pdfc.filter.multicolumn"),
                                    getMessage("pdfc.filter.multicolumn.recommendation"));
        // The preset reflects the current profile, so submitting the form unchanged writes the
        // same flag back.
        ui.defaultValue("pdfc.filter.multicolumn", profile.containsListValue(PDFCProperty.FILTERS, "MULTICOLUMN"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> responses) throws ClientMessageException {
        // no validation needed
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> responses) throws ClientMessageException {
        // A missing key leaves the profile untouched. A key that is present but null still counts:
        // it becomes an empty string, parses to false and removes the entry.
        if (responses.containsKey("pdfc.filter.multicolumn")) {
            setListFlag(profile, PDFCProperty.FILTERS, "MULTICOLUMN", toBoolean(responses.get("pdfc.filter.multicolumn")));
        }
    }

    private static void setListFlag(@Nonnull IProfile profile, @Nonnull PDFCProperty<?> property, @Nonnull String value, boolean enabled) {
        if (enabled) {
            profile.addListValue(property, value);
        } else {
            profile.removeListValue(property, value);
        }
    }

    /**
     * A Boolean passes straight through; any other value is parsed as text, so only "true" in any
     * letter case gives true.
     */
    private static boolean toBoolean(Object value) {
        return value instanceof Boolean bool ? bool.booleanValue() : Boolean.parseBoolean(toText(value));
    }

    private static @Nonnull String toText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static @Nonnull String getMessage(@Nonnull String key) {
        return messages.getMsg(key, new Object[0]);
    }

    /**
     * The help key is the given key plus ".help"; the result is nullable.
     */
    private static @Nullable PdfcHelpContent getHelpContent(@Nonnull String key) {
        return PdfcHelpContent.fromMessages(messages, key + ".help");
    }
}

package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UIProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * PDFC checkbox descriptor.
 */
@JsonData
public class UIPdfcCheckboxProperty extends UIProperty {

    /** JSON type identifier for the PDFC checkbox component. */
    public static final String TYPE_PDFC_CHECKBOX = "ui-pdfc-checkbox";

    @Nullable
    private String prelabel;
    @Nullable
    private PdfcHelpContent help;
    @Nullable
    private String recommendationText;

    /**
     * Creates a PDFC checkbox descriptor.
     *
     * @param key property key
     * @param label label shown next to the checkbox
     * @param tooltip optional tooltip
     * @param prelabel optional prelabel
     */
    public UIPdfcCheckboxProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                  @Nullable String prelabel) {
        // Each shorter constructor fills the missing trailing arguments with null, so all
        // construction ends in the full constructor.
        this(key, label, tooltip, prelabel, null);
    }

    /**
     * Creates a PDFC checkbox descriptor with optional help content.
     */
    public UIPdfcCheckboxProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                  @Nullable String prelabel, @Nullable PdfcHelpContent help) {
        this(key, label, tooltip, prelabel, help, null);
    }

    /**
     * Creates a PDFC checkbox descriptor with optional help content and recommendation text.
     */
    public UIPdfcCheckboxProperty(@Nonnull String key, @Nullable String label, @Nullable String tooltip,
                                  @Nullable String prelabel, @Nullable PdfcHelpContent help,
                                  @Nullable String recommendationText) {
        // The type identifier is fixed here, so every instance is sent to the client as the PDFC
        // checkbox component. UIPdfcListProperty.groupByBoolean accepts this type as a Boolean
        // grouping column.
        super(TYPE_PDFC_CHECKBOX, key, label, tooltip);
        this.prelabel = prelabel;
        this.help = help;
        this.recommendationText = recommendationText;
    }

    public @Nullable String getPrelabel() {
        return prelabel;
    }

    /**
     * Returns optional descriptor-owned help content.
     */
    public @Nullable PdfcHelpContent getHelp() {
        return help;
    }

    /**
     * Returns optional recommendation text.
     */
    public @Nullable String getRecommendationText() {
        return recommendationText;
    }
}

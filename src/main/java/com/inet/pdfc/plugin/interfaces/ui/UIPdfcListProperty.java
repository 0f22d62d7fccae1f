/*
 * Describes a dynamic list that is also a property container. Row fields are added through custom,
 * which keeps the row schema flat and its keys unique. The fluent configuration methods then refer
 * to those rows by key. compactEditor, groupByBoolean and commitTextOnChange look up rows that
 * already exist, so they only work after the schema has been filled. Two pairs of options exclude
 * each other, fixedRows with duplicateAction and inlineProperties with compactEditor. Whichever
 * call of a pair comes second throws IllegalStateException.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.ui.UITranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A dynamic list whose item fields are described by their own heterogeneous sub-schema.
 */
@JsonData
@InternalApi
public final class UIPdfcListProperty extends UIProperty implements UIPropertyContainer {

    /** JSON type identifier for the PDFC sub-schema list component. */
    public static final String TYPE_PDFC_LIST = "ui-pdfc-list";

    @Nonnull
    private String itemLabel;
    @Nullable
    private String addLabel;
    @Nullable
    private String emptyLabel;
    /**
     * The row schema in insertion order. It changes only through custom and is exposed only as a
     * read-only view.
     */
    @Nonnull
    private final List<UIProperty> props = new ArrayList<>();
    /**
     * A private unmodifiable copy of the builder's list. The preset objects themselves are shared.
     */
    @Nonnull
    private List<PdfcListPreset> addPresets;
    @Nullable
    private PdfcHelpContent help;
    private boolean fixedRows;
    private boolean inlineProperties;
    private boolean frameParentSection;
    /**
     * Set together with compactEditorPropertyKey, so inlineProperties checks only this one to
     * detect the compact layout.
     */
    @Nullable
    private String compactLeadingPropertyKey;
    @Nullable
    private String compactEditorPropertyKey;
    /**
     * Set only by groupByBoolean, and always names an existing checkbox row.
     */
    @Nullable
    private String groupBooleanPropertyKey;
    @Nullable
    private String trueGroupLabel;
    @Nullable
    private String trueGroupEmptyLabel;
    @Nullable
    private String falseGroupLabel;
    private boolean collapseFalseGroup;
    /**
     * Set by rowActionMenu and also switched on by duplicateAction.
     */
    private boolean rowActionMenu;
    private boolean duplicateAction;
    @Nullable
    private String commitTextPropertyKey;
    /**
     * Stays 0 until commitTextOnChange stores a value of at least 1.
     */
    private int maximumVisibleRows;
    /**
     * Marked transient, so Java serialization leaves it out; it exists for getTranslator while the
     * schema is built.
     */
    @Nonnull
    private final transient UITranslator translator;

    /**
     * Package-private. PdfcListBuilder calls it, then runs the schema consumer and
     * validatePresets.
     */
    UIPdfcListProperty(@Nonnull UITranslator translator, @Nonnull String key, @Nullable String label,
                       @Nullable String tooltip, @Nonnull String itemLabel,
                       @Nonnull List<PdfcListPreset> addPresets, @Nullable PdfcHelpContent help) {
        super(TYPE_PDFC_LIST, key, label, tooltip);
        this.translator = translator;
        this.itemLabel = itemLabel;
        this.addPresets = Collections.unmodifiableList(new ArrayList<>(addPresets));
        this.help = help;
    }

    @Override
    public <T extends UIProperty> @Nonnull T custom(@Nonnull T prop) {
        // Any container is refused, including another list of this type, so row schemas stay one
        // level deep.
        if (prop instanceof UIPropertyContainer) {
            throw new IllegalArgumentException("PDFC list row schemas must be flat.");
        }
        // Linear scan over the rows. A duplicate key throws before the add, so props is left
        // unchanged.
        for (UIProperty existing : props) {
            if (existing.getKey().equals(prop.getKey())) {
                throw new IllegalArgumentException("Duplicate PDFC list row key: " + prop.getKey());
            }
        }
        // Returns the same instance so callers can keep configuring the row they just added.
        props.add(prop);
        return prop;
    }

    @Override
    public @Nonnull UITranslator getTranslator() {
        return translator;
    }

    /**
     * Returns an unmodifiable view of the row properties.
     */
    public @Nonnull List<@Nonnull UIProperty> getProperties() {
        // The view is live. It shows rows added later but cannot be used to change them.
        return Collections.unmodifiableList(props);
    }

    public @Nonnull String getItemLabel() {
        return itemLabel;
    }

    /**
     * Returns the immutable, list-owned add presets.
     */
    public @Nonnull List<@Nonnull PdfcListPreset> getAddPresets() {
        return addPresets;
    }

    public @Nonnull UIPdfcListProperty addLabel(@Nonnull String label) {
        addLabel = label;
        return this;
    }

    public @Nullable String getAddLabel() {
        return addLabel;
    }

    public @Nonnull UIPdfcListProperty emptyLabel(@Nonnull String label) {
        emptyLabel = label;
        return this;
    }

    public @Nullable String getEmptyLabel() {
        return emptyLabel;
    }

    /**
     * Returns optional descriptor-owned list help.
     */
    public @Nullable PdfcHelpContent getHelp() {
        return help;
    }

    public @Nonnull UIPdfcListProperty fixedRows() {
        // fixedRows and duplicateAction exclude each other. This check and the matching one in
        // duplicateAction make the later call fail whatever the order.
        if (duplicateAction) {
            throw new IllegalStateException("A fixed PDFC list cannot offer row duplication.");
        }
        fixedRows = true;
        return this;
    }

    public @Nonnull UIPdfcListProperty inlineProperties() {
        if (compactLeadingPropertyKey != null) {
            throw new IllegalStateException("A PDFC list cannot combine inline and compact-editor row layouts.");
        }
        inlineProperties = true;
        return this;
    }

    /**
     * Sets the leading row property and the editor row property of the compact row layout.
     */
    public @Nonnull UIPdfcListProperty compactEditor(@Nonnull String leadingPropertyKey,
                                                     @Nonnull String editorPropertyKey) {
        if (inlineProperties) {
            throw new IllegalStateException("A PDFC list cannot combine inline and compact-editor row layouts.");
        }
        // Equal keys are rejected before the lookup. For example, compactEditor("a", "a") throws
        // IllegalArgumentException even when row "a" exists.
        if (leadingPropertyKey.equals(editorPropertyKey)) {
            throw new IllegalArgumentException("The compact leading control and editor must use different PDFC list properties.");
        }
        // Both lookups run before either field is set, so a failed call leaves the earlier compact
        // layout in place.
        requireProperty(leadingPropertyKey);
        requireProperty(editorPropertyKey);
        compactLeadingPropertyKey = leadingPropertyKey;
        compactEditorPropertyKey = editorPropertyKey;
        return this;
    }

    /**
     * Displays rows in two sections according to one row-schema Boolean property.
     */
    public @Nonnull UIPdfcListProperty groupByBoolean(@Nonnull String propertyKey, @Nonnull String trueLabel,
                                                      @Nonnull String falseLabel, boolean collapseFalseGroup) {
        UIProperty grouping = requireProperty(propertyKey);
        // Accepts the PDFC checkbox type or a plain "ui-checkbox". For example, grouping by a
        // "ui-input-text" row throws.
        if (!TYPE_PDFC_CHECKBOX_ID.equals(grouping.getType())
                && !"ui-checkbox".equals(grouping.getType())) {
            throw new IllegalArgumentException("A PDFC list Boolean group property must be a checkbox.");
        }
        // A later call replaces the earlier grouping and its labels.
        groupBooleanPropertyKey = propertyKey;
        trueGroupLabel = trueLabel;
        falseGroupLabel = falseLabel;
        this.collapseFalseGroup = collapseFalseGroup;
        return this;
    }

    /** Type identifier of the PDFC checkbox. */
    private static final String TYPE_PDFC_CHECKBOX_ID = UIPdfcCheckboxProperty.TYPE_PDFC_CHECKBOX;

    /**
     * Displays an explicit message when the Boolean-defined list section contains no rows.
     */
    public @Nonnull UIPdfcListProperty trueGroupEmptyLabel(@Nonnull String label) {
        trueGroupEmptyLabel = label;
        return this;
    }

    public @Nullable String getTrueGroupEmptyLabel() {
        return trueGroupEmptyLabel;
    }

    public @Nonnull UIPdfcListProperty rowActionMenu() {
        rowActionMenu = true;
        return this;
    }

    public @Nonnull UIPdfcListProperty duplicateAction() {
        if (fixedRows) {
            throw new IllegalStateException("A fixed PDFC list cannot offer row duplication.");
        }
        duplicateAction = true;
        // Duplication depends on the row menu, so enabling it also turns that menu on.
        rowActionMenu = true;
        return this;
    }

    public @Nonnull UIPdfcListProperty commitTextOnChange(@Nonnull String propertyKey, int maximumVisibleRows) {
        // requireProperty throws for an unknown key first. A known row must then have one of the
        // three input types accepted by isTextProperty.
        if (!isTextProperty(requireProperty(propertyKey))) {
            throw new IllegalArgumentException("A PDFC list change-commit property must be text based.");
        }
        // For example, 0 or -1 throws. All checks run before assignment, so a rejected call keeps
        // the earlier values.
        if (maximumVisibleRows < 1) {
            throw new IllegalArgumentException("The maximum number of visible PDFC list editor rows must be positive.");
        }
        commitTextPropertyKey = propertyKey;
        this.maximumVisibleRows = maximumVisibleRows;
        return this;
    }

    /**
     * Marks this list to frame its parent section.
     */
    public @Nonnull UIPdfcListProperty frameParentSection() {
        frameParentSection = true;
        return this;
    }

    public boolean isFixedRows() {
        return fixedRows;
    }

    public boolean isInlineProperties() {
        return inlineProperties;
    }

    public boolean isFrameParentSection() {
        return frameParentSection;
    }

    public @Nullable String getCompactLeadingPropertyKey() {
        return compactLeadingPropertyKey;
    }

    public @Nullable String getCompactEditorPropertyKey() {
        return compactEditorPropertyKey;
    }

    public @Nullable String getGroupBooleanPropertyKey() {
        return groupBooleanPropertyKey;
    }

    public @Nullable String getTrueGroupLabel() {
        return trueGroupLabel;
    }

    public @Nullable String getFalseGroupLabel() {
        return falseGroupLabel;
    }

    public boolean isCollapseFalseGroup() {
        return collapseFalseGroup;
    }

    public boolean isRowActionMenu() {
        return rowActionMenu;
    }

    public boolean isDuplicateAction() {
        return duplicateAction;
    }

    public @Nullable String getCommitTextPropertyKey() {
        return commitTextPropertyKey;
    }

    public int getMaximumVisibleRows() {
        return maximumVisibleRows;
    }

    /**
     * Returns the first row with a matching key, which is the only one because custom refuses
     * duplicates. An unknown key throws IllegalArgumentException.
     */
    private @Nonnull UIProperty requireProperty(@Nonnull String propertyKey) {
        for (UIProperty property : props) {
            if (propertyKey.equals(property.getKey())) {
                return property;
            }
        }
        throw new IllegalArgumentException("Unknown PDFC list row key: " + propertyKey);
    }

    /**
     * Compares the exact type strings only. A property with any other type id does not count as
     * text.
     */
    private static boolean isTextProperty(@Nonnull UIProperty property) {
        return "ui-input-text".equals(property.getType())
                || "ui-input-multiline".equals(property.getType())
                || "ui-input-password".equals(property.getType());
    }

    /**
     * Each key of each preset's initial value must name a row. For example, rows {name, enabled}
     * with a preset {name, color} throw because of "color". A preset with an empty map passes.
     * Values are not examined.
     */
    void validatePresets() {
        Set<String> propertyKeys = new HashSet<>();
        for (UIProperty property : props) {
            propertyKeys.add(property.getKey());
        }
        for (PdfcListPreset preset : addPresets) {
            if (!propertyKeys.containsAll(preset.getInitialValue().keySet())) {
                throw new IllegalArgumentException("PDFC list presets may contain only row-schema keys.");
            }
        }
    }
}

package com.inet.remote.gui.shared.model;

import com.inet.annotations.JsonData;
import com.inet.search.SuggestedValue;

import javax.annotation.Nonnull;

/**
 * One suggestion of a search field as the web client shows it: the key to search with, the text to show and whether
 * it names a field or a value.
 */
@JsonData
public class SuggestedEntry {

    private String key;

    private String displayName;

    private SuggestedValue.SuggestedValueType type;

    /**
     * Creates the entry of a suggested value of the search index.
     *
     * @param value the suggested value
     */
    public SuggestedEntry( @Nonnull SuggestedValue value ) {
        this.key = value.getKey();
        this.displayName = value.getDisplayName();
        this.type = value.getType();
    }
}

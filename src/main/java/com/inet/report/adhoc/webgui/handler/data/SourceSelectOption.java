package com.inet.report.adhoc.webgui.handler.data;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A select option for a source with an optional description.
 */
@JsonData
public class SourceSelectOption extends SelectOption {

    @Nullable
    private String description;

    /**
     * Private no-argument constructor exists only for deserialization.
     */
    private SourceSelectOption() {
        // for deserialization
    }

    /**
     * {@link SelectOption#SelectOption(String, String)}
     *
     * @param value the value of the option
     * @param label the label of the option
     */
    public SourceSelectOption( String value, @Nonnull String label ) {
        // Delegates with a null description, so description stays optional.
        this( value, label, null );
    }

    /**
     * {@link SelectOption#SelectOption(String, String)} with {@code description}
     *
     * @param value the value of the option
     * @param label the label of the option
     * @param description a description
     */
    public SourceSelectOption( String value, @Nonnull String label, @Nullable String description ) {
        super( value, label );
        this.description = description;
    }

    /**
     * @return description
     */
    @Nullable
    public String getDescription() {
        return description;
    }

}

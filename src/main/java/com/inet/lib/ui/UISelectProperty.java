package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.field.SelectOption;
import com.inet.http.ClientMessageException;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A select box or radio button group whose value is the key of one of its options. A select box with a filter has no
 * options of its own: the client fetches them by the filter name while the user types.
 */
@JsonData
public class UISelectProperty extends UIProperty implements UIOptions {

    /** The type of a select box. */
    public static final String TYPE_SELECT = "ui-select";
    /** The type of a select box whose options the client fetches. */
    public static final String TYPE_FILTER = "ui-filter-select";
    /** The type of a radio button group. */
    public static final String TYPE_RADIO = "ui-radiobutton";

    @Nonnull
    private List<SelectOption> options;
    @Nullable
    private String filter;

    /**
     * Creates a choice of options.
     *
     * @param type the type of the control
     * @param key the key of the edited value
     * @param label the label
     * @param tooltip the tooltip
     * @param options the options
     * @param filter the name of the option source the client asks, null if the options are given
     */
    public UISelectProperty(@Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                            @Nonnull List<SelectOption> options, @Nullable String filter) {
        super(type, key, label, tooltip);
        this.options = options;
        this.filter = filter;
    }

    @Override
    public @Nonnull List<SelectOption> getOptions() {
        return options;
    }

    /**
     * Takes the option key as text.
     */
    @Override
    public @Nullable Object toServerValue(@Nullable Object uiValue, @Nullable Object defaultValue) {
        return uiValue == null ? null : uiValue.toString();
    }

    /**
     * A value must be the key of one of the options, unless the client fetches the options itself.
     */
    @Override
    public void validate(@Nullable Object value) throws ClientMessageException {
        if (value == null || filter != null) {
            return;
        }
        for (SelectOption option : options) {
            if (value.toString().equals(option.getValue())) {
                return;
            }
        }
        throw new ClientMessageException("Unknown option for " + getKey() + ": " + value);
    }
}

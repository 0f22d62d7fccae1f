package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds select boxes to a container.
 */
public class UISelectBuilder {

    @Nonnull
    private final UIPropertyContainer container;

    /**
     * Creates a builder for the given container.
     *
     * @param container the container
     */
    UISelectBuilder(@Nonnull UIPropertyContainer container) {
        this.container = container;
    }

    /**
     * Adds a select box labeled with the translated key.
     *
     * @param key the key of the value
     * @param options the options
     * @return the select box
     */
    public @Nonnull UIProperty options(@Nonnull String key, @Nonnull List<SelectOption> options) {
        return options(key, null, null, options);
    }

    /**
     * Adds a select box.
     *
     * @param key the key of the value
     * @param label the label, null to translate the key
     * @param tooltip the tooltip
     * @param options the options
     * @return the select box
     */
    public @Nonnull UIProperty options(@Nonnull String key, @Nullable String label, @Nullable String tooltip, @Nonnull List<SelectOption> options) {
        return container.custom(new UISelectProperty(UISelectProperty.TYPE_SELECT, key, container.labelOf(key, label), tooltip, options, null));
    }

    /**
     * Adds a select box whose options the client fetches by the given name while the user types.
     *
     * @param key the key of the value
     * @param filter the name of the option source, for example "options.font"
     * @return the select box
     */
    public @Nonnull UIProperty filter(@Nonnull String key, @Nonnull String filter) {
        return container.custom(new UISelectProperty(UISelectProperty.TYPE_FILTER, key, container.labelOf(key, null), null, List.of(), filter));
    }
}

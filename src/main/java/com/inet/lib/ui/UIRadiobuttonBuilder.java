package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Adds radio button groups to a container.
 */
public class UIRadiobuttonBuilder {

    @Nonnull
    private final UIPropertyContainer container;

    /**
     * Creates a builder for the given container.
     *
     * @param container the container
     */
    UIRadiobuttonBuilder(@Nonnull UIPropertyContainer container) {
        this.container = container;
    }

    /**
     * Adds a radio button group labeled with the translated key.
     *
     * @param key the key of the value
     * @param options one radio button per option
     * @return the radio button group
     */
    public @Nonnull UIProperty create(@Nonnull String key, @Nonnull List<SelectOption> options) {
        return container.custom(new UISelectProperty(UISelectProperty.TYPE_RADIO, key, container.labelOf(key, null), null, options, null));
    }

    /**
     * Adds a radio button group whose buttons have the given keys as values and the translated keys as labels.
     *
     * @param key the key of the value
     * @param keys the keys of the buttons
     * @return the radio button group
     */
    public @Nonnull UIProperty createFromKeys(@Nonnull String key, @Nonnull List<String> keys) {
        List<SelectOption> options = new ArrayList<>();
        for (String optionKey : keys) {
            options.add(new SelectOption(optionKey, container.labelOf(optionKey, null)));
        }
        return create(key, options);
    }
}

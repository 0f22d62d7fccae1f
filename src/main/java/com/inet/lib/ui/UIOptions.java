package com.inet.lib.ui;

import com.inet.field.SelectOption;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A property whose value is the key of one of a list of options, such as a select box or a radio button group. Its
 * values are the option keys as strings.
 */
public interface UIOptions {

    /**
     * Returns the options to choose from.
     *
     * @return the options, empty if the client fetches them itself
     */
    @Nonnull
    List<SelectOption> getOptions();
}

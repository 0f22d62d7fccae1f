package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.pdfc.config.IProfile;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Extension point for registering additional UI elements in the profile settings.
 */
@InternalApi
public interface ProfileUIBuilderExtension {

    /**
     * Adds the settings of the implementing extension to the settings UI.
     *
     * @param builder The builder for adding the settings UI elements.
     * @param profile Will be used to fill the corresponding values.
     * @throws ClientMessageException if something went wrong
     */
    void fillProfileUI(@Nonnull UIBuilder builder, @Nonnull IProfile profile) throws ClientMessageException;

    /**
     * Validates the input for the current extension.
     *
     * @param profile    The IProfile that is passed to this extension.
     * @param properties Contains the settings of this extension only.
     * @throws ClientMessageException if something went wrong at validation
     */
    void validateProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> properties) throws ClientMessageException;

    /**
     * Takes the settings of the current UI and applies them to the profile.
     *
     * @param profile    The IProfile that is passed to this extension.
     * @param properties Contains the settings of this extension only.
     * @throws ClientMessageException if something went wrong
     */
    void applyProfileUI(@Nonnull IProfile profile, @Nonnull Map<String, Object> properties) throws ClientMessageException;
}

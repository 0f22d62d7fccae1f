package com.inet.report.config.structure.model;

import com.inet.report.SkipDotNetCapitalizing;

import javax.annotation.Nonnull;

/**
 * Translate an slice into an String representation.
 *
 */
@SkipDotNetCapitalizing
public interface Localizable
{

    /**
     * Translate the slice.
     *
     * @param messageProvider to get localized strings.
     * @return the localized String representation, never null.
     */
    @Nonnull
    public abstract String toLocalizedString( @Nonnull LocalizedMessageProvider messageProvider );

}

package com.inet.pdfc.generator.filter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.plugin.NamedExtension;

/**
 * A filter factory interface
 *
 * @param <T> the type of the created filter
 */
public interface IFilterFactory<T extends NamedExtension> extends NamedExtension
{

    /**
     * Flags to add functionality to filters.
     */
    @InternalApi
    public enum FLAG
    {
        /**
         * Makes any filter internal and therefore unselectable as a 'Preference Filter'.
         */
        internal,
        /**
         * Filter is always executed, even if the configuration of the ProfilePreferences tries to skip them.
         */
        executeAlways,
        /**
         * Marked as default, to run if not specified
         */
        isDefault
    }


    /**
     * Creates a new instance of the filter.
     *
     * @param profile the configuration used to tell the filter how to behave.
     * @return a new instance with the given profile.
     */
    public T createInstance( IProfile profile );


    /**
     * Checks whether a flag is set.
     *
     * @param flag the flag to check
     * @return true if the flag was set. Default: false
     */
    public default boolean hasFlag(FLAG flag)
    {
        // With this default no factory is internal, always executed or default unless it overrides
        // this method.
        return false;
    }

}

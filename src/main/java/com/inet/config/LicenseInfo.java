package com.inet.config;

import com.inet.annotations.InternalApi;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Info about a license
 */
@InternalApi
public class LicenseInfo
{

    private final Supplier<String> displayName;

    private final String licensee;

    private final Supplier<String> errorSupplier;

    private final boolean trial;

    @Nonnull
    private final Map<String, String> attributes;

    /**
     * This construtor calculates if it is a trial license by checking if the
     * <code>attributes</code> contain a <code>expires</code> attribute
     *
     * @param displayName the name of this license for dispay in the configuration
     * @param licensee the name of the licensee for the configuration
     * @param errorSupplier a function which converts validation errors into a human readable message
     * @param attributes all attributes of the license as defined by the license key
     */
    public LicenseInfo( @Nullable Supplier<String> displayName, @Nullable String licensee, @Nullable Supplier<String> errorSupplier,
                        @Nonnull Map<String, String> attributes )
    {
        // Trial is derived from the attributes alone: any non-null "expires" value makes the
        // license a trial. So with this constructor isTrial() always equals hasExpiredDate().
        this( displayName, licensee, errorSupplier, attributes.get( "expires" ) != null, attributes );
    }

    /**
     * @param displayName the name of this license for dispay in the configuration
     * @param licensee the name of the licensee for the configuration
     * @param errorSupplier a function which converts validation errors into a human readable message
     * @param trial true if it is is a trial license
     * @param attributes all attributes of the license as defined by the license key
     */
    public LicenseInfo( @Nullable Supplier<String> displayName, @Nullable String licensee, @Nullable Supplier<String> errorSupplier, boolean trial,
                        @Nonnull Map<String, String> attributes )
    {
        this.displayName = displayName;
        this.licensee = licensee;
        this.errorSupplier = errorSupplier;
        // The map is kept as passed, not copied. Later changes by the caller show through
        // getAttributes() and hasExpiredDate().
        this.attributes = Objects.requireNonNull( attributes );
        this.trial = trial;
    }

    /**
     * @return true if the license is valid
     */
    public boolean isValid()
    {
        // Validity depends only on whether an error supplier was given. A license built with a
        // null supplier is valid whatever its attributes say.
        return errorSupplier == null;
    }

    /**
     * @return the name of this license for dispay in the configuration, if license is not valid this may be null
     */
    @Nullable
    public String getDisplayName()
    {
        // The supplier is evaluated on every call, so the name is computed lazily and may differ
        // between calls.
        return displayName != null ? displayName.get() : null;
    }

    /**
     * @return the name of the licensee for the configuration
     */
    @Nullable
    public String getLicensee()
    {
        return licensee;
    }

    /**
     * @return a message for the user in case the license is not valid and null if the license is valid
     */
    @Nullable
    public String getErrorMessage()
    {
        // Evaluated anew on each call, like the display name. It is null exactly when isValid() is
        // true.
        return errorSupplier != null ? errorSupplier.get() : null;
    }

    /**
     * @return a flag signaling whether the license is a time limited license
     */
    public final boolean hasExpiredDate()
    {
        // Checks only that the key is present with a non-null value. An empty string still counts
        // as time limited.
        return attributes.get( "expires" ) != null;
    }

    /**
     * @return a flag signaling whether a trial license was used
     */
    public final boolean isTrial()
    {
        return trial;
    }

    /**
     * @return the attributes of this license
     */
    @Nonnull
    public Map<String, String> getAttributes()
    {
        return attributes;
    }
}

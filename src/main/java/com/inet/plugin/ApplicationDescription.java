package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface provides access to application specific data.
 */
@InternalApi
public interface ApplicationDescription {

    /**
     * Static instance holder for {@link ApplicationDescription}.
     */
    abstract class Singleton {
        private static ApplicationDescription instance;
    }

    /**
     * Access the {@link ApplicationDescription} instance.
     *
     * @return the instance.
     */
    @Nonnull
    static ApplicationDescription get() {
        // The cached instance is read without synchronization, so two threads may both resolve it
        // at first use; the later assignment wins.
        ApplicationDescription result = Singleton.instance;
        if (result == null) {
            Singleton.instance = result = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
        }
        return result;
    }

    /**
     * Get the version of the application.
     *
     * @return Reports full version of application.
     */
    @Nonnull
    Version getVersion();

    /**
     * Get the name of the application.
     *
     * @return Name of application.
     */
    @Nonnull
    String getApplicationName();

    /**
     * Generate a new {@link LicenseInfo} for the given properties.
     *
     * @param licenseProperties properties
     * @return new {@link LicenseInfo}
     */
    @Nonnull
    default LicenseInfo validate(Map<String, String> licenseProperties) {
        String displayName = licenseProperties.get("displayname");
        String expires = licenseProperties.get("expires");
        if (expires != null) {
            // Date.valueOf expects the yyyy-mm-dd form and throws IllegalArgumentException for any
            // other text.
            String format = DateFormat.getDateInstance().format(Date.valueOf(expires));
            if (displayName != null) {
                // The displayname property is a MessageFormat pattern, and {0} receives the
                // localized expiry date.
                displayName = MessageFormat.format(displayName, format);
            }
        }
        String licensee = licenseProperties.get("licensee");
        // the map may hold a non-String value for this key
        @SuppressWarnings("unchecked") Supplier<String> errorMessage = (Supplier<String>)(Object)licenseProperties.get("error");
        // The lambda below needs an effectively final copy, because displayName may be reassigned
        // above.
        String finalDisplayName = displayName;
        return new LicenseInfo(() -> finalDisplayName, licensee, errorMessage, licenseProperties);
    }

    /**
     * Find currently active {@link LicenseInfo} in the given list.
     *
     * @param licenseInfo list with available {@link LicenseInfo}s
     * @return currently active {@link LicenseInfo} or <code>null</code> if there is none.
     */
    @Nullable
    default LicenseInfo getActiveLicenseInfo(@Nonnull List<LicenseInfo> licenseInfo) {
        // The list order decides which license wins: the first valid entry is returned, and null
        // when none is valid or the list is empty.
        for (LicenseInfo li : licenseInfo) {
            if (li.isValid()) {
                return li;
            }
        }
        return null;
    }

    /**
     * Append application specific parameters to the trial request URL.
     *
     * @param url {@link StringBuilder} where the parameters can be added.
     * @param structureSettings configuration structure settings of this installation
     */
    void appendTrialLicenseParameters(@Nonnull StringBuilder url, @Nonnull ConfigStructureSettings structureSettings);

    /**
     * Get the url for the browser to a trial download page.
     *
     * @return the URL
     */
    default String getTrialLicenseBrowserURL() {
        return null;
    }

    /**
     * Default server address used in configurations.
     *
     * @return the address, must not be null.
     */
    @Nonnull
    String getDefaultSupportAddress();

    /**
     * Default port used in configurations.
     *
     * @return the port.
     * @see #getDefaultSupportAddress()
     */
    int getDefaultPort();

    /**
     * Return <code>true</code> if multiple running instances of the server application are supported.
     * <p>
     * The default value is <code>false</code>.
     *
     * @return <code>true</code> - the server can run multiple configurations in multiple instances.
     */
    default boolean supportsMultipleConfigurations() {
        return false;
    }

    /**
     * Get application specific {@link RemoteGuiInformation}
     *
     * @return valid {@link RemoteGuiInformation}
     */
    @Nonnull
    RemoteGuiInformation getRemoteGuiInformation();

    /**
     * Default number of jobs for configuration.
     *
     * @return number of jobs
     */
    default int getDefaultNumberOfJobs() {
        // By default one job per available processor, for example 8 on an eight-core machine.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Gets an URL that opens the print report feature of the server.
     *
     * @return url to the feature, or null
     */
    @Nullable
    default URL getHelpPrintReport() {
        return null;
    }

    /**
     * Get the url to the logo image for the given type.
     *
     * @param type the type of the logo
     * @return the url, or null
     */
    @Nullable
    URL getLogoURL(int type);

}

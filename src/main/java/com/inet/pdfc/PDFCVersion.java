package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.shared.utils.Version;

import java.util.Date;

/**
 * Version information of the core module.
 */
@InternalApi
public class PDFCVersion {

    /**
     * Captured once when the class is initialized, so it holds the load time, not the time of each
     * access.
     */
    static final Date CURRENT_DATE = new Date();

    /**
     * The year of the current version.
     */
    public static final int YEAR = 2025;

    /**
     * Must stay equal to the leading part of VERSION; update both together.
     */
    public static final String VERSION_BASE = "25.10.198";

    public static final String VERSION = "25.10.198 (2025-10-01)";

    /**
     * Get the version, with the technical build suffix appended if {@code true}
     * 
     * @param detailed whether the technical build suffix is appended
     * @return version
     */
    static String getVersion(boolean detailed) {

        String version = VERSION;
        if (detailed) {
            // Concatenation creates a new string, so VERSION itself never changes between calls.
            version += Version.getTechnicalBuildSuffix();
        }
        return version;
    }

}

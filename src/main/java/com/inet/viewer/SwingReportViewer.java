package com.inet.viewer;

/**
 * The Swing report viewer. Here only its version information, which the engine includes in its own version.
 */
public class SwingReportViewer {

    /**
     * Suffix of the version of this build, e.g. a beta or patch marker. A release build has no suffix.
     */
    private static final String VERSION_SUFFIX = "";

    private SwingReportViewer() {
    }

    /**
     * @return the suffix of the version of this build, empty for a release
     */
    public static String getVersionSuffix() {
        return VERSION_SUFFIX;
    }
}

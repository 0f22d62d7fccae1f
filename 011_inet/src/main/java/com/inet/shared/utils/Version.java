package com.inet.shared.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a version string in the format "1.2.3" to a Version object.
 */
public class Version implements Comparable<Version> {

    private int major;

    private int minor;

    private int build;

    /**
     * Pattern that captures the leading digits of a component.
     */
    private static final Pattern leadingDigits = Pattern.compile("^(\\d+).*");

    /**
     * Create a new {@link Version} from string.
     *
     * @param text version as String, must be of a form like "1.2.3"
     */
    public Version(final String text) {
        // String.split drops trailing empty strings, so "1.2." yields two parts and its build
        // becomes 0. A null text throws NullPointerException.
        String[] parts = text.split("\\.");

        this.major = parseComponent(parts, 0);
        this.minor = parseComponent(parts, 1);
        this.build = parseComponent(parts, 2);
    }

    /**
     * Return the component parsed as a number, or 0 if it is missing or not a number
     *
     * @param parts version components
     * @param idx component index
     * @return parsed component
     */
    private int parseComponent(String[] parts, int idx) {
        // Missing components count as 0, so "1" compares equal to "1.0.0".
        if (parts.length <= idx) {
            return 0;
        }

        // Only the build component has a trailing suffix stripped, so "1.2.3-beta" gives build 3,
        // while "1.2a.3" gives minor 0.
        if (idx == 2) {
            Matcher lm = leadingDigits.matcher(parts[idx]);
            if (lm.matches()) {
                parts[idx] = lm.group(1);
            }
        }

        try {
            return Integer.valueOf(parts[idx]);
        } catch (NumberFormatException p) {
            // The placeholder starts with "$", so the leading-digit match never shortens it and it
            // always reaches this branch.
            if (parts[idx] != null && parts[idx].startsWith("${jpp:build}")) { //$NON-NLS-1$
                // unreplaced build placeholder, treat as the latest version
                return Integer.MAX_VALUE;
            }
            return 0;
        }
    }

    /**
     * Checks whether this version is higher than or equal to the given version.
     * @param version version to compare with
     * @return true, if this version is higher or equal
     */
    public boolean isHigherOrEquals(final Version version) {
        return compareTo(version) >= 0;
    }

    /**
     * Checks whether this version is higher than the given version.
     * @param version version to compare with
     * @return true, if this version is higher
     */
    public boolean isHigherThan(final Version version) {
        return compareTo(version) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Version o) {
        // Components are compared in order major, minor, build, and callers only use the sign of
        // the result.
        if (major != o.major) {
            return major - o.major;
        }
        if (minor != o.minor) {
            return minor - o.minor;
        }
        return build - o.build;
    }

    /**
     * @return the major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return the build
     */
    public int getBuild() {
        return build;
    }
}

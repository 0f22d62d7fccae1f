package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.annotation.Nonnull;

/**
 * <p>
 * Provides version information. The version string is expected to consist of major, minor and build version which are separated by periods.
 *
 *
 */
@InternalApi
public class Version implements Comparable<Version>
{
    private String versionString;

    private int major;

    private int minor;

    private int build;

    private int microBuild;

    private static Version javaVersion = new Version(AccessController.doPrivileged((PrivilegedAction<String>)() ->
    {
        return System.getProperty("java.version");
    }));

    /**
     * Parses the version string.
     *
     * @param versionString the String describing the version
     */
    public Version(String versionString)
    {
        if (versionString == null)
        {
            this.versionString = String.valueOf(versionString);
            return;
        }
        this.versionString = versionString;
        versionString = versionString.trim() + ".";
        int part = 0;
        for (int start = 0, i = 0; i < versionString.length(); i++)
        {
            char c = versionString.charAt(i);
            if (!Character.isDigit(c))
            {
                String str = versionString.substring(start, i);
                int value;
                try
                {
                    value = Integer.parseInt(str);
                }
                catch (NumberFormatException e)
                {
                    if (str.isEmpty() && versionString.substring(i).matches("\\$\\{.+\\}.*?"))
                    {
                        value = Integer.MAX_VALUE;
                    }
                    else
                    {
                        value = 0;
                    }
                }
                switch (part)
                {
                    case 0:
                        major = value;
                        break;
                    case 1:
                        minor = value;
                        break;
                    case 2:
                        build = value;
                        break;
                    case 3:
                        microBuild = value;
                        return;
                    default:
                        break;
                }
                part++;
                start = i + 1;
                if (c != '.')
                {
                    return;
                }
            }
        }
    }

    /**
     * Checks whether this version is equal or higher than a given version.
     *
     * @param version the version that is used for comparison
     * @return {@code true} if this version is higher or equal to the given version, {@code false} otherwise
     */
    public boolean isHigherOrEquals(Version version)
    {
        return compareTo(version) >= 0;
    }

    /**
     * Checks whether this version is higher than a given version.
     *
     * @param version the version that is used for comparison
     * @return {@code true} if this version is higher to the given version, {@code false} otherwise
     */
    public boolean isHigherThan(Version version)
    {
        return compareTo(version) > 0;
    }

    /**
     * Compares this Version to another Version.
     */
    @Override
    public int compareTo(Version other)
    {
        if (major != other.major)
        {
            return major - other.major;
        }
        else if (minor != other.minor)
        {
            return minor - other.minor;
        }
        else if (build != other.build)
        {
            return build - other.build;
        }
        return microBuild - other.microBuild;
    }

    /**
     * @return the major version
     */
    public int getMajor()
    {
        return major;
    }

    /**
     * @return the minor version
     */
    public int getMinor()
    {
        return minor;
    }

    /**
     * @return the build version
     */
    public int getBuild()
    {
        return build;
    }

    /**
     * @return the microBuild version
     */
    public int getMicroBuild()
    {
        return microBuild;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return versionString;
    }

    /**
     * Get the Java version parsed as {@link Version}.
     * 
     * @return version as {@link Version} and never {@code null}
     */
    @Nonnull
    public static Version getJavaVersion()
    {
        return javaVersion;
    }
}

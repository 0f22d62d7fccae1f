package com.inet.lib.core;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.annotations.InternalApi;

/**
 * Enumeration of operating systems. The static methods check the operating system of this Java VM, {@link #parseOS(String)}
 * detects the operating system of a client from its user agent.
 */
@InternalApi
public enum OS {
    /**
     * Microsoft Windows
     */
    Windows( "Windows" ),
    /**
     * Apple macOS
     */
    Mac( "macOS" ),
    /**
     * Apple iOS and iPadOS
     */
    iOS( "iOS" ),
    /**
     * Google Android
     */
    Android( "Android" ),
    /**
     * Linux and other Unix systems
     */
    Linux( "Linux" ),
    /**
     * Unknown operating system
     */
    Unknown( "Unknown" );

    private static final String OS_NAME = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );

    private final String        displayName;

    /**
     * Create a constant.
     *
     * @param displayName the name to display
     */
    private OS( String displayName ) {
        this.displayName = displayName;
    }

    /**
     * Get the name of this operating system to display in the WebUI.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Parse the operating system from a user agent string.
     *
     * @param agentStr user agent string
     * @return the detected OS and default to {@link #Unknown} if it is not detectable
     */
    @Nonnull
    public static OS parseOS( @Nullable String agentStr ) {
        if( agentStr == null ) {
            return Unknown;
        }
        agentStr = agentStr.toLowerCase( Locale.ROOT );
        // iOS agents contain "like Mac OS X" and Android agents contain "Linux", so both are tested first.
        if( agentStr.contains( "windows" ) ) {
            return Windows;
        } else if( agentStr.contains( "iphone" ) || agentStr.contains( "ipad" ) || agentStr.contains( "ipod" ) ) {
            return iOS;
        } else if( agentStr.contains( "android" ) ) {
            return Android;
        } else if( agentStr.contains( "mac os" ) || agentStr.contains( "macintosh" ) ) {
            return Mac;
        } else if( agentStr.contains( "linux" ) || agentStr.contains( "x11" ) || agentStr.contains( "cros" ) ) {
            return Linux;
        }
        return Unknown;
    }

    /**
     * @return true, if this Java VM runs on Windows
     */
    public static boolean isWindows() {
        return OS_NAME.startsWith( "windows" );
    }

    /**
     * @return true, if this Java VM runs on a Mac
     */
    public static boolean isMac() {
        return OS_NAME.startsWith( "mac" );
    }

    /**
     * @return true, if this Java VM runs on Mac OS X or a later macOS
     */
    public static boolean isMacOSX() {
        return OS_NAME.startsWith( "mac os x" ) || OS_NAME.startsWith( "macos" );
    }

    /**
     * @return true, if this Java VM runs on Linux
     */
    public static boolean isLinux() {
        return OS_NAME.contains( "linux" );
    }

    /**
     * @return true, if this Java VM runs on Solaris
     */
    public static boolean isSolaris() {
        return OS_NAME.contains( "sunos" ) || OS_NAME.contains( "solaris" );
    }

    /**
     * @return true, if this Java VM runs on a Unix system other than macOS, e.g. Linux, Solaris, AIX, HP-UX or BSD
     */
    public static boolean isUnix() {
        return !isWindows() && !isMac() && ( isLinux() || isSolaris() || OS_NAME.contains( "aix" ) || OS_NAME.contains( "hp-ux" )
                        || OS_NAME.contains( "bsd" ) || OS_NAME.contains( "nix" ) );
    }
}

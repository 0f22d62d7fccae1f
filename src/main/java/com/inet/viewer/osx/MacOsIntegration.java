package com.inet.viewer.osx;

/**
 * Integration of the viewer application into macOS. The viewer calls {@link #init()} only when it runs on macOS.
 */
public class MacOsIntegration {

    private MacOsIntegration() {
    }

    /**
     * Sets up the application for macOS: the menu bar of the frames is shown in the screen menu bar and the
     * application carries the viewer's name.
     */
    public static void init() {
        System.setProperty( "apple.laf.useScreenMenuBar", "true" );
        System.setProperty( "apple.awt.application.name", "Report Viewer" );
    }
}

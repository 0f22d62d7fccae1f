package com.inet.report.configuration.util;

/**
 * Properties for the GUI page.
 */
public class GUIProperties {

    /** default button width */
    public static final int BUTTON_WIDTH = 110;

    /** default button height */
    public static final int BUTTON_HEIGHT = 70;

    /** default button icon width */
    public static final int BUTTON_ICON_WIDTH = 32;

    /** width of rigid area between components */
    public static final int BUTTON_RIGID_AREA  = 10;

}

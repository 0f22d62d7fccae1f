package com.inet.remote.gui.style;

import nextapp.echo2.app.Color;

/**
 * The colors that the Echo2 modules use beside the style names of the {@link ApplicationStyleSheet}.
 */
public class DefaultStyle
{

    /**
     * The background of a selected or highlighted entry.
     */
    public static final Color HIGHLIGHT_COLOR                = ApplicationStyleSheet.accentColor;

    /**
     * The background of a selected report in the preview.
     */
    public static final Color REPORT_SELECT_BACKGROUND_COLOR = ApplicationStyleSheet.lightBackground;
}

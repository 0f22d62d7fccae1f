package com.inet.report.util.theme;

import com.inet.report.util.RenderDataUtils;

import java.io.IOException;

/**
 * Default CSS styles.
 */
public class DefaultThemeCss {

    /**
     * Loads the bundled default theme stylesheet.
     *
     * @return CSS text from htmlviewerdefaulttheme.css
     * @throws IOException when the bundled CSS resource cannot be read
     */
    public static String loadDefaultCss() throws IOException {
        // Read from the viewer's own resources, so this fallback does not depend on the theme
        // plugin.
        return RenderDataUtils.getViewerResource( "htmlviewerdefaulttheme.css" ); //$NON-NLS-1$
    }
}

package com.inet.viewer;

import java.applet.Applet;
import java.awt.BorderLayout;

/**
 * Places a report viewer in the applet that shows it. The viewer wraps its context for the applet itself when it is
 * attached (see SwingReportViewer.addNotify).
 */
class ViewerConfigurer {

    /**
     * Adds the viewer's component to the centre of the applet, whose layout is a BorderLayout.
     * @param applet the applet
     * @param viewer the viewer
     */
    static void configure( Applet applet, ReportViewer viewer ) {
        applet.add( viewer.getComponent(), BorderLayout.CENTER );
    }
}

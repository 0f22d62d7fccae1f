/*
 * Sends activated help links whose protocol is http, https, mailto or ftp to the desktop's browser
 * or mail application, and leaves every other link and event to the default viewer handling.
 */
package com.inet.report.configuration.util;

import com.inet.report.BaseUtils;

import java.awt.Desktop;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.help.JHelpContentViewer;
import javax.help.plaf.basic.BasicContentViewerUI;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.plaf.ComponentUI;

/**
 * An ContentViewerUI that opens links in an external browser or mail application.
 */
public class ExternalLinkContentViewerUI extends BasicContentViewerUI {

    /**
     * Protocols are matched after lowercasing, so "HTTP" links also open externally.
     */
    private static final Set<String> ALLOWED_PROTOCOLS = new HashSet<String>() {
        {
            add("http");
            add("https");
            add("mailto");
            add("ftp");
        }
    };

    public ExternalLinkContentViewerUI(JHelpContentViewer jhelpcontentviewer) {
        super(jhelpcontentviewer);
    }
    
    /**
     * Swing calls this static factory reflectively; the cast requires a JHelpContentViewer.
     */
    public static ComponentUI createUI(JComponent jcomponent) {
        return new ExternalLinkContentViewerUI((JHelpContentViewer)jcomponent);
    }
    
    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                URL url = e.getURL();
                String protocol = url.getProtocol().toLowerCase();
                // A link such as "file:" fails this check and loads inside the viewer.
                if (Desktop.isDesktopSupported() && ALLOWED_PROTOCOLS.contains(protocol)) {
                    if ("mailto".equals(protocol)) {
                        Desktop.getDesktop().mail(url.toURI());
                    } else {
                        Desktop.getDesktop().browse(url.toURI());
                    }
                    // Returning skips super, so an externally opened page is not shown in the
                    // viewer as well.
                    return;
                }
            } catch (Throwable t) {
                // Errors, such as an unparsable URI or a null URL, are only logged in debug mode
                // before the viewer handles the link itself.
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(t);
                }
            }
        }
        super.hyperlinkUpdate(e);
    }
}

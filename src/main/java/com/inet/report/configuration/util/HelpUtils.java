/*
 * Lazily builds a single JavaHelp help set and help broker, kept in static fields and shared by
 * every call. showHelp first calls loadHelp, which picks the German or English help set from the
 * default locale and sizes the broker through centerHelp. It then attaches the broker to the given
 * parent window, selects a topic, and either shows the help window or brings the open one to the
 * front.
 */
package com.inet.report.configuration.util;

import com.inet.lib.util.KeyStrokes;
import com.inet.report.BaseUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.Locale;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.help.InvalidHelpSetContextException;
import javax.help.Map;
import javax.help.SwingHelpUtilities;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Utilities for handling the help for configuration outside of the classic server report engine help.
 */
public class HelpUtils {
    /**
     * Created together by loadHelp and reused afterwards; they stay null while loading fails, so
     * every later call tries to load again.
     */
    private static transient DefaultHelpBroker hb = null;
    private static transient HelpSet hs = null;


    /**
     * Shows the help
     *
     * @param sId      the id topic to show
     * @param reuse    in case of open help, the currently shown topic is kept if it is valid
     * @param activate the parent window
     */
    public static void showHelp(final String sId, final boolean reuse, Window activate) {
        loadHelp(activate);
        // loadHelp only logs its failures, so a null here means no help is available and the call
        // ends silently.
        if (hb == null || hs == null) {
            return;
        }
        // If the help is already shown, it is hidden before its activation window is switched to
        // the new parent.
        if (activate != null && !activate.equals(hb.getWindowPresentation())) {
            if (hb.isDisplayed()) {
                hb.setDisplayed(false);
            }
            hb.setActivationWindow(activate);
        }
        if (reuse) {
            Map.ID currentID = hb.getCurrentID();
            if (currentID != null) {
                // Re-setting the current ID throws InvalidHelpSetContextException if that topic is
                // not valid in the help set, and the requested sId is used instead.
                try {
                    hb.setCurrentID(currentID);
                } catch (InvalidHelpSetContextException e) {
                    hb.setCurrentID(sId);
                }
            } else {
                hb.setCurrentID(sId);
            }
        } else {
            hb.setCurrentID(sId);
        }
        if (!hb.isDisplayed()) {
            hb.setDisplayed(true);
            RootPaneContainer rootPaneContainer = (RootPaneContainer)hb.getWindowPresentation().getHelpWindow();
            JRootPane rootPane = rootPaneContainer.getRootPane();
            if (rootPane != null) {
                ActionMap actionMap = rootPane.getActionMap();
                // The check keeps the Escape close action from being registered again each time
                // the help is reopened.
                if (actionMap.get("escape") == null) {
                    KeyStrokes.registerWindowCloseCommand(rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW), "escape");
                    actionMap.put("escape", new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent event) {
                            hb.setDisplayed(false);
                        }
                    });
                }
            }
        } else {
            // If the help is already visible, the hide and show happens later on the event
            // dispatch thread so the window is raised above its parent.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final Window helpWindow = hb.getWindowPresentation().getHelpWindow();

                    helpWindow.toFront();
                    helpWindow.setVisible(false); // hide and show again to bring the help window on top
                    helpWindow.setVisible(true);
                    helpWindow.requestFocus();
                }
            });
        }
    }

    static void loadHelp(Window activate) {
        try {
            // Both objects are built in one pass, so a half-finished earlier attempt is redone
            // completely.
            if (hs == null || hb == null) {
                ClassLoader clLoader = HelpUtils.class.getClassLoader();
                URL hsURL_de = clLoader.getResource("help/configuration_de.hs"); // german help
                URL hsURL_en = clLoader.getResource("help/configuration_en.hs"); // english help

                // Make regular links open in external browser
                SwingHelpUtilities.setContentViewerUI("com.inet.report.configuration.util.ExternalLinkContentViewerUI");

                // See if this client language is german
                if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage())) {
                    hs = new HelpSet(clLoader, hsURL_de);
                } else {
                    hs = new HelpSet(clLoader, hsURL_en);
                }
                hb = (DefaultHelpBroker)hs.createHelpBroker("Config Help");
                // centerHelp sets the broker's size and position, so it must run after the broker
                // exists.
                centerHelp(activate);
            }
        } catch (Throwable ex) {
            BaseUtils.error("Unable to find help files for configuration!");
            BaseUtils.error(ex);
        }
    }

    static void centerHelp(Component activate) {
        // Center the help window on the screen
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Insets insets = toolkit.getScreenInsets(activate.getGraphicsConfiguration());
        Dimension screenSize = toolkit.getScreenSize();
        int availableWidth = screenSize.width - insets.left - insets.right;
        int availableHeight = screenSize.height - insets.top - insets.bottom;
        // The window keeps a 15% margin on each side of the usable screen area, for example 1000
        // pixels wide gives w 150, a width of 700 and x equal to insets.left plus 150.
        int w = new Double(availableWidth * 0.15).intValue();
        int h = new Double(availableHeight * 0.15).intValue();
        hb.setSize(new Dimension(availableWidth - (2 * w), availableHeight - (2 * h)));
        int x = insets.left + w;
        int y = insets.top + h;
        hb.setLocation(new Point(x, y));
    }

}

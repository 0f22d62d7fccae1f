/*
 * Lays out each tab's icon and label text with the text measured through the tab's HTML view when
 * it has one, then applies the look and feel's per-tab shift.
 */
package com.inet.viewer;

import java.awt.FontMetrics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

/**
 * A TabbedPaneUI that renders HTML text
 *
 */
public class HtmlTabbedPaneUI extends BasicTabbedPaneUI {

    @Override
    protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon, Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        // The rectangles are reused from tab to tab, so their positions start again at zero;
        // layoutCompoundLabel sets their sizes.
        textRect.x = textRect.y = iconRect.x = iconRect.y = 0;

        // layoutCompoundLabel sizes the text through the component's html client property, so the
        // tab's view is set only for this call.
        View v = getTextViewForTab(tabIndex);
        if (v != null) {
            tabPane.putClientProperty("html", v);
        }

        SwingUtilities.layoutCompoundLabel(tabPane, metrics, title, icon, SwingConstants.CENTER, SwingConstants.CENTER, SwingConstants.CENTER, SwingConstants.LEADING, tabRect, iconRect, textRect, textIconGap);

        // Cleared at once so the view of this tab is not used for the next tab's text.
        tabPane.putClientProperty("html", null);

        // Both rectangles move by the same offset, which can differ for the selected tab, so icon
        // and text stay aligned.
        int xNudge = getTabLabelShiftX(tabPlacement, tabIndex, isSelected);
        int yNudge = getTabLabelShiftY(tabPlacement, tabIndex, isSelected);
        iconRect.x += xNudge;
        iconRect.y += yNudge;
        textRect.x += xNudge;
        textRect.y += yNudge;

    }

}

/*
 * Builds a horizontal Swing status bar: a bevelled message area with an icon, then four
 * ProgressPanel widgets for print, save, search and page work, and optionally a MemoryBar. The
 * four panels listen to the viewer's ProgressPool from construction on; unregister detaches them
 * and drops every listener added through addStateChangeListener, and register reattaches only the
 * panels. The label text is derived from two stored messages: a non-null info message always wins
 * over the status message, and only the status message can be shown in red. Whether the MemoryBar
 * is shown follows the viewer's collapsed state at construction and can be switched later with
 * setProgressBarVisible.
 */
package com.inet.viewer;

import com.inet.viewer.widgets.MemoryBar;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Swing UI implementation of the StatusBar interface.
 */

public class SwingStatusBar extends JPanel implements StatusBar {

    /**
     * Left-hand icon of the message area; it starts as the document icon set in initialize and can
     * be replaced through setStatusIcon.
     */
    private JLabel statusIconLabel = new JLabel();
    private JLabel messageLabel = new JLabel("");
    private JPanel labelPanel = new JPanel();
    /**
     * The status message, the info message and the error flag are combined only in
     * updateMessageLabel, so each setter must call it for the label to change.
     */
    private String statusMessage;
    private String infoMessage;
    private boolean statusMessageIsError;
    /**
     * Holds the listeners added through addStateChangeListener; unregister empties it completely.
     */
    protected PropertyChangeSupport propertySupporter = new PropertyChangeSupport(this);
    private ProgressPanel printButton, saveButton, pageButton, searchButton;
    /**
     * Its isVisible flag doubles as the record of whether it is currently among this panel's
     * children, which setProgressBarVisible relies on.
     */
    private MemoryBar progressBar;
    /**
     * Cached so that unregister and register work on the same pool the panels were first added to.
     */
    private ProgressPool progressPool;

    public SwingStatusBar(ReportView reportView) {
        initialize(reportView);
    }

    private void initialize(ReportView reportView) {
        // Each panel gets its own integer id and icon, and a reference to the report view.
        printButton = new ProgressPanel(reportView, 1, ViewerUtils
                .getImageIcon("print.gif"));
        saveButton = new ProgressPanel(reportView, 2, ViewerUtils
                .getImageIcon("save.gif"));
        pageButton = new ProgressPanel(reportView, 0, ViewerUtils
                .getImageIcon("page.gif"));
        searchButton = new ProgressPanel(reportView, 3, ViewerUtils
                .getImageIcon("search.gif"));
        progressBar = new MemoryBar();
        // Must start hidden so that the first setProgressBarVisible(true) sees a change and
        // inserts it.
        progressBar.setVisible(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        ImageIcon icon = ViewerUtils.getImageIcon("cc_doc_16.gif");
        statusIconLabel.setIcon(icon);

        // add message label
        labelPanel.setLayout(new GridBagLayout());
        labelPanel.setMinimumSize(new Dimension(200, 25));
        labelPanel.setPreferredSize(new Dimension(200, 25));
        setBounds(0, 0, 300, 25);
        labelPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        // The icon sits in column 0 with no weight, and the message label in column 1 has weight
        // 1.0 and BOTH fill, so it takes all spare width and height.
        labelPanel.add(statusIconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 1, 2, 1), 0, 0));
        labelPanel.add(messageLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0,
                0));
        saveButton.setProgress(0);

        // Insertion order sets the left-to-right order under BoxLayout; setProgressBarVisible
        // rebuilds this same order, with the MemoryBar right after the message area.
        add(labelPanel);
        add(printButton);
        add(saveButton);
        add(searchButton);
        add(pageButton);

        // The same four panels must be removed from this pool in unregister, or they stay
        // attached.
        progressPool = reportView.getReportViewer().getProgressPool();
        progressPool.addStateChangeListener(printButton);
        progressPool.addStateChangeListener(saveButton);
        progressPool.addStateChangeListener(searchButton);
        progressPool.addStateChangeListener(pageButton);
        
        // Assumes the view is a SwingReportView; the MemoryBar starts shown when the viewer is
        // collapsed.
        setProgressBarVisible(((SwingReportView) reportView).getSwingViewer().isCollapsed());
    }

    /**
     * Acts only on a real change: showing rebuilds the children with the MemoryBar second, and
     * hiding rebuilds them without it; asking for the current state changes no children but still
     * revalidates.
     */
    void setProgressBarVisible(boolean visible) {
        if (!progressBar.isVisible() && visible) {
            removeAll();
            add(labelPanel);
            add(progressBar);
            add(printButton);
            add(saveButton);
            add(searchButton);
            add(pageButton);
            progressBar.setVisible(true);
        } else if (progressBar.isVisible() && !visible) {
            removeAll();
            add(labelPanel);
            add(printButton);
            add(saveButton);
            add(searchButton);
            add(pageButton);
            progressBar.setVisible(false);
        }
        invalidate();
        revalidate();
    }

    /**
     * Get the component corresponding to this object
     */
    public Component getComponent() {
        return SwingStatusBar.this;
    }

    /**
     * Removes the listeners registered by this status bar and its buttons
     */
    void unregister() {
        progressPool.removeStateChangeListener(printButton);
        progressPool.removeStateChangeListener(saveButton);
        progressPool.removeStateChangeListener(searchButton);
        progressPool.removeStateChangeListener(pageButton);
        saveButton.unregister();
        pageButton.unregister();
        printButton.unregister();
        searchButton.unregister();
        // Removes all listeners, not just those of one caller; register does not restore them, so
        // they must be added again afterwards.
        PropertyChangeListener[] prls = propertySupporter.getPropertyChangeListeners();
        for (int i = 0; i < prls.length; i++)
            propertySupporter.removePropertyChangeListener(prls[i]);
    }

    /**
     * Reverses unregister for the pool and the four panels only.
     */
    void register() {
        progressPool.addStateChangeListener(printButton);
        progressPool.addStateChangeListener(saveButton);
        progressPool.addStateChangeListener(searchButton);
        progressPool.addStateChangeListener(pageButton);
        saveButton.register();
        pageButton.register();
        printButton.register();
        searchButton.register();
    }

    /**
     * Add a property change listener to the status bar
     */
    public void addStateChangeListener(PropertyChangeListener pcl) {
        propertySupporter.addPropertyChangeListener(pcl);
    }

    /**
     * Remove a property change listener from the status bar
     */
    public void removeStateChangeListener(PropertyChangeListener pcl) {
        propertySupporter.removePropertyChangeListener(pcl);
    }

    /**
     * Clears the info message
     */
    public void clearInfoMessage() {
        infoMessage = null;
        updateMessageLabel();
    }

    /**
     * Clears the status message
     */
    public void clearStatusMessage() {
        statusMessage = null;
        updateMessageLabel();
    }

    /**
     * Returns the current info message
     */
    public String getInfoMessage() {
        return infoMessage;
    }

    /**
     * Returns the current status message
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Sets the info message, which is shown in preference to the status message
     */
    public void setInfoMessage(String msg) {
        infoMessage = msg;
        updateMessageLabel();
    }

    /**
     * Sets the status message; error messages are shown in red
     */
    public void setStatusMessage(String msg, boolean isError) {
        statusMessage = msg;
        statusMessageIsError = isError;
        updateMessageLabel();
    }

    /**
     * Set the icon to display at the left of the message label.
     * 
     * @param icon
     *            The Icon to be displayed on the left end of the status bar
     */
    public void setStatusIcon(Icon icon) {
        statusIconLabel.setIcon(icon);
    }

    /**
     * For example, with info "Loading" and an error status "Failed", the label shows "Loading" in
     * black; after clearInfoMessage it shows "Failed" in red.
     */
    private void updateMessageLabel() {
        if (infoMessage == null && statusMessage != null) {
            if (statusMessageIsError) {
                messageLabel.setForeground(Color.RED);
            } else {
                messageLabel.setForeground(Color.BLACK);
            }
            messageLabel.setText(statusMessage);
        } else if (infoMessage != null) {
            messageLabel.setForeground(Color.BLACK);
            messageLabel.setText(infoMessage);
        } else {
            // With both messages null the text is cleared, and the foreground keeps whatever
            // colour was last set.
            messageLabel.setText("");
        }
    }

}

package com.inet.report.filechooser.toolbar;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.filechooser.FileChooserPanel;
import com.inet.report.filechooser.UnifiedFileChooser;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.utils.FileChooserUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * The PropertiesToolbar represents the view type changes (details/preview), the
 * refresh button as general actions in the toolbar. In addition this toolbar
 * displays the properties action and the properties visibility button (to show
 * or hide the properties pane).
 *
 */
public class PropertiesToolbar extends BaseToolBar implements PropertyChangeListener {

    /**
     * The preferences node path.
     */
    private static final String PREFS_NODE_PATH =
        PreferencesUtils.getRelativePrefPath(UnifiedFileChooser.class);

    /**
     * The user object preferences.
     */
    private static final Preferences preferences;
    static {
        // preferences stays null when the node is not readable, and every use below checks for
        // null.
        if (PreferencesUtils.isUserReadable(PREFS_NODE_PATH)) {
            preferences = PreferencesUtils.userRoot().node(PREFS_NODE_PATH);
        } else {
            preferences = null;
        }
    }

    /**
     * Read and write access are checked separately. A node that is readable but not writable is
     * read at startup but never written.
     */
    private static final boolean CAN_WRITE_TO_USER_PREFS = PreferencesUtils.isUserWriteable(PREFS_NODE_PATH);

    // view buttons
    private JToggleButton detailsViewButton;

    private JToggleButton previewViewButton;

    private JToggleButton propertiesButton;

    /**
     * Initializes the UnifiedFileChooser properties toolbar with the given
     * selection manager, action factory and controller.
     *
     * @param selectionManager the selection manager for the view actions.
     * @param actions the action factory.
     * @param controller the file chooser controller which handels the card
     *            layout.
     */
    public PropertiesToolbar(SelectionModel selectionManager, ChooserActions actions, FileChooserPanel controller) {
        super(selectionManager, actions, controller);
        // The toolbar listens to its own property changes. Other components fire
        // presspropertybutton and unpresspropertybutton on it to drive the properties button.
        addPropertyChangeListener(this);
        setBorder(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponents() {
        // add view buttons
        detailsViewButton =
            new JToggleButton(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/view_details_16.gif")));
        detailsViewButton.putClientProperty("JButton.buttonType", "segmented"); //$NON-NLS-1$//$NON-NLS-2$
        detailsViewButton.putClientProperty("JButton.segmentPosition", "first"); //$NON-NLS-1$//$NON-NLS-2$
        // The two view toggles are not in a ButtonGroup, so each handler sets both buttons by hand
        // to keep exactly one selected.
        detailsViewButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // set this button as selected
                detailsViewButton.setSelected(true);
                // previewViewButton is assigned further down. That works because this handler only
                // runs on a click, after initComponents has finished.
                previewViewButton.setSelected(false);

                // change view (index 0 = details), if needed
                if (!getController().getView(0).equals(getController().getCurrentView())) {
                    // The folder is re-applied only when the view actually changes, so clicking
                    // the active view does nothing more.
                    getController().setCurrentView(getController().getView(0));

                    // apply selected folder into the new view
                    getController().setFolder(getSelectionManager().getFolder());
                }
            }
        });
        add(detailsViewButton);
        // add view buttons
        previewViewButton =
            new JToggleButton(new ImageIcon(getClass().getResource("/com/inet/report/repository/filechooser/images/view_preview_16.gif")));
        previewViewButton.putClientProperty("JButton.buttonType", "segmented"); //$NON-NLS-1$//$NON-NLS-2$
        previewViewButton.putClientProperty("JButton.segmentPosition", "last"); //$NON-NLS-1$//$NON-NLS-2$
        previewViewButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // set this button as selected
                previewViewButton.setSelected(true);
                detailsViewButton.setSelected(false);

                // change view (index 1 = preview), if needed
                if (!getController().getView(1).equals(getController().getCurrentView())) {
                    // Index 1 must be the preview view, matching the tooltip set in
                    // selectDefaultView.
                    getController().setCurrentView(getController().getView(1));

                    // apply selected folder into the new view
                    getController().setFolder(getSelectionManager().getFolder());
                }
            }
        });
        add(previewViewButton);

        // add space between property and view buttons
        addComponent(Box.createHorizontalStrut(20));

        // add refresh action
        add(getActions().getRefreshAction());

        // add properties actions
        add(getActions().getPropertiesAction());

        // add space between view and tag buttons
        addComponent(Box.createHorizontalStrut(20));

        // The tag action is included only for dialog type 0.
        if ( getController().getDialogType() == 0 ) {
            add(getActions().getTagAction());
        }

        // add absolute glue to the right side of the toolbar
        addComponent(Box.createHorizontalGlue());

        // add visibility button for property pane which is separated from the
        // other buttons
        propertiesButton = new JToggleButton(Messages.getMsg("properties.hidedetails"), FileChooserUtils.DETAILS_OPEN_ICON) {
            @Override
            public void setSelected( boolean b ) {
                super.setSelected( b );
                // The text describes what a click will do: when selected, the pane is shown and
                // the button offers "hide details".
                propertiesButton.setText( propertiesButton.isSelected() ? Messages.getMsg("properties.hidedetails") : Messages.getMsg("properties.showdetails") );
                if (b) {
                    propertiesButton.setSelectedIcon(FileChooserUtils.DETAILS_OPEN_ICON);
                    propertiesButton.setIcon(FileChooserUtils.DETAILS_OPEN_ICON);
                    propertiesButton.setRolloverIcon(FileChooserUtils.DETAILS_OPEN_ICON);
                } else {
                    propertiesButton.setIcon(FileChooserUtils.DETAILS_CLOSE_ICON);
                    propertiesButton.setSelectedIcon(FileChooserUtils.DETAILS_CLOSE_ICON);
                    propertiesButton.setRolloverIcon(FileChooserUtils.DETAILS_CLOSE_ICON);
                }
                // Every setSelected call stores the state, including the initial one below and
                // those made from propertyChange.
                if (preferences != null && CAN_WRITE_TO_USER_PREFS) {
                    preferences.putBoolean("propertiesExpanded", propertiesButton.isSelected());
                    try {
                        // flush writes to the backing store right away. A failure is ignored, and
                        // the value then remains only in the in-memory node.
                        preferences.flush();
                    } catch (BackingStoreException e) {
                        // ignore
                    }
                }
            }
        };
        // The starting state comes from the preferences and defaults to expanded when nothing is
        // stored. Without readable preferences it is the button's own unselected state, so the
        // pane starts collapsed.
        propertiesButton.setSelected(isPropertiesExpanded());
        propertiesButton.putClientProperty("JButton.buttonType", "segmented");
        propertiesButton.putClientProperty("JButton.segmentPosition", "only");
        propertiesButton.setToolTipText(Messages.getMsg("properties.reportdetails"));
        propertiesButton.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The old and new values differ (false, true), so the event is always delivered.
                // firePropertyChange drops events whose old and new values are equal. The property
                // name carries the new state.
                firePropertyChange(propertiesButton.isSelected() ? "showproperties" : "hideproperties", false, true);
            }
        });
        add(propertiesButton);
    }

    @Override
    protected JButton createActionComponent(Action a) {
        // Gives the refresh, properties and tag action buttons the same segmented style as
        // NavigationToolbar.
        JButton b = super.createActionComponent(a);
        b.putClientProperty("JButton.buttonType", "segmented");
        b.putClientProperty("JButton.segmentPosition", "only");
        return b;
    }

    /**
     * Get if the property panel is expanded or not.
     *
     * @return expanded flag
     */
    public boolean isPropertiesExpanded() {
        if (preferences != null) {
            // Defaults to expanded when no value has been stored yet.
            return preferences.getBoolean("propertiesExpanded", true);
        }
        // This needs propertiesButton to be assigned; it is null until initComponents has created
        // it.
        return propertiesButton.isSelected();
    }
    /**
     * Selects the default view, which is the detatils view.
     */
    public void selectDefaultView() {
        // set the tooltips of the view buttons
        detailsViewButton.setToolTipText(getController().getView(0).toString());
        // This must run after the controller has views at index 0 and 1. The tooltips come from
        // each view's toString.
        previewViewButton.setToolTipText(getController().getView(1).toString());

        // set details button as pressed
        detailsViewButton.setSelected(true);
        // set default view (details)
        getController().setCurrentView(getController().getView(0));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The button is set through the overridden setSelected, so its text, icons and stored
        // preference follow as well.
        if ("presspropertybutton".equals(evt.getPropertyName())) {
            propertiesButton.setSelected(true);
        } else if ("unpresspropertybutton".equals(evt.getPropertyName())) {
            propertiesButton.setSelected(false);
        }
    }
}

package com.inet.report.filechooser.toolbar;

import javax.swing.Action;
import javax.swing.JButton;

import com.inet.report.filechooser.FileChooserPanel;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.selection.SelectionModel;

/**
 * The NavigationToolbar represents the create folder and refresh folder actions
 * as buttons in the toolbar.
 *
 */
public class NavigationToolbar extends BaseToolBar {

    private static final long serialVersionUID = -5819036416608744673L;

    /**
     * Initializes the UnifiedFileChooser navigation toolbar with the given
     * selection manager, action factory and controller.
     *
     * @param selectionManager the selection manager for the view actions.
     * @param actions the action factory.
     * @param controller the file chooser controller which handels the card
     *            layout.
     */
    public NavigationToolbar(SelectionModel selectionManager, ChooserActions actions, FileChooserPanel controller) {
        super(selectionManager, actions, controller);
        // initComponents has already run inside the super call, so the border is set after the
        // buttons exist.
        setBorder(null);
    }

    @Override
    protected JButton createActionComponent(Action a) {
        JButton b = super.createActionComponent(a);
        // These client properties are read by the macOS Aqua look and feel to draw segmented
        // buttons; other look and feels ignore them. "only" styles the button as a standalone
        // segment.
        b.putClientProperty("JButton.buttonType", "segmented");
        b.putClientProperty("JButton.segmentPosition", "only");
        return b;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponents() {
        // add "new folder" and "refresh" actions
        add(getActions().getCreateFolderAction());
        // JToolBar.add(Action) goes through createActionComponent, so both buttons get the
        // segmented style.
        add(getActions().getRefreshFolderAction());
    }
}

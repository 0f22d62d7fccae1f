package com.inet.report.filechooser.toolbar;

import java.awt.Component;

import javax.swing.JToolBar;

import com.inet.report.filechooser.FileChooserPanel;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.selection.SelectionModel;

/**
 * The BaseToolBar is provides basic toolbar functions (e.g. add component).
 * Every created extension of this class is able to load toolbar icons and
 * actions of a action factory.
 *
 */
public abstract class BaseToolBar extends JToolBar {
    private static final long serialVersionUID = 4685369976868404401L;

    private final SelectionModel selectionManager;

    private final FileChooserPanel controller;

    private final ChooserActions actions;

    /**
     * Initializes this UnifiedFileChooser toolbar class with a selection
     * manager, action factory and a controller of the current file chooser.
     *
     * @param selectionManager the selection manager which handles the current
     *            selection.
     * @param actions the actory to get toobar/menu actions.
     * @param controller the file chooser controller which handels the card
     *            layout.
     */
    public BaseToolBar(SelectionModel selectionManager, ChooserActions actions, FileChooserPanel controller) {
        super();
        // All three fields are assigned before initComponents runs, so the getters already work
        // inside it.
        this.selectionManager = selectionManager;
        this.actions = actions;
        this.controller = controller;
        // Keeps the toolbar from being dragged out of the chooser.
        setFloatable(false);
        // This runs from the superclass constructor, before any subclass field initializer. A
        // subclass field given an initializer would overwrite whatever initComponents stored in
        // it, so such fields must be declared without one.
        initComponents();
    }

    /**
     * Adds a component to this toolbar.
     * <p>
     * For example:
     *
     * <pre>
     * JLabel text = new JLabel(&quot;I&apos;m a label which will be added to the toolbar&quot;);
     * addComponent(text);
     * </pre>
     *
     * @param component the component to add.
     */
    public void addComponent(Component component) {
        // Same as add; it is meant for components that are not actions, such as struts and glue.
        add(component);
    }

    /**
     * Gets the file chooser controller.
     *
     * @return the file chooser controller
     */
    public FileChooserPanel getController() {
        return controller;
    }

    /**
     * Gets the selection manager which handles the current selection of this
     * file chooser.
     *
     * @return the selection manager.
     */
    public SelectionModel getSelectionManager() {
        return selectionManager;
    }

    /**
     * Gets the action factory which provides actions which are given by this
     * class to the menu and toolbar.
     *
     * @return the action factory.
     */
    public ChooserActions getActions() {
        return actions;
    }

    /**
     * Initializes the components of this class, e.g. toolbar button. This
     * methode must be impemented in an extension of this BaseToolBar.
     */
    protected abstract void initComponents();

}

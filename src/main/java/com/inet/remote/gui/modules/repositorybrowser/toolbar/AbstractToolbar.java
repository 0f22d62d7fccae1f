package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.FolderResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;

/**
 * Abstract base class for toolbars.
 */
public abstract class AbstractToolbar extends ContentPane implements FolderResourceListener {
    private final RepositoryBrowserState controller;

    private final Msg                    messages;

    private Row                          buttonRow;

    /**
     * Creates a new toolbar.
     * 
     * @param controller controller of the current repository manager
     * @param messages messages for localization
     */
    public AbstractToolbar(RepositoryBrowserState controller, Msg messages) {
        // The fields are set before buildControls runs, because subclasses call getController and
        // getMsg2 from it.
        this.controller = controller;
        this.messages = messages;
        setStyleName("template.spacing");
        // Registers this toolbar for selection events while its constructor is still running, so
        // events could arrive before subclass fields are set.
        controller.addSelectionListener(this);
        ContentPane toolbar = new ContentPane();
        toolbar.setStyleName("repositorybrowser.toolbar");
        // The button row has to exist before buildControls, because every add method writes into
        // it.
        buttonRow = new Row();
        buttonRow.setInsets(new Insets(3, 3, 3, 2));
        buttonRow.setCellSpacing(new Extent(2));
        buttonRow.setStyleName("repositorybrowser.toolbar");
        toolbar.add(buttonRow);
        add(toolbar);
        // Called last, from the constructor, so subclass fields that have initializers are not yet
        // assigned when it runs.
        buildControls();
    }

    /**
     * Adds a button to the toolbar.
     * 
     * @param button button to add
     */
    public void addButton(Button button) {
        // The style is set on plain buttons only; select fields and other components keep their
        // own style.
        button.setStyleName("repositorybrowser.toolbar");
        buttonRow.add(button);
    }

    /**
     * Adds a select field to the toolbar.
     * 
     * @param selectField select field to add
     */
    public void addSelectField(SelectField selectField) {
        buttonRow.add(selectField);
    }

    /**
     * Adds a component to the toolbar.
     * 
     * @param component component to add
     */
    public void addComponent(Component component) {
        buttonRow.add(component);
    }

    /**
     * Returns the controller of this toolbar.
     * 
     * @return controller of the current repository manager
     */
    protected RepositoryBrowserState getController() {
        return controller;
    }

    /**
     * Returns the message provider for this toolbar.
     * 
     * @return messages for localization
     */
    public Msg getMsg2() {
        return messages;
    }

    /**
     * Builds the buttons of the toolbar.
     */
    protected abstract void buildControls();
}

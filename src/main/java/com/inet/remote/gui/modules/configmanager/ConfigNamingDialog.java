/*
 * Collects a name, description and writable scope for a configuration in a modal pane and reports
 * whether the user confirmed. The constructor stores the defaults, and buildUi lays out the
 * fields, preselects a scope and proposes a name not yet used in that scope. show then adds the
 * pane to the active window. OK accepts only a name that is absent from the chosen scope, while
 * Cancel or a plain close leaves isConfirmed false. Callers register a close listener through
 * addCloseListener and read the getters from it.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.util.ArrayList;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ListDataListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListModel;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * A dialog that takes a name, a description and a scope for a new configuration.
 *
 */
public class ConfigNamingDialog {

    /**
     * This field has three states: null before or during display, TRUE after a successful OK, and
     * FALSE after Cancel or any other close.
     */
    private Boolean confirmed = null;

    /**
     * ScopeModel only ever offers 1, 2 or 4; Cancel sets this to -1.
     */
    private int scope;

    private String name;

    private String description;

    private WindowPane window;

    private MessageBundle translator;

    private TextField nameField;

    private TextField descriptionField;

    private SelectField scopeField;

    private ScopeModel scopeModel;

    /**
     * Creates an input dialog.
     *
     * @param name the default naem for the config
     * @param description the default description for the config
     * @param scope the default {@link ConfigurationManager} scope
     * @param translator the translation delegate
     */
    public ConfigNamingDialog(String name, String description, int scope, MessageBundle translator) {
        this.translator = translator;
        // A null name falls back to new, which also serves as the base for numbered suffixes in
        // findFreeName.
        this.name = name != null ? name : "new";
        this.description = description != null ? description : "";
        this.scope = scope;

        // The pane is 450 by 270 and modal, so other components cannot be used until it closes.
        window = new WindowPane(translator.getText("config_naming.dialogtitle"), new Extent(450), new Extent(270));
        window.setModal(true);
        buildUi();
    }

    private void buildUi() {

        window.setInsets(new Insets(10));

        Grid grid = new Grid(2);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));
        // One layout object spanning two columns is shared by the title and the button row.
        GridLayoutData spanned = new GridLayoutData();
        spanned.setColumnSpan(2);
        Label title = new Label(translator.getText("config_naming.subtitle"));
        title.setLayoutData(spanned);
        grid.add(title);
        grid.add(new Label(translator.getText("global.name")));
        nameField = new TextField();
        nameField.setWidth(new Extent(100, Extent.PERCENT));
        grid.add(nameField);
        grid.add(new Label(translator.getText("global.description")));
        descriptionField = new TextField();
        descriptionField.setWidth(new Extent(100, Extent.PERCENT));
        grid.add(descriptionField);
        grid.add(new Label(translator.getText("global.scope")));
        scopeModel = new ScopeModel();
        scopeField = new SelectField(scopeModel);
        grid.add(scopeField);

        Row row = new Row();
        row.setAlignment(Alignment.ALIGN_RIGHT);
        row.setLayoutData(spanned);
        row.setCellSpacing(new Extent(5));
        grid.add(row);

        Button okButton = new Button(translator.getText("global.ok"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                description = descriptionField.getText();
                name = nameField.getText();
                // With nothing selected, the scope from the constructor or an earlier choice is
                // kept.
                int index = scopeField.getSelectedIndex();
                if (index > -1) {
                    scope = ((Integer)scopeModel.getScopes().get(index)).intValue();
                }
                Configuration[] configs = null;
                configs = ConfigurationManager.getInstance().getAll(scope);
                // A name already used in that scope shows an error and leaves the pane open for
                // another try.
                if (!nameExists(configs, name)) {
                    confirmed = Boolean.TRUE;
                    window.userClose();
                } else {
                    new MessageDialog(translator.getText("config_select.error.nameExists.title"), translator.getText("config_select.error.nameExists.msg"),
                        0, null);
                }
            }
        });
        Button cancelButton = new Button(translator.getText("global.cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing the values means a caller that skips isConfirmed sees a null name and
                // description and a scope of -1.
                confirmed = Boolean.FALSE;
                description = null;
                name = null;
                scope = -1;
                window.userClose();
            }
        });

        // Windows clients show the OK button first
        String os = ((ContainerContext)ApplicationInstance.getActive()
            .getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME)).getClientProperties().getString(
            "navigatorPlatform");
        if (os.toLowerCase().startsWith("win")) {
            row.add(okButton);
            row.add(cancelButton);
        } else {
            row.add(cancelButton);
            row.add(okButton);
        }

        window.add(grid);

        // If the given scope is not writable, the first offered scope is selected; with no
        // writable scope at all, -1 is passed through.
        int index = scopeModel.getScopes().indexOf(scope);
        if (index == -1 && scopeModel.size() > 0) {
            scopeField.getSelectionModel().setSelectedIndex(0, true);
        } else {
            scopeField.getSelectionModel().setSelectedIndex(index, true);
        }
        descriptionField.setText(description);
        // The selection must be set first, because findFreeName reads the selected scope to pick
        // the name.
        nameField.setText(findFreeName());
    }

    /**
     * Displays the dialog.
     * <p>
     * After the dialog is closed the user choice may be checked with {@link #isConfirmed()}.
     */
    public void show() {
        // Reset so that a value from an earlier display does not carry over.
        confirmed = null;
        // Turns a close without OK or Cancel into FALSE; OK and Cancel set the field before they
        // close the pane.
        window.addWindowPaneListener(new WindowPaneListener() {
            public void windowPaneClosing(WindowPaneEvent e) {
                if (confirmed == null) {
                    confirmed = Boolean.FALSE;
                }
            }
        });
        ApplicationInstance.getActive().getDefaultWindow().getContent().add(window);
        window.setVisible(true);
    }

    /**
     * Add a {@link WindowPaneListener} that will be called when the dialog is closed.
     *
     * @param l the listener to add
     */
    public void addCloseListener(WindowPaneListener l) {
        // Listeners are registered on the same pane, so they run whether OK, Cancel or the pane's
        // own close ends it.
        window.addWindowPaneListener(l);
    }

    /**
     * Prefers Default when it is free in the target scope, then the given name, then the given
     * name with the lowest free numeric suffix; for example, with Default, sales and sales1
     * present, the base sales yields sales2.
     */
    private String findFreeName() {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        // An unknown scope leaves this array empty, so every candidate counts as free.
        Configuration[] scopeConfig4Write = new Configuration[0];
        Configuration[] system = cm.getAll(1);
        Configuration[] user = cm.getAll(2);
        Configuration[] temp = cm.getAll(4);
        int index = scopeField.getSelectedIndex();
        // The selected scope takes precedence over the stored one, just as in the OK handler.
        int scope = this.scope;
        if (index > -1) {
            scope = ((Integer)scopeModel.getScopes().get(index)).intValue();
        }
        switch (scope) {
            case 1:
                scopeConfig4Write = system;
                break;
            case 2:
                scopeConfig4Write = user;
                break;
            case 4:
                scopeConfig4Write = temp;
                break;
        }
        String name = null;
        if (!nameExists(scopeConfig4Write, "Default")) {
            name = "Default";
        } else {
            name = this.name;
        }

        // Covers the case where this.name was chosen but is itself already taken.
        if (nameExists(scopeConfig4Write, name)) {
            name = null;
        }

        if (name == null) {
            name = this.name;
            int suffix = 0;
            // Suffixes start at 1 and replace each other rather than stacking: sales, sales1,
            // sales2.
            while (nameExists(scopeConfig4Write, name)) {
                suffix++;
                name = this.name + suffix;
            }
        }
        return name;
    }

    /**
     * Compares each config's name with String.equals, so the match is case-sensitive.
     */
    private boolean nameExists(Configuration[] configs, String name) {
        for (Configuration config : configs) {
            if (config.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the scope for the config
     *
     * @return the scope
     */
    public int getScope() {
        // Returns -1 after Cancel.
        return scope;
    }

    /**
     * Get the name for the config
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the description for the config
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check if the use has chosen a name or canceled the dialog.
     *
     * @return true if the user choose a name, false otherwise
     */
    public boolean isConfirmed() {
        // Null counts as not confirmed, so this returns false before and during display.
        return confirmed != null && confirmed.equals(Boolean.TRUE);
    }

    /**
     * Offers scopes 1, 2 and 4, in that order, but only those ConfigurationManager reports as
     * writable; a position in this list is the select field's index.
     */
    private class ScopeModel implements ListModel {

        private ArrayList scopes = new ArrayList();

        public ScopeModel() {
            if (ConfigurationManager.isWriteable(1)) {
                scopes.add(new Integer(1));
            }
            if (ConfigurationManager.isWriteable(2)) {
                scopes.add(new Integer(2));
            }
            if (ConfigurationManager.isWriteable(4)) {
                scopes.add(new Integer(4));
            }
        }

        /**
         * The scope list is filled once in the constructor and never changes, so no listeners are
         * kept.
         */
        @Override
        public void addListDataListener(ListDataListener l) {
            // not mutable
        }

        @Override
        public Object get(int index) {
            // The select field shows the translated label of the scope at that position.
            return getScopeLabel(((Integer)scopes.get(index)).intValue());
        }

        public ArrayList getScopes() {
            return scopes;
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            // not mutable
        }

        @Override
        public int size() {
            return scopes.size();
        }

        private String getScopeLabel(int scope) {
            switch (scope) {
                case 1:
                    return translator.getText("config_select.system");
                case 2:
                    return translator.getText("config_select.user");
                case 4:
                    return translator.getText("config_select.temp");
            }
            // Any other scope gets an empty label.
            return "";
        }
    }

}

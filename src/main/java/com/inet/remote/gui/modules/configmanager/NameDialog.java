package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.dialogs.MessageBox;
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
 * Dialog for entering the name and descriptions of new configurations as well as the saving scope.
 *
 */
public class NameDialog {

    private WindowPane window;

    private String description;

    private int scope;

    private MessageBundle messages;

    private String name;

    private SelectField scopeSelect;

    private ScopeModel scopeModel;

    private Boolean result = null;

    private TextField descriptionField;

    private TextField nameField;

    /**
     * Create a new instance with the given starting values
     *
     * @param name the idiginal name
     * @param description the original description
     * @param scope the orginal scope
     * @param messages the messages bundle for the dialog
     */
    public NameDialog(String name, String description, int scope, MessageBundle messages) {
        this.messages = messages;

        this.name = name == null ? "new" : name;
        this.description = description == null ? "" : description;
        this.scope = scope;
        this.window = new WindowPane(messages.getMsg("config_naming.dialogtitle"), new Extent(450), new Extent(270));
        this.window.setModal(true);

        buildLayout();
    }

    /**
     * Build the layout
     */
    private void buildLayout() {

        // main inset around dialog window
        Insets insets = new Insets(10);
        window.setInsets(insets);

        // main container
        Grid grid = new Grid(2);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));

        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan(2);

        Label message = new Label(messages.getMsg("config_naming.subtitle"));
        message.setLayoutData(layoutData);
        grid.add(message);

        // name and description
        grid.add(new Label(messages.getMsg("global.name")));
        nameField = new TextField();
        nameField.setWidth(new Extent(100, Extent.PERCENT));
        grid.add(nameField);

        grid.add(new Label(messages.getMsg("global.description")));
        descriptionField = new TextField();
        descriptionField.setWidth(new Extent(100, Extent.PERCENT));
        grid.add(descriptionField);

        // scope selector
        grid.add(new Label(messages.getMsg("global.scope")));
        scopeModel = new ScopeModel();
        scopeSelect = new SelectField(scopeModel);
        grid.add(scopeSelect);

        // buttons
        Row row = new Row();
        row.setAlignment(Alignment.ALIGN_RIGHT);
        row.setLayoutData(layoutData);
        row.setCellSpacing(new Extent(5));
        grid.add(row);

        Button okButton = new Button(messages.getMsg("global.ok"));
        okButton.addActionListener(new ActionListener() {
            /**
             * serialVersionUID
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                description = descriptionField.getText();
                name = nameField.getText();
                int selectedScopeIndex = scopeSelect.getSelectedIndex();
                if (selectedScopeIndex > -1) {
                    scope = scopeModel.getScopes().get(selectedScopeIndex);
                }
                if (!nameExists(ConfigurationManager.getInstance().getAll(scope), name)) {
                    result = Boolean.TRUE;
                    window.userClose();
                } else {
                    new MessageBox(messages.getMsg("config_select.error.nameExists.title"), messages.getMsg("config_select.error.nameExists.msg"),
                            2);
                }
            }
        });

        Button closeButton = new Button(messages.getMsg("global.cancel"));
        closeButton.addActionListener(new ActionListener() {
            /**
             * serialVersionUID
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent event) {
                result = Boolean.FALSE;
                description = null;
                name = null;
                scope = -1;
                window.userClose();
            }
        });

        // order the buttons depending on the client platform
        ContainerContext cc = (ContainerContext)ApplicationInstance.getActive().getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME);
        String navigatorPlatform = cc.getClientProperties().getString("navigatorPlatform");

        if (navigatorPlatform.toLowerCase().startsWith("win")) {
            row.add(okButton);
            row.add(closeButton);
        } else {
            row.add(closeButton);
            row.add(okButton);
        }

        window.add(grid);

        // initialize value
        int scopeIndex = scopeModel.getScopes().indexOf(scope);
        if (scopeIndex == -1 && scopeModel.size() > 0) {
            scopeSelect.getSelectionModel().setSelectedIndex(0, true);
        } else {
            scopeSelect.getSelectionModel().setSelectedIndex(scopeIndex, true);
        }

        // enter information
        descriptionField.setText(description);
        nameField.setText(findUniqueName());

    }

    /**
     * Show the dialog window. The dialog is closed either
     * by hitting Ok whereupon {@link #isConfirmed()}
     * will be set to true or by the Cancel button.
     */
    public void show() {

        // reset result before opening
        result = null;

        window.addWindowPaneListener(new WindowPaneListener() {
            /**
              * serialVersionUID
              */
            private static final long serialVersionUID = 1L;

            @Override
            public void windowPaneClosing(WindowPaneEvent event) {
                // if window is closing without user interaction set result to false
                if (result == null) {
                    result = Boolean.FALSE;
                }
            }
        });

        // display the dialog window
        ApplicationInstance.getActive().getDefaultWindow().getContent().add(window);
        window.setVisible(true);

    }

    /**
     * Add a listener to this dialog.
     * 
     * @param l the listener to add.
     */
    public void addWindowPaneListener(WindowPaneListener l) {
        window.addWindowPaneListener(l);
    }

    /**
     * Find Default or new1 for the name.
     * @return unique name
     */
    private String findUniqueName() {
        ConfigurationManager mgr = ConfigurationManager.getInstance();
        Configuration[] allSystem = mgr.getAll(1);
        Configuration[] allUser = mgr.getAll(2);
        Configuration[] allTemp = mgr.getAll(4);
        Configuration[] relevantExiting = null;
        String newName = null;

        Configuration[] empty = new Configuration[0];
        relevantExiting = empty;
        int scopeIndex = scopeSelect.getSelectedIndex();
        int csope = scope;
        if (scopeIndex > -1) {
            csope = scopeModel.getScopes().get(scopeIndex);
        }
        switch (csope) {
            case 1:
                relevantExiting = allSystem;
                break;
            case 2:
                relevantExiting = allUser;
                break;
            case 4:
                relevantExiting = allTemp;
                break;
            default:
                break;
        }
        if (!nameExists(relevantExiting, "Default")) {
            newName = "Default";
        } else {
            newName = name;
        }

        if (nameExists(relevantExiting, newName)) {
            newName = null;
        }

        if (newName == null) {
            newName = name;
            int max = 0;
            while (nameExists(relevantExiting, newName)) {
                newName = name + (++max);
            }
        }

        return newName;
    }

    /**
     * Find whether a given name already exists.
     * @param all all configurations of a scope
     * @param newName the new name
     * @return true if exists
     */
    private boolean nameExists(Configuration[] all, String newName) {
        for (Configuration cur : all) {
            if (cur.getName().equals(newName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selected scope. Returns -1 if the dialog was cancelled.
     * 
     * @return the scope.
     * 
     * @see Configuration
     */
    public int getScope() {
        return scope;
    }

    /**
     * The configuration name. Returns <code>null</code> if the dialog was cancelled.
     * 
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * The user entered configuration description.
     * 
     * @return the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check whether the user confirmed the dialog.
     * 
     * @return true if yes.
     */
    public boolean isConfirmed() {

        if (result != null && result.equals(Boolean.TRUE)) {
            return true;
        }

        return false;
    }

    /**
     * Basic data model for possible scopes containing systemwide, userwide, and volatile.
     */
    private class ScopeModel implements ListModel {

        /**
         * serialVersionUID
         */
        private static final long serialVersionUID = 1L;

        private ArrayList<Integer> scopes = new ArrayList<Integer>();

        /**
         * Create a new instance
         */
        public ScopeModel() {

            if (ConfigurationManager.isWriteable(1)) {
                scopes.add(1);
            }
            if (ConfigurationManager.isWriteable(2)) {
                scopes.add(2);
            }
            if (ConfigurationManager.isWriteable(4)) {
                scopes.add(4);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addListDataListener(ListDataListener listener) {
            // not supported
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object get(int index) {
            return getScopeName(scopes.get(index));
        }

        /**
         * Get the scope values of the model .
         * 
         * @return list of values.
         */
        public ArrayList<Integer> getScopes() {
            return scopes;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeListDataListener(ListDataListener listener) {
            // not supported
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size() {
            return scopes.size();
        }

        private String getScopeName(int scope) {
            switch (scope) {
                case 1:
                    return messages.getMsg("config_select.system");
                case 2:
                    return messages.getMsg("config_select.user");
                case 4:
                    return messages.getMsg("config_select.temp");
                default:
                    return "";
            }
        }

    }

}

/*
 * Shows a modal window for editing a grantee's name and one check box per Permission, then writes
 * the result back to a PermissionStore. The constructor records whether the key already has
 * permissions and builds the window through showWindow. Only then does it call loadPermissions,
 * which needs the name field and check boxes that showWindow creates. The OK button runs validate
 * and, when that returns null, save. save can rename the grantee by removing the old entry and
 * storing the map under the typed name.
 */
package com.inet.remote.gui.echo2;

import com.inet.lib.swing.control.Message;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionStore;

import echopointng.LabelEx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

/**
 * A DIalog to set systempermission.
 */
public class SystemPermissionDialog {
    private PermissionStore store;
    /**
     * The map the check boxes are loaded from and saved into. After loadPermissions it is the
     * stored map, the given default map or a new empty one, so it is not null.
     */
    private PermissionMap permissions;
    private Grantee key;
    private PermissionMap defaultPermissions = null;
    /**
     * Whether the store held permissions for key when the dialog was created; save uses it to
     * decide whether to remove the old entry.
     */
    private boolean exists;
    private TextComponent nameField;
    private MessageBundle resources;
    /**
     * Maps each Permission to its CheckBox; showWindow fills it, and loadPermissions and save
     * iterate over it.
     */
    private Map checkBoxes = new HashMap();
    private final boolean editable;

    /**
     * Constructor
     *
     * @param key the current key
     * @param store the parent permission store
     * @param defaultPermissions a permission map witch shall be used if key is not exists in store.
     * @param editable all fields are editable
     * @param listener the a WindowPaneListener
     */
    public SystemPermissionDialog(Grantee key, PermissionStore store, PermissionMap defaultPermissions, boolean editable, WindowPaneListener listener) {
        this.store = store;
        this.key = key;
        this.editable = editable;
        // Computed once before anything is shown; later changes to the store do not update it.
        exists = store.getPermissions(key) != null;
        this.defaultPermissions = defaultPermissions;
        resources = new MessageBundle(ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources");
        showWindow(resources.getText("SystemPermission.message"), key.getName(), listener);
        loadPermissions();
    }

    private void showWindow(String notice, String name, WindowPaneListener listener) {
        // The height grows by 30 pixels per permission on top of 200, so for example 5 permissions
        // give 350.
        final WindowPane frame = new WindowPane(resources.getText("SystemPermission.title"), new Extent(450), new Extent(200 + Permission.values().length * 30));
        frame.setModal(true);
        frame.setResizable(true);
        frame.setDefaultCloseOperation(WindowPane.DISPOSE_ON_CLOSE);
        frame.setInsets(new Insets(10));

        Grid grid = new Grid(1);
        grid.setInsets(new Insets(5));
        grid.setWidth(new Extent(100, Extent.PERCENT));
        grid.setHeight(new Extent(100, Extent.PERCENT));

        nameField = new TextField();
        if (name != null) {
            nameField.setText(name);
        }
        nameField.setWidth(new Extent(100, Extent.PERCENT));
        grid.add(nameField);

        LabelEx messageLabelEx = new LabelEx(notice);
        messageLabelEx.setIntepretNewlines(true);
        grid.add(messageLabelEx);

        grid.setInsets(new Insets(1));
        for (Permission permission : Permission.values()) {
            CheckBox checkBox = new CheckBox(resources.getText(permission.getLabelKey()));
            checkBoxes.put(permission, checkBox);
            grid.add(checkBox);
            // In a read-only dialog only unrestricted permissions stay enabled; in an editable one
            // every box keeps its default enabled state.
            if (!editable) {
                checkBox.setEnabled(!permission.isRestricted());
            }
        }

        // some buttons to choose
        Row buttonRow = new Row();
        buttonRow.setAlignment(Alignment.ALIGN_CENTER);
        buttonRow.setCellSpacing(new Extent(5));
        grid.add(buttonRow);

        final Button okButton = new Button(resources.getText("gui.label.ok"));
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Passing true means an empty name never blocks saving.
                Message message = validate(true);
                if (message != null) {
                    // On a name clash the dialog stays open and a separate OK-only message window
                    // is shown over it.
                    new MessageDialog(resources.getText("gui.label.error"), message.getMessage(), 0, null);
                } else {
                    save();
                    frame.userClose();
                }
            }
        });

        Button cancelButton = new Button(resources.getText("gui.label.cancel"));
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                frame.userClose();
            }
        });

        ClientProperties properties = ((ContainerContext) ApplicationInstance.getActive().getContextProperty(ContainerContext.CONTEXT_PROPERTY_NAME)).getClientProperties();
        // Windows clients get OK before Cancel, and all other platforms get Cancel before OK; the
        // platform string is compared in lower case.
        if (properties.getString("navigatorPlatform").toLowerCase().startsWith("win")) {
            buttonRow.add(okButton);
            buttonRow.add(cancelButton);
        } else {
            buttonRow.add(cancelButton);
            buttonRow.add(okButton);
        }

        frame.add(grid);

        if (listener != null) {
            frame.addWindowPaneListener(listener);
        }
        ApplicationInstance applicationInstance = ApplicationInstance.getActive();
        // Adding the window to the default window's content is what displays it; focus then goes
        // to the name field.
        applicationInstance.getDefaultWindow().getContent().add(frame);
        applicationInstance.setFocusedComponent(nameField);
        frame.setVisible(true);
    }

    private void loadPermissions() {

        // Falls back first to the given defaults, then to an empty map. The defaults map is used
        // as is, not copied, so save writes into that same object.
        permissions = store.getPermissions(key);
        if (permissions == null) {
            if (defaultPermissions != null) {
                permissions = defaultPermissions;
            } else {
                permissions = new PermissionMap();
            }
        }
        // Replaces the text showWindow set with the key's name.
        nameField.setText(key.getName());
        for (Iterator i = checkBoxes.keySet().iterator(); i.hasNext();) {
            Permission permission = (Permission) i.next();
            ((CheckBox) checkBoxes.get(permission)).setSelected(permissions.getPermission(permission));
        }

    }

    /**
     * Validate the form
     *
     * @param allowEmpty whether the name can be empty; an empty name is always accepted
     * @return a error message or null if the form is ok
     */
    public Message validate(boolean allowEmpty) {

        String name = nameField.getText().trim();
        if (name.equalsIgnoreCase("")) { //$NON-NLS-1$
            if (allowEmpty) {
                return null;
            }
        } else {
            // A name equal to the current one ignoring case skips the clash check, so renaming
            // alice to Alice is accepted. Any other name is refused if the store already holds a
            // grantee of the same type under it.
            if (!key.getName().equalsIgnoreCase(name)) {
                int count = 0;
                if (store.contains(new Grantee(nameField.getText(), key.getType()))) {
                    return new Message(1, resources.getText("Permission.UserRoleExists"));
                }
            }
        }
        return null;
    }

    public void save() {
        // Each box is written into the map as the string true or false.
        for (Iterator i = checkBoxes.keySet().iterator(); i.hasNext();) {
            Permission permission = (Permission) i.next();
            CheckBox checkBox = (CheckBox) checkBoxes.get(permission);
            permissions.setPermission(permission, Boolean.valueOf(((CheckBox) checkBoxes.get(permission)).isSelected()).toString());
        }
        // Removing the old entry first means a rename leaves nothing under the previous name; for
        // a grantee that did not exist, nothing is removed.
        if (isExisting() && store.contains(key)) {
            store.remove(key);
        }
        // The entry is stored under the typed name with the original grantee type, so an unchanged
        // name simply replaces the entry.
        store.setPermissions(new Grantee(nameField.getText(), key.getType()), permissions);
    }

    private boolean isExisting() {
        return exists;
    }

}

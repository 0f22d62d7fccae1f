/*
 * Edits one grantee, a user or role, through a name field and one control per Permission value on
 * a scrolled tab. At construction the UI is built first, then the controls are filled from the
 * store's map for the grantee, else from initialPermissions, else from an empty map. Name edits
 * lead to verify, which enables or disables committing through a COMMIT property change and
 * reports a name already in the store. commit writes every control value into the map and stores
 * it under the trimmed name, removing the old entry first when the grantee existed.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.gui.swing.ConfigField;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionStore;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel to edit the name and the permissions of a user or role.
 */
public class PermissionEditPanel extends ControlPanel {

    private JLabel nameLabel;

    private JTextField nameField = new JTextField();

    private JTabbedPane tabs = new JTabbedPane();

    /**
     * Maps each Permission to the ConfigField that shows it. Raw types are used, so every read
     * casts both keys and values. Display order comes from Permission.values(), not from this map.
     */
    private HashMap controlsByPermission = new HashMap<>();

    private PermissionStore store;

    /**
     * The map written by commit. It may be the initialPermissions object itself, because
     * loadPermissions assigns it without copying, so commit then writes into the caller's map.
     */
    private PermissionMap permissions;

    /**
     * Replaced by a Grantee with the trimmed name in commit and set to null on rollback, so
     * getPrincipal reflects the outcome.
     */
    private Grantee principal;

    private PermissionMap initialPermissions = null;

    private boolean existing;

    private JLabel descriptionLabel = new JLabel(Localizer.translate("Permission.nameDesc"));

    private boolean editable = false;

    protected PermissionEditPanel(Grantee principal, PermissionStore store, PermissionMap initialPermissions, boolean editable) {
        super(Localizer.translate(""));
        this.store = store;
        this.principal = principal;
        // Fixed at construction; commit removes the old entry only when the grantee had
        // permissions at this point and is still in the store.
        this.existing = (store.getPermissions(principal) != null);
        this.editable = editable;
        this.initialPermissions = initialPermissions;
        buildUi();
        loadPermissions();
    }

    private void buildUi() {
        // Any type other than TYPE.USER is labelled as a role.
        if (principal.getType() == Grantee.TYPE.USER) {
            nameLabel = new JLabel(Localizer.translate("Permission.username"));
        } else {
            nameLabel = new JLabel(Localizer.translate("Permission.rolename"));
        }
        setLayout(new BorderLayout());
        JPanel names = new JPanel();
        names.setLayout(new GridBagLayout());

        names.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets(10, 10, 5, 5), 0, 0));
        names.add(nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                    new Insets(10, 0, 5, 10), 0, 0));
        names.add(descriptionLabel, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets(5, 10, 15, 10), 0, 0));
        add(names, BorderLayout.NORTH);

        JPanel groups = new JPanel();
        JScrollPane scroller = new JScrollPane(groups);
        tabs.addTab(Localizer.translate("Permission.remotemodule"), scroller);

        tabs.setBorder(new EmptyBorder(10, 10, 10, 10));
        groups.setBorder(new EmptyBorder(10, 10, 10, 10));
        groups.setLayout(new BoxLayout(groups, BoxLayout.Y_AXIS));
        Permission[] allPermissions = Permission.values();
        // One control per Permission value, added in enum order.
        for (int i = 0; i < allPermissions.length; i++) {
            Permission p = allPermissions[i];
            ConfigField field = ConfigField.create(p);
            controlsByPermission.put(p, field);
            JComponent component = field.getComponent();
            // when not editable, locked permissions are disabled
            if (!editable) {
                // When editable, the enabled state is left as ConfigField.create made it, whether
                // the permission is locked or not.
                component.setEnabled(!p.isLocked());
            }
            groups.add(component);
        }
        // Insertions and removals each call requestVerify, so the name is checked while typing;
        // changedUpdate reports only attribute changes and is ignored.
        nameField.getDocument().addDocumentListener(new DocumentListener() {

            public void changedUpdate(DocumentEvent e) {
                // not important to handle this event

            }

            public void insertUpdate(DocumentEvent e) {
                requestVerify();

            }

            public void removeUpdate(DocumentEvent e) {
                requestVerify();

            }

        });
        add(tabs, BorderLayout.CENTER);

    }

    private void loadPermissions() {
        // A stored map takes precedence, and initialPermissions is used only for a grantee with
        // nothing stored.
        permissions = store.getPermissions(principal);
        if (permissions == null) {
            if (initialPermissions != null) {
                //new permissions, so take optional given initial permissions
                permissions = initialPermissions;
            } else {
                //new permissions, so create an empty map
                permissions = new PermissionMap();
            }
        }
        nameField.setText(principal.getName());
        // Each permission's value from the map is pushed into its control, replacing whatever the
        // control held.
        for (Permission permission : (Set<Permission>)controlsByPermission.keySet()) {
            ConfigField field = (ConfigField)controlsByPermission.get(permission);
            field.setValue(permissions.getPermission(permission));
        }
    }

    public Message verify(boolean verify) {

        // A blank or whitespace-only name disables committing without returning a message.
        String name = nameField.getText().trim();
        if (name.equalsIgnoreCase("")) {
            firePropertyChange("COMMIT", null, "DISABLE");
            return null;
        }
        // The comparison ignores case, so renaming "Bob" to "bob" skips the store lookup and
        // enables committing. Any other name enables it only if the store holds no grantee of that
        // name and the same type.
        if (!principal.getName().equalsIgnoreCase(name)) {
            int idx = 0;
            // The existence check and the comparison above both use the trimmed name.
            if (store.contains(new Grantee(name, principal.getType()))) {
                Message msg = new Message(1, Localizer.translate("Permission.UserRoleExists"));
                firePropertyChange("COMMIT", null, "DISABLE");
                return msg;
            } else {
                firePropertyChange("COMMIT", null, "ENABLE");
                return null;
            }
        } else {
            firePropertyChange("COMMIT", null, "ENABLE");
            return null;
        }
    }

    public void commit() {
        // Every control value is stored in its toString form.
        for (Permission permission : (Set<Permission>)controlsByPermission.keySet()) {

            ConfigField component = (ConfigField)controlsByPermission.get(permission);
            permissions.setPermission(permission, ((ConfigField)controlsByPermission.get(permission)).getValue().toString());
        }

        // The old entry is removed before the new one is written, so a rename leaves nothing under
        // the old name.
        if (isExisting() && store.contains(principal)) {
            store.remove(principal);
        }
        // Both the principal and the stored key use the trimmed name, matching the name that
        // verify checked.
        principal = new Grantee(nameField.getText().trim(), principal.getType());
        store.setPermissions(new Grantee(nameField.getText().trim(), principal.getType()), permissions);
    }

    public Grantee getPrincipal() {
        return principal;
    }

    @Override
    public void rollback() {
        super.rollback();
        // After rollback, getPrincipal returns null.
        principal = null;
    }

    private boolean isExisting() {
        return existing;
    }

    @Override
    public int getButtons() {
        return 3;
    }
}

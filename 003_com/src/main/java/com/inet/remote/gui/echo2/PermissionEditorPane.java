/*
 * Builds an Echo2 pane for editing a system-wide permission table. A row of six icon buttons sits
 * above a bordered wrapper that holds a permission tree, and both work on the one PermissionTable
 * kept in the permissions field. setValue parses XML into that table and hands it to the tree, and
 * getValue turns it back into XML. The button listeners read the tree's current selection to add,
 * duplicate, edit or delete principals, or to reset a permission to its default. After each change
 * the pane fires the SystemPermissionChangeEvent property change, refreshes the tree, clears the
 * selection and recomputes which buttons are enabled.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.remote.gui.modules.configmanager.ConfigValidator;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionTable;
import com.inet.report.permissions.Principal2;
import com.inet.report.permissions.Principal2.PrincipalType;
import com.inet.report.permissions.SystemPermissionsXml;

import echopointng.tree.TreeNode;
import echopointng.tree.TreeSelectionEvent;
import echopointng.tree.TreeSelectionListener;

import java.util.HashSet;
import java.util.Set;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Pane that combines a permission tree and buttons to add, edit or delete
 * permissions.
 * <p>
 * Tree node types: 2 = users, 3 = user, 4 = roles, 5 = role, 8 = permission.
 * View modes: 0 = by role and user, 1 = by permission.
 */
public class PermissionEditorPane extends Grid {
    /** Important for serializable classes. */
    private static final long         serialVersionUID = 1L;

    /**
     * Tree that shows the permissions table; its selected node and view mode decide what every
     * button listener acts on.
     */
    private PermissionTree            tree;

    /**
     * Single handler registered on the tree in the constructor so that each selection change
     * recomputes the button states.
     */
    private TreeEventHandler          treeListener     = new TreeEventHandler();

    /** All system wide permissions. */
    private PermissionTable           permissions      = new PermissionTable();

    /**
     * Property name passed to firePropertyChange whenever the table changes through this pane;
     * listeners outside the pane react to this name.
     */
    private final static String       EVENT_GLOBAL     = "SystemPermissionChangeEvent"; //$NON-NLS-1$

    /**
     * Translations used for tooltips and for the default names of new users and roles; they are
     * also passed on to the tree and to each dialog.
     */
    private MessageBundle             messages;

    /**
     * Only its isEnforced flag is read, and that flag is handed to every PermissionDialog this
     * pane opens.
     */
    private final ConfigValidator     configManager;

    /** Button that switches the view between two different tree styles. */
    private Button                    switchViewButton;

    /** Button that allows you to add a new user. */
    private Button                    addUserButton;

    /** Button that allows you to add a new role. */
    private Button                    addRoleButton;

    /** Button that allows you to duplicate a user or role. */
    private Button                    duplicateButton;

    /** Button that deletes a user, role or permission. */
    private Button                    deleteButton;

    /** Button that allows you to edit an existing role, user or permission. */
    private Button                    editButton;

    /**
     * Action listener that switches the view between two different tree styles.
     */
    private ActionListener            switchViewListener = new ActionListener() {
                                                             // Anonymous listeners are fields of a serializable
                                                             // component, so each declares its own serial
                                                             // version.
                                                             private static final long serialVersionUID = 1L;

                                                             @Override
                                                             public void actionPerformed(ActionEvent event) {
                                                                 // Toggles between mode 1 and mode 0; any mode other
                                                                 // than 1 is treated as 0, so the next view becomes
                                                                 // 1.
                                                                 if (tree.getViewMode() == 1) {
                                                                     tree.setViewMode(0);
                                                                 } else {
                                                                     tree.setViewMode(1);
                                                                 }
                                                             }
                                                         };

    /** Action listener that allows you to add a new user. */
    private ActionListener            addUserListener  = new ActionListener() {
                                                           private static final long serialVersionUID = 1L;

                                                           @Override
                                                           public void actionPerformed(ActionEvent event) {
                                                               // The localized placeholder name may already be
                                                               // taken, so openPermissionDialog with edit false
                                                               // passes it through makeUniqueName before the dialog
                                                               // opens.
                                                               openPermissionDialog(new Principal2(
                                                                       messages.getMsg("Permission.newuser"), PrincipalType.USER), //$NON-NLS-1$
                                                                       false, null, null);
                                                           }
                                                       };

    /** Action listener that allows you to add a new role. */
    private ActionListener            addRoleListener  = new ActionListener() {
                                                           private static final long serialVersionUID = 1L;

                                                           @Override
                                                           public void actionPerformed(ActionEvent event) {
                                                               // Works like the add-user listener but creates a
                                                               // ROLE principal, so a role and a user may share the
                                                               // same placeholder name without clashing.
                                                               openPermissionDialog(new Principal2(
                                                                       messages.getMsg("Permission.newrole"), PrincipalType.ROLE), //$NON-NLS-1$
                                                                       false, null, null);
                                                           }
                                                       };

    /**
     * Action listener that allows you to duplicate a user or role.
     *
     */
    private ActionListener            duplicateListener  = new ActionListener() {
                                                             private static final long serialVersionUID = 1L;

                                                             @Override
                                                             public void actionPerformed(ActionEvent event) {
                                                                 // Only user (3) and role (5) nodes can be
                                                                 // duplicated; the button's enabled state follows the
                                                                 // same rule, and any other selection is ignored.
                                                                 PermissionTreeNode selected = tree.getSelectedNode();
                                                                 if (selected != null && (selected.getType() == 5 || selected.getType() == 3)) {
                                                                     Principal2.PrincipalType type = Principal2.PrincipalType.ROLE;
                                                                     if (selected.getType() == 3) {
                                                                         type = Principal2.PrincipalType.USER;
                                                                     }
                                                                     // The principal is rebuilt from the node's display
                                                                     // text and type, so this relies on the node text
                                                                     // matching the principal name stored in the table.
                                                                     Principal2 principal = new Principal2(selected.toString(), type);
                                                                     // The source's permissions are copied into a map
                                                                     // before renaming, because the new unique name has
                                                                     // no entries in the table yet.
                                                                     PermissionMap map = new PermissionMap(permissions.getPermissions(principal));
                                                                     principal = makeUniqueName(principal);
                                                                     // edit is true so the name already made unique is
                                                                     // not changed a second time, and the copied map
                                                                     // seeds the dialog with the source's settings.
                                                                     openPermissionDialog(principal, true, map, null);
                                                                 }
                                                             }
                                                         };

    /** Action listener that deletes a user, role or permission. */
    private ActionListener            deleteListener   = new ActionListener() {

                                                           private static final long serialVersionUID = 1L;

                                                           @Override
                                                           public void actionPerformed(ActionEvent event) {
                                                               // Deletion means two different things: in view mode
                                                               // 1 it resets one permission to its default for the
                                                               // affected principals, and in mode 0 it removes a
                                                               // whole user or role.
                                                               PermissionTreeNode selected = tree.getSelectedNode();
                                                               if (selected != null) {
                                                                   if (tree.getViewMode() == 1) {
                                                                       // null is the starting value, so the result stays
                                                                       // null unless a permission node (type 8) lies on the
                                                                       // path to the selection.
                                                                       PermissionDefinition def = findPermissionDefinition(selected, null);
                                                                       Set<Principal2> principals = new HashSet<>();
                                                                       if (def != null) {
                                                                           // Which principals are reset depends on the selected
                                                                           // node: one user or role, all users, all roles, or
                                                                           // every principal when the permission node itself is
                                                                           // selected.
                                                                           principals = collectPrincipals(selected);
                                                                           applyPermissionDefaults(principals, def);
                                                                           boolean user = false;
                                                                           boolean role = false;
                                                                           // Only the tree branches whose principals actually
                                                                           // changed are refreshed; an empty set refreshes
                                                                           // neither.
                                                                           for (Principal2 p : principals) {
                                                                               if (p.getType() == Principal2.PrincipalType.USER) {
                                                                                   user = true;
                                                                               } else if (p.getType() == Principal2.PrincipalType.ROLE) {
                                                                                   role = true;
                                                                               }
                                                                           }
                                                                           if (user) {
                                                                               tree.refreshUsers();
                                                                           }
                                                                           if (role) {
                                                                               tree.refreshRoles();
                                                                           }
                                                                       }
                                                                   } else {
                                                                       // When a child of a principal is selected, the
                                                                       // deletion moves up to its parent user or role;
                                                                       // getSelectedPrincipalNode checks only one level up.
                                                                       if (selected.getType() != 3 && selected.getType() != 5) {
                                                                           selected = getSelectedPrincipalNode();
                                                                       }
                                                                       // If no user or role is found, the listener returns
                                                                       // before firing the change event or clearing the
                                                                       // selection.
                                                                       if (selected == null) {
                                                                           return;
                                                                       }
                                                                       Principal2 principal;
                                                                       if (selected.getType() == 5) {
                                                                           principal = new Principal2(selected.toString(), PrincipalType.ROLE);
                                                                       } else {
                                                                           principal = new Principal2(selected.toString(), PrincipalType.USER);
                                                                       }
                                                                       // Removes the principal together with all its
                                                                       // permissions from the shared table that the tree
                                                                       // displays.
                                                                       permissions.removePrincipal(principal);

                                                                       if (principal.getType() == PrincipalType.USER) {
                                                                           tree.refreshUsers();
                                                                       } else {
                                                                           tree.refreshRoles();
                                                                       }
                                                                   }
                                                                   // Reached in both view modes, including mode 1 when
                                                                   // no permission definition was found. The event
                                                                   // fires, the selection is cleared, and the buttons
                                                                   // fall back to the no-selection state.
                                                                   firePermissionChange(EVENT_GLOBAL);
                                                                   tree.setSelectionPath(null);
                                                                   updateButtonStates();
                                                               }
                                                           }

                                                           // Walks the node's path from its first element to
                                                           // its last and keeps the last permission node (type
                                                           // 8) it meets, so the deepest permission on the path
                                                           // wins. If none is found, the def argument is
                                                           // returned unchanged.
                                                           private PermissionDefinition findPermissionDefinition(PermissionTreeNode node, PermissionDefinition def) {
                                                               TreeNode[] path = node.getPath();

                                                               for (int i = 0; i < path.length; i++) {
                                                                   TreeNode treeNode = path[i];
                                                                   if (treeNode instanceof PermissionTreeNode) {
                                                                       PermissionTreeNode ptreeNode = (PermissionTreeNode)treeNode;
                                                                       if (ptreeNode.getType() == 8) {
                                                                           def = (PermissionDefinition)ptreeNode.getUserObject();
                                                                       }
                                                                   }
                                                               }
                                                               return def;
                                                           }
                                                       };

    /** Action listener that allows you to edit an existing role, user or permission. */
    private ActionListener            editListener     = new ActionListener() {
                                                           private static final long serialVersionUID = 1L;

                                                           @Override
                                                           public void actionPerformed(ActionEvent event) {
                                                               // Editing needs a user or role: either the selected
                                                               // node itself or, in view mode 0, its direct parent.
                                                               // Otherwise nothing happens.
                                                               PermissionTreeNode selected = getSelectedPrincipalNode();
                                                               if (selected == null) {
                                                                   return;
                                                               }
                                                               PermissionGroup group = null;
                                                               // The dialog is opened on the permission group
                                                               // nearest the selection, found either on the
                                                               // selected node or on one of its ancestors.
                                                               PermissionTreeNode selectedNode = tree.getSelectedNode();
                                                               if (selectedNode != null) {
                                                                   if (selectedNode.getUserObject() instanceof PermissionGroup) {
                                                                       group = (PermissionGroup)selectedNode.getUserObject();
                                                                   } else {
                                                                       // Climbs one parent at a time and stops at the first
                                                                       // PermissionGroup, at a parent that is not a
                                                                       // PermissionTreeNode, or at the root. If the climb
                                                                       // stops without a match, group stays null.
                                                                       for (;;) {
                                                                           if (selectedNode.getParent() != null) {
                                                                               TreeNode parentNode = selectedNode.getParent();
                                                                               if (parentNode instanceof PermissionTreeNode) {
                                                                                   selectedNode = (PermissionTreeNode)parentNode;
                                                                               } else {
                                                                                   break;
                                                                               }
                                                                           } else {
                                                                               break;
                                                                           }
                                                                           // The check comes after the move to the parent, so
                                                                           // the starting node was already tested by the branch
                                                                           // above and is not tested twice.
                                                                           if (selectedNode.getUserObject() instanceof PermissionGroup) {
                                                                               group = (PermissionGroup)selectedNode.getUserObject();
                                                                               break;
                                                                           }
                                                                       }
                                                                   }
                                                               }
                                                               Principal2 principal;
                                                               // Any node other than a user (3) counts as a role
                                                               // here, since getSelectedPrincipalNode only returns
                                                               // type 3 or type 5 nodes.
                                                               if (selected.getType() == 3) {
                                                                   principal = new Principal2(selected.toString(), PrincipalType.USER);
                                                               } else {
                                                                   principal = new Principal2(selected.toString(), PrincipalType.ROLE);
                                                               }
                                                               // edit is true so the existing name is kept, and the
                                                               // null map makes the dialog work on the principal's
                                                               // current entries in the table.
                                                               openPermissionDialog(principal, true, null, group);
                                                           }
                                                       };

    /** The grid that wraps the permission tree pane. */
    private Grid                      treeWrapper;

    /**
     * Create a new pane.
     *
     * @param messages Translations to get the texts for the GUI
     * @param configManager the manager of the configuration
     */
    public PermissionEditorPane(MessageBundle messages, ConfigValidator configManager) {
        // Two columns. The button row and the tree wrapper each span both columns, so each fills
        // one row of the grid.
        super(2);
        this.configManager = configManager;
        setWidth(new Extent(100, Extent.PERCENT));
        // Row index 1 is the second row, the one that holds treeWrapper, so the tree area gets a
        // fixed height of 300 pixels.
        setRowHeight(1, new Extent(300, Extent.PX));
        this.messages = messages;

        // ------- Tree

        tree = new PermissionTree(messages);
        // Render ids give the client stable element ids; this pane, the tree and its wrapper each
        // get one.
        tree.setRenderId("systemPermissionTree"); //$NON-NLS-1$

        // -------- Buttons

        switchViewButton = new Button(CategorySelectPane.createIconReference("switch_view_16.png")); //$NON-NLS-1$
        // Every button gets a separate disabled icon, because updateButtonStates often switches
        // buttons off depending on the selection.
        switchViewButton.setDisabledIcon(CategorySelectPane.createIconReference("switch_view_16_disabled.png")); //$NON-NLS-1$
        switchViewButton.setToolTipText(messages.getMsg("Permission.switchview")); //$NON-NLS-1$
        switchViewButton.addActionListener(switchViewListener);

        addUserButton = new Button(CategorySelectPane.createIconReference("user_add_16.gif")); //$NON-NLS-1$
        addUserButton.setDisabledIcon(CategorySelectPane.createIconReference("user_add_16_disabled.gif")); //$NON-NLS-1$
        addUserButton.setToolTipText(messages.getMsg("Permission.adduser")); //$NON-NLS-1$
        addUserButton.addActionListener(addUserListener);

        addRoleButton = new Button(CategorySelectPane.createIconReference("usergroup_add_16.png")); //$NON-NLS-1$
        addRoleButton.setDisabledIcon(CategorySelectPane.createIconReference("usergroup_add_16_disabled.gif")); //$NON-NLS-1$
        addRoleButton.setToolTipText(messages.getMsg("Permission.addrole")); //$NON-NLS-1$
        addRoleButton.addActionListener(addRoleListener);

        editButton = new Button(CategorySelectPane.createIconReference("edit_16.gif")); //$NON-NLS-1$
        editButton.setDisabledIcon(CategorySelectPane.createIconReference("edit_16_disabled.gif")); //$NON-NLS-1$
        editButton.setToolTipText(messages.getMsg("Permission.edit")); //$NON-NLS-1$
        editButton.addActionListener(editListener);

        duplicateButton = new Button(CategorySelectPane.createIconReference("duplicate_16.png")); //$NON-NLS-1$
        duplicateButton.setDisabledIcon(CategorySelectPane.createIconReference("duplicate_16_disabled.gif")); //$NON-NLS-1$
        duplicateButton.setToolTipText(messages.getMsg("Permission.duplicate")); //$NON-NLS-1$
        duplicateButton.addActionListener(duplicateListener);

        deleteButton = new Button(CategorySelectPane.createIconReference("delete_16.png")); //$NON-NLS-1$
        deleteButton.setDisabledIcon(CategorySelectPane.createIconReference("delete_16_disabled.gif")); //$NON-NLS-1$
        deleteButton.setToolTipText(messages.getMsg("Permission.remove")); //$NON-NLS-1$
        deleteButton.addActionListener(deleteListener);

        // Spanning both columns puts the whole button row on the first grid row, above the tree.
        GridLayoutData layout1 = new GridLayoutData();
        layout1.setColumnSpan(2);

        Row buttonsRow = new Row();
        buttonsRow.setLayoutData(layout1);
        buttonsRow.add(switchViewButton);
        buttonsRow.add(addUserButton);
        buttonsRow.add(addRoleButton);
        buttonsRow.add(editButton);
        buttonsRow.add(duplicateButton);
        buttonsRow.add(deleteButton);

        add(buttonsRow);

        // Runs before any selection exists and while permissions is still the empty table from its
        // field initializer, so only the two add buttons start enabled, and only if the pane
        // itself is enabled.
        updateButtonStates();
        tree.addTreeSelectionListener(treeListener);

        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        tree.setLayoutData(layout);

        // The tree gets the same table object the listeners change, so a refresh of the tree shows
        // their edits. setValue must hand over any new table in the same way.
        tree.setPermissionSet(permissions);
        tree.setWidth(new Extent(100, Extent.PERCENT));
        tree.setHeight(new Extent(100, Extent.PERCENT));
        // A 5-pixel bottom outset keeps the tree clear of the wrapper's lower border.
        tree.setOutsets(new Insets(0, 0, 0, 5));

        treeWrapper = new Grid(1);
        GridLayoutData layout2 = new GridLayoutData();
        layout2.setColumnSpan(2);
        layout2.setAlignment(new Alignment(Alignment.LEFT, Alignment.TOP));
        treeWrapper.setLayoutData(layout2);

        treeWrapper.setWidth(new Extent(100, Extent.PERCENT));
        treeWrapper.setHeight(new Extent(100, Extent.PERCENT));
        // The border belongs to the wrapper, not the tree; setEnabled swaps the wrapper's style
        // name to show the enabled or disabled look.
        treeWrapper.setBorder(new Border(1, Color.DARKGRAY, Border.STYLE_SOLID));
        treeWrapper.add(tree);
        treeWrapper.setRenderId("treeWrapper");

        setRenderId("systemPermissionPane"); //$NON-NLS-1$
        add(treeWrapper);

    }

    /**
     * Update the settings for all principals.
     *
     * @param principals set of principals that have permissions
     * @param def permission definition
     */
    private void applyPermissionDefaults(Set<Principal2> principals, PermissionDefinition def) {
        // Each principal's entry for this permission is overwritten with the definition's default
        // value in its string form, whether or not the principal had set it before.
        for (Principal2 p : principals) {
            permissions.setValue(p, def, def.getDefaultValue().toString());
        }
    }

    /**
     * Collect all principals belonging to the selected node.
     *
     * @param selectedNode currently selected node
     * @return the principals
     */
    private Set<Principal2> collectPrincipals(PermissionTreeNode selectedNode) {
        // Node types other than 2, 3, 4, 5 and 8 leave this empty set in place, so resetting such
        // a node changes nothing.
        Set<Principal2> principals = new HashSet<>();
        if (selectedNode.getType() == 3) {
            principals.add(new Principal2(selectedNode.toString(), PrincipalType.USER));
        } else if (selectedNode.getType() == 5) {
            principals.add(new Principal2(selectedNode.toString(), PrincipalType.ROLE));
        } else if (selectedNode.getType() == 2) {
            // For the users and roles branch nodes, the table's own set for that type is returned;
            // it is not built here.
            principals = permissions.getPrincipalsByType(PrincipalType.USER);
        } else if (selectedNode.getType() == 4) {
            principals = permissions.getPrincipalsByType(PrincipalType.ROLE);
        } else if (selectedNode.getType() == 8) {
            principals = permissions.getPrincipals();
        }
        return principals;
    }

    /**
     * Get the selected principal for the permission map.
     *
     * @return the element of the tree that represents a principal
     */
    private PermissionTreeNode getSelectedPrincipalNode() {
        PermissionTreeNode selected = tree.getSelectedNode();
        if (selected != null) {
            // A user or role node is returned as is, in either view mode.
            if (selected.getType() == 5 || selected.getType() == 3) {
                return selected;
            }
            // In view mode 0 a principal's permission entries are its children, so a principal is
            // looked for one level up. In mode 1 a child selection never yields a principal.
            if (tree.getViewMode() == 0) {
                // The parent is cast without a type check, so in mode 0 every non-principal node
                // that can be selected is expected to have a PermissionTreeNode parent.
                PermissionTreeNode parent = (PermissionTreeNode)selected.getParent();
                if (parent.getType() == 5 || parent.getType() == 3) {
                    return parent;
                }
            }
        }
        return null;
    }

    /**
     * Let all listener now that the the global permission set has changed.
     *
     * @param name PropertyChangedEvent
     */
    private void firePermissionChange(String name) {
        // The old and new values are fixed constants and say nothing about the change; listeners
        // must react to the event name alone.
        firePropertyChange(name, Boolean.FALSE, Boolean.TRUE);
    }

    /**
     * Open a dialog to edit permissions/a group.
     *
     * @param n all permissions of the current group
     * @param edit <code>true</code> if an existing group should be edited and
     *            <code>false</code> if a new one should be created for the
     *            given variable n
     * @param pMap map of all permissions for principals
     * @param group permission group
     */
    private void openPermissionDialog(Principal2 n, final boolean edit, PermissionMap pMap, PermissionGroup group) {
        // For a new principal the name is made unique; for an edit or duplicate it is kept,
        // because the caller already chose it.
        final Principal2 p;
        if (edit) {
            p = n;
        } else {
            p = makeUniqueName(n);
        }
        // The dialog gets the shared table, so it works on the same object that this pane later
        // returns as XML.
        new PermissionDialog(messages, p, permissions, pMap, group, configManager.isEnforced(), new WindowPaneListener() {

            /**
             * Important for serializable classes.
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void windowPaneClosing(WindowPaneEvent event) {
                // Runs whenever the dialog window closes, however it was closed. The change event
                // fires and both branches refresh without checking whether anything was actually
                // changed.
                firePermissionChange(EVENT_GLOBAL);

                tree.refreshUsers();
                tree.refreshRoles();
                // The old selection may point at nodes that the refresh replaced, so it is dropped
                // and the buttons are recomputed for no selection.
                tree.setSelectionPath(null);
                updateButtonStates();
            }
        });
    }

    /**
     * @param n Principal that is a copy in source
     *
     * @return a principal with a unique, new name that is used to avoid name collisions
     */
    private Principal2 makeUniqueName(Principal2 n) {
        // The counter grows only inside the loop, so the first candidate with a suffix is " (1)".
        int i = 1;
        {
            Principal2 p = n;
            // A null permission map means the table has no principal with that name and type. For
            // example, if "New User" and "New User (1)" exist, the loop tries "(1)" and then "(2)"
            // and returns "New User (2)".
            while (permissions.getPermissions(p) != null) {
                // The suffix is always added to the original name, never to an earlier candidate,
                // so names like "X (1) (2)" do not appear. An unused name comes back unchanged.
                p = new Principal2(n.getName() + " (" + i + ")", n.getType());//$NON-NLS-1$ //$NON-NLS-2$
                i++;
            }
            n = p;
        }
        return n;
    }

    /**
     * Sets the new system permissions.
     *
     * @param xmlSettings The permissions
     */
    public void setValue(String xmlSettings) {
        // If parsing returns null, an empty table is used, so the pane never holds a null table.
        PermissionTable result = SystemPermissionsXml.parse(xmlSettings);
        if (result == null) {
            result = new PermissionTable();
        }
        // The field and the tree are both pointed at the new table, so later edits and getValue
        // work on the parsed data and not on the previous table.
        this.permissions = result;
        tree.setPermissionSet(result);
    }

    /**
     * Get the current value.
     *
     * @return the current permissions
     */
    public String getValue() {
        // Turns whatever the table holds right now into XML, including changes from dialogs and
        // deletions that were never saved elsewhere.
        return SystemPermissionsXml.toXml(permissions);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
        // Only the wrapper's style changes here; the tree itself is switched on or off by the call
        // above.
        treeWrapper.setStyleName(enabled ? "pane.enabled" : "pane.disabled");
        // Button states must be recomputed because every button, including the two add buttons,
        // depends on the pane's enabled flag.
        updateButtonStates();
    }

    /**
     * Enable and disabled the buttons depending on the tree selected element.
     */
    private void updateButtonStates() {
        // When the pane is disabled, every button ends up disabled, whatever is selected.
        boolean enabled = isEnabled();

        PermissionTreeNode selectedNode = tree.getSelectedNode();

        boolean principalSelected = false;

        // Only user (3) and role (5) nodes count as a principal; duplicate needs exactly this.
        if (selectedNode != null && (selectedNode.getType() == 5 || selectedNode.getType() == 3)) {
            principalSelected = true;
        }

        boolean permissionSelected = false;

        // Edit and delete are also allowed for type 7 nodes, but only in view mode 0. Principal
        // nodes enable them in both modes.
        if (principalSelected || (selectedNode != null && selectedNode.getType() == 7 && tree.getViewMode() == 0)) {
            permissionSelected = true;
        }

        // With no principals in the table the other view has nothing to show, so the switch button
        // stays disabled. For example, a freshly parsed empty table disables it.
        boolean principalsPresent = permissions.getPrincipals().size() > 0;

        editButton.setEnabled(permissionSelected && enabled);
        duplicateButton.setEnabled(principalSelected && enabled);
        deleteButton.setEnabled(permissionSelected && enabled);

        switchViewButton.setEnabled(enabled && principalsPresent);
        // Adding a user or role needs no selection, so only the pane's enabled flag matters.
        addUserButton.setEnabled(enabled);
        addRoleButton.setEnabled(enabled);
    }

    /**
     * Listener that observes the given Tree's events.
     *
     */
    class TreeEventHandler implements TreeSelectionListener, ActionListener {

        /**
         * Default serial version UID.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public void valueChanged(TreeSelectionEvent event) {
            // Every selection change, including the clearing done after dialogs and deletions,
            // recomputes which buttons can be used.
            updateButtonStates();
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Only actions whose source is the tree count as a permission change; actions from any
            // other source are ignored.
            if (event.getSource() == tree) {
                firePermissionChange(PermissionEditorPane.EVENT_GLOBAL);
            }
        }
    }
}

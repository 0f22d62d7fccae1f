/*
 * Shows and edits a permission set as a tree: the root holds at most one user folder (type 2) with
 * user entries (type 3) and at most one role folder (type 4) with role entries (type 5), each
 * entry carrying a GUID key and a permission bit mask. loadPermissions builds the tree from a
 * PermissionUrlObject, and toPermissionUrlObject reads it back by walking the same two levels.
 * addUser and addRole insert an entry either directly or through a selection dialog that offers
 * only accounts and groups not yet in the tree. removeSelectedNode deletes the selected node and
 * prunes an emptied folder. Dialog inserts and removals notify the change listener, and the inner
 * renderer draws icons and an rwx suffix per entry.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.id.GUID;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.echo2.ConfirmationDialog;
import com.inet.remote.gui.echo2.InputDialog;
import com.inet.remote.gui.echo2.NameInputVerifier;
import com.inet.remote.gui.echo2.UserGroupsEntry;
import com.inet.remote.gui.i18n.Msg;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import echopointng.Tree;
import echopointng.tree.DefaultTreeCellRenderer;
import echopointng.tree.DefaultTreeModel;
import echopointng.tree.DefaultTreeSelectionModel;
import echopointng.tree.TreePath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Tree that displays permissions
 */
public class PermissionTree extends Tree {

    /**
     * Icons for the renderer, chosen by node type.
     */
    private ResourceImageReference patternIcon = EchoSessionUtils.getIcon("pattern_16.png");

    private ResourceImageReference userIcon = EchoSessionUtils.getIcon("user_16.png");

    private ResourceImageReference userGroupIcon = EchoSessionUtils.getIcon("usergroup_16.png");

    private final Msg msg;

    /**
     * Static, so every tree shares it; each constructor and each loadPermissions call overwrites
     * it with that tree's own msg text before any folder is created.
     */
    private static String userFolderLabel;

    private static String roleFolderLabel;

    /**
     * Holds the open add dialog so the anonymous close listener can read its result, value and
     * permissions; a second add replaces it.
     */
    private InputDialog inputDialog;

    /**
     * Notified after a dialog-driven insert or any removal; direct inserts with a known key do not
     * call it.
     */
    private PermissionChangeListener changeListener;

    /**
     * creates new tree
     */
    public PermissionTree(Msg msg, PermissionChangeListener changeListener) {
        this.msg = msg;
        this.changeListener = changeListener;
        userFolderLabel = msg.getMsg("Permission.userfolder");
        roleFolderLabel = msg.getMsg("Permission.rolefolder");
        // Starts with an empty root of type 0 and a single-selection model, so removeSelectedNode
        // only ever deals with one path.
        setScrollIntoViewUsed(false);
        setHeight(new Extent(100, Extent.PERCENT));
        DefaultTreeSelectionModel selectModel = new DefaultTreeSelectionModel();
        selectModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        setSelectionModel(selectModel);
        setCellRenderer(new PermissionTreeCellRenderer());
        PermissionNode root = new PermissionNode(msg, "root", 0 , 0);
        setModel(new DefaultTreeModel(root, false));
    }

    /**
     * Loads the permissions into the tree
     * @param perm info to load
     */
    public void loadPermissions(PermissionUrlObject perm) {
        // Labels are refreshed before folders are built so new folder nodes use this tree's
        // messages.
        userFolderLabel = msg.getMsg("Permission.userfolder");
        roleFolderLabel = msg.getMsg("Permission.rolefolder");
        PermissionNode root = new PermissionNode(msg, "root", 0, 0);
        DefaultTreeModel model = new DefaultTreeModel(root, false);
        // A null permission set leaves only the root.
        if (perm != null) {
            addNodesFor(perm, root);
        }
        // getRowCount is read again on every pass, so rows that appear when a folder expands are
        // also reached and expanded.
        setModel(model);
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    /*
     * add the user nodes and role nodes form mo permissions
     */

    private void addNodesFor(PermissionUrlObject mo, PermissionNode root) {
        // Adds the user folder only once its first surviving entry is found; ids whose account
        // lookup returns null are skipped. Example: three ids with one deleted account give a
        // folder of two entries, while all three deleted give no user folder at all.
        GUID[] userIDs = mo.getUserIds();
        if (userIDs.length > 0) {
            PermissionNode user = new PermissionNode(msg, userFolderLabel, 2, 0);
            UserManager um = UserManager.getInstance();
            // True until the folder has been attached to the root; it is cleared on the first kept
            // entry.
            boolean added = true;
            for (GUID id : userIDs) {
                if (um.getUserAccount(id) != null) {
                    int permission = mo.getUserPermission(id);
                    PermissionNode uNode = new PermissionNode(msg, id, 3, permission);
                    if (added) {
                        added = false;
                        root.add(user);
                    }
                    user.add(uNode);
                }
            }
        }
        // Same scheme for roles, except a group must both exist and be active to be kept.
        GUID[] roleIDs = mo.getRoleIds();
        if (roleIDs.length > 0) {
            PermissionNode role = new PermissionNode(msg, roleFolderLabel, 4, 0);
            UserGroupManager ugm = UserGroupManager.getInstance();
            boolean added = true;
            for (GUID id : roleIDs) {
                UserGroupInfo ugi = ugm.getGroup(id);
                if (ugi != null && ugi.isActive()) {
                    int permission = mo.getRolePermission(id);
                    PermissionNode rNode = new PermissionNode(msg, id, 5, permission);
                    if (added) {
                        added = false;
                        root.add(role);
                    }
                    role.add(rNode);
                }
            }
        }
    }

    /**
     * @return the new permissions
     */
    public PermissionUrlObject toPermissionUrlObject() {
        PermissionUrlObject mo = new PermissionUrlObject();
        PermissionNode root = (PermissionNode)getModel().getRoot();
        return collectPermissions(root, mo);
    }

    /**
     * Walks only root children and their children; entries under a type-4 folder become role
     * permissions and everything else becomes user permissions, e.g. root → role folder → entry G
     * with mask 5 adds role G with 5.
     */
    private PermissionUrlObject collectPermissions(PermissionNode root, PermissionUrlObject mo) {
        for (int i = 0; i < root.getChildCount(); i++) {
            PermissionNode child = (PermissionNode)root.getChildAt(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                PermissionNode grandchild = (PermissionNode)child.getChildAt(j);
                if (child.getNodeType() == 4) { // roles
                    mo.addRolePermission(grandchild.getKey(), grandchild.getPermission());
                } else { // users
                    mo.addUserPermission(grandchild.getKey(), grandchild.getPermission());
                }
            }
        }
        return mo;
    }

    /**
     * @param isUser for users : true : for role : false
     * @return the names of the user or role entries in the tree
     */
    public ArrayList<String> getEntryNames(boolean isUser) {
        PermissionNode root = (PermissionNode)getModel().getRoot();
        ArrayList<String> keysList = null;
        return collectEntryNames(root, isUser);
    }

    /*
     * collect the nodes under the folders
     */
    private ArrayList<String> collectEntryNames(PermissionNode root, boolean isUser) {
        // Uses each entry's toString, so the result holds the displayed labels, not GUIDs; entries
        // under a folder of the other kind are ignored.
        ArrayList<String> keysList = new ArrayList<String>();
        for (int i = 0; i < root.getChildCount(); i++) {
            PermissionNode child = (PermissionNode)root.getChildAt(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                PermissionNode grandchild = (PermissionNode)child.getChildAt(j);
                if ((child.getNodeType() == 2) && isUser) {
                    keysList.add(grandchild.toString());
                } else if ((child.getNodeType() == 4) && !isUser) {
                    keysList.add(grandchild.toString());
                }
            }
        }

        return keysList;
    }

    /**
     * add usernode if selected or show a dialog to add one
     * @param key the key of the user or null
     */
    public void addUser(GUID key, int permission) {
        // A null key opens a picker of addable users; a given key is inserted at once with the
        // given permission.
        if(key == null) {
            TreeSet<UserGroupsEntry> tree = getAddableUsers();
            // Shows a notice instead of an empty picker when every user is already in the tree.
            if (tree.isEmpty()) {
                new ConfirmationDialog(msg.getMsg("Permission.NothingToAdd"), msg.getMsg("Permission.NoUserToAdd"),
                        1, null);
            } else {
                inputDialog = new InputDialog(
                        msg.getMsg("Permission.adduser"), "", permission, tree, new WindowPaneListener() {
                            @Override
                            public void windowPaneClosing(WindowPaneEvent arg0) {
                                // Inserts only when the dialog result is 1 and a user was picked,
                                // then notifies the listener.
                                if (inputDialog.getResult() == 1) {
                                    UserGroupsEntry entry = inputDialog.getValue();
                                    if (entry != null) {
                                        insertUserNode((GUID)entry.getKey(), inputDialog.getPermissions());
                                        changeListener.permissionsChanged();
                                    }
                                }
                            }
                        }, false);
                // The verifier gets the names already in the tree so the dialog can reject a
                // duplicate, and wildcard input is refused.
                ArrayList<String> namesList = getEntryNames(true);
                inputDialog.setImputVerifier(new NameInputVerifier(namesList.toArray(new String[namesList.size()]),
                        msg.getMsg("Permission.UserRoleExists"), true));
                inputDialog.setVerifyThatNoWildcard(true);
            }
        } else {
            insertUserNode(key, permission);
        }
    }

    /**
     * @return list of users that are not yet in the tree
     */
    public TreeSet<UserGroupsEntry> getAddableUsers() {
        // Orders entries by display value ignoring case, and the set treats equal values as the
        // same element, so of "Ann" and "ann" only the first one added is kept.
        TreeSet<UserGroupsEntry> tree = new TreeSet<UserGroupsEntry>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((UserGroupsEntry)o1, (UserGroupsEntry)o2);
            }

            public int compareEntries(UserGroupsEntry o1, UserGroupsEntry o2) {
                if (o1 == null) {
                    return o2 == null ? 0 : -1;
                }
                return ((String)o1.getValue()).compareToIgnoreCase((String)o2.getValue());
            }
        });

        final UserManager um = UserManager.getInstance();
        // Collects every resolvable account; ids with no account are skipped.
        Iterator<GUID> it = um.getIteratorOverUserAccountIDs();
        while (it.hasNext()) {
            final UserAccount uai = um.getUserAccount(it.next());
            if (uai == null) {
                continue;
            }
            tree.add(new UserGroupsEntry(uai.getID(), uai.getDisplayName()));
        }
        // Removes users already in the tree; contains and remove go through the comparator, so
        // matching is by display name rather than by GUID.
        PermissionUrlObject po = toPermissionUrlObject();
        GUID[] userKeys = po.getUserIds();
        for (GUID key : userKeys) {
            UserAccount account = um.getUserAccount(key);
            if (account == null) {
                continue;
            }
            UserGroupsEntry existingUser = new UserGroupsEntry(account.getID(), account.getDisplayName()) {
                @Override
                public String toString() {
                    return (String)getValue();
                }
            };
            if (tree.contains(existingUser)) {
                tree.remove(existingUser);
            }
        }
        return tree;
    }

    /**
     * @return list of roles that are not yet in the tree, without the administrators group
     */
    public TreeSet<UserGroupsEntry> getAddableRoles() {
        // Same case-insensitive ordering by name as for users.
        TreeSet<UserGroupsEntry> tree = new TreeSet<UserGroupsEntry>(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((UserGroupsEntry)o1, (UserGroupsEntry)o2);
            }

            public int compareEntries(UserGroupsEntry o1, UserGroupsEntry o2) {
                if (o1 == null) {
                    return o2 == null ? 0 : -1;
                }
                return ((String)o1.getValue()).compareToIgnoreCase((String)o2.getValue());
            }
        });

        final UserGroupManager ugm = UserGroupManager.getInstance();
        // Cast so the groups can be iterated as UserGroupInfo.
        Set<UserGroupInfo> roles = (Set<UserGroupInfo>)(Set)ugm.getAllGroups();
        Iterator<UserGroupInfo> i = roles.iterator();
        while (i.hasNext()) {
            final UserGroupInfo ugi = i.next();
            // The administrators group is never offered.
            if (Objects.equals(ugi.getGroupKey(), UsersAndGroups.GROUP_ADMINISTRATORS)) {
                continue;
            }

            tree.add(new UserGroupsEntry(ugi.getID(), ugi.getName()));
        }

        // Removes roles already present, again matched by name through the comparator.
        PermissionUrlObject po = toPermissionUrlObject();
        GUID[] roleKeys = po.getRoleIds();
        for (GUID key : roleKeys) {
            UserGroupInfo ugi = ugm.getGroup(key);
            if (ugi == null) {
                continue;
            }

            UserGroupsEntry existingRole = new UserGroupsEntry(ugi.getID(), ugi.getName());
            if (tree.contains(existingRole)) {
                tree.remove(existingRole);
            }
        }
        return tree;
    }

    public PermissionNode getRootNode() {
        return (PermissionNode)getModel().getRoot();
    }

    /*
     * insert the user to the folder node
     */
    private void insertUserNode(GUID key, int permission) {
        // Reuses the first user folder found, or appends a new one at the end of the root when
        // none exists. The entry goes last in that folder and becomes the selection; this method
        // does not check for duplicates, which the dialog's addable list and verifier keep out.
        PermissionNode root = getRootNode();
        if (root != null) {
            PermissionNode userEntry = null;
            boolean userFolderExists = false;
            for (int i = 0; i < root.getChildCount(); i++) {
                PermissionNode userFolder = (PermissionNode)root.getChildAt(i);
                if (userFolder.getNodeType() == 2) {
                    userFolderExists = true;
                    userEntry = userFolder;
                    break;
                }
            }
            // Inserting through the model, rather than on the node, lets the tree see the change.
            DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
            if (!userFolderExists) {
                userEntry = new PermissionNode(msg, userFolderLabel, 2, permission);
                treeModel.insertNodeInto(userEntry, root, root.getChildCount());
            }
            PermissionNode newnode = new PermissionNode(msg, key, 3, permission);
            treeModel.insertNodeInto(newnode, userEntry, userEntry == null ? 0 : userEntry.getChildCount());
            setSelectionPath(new TreePath(newnode.getPath()));
        }
    }

    /**
     * add the role if selected or show a dialog
     * @param key the key of the role or null
     */
    public void addRole(GUID key, int permission) {
        // Mirrors addUser for roles, using the addable-roles list and the role names for the
        // verifier.
        if(key == null) {
            TreeSet<UserGroupsEntry> tree = getAddableRoles();
            if (tree.isEmpty()) {
                new ConfirmationDialog(msg.getMsg("Permission.NothingToAdd"), msg.getMsg("Permission.NoRoleToAdd"),
                        1, null);
            } else {
                inputDialog = new InputDialog(
                        msg.getMsg("Permission.addrole"), "", permission, tree, new WindowPaneListener() {
                            @Override
                            public void windowPaneClosing(WindowPaneEvent arg0) {
                                if (inputDialog.getResult() == 1) {
                                    UserGroupsEntry entry = inputDialog.getValue();
                                    if (entry != null) {
                                        insertRoleNode((GUID)entry.getKey(), inputDialog.getPermissions());
                                        changeListener.permissionsChanged();
                                    }
                                }
                            }
                        }, false);
                ArrayList<String> namesList = getEntryNames(false);
                inputDialog.setImputVerifier(new NameInputVerifier(namesList.toArray(new String[namesList.size()]),
                        msg.getMsg("Permission.UserRoleExists"), false));
                inputDialog.setVerifyThatNoWildcard(true);
            }
        } else {
            insertRoleNode(key, permission);
        }
    }

    /*
     * insert role node to the root node
     */
    private void insertRoleNode(GUID key, int permission) {
        // Mirrors insertUserNode using the type-4 folder and type-5 entries.
        PermissionNode root = getRootNode();
        if (root != null) {
            PermissionNode roleEntry = null;
            boolean roleFolderExists = false;
            for (int i = 0; i < root.getChildCount(); i++) {
                PermissionNode roleFolder = (PermissionNode)root.getChildAt(i);
                if (roleFolder.getNodeType() == 4) {
                    roleFolderExists = true;
                    roleEntry = roleFolder;
                    break;
                }
            }
            DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
            if (!roleFolderExists) {
                roleEntry = new PermissionNode(msg, roleFolderLabel, 4, permission);
                treeModel.insertNodeInto(roleEntry, root, root.getChildCount());
            }

            PermissionNode newnode = new PermissionNode(msg, key, 5, permission);
            treeModel.insertNodeInto(newnode, roleEntry, roleEntry == null ? 0 : roleEntry.getChildCount());
            setSelectionPath(new TreePath(newnode.getPath()));
        }
    }

    /**
     * removes the selected node
     */
    public void removeSelectedNode() {
        // Removing a folder takes its entries with it and leaves the root alone. Removing the last
        // entry of a folder also removes the folder. Selection then moves to the same row index,
        // clamped to the last row: with five rows and row 4 selected, four rows remain, so row 3
        // is selected. The listener is notified even when nothing was selected.
        TreePath path = getSelectionPath();
        int rowIndex = getRowForPath(path);
        if (path != null) {
            DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
            PermissionNode node = (PermissionNode)path.getLastPathComponent();
            PermissionNode parent = (PermissionNode)node.getParent();
            treeModel.removeNodeFromParent(node);
            // if role folder / user folder empty delete it
            if ((parent.getNodeType() == 4 || parent.getNodeType() == 2) && parent.getChildCount() == 0) {
                treeModel.removeNodeFromParent(parent);
            }
            if (getRowCount() <= rowIndex) {
                rowIndex = getRowCount() - 1;
            }
            setSelectionPath(getPathForRow(rowIndex));
        }
        changeListener.permissionsChanged();

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Swaps in the disabled style so a disabled tree looks different; enabling clears the
        // style.
        if(enabled) {
            setStyleName(null);
        } else {
            setStyleName("tree.disabled");
        }
    }

    /**
     * cell renderer for trees
     */
    class PermissionTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * Derived once on the first render from the renderer's own font; largeFont is used only
         * for entries whose mask is zero.
         */
        private Font font;
        private Font largeFont;

        @Override
        public Label getTreeCellRendererText(Tree tree, Object value, boolean selected, boolean expanded,
                boolean leaf) {
            if (font == null) {
                font = getFont();
                largeFont = new Font(font.getTypeface(), 16, font.getSize());
            }
            Label l = super.getTreeCellRendererText(tree, value, selected, expanded, leaf);
            if(l != null) {
                l.setFont(font);
                if (value instanceof PermissionNode) {
                    PermissionNode node = (PermissionNode)value;
                    // The root (type 0) and any unlisted type get no icon; each folder shares its
                    // entries' icon.
                    switch (node.getNodeType()) {
                    case 1:
                        l.setIcon(patternIcon);
                        break;
                    case 2:
                        l.setIcon(userIcon);
                        break;
                    case 3:
                        l.setIcon(userIcon);
                        break;
                    case 4:
                        l.setIcon(userGroupIcon);
                        break;
                    case 5:
                        l.setIcon(userGroupIcon);
                        break;
                    }
                    // Entry labels gain five spaces and an rwx string from bits 4, 2 and 1, e.g.
                    // mask 6 gives "name     rw-" and mask 0 gives "name     ---" in the large
                    // font.
                    if (node.getNodeType() == 3 || node.getNodeType() == 5) {
                        String name = l.getText();
                        StringBuffer rwx = new StringBuffer(name);
                        int pnum = node.getPermission();
                        if ((pnum & 4) == 4) {
                            rwx.append("     r");
                        } else {
                            rwx.append("     -");
                        }
                        if ((pnum & 2) == 2) {
                            rwx.append("w");
                        } else {
                            rwx.append("-");
                        }
                        if ((pnum & 1) == 1) {
                            rwx.append("x");
                        } else {
                            rwx.append("-");
                        }
                        if(pnum == 0) {
                            l.setFont(largeFont);
                        }
                        l.setText(rwx.toString());
                    }
                }
            }
            return l;
        }

    }
}

/*
 * Shows a PermissionTable as one of two trees of PermissionTreeNode objects. The user and role
 * tree lists each principal with its permission groups, each group summarizing the values that
 * differ from the defaults. The permission tree lists each non-default permission with the users
 * and roles that set it. setPermissions and refresh rebuild both models from the table, and the
 * JTree shows the one that matches viewMode. The tree state from GUIUtilities is kept separately
 * per view, so switching views or rebuilding reapplies that view's state, and a view with no saved
 * state is expanded completely. The renderer strikes through principals whose permissions are all
 * default.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.GUIUtilities;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionTable;
import com.inet.report.permissions.Principal2;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This Tree gets filled with the Permissions and is used to edit them.
 * Node types: 0 root, 2 user list, 3 user, 4 role list, 5 role, 7 permission group, 8 permission.
 */
public class PermissionTree extends JTree
{
    public static final int VIEW_MODE_USER_ROLE = 0;

    public static final int VIEW_MODE_PERMISSION = 1;

    private Object userTreeState;
    private Object permissionTreeState;
    private int viewMode = VIEW_MODE_USER_ROLE;
    private PermissionTable permissions = new PermissionTable();
    private DefaultTreeModel userRoleModel;
    private DefaultTreeModel permissionModel;
    private ActionListener changeListener;

    /**
     * refresh builds both models first. setViewMode then does nothing, because viewMode already
     * equals VIEW_MODE_USER_ROLE, and refresh's change event reaches no listener yet, only a
     * repaint.
     */
    public PermissionTree()
    {
        setCellRenderer(new PermissionTreeCellRenderer());
        setRootVisible(false);
        setShowsRootHandles(true);
        refresh();
        setViewMode(VIEW_MODE_USER_ROLE);

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * Selects the entry for the given Principal
     *
     * @param principal the principal to search for
     */
    public void selectPrincipal(Principal2 principal)
    {
        // The walk is breadth first, and a node matches only if its text equals the principal's
        // name and its parent is the list node for the principal's type. This keeps a user and a
        // role with the same name apart. In permission view, the first match found is selected and
        // expanded.
        Enumeration<?> enumeration = ((PermissionTreeNode)getModel().getRoot()).breadthFirstEnumeration();
        while (enumeration.hasMoreElements())
        {
            PermissionTreeNode current = (PermissionTreeNode)enumeration.nextElement();
            if (principal.getName().equals(current.toString()) && current.getParent() != null)
            {
                if (isMatchingNode((PermissionTreeNode)current.getParent(), principal))
                {
                    TreePath path = new TreePath(current.getPath());
                    setSelectionPath(path);
                    setExpandedState(path, true);
                    break;
                }
            }
        }
    }

    private boolean isMatchingNode(PermissionTreeNode node, Principal2 principal)
    {
        // Type 2 is the user list and type 4 the role list, so this checks the parent node, not
        // the principal node itself.
        boolean userMatch =
            node.getType() == 2 && principal.getType() == Principal2.PrincipalType.USER;
        boolean roleMatch =
            node.getType() == 4 && principal.getType() == Principal2.PrincipalType.ROLE;
        return userMatch || roleMatch;
    }

    /**
     * @param listener the listener that is notified when the tree changes
     */
    public void addChangeListener(ActionListener listener)
    {
        // Only one listener is kept; a later call replaces the earlier one.
        changeListener = listener;
    }

    private void fireChangeEvent()
    {
        if (changeListener != null)
        {
            changeListener.actionPerformed(new ActionEvent(this, 0, "changed"));
        }
        //make sure its consistent in any case
        repaint();
    }

    /**
     * @return the selected PermissionTreeNode; null if nothing is selected, or if something is selected which cannot
     *         be dynamically casted to PermissionTreeNode.
     */
    public PermissionTreeNode getSelectedNode()
    {
        TreePath path = getSelectionPath();
        if (path != null)
        {
            Object sel = path.getLastPathComponent();
            if (sel instanceof PermissionTreeNode)
            {
                return (PermissionTreeNode)sel;
            }
        }
        return null;
    }

    /**
     * @param permissions the permissions to show
     */
    public void setPermissions(PermissionTable permissions)
    {
        // Both saved states are discarded so that restoreTreeState expands every row of the new
        // model. That state is then saved for the current view. Unlike refresh, no change event is
        // fired.
        this.permissions = permissions;
        updateModel();
        userTreeState = null;
        permissionTreeState = null;
        restoreTreeState();
        saveTreeState();
    }

    /**
     * Order matters: the state is read from the old model before it is replaced and is reapplied
     * to the rebuilt one, so the current view keeps its state across the rebuild.
     */
    public void refresh()
    {
        saveTreeState();
        updateModel();
        restoreTreeState();
        fireChangeEvent();
    }

    private void updateModel()
    {
        // Both models are rebuilt each time, so the hidden view is up to date when the user
        // switches to it.
        buildUserRoleTree();
        buildPermissionTree();
        DefaultTreeModel model;
        if (viewMode == VIEW_MODE_PERMISSION)
        {
            model = permissionModel;
        }
        else
        {
            model = userRoleModel;
        }
        setModel(model);
    }

    private void buildUserRoleTree()
    {
        PermissionTreeNode root = new PermissionTreeNode("root", 0);
        PermissionTreeNode userRoot = null;
        PermissionTreeNode roleRoot = null;
        // Copying into a TreeMap orders principals by Principal2's natural order. The user and
        // role list nodes are created only when the first principal of that type appears, so an
        // empty table gives a root with no children.
        TreeMap<Principal2, PermissionMap> map = new TreeMap<Principal2, PermissionMap>(permissions.getMap());

        for (Principal2 principal : map.keySet())
        {
            PermissionMap perms = map.get(principal);
            if (principal.getType() == Principal2.PrincipalType.USER)
            {
                if (userRoot == null)
                {
                    userRoot = new PermissionTreeNode(2);
                    root.add(userRoot);
                }
                addPrincipalNode(userRoot, principal, perms);
            }
            else
            {
                // Role
                if (roleRoot == null)
                {
                    roleRoot = new PermissionTreeNode(4);
                    root.add(roleRoot);
                }
                addPrincipalNode(roleRoot, principal, perms);
            }
        }
        userRoleModel = new DefaultTreeModel(root);
    }

    private void addPrincipalNode(PermissionTreeNode root, Principal2 identity, PermissionMap permissionMap)
    {
        int nodeType;
        if (identity.getType() == Principal2.PrincipalType.USER)
        {
            nodeType = 3;
        }
        else
        {
            // Role
            nodeType = 5;
        }
        PermissionTreeNode principalNode = new PermissionTreeNode(identity.getName(), nodeType);
        root.add(principalNode);

        for (PermissionGroup group : PermissionGroup.values())
        {

            // Groups without definitions are skipped, so describePermissions never sees a group
            // with no definitions.
            if (group.getDefinitions().length != 0)
            {
                PermissionTreeNode node = new PermissionTreeNode(7);
                node.setUserObject(group);
                node.setName(node.getDefaultName() + describePermissions(group, permissionMap));
                principalNode.add(node);
            }
        }
    }

    /**
     * Each value is compared case-insensitively with the definition's default. Example for a group
     * of three definitions: one differing value gives " (" plus its translated display name plus
     * ")", all three give the "all" text, and none gives the "none" text. The "all" check comes
     * first, so a group with no definitions would also read "all".
     */
    private String describePermissions(PermissionGroup permissionGroup, PermissionMap permissionMap)
    {
        StringBuilder sb = new StringBuilder();
        PermissionDefinition[] definitions = permissionGroup.getDefinitions();
        List<PermissionDefinition> nonDefaults = new ArrayList<PermissionDefinition>();
        for (int i = 0; i < definitions.length; i++)
        {
            String permValue = permissionMap.getPermission(definitions[i]);
            String defValue = definitions[i].getDefaultValue().toString();
            if (!permValue.equalsIgnoreCase(defValue))
            {
                nonDefaults.add(definitions[i]);
            }
        }
        sb.append(" (");
        if (nonDefaults.size() == definitions.length)
        {
            sb.append(com.inet.report.config.i18n.Messages.getMsg("Permission.all"));
        }
        else if (nonDefaults.size() == 0)
        {
            sb.append(com.inet.report.config.i18n.Messages.getMsg("Permission.none"));
        }
        else
        {
            for (int i = 0; i < nonDefaults.size(); i++)
            {
                if (i > 0)
                {
                    sb.append(", ");
                }
                sb.append(com.inet.report.config.i18n.Messages.getMsg(nonDefaults.get(i).getDisplayName()));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    private void buildPermissionTree()
    {
        // A group node is added as soon as its first definition meets a principal, even if every
        // value turns out to be default, so such a group can appear with no children. A permission
        // node is added only for the first non-default value.
        PermissionTreeNode root = new PermissionTreeNode("root", 0);

        for (PermissionGroup plugin : PermissionGroup.values())
        {
            PermissionDefinition[] definitions = plugin.getDefinitions();
            PermissionTreeNode pluginNode = null;
            for (int i = 0; i < definitions.length; i++)
            {
                PermissionTreeNode permissionNode = null;
                PermissionTreeNode defaultNode = null;
                PermissionTreeNode overriddenNode = null;

                //need to sort the principals here since the backend does not sort them.
                TreeMap<Principal2, PermissionMap> map = new TreeMap<Principal2, PermissionMap>(permissions.getMap());
                // The sorted copy is made again for each definition, so principals under every
                // permission appear in the same order.
                Set<Principal2> principals = map.keySet();
                for (Principal2 principal : principals)
                {
                    String permValue = permissions.getValue(principal, definitions[i]);

                    if (pluginNode == null)
                    {
                        pluginNode = new PermissionTreeNode(7);
                        pluginNode.setUserObject(plugin);
                        root.add(pluginNode);
                    }

                    // hide the default permission from the tree view
                    boolean isDefault = permValue.equalsIgnoreCase(definitions[i].getDefaultValue().toString());
                    if (isDefault)
                    {
                        continue;
                    }

                    if (permissionNode == null)
                    {
                        permissionNode =
                            new PermissionTreeNode(com.inet.report.config.i18n.Messages.getMsg(definitions[i].getDisplayName()),
                                8);
                        permissionNode.setUserObject(definitions[i]);
                        permissionNode.setName(com.inet.report.config.i18n.Messages.getMsg(definitions[i].getDisplayName()));
                        pluginNode.add(permissionNode);
                    }
                    // Users with a non-default value go under a type-2 list node, and roles under
                    // a type-4 list node, each list node being created on first use.
                    if (principal.getType() == Principal2.PrincipalType.USER)
                    {
                        if (overriddenNode == null)
                        {
                            overriddenNode = new PermissionTreeNode(2);
                            permissionNode.add(overriddenNode);
                        }
                        PermissionTreeNode node =
                            new PermissionTreeNode(principal.getName(), 3);
                        overriddenNode.add(node);
                    }
                    else
                    {
                        if (defaultNode == null)
                        {
                            defaultNode = new PermissionTreeNode(4);
                            permissionNode.add(defaultNode);
                        }
                        PermissionTreeNode node =
                            new PermissionTreeNode(principal.getName(), 5);
                        defaultNode.add(node);
                    }
                }
            }
        }

        permissionModel = new DefaultTreeModel(root);
    }

    /**
     * @param mode VIEW_MODE_USER_ROLE or VIEW_MODE_PERMISSION; other values are ignored
     */
    public void setViewMode(int mode)
    {
        if (this.viewMode != mode)
        {
            DefaultTreeModel model;
            if (mode == VIEW_MODE_PERMISSION)
            {
                model = permissionModel;
            }
            else if (mode == VIEW_MODE_USER_ROLE)
            {
                model = userRoleModel;
            }
            else
            {
                return;
            }
            saveTreeState();
            setModel(model);
            viewMode = mode;
            restoreTreeState();
            revalidate();
        }
    }

    private void saveTreeState()
    {
        // The slot is chosen by the viewMode field, not by the model currently shown.
        if (viewMode == VIEW_MODE_USER_ROLE)
        {
            userTreeState = GUIUtilities.getTreeState(this);
        }
        else
        {
            permissionTreeState = GUIUtilities.getTreeState(this);
        }
    }

    private void restoreTreeState()
    {
        Object treeState;
        if (viewMode == VIEW_MODE_USER_ROLE)
        {
            treeState = userTreeState;
        }
        else
        {
            treeState = permissionTreeState;
        }
        if (treeState != null)
        {
            GUIUtilities.setTreeState(this, treeState);
        }
        else
        {
            // expand all
            for (int i = 0; i < getRowCount(); i++)
            {
                // getRowCount grows as rows expand, so the loop also reaches and expands nodes
                // nested inside newly expanded ones.
                expandRow(i);
            }
        }
    }

    /**
     * @return the view mode of the currently shown model
     */
    public int getViewMode()
    {
        // The mode is derived from the model actually shown rather than from the viewMode field.
        if (getModel() == permissionModel)
        {
            return VIEW_MODE_PERMISSION;
        }
        return VIEW_MODE_USER_ROLE;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Disabling clears the selection, and enabling again reapplies the saved state of the
        // current view.
        if (enabled)
        {
            restoreTreeState();
        }
        else
        {
            setSelectionRow(-1);
        }
    }

    /**
     * Tree cell renderer that displays the disabled state of permissions.
     */
    class PermissionTreeCellRenderer extends DefaultTreeCellRenderer
    {

        private Font plainFont;
        private Font strikeFont;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                      boolean isLeaf, int row, boolean hasFocus)
        {
            DefaultTreeCellRenderer comp = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree, value, selected, expanded,
                isLeaf, row, hasFocus);
            // The fonts are derived once, from the renderer's font at the first call; the strike
            // font copies its attributes and adds strikethrough.
            if (plainFont == null)
            {
                plainFont = getFont();
                Map<TextAttribute, Object> map = (Map<TextAttribute, Object>)plainFont.getAttributes();
                map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                strikeFont = new Font(map);
            }
            if (value instanceof PermissionTreeNode)
            {
                PermissionTreeNode node = (PermissionTreeNode)value;
                ImageIcon icon = node.getIcon();
                comp.setIcon(icon);
                Image img = icon.getImage();
                // A grayed copy of the icon is registered so a disabled tree draws node icons
                // grayed out.
                if (img != null)
                {
                    comp.setDisabledIcon(new ImageIcon(GrayFilter.createDisabledImage(img)));
                }

                comp.setFont(plainFont);
                // For user nodes (3) and role nodes (5), a Principal2 is rebuilt from the node
                // text and type to look up its PermissionMap. The name is struck through when
                // there is no map or the map holds only defaults.
                if (node.getType() == 3
                    || node.getType() == 5)
                {
                    Principal2 principal = new Principal2(node.toString(), Principal2.PrincipalType.USER);
                    if (node.getType() == 5)
                    {
                        principal = new Principal2(node.toString(), Principal2.PrincipalType.ROLE);
                    }
                    PermissionMap perms = permissions.getPermissions(principal);
                    if (perms == null || perms.isDefault())
                    {
                        comp.setFont(strikeFont);
                    }
                }
            }
            return comp;
        }
    }
}

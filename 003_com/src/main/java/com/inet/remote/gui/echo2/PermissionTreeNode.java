package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;

import echopointng.tree.DefaultMutableTreeNode;

import nextapp.echo2.app.ResourceImageReference;

/**
 * A node of the tree model to visualize the rights tree.
 *
 */
public class PermissionTreeNode extends DefaultMutableTreeNode {
    private final static long serialVersionUID = 1L;


    private final String userFolderLabel;
    private final String roleFolderLabel;

    // ressourcen
    private static ResourceImageReference patternIcon = CategorySelectPane.createIconReference("pattern_16.png");
    private static ResourceImageReference userIcon = CategorySelectPane.createIconReference("user_16.png");
    private static ResourceImageReference groupIcon = CategorySelectPane.createIconReference("usergroup_16.png");

    private String name;

    private int type;

    public static final int ROOT = 0;
    public static final int PATTERN = 1;
    public static final int USER_FOLDER = 2;
    public static final int USER_ENTRY = 3;
    public static final int ROLE_FOLDER = 4;
    public static final int ROLE_ENTRY = 5;
    public static final int GROUP = 7;
    public static final int GROUP_ENTRY = 8;

    private ResourceImageReference typeIcon = null;

    private final MessageBundle messages;

    /**
     * Constructor with a name and a type.
     *
     * @param messages MessageBundle
     * @param name the name of the node
     * @param type the type of the node
     */
    public PermissionTreeNode(MessageBundle messages, String name, int type) {
        // Folder labels are resolved once, in the bundle's locale at construction time.
        this.userFolderLabel = messages.getMsg("Permission.userfolder");
        this.roleFolderLabel = messages.getMsg("Permission.rolefolder");
        this.messages = messages;
        // The name is trimmed, so a null name throws here; use the type-only constructor for nodes
        // without a name.
        this.name = name.trim();
        this.type = type;
    }

    /**
     * Constructor with only a type.
     *
     * @param messages MessageBundle
     * @param type the type of the node
     */
    public PermissionTreeNode(MessageBundle messages, int type) {
        this.userFolderLabel = messages.getMsg("Permission.userfolder");
        this.roleFolderLabel = messages.getMsg("Permission.rolefolder");
        this.messages = messages;
        // The name stays null, so toString() falls back to the type's default name until setName
        // or setUserObject is called.
        this.type = type;
    }

    /**
     * Nodes of every type may have children.
     *
     * @return always true
     */
    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Returns the type of the node.
     *
     * @return int the type of the node
     * @see PermissionTreeNode#ROOT
     * @see PermissionTreeNode#PATTERN
     * @see PermissionTreeNode#USER_FOLDER
     * @see PermissionTreeNode#ROLE_FOLDER
     * @see PermissionTreeNode#GROUP
     * @see PermissionTreeNode#USER_ENTRY
     * @see PermissionTreeNode#ROLE_ENTRY
     * @see PermissionTreeNode#GROUP_ENTRY
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the name of the node.
     *
     * @param name the name of the node
     */
    public void setName(String name) {
        this.name = name.trim();
    }

    /**
     * Returns the default name of the node, depending on its type.
     *
     * @return String the default name of the node
     * @see PermissionTreeNode#ROOT
     * @see PermissionTreeNode#PATTERN
     * @see PermissionTreeNode#USER_FOLDER
     * @see PermissionTreeNode#ROLE_FOLDER
     * @see PermissionTreeNode#GROUP
     * @see PermissionTreeNode#USER_ENTRY
     * @see PermissionTreeNode#ROLE_ENTRY
     * @see PermissionTreeNode#GROUP_ENTRY
     */
    public String getDefaultName() {
        // Only folder and group types have a default name; ROOT, PATTERN, USER_ENTRY and
        // ROLE_ENTRY return null.
        switch (type) {
            case USER_FOLDER:
                return userFolderLabel;
            case ROLE_FOLDER:
                return roleFolderLabel;
            case GROUP:
                // The user object must be a PermissionGroup here, otherwise the cast throws
                // ClassCastException.
                return messages.getMsg(((PermissionGroup)super.getUserObject()).getNameKey());
            case GROUP_ENTRY:
                PermissionDefinition permissionDefinition = (PermissionDefinition) super.getUserObject();
                return messages.getMsg(permissionDefinition.getDisplayName());
        }

        return null;
    }

    @Override
    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
        if (type == GROUP) {
            // Group nodes take their name from the message key of the group, so the displayed name
            // follows the bundle's locale rather than the object's toString.
            name = messages.getMsg(((PermissionGroup) super.getUserObject()).getNameKey());
        } else if (type == GROUP_ENTRY) {
            PermissionDefinition permissionDefinition = (PermissionDefinition) super.getUserObject();
            name = messages.getMsg(permissionDefinition.getDisplayName());
        } else {
            // Every other type uses the object's trimmed toString(), so a null user object throws
            // NullPointerException here.
            name = userObject.toString().trim();
        }
    }

    @Override
    public String toString() {
        // A name set by a constructor, setName or setUserObject takes precedence over the default
        // name.
        if (name == null) {
            if (super.getUserObject() != null && type != GROUP && type != GROUP_ENTRY) {
                return super.getUserObject().toString().trim();
            }
            return getDefaultName();
        }
        return name;
    }

    @Override
    public Object getUserObject() {
        Object result = super.getUserObject();
        // With no user object, the display text is returned in its place, which may itself be null
        // for types without a default name.
        if (result == null) {
            return toString();
        }
        return result;
    }

    /**
     * Returns the icon of the type of the node.
     *
     * @return ResourceImageReference the resource with icon of the type of the node
     * @see PermissionTreeNode#ROOT
     * @see PermissionTreeNode#PATTERN
     * @see PermissionTreeNode#USER_FOLDER
     * @see PermissionTreeNode#ROLE_FOLDER
     * @see PermissionTreeNode#GROUP
     * @see PermissionTreeNode#USER_ENTRY
     * @see PermissionTreeNode#ROLE_ENTRY
     * @see PermissionTreeNode#GROUP_ENTRY
     */
    public ResourceImageReference getTypeIcon() {
        // The icon is recomputed on every call; for GROUP a new reference is built from the
        // group's icon name each time.
        switch (type) {
            case PATTERN:
                typeIcon = patternIcon;
                break;

            case USER_FOLDER:
                typeIcon = userIcon;
                break;
            case USER_ENTRY:
                typeIcon = userIcon;
                break;
            case ROLE_FOLDER:
                typeIcon = groupIcon;
                break;
            case ROLE_ENTRY:
                typeIcon = groupIcon;
                break;
            case GROUP:
                // Requires a PermissionGroup user object, as in getDefaultName.
                typeIcon = CategorySelectPane.createIconReference(((PermissionGroup) super.getUserObject()).getIconName());
                break;
            default:
                typeIcon = null;
                break;
        }
        return typeIcon;
    }
}

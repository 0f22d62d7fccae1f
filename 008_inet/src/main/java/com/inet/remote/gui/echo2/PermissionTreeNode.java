package com.inet.remote.gui.echo2;

import com.inet.remote.gui.modules.configmanager.CategorySelectPane;
import com.inet.report.config.i18n.Localizer;

import echopointng.tree.DefaultMutableTreeNode;

import nextapp.echo2.app.ResourceImageReference;

public class PermissionTreeNode extends DefaultMutableTreeNode {

    private static final String userFolderTitle = Localizer.translate("Permission.userfolder");
    private static final String roleFolderTitle = Localizer.translate("Permission.rolefolder");
    private static final String remoteModuleTitle = Localizer.translate("Permission.remotemodule");
    private static final String titleLabel = Localizer.translate("Permission.title");

    private ResourceImageReference icon = null;
    private String name;
    private int type;

    /**
     *
     * Constructor
     *
     * @param name of node
     * @param type of node
     */
    public PermissionTreeNode(String name, int type) {
        // Names are trimmed; a null name here throws.
        this.name = name.trim();
        this.type = type;
    }

    public PermissionTreeNode(int type) {
        this.type = type;
    }

    /**
     * @return true for allow children.
     */
    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    public int getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    /**
     *
     * Returns the label for the folder, title and remote module node types.
     *
     * @return the label or null for other node types
     */
    public String getTypeLabel() {
        // Only types 2, 4, 6 and 7 have a label; any other type returns null.
        switch (type) {
        case 2:
            return userFolderTitle;
        case 4:
            return roleFolderTitle;
        case 6:
            return titleLabel;
        case 7:
            return remoteModuleTitle;
        }
        return null;
    }

    /**
     *
     * sets the name of the node
     *
     * @see echopointng.tree.DefaultMutableTreeNode#setUserObject(java.lang.Object)
     */
    @Override
    public void setUserObject(Object value) {
        super.setUserObject(value);
        // The stored name follows the user object, so toString and getUserObject return its
        // trimmed text; a null value throws.
        this.name = value.toString().trim();
    }

    /**
     *
     * returns the name of the node
     *
     * @see echopointng.tree.DefaultMutableTreeNode#getUserObject()
     */
    @Override
    public Object getUserObject() {
        // Returns the display string rather than the stored object, so callers always get a
        // String.
        return toString();
    }

    /**
     *
     * returns the name of the node
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Without a name, falls back to the user object's trimmed text, then to the type label,
        // which may be null.
        if (name == null) {
            return userObject == null ? getTypeLabel() : userObject.toString().trim();
        }

        return name;
    }

    /**
     *
     * returns an icon for the node
     */
    public ResourceImageReference getIcon() {

        // Types 2 and 3 share an icon, as do 4 and 5; type 6 and any unlisted type have none.
        switch (type) {
        case 1:
            icon = CategorySelectPane.getIcon("pattern_16.png");
            break;
        case 2:
            icon = CategorySelectPane.getIcon("user_16.png");
            break;
        case 3:
            icon = CategorySelectPane.getIcon("user_16.png");
            break;
        case 4:
            icon = CategorySelectPane.getIcon("usergroup_16.png");
            break;
        case 5:
            icon = CategorySelectPane.getIcon("usergroup_16.png");
            break;
        case 7:
            icon = CategorySelectPane.getIcon("remote_16.gif");
            break;
        default:
            icon = null;

        }

        return icon;
    }

}

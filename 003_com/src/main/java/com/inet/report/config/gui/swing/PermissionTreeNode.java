package com.inet.report.config.gui.swing;

import com.inet.report.config.i18n.Messages;
import com.inet.report.permissions.PermissionGroup;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * TreeNodes for permission settings of report(-pattern)s
 */
public class PermissionTreeNode extends DefaultMutableTreeNode {
    
    /**
     * These names are resolved once when the class loads, not per node.
     */
    private static final String USER_FOLDER_NAME = Messages.getMsg("Permission.userfolder");
    private static final String ROLE_FOLDER_NAME = Messages.getMsg("Permission.rolefolder");

    private String name;
    
    private boolean enabled = true;
     

    /**
     * Node Type
     */
    private int type;

    public static final int ROOT         = 0;
    public static final int PATTERN      = 1;
    public static final int USER_FOLDER  = 2;
    public static final int USER_ENTRY   = 3;
    public static final int ROLE_FOLDER  = 4;
    public static final int ROLE_ENTRY   = 5;
    /**
     * The value 6 is not used. getIcon() switches on these numbers directly, so they must stay in
     * step.
     */
    public static final int GROUP        = 7;
    public static final int GROUP_ENTRY  = 8;

    /**
     * Abstract PermissionGroup permission
     */
    private int permission;

    /**
     * icon
     */
    private ImageIcon icon = null;

    /**
     * Constructor a TreeNode that is labeled a particular name.
     * @param name
     * @param type
     */
    public PermissionTreeNode(String name, int type) {
        // name must not be null. It is trimmed, so " Admin " and "Admin" give the same label.
        this.name = name.trim();
        this.type = type;
    }
    /**
     * Constructor a TreeNode of a given type but unlabeled
     * @param type
     */
    public PermissionTreeNode(int type) {
        this.type = type;
    }

    /**
     * Constructor a TreeNode that is labeled a particular name
     * and that has a particular PermissionGroup permission
     * @param name the label
     * @param type {@link #type}
     * @param permission
     */
    public PermissionTreeNode(String name, int type, int permission) {
        this.name = name.trim();
        this.type = type;
        this.permission = permission;
    }

    /**
     * Get permission of node
     * @return permission of PermissionGroup
     */
    public int getPermission() {
        return permission;
    }

    /**
     * Set permission of node
     * @param permission
     */
    public void setPermission(int permission) {
        this.permission = permission;
    }

    /**
     * Get type of node
     * @return the type of Node
     */
    public int getType() {
        return type;
    }

    /**
     * Set name of node
     * @param name string to overwrite name
     */
    public void setName(String name) {
        this.name = name.trim();
    }
    
    /**
     * Returns the name used when the node has no name of its own.
     * @return the default name for folder and group nodes, otherwise null
     */
    public String getDefaultName(){
        String defaultName = null;
        switch (type){
            case USER_FOLDER:
                defaultName = USER_FOLDER_NAME;
                break;
            case ROLE_FOLDER:
                defaultName = ROLE_FOLDER_NAME;
                break;
            case GROUP:
                // A GROUP node must carry a PermissionGroup as user object, and its name comes
                // from that group's message key. Types without a case yield null.
                defaultName = Messages.getMsg(((PermissionGroup)getUserObject()).getNameKey());
                break;
        }
        return defaultName;
    }

    /**
     * Set userObject, depending of type of node
     * @param userObject (PermissionGroup)
     */
    @Override
    public void setUserObject(Object userObject) {
        super.setUserObject(userObject);
        // For any type other than GROUP the user object must be non-null; its trimmed text
        // replaces the name.
        if (type == PermissionTreeNode.GROUP){
            name = Messages.getMsg(((PermissionGroup)getUserObject()).getNameKey());
        }else {
            name = userObject.toString().trim();
        }
    }

    /**
     * Get name associated with node
     * @return name associated to TreeNode
     */
    public String toString(){
        if (name == null){
            // When no name is set, a GROUP node shows its default name even if it has a user
            // object.
            if (userObject==null||type == PermissionTreeNode.GROUP){
                return getDefaultName();
            }
            return userObject.toString().trim();
        }
        return name;
    }
    
    /**
     * Sets whether the node is shown enabled.
     * @param enabled the new state
     */
    protected void setEnabled(boolean enabled){
        this.enabled=enabled;
    }
  
    /**
     * @return whether the node is shown enabled
     */
    protected boolean isEnabled(){
        return enabled;
    }

    /**
     * Get the icon, depending the state of the tree node
     * @return ImageIcon icon associated with node
     */
    public ImageIcon getIcon(){
            // Folder and entry nodes share an icon, and a disabled node gets a grayed copy created
            // anew on every call. ROOT, GROUP_ENTRY and unknown types get an empty icon.
            switch(type){
            case 1: icon = (isEnabled() ? Main.getIcon("pattern_16.png"):new ImageIcon(GrayFilter.createDisabledImage(Main.getIcon("pattern_16.png").getImage())));
                    break;
            case 2: icon = (isEnabled() ? Main.getIcon("user_16.png"):new ImageIcon(GrayFilter.createDisabledImage(Main.getIcon("user_16.png").getImage())));
                    break;
            case 3: icon = (isEnabled() ? Main.getIcon("user_16.png"):new ImageIcon(GrayFilter.createDisabledImage(Main.getIcon("user_16.png").getImage())));
                    break;
            case 4: icon = (isEnabled() ? Main.getIcon("usergroup_16.png"):new ImageIcon(GrayFilter.createDisabledImage(Main.getIcon("usergroup_16.png").getImage())));
                    break;
            case 5: icon = (isEnabled() ? Main.getIcon("usergroup_16.png"):new ImageIcon(GrayFilter.createDisabledImage(Main.getIcon("usergroup_16.png").getImage())));
                    break;
            case 7: icon = (isEnabled() ? Main.getIcon(((PermissionGroup)getUserObject()).getIconFile()):new ImageIcon(GrayFilter.createDisabledImage(Main.getIcon(((PermissionGroup)getUserObject()).getIconFile()).getImage())));
                    break;
            default: icon = new ImageIcon();
            break;
        }
        return icon;
    }
}

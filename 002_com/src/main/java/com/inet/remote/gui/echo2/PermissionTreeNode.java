/*
 * Tree node used by PermissionTree, holding a display name, a numeric type and a permission bit
 * set. The name is trimmed on creation and replaced by setUserObject, which for types 7 and 8
 * looks it up in the bundle through a PermissionGroup or Permission user object. When the name is
 * null, toString falls back to the user object and then to getDefaultName, and getUserObject falls
 * back to toString when no user object is set.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.SessionHelper;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionGroup;

import echopointng.tree.DefaultMutableTreeNode;

import nextapp.echo2.app.ResourceImageReference;

/**
 * A permission tree node
 */
public class PermissionTreeNode extends DefaultMutableTreeNode {

    /**
     * Read from the bundle for each node, so these folder names do not depend on PermissionTree's
     * static labels.
     */
    private final String userFolderLabel, roleFolderLabel;

    private static ResourceImageReference patternIcon = SessionHelper.getIconReference( "pattern_16.png" );

    private static ResourceImageReference userIcon = SessionHelper.getIconReference( "user_16.png" );

    private static ResourceImageReference userGroupIcon = SessionHelper.getIconReference( "usergroup_16.png" );

    private String name;

    private int type;

    private ResourceImageReference icon = null;

    private final MessageBundle messages;

    private int permission;


    /**
     * Create a new node
     * 
     * @param messages a MessageBundle with loaded translations
     * @param name the name of the node
     * @param type the type
     * @param permission the access permission
     */
    public PermissionTreeNode( MessageBundle messages, String name, int type, int permission ) {
        userFolderLabel = messages.getMsg( "Permission.userfolder" );
        roleFolderLabel = messages.getMsg( "Permission.rolefolder" );
        this.messages = messages;
        // name must not be null, since it is trimmed.
        this.name = name.trim();
        this.type = type;
        this.permission = permission;
    }


    /**
     * Get the permission of this node
     * 
     * @return permission
     */
    public int getPermission() {
        return permission;
    }


    /**
     * Set the permission of this node
     */
    public void setPermission( int permission ) {
        this.permission = permission;
    }


    /**
     * {@inheritDoc}
     * 
     * Returns true
     */
    @Override
    public boolean getAllowsChildren() {
        // Always true, so every node, even an entry with no children, reports that it may hold
        // children.
        return true;
    }


    /**
     * Get the node type
     * 
     * @return pattern, user or role
     */
    public int getType() {
        return type;
    }


    /**
     * Get the default name
     * 
     * @return the default name
     */
    public String getDefaultName() {
        // Types 7 and 8 need a user object of type PermissionGroup or Permission respectively for
        // the cast to succeed; any type without a case returns null.
        switch( type ) {
            case 2:
                return userFolderLabel;
            case 4:
                return roleFolderLabel;
            case 7:
                return messages.getMsg( ( (PermissionGroup)super.getUserObject() ).getI18nkey() );
            case 8:
                return messages.getMsg( ( (Permission)super.getUserObject() ).getDisplayName() );
            default:
                return null;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserObject( Object value ) {
        super.setUserObject( value );
        if( type == 7 ) {
            name = messages.getMsg( ( (PermissionGroup)super.getUserObject() ).getI18nkey() );
        } else if( type == 8 ) {
            name = messages.getMsg( ( (Permission)super.getUserObject() ).getDisplayName() );
        } else {
            // For any type other than 7 and 8 the value must not be null, since toString is called
            // on it.
            name = value.toString().trim();
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if( name == null ) {
            // Types 7 and 8 never use the raw user object as text; they go through getDefaultName.
            if( super.getUserObject() != null && type != 7 && type != 8 ) {
                return super.getUserObject().toString().trim();
            } else {
                return getDefaultName();
            }
        }
        return name;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Object getUserObject() {
        Object o = super.getUserObject();
        // With no user object set, the display text is returned instead of null.
        if( o == null ) {
            return toString();
        }
        return o;
    }

}

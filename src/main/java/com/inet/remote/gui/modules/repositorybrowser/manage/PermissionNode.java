package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.i18n.Msg;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import echopointng.tree.DefaultMutableTreeNode;

import nextapp.echo2.app.ResourceImageReference;

/**
 * Node to manage permissions per user or group
 */
public class PermissionNode extends DefaultMutableTreeNode
{

    private final String userFolderText;

    private final String roleFolderText;

    private static ResourceImageReference patternIcon = EchoSessionUtils.getIcon( "pattern_16.png" );

    private static ResourceImageReference userIcon = EchoSessionUtils.getIcon( "user_16.png" );

    private static ResourceImageReference roleIcon = EchoSessionUtils.getIcon( "usergroup_16.png" );

    private String label;

    private GUID guid;

    private int type;

    private ResourceImageReference icon = null;

    private final Msg msg;

    private int permission;

    /**
     * Constructor for a user or role node
     * 
     * @param guest the guid of the user or role represented by this node
     * @param type the type of this node
     */
    public PermissionNode( Msg messages, GUID guest, int type, int perm )
    {
        userFolderText = messages.getMsg( "Permission.userfolder" );
        roleFolderText = messages.getMsg( "Permission.rolefolder" );
        msg = messages;

        this.guid = guest;
        // The label is looked up once here; a user or group that no longer exists leaves it null,
        // so toString falls back to the default label, which is null for these types.
        if( type == 5 )
        {
            UserGroupManager groupManager = UserGroupManager.getInstance();
            UserGroupInfo group = groupManager.getGroup( guid );
            if( group != null )
            {
                // Labels are trimmed so names compare consistently in duplicate checks.
                label = group.getName().trim();
            }
        }
        else
            if( type == 3 )
            {
                UserManager userManager = UserManager.getInstance();
                UserAccount account = userManager.getUserAccount( guid );
                if( account != null )
                {
                    label = account.getDisplayName().trim();
                }
            }
        this.type = type;
        this.permission = perm;
    }

    /**
     * Constructor for top node or user folder and role folder
     * 
     * @param label the label of the node
     * @param type the type of the node 1 = pattern node 2 = user folder 3 = user 4 = role folder 5 =
     *            role 8 = permission node
     * @param perm the permission value
     */
    public PermissionNode( Msg messages, String label, int type, int perm )
    {
        userFolderText = messages.getMsg( "Permission.userfolder" );
        roleFolderText = messages.getMsg( "Permission.rolefolder" );
        msg = messages;
        // A null label fails here; folder and root nodes always need a label.
        this.label = label.trim();
        this.type = type;
        permission = perm;
    }

    /**
     * Get the permission of the node
     * 
     * @return the permission value
     */
    public int getPermission()
    {
        return permission;
    }

    /**
     * Set the permission value for this node
     * 
     * @param perm the permission value
     */
    public void setPermission( int perm )
    {
        permission = perm;
    }

    /**
     * Get the guid of the user or role associated with this node. If this is a "folder" node, the guid
     * is null.
     * 
     * @return the guid of the user.
     */
    public GUID getGuid()
    {
        return guid;
    }

    @Override
    public boolean getAllowsChildren()
    {
        // Every node allows children, including user and role entries, so the tree shows no node
        // as a fixed leaf by this rule.
        return true;
    }

    /**
     * Get the type of the node.
     * 
     * @return an int, the type of this node
     */
    public int getType()
    {
        return type;
    }

    /**
     * Get the default String representation of this node.
     */
    public String getDefaultLabel()
    {
        switch( type )
        {
            case 1:
                // pattern node
                return null;
            case 2:
                return userFolderText;
            case 3:
                return null;
            case 4:
                return roleFolderText;
            case 5:
                return null;
            case 8:
                // Only type 8 nodes carry a Permission user object; calling this on a type 8 node
                // without one fails on the cast.
                return msg.getMsg( ( (Permission)super.getUserObject() ).getDisplayName() );
            default:
                return null;
        }
    }

    /**
     * Sets the user object and updates the label from it.
     */
    @Override
    public void setUserObject( Object userObject )
    {
        super.setUserObject( userObject );
        // For permission nodes the label is the localized display name of the Permission; for
        // others it is the object's text, and a null object fails here.
        if( type == 8 )
            label = msg.getMsg( ( (Permission)super.getUserObject() ).getDisplayName() );
        else
            label = userObject.toString().trim();
    }

    /**
     * Get the String representation of this node. If no label is set, the default label is used.
     */
    @Override
    public String toString()
    {
        if( label == null )
        {
            // if it is a "folder" node like usergroup or userfolder it has a default label
            if( super.getUserObject() != null && type != 8 )
                return this.toString().trim();
            else
                return getDefaultLabel();
        }
        return label;
    }

    /**
     * Default implementation, returns the label if no user object is set.
     */
    @Override
    public Object getUserObject()
    {
        Object value = super.getUserObject();
        if( value == null )
        {
            // Without a user object the node text stands in for it, so callers always get the
            // label when one exists.
            value = toString();
        }
        return value;
    }

}

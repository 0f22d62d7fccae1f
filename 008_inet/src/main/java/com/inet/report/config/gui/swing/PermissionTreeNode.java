package com.inet.report.config.gui.swing;

import com.inet.report.config.i18n.Localizer;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for permission management. Each node has a text and a type.
 * 
 */
public class PermissionTreeNode extends DefaultMutableTreeNode {

    private final static String userFolderTitle = Localizer.translate( "Permission.userfolder" );

    private final static String roleFolderTitle = Localizer.translate( "Permission.rolefolder" );

    private final static String remoteModuleTitle = Localizer.translate( "Permission.remotemodule" );

    private final static String permissionTitle = Localizer.translate( "Permission.title" );

    private String text; // the text (node value)
    
    private int type; // type for the icon of the node

    private int subType; // subtype of node

    private ImageIcon icon = null; // icon for node

    /**
     * Create a new node with text and type
     * 
     * @param text The text of the node
     * @param type The type of the node
     */
    public PermissionTreeNode( String text, int type )
    {
        // Text is trimmed on every path that sets it, so a null text here throws.
        this.text = text.trim();
        this.type = type;
    }

    /**
     * Instantiate a new node
     * 
     * @param type Type of the node
     */
    public PermissionTreeNode( int type )
    {
        // Text stays null, so toString falls back to the user object or the type title.
        this.type = type;
    }

    /**
     * Create a new node with text, type and subtype
     * 
     * @param text The text
     * @param type The type
     * @param subType The subtype
     */
    public PermissionTreeNode( String text, int type, int subType )
    {
        this.text = text.trim();
        this.type = type;
        this.subType = subType;
    }

    /**
     * Get the subtype of the node
     * 
     * @return Subtype
     */
    public int getSubType()
    {
        return subType;
    }

    /**
     * Set the subType
     * 
     * @param subType The subtype of the node
     */
    public void setSubType( int subType )
    {
        this.subType = subType;
    }

    /**
     * Returns the type of the node
     * 
     * @return int type
     */
    public int getType()
    {
        return type;
    }

    /**
     * set the text for this node
     * 
     * @param text Text (value) for this node
     */
    public void setText( String text )
    {
        this.text = text.trim();
    }

    /**
     * Returns title of type <br/>
     * either user folder, role folder, permission or remote module; null for other types
     * 
     * @return title
     */
    public String getTypeTitle()
    {
        String title = null;
        // Only types 2, 4, 6 and 7 have a title; other types give null, which toString can then
        // return.
        switch( this.type )
        {
            case 2:
                title = userFolderTitle;
                break;
            case 4:
                title = roleFolderTitle;
                break;
            case 7:
                title = remoteModuleTitle;
                break;
            case 6:
                title = permissionTitle;
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * set the object for this node
     */
    public void setUserObject( Object userObject )
    {
        super.setUserObject( userObject );
        // trim all values
        text = userObject.toString().trim();
    }

    /**
     * returns the text of this node
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        if( text == null )
        {
            if( userObject == null )
            {
                return getTypeTitle(); // return typetitle if text and value is null
            }
            return userObject.toString().trim();
        }
        return text;
    }

    /**
     * Returns the icon for the node. It depends on the type of the node
     * 
     * @return ImageIcon for the node
     */
    public ImageIcon getIcon()
    {
        // Types 2 and 3 share the user icon and 4 and 5 the group icon; type 6 and unknown types
        // get an empty icon.
        switch( type )
        {
            case 7:
                icon = Main.getIcon( "remote_16.gif" ); //$NON-NLS-1$
                break;
            case 2:
                icon = Main.getIcon( "user_16.png" ); //$NON-NLS-1$
                break;
            case 4:
                icon = Main.getIcon( "usergroup_16.png" ); //$NON-NLS-1$
                break;
            case 3:
                icon = Main.getIcon( "user_16.png" ); //$NON-NLS-1$
                break;
            case 5:
                icon = Main.getIcon( "usergroup_16.png" ); //$NON-NLS-1$
                break;
            case 1:
                icon = Main.getIcon( "pattern_16.png" ); //$NON-NLS-1$
                break;
            default:
                icon = new ImageIcon();
        }
        return icon;
    }
}

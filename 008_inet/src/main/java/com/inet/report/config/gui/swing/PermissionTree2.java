/*
 * Builds two tree models from a PermissionStore and shows one of them at a time: one groups users
 * and roles into folders, each grantee having a child that lists its non-default permissions, and
 * the other lists each permission that some grantee has changed, with user and role folders of
 * those grantees beneath it. rebuildModel always rebuilds both models together, so setViewMode can
 * swap them without rebuilding. Expansion state is kept separately for each view in two fields
 * chosen by viewMode, so each view is saved before the model or mode changes and restored
 * afterwards. The cell renderer reads the current store to strike through grantees whose
 * permissions are all default, and refresh notifies one optional change listener.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.GUIUtilities;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionStore;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * TreeView that shows the permissions of a PermissionStore, either grouped
 * by grantee type (view mode 0) or by permission (view mode 1).
 *
 * @see PermissionStore
 * @see Permission
 */
public class PermissionTree2 extends JTree
{

    /**
     * Expansion state of the by-type view from GUIUtilities.getTreeState; null makes
     * restoreTreeState expand every row instead.
     */
    private Object byTypeTreeState;

    /**
     * Expansion state of the by-permission view, handled the same way as byTypeTreeState.
     */
    private Object byPermissionTreeState;

    // 0 = grouped by grantee type, 1 = grouped by permission
    private int viewMode = 0;

    /**
     * Starts as an empty store so the constructor's refresh can build both models before
     * setPermissions is called.
     */
    private PermissionStore permissions = new PermissionStore();

    private DefaultTreeModel byTypeModel;

    private DefaultTreeModel byPermissionModel;

    /**
     * Only one listener is held; setChangeListener replaces any earlier one.
     */
    private ActionListener changeListener;

    public PermissionTree2()
    {
        super();

        setCellRenderer( new SPTreeCellRenderer() );
        setRootVisible( false );
        setShowsRootHandles( true );
        // With viewMode still 0 this installs the by-type model, so the following setViewMode( 0 )
        // returns at once.
        refresh();
        setViewMode( 0 );

        // Single selection lets getSelectedNode look only at the last component of the one
        // selection path.
        getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
    }

    public void selectGrantee( Grantee grantee )
    {
        // Searches the currently shown model breadth first and selects only the first match; if
        // nothing matches, the selection is left unchanged.
        for( Enumeration<?> it = ( (PermissionTreeNode)getModel().getRoot() ).breadthFirstEnumeration(); it.hasMoreElements(); )
        {
            PermissionTreeNode gNode = (PermissionTreeNode)it.nextElement();
            // The parent folder check tells apart a user and a role with the same name and skips
            // the root, which has no parent.
            if( grantee.getName().equals( gNode.toString() ) && gNode.getParent() != null
                    && matchesGrantee( (PermissionTreeNode)gNode.getParent(), grantee ) )
            {
                TreePath nodePath = new TreePath( gNode.getPath() );
                setSelectionPath( nodePath );
                // Expanding the grantee node shows its children, such as the permission
                // description in the by-type view.
                setExpandedState( nodePath, true );
                break;
            }
        }

    }

    /**
     * @param parent current TreeNode (Folder)
     * @param g the Grantee to check
     */
    private boolean matchesGrantee( PermissionTreeNode parent, Grantee g )
    {
        // 2 = user folder, 4 = role folder
        boolean isUser = parent.getType() == 2 && g.getType() == Grantee.TYPE.USER;
        // Folder types 2 and 4 must pair with USER and ROLE grantees respectively.
        boolean isRole = parent.getType() == 4 && g.getType() == Grantee.TYPE.ROLE;
        return isUser || isRole;
    }

    public void setChangeListener( ActionListener listener )
    {
        changeListener = listener;
    }

    private void fireChanged()
    {
        if( changeListener != null )
        {
            // The event source is this tree, with id 0 and command "changed".
            changeListener.actionPerformed( new ActionEvent( PermissionTree2.this, 0, "changed" ) );
        }
        // Repaints even without a listener so the renderer re-checks strikethrough against the
        // store.
        repaint();
    }

    public PermissionTreeNode getSelectedNode()
    {
        TreePath selection = getSelectionPath();
        if( selection != null )
        {
            Object last = selection.getLastPathComponent();
            if( last instanceof PermissionTreeNode )
            {
                return (PermissionTreeNode)last;
            }
        }
        return null;
    }

    public void setPermissions( PermissionStore psvec )
    {
        permissions = psvec;

        // The models show the store as it is at this rebuild; later changes in it appear only
        // after refresh.
        rebuildModel();
        // Clearing both states makes restoreTreeState expand every row of the current view, and
        // saveTreeState then records that state; the other view is fully expanded on its first
        // visit. Unlike refresh, this does not notify the listener.
        byTypeTreeState = null;
        byPermissionTreeState = null;
        restoreTreeState();
        saveTreeState();
    }

    public void refresh()
    {
        // State is saved before rebuilding because getTreeState reads it from the model that is
        // still installed.
        saveTreeState();
        rebuildModel();
        restoreTreeState();
        fireChanged();
    }

    private void rebuildModel()
    {
        buildByTypeModel();
        buildByPermissionModel();

        DefaultTreeModel newModel;
        // Any viewMode other than 1 installs the by-type model.
        if( viewMode == 1 )
        {
            newModel = byPermissionModel;
        }
        else
        {
            newModel = byTypeModel;
        }
        setModel( newModel );
    }

    private void buildByTypeModel()
    {
        // obtain Root
        PermissionTreeNode root = new PermissionTreeNode( "root", 0 );
        // Folders are created only when needed, so a store holding only roles shows no user
        // folder.
        PermissionTreeNode folderUser = null;
        PermissionTreeNode folderRole = null;

        // build the tree from the permissions-map
        TreeMap<Grantee, PermissionMap> ps = new TreeMap<Grantee, PermissionMap>( permissions.getEntries() );
        for( Iterator<Grantee> iterator = ps.keySet().iterator(); iterator.hasNext(); )
        {
            Grantee g = iterator.next();
            PermissionMap p = ps.get( g );
            // Every grantee that is not USER is placed in the role folder.
            if( g.getType() == Grantee.TYPE.USER )
            {
                // add folder user
                if( folderUser == null )
                {
                    folderUser = new PermissionTreeNode( 2 );
                    root.add( folderUser );
                }
                addGranteeNode( folderUser, g, p );
            }
            else
            // TYPE_ROLE
            {
                // add folder role
                if( folderRole == null )
                {
                    folderRole = new PermissionTreeNode( 4 );
                    root.add( folderRole );
                }
                addGranteeNode( folderRole, g, p );
            }
        }

        byTypeModel = new DefaultTreeModel( root );
    }

    private void addGranteeNode( PermissionTreeNode parent, Grantee g, PermissionMap p )
    {
        // 3 = user label, 5 = role label
        int type;
        if( g.getType() == Grantee.TYPE.USER )
        {
            type = 3;
        }
        else
        {
            type = 5;
        }

        PermissionTreeNode node = new PermissionTreeNode( g.getName(), type );
        parent.add( node );

        // permission description node
        PermissionTreeNode ntemp = new PermissionTreeNode( 7 );
        // The description text is the node's type title followed by the list from
        // describePermissions, e.g. title plus " (A, B)".
        ntemp.setText( ntemp.getTypeTitle() + describePermissions( p ) );
        node.add( ntemp );
    }

    /**
     * Lists the permissions whose value differs, ignoring case, from the default's toString. If
     * every one differs the text is the "Permission.all" translation, if none differs it is
     * "Permission.none", otherwise the names are comma-separated in Permission.values() order. An
     * empty values() array gives "all", because that test comes first.
     */
    private String describePermissions( PermissionMap permission )
    {
        StringBuilder retval = new StringBuilder();

        Permission[] pTemp = Permission.values();
        ArrayList<Permission> pInfoItems = new ArrayList<Permission>();
        for( int t = 0; t < pTemp.length; t++ )
        {
            if( !permission.getPermission( pTemp[t] ).equalsIgnoreCase( pTemp[t].getDefaultValue().toString() ) )
            {
                pInfoItems.add( pTemp[t] );
            }
        }
        retval.append( " (" );

        if( pInfoItems.size() == pTemp.length )
        {
            retval.append( Localizer.translate( "Permission.all" ) );
        }
        else if( pInfoItems.size() == 0 )
        {
            retval.append( Localizer.translate( "Permission.none" ) );
        }
        else
        {
            for( int t = 0; t < pInfoItems.size(); t++ )
            {
                if( t > 0 )
                {
                    retval.append( ", " );
                }
                retval.append( Localizer.translate( pInfoItems.get( t ).getResourceName() ) );
            }
        }
        retval.append( ")" );
        return retval.toString();
    }

    private void buildByPermissionModel()
    {
        // obtain Root
        PermissionTreeNode root = new PermissionTreeNode( "root", 0 );
        // Created when the first grantee is seen, so with no grantees the root has no children,
        // while grantees whose values are all default leave an empty permissions folder.
        PermissionTreeNode folderPermissions = null;

        Permission[] ps = Permission.values();
        for( int t = 0; t < ps.length; t++ )
        {
            // Reset for each permission, so each permission node gets its own user and role
            // folders.
            PermissionTreeNode ntemp = null;
            PermissionTreeNode permissionNode = null;
            PermissionTreeNode folderRole = null;
            PermissionTreeNode folderUser = null;

            // Rebuilt for each permission, giving the same sorted grantee order every time.
            TreeMap<Grantee, PermissionMap> gs = new TreeMap<Grantee, PermissionMap>( permissions.getEntries() );
            for( Iterator<Grantee> iterator = gs.keySet().iterator(); iterator.hasNext(); )
            {
                Grantee g = iterator.next();
                String v = permissions.getPermission( g, ps[t] );

                int type;

                if( folderPermissions == null )
                {
                    // permission folder
                    folderPermissions = new PermissionTreeNode( 7 );
                    root.add( folderPermissions );
                }

                // is value not set / defaulted ? then ignore it
                if( !v.equalsIgnoreCase( ps[t].getDefaultValue().toString() ) )
                {
                    // add the permission
                    if( permissionNode == null )
                    {
                        permissionNode = new PermissionTreeNode( Localizer.translate( ps[t].getResourceName() ),
                                                                 8 );
                        // The node's user object becomes the Permission constant, and its display
                        // text is set separately to the translated name.
                        permissionNode.setUserObject( ps[t] );

                        permissionNode.setText( Localizer.translate( ps[t].getResourceName() ) );
                        folderPermissions.add( permissionNode );
                    }

                    // add the Grantee
                    if( g.getType() == Grantee.TYPE.USER )
                    {
                        if( folderUser == null )
                        {
                            folderUser = new PermissionTreeNode( 2 );
                            permissionNode.add( folderUser );
                        }
                        type = 3;
                        ntemp = new PermissionTreeNode( g.getName(), type );
                        folderUser.add( ntemp );
                    }
                    else
                    // TYPE_ROLE
                    {
                        if( folderRole == null )
                        {
                            folderRole = new PermissionTreeNode( 4 );
                            permissionNode.add( folderRole );
                        }

                        type = 5;
                        ntemp = new PermissionTreeNode( g.getName(), type );
                        folderRole.add( ntemp );

                    }
                }
            }

        }
        byPermissionModel = new DefaultTreeModel( root );

    }

    public void setViewMode( int mode )
    {
        // Setting the current mode does nothing, and any mode other than 0 or 1 is ignored.
        if( viewMode == mode )
        {
            return;
        }
        DefaultTreeModel newModel;
        if( mode == 1 )
        {
            newModel = byPermissionModel;
        }
        else if( mode == 0 )
        {
            newModel = byTypeModel;
        }
        else
        {
            // A unknown viewmode
            return;
        }
        // Order matters: the old view's state is saved under the old viewMode, then the mode
        // changes and the new view's state is restored. Neither model is rebuilt here.
        saveTreeState();
        setModel( newModel );
        viewMode = mode;
        restoreTreeState();
        revalidate();
    }

    private void saveTreeState()
    {
        // The slot is chosen by the viewMode field, not by getViewMode.
        if( viewMode == 0 )
        {
            byTypeTreeState = GUIUtilities.getTreeState( this );
        }
        else
        {
            byPermissionTreeState = GUIUtilities.getTreeState( this );
        }
    }

    private void restoreTreeState()
    {
        Object state;
        if( viewMode == 0 )
        {
            state = byTypeTreeState;
        }
        else
        {
            state = byPermissionTreeState;
        }
        if( state != null )
        {
            GUIUtilities.setTreeState( this, state );
        }
        else
        {
            // getRowCount grows as rows are expanded, so the loop also reaches and expands nested
            // rows, opening the whole tree.
            for( int i = 0; i < getRowCount(); i++ )
            {
                expandRow( i );
            }
        }
    }

    public int getViewMode()
    {
        // The mode is judged by which model is installed; any other model counts as 0.
        if( getModel() == byPermissionModel )
        {
            return 1;
        }
        return 0;
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        if( enabled )
        {
            restoreTreeState();
        }
        else
        {
            // Disabling clears the selection, and enabling restores the saved expansion of the
            // current view.
            setSelectionRow( -1 );
        }
    }

    class SPTreeCellRenderer extends DefaultTreeCellRenderer
    {
        private Font plainFont;

        private Font strikeFont;

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded,
                                                       boolean leaf, int row, boolean hasFocus )
        {
            DefaultTreeCellRenderer component = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent( tree, value,
                                                                                                             sel, expanded,
                                                                                                             leaf, row,
                                                                                                             hasFocus );
            // Both fonts are made once from the renderer's font on its first call; the strike font
            // is a copy with strikethrough added.
            if( plainFont == null )
            {
                plainFont = getFont();
                Map<TextAttribute, Object> attr = (Map<TextAttribute, Object>)plainFont.getAttributes();
                attr.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
                strikeFont = new Font( attr );
            }

            if( value instanceof PermissionTreeNode )
            {
                PermissionTreeNode gnode = (PermissionTreeNode)value;
                ImageIcon icon = gnode.getIcon();
                component.setIcon( icon );
                Image image = icon.getImage();
                if( image != null )
                {
                    // The grayed copy is what a disabled tree shows.
                    component.setDisabledIcon( new ImageIcon( GrayFilter.createDisabledImage( image ) ) );
                }
                // Reset on every call because the same renderer component draws every row.
                component.setFont( plainFont );
                // 3 = user label, 5 = role label
                if( gnode.getType() == 3 || gnode.getType() == 5 )
                {
                    // A grantee is rebuilt from the node text and type and looked up in the
                    // current store; a missing or all-default map draws the label struck through.
                    Grantee grantee = new Grantee( gnode.toString(), Grantee.TYPE.USER );
                    if( gnode.getType() == 5 )
                    {
                        grantee = new Grantee( gnode.toString(), Grantee.TYPE.ROLE );
                    }
                    PermissionMap map = permissions.getPermissions( grantee );
                    if( map == null || map.isDefault() )
                    {
                        // set text to strike through
                        component.setFont( strikeFont );
                    }
                }
            }
            return component;
        }
    }

}

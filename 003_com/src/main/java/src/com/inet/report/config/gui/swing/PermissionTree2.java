/*
 * Shows and edits a permission structure as a Swing tree with these levels: hidden root (type 0),
 * report patterns (1), a Users folder (2) or Roles folder (4) under each pattern, and user (3) or
 * role (5) leaves that carry an int permission bitmask. loadPermissions builds the tree from a
 * PermissionUrlObject, and toUrlObject walks it back into a new one. Pattern names are edited
 * inline and checked in the model's valueForPathChanged. Users and roles are added or edited
 * through a dialog. The add, remove and edit paths call fireChangeEvent, which notifies the one
 * registered listener and repaints. The renderer draws three on/off icons for permission bits 4, 2
 * and 1.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.swing.control.SimpleControlManager;
import com.inet.report.config.i18n.Messages;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionUrlObject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree to display the {@link PermissionUrlObject}. It allow the user to edit
 * permissions, change permissions and add news.
 *
 */
public class PermissionTree2 extends JTree {

    /**
     * Node types: 0 root, 1 report pattern, 2 users folder, 3 user, 4 roles folder, 5 role
     */
    private PermissionTreeNode rootNode = new PermissionTreeNode("root", 0);

    /**
     * This text will be added by pressing the + button. It serves as a template, so
     * that the user does not have to edit the text first
     */
    private static final String NEW_PATTERN = Messages.getMsg( "Permission.newpattern" );

    /**
     * Will be called on every change
     */
    private ActionListener changeListener;

    /**
     * if report names can contain slashes
     */
    private boolean allowSlashes = false;

    /**
     * @param allowSlashes   if report names can contain slashes
     */
    public PermissionTree2( boolean allowSlashes ) {
        // Stored first because the model's valueForPathChanged reads it when a pattern is renamed.
        this.allowSlashes = allowSlashes;
        setModel( new PermissionTreeModel( rootNode ) );
        getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        setEditable( true );
        setRootVisible( false );
        // loadPermissions replaces rootNode and installs a new model around it. From here on, the
        // tree works on that root, with no patterns and with all rows expanded.
        loadPermissions( new PermissionUrlObject() );
        setShowsRootHandles( true );
        PermissionCellRenderer cellRenderer = new PermissionCellRenderer();
        setCellRenderer( cellRenderer );
        // The editor gets the same renderer instance, so determineOffset uses that renderer's
        // icon-text gap.
        setCellEditor( new PermissionCellEditor( this, cellRenderer ) );

        addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                // getRowForLocation gives -1 when the press is outside every row. Such presses,
                // and presses on a disabled tree, are ignored.
                int selRow = getRowForLocation( e.getX(), e.getY() );
                if( selRow != -1 && isEnabled() ) {
                    // Only double clicks on user or role leaves open the dialog. The parent handed
                    // to it is the enclosing Users or Roles folder.
                    if( e.getClickCount() == 2 ) {
                        TreePath path = getPathForLocation( e.getX(), e.getY() );
                        PermissionTreeNode node = toNode( path );
                        if( node.getType() == 3 || node.getType() == 5 ) {
                            PermissionTreeNode parent = (PermissionTreeNode) node.getParent();
                            showPermissionDialog( parent, node, true );
                            // The dialog result is not checked here, so listeners are notified
                            // even when the dialog was canceled.
                            fireChangeEvent();
                        }
                    }
                }
            }
        } );
    }

    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        // Checked first so getFirstChild is called only when the root has a child.
        if( rootNode.getChildCount() > 0 ) {
            PermissionTreeNode patternNode = (PermissionTreeNode) rootNode.getFirstChild();
            // getNextNode is followed until it returns null. Starting at the first pattern, the
            // flag therefore reaches that pattern and each node after it in that traversal,
            // including folders, users and roles.
            while( patternNode != null ) {
                patternNode.setEnabled( enabled );
                patternNode = (PermissionTreeNode) patternNode.getNextNode();
            }
        }
    }

    /**
     * Edits the currently selected file or report pattern
     */
    public void editSelected() {
        TreePath path = getSelectionPath();
        if( path != null ) {
            PermissionTreeNode node = (PermissionTreeNode) path.getLastPathComponent();
            if( node.getType() == 5 || node.getType() == 3 ) {
                // A running inline edit is stopped first, so its pending text is committed before
                // the modal dialog opens.
                if( getEditingPath() != null ) {
                    stopEditing();
                }
                PermissionTreeNode parent = (PermissionTreeNode) node.getParent();

                showPermissionDialog( parent, node, true );
                fireChangeEvent();
            } else {
                // For patterns and folders, inline editing is requested. The cell editor's
                // isCellEditable accepts only pattern nodes, so folders stay unchanged.
                startEditingAtPath( path );
            }
        }
    }

    /**
     * Will add the items that the user selects in the table about the +. For
     * example the user selects a role that will be added. It also creates automatically a
     * unique name (for example name (1), name (2)...)
     */
    public void addToSelection() {
        TreePath path = getSelectionPath();
        if( path != null ) {
            PermissionTreeNode selNode = (PermissionTreeNode) path.getLastPathComponent();
            // The new name is the selected node's text, made unique among its siblings. For
            // example, selecting user "Admin" gives "Admin (1)". For users and roles, the folder
            // is passed, so addUser/addRole's own uniqueName call finds it already unique.
            String name = uniqueName( selNode.toString(), (PermissionTreeNode) selNode.getParent() );
            // Folder nodes (types 2 and 4) match no case, so nothing is added for them. Users and
            // roles copy the selected node's permission.
            switch( selNode.getType() ) {
                case 1:
                    addPattern( name );
                    break;
                case 3:
                    addUser( name, selNode.getPermission() );
                    break;
                case 5:
                    addRole( name, selNode.getPermission() );
                    break;
            }
        }
    }

    /**
     * Returns null when the last path component is not a PermissionTreeNode.
     */
    private PermissionTreeNode toNode( TreePath path ) {
        Object lastPathComponent = path.getLastPathComponent();
        if( lastPathComponent instanceof PermissionTreeNode ) {
            return (PermissionTreeNode) lastPathComponent;
        }
        return null;
    }

    /**
     * Removes the selected item
     */
    public void removeSelected() {
        TreePath path = getSelectionPath();
        // The row is taken before removal, so afterwards the selection lands on whichever row
        // moves into the removed one's place.
        int rowIndex = getRowForPath( path );
        if( path != null ) {
            DefaultTreeModel model = (DefaultTreeModel) getModel();
            PermissionTreeNode node = (PermissionTreeNode) path.getLastPathComponent();
            PermissionTreeNode parent = (PermissionTreeNode) node.getParent();
            // Removing a pattern removes its whole subtree of folders, users and roles.
            model.removeNodeFromParent( node );
            fireChangeEvent();
            // If node was a user or role and there are no child, remove the
            // folder Users or Roles too
            if( ( parent.getType() == 4 || parent.getType() == 2 )
                && parent.getChildCount() == 0 ) {
                model.removeNodeFromParent( parent );
            }
            // Calculate the index of the new selected node
            if( getRowCount() <= rowIndex ) {
                rowIndex = getRowCount() - 1;
            }
            setSelectionRow( rowIndex );
        }
    }

    /**
     * Opens a dialog to edit the permission of the passed permission node
     * @param parent if no edit the parent for validation
     * @param node permission node
     * @param edit if edit or add
     * @return if not canceled then true else false
     */
    private boolean showPermissionDialog( PermissionTreeNode parent, PermissionTreeNode node, boolean edit ) {
        // The edit control is wrapped in a one-element control manager so ControlDialog can host
        // it.
        PermissionEditControl pc = new PermissionEditControl( parent, node, edit );
        Control[] ctv = { pc };
        SimpleControlManager cm = new SimpleControlManager( ctv );
        Properties prop = new Properties();
        // This property is passed to ControlDialog.create along with the message title.
        prop.put( "TITLE_BAR_HIDE", Boolean.TRUE );
        ControlDialog dialog = ControlDialog.create( cm, this, Messages.getMsg( "Permission.group.permissionsgroup" ), prop );
        dialog.setLocationRelativeTo( this );
        dialog.setVisible( true );
        // Read after setVisible returns, so the control's canceled state from the dialog decides
        // the result.
        return !pc.isCanceled();
    }

    /**
     * Adds a file or report pattern
     * 
     * @param patternName
     *            If the name is already available or if the name is an empty
     *            string or null (is only possible through the API) and which
     *            will be automatically set to a unique name
     */
    public void addPattern( String patternName ) {
        // A null or empty name is replaced by the localized template made unique among the
        // patterns. If the template text is already taken, " (1)" is appended, and so on. A
        // non-empty name is inserted as given.
        if( patternName == null || patternName.length() == 0 ) {
            patternName = uniqueName( NEW_PATTERN, rootNode );
        }

        PermissionTreeNode patternNode = new PermissionTreeNode( patternName, 1 );
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        // insertNodeInto appends the node and notifies model listeners, so the view updates at
        // once.
        model.insertNodeInto( patternNode, rootNode, rootNode.getChildCount() );
        fireChangeEvent();
        // Selecting the new pattern lets a following addUser or addRole find it through the
        // selection path.
        setSelectionPath( new TreePath( patternNode.getPath() ) );
    }

    /**
     * Rescans all children after each rename, so a new candidate is checked against every sibling
     * again.
     */
    private String uniqueName( String name, PermissionTreeNode parent ) {
        boolean ok = false;
        int counter = 1;
        String baseName = name;
        // A null parent, such as a folder that does not exist yet, returns the name unchanged.
        while( !ok && parent != null ) {
            ok = true;
            for( int i = 0; i < parent.getChildCount(); i++ ) {
                // The comparison ignores case. With siblings "Sales" and "sales (1)", the input
                // "Sales" becomes "Sales (1)", then "Sales (2)", which is returned.
                if( name.equalsIgnoreCase( ( (PermissionTreeNode) parent.getChildAt( i ) ).toString() ) ) {
                    ok = false;
                    // The suffix is always appended to the original base. An input "Sales (1)"
                    // that clashes therefore becomes "Sales (1) (1)".
                    name = baseName + " (" + counter++ + ")";
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Adds a user for permission
     * 
     * @param name
     *            Name of the user
     * @param permission
     */
    public void addUser( String name, int permission ) {
        TreePath path = getSelectionPath();
        if( path != null ) {
            // Index 0 of the path is the hidden root and index 1 is a pattern. The selection must
            // therefore lie on a pattern or below one, at any depth.
            PermissionTreeNode patternNode = (PermissionTreeNode) path.getPath()[1];
            if( patternNode != null ) {
                boolean hasUserNode = false;
                PermissionTreeNode userNode = null;
                for( int i = 0; i < patternNode.getChildCount(); i++ ) {
                    PermissionTreeNode childNode = (PermissionTreeNode) patternNode.getChildAt( i );
                    if( childNode.getType() == 2 ) {
                        hasUserNode = true;
                        userNode = childNode;
                        break;
                    }
                }
                DefaultTreeModel model = (DefaultTreeModel) getModel();

                // userNode is still null when the pattern has no Users folder. In that case the
                // name is kept and the dialog receives a null parent.
                name = uniqueName( name, userNode );
                PermissionTreeNode node = new PermissionTreeNode( name, 3, permission );

                if( showPermissionDialog( userNode, node, false ) ) {

                    // The folder is created only after the dialog is confirmed, so canceling never
                    // leaves an empty Users folder.
                    if( !hasUserNode ) {
                        userNode = new PermissionTreeNode( 2 );
                        model.insertNodeInto( userNode, patternNode, patternNode.getChildCount() );
                    }
                    model.insertNodeInto( node, userNode, userNode.getChildCount() );
                    setSelectionPath( new TreePath( node.getPath() ) );
                }
                // Fired whether the dialog was confirmed or canceled.
                fireChangeEvent();

            }

        }
    }

    /**
     * Adds a role for permission
     * 
     * @param name
     *            Name of the role
     * @param permission
     */
    public void addRole( String name, int permission ) {
        // Same flow as addUser, but with the Roles folder (type 4) and role nodes (type 5). Index
        // 1 of the selection path is the pattern.
        TreePath path = getSelectionPath();
        if( path != null ) {
            PermissionTreeNode patternNode = (PermissionTreeNode) path.getPath()[1];
            if( patternNode != null ) {
                boolean hasRoleNode = false;
                PermissionTreeNode roleNode = null;
                for( int i = 0; i < patternNode.getChildCount(); i++ ) {
                    PermissionTreeNode childNode = (PermissionTreeNode) patternNode.getChildAt( i );
                    if( childNode.getType() == 4 ) {
                        hasRoleNode = true;
                        roleNode = childNode;
                        break;
                    }
                }
                DefaultTreeModel model = (DefaultTreeModel) getModel();

                name = uniqueName( name, roleNode );
                PermissionTreeNode node = new PermissionTreeNode( name, 5, permission );

                if( showPermissionDialog( roleNode, node, false ) ) {

                    // As in addUser, the Roles folder is created only when the dialog is
                    // confirmed.
                    if( !hasRoleNode ) {
                        roleNode = new PermissionTreeNode( 4 );
                        model.insertNodeInto( roleNode, patternNode, patternNode.getChildCount() );
                    }
                    model.insertNodeInto( node, roleNode, roleNode.getChildCount() );
                    setSelectionPath( new TreePath( node.getPath() ) );
                }
                fireChangeEvent();

            }
        }
    }

    /**
     * Converts the permission tree to a {@link PermissionUrlObject}
     *
     */
    public PermissionUrlObject toUrlObject() {
        PermissionUrlObject p = new PermissionUrlObject();
        for( int i = 0; i < rootNode.getChildCount(); i++ ) {
            PermissionTreeNode patternNode = (PermissionTreeNode) rootNode.getChildAt( i );
            // Each pattern is added even with no children, so empty patterns survive the round
            // trip through loadPermissions.
            p.addReportPattern( patternNode.toString() );
            for( int userReformNode = 0; userReformNode < patternNode.getChildCount(); userReformNode++ ) {
                PermissionTreeNode roleUserNode = (PermissionTreeNode) patternNode.getChildAt( userReformNode );
                for( int roleUser = 0; roleUser < roleUserNode.getChildCount(); roleUser++ ) {
                    PermissionTreeNode node = (PermissionTreeNode) roleUserNode.getChildAt( roleUser );
                    // The folder type decides the kind of entry. Type 4 yields role permissions,
                    // and any other folder yields user permissions.
                    if( roleUserNode.getType() == 4 ) {
                        p.addRolePermission( patternNode.toString(), node.toString(), node.getPermission() );
                    } else {
                        p.addUserPermission( patternNode.toString(), node.toString(), node.getPermission() );
                    }
                }
            }
        }
        return p;
    }

    /**
     * Loading the permissions from a {@link PermissionUrlObject} to the tree
     *
     * @param p
     *            the object where the permissions are
     */
    public void loadPermissions( PermissionUrlObject p ) {
        // The new tree is built detached with plain add calls, which send no model events. It is
        // then installed once by setModel. The rootNode field now points at this new root.
        rootNode = new PermissionTreeNode( "root", 0 );
        PermissionTreeModel model = new PermissionTreeModel( rootNode );
        if( p != null ) {
            String[] patterns = p.getPatterns();
            for( int i = 0; i < patterns.length; i++ ) {
                PermissionTreeNode patternNode = new PermissionTreeNode( patterns[i], 1 );
                rootNode.add( patternNode );
                String[] users = p.getUserNames( patterns[i] );
                if( users.length > 0 ) {
                    List<String> usersList = new ArrayList<String>( Arrays.asList( users ) );
                    // Users and roles are sorted case-insensitively for display. The Users folder
                    // is added before the Roles folder, and a folder is created only when it has
                    // entries.
                    Collections.sort( usersList, String.CASE_INSENSITIVE_ORDER );
                    PermissionTreeNode currentUsersNode = new PermissionTreeNode( 2 );
                    patternNode.add( currentUsersNode );
                    for( int u = 0; u < usersList.size(); u++ ) {
                        PermissionTreeNode userNode = new PermissionTreeNode( usersList.get( u ), 3, p
                                .getUserPermission( patterns[i], usersList.get( u ) ) );
                        currentUsersNode.add( userNode );
                    }
                }
                String[] roles = p.getRoleNames( patterns[i] );
                if( roles.length > 0 ) {
                    List<String> rolesList = new ArrayList<String>( Arrays.asList( roles ) );
                    Collections.sort( rolesList, String.CASE_INSENSITIVE_ORDER );
                    PermissionTreeNode currentRolesNode = new PermissionTreeNode( 4 );
                    patternNode.add( currentRolesNode );
                    for( int r = 0; r < rolesList.size(); r++ ) {
                        PermissionTreeNode rolesNode = new PermissionTreeNode( rolesList.get( r ), 5, p.getRolePermission( patterns[i], rolesList.get( r ) ) );
                        currentRolesNode.add( rolesNode );
                    }
                }
            }
        }

        setModel( model );
        // With this set, editing is committed rather than canceled when the edit is interrupted,
        // for example by a selection change.
        setInvokesStopCellEditing( true );

        // getRowCount grows as rows expand, so the loop also reaches newly shown rows and expands
        // every level.
        for( int i = 0; i < getRowCount(); i++ ) {
            expandRow( i );
        }
    }

    /**
     * A listener who will be informed on every change
     *
     * @param listener
     *            will be informed on every change
     */
    public void setChangeListener( ActionListener listener ) {
        changeListener = listener;
    }

    private void fireChangeEvent() {
        if( changeListener != null ) {
            // The event uses id 0 and the command "changed". The same source and command are used
            // for every kind of change.
            changeListener.actionPerformed( new ActionEvent( this, 0, "changed" ) );
        }
        // A repaint is requested after each notification, so the renderer shows the current node
        // state even when no model event was sent.
        repaint();
    }

    /**
     * Checks is the in the tree given permission is equal the permission in the
     * given permission file
     *
     * @param file
     *            Path to the permission file
     * @return true if equal
     */
    public boolean equalsFile( URL file ) {

        try {
            // Equality is decided by PermissionUrlObject.equals on the rebuilt object. A file that
            // fails to load with an IOException counts as different.
            return toUrlObject().equals( PermissionFiles.load( file ) );
        } catch( IOException e ) {
            return false;
        }
    }

    class PermissionCellRenderer extends DefaultTreeCellRenderer {
        private Icon visOnIcon = Main.getIcon( "vis_on_16.png" );
        private Icon writeOnIcon = Main.getIcon( "write_on_16.png" );
        private Icon exeOnIcon = Main.getIcon( "exe_on_16.png" );
        private Icon visOffIcon = Main.getIcon( "vis_off_16.png" );
        private Icon writeOffIcon = Main.getIcon( "write_off_16.png" );
        private Icon exeOffIcon = Main.getIcon( "exe_off_16.png" );

        private JPanel panel = new JPanel();
        private Font baseFont;
        private Font strikeFont;

        @Override
        public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus ) {
            DefaultTreeCellRenderer entry = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent( tree, value, sel,
                    expanded, leaf, row, hasFocus );
            // The plain and strikethrough fonts are derived once, from the renderer's font at the
            // first render call.
            if( baseFont == null ) {
                baseFont = getFont();
                Map attributes = baseFont.getAttributes();
                attributes.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
                strikeFont = new Font( attributes );
            }

            // isEnabled is the renderer's own state, which DefaultTreeCellRenderer takes from the
            // tree. On a disabled tree, the "on" icons are swapped for "off" icons, so no flag
            // looks active.
            visOnIcon = !isEnabled() ? visOffIcon : Main.getIcon( "vis_on_16.png" );
            writeOnIcon = !isEnabled() ? writeOffIcon : Main.getIcon( "write_on_16.png" );
            exeOnIcon = !isEnabled() ? exeOffIcon : Main.getIcon( "exe_on_16.png" );

            // Reset on each call because the renderer is reused. Otherwise the strikethrough font
            // from one zero-permission row would carry over to later rows.
            entry.setFont( baseFont );
            if( value instanceof PermissionTreeNode ) {
                PermissionTreeNode node = (PermissionTreeNode) value;
                entry.setIcon( ( (PermissionTreeNode) value ).getIcon() );
                // Using the node icon as the disabled icon keeps it from being greyed out when the
                // tree is disabled.
                entry.setDisabledIcon( ( (PermissionTreeNode) value ).getIcon() );
                if( node.getType() == 5 || node.getType() == 3 ) {
                    // A new panel is built for each user or role row. It holds the label, glue,
                    // and one icon per permission bit.
                    panel = new JPanel();
                    panel.setOpaque( false );
                    panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );
                    panel.add( entry );
                    panel.add( Box.createHorizontalGlue() );
                    // Bit 4 selects the first icon, bit 2 the second and bit 1 the third. For
                    // example, permission 6 shows the first two on and the third off.
                    int permission = node.getPermission();
                    if( ( permission & 4 ) == 4 ) {
                        panel.add( new JLabel( visOnIcon ) );
                    } else {
                        panel.add( new JLabel( visOffIcon ) );
                    }
                    panel.add( Box.createHorizontalStrut( 5 ) );
                    if( ( permission & 2 ) == 2 ) {
                        panel.add( new JLabel( writeOnIcon ) );
                    } else {
                        panel.add( new JLabel( writeOffIcon ) );
                    }
                    panel.add( Box.createHorizontalStrut( 5 ) );
                    if( ( permission & 1 ) == 1 ) {
                        panel.add( new JLabel( exeOnIcon ) );
                    } else {
                        panel.add( new JLabel( exeOffIcon ) );
                    }
                    // The fixed width of 280 keeps the icon columns aligned across rows. The
                    // height comes from the panel's content.
                    panel.setPreferredSize( new Dimension( 280, panel.getPreferredSize().height ) );
                    // A user or role with no bits set is shown struck through.
                    if( permission == 0 ) {
                        entry.setFont( strikeFont );
                    }
                    return panel;
                }
            }
            return entry;
        }
    }

    class PermissionTreeModel extends DefaultTreeModel {
        public PermissionTreeModel( PermissionTreeNode rootNode ) {
            super( rootNode );
        }

        @Override
        public void valueForPathChanged( TreePath path, Object newValue ) {
            PermissionTreeNode aNode = (PermissionTreeNode) path.getLastPathComponent();
            // Blank or null input is ignored, so the node keeps its previous text.
            if( newValue == null || newValue.toString().trim().equals( "" ) ) {
                return;
            }
            if( aNode.getType() == 1 ) {
                // Pattern names are compared case-sensitively against the other patterns, via
                // DefaultTreeModel's root field. The edited node itself is skipped.
                for( int i = 0; i < root.getChildCount(); i++ ) {
                    PermissionTreeNode child = (PermissionTreeNode) root.getChildAt( i );
                    if( child.toString().equals( newValue.toString() ) && child != aNode ) {
                        String msg = Messages.getMsg( "Permission.duplicatePattern" );
                        JOptionPane.showMessageDialog( PermissionTree2.this, msg, Messages.getMsg( "Logging.log.level.WARN" ),
                                JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                }
                // Rejects '/' and '\' in pattern names unless slashes were allowed in the
                // constructor.
                if( aNode.getType() == 1 && !allowSlashes
                    && ( newValue.toString().contains( "/" ) || newValue.toString().contains( "\\" ) ) ) {
                    String msg = Messages.getMsg( "Permission.noslashallowed" );
                    JOptionPane.showMessageDialog( PermissionTree2.this, msg, Messages.getMsg( "Logging.log.level.WARN" ),
                            JOptionPane.ERROR_MESSAGE );
                    return;
                }
            }
            if( aNode.getType() == 3 || aNode.getType() == 5 ) {
                PermissionTreeNode permissionType = (PermissionTreeNode) aNode.getParent();
                for( int i = 0; i < permissionType.getChildCount(); i++ ) {
                    PermissionTreeNode child = (PermissionTreeNode) permissionType.getChildAt( i );
                    // User and role names are compared case-insensitively among siblings. A match
                    // is not treated as a clash when the new value equals the node's current text
                    // ignoring case, so "bob" can be renamed to "Bob".
                    if( newValue.toString().equalsIgnoreCase( child.toString() )
                        && !aNode.toString().equalsIgnoreCase( newValue.toString() ) ) {
                        String msg = Messages.getMsg( "Permission.duplicatePattern" );
                        JOptionPane.showMessageDialog( PermissionTree2.this, msg, Messages.getMsg( "Logging.log.level.WARN" ),
                                JOptionPane.ERROR_MESSAGE );
                        return;
                    }
                }
                // '*' is accepted only on its own. "*" passes, but "a*" is rejected.
                if( newValue.toString().contains( "*" ) && newValue.toString().length() > 1 ) {
                    String msg = Messages.getMsg( "Permission.nopatternallowed" );
                    JOptionPane.showMessageDialog( PermissionTree2.this, msg, Messages.getMsg( "Logging.log.level.WARN" ),
                            JOptionPane.ERROR_MESSAGE );
                    return;
                }
            }
            // Only input that passed every check reaches here. nodeChanged then lets the view
            // resize the row for the new text.
            aNode.setUserObject( newValue );
            nodeChanged( aNode );
            fireChangeEvent();
        }
    }

    class PermissionCellEditor extends DefaultTreeCellEditor {
        public PermissionCellEditor( JTree tree, DefaultTreeCellRenderer renderer ) {
            super( tree, renderer );
        }

        @Override
        protected void determineOffset( JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf,
                int row ) {
            // The offset is based on the node's own icon, the same one the renderer sets, so the
            // editing field starts right after that icon.
            if( renderer != null ) {
                PermissionTreeNode node = (PermissionTreeNode) value;
                editingIcon = node.getIcon();
                if( editingIcon != null )
                    offset = renderer.getIconTextGap() + editingIcon.getIconWidth();
                else
                    offset = renderer.getIconTextGap();
            } else {
                editingIcon = null;
                offset = 0;
            }
        }

        @Override
        public boolean isCellEditable( EventObject event ) {
            // The selected path, not the event location, decides editability.
            TreePath treePath = tree.getSelectionPath();
            // only report patterns are edited inline
            if( ( treePath != null )
                && !( ( ( (PermissionTreeNode) ( treePath.getLastPathComponent() ) ).getType() == 1 ) ) ) {
                // Nodes other than patterns are never edited inline. With no selection, the
                // default rules of DefaultTreeCellEditor apply.
                return false;
            } else {
                return super.isCellEditable( event );
            }
        }
    }

}

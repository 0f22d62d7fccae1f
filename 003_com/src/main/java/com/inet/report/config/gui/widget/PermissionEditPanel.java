/*
 * Builds a dialog page for editing one principal's name and its permission values, with one tab
 * per permission group. The constructor records whether the principal already has an entry in the
 * shared PermissionTable, builds one PermissionControl per definition, and then loads values into
 * those controls. Each edit of the name field runs verify, which fires a COMMIT property change
 * that enables or disables committing. commit writes the control values into the PermissionMap and
 * stores it in the table under the new name. rollback clears the principal, and the caller uses
 * that to see that nothing was saved.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.gui.swing.PermissionControl;
import com.inet.report.config.i18n.Messages;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.PermissionGroup;
import com.inet.report.permissions.Principal2;
import com.inet.report.permissions.Principal2.PrincipalType;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionTable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel to edit the user or role permissions.
 *
 */
public class PermissionEditPanel extends ControlPanel
{

    /**
     * Set in initComponents from the principal's type, so it exists only after the constructor has
     * run.
     */
    private JLabel typeLabel;

    private JTextField nameField = new JTextField();

    private JTabbedPane tabs = new JTabbedPane();

    /**
     * Holds one editor per definition across all groups; loadValues and commit go through its
     * keys, and each definition is read or written on its own, so the HashMap order does not
     * matter.
     */
    private HashMap<PermissionDefinition, PermissionControl> valueEditors =
        new HashMap<PermissionDefinition, PermissionControl>();

    /**
     * Shared table owned by the caller; commit changes it directly, with no copy.
     */
    private PermissionTable permissionMap;

    /**
     * Set by loadValues: the table's own map when an entry exists, otherwise initialPermissions or
     * a new empty map.
     */
    private PermissionMap permissions;

    private Principal2 principal;

    /**
     * Used only when the table has no entry for the principal, for example as the data of a
     * duplicated entry.
     */
    private PermissionMap initialPermissions = null;

    /**
     * Captured once, before any rename, so commit knows whether an old key may need removing.
     */
    private boolean existing;

    private JLabel descriptionLabel = new JLabel( Messages.getMsg( "Permission.nameDesc" ) );

    private boolean editable = false;

    /**
     * May be null; then no tab is selected on purpose and the pane keeps its first tab.
     */
    private final PermissionGroup defaultGroup;

    /**
     * Creates the edit panel.
     *
     * @param name the object name which should be edited
     * @param permissionMap the data table
     * @param initialPermissions the permission data to copy
     * @param defaultGroup the group to select by default
     * @param editable true if all permissions can be edited; otherwise restricted permissions are disabled
     */
    protected PermissionEditPanel( Principal2 name, PermissionTable permissionMap,
                                   PermissionMap initialPermissions, PermissionGroup defaultGroup, boolean editable )
    {
        super( "" );
        this.permissionMap = permissionMap;
        this.principal = name;
        this.defaultGroup = defaultGroup;
        // An entry counts as existing only when the table returns a non-null map for this exact
        // principal.
        existing = permissionMap.getPermissions( name ) != null;
        this.editable = editable;
        this.initialPermissions = initialPermissions;

        // initComponents must run first, because loadValues fills the editors it creates in
        // valueEditors.
        initComponents();
        loadValues();
    }

    private void initComponents()
    {
        // Any type other than USER gets the role label.
        if( principal.getType() == PrincipalType.USER )
        {
            typeLabel = new JLabel( Messages.getMsg( "Permission.username" ) );
        }
        else
        {
            typeLabel = new JLabel( Messages.getMsg( "Permission.rolename" ) );
        }
        setLayout( new BorderLayout() );

        JPanel top = new JPanel();
        top.setLayout( new GridBagLayout() );

        // The label keeps its natural width; the name field has weightx 1 and so takes the extra
        // width, and the description below spans both columns.
        top.add( typeLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                    new Insets( 10, 10, 5, 5 ), 0, 0 ) );
        top.add( nameField, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 5, 10 ), 0, 0 ) );
        top.add( descriptionLabel, new GridBagConstraints( 0, 1, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 15, 10 ),
                                                           0, 0 ) );

        add( top, BorderLayout.NORTH );

        JScrollPane selectedPanel = null;

        // One tab per group in the enum order, each holding a vertical stack of editors inside a
        // borderless scroll pane.
        for( PermissionGroup group : PermissionGroup.values() )
        {
            JPanel panel = new JPanel();
            panel.setOpaque( true );
            JScrollPane scrollPanel = new JScrollPane( panel );

            scrollPanel.setBorder( null );
            scrollPanel.setViewportBorder( null );
            tabs.addTab( Messages.getMsg( group.getNameKey() ), Main.getIcon( group.getIconName() ), scrollPanel );
            tabs.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

            panel.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
            panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

            PermissionDefinition[] defs = group.getDefinitions();

            for( int i = 0; i < defs.length; i++ )
            {
                PermissionDefinition def = defs[i];

                PermissionControl editor = PermissionControl.create( def );
                valueEditors.put( def, editor );

                JComponent comp = editor.getComponent();
                // When editable is true no control is disabled; otherwise only restricted
                // definitions are disabled.
                if( !editable )
                {
                    comp.setEnabled( !def.isRestricted() );
                }


                panel.add( comp );
            }

            // Remembers the tab to select after the loop, because selecting it needs the pane to
            // contain it.
            if( group.equals( defaultGroup ) )
            {
                selectedPanel = scrollPanel;
            }
        }

        // Insertions and removals are the text changes, so only they run verify again.
        nameField.getDocument().addDocumentListener( new DocumentListener()
        {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                requestVerify();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                requestVerify();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {

            }
        } );
        add( tabs, BorderLayout.CENTER );

        if( selectedPanel != null )
        {
            tabs.setSelectedComponent( selectedPanel );
        }
    }

    private void loadValues()
    {
        // Value priority: the table's existing entry first, then the given initial data, then an
        // empty map.
        permissions = permissionMap.getPermissions( principal );
        if( permissions == null )
        {
            if( initialPermissions != null )
            {
                permissions = initialPermissions;
            }
            else
            {
                permissions = new PermissionMap();
            }
        }
        nameField.setText( principal.getName() );
        // Each editor shows the map's value for its definition.
        for( PermissionDefinition def : valueEditors.keySet() )
        {
            valueEditors.get( def ).setValue( permissions.getPermission( def ) );
        }
    }

    @Override
    public Message verify( boolean commit )
    {
        // Leading and trailing blanks are ignored, so "  sales " is checked as "sales".
        String name = nameField.getText().trim();

        // An empty name shows no message; committing is only disabled.
        if( name.equalsIgnoreCase( "" ) )
        {
            firePropertyChange( "COMMIT", null, "DISABLE" );
            return null;
        }
        // An asterisk is allowed only as the whole name: "*" passes, while "a*" or "*x" is
        // rejected.
        if( (name.indexOf( "*" ) >= 0) && !name.equals( "*" ) )
        {
            firePropertyChange( "COMMIT", null, "DISABLE" );
            return new Message( 1, Messages.getMsg( "Permission.nopatternallowed" ) );
        }
        // The duplicate check is skipped when only the letter case of the name changes. Note that
        // the check and the comparison both use the trimmed name.
        if( !principal.getName().equalsIgnoreCase( name ) )
        {
            // The lookup key keeps the current type, so the check looks for an entry of that same
            // type under the new name.
            Principal2 newPrincipal = new Principal2( name, principal.getType() );
            if( permissionMap.containsPrincipal( newPrincipal ) )
            {
                Message m = new Message( 1, Messages.getMsg( "Permission.UserRoleExists" ) );
                firePropertyChange( "COMMIT", null, "DISABLE" );
                return m;
            }
        }
        // Reached only when every check passed.
        firePropertyChange( "COMMIT", null, "ENABLE" );
        return null;
    }

    @Override
    public void commit()
    {
        // Copies each editor's value as a string into the edited map, whether or not it changed.
        for( PermissionDefinition def : valueEditors.keySet() )
        {
            PermissionControl editor = valueEditors.get( def );
            permissions.setPermission( def, valueEditors.get( def ).getValue().toString() );
        }

        // Only an entry that existed when the panel opened, and is still in the table, is removed,
        // so a rename does not leave the old key behind; a new principal removes nothing.
        if( isExisting() && permissionMap.containsPrincipal( principal ) )
        {
            permissionMap.removePrincipal( principal );
        }

        // Updated so that getPrincipal returns the saved name, which the tree then selects.
        principal = new Principal2( nameField.getText().trim(), principal.getType() );
        // The entry is stored under the trimmed field text, the same text that verify checks.
        permissionMap.putPermissions( new Principal2( nameField.getText().trim(), principal.getType() ), permissions );
    }

	/**
	 * Returns the opened principal, the saved one after commit, or null after rollback.
	 */
	public Principal2 getPrincipal()
    {
        return principal;
    }

    @Override
    public void rollback()
    {
        super.rollback();
        // A null principal tells showEditDialog in the tree panel to skip the selection step.
        principal = null;
    }

    private boolean isExisting()
    {
        return existing;
    }

	@Override
    public int getButtons()
    {
        return 3;
    }

}

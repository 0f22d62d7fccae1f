package com.inet.report.config.gui.swing;

import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/*
 * This Class implements the Dialog to add or change user- or rolegroups
 */
public class PermissionEditControl extends ControlPanel
{
    // the label and textfield to type in the user or rolegroup
    private JLabel nameLabel = new JLabel( "Name:" );

    /**
     * The TextEditor of the Permission.
     */
    private JTextField nameField = new JTextField();

    /**
     * The Checkbox to switch the visible state of the Permission.
     */
    private JCheckBox visibleBox = new JCheckBox( Messages.getMsg( "Permission.visible" ) );

    /**
     * The Checkbox to switch the writeable state of the Permission.
     */
    private JCheckBox writeBox = new JCheckBox( Messages.getMsg( "Permission.write" ) );

    /**
     * The Checkbox to switch the execute state of the Permission.
     */
    private JCheckBox executeBox = new JCheckBox( Messages.getMsg( "Permission.execute" ) );

    // the description shown above the permission checkboxes
    private JLabel descriptionLabel = new JLabel( Messages.getMsg( "Permission.nameDesc" ) );

    // the tree node that is edited by this control
    private PermissionTreeNode item;

    // a flag to determine, if the dialog was canceld, default is false
    private boolean canceled = false;

    /**
     * Node whose children are checked for duplicate names; may be null, in which case no duplicate
     * check is done.
     */
    private PermissionTreeNode parent;

    /**
     * Create a new dialog for editing a Permission.
     *
     * @param parent The parent to check names.
     * @param item The PermissionTreeNode this control is for.
     * @param noSelect if true no initial selection is done on the nameLabel.
     *
     */
    protected PermissionEditControl( PermissionTreeNode parent, PermissionTreeNode item, boolean noSelect )
    {
        super( "" );

        this.item = item;
        this.parent = parent;
        // The name field starts with the node's current text.
        nameField.setText( item.toString() );
        // permission bits: 4 = visible, 2 = write, 1 = execute
        visibleBox.setSelected( ( item.getPermission() & 4 ) == 4 );
        writeBox.setSelected( ( item.getPermission() & 2 ) == 2 );
        executeBox.setSelected( ( item.getPermission() & 1 ) == 1 );
        // When noSelect is false, the whole name is preselected so typing replaces it.
        if( !noSelect )
        {
            // select the name for change
            nameField.setSelectionStart( 0 );
            nameField.setSelectionEnd( nameField.getText().length() );
        }
        // Every insert or remove re-runs verification so the commit state follows each keystroke;
        // attribute changes do not occur in a plain text field.
        nameField.getDocument().addDocumentListener( new DocumentListener()
        {
            public void changedUpdate( DocumentEvent e )
            {
            }

            public void insertUpdate( DocumentEvent e )
            {
                requestVerify();
            }

            public void removeUpdate( DocumentEvent e )
            {
                requestVerify();
            }
        } );
        buildLayout();
    }

    /**
     * Set the layout for this control.
     */
    private void buildLayout()
    {
        setLayout( new BorderLayout( 5, 5 ) );
        JPanel nameDownPanel = new JPanel();
        nameDownPanel.setLayout( new BorderLayout( 5, 0 ) );
        nameDownPanel.add( nameLabel, BorderLayout.WEST );
        nameDownPanel.add( nameField, BorderLayout.CENTER );
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ) );
        mainPanel.add( descriptionLabel );
        mainPanel.add( Box.createRigidArea( new Dimension( 0, 15 ) ) );
        mainPanel.add( visibleBox );
        mainPanel.add( writeBox );
        mainPanel.add( executeBox );
        add( nameDownPanel, BorderLayout.NORTH );
        add( mainPanel, BorderLayout.CENTER );
        setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    }

    /**
     * return true, if the dialog was canceled, else return false
     */
    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * This method is called, if the user has canceled this control.
     */
    @Override
    public void rollback()
    {
        // Only the flag is set; the item is changed only in commit, so nothing needs undoing.
        canceled = true;
    }

    /**
     * Check if the typed name match the requirements
     */
    @Override
    public Message verify( boolean focusLost )
    {
        String name = nameField.getText();
        if( name == null )
        {
            name = "";
        }
        // Leading and trailing blanks are ignored for all checks below.
        name = name.trim();

        // there should be an entry for user or place
        if( name.equalsIgnoreCase( "" ) )
        {
            Message tip = new Message( -1, Messages.getMsg( "Permission.UserRoleExists" ) );
            // The old value is null, so the event fires on every call even if the state did not
            // change.
            firePropertyChange( "COMMIT", null, "DISABLE" );
            return tip;
        }

        // there should be no *,? or similar in the current name
        if( ( name.indexOf( "*" ) >= 0 ) && ( !name.equals( "*" ) ) )
        {
            // threw an error
            Message tip = new Message( 1, Messages.getMsg( "Permission.nopatternallowed" ) );
            firePropertyChange( "COMMIT", null, "DISABLE" );
            return tip;
        }

        if( parent == null )
        {
            firePropertyChange( "COMMIT", null, "ENABLE" );
            return null;
        }
        // there should be no equal user or roles in the current permissions
        for( int i = 0; i < parent.getChildCount(); i++ )
        {
            // Names are compared case-insensitively. A name equal to the item's own current name
            // is allowed, so renaming "Admin" to "admin" passes.
            if( ( name.equalsIgnoreCase( parent.getChildAt( i ).toString() ) ) && ( !item.toString().equalsIgnoreCase( name ) ) )
            {
                // threw an error
                Message tip = new Message( 1, Messages.getMsg( "Permission.UserRoleExists" ) );
                firePropertyChange( "COMMIT", null, "DISABLE" );
                return tip;
            }
        }
        // Reached only if the name is non-empty, has no stray "*", and matches no sibling.
        firePropertyChange( "COMMIT", null, "ENABLE" );
        return null;
    }

    /**
     * This method is called, if the dialog has closed with "ok" by the user or if the user has
     * closed the focus on this contol (that only, if verify() return null). Set the returnname to
     * the entry of the textfield to remember this.
     */
    @Override
    public void commit()
    {
        // Rebuilds the bits read in the constructor: visible, write and execute give 4 + 2 + 1 =
        // 7.
        int perm = 0;
        if( visibleBox.isSelected() )
        {
            perm |= 4;
        }
        if( writeBox.isSelected() )
        {
            perm |= 2;
        }
        if( executeBox.isSelected() )
        {
            perm |= 1;
        }
        item.setPermission( perm );
        // The name is stored trimmed, the same form that verify checked.
        item.setName( nameField.getText().trim() );
    }

    /**
     * Return the buttons.
     */
    @Override
    public int getButtons()
    {
        return 3;
    }
}

package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that asks for the name, description and scope of a new configuration. showDialog
 * returns 1 after a successful OK and 0 after Cancel or Escape.
 */
public class NewConfigurationDialog extends JDialog implements ActionListener, KeyListener {

    private Window owner;

    private int scope;

    // Result and Button
    private int result = 0;

    // GUI components
    private JTextField nameField;

    private JTextField descriptionField;

    private JComboBox scopeBox;

    private String initialName;

    private boolean temporaryAllowed = false;

    /**
     * Creates a NewConfigurationDialog for the given <code>JFrame</code>
     *
     * @param owner the <code>JFrame</code> to serve as the owner
     * @param scope the default chosen scope
     * @param initialName the initial name that will be tried to show as name
     * @param temporaryAllowed whether the temporary scope may be chosen
     */
    public NewConfigurationDialog( JFrame owner, int scope, String initialName, boolean temporaryAllowed )
    {
        super( owner );
        this.owner = owner;
        this.scope = scope;
        this.temporaryAllowed = temporaryAllowed;
        // A null initial name falls back to "new", so suggestUniqueName always has a base to
        // append a counter to.
        this.initialName = initialName == null ? "new" : initialName;

        this.setTitle( Localizer.translate( "config_naming.dialogtitle" ) );
        // Modal, so setVisible(true) in showDialog blocks until a button or Escape hides the
        // dialog, and result is final by the time it is returned.
        this.setModal( true );

        buildUi();
    }

    /**
     * Creates a NewConfigurationDialog for the given <code>JDialog</code>
     *
     * @param owner the <code>JDialog</code> to serve as the owner
     * @param scope the default chosen scope
     * @param initialName the initial name that will be tried to show as name
     * @param temporaryAllowed whether the temporary scope may be chosen
     */
    public NewConfigurationDialog( JDialog owner, int scope, String initialName, boolean temporaryAllowed )
    {
        super( owner );
        this.owner = owner;
        this.scope = scope;
        this.temporaryAllowed = temporaryAllowed;
        this.initialName = initialName == null ? "new" : initialName;

        this.setTitle( Localizer.translate( "config_naming.dialogtitle" ) );
        this.setModal( true );

        buildUi();
    }

    /**
     * Shows the Dialog.
     *
     * @return integer with the chosen option (e.g. ok or cancel).
     */
    public int showDialog()
    {
        // Must run before setVisible so that pack has sized the dialog before it is positioned.
        centerOnOwner();
        this.setName( "confignaming" );
        this.setVisible( true );

        return result;
    }

    /**
     * assemble the Dialog content, arrange GUI components.
     */
    private void buildUi()
    {
        // North Panel with icon, title and description
        this.getContentPane().setLayout( new BorderLayout() );
        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle( Localizer.translate( "config_naming.title" ) );
        titlePanel.setDescription( Localizer.translate( "config_naming.subtitle" ) );
        titlePanel.setIcon( Main.getIcon( "ConfigName_32.png" ) );
        this.getContentPane().add( titlePanel, BorderLayout.NORTH );

        // South Panel with buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder( LaF.getBorder( 1 ) );
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        JButton okButton = new JButton( Localizer.translate( "global.ok" ) );
        okButton.setName( "ok" );
        okButton.addActionListener( this );
        okButton.addKeyListener( this );
        buttonPanel.add( okButton );
        JButton cancelButton = new JButton( Localizer.translate( "global.cancel" ) );
        cancelButton.setName( "cancel" );
        cancelButton.addActionListener( this );
        cancelButton.addKeyListener( this );
        buttonPanel.add( cancelButton );
        this.getContentPane().add( buttonPanel, BorderLayout.SOUTH );

        // Center panel with the main options
        JPanel centerPanel = new JPanel( new GridBagLayout() );
        centerPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        // Label Name
        centerPanel.add( new JLabel( Localizer.translate( "global.name" ) ), new GridBagConstraints( 0, 0, 1, 1, 0, 0,
                                                                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                                                     new Insets( 0, 0, 0, 10 ), 0, 0 ) );

        // Text Field Name
        nameField = new JTextField( 20 );
        nameField.setName( "tfname" );
        nameField.addKeyListener( this );
        centerPanel.add( nameField, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Label Description
        centerPanel.add( new JLabel( Localizer.translate( "global.description" ) ), new GridBagConstraints( 0, 1, 1, 1,
                                                                                                            0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0,
                                                                                                                                                                                      0, 10 ), 0,
                                                                                                            0 ) );

        // Text Field Description
        descriptionField = new JTextField( 20 );
        descriptionField.setName( "tfdescription" );
        descriptionField.addKeyListener( this );
        centerPanel.add( descriptionField, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                                   GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        // Scope
        centerPanel.add( new JLabel( Localizer.translate( "global.scope" ) ), new GridBagConstraints( 0, 2, 1, 1, 0, 0,
                                                                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                                                     new Insets( 10, 0, 0, 10 ), 0, 0 ) );

        // scopes: 1 = system, 2 = user, 4 = temporary
        scopeBox = new JComboBox();
        scopeBox.setName( "cmbscope" );
        // Only writable scopes are offered. The temporary scope also needs temporaryAllowed. The
        // constants are the same 1, 2 and 4 that suggestUniqueName switches on.
        if( ConfigurationManager.isWriteable( 1 ) )
        {
            scopeBox.addItem( new ConfigNameId( Localizer.translate( "config_select.system" ),
                    1 ) );
        }
        if( ConfigurationManager.isWriteable( 2 ) )
        {
            scopeBox.addItem( new ConfigNameId( Localizer.translate( "config_select.user" ) + " (" + System.getProperty( "user.name" ) + ")",
                    2 ) );
        }
        if( temporaryAllowed && ConfigurationManager.isWriteable( 4 ) )
        {
            scopeBox.addItem( new ConfigNameId( Localizer.translate( "config_select.temp" ),
                    4 ) );
        }
        scopeBox.addKeyListener( this );

        // select input scope
        ConfigNameId cs = ConfigNameId.getById( scope );
        if( cs != null )
        {
            scopeBox.setSelectedItem( cs );
        }
        centerPanel.add( scopeBox, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                                                           GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        // Must come after the scope box is filled and selected, because suggestUniqueName reads
        // the selected scope and overwrites the scope field with it.
        nameField.setText( suggestUniqueName() );
        this.getContentPane().add( centerPanel, BorderLayout.CENTER );

        // Enter in any field triggers OK through the root pane's default button.
        this.getRootPane().setDefaultButton( okButton );
        // The dialog and every input component get this listener, so Escape cancels wherever the
        // focus is.
        addKeyListener( this );
    }

    private String suggestUniqueName()
    {
        ConfigurationManager cm = ConfigurationManager.getInstance();
        Configuration[] cSystem = cm.getAll( 1 );
        Configuration[] cUser = cm.getAll( 2 );
        Configuration[] cTemp = cm.getAll( 4 );
        // cTL will be filled with the Configurations of the chosen scope
        Configuration[] cTL = new Configuration[0];
        // The requested scope may not be offered, so the scope actually shown in the box decides
        // which names count as taken.
        scope = ( (ConfigNameId)scopeBox.getSelectedItem() ).getId();
        switch( scope )
        {
            case 1:
                cTL = cSystem;
                break;
            case 2:
                cTL = cUser;
                break;
            case 4:
                cTL = cTemp;
                break;
            default:
                break;
        }

        // use "Default" if it is not used, else the initial name
        String name;
        // The order is "Default" if it is free, else the initial name if it is free, else the
        // initial name plus 1, 2, and so on. For example, with "Default", "new" and "new1" taken,
        // the result is "new2".
        if( !containsName( cTL, "Default" ) )
        {
            name = "Default";
        }
        else
        {
            name = initialName;
        }
        // The initial name is already used in this scope, so fall through to the counter loop.
        if( containsName( cTL, name ) )
        {
            name = null;
        }

        // append a counter to the initial name until the name is not used
        if( name == null )
        {
            name = initialName;
            int i = 0;
            while( containsName( cTL, name ) )
            {
                i++;
                name = initialName + i;
            }
        }
        return name;
    }

    /**
     * Returns true if one of the configurations has the <code>String</code> as name.
     *
     * @param configs the Configurations to search
     * @param name the name to be tested
     * @return true if one of the configurations has the <code>String</code> as name, false otherwise
     */
    private boolean containsName( Configuration[] configs, String name )
    {
        for( Configuration c : configs )
        {
            // Names are compared case-sensitively, and each configuration must have a non-null
            // name.
            if( c.getName().equals( name ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * set dialog in the center of Window parent.
     */
    private void centerOnOwner()
    {
        pack();
        // For an owner at x=100 with width 800 and a dialog 300 wide, x = 100 + 400 - 150 = 350.
        // The same calculation is done on the y axis.
        setLocation( owner.getLocation().x + owner.getWidth() / 2 - getWidth() / 2,
                     owner.getLocation().y + owner.getHeight() / 2 - getHeight() / 2 );
    }

    /**
     * Returns the name the user entered in the Text Field.
     *
     * @return the entered name
     */
    public String getEnteredName()
    {
        // The raw field text is returned untrimmed, although the uniqueness check in
        // actionPerformed tests the trimmed text.
        return nameField.getText();
    }

    /**
     * Returns the description the user entered in the Text Field.
     *
     * @return the entered description
     */
    public String getEnteredDescription()
    {
        return descriptionField.getText();
    }

    /**
     * Returns the selected Scope of the Dropdown-Box on the dialog.
     *
     * @return the selected Scope
     */
    public int getSelectedScope()
    {
        return ( (ConfigNameId)scopeBox.getSelectedItem() ).getId();
    }

    @Override
    public void actionPerformed( ActionEvent ae )
    {
        if( ae.getSource() instanceof JButton )
        {
            JButton button = (JButton)ae.getSource();

            // Buttons are identified by the names set in buildUi, so those names and these strings
            // must match.
            if( button.getName().equals( "cancel" ) )
            {
                result = 0;
                setVisible( false );
            }

            if( button.getName().equals( "ok" ) )
            {
                // Only the exact empty string is rejected here. The uniqueness check below uses
                // the trimmed text.
                if( nameField.getText().equals( "" ) )
                {
                    JOptionPane.showMessageDialog( this,
                                                   Localizer.translate( "config_naming.error.noname.msg" ),
                                                   Localizer.translate( "config_naming.error.noname.title" ),
                                                   JOptionPane.ERROR_MESSAGE );
                }
                else
                {
                    if( ConfigurationSelectDialog.configurationNameIsUnique( nameField.getText().trim(),
                                                                             getSelectedScope() ) )
                    {
                        result = 1;
                        setVisible( false );
                    }
                    else
                    {
                        // The duplicate-name message is parented to the owner, not to this dialog.
                        // The dialog stays open for another try.
                        JOptionPane.showMessageDialog( owner, Localizer.translate( "config_select.error.nameExists.msg" ),
                                                       Localizer.translate( "config_select.error.nameExists.title" ),
                                                       JOptionPane.ERROR_MESSAGE );
                    }
                }
            }
        }
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
    }

    @Override
    public void keyReleased( KeyEvent e )
    {
        // Escape acts like Cancel. It is handled on release, not on press or typing.
        if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
        {
            result = 0;
            setVisible( false );
        }
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
    }
}

/*
 * Collects the name for a new property in a modal dialog and reports whether it was accepted. The
 * constructor builds the UI; showDialog packs and centers it, then blocks in setVisible until
 * actionPerformed or keyReleased sets the result field and hides the dialog. Ok accepts only a
 * trimmed name that is non-empty, at most 80 characters, not among the keys returned by the
 * ConfigurationDialog, and shaped like a Java identifier that may contain dots. Any other name
 * shows an error and leaves the dialog open. After showDialog returns, the caller reads
 * getEnteredName.
 */
package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.i18n.Localizer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to enter the name of a new property
 */
public class PropertyNamingDialog extends JDialog implements ActionListener, KeyListener {

    /**
     * owner dialog of this dialog
     */
    private JDialog owner;

    /**
     * textfield to enter property name
     */
    private JTextField nameField;

    /**
     * 0=cancel, 1=ok
     */
    private int result = 0;

    /**
     * configuration dialog
     */
    private ConfigurationDialog registry;

    /**
     * constructor
     * 
     * @param owner the owner of this dialog
     * @param registry config dialog
     */
    public PropertyNamingDialog( JDialog owner, ConfigurationDialog registry )
    {
        // The owner is also kept in a field because centerOnOwner computes the position from its
        // bounds.
        super( owner );
        // we need the configurationDialog to check if the entered name is a duplicate
        this.owner = owner;
        this.registry = registry;
        setTitle( Localizer.translate( "property_naming.dialogtitle" ) );
        // Modality makes setVisible(true) in showDialog block until a handler hides the dialog.
        setModal( true );
        initComponents();
    }

    /**
     * Show dialog <br>
     * returns only after dialog was hidden
     * 
     * @return dialog result 0=cancel, 1=ok
     */
    public int showDialog()
    {
        // centerOnOwner packs first, so getWidth and getHeight are the real sizes when the
        // position is computed.
        centerOnOwner();
        setVisible( true );
        // Only the ok path sets 1. Closing the window by other means keeps the last value, which
        // is 0 on a first show.
        return result;
    }

    /**
     * initialize all ui components
     */
    private void initComponents()
    {
        getContentPane().setLayout( new BorderLayout() );

        // generate title panel
        InetTitlePanel titlePanel = new InetTitlePanel();
        titlePanel.setTitle( Localizer.translate( "property_naming.title" ) );
        titlePanel.setDescription( Localizer.translate( "property_naming.subtitle" ) );
        getContentPane().add( titlePanel, BorderLayout.NORTH );

        // generate button panel
        JPanel panel = new JPanel();
        panel.setBorder( LaF.getBorder( SwingConstants.TOP ) );
        panel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        JButton button = new JButton( Localizer.translate( "global.ok" ) );
        // actionPerformed tells the buttons apart by these names, "ok" and "cancel", so both
        // strings must stay in step with it.
        button.setName( "ok" );
        button.addActionListener( this );
        // Registered on each button so that Escape still cancels when a button has the focus.
        button.addKeyListener( this );
        panel.add( button );

        JButton cancelButton = new JButton( Localizer.translate( "global.cancel" ) );
        cancelButton.setName( "cancel" );
        cancelButton.addActionListener( this );
        cancelButton.addKeyListener( this );
        panel.add( cancelButton );

        getContentPane().add( panel, BorderLayout.SOUTH );

        // generate content panel
        panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

        // The label sits in column 0 with weightx 0 and the field in column 1 with weightx 1, so
        // the field takes all extra width.
        panel.add( new JLabel( Localizer.translate( "global.name" ) ), new GridBagConstraints( 0, 0, 1, 1, 0, 0,
            GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
        nameField = new JTextField( 20 );
        nameField.addKeyListener( this );
        panel.add( nameField, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        getContentPane().add( panel, BorderLayout.CENTER );
        // set default button
        getRootPane().setDefaultButton( button );

        // The same listener is also added to the dialog itself, besides the field and both
        // buttons.
        addKeyListener( this );
    }

    /**
     * Center the dialog on the owner dialog
     */
    private void centerOnOwner()
    {
        pack();
        // Centers the dialog on the owner. For example, an owner at x=100 with width 400 and a
        // dialog of width 200 gives x = 100 + 200 - 100 = 200.
        setLocation( owner.getLocation().x + owner.getWidth() / 2 - getWidth() / 2, owner.getLocation().y
            + owner.getHeight() / 2 - getHeight() / 2 );
    }

    /**
     * Returns the name entered to namefield
     * 
     * @return name
     */
    public String getEnteredName()
    {
        // Returns the field text as typed, without the trimming that the ok checks applied.
        return nameField.getText();
    }

    /**
     * Handle ok and cancel button
     */
    public void actionPerformed( ActionEvent e )
    {
        // Events from sources other than JButton are ignored.
        if( e.getSource() instanceof JButton )
        {
            JButton button = (JButton)e.getSource();
            if( button.getName().equals( "cancel" ) )
            {
                result = 0;
                setVisible( false );
            }
            if( button.getName().equals( "ok" ) )
            {
                String name = nameField.getText().trim(); // trim whitespaces
                // do some checks for errors
                if( name.equals( "" ) )
                {
                    JOptionPane.showMessageDialog( this, Localizer.translate( "property_naming.error.noname.msg" ),
                        Localizer.translate( "property_naming.error.noname.title" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }

                // Counted after trimming, so 80 characters pass and 81 are rejected.
                if( name.length() > 80 )
                {
                    // property name is too long
                    JOptionPane.showMessageDialog( this, Localizer.translate( "property_naming.error.toolong.msg" ),
                        Localizer.translate( "property_naming.error.toolong.title" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }

                // The trimmed name is matched against the collection from registry.getKnownKeys(),
                // and any hit is rejected.
                if( registry.getKnownKeys().contains( name ) )
                {
                    // property name is duplicate
                    JOptionPane.showMessageDialog( this, Localizer.translate( "property_naming.error.duplicate.msg" ),
                        Localizer.translate( "property_naming.error.duplicate.title" ), JOptionPane.ERROR_MESSAGE );
                    return;
                }

                // check that the name is a valid java identifier (dots allowed)
                int pos = 0;
                boolean allowed = true;
                int errorChar = -1;
                // The first character must be a Java identifier start, and each later one an
                // identifier part or '.'. Thus "a.b" passes, ".a" fails at position 1 and "a-b"
                // fails at position 2. Consecutive or trailing dots are not rejected.
                for( char c : name.toCharArray() )
                {
                    if( pos == 0 )
                    {
                        if( !Character.isJavaIdentifierStart( c ) )
                        {
                            allowed = false;
                            // pos is 0-based, while errorChar is 1-based for the message; the
                            // message reads the character back with errorChar - 1.
                            errorChar = pos + 1;
                            break;
                        }
                    }
                    else
                    {
                        // after the first character also the '.' is allowed
                        if( !Character.isJavaIdentifierPart( c ) && c != '.' )
                        {
                            allowed = false;
                            errorChar = pos + 1;
                            break;
                        }
                    }
                    pos++;
                }

                if( allowed )
                {
                    // name is valid, hide this dialog
                    result = 1;
                    // result is set before hiding, so the blocked showDialog call returns 1.
                    setVisible( false );
                }
                else
                {
                    // name has forbidden character
                    JOptionPane.showMessageDialog( this, Localizer
                        .translate( "property_naming.error.nameNotAllowed.msg" )
                        + " " + errorChar + " '" + name.charAt( errorChar - 1 ) + "'",
                        Localizer.translate( "property_naming.error.nameNotAllowed.title" ), JOptionPane.ERROR_MESSAGE );
                    // Returning leaves the dialog open so the user can correct the name.
                    return;
                }
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    public void keyPressed( KeyEvent e )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void keyReleased( KeyEvent e )
    {
        // Escape cancels just as the cancel button does, setting the result to 0 before hiding.
        if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
        {
            // ESC pressed
            result = 0;
            setVisible( false );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void keyTyped( KeyEvent e )
    {
    }

}

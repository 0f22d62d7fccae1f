/*
 * Asks the user where a newly entered data source configuration should be kept, and saves it there
 * when OK is pressed. execute shows the modal dialog, blocks until it is disposed, and returns the
 * same configuration object it was given; any saving happens as a side effect of actionPerformed
 * on that object. Four radio buttons in one ButtonGroup choose between run once, which saves
 * nothing, and three stores. The Up and Down keys move the selection through the enabled buttons.
 * Closing the window instead of pressing OK disposes the dialog without saving.
 */
package com.inet.report.config.datasource.swing;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

@InternalApi
public class ReportDataSourceDialog extends JDialog implements ActionListener
{
    /**
     * Declared before the buttons because their initializers call it.
     */
    private DialogStrings strings = DialogStrings.forLocale( Locale.getDefault() );

    private JButton okButton = new JButton( strings.getString( "ok" ) );

    private JRadioButton runOnceButton = new JRadioButton( strings.getString( "rds.runonce" ) );

    private JRadioButton systemStoreButton = new JRadioButton( strings.getString( "rds.systemstore" ) );

    private JRadioButton userStoreButton = new JRadioButton( strings.getString( "rds.userstore" ) );

    private JRadioButton tempStoreButton = new JRadioButton( strings.getString( "rds.tempstore" ) );

    /**
     * This is the caller's object: its name fills the description text, and actionPerformed calls
     * its save method.
     */
    private DataSourceConfiguration configuration;

    /**
     * Show the dialog
     *
     * @param owner The parent for the dialog, can be <code>null</code>
     */
    public static DataSourceConfiguration execute( Frame owner, DataSourceConfiguration dsc )
    {
        new ReportDataSourceDialog( owner, dsc ).setVisible( true );
        // Returns the argument itself, so the return value equals dsc whichever option was chosen.
        return dsc;
    }

    private ReportDataSourceDialog(Frame owner, DataSourceConfiguration dsc)
    {
        super( owner, true );
        this.configuration = dsc;
        buildLayout();
    }

    private void buildLayout()
    {
        // The system and user store buttons are enabled only when ConfigurationManager reports
        // that scope as writable. Run once and temporary store stay enabled. The numbers passed
        // here match the ones passed to save in actionPerformed.
        systemStoreButton.setEnabled( ConfigurationManager.isWriteable( 1 ) );
        userStoreButton.setEnabled( ConfigurationManager.isWriteable( 2 ) );
        final ButtonGroup group = new ButtonGroup();
        group.add( runOnceButton );
        group.add( systemStoreButton );
        group.add( userStoreButton );
        group.add( tempStoreButton );
        // Walks the group in the order the buttons were added. After passing the selected button,
        // it selects and focuses the first enabled one that follows; if none follows, nothing
        // changes. Example: with run once selected and system store disabled, Down selects user
        // store, or temporary store if user store is disabled as well.
        AbstractAction nextAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean hadSelection = false;
                for( Enumeration e2 = group.getElements(); e2.hasMoreElements(); )
                {
                    AbstractButton b = (AbstractButton)e2.nextElement();
                    if( hadSelection && b.isEnabled() )
                    {
                        b.requestFocus();
                        b.setSelected( true );
                        return;
                    }
                    else if( b.isSelected() )
                    {
                        hadSelection = true;
                    }
                }
            }
        };
        // Remembers the last enabled button seen before reaching the selected one and moves the
        // selection there. With nothing enabled above, as when run once is selected, Up does
        // nothing. Example: with temporary store selected, user store disabled and system store
        // enabled, Up selects system store.
        AbstractAction previousAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                AbstractButton lastEnabledButton = null;
                for( Enumeration e2 = group.getElements(); e2.hasMoreElements(); )
                {
                    AbstractButton b = (AbstractButton)e2.nextElement();
                    if( b.isSelected() && lastEnabledButton != null )
                    {
                        lastEnabledButton.requestFocus();
                        lastEnabledButton.setSelected( true );
                        return;
                    }
                    else if( b.isEnabled() )
                    {
                        lastEnabledButton = b;
                    }
                }
            }
        };
        // The same two action instances serve all four buttons, because each one walks the whole
        // group rather than depending on which button fired.
        runOnceButton.getActionMap().put( "nextSelection", nextAction );
        systemStoreButton.getActionMap().put( "nextSelection", nextAction );
        userStoreButton.getActionMap().put( "nextSelection", nextAction );
        tempStoreButton.getActionMap().put( "nextSelection", nextAction );
        runOnceButton.getActionMap().put( "previousSelection", previousAction );
        systemStoreButton.getActionMap().put( "previousSelection", previousAction );
        userStoreButton.getActionMap().put( "previousSelection", previousAction );
        tempStoreButton.getActionMap().put( "previousSelection", previousAction );
        KeyStroke nextKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 );
        // getInputMap with no argument is the focused-component map, so the arrows act only on the
        // radio button that has focus.
        runOnceButton.getInputMap().put( nextKeyStroke, "nextSelection" );
        systemStoreButton.getInputMap().put( nextKeyStroke, "nextSelection" );
        userStoreButton.getInputMap().put( nextKeyStroke, "nextSelection" );
        tempStoreButton.getInputMap().put( nextKeyStroke, "nextSelection" );
        KeyStroke previousKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 );
        runOnceButton.getInputMap().put( previousKeyStroke, "previousSelection" );
        systemStoreButton.getInputMap().put( previousKeyStroke, "previousSelection" );
        userStoreButton.getInputMap().put( previousKeyStroke, "previousSelection" );
        tempStoreButton.getInputMap().put( previousKeyStroke, "previousSelection" );
        // Run once is the default, so pressing OK or Enter straight away saves nothing.
        runOnceButton.setSelected( true );
        setTitle( strings.getString( "dsm.title" ) );
        Icon image = strings.getIcon( "defaultDriver.png" );
        InetTitlePanel panel = LaF.createNorthPanel( strings.getString( "rds.subtitle" ),
                                                     strings.getString( "rds.description", configuration.getConfigurationName() ),
                                                     image );
        Box box = Box.createVerticalBox();
        JPanel p = new JPanel();
        box.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        box.add( runOnceButton );
        box.add( systemStoreButton );
        box.add( userStoreButton );
        box.add( tempStoreButton );
        p.setBorder( LaF.getBorder( 1 ) );
        p.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        p.add( okButton );
        getContentPane().setLayout( new BorderLayout() );
        getContentPane().add( panel, BorderLayout.NORTH );
        getContentPane().add( box, BorderLayout.CENTER );
        getContentPane().add( p, BorderLayout.SOUTH );
        okButton.addActionListener( this );
        getRootPane().setDefaultButton( okButton );
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    @Override
    public void actionPerformed( ActionEvent ae )
    {
        if( ae.getSource() == okButton )
        {
            // Run once skips saving entirely. Otherwise the selected store's scope value goes to
            // save; for the system and user stores this is the value checked with isWriteable
            // above.
            if( !this.runOnceButton.isSelected() )
            {
                if( systemStoreButton.isSelected() )
                {
                    configuration.save( 1 );
                }
                else if( userStoreButton.isSelected() )
                {
                    configuration.save( 2 );
                }
                else if( tempStoreButton.isSelected() )
                {
                    configuration.save( 4 );
                }
            }
            // Disposing ends the modal setVisible call in execute, which then returns the
            // configuration.
            dispose();
        }
    }
}

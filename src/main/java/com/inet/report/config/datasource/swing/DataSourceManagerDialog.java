package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Dialog to manage the DataSourceConfigurations.
 * 
 */
public class DataSourceManagerDialog extends JDialog implements ActionListener
{

    /** i18n for the dialog. **/
    private DialogUtils dialogMsg = DialogUtils.getInstance( Locale.getDefault() );

    /** the close button. **/
    private JButton close;

    /** the help button. **/
    private JButton help;

    /** the selected configuration. **/
    private DataSourceConfiguration selectedConfiguration;

    /**
     * Create a new instance.
     * 
     * @param owner the parent frame to create a modal dialog.
     * @param toSelect the configuration to select.
     */
    private DataSourceManagerDialog( Frame owner, DataSourceConfiguration toSelect )
    {
        // Modal, so execute blocks until the dialog is closed.
        super( owner, true );
        this.selectedConfiguration = toSelect;
        initGui();
    }

    /**
     * Create a new instance.
     * 
     * @param owner the parent dialog.
     * @param toSelect the configuration to select
     */
    private DataSourceManagerDialog( Dialog owner, DataSourceConfiguration toSelect )
    {
        // Same as the Frame variant, but owned by a dialog, so it can open on top of another modal
        // dialog.
        super( owner, true );
        this.selectedConfiguration = toSelect;
        initGui();
    }

    /**
     * Create a dialog that execute the configuration.
     * 
     * @param parent the parent frame
     * @param toSelect the configuration to select
     */
    public static void execute( Frame parent, DataSourceConfiguration toSelect )
    {
        DataSourceManagerDialog dialog = new DataSourceManagerDialog( parent, toSelect );
        // Blocks until closed. Nothing is returned, because edits happen directly inside the
        // embedded DataSourceManager.
        dialog.setVisible( true );
    }

    /**
     * Create a dialog that execute the configuration.
     * 
     * @param parent the parent dialog
     * @param toSelect the configuration to select.
     */
    public static void execute( Dialog parent, DataSourceConfiguration toSelect )
    {
        DataSourceManagerDialog dialog = new DataSourceManagerDialog( parent, toSelect );
        // Blocks until closed, like the Frame variant.
        dialog.setVisible( true );
    }

    /**
     * Init gui with the DataSourceManager.
     */
    private void initGui()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );
        setTitle( dialogMsg.getMsg( "dsm.title" ) );

        JPanel panel = new JPanel( new BorderLayout() );

        //Create North panel.
        Icon icon = dialogMsg.getIcon( "defaultDriver.png" );
        panel.add(
                LaF.createNorthPanel( dialogMsg.getMsg( "dsm.subtitle" ), dialogMsg.getMsg( "dsm.description" ), icon ),
                BorderLayout.NORTH );

        // create datasource manager
        panel.add( new DataSourceManager( selectedConfiguration, true ), BorderLayout.CENTER );

        JPanel bottom = new JPanel();
        bottom.setBorder( LaF.getBorder( 1 ) );
        bottom.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        // The Close button is the only way to end the dialog besides Escape and the window close
        // box. All of them just dispose it.
        close = new JButton( dialogMsg.getMsg( "close" ) );
        close.setName( "inet.lib.close" );
        bottom.add( close );
        help = new JButton( dialogMsg.getMsg( "help" ) );
        help.setName( "inet.lib.help" );
        bottom.add( help );
        panel.add( bottom, BorderLayout.SOUTH );

        contentPane.add( panel, BorderLayout.CENTER );
        close.addActionListener( this );
        help.addActionListener( this );

        // Escape closes the dialog the same way as the Close button.
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        panel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( keyStroke, "escape" );
        panel.getActionMap().put( "escape", new AbstractAction()
        {

            /**
             * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed( ActionEvent e )
            {
                dispose();
            }
        } );

        // Enter triggers Close.
        getRootPane().setDefaultButton( close );
        // The window close box disposes the dialog. There is no result to reset.
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();
        if( src == close )
        {
            dispose();
        }
        else if( src == help )
        {
            // The help topic key passed here is independent of DataSourceManager.help().
            HelpDialog.show( this, "DataSourceManager" );
        }
    }

}

/*
 * Shows a modal dialog in which the user picks a data source configuration and returns that
 * choice. execute builds the dialog, and setVisible blocks because the dialog is modal. When it
 * returns, execute reads the configuration field, which the OK, Cancel, Escape and editor handlers
 * overwrite before they dispose the window. The editor is preselected with the given
 * configuration. On acceptance, the user may be asked for a missing password before the result is
 * stored.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;
import com.inet.report.config.datasource.DataSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Dialog to configure DataSourceConfiguration.
 * 
 */
public class DataSourceConfigurationDialog extends JDialog implements ActionListener
{

    /** The ok button. **/
    private JButton ok;

    /** The cancel button. **/
    private JButton cancel;

    /** The data source editor. **/
    private DataSourceEditor dsList;

    /** The configuration of this dialog. **/
    private DataSourceConfiguration configuration;

    /** An optional suffix for the title. **/
    private String titleSuffix;

    /**
     * Create a new instance.
     * 
     * @param owner the parent frame to create a modal dialog.
     * @param configuration the configuration to select
     * @param titleSuffix an optional title extension
     */
    private DataSourceConfigurationDialog( Frame owner, DataSourceConfiguration configuration, String titleSuffix )
    {
        // The true flag makes the dialog modal, so setVisible in execute does not return until one
        // of the handlers calls dispose.
        super( owner, true );
        this.configuration = configuration;
        this.titleSuffix = titleSuffix;
        // initGui reads configuration and titleSuffix, so both fields must be assigned before it
        // runs.
        initGui();
    }

    /**
     * Create a dialog that execute the configuration.
     * 
     * @param parent the parent frame
     * @param configuration the selected configuration
     * @param titleSuffix an optional title extension
     * @return the edited datasource configuration
     */
    public static DataSourceConfiguration execute( Frame parent, DataSourceConfiguration configuration, String titleSuffix )
    {
        DataSourceConfigurationDialog dialog = new DataSourceConfigurationDialog( parent, configuration, titleSuffix );
        dialog.setVisible( true );
        // The field is read after the dialog closes, so it holds whatever the last handler
        // assigned.
        return dialog.configuration;
    }

    /**
     * Init the gui.
     */
    private void initGui()
    {
        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );

        DialogUtils msg = DialogUtils.getInstance( Locale.getDefault() );
        String title = msg.getMsg( "dscd.title" );
        // The suffix is appended with no separator, so any spacing must come from the caller's
        // string.
        if( titleSuffix != null )
        {
            title += titleSuffix;
        }
        setTitle( title );

        JPanel panel = new JPanel( new BorderLayout() );

        Icon icon = msg.getIcon( "defaultDriver.png" );
        panel.add(
                LaF.createNorthPanel( msg.getMsg( "dscd.subtitle" ), msg.getMsg( "dscd.description" ), icon ),
                BorderLayout.NORTH );

        //Create Datasource-Editor.
        dsList = new DataSourceEditor( true );
        // Preselection only happens when a configuration was passed in; a null argument leaves the
        // editor's own default selection.
        if( configuration != null )
        {
            dsList.selectConfiguration( configuration );
        }
        dsList.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        panel.add( dsList, BorderLayout.CENTER );

        JPanel bottom = new JPanel();
        bottom.setBorder( LaF.getBorder( 1 ) );
        bottom.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        // The empty default keeps toLowerCase from failing if the property is missing.
        boolean macApp = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" );
        // When true, Cancel is placed before OK so that OK sits rightmost, for example on macOS or
        // when the look and feel sets OptionPane.isYesLast.
        boolean switchButtons = macApp || UIManager.getBoolean( "OptionPane.isYesLast" );

        ok = new JButton( msg.getMsg( "ok" ) );
        ok.setName( "config.datasource.ok" );
        cancel = new JButton( msg.getMsg( "cancel" ) );

        if( switchButtons )
        {
            bottom.add( cancel );
            bottom.add( ok );
        }
        else
        {
            bottom.add( ok );
            bottom.add( cancel );
        }
        panel.add( bottom, BorderLayout.SOUTH );

        contentPane.add( panel, BorderLayout.CENTER );
        ok.addActionListener( this );
        cancel.addActionListener( this );
        // Actions fired by the editor itself take the same accept path as the OK button in
        // actionPerformed.
        dsList.addActionListener( this );

        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        panel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( keyStroke, "escape" );
        panel.getActionMap().put( "escape", new AbstractAction()
        {

            /**
             * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
             */
            public void actionPerformed( ActionEvent e )
            {
                // Escape clears the result before disposing, so execute returns null just as it
                // does for Cancel.
                configuration = null;
                dispose();
            }
        } );

        // Pressing Enter activates OK through the root pane's default button.
        getRootPane().setDefaultButton( ok );
        setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
        LaF.center( this );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();
        // Both sources read the editor's current selection, so accepting with nothing selected
        // yields a null result.
        if( src == ok || src == dsList )
        {
            DataSourceConfiguration config = dsList.getSelectedConfiguration();
            if( config != null )
            {
                String password = config.getPassword();
                // The prompt appears only when all three hold: the password is null or empty, it
                // is not saved, and the driver needs one. For example, a stored password of ""
                // with isSavePassword true skips the prompt.
                if( ( password == null || password.equals( "" ) ) && !config.isSavePassword()
                        && config.isNeedPassword() )
                {
                    password = PasswordDialog.execute( this, config.getConfigurationName() );
                    if( password == null )
                    {
                        config = null; // if the dialog is escaped we also escape the ds dialog
                    }
                    else
                    {
                        // The entered password is written into the selected configuration object,
                        // which is then returned as the result.
                        config.setPassword( password );
                    }
                }
            }
            configuration = config;
            // dispose ends the modal loop, so execute continues and returns the value assigned
            // just above.
            dispose();
        }
        else if( src == cancel )
        {
            configuration = null;
            dispose();
        }
    }

}

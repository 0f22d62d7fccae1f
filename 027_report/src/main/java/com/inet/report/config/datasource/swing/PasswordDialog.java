package com.inet.report.config.datasource.swing;

import com.inet.report.config.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A modal dialog that prompts for a password.
 */
public class PasswordDialog extends JDialog {

    /**
     * Stores the password and returns it; the listener calls this to record the result before the
     * dialog closes.
     */
    static String setPassword( PasswordDialog dialog, String password ) {
        return dialog.password = password;
    }
    static JTextField getPasswordField( PasswordDialog dialog ) {
        return dialog.passwordField;
    }
    static JButton getCancelButton( PasswordDialog dialog ) {
        return dialog.cancelButton;
    }
    static JButton getOkButton( PasswordDialog dialog ) {
        return dialog.okButton;
    }

    private String password;

    private String description;

    private JButton okButton = new JButton( UiResources.getString( "ok" ) );

    private JButton cancelButton = new JButton( UiResources.getString( "cancel" ) );

    private JTextField passwordField;

    private LocalBehaviour behaviour;

    private final class LocalBehaviour implements ActionListener {

        LocalBehaviour() {
            super();
        }

        /**
         * The event listener method of this dialog.
         * 
         * @param e the ActionEvent describing the user action
         * 
         * @see ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public final void actionPerformed( ActionEvent e ) {
            final Object source = e.getSource();
            if( source == getOkButton( PasswordDialog.this ) ) {
                // OK stores the field text, which is a string even when nothing was typed, so only
                // Cancel or closing the window yields null.
                setPassword( PasswordDialog.this, getPasswordField( PasswordDialog.this ).getText() );
                PasswordDialog.this.dispose();
            } else if( source == getCancelButton( PasswordDialog.this ) ) {
                // Null here is what execute reports as a cancelled prompt.
                setPassword( PasswordDialog.this, null );
                PasswordDialog.this.dispose();
            }
        }

    }

    /**
     * Constructs a new modal PasswordDialog.
     * 
     * @param parent the Frame in which this dialog will appear
     * @param dbName the database name to display in the message box
     */
    private PasswordDialog( Frame parent, String dbName ) {
        // Modal, so setVisible in execute blocks until dispose and the password is read only after
        // the user has answered.
        super( parent, true );

        this.description = dbName;
        behaviour = new LocalBehaviour();

        buildUi();
    }

    /**
     * Build the user interface of this dialog.
     */
    @SuppressWarnings("serial")
    private void buildUi() {
        setTitle( UiResources.getString( "pd.title" ) );
        final Container c = getContentPane();
        c.setLayout( new BorderLayout() );

        // message label
        final JPanel msgPanel = new JPanel();
        String msgTemplate = UiResources.formatArgument( "pd.description", description );
        // The html wrapper makes JLabel render the formatted text as HTML instead of one plain
        // line.
        JLabel msglabel = new JLabel( "<html>" + msgTemplate + "</html>" );
        msgPanel.add( msglabel );
        c.add( msgPanel, BorderLayout.NORTH );

        // password panel
        final JPanel panel = new JPanel();
        panel.setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
        panel.setBorder( LaF.getBorder( 0 ) );
        c.add( panel, BorderLayout.CENTER );
        final JLabel l = new JLabel( UiResources.getString( "password" ) );
        passwordField = new JPasswordField( 20 );
        panel.add( l );
        panel.add( passwordField );

        // ok/cancel
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        buttonPanel.setBorder( LaF.getBorder( 0 ) );
        c.add( buttonPanel, BorderLayout.SOUTH );
        buttonPanel.add( okButton );
        buttonPanel.add( cancelButton );

        // set OK button as default
        final JRootPane rootPane = getRootPane();
        rootPane.setDefaultButton( okButton );
        // hit enter in pw field
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        // Bound for the whole focused window, so Enter reaches OK wherever focus is inside the
        // dialog.
        InputMap inputMap = panel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
        Object actionKey = "enter";
        inputMap.put( keyStroke, actionKey );
        ActionMap actionMap = panel.getActionMap();
        actionMap.put( actionKey, new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // doClick runs OK's registered listeners, so Enter takes the same path as a mouse
                // click.
                getOkButton( PasswordDialog.this ).doClick();
            }
        } );
        okButton.addActionListener( behaviour );
        cancelButton.addActionListener( behaviour );

        LaF.center( this );

        pack();
        setResizable( false );
        // Closing from the title bar disposes without calling setPassword, so password keeps its
        // initial null and counts as cancelled.
        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
    }

    /**
     * Create and display the modal PasswordDialog.
     * 
     * @param parent the Frame in which this dialog will appear
     * @param development the name to display in the message
     * @return the typed password or <code>null</code> if the user cancels the dialog.
     */
    public static String execute( Frame parent, String development ) {
        // Blocks here until the modal dialog is disposed.
        final PasswordDialog pd = new PasswordDialog( parent, development );
        pd.setVisible( true );
        // Null when cancelled or closed, otherwise the typed text, possibly empty.
        return pd.password;
    }
}

/*
 * Asks the user for a password in a small modal dialog and hands it back through execute. execute
 * creates the dialog for the frame found from the given component. It then blocks in setVisible
 * until a button handler disposes the dialog, and reads the password field. OK stores the text
 * from the password field and Cancel stores null. Closing the window leaves the field at its
 * initial null, so callers get null for every way of dismissing the dialog except OK.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.GUIUtilities;
import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Requests password from the user.
 * 
 */
public class PasswordDialog extends JDialog {

    private LocalizedMessages messages = LocalizedMessages.forLocale( Locale.getDefault() );

    /**
     * Null until OK is pressed; stays null on Cancel or when the window is closed.
     */
    private String password;

    private String configurationName;

    private JTextField      passwordField;

    /**
     * Created in the field initializer. This works because messages is declared above, and field
     * initializers run in declaration order.
     */
    private JButton         okButton     = new JButton( messages.getMsg( "ok" ) );

    private JButton         cancelButton = new JButton( messages.getMsg( "cancel" ) );

    /**
     * One handler serves both buttons and tells them apart by the event source.
     */
    private ButtonHandler   buttonHandler;

    private PasswordDialog( Frame parent, String configurationName ) {
        // Modal dialog
        super( parent, true );

        this.configurationName = configurationName;
        buttonHandler=new ButtonHandler();
        buildUi();
    }

    private void buildUi() {
        setTitle( messages.getMsg( "pd.title" ) );

        Container container = getContentPane();
        container.setLayout( new BorderLayout() );

        // Upper panel
        JPanel upper = new JPanel();
        // The configuration name fills the placeholder in the localized sentence, and the html
        // wrapper makes the label render the text as HTML.
        String sentence = messages.getMsgWithArg( "pd.description", configurationName );
        upper.add( new JLabel( "<html>" + sentence + "</html>" ) );
        container.add( upper, BorderLayout.NORTH );

        // Central panel
        JPanel central = new JPanel();
        central.setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
        central.setBorder( LaF.getBorder( 1 ) );
        container.add( central, BorderLayout.CENTER );

        JLabel passwordLabel = new JLabel( messages.getMsg( "password" ) );
        passwordField = new JPasswordField( 20 );

        central.add( passwordLabel );
        central.add( passwordField );

        // Lower panel
        JPanel lower = new JPanel();
        lower.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        lower.setBorder( LaF.getBorder( 1 ) );
        container.add( lower, BorderLayout.SOUTH );

        lower.add( okButton );
        lower.add( cancelButton );

        // Behaviour
        getRootPane().setDefaultButton( okButton );
        // Enter anywhere in the window is bound to clicking OK, as well as OK being the default
        // button, so Enter commits the typed password.
        KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
        central.getInputMap( JPanel.WHEN_IN_FOCUSED_WINDOW ).put( stroke, "enter" );
        central.getActionMap().put( "enter", new AbstractAction() {
              public void actionPerformed( ActionEvent e ) {
                  okButton.doClick();
              }
          } );

        // Buttons
        okButton.addActionListener( buttonHandler );
        cancelButton.addActionListener( buttonHandler );

        // Layout
        LaF.center( this );
        pack();
        // The size is fixed to the packed preferred size.
        setResizable( false );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
    }

    private String getPassword() {
        return password;
    }

    /**
     * Resquest password to the user.
     * 
     * @param parent Used to find the parent frame.
     * @param configurationName Name of the configuration.
     * @return The password or null.
     */
    public static String execute( Component parent, String configurationName ) {
        PasswordDialog d = new PasswordDialog( GUIUtilities.getFrame( parent ), configurationName );
        d.setVisible( true );
        return d.getPassword();
    }

    private class ButtonHandler implements ActionListener {

        public void actionPerformed( ActionEvent e ) {
            Object source = e.getSource();
            if( source == okButton ) {
                // An empty field gives an empty string, not null, so callers can tell an empty
                // entry apart from a cancel.
                password = passwordField.getText();
                PasswordDialog.this.dispose();
            } else if( source == cancelButton ) {
                password = null;
                PasswordDialog.this.dispose();
            }
        }
    }
}

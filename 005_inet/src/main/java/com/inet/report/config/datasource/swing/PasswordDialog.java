/*
 * Asks the user for a password in a modal dialog and hands it back to the caller. requestPassword
 * builds the dialog, and setVisible blocks because the dialog is modal; once the button listener
 * disposes it, the call returns and getPassword reads the field that the listener set. OK copies
 * the field's text, while Cancel stores null. Closing the window leaves the initial null, so
 * callers see null whenever the user did not press OK.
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * This dialog is to ask for a password.
 */
public class PasswordDialog extends JDialog
{
	/**
	 * Field initializers run in declaration order, so this must stay above the button fields,
	 * whose labels it supplies.
	 */
	private DialogStrings strings = DialogStrings.forLocale( Locale.getDefault() );

	/**
	 * Stays null unless OK was pressed, and is read only after the dialog has been disposed.
	 */
	private String password;

	private String description;

	private JTextField passwordField;

	private JButton okButton = new JButton( strings.getString("ok") );

	private JButton cancelButton = new JButton( strings.getString("cancel") );

	private ButtonListener listener;

	private PasswordDialog(Frame frame, String description)
	{
		super( frame, true );
		this.description = description;
		this.listener = new ButtonListener();
		buildLayout();
	}

	private void buildLayout()
	{
		setTitle( strings.getString("pd.title") );
		Container container = getContentPane();
		container.setLayout( new BorderLayout() );
		JPanel northPanel = new JPanel();
		// The description is passed as a MessageFormat argument to the localized text, and the
		// html wrapper makes the label render that text as HTML.
		String msg = strings.getString("pd.description", description);
		northPanel.add( new JLabel("<html>" + msg + "</html>") );
		container.add( northPanel, BorderLayout.NORTH );
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
		centerPanel.setBorder( LaF.getBorder( 1 ) );
		container.add( centerPanel, BorderLayout.CENTER );
		JLabel label = new JLabel( strings.getString("password") );
		passwordField = new JPasswordField( 20 );
		centerPanel.add( label );
		centerPanel.add( passwordField );
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
		buttonPanel.setBorder( LaF.getBorder( 1 ) );
		container.add( buttonPanel, BorderLayout.SOUTH );
		buttonPanel.add( okButton );
		buttonPanel.add( cancelButton );
		this.getRootPane().setDefaultButton( okButton );
		KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 );
		// This map applies wherever focus is inside the window, so Enter in the password field or
		// on Cancel still goes to OK.
		centerPanel.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( ks, "enter" );
		centerPanel.getActionMap().put( "enter", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				okButton.doClick();
			}
		} );
		okButton.addActionListener( listener );
		cancelButton.addActionListener( listener );
		LaF.center( this );
		this.pack();
		setResizable( false );
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
	}

	private String getPassword()
	{
		return this.password;
	}

	private class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			Object source = ae.getSource();
			if( source == okButton )
			{
				// Read before dispose, so the value is kept once the dialog is gone.
				password = passwordField.getText();
				dispose();
			}
			else if( source == cancelButton )
			{
				// Reset to null so a cancel always reports no password, even if OK logic set it
				// earlier.
				password = null;
				dispose();
			}
		}
	}

	/**
	 * Show the dialog to ask for a password.
	 *
	 * @param component The parent component, can be <code>null</code>
	 * @return The given password of <code>null</code> if dialog was cancelled.
	 */
	public static String requestPassword(Component component, String description)
	{
		PasswordDialog pd = new PasswordDialog( GUIUtilities.getFrame( component ), description );
		pd.setVisible( true );
		// This runs only after setVisible has returned, that is after one of the buttons or the
		// window close disposed the dialog.
		return pd.getPassword();
	}
}

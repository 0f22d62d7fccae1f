/*
 * Asks for a password in a modal dialog and hands the result back to the caller. execute builds
 * the dialog and blocks in setVisible until a button disposes it, then reads the password field.
 * The shared LocalBehaviour listener sets that field to the typed text on OK and to null on
 * Cancel. Closing the window leaves the field unset, so the caller also gets null. Enter sends a
 * click to OK through both the default button and an explicit key binding.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.LaF;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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
 * A dialog that asks the user for the password to a certain data source
 */
public class PasswordDialog extends JDialog {
	/**
	 * Stays null unless OK is pressed, so callers can tell a cancelled dialog from an empty
	 * password.
	 */
	private String password;
	private String message;
	private JTextField passwordField;
	private JButton okButton = new JButton(Resources.getString("ok"));
	private JButton cancelButton = new JButton(Resources.getString("cancel"));
	private LocalBehaviour buttonListener;

	private PasswordDialog(Frame parent, String message) {
		super(parent, true);  // modal
		this.message = message;
		
		buttonListener = new LocalBehaviour();
		buildLayout();
	}
	private void buildLayout() {
		setTitle(Resources.getString("pd.title"));
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		JPanel pTop = new JPanel();
		// The message is put into the resource pattern's first argument, and the HTML wrapper lets
		// the JLabel render markup and line breaks from the resource text.
		String pText = Resources.formatStringArg("pd.description", message);
		pTop.add(new JLabel("<html>"+pText+"</html>"));
		
		container.add(pTop, BorderLayout.NORTH);
		
		final JPanel pPass = new JPanel();
		pPass.setLayout(new FlowLayout(FlowLayout.LEFT,10,10));
		pPass.setBorder(LaF.getBorder(1));
		container.add(pPass, BorderLayout.CENTER);
		
		JLabel label = new JLabel(Resources.getString("password"));
		passwordField= new JPasswordField(20);
		pPass.add(label); pPass.add(passwordField);
		
		JPanel pButtons = new JPanel();
		pButtons.setLayout(new FlowLayout(FlowLayout.RIGHT,10,10));
		pButtons.setBorder(LaF.getBorder(1));
		container.add(pButtons, BorderLayout.SOUTH);
		
		pButtons.add(okButton); pButtons.add(cancelButton);
		
		
		getRootPane().setDefaultButton( okButton );	
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Bound for the whole window, so Enter confirms even when the focused field would
		// otherwise take the key.
		pPass.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks,"enter");
		pPass.getActionMap().put("enter", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// doClick fires the button's listeners, so Enter takes the same path through
				// LocalBehaviour as a mouse click.
				okButton.doClick();
			}
		});
		okButton.addActionListener( buttonListener );
		cancelButton.addActionListener( buttonListener );
		
		LaF.center( this );
		pack();
		setResizable( false );
		setDefaultCloseOperation( DISPOSE_ON_CLOSE );
		
		
	}
	
	
	private String getPassword() {
		return password;
	}
	/**
	 * Returns only after the modal dialog is disposed, with the text typed, or null.
	 */
	public static String execute(Frame parent, String message){
		PasswordDialog dlg = new PasswordDialog(parent, message);
		dlg.setVisible(true);
		return dlg.getPassword();
	}
	
	private class LocalBehaviour implements ActionListener{
		public void actionPerformed(ActionEvent ev){
			Object source = ev.getSource();
			if (source == okButton){
				// Reads the text while the dialog is still alive, before dispose.
				PasswordDialog.this.password = passwordField.getText();
				dispose();
			}else if (source == cancelButton){
				PasswordDialog.this.password = null;
				dispose();
			}
    	}
	}
}

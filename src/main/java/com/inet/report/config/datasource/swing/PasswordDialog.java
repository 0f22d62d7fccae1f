/*
 * Asks the user for a new password of a named data source configuration in a modal dialog and
 * returns it to the caller. The static execute builds the dialog, blocks in setVisible until it is
 * disposed, then reads the password field the inner listener wrote. That field holds the typed
 * text after OK, and null after Cancel or after closing the window, since the field starts out
 * null.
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
 * -><i>SwingNotThreadSafe</i> allows to insert a new password for a data source configuration
 * 
 */
public class PasswordDialog extends JDialog {

	/**
	 * Declared before the buttons because field initializers run in order, and the button labels
	 * below are looked up through it.
	 */
	private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());
	private String password;
	private String dataSourceConfigurationName;
	private JButton btnOk = new JButton(dialogMsg.getMsg("ok")), btnCancel = new JButton(dialogMsg.getMsg("cancel"));
	private JTextField txtPassword;
	/**
	 * One listener serves both buttons and tells them apart by event source.
	 */
	private LocalBehaviour localBehaviour;

	private PasswordDialog(final Frame frame, final String dataSourceConfigurationName) {
		super(frame, true);
		this.dataSourceConfigurationName = dataSourceConfigurationName;
		localBehaviour = new LocalBehaviour();
		initGui();
	}

	/**
	 * Initialize gui
	 */
	private void initGui() {
		setTitle(dialogMsg.getMsg("pd.title"));
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());

		JPanel northPanel = new JPanel();
		// The configuration name is passed as an argument into the localized text, and the html
		// wrapper makes the JLabel render it as HTML.
		String msg = dialogMsg.getMsg("pd.description", dataSourceConfigurationName);
		northPanel.add(new JLabel("<html>" + msg + "</html>"));
		cp.add(northPanel, BorderLayout.NORTH);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		centerPanel.setBorder(LaF.getBorder(1));
		cp.add(centerPanel, BorderLayout.CENTER);

		JLabel label = new JLabel(dialogMsg.getMsg("password"));
		txtPassword = new JPasswordField(20);
		centerPanel.add(label);
		centerPanel.add(txtPassword);

		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		southPanel.setBorder(LaF.getBorder(1));
		cp.add(southPanel, BorderLayout.SOUTH);
		southPanel.add(btnOk);
		southPanel.add(btnCancel);

		getRootPane().setDefaultButton(btnOk);
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		// Bound for the whole focused window, so Enter also submits while the password field has
		// focus. It goes through doClick so the same OK listener runs.
		centerPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "enter");
		centerPanel.getActionMap().put("enter", new AbstractAction() {
			public void actionPerformed(final ActionEvent evt) {
				btnOk.doClick();
			}
		});

		btnOk.addActionListener(localBehaviour);
		btnCancel.addActionListener(localBehaviour);

		LaF.center(this);
		pack();
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Returns the inserted password or null if the dialog was canceled
	 */
	private String getPassword() {
		return password;
	}

	/**
	 * Shows the dialog and returns a new password or null if the ui was canceled
	 */
	public static String execute(final Component parent, final String dataSourceConfigurationName) {
		final PasswordDialog dlg = new PasswordDialog(GUIUtilities.getFrame(parent), dataSourceConfigurationName);
		// Blocks here because the dialog is modal, and returns only after OK, Cancel or closing
		// has disposed it.
		dlg.setVisible(true);
		return dlg.getPassword();
	}

	/**
	 * The local behaviour of this ui element.
	 */
	private class LocalBehaviour implements ActionListener {
		public void actionPerformed(final ActionEvent evt) {
			Object src = evt.getSource();
			if (src == btnOk) {
				// An empty field gives an empty string rather than null, so callers can tell an
				// empty OK from a Cancel.
				password = txtPassword.getText();
				dispose();
			} else if (src == btnCancel) {
				password = null;
				dispose();
			}
		}
	}
}

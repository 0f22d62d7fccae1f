/*
 * Builds a modal dialog with a message, one text field, and OK and Cancel buttons around a
 * validator supplied by the caller. OK reads getInputValue and passes it to the validator. If the
 * validator returns an error text, that text is shown and the dialog stays open; otherwise the
 * dialog is disposed. Cancel and Escape just dispose it. Subclasses replace the centre content and
 * the returned value by overriding initContent and getInputValue.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * A modal dialog that asks the user for a text input.
 */
public class InputDialog {

	private JTextField inputField;
	private JDialog dialog;

	private final String message;
	private final String initialValue;
	
	private final FileChooserContext context;
	
	private AbstractAction okAction;

	/**
	 * message, initialValue, context and okAction are all set before initContent runs, because the
	 * content reads them and binds Enter in its field to getOkAction. The dialog is modal, so with
	 * show true the constructor returns only after the dialog closes. Subclasses pass false so
	 * they can finish their setup first.
	 */
	public InputDialog(String windowTitle, String message, final String initValue, Component parent, final InputValidator validator, boolean show, FileChooserContext context) {
		this.message = message;
		this.initialValue = initValue;
		this.context = context;
		// The parent's window, whether a dialog or a frame, becomes the owner; a null parent gives a null owner.
		this.dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), windowTitle);
		dialog.setModal(true);
		
		JPanel mainPanel = (JPanel)dialog.getContentPane();
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		final JButton okButton = new JButton(Msg.getMsg("gui.label.ok"));
		
		okAction = new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){
				Object inputValue = getInputValue();
				if(validator != null){
					String result = validator.validate(inputValue);
					// A non-null result is the error text, and the user may try again.
					if(result != null){
						JOptionPane.showMessageDialog(dialog, result, Msg.getMsg("gui.label.error"), JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				dialog.dispose();
			}
		};
		
		okButton.addActionListener(getOkAction());
		JButton cancelButton = new JButton(Msg.getMsg("gui.label.cancel"));
		
		AbstractAction cancelAction = new AbstractAction() {
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		
		cancelButton.addActionListener(cancelAction);
		
		// OK comes first on Windows and after Cancel on other systems.
		if(isWindows()){
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
		}else{
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
		}
		
		initContent(mainPanel);
		
		/* Close the dialog when escape is pressed */
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // The binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape cancels from any focused
        // component inside the panel.
        mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(stroke, "cancel");
        mainPanel.getActionMap().put("cancel", cancelAction);
		
		
		dialog.pack();
		if(parent != null)
			dialog.setLocationRelativeTo(parent);
		if(show)
			dialog.setVisible(show);
	}
	
	public InputDialog(String windowTitle, String message, String initValue, Component parent, final InputValidator validator, FileChooserContext context){
		this(windowTitle, message, initValue, parent, validator, true, context);
	}
	
	public FileChooserContext getContext() {
		return context;
	}
	
	public String getInitValue() {
		return initialValue;
	}
	
	public String getMessage() {
		return message;
	}

	/**
	 * Returns the text untrimmed when it holds any non-whitespace character, else null. For
	 * example, " a " comes back unchanged, while "   " and "" give null, which is then what the
	 * validator receives.
	 */
	protected Object getInputValue() {
		String inputValue = inputField.getText();
		if(inputValue.trim().length() > 0)
			return inputValue;
		return null;
	}

	protected void initContent(JPanel contentPane) {
		
		JPanel inputFieldPanel = new JPanel(new GridBagLayout());
		inputFieldPanel.add(new JLabel(message), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		
		inputField = new JTextField();
		if(initialValue!=null) {
		    inputField.setText(initialValue);
		}
		// Pressing Enter in the field runs the same validation as OK.
		inputField.addActionListener(getOkAction());
		inputFieldPanel.add(inputField, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
		contentPane.add(inputFieldPanel, BorderLayout.CENTER);

		inputField.requestFocus();
		inputField.selectAll();
		
	}
	
	public AbstractAction getOkAction(){
		return okAction;
	}
	
	/**
	 * Looks for windows anywhere in the lower-cased os.name property. A missing property reads as
	 * an empty string, and any failure while reading it gives false.
	 */
	public boolean isWindows(){
		try{
			String os = System.getProperty("os.name", "").toLowerCase();
			if(os.indexOf("windows") != -1)
				return true;
		}catch(Throwable t){}
		return false;
	}
	
	public JDialog getDialog(){
		return dialog;
	}
	
}

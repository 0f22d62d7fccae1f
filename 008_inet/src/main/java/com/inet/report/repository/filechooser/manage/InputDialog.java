package com.inet.report.repository.filechooser.manage;

import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;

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
 * Modal single-field input dialog; subclasses replace buildContent and getValue to collect other
 * kinds of values.
 */
public class InputDialog {

    private JTextField inputField;
    private final String initialValue;
    private AbstractAction okAction;
    private JDialog dialog;
    private final ChooserState context;
    private final String label;



    /**
     * Opens the dialog window immediate.
     * @param title window title
     * @param description text to describe the dialog
     * @param inputText initial text. Set <code>null</code> for no initial text
     * @param client parent component, can not be <code>null</code>
     * @param validator validator, can be <code>null</code>
     */
    public InputDialog( String title, String description, String inputText, Component client, InputValidator validator, ChooserState context) {
        this(title, description, inputText, client, validator, true, context);
    }

    /**
     * Creates a dialog and shows it, if needed
     * @param title window title
     * @param description text to describe the dialog
     * @param inputText initial text. Set <code>null</code> for no initial text
     * @param client parent component, can not be <code>null</code>
     * @param validator validator, can be <code>null</code>
     * @param showImmediate true to show the dialog immediate
     */
    public InputDialog( String title, String description, String inputText, Component client, InputValidator validator, boolean showImmediate, ChooserState context) {
        // These fields must be set before buildContent runs, since subclass overrides read them
        // through the getters.
        label = description;
        initialValue= inputText;
        this.context = context;

        // The client's window, whether a dialog or a frame, becomes the owner.
        dialog = new JDialog(SwingUtilities.getWindowAncestor(client), title);
        dialog.setModal( true );

        final JPanel contentPane = (JPanel) dialog.getContentPane();
        contentPane.setLayout( new BorderLayout() );
        contentPane.setBorder(new EmptyBorder(10,10,10,10));

        JPanel okCancel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        contentPane.add( okCancel, BorderLayout.SOUTH );

        JButton okBtn = new JButton(Messages.getText("gui.label.ok"));
        // Keeps the dialog open while the validator returns a message; a null message accepts the
        // value and closes the dialog.
        okAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Object value = InputDialog.this.getValue();
                if (validator!=null) {
                    String errMessage = validator.validate(value);
                    if (errMessage!=null) {
                        JOptionPane.showMessageDialog(dialog, errMessage, Messages.getText("gui.label.error"), JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                dialog.dispose();
            }
        };
        // okAction has to exist before buildContent, because the overrides attach it to their text
        // fields.
        okBtn.addActionListener(getOkAction());

        JButton cancelBtn = new JButton(Messages.getText("gui.label.cancel"));
        final AbstractAction cancelAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        };
        cancelBtn.addActionListener(cancelAction);
        // window's L&F
        if (isWindows()) {
            okCancel.add(okBtn);
            okCancel.add(cancelBtn);
        } else {  // other systems: macinstosh, linux, etc
            okCancel.add(cancelBtn);
            okCancel.add(okBtn);
        }
        // This virtual call runs while the constructor is still executing, so subclass field
        // initializers have not run yet; subclasses must assign their fields inside buildContent.
        buildContent(contentPane);

        contentPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        contentPane.getActionMap().put("cancel", cancelAction);

        dialog.pack();
        if( client != null )
            dialog.setLocationRelativeTo( client );
        // The dialog is modal, so this call blocks until the dialog is disposed.
        if(showImmediate)
            dialog.setVisible( showImmediate );
    }

    public com.inet.report.repository.filechooser.ChooserState getContext() {
        return context;
    }

    public String getLabel() {
        return label;
    }

    public String getInitialValue() {
        return initialValue;
    }

    /**
     * Text that is empty or only whitespace counts as no input and returns null, but untrimmed
     * text is returned otherwise.
     */
    protected Object getValue(){
        String text = inputField.getText();
        if(text.trim().length()>0) {
            return text;
        }
        return null;
    }


    protected void buildContent(JPanel parentPane) {
        JPanel contentPane = new JPanel(new GridBagLayout());
        contentPane.add(new JLabel(label),     new GridBagConstraints (0,0,1,1,1,1,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,0), 0, 0));
        inputField = new JTextField();
        if(initialValue != null)
            inputField.setText(initialValue);

        // Pressing Enter in the field runs the same validation as the OK button.
        inputField.addActionListener(getOkAction());
        contentPane.add(inputField,      new GridBagConstraints (0,1,1,1,1,1,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,5,0), 0, 0));
        parentPane.add( contentPane, BorderLayout.CENTER );
        inputField.requestFocus();
        inputField.selectAll();
    }


    public AbstractAction getOkAction() {
        return okAction;
    }

    public boolean isWindows(){
        boolean isWindows;
        try{
            // Matches any os.name value containing "windows", ignoring case; a SecurityException
            // falls back to the non-Windows order.
            isWindows = System.getProperty("os.name", "").toLowerCase().indexOf("windows") != -1;
        }catch (Throwable e){
            isWindows = false;
        }
        return isWindows;
    }

    /**
     * Returns the internal dialog object.
     * @return the dialog
     */
    public JDialog getDialog() {
        return dialog;
    }
}

/*
 * Asks the user for the password of one named data source configuration in a small modal dialog.
 * execute picks a frame for the given component, shows the dialog, and after it is disposed
 * returns the text typed before OK. It returns null on Cancel or when the window is closed. OK and
 * Cancel both go through the inner listener, which stores the result in the password field before
 * disposing, and Enter anywhere in the window clicks OK.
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

public class PasswordDialog extends JDialog
{
    private DialogUtils dialogUtils = DialogUtils.getInstance( Locale.getDefault() );

    /**
     * Result of the dialog; it stays null unless OK is pressed.
     */
    private String password;

    private String configurationName;

    /**
     * Declared as JTextField but holds a JPasswordField, so the input is masked.
     */
    private JTextField passwordField;

    private JButton okButton = new JButton(dialogUtils.getMsg("ok"));

    private JButton cancelButton = new JButton(dialogUtils.getMsg("cancel"));

    private PasswordDialogListener listener;

    private PasswordDialog(Frame owner, String dataSourceConfigurationName)
    {
        // Modal, so setVisible in execute blocks until dispose.
        super(owner,true);
        this.configurationName = dataSourceConfigurationName;
        listener = new PasswordDialogListener();
        buildLayout();
    }

    private void buildLayout()
    {
        setTitle(dialogUtils.getMsg("pd.title"));

        Container contentPane = getContentPane();
        contentPane.setLayout( new BorderLayout() );

        JPanel auxPanel = new JPanel();

        // The configuration name is passed to MessageFormat as the first argument of the localized
        // description.
        String description = dialogUtils.getMsg("pd.description", configurationName);
        // Wrapped in html tags so the label renders the description as HTML.
        auxPanel.add(new JLabel("<html>"+description+"</html>"));
        contentPane.add(auxPanel, BorderLayout.NORTH);

        auxPanel = new JPanel();
        auxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
        auxPanel.setBorder(LaF.getBorder( 1 ) );
        contentPane.add(auxPanel, BorderLayout.CENTER);

        JLabel passwordLabel = new JLabel(dialogUtils.getMsg("password"));
        passwordField = new JPasswordField(20);
        auxPanel.add(passwordLabel);
        auxPanel.add(passwordField);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new FlowLayout(FlowLayout.RIGHT, 10, 10) );
        buttonPanel.setBorder(LaF.getBorder( 1 ) );
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        getRootPane().setDefaultButton(okButton);

        // Associate ENTER key with okButton
        KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0);
        // auxPanel now refers to the password panel; WHEN_IN_FOCUSED_WINDOW makes Enter work
        // wherever the focus is in the dialog.
        auxPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, "enter");
        auxPanel.getActionMap().put( "enter", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                // Goes through the same listener as a mouse click on OK.
                okButton.doClick();
            }
        });

        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);

        LaF.center( this );
        pack();
        // The size stays fixed at what pack computed.
        setResizable( false );
        // Closing the window disposes without setting password, so execute returns null.
        setDefaultCloseOperation( DISPOSE_ON_CLOSE);
    }

    private class PasswordDialogListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent ev)
        {
            Object source = ev.getSource();
            if(source==okButton)
            {
                // Empty input comes back as an empty string rather than null, so the caller can
                // tell an empty entry from a cancel.
                password = passwordField.getText();
                dispose();
            }
            else if(source==cancelButton)
            {
                password = null;
                dispose();
            }
        }
    }
    
    private String getPassword()
    {
        return password;
    }
    
    public static String execute(Component owner, String dataSourceConfigurationName)
    {
        // The dialog is owned by the Frame that GUIUtilities.getFrame returns for owner.
        PasswordDialog dialog = new PasswordDialog(GUIUtilities.getFrame(owner), dataSourceConfigurationName);
        dialog.setVisible(true);
        // Read after the modal dialog is gone: the typed text after OK, null otherwise.
        return dialog.getPassword();
    }
}
